/*
 * Robolectric tests of the onboarding pager, the location notice, anonymous, social and email
 * sign-up and sign-in, team choice and profile editing. next waits for the app's next activity
 * request, consumes it, checks its class, launches it and keeps the intent in started. Tests reuse
 * that intent as the request in back, which hands a finished child's result to its parent.
 * loginPager opens the login flow through ActMain when no user is saved, and anonymousMain starts
 * from an anonymous session instead. backendUser reads the saved user from the server so that
 * every UI step can be checked against stored data.
 */
package com.cylara.android.matchmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import signin.SignInActivity;

/** Jobs 6 to 10: onboarding, log in, sign up, teams and profile. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /** The intent of the activity that next() started last. */
    private static Intent started;

    /**
     * One backend serves every test in the class; the unique emails and accounts built with
     * nanoTime keep the tests from colliding.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestHost.startBackend();
    }

    /** Starts the activity that the app asked for next, which must be of the given type. */
    private static <T extends Activity> T next(Class<T> type) throws Exception {
        // getNextStartedActivity consumes the intent, so each call to next moves on to the
        // following request.
        TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Checks that the request is for the expected screen before launching it, so a wrong
        // screen fails here and not later.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return TestHost.launch(type, started);
    }

    /** Hands the finished child's result to the parent that started it with the request. */
    private static void back(Activity parent, Intent request, Activity child) {
        // A result may only be handed back once the child has finished; back relies on this.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The latest dialog, once it shows. */
    private static Dialog dialog() throws Exception {
        // A dismissed dialog stays the latest, so the wait also requires it to be showing.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void press(int button) throws Exception {
        ((AlertDialog) dialog()).getButton(button).performClick();
        TestHost.waitFor(() -> true);
    }

    private static String message() throws Exception {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The saved user as the backend holds it: {"user":{...},"services":[...]}. */
    private static JSONObject backendUser() throws Exception {
        // A PUT with an empty user object is used to read the user back; the 200 check makes a
        // failed session fail here.
        HttpURLConnection conn = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/registrations.json");
        conn.setRequestProperty("Authorization", MyApplication.instance.prefs.getAuthHeader());
        ApiClient.writeJsonRequest(conn, new JSONObject().put("user", new JSONObject()), "PUT");
        assertEquals(200, conn.getResponseCode());
        return ApiClient.readJsonResponse(conn);
    }

    /** The app's start without a user: the main hub loads the teams, then opens the login pager. */
    private static ActLogin loginPager() throws Exception {
        ActMain main = TestHost.launch(ActMain.class, new Intent());
        ActLogin login = next(ActLogin.class);
        // The main hub asks for the login pager with both the instructions and the login pages
        // enabled.
        assertTrue(started.getBooleanExtra("instructionsenable", false) && started.getBooleanExtra("loginenable", false));
        // The teams are already loaded when the pager opens, because the team pick later in the
        // flow needs them.
        assertFalse(login.teams.isEmpty());
        return login;
    }

    /** Skip to the login page and tap one of its views. */
    private static void tapOnLoginPage(ActLogin login, int id) {
        login.findViewById(R.id.skip).performClick();
        // Skip jumps to the last page, at index 4, which holds the login choices.
        assertEquals(4, ((ViewPager) login.findViewById(R.id.pager)).getCurrentItem());
        login.findViewById(id).performClick();
    }

    @Test
    public void tourLocationNoticeAndAnonymousSession() throws Exception {
        ActLogin login = loginPager();
        // The location notice is the first dialog; after the positive button, a freshly loaded
        // Prefs shows the flag was stored and not only held in memory.
        assertEquals(login.getString(R.string.accessLocation_blurb), message());
        press(DialogInterface.BUTTON_POSITIVE);
        Prefs reloaded = new Prefs();
        reloaded.load(login);
        assertTrue(reloaded.haveShownLocationMsg);

        assertEquals(login.getString(R.string.Instructions), ((TextView) login.findViewById(R.id.title)).getText().toString());
        login.findViewById(R.id.next).performClick();
        // next moves one page at a time, from 0 to 1.
        assertEquals(1, ((ViewPager) login.findViewById(R.id.pager)).getCurrentItem());
        tapOnLoginPage(login, R.id.continueWithoutanAccount);
        assertEquals(login.getString(R.string.Login), ((TextView) login.findViewById(R.id.title)).getText().toString());
        // On the login page the next button is hidden.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.next).getVisibility());

        // An anonymous user picks a primary team, skips the second, and the login ends with OK.
        ActChooseTeams choose = next(ActChooseTeams.class);
        Intent request = started;
        // Continuing without an account saves an anonymous user whose uuid is the device uuid.
        assertEquals("AnonymousUser", MyApplication.instance.prefs.user.type);
        assertEquals(MyApplication.instance.prefs.deviceUuid, MyApplication.instance.prefs.user.uuid);
        Team first = pickOnlyTeam(choose, 0);
        // The pick is stored on the server as primary_team_id.
        assertEquals(first.id, backendUser().getJSONObject("user").getInt("primary_team_id"));
        // Choosing teams returns OK, so the login screen also finishes with OK.
        back(login, request, choose);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** Picks the team at the position as the primary team and skips the second; the screen ends with OK. */
    private static Team pickOnlyTeam(ActChooseTeams choose, int pos) throws Exception {
        // The team is read before the click, because picking a team changes the list.
        Team team = choose.teams.get(pos);
        ListView list = choose.findViewById(R.id.teamslist);
        list.performItemClick(list.getChildAt(pos), pos, 0);
        // The negative button skips the secondary team, which ends the screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        TestHost.waitFor(choose::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        return team;
    }

    /** The sign-in stand-in that the app opened for the provider, signed in as the account. */
    private static void signIn(Activity host, String provider, String account) throws Exception {
        SignInActivity signIn = next(SignInActivity.class);
        // The provider extra names the service, for example "Facebook" or "Google+".
        assertEquals(provider, started.getStringExtra(SignInActivity.EXTRA_PROVIDER));
        Intent request = started;
        // The sign-in form is the first child of the content view; its second child is the account
        // field and its third is the submit button.
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(account);
        form.getChildAt(2).performClick();
        back(host, request, signIn);
    }

    @Test
    public void facebookLoginThenTwoTeams() throws Exception {
        ActLogin login = loginPager();
        press(DialogInterface.BUTTON_POSITIVE);
        tapOnLoginPage(login, R.id.loginWithFacebook);
        assertEquals(login.getString(R.string.Facebook_blurb), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // The busy view stays up while the sign-in screen is open.
        assertEquals(View.VISIBLE, login.findViewById(R.id.busy).getVisibility());
        // Backing out of the sign-in screen only ends the wait; the second try signs in.
        SignInActivity cancelled = next(SignInActivity.class);
        cancelled.onBackPressed();
        // started still holds the cancelled sign-in's intent, so it serves as the request.
        back(login, started, cancelled);
        assertEquals(View.GONE, login.findViewById(R.id.busy).getVisibility());
        // A cancelled sign-in saves no user and hides the busy view.
        assertNull(MyApplication.instance.prefs.user);
        login.findViewById(R.id.loginWithFacebook).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        String account = "fb" + System.nanoTime();
        signIn(login, "Facebook", account);

        ActChooseTeams choose = next(ActChooseTeams.class);
        Intent request = started;
        assertEquals(View.GONE, login.findViewById(R.id.busy).getVisibility());
        assertEquals("SocialUser", MyApplication.instance.prefs.user.type);
        // The service and its status survive a restart of the app.
        Prefs reloaded = new Prefs();
        reloaded.load(login);
        // A new Prefs loaded from storage shows the service's remote id and Authenticated status
        // survived.
        assertEquals(account, reloaded.user.services.get(0).remoteId);
        assertEquals("Authenticated", reloaded.user.services.get(0).status);

        // In the login flow the toolbar offers Skip until a primary team is picked.
        Menu menu = ((Toolbar) choose.findViewById(R.id.toolbar)).getMenu();
        // The Skip item is added later than the screen itself, so the test polls for it.
        TestHost.waitFor(() -> menu.findItem(R.id.skip) != null);
        Team primary = choose.teams.get(1);
        ListView list = choose.findViewById(R.id.teamslist);
        list.performItemClick(list.getChildAt(1), 1, 0);
        // The positive button after the primary pick asks for a secondary team; the title changes
        // and Skip goes away.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(choose.getString(R.string.ChooseSecondayTeam), ((TextView) choose.findViewById(R.id.title)).getText().toString());
        TestHost.waitFor(() -> menu.findItem(R.id.skip) == null);
        // The primary team has left the list, so index 1 now holds a different team.
        Team secondary = choose.teams.get(1);
        assertFalse(choose.teams.contains(primary));
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Picking the secondary team ends the flow and opens Find People.
        ActFindPeople find = next(ActFindPeople.class);
        JSONObject user = backendUser().getJSONObject("user");
        assertEquals(primary.id, user.getInt("primary_team_id"));
        assertEquals(secondary.id, user.getInt("secondary_team_id"));
        assertEquals(account, backendUser().getJSONArray("services").getJSONObject(0).getString("remote_id"));
    }

    /** Picks the file as the photo through the photo picker's gallery choice; returns its bytes. */
    private static byte[] pickPhoto(ProfilePhotoActivity activity) throws Exception {
        activity.findViewById(R.id.profilepic).performClick();
        dialog().findViewById(R.id.library).performClick();
        TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery's photos, which sit on external storage.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The bytes are unique to this run, so a byte-for-byte match with the server copy proves
        // that this pick was uploaded.
        byte[] bytes = ("photo " + System.nanoTime()).getBytes();
        File file = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // The pick comes back as a file URI in the cache dir, delivered by hand because no gallery
        // runs.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return bytes;
    }

    /** The bytes the URL serves. */
    private static byte[] fetch(String url) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ApiClient.copyStream(new URL(url).openStream(), out);
        return out.toByteArray();
    }

    @Test
    public void emailSignUpWithPhotoThenSignIn() throws Exception {
        ActLogin login = loginPager();
        press(DialogInterface.BUTTON_POSITIVE);
        tapOnLoginPage(login, R.id.loginWithEmail);
        EditText field = login.findViewById(R.id.loginWithEmail);
        field.setText("fan@");
        // The GO action submits the field; "fan@" is rejected with the InvalidEmail toast and
        // nothing is started.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(login.getString(R.string.InvalidEmail), ShadowToast.getTextOfLatestToast());
        String email = "fan" + System.nanoTime() + "@example.com";
        field.setText(email);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);

        ActLoginEmail signUp = next(ActLoginEmail.class);
        assertEquals(email, ((TextView) signUp.findViewById(R.id.email)).getText().toString());
        View create = signUp.findViewById(R.id.createaccount);
        // The checks run in order: an empty name gives InvalidName, then "abc" gives
        // InvalidPassword, then unequal passwords give PasswordMistmatch.
        create.performClick();
        assertEquals(signUp.getString(R.string.InvalidName), ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.name, "Mail Fan");
        type(signUp, R.id.password1, "abc");
        create.performClick();
        assertEquals(signUp.getString(R.string.InvalidPassword), ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.password1, "secret1");
        type(signUp, R.id.password2, "secret2");
        create.performClick();
        assertEquals(signUp.getString(R.string.PasswordMistmatch), ShadowToast.getTextOfLatestToast());

        // "Delete photo" takes a picked photo off the screen; the account then gets the next pick.
        CachedImageView pic = signUp.findViewById(R.id.profilepic);
        pickPhoto(signUp);
        TestHost.waitFor(() -> pic.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // Tapping the picture again reopens the photo dialog, and its delete choice removes the
        // bitmap at once.
        pic.performClick();
        dialog().findViewById(R.id.detete_).performClick();
        assertFalse(pic.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        byte[] photo = pickPhoto(signUp);
        // The second pick is awaited until the busy view is gone and the bitmap shows, so the
        // account is created with that photo.
        TestHost.waitFor(() -> signUp.findViewById(R.id.busy).getVisibility() == View.GONE);
        TestHost.waitFor(() -> pic.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        type(signUp, R.id.password2, "secret1");
        create.performClick();
        next(ActChooseTeams.class);
        JSONObject user = backendUser().getJSONObject("user");
        assertEquals(email, user.getString("email"));
        assertEquals("Mail Fan", user.getString("display_name"));
        // The stored photo is the second pick's bytes and not the deleted one's.
        assertTrue(Arrays.equals(photo, fetch(user.getString("profile_picture_url"))));

        // Sign in with the new account: a wrong password shows the backend's error.
        signUp.findViewById(R.id.alreadyhaveaccount).performClick();
        ActLoginEmail2 signIn = next(ActLoginEmail2.class);
        assertEquals(email, ((TextView) signIn.findViewById(R.id.email)).getText().toString());
        EditText password = signIn.findViewById(R.id.password);
        password.setText("secret9");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The dialog shows the backend's own error text for the wrong password.
        assertTrue(message().contains("Invalid e-mail or password"));
        press(DialogInterface.BUTTON_POSITIVE);
        password.setText("secret1");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        next(ActChooseTeams.class);
        assertEquals(email, MyApplication.instance.prefs.user.email);
    }

    @Test
    public void editProfileNameCameraPhotoMobileAndDelete() throws Exception {
        TestHost.signUp("Profile Fan");
        ActMain main = TestHost.launch(ActMain.class, new Intent());
        // The drawer's profile entry is tapped only after the teams are loaded.
        TestHost.waitFor(() -> main.teams != null);
        main.findViewById(R.id.amFacebookUser).performClick();
        ActEditProfile edit = next(ActEditProfile.class);
        Intent request = started;

        // Without a photo the picture shows a placeholder to tap. The camera writes its photo
        // into the file the picker named; the upload then shows it.
        assertEquals(R.drawable.icon_person, shadowOf(edit.findViewById(R.id.profilepic).getBackground()).getCreatedFromResId());
        edit.findViewById(R.id.profilepic).performClick();
        dialog().findViewById(R.id.camera).performClick();
        TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] photo = ("camera " + System.nanoTime()).getBytes();
        // The test plays the camera by writing the bytes into the EXTRA_OUTPUT file the app named;
        // the result carries no data because the app reads from that file.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            out.write(photo);
        }
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        CachedImageView pic = edit.findViewById(R.id.profilepic);
        TestHost.waitFor(() -> pic.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(View.GONE, edit.findViewById(R.id.busy).getVisibility());

        edit.findViewById(R.id.updatemobile).performClick();
        ActLoginGetPhone phone = next(ActLoginGetPhone.class);
        type(phone, R.id.phone, "12ab");
        phone.findViewById(R.id.confirm).performClick();
        // "12ab" is rejected with the InvalidPhonenumber toast.
        assertEquals(phone.getString(R.string.InvalidPhonenumber), ShadowToast.getTextOfLatestToast());
        type(phone, R.id.phone, "+44 (20) 7946-0018");
        phone.findViewById(R.id.confirm).performClick();
        TestHost.waitFor(phone::isFinishing);
        // Formatting is dropped and only digits are stored, so "+44 (20) 7946-0018" becomes
        // "442079460018".
        assertEquals("442079460018", backendUser().getJSONObject("user").getString("hashed_mobile"));

        // A name of a single space counts as invalid, like an empty one.
        type(edit, R.id.name, " ");
        edit.findViewById(R.id.updateaccount).performClick();
        assertEquals(edit.getString(R.string.InvalidName), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.name, "Renamed Fan");
        edit.findViewById(R.id.updateaccount).performClick();
        TestHost.waitFor(edit::isFinishing);
        JSONObject user = backendUser().getJSONObject("user");
        assertEquals("Renamed Fan", user.getString("display_name"));
        assertTrue(Arrays.equals(photo, fetch(user.getString("profile_picture_url"))));
        back(main, request, edit);
        // The main screen shows the new name only after the edit result is handed back through
        // back.
        assertEquals("Renamed Fan", ((TextView) main.findViewById(R.id.username)).getText().toString());

        // Deleting the photo clears it on the backend too.
        main.findViewById(R.id.amFacebookUser).performClick();
        ActEditProfile again = next(ActEditProfile.class);
        again.findViewById(R.id.profilepic).performClick();
        dialog().findViewById(R.id.detete_).performClick();
        again.findViewById(R.id.updateaccount).performClick();
        TestHost.waitFor(again::isFinishing);
        // After the delete, the server drops profile_picture_url entirely and the saved user has
        // no avatar URL.
        assertFalse(backendUser().getJSONObject("user").has("profile_picture_url"));
        assertNull(MyApplication.instance.prefs.user.getAvatarUrl());
    }

    /** The main screen of an anonymous session on the backend, as "continue without an account" leaves it. */
    private static ActMain anonymousMain() throws Exception {
        TestHost.anonymous();
        ActMain main = TestHost.launch(ActMain.class, new Intent());
        TestHost.waitFor(() -> main.teams != null);
        return main;
    }

    @Test
    public void drawerEmailSignUpShowsTheNewAccountOnly() throws Exception {
        ActMain main = anonymousMain();
        // The anonymous label is kept so the test can check that it disappears once the account
        // exists.
        String anonymous = ((TextView) main.findViewById(R.id.anonFan)).getText().toString();
        assertTrue(drawerTexts(main).contains(anonymous));
        main.findViewById(R.id.amAnonUser).performClick();
        dialog().findViewById(R.id.email).performClick();
        ActLoginEmail signUp = next(ActLoginEmail.class);
        Intent request = started;
        type(signUp, R.id.email, "drawer" + System.nanoTime() + "@example.com");
        type(signUp, R.id.name, "Drawer Fan");
        type(signUp, R.id.password1, "secret1");
        type(signUp, R.id.password2, "secret1");
        signUp.findViewById(R.id.createaccount).performClick();
        next(ActChooseTeams.class);
        // Back from the teams and the sign-up screen: the drawer shows the new account alone.
        signUp.onBackPressed();
        back(main, request, signUp);
        assertTrue(drawerTexts(main).contains("Drawer Fan"));
        assertFalse(drawerTexts(main).contains(anonymous));
    }

    /** The texts that the drawer shows when it is open. */
    private static java.util.List<String> drawerTexts(ActMain main) {
        // The drawer's texts are read from the parent of the anonymous-user entry.
        return TestHost.texts((View) main.findViewById(R.id.amAnonUser).getParent());
    }

    @Test
    public void drawerGoogleLoginThenTeams() throws Exception {
        ActMain main = anonymousMain();

        main.findViewById(R.id.amAnonUser).performClick();
        dialog().findViewById(R.id.google).performClick();
        assertEquals(main.getString(R.string.Google_blurb), message());
        press(DialogInterface.BUTTON_POSITIVE);
        String account = "g" + System.nanoTime();
        // The Google choice opens the sign-in screen with the "Google+" provider and stores a
        // GooglePlusService service.
        signIn(main, "Google+", account);
        TestHost.waitFor(() -> "SocialUser".equals(MyApplication.instance.prefs.user.type));
        assertEquals("SocialAuth::GooglePlusService", MyApplication.instance.prefs.user.services.get(0).type);
        assertEquals(MyApplication.instance.prefs.user.displayName, ((TextView) main.findViewById(R.id.username)).getText().toString());
        // After a social login, the profile entry of the drawer becomes visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.amFacebookUser).getVisibility());

        main.findViewById(R.id.chooseTeams).performClick();
        ActChooseTeams choose = next(ActChooseTeams.class);
        Intent request = started;
        Team team = pickOnlyTeam(choose, 2);
        JSONObject user = backendUser().getJSONObject("user");
        assertEquals(team.id, user.getInt("primary_team_id"));
        // Skipping the second team leaves secondary_team_id at 0 on the server.
        assertEquals(0, user.getInt("secondary_team_id"));
        back(main, request, choose);
        // The handed-back result updates the saved user's primary team.
        assertEquals(team.id, MyApplication.instance.prefs.user.primaryTeamId);
    }
}
