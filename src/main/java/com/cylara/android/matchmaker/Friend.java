/*
 * Holds one friendship link as three integer ids, parsed from server JSON by fromJsonArray and
 * passed between components as a Parcelable. The Parcel constructor reads the ints in the order
 * writeToParcel writes them: id, userId, friendId. Sorting orders friends by id.
 */
package com.cylara.android.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friend implements Parcelable, Comparable {
	public int id, userId, friendId;

	public Friend() {
	}

	private Friend(Parcel in) {
		id = in.readInt();
		userId = in.readInt();
		friendId = in.readInt();
	}

	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
		@Override
		public Friend createFromParcel(Parcel in) {
			return new Friend(in);
		}

		@Override
		public Friend[] newArray(int size) {
			return new Friend[size];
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
		dest.writeInt(friendId);
	}

	/**
	 * Null input gives null; entries fromJson rejects are skipped.
	 */
	public static ArrayList<Friend> fromJsonArray(JSONArray json)
			throws JSONException {
		ArrayList<Friend> rv = null;
		if (json != null) {
			rv = new ArrayList<Friend>();
			Friend friend;
			for (int i = 0; i < json.length(); i++) {
				friend = Friend.fromJson(json.getJSONObject(i));
				if (friend != null) {
					rv.add(friend);
				}
			}
		}
		return rv;
	}

	/**
	 * A missing id, user_id or friend_id makes the entry null.
	 */
	private static Friend fromJson(JSONObject json) {
		Friend friend = null;
		if (json != null) {
			try {
				Friend parsed = new Friend();
				parsed.id = json.getInt("id");
				parsed.userId = json.getInt("user_id");
				parsed.friendId = json.getInt("friend_id");
				friend = parsed;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return friend;
	}

	@Override
	public int compareTo(Object another) {
		Friend f = (Friend) another;
		// Negative when this id is smaller, e.g. ids 3 and 7 give -4.
		return id - f.id;
	}
}
