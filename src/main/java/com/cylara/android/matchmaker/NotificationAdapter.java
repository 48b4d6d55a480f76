/*
 * Shows the AlertsFragment's notifications as rows with the message text and a formatted creation
 * time. It reads the fragment's list, inflater, highlight color and date formatter directly, so
 * all of them must be set before the list is drawn. An unset list counts as empty.
 */
package com.cylara.android.matchmaker;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

final class NotificationAdapter extends BaseAdapter implements ListAdapter {

	final AlertsFragment fragment;

	NotificationAdapter(AlertsFragment fragment) {
		this.fragment = fragment;
	}


	@Override
	public final int getCount() {
		return fragment.notifications != null ? fragment.notifications.size()
				: 0;
	}

	@Override
	public final Object getItem(int position) {
		return fragment.notifications.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup result;
		// Recycled rows are used as is; every field below is reset on each bind.
		if (convertView == null) {
			result = (ViewGroup) this.fragment.inflater.inflate(R.layout.listalert, parent, false);
		} else {
			result = (ViewGroup) convertView;
		}
		final Notification notification = this.fragment.notifications.get(position);
		// The color is set on every bind because rows are recycled, so a reused row cannot keep
		// the previous notification's read state.
		final TextView messageText = (TextView) result.findViewById(R.id.message);
		messageText.setText(notification.message);
		//
		// Make the text white if the notification has been read,
		// use the highlight color otherwise.
		//
		messageText.setTextColor(notification.read ? Color.WHITE : this.fragment.highlightColor);
		//
		// Set date.
		((TextView) result.findViewById(R.id.datetime)).setText(this.fragment.dateFormatter.format(notification.createdAt));
		return result;
	}
}
