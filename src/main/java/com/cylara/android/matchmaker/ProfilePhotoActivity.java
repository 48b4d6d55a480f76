/*
 * Shared screen base for editing the profile photo. Subclasses call initLayout from onCreate and
 * forward results to handleActivityResult, which turns a camera or gallery result into a file and
 * starts UploadTask. Login results reach onLoginResult, which lets subclasses react through
 * onLoginSucceeded or shows the error in a dialog. setLoading toggles the busy view meanwhile.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the screens with a profile photo (R.id.profilepic). Tapping the photo opens
 * PhotoPickerDialog; a taken or picked photo is uploaded by UploadTask, which hands the URL back
 * through showProfileImage.
 */
public abstract class ProfilePhotoActivity extends BaseActivity implements View.OnClickListener, LoginListener {
    /** Region of the S3 bucket UploadTask writes to. */
    public static Regions awsRegion = Regions.US_EAST_1;

    /** Where the camera writes the photo; set by PhotoPickerDialog before it starts the camera. */
    public File tempPhotoFile;

    /**
     * Stands in for onCreate in the subclasses: it calls super.onCreate, sets the layout, the
     * toolbar with up, and shows the current user's photo.
     */
    protected void initLayout(Bundle savedInstanceState, int layout) {
        // The layout must contain R.id.toolbar and R.id.profilepic, and R.id.busy for setLoading.
        super.onCreate(savedInstanceState);
        setContentView(layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.profilepic).setOnClickListener(this);
        // With no user yet, the view keeps its default image.
        if (MyApplication.instance.prefs.user != null)
            ((CachedImageView) findViewById(R.id.profilepic)).setCachedImage(MyApplication.instance.prefs.user.getAvatarUrl());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.profilepic)
            PhotoPickerDialog.showPhotoPicker(this);
    }

    /**
     * Request 15 is the camera (the photo is in tempPhotoFile), 16 the gallery (the picked image
     * is copied to a cache file first). Both files are deleted after the upload.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, so the photo stays as it is.
        if (resultCode != Activity.RESULT_OK)
            return;
        File file = null;
        if (requestCode == 15) {
            file = tempPhotoFile;
        } else if (requestCode == 16 && data != null && data.getData() != null) {
            try {
                // UploadTask takes a File, so the picked content is first copied into a new file
                // in the app's cache directory.
                file = File.createTempFile("photo", ".jpg", getCacheDir());
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(file);
                ApiClient.copyStream(in, out);
                out.close();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                file = null;
            }
        }
        if (file != null)
            new UploadTask(this, file, true).execute();
    }

    /** Shows the uploaded photo; a null URL (failed upload) leaves the view as it is. */
    protected void showProfileImage(String url) {
        if (url != null)
            ((CachedImageView) findViewById(R.id.profilepic)).setCachedImage(url);
    }

    /** The photo was deleted in the picker. */
    protected void onPhotoDeleted() {
        ((CachedImageView) findViewById(R.id.profilepic)).setCachedImage(null);
    }

    /** Runs after a successful login or registration update. */
    protected void onLoginSucceeded() {
        // After this, a camera result arriving without a new picker run finds no file and uploads
        // nothing.
        tempPhotoFile = null;
    }

    @Override
    public void setLoading(boolean isLoading) {
        findViewById(R.id.busy).setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoginResult(boolean isSuccess, String text, char typeChar) {
        if (isSuccess)
            onLoginSucceeded();
        else
            new AlertDialog.Builder(this, R.style.MyDialog)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }
}
