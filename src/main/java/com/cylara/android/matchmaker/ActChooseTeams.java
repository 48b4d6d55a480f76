/*
 * Walks the user through picking a primary and then an optional secondary team from a list passed
 * in, writing the ids into the stored user and posting them with
 * SocialLoginManager.updateRegistration. The outcome arrives in onLoginResult: on success proceed
 * either ends the login flow through ActLogin.finishLogin or returns RESULT_OK to the caller, and
 * on failure an error dialog is shown. The field step drives the title, the menu and what a tap on
 * a row does, and updateTitle must run whenever it changes.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActChooseTeams extends BaseActivity implements AdapterView.OnItemClickListener, LoginListener {
    LayoutInflater inflater;
    ListView teamsList;
    ArrayList<Team> teams;
    /**
     * Set to 1 in onCreate and moved to 2 only from the primary team dialog; it never goes back.
     */
    int step; // 1=primary, 2=secondary
    /**
     * True when launched from login; then finishing hands off to ActLogin instead of returning a
     * result, and step 1 offers a skip item.
     */
    private boolean fromLogin;

    final void updateTitle() {
        // Invalidating the menu makes onCreateOptionsMenu run again, so the skip item disappears
        // once step reaches 2.
        supportInvalidateOptionsMenu();
        ((TextView)findViewById(R.id.title)).setText(step == 1 ? R.string.ChoosePrimaryTeam : R.string.ChooseSecondayTeam);
    }

    /**
     * Started for a result with request code 2; the teams list must be non-null or the screen
     * closes at once.
     */
    public static void launch(Activity activity, ArrayList<Team> teams, boolean fromLogin) {
        Intent intent = new Intent(activity, ActChooseTeams.class);
        intent.putExtra("teams", teams);
        intent.putExtra("islogin", fromLogin);
        activity.startActivityForResult(intent, 2);
    }

    private void finishWithOk() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void proceed() {
        if (!fromLogin) {
            finishWithOk();
        } else {
            ActLogin.finishLogin(this);
        }
    }

    @Override
    public final void setLoading(boolean busy) {
        findViewById(R.id.busy).setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onLoginResult(boolean ok, String error, char loginType) {
        if (ok) {
            proceed();
        }
        else
            new AlertDialog.Builder(this, R.style.MyDialog).setMessage(error).setPositiveButton(android.R.string.ok, null).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for codes 12 and 13 that come back OK are passed on as OK and close this screen
        // too; any other code also goes to the login manager.
        switch (requestCode) {
            case 12:
            case 13:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                MyApplication.instance.loginManager.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actchooseteams);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        this.teamsList = (ListView)findViewById(R.id.teamslist);
        this.teamsList.setOnItemClickListener(this);

        this.teams = getIntent().getParcelableArrayListExtra("teams");
        // With no teams extra there is nothing to choose from, so the screen closes.
        if (this.teams == null)
            finish();
        else {
            this.fromLogin = getIntent().getBooleanExtra("islogin", false);

            // The list uses the top-level TeamListAdapter built from this activity, and is given a
            // new one after the list shrinks in step 2.
            this.teamsList.setAdapter(new com.cylara.android.matchmaker.TeamListAdapter(this));

            step = 1;
            updateTitle();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the current teams list; in step 2 that is the shortened list the
        // rebuilt adapter shows, so the two stay in line.
        final Team team = this.teams.get(position);
        int teamId = team.id;

        if (step == 1) {
            MyApplication.instance.prefs.user.primaryTeamId = teamId;
            // Resetting the secondary id means that skipping in the dialog posts the primary team
            // with a secondary id of 0.
            MyApplication.instance.prefs.user.secondaryTeamId = 0;
            new AlertDialog.Builder(this, R.style.MyDialog)
                    .setTitle(team.name)
                    .setMessage(R.string.IsyourprimaryteamWouldyoulike)
                    .setPositiveButton(R.string.ChooseSecondayTeam, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            step = 2;
                            updateTitle();

                            // remove the primary team id from the list
                            for (int i = 0; i < teams.size(); ++i) {
                                // Removes the first team whose id matches the primary, so it
                                // cannot also be picked as secondary; e.g. with ids 5, 7, 9 and 7
                                // chosen, the list becomes 5, 9.
                                if (teams.get(i).id == MyApplication.instance.prefs.user.primaryTeamId) {
                                    teams.remove(i);
                                    break;
                                }
                            }

                            // A new adapter is set so the list redraws from the shortened teams
                            // list.
                            teamsList.setAdapter(new com.cylara.android.matchmaker.TeamListAdapter(ActChooseTeams.this));
                        }
                    })
                    .setNegativeButton(R.string.Skip, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // post the update
                            SocialLoginManager.updateRegistration(ActChooseTeams.this, ActChooseTeams.this);
                        }
                    })
                    .create().show();
        } else if (step == 2) {
            // In step 2 a tap sets the secondary team and posts both at once, with no confirmation
            // dialog.
            MyApplication.instance.prefs.user.secondaryTeamId = teamId;

            // post the update
            SocialLoginManager.updateRegistration(ActChooseTeams.this, ActChooseTeams.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In the login flow the choice of teams may be skipped, before a primary team is picked.
        if (fromLogin && step == 1)
            getMenuInflater().inflate(R.menu.menuskip, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up cancels, so the caller sees RESULT_CANCELED even if a primary team was
                // already written to prefs.
                setResult(Activity.RESULT_CANCELED);
                finish();
                ret = true;
                break;

            case R.id.skip:
                // Skip moves on without posting any update.
                proceed();
                ret = true;
                break;

            case R.id.cancel:
                // This item returns RESULT_OK even outside the login flow, unlike up.
                finishWithOk();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private class TeamListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (teams == null ? 0 : teams.size());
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
                convertView = inflater.inflate(R.layout.listchooseteams, null);

            Team team = teams.get(position);
            ((TextView)convertView.findViewById(R.id.team)).setText(team.name);

            CachedImageView teamlogo = (CachedImageView)convertView.findViewById(R.id.teamlogo);
            teamlogo.setDefaultImage(R.drawable.teamplaceholder);
            teamlogo.setCachedImage(team.logoUrlX2);
            teamlogo.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.setCustomDimension(this, null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
