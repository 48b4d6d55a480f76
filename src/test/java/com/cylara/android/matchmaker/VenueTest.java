/*
 * Robolectric tests of the venue page (ActVenue) and its check-in feed (ActCheckins), run against
 * the local backend that TestHost starts once for the whole class. Each test makes its own bar and
 * user through TestHost.call and TestHost.signUp. It then drives the screens by clicks and typed
 * text, waits on their busy, loading or animation state, and reads the backend's check-in list for
 * that bar to see what was really posted. The helpers answer, posted and closed each block until a
 * dialog, a finished post or a closed panel appears, so a test's calls follow the order in which
 * the app shows things.
 */
package com.cylara.android.matchmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 27-28: the venue page with its check-in panel, and a venue's check-in feed. */
@RunWith(RobolectricTestRunner.class)
public class VenueTest {
    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before all tests, so every test shares this one backend and its data; that
        // shared data is why each test makes a fresh bar and user.
        TestHost.startBackend();
    }


    /** A new bar on the stand-in, away from every other one, so that nobody else checks in there. */
    private static JSONObject newBar() throws Exception {
        // The latitude is random between 20 and 40 degrees, at longitude 30. One degree of
        // latitude is about 111 km, so two bars almost never fall within the backend's 100 m
        // check-in suggestion radius of each other. The backend drops any place_id sent here and
        // answers with the saved venue under "venue".
        return TestHost.call(null, "POST", "api/v1/venues.json", new JSONObject().put("name", "Bar " + System.nanoTime())
                .put("address", "1 Test Row").put("lat", 20.0 + 20 * Math.random()).put("lng", 30.0)
                .put("types", new JSONArray().put("bar")).put("venue_type", "GOOOGLE_CUSTOM")).getJSONObject("venue");
    }

    private static JSONArray checkins(JSONObject bar) throws Exception {
        // The backend lists this feed newest first by created_at, so index 0 is the latest
        // check-in; an unknown venue id gives 404 instead.
        return TestHost.call(null, "GET", "api/v1/venues/" + bar.getInt("id") + "/checkins.json", null).getJSONArray("checkins");
    }

    private static ActMain main() {
        return TestHost.launch(ActMain.class, new Intent(RuntimeEnvironment.getApplication(), ActMain.class));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks a button of the dialog that shows the message, once it shows. */
    private static void answer(String message, int button) throws Exception {
        // Matches the exact message text, so a dialog that is showing but says something else
        // keeps the wait going.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The condition is true from the start, so after the click this adds only what
        // TestHost.waitFor does before its first check.
        TestHost.waitFor(() -> true);
    }

    private static void posted(Activity activity) throws Exception {
        // A post counts as done once the busy indicator is GONE. That says nothing about success,
        // which each test checks by toast, dialog or the backend's data.
        TestHost.waitFor(() -> activity.findViewById(R.id.busy).getVisibility() == View.GONE);
    }

    /** Waits until the panel has slid up and gone. */
    private static void closed(Activity activity) throws Exception {
        TestHost.waitFor(() -> {
            // Moves the main looper's clock on by 100 ms on every poll, so delayed work such as
            // the slide-away can run before the visibility is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.findViewById(R.id.checkinblock).getVisibility() == View.GONE;
        });
    }

    /** Job 27 from a check-in suggestion: the panel is open, the post reaches the stand-in, the thanks and the new rating show. */
    @Test
    public void checkInFromSuggestion() throws Exception {
        JSONObject bar = newBar();
        User other = TestHost.signUp("Early Fan");
        // Another user checks in first, so the bar already has one check-in before this user's;
        // after the second, the page is expected to show the Popular2 rating.
        TestHost.call(other, "POST", "api/v1/my/checkins.json", new JSONObject().put("checkin", new JSONObject()
                .put("venue_id", bar.getInt("id")).put("user_id", other.id)));
        User me = TestHost.signUp("Venue Fan");
        // With request_checkin "true", the backend looks for the nearest venue within 100 m of the
        // new position. Standing on the bar itself (0 m), it adds a CheckinSuggest alert reading
        // "You seem to be near <name>.", which is the row tapped below.
        TestHost.call(me, "PUT", "api/v1/registrations/location.json", new JSONObject().put("user", new JSONObject()
                .put("latitude", bar.getDouble("lat")).put("longitude", bar.getDouble("lng"))).put("request_checkin", "true"));

        ActMain main = main();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("alerts");
        // The list is read only once the fragment has its notifications, so row 0 exists when it
        // is clicked.
        TestHost.waitFor(() -> ((AlertsFragment) main.getSupportFragmentManager().findFragmentByTag("alerts")).notifications != null);
        ListView alerts = ((AlertsFragment) main.getSupportFragmentManager().findFragmentByTag("alerts")).getView().findViewById(R.id.list);
        alerts.performItemClick(alerts.getAdapter().getView(0, null, alerts), 0, 0);
        // Two dialogs come in turn: first the alert's own text, then the question whether the user
        // is at the bar. Both are accepted.
        answer("You seem to be near " + bar.getString("name") + ".", DialogInterface.BUTTON_POSITIVE);
        answer("Are you at " + bar.getString("name") + "?", DialogInterface.BUTTON_POSITIVE);

        Activity venue = TestHost.next();
        assertTrue(String.valueOf(venue), venue instanceof ActVenue);
        assertEquals(bar.getString("name"), text(venue, R.id.name));
        assertEquals("1 Test Row", text(venue, R.id.address));
        assertEquals(View.VISIBLE, venue.findViewById(R.id.checkinblock).getVisibility());
        // Before the post, the rating block is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, venue.findViewById(R.id.popularblock).getVisibility());

        ((EditText) venue.findViewById(R.id.edittext)).setText("Great screens");
        tap(venue, R.id.post);
        posted(venue);
        assertEquals("Thanks for checking in!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, venue.findViewById(R.id.popularblock).getVisibility());
        assertEquals(venue.getString(R.string.Popular2), text(venue, R.id.popular));
        // The author and the comment are checked on the backend's side, not just in the UI.
        JSONObject sent = checkins(bar).getJSONObject(0);
        assertEquals(me.id, sent.getInt("user_id"));
        assertEquals("Great screens", sent.getString("comment"));
    }

    /** Job 27 from the map: "have your say", an empty post sends a plain check-in, cancel closes, create opens the matches. */
    @Test
    public void venuePageSkipCancelAndCreate() throws Exception {
        JSONObject bar = newBar();
        TestHost.signUp("Map Fan");
        ActMain main = main();
        // Passing false as the third argument opens the page with the check-in panel closed;
        // unknownVenueShowsError passes true and finds the panel open.
        ActVenue.start(main, Venue.fromJson(bar), false);
        ActVenue venue = (ActVenue) TestHost.next();
        assertEquals(View.GONE, venue.findViewById(R.id.checkinblock).getVisibility());

        tap(venue, R.id.haveyoursay);
        assertEquals(View.VISIBLE, venue.findViewById(R.id.checkinblock).getVisibility());
        // Posting with an empty text box still sends a check-in, stored with a null comment. It
        // then closes the panel without the thanks toast.
        tap(venue, R.id.post);
        posted(venue);
        closed(venue);
        JSONObject sent = checkins(bar).getJSONObject(0);
        assertTrue(sent.isNull("comment"));
        assertFalse("Thanks for checking in!".equals(ShadowToast.getTextOfLatestToast()));

        tap(venue, R.id.haveyoursay);
        // Cancel from the menu closes the panel without posting, so the bar still has just the one
        // check-in.
        shadowOf(venue).clickMenuItem(R.id.cancel);
        closed(venue);
        assertEquals(1, checkins(bar).length());

        tap(venue, R.id.create);
        // getNextStartedActivity takes this intent off the queue, so the null expected at the end
        // means the second tap started nothing new.
        Intent next = shadowOf(venue).getNextStartedActivity();
        assertEquals(ActMatches.class.getName(), next.getComponent().getClassName());
        assertEquals(bar.getInt("id"), ((Venue) next.getParcelableExtra("venue")).id);

        // An anonymous user is asked to log in instead.
        User anon = User.fromJson(TestHost.call(null, "POST", "api/v1/registrations.json", new JSONObject().put("user",
                new JSONObject().put("type", "AnonymousUser").put("uuid", "venue-" + System.nanoTime()))).getJSONObject("user"));
        // Swaps the signed-in user in the app's prefs directly, with no login screen, so the next
        // tap sees an anonymous user.
        MyApplication.instance.prefs.user = anon;
        tap(venue, R.id.create);
        answer(venue.getString(R.string.PleaseLoginWithFacebookToContinue), DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, shadowOf(venue).getNextStartedActivity());
    }

    /** The texts of the feed's rows, as its adapter draws them. */
    private static List<String> rows(ActCheckins feed) {
        ListView list = feed.findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        // Each row view is drawn afresh from the adapter, and all its texts go into one flat list,
        // so a row with a name and a comment gives two entries.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            TestHost.texts(list.getAdapter().getView(i, null, list), texts);
        return texts;
    }

    /** Job 28: "see what is said" lists the stand-in's check-ins, or "nothing said", and reloads after a post. */
    @Test
    public void feedListsAndReloadsAfterPost() throws Exception {
        JSONObject bar = newBar();
        TestHost.signUp("Feed Fan");
        ActVenue.start(main(), Venue.fromJson(bar), false);
        Activity venue = TestHost.next();
        tap(venue, R.id.seewhat);
        ActCheckins feed = (ActCheckins) TestHost.next();
        // The title and the empty state are read only after the first load ends.
        TestHost.waitFor(() -> !feed.loading);
        assertEquals(bar.getString("name"), text(feed, R.id.name));
        assertEquals(View.VISIBLE, feed.findViewById(R.id.nothingsaid).getVisibility());
        assertEquals(0, rows(feed).size());

        tap(feed, R.id.haveyoursay);
        ((EditText) feed.findViewById(R.id.edittext)).setText("Sound is up");
        tap(feed, R.id.post);
        // The post makes the feed load again; waiting for exactly one check-in shows that the
        // reload has picked up the new one.
        TestHost.waitFor(() -> !feed.loading && feed.checkins != null && feed.checkins.size() == 1);
        assertEquals(Arrays.asList("Feed Fan", "Sound is up"), rows(feed));
        assertEquals(View.GONE, feed.findViewById(R.id.nothingsaid).getVisibility());
        assertEquals("Sound is up", checkins(bar).getJSONObject(0).getString("comment"));
    }

    /** A place the stand-in does not know yet: the check-in sends it along, and the page takes on the saved venue. */
    @Test
    public void checkInAtNewPlaceAdoptsSavedVenue() throws Exception {
        TestHost.signUp("Place Fan");
        Venue place = new Venue();
        // This Venue has a place id but no id, so the check-in must carry it as venue_attributes.
        // The backend then saves it as a new venue; a venue_id of 0 would give 404 instead.
        place.placeId = "place-new-" + System.nanoTime();
        place.name = "Corner Pub";
        place.address = "9 New Street";
        ActVenue.start(main(), place, false);
        ActVenue venue = (ActVenue) TestHost.next();
        tap(venue, R.id.haveyoursay);
        // Skip posts a plain check-in, like an empty post.
        tap(venue, R.id.skip);
        posted(venue);
        tap(venue, R.id.seewhat);
        ActCheckins feed = (ActCheckins) TestHost.next();
        TestHost.waitFor(() -> feed.checkins != null);
        assertEquals(1, feed.checkins.size());
        // The feed's check-in carries the id the backend gave the new venue, and fetching that
        // venue shows the place id and name were kept.
        JSONObject saved = TestHost.call(null, "GET", "api/v1/venues/" + feed.checkins.get(0).venueId + ".json", null).getJSONObject("venue");
        assertEquals(place.placeId, saved.getString("place_id"));
        assertEquals("Corner Pub", saved.getString("name"));
    }

    /** A venue the stand-in has not got: the post shows the error and keeps the panel open, and the feed shows nothing. */
    @Test
    public void unknownVenueShowsError() throws Exception {
        TestHost.signUp("Lost Fan");
        // Id 999999 is not in the backend, so the check-in post fails with 404 and the body
        // {"errors":{"venue":"not found"}}. The dialog text is that field and message joined.
        Venue gone = Venue.fromJson(new JSONObject().put("id", 999999).put("rating", 1).put("place_id", "gone").put("name", "Gone Bar"));
        ActVenue.start(main(), gone, true);
        ActVenue venue = (ActVenue) TestHost.next();
        tap(venue, R.id.post);
        answer("venue not found", DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, venue.findViewById(R.id.checkinblock).getVisibility());
        assertFalse("Thanks for checking in!".equals(ShadowToast.getTextOfLatestToast()));

        tap(venue, R.id.seewhat);
        ActCheckins feed = (ActCheckins) TestHost.next();
        // The feed's own load hits the same 404 and shows the same dialog, after which the empty
        // state stays visible.
        answer("venue not found", DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.nothingsaid).getVisibility());

        // A feed whose answer breaks off after its 200 shows the error too.
        try (AutoCloseable broken = TestHost.brokenAnswers()) {
            // While this block is open, the backend's answers break off after their 200 status,
            // and the app reports NoConnection instead of a server error.
            tap(venue, R.id.seewhat);
            TestHost.next();
            answer(venue.getString(R.string.NoConnection), DialogInterface.BUTTON_POSITIVE);
        }
    }
}
