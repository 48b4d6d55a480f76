/*
 * Drives the map tab. It places user avatars in three cluster sets, split by which team they share
 * with the signed-in user, and shows venue bar markers only when zoomed in far enough. A season
 * panel counts down to the selected match; a one-second dataRefresh loop recomputes the season
 * state from the activity's match list. Each camera move saves the position to the config table
 * and sends a fetch request for the visible bounds to a MapFetchThread worker through
 * fetchHandler. The paused flag blocks every marker add, so markers exist only between onResume
 * and onPause.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.c$1;
import com.google.android.gms.maps.c$3;
import com.google.android.gms.maps.c$4;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.a.b_2;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class MapFragment extends BaseMapFragment
		implements View.OnClickListener,
		com.google.android.gms.common.api.j,
		com.google.android.gms.common.api.k,
		com.google.android.gms.maps.d,
		com.google.android.gms.maps.e,
		com.google.android.gms.maps.f,
		com.google.maps.android.a.g {

	/**
	 * Becomes true after the first successful camera move to the device location; from then on
	 * moveToUserLocationOnce does nothing.
	 */
	private boolean initialLocationSet = false;

	/**
	 * Tells whether venue markers are on the map. refreshVenues flips it when the
	 * editedSearchLocalBars test changes, and addAllMarkers adds venues only while it is true.
	 */
	boolean showVenues = true;

	/**
	 * Center of the bounds last sent to the worker. Null forces the next refreshVenues to send a
	 * fetch, which clearMarkers and onDestroyView rely on.
	 */
	LatLng lastSearchLatLng;

	/**
	 * Season states 1 to 5. 0 (STATE_OFFSEASON - 1, set in onCreate) stands for "not computed
	 * yet", and updatePanels and updatePanelPadding throw AssertionError for any value outside 1
	 * to 5.
	 */
	final static int STATE_LOCKOUT = 3, STATE_ENDEDRECENTLY = 5, STATE_ONSEASON = 2, STATE_OFFSEASON = 1,  STATE_ONSEASONNONGDAY = 4;
	int seasonState = STATE_OFFSEASON;

	/**
	 * The match the panels and the countdown describe. updateSeasonState keeps it non-null
	 * whenever the state is STATE_LOCKOUT or STATE_ENDEDRECENTLY, which updatePanels and
	 * updateNextGameTime need.
	 */
	private Match selectedMatch;
	/**
	 * Toggled by onClick. updateSeasonState forces it open on entering STATE_ENDEDRECENTLY and
	 * closed on entering STATE_LOCKOUT.
	 */
	private boolean panelExpanded = true;

	private ViewGroup infoWindowView;

	/**
	 * Pixel sizes computed in onCreate from 38 dp and 3.5 dp, for example 76 and 7 px at a density
	 * of 2. They are passed to BitmapCache for avatars.
	 */
	private int markerSize, markerBorder;

	private View mapView;

	/**
	 * True until onResume and again after onPause. While it is set, addUserMarker, addVenueMarker,
	 * addToCluster and scheduleClusterRefresh do nothing.
	 */
	boolean paused = true;

	private com.google.android.gms.common.api.h locationClient;

	/**
	 * Set in a(b_2) and cleared by the marker click listener in onActivityCreated. b and c take
	 * the user branch when it is non-null and otherwise treat the tapped marker as a venue.
	 */
	MapMarker selectedMarker;
	/**
	 * Worker started lazily by refreshVenues and ended in onDestroy. fetchHandler carries requests
	 * to it, resultHandler is created alongside it, and workerReady holds back the first send.
	 */
	private MapFetchThread mapWorker;
	Handler fetchHandler;
	Handler resultHandler;
	CountDownLatch workerReady;

	/**
	 * Renderers of the two team cluster sets, kept so updateTeamHighlights can recolour them when
	 * the user's teams change.
	 */
	private ClusterRenderer team1Highlight;
	private ClusterRenderer team2Highlight;

	/**
	 * User markers split into three sets: own primary team ('p'), own secondary team ('s') and
	 * everyone else ('o'). Each marker's clusterType records which set holds it.
	 */
	com.google.maps.android.a.c<MapMarker> otherClusters;
	com.google.maps.android.a.c<MapMarker> secondTeamClusters;
	com.google.maps.android.a.c<MapMarker> ownTeamClusters;

	/*
	Handlers
	 */
	Handler uiHandler = new Handler();

	/**
	 * Runs once per burst of changes through scheduleClusterRefresh. It calls a() on each cluster
	 * set that exists, then passes map.a a flag that is true when overlaysById is null or empty.
	 */
	private Runnable clusterRefresh = new Runnable() {
		@Override
		public void run() {
			if (!isDetached()) {
				if (otherClusters != null) otherClusters.a();
				if (secondTeamClusters != null) secondTeamClusters.a();
				if (ownTeamClusters != null) ownTeamClusters.a();
			}
			ActMain mainActivity = (ActMain) getActivity();
			com.google.android.gms.maps.c map = a();
			if (map != null && mainActivity != null)
				map.a(mainActivity.overlaysById == null || mainActivity.overlaysById.size() == 0);
		}
	};

	/**
	 * Only the first successful move counts. On-demand moves, such as the R.id.mylocation button
	 * in onClick, call moveCameraToUserLocation directly.
	 */
	private void moveToUserLocationOnce() {
		if (!initialLocationSet) moveCameraToUserLocation();
	}

	/**
	 * Does nothing when there is no location client, no last location or no map. The flag is set
	 * only when a move really happens, so a later call through moveToUserLocationOnce tries again.
	 */
	private void moveCameraToUserLocation() {
		if (locationClient != null) {
			Location location = com.google.android.gms.location.g.b.a(locationClient);
			if (location != null) {
				com.google.android.gms.maps.c map = a();
				if (map != null) {
					initialLocationSet = true;
					com.google.android.gms.maps.model.c position = new com.google.android.gms.maps.model.c();
					position.a = new LatLng(location.getLatitude(), location.getLongitude());
					// The value is never below 12; a larger current value read from map.a() is
					// kept.
					position.b = Math.max(12, map.a().c);
					map.a(com.google.android.gms.maps.b.a(position.a()));
				}
			}
		}

	}

	/**
	 * Recomputes the season state and reposts itself every 1000 ms, which also ticks the
	 * countdown. onResume starts it and onPause removes it.
	 */
	Runnable dataRefresh = new Runnable() {
		@Override
		public void run() {
			updateSeasonState();
			uiHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Removes every user marker from its cluster set and empties overlaysById. It then nulls
	 * lastSearchLatLng so the following refreshVenues sends a fresh fetch even when the camera has
	 * not moved.
	 */
	private void clearMarkers() {
		ActMain activity = (ActMain) getActivity();
		if (a() != null) {
			if (activity.overlaysById != null) {
				for (Map.Entry<Integer, MapMarker> entry : activity.overlaysById.entrySet()) {
					removeUserMarker(entry.getValue());
				}
			}
			scheduleClusterRefresh();
		}

		if (activity.overlaysById != null) activity.overlaysById.clear();

		lastSearchLatLng = null;

		updateTeamHighlights();

		// The refetch happens right away only while the fragment is resumed.
		if (!paused) refreshVenues();
	}

	/**
	 * Debounces refreshes: any pending run is dropped and one is rescheduled 100 ms later, so a
	 * series of marker additions causes a single cluster refresh. Nothing is scheduled while
	 * paused.
	 */
	final void scheduleClusterRefresh() {
		uiHandler.removeCallbacks(clusterRefresh);
		if (!paused) uiHandler.postDelayed(clusterRefresh, 100);
	}

	/**
	 * A marker whose photo is not shown, or that has no avatar URL, goes straight into a cluster.
	 * Otherwise the avatar is requested from BitmapCache with a border in the colour of the first
	 * team shared with the signed-in user. If the avatar is still loading,
	 * MapMarker.onBitmapLoaded adds the marker once the bitmap arrives.
	 */
	final void addUserMarker(final ActMain mainActivity, final MapMarker marker) {
		if (paused) return;
		String imageUrl = marker.user.getAvatarUrl();

		if (!marker.user.showPhoto || imageUrl == null) {
			addToCluster(marker);
			return;
		}

		int color = 0;
		User user = marker.user;
		User me = MyApplication.instance.prefs.user;
		Team team = null;
		if (me != null && user != null) {
			// The primary team is checked first, so a user sharing both teams gets the primary
			// team's colour. Ids of 0 or less never match.
			if (me.primaryTeamId > 0 && ((user.primaryTeamId > 0
					&& me.primaryTeamId == user.primaryTeamId)
					|| (user.secondaryTeamId > 0
					&& me.primaryTeamId == user.secondaryTeamId))) {
				// shares team 1
				team = Team.findById(mainActivity.teams, me.primaryTeamId);
			} else if (me.secondaryTeamId > 0
					&& ((user.primaryTeamId > 0
					&& me.secondaryTeamId == user.primaryTeamId)
					|| (user.secondaryTeamId > 0
					&& me.secondaryTeamId == user.secondaryTeamId))) {
				// shares team 2
				team = Team.findById(mainActivity.teams, me.secondaryTeamId);
			}

			if (team != null) color = team.parseColor();
		}

		// A colour of 0, from no shared team or from parseColor, falls back to the fixed border
		// value -8355712.
		marker.avatar = BitmapCache.getBitmap((user != null) ? user.getAvatarUrl() : null
				, markerSize, markerBorder, color == 0 ? -8355712 : color
				, markerSize, markerSize);
		// The callback is registered before the loading check, so a load that finishes later still
		// reaches this marker.
		marker.avatar.addCallback(marker);
		if (!marker.avatar.loading) {
			addToCluster(marker);
		}
	}

	/**
	 * Asks for confirmation first. Only the Send button starts a ChatRequestTask; cancel or back
	 * dismisses without sending a request.
	 */
	void showChatRequestDialog(final User user, final ChatRepository chat) {
		ActMain mainActivity = (ActMain) getActivity();
		new AlertDialog.Builder(getActivity(), R.style.MyDialog)
				.setTitle(R.string.NewChat)
				.setMessage(getString(R.string.SendChatRequestTo, user.getDisplayName(mainActivity, mainActivity.teams)))
				.setPositiveButton(R.string.Send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ChatRequestTask(MapFragment.this, user, chat).execute();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(true)
				.show();
	}

	/**
	 * Removes the holder from venueMarkerCache by its marker's b() key, calls a() on the marker,
	 * then nulls marker. A second call on the same holder therefore does nothing.
	 */
	static void removeVenueMarker(final ActMain mainActivity, final VenueMarkerHolder oldMarker) {
		if (oldMarker.marker != null) {
			mainActivity.venueMarkerCache.remove(oldMarker.marker.b());
			oldMarker.marker.a();
			oldMarker.marker = null;
		}
	}

	/**
	 * Takes the marker out of the set named by clusterType and resets the type to ' ', meaning it
	 * is in no set. A second removal is then a no-op, while any other character throws
	 * AssertionError. Nulling avatar afterwards makes onBitmapLoaded ignore a late bitmap, so the
	 * marker is not re-added.
	 */
	void removeUserMarker(MapMarker oldMarker) {
		switch (oldMarker.clusterType) {
			case'o':
				otherClusters.b(oldMarker);
				break;
			case's':
				secondTeamClusters.b(oldMarker);
				break;
			case 'p':
				ownTeamClusters.b(oldMarker);
				break;
			case ' ':
				break;
			default:
				throw new AssertionError();
		}
		oldMarker.clusterType = ' ';

		if (oldMarker.avatar != null) {
			oldMarker.avatar.removeCallback(oldMarker);
			oldMarker.avatar = null;
		}
	}
	public final void addToCluster(MapMarker marker) {
		if (paused) return;
		User me = MyApplication.instance.prefs.user;
		// prefs.user must be non-null here, because it is dereferenced without a check. The first
		// team wins over the second when both match, and an unset team (0) matches nobody.
		if (me.primaryTeamId <= 0 || (me.primaryTeamId != marker.user.primaryTeamId
				&& me.primaryTeamId != marker.user.secondaryTeamId)) {
			if (me.secondaryTeamId > 0
					&& (me.secondaryTeamId == marker.user.primaryTeamId
					|| me.secondaryTeamId == marker.user.secondaryTeamId)) {
				// is on second team
				marker.clusterType = 's';
			} else {
				// not on either team
				marker.clusterType = 'o';
			}
		} else {
			// is on first team
			marker.clusterType = 'p';
		}
		switch (marker.clusterType) {
			case'o':
				otherClusters.a(marker);
				break;
			case's':
				secondTeamClusters.a(marker);
				break;
			case 'p':
				ownTeamClusters.a(marker);
				break;
			default:
				throw new AssertionError();
		}

		scheduleClusterRefresh();
	}


	/**
	 * Places the venue marker at the venue's coordinates with its name. Ratings 2 and 3 have their
	 * own icons; every other rating uses icon_bar_1. The new marker is cached by its b() key so
	 * the info window and tap handlers can find the holder.
	 */
	final void addVenueMarker(ActMain mainActivity, VenueMarkerHolder holder) {
		if (paused) return;
		com.google.android.gms.maps.c map = a();
		if (map != null) {
			MarkerOptions options = (new MarkerOptions().a());
			options.b = new LatLng(holder.venue.lat, holder.venue.lng);
			options.h = false;
			options.c = holder.venue.name;
			int iconID;
			switch (holder.venue.rating) {
				case 2:
					iconID = R.drawable.icon_bar_2;
					break;
				case 3:
					iconID = R.drawable.icon_bar_3;
					break;
				default:
					iconID = R.drawable.icon_bar_1;
			}
			options.e_2 = com.google.android.gms.maps.model.b.a(iconID);
			holder.marker = map.a(options);
			mainActivity.venueMarkerCache.put(holder.marker.b(), holder);
		}
	}

	/**
	 * Re-adds every user marker, plus venue markers when showVenues is set, to the map. onResume
	 * calls it after clearing paused. Without a map nothing happens.
	 */
	final void addAllMarkers() {
		if (a() != null) {
			ActMain mainActivity = (ActMain) getActivity();

			/*
			Venue bars
			 */
			if (mainActivity.venueMarkers != null && showVenues) {
				Iterator<Map.Entry<String, VenueMarkerHolder>> iter = mainActivity.venueMarkers.entrySet().iterator();
				while (iter.hasNext()) {
					addVenueMarker(mainActivity, iter.next().getValue());
				}
			}

			if (mainActivity.overlaysById != null) {
				Iterator<Map.Entry<Integer, MapMarker>> iter = mainActivity.overlaysById.entrySet().iterator();

				while (iter.hasNext()) {
					addUserMarker(mainActivity, iter.next().getValue());
				}
			}

			scheduleClusterRefresh();
		}
	}

	/**
	 * Counterpart of addAllMarkers: it takes all user and venue markers off the map but keeps the
	 * entries in overlaysById and venueMarkers, so they can be added back later.
	 */
	final void removeAllMarkers() {
		if (a() != null) {
			ActMain mainActivity = (ActMain) getActivity();
			/*
			Chatters
			 */
			if (mainActivity.overlaysById != null) {
				for (Map.Entry<Integer, MapMarker> entry : mainActivity.overlaysById.entrySet()) {
					removeUserMarker(entry.getValue());
				}
			}
			/*
			Venues
			 */
			if (mainActivity.venueMarkers != null) {
				Iterator<Map.Entry<String, VenueMarkerHolder>> iter = mainActivity.venueMarkers.entrySet().iterator();

				while (iter.hasNext()) {
					removeVenueMarker(mainActivity, iter.next().getValue());
				}
			}

			scheduleClusterRefresh();
		}
	}

	@Override
	public final View a(com.google.android.gms.maps.model.d marker) {
		return null;
	}

	/**
	 * Fills the single shared infoWindowView. For a selected user it shows the name and one of
	 * three lines: "this is you", "chat disabled" or a tap-to-chat prompt; the chevron appears
	 * only in the chat case. For a venue the popularity label is shown only when the rating is
	 * above 1. Returns null when neither case matches.
	 */
	@Override
	public final View b(com.google.android.gms.maps.model.d marker) {
		ActMain mainActivity = (ActMain) getActivity();

		if (selectedMarker != null) {
			/*
			A chat user
			 */
			User u = selectedMarker.user;
			User me = MyApplication.instance.prefs.user;
			((TextView) infoWindowView.findViewById(R.id.name)).setText(u.getDisplayName(mainActivity, mainActivity.teams));
			TextView popular = (TextView) infoWindowView.findViewById(R.id.popular);
			popular.setVisibility(View.VISIBLE);
			if (u.id == me.id) {
				infoWindowView.findViewById(R.id.infochevron).setVisibility(View.INVISIBLE);
				popular.setText(R.string.ThisIsYou);
			} else if (u.type.equals("AnonymousUser") || !u.mapChatEnabled || !u.chatAllowed) {
				infoWindowView.findViewById(R.id.infochevron).setVisibility(View.INVISIBLE);
				popular.setText(R.string.MapChatDisabled);
			} else {
				infoWindowView.findViewById(R.id.infochevron).setVisibility(View.VISIBLE);
				popular.setText(getString(R.string.TapToChatWith, u.getDisplayName(mainActivity, mainActivity.teams)));
			}
			return infoWindowView;

		} else if (mainActivity.venueMarkerCache != null) {
			/*
			A venue
			 */
			VenueMarkerHolder holder = mainActivity.venueMarkerCache.get(marker.b());
			if (holder != null) {
				((TextView) infoWindowView.findViewById(R.id.name)).setText(holder.venue.name);
				TextView popular = (TextView) infoWindowView.findViewById(R.id.popular);
				if (holder.venue.rating > 1) {
					popular.setVisibility(View.VISIBLE);
					popular.setText(getString(holder.venue.getLabelResource()));
				} else {
					popular.setVisibility(View.GONE);
				}
				return infoWindowView;
			}
		}
		return null;
	}

	/**
	 * Starts a chat lookup under the same conditions in which b shows the chevron. A venue tap is
	 * tracked and opens ActVenue.
	 */
	@Override
	public final void c(com.google.android.gms.maps.model.d marker) {
		ActMain mainActivity = (ActMain) getActivity();

		if (selectedMarker != null) {
			/*
			One of chat users was clicked
			 */
			User user = selectedMarker.user;
			User me = MyApplication.instance.prefs.user;

			if (user.id != me.id
					&& !user.type.equals("AnonymousUser")
					&& user.mapChatEnabled && user.chatAllowed) {
				new ChatConversationLookupTask(this, user, mainActivity).execute();
			}
		} else {
			String id = marker.b();
			/*
			One of venue bars was clicked
			 */
			if (mainActivity.venueMarkerCache != null) {
				VenueMarkerHolder holder = mainActivity.venueMarkerCache.get(id);
				if (holder != null) {
					AnalyticsTracker.trackEvent(getActivity(), "Map", "Touched Venue", "Touched Venue");
					ActVenue.start(mainActivity, holder.venue, false);
				}
			}
		}
	}

	/**
	 * Stores the MapMarker passed in for use by b and c, and returns false.
	 */
	@Override
	public final boolean a(b_2 cluster) {
		selectedMarker = (MapMarker) cluster;
		return false;
	}

	@Override
	public final void a(int reason) {
	}

	@Override
	public final void a(Bundle bundle) {
		moveToUserLocationOnce();
	}

	@Override
	public final void a(ConnectionResult result) {
	}

	/**
	 * Saves the camera as three config rows, deleting the old rows first so each tag has exactly
	 * one; onActivityCreated reads them back. It then asks for a venue fetch. Nothing happens when
	 * the fragment has no activity.
	 */
	@Override
	public final void a(CameraPosition cameraPosition) {
		Activity activity = getActivity();
		if (activity != null) {
			ContentResolver resolver = activity.getContentResolver();
			resolver.delete(DbProvider.configUri, "tag in ('mapLat','mapLong','mapZoom')", null);

			ContentValues values = new ContentValues();

			values.clear();
			values.put("tag", "mapLat");
			values.put("value", String.valueOf(cameraPosition.b.b));
			resolver.insert(DbProvider.configUri, values);

			values.clear();
			values.put("tag", "mapLong");
			values.put("value", String.valueOf(cameraPosition.b.c));
			resolver.insert(DbProvider.configUri, values);

			values.clear();
			values.put("tag", "mapZoom");
			values.put("value", String.valueOf(cameraPosition.c));
			resolver.insert(DbProvider.configUri, values);

			refreshVenues();
		}
	}

	/**
	 * Sets each team renderer's highlight to the team's colour. Black is used when there is no
	 * signed-in user or the team id is not in mainActivity.teams.
	 */
	final void updateTeamHighlights() {
		ActMain mainActivity = (ActMain) getActivity();
		Team team1 = null;
		Team team2 = null;
		if (MyApplication.instance.prefs.user != null) {
			team1 = Team.findById(mainActivity.teams, MyApplication.instance.prefs.user.primaryTeamId);
			team2 = Team.findById(mainActivity.teams, MyApplication.instance.prefs.user.secondaryTeamId);
		}
		if (team1Highlight != null) {
			team1Highlight.setHighlightColor((team1 != null) ? team1.parseColor() : Color.BLACK);
		}
		if (team2Highlight != null) {
			team2Highlight.setHighlightColor((team2 != null) ? team2.parseColor() : Color.BLACK);
		}
	}

	/**
	 * Starts the worker on first use. Then, when the center of the visible bounds has moved more
	 * than 25 m from the last search (or there was no search yet), it updates venue visibility and
	 * sends fetch message 2 with the bounds. Example: a 10 m pan sends nothing, while a 30 m pan
	 * sends a new request.
	 */
	final void refreshVenues() {

		final ActMain mainActivity = (ActMain) getActivity();

		com.google.android.gms.maps.c map;

		if (MyApplication.instance.prefs.user != null) {
			if (mapWorker == null) {
				resultHandler = new MapResultHandler(this);
				workerReady = new CountDownLatch(1);
				mapWorker = new MapFetchThread(this);
				mapWorker.start();
				try {
					// Blocks until workerReady is counted down; fetchHandler is used below, so the
					// worker has to be ready first.
					workerReady.await();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			map = a();
			if (map != null && MyApplication.instance.prefs.user != null) {
				LatLngBounds distantBounds = map.c()
						.a()
						.f;

				LatLng newCenter = distantBounds.a();
				float[] results = new float[1];
				if (lastSearchLatLng == null) {
					// -1 is below 0, so a search is forced when there is no previous center;
					// otherwise results[0] holds the distance in metres.
					results[0] = -1;
				} else {
					Location.distanceBetween(newCenter.b, newCenter.c, lastSearchLatLng.b, lastSearchLatLng.c, results);
				}
				if (results[0] < 0 || results[0] > 25) {
					// searching around new location
					boolean editedSearchLocalBars = map.a().c > 14;
					// Locations are requested hidden in STATE_ENDEDRECENTLY, the same state in
					// which updatePanels can show locationshiddentext.
					boolean locationsVisible = seasonState != STATE_ENDEDRECENTLY;

					// Venue markers are added or removed only when editedSearchLocalBars
					// (map.a().c above 14) differs from showVenues, so repeated fetches at the
					// same level leave them in place.
					boolean needToRefreshBars = (showVenues != editedSearchLocalBars);
					if (needToRefreshBars) {
						showVenues = editedSearchLocalBars;
						if (mainActivity.venueMarkers != null) {
							Iterator<Map.Entry<String, VenueMarkerHolder>>
									iter = mainActivity.venueMarkers.entrySet().iterator();
							while (iter.hasNext()) {
								if (editedSearchLocalBars) {
									addVenueMarker(mainActivity, iter.next().getValue());
								} else {
									removeVenueMarker(mainActivity, iter.next().getValue());
								}
							}
						}
					}
					lastSearchLatLng = newCenter;


					// Drops any fetch that is still queued, so only the latest bounds get fetched.
					fetchHandler.removeMessages(2);
					Message msg = new Message();
					msg.what = 2;

					// The worker reads params by position: bounds, auth header, locationsVisible,
					// then editedSearchLocalBars.
					Object[] params = new Object[4];
					params[0] = distantBounds;
					params[1] = MyApplication.instance.prefs.getAuthHeader();
					params[2] = locationsVisible;
					params[3] = editedSearchLocalBars;
					msg.obj = params;

					fetchHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Picks the season state from mainActivity.matches. A match of either of my teams under way
	 * right now gives STATE_ONSEASON. Otherwise, a match whose lockout window contains now gives
	 * STATE_LOCKOUT, or STATE_ONSEASONNONGDAY if that game has already ended. Otherwise, a
	 * remembered upcoming match gives STATE_ENDEDRECENTLY, and none gives STATE_OFFSEASON. Panels
	 * and markers are rebuilt only when the state or the match changes; the countdown and padding
	 * update on every call.
	 */
	public final void updateSeasonState() {
		final ActMain mainActivity = (ActMain) getActivity();
		if (mainActivity != null) {
			if (MyApplication.instance.prefs.user != null
					&& mainActivity.matches != null
					&& mainActivity.matches.size() != 0) {
				int state = STATE_OFFSEASON;

				// The four-week offset is 2419200000 ms, that is 28 × 86400000.
				long today = (new Date()).getTime();
				// four weeks from now
				long fourWeeksAhead = 2419200000L + today;

				Match match = null;

				int myID = MyApplication.instance.prefs.user.primaryTeamId,
						myID2 = MyApplication.instance.prefs.user.secondaryTeamId;

				Iterator<Match> iter = mainActivity.matches.iterator();
				Match current;
				/*
				Look for a match of my teams being played right now
				 */
				while (iter.hasNext()) {
					current = iter.next();
					long currentStart = current.gameStart.getTime();

					if ((current.homeTeamId == myID
							|| current.homeTeamId == myID2
							|| current.awayTeamId == myID
							|| current.awayTeamId == myID2)
							&& today >= currentStart
							&& today < current.gameEnd.getTime()) {
						state = STATE_ONSEASON;
						match = current;
						break;
					}
					// stop at the first match that has not started yet
					if (currentStart > today) {
						// Because of this break, matches after the first one that has not started
						// yet are never checked in this pass.
						break;
					}
				}

				/*
				Look for a lockout period or an upcoming match of my teams
				 */
				if (state == STATE_OFFSEASON) {
					for (Match candidate : mainActivity.matches) {
						if (candidate.homeTeamId == myID
								|| candidate.homeTeamId == myID2
								|| candidate.awayTeamId == myID
								|| candidate.awayTeamId == myID2) {
							long currentStart = candidate.gameStart.getTime();
							if (today >= candidate.lockoutStart.getTime()
									&& today < candidate.lockoutEnd.getTime()) {
								if (today >= candidate.gameEnd.getTime()) {
									state = STATE_ONSEASONNONGDAY;
								} else {
									state = STATE_LOCKOUT;
								}
								match = candidate;
								break;
							}
							// remember the first upcoming match
							if (today < currentStart && match == null) {
								match = candidate;
							}
							// stop once matches start more than four weeks ahead
							if (currentStart > fourWeeksAhead && match != null) {
								// The break also needs match to be set, so the scan continues past
								// four weeks until some upcoming match is found.
								break;
							}
						}
					}
				}

				// Example: now falls between two of my matches and no lockout window contains it.
				// The first pass finds nothing live, the second remembers the next match, and the
				// state becomes STATE_ENDEDRECENTLY.
				if (state == STATE_OFFSEASON
						&& match != null) {
					state = STATE_ENDEDRECENTLY;
				}

				if (state != seasonState
						|| match != selectedMatch) {

					if (state == STATE_ENDEDRECENTLY) {
						panelExpanded = true;
					} else if (state == STATE_LOCKOUT) {
						panelExpanded = false;
					}

					seasonState = state;
					selectedMatch = match;

					updatePanels();
					// clearMarkers drops all user markers and nulls lastSearchLatLng, so the next
					// fetch uses the new state's locationsVisible.
					clearMarkers();
				}

				updateNextGameTime();
			} else {
				// Without a user or matches the state falls back to STATE_OFFSEASON, which also
				// replaces the initial 0.
				if (seasonState != STATE_OFFSEASON) {
					seasonState = STATE_OFFSEASON;
					updatePanels();
				}
			}
			updatePanelPadding();
		}
	}

	/**
	 * On first creation, while seasonState is still 0, it computes the state; on later calls it
	 * only redraws the panels. Then it builds the three cluster sets once, hooks up the marker and
	 * camera listeners, restores the saved camera and connects the location client.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (seasonState == 0) {
			updateSeasonState();
		} else {
			updatePanels();
			updateNextGameTime();
			updatePanelPadding();
		}

		com.google.android.gms.maps.c map = a();
		if (map != null) {
			/*
			Clustering
		 	*/
			if (ownTeamClusters == null) {
				// Created only once, guarded by ownTeamClusters. The 'other' set uses the fixed
				// colour 0xFF4F4F4F; the two team sets start black and are recoloured by
				// updateTeamHighlights.
				otherClusters = new com.google.maps.android.a.c<MapMarker>(getActivity(), map);
				otherClusters.a(new ClusterIndex());
				otherClusters.a(new ClusterRenderer(this
						, otherClusters, 0xFF4F4F4F));
				otherClusters.a(this);

				secondTeamClusters = new com.google.maps.android.a.c<MapMarker>(getActivity(), map);
				secondTeamClusters.a(new ClusterIndex());
				team2Highlight = new ClusterRenderer(this
						, secondTeamClusters, Color.BLACK);
				secondTeamClusters.a(team2Highlight);
				secondTeamClusters.a(this);

				ownTeamClusters = new com.google.maps.android.a.c<MapMarker>(getActivity(), map);
				ownTeamClusters.a(new ClusterIndex());
				team1Highlight = new ClusterRenderer(this
						, ownTeamClusters, Color.BLACK);
				ownTeamClusters.a(team1Highlight);
				ownTeamClusters.a(this);
			}

			com.google.android.gms.maps.h markerClickListener = new com.google.android.gms.maps.h() {
				@Override
				public boolean d(com.google.android.gms.maps.model.d marker) {
					// selectedMarker is cleared before the cluster sets see the tap, so after a
					// venue tap it stays null unless a(b_2) sets it again.
					selectedMarker = null;

					ownTeamClusters.d(marker);
					secondTeamClusters.d(marker);
					otherClusters.d(marker);
					return false;
				}
			};
			try {
				map.a.a(new c$1(map, markerClickListener));
			} catch (RemoteException ex) {
				throw new com.google.android.gms.maps.model.e(ex);
			}

			com.google.android.gms.maps.e cameraChangeListener = new com.google.android.gms.maps.e() {
				@Override
				public void a(CameraPosition cameraPosition) {
					// Saves the camera and requests a fetch through the fragment's own
					// a(CameraPosition) first, then passes the camera on to all three cluster
					// sets.
					MapFragment.this.a(cameraPosition);
					ownTeamClusters.a(cameraPosition);
					secondTeamClusters.a(cameraPosition);
					otherClusters.a(cameraPosition);
				}
			};
			try {
				map.a.a(new c$4(map, cameraChangeListener));
			} catch (RemoteException ex) {
				throw new com.google.android.gms.maps.model.e(ex);
			}

			updateTeamHighlights();
			// restore the last saved camera position
			Cursor cursor = getActivity().getContentResolver().query(DbProvider.configUri, null, "tag in ('mapLat','mapLong','mapZoom')", null, null);
			if (cursor != null) {
				// lat and lon start at 0 and zoom at -1, so a missing row leaves a value that
				// fails the check below and the camera stays where it is. Example: rows for mapLat
				// and mapLong but none for mapZoom keep zoom at -1 and skip the restore.
				double lat = 0, lon = 0;
				float zoom = -1;
				// Each config row is read as the tag in column 0 and its value in column 1.
				while (cursor.moveToNext()) {
					String tag = cursor.getString(0);
					if (tag.equals("mapLat")) {
						lat = Double.valueOf(cursor.getString(1));
					} else if (tag.equals("mapLong")) {
						lon = Double.valueOf(cursor.getString(1));
					} else if (tag.equals("mapZoom")) {
						zoom = Float.valueOf(cursor.getString(1));
					}
				}
				cursor.close();
				// A latitude or longitude of 1000 is also rejected.
				if ((lat != 1000 && lon != 1000 && !(lat == 0 && lon == 0)) && zoom != -1) {
					com.google.android.gms.maps.model.c position = new com.google.android.gms.maps.model.c();
					position.a = new LatLng(lat, lon);
					position.b = zoom;
					com.google.android.gms.maps.a_2 update = com.google.android.gms.maps.b.a(position.a());
					try {
						map.a.a(update.a);
					} catch (RemoteException ex) {
						throw new com.google.android.gms.maps.model.e(ex);
					}
				}
			}
		}

		// Built once per fragment, with this fragment registered through both the j and k
		// interfaces.
		if (locationClient == null) {
			locationClient = (new com.google.android.gms.common.api.i(getActivity()))
					.a(com.google.android.gms.location.g.a)
					.a((com.google.android.gms.common.api.j) this)
					.a((com.google.android.gms.common.api.k) this)
					.a();
		}

		// If the client reports neither e() nor f(), b() is called and the move waits for the
		// a(Bundle) callback; otherwise the move is tried at once.
		if (locationClient != null && !locationClient.e()  && !locationClient.f())
			locationClient.b();
		else
			moveToUserLocationOnce();

	}

	/**
	 * In STATE_OFFSEASON it shows the end-of-season panel. In STATE_LOCKOUT and
	 * STATE_ENDEDRECENTLY it shows the lockout panel with both teams of selectedMatch. In the two
	 * on-season states it shows neither. panelExpanded swaps the expand and collapse controls and
	 * shows the logos and the meetup button. Any other state, including the initial 0, throws
	 * AssertionError.
	 */
	private void updatePanels() {
		View root = getView();
		if (root != null) {
			ActMain activity = (ActMain) getActivity();
			View lock = root.findViewById(R.id.lockoutpanel)
					, offSeason = root.findViewById(R.id.endseasonpanel);
			switch (seasonState) {
				case STATE_OFFSEASON:
					lock.setVisibility(View.GONE);
					offSeason.setVisibility(View.VISIBLE);
					break;
				case STATE_LOCKOUT:
				case STATE_ENDEDRECENTLY:
					offSeason.setVisibility(View.GONE);
					lock.setVisibility(View.VISIBLE);

					root.findViewById(R.id.expand).setVisibility(panelExpanded ? View.GONE : View.VISIBLE);
					root.findViewById(R.id.collapse).setVisibility(panelExpanded ? View.VISIBLE : View.GONE);
					root.findViewById(R.id.createmeetup).setVisibility(panelExpanded ? View.VISIBLE : View.GONE);
					root.findViewById(R.id.locationshiddentext).setVisibility(panelExpanded && seasonState == STATE_ENDEDRECENTLY ? View.VISIBLE : View.GONE);

					// A team missing from activity.teams shows an empty name and passes a null
					// image URL.
					Team team1 = Team.findById(activity.teams, selectedMatch.homeTeamId)
						, team2 = Team.findById(activity.teams, selectedMatch.awayTeamId);

					((TextView) root.findViewById(R.id.team1name)).setText((team1 != null) ? team1.name : "");
					((TextView) root.findViewById(R.id.team2name)).setText((team2 != null) ? team2.name : "");

					CachedImageView homejpg = (CachedImageView) root.findViewById(R.id.team1pic);
					homejpg.setCachedImage((team1 != null) ? team1.logoUrlX2 : null);
					homejpg.setVisibility(panelExpanded ? View.VISIBLE : View.GONE);

					CachedImageView awayjpg = (CachedImageView) root.findViewById(R.id.team2pic);
					awayjpg.setCachedImage((team2 != null) ? team2.logoUrlX2 : null);
					awayjpg.setVisibility(panelExpanded ? View.VISIBLE : View.GONE);
					break;
				case STATE_ONSEASON:
				case STATE_ONSEASONNONGDAY:
					offSeason.setVisibility(View.GONE);
					lock.setVisibility(View.GONE);
					break;
				default:
					throw new AssertionError();
			}
		}
	}

	/**
	 * Passes map.a the height of whichever panel updatePanels made visible, or 0 when none is
	 * shown.
	 */
	private void updatePanelPadding() {
		View root = getView();
		if (root != null) {
		com.google.android.gms.maps.c map = a();
			if (map != null) {
				switch (seasonState) {
					case STATE_OFFSEASON:
						map.a(root.findViewById(R.id.endseasonpanel).getHeight());
						break;
					case STATE_LOCKOUT:
					case STATE_ENDEDRECENTLY:
						map.a(root.findViewById(R.id.lockoutpanel).getHeight());
						break;
					case STATE_ONSEASON:
					case STATE_ONSEASONNONGDAY:
						map.a(0);
						break;
					default:
						throw new AssertionError();
				}
			}
		}
	}

	/**
	 * Counts down to the start of selectedMatch, clamped at 0 once the game has begun; days appear
	 * only when non-zero. Example: 90061 seconds left gives 1:01:01:01, and 3661 seconds gives
	 * 01:01:01.
	 */
	private void updateNextGameTime() {
		if (seasonState == STATE_LOCKOUT
				|| seasonState == STATE_ENDEDRECENTLY) {
			View root = getView();
			if (root != null) {
				// update timer
				long now = (new Date()).getTime();
				long differenceSeconds = (selectedMatch.gameStart.getTime() - now)/1000;
				if (differenceSeconds < 0) differenceSeconds = 0;
				long days = (differenceSeconds / 86400);
				long hours = (differenceSeconds % 86400 / 3600);
				long mins = (differenceSeconds % 3600 / 60);
				long secs = (differenceSeconds % 60);

				String time = (days > 0) ?
						String.format(Locale.getDefault(),"%1$d:%2$02d:%3$02d:%4$02d", days, hours, mins, secs)
						: String.format(Locale.getDefault(),"%1$02d:%2$02d:%3$02d", hours, mins, secs);

				((TextView) root.findViewById(R.id.nextgametime)).setText(time);
			}
		}
	}

	/**
	 * Tapping expand, collapse or the lockout panel toggles panelExpanded and redraws.
	 * createmeetup opens ActGetTogether for selectedMatch with the activity's teams and venues.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.collapse:
			case R.id.expand:
			case R.id.lockoutpanel: {
				panelExpanded = !panelExpanded;
				updatePanels();
				updatePanelPadding();
				updateNextGameTime();
				break;
			}
			case R.id.createmeetup: {
				ActMain mainActivity = (ActMain) getActivity();
				ActGetTogether.launch(mainActivity
						, null
						, mainActivity.teams
						, selectedMatch
						, null
						, null
						, null
						, mainActivity.collectVenues()
						, null);
				break;
			}
			case R.id.mylocation: {
				moveCameraToUserLocation();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Converts the marker size and border from dp to pixels. It sets seasonState to 0 so
	 * onActivityCreated knows the state has not been computed yet.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		screenName = "ANDROID: Map Tab";

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		markerSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
				, 38, metrics));
		markerBorder = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
				, 3.5f, metrics));

		selectedMatch = null;
		seasonState = STATE_OFFSEASON - 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Wraps the base class's view in the frgmap layout and wires the panel buttons to onClick.
		// It also registers this fragment with the map; a RemoteException from those calls is
		// rethrown wrapped in model.e.
		mapView = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup content = (ViewGroup) inflater.inflate(R.layout.frgmap, container, false);
		// Index 0 keeps the map below the panels of the layout.
		content.addView(mapView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // One shared view, reused by b for every info window.
        infoWindowView = (ViewGroup) inflater.inflate(R.layout.infowindow, null);

		content.findViewById(R.id.createmeetup).setOnClickListener(this);
		content.findViewById(R.id.collapse).setOnClickListener(this);
		content.findViewById(R.id.expand).setOnClickListener(this);
		content.findViewById(R.id.mylocation).setOnClickListener(this);
		content.findViewById(R.id.lockoutpanel).setOnClickListener(this);

		com.google.android.gms.maps.c map = a();
		if (map != null) {
			try {
				map.a.a(new c$3(map, this));
			} catch (RemoteException ex) {
				throw new com.google.android.gms.maps.model.e(ex);
			}
			map.a(this);
			map.a(false);
			com.google.android.gms.maps.n uiSettings = map.b();
			try {
				uiSettings.a.c(false);
			} catch (RemoteException ex) {
				throw new com.google.android.gms.maps.model.e(ex);
			}
		}

		((CachedImageView) content.findViewById(R.id.team1pic)).setDefaultImage(R.drawable.icon_team_placeholder);
		((CachedImageView) content.findViewById(R.id.team2pic)).setDefaultImage(R.drawable.icon_team_placeholder);

		return content;

	}

	@Override
	public void onDestroyView() {
		// Markers are taken off the map before the view goes away, and lastSearchLatLng is nulled
		// so the next view sends a fresh fetch.
		removeAllMarkers();
		lastSearchLatLng = null;
		mapView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (locationClient != null) {
			locationClient.c();
			locationClient = null;
		}
		if (mapWorker != null) {
			// Message 1 goes to the front of the queue, ahead of any pending fetch, and join then
			// waits for the thread to end. The fields are nulled afterwards, so a later
			// refreshVenues would start a new worker.
			Message msg = new Message();
			msg.what = 1;
			fetchHandler.sendMessageAtFrontOfQueue(msg);
			try {
				mapWorker.join();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			mapWorker = null;
			resultHandler = null;
			workerReady = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Takes markers off the map and stops both timers before paused is set, the reverse of
		// onResume.
		removeAllMarkers();
		uiHandler.removeCallbacks(dataRefresh);
		uiHandler.removeCallbacks(clusterRefresh);
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
        super.onResume();
		// paused must be cleared before addAllMarkers, because the add methods return at once
		// while it is set. The first season refresh runs 1000 ms later.
		paused = false;
		uiHandler.postDelayed(dataRefresh, 1000);
		addAllMarkers();
	}
}
