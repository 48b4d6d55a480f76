/*
 * Shows a game-start notification for each intent it receives, on IntentService's worker thread.
 * The intent supplies the match id in matchid and the text in text. Tapping the notification opens
 * ActMain and dismisses it, and it plays a bundled alert sound.
 */
package com.cylara.android.matchmaker;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class SrvcGameStartAlarm extends IntentService {
    /**
     * The empty name is passed to IntentService, which uses it to name the worker thread.
     */
    public SrvcGameStartAlarm() { super(""); }
    public SrvcGameStartAlarm(String name) { super(name); }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Context context = getApplicationContext();
        Intent targetIntent = new Intent(context, ActMain.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every alarm shares one PendingIntent to
        // ActMain, so an earlier notification still opens it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, targetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Using the tag matchStart plus the match id as the notification id means a second alarm
        // for the same match replaces the first. A missing id falls back to 0.
        mgr.notify("matchStart", intent.getIntExtra("matchid", 0),
                new NotificationCompat.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.notification_icon_white)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(intent.getStringExtra("text"))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        R.raw.alert_game))
                .build());
    }
}
