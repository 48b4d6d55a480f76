/*
 * Edits the stored user's display name and profile photo. Photo changes reported through
 * showProfileImage and onPhotoDeleted are only remembered; saveProfile applies them with the name
 * to the stored user and posts the update through SocialLoginManager.updateRegistration. The
 * screen closes when onLoginSucceeded runs after a save, and up closes it with RESULT_CANCELED.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ActEditProfile extends ProfilePhotoActivity implements View.OnClickListener {
    /**
     * Set by saveProfile so that a later login success closes the screen; nothing here clears it.
     */
    private boolean saved;
    /**
     * Address of a newly chosen photo waiting for the next save; null when there is none.
     */
    private String pendingPhotoUrl;
    private boolean photoRemoved;

    /**
     * Started for a result with request code 14.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ActEditProfile.class);
        activity.startActivityForResult(intent, 14);
    }

    final void saveProfile() {
        EditText tv = (EditText)findViewById(R.id.name);
        String name = tv.getText().toString();
        // A blank name shows a toast and saves nothing, pending photo changes included; they stay
        // for the next attempt.
        if (!ApiClient.isNotBlank(name)) {
            Toast.makeText(this, getString(R.string.InvalidName), Toast.LENGTH_SHORT).show();
        }
        else {
            MyApplication.instance.prefs.user.displayName = name;
            // A new image replaces the picture URL and clears any stored picture. The URL is
            // consumed once applied.
            if (pendingPhotoUrl != null) {
                MyApplication.instance.prefs.user.profilePicture = null;
                MyApplication.instance.prefs.user.profilePictureUrl = pendingPhotoUrl;
                pendingPhotoUrl = null;
            }
            // showProfileImage and onPhotoDeleted each clear the other's flag, so at most one of
            // these two blocks runs.
            if (photoRemoved) {
                MyApplication.instance.prefs.user.profilePicture = null;
                MyApplication.instance.prefs.user.profilePictureUrl = null;
                photoRemoved = false;
            }

            // Once this is set, onLoginSucceeded closes the screen.
            saved = true;
            SocialLoginManager.updateRegistration(this, this);
        }
    }

    @Override
    protected final void onLoginSucceeded() {
        super.onLoginSucceeded();
        if (saved)
            finish();
    }
    
    @Override
    protected final void showProfileImage(String profileImage) {
        super.showProfileImage(profileImage);
        // The newest photo wins, and a pending delete is dropped.
        pendingPhotoUrl = profileImage;
        photoRemoved = false;
    }

    @Override
    protected final void onPhotoDeleted() {
        super.onPhotoDeleted();
        // A delete cancels any photo chosen before it.
        photoRemoved = true;
        pendingPhotoUrl = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 15:
            case 16:
                // Codes 15 and 16 go to the inherited handleActivityResult; any other code also
                // reaches the login manager.
                handleActivityResult(requestCode, resultCode, intent);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                MyApplication.instance.loginManager.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The base class sees each click first, so its own buttons keep working.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.updatemobile:
                // Opens the phone number screen; nothing here is saved first.
                ActLoginGetPhone.start(this);
                break;

            case R.id.updateaccount:
                saveProfile();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Calls initLayout on the base class with this screen's layout, in place of calling
        // onCreate on it.
        super.initLayout(savedInstanceState, R.layout.acteditprofile);

        EditText tv = (EditText)findViewById(R.id.name);
        tv.setText(MyApplication.instance.prefs.user.displayName);
        tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                saveProfile();
                return true;
            }
        });

        findViewById(R.id.updateaccount).setOnClickListener(this);
        findViewById(R.id.updatemobile).setOnClickListener(this);

        // Clears pending photo changes after layout setup, so a save applies only changes made
        // from here on.
        photoRemoved = false;
        pendingPhotoUrl = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up leaves with RESULT_CANCELED; edits not yet saved are not applied.
                setResult(Activity.RESULT_CANCELED);
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.setCustomDimension(this, null);
    }
}
