package com.cylara.android.matchmaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Hosts three tabs tagged attending, invited and other. The tab fragments read the lists held here
 * through getParentFragment.
 */
public class GetTogethersFragment extends BaseFragment implements
		TabHost.OnTabChangeListener {

	static final int[] userViewIds = new int[] { R.id.user1, R.id.user2,
			R.id.user3, R.id.user4, R.id.user5 };

	/** The LayoutInflater. */
	LayoutInflater inflater;
	/**
	 * Epoch timestamp of last loading.
	 */
	long lastLoadTime;
	/**
	 * True if loading is in progress.
	 */
	boolean loading = false;
	/**
	 * The user's attendings.
	 */
	ArrayList<Attendance> attendances;
	/**
	 * The venues.
	 */
	ArrayList<Venue> venues;
	/**
	 * The matches.
	 */
	ArrayList<Match> matches;
	/**
	 * The list of users.
	 */
	ArrayList<User> users;
	/**
	 * The get together the user is attending.
	 */
	ArrayList<GetTogether> attendingList;
	/**
	 * The get together that the user is invited to.
	 */
	ArrayList<GetTogether> invitedList;

	/** The list of all other Get Togethers. */
	ArrayList<GetTogether> otherList;
	/**
	 * Id of the get together to open after reloading.
	 */
	int pendingId;

	/**
	 * Inflated with no parent because the tab host attaches the indicator itself, so the lint
	 * warning is suppressed.
	 */
	@SuppressLint("InflateParams")
	private View createTabIndicator(int indicatorId) {
		View layout = this.inflater.inflate(R.layout.tabfrggettogether, null);
		TextView text = (TextView) layout.findViewById(R.id.name);
		text.setText(indicatorId);
		return layout;
	}

	/** Called when the get-togethers load has finished. */
	final void hideProgress() {
		loading = false;
	}

	/**
	 * Searches the GetTogethers for the GetTogether containing the id.
	 * 
	 * @param id
	 *            The get together's id.
	 */
	final void openGetTogether(int id, boolean retry) {
		// While not resumed the call is dropped, and pendingId is left unchanged.
		if (!isResumed()) {
			// Only open while resumed.
		} else {
			// Cleared first, then set again only when a miss triggers a reload.
			pendingId = 0;
			GetTogether gtg = null;
			// First try the attending list.
			if (attendingList != null) {
				for (GetTogether g : attendingList) {
					if (g.id == id) {
						gtg = g;
						break;
					}
				}
			}
			// If not found, second try the invited list.
			if (gtg == null && invitedList != null) {
				for (GetTogether g : invitedList) {
					if (g.id == id) {
						gtg = g;
						break;
					}
				}
			}
			// If not found, third try the other list.
			if (gtg == null && otherList != null) {
				for (GetTogether g : otherList) {
					if (g.id == id) {
						gtg = g;
						break;
					}
				}
			}
			// If found, create the desired ActGetTogether Activity.
			if (gtg == null) {
				// Not found, just reload.
				if (retry) {
					pendingId = id;
					reload();
				}
			} else {
				ActMain parent;
				parent = (ActMain) this.getActivity();
				ActGetTogether.launch(parent,
						gtg,
						parent.teams,
						Match.findById(matches, gtg.matchId),
						this.users,
						attendances,
						Venue.findById(venues, gtg.venueId),
						parent.collectVenues(),
						"chat");
			}
		}
	}

	/**
	 * Discards stale lists, then starts a loader only if attached, not yet loaded, not already
	 * loading, and a token exists.
	 */
	private void loadData() {
		final long now;
		now = System.currentTimeMillis();
		// If more than an hour passed since last loading, reset.
		if (now > this.lastLoadTime + 1000 * 60 * 60) {
			this.lastLoadTime = 0;
			this.attendingList = this.invitedList = this.otherList = null;
		}
		ActMain parent;
		parent = (ActMain) this.getActivity();
		final String authToken;
		authToken = MyApplication.instance.prefs.getAuthHeader();
		// A non-null attendingList alone counts as loaded.
		if (this.isDetached()) {
			// Detached, nothing to load.
		} else if (this.attendingList != null) {
			// Already loaded.
		} else if (this.loading) {
			// A load is already running.
		} else if (authToken.length() == 0) {
			// No auth token.
		} else {
			// Set before the thread starts so a second call does not launch another loader.
			this.loading = true;
			parent.showBusy();
			new GetTogethersLoader(this,
					authToken,
					MyApplication.instance.prefs.user.id).start();
		}
		// Runs on every path, so the tabs show empty lists right after a reset.
		this.refreshTabs();
	}

	public final void reload() {
		// Clearing attendingList gets loadData past its already-loaded check.
		this.attendingList = this.invitedList = this.otherList = null;
		this.loadData();
	}
	
	public final void openFromBundle(Bundle savedState) {
		try {
			int getTogetherId;
			// gt_id arrives as a string. A missing or non-numeric value throws
			// NumberFormatException and is only logged.
			getTogetherId = Integer.valueOf(savedState.getString("gt_id")).intValue();
			// Open it, reloading the lists if it isn't found.
			this.openGetTogether(getTogetherId, true);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
	}

	/**
	 * A tab fragment exists only after its tab has been created, so a missing tag is skipped.
	 */
	public final void refreshTabs() {
		// Refresh attending tab.
		Fragment fr = this.getChildFragmentManager().findFragmentByTag(
				"attending");
		if (fr != null) {
			((GetTogetherListFragment) fr).updateList();
		}
		// Refresh invited tab.
		fr = this.getChildFragmentManager().findFragmentByTag("invited");
		if (fr != null) {
			((GetTogetherListFragment) fr).updateList();
		}
		// Refresh Others tab
		fr = this.getChildFragmentManager().findFragmentByTag("other");
		if (fr != null) {
			((GetTogetherListFragment) fr).updateList();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.loadData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.inflater = (LayoutInflater) this.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.frggettogethers,
				container, false);
		FragmentTabHost tabHost = (FragmentTabHost) layout
				.findViewById(android.R.id.tabhost);
		tabHost.setup(this.getActivity(), this.getChildFragmentManager(),
				R.id.realtabcontent);

		// These tags must match the ones used in refreshTabs and onTabChanged.
		tabHost.addTab(
				tabHost.newTabSpec("attending").setIndicator(
						this.createTabIndicator(R.string.Attending)),
				AttendingFragment.class, null);
		tabHost.addTab(
				tabHost.newTabSpec("invited").setIndicator(
						this.createTabIndicator(R.string.Invited)),
				InvitedListFragment.class, null);
		tabHost.addTab(
				tabHost.newTabSpec("other").setIndicator(
						this.createTabIndicator(R.string.Other)),
				OtherListFragment.class, null);
		tabHost.setOnTabChangedListener(this);
		tabHost.setCurrentTab(0);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActMain parent;
		parent = (ActMain) this.getActivity();
		// Extras are cleared before opening so a later resume does not open the same get-together
		// again.
		if (parent.pendingExtras != null) {
			final Bundle extras;
			extras = parent.pendingExtras;
			parent.pendingExtras = null;
			this.openFromBundle(extras);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Any other tag sends no analytics event.
		if ("attending".equals(tabId)) {
			// A - Attending.
			AnalyticsTracker.trackEvent(getActivity(), "Meetups",
					"Touched Attending Label", "Touched Attending Tab");
		} else if ("invited".equals(tabId)) {
			// B- Invited.
			AnalyticsTracker.trackEvent(getActivity(), "Meetups",
					"Touched Invited Label", "Touched Invited Tab");
		} else if ("other".equals(tabId)) {
			// C- Public.
			AnalyticsTracker.trackEvent(getActivity(), "Meetups",
					"Touched public Label", "Touched public Tab");
		}
	}
}
