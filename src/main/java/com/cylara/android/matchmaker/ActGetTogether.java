/*
 * Hosts one get-together for a match: a header with both teams and kickoff time above three tabs
 * for picking a venue, managing friends and chatting. `launch` narrows the caller's user and
 * attendance lists to the ids the get-together references and opens either a join prompt or this
 * activity. `onCreate` reads those extras, sorts the attendances and pulls the signed-in user's
 * own entries out of the shared lists. The tab fragments then call back into `save`, `search` and
 * `saveMyAttendance`, which start background threads against the `api/v1/my/get_togethers`
 * endpoints. `changed` and `creating` build up across those calls and are handed to
 * `ApiClient.setGetTogetherResult` when the user leaves with Back.
 */
package com.cylara.android.matchmaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActGetTogether extends PubNubChatActivity
                            implements View.OnClickListener
                                     , TabHost.OnTabChangeListener
                                     , Comparator
{
    /**
     * Other participants only: `extractOwnEntries` removes the signed-in user from this list after
     * the intent is read.
     */
    public  ArrayList<User>       users;
    /**
     * Sorted by `compare`, then stripped of the signed-in user's own attendance, which moves to
     * `myAttendance`.
     */
    public  ArrayList<Attendance> attendances;
    /**
     * Null while a new get-together is being created; that null decides POST versus PUT, switch
     * visibility and whether a chat channel exists.
     */
    public  GetTogether           getTogether;
    public  Venue                 venue;
    public  ArrayList<Venue>      venueOptions;
    public  String                searchText;
    /**
     * Set by every save or update call and reported when the user backs out, so the caller knows
     * to refresh.
     */
    public  boolean               changed    = false;
    public  User                  currentUser;
    public  Attendance            myAttendance;

    private LayoutInflater        inflater;
    private Match                 match;
    private ArrayList<Team>       teams;
    /**
     * Becomes true the first time `save` runs with no existing get-together, telling the caller a
     * new one was created rather than edited.
     */
    private boolean               creating   = false;
    private ArrayList<Venue>      venues;

    @SuppressLint("InflateParams")
    private View createTabView(int titleId) {
        ViewGroup tab;

        // Inflated with a null parent because the tab host attaches the indicator itself.
        tab = (ViewGroup) inflater.inflate(R.layout.tabactgettogether, null);
        ((TextView) tab.findViewById(R.id.name)).setText(titleId);
        return tab;
    }

    public static void launch(Activity     context,
                              GetTogether  getTogether,
                              ArrayList<Team> teams,
                              Match        match,
                              ArrayList<User> users,
                              ArrayList<Attendance> attendances,
                              Venue        venue,
                              ArrayList<Venue> venues,
                              String       startTab)
    {
        // Without teams and a match, the header cannot be drawn, so nothing is launched.
        if (teams == null || match == null) {
            return;
        }

        // Keeps only the users whose ids the get-together lists, in `userIds` order; ids with no
        // matching user are skipped. With no get-together, both filtered lists stay empty.
        ArrayList<User> filteredUsers = new ArrayList<User>();
        if (getTogether != null) {
            for (int i = 0; i < getTogether.userIds.length; i++) {
                int id = getTogether.userIds[i];
                for (int j = 0; j < users.size(); j++) {
                    User user = users.get(j);
                    if (user.id == id) {
                        filteredUsers.add(user);
                        break;
                    }
                }
            }
        }

        ArrayList<Attendance> filteredAttendances = new ArrayList<Attendance>();
        if (getTogether != null) {
            for (int i = 0; i < getTogether.attendanceIds.length; i++) {
                int id = getTogether.attendanceIds[i];
                for (int j = 0; j < attendances.size(); j++) {
                    Attendance attendance = attendances.get(j);
                    if (attendance.id == id) {
                        filteredAttendances.add(attendance);
                        break;
                    }
                }
            }
        }

        Intent intent = new Intent();
        intent.putExtra("match", match);
        intent.putExtra("gettogether", getTogether);
        intent.putExtra("users", filteredUsers);
        intent.putExtra("attendances", filteredAttendances);
        intent.putExtra("teams", teams);
        intent.putExtra("venues", venues);
        intent.putExtra("venue", venue);
        intent.putExtra("starttab", startTab);
        // Someone who is not attending sees the join prompt (request code 7) instead of this
        // activity (request code 6); a null get-together means creating, which goes straight here.
        if (getTogether != null && !getTogether.attending) {
            intent.setClass(context, ActPromptJoinGetTogether.class);
            context.startActivityForResult(intent, 7);
        } else {
            intent.setClass(context, ActGetTogether.class);
            context.startActivityForResult(intent, 6);
        }
    }

    /**
     * Drives switch visibility from the current tab and the creating state. On the chat tab both
     * switches are hidden. Otherwise notifications show only for an existing get-together and the
     * private switch only while creating.
     */
    final void refreshSwitches() {
        FragmentTabHost tabHost;
        boolean isChat;
        boolean isCreating;

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        isChat = tabHost.getCurrentTabTag().equals("chat");
        isCreating = getTogether == null;

        findViewById(R.id.notifications).setVisibility(isChat || isCreating ?
                                                                            View.GONE :
                                                                            View.VISIBLE);

        // The private switch is only offered while creating
        findViewById(R.id.private_).setVisibility(isChat || !isCreating ?
                                                                       View.GONE :
                                                                       View.VISIBLE);
    }

    /**
     * Must run after `users` and `attendances` are read; it moves the signed-in user's entries out
     * of those lists. If the user is not among the participants, the stored profile stands in for
     * `currentUser`, while `myAttendance` stays null.
     */
    final void extractOwnEntries() {
        currentUser = null;
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            if (user.id == MyApplication.instance.prefs.user.id) {
               currentUser = user;
               users.remove(i);
               break;
            }
        }
        if (currentUser == null) {
            currentUser = MyApplication.instance.prefs.user;
        }

        myAttendance = null;
        for (int i = 0; i < attendances.size(); i++) {
            Attendance attendance = attendances.get(i);
            if (attendance.userId == MyApplication.instance.prefs.user.id) {
               myAttendance = attendance;
               attendances.remove(i);
               break;
            }
        }
    }

    @Override
    protected final String getChannel() {
        // A channel exists only once the get-together has a uuid; `onCreate` subscribes only in
        // that case.
        return getTogether == null ?
                   null :
                   getTogether.uuid;
    }

    @Override
    protected final boolean isPushEnabled() {
        return myAttendance.notificationEnabled;
    }

    @Override
    protected final JSONObject getApnsPayload(String sender, String message) throws JSONException {
        JSONObject innerPayload;
        JSONObject outerPayload;

        innerPayload = new JSONObject();
        innerPayload.put("alert", "" + sender + ": " + message);
        innerPayload.put("badge", 1);

        outerPayload = new JSONObject();
        outerPayload.put("aps", innerPayload);
        outerPayload.put("gt_id", getTogether.id);

        return outerPayload;
    }

    @Override
    protected final JSONObject getGcmPayload(String sender, String message) throws JSONException {
        JSONObject data;
        JSONObject payload;

        data = new JSONObject();
        data.put("type", "chat");
        data.put("message", sender + ": " + message);
        data.put("gt_id", getTogether.id);
        data.put("sender_id", currentUser.id);
        payload = new JSONObject();
        payload.put("data", data);

        return payload;
    }

    @Override
    protected final void onMessagesUpdated() {
        ChatFragment chatFragment;

        chatFragment = (ChatFragment)getSupportFragmentManager().findFragmentByTag("chat");
        if (chatFragment != null) {
            chatFragment.showMessages();
        }
    }

    @Override
    public int compare(Object lhso, Object rhso) {
        Attendance lhs;
        Attendance rhs;
        int        retval;

        lhs = (Attendance)lhso;
        rhs = (Attendance)rhso;
        if (lhs.attending && !rhs.attending) {
            retval = -1;
        } else if (!lhs.attending && rhs.attending) {
            retval = 1;
        } else {
            User lhsUser = User.findById(users, lhs.userId);
            User rhsUser = User.findById(users, rhs.userId);
            retval = lhsUser.displayName.compareTo(rhsUser.displayName);
            if (retval == 0) {
                retval = lhsUser.id - rhsUser.id;
            }
        }
        return retval;
    }

    /**
     * Sends the get-together when a venue change or attendance attributes are pending; otherwise
     * it does nothing.
     */
    public final void save(JSONArray attendancesAttributes) {
        boolean       venueCreateOrUpdate;
        JSONObject    getTogetherJson;

        try {
           // A venue needs sending if it is new (id 0), if the get-together is new, or if it
           // differs from the saved one. For example, a venue with id 5 against `venueId` 3
           // qualifies.
           venueCreateOrUpdate = venue != null && (getTogether == null || venue.id == 0 || getTogether.venueId != venue.id);
           if (venueCreateOrUpdate || attendancesAttributes != null) {
               changed = true;
               if (getTogether == null) {
                   creating = true;
               }

               if (getTogether != null) {
                   // The private switch is read from the view on every save, for both update and
                   // create.
                   getTogether.isPrivate = ((SwitchCompat)findViewById(R.id.private_)).isChecked();
                   getTogetherJson = getTogether.toJson();
               } else {
                   GetTogether newGetTogether = new GetTogether();
                   newGetTogether.isPrivate = ((SwitchCompat)findViewById(R.id.private_)).isChecked();
                   // A new get-together only needs its match id and privacy flag; the server
                   // response is handled by the load thread.
                   newGetTogether.matchId = match.id;
                   getTogetherJson = newGetTogether.toJson();
               }
               // Client-side fields are dropped from the request body.
               getTogetherJson.remove("user_ids");
               getTogetherJson.remove("uuid");
               getTogetherJson.remove("attendance_ids");
               getTogetherJson.remove("attending");
               if (venueCreateOrUpdate) {
                    // An unsaved venue (id 0 or below) is sent inline as `venue_attributes` so the
                    // server creates it. A saved venue is referenced only by id.
                    if (venue.id <= 0) {
                        getTogetherJson.remove("venue_id");
                        getTogetherJson.put("venue_attributes", venue.toJson());
                    } else {
                        getTogetherJson.put("venue_id", venue.id);
                    }
                }
               if (attendancesAttributes != null) {
                   getTogetherJson.put("attendances_attributes", attendancesAttributes);
               }

               JSONObject postParams = new JSONObject();
               postParams.put("get_together", getTogetherJson);

               showBusy();
               // A new get-together is POSTed to the collection URI; an existing one is PUT to its
               // own id.
               String           uri  = getTogether == null ?
                                           "api/v1/my/get_togethers.json" :
                                           ("api/v1/my/get_togethers/" + getTogether.id + ".json");
               String           method = getTogether == null ?
                                             "POST" :
                                             "PUT";
               GetTogetherLoadThread thread = new GetTogetherLoadThread(this,
                                                                        uri,
                                                                        method,
                                                                        MyApplication.instance.prefs.getAuthHeader(),
                                                                        postParams);
               thread.start();
              }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches venues near the stored user location. The trimmed text is compared with the last
     * search, so repeated or whitespace-only variants of the same query start no new thread. For
     * example, "pub " after "pub" does nothing.
     */
    public final void search(String text) {
        text = text.trim();

        if (searchText == null || !searchText.equals(text)) {
            searchText = text;

            VenueSearchThread thread = new VenueSearchThread(this,
                                                             venues,
                                                             MyApplication.instance.prefs.user.latitude,
                                                             MyApplication.instance.prefs.user.longitude,
                                                             searchText);
            thread.start();
        }
    }

    public final void saveMyAttendance() {
        try {
            changed = true;
            // The whole attendance object is sent, so any fields the caller changed on
            // `myAttendance` go with it.
            JSONObject params = myAttendance.toJson();
            showBusy();
            new AttendanceUpdateThread(this,
                                       "api/v1/my/get_togethers/" + getTogether.id + "/attendances/" + myAttendance.id + ".json",
                                       MyApplication.instance.prefs.getAuthHeader(),
                                       params).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (!isFinishing()) {
            FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

            // Back from chat returns to the friends tab rather than leaving.
            if (tabHost.getCurrentTabTag().equals("chat")) {
                tabHost.setCurrentTabByTag("friends");
            } else {
                // The result must be set before `super.onBackPressed` finishes the activity.
                ApiClient.setGetTogetherResult(this, changed, creating);
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.notifications:
                // The switch has already toggled when the click arrives, so `checked` is the new
                // state. It travels in the URL path as true or false, with no request body.
                boolean checked = ((SwitchCompat)view).isChecked();

                changed = true;
                showBusy();
                new AttendanceUpdateThread(this,
                                           "api/v1/my/get_togethers/" + getTogether.id + "/notifications/" + checked + ".json",
                                           MyApplication.instance.prefs.getAuthHeader(),
                                           null).start();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Toolbar         toolbar;
        FragmentTabHost tabHost;
        String          startTab;
        Team            team1;
        Team            team2;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.actgettogether);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        teams = getIntent().getParcelableArrayListExtra("teams");
        // Without teams the header cannot be filled, so the activity closes at once.
        if (teams == null) {
            finish(); // Safety
        } else {
            // Fetch the basic intent stuff
            match = (Match)getIntent().getParcelableExtra("match");
            getTogether = (GetTogether)getIntent().getParcelableExtra("gettogether");
            users = getIntent().getParcelableArrayListExtra("users");
            attendances = getIntent().getParcelableArrayListExtra("attendances");
            if (attendances != null) {
                // Sorting happens before `extractOwnEntries` so `compare` can still find the
                // signed-in user in `users`.
                Collections.sort(attendances, this);
            }
            extractOwnEntries();
            venue = (Venue)getIntent().getParcelableExtra("venue");
            venues = getIntent().getParcelableArrayListExtra("venues");
            startTab = getIntent().getStringExtra("starttab");

            team1 = Team.findById(teams, match.homeTeamId);
            team2 = Team.findById(teams, match.awayTeamId);

            ((ImageView)findViewById(R.id.channel)).setImageResource(match.getChannelResource(this));
            ((ImageView)findViewById(R.id.simulcast_channel)).setImageResource(match.getSimulcastResource(this));
            ((TextView)findViewById(R.id.team1name)).setText(team1.name);
            ((TextView)findViewById(R.id.team2name)).setText(team2.name);
            ((CachedImageView)findViewById(R.id.team1pic)).setDefaultImage(R.drawable.icon_team_placeholder);
            ((CachedImageView)findViewById(R.id.team2pic)).setDefaultImage(R.drawable.icon_team_placeholder);
            ((CachedImageView)findViewById(R.id.team1pic)).setCachedImage(team1.logoUrlX2);
            ((CachedImageView)findViewById(R.id.team2pic)).setCachedImage(team2.logoUrlX2);
            ((TextView)findViewById(R.id.date)).setText(ApiClient.formatDayDate(match.gameStart));
            ((TextView)findViewById(R.id.time)).setText(ApiClient.formatTime(match.gameStart));

            // Because `searchText` is still null, this always starts an initial search with empty
            // text.
            search("");

            // Create the tabs
            tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
            tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
            // Tab order fixes the indices used below: pickplace 0, friends 1, chat 2.
            tabHost.addTab(tabHost.newTabSpec("pickplace").setIndicator(createTabView(R.string.Place)),
                           PickVenueFragment.class,
                           null);
            tabHost.addTab(tabHost.newTabSpec("friends").setIndicator(createTabView(R.string.Friends)),
            		       GetTogetherFriendsFragment.class,
            		       null);
            tabHost.addTab(tabHost.newTabSpec("chat").setIndicator(createTabView(R.string.Chat)),
                           ChatFragment.class,
                           null);
            tabHost.setOnTabChangedListener(this);
            // An unknown or missing start tab leaves the first tab, pickplace, selected.
            if (startTab != null) {
                if (startTab.equals("pickplace")) {
                    tabHost.setCurrentTab(0);
                } else if (startTab.equals("friends")) {
                    tabHost.setCurrentTab(1);
                } else if (startTab.equals("chat")) {
                    tabHost.setCurrentTab(2);
                }
            }

          ((SwitchCompat)findViewById(R.id.private_)).setChecked(getTogether != null ? getTogether.isPrivate : true);
          findViewById(R.id.notifications).setOnClickListener(this);
          SwitchCompat notifications = (SwitchCompat) findViewById(R.id.notifications);
          if (myAttendance != null) {
              notifications.setChecked(myAttendance.notificationEnabled);
          }
          // Called directly because selecting a tab that is already current triggers no tab-change
          // callback.
          refreshSwitches();

          if (getTogether != null) {
              // Chat is only joined for an existing get-together, matching `getChannel` returning
              // null while creating.
              resubscribe();
          }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuedit, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int     id;
        boolean done;

        done = false;
        id = item.getItemId();
        switch (id)
        {
            case R.id.edit:
                EditGetTogetherDialog.showEditDialog(this);
                done = true;
                break;

            case android.R.id.home:
                onBackPressed();
                done = true;
                break;
        }
        return done ?
                   true :
                   super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean valid;

        // Only the creator of an existing get-together sees the edit item.
        valid = getTogether != null &&
                getTogether.creatorId == MyApplication.instance.prefs.user.id;

        menu.findItem(R.id.edit).setVisible(valid).setEnabled(valid);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.setCustomDimension(this, "View Meetup");
    }

    @Override
    public void onTabChanged(String tabId) {
        // The match header is hidden on chat to give the message list room. Leaving chat also
        // dismisses the keyboard.
        if (tabId.equals("chat")) {
            findViewById(R.id.matchblock).setVisibility(View.GONE);
        } else {
            ApiClient.hideKeyboard(this);
            findViewById(R.id.matchblock).setVisibility(View.VISIBLE);
        }
        refreshSwitches();
    }
}
