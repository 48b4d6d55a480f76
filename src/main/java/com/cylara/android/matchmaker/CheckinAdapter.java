/*
 * Lists the check-ins held by ActCheckins, showing each check-in's user avatar, name and comment.
 * The user for a row is looked up by id in the activity's user list every time a row is bound. The
 * adapter reads activity state directly, so rows reflect the checkins and users lists as they are
 * when drawn.
 */
package com.cylara.android.matchmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

final class CheckinAdapter extends BaseAdapter implements ListAdapter {

	final ActCheckins activity;

	CheckinAdapter(ActCheckins activity) {
		this.activity = activity;
	}


	@Override
	public final int getCount() {
		return activity.checkins != null ? activity.checkins.size() : 0;
	}

	@Override
	public final Object getItem(int position) {
		return activity.checkins.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final ViewGroup result;
		// Image defaults and diameter are set only on inflation; recycled rows keep them.
		if (convertView == null) {
			result = (ViewGroup) activity.inflater.inflate(R.layout.listcheckin,
					parent, false);
			((CachedImageView) result.findViewById(R.id.pic))
					.setDefaultImage(R.drawable.icon_person);
			((CachedImageView) result.findViewById(R.id.pic)).setDiam(-1);
		} else {
			result = (ViewGroup) convertView;
		}

		final Checkin checkin = activity.checkins.get(position);
		// A check-in whose user is not in the list shows "?" with a null avatar URL. A null
		// comment is shown as empty text so a recycled row's old comment is replaced.
		final User user = User.findById(activity.users, checkin.userId);
		((CachedImageView) result.findViewById(R.id.pic))
				.setCachedImage(user != null ? user.getAvatarUrl() : null);
		((TextView) result.findViewById(R.id.name)).setText(user != null ? user
				.getDisplayName(activity, null) : "?");
		((TextView) result.findViewById(R.id.comment))
				.setText(checkin.comment != null ? checkin.comment : "");

		return result;
	}
}
