package com.cylara.android.matchmaker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class ActSplash extends BaseActivity {

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsplash);
    }

    @Override
     public void onPostResume() {
     	super.onPostResume();
     	
     	// Committing in onPostResume comes after fragment state is restored, so the transaction is
     	// allowed here. The SplashMapFragment is added once, on the first resume, and not to the back
     	// stack, so back leaves the screen.
     	this.runOnUiThread(new Runnable() {
 			@Override
 			public void run() {
 		        FragmentManager fragmentManager =  getSupportFragmentManager();
 		        if (fragmentManager.findFragmentById(R.id.fragmentholder) != null)
 		        	return;
 		        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
 		        Fragment map = new SplashMapFragment();
 		        fragmentTransaction.replace(R.id.fragmentholder,map);
 		        fragmentTransaction.commit();

             }
         });
     }
     

}
