/*
 * Models a subscription entry (type, description, on/off status) that is read from server JSON,
 * sorted, and passed between Android components as a Parcelable. fromJsonArray builds the list
 * through fromJson. The Parcel constructor and writeToParcel must keep the same field order.
 * compareTo orders entries by description, then by type.
 */
package com.cylara.android.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subscription implements Parcelable, Comparable  {

    public String type;
    public String description;
    public boolean status;

    public Subscription() { }

    private Subscription(Parcel in) {
        type = in.readString();
        description = in.readString();
        status = in.readInt() != 0;
    }

    /**
     * Returns null for a null object, or when any of the three keys is missing or mistyped. The
     * error is printed and swallowed, so one bad entry does not fail the whole list.
     */
    private static Subscription fromJson(JSONObject json) {
        Subscription subscription = null;
        if (json != null) {
            try {
                Subscription parsed = new Subscription();
                parsed.type = json.getString("type");
                parsed.description = json.getString("description");
                parsed.status = json.getBoolean("status");
                subscription = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return subscription;
    }

    /**
     * Returns null, not an empty list, for a null array. A non-object element makes getJSONObject
     * throw, and that JSONException reaches the caller.
     */
    public static ArrayList<Subscription> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Subscription> subscriptions = null;
        if (jsonArray != null) {
            subscriptions = new ArrayList<Subscription>();
            for (int index = 0; index < jsonArray.length(); index++) {
                Subscription subscription = fromJson(jsonArray.getJSONObject(index));
                if (subscription != null) {
                    subscriptions.add(subscription);
                }
            }
        }
        return subscriptions;

    }
    @Override
    public int compareTo(Object object) {
        Subscription subscription = (Subscription)object;
        int result = description.compareTo(subscription.description);
        if (result == 0) {
            result = type.compareTo(subscription.type);
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Subscription> CREATOR
            = new Parcelable.Creator<Subscription>() {
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(type);
        parcel.writeString(description);
        parcel.writeInt(status ? 1 : 0);
    }

}
