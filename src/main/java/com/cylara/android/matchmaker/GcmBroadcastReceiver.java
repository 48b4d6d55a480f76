/*
 * Handles an incoming push message: it ignores intents without extras or whose message type is not
 * "gcm", skips chat messages from the chat currently open, and otherwise broadcasts
 * REFRESH_ALERTS_ACTION and posts a notification that opens ActMain on a tab chosen from the
 * payload. Every exit path sets the result code to RESULT_OK.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Adding a Class to a String uses Class.toString, so the action text begins with "class "
	 * followed by the full class name.
	 */
	public static final String REFRESH_ALERTS_ACTION = GcmBroadcastReceiver.class
			+ ".REFRESH_ALERTS";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Verify proper context and intent data.
		if (intent == null || com.google.android.gms.c.b.a(context) == null) {
			setResultCode(Activity.RESULT_OK);
			return;
		}
		Bundle extras = intent.getExtras();
		String messageType = com.google.android.gms.c.b.a(intent);
		if (extras == null || extras.isEmpty()) {
			setResultCode(Activity.RESULT_OK);
			return;
		} else if (messageType == null
				|| !"gcm".equals(messageType)) {
			setResultCode(Activity.RESULT_OK);
			return;
		}
		boolean suppress = false;
		String type = extras.getString("type");
		if (type == null) {
			// A message without a type is treated as a general alert: tab "alerts" and
			// notification tag "gcm".
			type = "gcm";
		}
		// A one-to-one chat (chat_id) is reached from the map tab; a meetup chat (gt_id) from the
		// meetups tab.
		String tab = type.equals("chat") ? (extras.containsKey("chat_id") ? "map" : "gettogethers") : "alerts";
		if (type.equals("chat")) {
			int senderId;
			if (extras.containsKey("sender_id")) {
				try {
					// A non-numeric sender_id is logged and the notification is still shown.
					senderId = Integer.valueOf(extras.getString("sender_id"));
					if (MyApplication.instance.prefs.currentChat != null
							&& MyApplication.instance.prefs.currentChat.id == senderId) {
						suppress = true;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// No notification for the chat that is currently open.
			if (suppress) {
				setResultCode(Activity.RESULT_OK);
				return;
			}
		}
		// A random 32-bit value of either sign, sent along as the gcm_id extra.
		byte[] buf = new byte[4];
		new SecureRandom().nextBytes(buf);
		int id = ByteBuffer.wrap(buf).getInt();
		// Sent for every message that reaches this point, before the notification is posted.
		context.sendBroadcast(new Intent(REFRESH_ALERTS_ACTION));
		NotificationManager nm = (NotificationManager)context
			.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent launchIntent = new Intent();
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.setClass(context, ActMain.class);
		launchIntent.setAction(Intent.ACTION_VIEW);
		launchIntent.putExtra("gcm_id", id);
		launchIntent.putExtra("tab", tab);
		launchIntent.putExtra("extras", extras);
		String text = extras.getString("message");
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 and an equal
		// intent, where extras do not count in that match; FLAG_ONE_SHOT lets it fire once.
		PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent,
				PendingIntent.FLAG_ONE_SHOT
						| PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder notif = new NotificationCompat.Builder(
				context).setContentIntent(pi)
				.setSmallIcon(R.drawable.notification_icon_white)
				.setContentTitle(context.getString(R.string.app_name));
		if (text == null) {
			notif.setContentText(context.getString(R.string.NewAlerts));
		} else {
			notif.setContentText(text);
		}
		notif.setAutoCancel(true);
		notif.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
		notif.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		notif.setCategory(NotificationCompat.CATEGORY_MESSAGE);
		try {
			// A missing unread_count makes Integer.valueOf throw NumberFormatException, which is
			// ignored; a zero count also leaves the badge unset.
			int unread = Integer.valueOf(extras.getString("unread_count"));
			if (unread != 0) {
				notif.setNumber(unread);
			}
		} catch (NumberFormatException e) {
		}
		// Tag "chat" or "gcm" with id 0 means a new notification replaces the previous one of the
		// same kind, so at most one chat and one alert notification show at a time.
		nm.notify(type.equals("chat") ? type
				: "gcm", 0, notif.build());
		setResultCode(Activity.RESULT_OK);
	}
}
