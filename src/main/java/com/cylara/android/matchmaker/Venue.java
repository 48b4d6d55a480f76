/*
 * Represents a venue that can come from two JSON shapes. fromJson reads the app server's records;
 * fromPlacesJson reads place-search results with vicinity and geometry.location, which start with
 * id 0 and rating 0. toJson sends a venue back, rating picks an icon and a label, and the Parcel
 * methods move it between components. Equality and hashing use placeId only, while compareTo sorts
 * by name, address and id, so two venues can be equal yet compare non-zero.
 */
package com.cylara.android.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Venue implements Parcelable, Comparable {

    public int id;
    public String placeId;
    public String name;
    public String address;
    public int rating;
    public double lat;
    public double lng;

    /**
     * id 0 and rating 0 are the values toJson leaves out, so a new venue is sent without them.
     */
    public Venue() {
        id = 0;
        rating = 0;
        lat = 0;
        lng = 0;
    }

    private Venue(Parcel in) {
        id = in.readInt();
        placeId = in.readString();
        name = in.readString();
        address = in.readString();
        rating = in.readInt();
        lat = in.readDouble();
        lng = in.readDouble();
    }

    /**
     * Linear scan for the first venue with that id; a null list or no match gives null.
     */
    public static Venue findById(ArrayList<Venue> venues, int id) {
        if (venues != null) {
            for (int index = 0; index < venues.size(); index++) {
                Venue venue = venues.get(index);
                if (venue.id == id) {
                    return venue;
                }
            }
        }
        return null;
    }

    /**
     * id and rating are required, while place_id, name and address may be missing or null. A
     * missing or mistyped required key prints the error and returns null.
     */
    public static Venue fromJson(JSONObject json) {
        Venue venue = null;
        if (json != null) {
            try {
                Venue parsed = new Venue();
                parsed.id = json.getInt("id");
                parsed.placeId = json.isNull("place_id") ? null : json.getString("place_id");
                parsed.name = json.isNull("name") ? null : json.getString("name");
                parsed.address = json.isNull("address") ? null : json.getString("address");
                parsed.rating = json.getInt("rating");
                parsed.lat = json.optDouble("lat", 0.0d);
                parsed.lng = json.optDouble("lng", 0.0d);
                venue = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return venue;
    }

    /**
     * A null array returns null, and rejected entries are skipped. A non-object element throws to
     * the caller.
     */
    public static ArrayList<Venue> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Venue> venues = null;
        if (jsonArray != null) {
            venues = new ArrayList<Venue>();
            for (int index = 0; index < jsonArray.length(); index++) {
                Venue venue = fromJson(jsonArray.getJSONObject(index));
                if (venue != null) {
                    venues.add(venue);
                }
            }
        }
        return venues;

    }

    /**
     * place_id, name and geometry.location are required. A missing vicinity gives a null address,
     * and a missing lat or lng gives 0.0.
     */
    private static Venue fromPlacesJson(JSONObject json) {
        Venue venue = null;
        if (json != null) {
            try {
                Venue parsed = new Venue();
                parsed.id = 0;
                parsed.placeId = json.getString("place_id");
                parsed.name = json.getString("name");
                parsed.address = json.isNull("vicinity") ? null : json.getString("vicinity");
                parsed.rating = 0;

                JSONObject geometry = json.getJSONObject("geometry");
                JSONObject location = geometry.getJSONObject("location");
                parsed.lat = location.optDouble("lat", 0.0d);
                parsed.lng = location.optDouble("lng", 0.0d);
                venue = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return venue;
    }

    public static ArrayList<Venue> fromPlacesJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Venue> venues = null;
        if (jsonArray != null) {
            venues = new ArrayList<Venue>();
            for (int index = 0; index < jsonArray.length(); index++) {
                Venue venue = fromPlacesJson(jsonArray.getJSONObject(index));
                if (venue != null) {
                    venues.add(venue);
                }
            }
        }
        return venues;

    }

    /**
     * Ratings 2 and 3 map to their icons. Any other rating, including 0, gives the transparent
     * colour, which draws nothing.
     */
    public final int getIconResource() {
        int resource;
        switch (rating) {
            case 2:
                resource = R.drawable.icon_popular;
                break;
            case 3:
                resource = R.drawable.icon_vp;
                break;
            default:
                resource =  android.R.color.transparent;
                break;
        }
        return resource;
    }

    /**
     * Returns 0 for ratings other than 2 and 3, so a caller must check for 0 before using the
     * result as a string id.
     */
    public final int getLabelResource() {
        int resource = 0;
        switch (rating) {
            case 2:
                resource = R.string.Popular2;
                break;
            case 3:
                resource = R.string.Popular3;
                break;
        }
        return resource;
    }

    /**
     * id and rating are written only when positive; otherwise put receives null and the key is
     * left out. lat and lng are always written, as 0.0 when unset.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", id > 0 ? id : null);
        json.put("place_id", placeId);
        json.put("name", name);
        json.put("address", address);
        json.put("rating", (rating > 0 ? rating : null));
        json.put("lat", lat != 0.0d ? lat : 0.0d);
        json.put("lng", lng != 0.0d ? lng : 0.0d);

        return json;
    }

    @Override
    public int compareTo(Object object) {
        Venue venue = (Venue) object;
        int result = name.compareToIgnoreCase(venue.name);
        if (result == 0) {
            if (address != null && venue.address != null) {
                result = address.compareToIgnoreCase(venue.address);
            }
            if (result == 0) {
                result = id - venue.id;
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof Venue) {
            Venue venue = (Venue) object;
            equal = placeId.equals(venue.placeId);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Matches equals: placeId alone.
        return placeId.hashCode();
    }

    public static final Parcelable.Creator<Venue> CREATOR
            = new Parcelable.Creator<Venue>() {
        public Venue createFromParcel(Parcel in) {
            return new Venue(in);
        }

        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(placeId);
        parcel.writeString(name);
        parcel.writeString(address);
        parcel.writeInt(rating);
        parcel.writeDouble(lat);
        parcel.writeDouble(lng);
    }

}
