/*
 * Adapts ActChooseTeams' team list to rows showing each team's name, logo and a Primary or
 * Secondary label when it is one of the signed-in user's teams. It reads teams and inflater from
 * the activity on each call, so notifyDataSetChanged after the list or the user's team ids change
 * redraws the rows.
 */
package com.cylara.android.matchmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

final class TeamListAdapter extends BaseAdapter implements ListAdapter
{
	final ActChooseTeams activity;
	
	@Override
	public int getCount()
	{
		return activity.teams != null ? activity.teams.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// getItem and getItemId carry no data (null and 0), so click handlers must index
		// activity.teams by position themselves.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		if (v == null)
		{
			v = activity.inflater.inflate(R.layout.listteam, parent, false);
			((CachedImageView)v.findViewById(R.id.pic)).setDefaultImage(R.drawable.icon_team_placeholder);
		}
		
		Team team = activity.teams.get(position);
		((TextView)v.findViewById(R.id.name)).setText(team.name);
		((CachedImageView)v.findViewById(R.id.pic)).setCachedImage(team.logoUrlX2);
		TextView primSecView = (TextView) v.findViewById(R.id.primsec);
		// Primary is checked first, so a team whose id equals both the primary and secondary ids
		// is labelled Primary.
		if (team.id == MyApplication.instance.prefs.user.primaryTeamId)
		{
			primSecView.setVisibility(View.VISIBLE);
			primSecView.setText(R.string.Primary);
		}
		else if (team.id == MyApplication.instance.prefs.user.secondaryTeamId)
		{
			primSecView.setVisibility(View.VISIBLE);
			primSecView.setText(R.string.Secondary);
		}
		else
			primSecView.setVisibility(View.GONE);
		
		return v;
	}

	TeamListAdapter(ActChooseTeams activity)
	{
		this.activity = activity;
	}
}
