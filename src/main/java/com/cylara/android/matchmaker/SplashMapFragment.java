/*
 * A map fragment that, each time its host activity is created (recreations included), starts
 * ActMain from the hosting ActSplash. Apart from that it behaves as SupportMapFragment does.
 */
package com.cylara.android.matchmaker;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment used on ActSplash. Once attached, it starts ActMain.
 */
public final class SplashMapFragment extends SupportMapFragment
{

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs on the UI thread, so runOnUiThread executes this immediately
		// rather than queueing it.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public final void run()
			{
				// The cast fails if this fragment is hosted by any activity other than ActSplash.
				ActSplash splash = (ActSplash)getActivity();
				Intent intent = new Intent(splash, ActMain.class);
				splash.startActivity(intent);
			}
		});
	}
}
