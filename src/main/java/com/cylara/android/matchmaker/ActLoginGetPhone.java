/*
 * Asks for a phone number, normalises it with ApiClient.formatPhoneNumber and stores it on the
 * saved user as hashedMobile. It then calls SocialLoginManager.updateRegistration with this
 * activity as listener. The islogin extra decides what success means: when it is true, proceed
 * hands off to ActLogin.completeLogin and a Skip menu item appears; when it is false, proceed just
 * closes the screen. start always sends false and uses request code 12.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

public class ActLoginGetPhone extends BaseActivity implements OnClickListener,LoginListener {

	private boolean isLogin;
	
	private void proceed()
	{
		// On the non-login path finish is called without setResult, so a caller waiting on code 12
		// receives RESULT_CANCELED.
		if (isLogin)
			ActLogin.completeLogin(this);
		else
			finish();
	}
	
	public static void start(Activity activity) {
		Intent intent=new Intent(activity, ActLoginGetPhone.class);
		intent.putExtra("islogin",false);
		activity.startActivityForResult(intent,12);
	}
	
	@Override
	public final void setLoading(boolean isloading) {
		findViewById(R.id.busy).setVisibility(isloading ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void onLoginResult(boolean success, String errorMessage, char userType) {
		if (success) {
			proceed();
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
		AnalyticsTracker.setCustomDimension(ActLoginGetPhone.this, null);
	}


	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) { 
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
		
		setContentView(R.layout.actlogingetphone);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		isLogin=getIntent().getBooleanExtra("islogin",false);

		findViewById(R.id.confirm).setOnClickListener(this);
	}
	
	/**
	 * Skipping takes the same path as a successful update but stores no phone number.
	 */
	private void proceedSkip(){
		proceed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Skip item exists only in login mode, and returning true still lets the menu show.
		if (isLogin)
			getMenuInflater().inflate(R.menu.menuskip, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		case R.id.skip:
			proceedSkip();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			// Both validation failures throw only to reach the toast after the catch, as does any
			// exception from formatting or updateRegistration. The break inside try skips the
			// toast on success. A null or empty formatted number counts as invalid.
			try {
				String mobile=((TextView)findViewById(R.id.phone)).getText().toString();
				if (!ApiClient.isValidPhoneNumber(mobile))
					throw new Exception();
				mobile=ApiClient.formatPhoneNumber(mobile);
				if (mobile==null || mobile.length()==0)
					throw new Exception();
				// The number is stored before updateRegistration is called; the call itself is not
				// given the number.
				MyApplication.instance.prefs.user.hashedMobile=mobile;
				SocialLoginManager.updateRegistration(this,this);
				break;
			} catch (Exception ex) {
			}
			Toast.makeText(this,getString(R.string.InvalidPhonenumber),Toast.LENGTH_SHORT).show();
			break;
		}
	}


}
