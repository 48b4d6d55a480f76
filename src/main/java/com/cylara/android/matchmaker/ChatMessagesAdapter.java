/*
 * Renders each JSON message in chat.messages as a row, using one layout for the signed-in user's
 * messages and another for everyone else's. Each row is compared with the message before it: the
 * time line is dropped when the two are close together, and the sender name is dropped for own
 * messages or when the same sender repeats.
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

final class ChatMessagesAdapter extends BaseAdapter implements ListAdapter
{
	final ActP2PChat chat;

	ChatMessagesAdapter(ActP2PChat chat) {this.chat = chat;}


	@Override
	public final int getCount()
	{
		return chat.messages != null ? chat.messages.size() : 0;
	}

	@Override
	public final Object getItem(int position)
	{
		// getItem returns null and getItemId returns 0 for every row, because getView reads each
		// row straight from chat.messages by position.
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
		// If a JSONException stops parsing partway, the fields read before the failure keep their
		// values and the rest keep these defaults. prevDate 0 means there is no previous message,
		// as on the first row, so the time line is then always shown.
		String hisUuid = "", nick = "", msg = "", image = "", prevUuid = "";
		long date = 0, prevDate = 0;

		try{
			JSONObject o = chat.messages.get(position);
			date = o.getLong("timetoken");
			o = o.getJSONObject("message");
			hisUuid = o.getString("uuid");
			nick = o.getString("sender");
			msg = o.getString("message");
			// imageUrl is optional; when it is missing, null is passed to setCachedImage.
			image = o.optString("imageUrl", null);

			if (position > 0){
				o = chat.messages.get(position-1);
				prevDate = o.getLong("timetoken");
				o = o.getJSONObject("message");
				prevUuid = o.getString("uuid");
			}
		}
		catch (JSONException e){
			e.printStackTrace();
		}

		boolean isFromMe = hisUuid.equals(MyApplication.instance.prefs.user.uuid);
		int layoutId = isFromMe ? R.layout.listchatme : R.layout.listchatother;
		ViewGroup v;

		// The tag holds the layout id set when the row was inflated. A recycled row is therefore
		// reused only for a message from the same side; otherwise a fresh row of the right layout
		// is inflated.
		if (convertView != null && (int)convertView.getTag() == layoutId){
			v = (ViewGroup)convertView;
		}
		else{
			// get a new one
			v = (ViewGroup)chat.inflater.inflate(layoutId, parent, false);
			((CachedImageView)v.findViewById(R.id.pic)).setDefaultImage(R.drawable.icon_person);
			((CachedImageView)v.findViewById(R.id.pic)).setDiam(-1);
			v.setTag(layoutId);
		}

		((TextView)v.findViewById(R.id.msg)).setText(msg);
		((CachedImageView)v.findViewById(R.id.pic)).setCachedImage(image);

		// timetoken is in 1/10000 ms units, since date / 10000 gives milliseconds, so 6000000000
		// units is 600000 ms. Example: a message 3000000000 units (5 minutes) after the previous
		// one hides the time line.
		if (prevDate != 0 && date < prevDate + 6000000000L){
			// less than ten minutes since last message, don't prompt the time
			v.findViewById(R.id.time).setVisibility(View.GONE);
		}
		else{
			TextView tt = (TextView)v.findViewById(R.id.time);
			tt.setVisibility(View.VISIBLE);
			Date d = new Date(date / 10000);
			tt.setText(ApiClient.formatDayDate(d) + " " + ApiClient.formatTime(d));
		}

		if (isFromMe || hisUuid.equals(prevUuid)){
			// if the previous message was from the same person, don't prompt user name
			// or else, if the message is from us, regardless if prev uuid is the same, do not prompt (it's already known that is us)
			v.findViewById(R.id.name).setVisibility(View.GONE);
		}
		else{
			TextView tt = (TextView)v.findViewById(R.id.name);
			tt.setVisibility(View.VISIBLE);
			// An empty sender name shows the Anonymous string instead.
			tt.setText(nick.length() == 0 ? chat.getString(R.string.Anonymous) : nick);
		}

		return v;
	}
}
