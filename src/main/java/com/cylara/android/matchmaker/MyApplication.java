/*
 * Application subclass that publishes itself through a static instance and owns the app-wide
 * helpers: preferences, the GCM helper, the PubNub queue and the social login manager. onCreate
 * sets the instance, installs an HTTP response cache if the platform class can be found, then
 * loads Prefs before creating the helpers. onTerminate disconnects and clears them. getTracker
 * lazily builds one analytics tracker.
 */
package com.cylara.android.matchmaker;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.cylara.android.matchmaker.api.UserApiRequest;

import java.io.File;
import java.lang.reflect.Method;

public class MyApplication extends Application {
	public static MyApplication instance;

	public GcmHelper gcmHelper;
	public SocialLoginManager loginManager;
	public PubNubQueue syncManager;
	public Prefs prefs;

	private Tracker tracker;
	/**
	 * Synchronized so that concurrent first calls create only one tracker. Later calls return the
	 * cached one.
	 */
	public final synchronized Tracker getTracker() {
		if (null == this.tracker) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			this.tracker = analytics.newTracker("UA-00000000-0");
		}
		return this.tracker;
	}

	public final ChatRepository createRequest(User user, String authHeader){
		return new UserApiRequest(this, user,authHeader);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that code reached from the following steps can use MyApplication.instance.
		MyApplication.instance = this;

        // install an HTTP response cache where the platform provides one
        try {
            // Looked up by reflection, so a missing class only logs an exception. The cache lives
            // in an http folder under the cache dir and is capped at 10*1024*1024 = 10,485,760
            // bytes.
            Class<?> httpCacheClass = Class.forName("android.net.http.HttpResponseCache");
            Method installMethod = httpCacheClass.getMethod("install", File.class, long.class);
            installMethod.invoke(null, new File(getCacheDir(), "http"), 10*1024*1024);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // load prefs & initialize helpers
		BitmapCache.context = this;
		this.prefs = new Prefs();
		// Fills the user, device id and flags from shared preferences, and generates and saves a
		// device id on first run.
		this.prefs.load(this);
		this.gcmHelper = new GcmHelper();
        this.syncManager = new PubNubQueue();
		this.loginManager = new SocialLoginManager();
	}

	@Override
	public void onTerminate() {
	    // cleanup any helpers that need it
		if (this.syncManager.connection != null) {
			this.syncManager.connection.disconnect();
			this.syncManager.connection = null;
		}
		if (GcmHelper.gcmInstance != null) {
			com.google.android.gms.c.b gcm = GcmHelper.gcmInstance;
			com.google.android.gms.c.b.d = null;
			com.google.android.gms.c.c.a = null;
			gcm.a();
			GcmHelper.gcmInstance = null;
		}
		this.loginManager.disconnect();
		this.loginManager.loginListener = null;
		this.prefs = null;
		super.onTerminate();
	}
}
