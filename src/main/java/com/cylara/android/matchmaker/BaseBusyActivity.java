/*
 * Counts nested busy requests so the R.id.busy view becomes visible on the first showBusy and is
 * hidden again only when every showBusy has been matched by a hideBusy.
 */
package com.cylara.android.matchmaker;

import android.os.Bundle;
import android.view.View;

public class BaseBusyActivity extends BaseActivity
{
	private int busyCount = 0;

	protected final void showBusy()
	{
		if (busyCount++ == 0)
			findViewById(R.id.busy).setVisibility(View.VISIBLE);
	}

	protected final void hideBusy()
	{
		if (--busyCount == 0)
			findViewById(R.id.busy).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
