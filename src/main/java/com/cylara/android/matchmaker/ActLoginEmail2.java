/*
 * Signs in an existing account with email and password. start opens this screen with request code
 * 11, which ActLoginEmail handles, and passes a prefilled email and the team list. The editor
 * action on the password field validates both fields and calls SocialLoginManager.loginWithEmail
 * with this activity as listener, which then reports back through setLoading and onLoginResult.
 * Success forwards the team list to ActLogin.continueAfterLogin. Failure shows the error in a
 * dialog and leaves the form open for another try.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;

public class ActLoginEmail2 extends BaseActivity implements LoginListener  {
	
	private ArrayList<Team> teams;

	public static void start(Activity activity, String email, ArrayList<Team> teams) {
		Intent intent=new Intent(activity, ActLoginEmail2.class);
		intent.putExtra("email", email);
		intent.putExtra("teams",teams);
		activity.startActivityForResult(intent,11);
	}
	
	@Override
	public final void setLoading(boolean isloading) {
		// GONE rather than INVISIBLE, so the busy view takes no layout space when hidden.
		findViewById(R.id.busy).setVisibility(isloading ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void onLoginResult(boolean success, String errorMessage, char userType) {
		if (success) {
			ActLogin.continueAfterLogin(this, teams);
		}
		else {
			new AlertDialog.Builder(this, R.style.MyDialog)
			.setMessage(errorMessage)
			.setPositiveButton(android.R.string.ok, null)
			.create().show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// *** SET CUSTOM DIMENSIONS**** //
		AnalyticsTracker.setCustomDimension(ActLoginEmail2.this, null);
	}


	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // An OK from request code 2, 12 or 13 finishes this screen with OK, which in turn lets
        // ActLoginEmail, waiting on code 11, finish too.
        switch(requestCode) { 
        case 2:
        case 12:
        case 13:
            if(resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            MyApplication.instance.loginManager.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.actloginemail2);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		// Enabling the home button is what sends android.R.id.home to onOptionsItemSelected, which
		// cancels and closes.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		teams=getIntent().getParcelableArrayListExtra("teams");
		((EditText)findViewById(R.id.email)).setText(getIntent().getStringExtra("email"));
		
		((EditText)findViewById(R.id.password)).setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fields are read when the action fires, and email is checked before password.
				// True is returned even for invalid input, so the action is always consumed.
				String email=((TextView)findViewById(R.id.email)).getText().toString();
				String password=((TextView)findViewById(R.id.password)).getText().toString();
				
				if (!ApiClient.isValidEmail(email))
					Toast.makeText(ActLoginEmail2.this,getString(R.string.InvalidEmail),Toast.LENGTH_SHORT).show();
				else if (!ApiClient.isValidPassword(password))
					Toast.makeText(ActLoginEmail2.this,getString(R.string.InvalidPassword),Toast.LENGTH_SHORT).show();
				else {
					SocialLoginManager.loginWithEmail(ActLoginEmail2.this, ActLoginEmail2.this, email, password);
				}
				return true;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


}
