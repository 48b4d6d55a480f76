/*
 * Registers a new account from an email, a display name, a password entered twice and an optional
 * profile photo. start opens this screen with request code 10 and passes a prefilled email and the
 * team list. createAccount validates the form and hands it to SocialLoginManager.registerWithEmail
 * with this activity as listener; photoUrl carries the photo chosen through the inherited photo
 * callbacks into that call. The team list goes on to ActLogin.continueAfterLogin after success, or
 * to ActLoginEmail2 for users who already have an account.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;

public class ActLoginEmail extends ProfilePhotoActivity implements OnClickListener, LoginListener {
	
	private String photoUrl;
	private ArrayList<Team> teams;

	public static void start(Activity activity, String email, ArrayList<Team> teams) {
		Intent intent=new Intent(activity, ActLoginEmail.class);
		intent.putExtra("email", email);
		intent.putExtra("teams",teams);
		activity.startActivityForResult(intent,10);
	}
	
	/**
	 * The checks run in a fixed order and only the first failure is shown. For example, a valid
	 * email with a blank name reports InvalidName even when the passwords also differ.
	 * Registration starts only when all four checks pass.
	 */
	final void createAccount()
	{
		String email=((TextView)findViewById(R.id.email)).getText().toString();
		String password1=((TextView)findViewById(R.id.password1)).getText().toString();
		String password2=((TextView)findViewById(R.id.password2)).getText().toString();
		String name=((TextView)findViewById(R.id.name)).getText().toString();
		
		if (!ApiClient.isValidEmail(email))
			Toast.makeText(this,getString(R.string.InvalidEmail),Toast.LENGTH_SHORT).show();
		else if (!ApiClient.isNotBlank(name))
			Toast.makeText(this,getString(R.string.InvalidName),Toast.LENGTH_SHORT).show();
		else if (!ApiClient.isValidPassword(password1))
			Toast.makeText(this,getString(R.string.InvalidPassword),Toast.LENGTH_SHORT).show();
		else if (!password1.equals(password2))
			Toast.makeText(this,getString(R.string.PasswordMistmatch),Toast.LENGTH_SHORT).show();
		else
		{
			// photoUrl holds whatever showProfileImage last stored. It is null if no photo was set or
			// after onPhotoDeleted cleared it.
			SocialLoginManager.registerWithEmail(this,this,email,password1,name,photoUrl);
		}
	}

	@Override
	protected final void onLoginSucceeded() {
		ActLogin.continueAfterLogin(this, teams);
	}

	@Override
	protected final void showProfileImage(String url) {
		super.showProfileImage(url);
		// A null argument keeps the previously stored URL instead of clearing it.
		if (url!=null)
			photoUrl=url;
	}

	@Override
	protected final void onPhotoDeleted() {
		super.onPhotoDeleted();
		photoUrl=null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// *** SET CUSTOM DIMENSIONS**** //
		AnalyticsTracker.setCustomDimension(ActLoginEmail.this, null);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Codes 11 and 12 are the ones ActLoginEmail2.start and ActLoginGetPhone.start use. An OK
        // from any listed child passes OK up to whoever started this screen with code 10, and any
        // other result code leaves the screen open.
        switch(requestCode) { 
        case 2:
        case 11:
        case 12:
        case 13:
            if(resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            break;
        case 15:
        case 16:
        	handleActivityResult(requestCode, resultCode, data);
        	break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            // Codes not handled above go to both the superclass and the app's login manager.
            MyApplication.instance.loginManager.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initLayout receives the layout id and must run before the findViewById calls below,
		// which look up views in that layout.
		super.initLayout(savedInstanceState,R.layout.actloginemail);
		
		teams=getIntent().getParcelableArrayListExtra("teams");
		((EditText)findViewById(R.id.email)).setText(getIntent().getStringExtra("email"));
		((EditText)findViewById(R.id.name)).setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				createAccount();
				return true;
			}
		});
		
		findViewById(R.id.createaccount).setOnClickListener(this);
		findViewById(R.id.alreadyhaveaccount).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.createaccount:
			createAccount();
			break;
			
		case R.id.alreadyhaveaccount:
			// Passes the email as currently typed, so edits made here carry over to the sign-in
			// screen.
			ActLoginEmail2.start(this, ((TextView)findViewById(R.id.email)).getText().toString(), teams);
			break;

		}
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
