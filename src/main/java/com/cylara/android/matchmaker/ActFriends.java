/*
 * Lists users returned by the server for a query, either for browsing or, in invite mode, with a
 * checkbox per row. start opens browse mode with an optional disconnect menu.
 * startWithCurrentUsers opens invite mode with a done menu and the ids of users already chosen.
 * Both use request code 8. onCreate reads the extras and may reuse a static user cache shared by
 * all instances for ten minutes per query. Otherwise it starts FriendsFetchThread. populateList
 * then builds checkbox state parallel to users and binds the list. Checkbox changes are written
 * into checkedStates by row index, and Done returns the ids of the checked users as "userids".
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

/** ACTIVITY (No Tabs) Friends = list of people found through a service, optionally checked off for inviting. */
public class ActFriends extends BaseActivity implements
        View.OnClickListener, 
        AdapterView.OnItemClickListener,
        LoginListener {
    
    //--- List Adapter

    class FriendsAdapter extends BaseAdapter {

        /**
         * Row view holder kept in the row's tag, so recycled rows skip findViewById.
         */
        class Views {
            ImageView photo;
            CheckBox checkbox;
            TextView name;
        }

        @Override
        public final int getCount() {
            // A null user list is shown as empty.
            return users != null?users.size():0;
        }
        @Override
        public final Object getItem(int i) {
            return users.get(i);
        }
        @Override
        public final long getItemId(int i) {
            // The row id is simply its position.
            return i;
        }

        @Override
        public final View getView(int index, View row, ViewGroup parent) {
            Views v;
            if (row == null) {
                row = inflater.inflate(R.layout.cellfavpeople, parent, false);
                v = new Views();
                v.photo = ((ImageView)row.findViewById(R.id.imageView1));
                v.checkbox = ((CheckBox)row.findViewById(R.id.checkbox));

                // The listener is set once per inflated row, since rows are reused. The click
                // reaches the activity's onClick, which reads the index tag.
                v.checkbox.setOnClickListener(ActFriends.this);  
                
                v.name = ((TextView) row.findViewById(R.id.name));
                row.setTag(v);
            } else {
                v = (Views) row.getTag();
            }
            // The row index is kept on the checkbox and read back in onClick to update
            // checkedStates. A recycled row gets the index of the row it now shows.
            v.checkbox.setTag(index);

            User u = users.get(index);
            v.name.setText(u.getDisplayName(ActFriends.this, null));

            // A null checkedStates means browse mode, so the checkbox is hidden. The avatar is
            // requested square at rowHeightPx in both modes.
            if (checkedStates == null) {
                v.checkbox.setVisibility(View.GONE);
                ((CachedImageView) v.photo).setDefaultImage(R.drawable.defaultavatar);
                ((CachedImageView) v.photo).setSize(rowHeightPx, rowHeightPx);
                ((CachedImageView) v.photo).setCachedImage(u.getAvatarUrl());
            } else {
                ((CachedImageView) v.photo).setDefaultImage(R.drawable.defaultavatar);
                ((CachedImageView) v.photo).setSize(rowHeightPx, rowHeightPx);
                ((CachedImageView) v.photo).setCachedImage(u.getAvatarUrl());
                v.checkbox.setVisibility(View.VISIBLE);
                // Enabled state and checked state are both reset from the lists on every bind, so
                // a recycled row never shows the previous user's state.
                v.checkbox.setEnabled(inviteStates.get(index));
                v.checkbox.setChecked(checkedStates.get(index)); 
            }
            return row;
        }
    }
    
    //----- Data

    LayoutInflater inflater;

    /**
     * 50dp in pixels. For example, density 2.0 gives 100 and density 1.5 gives 75.
     */
    int rowHeightPx;

    // cache of users
    public static ArrayList<User> cachedUsers;
    /**
     * Time of the cached fetch in milliseconds. Zero forces the cache to count as stale. These
     * static fields outlive any single activity.
     */
    public static long lastFetchTime;
    /**
     * Query that cachedUsers belongs to. It is set when a fetch starts.
     */
    private static String cachedQuery;

    private boolean useCache;

    // true while the friends are being fetched from the server
    boolean loading;

    // If show people to check off to invite, current users have their checkbox already on.
    ArrayList<Integer> currentUserIds;
    /**
     * Parallel to users: entry i is the checkbox state of users.get(i). It is null outside invite
     * mode.
     */
    ArrayList<Boolean> checkedStates;
    /**
     * Parallel to users: whether row i's checkbox may be toggled.
     */
    ArrayList<Boolean> inviteStates;

    /**
     * Comes from the intent, or from the cache when useCache is set. It may be null.
     */
    ArrayList<User> users;
    /** Called when the friends fetch has finished. */
    final void hideProgress() {
        // Clears only the flag; the busy view is hidden separately through setLoading.
        loading = false;
    }

    @Override
    public final void setLoading(boolean isLoading) {
        findViewById(R.id.busy).setVisibility(isLoading?View.VISIBLE:View.GONE);
    }

    final void populateList() {
        // For example, user ids [5, 7] with current ids [7] give checked [false, true] and invite
        // [true, false]. If users is null, the states stay unset.
        if (currentUserIds != null && users != null) { // Invite flow
            // Current users start checked and can't be invited again.
            checkedStates = new ArrayList<Boolean>();
            inviteStates = new ArrayList<Boolean>();
            for (int ci=0; ci<users.size(); ci++) {
                int userId = users.get(ci).id;
                boolean isCurrentUser = false;
                for (int ui=0; ui<currentUserIds.size(); ui++) {
                    // The Integer is unboxed, so ids are compared by value, not by reference.
                    if (currentUserIds.get(ui) == userId) {
                        isCurrentUser = true;
                        break;
                    }
                }
                checkedStates.add(isCurrentUser);
                inviteStates.add(!isCurrentUser);
            }
        }
        
        ListView lv = (ListView) findViewById(R.id.list); 
        // The qualified name selects the package's top-level FriendsAdapter, not the nested class
        // of the same name.
        com.cylara.android.matchmaker.FriendsAdapter listadapter = new com.cylara.android.matchmaker.FriendsAdapter(this);
        lv.setAdapter(listadapter);
        
        // The empty message shows only when no fetch is running and users is null or empty.
        findViewById(R.id.nofriends).setVisibility(
                (loading || (users!=null && users.size()>0))?View.GONE:View.VISIBLE);
    }

    //----- Invite listeners

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.checkbox: {
            // Index stored by getView for the row this checkbox currently shows.
            int index = (Integer)v.getTag();
            boolean state = ((CheckBox)v).isChecked();
            // Checkboxes are visible only in invite mode, where populateList has built
            // checkedStates.
            checkedStates.set(index, state);
            break;
        }
        case R.id.invitefriends: 
            // This button's listener is set only in invite mode.
            InviteDialogFragment.shareInvite(this);
            break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // Use view to get checkbox, because it matches the click.
        if (currentUserIds != null) {
            // Toggles the box itself and then reuses onClick to copy the state into checkedStates.
            // Disabled boxes, which belong to current users, ignore row taps.
            CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
            if (cb.isEnabled()) {
                boolean state = !cb.isChecked();
                cb.setChecked(state);
                onClick(cb);
            }
        }
    }

    //----- Init

    public static void start(Activity parent, int menuid, String disconnectTarget, 
            ArrayList<User> cachedUsers, boolean usecache, String query) {
        Intent intent = new Intent(parent, ActFriends.class);
        intent.putExtra("menuid", menuid);
        intent.putExtra("disconnectTarget", disconnectTarget);
        intent.putExtra("users", cachedUsers);
        // The cast picks a putExtra overload for null. A null "curusers" means browse mode.
        intent.putExtra("curusers", (Serializable)null);
        intent.putExtra("usecache", usecache);
        intent.putExtra("query", query);
        // Code 8 is what ActFindPeople checks to refresh its rows.
        parent.startActivityForResult(intent, 8);
    }
    

    public static void startWithCurrentUsers(Fragment fragment, ArrayList<Integer> currentUserIds, 
            String query) {
        Activity parent = fragment.getActivity();
        Intent intent = new Intent(parent, ActFriends.class);
        intent.putExtra("menuid", R.menu.menudone);
        intent.putExtra("disconnectTarget", (String)null);
        intent.putExtra("users", (Serializable)null);
        intent.putExtra("curusers", currentUserIds);
        intent.putExtra("usecache", true);
        intent.putExtra("query", query);
        // Started from the fragment, so the result is delivered to the fragment.
        fragment.startActivityForResult(intent, 8);
    }
    
    @Override
    public final void onLoginResult(boolean isSuccess, String text, char typeChar) {
        if (isSuccess) {
            // On success, for example after a disconnect, the screen closes and the caller
            // refreshes on code 8.
            finish();
        } else {
            new AlertDialog.Builder(this, R.style.MyDialog)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .create().show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actfriends);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setTitle("");
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowHeightPx = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));

        //GET PARAMS
        useCache = getIntent().getBooleanExtra("usecache", false);
        // A non-null list switches on invite mode for the button, row clicks, checkbox state and
        // the Done result.
        currentUserIds = getIntent().getIntegerArrayListExtra("curusers");
        users = getIntent().getParcelableArrayListExtra("users");

        if (currentUserIds != null) {
            findViewById(R.id.invitefriends).setOnClickListener(this);
        } else {
            findViewById(R.id.invitefriends).setVisibility(View.GONE);
        }
        
        //LIST
        {
            ListView lv = (ListView) findViewById(R.id.list);
            if (currentUserIds != null) {
                lv.setOnItemClickListener(this);
            }
        }

        // If the cache is used, drop it when stale or for another query, then fetch from the server.
        loading = false;
        String query = getIntent().getStringExtra("query");
        if (useCache) {
            // The cache is dropped 600000 ms (ten minutes) after lastFetchTime, or when the query
            // differs. For example, a cache fetched at time t is cleared when the screen reopens
            // at t plus eleven minutes.
            if ((System.currentTimeMillis()>lastFetchTime+10*60*1000) || !ApiClient.stringsEqual(query, cachedQuery)) {
                lastFetchTime = 0;
                cachedUsers = null;
                cachedQuery = null;
            }
            // This replaces any users passed in the intent. After a reset it is null until the
            // fetch delivers.
            users = cachedUsers;
            
            if (cachedUsers == null && !loading) {
                loading = true;
                cachedQuery = query;
                findViewById(R.id.busy).setVisibility(View.VISIBLE);
                // The thread is given this activity, the user id, the auth header and the query.
                new FriendsFetchThread(this, 
                        MyApplication.instance.prefs.user.id, 
                        MyApplication.instance.prefs.getAuthHeader(), query
                        ).start();
            }
        }
        // BIND users to the View (layout, adapter, list)
        populateList();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu id 0, passed for authenticated services, inflates nothing.
        int menuid = getIntent().getIntExtra("menuid", 0);
        if (menuid != 0) {
            getMenuInflater().inflate(menuid, menu);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            
        case R.id.disconnect: 
            String disconnectTarget = getIntent().getStringExtra("disconnectTarget");
            int target;
            // Maps the target char f, t, g, c to 0 through 3. Any other string gives -1, which
            // disconnects nothing but still reports the item as handled.
            switch (disconnectTarget) {
                case "f": target = 0; break;
                case "t": target = 1; break;
                case "g": target = 2; break;
                case "c": target = 3; break;
                default: target = -1; 
            }
            switch (target) {
                case 0: 
                    // This activity serves as both context and listener, so onLoginResult closes
                    // it on success.
                    SocialLoginManager.disconnectFacebook(this, this);
                    break;
                case 1: 
                    SocialLoginManager.disconnectTwitter(this, this);
                    break;
                case 2: 
                    SocialLoginManager.disconnectGooglePlus(this, this);
                    break;
                case 3: 
                    SocialLoginManager.disconnectContacts(this, this);
                    break;
            }
            result = true;
            break;
            
        case R.id.done:
            // Return the ids of the checked users
            Intent intent = new Intent();
            // "userids" is sent only in invite mode. In browse mode Done returns an empty intent.
            if (currentUserIds != null) {
                ArrayList<Integer> checkedUserIds = new ArrayList<Integer>(); 
                if (users != null) {
                    for (int ci=0; ci<users.size(); ci++) {
                        // Current users start checked and cannot be unchecked, so their ids are
                        // always part of the result.
                        if (checkedStates.get(ci)) {
                            checkedUserIds.add(users.get(ci).id);
                        }
                    }
                }
                intent.putExtra("userids", checkedUserIds);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
            result = true;
            break;

        case android.R.id.home:
            // No result is set, so the caller receives the default RESULT_CANCELED.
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
        // Clears the custom analytics dimension on each resume, as ActFindPeople does.
        AnalyticsTracker.setCustomDimension(this, null);
    }

}
