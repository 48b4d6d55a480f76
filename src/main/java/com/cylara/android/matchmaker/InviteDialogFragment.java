/*
 * Builds a plain-text share intent from the invite subject and text resources and shows it in a
 * chooser, so the user picks the app that sends the invitation.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.support.v4.app.ShareCompat;

/**
 * Invites friends through a share chooser.
 */
final class InviteDialogFragment {
    /** Opens the share chooser with the invite text. */
    static void shareInvite(Activity activity) {
        ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setSubject(activity.getString(R.string.InviteSubject))
                .setText(activity.getString(R.string.InviteText))
                .setChooserTitle(R.string.InviteChooserTitle)
                .startChooser();
    }
}
