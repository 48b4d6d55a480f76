/*
 * Holds one chat conversation record, built from server JSON by fromJson and fromJsonArray and
 * passed between Android components as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so the two must change together. Sorting delegates
 * to the compareTo of the state field, so conversations order by status only.
 */
package com.cylara.android.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversation implements Parcelable, Comparable {
	public int id, userId, participantId;
	public ChatStatus state;
	public String channelId;
	public boolean notificationEnabled;

	public ChatConversation() {
	}

	private ChatConversation(Parcel in) {
		id = in.readInt();
		userId = in.readInt();
		participantId = in.readInt();
		// State travels as its toString text and is turned back by ChatStatus.parse, so the round
		// trip relies on parse accepting that text.
		state = ChatStatus.parse(in.readString());
		channelId = in.readString();
		notificationEnabled = in.readInt() != 0;
	}

	public static final Parcelable.Creator<ChatConversation> CREATOR = new Parcelable.Creator<ChatConversation>() {
		@Override
		public ChatConversation createFromParcel(Parcel in) {
			return new ChatConversation(in);
		}

		@Override
		public ChatConversation[] newArray(int size) {
			return new ChatConversation[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(userId);
		dest.writeInt(participantId);
		// State must be non-null here, or toString throws NullPointerException while writing.
		dest.writeString(state.toString());
		dest.writeString(channelId);
		dest.writeInt(notificationEnabled ? 1 : 0);
	}

	/**
	 * Returns null for a null array, otherwise a list that silently skips entries fromJson
	 * rejected; an element that is not an object throws JSONException from getJSONObject.
	 */
	public static ArrayList<ChatConversation> fromJsonArray(JSONArray json)
			throws JSONException {
		ArrayList<ChatConversation> rv = null;
		if (json != null) {
			rv = new ArrayList<ChatConversation>();
			ChatConversation conv;
			for (int i = 0; i < json.length(); i++) {
				conv = ChatConversation.fromJson(json.getJSONObject(i));
				if (conv != null) {
					rv.add(conv);
				}
			}
		}
		return rv;
	}

	public static ChatConversation fromJson(JSONObject json) {
		ChatConversation conv = null;
		if (json != null) {
			// A missing id, user_id, participant_id or state, or any parse failure, is caught and
			// yields null rather than a half-filled object.
			try {
				ChatConversation parsed = new ChatConversation();
				parsed.id = json.getInt("id");
				parsed.userId = json.getInt("user_id");
				parsed.participantId = json.getInt("participant_id");
				parsed.state = ChatStatus.parse(json.getString("state"));
				// isNull is true for both a missing key and a JSON null, so channelId is never
				// null after parsing.
				parsed.channelId = json.isNull("channel_id") ? "" : json
						.optString("channel_id", "");
				parsed.notificationEnabled = json.optBoolean(
						"notification_enabled", false);
				conv = parsed;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return conv;
	}

	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException if compared with anything but a ChatConversation.
		ChatConversation c = (ChatConversation) another;
		return state.compareTo(c.state);
	}
}
