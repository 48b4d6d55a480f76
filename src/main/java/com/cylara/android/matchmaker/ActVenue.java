/*
 * Shows one venue's name, address and popularity. It hosts a CheckinPanel that owns the check-in
 * UI and adds its own menu items. ActMain opens it through start() with request code 5. The screen
 * requires a signed-in user and a "place" extra, and closes otherwise. Its buttons list check-ins,
 * expand the panel, or, for users who are not anonymous, open ActMatches to create a meetup.
 * Results with code MATCH_SEL_REQUEST feed two sticky flags, which are reported back on back.
 */
package com.cylara.android.matchmaker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActVenue extends BaseActivity implements View.OnClickListener, CheckinListener  {
    private ArrayList<Team> teams;
    private Venue venue;
    
    /**
     * Built in onCreate, and used again by the menu callbacks and the haveyoursay click.
     */
    private CheckinPanel actionHelper;

    /**
     * Sticky once true; passed as the isGetTogetherChanged flag on back.
     */
    private boolean attendanceChanged = false;

	private ArrayList<Match> matches;

	private ArrayList<Venue> venues;
	
	/**
	 * Despite its name, holds whether a get-together was created, as reported by
	 * isGetTogetherCreated.
	 */
	private boolean checkinChanged = false;
	
	/**
	 * Only decides whether a finished check-in shows the thanks feedback; the panel's initial
	 * expansion is read from the same extra in onCreate.
	 */
	private boolean showCheckin;
	
	/**
	 * Can run again when the venue changes, so the popular block is set VISIBLE explicitly after
	 * an earlier call may have hidden it.
	 */
	private void showVenueDetails() {
        ((TextView)findViewById(R.id.name)).setText(venue.name);
        ((TextView)findViewById(R.id.address)).setText(venue.address);
        
        if (venue.rating > 1) {
	        findViewById(R.id.popularblock).setVisibility(View.VISIBLE);
	        ((TextView)findViewById(R.id.popular)).setText(getString(venue.getLabelResource()));
	        ((ImageView)findViewById(R.id.popularpic)).setImageResource(venue.getIconResource());
        }
        else {
        	findViewById(R.id.popularblock).setVisibility(View.INVISIBLE);
        }
	}
	
    /**
     * Takes team, match and venue lists from ActMain so this screen can pass them on to ActMatches
     * without loading them again.
     */
    public static void start(ActMain activity, Venue venue, boolean showCheckin) {
    	Intent intent = new Intent(activity, ActVenue.class);
    	intent.putExtra("teams", activity.teams);
    	intent.putExtra("matches", activity.matches);
    	intent.putExtra("place", venue);
    	intent.putExtra("venues", activity.collectVenues());
    	intent.putExtra("showCheckin", showCheckin);
    	activity.startActivityForResult(intent, 5);
    }

    private final static int MATCH_SEL_REQUEST = 4;
	
    /**
     * Replaces the venue that later clicks on seewhat and create use, and redraws the details.
     */
    @Override
    public final void onVenueSelected(Venue venue) {
    	this.venue = venue;
    	showVenueDetails();
    }
    
	@Override
	public final void onCheckinDone(String text) {
		if (showCheckin)
			ApiClient.showFeedbackThanks(this, true);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	
	    	case MATCH_SEL_REQUEST:
	    		// ORed with the result, so once a creation or change is seen it survives later
	    		// results.
	    		checkinChanged = checkinChanged || ApiClient.isGetTogetherCreated(data);
	    		attendanceChanged = attendanceChanged || ApiClient.isGetTogetherChanged(data);
	            // A creation is tracked once per result that reports it.
	            if (ApiClient.isGetTogetherCreated(data))
	            	AnalyticsTracker.trackEvent(this, "Meetups", "Create Meetup", "Create Meetup through venue screen");
	    		break;
    	
		}
    }
    
	@Override
	public void onBackPressed() {
		// Argument order matches the join screen: the isGetTogetherChanged flag goes first, the
		// isGetTogetherCreated flag second.
		ApiClient.setGetTogetherResult(this, attendanceChanged, checkinChanged);
		super.onBackPressed();
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvenue);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	    // Checked up front because the create click reads prefs.user.type without a null check.
	    if (MyApplication.instance.prefs.user == null) {
	    	finish();
	    	return;
	    }

	    venue = getIntent().getParcelableExtra("place");
	    if (venue == null) {
	    	finish();
	    	return;
	    }

	    // Collected on previous page
	    this.teams = getIntent().getParcelableArrayListExtra("teams");
	    this.matches = getIntent().getParcelableArrayListExtra("matches");
	    this.venues = getIntent().getParcelableArrayListExtra("venues");

        findViewById(R.id.create).setOnClickListener(this);
        findViewById(R.id.seewhat).setOnClickListener(this);
        findViewById(R.id.haveyoursay).setOnClickListener(this);
        // The panel must exist before the menu callbacks and expand() run; init also gets this
        // activity as its CheckinListener.
        actionHelper = new CheckinPanel();
        actionHelper.init(this, this, MyApplication.instance.prefs, venue);

        showVenueDetails();
        
        // Read after the panel is initialised, because expand() needs the panel.
        showCheckin = getIntent().getBooleanExtra("showCheckin", false);
        if (showCheckin)
        	actionHelper.expand();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The panel adds its items first; true makes the menu show.
    	actionHelper.createMenu(menu);
    	super.onCreateOptionsMenu(menu);
    	return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		actionHelper.prepareMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The panel gets first chance at each item, so an item it consumes never reaches the home
		// case.
		if (actionHelper.onMenuItemSelected(item))
			return true;
		
		switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	
	    	case R.id.seewhat: {
	    		Intent intent = new Intent(ActVenue.this, ActCheckins.class);
	    		intent.putExtra("place", venue);
	    		startActivity(intent);
	    		break;
	    	}
	    	
	    	case R.id.haveyoursay: {
	    		actionHelper.expand();
	    		break;
	    	}
	    	
	    	case R.id.create: {
	    		// Anonymous users get a login prompt instead of match selection.
	    		if (MyApplication.instance.prefs.user.type.equals("AnonymousUser")) {
	    	        // Prompt user to log in
		            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialog);
		            builder.setMessage(R.string.PleaseLoginWithFacebookToContinue)
		                .setPositiveButton(android.R.string.ok, null);
		            AlertDialog dialog = builder.create();
		            dialog.show();
	    		}
	    		else
	    		{
	    			ActMatches.start(this, teams, matches, venue, venues);
	    		}
				break;
			}
	    	
    	}
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	AnalyticsTracker.setCustomDimension(this, "View Venue");
    }
}
