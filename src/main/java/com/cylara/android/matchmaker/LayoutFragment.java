/*
 * Fragment that only inflates the layout resource given to newInstance.
 */
package com.cylara.android.matchmaker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class LayoutFragment extends Fragment {
	private int layoutId;

	public static Fragment newInstance(int layoutId) {
		LayoutFragment fragment = new LayoutFragment();
		Bundle args = new Bundle();
		// The id travels in the arguments bundle, which the framework restores when it recreates
		// the fragment.
		args.putInt("layoutid", layoutId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so layoutId is set before inflation.
		layoutId = getArguments().getInt("layoutid");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(layoutId, container, false);
	}
}
