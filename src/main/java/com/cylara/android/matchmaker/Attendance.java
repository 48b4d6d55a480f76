/*
 * Holds a user's attendance at one get-together, with an attending flag and a notifications flag.
 * It can be built from server JSON and turned back into JSON for upload. It is passed between
 * screens as a Parcelable.
 */
package com.cylara.android.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attendance implements Parcelable {

	/**
	 * Zero means the attendance has not been stored yet, and toJson then leaves "id" out.
	 */
	public int id = 0;
	public int getTogetherId = 0;
	public int userId;
	public boolean notificationEnabled;
	public boolean attending;

	public Attendance() {
	}
	
	private Attendance(Parcel in) {
		id = in.readInt();
		getTogetherId = in.readInt();
		userId = in.readInt();
		notificationEnabled = in.readInt() != 0;
		attending = in.readInt() != 0;
	}
	
	/**
	 * Linear search that returns the first entry with this attendance id, or null for a null list
	 * or no match.
	 */
	public static Attendance findById(ArrayList<Attendance> list, int id) {
		Attendance result = null; 
		
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Attendance item = list.get(i);
				if (item.id == id) {
					result = item;
					break;
				}
			}
			
		}
		
		return result;
	}

	/**
	 * "id", "get_together_id" and "user_id" are required, and a missing one returns null. The two
	 * flags default to false when absent.
	 */
	public static Attendance fromJson(JSONObject json) {
		Attendance result = null;
		
		if (json != null) {
			try {
				Attendance attendance = new Attendance();
				attendance.id = json.getInt("id");
				attendance.getTogetherId = json.getInt("get_together_id");
				attendance.userId = json.getInt("user_id");
				attendance.notificationEnabled = json.optBoolean("notification_enabled", false);
				attendance.attending = json.optBoolean("attending", false);
				result = attendance;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * A null array gives null; entries whose fromJson returns null are skipped. A non-object entry
	 * throws out of this method.
	 */
	public static ArrayList<Attendance> fromJsonArray(JSONArray json) throws JSONException {
		ArrayList<Attendance> result = null;
		
		if (json != null) {
			result = new ArrayList<Attendance>();
			for (int i = 0; i < json.length(); i++) {
				Attendance element = fromJson(json.getJSONObject(i));
				if (element != null)
					result.add(element);
			}
		}
		
		return result;
	}
	
	public final JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();

		// Putting null removes the key in org.json, so a new attendance with id 0 is sent without
		// "id", while id 7 is sent as 7.
		result.put("id", (id > 0 ? Integer.valueOf(id) : null));
		// Sent even when 0, as for a newly built attendance.
		result.put("get_together_id", getTogetherId);
		result.put("user_id", userId);
		result.put("notification_enabled", notificationEnabled);
		result.put("attending", attending);

		return result;
	}

    public static final Parcelable.Creator<Attendance> CREATOR = new Parcelable.Creator<Attendance>() {
	    public Attendance createFromParcel(Parcel in) {
            return new Attendance(in);
        }
	
	    public Attendance[] newArray(int size) {
            return new Attendance[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Booleans are written as 1 or 0 and read back as nonzero; the order must match the Parcel
		// constructor.
		out.writeInt(id);
		out.writeInt(getTogetherId);
		out.writeInt(userId);
		out.writeInt(notificationEnabled ? 1 : 0);
		out.writeInt(attending ? 1 : 0);
	}
}
