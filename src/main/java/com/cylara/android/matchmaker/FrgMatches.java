/*
 * Shows the host activity's matches in a ListView inside a SwipeRefreshLayout, for either ActMain
 * or ActMatches as host. refreshList copies the teams and matches lists from the host, sets a
 * fresh MatchesAdapter and shows the empty-state view only when nothing is loading and there are
 * no matches. A tapped row opens ActMatch for a result under ActMain, or launches ActGetTogether
 * under ActMatches. Pull to refresh is enabled only under ActMain, where it stops the spinner at
 * once and asks the host to reset its matches.
 */
package com.cylara.android.matchmaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class FrgMatches	extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, ListView.OnItemClickListener {
	LayoutInflater inflater;
	ArrayList<Team> teams;
	ArrayList<Match> matches;
	/**
	 * padding is 3.5dp converted to pixels and rounded, e.g. 7 pixels at a display density of 2.0;
	 * logoHeight comes from the listmatch_logoh dimension.
	 */
	int padding, logoHeight;

	/**
	 * Runs from onActivityCreated and can be called again by the host. Under any other host type
	 * the fields keep their earlier values, and loadingMatches stays false under ActMatches.
	 */
	public final void refreshList() {
		boolean loadingMatches = false;
		FragmentActivity activity = getActivity();
		if (activity instanceof ActMain) {
			teams = ((ActMain)activity).teams;
			matches = ((ActMain)activity).matches;
			loadingMatches = ((ActMain)activity).loadingMatches;
		}
		else if (activity instanceof ActMatches) {
			teams = ((ActMatches)activity).teams;
			matches = ((ActMatches)activity).matches;
		}
		// getView is null before the view is created or after it is destroyed; then only the
		// fields are updated.
		View v = getView();
		if (v != null) {
			ListView lv = (ListView)v.findViewById(R.id.list);
			// A new adapter is set on each call instead of notifying the old one.
			lv.setAdapter(new MatchesAdapter(this));
			// E.g. ActMain still loading with zero matches hides the empty view; not loading with
			// zero matches shows it.
			boolean loadingOrHasMatches = loadingMatches || (matches != null &&
				matches.size() > 0);
			v.findViewById(R.id.nomatches)
				.setVisibility(loadingOrHasMatches ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refreshList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater)getActivity()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		padding = Math
			.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			3.5f, getResources().getDisplayMetrics()));
		logoHeight = getResources()
			.getDimensionPixelSize(R.dimen.listmatch_logoh);
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frgmatches, parent, false);
		((ListView)v.findViewById(R.id.list)).setOnItemClickListener(this);
		SwipeRefreshLayout srl = (SwipeRefreshLayout)v
			.findViewById(R.id.swiperefresh);
		if (getActivity() instanceof ActMain)
		{
			srl.setOnRefreshListener(this);
			// Four transparent colours plus a transparent background make the refresh spinner
			// invisible.
			srl.setColorSchemeColors(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);
			srl.setProgressBackgroundColor(android.R.color.transparent);
		}
		else {
			// Other hosts cannot pull to refresh at all.
			srl.setEnabled(false);
		}
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes the matches list directly, so list rows must be in the same order as
		// matches.
		if (teams != null && matches != null) {
			Activity activity = getActivity();
			if (activity instanceof ActMain) {
				Intent intent = new Intent(activity, ActMatch.class);
				intent.putExtra("match", matches.get(pos));
				intent.putExtra("teams", teams);
				intent.putExtra("venues",((ActMain)activity).collectVenues());
				// Request code 3 marks this launch when ActMain receives the result.
				activity.startActivityForResult(intent, 3);
			}
			else if (activity instanceof ActMatches) {
				ActMatches actMatches = (ActMatches)activity;
				ActGetTogether.launch(activity, null, teams,
					matches.get(pos), null, null,
					actMatches.venue, actMatches.venues, null);
			}
		}
	}

	@Override
	public void onRefresh() {
		View v = getView();
		// The spinner is stopped at once; the host's reset does the actual reload.
		if (v != null) {
			((SwipeRefreshLayout)v.findViewById(R.id.swiperefresh))
				.setRefreshing(false);
		}
		FragmentActivity activity = getActivity();
		if (activity instanceof ActMain) {
			((ActMain)activity).resetMatches();
		}
	}
}
