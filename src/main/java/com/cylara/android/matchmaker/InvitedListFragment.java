/*
 * Tab listing get-togethers the user is invited to but not attending, read from the parent's
 * invitedList.
 */
package com.cylara.android.matchmaker;

import java.util.ArrayList;

public class InvitedListFragment extends GetTogetherListFragment {

    @Override
    protected final ArrayList<GetTogether> getTogethers() {
        return ((GetTogethersFragment)getParentFragment()).invitedList;
    }
}
