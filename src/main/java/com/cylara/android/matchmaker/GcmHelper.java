/*
 * Tracks this device's push registration id. ensureRegistered returns at once when an id is
 * already held, and refuses when no user is signed in or the Play services check fails. Otherwise
 * it loads the id saved in the shared preferences, dropping it when it was stored under a
 * different app version code. If no usable id remains, it starts a GcmRegisterTask once per
 * helper, guarded by registrationRequested, and leaves registrationId null.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GcmHelper
{
	public String registrationId;

	boolean registrationRequested = false;
	static com.google.android.gms.c.b gcmInstance;

	static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(ActMain.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	static int getAppVersion(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Rethrown unchecked, so callers need no handling for this case.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private static boolean isPlayServicesAvailable(Context context)
	{
		try
		{
			// Only a result of 0 counts as available, and any exception counts as unavailable.
			return com.google.android.gms.common.e.a(context.getApplicationContext()) == 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public final boolean ensureRegistered(Context context)
	{
		if (registrationId != null)
			return true;
		else if (MyApplication.instance.prefs.user == null || !isPlayServicesAvailable(context))
			return false;
		else
		{
			context = context.getApplicationContext();

			if (gcmInstance == null)
				gcmInstance = com.google.android.gms.c.b.a(context);

			final SharedPreferences prefs = getPrefs(context);
			String registrationId = prefs.getString("registration_id", "");
			if (registrationId.isEmpty())
				registrationId = "";
			else
			{
				// A missing stored version falls back to Integer.MIN_VALUE, which does not match a
				// normal version code, so in practice the saved id is dropped.
				int appVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
				if (appVersion != getAppVersion(context.getApplicationContext()))
					registrationId = "";
			}
			this.registrationId = registrationId;

			if (this.registrationId == null || this.registrationId.isEmpty())
			{
				if (!registrationRequested)
				{
					this.registrationId = null;
					registrationRequested = true;
					ApiClient.executeTask(new GcmRegisterTask(this, context));
				}
			}

			// True here means registration can proceed, even while the id is still null and the
			// task is pending.
			return true;
		}
	}
}
