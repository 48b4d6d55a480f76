/*
 * Represents one server notification with a message, creation time, read flag, type and a JSON
 * params object. It is parsed from API JSON, parcelled between components and sorted newest first.
 * fromJsonArray runs each array element through fromJson and keeps only the ones that parse;
 * findById searches such a list.
 */
package com.cylara.android.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Parcelable, Comparable {
    public int id;
    public String message;
    public Date createdAt;
    public boolean read;
    public String type;
    public JSONObject params;

    public Notification() {
    }

    /**
     * Returns the first notification with the id, or null when the list is null or contains none.
     */
    public static Notification findById(ArrayList<Notification> data, int id) {
        if (data != null) for (int mm = 0; mm < data.size(); mm++) {
            Notification notification = data.get(mm);
            if (notification.id == id) return notification;
        }
        return null;
    }

    /**
     * All six keys are required, and params must be a JSON object. Any failure is logged and
     * yields null.
     */
    private static Notification fromJson(JSONObject json) {
        if (json != null) try {
            Notification notification = new Notification();
            notification.id = json.getInt("id");
            notification.message = json.getString("message");
            notification.createdAt = ApiClient.parseIsoDate(json.getString("created_at"));
            notification.read = json.getBoolean("read");
            notification.type = json.getString("type");
            notification.params = json.getJSONObject("params");
            return notification;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static ArrayList<Notification> fromJsonArray(JSONArray json) throws JSONException {
        if (json == null) return null;

        ArrayList<Notification> result = new ArrayList<>();
        for (int mm = 0; mm < json.length(); mm++) {
            Notification notification = fromJson(json.getJSONObject(mm));
            if (notification != null) result.add(notification);
        }
        return result;
    }

    @Override
    public int compareTo(Object another) {
        Notification other = (Notification) another;
        // Subtracts this from other, so later notifications sort first. With this at 10:00:05 and
        // other at 10:00:00 the result is -5, placing this ahead. Within the same second the
        // higher id comes first.
        int seconds = (int) ((other.createdAt.getTime() - createdAt.getTime()) / 1000);
        if (0 == seconds) return (other.id - id);
        return seconds;
    }

    // Android Parcelable implementation
    private Notification(Parcel in) {
        // Fields are read in writeToParcel's order. read travels as an int, 1 for true, and params
        // travels as its JSON text and is re-parsed here.
        id = in.readInt();
        message = in.readString();
        createdAt = new Date(in.readLong());
        read = (0 != in.readInt());
        type = in.readString();
        try {
            params = new JSONObject(in.readString());
        } catch (JSONException ex) {
            ex.printStackTrace();
            params = new JSONObject(); // instantiating something empty so it's never null
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(message);
        out.writeLong(createdAt.getTime());
        out.writeInt(read ? 1 : 0);
        out.writeString(type);
        out.writeString(params.toString());
    }
    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }
        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
