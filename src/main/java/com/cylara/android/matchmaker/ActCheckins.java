/*
 * Lists the check-ins at one venue, read from the extra place, and lets the user add their own
 * through a CheckinPanel bound to the toolbar menu. The screen closes at once without a stored
 * user or a venue. loadCheckins starts a CheckinsLoader only while no list is held and none is
 * running, and onCheckinDone clears the list after a post so the next call fetches it again. The
 * list view is rebuilt by refreshList on each load request.
 */
package com.cylara.android.matchmaker;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActCheckins extends BaseActivity implements View.OnClickListener, CheckinListener {
    ArrayList<User> users;
    /**
     * Null until set, and set back to null by onCheckinDone after a post; loadCheckins only
     * fetches while it is null.
     */
    ArrayList<Checkin> checkins;
    private Venue venue;
    LayoutInflater inflater;
    private CheckinPanel menuHelper;

    /**
     * Keeps a second loader from starting while one runs, and hides the empty notice in
     * refreshList while true.
     */
    boolean loading = false;
    private void loadCheckins() {
        // A venue id of 0 or below never fetches, so such a venue just shows the empty notice.
        if (checkins == null && venue.id > 0) {
            if (!loading) {
                loading = true;
                findViewById(R.id.busy).setVisibility(View.VISIBLE);
                new CheckinsLoader(this, venue.id).start();
            }
        }

        // Runs whether or not a fetch started, so the busy or empty state shows right away.
        refreshList();
    }

    /**
     * Sets a fresh top-level CheckinAdapter on each call rather than reusing the old one.
     */
    final void refreshList() {
        ((ListView)findViewById(R.id.list)).setAdapter(new com.cylara.android.matchmaker.CheckinAdapter(this));

        // E.g. with loading false and checkins null or empty the notice shows; with loading true
        // it stays hidden even for an empty list.
        this.findViewById(R.id.nothingsaid).setVisibility(!loading && (checkins == null || checkins.size() <= 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actcheckins);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        if (MyApplication.instance.prefs.user == null)
            // needs user
            finish();
        else {
            this.venue = getIntent().getParcelableExtra("place");
            if (this.venue == null)
                finish();
            else {
                ((TextView)findViewById(R.id.name)).setText(venue.name);
                ((TextView)findViewById(R.id.address)).setText(venue.address);

                findViewById(R.id.haveyoursay).setOnClickListener(this);

                menuHelper = new CheckinPanel();
                // The panel gets this activity twice, as its context and as the CheckinListener,
                // together with the stored prefs and the venue.
                menuHelper.init(this, this, MyApplication.instance.prefs, venue);

                loadCheckins();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.haveyoursay:
                // The have-your-say button opens the panel.
                menuHelper.expand();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The panel adds its items before the base class adds any of its own.
        menuHelper.createMenu(menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returns true without calling the base class, so the panel alone decides the menu's
        // state.
        menuHelper.prepareMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // The panel gets first claim on each item; only items it does not handle reach the switch,
        // where up finishes the screen.
        if (!menuHelper.onMenuItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;

                default:
                    ret = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return ret;
    }

    private class CheckinAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (checkins == null ? 0 : checkins.size());
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.listcheckins, null);

            // Binds the row the way the top-level adapter does.
            new com.cylara.android.matchmaker.CheckinAdapter(ActCheckins.this).getView(position, convertView, parent);

            return convertView;
        }
    }

    @Override
    public final void onVenueSelected(Venue venue) {
    }

    @Override
    public final void onCheckinDone(String comment) {
        // A posted check-in (comment not null) clears the list, which lets loadCheckins fetch
        // again. On cancel the current list is just redrawn.
        if (comment != null)
            checkins = null;
        loadCheckins();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.setCustomDimension(this, null);
    }
}
