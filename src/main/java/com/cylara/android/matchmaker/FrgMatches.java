package com.cylara.android.matchmaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

/**
 * Lists matches for whichever host activity holds it. Under ActMain, pull-to-refresh is on and a
 * tap opens ActMatch; under ActMatches, refresh is off and a tap starts a get-together.
 */
public class FrgMatches	extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, ListView.OnItemClickListener {
	LayoutInflater inflater;
	ArrayList<Team> teams;
	ArrayList<Match> matches;
	int padding, logoHeight;

	/**
	 * Takes teams and matches from the host activity and rebuilds the adapter. A host of any other
	 * type leaves the previous lists in place.
	 */
	public final void refreshList() {
		boolean loadingMatches = false;
		FragmentActivity act = getActivity();
		if (act instanceof ActMain) {
			teams = ((ActMain)act).teams;
			matches = ((ActMain)act).matches;
			loadingMatches = ((ActMain)act).loadingMatches;
		}
		else if (act instanceof ActMatches) {
			teams = ((ActMatches)act).teams;
			matches = ((ActMatches)act).matches;
		}
		View v = getView();
		if (v != null) {
			ListView lv = (ListView)v.findViewById(R.id.list);
			lv.setAdapter(new MatchesAdapter(this));
			// True while matches are loading or when at least one match exists. The "nomatches"
			// view is shown only when this is false.
			boolean empty = loadingMatches || (matches != null &&
				matches.size() > 0);
			v.findViewById(R.id.nomatches)
				.setVisibility(empty ? View.GONE : View.VISIBLE);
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
		// 3.5dp converted to pixels and rounded. For example, at density 2.0 it gives 7 px, and at
		// 1.5 it gives 5 px (from 5.25).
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
			srl.setColorSchemeColors(0,0,0,0);
			srl.setProgressBackgroundColor(android.R.color.transparent);
		}
		else {
			srl.setEnabled(false);
		}
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
		if (teams != null && matches != null) {
			Activity act = getActivity();
			if (act instanceof ActMain) {
				Intent i = new Intent(act, ActMatch.class);
				// pos indexes matches directly, so the adapter rows must map one-to-one onto the
				// matches list.
				i.putExtra("match", (Match)matches.get(pos));
				i.putExtra("teams", teams);
				i.putExtra("venues",((ActMain)act).collectVenues());
				act.startActivityForResult(i, 3);
			}
			else if (act instanceof ActMatches) {
				ActMatches actMatches = (ActMatches)act;
				ActGetTogether.launch(act, null, teams,
					(Match)matches.get(pos), null, null,
					actMatches.venue, actMatches.venues, null);
			}
		}
	}

	@Override
	public void onRefresh() {
		// The spinner is cleared at once, and reloading is left to ActMain.resetMatches.
		View v = getView();
		if (v != null) {
			((SwipeRefreshLayout)v.findViewById(R.id.swiperefresh))
				.setRefreshing(false);
		}
		FragmentActivity act = getActivity();
		if (act instanceof ActMain) {
			((ActMain)act).resetMatches();
		}
	}
}
