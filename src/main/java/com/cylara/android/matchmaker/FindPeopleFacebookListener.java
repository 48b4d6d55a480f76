/*
 * Handles a privacy-notice button on the find-people screen by starting Facebook login through the
 * app-wide loginManager. Results come back to the ActFindPeople held since construction.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;

final class FindPeopleFacebookListener implements
        android.content.DialogInterface.OnClickListener {
    final ActFindPeople activity;
    FindPeopleFacebookListener(ActFindPeople activity){
        this.activity = activity;
    }

    /**
     * Dismisses the privacy notice, then starts Facebook login with this activity as host and
     * listener.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        MyApplication.instance.loginManager.loginWithFacebook(
                activity, activity, 3);
    }
}
