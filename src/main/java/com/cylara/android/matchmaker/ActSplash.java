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
     	// allowed here. It runs on every resume, each time with a fresh MapFragment and another
     	// back-stack entry.
     	this.runOnUiThread(new Runnable() {
 			@Override
 			public void run() {
 		        FragmentManager fragmentManager =  getSupportFragmentManager();
 		        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
 		        Fragment map = new MapFragment();
 		        fragmentTransaction.replace(R.id.fragmentholder,map);
 		        fragmentTransaction.addToBackStack(null);
 		        fragmentTransaction.commit();

             }
         });
     }
     

}
