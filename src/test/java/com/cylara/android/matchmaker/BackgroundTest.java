/*
 * Drives the app's background work under Robolectric against a backend started once for the class.
 * Simulated push broadcasts, location updates and alarm firings are fed in, and the results are
 * read back from the shadow notification, alarm and location managers and from backend calls.
 * Every test first makes its own fan and saves that user to preferences, and only then launches
 * the main screen and waits for its load. The push, tap, location and alarm helpers then turn
 * framework events into the app's receivers, activities and services. Services are never run by
 * the framework here: each test captures the started intent and runs the service itself.
 */
package com.cylara.android.matchmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 32-34: push notifications, location tracking and the kick-off reminder. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Used as both the category and the target package of the push intent, so the broadcast is
     * delivered only to this app's receiver.
     */
    private static final String PACKAGE = "com.cylara.android.matchmaker";

    /**
     * Read per test instance, so each test works with the shadows of its own application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /**
     * The backend's data outlives single tests, so every test signs up a fan under a distinct name
     * rather than reusing one.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestHost.startBackend();
    }

    /**
     * Runs before each test, because the tracking assertions inspect the listeners registered
     * while fine location is granted and the GPS provider is on.
     */
    @Before
    public void device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }



    /** A new fan of the team, made the app's user. */
    private static User fan(String name, int team) throws Exception {
        User me = TestHost.signUp(name);
        // The team is set before the save, so the saved preferences already carry it when the main
        // screen or a service reads them.
        me.primaryTeamId = team;
        MyApplication.instance.prefs.save(RuntimeEnvironment.getApplication());
        return me;
    }

    /** The main screen as the launcher starts it, once its teams and matches are loaded. */
    private static ActivityController<ActMain> main() throws Exception {
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class,
                new Intent(RuntimeEnvironment.getApplication(), ActMain.class)).setup();
        // The tests read the matches list and the tab host straight after this returns, so it
        // waits for the load to finish and the busy indicator to be hidden.
        TestHost.waitFor(() -> main.get().matches != null && main.get().findViewById(R.id.busy).getVisibility() == View.GONE);
        return main;
    }

    /** GCM delivers a message with the data as extras, as the host sends it to the app. */
    private void push(String... data) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PACKAGE).setPackage(PACKAGE);
        // The arguments are read as key/value pairs, so push("message", "hi", "unread_count", "2")
        // gives two string extras. An odd count throws at data[i + 1], and no arguments at all
        // send a push with no extras.
        for (int i = 0; i < data.length; i += 2)
            intent.putExtra(data[i], data[i + 1]);
        app.sendBroadcast(intent);
        // The condition already holds, so this returns after TestHost.waitFor's first pass;
        // callers rely on that pass before they assert on the broadcast's effects.
        TestHost.waitFor(() -> true);
    }

    /** Taps the notification: the host hands its intent to the open main screen. */
    private static void tap(ActivityController<ActMain> main, Notification notification) throws Exception {
        // The notification's saved intent goes through newIntent to the screen that is already
        // open, the way a tap reaches a running single activity, instead of starting a second one.
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        TestHost.waitFor(() -> true);
    }

    /** The devices that the stand-in pushes the channel's messages to. */
    @SuppressWarnings("unchecked")
    private static Set<String> pushDevices(String channel) throws Exception {
        // Reflection walks from TestHost's static server to its store and on to the store's
        // push-device map. The map is read again on every call, so polling sees changes, and null
        // comes back when the channel has no entry yet.
        Field server = TestHost.class.getDeclaredField("server");
        server.setAccessible(true);
        Field store = backend.Server.class.getDeclaredField("store");
        store.setAccessible(true);
        Object held = store.get(server.get(null));
        Field devices = held.getClass().getDeclaredField("pushDevices");
        devices.setAccessible(true);
        return ((Map<String, Set<String>>) devices.get(held)).get(channel);
    }

    /** The alarm whose intent starts the service, or null. */
    private ScheduledAlarm alarm(Class<?> service) {
        // Matches on the class name in the component of each alarm's saved intent. The first match
        // is returned, and null lets tests assert that no alarm is left.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName()))
                return alarm;
        return null;
    }

    /**
     * Job 32: the device registers, its id switches a chat's push at the stand-in, an alert push
     * shows a notification whose tap opens the alert in the alerts tab, once, and refreshes the
     * open alerts list.
     */
    @Test
    public void pushRegistrationAndAlertPush() throws Exception {
        User pal = TestHost.other("Request Pal");
        User me = fan("Pushed Fan", 6);
        // The other user opens the chat request, which gives both the chat's push channel and the
        // fan's first alert.
        JSONObject chat = TestHost.call(pal, "POST", "api/v2/my/chats.json", new JSONObject().put("chat", new JSONObject()
                .put("participant_id", me.id))).getJSONObject("chat");
        ActivityController<ActMain> main = main();
        TestHost.waitFor(() -> MyApplication.instance.gcmHelper.registrationId != null);
        String id = MyApplication.instance.gcmHelper.registrationId;
        // The registration id must also be persisted in ActMain's preferences under
        // registration_id, not only held in memory.
        assertEquals(id, app.getSharedPreferences("ActMain", Context.MODE_PRIVATE).getString("registration_id", null));

        // Chat notifications off and on in the settings: the stand-in pushes the chat's channel to
        // this device only while they are on.
        main.get().findViewById(R.id.notifications).performClick();
        ActNotifications settings = (ActNotifications) TestHost.next();
        TestHost.waitFor(() -> settings.findViewById(R.id.busy).getVisibility() == View.GONE);
        ListView list = settings.findViewById(R.id.list);
        // Measured 720 px wide and up to 4000 px tall and then laid out, the list creates its row
        // views; without this, getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 4000);
        SwitchCompat mapChat = (SwitchCompat) list.getChildAt(list.getChildCount() - 1);
        // The first click turns chat pushes off and the second turns them back on, so the loop
        // expects the device to leave the channel's set and then rejoin it. This assumes the
        // switch starts on.
        for (boolean on : new boolean[] {false, true}) {
            mapChat.performClick();
            TestHost.waitFor(() -> settings.findViewById(R.id.busy).getVisibility() == View.GONE);
            TestHost.waitFor(() -> pushDevices(chat.getString("channel_id")) != null
                    && pushDevices(chat.getString("channel_id")).contains(id) == on);
        }

        JSONArray held = TestHost.call(me, "GET", "api/v1/notifications.json", null).getJSONArray("notifications");
        // The alert's numeric id is sent as a string extra, as pushes carry only strings.
        String alertId = "" + held.getJSONObject(0).getInt("id");
        assertEquals("RequestedToChat", held.getJSONObject(0).getString("type"));
        push("message", "Request Pal wants to chat", "notification_id", alertId, "unread_count", "2");
        // A push with a message is shown under the tag "gcm" with id 0, and its unread_count "2"
        // becomes the notification's number 2.
        Notification shown = shadowOf(notifications).getNotification("gcm", 0);
        assertEquals("Request Pal wants to chat", shadowOf(shown).getContentText().toString());
        assertEquals(2, shown.number);

        tap(main, shown);
        // Tapping switches to the alerts tab and starts the chats list with startchatid set to the
        // requested chat's id.
        assertEquals("alerts", ((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActChatsList.class.getName(), opened.getComponent().getClassName());
        assertEquals(chat.getInt("id"), opened.getIntExtra("startchatid", 0));

        // The same tap delivered again opens nothing; a push without data shows nothing.
        tap(main, shown);
        // Handing over the same intent a second time starts nothing, so an alert push is acted on
        // only once.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Cleared first, so the size check below counts only what the empty push would show.
        notifications.cancelAll();
        push();
        assertEquals(0, shadowOf(notifications).size());

        // A push for a new alert refreshes the open alerts list.
        AlertsFragment alerts = (AlertsFragment) main.get().getSupportFragmentManager().findFragmentByTag("alerts");
        TestHost.waitFor(() -> alerts.notifications != null && !alerts.loading);
        assertEquals(1, alerts.notifications.size());
        // A second request makes a second alert, so the push without a notification id must reload
        // the open list from one entry to two.
        TestHost.call(TestHost.other("Second Pal"), "POST", "api/v2/my/chats.json", new JSONObject().put("chat", new JSONObject().put("participant_id", me.id)));
        push("message", "Second Pal wants to chat");
        TestHost.waitFor(() -> alerts.notifications != null && alerts.notifications.size() == 2);
    }

    /**
     * Job 32: a meetup chat push opens the meetup; a one-to-one chat push opens that chat, and is
     * silent while that chat is open.
     */
    @Test
    public void chatPushesOpenTheirChat() throws Exception {
        User pal = TestHost.other("Chat Pal");
        User stranger = TestHost.other("Chat Stranger");
        User me = fan("Chatty Fan", 6);
        int chatId = TestHost.call(pal, "POST", "api/v2/my/chats.json", new JSONObject().put("chat", new JSONObject()
                .put("participant_id", me.id))).getJSONObject("chat").getInt("id");
        // The match is taken by its position in the fan's match list and is used only to create a
        // meetup that the push can name.
        int matchId = TestHost.call(me, "GET", "api/v1/matches.json", null).getJSONArray("matches").getJSONObject(6).getInt("id");
        int meetup = TestHost.call(me, "POST", "api/v1/my/get_togethers.json", new JSONObject().put("get_together", new JSONObject()
                .put("match_id", matchId))).getJSONObject("get_together").getInt("id");
        ActivityController<ActMain> main = main();

        // A chat push carrying gt_id is shown under the tag "chat"; tapping it switches to the
        // meetups tab and opens that meetup, passed as a parcelable.
        push("type", "chat", "message", "Chat Stranger: see you", "gt_id", "" + meetup, "sender_id", "" + stranger.id);
        tap(main, shadowOf(notifications).getNotification("chat", 0));
        assertEquals("gettogethers", ((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActGetTogether.class.getName(), opened.getComponent().getClassName());
        assertEquals(meetup, ((GetTogether) opened.getParcelableExtra("gettogether")).id);

        push("type", "chat", "message", "Chat Pal: hello", "chat_id", "" + chatId, "sender_id", "" + pal.id);
        Notification shown = shadowOf(notifications).getNotification("chat", 0);
        assertEquals("Chat Pal: hello", shadowOf(shown).getContentText().toString());
        tap(main, shown);
        // A push carrying chat_id instead leads to the map tab and the chats list with
        // startchatid; confirming the dialog there starts the one-to-one chat screen.
        assertEquals("map", ((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
        ActChatsList chats = (ActChatsList) TestHost.next();
        assertEquals(chatId, chats.getIntent().getIntExtra("startchatid", 0));
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // setup() leaves the chat screen resumed, which is the state in which a push for this chat
        // stays silent.
        ActivityController<ActP2PChat> open = Robolectric.buildActivity(ActP2PChat.class, shadowOf(app).getNextStartedActivity()).setup();

        notifications.cancelAll();
        push("type", "chat", "message", "Chat Pal: are you there?", "chat_id", "" + chatId, "sender_id", "" + pal.id);
        assertEquals(0, shadowOf(notifications).size());
        // Once the screen is paused the same kind of push is shown again, so only a resumed chat
        // screen suppresses it.
        open.pause();
        push("type", "chat", "message", "Chat Pal: bye", "chat_id", "" + chatId, "sender_id", "" + pal.id);
        assertEquals(1, shadowOf(notifications).size());
    }

    /**
     * Job 33: with sharing on and no lockout, each fix reaches SrvcLocation, the main screen and
     * the stand-in; a stale push asks for a check-in, a fresh one does not, a small move sends
     * nothing, and a lockout about to start keeps the fix on the device.
     */
    @Test
    public void fixesReachTheServiceTheMainScreenAndTheStandIn() throws Exception {
        User me = fan("Tracked Fan", 6);
        // A start without a fix is let go, so the fixes after it are handled.
        SrvcLocation empty = Robolectric.buildService(SrvcLocation.class, new Intent()).create().startCommand(0, 1).get();
        TestHost.waitFor(() -> shadowOf(empty).isStoppedBySelf());
        main();
        // Launching the main screen registers location listeners, and simulateLocation needs them
        // before anything is delivered.
        TestHost.waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());

        fix(51.5073, -0.1221);
        // The latitude the backend reports for the fan must match the location just sent.
        assertEquals(51.5073, held(me), 1e-9);
        JSONArray alerts = TestHost.call(me, "GET", "api/v1/notifications.json", null).getJSONArray("notifications");
        assertEquals(1, alerts.length());
        assertEquals("You seem to be near Riverside Sports Bar.", alerts.getJSONObject(0).getString("message"));

        // Five minutes on, 600 m away next to another bar: no check-in request this time.
        fix(51.5128, -0.1221);
        assertEquals(51.5128, held(me), 1e-9);
        assertEquals(1, TestHost.call(me, "GET", "api/v1/notifications.json", null).getJSONArray("notifications").length());
        // Only 0.0001° (about 11 m) further on, the backend keeps 51.5128, so a move this small is
        // never sent.
        fix(51.5129, -0.1221);
        assertEquals(51.5128, held(me), 1e-9);

        // A lockout of the team starts in two minutes: the main screen gets the fix, the stand-in not.
        cacheLockout(99, 6, System.currentTimeMillis() + 120000, System.currentTimeMillis() + 7200000);
        fix(51.5073, -0.1221);
        assertEquals(51.5073, MyApplication.instance.prefs.user.latitude, 1e-9);
        assertEquals(51.5128, held(me), 1e-9);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /** Five minutes on, a fix from the location provider, handled by the service that it starts. */
    private void fix(double lat, double lng) throws Exception {
        // Advancing the main looper five minutes before each update spaces the updates in time, as
        // the test comments describe, and the update is timestamped afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set, so the position carries
        // the current time on either clock.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // The app is expected to react to each location by starting SrvcLocation; that intent is
        // captured and the service is run by hand.
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SrvcLocation.class.getName(), started.getComponent().getClassName());
        SrvcLocation service = Robolectric.buildService(SrvcLocation.class, started).create().startCommand(0, 1).get();
        // Stopping itself marks the end of the service's work, so the backend and preference
        // assertions that follow see its result.
        TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Where the stand-in holds the fan for other fans' maps. */
    private static double held(User me) throws Exception {
        // per_page is set to 100000 so that every user comes back in one page. If the fan is
        // missing, 0 is returned, which none of the tested latitudes equal.
        JSONArray users = TestHost.call(me, "GET", "api/v1/locations.json?per_page=100000", null).getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getInt("id") == me.id)
                return users.getJSONObject(i).getDouble("latitude");
        return 0;
    }

    /** Caches a match of the team with the lockout window, as a refresh of the matches would. */
    private void cacheLockout(int id, int team, long start, long end) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        // Home and away are both set to the team, so the match counts for the team whichever side
        // is checked.
        row.put("home_team_id", team);
        row.put("away_team_id", team);
        row.put("lockout_start", start);
        row.put("lockout_end", end);
        // Deleting by id before the insert lets repeated calls for the same match replace its row
        // instead of adding a duplicate.
        app.getContentResolver().delete(DbProvider.matchesUri, "id=" + id, null);
        app.getContentResolver().insert(DbProvider.matchesUri, row);
    }

    /**
     * Job 33: during a lockout of the fan's team tracking is off with an alarm at its end, and the
     * alarm's service turns it on once the lockout is over; the share switch turns both off.
     */
    @Test
    public void lockoutStopsTrackingUntilItsAlarm() throws Exception {
        fan("Locked Fan", 1);
        ActivityController<ActMain> main = main();
        long now = System.currentTimeMillis();
        Match locked = null;
        // Keeps the last match of team 1 whose lockout contains the current time. The test assumes
        // the backend has such a match, otherwise locked stays null.
        for (Match m : main.get().matches)
            if ((m.homeTeamId == 1 || m.awayTeamId == 1) && m.lockoutStart.getTime() <= now && now < m.lockoutEnd.getTime())
                locked = m;
        TestHost.waitFor(() -> alarm(LocationTrackerAlarm.class) != null);
        ScheduledAlarm alarm = alarm(LocationTrackerAlarm.class);
        // The tracking alarm is set for the exact end of that lockout, as a wall-clock wake-up,
        // while no location listener is registered.
        assertEquals(locked.lockoutEnd.getTime(), alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // The lockout is over when the alarm goes off.
        cacheLockout(locked.id, 1, locked.lockoutStart.getTime(), System.currentTimeMillis() - 1000);
        shadowOf(alarms).fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationTrackerAlarm.class.getName(), started.getComponent().getClassName());
        // The captured intent is handled directly through onHandleIntent, after which tracking
        // must register its listeners again.
        Robolectric.buildIntentService(LocationTrackerAlarm.class, started).create().get().onHandleIntent(started);
        TestHost.waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Sharing off in the drawer: no updates, no alarm.
        cacheLockout(locked.id, 1, locked.lockoutStart.getTime(), locked.lockoutEnd.getTime());
        DrawerLayout drawer = main.get().findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // The drawer has to be drawn open before its switch is clicked, and drawn closed again
        // afterwards.
        slide(main.get());
        main.get().findViewById(R.id.shareLocation).performClick();
        drawer.closeDrawers();
        slide(main.get());
        TestHost.waitFor(() -> shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertFalse(MyApplication.instance.prefs.user.shareLocation);
        assertNull(alarm(LocationTrackerAlarm.class));
    }

    /** Draws frames while the clock runs: the drawer slides only as it is drawn. */
    private static void slide(ActMain main) {
        // The 8×8 bitmap only gives draw() a target. Forty steps of 25 ms advance the clock one
        // second, with a frame drawn at each step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * Job 34: the kick-off alarm of the fan's next match 15 minutes before it, its notification
     * that opens the main screen, and no alarm once the fan has logged out.
     */
    @Test
    public void kickOffReminder() throws Exception {
        fan("Reminded Fan", 6);
        ActivityController<ActMain> main = main();
        // Westmoor Wanderers' next match: at home to Eastvale Town in five hours.
        Match next = Match.findById(main.get().matches, 6);
        ScheduledAlarm alarm = alarm(SrvcGameStartAlarm.class);
        // The reminder fires 15 × 60 × 1000 = 900000 ms before kick-off, as a wall-clock wake-up.
        assertEquals(next.gameStart.getTime() - 15 * 60 * 1000, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        shadowOf(alarms).fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        // The captured intent is run through onHandleIntent; the notification is posted under the
        // tag "matchStart" with the match's id.
        Robolectric.buildIntentService(SrvcGameStartAlarm.class, started).create().get().onHandleIntent(started);
        Notification shown = shadowOf(notifications).getNotification("matchStart", next.id);
        assertEquals("Westmoor Wanderers vs Eastvale Town is about to start!", shadowOf(shown).getContentText().toString());
        // The notification's content intent targets ActMain.
        assertEquals(ActMain.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Logged out: no reminder.
        main.get().findViewById(R.id.logout).performClick();
        // Logging out must remove the kick-off alarm.
        assertNull(alarm(SrvcGameStartAlarm.class));
    }
}
