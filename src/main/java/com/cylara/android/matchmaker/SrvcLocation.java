/*
 * Processes location updates delivered as service starts, at most one at a time on a background
 * thread. For a signed-in user it measures movement since the stored position and checks the local
 * matches table for a lockout of either of the user's teams. It then broadcasts the location and
 * PUTs it to the server when that is warranted. Without a user, or when a lockout applies, it
 * hands off to LocationTracker. Every start id is queued and released through finishStartId, so
 * stopSelf runs in start order.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.IBinder;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SrvcLocation extends android.app.Service {
    /**
     * String.valueOf of a Class includes the "class " prefix, giving "class
     * com.cylara.android.matchmaker.SrvcLocation.MSG_UPDATE". Receivers must use this constant rather
     * than a literal.
     */
    final static public String locationUpdateAction =
            String.valueOf(SrvcLocation.class) + ".MSG_UPDATE";

    /**
     * True while a worker thread is processing. Starts that arrive in the meantime are released at
     * once and their locations are ignored.
     */
    boolean running = false;
    /**
     * Both lists are guarded by the pendingStartIds lock. pending holds ids in arrival order, and
     * handled holds ids that finished ahead of an earlier one.
     */
    private final ArrayList<Integer> pendingStartIds = new ArrayList<>();
    private final ArrayList<Integer> handledStartIds = new ArrayList<>();

    // stops the service for each pending start id, in order, as long as it has been handled
    final void finishStartId(int startId) {
        // Example: with pending [3, 4] and 4 finishing first, 4 waits in handled and the loop
        // stops at 3. When 3 finishes, 3 and then 4 are removed and stopSelf(3) then stopSelf(4)
        // run. stopSelf with an id stops the service only if that id is the latest start.
        synchronized (pendingStartIds) {
            handledStartIds.add(startId);
            while (pendingStartIds.size() > 0) {
                startId = pendingStartIds.get(0);

                boolean foundPending = false;
                for (int mm = 0; mm < handledStartIds.size(); mm++) {
                    if (handledStartIds.get(mm) == startId) {
                        foundPending = true;
                        pendingStartIds.remove(0);
                        handledStartIds.remove(mm);
                        stopSelf(startId);
                        break;
                    }
                }

                if (!foundPending) break;
            }
        }
    }

    private void handleStart(final Intent intent, final int startId) {
        synchronized(pendingStartIds) {
            // Queued before any path can call finishStartId, so the id is already in the pending
            // list when it is released.
            pendingStartIds.add(startId);
        }

        if (running) {
            // A second start while the worker is busy is dropped, not queued for processing.
            finishStartId(startId);
        } else {
            running = true;

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Check for a location in this update. If there isn't one, release the start
                    // and leave.
                    final Location loc = intent.getParcelableExtra("com.google.android.location.LOCATION");
                    if (null == loc) {
                        running = false;
                        finishStartId(startId);
                        return;
                    }
                    Context context = SrvcLocation.this.getApplicationContext();

                    // without a valid user, or when a lockout is under way or near, only the tracking is updated
                    boolean amLockedOut = true;
                    // An absent user or an id of 0 or less skips all of this and keeps amLockedOut
                    // true, so tracking is updated below.
                    if (MyApplication.instance.prefs.user != null &&
                            MyApplication.instance.prefs.user.id > 0) {

                        // compare this location to our own idea of our current location
                        float distance[] = {0f};
                        // Coordinates of 1000.0, or exactly 0,0, count as no stored position, and
                        // the distance of -1 then forces an update.
                        boolean hasLastLoc = ((MyApplication.instance.prefs.user.latitude != 1000.0 &&
                                MyApplication.instance.prefs.user.longitude != 1000.0) &&
                                (MyApplication.instance.prefs.user.latitude != 0.0 ||
                                        MyApplication.instance.prefs.user.longitude != 0.0));
                        if (hasLastLoc) {
                            Location.distanceBetween(MyApplication.instance.prefs.user.latitude,
                                    MyApplication.instance.prefs.user.longitude,
                                    loc.getLatitude(), loc.getLongitude(), distance);
                        } else {
                            distance[0] = -1;
                        }

                        // distanceBetween reports metres, so an update is due after moving more
                        // than 50 m or when there is no stored position.
                        boolean executeUpdate = (distance[0] < 0 || distance[0] > 50f);

                        // didLocationUpdate also covers a pending needLocationUpdate or a previous
                        // lockout, so the first location after either one is pushed even without
                        // movement.
                        boolean didLocationUpdate = executeUpdate;
                        didLocationUpdate |= MyApplication.instance.prefs.needLocationUpdate;
                        didLocationUpdate |= MyApplication.instance.prefs.amLockedOut;

                        long nowMillis = (new Date()).getTime();
                        String nowString = String.valueOf(nowMillis);
                        // Counts matches involving either team whose lockout starts within five
                        // minutes from now and has not ended. Five minutes is 300000 ms.
                        String lockString = String.valueOf(nowMillis + (5 * 60 * 1000));
                        String primaryTeam = String.valueOf(MyApplication.instance.prefs.user != null ?
                                MyApplication.instance.prefs.user.primaryTeamId : -1);
                        String secondTeam = String.valueOf(MyApplication.instance.prefs.user != null ?
                                MyApplication.instance.prefs.user.secondaryTeamId : -1);

                        Cursor query_locLockout = getContentResolver().query(
                                DbProvider.matchesUri,
                                new String[]{"count(*)"},
                                "(home_team_id=? or home_team_id=? " +
                                        "or away_team_id=? or away_team_id=?) " +
                                        "and (?>=lockout_start and ?<lockout_end)",
                                new String[]{primaryTeam, secondTeam, primaryTeam,
                                        secondTeam, lockString, nowString},
                                null);

                        // A missing cursor or an empty result leaves the count at 0, meaning no
                        // lockout.
                        int lockoutCount = 0;
                        if (query_locLockout != null) {
                            if (query_locLockout.moveToNext()) {
                                lockoutCount = query_locLockout.getInt(0);
                            }
                            query_locLockout.close();
                        }
                        // amLockedOut is true only when that count is not zero.
                        amLockedOut = (lockoutCount != 0);

                        // after 15 minutes, push our location even if we haven't moved far
                        nowMillis = System.currentTimeMillis();
                        // Fifteen minutes is 900,000 ms since the last push recorded in prefs. A
                        // never-pushed value of 0 counts as stale.
                        boolean staleLocation = nowMillis - MyApplication.instance.prefs.lastLocPush > (15 * 60 * 1000);
                        didLocationUpdate |= staleLocation;

                        // Receivers are notified only for real movement or staleness, not for the
                        // prefs flags alone.
                        if (executeUpdate || staleLocation) {
                            Intent updateBroadcast = new Intent(locationUpdateAction);
                            updateBroadcast.putExtra("location", loc);
                            sendBroadcast(updateBroadcast);
                        }

                        if (!amLockedOut && didLocationUpdate) {
                            //Update our location
                            MyApplication.instance.prefs.needLocationUpdate = false;
                            MyApplication.instance.prefs.amLockedOut = amLockedOut;
                            MyApplication.instance.prefs.user.latitude = loc.getLatitude();
                            MyApplication.instance.prefs.user.longitude = loc.getLongitude();
                            MyApplication.instance.prefs.lastLocPush = nowMillis;
                            MyApplication.instance.prefs.save(context);

                            try {
                                JSONObject jsonBody = new JSONObject();
                                JSONObject jsonUser = new JSONObject();
                                jsonUser.put("latitude", loc.getLatitude());
                                jsonUser.put("longitude", loc.getLongitude());
                                jsonBody.put("user", jsonUser);
                                // A stale push also asks the server for a check-in.
                                if (staleLocation) {
                                    jsonBody.put("request_checkin", "true");
                                }

                                HttpURLConnection con = null;
                                try {
                                    con = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/registrations/location.json");
                                    con.setRequestProperty("Authorization", MyApplication.instance.prefs.getAuthHeader());
                                    ApiClient.writeJsonRequest(con, jsonBody, "PUT");
                                    // Reading the response code makes the request complete before
                                    // the connection is released.
                                    con.getResponseCode();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                ApiClient.disconnectQuietly(con);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // LocationTracker reports back through onTrackingChanged, which releases the
                    // start. In the other branch the start is released at once.
                    if (amLockedOut) {
                        // now manage the tracking signals, if necessary
                        LocationTracker tracker = new LocationTracker(context) {
                            @Override
                            protected void onTrackingChanged() {
                                running = false;
                                finishStartId(startId);
                            }
                        };
                        tracker.updateTracking(MyApplication.instance.prefs.user);
                    } else {
                        running = false;
                        finishStartId(startId);
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStart covers older platforms that call it instead of onStartCommand.
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // START_REDELIVER_INTENT makes the system redeliver the last intent if the process dies
        // before this start is stopped.
        return START_REDELIVER_INTENT;
    }
}
