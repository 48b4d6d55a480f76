/*
 * Shows a two-tab chat screen: one tab hosts ChatListFragment for active chats and the other
 * BlockedChatsFragment for blocked users. A chat id passed to launch is forwarded only to the
 * active tab's fragment, as the argument startchatid, with 0 when none was given.
 */
package com.cylara.android.matchmaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

public class ActChatsList extends BaseBusyActivity implements TabHost.OnTabChangeListener {

    @SuppressLint("InflateParams")
    private View createTabIndicator(int nameId) {
        // Relies on inflater, which onCreate sets before any tab is built; called earlier it would
        // fail on the null field.
        ViewGroup tab = (ViewGroup)inflater.inflate(R.layout.tabchats, null);
        ((TextView)tab.findViewById(R.id.name)).setText(nameId);
        return tab;
    }

    private LayoutInflater inflater;

    /**
     * The id travels as the extra startchatid and reaches the fragment unchanged.
     */
    public static void launch(Activity activity, int startChatId) {
        Intent intent = new Intent(activity, ActChatsList.class);
        intent.putExtra("startchatid", startChatId);
        activity.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actchatslist);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        Bundle chatListFlags = new Bundle();
        // The same Bundle becomes the active tab's fragment arguments; a missing extra reads as 0.
        chatListFlags.putInt("startchatid", getIntent().getIntExtra("startchatid", 0));

        FragmentTabHost tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must run before addTab, binding tab content to the realtabcontent container
        // through the support fragment manager.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Tab for Active Chats
        TabHost.TabSpec spec = tabHost.newTabSpec("active").setIndicator(createTabIndicator(R.string.Chats));
        tabHost.addTab(spec, ChatListFragment.class, chatListFlags);

        // Tab for Blocked Chats
        spec = tabHost.newTabSpec("blocked").setIndicator(createTabIndicator(R.string.BlockedUsers));
        // The blocked tab gets no arguments.
        tabHost.addTab(spec, BlockedChatsFragment.class, null);

        tabHost.setOnTabChangedListener(this);
        // Opens on the active chats tab, index 0 by the order of addTab.
        tabHost.setCurrentTab(0);
    }

    @Override
    public void onTabChanged(String tabId) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through normal back handling rather than finishing directly.
                onBackPressed();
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
        // Sends a null custom dimension to analytics on each resume.
        AnalyticsTracker.setCustomDimension(this, null);
    }
}
