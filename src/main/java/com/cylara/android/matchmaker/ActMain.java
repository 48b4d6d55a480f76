/*
 * Runs the app's main screen: a tab host with five fragments (map, alerts, news, matches,
 * meetups), a navigation drawer of user settings, and the caches that the fragments read. onStart
 * calls loadInitialData, which starts GetTeamsThread when teams is empty; once teams exist, a
 * later call starts GetMatchesThread, and showBusy/hideBusy keep the spinner visible while any
 * load is pending. Notification intents carrying a gcm_id are stored in pendingIntent and opened
 * by handlePendingIntent only after the activity is resumed and both caches are filled. Drawer
 * switches edit the in-memory user directly, and refreshUserState saves and uploads it when the
 * drawer closes.
 */
package com.cylara.android.matchmaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ActMain extends BaseActivity
		implements
		View.OnClickListener,
		TabHost.OnTabChangeListener,
		LoginListener {

	/**
	 * Created in onCreate and used by createTabView to build the tab indicators.
	 */
	private LayoutInflater inflater;
	private ContentResolver contentResolver;
	public ArrayList<Team> teams; // cached requested teams
	public ArrayList<Match> matches; // cached requested matches
	/**
	 * Stops loadInitialData from starting a second GetTeamsThread while teams is still null.
	 */
	boolean loadingTeams = false;
	public boolean loadingMatches = false;
	/**
	 * Cleared by refreshAllFragments and read by collectVenues to build the venue list passed to
	 * ActMatches.
	 */
	public HashMap<String, VenueMarkerHolder> venueMarkers; // for map
	public HashMap<String, VenueMarkerHolder> venueMarkerCache; // for map
	public HashMap<Integer, MapMarker> overlaysById; // for map
	/**
	 * Holds notification extras when the target tab's fragment did not exist yet; set to null when
	 * the fragment is found and handed the extras directly.
	 */
	public Bundle pendingExtras;
	DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	LocationTracker locationTracker;
	/**
	 * A notification intent not yet acted on; see handlePendingIntent for when it is consumed.
	 */
	private Intent pendingIntent;
	/**
	 * Starts true, so a notification that arrives during onCreate waits until onPostResume sets
	 * this to false.
	 */
	private boolean paused = true;

	/**
	 * Nesting depth of showBusy calls; the spinner is visible while it is above zero.
	 */
	private int busyCount = 0;

	@SuppressLint("InflateParams")
	private View createTabView(int resTitle, int resIcon) {
		// Inflated without a parent because the tab host attaches the indicator itself; the title
		// and icon are resource ids.
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.tabmain, null);
		((TextView) v.findViewById(R.id.name)).setText(resTitle);
		((ImageView) v.findViewById(R.id.pic)).setImageResource(resIcon);
		return (v);
	}

	// ==========================================================================
	private ArrayList<String> recentTags = new ArrayList<String>();

	@Override
	public void onTabChanged(String tabId) {
		trackTabView();
	}

	private void trackTabView() {
		// Rebuilding the menu lets onPrepareOptionsMenu show the chat and add items for the new
		// tab. The tab tag then picks the analytics dimension; any other tag sets none.
		supportInvalidateOptionsMenu();
		switch (((FragmentTabHost) findViewById(android.R.id.tabhost)).getCurrentTabTag()) {
		case "map":
			AnalyticsTracker.setCustomDimension(this, "Map Tab");
			break;
		case "alerts":
			AnalyticsTracker.setCustomDimension(this, "Alerts Tab");
			break;
		case "news":
			AnalyticsTracker.setCustomDimension(this, "News Tab");
			break;
		case "matches":
			AnalyticsTracker.setCustomDimension(this, "Match Tab");
			break;
		case "gettogethers":
			AnalyticsTracker.setCustomDimension(this, "Meetup tab");
			break;
		default:
			break;
		}
	}

	// ==========================================================================
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 1 comes from showLogin. Codes 1, 2, 10, 13 and 14 can change the signed-in user, so
		// these results refresh the user views and close the app when no user is left, or reload
		// the data when a user exists.
		switch (requestCode) {
		case 1:
		case 2:
		case 10:
		case 13:
		case 14:
			refreshUserViews();
			refreshMapFragment();
			if (MyApplication.instance.prefs.user == null) {
				finish();
			} else {
				loadInitialData();
				AnalyticsTracker.setUserDimensions(this, teams);
			}
			break;
		// Codes 3 to 7 come back from meetup screens. Only code 4 with a created meetup is
		// tracked, and the meetup list reloads only when the result reports a change.
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			if (requestCode == 4 && ApiClient.isGetTogetherCreated(intent))
				AnalyticsTracker.trackEvent(this, "Meetups",
						"Create Meetup", "Create Meetup through meetup screen");
			if (ApiClient.isGetTogetherChanged(intent))
				refreshGetTogethersFragment();
			break;
		default:
			// Any other request code is a social login result and goes to the login manager.
			MyApplication.instance.loginManager.onActivityResult(
					requestCode, resultCode, intent);
			break;
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Any exception thrown while launching is caught and ignored, so a failed launch leaves
		// the current screen as it was and returns no result.
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception ex) {
		}
	}

	// ==========================================================================
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then returns to the map tab, and only on the map tab
		// does the default back action run.
		if (!isFinishing()) {
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawers();
			} else {
				FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
				if (tabHost.getCurrentTabTag().equals("map"))
					super.onBackPressed();
				else
					tabHost.setCurrentTabByTag("map");
			}
		}
	}

	// ==========================================================================
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.profilepic:
			// Tapping the profile picture forces a full reload: with teams null, loadInitialData
			// starts GetTeamsThread again.
			teams = null;
			loadInitialData();
			refreshAllFragments();
			break;
		case R.id.invitefriends:
			drawerLayout.closeDrawers();
			InviteDialogFragment.shareInvite(this);
			break;
		case R.id.notifications:
			startActivity(new Intent(this, ActNotifications.class));
			break;
		case R.id.termsofuse:
			ApiClient.showTermsOfUse(this);
			break;
		case R.id.privacypolicy:
			ApiClient.openPrivacyPolicy(this);
			break;
		case R.id.instructions:
			showLogin(true, false);
			break;
		case R.id.amAnonUser:
			LoginOptionsDialog.show(this, getString(R.string.Login));
			break;
		case R.id.amFacebookUser:
			if (MyApplication.instance.prefs != null
					&& MyApplication.instance.prefs.user != null
					&& !MyApplication.instance.prefs.user.type
							.equals("AnonymousUser")) {
				drawerLayout.closeDrawers();
				ActEditProfile.launch(this);
			}
			break;
		case R.id.enableMapChat:
			// The switches only change the in-memory user; the drawer's close handler sees the
			// difference from its snapshot and saves and uploads it.
			MyApplication.instance.prefs.user.mapChatEnabled = ((SwitchCompat) view)
					.isChecked();
			break;
		case R.id.shareLocation:
			MyApplication.instance.prefs.user.shareLocation = ((SwitchCompat) view)
					.isChecked();
			break;
		case R.id.shareName:
			MyApplication.instance.prefs.user.showName = ((SwitchCompat) view)
					.isChecked();
			break;
		case R.id.sharePhoto:
			MyApplication.instance.prefs.user.showPhoto = ((SwitchCompat) view)
					.isChecked();
			break;
		case R.id.findfriends:
			if (MyApplication.instance.prefs != null
					&& MyApplication.instance.prefs.user != null) {
				drawerLayout.closeDrawers();
				if (MyApplication.instance.prefs.user.type
						.equals("AnonymousUser")) {
					LoginOptionsDialog.show(
							this,
							getString(R.string.PleaseLoginWithFacebookToContinue));
				} else {
					ActFindPeople.start(this, false);
				}
			}
			break;
		case R.id.support:
			String device = Build.MANUFACTURER + " " + Build.MODEL;
			String os = "Android " + Build.VERSION.RELEASE;
			// Stays empty if the package lookup fails, so the email is still sent without a
			// version.
			String app = "";
			try {
				PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				app = info.versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			ShareCompat.IntentBuilder.from(this)
					.setType("text/plain")
					.setText(
							String.format(
									getString(R.string.Support_Email_Body),
									device, os, app))
					.addEmailTo(getString(R.string.Support_Email_Addr))
					.setSubject(getString(R.string.Support_Email_Subject))
					.setChooserTitle(R.string.Support_Email_SendEmail)
					.startChooser();
			break;
		case R.id.chooseTeams:
			// Needs loaded teams, because the chooser is launched with the cached list.
			if (MyApplication.instance.prefs != null
					&& MyApplication.instance.prefs.user != null
					&& teams != null) {
				drawerLayout.closeDrawers();
				ActChooseTeams.launch(this, teams, false);
			}
			break;
		case R.id.logout:
			logout("R.id.logout", false);
			break;
		case R.id.datacollection:
			ApiClient.showDataCollection(this);
			break;
		case R.id.license:
			ApiClient.showLicense(this);
			break;
		case R.id.server_prod:
		case R.id.server_dev:
			// The radio group is hidden in onCreate. When shown, a checked button switches server
			// and drops everything tied to the old one: the cached lists, their database tables
			// and the user, whose null state refreshUserState saves without uploading.
			if (((RadioButton) view).isChecked()) {
				ApiClient.switchServer();
				ApiClient.logDebug("switchServer " + ApiClient.getServer());
				drawerLayout.closeDrawers();
				matches = null;
				teams = null;
				contentResolver.delete(DbProvider.teamsUri, null, null);
				contentResolver.delete(DbProvider.matchesUri, null, null);
				MyApplication.instance.prefs.user = null;
				refreshUserState("logout");
				refreshAllFragments();
			}
			break;
		}
	}

	private ActionBarDrawerToggle createDrawerToggle(final Activity activity) {
		return (new ActionBarDrawerToggle(activity, drawerLayout,
				R.string.drawer_open, R.string.drawer_close) {
			private User user;

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// A copy taken on open gives onDrawerClosed something to compare the edited user
				// against.
				user = new User(MyApplication.instance.prefs.user);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// save and upload the user if the settings changed while the drawer was open
				if ((user == null && MyApplication.instance.prefs.user != null)
						|| (user != null && MyApplication.instance.prefs.user == null)
						|| !user.equals(MyApplication.instance.prefs.user)) {
					// Any difference saves and uploads the user through refreshUserState.
					refreshUserState("drawerclose");
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// Below API 14 the drawer is raised above the content on every slide, and the
				// scrim is made transparent.
				if (Build.VERSION.SDK_INT < 14) {
					drawerLayout.bringChildToFront(drawerView);
					drawerLayout.requestLayout();
					drawerLayout.setScrimColor(Color.TRANSPARENT);
				}
			}
		});
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			ApiClient.logDebug("ActMain received broadcast " + action);
			// Only the coordinates of the in-memory user change here; nothing is saved.
			if (action.equals(SrvcLocation.locationUpdateAction)) {
				if (MyApplication.instance.prefs.user != null) {
					Location loc = intent.getParcelableExtra("location");
					MyApplication.instance.prefs.user.latitude = loc
							.getLatitude();
					MyApplication.instance.prefs.user.longitude = loc
							.getLongitude();
				}
			} else if (action.equals(GcmBroadcastReceiver.REFRESH_ALERTS_ACTION)) {
				refreshAlertsFragment();
			}
		}
	};

	// ==========================================================================
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes the change on to the drawer toggle so it can adjust the home icon.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	// ==========================================================================
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.actmain);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contentResolver = getContentResolver();

		CachedImageView imageView = (CachedImageView) findViewById(R.id.profilepic);
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 50 dp in pixels, rounded; at density 2.0 this gives 100 px, used as both the picture
		// size and the circle diameter.
		int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				50, metrics));
		imageView.setDefaultImage(R.drawable.icon_person);
		imageView.setSize(px, px);
		imageView.setOnClickListener(this);
		// A 3.5 dp border, rounded, for example 7 px at density 2.0.
		imageView.setBorderThickness(Math.round(TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f, metrics)));
		imageView.setCircleColour(getResources().getColor(R.color.yellow));
		imageView.setDiam(px);

		IntentFilter filter = new IntentFilter();
		filter.addAction(SrvcLocation.locationUpdateAction);
		filter.addAction(GcmBroadcastReceiver.REFRESH_ALERTS_ACTION);
		// Registered here and unregistered in onDestroy, so broadcasts are received for the
		// activity's whole life.
		registerReceiver(receiver, filter);
		// Must exist before refreshUserViews, which calls updateTracking on it.
		locationTracker = new LocationTracker(this);

		refreshUserViews();
		if (MyApplication.instance.prefs.user != null) {
			// Push registration uses the uuid of a user already stored in prefs at creation.
			MyApplication.instance.syncManager.registerPush(this,
					MyApplication.instance.prefs.user.uuid);
		}

		findViewById(R.id.chooseTeams).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
		findViewById(R.id.license).setOnClickListener(this);
		findViewById(R.id.termsofuse).setOnClickListener(this);
		findViewById(R.id.datacollection).setOnClickListener(this);
		findViewById(R.id.enableMapChat).setOnClickListener(this);
		findViewById(R.id.shareLocation).setOnClickListener(this);
		findViewById(R.id.shareName).setOnClickListener(this);
		findViewById(R.id.sharePhoto).setOnClickListener(this);
		findViewById(R.id.amAnonUser).setOnClickListener(this);
		findViewById(R.id.amFacebookUser).setOnClickListener(this);
		findViewById(R.id.invitefriends).setOnClickListener(this);
		findViewById(R.id.findfriends).setOnClickListener(this);
		findViewById(R.id.instructions).setOnClickListener(this);
		findViewById(R.id.notifications).setOnClickListener(this);
		findViewById(R.id.privacypolicy).setOnClickListener(this);
		findViewById(R.id.support).setOnClickListener(this);

		// Hides the server switch handled by the server_prod and server_dev cases in onClick.
		findViewById(R.id.server_radiogroup).setVisibility(View.GONE);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = createDrawerToggle(this);
		drawerLayout.setDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// Each tag given here is the fragment tag that findFragmentByTag looks up throughout this
		// class, and that notification intents pass as "tab".
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.addTab(tabHost.newTabSpec("map").setIndicator(
				createTabView(R.string.Map, R.drawable.icon_map_slctr)),
				MapFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("alerts").setIndicator(
				createTabView(R.string.Alerts, R.drawable.icon_alert_slctr)),
				AlertsFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("news").setIndicator(
				createTabView(R.string.News, R.drawable.icon_news_slctr)),
				NewsFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("matches").setIndicator(
				createTabView(R.string.Matches, R.drawable.icon_games_slctr)),
				FrgMatches.class, null);
		tabHost.addTab(tabHost.newTabSpec("gettogethers").setIndicator(
				createTabView(R.string.GetTogethers, R.drawable.icon_get_together_slctr)),
				GetTogethersFragment.class, null);
		tabHost.setOnTabChangedListener(this);
		tabHost.setCurrentTabByTag("map");

		// Handles a notification that launched the activity; onNewIntent covers ones that arrive
		// while it is running.
		Intent intent = getIntent();
		if (intent != null) {
			ApiClient.logDebug("ActMain.onCreate intent");
			handleIntent(intent);
		}

		// teams is still null here, because loading starts only in onStart.
		AnalyticsTracker.setUserDimensions(this, teams);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menumain, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	// ==========================================================================
	private void handleIntent(Intent intent) {
		// handle gcm
		int id = intent.getIntExtra("gcm_id", 0);
		if (id != 0) {
			if (MyApplication.instance.prefs.lastGcmId != id) {
				MyApplication.instance.prefs.lastGcmId = id;
				MyApplication.instance.prefs.save(this);
				pendingIntent = intent;
				handlePendingIntent();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			ApiClient.logDebug("ActMain.onNewIntent intent");
			handleIntent(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// The toggle handles the home button first; other items go to the switch only when it does
		// not.
		if (!drawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.mapchat:
				if (MyApplication.instance.prefs != null
						&& MyApplication.instance.prefs.user != null) {
					// Chat id 0 opens the chat list without a chat selected.
					ActChatsList.launch(this, 0);
				}
				break;
			case R.id.add:
				// Anonymous users are asked to log in; others open ActMatches with the cached
				// teams, matches and venues.
				if (MyApplication.instance.prefs.user != null) {
					if (MyApplication.instance.prefs.user.type
							.equals("AnonymousUser")) {
						LoginOptionsDialog.show(
								this,
								getString(R.string.PleaseLoginWithFacebookToContinue));
					} else {
						ActMatches.start(this, teams, matches, null,
								collectVenues());
					}
				}
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}
		return ret;
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer icon with the drawer state restored after onCreate.
		drawerToggle.syncState();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// Cleared before handlePendingIntent so a stored notification can be opened in this same
		// call.
		paused = false;
		scheduleMatchAlarm();
		refreshMapFragment();
		handlePendingIntent();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The chat item shows only on the map tab and the add item only on the meetups tab.
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		boolean onMap = tabHost.getCurrentTabTag().equals("map");
		menu.findItem(R.id.mapchat).setVisible(onMap).setEnabled(onMap);
		boolean onGetTogethers = tabHost.getCurrentTabTag().equals("gettogethers");
		menu.findItem(R.id.add).setVisible(onGetTogethers).setEnabled(onGetTogethers);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		trackTabView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Called on every start, so a load that left either cache empty is tried again.
		loadInitialData();
	}

	@SuppressLint("NewApi")
	@Override
	public void onStop() {
		super.onStop();
	}

	// ==========================================================================
	final void handlePendingIntent() {
		// A pending intent is handled only once the activity is resumed and teams and matches are
		// both loaded. Otherwise it is kept, and a later call (onPostResume, or a
		// caller once loading finishes) handles it. It is cleared only after it has been handled.
		if (!isFinishing() && pendingIntent != null && !paused && teams != null
				&& matches != null) {
			// Without a "tab" extra the intent is just discarded.
			String tag = pendingIntent.getStringExtra("tab");
			if (tag != null) {
				ApiClient.logDebug("reqtab " + tag);
				((FragmentTabHost) findViewById(android.R.id.tabhost))
						.setCurrentTabByTag(tag);
				Bundle extras = pendingIntent.getBundleExtra("extras");
				// The chat id is sent as a string and parsed here; a chat notification opens the
				// chat list instead of going to the tab's fragment.
				if (extras != null && extras.containsKey("chat_id"))
					ActChatsList.launch(this, Integer.valueOf(extras.getString("chat_id")));
				else if (extras != null) {
					Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
					if (f != null) {
						pendingExtras = null;
						if (tag.equals("alerts"))
							((AlertsFragment) f).openFromBundle(extras);
						else if (tag.equals("gettogethers"))
							((GetTogethersFragment) f).openFromBundle(extras);
					} else
						pendingExtras = extras;
				}
			}
			pendingIntent = null;
		}
	}

	/**
	 * Rebuilds every map marker from scratch and then updates the team highlights.
	 */
	final void refreshMapOverlays() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("map");
		if (f != null) {
			MapFragment mf = (MapFragment) f;
			mf.removeAllMarkers();
			mf.addAllMarkers();
			mf.updateTeamHighlights();
		}
	}

	final void scheduleMatchAlarm() {
		Context ctx = getApplicationContext();
		Intent intent = new Intent(ctx, SrvcGameStartAlarm.class);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// With no teams no match is looked up, so the method falls through to cancel any alarm.
		Match match = teams == null ? null : findNextMatch();
		if (match != null) {
			// set the alarm 15 minutes before the match starts
			long now = System.currentTimeMillis();
			// The alarm fires 15 minutes before kickoff: for a 20:00 start it is set for 19:45,
			// and if it is already past 19:45 the alarm is cancelled.
			long millis = match.gameStart.getTime() - 15 * 60 * 1000;
			if (now <= millis) {
				Team home = Team.findById(teams, match.homeTeamId);
				Team away = Team.findById(teams, match.awayTeamId);
				// When either team is missing from the cache, the method returns without setting
				// or cancelling an alarm, so any earlier alarm stays.
				if (home != null && away != null) {
					intent.putExtra(
							"text",
							String.format(getString(R.string.Thematchisabouttostart),
									home.name, away.name));
					intent.putExtra("matchid", match.id);
					// Request code 0 with FLAG_UPDATE_CURRENT keeps a single alarm slot, so each
					// call replaces the previous alarm and its extras.
					alarmManager.set(AlarmManager.RTC_WAKEUP, millis, PendingIntent.getService(
							ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				}
				return; // done; set
			}
		}
		// match not set or in past; cancel existing alarm
		alarmManager.cancel(PendingIntent.getService(ctx, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT));
	}

	final void refreshMatchesFragment() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("matches");
		if (f != null)
			((FrgMatches) f).refreshList();
	}

	final void refreshGetTogethersList() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("gettogethers");
		if (f != null)
			((GetTogethersFragment) f).refreshTabs();
	}

	/**
	 * Starts a load only when matches is empty and none is running, but refreshes the matches list
	 * on every call.
	 */
	void loadMatches() {
		if (matches == null && !loadingMatches) {
			loadingMatches = true;
			showBusy();
			new GetMatchesThread(this).start();
		}
		Fragment f = getSupportFragmentManager().findFragmentByTag("matches");
		if (f != null)
			((FrgMatches) f).refreshList();
	}

	/**
	 * Teams come first: with teams null only GetTeamsThread is started, and matches are requested
	 * only by a call made once teams exist.
	 */
	final void loadInitialData() {
		if (teams == null) {
			if (!loadingTeams) {
				loadingTeams = true;
				showBusy();
				new GetTeamsThread(this).start();
			}
		} else if (matches == null) {
			loadMatches();
		}
	}

	@Override
	public final void onLoginResult(boolean success, String error, char provider) {
		refreshUserViews();
		refreshMapFragment();
		refreshAllFragments();
		if (!success || MyApplication.instance.prefs.user == null) {
			// A failed login, or one that left no user, shows the error; pressing OK logs out with
			// kill set to true.
			new AlertDialog.Builder(this, R.style.MyDialog).setMessage(error)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							logout("loginFail", true);
						}
					}).create().show();
		} else {
			String providerName = "";
			// Any other provider code is tracked with an empty provider name.
			switch (provider) {
			case 'f':
				providerName = "Facebook";
				break;
			case 't':
				providerName = "Twitter";
				break;
			case 'g':
				providerName = "Google Plus";
				break;
			}
			AnalyticsTracker.trackLogin(this, providerName);
			AnalyticsTracker.setUserDimensions(this, teams);
		}
	}

	@Override
	public final void setLoading(boolean loading) {
		if (loading)
			showBusy();
		else
			hideBusy();
	}

	final void refreshAlertsFragment() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("alerts");
		if (f != null)
			((AlertsFragment) f).reload();
	}

	private void refreshGetTogethersFragment() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("gettogethers");
		if (f != null)
			((GetTogethersFragment) f).reload();
	}

	/**
	 * Resets the map's marker caches and last search position, and refreshes venues only while the
	 * map fragment is not paused. It then drops and reloads the matches and reloads the meetups,
	 * alerts and news.
	 */
	void refreshAllFragments() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("map");
		if (f != null) {
			MapFragment mf = (MapFragment) f;
			ActMain activity = ((ActMain) (mf.getActivity()));
			mf.removeAllMarkers();
			if (activity.overlaysById != null)
				activity.overlaysById.clear();
			if (activity.venueMarkers != null)
				activity.venueMarkers.clear();
			mf.lastSearchLatLng = null;
			mf.addAllMarkers();
			if (!mf.paused)
				mf.refreshVenues();
		}
		resetMatches();
		refreshGetTogethersFragment();
		refreshAlertsFragment();
		f = getSupportFragmentManager().findFragmentByTag("news");
		if (f != null)
			((NewsFragment) f).reloadArticles();
	}

	public final void logout(final String rsn, boolean kill) {
		ApiClient.logDebug("logout rsn=" + rsn);
		// Clears the friends cache even when no user is signed in.
		ActFriends.lastFetchTime = 0;
		ActFriends.cachedUsers = null;

		drawerLayout.closeDrawers(); // ensure drawer closed
		// When no user is signed in, only the friends cache is cleared and the drawer closed.
		if (MyApplication.instance.prefs.user != null) {
			SocialLoginManager.logout(this, kill);
			refreshUserViews();
			AnalyticsTracker.setUserDimensions(this, teams);
			refreshMapFragment();
			refreshAllFragments(); // update data states
			showLogin(false, true);
		}
	}

	final void refreshMapFragment() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("map");
		if (f != null)
			((MapFragment) f).updateSeasonState();
	}

	final void refreshUserViews() {
		// Re-applies location tracking and the match alarm for the current user, which may be
		// null, before updating the drawer.
		locationTracker.updateTracking(MyApplication.instance.prefs.user);
		scheduleMatchAlarm();

		if (MyApplication.instance.prefs.user != null) {
			((SwitchCompat) findViewById(R.id.enableMapChat))
					.setChecked(MyApplication.instance.prefs.user.mapChatEnabled);
			((SwitchCompat) findViewById(R.id.shareLocation))
					.setChecked(MyApplication.instance.prefs.user.shareLocation);
			((SwitchCompat) findViewById(R.id.shareName))
					.setChecked(MyApplication.instance.prefs.user.showName);
			((SwitchCompat) findViewById(R.id.sharePhoto))
					.setChecked(MyApplication.instance.prefs.user.showPhoto);

			// Anonymous users see the generated fan name and the login button, and the map chat
			// switch is hidden. Other users see their name, photo and the edit profile entry.
			if (MyApplication.instance.prefs.user.type
					.equals("AnonymousUser")) {
				((TextView) findViewById(R.id.anonFan))
						.setText(MyApplication.instance.prefs.user.getDisplayName(
								this, teams));
				findViewById(R.id.enableMapChat).setVisibility(View.GONE);
				findViewById(R.id.enableMapChat_blurb).setVisibility(View.GONE);
				findViewById(R.id.enableMapChat_divider).setVisibility(View.GONE);

				findViewById(R.id.amAnonUser).setVisibility(View.VISIBLE);
				findViewById(R.id.amFacebookUser).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.username))
						.setText(MyApplication.instance.prefs.user.displayName);
				findViewById(R.id.enableMapChat).setVisibility(View.VISIBLE);
				findViewById(R.id.enableMapChat_blurb).setVisibility(View.VISIBLE);
				findViewById(R.id.enableMapChat_divider).setVisibility(View.VISIBLE);

				findViewById(R.id.amAnonUser).setVisibility(View.GONE);
				findViewById(R.id.amFacebookUser).setVisibility(View.VISIBLE);
				((CachedImageView) findViewById(R.id.profilepic))
						.setCachedImage(MyApplication.instance.prefs.user
								.getAvatarUrl());
			}
		} else {
			// With no user, both account entries are hidden.
			findViewById(R.id.amAnonUser).setVisibility(View.GONE);
			findViewById(R.id.amFacebookUser).setVisibility(View.GONE);
		}
	}

	private void refreshUserState(String rsn) {
		// Prefs are saved before the views are refreshed, and the user is uploaded only when one
		// exists.
		MyApplication.instance.prefs.save(this);
		ApiClient.logDebug("ActMain uploadApplyUser rsn=" + rsn);
		refreshUserViews();
		refreshMapFragment();
		if (MyApplication.instance.prefs.user != null) {
			SocialLoginManager.uploadApplyUser(this, this);
		}
	}

	// ==========================================================================
	public final void showBusy() {
		// Only the 0 to 1 step shows the spinner; a second call moves the count from 1 to 2 with
		// no change.
		if (busyCount++ == 0)
			findViewById(R.id.busy).setVisibility(View.VISIBLE);
	}

	public final void hideBusy() {
		// Only the 1 to 0 step hides it, so after two showBusy calls the first hideBusy leaves the
		// spinner visible.
		if (--busyCount == 0)
			findViewById(R.id.busy).setVisibility(View.GONE);
	}

	void showLogin(boolean forceInstructions, boolean canCancel) {
		if (!isFinishing()) {
			drawerLayout.closeDrawers(); // ensure drawer closed
			// Launched with request code 1, so the result takes the user-changed branch in
			// onActivityResult.
			Intent intent = new Intent(this, ActLogin.class);
			intent.putExtra("instructionsenable", forceInstructions);
			intent.putExtra("loginenable", canCancel);
			intent.putExtra("teams", teams);
			startActivityForResult(intent, 1);
		}
	}

	// ==========================================================================
	public final void resetMatches() {
		// Deletes the stored matches_refresh config row, then empties the cache so loadMatches
		// starts a fresh load.
		contentResolver.delete(DbProvider.configUri, "tag='matches_refresh'", null);
		matches = null;
		loadMatches();
	}

	/**
	 * Returns the first match in list order, not necessarily the earliest one, that involves the
	 * user's primary or secondary team and has not started. For example, with primary team 5, a
	 * future match 5 vs 9 is returned; a past one is skipped.
	 */
	Match findNextMatch() {
		Match ret = null;
		if (MyApplication.instance.prefs.user != null && matches != null
				&& matches.size() != 0) {
			long now = new Date().getTime();
			int primary = MyApplication.instance.prefs.user.primaryTeamId;
			int secondary = MyApplication.instance.prefs.user.secondaryTeamId;
			for (Match m : matches)
				if ((m.homeTeamId == primary || m.homeTeamId == secondary
						|| m.awayTeamId == primary || m.awayTeamId == secondary)
						&& now < m.gameStart.getTime()) {
					ret = m;
					break;
				}
		}
		return (ret);
	}

	public final ArrayList<Venue> collectVenues() {
		// Returns an empty list when no venue markers exist yet.
		ArrayList<Venue> ret = new ArrayList<Venue>();
		if (venueMarkers != null)
			for (Map.Entry<String, VenueMarkerHolder> entry : venueMarkers.entrySet())
				ret.add(entry.getValue().venue);
		return (ret);
	}

}
