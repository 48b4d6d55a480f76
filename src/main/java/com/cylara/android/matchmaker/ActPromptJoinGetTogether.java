/*
 * Shows a prompt to join a match get-together: the two teams' names and logos, the kick-off date
 * and time, and the venue or a placeholder. Every object it needs arrives as intent extras, and
 * the screen closes at once if "gettogether" is missing. The first tap on join sends the user's
 * Attendance as JSON through a JoinGetTogetherThread and sets joinRequested. Once onJoined sets
 * joinConfirmed, join opens ActGetTogether with the same extras. joinRequested and
 * getTogetherCreated collect changes from this screen and from results with request code 6, and
 * both are handed to ApiClient.setGetTogetherResult on back.
 */
package com.cylara.android.matchmaker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the join, friends, venue name and venue address views itself.
 */
public class ActPromptJoinGetTogether extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Passed to the friends screen and on to ActGetTogether.
	 */
	ArrayList<User> users;
	GetTogether getTogether;
	ArrayList<Attendance> attendances;
    private ArrayList<Team> teams;
    private Venue venue;
    private ArrayList<Venue> venues;
    private Match match;
    private Team team1;
    private Team team2;
    private String startTab;
    
    /**
     * Read only by the join click: false sends the join request, true opens the get-together
     * screen.
     */
    boolean joinConfirmed = false;
    /**
     * Sticky once true, and reported on back as the isGetTogetherChanged flag.
     */
    private boolean joinRequested = false;
    private boolean getTogetherCreated = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Flags are ORed with what each result reports, so a later result that reports false
    	// cannot clear an earlier true.
    	switch (requestCode){
    		case 6:
    			getTogetherCreated = getTogetherCreated || ApiClient.isGetTogetherCreated(data);
    			joinRequested = joinRequested || ApiClient.isGetTogetherChanged(data);
    			break;
		}
    }

    /** Called when the join has been accepted by the server. */
    final void onJoined() {
        joinConfirmed = true;
    }

    @Override
    public void onBackPressed() {
    	// The result is set before super.onBackPressed() finishes the activity, because a result
    	// set after finishing does not reach the caller.
    	ApiClient.setGetTogetherResult(this, joinRequested, getTogetherCreated);
		super.onBackPressed();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actpromptjoin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getTogether = getIntent().getParcelableExtra("gettogether");
        // finish() does not leave onCreate, so the else branch is what skips the view setup when
        // the extra is missing.
        if (getTogether == null) {
        	finish();
        }
        else {
	        match = getIntent().getParcelableExtra("match");
	        users = getIntent().getParcelableArrayListExtra("users"); 
	        attendances = getIntent().getParcelableArrayListExtra("attendances"); 
	        this.teams = getIntent().getParcelableArrayListExtra("teams");        
	        venue= getIntent().getParcelableExtra("venue");
	        venues= getIntent().getParcelableArrayListExtra("venues");
	        startTab = getIntent().getStringExtra("starttab");
	        
	        // team1.name and team2.name are read without a null check, so the "match" and "teams"
	        // extras must be present and both of the match's team ids must be found.
	        team1 = Team.findById(teams, match.homeTeamId);
	        team2 = Team.findById(teams, match.awayTeamId);

	        // Set the data
	        ((TextView)findViewById(R.id.team1name)).setText(team1.name);
	        ((TextView)findViewById(R.id.team2name)).setText(team2.name);

	        ((CachedImageView)findViewById(R.id.team1pic)).setDefaultImage(R.drawable.icon_team_placeholder);
	        ((CachedImageView)findViewById(R.id.team2pic)).setDefaultImage(R.drawable.icon_team_placeholder);
	        ((CachedImageView)findViewById(R.id.team1pic)).setCachedImage(team1.logoUrlX2);
	        ((CachedImageView)findViewById(R.id.team2pic)).setCachedImage(team2.logoUrlX2);

	        ((TextView)findViewById(R.id.date)).setText(ApiClient.formatDayDate(match.gameStart));
	        ((TextView)findViewById(R.id.time)).setText(ApiClient.formatTime(match.gameStart));
        
	        // Both venue lines get listeners even without a venue; onClick opens the map only when
	        // venue is non-null.
	        findViewById(R.id.name).setOnClickListener(this);
	        findViewById(R.id.address).setOnClickListener(this);
	        
	        if (venue != null) {
		        ((TextView)findViewById(R.id.name)).setText(venue.name);
		        ((TextView)findViewById(R.id.address)).setText(venue.address);

		        // Popularity is shown only from rating 2 upward. A rating of 1 hides the block,
		        // and INVISIBLE keeps its layout space so the rows below stay in place.
		        if (venue.rating > 1) {
			        ((ImageView)findViewById(R.id.popularpic)).setImageResource(venue.getIconResource());
			        ((TextView)findViewById(R.id.popular)).setText(getString(venue.getLabelResource()));
			    }
		        else
		        	findViewById(R.id.popularblock).setVisibility(View.INVISIBLE);
		    }
	        else {
		        ((TextView)findViewById(R.id.name)).setText(R.string.NoVenueChosen);
		        ((TextView)findViewById(R.id.address)).setText(R.string.JointhisMeetupandsuggest);
	        	findViewById(R.id.popularblock).setVisibility(View.INVISIBLE);
		    }
        
        	findViewById(R.id.friends).setOnClickListener(this);
        	findViewById(R.id.join).setOnClickListener(this);

		    // The beer view is hidden on every path through this screen.
		    findViewById(R.id.beer).setVisibility(View.GONE);
        }
	}

	@Override
    protected void onResume() {
    	super.onResume();
    	AnalyticsTracker.setCustomDimension(this, (String) null);
    }
	
    /**
     * Hands every extra this screen received to ActGetTogether unchanged, including startTab.
     */
    final void openGetTogether() {
        // Show screen
        ActGetTogether.launch(ActPromptJoinGetTogether.this, getTogether, teams, match, users, attendances, venue, venues, startTab);
    }
    
	@Override
	public void onClick(View v){
		switch (v.getId()){
		
			// Join works in two phases: before confirmation it sends the request, and after
			// confirmation it opens the get-together.
			case R.id.join: {
				if (joinConfirmed) {
					openGetTogether();
				}
				else {
	                try {
	                    // Add user to Get Together
	                    Attendance newbie = new Attendance();
	                    // prefs.user is dereferenced without a check, so a signed-in user must
	                    // exist. The get-together id goes to the thread separately, and
	                    // newbie.getTogetherId stays 0.
	                    newbie.userId = MyApplication.instance.prefs.user.id;
	                    newbie.attending = true;
	                    newbie.notificationEnabled = true;
	                    JSONObject json = newbie.toJson();

	                    // The spinner is shown and join disabled before the thread starts, so
	                    // repeated taps cannot send a second request.
	                    findViewById(R.id.busy).setVisibility(View.VISIBLE);
	                    findViewById(R.id.join).setEnabled(false);
	                    
	                    // Upload changes
	                    joinRequested = true;
	                    JoinGetTogetherThread thread = new JoinGetTogetherThread(this, MyApplication.instance.prefs.getAuthHeader(), getTogether.id, json);        
	                    thread.start();
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
				}
				break;
			}
			
			case R.id.friends: {
				ActFriends.start(this, 0, null, users, false, null);
				break;
			}
			
			case R.id.name:
			// Name and address share one handler. Without a venue the tap does nothing.
			case R.id.address: {
				if (venue != null)
					ApiClient.openMap(this, venue);
				break;
			}
			
			default:
				break;
		
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up is routed through onBackPressed so the result flags are set on this path too.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
}
