/*
 * Renders the activity's chat messages as rows, styled one way for the current user and another
 * for everyone else. Each message is a JSON object with a timetoken and a nested message object.
 * To decide grouping, each row reads its own message and the one before it. A timestamp appears
 * only after a gap from the previous message, and a sender name only on others' messages when the
 * sender changes. Each inflated row is tagged with its layout id so a recycled view is reused only
 * for the same layout.
 */
package com.cylara.android.matchmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatMessageAdapter extends BaseAdapter implements ListAdapter {

	final ChatFragment fragment;

	ChatMessageAdapter(ChatFragment fragment) {
		this.fragment = fragment;
	}


	@Override
	public final int getCount() {
		final ActGetTogether activity = (ActGetTogether) this.fragment.getActivity();
		return activity.messages != null ? activity.messages.size() : 0;
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final ActGetTogether activity = (ActGetTogether) this.fragment.getActivity();
		long timetoken, prevtimetoken;
		String prevuuid;
		String uuid, sender, msg, avatarUrl;
		timetoken = prevtimetoken = 0;
		// Empty defaults let the code below run on bad data. A JSONException stops parsing
		// partway, leaving the remaining fields at these values.
		prevuuid = uuid = sender = msg = avatarUrl = "";
		try {
			JSONObject jo = activity.messages.get(position);
			timetoken = jo.getLong("timetoken");
			jo = jo.getJSONObject("message");
			uuid = jo.getString("uuid");
			sender = jo.getString("sender");
			msg = jo.getString("message");
			// imageUrl is optional and falls back to null, which is handed to the image view as
			// is.
			avatarUrl = jo.optString("imageUrl", null);
			if (position > 0) {
				jo = activity.messages.get(position - 1);
				prevtimetoken = jo.getLong("timetoken");
				jo = jo.getJSONObject("message");
				prevuuid = jo.getString("uuid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final boolean isMine;
		isMine = uuid.equals(MyApplication.instance.prefs.user.uuid);
		int layoutId;
		layoutId = isMine ? R.layout.listchatme : R.layout.listchatother;
		ViewGroup rv;
		// A recycled view is reused only if its tag matches the layout this message needs;
		// otherwise a new row is inflated.
		if (convertView == null || ((Integer) convertView.getTag()).intValue() != layoutId) {
			rv = (ViewGroup) this.fragment.inflater.inflate(layoutId, parent, false);
			((CachedImageView) rv.findViewById(R.id.pic)).setDefaultImage(R.drawable.icon_person);
			((CachedImageView) rv.findViewById(R.id.pic)).setDiam(-1);
			rv.setTag(Integer.valueOf(layoutId));
		} else {
			rv = (ViewGroup) convertView;
		}
		((TextView) rv.findViewById(R.id.msg)).setText(msg);
		((CachedImageView) rv.findViewById(R.id.pic)).setCachedImage(avatarUrl);
		// The first message, with prevtimetoken 0, always shows its time. At the 10000 units per
		// millisecond used below, 1000 * 6000000 units is 600,000 ms, so the time is hidden for
		// messages under ten minutes after the previous one.
		if (prevtimetoken != 0 && timetoken < prevtimetoken + 1000 * 6000000L) {
			((TextView) rv.findViewById(R.id.time)).setVisibility(View.GONE);
		} else {
			final TextView time = (TextView) rv.findViewById(R.id.time);
			time.setVisibility(View.VISIBLE);
			// Date takes milliseconds, so the timetoken is divided by 10000 first.
			final Date d = new Date(timetoken / 10000);
			time.setText(ApiClient.formatDayDate(d) + " " + ApiClient.formatTime(d));
		}

		// Only the first of a run of others' messages from the same uuid shows a name; an empty
		// sender shows the Anonymous string.
		if (!isMine && !uuid.equals(prevuuid)) {
			final TextView name = (TextView) rv.findViewById(R.id.name);
			name.setVisibility(View.VISIBLE);
			name.setText(sender.length() == 0 ? this.fragment.getString(R.string.Anonymous) : sender);
		} else {
			((TextView) rv.findViewById(R.id.name)).setVisibility(View.GONE);
		}

		return rv;
	}

}
