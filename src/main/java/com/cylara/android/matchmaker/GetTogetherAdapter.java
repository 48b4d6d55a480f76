/*
 * Lists the get-togethers in activity.getTogethers. Each row names one participant with a count of
 * the others and, when the venue is known, names it.
 */
package com.cylara.android.matchmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

final class GetTogetherAdapter extends BaseAdapter implements ListAdapter
{
	final ActMatch activity;

	GetTogetherAdapter(ActMatch activity) {this.activity = activity;}


	@Override
	public final int getCount()
	{
		return activity.getTogethers != null ? activity.getTogethers.size() : 0;
	}

	@Override
	public final Object getItem(int position)
	{
		return activity.getTogethers.get(position);
	}

	@Override
	public final long getItemId(int position)
	{
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		ViewGroup v;
		// Every row uses the same layout, so any recycled view is reused as it is.
		if (convertView != null){
			v = (ViewGroup)convertView;
		}
		else{
			v = (ViewGroup)activity.inflater.inflate(R.layout.listmatchgettogether, parent, false);
		}

		GetTogether gt = (GetTogether)getItem(position);
		// Falls back to the first listed attendee when the creator is not in activity.users; with
		// no match at all the text is left empty. The count passed to the format is userIds.length
		// - 1, for example 3 for four attendees.
		User user = User.findById(activity.users, gt.creatorId);
		if (user == null && gt.userIds.length > 0){
			user = User.findById(activity.users, gt.userIds[0]);
		}

		((TextView)v.findViewById(R.id.friends)).setText(user == null ? "" : String.format(activity.getString(R.string.friendPlusCount), user.getDisplayName(activity, activity.teams), gt.userIds.length - 1));

		// A negative venueId means there is no venue. An id that is not in venueList also leaves
		// the text empty.
		Venue venue = gt.venueId >= 0 ? Venue.findById(activity.venueList, gt.venueId) : null;
		String venueText = venue != null ? String.format(activity.getString(R.string.AtVenue), venue.name) : "";
		((TextView)v.findViewById(R.id.venue)).setText(venueText);

		return v;
	}
}
