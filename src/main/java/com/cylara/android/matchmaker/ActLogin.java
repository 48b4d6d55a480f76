/*
 * Runs an onboarding pager of up to five pages: instruction pages, then a final login page, with
 * the intent deciding which parts are enabled. Page changes update the title, the buttons and the
 * five dot indicators. When a social login succeeds, `onLoginResult` hands off to team selection
 * or to `completeLogin`, and the result of that step comes back through `onActivityResult`.
 * `onCreate` also shows the location-access notice once and records in prefs that it has been
 * shown.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActLogin extends BaseActivity implements
        View.OnClickListener, LoginListener {
    /**
     * Holds the onboarding pages; `showPage` and the next and skip buttons work on its item index.
     */
    private ViewPager pager;

    /**
     * Passed on to team selection and analytics after a successful login.
     */
    ArrayList<Team> teams;
    boolean instructionsEnabled;
    boolean loginEnabled;

    /**
     * Pages 0 to 3 count as instructions when instructions are enabled; page 4 and beyond show the
     * login title and hide the next button. Skip appears only when both instructions and login are
     * enabled. Exactly one of the five dots uses the football icon; for example, `pos` 2
     * highlights the third.
     */
    private void showPage(int pos) {
        boolean instructionsVisible = instructionsEnabled && pos < 4;
        int pageIndicatorResId = R.drawable.icon_football_pag;

        ((TextView)findViewById(R.id.title)).setText(instructionsVisible ? R.string.Instructions : R.string.Login);
        findViewById(R.id.next).setVisibility(instructionsVisible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.termsblock).setVisibility(View.INVISIBLE);
        findViewById(R.id.skip).setVisibility(instructionsVisible && loginEnabled ?
                                                  View.VISIBLE :
                                                  View.INVISIBLE);
        ((ImageView)findViewById(R.id.pageindi1)).setImageResource(
                pos == 0 ? pageIndicatorResId : R.drawable.icon_pag_def);
        ((ImageView)findViewById(R.id.pageindi2)).setImageResource(
                pos == 1 ? pageIndicatorResId : R.drawable.icon_pag_def);
        ((ImageView)findViewById(R.id.pageindi3)).setImageResource(
                pos == 2 ? pageIndicatorResId : R.drawable.icon_pag_def);
        ((ImageView)findViewById(R.id.pageindi4)).setImageResource(
                pos == 3 ? pageIndicatorResId : R.drawable.icon_pag_def);
        ((ImageView)findViewById(R.id.pageindi5)).setImageResource(
                pos == 4 ? pageIndicatorResId : R.drawable.icon_pag_def);
    }

    public static void finishLogin(Activity context) {
        completeLogin(context);
    }

    public static void continueAfterLogin(Activity context, ArrayList<Team> teams) {
        // A user without a primary team (id 0 or less) must choose teams before finishing.
        if (MyApplication.instance.prefs.user.primaryTeamId <= 0) {
            ActChooseTeams.launch(context, teams, true);
        } else {
            completeLogin(context);
        }
    }

    public static void completeLogin(Activity context) {
        // An anonymous user just returns OK to the caller; everyone else goes on to finding
        // people.
        if (MyApplication.instance.prefs.user.type.equals("AnonymousUser")) {
            context.setResult(Activity.RESULT_OK);
            context.finish();
        } else {
            ActFindPeople.start(context, true);
        }
    }

    @Override
    public final void setLoading(boolean loading) {
        findViewById(R.id.busy).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onLoginResult(boolean result, String message, char loginType) {
        String networkName;

        if (result) {
            continueAfterLogin(this, teams);
            networkName = "";
            // An unrecognised login type is tracked with an empty network name.
            switch (loginType) {
                case 'f':
                    networkName = "Facebook";
                    break;
                case 'g':
                    networkName = "Google Plus";
                    break;
                case 't':
                    networkName = "Twitter";
                    break;
            }
            AnalyticsTracker.trackLogin(this, networkName);
            AnalyticsTracker.setUserDimensions(this, teams);
        } else {
            // On failure the login screen stays open and only shows the message.
            new AlertDialog.Builder(this, R.style.MyDialog).setMessage(message)
                                                           .setPositiveButton(android.R.string.ok, null)
                                                           .create()
                                                           .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // These request codes share one outcome: success with a stored user ends the login
            // with OK, and anything else logs the social session out.
            case 2:
            case 10:
            case 11:
            case 12:
            case 13:
            	if (MyApplication.instance.prefs.user == null
            	    ||
                    resultCode != Activity.RESULT_OK) {
            		SocialLoginManager.logout(this, false);
            	} else {
            		setResult(Activity.RESULT_OK);
            		finish();
            	}
                break;

            default:
               super.onActivityResult(requestCode, resultCode, data);
               // Other results go to both the superclass and the login manager so a social SDK's
               // activity result reaches it.
               MyApplication.instance.loginManager.onActivityResult(requestCode, resultCode, data);
               break;
        }
    }

    @Override
    public void onClick(View view) {
        int currentPage;

        switch (view.getId()) {
            case R.id.next:
                currentPage = pager.getCurrentItem();
                // The last page's next button ends onboarding with OK; earlier pages advance with
                // animation.
                if (currentPage + 1 == pager.getAdapter().getCount()) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    pager.setCurrentItem(currentPage + 1, true);
                }
                break;

            case R.id.termsofuse:
                ApiClient.showTermsOfUse(this);
                break;

            case R.id.privacypolicy:
                ApiClient.openPrivacyPolicy(this);
                break;

            case R.id.skip:
                // Jumps straight to the login page, index 4.
                pager.setCurrentItem(4, true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Toolbar toolbar;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.actlogin);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        instructionsEnabled = getIntent().getBooleanExtra("instructionsenable", false);
        loginEnabled = getIntent().getBooleanExtra("loginenable", false);
        teams = getIntent().getParcelableArrayListExtra("teams");

        findViewById(R.id.umm2).setVisibility(instructionsEnabled ?
                View.VISIBLE :
                View.GONE);
        // The fifth indicator exists only when the login page is enabled.
        findViewById(R.id.pageindi5).setVisibility(loginEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.termsofuse).setOnClickListener(this);
        findViewById(R.id.privacypolicy).setOnClickListener(this);
        findViewById(R.id.skip).setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageSelected(int pos) {
                showPage(pos);
            }

            @Override
            public final void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
            }
        });
        // The listener is attached before the adapter is set; `showPage(0)` is called explicitly
        // for the first page.
        pager.setAdapter(new OnboardPagerAdapter(this, getSupportFragmentManager()));

        showPage(0);

        // Shown once: the flag is saved only after the user taps OK, so dismissing another way
        // shows it again next time.
        if (instructionsEnabled && !MyApplication.instance.prefs.haveShownLocationMsg) {
            new AlertDialog.Builder(this, R.style.MyDialog).setMessage(R.string.accessLocation_blurb)
                                                           .setPositiveButton(android.R.string.ok,
                                                                              new DialogInterface.OnClickListener() {
                                                                                  public final void onClick(DialogInterface dialog, int which) {
                                                                                      dialog.dismiss();
                                                                                      MyApplication.instance.prefs.haveShownLocationMsg = true;
                                                                                      MyApplication.instance.prefs.save(ActLogin.this);
                                                                                  }
                                                                              }).create().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done;

        done = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation cancels the login flow rather than completing it.
                setResult(RESULT_CANCELED);
                finish();
                done = true;
                break;
        }
        return done ?
                   true :
                   super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.setCustomDimension(this, null);
    }
}
