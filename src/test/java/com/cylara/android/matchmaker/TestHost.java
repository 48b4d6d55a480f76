/*
 * Shared test plumbing: starts the local backend, makes users on it and sets the app's saved user,
 * calls it as other devices would, launches activities through Robolectric and runs the main
 * looper until background answers have landed. Tests call startBackend first, then signUp or
 * anonymous to fix the app's user; launch and next open screens, and waitFor drives each step's
 * results. brokenAnswers, texts and screenshot serve the failure and display checks.
 */
package com.cylara.android.matchmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as its host does here: the backend stand-in on this machine, activities started
 * through Robolectric as Android starts them, background work handed back to the main looper.
 */
final class TestHost {
    /** The port of R.string.server_prod. */
    static final int PORT = 8089;
    /**
     * Static, so one backend started here serves every test class in the JVM.
     */
    private static backend.Server server;

    private TestHost() { }

    /** Starts the backend stand-in, unless one already answers on the port. */
    static void startBackend() throws IOException {
        if (server != null)
            return;
        // A connection that succeeds means something already answers on the port, so no second
        // server is started; server stays null then, and each later call probes again.
        try (Socket ignored = new Socket("localhost", PORT)) {
            return;
        } catch (IOException free) {
            // The connection was refused, so the port is free.
            server = backend.Server.start(PORT);
        }
    }

    /**
     * Signs a new e-mail user up on the backend stand-in and makes it the app's saved user, as a
     * finished sign-up leaves it. Returns that user.
     */
    static User signUp(String name) throws Exception {
        // Posts the sign-up through the app's own ApiClient helpers.
        java.net.HttpURLConnection conn = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/registrations.json");
        // The e-mail is the lowercased name with dots for spaces plus nanoTime, so a repeated name
        // such as "Kim Fan" still gets a new account.
        ApiClient.writeJsonRequest(conn, new JSONObject().put("user", new JSONObject()
                .put("email", name.toLowerCase().replace(' ', '.') + System.nanoTime() + "@example.com")
                .put("password", "secret1").put("display_name", name)), "POST");
        // Reading the status completes the request before the body is read.
        conn.getResponseCode();
        JSONObject answer = ApiClient.readJsonResponse(conn);
        // Read as LoginTask reads a sign-up's answer.
        User user = User.fromJson(answer.getJSONObject("user"));
        user.services = Service.fromJsonArray(answer.getJSONArray("services"));
        // Saved to prefs, so getAuthHeader and the app's screens act as this user from now on.
        MyApplication.instance.prefs.user = user;
        MyApplication.instance.prefs.save(RuntimeEnvironment.getApplication());
        return user;
    }

    /** Calls the stand-in as the user (or without one), as another device would. */
    static JSONObject call(User as, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = ApiClient.openConnection(ApiClient.getBaseUrl() + path);
        // Without a user no Authorization header is sent; with one it is Basic over id:token in
        // Base64, and NO_WRAP keeps it on one line as a header must be.
        if (as != null)
            conn.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(
                    (as.id + ":" + as.authenticationToken).getBytes(), android.util.Base64.NO_WRAP));
        // GET sends no body; other methods write the body through writeJsonRequest.
        if (!method.equals("GET"))
            ApiClient.writeJsonRequest(conn, body, method);
        // Any status of 300 or more fails the test with the path and the status.
        if (conn.getResponseCode() >= 300)
            throw new AssertionError(path + " " + conn.getResponseCode());
        return ApiClient.readJsonResponse(conn);
    }

    /** An anonymous session on the stand-in, made the app's user as "continue without an account" leaves it. */
    static User anonymous() throws Exception {
        // Registers an anonymous user under the device's UUID and makes it the app's user.
        JSONObject answer = call(null, "POST", "api/v1/registrations.json", new JSONObject().put("user",
                new JSONObject().put("type", "AnonymousUser").put("uuid", MyApplication.instance.prefs.deviceUuid)));
        return MyApplication.instance.prefs.user = User.fromJson(answer.getJSONObject("user"));
    }

    /** Another fan on the stand-in; the app's saved user stays. */
    static User other(String name) throws Exception {
        // signUp overwrites and saves the app's user, so the earlier one is put back and saved
        // again.
        User saved = MyApplication.instance.prefs.user;
        User other = signUp(name);
        MyApplication.instance.prefs.user = saved;
        MyApplication.instance.prefs.save(RuntimeEnvironment.getApplication());
        return other;
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible, as a real start
        // does.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the app asked for last, with its intent, or returns null. */
    @SuppressWarnings("unchecked")
    static Activity next() throws ClassNotFoundException {
        // Each call takes one started intent off the application's record, so the same intent is
        // never launched twice.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Null also for implicit intents such as a geo view, which name no class to launch.
        if (intent == null || intent.getComponent() == null)
            return null;
        return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Lets the main looper run the work that background threads post, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows 15 seconds; the condition is checked after every idle, so one that already holds
        // returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs every task that background threads have posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // Gives background threads time to post their next result.
            Thread.sleep(20);
        }
    }

    /**
     * Lets the background work that the fragment started post its answer, then takes the fragment
     * off its screen, as leaving or turning the screen does, before the answer runs.
     */
    static void leaveBeforeTheAnswer(android.support.v4.app.Fragment fragment) throws Exception {
        // A fixed second for the fragment's background work to post its answer.
        Thread.sleep(1000);
        // commitNow removes the fragment at once, before the looper runs the posted answer.
        fragment.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Only now runs the answer, against a fragment that is already gone.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Points the app at R.string.server_dev, where every call gets 200 and a body that breaks off,
     * until closed.
     */
    static AutoCloseable brokenAnswers() throws IOException {
        // HttpServer.create throws if the port is taken, so only one such server can be open at a
        // time.
        HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        broken.createContext("/", exchange -> {
            // The two bytes open a JSON object and a key and stop there, so Content-Length matches
            // and the HTTP exchange ends normally while the JSON fails to parse.
            byte[] body = "{\"".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        // Closing the returned handle turns this off again and stops the server without delay, as
        // the tests' try-with-resources does.
        ApiClient.setEnabled(true);
        return () -> {
            ApiClient.setEnabled(false);
            broken.stop(0);
        };
    }

    /** The texts of the visible text views under the view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    static void texts(View view, List<String> out) {
        // Invisible and gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out; the walk is depth first, so texts come in tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Draws the activity's window into a PNG under target/screens. */
    static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, which a window not yet laid out has, so each side is
        // at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Makes target/screens if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
