/*
 * Represents an app user: profile settings, team choices, position, contact ids and credentials.
 * fromJson and fromJsonArray build users from server responses, and toJson writes them back. The
 * Parcel constructor and writeToParcel pass users between components in one fixed field order.
 * getDisplayName and getAvatarUrl pick what to show, findById looks a user up in a list, and
 * compareTo and equals support sorting and equality. Neither the parcel nor the copy constructor
 * carries services or chatAllowed, and the parcel also drops contactIds.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable, Comparable {

    public int id;
    public String authenticationToken;
    public boolean mapChatEnabled;
    public boolean shareLocation;
    public boolean showName;
    public boolean showPhoto;
    public int primaryTeamId;
    public int secondaryTeamId;
    public String profilePicture;
    public String displayName;
    public String fbUid;
    public String type;
    public double latitude;
    public double longitude;
    public String uuid;
    public String statusMessage;
    public String profilePictureUrl;
    public String hashedMobile;
    public String email;
    public String password;
    /**
     * fromJson fills this, using an empty list when contact_ids is absent. toJson(true) iterates
     * it, so it must be non-null then.
     */
    public ArrayList<Integer> contactIds;
    public ArrayList<Service> services;
    /** Whether the server lets others chat with this user; true unless "chat_allowed" says no. */
    public boolean chatAllowed = true;

    /**
     * fromJson overwrites latitude and longitude with 0.0 when the keys are absent, so only users
     * built some other way keep 1000 here.
     */
    public User() {
        id = 0;
        primaryTeamId = 0;
        secondaryTeamId = 0;
        latitude = 1000;
        longitude = 1000;
    }

    /**
     * Copies field by field, so contactIds refers to the same list object. services stays null and
     * chatAllowed keeps its default of true. A null argument leaves every field at its Java
     * default, so latitude and longitude are 0 rather than 1000.
     */
    public User(User user) {
        if (user != null) {
            id = user.id;
            authenticationToken = user.authenticationToken;
            shareLocation = user.shareLocation;
            mapChatEnabled = user.mapChatEnabled;
            showName = user.showName;
            showPhoto = user.showPhoto;
            primaryTeamId = user.primaryTeamId;
            secondaryTeamId = user.secondaryTeamId;
            profilePicture = user.profilePicture;
            displayName = user.displayName;
            fbUid = user.fbUid;
            type = user.type;
            latitude = user.latitude;
            longitude = user.longitude;
            uuid = user.uuid;
            statusMessage = user.statusMessage;
            profilePictureUrl = user.profilePictureUrl;
            hashedMobile = user.hashedMobile;
            email = user.email;
            password = user.password;
            contactIds = user.contactIds;
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes. contactIds and services come back null, and
     * chatAllowed comes back true.
     */
    private User(Parcel in) {
        id = in.readInt();
        authenticationToken = in.readString();
        mapChatEnabled = in.readInt() != 0;
        shareLocation = in.readInt() != 0;
        showName = in.readInt() != 0;
        showPhoto = in.readInt() != 0;
        primaryTeamId = in.readInt();
        secondaryTeamId = in.readInt();
        profilePicture = in.readString();
        displayName = in.readString();
        fbUid = in.readString();
        type = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        uuid = in.readString();
        statusMessage = in.readString();
        profilePictureUrl = in.readString();
        hashedMobile = in.readString();
        email = in.readString();
        password = in.readString();
    }

    /**
     * Linear scan for the first user with that id; a null list or no match returns null.
     */
    public static User findById(ArrayList<User> users, int id) {
        if (users != null) {
            for (int index = 0; index < users.size(); index++) {
                User user = users.get(index);
                if (user.id == id) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Required keys are id, share_location, show_name, show_photo, type and uuid. If any is
     * missing or mistyped, or contact_ids cannot be read as an array of ints, the error is printed
     * and null is returned. Optional flags default to true and team ids to 0. String keys that are
     * missing or JSON null become Java null, because isNull is true in both cases.
     */
    public static User fromJson(JSONObject json) {
        User user = null;
        if (json != null) {
            try {
                User parsed = new User();
                parsed.id = json.getInt("id");
                parsed.authenticationToken = json.isNull("authentication_token") ? null : json.getString("authentication_token");
                parsed.mapChatEnabled = json.optBoolean("map_chat_enabled", true);
                parsed.chatAllowed = json.optBoolean("chat_allowed", true);
                parsed.shareLocation = json.getBoolean("share_location");
                parsed.showName = json.getBoolean("show_name");
                parsed.showPhoto = json.getBoolean("show_photo");
                // A missing team id becomes 0, which findById matches only if some team has id 0.
                parsed.primaryTeamId = json.optInt("primary_team_id", 0);
                parsed.secondaryTeamId = json.optInt("secondary_team_id", 0);
                parsed.profilePicture = json.isNull("profile_picture") ? null : json.getString("profile_picture");
                // Drops the last five characters, "small", and appends "normal", so
                // "...?type=small" becomes "...?type=normal".
                if (parsed.profilePicture != null && parsed.profilePicture.endsWith("type=small")) {
                    parsed.profilePicture = parsed.profilePicture.substring(0, parsed.profilePicture.length() - 5) + "normal";
                }
                parsed.displayName = json.isNull("display_name") ? null : json.getString("display_name");
                parsed.fbUid = json.isNull("fb_uid") ? null : json.getString("fb_uid");
                parsed.type = json.getString("type");
                // Missing coordinates parse as 0.0, which toJson treats as no position when both
                // are zero.
                parsed.latitude = json.optDouble("latitude", 0.0d);
                parsed.longitude = json.optDouble("longitude", 0.0d);
                parsed.uuid = json.getString("uuid");
                parsed.statusMessage = json.isNull("status_message") ? null : json.getString("status_message");
                parsed.profilePictureUrl = json.isNull("profile_picture_url") ? null : json.getString("profile_picture_url");
                if (parsed.profilePictureUrl != null && parsed.profilePictureUrl.endsWith("type=small")) {
                    parsed.profilePictureUrl = parsed.profilePictureUrl.substring(0, parsed.profilePictureUrl.length() - 5) + "normal";
                }
                parsed.hashedMobile = json.isNull("hashed_mobile") ? null : json.getString("hashed_mobile");
                parsed.email = json.isNull("email") ? null : json.getString("email");
                parsed.password = json.isNull("password") ? null : json.getString("password");
                // The list is created before the has check, so a user without contact_ids still
                // gets an empty, non-null list.
                parsed.contactIds = new ArrayList<Integer>();
                if (json.has("contact_ids")) {
                    JSONArray jsonArray = json.getJSONArray("contact_ids");
                    for (int index = 0; index < jsonArray.length(); index++) {
                        parsed.contactIds.add(jsonArray.getInt(index));
                    }
                }
                user = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    /**
     * A null array returns null, and entries that fromJson rejects are skipped. A non-object
     * element throws JSONException to the caller.
     */
    public static ArrayList<User> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<User> users = null;
        if (jsonArray != null) {
            users = new ArrayList<User>();
            for (int index = 0; index < jsonArray.length(); index++) {
                User user = fromJson(jsonArray.getJSONObject(index));
                if (user != null) {
                    users.add(user);
                }
            }
        }
        return users;

    }

    /**
     * Prefers profilePictureUrl, then profilePicture, skipping empty values and the literal text
     * "null". Returns null when neither is usable.
     */
    public final String getAvatarUrl() {
        String avatarUrl = null;
        if (profilePictureUrl != null && profilePictureUrl.length() > 0 && !profilePictureUrl.equals("null")) {
            avatarUrl = profilePictureUrl;
        } else if (profilePicture != null && profilePicture.length() > 0 && !profilePicture.equals("null")) {
            avatarUrl = profilePicture;
        }
        return avatarUrl;
    }

    /**
     * Shows the real name only for a non-anonymous user who has a name and is either the signed-in
     * user (same id as prefs.user) or has showName on. Otherwise it uses the anonFan string
     * formatted with the primary team's name. If that team is not in the list, it uses the
     * Anonymous string instead.
     */
    public final String getDisplayName(Context context, ArrayList<Team> teams) {
        String label = null;
        // type must be non-null here, and MyApplication.instance.prefs.user must be set.
        if (displayName != null && displayName.length() > 0 && !type.equals("AnonymousUser")
            && (MyApplication.instance.prefs.user.id == id || showName)) {
            label = displayName;
        } else {
            // Team.findById also returns null for a null teams list, so a null list ends in the
            // Anonymous string.
            Team team = Team.findById(teams, primaryTeamId);
            if (team != null) {
                label = String.format(context.getString(R.string.anonFan), team.name);
            } else {
                label = context.getString(R.string.Anonymous);
            }
        }
        return label;
    }

    /**
     * Writes every scalar and string field, and adds contact_ids only when contacts is true.
     * org.json's put drops a key whose value is null, so unset strings are simply absent from the
     * output.
     */
    public final JSONObject toJson(boolean contacts) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", id);
        json.put("authentication_token", authenticationToken);
        json.put("share_location", shareLocation);
        json.put("map_chat_enabled", mapChatEnabled);
        json.put("show_name", showName);
        json.put("show_photo", showPhoto);
        json.put("primary_team_id", primaryTeamId);
        json.put("secondary_team_id", secondaryTeamId);
        // A deleted photo goes as JSON null (a null value would drop the key), so it is cleared.
        json.put("profile_picture", profilePicture != null ? profilePicture : JSONObject.NULL);
        json.put("display_name", displayName);
        json.put("fb_uid", fbUid);
        json.put("type", type);
        // Both coordinates are omitted together only when both are exactly 0.0. For example, (0.0,
        // 12.5) is still sent as it is.
        json.put("latitude", latitude == 0.0 && longitude == 0.0 ? null : latitude);
        json.put("longitude", latitude == 0.0 && longitude == 0.0 ? null : longitude);
        json.put("uuid", uuid);
        json.put("status_message", statusMessage);
        json.put("profile_picture_url", profilePictureUrl != null ? profilePictureUrl : JSONObject.NULL);
        json.put("hashed_mobile", hashedMobile);
        json.put("email", email);
        json.put("password", password);

        if (contacts) {
            JSONArray jsonArray = new JSONArray();
            for (Integer contactId: contactIds) {
                jsonArray.put(contactId);
            }
            json.put("contact_ids", jsonArray);
        }

        return json;
    }

    @Override
    public int compareTo(Object object) {
        User user = (User)object;
        int result = displayName.compareTo(user.displayName);
        if (result == 0) {
            result = id - user.id;
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares every scalar and string field; contactIds and services are ignored. String fields
     * are compared through ApiClient.stringsEqual.
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof User) {
            User user = (User)object;
            equal = (id == user.id &&
                    ApiClient.stringsEqual(authenticationToken, user.authenticationToken) &&
                    mapChatEnabled == user.mapChatEnabled &&
                    shareLocation == user.shareLocation &&
                    showName == user.showName &&
                    showPhoto == user.showPhoto &&
                    primaryTeamId == user.primaryTeamId &&
                    secondaryTeamId == user.secondaryTeamId &&
                    ApiClient.stringsEqual(profilePicture, user.profilePicture) &&
                    ApiClient.stringsEqual(displayName, user.displayName) &&
                    ApiClient.stringsEqual(fbUid, user.fbUid) &&
                    ApiClient.stringsEqual(type, user.type) &&
                    latitude == user.latitude &&
                    longitude == user.longitude &&
                    ApiClient.stringsEqual(uuid, user.uuid) &&
                    ApiClient.stringsEqual(statusMessage, user.statusMessage) &&
                    ApiClient.stringsEqual(profilePictureUrl, user.profilePictureUrl) &&
                    ApiClient.stringsEqual(hashedMobile, user.hashedMobile) &&
                    ApiClient.stringsEqual(email, user.email) &&
                    ApiClient.stringsEqual(password, user.password));
        }
        return equal;
    }

    /**
     * Lets Android rebuild single users and arrays of users from a Parcel.
     */
    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(authenticationToken);
        parcel.writeInt(mapChatEnabled ? 1 : 0);
        parcel.writeInt(shareLocation ? 1 : 0);
        parcel.writeInt(showName ? 1 : 0);
        parcel.writeInt(showPhoto ? 1 : 0);
        parcel.writeInt(primaryTeamId);
        parcel.writeInt(secondaryTeamId);
        parcel.writeString(profilePicture);
        parcel.writeString(displayName);
        parcel.writeString(fbUid);
        parcel.writeString(type);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(uuid);
        parcel.writeString(statusMessage);
        parcel.writeString(profilePictureUrl);
        parcel.writeString(hashedMobile);
        parcel.writeString(email);
        parcel.writeString(password);
    }

}
