/*
 * Feeds the friend list of ActFriends and reads all its data straight from the activity's fields.
 * The users list gives names and avatars. When currentUserIds is set, checkedStates and
 * inviteStates give each position's checkbox state. Rows are recycled, and the activity itself is
 * the checkbox click listener, with the row position carried in each checkbox tag.
 */
package com.cylara.android.matchmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

final class FriendsAdapter extends BaseAdapter implements ListAdapter
{
	final ActFriends friends;

	FriendsAdapter(ActFriends friends)
	{
		this.friends = friends;
	}

	public int getCount()
	{
		// A null users list shows as an empty list.
		return (friends.users != null) ? friends.users.size() : 0;
	}

	public Object getItem(int position)
	{
		// Items and ids are not used; rows are addressed by position only.
		return null;
	}

	public long getItemId(int position)
	{
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewGroup rowView;

		if (convertView == null)
		{
			// If it's not recycled, initialize some attributes
			rowView = (ViewGroup) friends.inflater.
				inflate(R.layout.listactfriend, parent, false);

			CachedImageView iv =
				(CachedImageView) rowView.findViewById(R.id.pic);
			iv.setDefaultImage(R.drawable.icon_person);

			// The row mode, with a checkbox or without one, is fixed when the row is inflated, and
			// recycled rows keep that setup.
			if (friends.currentUserIds != null)
				rowView.findViewById(R.id.checkbox).setOnClickListener(friends);
			else
			{
				rowView.findViewById(R.id.checkbox).setVisibility(View.GONE);
				rowView.setClickable(false);
			}
		}
		else
		{
			rowView = (ViewGroup) convertView;
		}

		User user = friends.users.get(position);
		TextView tv = (TextView) rowView.findViewById(R.id.name);
		tv.setText(user.getDisplayName(friends, null));

		CachedImageView iv = (CachedImageView) rowView.findViewById(R.id.pic);
		iv.load(user.getAvatarUrl(), friends.rowHeightPx, iv.borderThickness, iv.circleColour);

		if (friends.currentUserIds != null)
		{
			CheckBox cb = (CheckBox) rowView.findViewById(R.id.checkbox);
			// The tag is reset on every bind because a recycled checkbox may have belonged to
			// another position.
			cb.setTag(Integer.valueOf(position));
			// checkedStates and inviteStates need at least as many entries as users has.
			cb.setChecked(friends.checkedStates.get(position));
			cb.setEnabled(friends.inviteStates.get(position));
		}

		return rowView;
	}
}
