/*
 * Robolectric tests of Find People, the friends list it opens, disconnecting a linked service and
 * picking invitees from friends. Before each test, the static friends cache is cleared and
 * AddressBook is registered under the contacts authority. AddressBook serves the numbers in its
 * static field and refuses queries without READ_CONTACTS, so tests can cover both the granted and
 * the denied path. call sends requests with the saved user's auth header, the way another device
 * of the user signed up last would. Each test signs up its users before opening a screen so the
 * saved user is in place, then waits on the busy view before reading the list.
 */
package com.cylara.android.matchmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import signin.SignInActivity;

/** Jobs 11 and 12: Find People, the friends list it opens, disconnecting, and picking invitees. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /** The phone's address book, as the contacts provider gives it (only with READ_CONTACTS). */
    public static class AddressBook extends ContentProvider {
        /**
         * The field is static and shared between tests, so every test that reads contacts sets its
         * own numbers; the default is empty.
         */
        static String[] numbers = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Throws SecurityException unless READ_CONTACTS has been granted, which is the error
            // path that unreadableContactsShowAnErrorAndNoMatchesTheEmptyLabel expects.
            getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CONTACTS, "contacts");
            // Only the phone number column is filled, one row per entry of numbers.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String number : numbers)
                cursor.addRow(new Object[] {number});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void backend() throws Exception {
        TestHost.startBackend();
    }

    @Before
    public void noCachedList() {
        // Without this, a list cached by an earlier test could be served within ten minutes
        // instead of being fetched.
        ActFriends.cachedUsers = null;
        // The provider is registered again before each test so that every test starts with a fresh
        // instance.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Sends a request as the app's saved user, as another device of that user would. */
    private static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = ApiClient.openConnection(ApiClient.getBaseUrl() + path);
        conn.setRequestProperty("Authorization", MyApplication.instance.prefs.getAuthHeader());
        ApiClient.writeJsonRequest(conn, body, method);
        // Reading the response code sends the request; the status is not checked before the body
        // is read.
        conn.getResponseCode();
        return ApiClient.readJsonResponse(conn);
    }

    /** Signs the user up and opens Find People from the main screen's drawer. */
    private static ActFindPeople openFindPeople(String name) throws Exception {
        TestHost.signUp(name);
        ActMain main = TestHost.launch(ActMain.class, new Intent());
        main.findViewById(R.id.findfriends).performClick();
        return (ActFindPeople) TestHost.next();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The names on the friends list, once its fetch has finished. */
    private static List<String> names(ActFriends friends) throws Exception {
        TestHost.waitFor(() -> !shown(friends, R.id.busy));
        ListView list = (ListView) friends.findViewById(R.id.list);
        // Robolectric does not lay views out on its own, so the list is measured and laid out to
        // create its child rows; only rows that fit in 1000 by 2000 are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            TestHost.texts(list.getChildAt(i), names);
        return names;
    }

    /** The intent of the activity that the app asked for last. */
    private static Intent lastStarted() {
        // Peeks without consuming, so TestHost.next can still start the same intent afterwards.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void connectsFacebookListsItsFansAndDisconnects() throws Exception {
        TestHost.signUp("Fiona Fan");
        // Links Facebook to the user signed up first, using a nanoTime remote id so each run gets
        // a new linked account.
        call("POST", "api/v1/sessions.json", new JSONObject().put("service", new JSONObject()
                .put("type", "SocialAuth::FacebookService").put("remote_id", "fiona" + System.nanoTime()).put("token", "t")));
        // The second sign-up becomes the saved user, who opens Find People.
        ActFindPeople find = openFindPeople("Finn Finder");
        assertTrue(shown(find, R.id.facebook_unconnected));
        assertFalse(shown(find, R.id.facebook_connected));

        find.findViewById(R.id.facebook_unconnected).performClick();
        assertEquals(find.getString(R.string.Facebook_blurb), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> lastStarted() != null);
        Intent asked = lastStarted();
        SignInActivity signIn = (SignInActivity) TestHost.next();
        ArrayList<View> fields = new ArrayList<>();
        // The last view whose text matches "Sign in" is taken as the button, and the second child
        // of its parent as the account field.
        signIn.getWindow().getDecorView().findViewsWithText(fields, "Sign in", View.FIND_VIEWS_WITH_TEXT);
        ((EditText) ((ViewGroup) fields.get(fields.size() - 1).getParent()).getChildAt(1)).setText("finn.f");
        fields.get(fields.size() - 1).performClick();
        // The sign-in result is handed back to Find People by hand, because Robolectric does not
        // deliver results between activities.
        shadowOf(find).receiveResult(asked, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        TestHost.waitFor(() -> shown(find, R.id.facebook_connected));
        assertFalse(shown(find, R.id.facebook_unconnected));
        // The friends screen's intent is kept so the test can return its result to Find People
        // later.
        Intent opened = lastStarted();
        ActFriends friends = (ActFriends) TestHost.next();
        assertTrue(names(friends).contains("Fiona Fan"));
        // The list holds the other linked user and never the viewer.
        assertFalse(names(friends).contains("Finn Finder"));

        // The service linked here, unlike the one a user signs in with, can be disconnected.
        assertTrue(friends.onOptionsItemSelected(shadowOf(friends).getOptionsMenu().findItem(R.id.disconnect)));
        TestHost.waitFor(friends::isFinishing);
        // Returning RESULT_CANCELED from the friends screen brings back the unconnected row,
        // because the service was removed.
        shadowOf(find).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertTrue(shown(find, R.id.facebook_unconnected));
        // The server no longer lists the viewer among Facebook users.
        assertFalse(call("GET", "api/v2/my/users.json?facebook_users=1", null).toString().contains("Finn Finder"));
    }

    @Test
    public void uploadsContactsAndListsThePeopleWithThoseNumbers() throws Exception {
        TestHost.signUp("Pat Phone");
        // Builds a unique ten-digit number after the prefix: with nanoTime % 1000000000 =
        // 123456789, the sum is 7123456789 and mobile is "447123456789".
        String mobile = "44" + (System.nanoTime() % 1000000000L + 7000000000L);
        // Stores the number as hashed_mobile for the user signed up first.
        call("PUT", "api/v1/registrations.json", new JSONObject().put("user", new JSONObject().put("hashed_mobile", mobile)));
        // The first entry is the same number written as "+44 7123456789"; the second matches no
        // one, so the list must contain exactly the one user.
        AddressBook.numbers = new String[] {"+" + mobile.substring(0, 2) + " " + mobile.substring(2), "(0) " + System.nanoTime()};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActFindPeople find = openFindPeople("Cara Contacts");

        find.findViewById(R.id.contacts_unconnected).performClick();
        // The busy view shows as soon as the row is tapped and is gone once the friends screen has
        // been requested.
        assertTrue(shown(find, R.id.busy));
        TestHost.waitFor(() -> lastStarted() != null);
        assertFalse(shown(find, R.id.busy));
        assertEquals(Arrays.asList("Pat Phone"), names((ActFriends) TestHost.next()));
    }

    @Test
    public void unreadableContactsShowAnErrorAndNoMatchesTheEmptyLabel() throws Exception {
        // READ_CONTACTS is not granted yet, so the provider throws and Find People shows its
        // error.
        AddressBook.numbers = new String[] {"1" + System.nanoTime()};
        ActFindPeople find = openFindPeople("Nina Nobody");
        find.findViewById(R.id.contacts_unconnected).performClick();
        TestHost.waitFor(() -> latestDialog() != null);
        assertEquals(find.getString(R.string.ContactsUnavailable), message(latestDialog()));
        assertFalse(shown(find, R.id.busy));
        // Nothing is started after the error.
        assertEquals(null, lastStarted());

        // Once the permission is granted, the retry succeeds, but "1" plus nanoTime matches no
        // one, so the list is empty and the nofriends label is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        find.findViewById(R.id.contacts_unconnected).performClick();
        TestHost.waitFor(() -> lastStarted() != null);
        ActFriends friends = (ActFriends) TestHost.next();
        assertEquals(Arrays.asList(), names(friends));
        assertTrue(shown(friends, R.id.nofriends));
    }

    @Test
    public void picksInviteesWithTheMembersCheckedAndFixed() throws Exception {
        User member = TestHost.signUp("Mia Member");
        User guest = TestHost.signUp("Gus Guest");
        // Signed up last, so this user is the one the app runs as and the one who befriends the
        // other two through call.
        TestHost.signUp("Hana Host");
        for (User friend : new User[] {member, guest})
            call("POST", "api/v2/my/friends.json", new JSONObject().put("friend", new JSONObject().put("friend_id", friend.id)));
        // startWithCurrentUsers starts from a fragment, so a bare activity hosting a plain
        // fragment tagged "friends" plays the meetup screen.
        FragmentActivity meetup = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment friendsTab = new Fragment();
        meetup.getSupportFragmentManager().beginTransaction().add(friendsTab, "friends").commitNow();

        // The member's id is passed as already chosen, and the query suffix limits the list to
        // friends.
        ActFriends.startWithCurrentUsers(friendsTab, new ArrayList<>(Arrays.asList(member.id)), "&q[is_friend_eq]=1");
        ActFriends picker = (ActFriends) TestHost.next();
        assertEquals(Arrays.asList("Gus Guest", "Mia Member"), names(picker));
        ListView list = (ListView) picker.findViewById(R.id.list);
        CheckBox guestBox = (CheckBox) list.getChildAt(0).findViewById(R.id.checkbox);
        CheckBox memberBox = (CheckBox) list.getChildAt(1).findViewById(R.id.checkbox);
        // An already chosen member is shown checked and disabled, so it cannot be removed.
        assertTrue(memberBox.isChecked() && !memberBox.isEnabled());
        assertTrue(!guestBox.isChecked() && guestBox.isEnabled());
        // Clicking the member's row leaves it checked, while clicking the guest's row checks it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(memberBox.isChecked() && guestBox.isChecked());
        assertTrue(picker.onOptionsItemSelected(shadowOf(picker).getOptionsMenu().findItem(R.id.done)));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result lists every checked id in row order, including the fixed member.
        assertEquals(Arrays.asList(guest.id, member.id), shadowOf(picker).getResultIntent().getIntegerArrayListExtra("userids"));

        // Opened again within ten minutes, the list comes from the cache.
        ActFriends.startWithCurrentUsers(friendsTab, new ArrayList<>(Arrays.asList(member.id)), "&q[is_friend_eq]=1");
        // The cache reset in noCachedList happens only before each test, so this second open is
        // served from the list fetched above.
        assertEquals(Arrays.asList("Gus Guest", "Mia Member"), names((ActFriends) TestHost.next()));
    }
}
