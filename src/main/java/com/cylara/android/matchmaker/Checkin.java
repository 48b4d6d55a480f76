/*
 * Holds one venue check-in by a user, parsed from server JSON with ISO date strings through
 * ApiClient.parseIsoDate and passed between components as a Parcelable. The Parcel constructor
 * reads fields in the same order writeToParcel writes them, with both dates carried as epoch
 * milliseconds.
 */
package com.cylara.android.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Checkin implements Parcelable {
	public int id, venueId, userId;
	public Date createdAt, updatedAt;
	public String comment;

	public Checkin() {
	}

	private Checkin(Parcel in) {
		id = in.readInt();
		venueId = in.readInt();
		userId = in.readInt();
		// Dates arrive as the millisecond values written by getTime, so writeToParcel needs both
		// dates non-null.
		createdAt = new Date(in.readLong());
		updatedAt = new Date(in.readLong());
		comment = in.readString();
	}

	public static final Parcelable.Creator<Checkin> CREATOR = new Parcelable.Creator<Checkin>() {
		@Override
		public Checkin createFromParcel(Parcel in) {
			return new Checkin(in);
		}

		@Override
		public Checkin[] newArray(int size) {
			return new Checkin[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(venueId);
		out.writeInt(userId);
		out.writeLong(createdAt.getTime());
		out.writeLong(updatedAt.getTime());
		out.writeString(comment);
	}

	/**
	 * Null input gives null; entries that fromJson rejects are dropped, so the list may be shorter
	 * than the array.
	 */
	public static ArrayList<Checkin> fromJsonArray(JSONArray json)
			throws JSONException {
		ArrayList<Checkin> rv = null;
		if (json != null) {
			rv = new ArrayList<Checkin>();
			Checkin c;
			for (int i = 0; i < json.length(); i++) {
				c = Checkin.fromJson(json.getJSONObject(i));
				if (c != null) {
					rv.add(c);
				}
			}
		}
		return rv;
	}

	private static Checkin fromJson(JSONObject json) {
		Checkin c = null;
		if (json != null) {
			// Any exception, including one from parseIsoDate, makes the whole entry null.
			try {
				Checkin parsed = new Checkin();
				parsed.id = json.getInt("id");
				parsed.venueId = json.getInt("venue_id");
				parsed.userId = json.getInt("user_id");
				parsed.createdAt = ApiClient
						.parseIsoDate(json.getString("created_at"));
				parsed.updatedAt = ApiClient
						.parseIsoDate(json.getString("updated_at"));
				// A missing comment and a JSON null comment both leave the field null.
				parsed.comment = json.isNull("comment") ? null : json
						.getString("comment");
				c = parsed;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return c;
	}
}
