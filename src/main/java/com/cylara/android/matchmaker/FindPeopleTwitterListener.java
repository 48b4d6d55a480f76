/*
 * Handles a privacy-notice button on the find-people screen by starting Twitter login through the
 * app-wide loginManager. Results come back to the ActFindPeople held since construction.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;

final class FindPeopleTwitterListener implements
        android.content.DialogInterface.OnClickListener {
    final ActFindPeople activity;
    FindPeopleTwitterListener(ActFindPeople activity){
        this.activity = activity;
    }

    /**
     * Dismisses the privacy notice, then starts Twitter login with this activity as host and
     * listener.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        MyApplication.instance.loginManager.loginWithTwitter(
                activity, activity, 3);
    }
}
