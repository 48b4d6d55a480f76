/*
 * Shows one row for each friend source (Facebook, Twitter, Google Plus, contacts), each in a
 * connected or an unconnected variant, and opens ActFriends for the source the user picks. Tapping
 * a connected row opens ActFriends at once. Tapping an unconnected social row shows a privacy
 * dialog whose OK listener takes over. Tapping the unconnected contacts row starts a background
 * upload through the shared SocialLoginManager. The clicked view id is kept in selectedViewId, so
 * a later successful onLoginResult can refresh the rows and open the same source. Results from
 * ActFriends come back with request code 8; other results go to the login manager.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/** ACTIVITY (No Tabs) Find People - choose a service, which launches ActFriends */
public class ActFindPeople extends BaseActivity implements
        View.OnClickListener, LoginListener {

    /**
     * Read from the "islogin" extra. When true, the toolbar gets a done item that returns
     * RESULT_OK to the caller.
     */
    private boolean isLogin;
    /**
     * Id of the last clicked row, which startConnectFlow switches on. Before any click it is zero,
     * which matches no case, so nothing starts.
     */
    private int selectedViewId;

    /**
     * Returns the status check of the first service whose type matches exactly, and false when the
     * user has no such service. A service present with any status other than "Authenticated"
     * counts as connected but not authenticated.
     */
    private static boolean isServiceAuthenticated(String serviceType) {
        for (Service s: MyApplication.instance.prefs.user.services) {
            if (s.type.equals(serviceType)) return s.status.equals("Authenticated");
        }
        return false;
    }

    /**
     * Connected means any entry of that type exists, whatever its status.
     */
    private static boolean isServiceConnected(String serviceType) {
        for (Service s: MyApplication.instance.prefs.user.services) {
            if (s.type.equals(serviceType)) return true;
        }
        return false;
    }

    /**
     * Both rows of a source lead to the same ActFriends launch, with a disconnect target char and
     * a query suffix for the server. For an authenticated service, menu id 0 is passed, so
     * ActFriends inflates no menu and offers no disconnect. Contacts always get the disconnect
     * menu. Every launch passes null users and usecache true.
     */
    private void startConnectFlow() {
        switch (selectedViewId) {
            case R.id.facebook_unconnected: case R.id.facebook_connected:
                ActFriends.start(this,
                        isServiceAuthenticated("SocialAuth::FacebookService")?0:R.menu.menudisconnect, 
                        "f", null, true, "&facebook_users=1");
                break;
            case R.id.twitter_unconnected: case R.id.twitter_connected:
                ActFriends.start(this, 
                        isServiceAuthenticated("SocialAuth::TwitterService")?0:R.menu.menudisconnect, 
                        "t", null, true, "&q[services_type_eq]=SocialAuth%3A%3ATwitterService");
                break;
            case R.id.google_unconnected: case R.id.google_connected:
                ActFriends.start(this, 
                        isServiceAuthenticated("SocialAuth::GooglePlusService")?0:R.menu.menudisconnect, 
                        "g", null, true, "&q[services_type_eq]=SocialAuth%3A%3AGooglePlusService");
                break;
            case R.id.contacts_unconnected: case R.id.contacts_connected:
                ActFriends.start(this, R.menu.menudisconnect, 
                        "c", null, true, "&contacts=1");
                break;
        }
    }

    /** Shows the connected or unconnected row of each social service. */
    private void refreshConnectionViews() {
        // Only the three social sources are toggled here; the contacts rows are not changed by
        // this method.
        boolean fb = isServiceConnected("SocialAuth::FacebookService"); 
        findViewById(R.id.facebook_unconnected).setVisibility(fb?View.GONE:View.VISIBLE);
        findViewById(R.id.facebook_connected).setVisibility(fb?View.VISIBLE:View.GONE);

        boolean tw = isServiceConnected("SocialAuth::TwitterService"); 
        findViewById(R.id.twitter_unconnected).setVisibility(tw?View.GONE:View.VISIBLE);
        findViewById(R.id.twitter_connected).setVisibility(tw?View.VISIBLE:View.GONE);

        boolean gp = isServiceConnected("SocialAuth::GooglePlusService"); 
        findViewById(R.id.google_unconnected).setVisibility(gp?View.GONE:View.VISIBLE);
        findViewById(R.id.google_connected).setVisibility(gp?View.VISIBLE:View.GONE);
    }

    /**
     * The result comes back to activity with request code 13.
     */
    public static void start(Activity activity, boolean isLogin) {
        Intent intent = new Intent(activity, ActFindPeople.class);
        intent.putExtra("islogin", isLogin);
        // The caller tells this result apart by request code 13.
        activity.startActivityForResult(intent, 13);
    }

    @Override
    public final void setLoading(boolean isLoading) {
        findViewById(R.id.busy).setVisibility(isLoading?View.VISIBLE:View.GONE);
    }

    @Override
    public final void onLoginResult(boolean isSuccess, String text, char typeChar) {
        if (isSuccess) {
            // Refreshing first makes the rows show the new service by the time the user returns
            // from ActFriends. startConnectFlow then uses selectedViewId from the click that began
            // the login.
            refreshConnectionViews();   // hide the connect buttons (if login succeeded)
            startConnectFlow();

            // Any char other than f, g or t leaves type empty, so the event label ends right after
            // "Connected With ".
            String type = "";
            switch (typeChar) {
                case 'f': type="Facebook"; break;
                case 'g': type="Google Plus"; break;
                case 't': type="Twitter"; break;
            }
            AnalyticsTracker.trackEvent(this, "Login", "Connected", "Connected With "+type);
        
        } else {
            // On failure, text is the message that can be shown to the user.
            new AlertDialog.Builder(this, R.style.MyDialog)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Request code 8 comes from ActFriends, where the user may have disconnected a service, so
        // the rows are worked out again.
        case 8:
            refreshConnectionViews();   // returned from ActFriends
            break; 
        default:
            // Every other request code goes to both the base class and the shared login manager.
            super.onActivityResult(requestCode, resultCode, data);
            MyApplication.instance.loginManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Stored before the switch, because the login callback later needs to know which source
        // was tapped.
        selectedViewId = v.getId();
        switch (v.getId()) {
            case R.id.facebook_unconnected:
                new AlertDialog.Builder(this, R.style.MyDialog)
                    .setTitle(R.string.PrivacyInformation)
                    .setMessage(R.string.Facebook_blurb)
                    .setPositiveButton(android.R.string.ok, new FindPeopleFacebookListener(this))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
                break;
            case R.id.facebook_connected:
                startConnectFlow();  
                break;

            case R.id.twitter_unconnected:
                new AlertDialog.Builder(this, R.style.MyDialog)
                    .setTitle(R.string.PrivacyInformation)
                    .setMessage(R.string.Twitter_blurb)
                    .setPositiveButton(android.R.string.ok, new FindPeopleTwitterListener(this))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
                break;
            case R.id.twitter_connected:
                startConnectFlow();  
                break;

            case R.id.google_unconnected:
                new AlertDialog.Builder(this, R.style.MyDialog)
                    .setTitle(R.string.PrivacyInformation)
                    .setMessage(R.string.Google_blurb)
                    .setPositiveButton(android.R.string.ok, new FindPeopleGooglePlusListener(this))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
                break;
            case R.id.google_connected:
                startConnectFlow();  
                break;

            case R.id.contacts_unconnected: {
                // start the contacts login in the background
                SocialLoginManager loginManager = MyApplication.instance.loginManager;
                // The manager holds only one activity and listener at a time. A second contacts
                // login while one is pending throws an AssertionError instead of overwriting them.
                if (loginManager.loginActivity != null) {
                    throw new AssertionError("login already busy");
                }
                loginManager.loginActivity = this;
                loginManager.loginListener = this;
                loginManager.loginType = 3;
                setLoading(true);
                // The uploader is given the manager after its activity, listener and type are set.
                ApiClient.runInBackground(new ContactsUploader(loginManager));
                break;
            }
            case R.id.contacts_connected: 
                startConnectFlow();  
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actfindpeople);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setTitle("");
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults to false when the extra is absent.
        isLogin = getIntent().getBooleanExtra("islogin", false);

        findViewById(R.id.facebook_unconnected).setOnClickListener(this);
        findViewById(R.id.facebook_connected).setOnClickListener(this);
        findViewById(R.id.twitter_unconnected).setOnClickListener(this);
        findViewById(R.id.twitter_connected).setOnClickListener(this);
        findViewById(R.id.google_unconnected).setOnClickListener(this);
        findViewById(R.id.google_connected).setOnClickListener(this);
        findViewById(R.id.contacts_unconnected).setOnClickListener(this);
        findViewById(R.id.contacts_connected).setOnClickListener(this);

        // Sets the first visibility of the rows from the stored services.
        refreshConnectionViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The done item exists only in login mode. Otherwise only the home arrow can close the
        // screen.
        if (isLogin) {
            getMenuInflater().inflate(R.menu.menudone, menu);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case R.id.done:
            // Done returns RESULT_OK, and home returns RESULT_CANCELED, so a caller that started
            // this with code 13 can tell them apart.
            setResult(Activity.RESULT_OK);
            finish();
            result = true;
            break;

        case android.R.id.home:
            setResult(Activity.RESULT_CANCELED);
            finish();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    //----- Life Cycle

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the custom analytics dimension by passing null on each resume.
        AnalyticsTracker.setCustomDimension(this, null);
    }
}
