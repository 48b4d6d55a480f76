package com.cylara.android.matchmaker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;

import java.util.Date;

/**
 * Starts or stops location updates sent to SrvcLocation, and sets a LocationTrackerAlarm wake-up
 * for the end of a lockout under way.
 */
public class LocationTracker implements com.google.android.gms.common.api.j, com.google.android.gms.common.api.k {
    private PendingIntent pendingIntent;
    private com.google.android.gms.common.api.h apiClient;
    private LocationRequest locationRequest;
    private Context context;
    private boolean requestingUpdates;

    public LocationTracker(Context context) {
        this.context = context;
        Context appCtx = context.getApplicationContext();
        // This same PendingIntent is passed both when updates start and when they stop.
        this.pendingIntent = PendingIntent.getService(
                appCtx,
                0,
                new Intent(appCtx, SrvcLocation.class),
                PendingIntent.FLAG_UPDATE_CURRENT );
        this.locationRequest = LocationRequest.a();
        // balanced power accuracy
        this.locationRequest.b = 102;
        // interval of 5 minutes
        LocationRequest request = this.locationRequest;
        LocationRequest.b();
        request.c = 300000L;
        // d is derived as c / 6 only while e is false; here 300000 / 6.0 gives 50000, which the
        // next block replaces with 300000.
        if (!request.e) {
            request.d = (long) (request.c / 6.0);
        }
        // fastest interval of 5 minutes
        LocationRequest fastestRequest = this.locationRequest;
        LocationRequest.b();
        // e is set together with d, matching the guard above that derives d only while e is false.
        fastestRequest.e = true;
        fastestRequest.d = 300000L;
        this.apiClient = new com.google.android.gms.common.api.i(appCtx)
                .a(com.google.android.gms.location.g.a)
                .a((com.google.android.gms.common.api.j) this)
                .a((com.google.android.gms.common.api.k) this)
                .a();
    }

    /** Sets an alarm at the given time, or cancels it when the time is 0. */
    private void scheduleAlarm(long alarmTime) {
        Intent locationTrackerAlarm = new Intent(context, LocationTrackerAlarm.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Zero means cancel; any other value is an absolute wall-clock time in ms for RTC_WAKEUP.
        if (alarmTime==0) {
            // cancel to cause NO alarm
            PendingIntent cancelIntent = PendingIntent.getService(
                    context,
                    0,
                    locationTrackerAlarm,
                    PendingIntent.FLAG_CANCEL_CURRENT );
            alarmManager.cancel(cancelIntent);
        } else {
            // schedule an alarm wake-up
            PendingIntent wakeupIntent = PendingIntent.getService(
                    context,
                    0,
                    locationTrackerAlarm,
                    PendingIntent.FLAG_UPDATE_CURRENT );
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, wakeupIntent);
        }
    }

    private boolean isPlayServicesAvailable() {
        try {
            int status = com.google.android.gms.common.e.a(context);
            return status == 0;
        } catch( Exception e ) {
            // Any exception counts as unavailable, so no connection is attempted.
            return false;
        }
    }

    private void connectClient() {
        if( isPlayServicesAvailable() && ! apiClient.e() && ! apiClient.f()) {
            apiClient.b();
        }
    }

    private void startLocationUpdates() {
        // Set before connecting so the connection callback can replay this request once connected.
        requestingUpdates = true;
        if( ! apiClient.e()) {
            connectClient();
        } else {
            com.google.android.gms.location.g.b.a(apiClient, locationRequest, pendingIntent);
            onTrackingChanged();
        }
    }

    private void stopLocationUpdates() {
        // Stopping also connects first when not connected, so the stop can be applied in the
        // callback.
        requestingUpdates = false;
        if( ! apiClient.e()) {
            connectClient();
        } else {
            com.google.android.gms.location.g.b.a(apiClient, pendingIntent);
            apiClient.c();
            onTrackingChanged();
        }
    }

    protected void onTrackingChanged() { }

    @Override
    public final void a(int cause) {
        onTrackingChanged();
    }

    @Override
    public final void a(Bundle connectionInfo) {
        // Applies whichever of start or stop was last asked for before the connection existed.
        if (requestingUpdates)
            startLocationUpdates();
        else
            stopLocationUpdates();
    }

    @Override
    public final void a(ConnectionResult result) {
        // Called if there is an error when trying to connect apiClient.
        onTrackingChanged();
    }

    /**
     * No user, or sharing turned off, always clears the alarm and stops tracking.
     */
    public final void updateTracking(User user) {
        if (user!=null && user.shareLocation) {
            // now = time of update
            long now = new Date().getTime();
            String nowStr = String.valueOf(now);
            String homeId = String.valueOf(user!=null ? user.primaryTeamId : -1);
            String awayId = String.valueOf(user!=null ? user.secondaryTeamId : -1);
            // Each team id is bound twice, against home_team_id and away_team_id; now is compared
            // with lockout_start and lockout_end.
            String[] homeVsAwayStrings = new String[]{ homeId, awayId, homeId, awayId, nowStr, nowStr };
            Cursor lockoutEnds;
            // Only lockouts under way match; ordering by lockout_end makes the first row the
            // earliest-ending one.
            lockoutEnds = context.getContentResolver().query(
                    DbProvider.matchesUri,
                    new String[] {"lockout_end"},
                    "(home_team_id=? or home_team_id=? or away_team_id=? or away_team_id=?) and (?>=lockout_start and ?<lockout_end)",
                    homeVsAwayStrings,
                    "lockout_end" );
            if (lockoutEnds!=null) {
                if( lockoutEnds.moveToNext()) {
                    long lockoutEnd = lockoutEnds.getLong(0);
                    // A lockout ending within 60000 ms is treated as over: now = 1000 and
                    // lockoutEnd = 50000 starts tracking.
                    if( (now + 60000) < lockoutEnd) {
                        // stop tracking and set an alarm at lockout_end
                        scheduleAlarm(lockoutEnd);
                        stopLocationUpdates();
                    } else {
                        scheduleAlarm(0);
                        startLocationUpdates();
                    }
                } else {
                    // With no lockout under way, the alarm is cleared and tracking starts.
                    scheduleAlarm(0);
                    startLocationUpdates();
                }
                lockoutEnds.close();
            }
        } else {
            // remove alarm and stop tracking
            scheduleAlarm(0);
            stopLocationUpdates();
        }
    } // updateTracking
}
