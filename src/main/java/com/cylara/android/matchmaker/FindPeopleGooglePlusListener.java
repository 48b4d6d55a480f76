/*
 * Handles a privacy-notice button on the find-people screen by starting Google Plus login through
 * the app-wide loginManager. Results come back to the ActFindPeople held since construction.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;

final class FindPeopleGooglePlusListener implements
        android.content.DialogInterface.OnClickListener {
    final ActFindPeople activity;
    FindPeopleGooglePlusListener(ActFindPeople activity){
        this.activity = activity;
    }

    /**
     * Dismisses the privacy notice, then starts Google Plus login with this activity as host and
     * listener.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        MyApplication.instance.loginManager.loginWithGooglePlus(
                activity, activity, 3);
    }
}
