/*
 * Robolectric tests of the meetups screens, run against the local backend: each test makes users
 * and meetups through direct HTTP calls, opens ActMain on the gettogethers tab, taps through
 * lists, menus, dialogs and started activities, then checks both the views and what the backend
 * stored. The static helpers carry the shared steps: auth and meetup make backend data,
 * meetupsTab, rowOf and row reach a list row, venueList and search drive the venue picker, and
 * openAttending and change reach the meetup screen and its edit dialog. Since auth and
 * MatchesTest.fan each make the new user the app's saved user, hosts sign up before the fan who
 * runs the app.
 */
package com.cylara.android.matchmaker;

import static com.cylara.android.matchmaker.MatchesTest.call;
import static com.cylara.android.matchmaker.TestHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 20 to 23, 25 and 26: the meetups tab, and creating, changing, deleting and joining a meetup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MeetupsTest {

    /**
     * Runs once for the class; startBackend returns at once if a backend is already up, so the
     * tests here share one backend.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestHost.startBackend();
    }

    /** Signs a user up and returns its Authorization header. */
    static String auth(String name) throws Exception {
        // signUp also saves the new user as the app's user, so the header read next is that
        // user's; a later MatchesTest.fan replaces it, which is why the tests make hosts first.
        TestHost.signUp(name);
        return MyApplication.instance.prefs.getAuthHeader();
    }

    /** Creates a meetup for the match on the backend as the user of auth; returns its id. */
    static int meetup(String auth, int matchId, JSONObject attrs) throws Exception {
        // JSONObject.put returns the same object, so match_id is added into the caller's attrs,
        // which go nested under get_together; the id is read back from the created meetup in the
        // answer.
        return call(auth, "POST", "api/v1/my/get_togethers.json", new JSONObject().put("get_together",
                attrs.put("match_id", matchId))).getJSONObject("get_together").getInt("id");
    }

    /** The meetups sub-tab's list once the lists are loaded. */
    static ListView meetupsTab(ActMain main, String tab) throws Exception {
        GetTogethersFragment frag = (GetTogethersFragment) main.getSupportFragmentManager().findFragmentByTag("gettogethers");
        // Waits for the first load to end, so the sub-tab lists have their data before a tab is
        // chosen.
        TestHost.waitFor(() -> !frag.loading && frag.attendingList != null);
        ((FragmentTabHost) frag.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        // Switching the tab adds its child fragment only once the looper runs, so the lookup below
        // waits for it.
        TestHost.waitFor(() -> frag.getChildFragmentManager().findFragmentByTag(tab) != null);
        // The list is looked up afresh on each call rather than kept between calls.
        ListView list = frag.getChildFragmentManager().findFragmentByTag(tab).getView().findViewById(R.id.list);
        // Either the list is empty or at least one row view is laid out, so callers can read
        // getChildAt(0) straight away.
        TestHost.waitFor(() -> list.getCount() == 0 || list.getChildCount() > 0);
        return list;
    }

    /** The position of the meetup in the list, or -1. */
    static int rowOf(ListView list, int id) {
        // A linear scan over the adapter's items by meetup id; -1 tells a caller the meetup is not
        // in the list yet, which the pull check below relies on.
        for (int i = 0; i < list.getCount(); i++)
            if (((GetTogether) list.getAdapter().getItem(i)).id == id)
                return i;
        return -1;
    }

    /** The row view at the position, scrolled into view. */
    static View row(ListView list, int pos) throws Exception {
        // setSelection only asks for a scroll; the layout happens as the looper runs, hence the
        // wait for pos to fall inside the visible range (a pos of -1 never does, so that wait
        // times out).
        list.setSelection(pos);
        TestHost.waitFor(() -> pos >= list.getFirstVisiblePosition() && pos <= list.getLastVisiblePosition());
        // Child views are numbered from the first visible row: with pos 7 and first visible
        // position 5, the row is child 2.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    @Test
    public void meetupsTabListsAttendingInvitedAndOtherMeetups() throws Exception {
        // The host signs up first; MatchesTest.fan then makes Kim the app's user, the one who
        // browses the tab.
        String host = auth("Ann Host");
        User me = MatchesTest.fan("Kim Fan");
        // A public meetup, looked up later under "other" by its id.
        int open = meetup(host, 7, new JSONObject().put("private", false).put("venue_id", 1));
        // Invites Kim without attending, which puts this meetup under "invited" rather than
        // "attending".
        meetup(host, 8, new JSONObject().put("attendances_attributes", new JSONArray()
                .put(new JSONObject().put("user_id", me.id).put("attending", false))));
        // Made through Kim's saved header, so Kim attends it: the one row expected under
        // "attending".
        meetup(MyApplication.instance.prefs.getAuthHeader(), 9, new JSONObject());
        ActMain main = MatchesTest.mainOn("gettogethers");

        ListView attending = meetupsTab(main, "attending");
        assertEquals(1, attending.getCount());
        assertTrue(texts(attending.getChildAt(0)).containsAll(Arrays.asList("Kingsbridge Athletic", "Eastvale Town")));
        ListView invited = meetupsTab(main, "invited");
        assertEquals(1, invited.getCount());
        assertTrue(texts(invited.getChildAt(0)).containsAll(Arrays.asList("Harbour City", "Westmoor Wanderers")));
        ListView other = meetupsTab(main, "other");
        // The row is found by id, not by position, because public meetups that other tests made on
        // the same backend also show here.
        assertTrue(texts(row(other, rowOf(other, open))).containsAll(Arrays.asList("Riverside Rovers", "Northgate United", "at The Crown and Anchor")));

        // Another public meetup appears after a pull; tapping one not joined opens the join prompt.
        int later = meetup(host, 10, new JSONObject().put("private", false));
        // Not in the list yet: it holds what was loaded before this meetup was made.
        assertEquals(-1, rowOf(other, later));
        // The pull is given the list's grandparent view; the refreshed list is then fetched again
        // through meetupsTab.
        MatchesTest.pull((View) other.getParent().getParent());
        ListView others = meetupsTab(main, "other");
        int pos = rowOf(others, later);
        // performItemClick needs the row view, so the row is scrolled into view first.
        others.performItemClick(row(others, pos), pos, 0);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActPromptJoinGetTogether.class.getName(), opened.getComponent().getClassName());
        // The prompt gets the meetup's match, here id 10, the match it was created for.
        assertEquals(10, ((Match) opened.getParcelableExtra("match")).id);
        ListView invitedAgain = meetupsTab(main, "invited");
        // An invited meetup opens the meetup screen directly, without the join prompt.
        invitedAgain.performItemClick(invitedAgain.getChildAt(0), 0, 0);
        assertEquals(ActGetTogether.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The pickplace tab's venue list once it has rows beyond the search header. */
    static ListView venueList(ActGetTogether gt) throws Exception {
        // The pickplace fragment appears only after the screen has loaded, so it is awaited before
        // its view is read.
        TestHost.waitFor(() -> gt.getSupportFragmentManager().findFragmentByTag("pickplace") != null);
        ListView list = gt.getSupportFragmentManager().findFragmentByTag("pickplace").getView().findViewById(R.id.list);
        // Row 0 is the search header, so more than one item and more than one laid-out row means
        // venue rows are in.
        TestHost.waitFor(() -> list.getCount() > 1 && list.getChildCount() > 1);
        return list;
    }

    /**
     * Reads the meetup back through the header saved at call time, so it acts as whichever user
     * fan or signUp made last; the answer holds get_together, venues and attendances, as the tests
     * read them.
     */
    static JSONObject stored(int id) throws Exception {
        return call(MyApplication.instance.prefs.getAuthHeader(), "GET", "api/v1/my/get_togethers/" + id + ".json", null);
    }

    @Test
    public void addMenuPicksAMatchThenAVenueAndSavesTheSwitches() throws Exception {
        // Ola becomes the app's user; this meetup is made through the app's own screens, not a
        // direct call.
        MatchesTest.fan("Ola Fan");
        ActMain main = MatchesTest.mainOn("gettogethers");
        // The add item starts the match picker, which TestHost.next then launches as the next
        // started activity.
        shadowOf(main).clickMenuItem(R.id.add);
        ActMatches picker = (ActMatches) TestHost.next();
        ListView matches = picker.findViewById(R.id.list);
        TestHost.waitFor(() -> matches.getChildCount() > 1);
        // Row 1 is tapped; its match is expected back below as match_id 2.
        matches.performItemClick(matches.getChildAt(1), 1, 0);
        ActGetTogether gt = (ActGetTogether) TestHost.next();
        SwitchCompat isPrivate = gt.findViewById(R.id.private_), notify = gt.findViewById(R.id.notifications);
        // Before a meetup exists only the privacy switch shows; once it is saved the two switches
        // swap.
        assertEquals(View.VISIBLE, isPrivate.getVisibility());
        assertEquals(View.GONE, notify.getVisibility());
        // One tap on the switch is what leads to private being stored as false below.
        isPrivate.performClick();

        ListView venues = venueList(gt);
        // The first text of the row is its venue name, compared with the stored venue after the
        // tap.
        String name = texts(venues.getChildAt(1)).get(0);
        venues.performItemClick(venues.getChildAt(1), 1, 0);
        // Picking a venue is what creates the meetup; getTogether is set once the backend answers.
        TestHost.waitFor(() -> gt.getTogether != null);
        JSONObject saved = stored(gt.getTogether.id);
        assertEquals(2, saved.getJSONObject("get_together").getInt("match_id"));
        assertEquals(false, saved.getJSONObject("get_together").getBoolean("private"));
        assertEquals(name, saved.getJSONArray("venues").getJSONObject(0).getString("name"));
        assertEquals(View.VISIBLE, notify.getVisibility());
        assertEquals(View.GONE, isPrivate.getVisibility());

        // Turning notifications off is sent for the creator's attendance, which is the first one
        // stored.
        notify.performClick();
        TestHost.waitFor(() -> !gt.myAttendance.notificationEnabled);
        assertEquals(false, stored(gt.getTogether.id).getJSONArray("attendances").getJSONObject(0).getBoolean("notification_enabled"));
        // Leaving sets the result that marks the meetup as both changed and created.
        gt.onBackPressed();
        Intent result = shadowOf(gt).getResultIntent();
        assertTrue(ApiClient.isGetTogetherChanged(result) && ApiClient.isGetTogetherCreated(result));
    }

    /** Opens the user's only attending meetup from the meetups tab, as a tap does. */
    static ActGetTogether openAttending(ActMain main) throws Exception {
        // Taps row 0, so the app's user must attend exactly one meetup.
        ListView list = meetupsTab(main, "attending");
        list.performItemClick(list.getChildAt(0), 0, 0);
        ActGetTogether gt = (ActGetTogether) TestHost.next();
        // venueOptions is set once the screen's venue data has arrived, before the picker is used.
        TestHost.waitFor(() -> gt.venueOptions != null);
        return gt;
    }

    /**
     * Types the text into the venue search box and returns the list once the rows for that text
     * are in (its last row, the new venue, names the text).
     */
    static ListView search(ActGetTogether gt, String text, int rows) throws Exception {
        // Row 0 of the venue list is the search header that holds the text box.
        ListView list = venueList(gt);
        ((EditText) list.getChildAt(0).findViewById(R.id.edittext)).setText(text);
        // The list holds rows venue rows plus the header, and its last row quotes the text, which
        // shows the answer is for this text and not an earlier one; with rows 3 that is 4 items:
        // header, known venue, private place, new venue.
        TestHost.waitFor(() -> list.getCount() == rows + 1 && list.getChildCount() == rows + 1
                && texts(list.getChildAt(rows)).toString().contains("\"" + text + "\""));
        return list;
    }

    @Test
    public void venueSearchOffersKnownPrivateAndNewPublicVenues() throws Exception {
        // Ivy becomes the app's user; the coordinates are set on the returned user object.
        User me = MatchesTest.fan("Ivy Fan");
        me.latitude = 51.51;
        me.longitude = -0.125;
        // Ivy's own meetup for match 7, so openAttending finds it as her only attending row.
        int id = meetup(MyApplication.instance.prefs.getAuthHeader(), 7, new JSONObject());
        ActGetTogether gt = openAttending(MatchesTest.mainOn("gettogethers"));
        // Six venue rows plus the search header, before any query.
        assertEquals(6 + 1, venueList(gt).getCount());
        // Blank text is no query: the list stays as it is, without the private and new rows.
        ((EditText) venueList(gt).getChildAt(0).findViewById(R.id.edittext)).setText("   ");
        // Runs the looper once, so a query started by the text, if any, would already have changed
        // the list.
        TestHost.waitFor(() -> true);
        assertEquals(6 + 1, venueList(gt).getCount());

        // Three rows for "Lamb": a known venue, the private-place row and the new-venue row.
        ListView list = search(gt, "Lamb", 3);
        assertEquals(Arrays.asList("The Lamb and Flag", "Use \"Lamb\" as a private place", "Add \"Lamb\" as a new venue"),
                Arrays.asList(texts(list.getChildAt(1)).get(0), texts(list.getChildAt(2)).get(0), texts(list.getChildAt(3)).get(0)));
        // The private-place row asks first with a privacy notice; its positive button saves the
        // typed text as the venue.
        list.performItemClick(list.getChildAt(2), 2, 0);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(notice.getWindow().getDecorView()).contains("Privacy notice"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A venue id above zero means the backend has stored the venue.
        TestHost.waitFor(() -> gt.venue != null && gt.venue.id > 0);
        assertEquals("Lamb", stored(id).getJSONArray("venues").getJSONObject(0).getString("name"));
        View card = gt.getSupportFragmentManager().findFragmentByTag("pickplace").getView();
        assertEquals("Lamb", ((TextView) card.findViewById(R.id.name)).getText().toString());
        // Once a venue is set, the card shows it and hides the picker list.
        assertEquals(View.GONE, card.findViewById(R.id.list).getVisibility());
        card.findViewById(R.id.name).performClick();
        // Tapping the name starts an implicit geo intent, read from the activity's record because
        // it names no class for TestHost.next.
        assertEquals("geo", shadowOf(gt).getNextStartedActivity().getData().getScheme());
        card.findViewById(R.id.seewhat).performClick();
        // See-what passes the venue on as the place extra.
        assertEquals("Lamb", ((Venue) shadowOf(gt).getNextStartedActivity().getParcelableExtra("place")).name);

        // Job 25: "change" clears the venue and brings the picker back; a new public venue follows.
        change(gt);
        // After change the picker list shows again, ready for a new search.
        assertEquals(View.VISIBLE, card.findViewById(R.id.list).getVisibility());
        list = search(gt, "Goal", 3);
        // The new-venue row starts a screen for result with the typed text only, not a full name.
        list.performItemClick(list.getChildAt(3), 3, 0);
        Intent newVenue = shadowOf(gt).getNextStartedActivityForResult().intent;
        assertEquals("Goal", newVenue.getStringExtra("venueName"));
        // The venue that the new-venue screen would make is made on the backend directly and
        // handed back as that screen's result.
        Venue made = Venue.fromJson(call(null, "POST", "api/v1/venues.json", new JSONObject().put("name", "Goal Corner")
                .put("lat", 51.5).put("lng", -0.12)).getJSONObject("venue"));
        shadowOf(gt).receiveResult(newVenue, Activity.RESULT_OK, new Intent().putExtra("venue", made));
        // Saving the returned venue onto the meetup is awaited through the meetup's venueId.
        TestHost.waitFor(() -> gt.getTogether.venueId == made.id);
        assertEquals(made.id, stored(id).getJSONObject("get_together").getInt("venue_id"));

        // A place from the places search is saved with its place_id; a popular venue after it
        // shows its popularity block again.
        change(gt);
        list = search(gt, "Salisbury", 3);
        // Row 1 for "Salisbury" is a place from the places search; once it is stored the meetup's
        // venue id moves off the Goal venue.
        list.performItemClick(list.getChildAt(1), 1, 0);
        TestHost.waitFor(() -> gt.getTogether.venueId != made.id);
        assertEquals("The Salisbury", stored(id).getJSONArray("venues").getJSONObject(0).getString("name"));
        // INVISIBLE rather than GONE, so the block keeps its space on the card.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.popularblock).getVisibility());
        change(gt);
        list = search(gt, "Crown", 3);
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Row 1 for "Crown" is the known venue with id 1, the one the first test's public meetup
        // used.
        TestHost.waitFor(() -> gt.getTogether.venueId == 1);
        assertEquals(View.VISIBLE, card.findViewById(R.id.popularblock).getVisibility());
    }

    /** "Change" in the edit dialog: clears the venue and brings the picker back. */
    static void change(ActGetTogether gt) throws Exception {
        // The edit menu opens a dialog; one idle lets it show before its change button is looked
        // up.
        shadowOf(gt).clickMenuItem(R.id.edit);
        TestHost.waitFor(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.change).performClick();
    }

    @Test
    public void invitesAFriendThroughThePickerAndUnsetsOwnAttendance() throws Exception {
        // Pat signs up first and is then replaced as the app's user by Una.
        User pal = TestHost.signUp("Pat Pal");
        MatchesTest.fan("Una Fan");
        String auth = MyApplication.instance.prefs.getAuthHeader();
        // The friendship is made on the backend directly, so the friends picker lists Pat alone.
        call(auth, "POST", "api/v2/my/friends.json", new JSONObject().put("friend", new JSONObject().put("friend_id", pal.id)));
        // Una's own meetup: she attends it and nobody is invited yet.
        int id = meetup(auth, 8, new JSONObject());
        ActFriends.lastFetchTime = 0; // a new user's session, as logout leaves it
        ActGetTogether gt = openAttending(MatchesTest.mainOn("gettogethers"));
        ((FragmentTabHost) gt.findViewById(android.R.id.tabhost)).setCurrentTabByTag("friends");
        TestHost.waitFor(() -> gt.getSupportFragmentManager().findFragmentByTag("friends") != null);
        View tab = gt.getSupportFragmentManager().findFragmentByTag("friends").getView();
        // Nobody is invited yet, so the no-friends note shows, and the creator's attending box
        // starts checked.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.nofriends).getVisibility());
        assertTrue(((CheckBox) tab.findViewById(R.id.attendingcheck)).isChecked());

        // Invite starts the friends picker for result; the test launches it with that intent and
        // later hands its result back.
        tab.findViewById(R.id.invite).performClick();
        Intent pick = shadowOf(gt).getNextStartedActivityForResult().intent;
        ActFriends friends = TestHost.launch(ActFriends.class, pick);
        ListView people = friends.findViewById(R.id.list);
        TestHost.waitFor(() -> people.getChildCount() == 1);
        assertTrue(texts(people.getChildAt(0)).contains("Pat Pal"));
        people.performItemClick(people.getChildAt(0), 0, 0);
        // Done sets the picker's result with the chosen friend; receiveResult hands it to the
        // meetup screen as Android would.
        shadowOf(friends).clickMenuItem(R.id.done);
        shadowOf(gt).receiveResult(pick, Activity.RESULT_OK, shadowOf(friends).getResultIntent());
        TestHost.waitFor(() -> gt.users != null && gt.users.size() == 1);
        // Two attendances: Una's and the invited Pat's.
        assertEquals(2, stored(id).getJSONArray("attendances").length());
        ListView invited = tab.findViewById(R.id.list);
        TestHost.waitFor(() -> invited.getChildCount() == 1);
        assertTrue(texts(invited.getChildAt(0)).contains("Pat Pal"));

        // Unchecking attendance hides the attending text at once; the save is awaited through the
        // busy indicator.
        tab.findViewById(R.id.attendingcheck).performClick();
        assertEquals(View.GONE, tab.findViewById(R.id.attendingtext).getVisibility());
        TestHost.waitFor(() -> gt.findViewById(R.id.busy).getVisibility() == View.GONE);
        JSONArray atts = stored(id).getJSONArray("attendances");
        // Only Una's own attendance is checked; Pat's stays as the invite left it.
        for (int i = 0; i < atts.length(); i++)
            if (atts.getJSONObject(i).getInt("user_id") == MyApplication.instance.prefs.user.id)
                assertEquals(false, atts.getJSONObject(i).getBoolean("attending"));
    }

    @Test
    public void creatorDeletesTheMeetupAndTheScreenCloses() throws Exception {
        // Eve's own meetup, her only attending one.
        MatchesTest.fan("Eve Fan");
        int id = meetup(MyApplication.instance.prefs.getAuthHeader(), 9, new JSONObject());
        ActGetTogether gt = openAttending(MatchesTest.mainOn("gettogethers"));
        shadowOf(gt).clickMenuItem(R.id.edit);
        TestHost.waitFor(() -> true);
        // Delete in the edit dialog; the screen finishes once the backend confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        TestHost.waitFor(gt::isFinishing);
        assertTrue(ApiClient.isGetTogetherChanged(shadowOf(gt).getResultIntent()));
        // The backend's answer for the deleted id holds an errors object naming get_together.
        assertTrue(stored(id).getJSONObject("errors").has("get_together"));
    }

    @Test
    public void joinPromptJoinsAPublicMeetupAndOpensIt() throws Exception {
        // Hal is the host; Joe, made next, becomes the app's user and joins.
        String host = auth("Hal Host");
        // Public, at venue 3, whose name the prompt is expected to show.
        int id = meetup(host, 7, new JSONObject().put("private", false).put("venue_id", 3));
        MatchesTest.fan("Joe Fan");
        ActMain main = MatchesTest.mainOn("gettogethers");
        ListView other = meetupsTab(main, "other");
        int pos = rowOf(other, id);
        // A meetup Joe does not attend opens the join prompt, which TestHost.next launches.
        other.performItemClick(row(other, pos), pos, 0);
        ActPromptJoinGetTogether prompt = (ActPromptJoinGetTogether) TestHost.next();
        assertEquals("The Harp", ((TextView) prompt.findViewById(R.id.name)).getText().toString());

        prompt.findViewById(R.id.join).performClick();
        // The busy view shows as soon as join is tapped, before the answer arrives.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.busy).getVisibility());
        TestHost.waitFor(() -> prompt.findViewById(R.id.busy).getVisibility() == View.GONE);
        Intent opened = shadowOf(prompt).getNextStartedActivityForResult().intent;
        assertEquals(ActGetTogether.class.getName(), opened.getComponent().getClassName());
        // The opened meetup is marked attending, and the backend holds both Hal's and Joe's
        // attendances.
        assertTrue(((GetTogether) opened.getParcelableExtra("gettogether")).attending);
        assertEquals(2, stored(id).getJSONArray("attendances").length());
        // Once joined, the button opens the meetup without joining again.
        prompt.findViewById(R.id.join).performClick();
        assertEquals(ActGetTogether.class.getName(), shadowOf(prompt).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // No request this time, so the busy view stays hidden.
        assertEquals(View.GONE, prompt.findViewById(R.id.busy).getVisibility());
    }

    @Test
    public void refusedDeleteAndJoinShowTheErrorAndKeepTheScreen() throws Exception {
        // Rex hosts a public meetup; Sam, made next, becomes the app's user.
        String host = auth("Rex Host");
        int open = meetup(host, 7, new JSONObject().put("private", false));
        MatchesTest.fan("Sam Fan");
        String auth = MyApplication.instance.prefs.getAuthHeader();
        // Sam's own meetup, his only attending one, which openAttending opens.
        int mine = meetup(auth, 9, new JSONObject());
        ActMain main = MatchesTest.mainOn("gettogethers");
        ActGetTogether gt = openAttending(main);
        // Deleted on the backend behind the open screen, so the app's own delete is refused.
        call(auth, "DELETE", "api/v1/my/get_togethers/" + mine, new JSONObject());
        shadowOf(gt).clickMenuItem(R.id.edit);
        TestHost.waitFor(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // Busy shows while the refused delete is in flight.
        assertEquals(View.VISIBLE, gt.findViewById(R.id.busy).getVisibility());
        TestHost.waitFor(() -> gt.findViewById(R.id.busy).getVisibility() == View.GONE);
        // The backend's error text is shown in a dialog and the screen stays open.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("not found"));
        assertTrue(!gt.isFinishing());

        // The host makes the public meetup private before the join arrives.
        ListView other = meetupsTab(main, "other");
        int pos = rowOf(other, open);
        other.performItemClick(row(other, pos), pos, 0);
        ActPromptJoinGetTogether prompt = (ActPromptJoinGetTogether) TestHost.next();
        // The host's change reaches the backend after the prompt has already loaded the meetup as
        // public.
        call(host, "PUT", "api/v1/my/get_togethers/" + open + ".json", new JSONObject().put("get_together", new JSONObject().put("private", true)));
        prompt.findViewById(R.id.join).performClick();
        // The join button is disabled while the request runs and enabled again with its answer.
        assertTrue(!prompt.findViewById(R.id.join).isEnabled());
        TestHost.waitFor(() -> prompt.findViewById(R.id.join).isEnabled());
        assertEquals(View.GONE, prompt.findViewById(R.id.busy).getVisibility());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("is private"));
        // No meetup screen was started.
        assertEquals(null, shadowOf(prompt).getNextStartedActivity());

        // A join whose answer breaks off after its 200 shows the error and opens nothing.
        try (AutoCloseable broken = TestHost.brokenAnswers()) {
            // Inside this block every call gets the broken answer; closing the block points the
            // app back.
            prompt.findViewById(R.id.join).performClick();
            TestHost.waitFor(() -> prompt.findViewById(R.id.join).isEnabled());
        }
        // A body that breaks off after a 200 is reported with the no-connection message.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(prompt.getString(R.string.NoConnection)));
        assertEquals(null, shadowOf(prompt).getNextStartedActivity());
    }
}
