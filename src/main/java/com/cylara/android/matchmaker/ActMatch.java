/*
 * Shows one match, with its teams, channels and start date and time, above a list of the
 * get-togethers for it. onCreate reads the match, teams and venues from the intent and calls
 * loadMeetups, which starts a MatchLoadThread only while getTogethers is null and no load is
 * running. onGetTogethersLoaded clears the loading flag, and refreshList rebinds the list and the
 * empty-state view. Tapping a row or the invite button opens ActGetTogether. Results with codes 6
 * or 7 set sticky flags that can force a reload and are returned to the caller on back.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActMatch extends BaseActivity implements OnClickListener, OnItemClickListener
{
	private Match match;
	/**
	 * True from the start of a load until onGetTogethersLoaded. It stops a second thread from
	 * starting and keeps the empty-state view hidden meanwhile.
	 */
	boolean loading=false;
	/**
	 * needsRefresh and getTogetherCreated only ever go from false to true. They are returned through
	 * setGetTogetherResult in onBackPressed.
	 */
	private boolean needsRefresh=false;
	private boolean getTogetherCreated=false;
	private Venue venue;
	private ArrayList<Venue> venues;
	
	private final class GetTogetherAdapter extends BaseAdapter
	{
		
		private GetTogetherAdapter() {
		}
		
		@Override
		public final int getCount() {
			// A null list counts as empty, so the adapter can be bound before anything has loaded.
			return getTogethers==null ? 0 : getTogethers.size();
		}

		@Override
		public Object getItem(int position) {
			return getTogethers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view==null)
				view=inflater.inflate(R.layout.actmatch_listitem,null);
			// Binds the row the way the top-level adapter does: creator, member count and venue.
			new com.cylara.android.matchmaker.GetTogetherAdapter(ActMatch.this).getView(position, view, parent);
			
			return view;
		}
		
	}
	
	ArrayList<User> users;
	ArrayList<GetTogether> getTogethers;
	ArrayList<Venue> venueList;
	LayoutInflater inflater;
	ArrayList<Attendance> attendances;
	ArrayList<Team> teams;
	
	private void loadMeetups() {
		// On the first call getTogethers is null and loading is false, so a thread starts and
		// loading becomes true. A call while loading is still true only refreshes the list.
		if (getTogethers==null && !loading) {
			loading=true;
			findViewById(R.id.busy).setVisibility(View.VISIBLE);
			MatchLoadThread thread=new MatchLoadThread(this, match.id, MyApplication.instance.prefs.getAuthHeader());
			thread.start();
		}
		refreshList();
	}
	
	/** Called when the get-togethers load has finished. */
	final void onGetTogethersLoaded() {
		loading=false;
	}

	final void refreshList() {
		((ListView)findViewById(R.id.list)).setAdapter(new com.cylara.android.matchmaker.GetTogetherAdapter(this));
		// The empty message shows only when no load is running and the list is null or empty, so
		// it does not flash while loading.
		findViewById(R.id.nomeetups).setVisibility(
				(!loading && (getTogethers == null || getTogethers.size() <= 0)) ?
						View.VISIBLE : View.GONE );
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode)
		{
		
		case 6:
		case 7:
			// isGetTogetherCreated is evaluated twice on the same data: once for the sticky flag
			// and once to log the analytics event for this result alone.
			getTogetherCreated = getTogetherCreated || ApiClient.isGetTogetherCreated(data);
			needsRefresh = needsRefresh || ApiClient.isGetTogetherChanged(data);
			if(ApiClient.isGetTogetherCreated(data) == true ) {
				AnalyticsTracker.trackEvent(ActMatch.this,  "Meetups", "Create Meetup" , "Create Meetup through match screen");
			}
			
			// Setting getTogethers to null is what lets loadMeetups start a new load. needsRefresh
			// stays true, so every later code 6 or 7 result reloads as well.
			if (needsRefresh)
			{
				getTogethers=null;
				loadMeetups();
			}
			break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives both flags.
		ApiClient.setGetTogetherResult(this, needsRefresh, getTogetherCreated);
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// *** SET CUSTOM DIMENSIONS**** //
		AnalyticsTracker.setCustomDimension(ActMatch.this, "View Match");
	}

	@Override
	public void onStart(){ //whenever the activity starts this method is called
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.invitefriends:
			if (MyApplication.instance.prefs.user.type.equals("AnonymousUser")) {
				new AlertDialog.Builder(this, R.style.MyDialog)
				.setMessage(R.string.PleaseLoginWithFacebookToContinue)
				.setPositiveButton(android.R.string.ok, null)
				.create().show();
			} else {
				// Launches ActGetTogether with no existing get-together and no user or attendance
				// lists, but with this screen's match, teams and venues.
				ActGetTogether.launch(this,null, teams, match, null, null, venue,venues, null);
			}
			break;

		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.actmatch);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); //displays the back button on the top left 
		
		inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		match=getIntent().getParcelableExtra("match");
		// finish does not end onCreate, so the else branch keeps the rest of the setup from
		// running without a match.
		if (match==null)
			finish();
		else
		{
			teams=getIntent().getParcelableArrayListExtra("teams");
			venue = getIntent().getParcelableExtra("venue");
			venues=getIntent().getParcelableArrayListExtra("venues");
			
			Team team1 = Team.findById(teams, match.homeTeamId); //searching and finding the particular team using the id
			Team team2 = Team.findById(teams, match.awayTeamId);
			
			((ImageView)findViewById(R.id.channel)).setImageResource( match.getChannelResource(this) );
			((ImageView)findViewById(R.id.simulcast_channel)).setImageResource( match.getSimulcastResource(this) );
			
			((TextView)findViewById(R.id.team1name)).setText(team1.name);
			((TextView)findViewById(R.id.team2name)).setText(team2.name);
			((CachedImageView)findViewById(R.id.team1pic)).setDefaultImage(R.drawable.icon_team_placeholder); //setting up the image
			((CachedImageView)findViewById(R.id.team2pic)).setDefaultImage(R.drawable.icon_team_placeholder);
			((CachedImageView)findViewById(R.id.team1pic)).setCachedImage(team1.logoUrlX2);
			((CachedImageView)findViewById(R.id.team2pic)).setCachedImage(team2.logoUrlX2);
			((TextView)findViewById(R.id.date)).setText(ApiClient.formatDayDate(match.gameStart));
			((TextView)findViewById(R.id.time)).setText(ApiClient.formatTime(match.gameStart));
			
			findViewById(R.id.invitefriends).setOnClickListener(this);
			((ListView)findViewById(R.id.list)).setOnItemClickListener(this); 

			loadMeetups();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes through onBackPressed, so the get-together flags are returned either way.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GetTogether getTogether=(GetTogether)parent.getAdapter().getItem(position);
		// A negative venueId means no venue. Otherwise the venue is looked up in venueList, while
		// the launch still passes the intent's venues list.
		Venue venue=(getTogether.venueId>=0) ? Venue.findById(venueList, getTogether.venueId) : null; //to check if there is the venue selected
		ActGetTogether.launch(this,getTogether, teams, match, users, attendances, venue,venues,null);
	}

}
