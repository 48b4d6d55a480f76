/*
 * Holds one scheduled match, built from API JSON, passed between Android components as a
 * Parcelable and ordered by start time. fromJsonArray feeds each array element to fromJson and
 * drops the ones that fail. findById looks matches up in such a list, and the two resource getters
 * map the channel names to drawables. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Match implements Parcelable, Comparable {
    public int id;
    public int homeTeamId;
    public int awayTeamId;
    public String stadiumName;
    public String channel;
    public String simulcastChannel;
    public Date gameStart;
    public Date gameEnd;
    public Date lockoutStart;
    public Date lockoutEnd;

    public Match() {
    }

    /**
     * Linear scan that returns the first match with the id. It returns null when the list is null
     * or holds no such id.
     */
    public static Match findById(ArrayList<Match> data, int id) {
        if (data != null) {
            for (int mm = 0; mm < data.size(); mm++) {
                Match match = data.get(mm);
                if (match.id == id) return match;
            }
        }

        return null;
    }

    /**
     * Every key except channel and simulcast_channel is required. A missing one makes a getter
     * throw, the exception is logged and null is returned, the same result as for a null argument.
     */
    public static Match fromJson(JSONObject json) {
        if (json != null) try {
            Match match = new Match();
            match.id = json.getInt("id");
            match.homeTeamId = json.getInt("home_team_id");
            match.awayTeamId = json.getInt("away_team_id");
            match.gameStart = ApiClient.parseIsoDate(json.getString("game_start"));
            match.gameEnd = ApiClient.parseIsoDate(json.getString("game_end"));
            match.lockoutStart = ApiClient.parseIsoDate(json.getString("lockout_start"));
            match.lockoutEnd = ApiClient.parseIsoDate(json.getString("lockout_end"));
            match.stadiumName = json.getString("stadium_name");
            // isNull is true both for an absent key and for JSON null, so either case leaves the
            // channel as an empty string instead of null.
            match.channel = json.isNull("channel") ? "" : json.optString("channel", "");
            match.simulcastChannel = json.isNull("simulcast_channel") ? "" :
                    json.optString("simulcast_channel", "");
            return match;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static ArrayList<Match> fromJsonArray(JSONArray json) throws JSONException {
        if (json == null) return null;

        ArrayList<Match> result = new ArrayList<>();
        for (int mm = 0; mm < json.length(); mm++) {
            Match match = fromJson(json.getJSONObject(mm));
            if (match != null) result.add(match);
        }
        return result;
    }

    /**
     * Looks up a drawable whose name is channel_ followed by the channel, for example channel_abc
     * for abc. getIdentifier returns 0 when no such drawable exists, and the transparent colour
     * resource is returned instead, so callers get a nonzero id.
     */
    private static int channelResource(Context con, String channel) {
        int channelId = con.getResources().getIdentifier("channel_" + channel, "drawable",
                con.getPackageName());
        if (0 == channelId) channelId = android.R.color.transparent;
        return channelId;
    }

    public final int getChannelResource(Context con) {
        return channelResource(con, this.channel);
    }

    public final int getSimulcastResource(Context con) {
        return channelResource(con, this.simulcastChannel);
    }

    @Override
    public int compareTo(Object another) {
        Match other = (Match) another;
        // Orders by start time in whole seconds, truncating the millisecond difference. Starts
        // 90,500 ms apart give 90, while starts 400 ms apart give 0 and fall through to the id
        // comparison below.
        int seconds = (int) ((gameStart.getTime() - other.gameStart.getTime()) / 1000);
        if (0 == seconds) return (id - other.id);
        return seconds;
    }

    // Android Parcelable implementation
    private Match(Parcel in) {
        // Reads fields in the same order writeToParcel writes them, and the four dates travel as
        // epoch milliseconds. A change to either side must be mirrored on the other.
        id = in.readInt();
        homeTeamId = in.readInt();
        awayTeamId = in.readInt();
        gameStart = new Date(in.readLong());
        gameEnd = new Date(in.readLong());
        lockoutStart = new Date(in.readLong());
        lockoutEnd = new Date(in.readLong());
        stadiumName = in.readString();
        channel = in.readString();
        simulcastChannel = in.readString();
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(homeTeamId);
        out.writeInt(awayTeamId);
        out.writeLong(gameStart.getTime());
        out.writeLong(gameEnd.getTime());
        out.writeLong(lockoutStart.getTime());
        out.writeLong(lockoutEnd.getTime());
        out.writeString(stadiumName);
        out.writeString(channel);
        out.writeString(simulcastChannel);
    }
    public static final Creator<Match> CREATOR = new Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel in) {
            return new Match(in);
        }
        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };
}
