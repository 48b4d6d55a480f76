/*
 * Static helpers that pass app actions to the analytics tracker held by MyApplication, reached
 * through the given Activity's application. trackDeclinedCheckin and trackLogin fix the category,
 * action and label strings and delegate to trackEvent, which fills a builder with the event keys
 * and a value of 1. setCustomDimension and setUserDimensions set string keys on the tracker
 * itself; the user id and team keys are set only while a signed-in user is stored in the app's
 * preferences.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;

import java.util.ArrayList;

public final class AnalyticsTracker
{
	public static void trackDeclinedCheckin(Activity activity)
	{
		AnalyticsTracker.trackEvent(activity, "Venue", "Declined Check in", "Decliened to Checked in");
	}

	public static void setCustomDimension(Activity activity, String dimension)
	{
		com.google.android.gms.analytics.g tracker = ((MyApplication) activity.getApplication()).getTracker();
		tracker.a("&cd", dimension);
		tracker.a(new com.google.android.gms.analytics.e().a());
	}

	public static void trackEvent(Activity activity, String category, String action, String label)
	{
		com.google.android.gms.analytics.g tracker = ((MyApplication) activity.getApplication()).getTracker();
		com.google.android.gms.analytics.c builder = new com.google.android.gms.analytics.c();
		builder.a("&ec", category);      // Event Category.
		builder.a("&ea", action);           // Event Action.
		builder.a("&el", label);          // Event label.
		// Every event sent through here carries the value "1"; callers have no way to change it.
		builder.a("&ev", Long.toString(1));               // Event value.
		tracker.a(builder.a());
	}

	public static void setUserDimensions(Activity activity, ArrayList<Team> teams)
	{
		com.google.android.gms.analytics.g tracker = ((MyApplication) activity.getApplication()).getTracker();

		if (MyApplication.instance.prefs.user != null)
		{
			tracker.a("&uid", String.valueOf(MyApplication.instance.prefs.user.id));
	
			// When no team with the user's id is in the list, the matching key is left as it was.
			Team team = Team.findById(teams, MyApplication.instance.prefs.user.primaryTeamId);
			if (team != null)
				tracker.a("&cd1", team.name);
	
			team = Team.findById(teams, MyApplication.instance.prefs.user.secondaryTeamId);
			if (team != null)
				tracker.a("&cd2", team.name);
		}
	}

	public static void trackLogin(Activity activity, String method)
	{
		AnalyticsTracker.trackEvent(activity, "Login", "Authenticated", "Authenticated With " + method);
	}
}
