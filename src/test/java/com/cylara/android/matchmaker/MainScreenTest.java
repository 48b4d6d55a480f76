/*
 * Robolectric tests that drive the main screen against a local backend and check what it shows,
 * stores and reports to analytics. The static helpers are shared by all tests: call talks to the
 * backend as a given user, frames advances the main looper while drawing so drawer animations
 * finish, start launches ActMain and blocks until teams and matches are loaded, and lastHit and
 * sent read the hits recorded by MyApplication.instance's tracker. Each test first signs up or
 * goes anonymous through TestHost and only then calls start, because the launched screen loads
 * data for whoever is current at that moment.
 */
package com.cylara.android.matchmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 3, 4, 5 and 37: the main screen, its drawer, log out and the analytics they send. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs once before any test in the class, so every test and helper can reach the backend over
     * HTTP through ApiClient.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestHost.startBackend();
    }

    /** Calls the stand-in as the user's other device would; returns the body with "status". */
    static JSONObject call(User as, String method, String path, JSONObject body) throws Exception {
        // Uses the app's own base URL, so the request reaches the same backend the screen under
        // test talks to.
        HttpURLConnection conn = ApiClient.openConnection(ApiClient.getBaseUrl() + path);
        // Sends Basic credentials built from id and token; NO_WRAP keeps Base64 from adding a line
        // break, which would corrupt the header value.
        if (as != null)
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    (as.id + ":" + as.authenticationToken).getBytes(), Base64.NO_WRAP));
        // The method only reaches the request through writeJsonRequest, so a call with a null body
        // goes out with the connection's default method.
        if (body != null)
            ApiClient.writeJsonRequest(conn, body, method);
        // The status code is read before the body and then written into the returned JSON under
        // "status", replacing any "status" field the server sent.
        int status = conn.getResponseCode();
        return ApiClient.readJsonResponse(conn).put("status", status);
    }

    /** Draws frames while the clock runs: the drawer slides only as it is drawn. */
    static void frames(Activity activity) {
        // The bitmap's size is irrelevant; only the draw pass matters, since it is what advances
        // the drawer's slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Forty steps of 25 ms give one second of looper time, with a draw after each step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Taps the toolbar's drawer button. */
    static DrawerLayout openDrawer(ActMain main) {
        Toolbar bar = main.findViewById(R.id.toolbar);
        // The navigation button is the toolbar's ImageButton child, so every ImageButton child is
        // clicked rather than looking up an id.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton)
                bar.getChildAt(i).performClick();
        // Without the frames the drawer would still be mid-slide and the assertion below would
        // fail.
        frames(main);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    /**
     * Launches with an empty intent and waits until both lists exist and the busy view is GONE, so
     * callers can read teams and matches without racing the load.
     */
    static ActMain start() throws Exception {
        ActMain main = TestHost.launch(ActMain.class, new Intent());
        TestHost.waitFor(() -> main.teams != null && main.matches != null
                && main.findViewById(R.id.busy).getVisibility() == View.GONE);
        return main;
    }

    /**
     * Switching the tab is not enough on its own; the wait lasts until the fragment is attached
     * and has created its view, so callers can look inside it.
     */
    static void showTab(ActMain main, String tag) throws Exception {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        TestHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
    }

    /** The last hit of the given type the analytics stand-in got. */
    static Map<String, String> lastHit(String type) {
        // Scans from the newest hit backwards, so the most recent hit whose "&t" equals the type
        // wins; returns null if none matches.
        List<Map<String, String>> hits = MyApplication.instance.getTracker().hits;
        for (int i = hits.size() - 1; i >= 0; i--)
            if (type.equals(hits.get(i).get("&t")))
                return hits.get(i);
        return null;
    }

    /** Whether a hit since the first "from" ones had the value under the key. */
    static boolean sent(int from, String key, String value) {
        // "from" is the hit count taken before an action, so only hits recorded after that
        // snapshot are checked.
        List<Map<String, String>> hits = MyApplication.instance.getTracker().hits;
        for (int i = from; i < hits.size(); i++)
            if (value.equals(hits.get(i).get(key)))
                return true;
        return false;
    }

    /**
     * Closes the cursor after counting, so the query helpers leave no open cursors behind.
     */
    static int rows(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void mainScreenLoadsTabsTeamsAndMatchesAndKeepsTeamsForADay() throws Exception {
        TestHost.signUp("Main Fan");
        ActMain main = start();
        assertEquals("Riverside Rovers", Team.findById(main.teams, 1).name);
        assertEquals(10, main.matches.size());
        String[][] tabs = {{"alerts", "Alerts Tab"}, {"news", "News Tab"}, {"matches", "Match Tab"},
            {"gettogethers", "Meetup tab"}, {"map", "Map Tab"}};
        Class<?>[] types = {AlertsFragment.class, NewsFragment.class, FrgMatches.class, GetTogethersFragment.class, MapFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // Snapshot of the hit count so each tab's screen-name check ignores hits from earlier
            // tabs.
            int from = MyApplication.instance.getTracker().hits.size();
            showTab(main, tabs[i][0]);
            assertTrue(types[i].isInstance(main.getSupportFragmentManager().findFragmentByTag(tabs[i][0])));
            // The tab name doubles as the assertion message, so a failure names the tab whose
            // screen hit was missing.
            assertTrue(tabs[i][1], sent(from, "&cd", tabs[i][1]));
        }

        // The teams are kept in DbProvider; within a day a reload (a tap on the avatar) reads them there.
        ContentResolver cr = main.getContentResolver();
        // After the first load the teams and matches are cached in DbProvider: six team rows and
        // ten match rows.
        assertEquals(6, rows(cr.query(DbProvider.teamsUri, null, null, null, null)));
        assertEquals(10, rows(cr.query(DbProvider.matchesUri, null, null, null, null)));
        Team team = Team.findById(main.teams, 1);
        // Replaces team 1 with a row that copies its colour and logos but changes the name, so the
        // name alone shows whether a reload read the cache or the server.
        cr.delete(DbProvider.teamsUri, "id=?", new String[] {"1"});
        ContentValues row = new ContentValues();
        row.put("id", 1);
        row.put("name", "Cached Rovers");
        row.put("colour", team.colour);
        row.put("logo_url_x1", team.logoUrlX1);
        row.put("logo_url_x2", team.logoUrlX2);
        row.put("logo_url_x3", team.logoUrlX3);
        cr.insert(DbProvider.teamsUri, row);
        main.findViewById(R.id.profilepic).performClick();
        // The busy view must be visible right after the tap, showing the reload actually started
        // before the wait below.
        assertEquals(View.VISIBLE, main.findViewById(R.id.busy).getVisibility());
        TestHost.waitFor(() -> main.teams != null && main.matches != null
                && main.findViewById(R.id.busy).getVisibility() == View.GONE);
        assertEquals("Cached Rovers", Team.findById(main.teams, 1).name);

        // A day later the server's teams replace the cache.
        cr.delete(DbProvider.configUri, "tag=?", new String[] {"teams_refresh"});
        row.clear();
        row.put("tag", "teams_refresh");
        row.put("value", String.valueOf(System.currentTimeMillis() - 86400000L - 60000L));
        cr.insert(DbProvider.configUri, row);
        main.findViewById(R.id.profilepic).performClick();
        TestHost.waitFor(() -> main.teams != null && main.matches != null);
        assertEquals("Riverside Rovers", Team.findById(main.teams, 1).name);
        // Exactly one row with the server's name proves the cached row was replaced rather than a
        // second row added.
        assertEquals(1, rows(cr.query(DbProvider.teamsUri, null, "name=?", new String[] {"Riverside Rovers"}, null)));
    }

    /** The start: the splash holds one map however often it resumes, and back leaves it. */
    @Test
    public void splashHoldsOneMapAndBackLeavesIt() {
        // Resuming again after pause must not add back-stack entries, so a single back press
        // finishes the splash.
        ActSplash splash = Robolectric.buildActivity(ActSplash.class).setup().pause().resume().get();
        assertEquals(0, splash.getSupportFragmentManager().getBackStackEntryCount());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginGateBackAndResultsOfTheScreensItOpens() throws Exception {
        // Nobody logged in: once the teams are in, the tour and login page open; coming back
        // from it still without a user closes the main screen.
        ActMain gate = TestHost.launch(ActMain.class, new Intent());
        // The login screen is only requested once the teams have arrived, so the test waits for
        // them before looking for it.
        TestHost.waitFor(() -> gate.teams != null);
        IntentForResult login = shadowOf(gate).getNextStartedActivityForResult();
        assertEquals(ActLogin.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
        assertTrue(login.intent.getBooleanExtra("instructionsenable", false));
        // A cancelled result from login with no user stored must finish the main screen.
        shadowOf(gate).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(gate.isFinishing());

        User me = TestHost.signUp("Result Fan");
        ActMain main = start();
        DrawerLayout drawer = openDrawer(main);
        // With the drawer open, back only closes it; the screen stays.
        main.onBackPressed();
        frames(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // A meetup created from the Meetups tab's "add": an analytics event, and the tab reloads.
        showTab(main, "gettogethers");
        TestHost.waitFor(() -> main.findViewById(R.id.busy).getVisibility() == View.GONE);
        // The menu's add item opens the meetup editor with request code 4; a result of "changed"
        // and "created" must show busy (the tab reloads) and log a Meetups event.
        shadowOf(main).clickMenuItem(R.id.add);
        IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, add.requestCode);
        shadowOf(main).receiveResult(add.intent, Activity.RESULT_OK, new Intent().putExtra("changed", true).putExtra("created", true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.busy).getVisibility());
        assertEquals("Create Meetup", lastHit("event").get("&ea"));
        assertEquals("Meetups", lastHit("event").get("&ec"));

        // Teams chosen: the user's id and team names go with the next analytics hits.
        main.findViewById(R.id.chooseTeams).performClick();
        IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActChooseTeams.class.getName(), choose.intent.getComponent().getClassName());
        assertEquals(2, choose.requestCode);
        // The primary team is changed before the result comes back, so the next screenview carries
        // that team's name in the custom dimension "&cd1".
        me.primaryTeamId = 2;
        shadowOf(main).receiveResult(choose.intent, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());

        // Back returns to the map tab, then leaves.
        main.onBackPressed();
        assertEquals("map", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals(String.valueOf(me.id), lastHit("screenview").get("&uid"));
        assertEquals("Harbour City", lastHit("screenview").get("&cd1"));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerSwitchesAreSavedAndSentWhenTheDrawerCloses() throws Exception {
        User me = TestHost.signUp("Switch Fan");
        ActMain main = start();
        openDrawer(main);
        assertEquals("Switch Fan", ((TextView) main.findViewById(R.id.username)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.amFacebookUser).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.amAnonUser).getVisibility());
        int[] ids = {R.id.enableMapChat, R.id.shareLocation, R.id.shareName, R.id.sharePhoto};
        String[] keys = {"map_chat_enabled", "share_location", "show_name", "show_photo"};
        boolean[] want = new boolean[ids.length];
        // Each switch is clicked once and its resulting state recorded, so the test holds whatever
        // the defaults were.
        for (int i = 0; i < ids.length; i++) {
            SwitchCompat box = main.findViewById(ids[i]);
            box.performClick();
            want[i] = box.isChecked();
        }
        // Closing the drawer triggers the save; the wait lets the upload finish before anything is
        // checked.
        main.onBackPressed();
        frames(main);
        TestHost.waitFor(() -> main.findViewById(R.id.busy).getVisibility() == View.GONE);
        // A PUT with an empty user object returns the server's stored user, used here to read back
        // the four flags.
        JSONObject held = call(me, "PUT", "api/v1/registrations.json", new JSONObject().put("user", new JSONObject())).getJSONObject("user");
        // A fresh Prefs loaded from the application reads what was persisted, not the in-memory
        // copy.
        Prefs saved = new Prefs();
        saved.load(RuntimeEnvironment.getApplication());
        boolean[] kept = {saved.user.mapChatEnabled, saved.user.shareLocation, saved.user.showName, saved.user.showPhoto};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], want[i], held.getBoolean(keys[i]));
            assertEquals(keys[i], want[i], kept[i]);
        }
    }

    @Test
    public void drawerLinksOpenTheirScreensPagesAndMail() throws Exception {
        TestHost.signUp("Link Fan");
        ActMain main = start();
        openDrawer(main);
        main.findViewById(R.id.invitefriends).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The invite is wrapped in a chooser; the share text sits in the inner intent.
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.InviteText), invite.getStringExtra(Intent.EXTRA_TEXT));

        // Each row gives a view id, the screen it opens and the expected request code; -1 is the
        // code Activity.startActivity uses when no result is requested.
        Object[][] screens = {{R.id.amFacebookUser, ActEditProfile.class, 14}, {R.id.notifications, ActNotifications.class, -1},
            {R.id.findfriends, ActFindPeople.class, 13}, {R.id.instructions, ActLogin.class, 1}};
        for (Object[] screen : screens) {
            main.findViewById((Integer) screen[0]).performClick();
            IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(((Class<?>) screen[1]).getName(), opened.intent.getComponent().getClassName());
            assertEquals(screen[2], opened.requestCode);
        }

        // The documents are pages of the backend, opened in the browser.
        Object[][] pages = {{R.id.termsofuse, "pages/terms.html"}, {R.id.privacypolicy, "pages/privacy.html"},
            {R.id.datacollection, "pages/data_collection.html"}, {R.id.license, "pages/license.html"}};
        for (Object[] page : pages) {
            main.findViewById((Integer) page[0]).performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(ApiClient.getBaseUrl() + page[1], view.getDataString());
            // Each page is also fetched to check that the backend serves it as HTML with a 200.
            HttpURLConnection conn = ApiClient.openConnection(view.getDataString());
            assertEquals(200, conn.getResponseCode());
            assertTrue(conn.getContentType().startsWith("text/html"));
        }

        main.findViewById(R.id.support).performClick();
        // Support opens a chooser too; the mail details are read from its inner intent, and the
        // body must mention the Android version.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {main.getString(R.string.Support_Email_Addr)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(main.getString(R.string.Support_Email_Subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android "));
    }

    @Test
    public void anonymousFanGetsTheLoginPromptInsteadOfFindFriends() throws Exception {
        // An anonymous user sees the login prompt row and no map-chat switch.
        TestHost.anonymous();
        ActMain main = start();
        openDrawer(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.amAnonUser).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.enableMapChat).getVisibility());
        main.findViewById(R.id.findfriends).performClick();
        // The prompt is a dialog fragment, so the test waits for any fragment and then searches
        // for a LoginOptionsDialog among them.
        TestHost.waitFor(() -> !main.getSupportFragmentManager().getFragments().isEmpty());
        boolean prompt = false;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
            prompt |= f instanceof LoginOptionsDialog;
        assertTrue(prompt);
        // Find-friends must not open a screen for an anonymous user.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void logoutFromTheDrawerAndOnA401ShowsTheLoginPageWithTabsEmptied() throws Exception {
        User me = TestHost.signUp("Leaving Fan");
        // An alert for this fan: at a bar, the stand-in suggests a check-in.
        call(me, "PUT", "api/v1/registrations/location.json", new JSONObject().put("request_checkin", "true")
                .put("user", new JSONObject().put("latitude", 51.5100).put("longitude", -0.1250)));
        ActMain main = start();
        showTab(main, "alerts");
        AlertsFragment tab = (AlertsFragment) main.getSupportFragmentManager().findFragmentByTag("alerts");
        ListView list = tab.getView().findViewById(R.id.list);
        // Waiting until loading ends with items present ensures the empty list later is caused by
        // logout, not by a load still in progress.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && !tab.loading);

        DrawerLayout drawer = openDrawer(main);
        assertTrue(main.findViewById(R.id.profilepic).isShown());
        main.findViewById(R.id.logout).performClick();
        frames(main);
        // After logout the login screen opens with the tour off and login on.
        IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActLogin.class.getName(), login.intent.getComponent().getClassName());
        assertFalse(login.intent.getBooleanExtra("instructionsenable", true));
        assertTrue(login.intent.getBooleanExtra("loginenable", false));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The user is cleared both in memory and in the saved preferences.
        assertNull(MyApplication.instance.prefs.user);
        Prefs saved = new Prefs();
        saved.load(RuntimeEnvironment.getApplication());
        assertNull(saved.user);
        assertEquals(View.GONE, main.findViewById(R.id.amFacebookUser).getVisibility());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.noalerts).getVisibility());

        // Continued without an account: the drawer shows the anonymous fan, without the last fan's photo.
        User again = TestHost.anonymous();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        TestHost.waitFor(() -> main.findViewById(R.id.busy).getVisibility() == View.GONE);
        openDrawer(main);
        assertTrue(main.findViewById(R.id.amAnonUser).isShown());
        // The previous user's profile photo must no longer be shown.
        assertFalse(main.findViewById(R.id.profilepic).isShown());

        // Later the backend no longer knows the session (401): logged out again.
        again.authenticationToken = "expired";
        // The broadcast makes the alerts refresh, whose request is the one that gets the 401.
        main.sendBroadcast(new Intent(GcmBroadcastReceiver.REFRESH_ALERTS_ACTION));
        TestHost.waitFor(() -> MyApplication.instance.prefs.user == null);
        // Unlike the gate at startup, a 401 logout keeps the screen open and asks for login again.
        assertFalse(main.isFinishing());
        login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActLogin.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getBooleanExtra("loginenable", false));
        assertEquals(0, list.getAdapter().getCount());
    }
}
