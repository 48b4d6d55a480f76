/*
 * Robolectric tests that drive the map tab of ActMain against a test backend started once for the
 * class. Each test first saves its own user and team with me(...). It then registers and places
 * other fans over HTTP with fan(...) and locate(...), and stores a camera with openMap(...) before
 * launching. It then pumps the main looper through settle(...) until the expected markers or
 * panels show up. All tests share one backend, so each puts its fans in its own area, and every
 * test starts by overwriting the saved user in MyApplication prefs.
 */
package com.cylara.android.matchmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.d;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The map tab (job 13), chat from the map (job 14) and adding a new venue (job 29), run through
 * ActMain and the backend stand-in. Each test keeps its fans in its own area.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTest {

    /**
     * Runs once before any test, because every helper below sends requests to ApiClient's base URL
     * and needs the backend to be listening.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestHost.startBackend();
    }

    /** Calls the backend stand-in as another device would; the body gets the status under "status". */
    private static JSONObject call(String method, String path, String auth, JSONObject body) throws Exception {
        // Uses the same ApiClient connection code and base URL as the app, so these requests reach
        // the backend the app under test talks to.
        HttpURLConnection conn = ApiClient.openConnection(ApiClient.getBaseUrl() + path);
        if (auth != null)
            conn.setRequestProperty("Authorization", auth);
        // A body is only written when one is given, so GET calls pass null; the request method is
        // set inside writeJsonRequest along with the body.
        if (body != null)
            ApiClient.writeJsonRequest(conn, body, method);
        // The status is read before the body so it can be merged into the returned JSON;
        // JSONObject.put returns the same object, which lets the result be returned in one
        // expression.
        int status = conn.getResponseCode();
        return ApiClient.readJsonResponse(conn).put("status", status);
    }

    private static String auth(JSONObject user) throws Exception {
        // Basic header from the user's id and authentication_token joined by a colon, e.g. id 7
        // encodes "7:" followed by the token; NO_WRAP keeps the encoded value on a single line.
        return "Basic " + Base64.encodeToString((user.getInt("id") + ":" + user.getString("authentication_token")).getBytes(), Base64.NO_WRAP);
    }

    /** Signs up another fan of the team (extra user fields in the pairs) and shares its location. */
    private static JSONObject fan(String name, int team, double lat, double lng, Object... fields) throws Exception {
        // System.nanoTime in the email makes each sign-up distinct, even though all tests register
        // against one shared backend.
        JSONObject attrs = new JSONObject().put("email", "f" + System.nanoTime() + "@example.com").put("password", "secret1")
                .put("display_name", name).put("primary_team_id", team);
        // Extra fields come as name/value pairs, so the count must be even; e.g.
        // ("map_chat_enabled", false) adds one attribute to the user.
        for (int i = 0; i < fields.length; i += 2)
            attrs.put((String) fields[i], fields[i + 1]);
        // Registration needs no Authorization header; the returned user carries the id and token
        // that auth() needs for later calls as this fan.
        JSONObject user = call("POST", "api/v1/registrations.json", null, new JSONObject().put("user", attrs)).getJSONObject("user");
        // The location is shared right after sign-up so the fan shows on the map at lat/lng from
        // the first refresh.
        locate(auth(user), lat, lng);
        return user;
    }

    /**
     * Sends the new coordinates as this user; the map only shows the change after its next
     * refresh, which is why tests wait with settle afterwards.
     */
    private static void locate(String auth, double lat, double lng) throws Exception {
        call("PUT", "api/v1/registrations/location.json", auth, new JSONObject().put("user",
                new JSONObject().put("latitude", lat).put("longitude", lng)));
    }

    /** The saved user of team 1 (a match in its lockout window), 0 (none) or another team. */
    private static User me(String name, int team) throws Exception {
        // TestHost.signUp makes this the app's saved user; in these tests team 1 has a match in
        // its lockout window, 5 one a few hours away, 2 one being played, and 0 means no team.
        User me = TestHost.signUp(name);
        me.primaryTeamId = team;
        // The team is changed in memory and then persisted, so an ActMain launched afterwards
        // reads it from prefs.
        MyApplication.instance.prefs.save(RuntimeEnvironment.getApplication());
        return me;
    }

    /** Starts the app at its map tab, with the camera a previous session left in DbProvider. */
    private static MapFragment openMap(double lat, double lng, float zoom) {
        // Writes mapLat, mapLong and mapZoom rows into DbProvider's config table before launch;
        // the values are strings, so zoom 15f is stored as "15.0".
        for (String[] row : new String[][] {{"mapLat", "" + lat}, {"mapLong", "" + lng}, {"mapZoom", "" + zoom}}) {
            ContentValues values = new ContentValues();
            values.put("tag", row[0]);
            values.put("value", row[1]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(DbProvider.configUri, values);
        }
        // The activity is launched only after the rows are written, because the fragment reads the
        // stored camera when it starts.
        ActMain main = TestHost.launch(ActMain.class, new Intent());
        return (MapFragment) main.getSupportFragmentManager().findFragmentByTag("map");
    }

    /** Runs the main looper (advancing its clock, for the map's delayed refreshes) until done. */
    private static void settle(Callable<Boolean> done) throws Exception {
        // Waits up to 20 seconds of wall-clock time. Each pass advances the main looper by 100 ms
        // so posted delayed refreshes fire, then sleeps 20 ms so replies from the backend can
        // arrive.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Returns the first marker with exactly this title, or null; a fan folded into a cluster
     * marker can't be found by name.
     */
    private static d marker(c map, String title) {
        for (d marker : map.getMarkers())
            if (title.equals(marker.getTitle()))
                return marker;
        return null;
    }

    /**
     * Counts markers whose two stored coordinates equal lat and lng under ==, so callers must pass
     * exactly the values the fan was placed with.
     */
    private static int count(c map, double lat, double lng) {
        int n = 0;
        for (d marker : map.getMarkers())
            if (marker.c().b == lat && marker.c().c == lng)
                n++;
        return n;
    }

    /** Taps the marker and returns the texts of the info window that opens. */
    private static List<String> window(c map, d marker) {
        // The list stays empty when no info window opens, which lets callers check both the
        // window's texts and its absence.
        List<String> texts = new ArrayList<>();
        map.clickMarker(marker);
        if (map.getInfoWindow() != null)
            TestHost.texts(map.getInfoWindow(), texts);
        return texts;
    }

    /**
     * Takes the next activity start recorded on the application, so each call consumes one; it
     * gives null when none is left.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Casts to TextView, so the id must name a text view present under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mapTabShowsFansAndBarsOfTheVisibleRegion() throws Exception {
        // Team 1, so the lockout panel with a countdown shows below.
        me("Map Fan", 1);
        // Ann and Bob share my team a few metres apart; Cy of team 2 stands on Ann's exact point,
        // which the count below depends on.
        fan("Ann", 1, 51.5085, -0.1300);
        fan("Bob", 1, 51.5086, -0.1301);
        JSONObject cy = fan("Cy", 2, 51.5085, -0.1300);
        fan("Dee", 3, 51.5120, -0.1180, "profile_picture_url", ApiClient.getBaseUrl() + "s3/assets/teams/3_x1.png");
        MapFragment frag = openMap(51.5105, -0.124, 15);
        c map = frag.a();
        // Bars and other-team fans come from separate requests, so the test waits for all four
        // markers together.
        settle(() -> marker(map, "The Crown and Anchor") != null && marker(map, "The Lamb and Flag") != null
                && marker(map, "Cy") != null && marker(map, "Dee") != null);

        // The camera restored from the rows openMap stored: latitude 51.5105 at zoom 15.
        assertEquals(51.5105, map.a().b.b, 1e-9);
        assertEquals(15, map.a().c, 0);
        // Ann and Bob (my team) share one cluster marker; Cy of another team keeps his own.
        assertNull(marker(map, "Ann"));
        assertEquals(2, count(map, 51.5085, -0.1300));
        // Bars of the box from venues.json and places.json, none from outside it.
        assertNull(marker(map, "The Old Bell"));
        // My-location stays off for this user; the upcoming-match test instead waits for it to
        // turn on.
        assertFalse(map.isMyLocationEnabled());

        d crown = marker(map, "The Crown and Anchor");
        // The bar's info window lists its name, a popularity text and the chevron that marks a
        // tappable window.
        assertEquals(Arrays.asList("The Crown and Anchor", "Very popular", "›"), window(map, crown));
        assertEquals(R.drawable.icon_bar_3, crown.getIconResource());
        // Tapping the info window starts ActVenue and passes the bar as the "place" extra.
        map.clickInfoWindow(crown);
        Intent venue = started();
        assertEquals(ActVenue.class.getName(), venue.getComponent().getClassName());
        assertEquals("The Crown and Anchor", ((Venue) venue.getParcelableExtra("place")).name);

        // The lockout panel: the countdown to the match of my team, collapsed until expanded.
        View root = frag.getView();
        // The countdown is hh:mm:ss, and 00 or 01 hours means the match is less than two hours
        // away.
        assertTrue(text(root, R.id.nextgametime), text(root, R.id.nextgametime).matches("0[01]:\\d\\d:\\d\\d"));
        assertEquals("Kingsbridge Athletic", text(root, R.id.team1name));
        assertEquals("Riverside Rovers", text(root, R.id.team2name));
        // The meetup button stays hidden until expand is clicked.
        assertEquals(View.GONE, root.findViewById(R.id.createmeetup).getVisibility());
        root.findViewById(R.id.expand).performClick();
        root.findViewById(R.id.createmeetup).performClick();
        Intent meetup = started();
        assertEquals(ActGetTogether.class.getName(), meetup.getComponent().getClassName());
        // The meetup screen receives the countdown's match, id 5.
        assertEquals(5, ((Match) meetup.getParcelableExtra("match")).id);
        shadowOf(frag.getActivity()).clickMenuItem(R.id.mapchat);
        assertEquals(ActChatsList.class.getName(), started().getComponent().getClassName());

        // Cy moves and the map pans out to zoom 14: no bars, Cy once at his new place, camera saved.
        locate(auth(cy), 51.5060, -0.1330);
        map.a.a(new CameraPosition(new LatLng(51.5095, -0.1250), 14));
        // Waits until the bars are gone and Cy shows once at his new point; Ann's old point then
        // holds only the cluster, so its count drops from 2 to 1.
        settle(() -> marker(map, "The Crown and Anchor") == null && count(map, 51.5060, -0.1330) == 1);
        assertEquals(1, count(map, 51.5085, -0.1300));
        // The new zoom is written back to DbProvider as a string, read here from column 1: float
        // 14 is saved as "14.0".
        Cursor saved = frag.getActivity().getContentResolver().query(DbProvider.configUri, null, "tag='mapZoom'", null, null);
        assertTrue(saved.moveToFirst());
        assertEquals("14.0", saved.getString(1));
        saved.close();

        // My location recentres the map on the newest fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location("gps");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // The fix is stamped with the current time so it is the newest one the location manager
        // has.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled("gps", true);
        shadowOf(locations).simulateLocation(fix);
        root.findViewById(R.id.mylocation).performClick();
        assertEquals(51.5, map.a().b.b, 1e-9);
        assertEquals(-0.12, map.a().b.c, 1e-9);
    }

    @Test
    public void panelFollowsTheSeasonOfMyTeams() throws Exception {
        // Eve is created once and shared by all three phases, since each of them opens the map at
        // her point.
        fan("Eve", 6, 40.4168, -3.7038);
        // No team: the off-season panel, and fans are shown.
        me("Free Fan", 0);
        MapFragment off = openMap(40.4168, -3.7038, 13);
        settle(() -> marker(off.a(), "Eve") != null);
        assertEquals(View.VISIBLE, off.getView().findViewById(R.id.endseasonpanel).getVisibility());
        assertEquals(View.GONE, off.getView().findViewById(R.id.lockoutpanel).getVisibility());

        // A match of my team in five hours: the open panel with its countdown, fans hidden.
        me("Later Fan", 5);
        MapFragment upcoming = openMap(40.4168, -3.7038, 13);
        View root = upcoming.getView();
        // Waits for the panel and for my-location to be enabled, which happens in this case but
        // not in the others.
        settle(() -> root.findViewById(R.id.lockoutpanel).getVisibility() == View.VISIBLE && upcoming.a().isMyLocationEnabled());
        assertTrue(text(root, R.id.nextgametime), text(root, R.id.nextgametime).matches("0[34]:\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.locationshiddentext).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.createmeetup).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.endseasonpanel).getVisibility());
        // Keeps pumping the looper for another 1.5 s so any delayed refresh could add markers;
        // none may appear while fans are hidden, Eve included.
        long until = System.currentTimeMillis() + 1500;
        settle(() -> System.currentTimeMillis() > until);
        assertEquals(0, upcoming.a().getMarkers().size());
        // Collapsing hides the meetup button again and brings back the expand control.
        root.findViewById(R.id.collapse).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.createmeetup).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.expand).getVisibility());

        // My team's match is being played: no panel, fans shown.
        me("Live Fan", 2);
        MapFragment live = openMap(40.4168, -3.7038, 13);
        // Waits for Eve and for the end-season panel to be gone together, then checks that neither
        // panel is shown.
        settle(() -> marker(live.a(), "Eve") != null
                && live.getView().findViewById(R.id.endseasonpanel).getVisibility() == View.GONE);
        assertEquals(View.GONE, live.getView().findViewById(R.id.lockoutpanel).getVisibility());
        assertEquals(View.GONE, live.getView().findViewById(R.id.endseasonpanel).getVisibility());
    }

    /** Taps a chat request's Send button and waits for the answer's toast. */
    private static String send() throws Exception {
        // Waits for the chat dialog and checks its first text is the "New chat" title before
        // tapping Send.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = TestHost.texts(dialog.getWindow().getDecorView());
        assertEquals("New chat", texts.get(0));
        // Toasts are cleared before the tap so an earlier toast can't satisfy the wait for the
        // answer.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Dialogs are reset so the next send() waits for its own dialog instead of finding this
        // one.
        ShadowDialog.reset();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void chatRequestFromTheMap() throws Exception {
        me("Chat Fan", 1);
        // Nia and Bea share my team and Cal is of team 2; all of them stand inside the region
        // shown at zoom 14.
        JSONObject nia = fan("Nia", 1, 53.4808, -2.2500);
        JSONObject bea = fan("Bea", 1, 53.4808, -2.2350);
        fan("Cal", 2, 53.4790, -2.2426);
        // Bea blocks the saved user before the map opens, so the later request to her is refused.
        call("POST", "api/v2/my/blocks.json", auth(bea), new JSONObject().put("block",
                new JSONObject().put("blockee_id", MyApplication.instance.prefs.user.id)));
        MapFragment frag = openMap(53.4808, -2.2426, 14);
        c map = frag.a();
        settle(() -> marker(map, "Nia") != null && marker(map, "Bea") != null && marker(map, "Cal") != null);

        d marker = marker(map, "Nia");
        assertEquals(Arrays.asList("Nia", "Tap to chat with Nia", "›"), window(map, marker));
        map.clickInfoWindow(marker);
        assertEquals("Chat request sent.", send());
        // Checked from Nia's side: exactly one chat, from my user id, still pending.
        JSONArray chats = call("GET", "api/v2/my/chats.json", auth(nia), null).getJSONArray("chats");
        assertEquals(1, chats.length());
        assertEquals(MyApplication.instance.prefs.user.id, chats.getJSONObject(0).getInt("user_id"));
        assertEquals("pending", chats.getJSONObject(0).getString("state"));

        // Bea has blocked me: the stand-in answers 422.
        marker = marker(map, "Bea");
        window(map, marker);
        map.clickInfoWindow(marker);
        assertEquals("Bea does not accept chats from you.", send());
        // My side still has only the one chat after Bea refuses.
        assertEquals(1, call("GET", "api/v2/my/chats.json", MyApplication.instance.prefs.getAuthHeader(), null).getJSONArray("chats").length());

        // Sent as the fan leaves the map: the answer that comes after shows nothing.
        marker = marker(map, "Cal");
        window(map, marker);
        map.clickInfoWindow(marker);
        // The wait and the tap are done here by hand, not through send(), so the fragment can be
        // left between the tap and the answer.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog hands the tap on through the main looper.
        shadowOf(Looper.getMainLooper()).runOneTask();
        TestHost.leaveBeforeTheAnswer(frag);
        // No toast may appear once the fragment has been left before the reply came in.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void existingChatsAndFansWithoutChat() throws Exception {
        User me = me("Known Fan", 1);
        // My own header from prefs, used to create and answer chats as me.
        String myAuth = MyApplication.instance.prefs.getAuthHeader();
        // Places me on the map so my own marker appears with "This is you".
        locate(myAuth, 53.8008, -1.5600);
        fan("Off", 1, 53.8008, -1.5500, "map_chat_enabled", false);
        // Each fan gets their own point, 0.01 apart in longitude or latitude, so each can be
        // tapped by name.
        JSONObject pat = fan("Pat", 1, 53.8008, -1.5400), dec = fan("Dec", 1, 53.8008, -1.5300);
        JSONObject quinn = fan("Quinn", 1, 53.8108, -1.5600), acc = fan("Acc", 1, 53.8108, -1.5500);
        // Pat: my request, left pending.
        call("POST", "api/v2/my/chats.json", myAuth, new JSONObject().put("chat", new JSONObject().put("participant_id", pat.getInt("id"))));
        int decChat = call("POST", "api/v2/my/chats.json", myAuth, new JSONObject().put("chat",
                new JSONObject().put("participant_id", dec.getInt("id")))).getJSONObject("chat").getInt("id");
        // Dec declines my request, answering with Dec's own auth.
        call("PUT", "api/v2/my/chats/" + decChat + ".json", auth(dec), new JSONObject().put("chat", new JSONObject().put("state", "declined")));
        // Quinn's request to me stays pending, while Acc's request is accepted by me just below.
        int quinnChat = call("POST", "api/v2/my/chats.json", auth(quinn), new JSONObject().put("chat",
                new JSONObject().put("participant_id", me.id))).getJSONObject("chat").getInt("id");
        int accChat = call("POST", "api/v2/my/chats.json", auth(acc), new JSONObject().put("chat",
                new JSONObject().put("participant_id", me.id))).getJSONObject("chat").getInt("id");
        call("PUT", "api/v2/my/chats/" + accChat + ".json", myAuth, new JSONObject().put("chat", new JSONObject().put("state", "accepted")));
        // Camera centred among the fans' points at zoom 13.
        MapFragment frag = openMap(53.8058, -1.5450, 13);
        c map = frag.a();
        settle(() -> marker(map, "Known Fan") != null && marker(map, "Acc") != null && marker(map, "Off") != null);

        // Me and a fan with map chat off: no chevron, and a tap starts nothing.
        for (String[] fan : new String[][] {{"Known Fan", "This is you"}, {"Off", "Map chat is off for this fan."}}) {
            d marker = marker(map, fan[0]);
            assertEquals(Arrays.asList(fan[0], fan[1]), window(map, marker));
            map.clickInfoWindow(marker);
            // The busy view staying hidden shows that the tap started no request.
            assertEquals(View.GONE, frag.getActivity().findViewById(R.id.busy).getVisibility());
        }
        // My pending request and their declined answer show toasts.
        for (String[] fan : new String[][] {{"Pat", "Your chat request is waiting for an answer."}, {"Dec", "Dec declined your chat request."}}) {
            // Reset for each fan, so each toast is read fresh.
            ShadowToast.reset();
            map.clickMarker(marker(map, fan[0]));
            map.clickInfoWindow(marker(map, fan[0]));
            TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(fan[1], ShadowToast.getTextOfLatestToast());
        }
        // Their pending request opens my chats at it; an accepted chat opens the chat itself.
        map.clickMarker(marker(map, "Quinn"));
        map.clickInfoWindow(marker(map, "Quinn"));
        // peek waits without consuming the start; started() then takes it.
        TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent list = started();
        assertEquals(ActChatsList.class.getName(), list.getComponent().getClassName());
        // startchatid opens the chats list at Quinn's chat.
        assertEquals(quinnChat, list.getIntExtra("startchatid", 0));
        map.clickMarker(marker(map, "Acc"));
        map.clickInfoWindow(marker(map, "Acc"));
        TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chat = started();
        assertEquals(ActP2PChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(accChat, ((ChatConversation) chat.getParcelableExtra("conversation")).id);
        // No chat dialog opened in this test: every fan here already has a chat, is me, or has map
        // chat off.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void newVenueIsPlacedOnTheMapAndHandedToTheMeetup() throws Exception {
        me("Venue Fan", 1);
        MapFragment frag = openMap(51.5105, -0.124, 12);
        View root = frag.getView();
        // Waits for the lockout panel of team 1, since the meetup button lives inside it.
        settle(() -> root.findViewById(R.id.lockoutpanel).getVisibility() == View.VISIBLE);
        root.findViewById(R.id.expand).performClick();
        root.findViewById(R.id.createmeetup).performClick();
        ActGetTogether meetup = (ActGetTogether) TestHost.next();
        PickVenueFragment pick = (PickVenueFragment) meetup.getSupportFragmentManager().findFragmentByTag("pickplace");
        ListView options = (ListView) pick.getView().findViewById(R.id.list);
        ((EditText) options.findViewById(R.id.edittext)).setText("Pitch Inn");
        // Typing the name refreshes the options; the test waits until the last option has id -2.
        TestHost.waitFor(() -> meetup.venueOptions != null && meetup.venueOptions.get(meetup.venueOptions.size() - 1).id == -2);
        // The click position equals venueOptions.size(), one more than the index of that last
        // option.
        options.performItemClick(null, meetup.venueOptions.size(), 0);
        // The request intent is kept so the new screen's result can be delivered back to it later.
        Intent request = shadowOf(meetup).peekNextStartedActivityForResult().intent;
        ActNewVenue screen = (ActNewVenue) TestHost.next();
        assertEquals("Pitch Inn", text(screen.getWindow().getDecorView(), R.id.placename));
        c map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).a();
        assertTrue(map.isMyLocationEnabled());

        // The first tap shows the instructions, later taps place and move one marker.
        map.clickMap(new LatLng(51.52, -0.11));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.instructions).getVisibility());
        assertEquals(0, map.getMarkers().size());
        // A repeat tap places the pin and the next one moves it, so there is still one marker.
        map.clickMap(new LatLng(51.52, -0.11));
        map.clickMap(new LatLng(51.521, -0.111));
        assertEquals(1, map.getMarkers().size());
        d pin = map.getInfoWindowMarker();
        assertEquals("Tap to confirm this location", pin.getTitle());
        // Confirming through the pin's info window hides the instructions.
        map.clickInfoWindow(pin);
        assertEquals(View.GONE, screen.findViewById(R.id.instructions).getVisibility());
        ((EditText) screen.findViewById(R.id.addressline1)).setText("1 Pitch Road");
        ((EditText) screen.findViewById(R.id.zip)).setText("WC2");

        // Without a type the details are missing and nothing is sent.
        shadowOf(screen).clickMenuItem(R.id.submit);
        List<String> texts = TestHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("Missing details", texts.get(0));
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.venuetype).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first type and confirms it; the submit below waits for the dialog to close
        // first.
        types.getListView().performItemClick(null, 0, 0);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> !types.isShowing());
        shadowOf(screen).clickMenuItem(R.id.submit);
        TestHost.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Delivers the new screen's result to the meetup activity through the saved request.
        shadowOf(meetup).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        TestHost.waitFor(() -> meetup.getTogether != null);
        texts.clear();
        TestHost.texts(pick.getView(), texts);
        // The pick fragment's first two texts are the venue name and the address line joined with
        // the zip code.
        assertEquals(Arrays.asList("Pitch Inn", "1 Pitch Road, WC2"), texts.subList(0, 2));
        // The stored venue has the second tapped point, 51.521/-0.111, not the first tap.
        JSONObject held = call("GET", "api/v1/my/get_togethers.json", MyApplication.instance.prefs.getAuthHeader(), null)
                .getJSONArray("venues").getJSONObject(0);
        assertEquals("Pitch Inn", held.getString("name"));
        assertEquals(51.521, held.getDouble("lat"), 1e-9);
        assertEquals(-0.111, held.getDouble("lng"), 1e-9);
        assertNotNull(held.getString("place_id"));
    }
}
