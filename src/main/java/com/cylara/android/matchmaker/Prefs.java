/*
 * Holds the signed-in user, an anonymous-user backup and assorted location, lockout and
 * notification flags, mirrored to the private shared preferences file named prefs. load reads each
 * key through typed getters that fall back to defaults, and it creates and saves a device id the
 * first time. save writes every persisted field back and also stores ApiClient's enabled flag.
 * Users are kept as JSON strings, with their services under a separate key, and only the user
 * crosses a Parcel.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prefs implements Parcelable {

	public User user = null;

	public User userAnonBackup;

	public boolean needLocationUpdate;
	public boolean amLockedOut;
	public int lastGcmId;
	public boolean haveShownLocationMsg;
	public String deviceUuid;

	public long lastLocPush;

	public boolean mapchatPushNotify;

	/** The other user of the open one-to-one chat, or null. Not persisted. */
	public User currentChat;

	Prefs() {
	}

	/**
	 * Builds HTTP Basic credentials from the user's id and token; for example, id 42 with token
	 * abc encodes 42:abc. NO_WRAP keeps the Base64 on one line, as a header needs. Without a user
	 * the header is an empty string.
	 */
	public final String getAuthHeader() {
		if (null == this.user) return "";
		String credentials = this.user.id + ":" + this.user.authenticationToken;
		return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * A value stored under another type throws ClassCastException, which is swallowed so that the
	 * default is returned. The other typed getters do the same, with 0 as the numeric default.
	 */
	private static boolean getBooleanPref(SharedPreferences prefs, String key, boolean defVal) {
		try {
			return prefs.getBoolean(key, defVal);
		} catch (ClassCastException cce) {
		}
		return defVal;
	}

	private static String getStringPref(SharedPreferences prefs, String key, String defVal) {
		try {
			return prefs.getString(key, defVal);
		} catch (ClassCastException cce) {
		}
		return defVal;
	}

	private static int getIntPref(SharedPreferences prefs, String key) {
		int def = 0;
		try {
			return prefs.getInt(key, def);
		} catch (ClassCastException cce) {
		}
		return def;
	}

	private static long getLongPref(SharedPreferences prefs, String key) {
		long def = 0;
		try {
			return prefs.getLong(key, def);
		} catch (ClassCastException cce) {
		}
		return def;
	}

	/**
	 * An empty or absent user string yields null. If the user JSON fails to parse, null is
	 * returned. If only the services JSON fails, the user parsed so far is returned without
	 * services.
	 */
	private static User loadUser(SharedPreferences prefs, String userKey, String servicesKey) {
		User result = null;
		String userString = getStringPref(prefs, userKey, "");
		if (userString.length() > 0) {
			try {
				result = User.fromJson(new JSONObject(userString));
				String servicesString = getStringPref(prefs, servicesKey, "");
				if (servicesString.length() > 0) {
					result.services = Service.fromJsonArray(new JSONArray(servicesString));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public final void load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		ApiClient.setEnabled(getBooleanPref(prefs, "debugKeys", false));

		this.user = loadUser(prefs, "user", "user_services");
		this.userAnonBackup = loadUser(prefs, "userAnonBackup", "userAnonBackup_services");

		// Absent keys default needLocationUpdate, amLockedOut and the mapchat notification flag to
		// true, so a fresh install counts as needing a location update.
		this.needLocationUpdate = getBooleanPref(prefs, "needLocationUpdate", true);
		this.amLockedOut = getBooleanPref(prefs, "amLockedOut", true);
		this.lastLocPush = getLongPref(prefs, "lastLocPush");
		this.lastGcmId = getIntPref(prefs, "last_gcm_id");
		this.haveShownLocationMsg = getBooleanPref(prefs, "haveShown_accessLocationMsg", false);
		this.deviceUuid = getStringPref(prefs, "device_uuid", "");
		this.mapchatPushNotify = getBooleanPref(prefs, "mapchat_push_notify", true);

		// 16 random bytes, each formatted as two lowercase hex digits (negative bytes format
		// unsigned), give a 32-character id. It is saved at once so that later loads reuse it.
		if (this.deviceUuid.isEmpty()) {
			byte[] randomBytes = new byte[16];
			SecureRandom rng = new SecureRandom();
			rng.nextBytes(randomBytes);
			this.deviceUuid = "";
			for (int i = 0; i < randomBytes.length; i++) {
				this.deviceUuid += String.format("%02x", randomBytes[i]);
			}
			save(context);
		}
	}

	/**
	 * A null user writes empty strings to both keys, which loadUser reads back as no user. A
	 * failed serialisation also leaves the user key empty.
	 */
	private static void saveUser(SharedPreferences.Editor editor, User user, String key,
								 String servicesKey) {
		// save the user out to shared prefs in a json format
		String userString = "";
		if (user != null) {
			try {
				userString = user.toJson(true).toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		editor.putString(key, (user != null ? userString : ""));

		String servicesString = "";
		if (user != null && user.services != null) {
			try {
				JSONArray services = new JSONArray();
				// Each service is stored as a JSON object of its six fields, keyed by snake_case
				// names.
				for (Service svc : user.services) {
					JSONObject soObject = new JSONObject();
					soObject.put("id", svc.id);
					soObject.put("user_id", svc.userId);
					soObject.put("type", svc.type);
					soObject.put("method", svc.method);
					soObject.put("remote_id", svc.remoteId);
					soObject.put("status", svc.status);
					services.put(soObject);
				}
				servicesString = services.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		editor.putString(servicesKey, (user != null && user.services != null ? servicesString : ""));
	}

	public final void save(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();

		editor.putBoolean("debugKeys", ApiClient.isEnabled());
		Prefs.saveUser(editor, this.user, "user", "user_services");
		Prefs.saveUser(editor, this.userAnonBackup, "userAnonBackup", "userAnonBackup_services");

		editor.putBoolean("needLocationUpdate", this.needLocationUpdate);
		editor.putBoolean("amLockedOut", this.amLockedOut);
		editor.putLong("lastLocPush", this.lastLocPush);
		editor.putInt("last_gcm_id", this.lastGcmId);
		editor.putBoolean("haveShown_accessLocationMsg", this.haveShownLocationMsg);
		editor.putString("device_uuid", this.deviceUuid);
		editor.putBoolean("mapchat_push_notify", this.mapchatPushNotify);
		// apply commits the edit to memory at once and writes it to disk in the background.
		editor.apply();
	}


	// Android Parcelable implementation
	private Prefs(Parcel in) {
		// Only user is restored, so every other field keeps its default after unparcelling.
		// currentChat is never persisted or parcelled.
		this.user = in.readParcelable(User.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(this.user, 0);
	}

	public static final Parcelable.Creator<Prefs> CREATOR = new Parcelable.Creator<Prefs>() {
		@Override
		public Prefs createFromParcel(Parcel in) {
			return new Prefs(in);
		}

		@Override
		public Prefs[] newArray(int size) {
			return new Prefs[size];
		}
	};
}
