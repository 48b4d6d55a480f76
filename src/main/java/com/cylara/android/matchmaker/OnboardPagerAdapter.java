/*
 * Supplies the onboarding pager's pages from two flags on ActLogin. instructionsEnabled adds four
 * instruction layouts, and loginEnabled adds one login page after them. getCount and getItem read
 * the same flags, so the pages and the count agree only while the flags stay unchanged.
 */
package com.cylara.android.matchmaker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public final class OnboardPagerAdapter extends FragmentStatePagerAdapter
{
	final ActLogin login;

	public OnboardPagerAdapter(ActLogin login, FragmentManager fm)
	{
		super(fm);
		this.login = login;
	}

	@Override
	public Fragment getItem(int position)
	{
		Fragment frag;

		// With both flags set the count is 5: positions 0-3 are instruction layouts and 4 is the
		// login fragment. With instructions off, the count is 1 and position 0 is the login
		// fragment.
		if (login.instructionsEnabled && position < 4)
		{
			switch (position)
			{
				case 0:
					frag = LayoutFragment.newInstance(R.layout.pgeonboard1);
					break;

				case 1:
					frag = LayoutFragment.newInstance(R.layout.pgeonboard2);
					break;

				case 2:
					frag = LayoutFragment.newInstance(R.layout.pgeonboard3);
					break;

				case 3:
					frag = LayoutFragment.newInstance(R.layout.pgeonboard4);
					break;

				// Positions 0-3 all have cases, so this branch only gives null for a negative
				// position.
				default:
					frag = null;
					break;
			}
		}
		else
		{
			frag = new ActLoginOnboardFragment();
		}

		return frag;
	}

	@Override
	public int getCount()
	{
		return (login.instructionsEnabled ? 4 : 0) + (login.loginEnabled ? 1 : 0);
	}
}
