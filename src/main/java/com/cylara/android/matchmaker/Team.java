/*
 * Holds a team (id, name, colour text and three logo URLs) that is parsed from server JSON and
 * shipped between components as a Parcelable. fromJsonArray parses each entry through fromJson,
 * and findById scans a list linearly. parseColor turns the colour text into an Android ARGB int.
 * The Parcel constructor and writeToParcel handle the six fields in the same order.
 */
package com.cylara.android.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team implements Parcelable {

    public int id;
    public String name;
    public String colour;
    public String logoUrlX1;
    public String logoUrlX2;
    public String logoUrlX3;

    public Team() { }

    private Team(Parcel in) {
        id = in.readInt();
        name = in.readString();
        colour = in.readString();
        logoUrlX1 = in.readString();
        logoUrlX2 = in.readString();
        logoUrlX3 = in.readString();
    }

    /**
     * Linear scan that returns the first team with a matching id. It returns null when the list is
     * null or holds no match.
     */
    public static Team findById(ArrayList<Team> teams, int id) {
        if (teams != null) {
            for (int index = 0; index < teams.size(); index++) {
                Team team = teams.get(index);
                if (team.id == id) {
                    return team;
                }
            }
        }
        return null;
    }

    /**
     * All six keys are required; if any one is missing, this prints the error and returns null.
     */
    private static Team fromJson(JSONObject json) {
        Team team = null;
        if (json != null) {
            try {
                Team parsed = new Team();
                parsed.id = json.getInt("id");
                parsed.name = json.getString("name");
                parsed.colour = json.getString("colour");
                parsed.logoUrlX1 = json.getString("logo_url_x1");
                parsed.logoUrlX2 = json.getString("logo_url_x2");
                parsed.logoUrlX3 = json.getString("logo_url_x3");
                team = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return team;
    }

    /**
     * A null array gives null, and entries that fromJson rejects are skipped.
     */
    public static ArrayList<Team> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Team> teams = null;
        if (jsonArray != null) {
            teams = new ArrayList<Team>();
            for (int index = 0; index < jsonArray.length(); index++) {
                Team team = fromJson(jsonArray.getJSONObject(index));
                if (team != null) {
                    teams.add(team);
                }
            }
        }
        return teams;

    }

    /**
     * Parses the hex digits after an optional '#' and subtracts 0x01000000, which gives a
     * six-digit colour an opaque alpha byte. For example, "#FF0000" gives 0x00FF0000 - 0x01000000
     * = 0xFFFF0000 as an int. Text that is not hex returns 0.
     */
    public final int parseColor() {
        String hex = colour;
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        int value = 0;
        try {
            value = Integer.parseInt(hex, 16) - 0x01000000;
        } catch (NumberFormatException nfe) {
        }
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Team> CREATOR
            = new Parcelable.Creator<Team>() {
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }

        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(colour);
        parcel.writeString(logoUrlX1);
        parcel.writeString(logoUrlX2);
        parcel.writeString(logoUrlX3);
    }

}
