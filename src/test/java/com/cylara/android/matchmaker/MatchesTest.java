/*
 * Robolectric tests for ActMain's matches tab and the ActMatch page, run against a test backend
 * started once for the class. The helpers save a user who follows team 1 and open ActMain on a tab
 * only after its matches have loaded. They also create meetups over HTTP as the saved user and run
 * the swipe-refresh listener directly. The tests then click list rows, read the intents of the
 * started activities, and hand results back by hand with receiveResult.
 */
package com.cylara.android.matchmaker;

import static com.cylara.android.matchmaker.TestHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 18 and 19: the matches tab, and a match with the user's meetups for it. */
@RunWith(RobolectricTestRunner.class)
public class MatchesTest {

    /**
     * Starts the backend before any test, since every helper sends requests to ApiClient's base
     * URL.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestHost.startBackend();
    }

    /** Signs a user up who follows team 1, as the app's saved user. */
    static User fan(String name) throws Exception {
        User user = TestHost.signUp(name);
        // Team 1 is set in memory and then saved, so the ActMain launched next reads it and stars
        // that team's matches.
        user.primaryTeamId = 1;
        MyApplication.instance.prefs.save(RuntimeEnvironment.getApplication());
        return user;
    }

    /** Opens the main screen on the tab once matches are in. */
    static ActMain mainOn(String tab) throws Exception {
        ActMain main = TestHost.launch(ActMain.class, new Intent());
        // The tab is switched only once main.matches is loaded, so the list has data to show.
        TestHost.waitFor(() -> main.matches != null);
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        TestHost.waitFor(() -> true);
        return main;
    }

    /** Sends a call to the backend stand-in as the user of the Authorization header. */
    static JSONObject call(String auth, String method, String path, JSONObject body) throws Exception {
        // The Authorization header is always set here, and a body is written only for non-null
        // calls.
        HttpURLConnection conn = ApiClient.openConnection(ApiClient.getBaseUrl() + path);
        conn.setRequestProperty("Authorization", auth);
        if (body != null)
            ApiClient.writeJsonRequest(conn, body, method);
        // The status is read and dropped; reading it makes the request complete before the body is
        // parsed.
        conn.getResponseCode();
        return ApiClient.readJsonResponse(conn);
    }

    /**
     * venueId is an Object so callers can pass null for a meetup without a venue; org.json's put
     * drops the key when given null.
     */
    static JSONObject newMeetup(int matchId, Object venueId) throws Exception {
        return call(MyApplication.instance.prefs.getAuthHeader(), "POST", "api/v1/my/get_togethers.json", new JSONObject()
                .put("get_together", new JSONObject().put("match_id", matchId).put("venue_id", venueId)));
    }

