/*
 * Shows the parent GetTogethersFragment's otherList; this fragment must be nested in that
 * fragment, or the cast fails.
 */
package com.cylara.android.matchmaker;

import java.util.ArrayList;

public class OtherListFragment extends GetTogetherListFragment {

    /**
     * Rows come from the parent's otherList.
     */
    @Override
    protected final ArrayList<GetTogether> getTogethers() {
        return ((GetTogethersFragment)getParentFragment()).otherList;
    }
}
