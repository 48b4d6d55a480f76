/*
 * Gives the attending tab its rows by returning the attendingList held on the parent
 * GetTogethersFragment, which may be null before loading.
 */
package com.cylara.android.matchmaker;

import java.util.ArrayList;

public class AttendingFragment extends GetTogetherListFragment {
	@Override
	protected final ArrayList<GetTogether> getTogethers() {
		final GetTogethersFragment parentFragment = (GetTogethersFragment) this
				.getParentFragment();
		return parentFragment.attendingList;
	}

}