    /** Pulls the list down: runs the refresh listener the app registered on the layout. */
    static void pull(View root) {
        // Reads SwipeRefreshLayout's private mListener field by reflection and calls onRefresh
        // directly, as a pull gesture would; this depends on that field name.
        SwipeRefreshLayout layout = root.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    @Test
    public void matchesTabListsFixturesMarksTheUsersTeamsAndOpensAMatch() throws Exception {
        fan("Mia Fan");
        ActMain main = mainOn("matches");
        ListView list = main.findViewById(R.id.list);
        // Waits for more than two rows so that row index 2 exists.
        TestHost.waitFor(() -> list.getChildCount() > 2);
        assertEquals(main.matches.size(), list.getCount());
        assertEquals(View.GONE, main.findViewById(R.id.nomatches).getVisibility());
        // Match 1 (Riverside Rovers v Harbour City) has the user's team; match 3 has not.
        View first = list.getChildAt(0), third = list.getChildAt(2);
        // Row texts run home team first and away team last, with the day at index 1 and the time
        // at index 2.
        List<String> row = texts(first);
        assertEquals("Riverside Rovers", row.get(0));
        assertEquals("Harbour City", row.get(row.size() - 1));
        assertEquals(ApiClient.formatDayDate(main.matches.get(0).gameStart), row.get(1));
        assertEquals(ApiClient.formatTime(main.matches.get(0).gameStart), row.get(2));
        assertEquals(R.drawable.channel_nbc, shadowOf(((ImageView) first.findViewById(R.id.channel)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.channel_telemundo, shadowOf(((ImageView) first.findViewById(R.id.simulcast_channel)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, first.findViewById(R.id.star).getVisibility());
        assertEquals(View.GONE, third.findViewById(R.id.star).getVisibility());
        assertTrue(texts(third).contains("Eastvale Town"));

        // Keeps the old list object; a refresh replaces it, so a changed reference shows that the
        // list was reloaded.
        ArrayList<Match> before = main.matches;
        pull(main.findViewById(R.id.realtabcontent));
        TestHost.waitFor(() -> main.matches != null && main.matches != before);
        assertEquals(before.size(), main.matches.size());

        // Clicking position 2 opens ActMatch with match 3.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActMatch.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, ((Match) opened.getParcelableExtra("match")).id);
    }

    /** Opens match 1 from the matches tab of a new user, as a tap does. */
    static ActMatch openMatch(ActMain main, int pos) throws Exception {
        ListView list = main.findViewById(R.id.list);
        // Waits until row pos exists, clicks it, takes the ActMatch that was started, and returns
        // once its loading flag clears.
        TestHost.waitFor(() -> list.getChildCount() > pos);
        list.performItemClick(list.getChildAt(pos), pos, 0);
        ActMatch match = (ActMatch) TestHost.next();
        TestHost.waitFor(() -> !match.loading);
        return match;
    }

    @Test
    public void matchPageListsTheUsersMeetupsAndStartsANewOne() throws Exception {
        fan("Leo Fan");
        ActMain main = mainOn("matches");
        // A meetup for match 1 at venue 2, made before the page opens so that it appears in the
        // list.
        newMeetup(1, 2);
        ActMatch match = openMatch(main, 0);
        assertEquals("Riverside Rovers", ((TextView) match.findViewById(R.id.team1name)).getText().toString());
        assertEquals("Harbour City", ((TextView) match.findViewById(R.id.team2name)).getText().toString());
        ListView list = match.findViewById(R.id.list);
        TestHost.waitFor(() -> list.getChildCount() == 1);
        assertEquals("[Leo Fan + 0 more, at The Red Lion]", texts(list.getChildAt(0)).toString());
        assertEquals(View.GONE, match.findViewById(R.id.nomeetups).getVisibility());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(match).getNextStartedActivityForResult().intent;
        assertEquals(ActGetTogether.class.getName(), opened.getComponent().getClassName());
        assertEquals("The Red Lion", ((Venue) opened.getParcelableExtra("venue")).name);

        // invitefriends starts ActGetTogether with no gettogether extra, that is, a new meetup.
        match.findViewById(R.id.invitefriends).performClick();
        opened = shadowOf(match).getNextStartedActivityForResult().intent;
        assertEquals(ActGetTogether.class.getName(), opened.getComponent().getClassName());
        assertEquals(null, opened.getParcelableExtra("gettogether"));
        // A meetup made there comes back as changed, and the list reloads.
        newMeetup(1, null);
        // The result carries the changed and created flags; the page reloads and now shows two
        // rows.
        shadowOf(match).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("changed", true).putExtra("created", true));
        TestHost.waitFor(() -> list.getChildCount() == 2);
        match.onBackPressed();
        // Going back passes the created flag on in the page's own result.
        assertTrue(ApiClient.isGetTogetherCreated(shadowOf(match).getResultIntent()));

        // Joining another fan's public meetup through its prompt (request 7) reloads the page too.
        TestHost.call(TestHost.other("Lou Host"), "POST", "api/v1/my/get_togethers.json", new JSONObject()
                .put("get_together", new JSONObject().put("match_id", 1).put("private", false)));
        ActMatch again = openMatch(main, 0);
        ListView rows = again.findViewById(R.id.list);
        TestHost.waitFor(() -> rows.getChildCount() == 3);
        int pos = 0;
        // Searches the rows for the host's meetup, since this test doesn't fix the row order.
        while (!texts(rows.getChildAt(pos)).toString().contains("Lou Host"))
            pos++;
        rows.performItemClick(rows.getChildAt(pos), pos, 0);
        Intent join = shadowOf(again).getNextStartedActivityForResult().intent;
        // The join prompt is launched by hand from the recorded intent, and its result is fed back
        // to the page below.
        ActPromptJoinGetTogether prompt = TestHost.launch(ActPromptJoinGetTogether.class, join);
        prompt.findViewById(R.id.join).performClick();
        TestHost.waitFor(() -> prompt.findViewById(R.id.busy).getVisibility() == View.GONE);
        prompt.onBackPressed();
        shadowOf(again).receiveResult(join, Activity.RESULT_OK, shadowOf(prompt).getResultIntent());
        TestHost.waitFor(() -> texts(rows).toString().contains("Lou Host + 1 more"));
    }

    @Test
    public void anonymousUserWithoutMeetupsSeesTheEmptyLabelAndALoginPrompt() throws Exception {
        fan("Anon Fan");
        ActMain main = mainOn("matches");
        // Set in memory after ActMain has opened but before the match page opens.
        MyApplication.instance.prefs.user.type = "AnonymousUser";
        // Row 3 is a match for which this new user has no meetups, so the empty label shows.
        ActMatch match = openMatch(main, 3);
        TestHost.waitFor(() -> match.findViewById(R.id.nomeetups).getVisibility() == View.VISIBLE);
        match.findViewById(R.id.invitefriends).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(texts(prompt.getWindow().getDecorView()).contains("Please log in to continue."));
        // Only the login prompt appears; no activity is started.
        assertEquals(null, shadowOf(match).getNextStartedActivity());
    }
}
