/*
 * Shows each entry of activity.subscriptions as a switch whose text and checked state come from
 * the subscription; the activity handles the taps.
 */
package com.cylara.android.matchmaker;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class SubscriptionsAdapter extends BaseAdapter implements ListAdapter
{
	final ActNotifications activity;

	SubscriptionsAdapter(ActNotifications activity) {this.activity = activity;}


	@Override
	public final int getCount()
	{
		return activity.subscriptions != null ? activity.subscriptions.size() : 0;
	}

	@Override
	public final Object getItem(int position)
	{
		// getItem returns null; rows are read from activity.subscriptions by position instead.
		return null;
	}

	@Override
	public final long getItemId(int position)
	{
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View v;
		if (convertView != null){
			v = convertView;
		}
		else{
			v = activity.inflater.inflate(R.layout.listsubs, parent, false);
		}
		// The tag is set to the position on every bind, recycled rows included, so the click
		// handler can map a switch back to its subscription.
		v.setTag(position);

		Subscription subscription = activity.subscriptions.get(position);
		// The root of the listsubs layout must be a SwitchCompat, or this cast fails.
		SwitchCompat sw = (SwitchCompat)v;
		sw.setText(subscription.description);
		sw.setChecked(subscription.status);
		sw.setOnClickListener(activity);

		return v;
	}
}
