/*
 * Holds the matches, teams, venue and venues passed by start, which opens this screen with request
 * code 4, and closes at once if no match list arrives. It gathers get-together changes reported by
 * results with request codes 3 and 6 into two flags. It returns those flags to its caller through
 * ApiClient.setGetTogetherResult when the user goes back, by either the back key or the Up button.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;

public class ActMatches extends BaseActivity {
	
	/**
	 * Both flags only ever go from false to true, so a single change reported by any child result
	 * is enough for it to be reported.
	 */
	private boolean getTogethersChanged=false;
	private boolean getTogetherCreated=false;
	
	public ArrayList<Match> matches;
	public ArrayList<Team> teams;
	public Venue venue;
	public ArrayList<Venue> venues;

	public static void start(Activity activity, ArrayList<Team> teams, ArrayList<Match> matches, Venue venue, ArrayList<Venue> venues) {
		Intent intent=new Intent(activity, ActMatches.class);
		intent.putExtra("teams", teams);
		intent.putExtra("matches", matches);
		intent.putExtra("venue", venue);
		intent.putExtra("venues", venues);
		activity.startActivityForResult(intent,4);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
		case 3:
		case 6:
			getTogethersChanged = getTogethersChanged || ApiClient.isGetTogetherChanged(data);
			getTogetherCreated = getTogetherCreated || ApiClient.isGetTogetherCreated(data);
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed, so the result is in place when the activity finishes.
		ApiClient.setGetTogetherResult(this, getTogethersChanged, getTogetherCreated);
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// *** SET CUSTOM DIMENSIONS**** //
		AnalyticsTracker.setCustomDimension(ActMatches.this, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.actmatches);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		matches=getIntent().getParcelableArrayListExtra("matches");
		
		if (matches==null)
			finish();
		else
		{
			teams=getIntent().getParcelableArrayListExtra("teams");
			venue=getIntent().getParcelableExtra("venue");
			venues=getIntent().getParcelableArrayListExtra("venues");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


}
