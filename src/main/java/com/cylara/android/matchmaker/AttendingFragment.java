package com.cylara.android.matchmaker;

import java.util.ArrayList;

/**
 * Attending tab. The parent's attendingList is null before the first load and after a reset.
 */
public class AttendingFragment extends GetTogetherListFragment {
	@Override
	protected final ArrayList<GetTogether> getTogethers() {
		final GetTogethersFragment gtgf = (GetTogethersFragment) this
				.getParentFragment();
		return gtgf.attendingList;
	}

}
