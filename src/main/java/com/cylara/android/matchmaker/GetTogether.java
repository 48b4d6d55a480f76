/*
 * Holds one meetup for a match, with the ids of its users and its attendances, parsed from server
 * JSON by fromJson and fromJsonArray and turned back into JSON by toJson. It also passes between
 * components as a Parcelable: the Parcel constructor reads fields in the order writeToParcel
 * writes them, each array preceded by its length. In a default instance uuid and both arrays are
 * null.
 */
package com.cylara.android.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTogether implements Parcelable {
	public int creatorId, id, matchId, venueId, userIds[], attendanceIds[];
	public boolean attending, isPrivate;
	public String uuid;

	public GetTogether() {
		creatorId = id = matchId = venueId = 0;
		attending = false;
	}

	private GetTogether(Parcel in) {
		id = in.readInt();
		matchId = in.readInt();
		venueId = in.readInt();
		uuid = in.readString();
		creatorId = in.readInt();
		attending = in.readInt() != 0;
		isPrivate = in.readInt() != 0;
		// The array is sized from the length written first; readIntArray then checks it against
		// the length that writeIntArray itself stores, so [4, 9] is written as 2, 2, 4, 9.
		userIds = new int[in.readInt()];
		in.readIntArray(userIds);
		attendanceIds = new int[in.readInt()];
		in.readIntArray(attendanceIds);
	}

	public static final Parcelable.Creator<GetTogether> CREATOR = new Parcelable.Creator<GetTogether>() {
		@Override
		public GetTogether createFromParcel(Parcel in) {
			return new GetTogether(in);
		}

		@Override
		public GetTogether[] newArray(int size) {
			return new GetTogether[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(matchId);
		dest.writeInt(venueId);
		dest.writeString(uuid);
		dest.writeInt(creatorId);
		dest.writeInt(attending ? 1 : 0);
		dest.writeInt(isPrivate ? 1 : 0);
		// Missing arrays are written empty so the reader's length check holds.
		dest.writeInt(userIds == null ? 0 : userIds.length);
		dest.writeIntArray(userIds == null ? new int[0] : userIds);
		dest.writeInt(attendanceIds == null ? 0 : attendanceIds.length);
		dest.writeIntArray(attendanceIds == null ? new int[0] : attendanceIds);
	}

	public static ArrayList<GetTogether> fromJsonArray(JSONArray json)
			throws JSONException {
		ArrayList<GetTogether> rv = null;
		if (json != null) {
			rv = new ArrayList<GetTogether>();
			GetTogether gt;
			for (int i = 0; i < json.length(); i++) {
				gt = GetTogether.fromJson(json.getJSONObject(i));
				if (gt != null) {
					rv.add(gt);
				}
			}
		}
		return rv;
	}

	public static GetTogether fromJson(JSONObject json) {
		GetTogether gt = null;
		if (json != null) {
			try {
				GetTogether parsed = new GetTogether();
				parsed.id = json.getInt("id");
				parsed.matchId = json.getInt("match_id");
				// venue_id and creator_id are optional and default to 0; id, match_id, uuid,
				// attending, user_ids and attendance_ids are required, and missing any of them
				// returns null.
				parsed.venueId = json.optInt("venue_id", 0);
				parsed.uuid = json.getString("uuid");
				parsed.creatorId = json.optInt("creator_id", 0);
				parsed.attending = json.getBoolean("attending");
				parsed.isPrivate = json.optBoolean("private", false);
				JSONArray userArray = json.getJSONArray("user_ids");
				parsed.userIds = new int[userArray.length()];
				// A non-integer element throws inside the try, so the whole meetup is dropped
				// rather than kept with a partial array.
				for (int i = 0; i < userArray.length(); i++) {
					parsed.userIds[i] = userArray.getInt(i);
				}
				JSONArray attendanceArray = json
						.getJSONArray("attendance_ids");
				parsed.attendanceIds = new int[attendanceArray.length()];
				for (int i = 0; i < attendanceArray.length(); i++) {
					parsed.attendanceIds[i] = attendanceArray.getInt(i);
				}
				gt = parsed;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return gt;
	}

	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// Putting a null value removes the key in Android's JSONObject, so an id of 0 or less, as
		// on a new meetup, leaves "id" out entirely; venue_id and creator_id follow the same rule,
		// while match_id is always sent, even 0.
		json.put("id", id > 0 ? Integer.valueOf(id) : null);
		json.put("match_id", matchId);
		json.put("venue_id", venueId > 0 ? Integer.valueOf(venueId) : null);
		json.put("uuid", uuid);
		json.put("creator_id", creatorId > 0 ? Integer.valueOf(creatorId)
				: null);
		json.put("attending", attending);
		json.put("private", isPrivate);
		// A null array leaves its key out, whereas an empty array is sent as [].
		if (userIds != null) {
			JSONArray userArray = new JSONArray();
			for (int i = 0; i < userIds.length; i++) {
				userArray.put(userIds[i]);
			}
			json.put("user_ids", userArray);
		}
		if (attendanceIds != null) {
			JSONArray attendanceArray = new JSONArray();
			for (int i = 0; i < attendanceIds.length; i++) {
				attendanceArray.put(attendanceIds[i]);
			}
			json.put("attendance_ids", attendanceArray);
		}

		return json;
	}
}
