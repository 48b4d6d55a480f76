/*
 * Drives the slide-down check-in box of a venue screen. expand shows the box, and the skip and
 * post buttons send a check-in with an empty or typed comment through CheckinPostThread. On
 * success CheckinResultTask calls collapse, which slides the box up and reports to the listener.
 * init must run before any other method, because it binds the activity, views, prefs and venue.
 * The visible flag also decides whether the cancel menu item is shown.
 */
package com.cylara.android.matchmaker;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckinPanel implements View.OnClickListener {
    CheckinListener listener;
    BaseActivity activity;
    View checkinBlock;
    Venue venue;
    private Prefs prefs;
    /**
     * True between expand and collapse; each change triggers a menu rebuild so that prepareMenu
     * can toggle the cancel item.
     */
    private boolean visible;

    public final void init(BaseActivity activity, CheckinListener listener, Prefs prefs, Venue venue) {
        this.activity = activity;
        this.listener = listener;
        this.prefs = prefs;
        this.venue = venue;
        // init resets the state and hides the box at once, without animation.
        visible = false;
        checkinBlock = activity.findViewById(R.id.checkinblock);
        checkinBlock.setVisibility(View.GONE);
        activity.findViewById(R.id.skip).setOnClickListener(this);
        activity.findViewById(R.id.post).setOnClickListener(this);
    }

    public final void createMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.menuplace, menu);
    }

    public final void prepareMenu(Menu menu) {
        // The checkin item is always hidden here; only cancel follows visible.
        menu.findItem(R.id.checkin).setVisible(false).setEnabled(false);
        boolean shown = this.visible;
        menu.findItem(R.id.cancel).setVisible(shown).setEnabled(shown);
    }

    public final boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.cancel:
                // Cancel collapses with a null comment, which still reaches
                // listener.onCheckinDone.
                collapse(null);
                return true;
            default:
                return false;
        }
    }

    public final void expand() {
        if (!visible) {
            visible = true;
            activity.supportInvalidateOptionsMenu();
            Animation slideDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
            checkinBlock.startAnimation(slideDown);
            checkinBlock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The keyboard is hidden even when the box is already collapsed; the listener is told only on
     * a real collapse, and visibility itself is not changed here.
     */
    void collapse(String comment){
        ApiClient.hideKeyboard(activity);
        if (!visible) return;
        visible = false;
        activity.supportInvalidateOptionsMenu();
        Animation slideUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up);

        slideUp.setAnimationListener(new CheckinCollapseListener(this));
        checkinBlock.startAnimation(slideUp);

        listener.onCheckinDone(comment);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
        case R.id.skip:
            // Skip sends an empty comment, which postCheckin turns into null.
            postCheckin("");
            break;
        case R.id.post:
            EditText et = (EditText)activity.findViewById(R.id.edittext);
            postCheckin(et.getText().toString());
            // The field is cleared right after sending, before the server answers.
            et.setText("");
        }
    }

    private void postCheckin(String comment) {
        try {
            final Checkin checkin = new Checkin();
            // JSONObject.put with a null value removes the key, so a null comment or date leaves
            // that field out of the request.
            checkin.comment = comment.length() == 0 ? null : comment;
            checkin.userId = prefs.user.id;
            checkin.venueId = venue.id;

            JSONObject jCheckin = new JSONObject();
            jCheckin.put("id", checkin.id);
            jCheckin.put("venue_id", checkin.venueId);
            jCheckin.put("user_id", checkin.userId);
            jCheckin.put("created_at", checkin.createdAt != null ? ApiClient.formatIsoDate(checkin.createdAt) : null);
            jCheckin.put("updated_at", checkin.updatedAt != null ? ApiClient.formatIsoDate(checkin.updatedAt) : null);
            jCheckin.put("comment", checkin.comment);
            // When the venue id is 0 or below, the venue's own JSON is sent as venue_attributes
            // along with the check-in.
            if(venue.id <= 0) {
                jCheckin.put("venue_attributes", venue.toJson());
            }
            JSONObject json = new JSONObject();
            json.put("checkin", jCheckin);

            // The busy indicator shown here is hidden again by CheckinResultTask.
            activity.findViewById(R.id.busy).setVisibility(View.VISIBLE);
            new CheckinPostThread(activity, this, json, prefs.getAuthHeader(), comment).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
