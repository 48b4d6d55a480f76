/*
 * Gathers the app's static helpers around the backend. A request is opened with openConnection,
 * filled by writeJsonRequest or writeRequest, and read back with readJsonResponse.
 * buildErrorMessage and showServerError turn the error JSON into text for the user. The enabled
 * flag is the one piece of shared state: flipping it changes getBaseUrl, and so every later
 * request and every page opened by openPage. The other helpers parse and format dates, check user
 * input, pass meetup results between activities and start background work.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers: backend connection, error display, dates, validators, pages and threading.
 */
public final class ApiClient {
    /**
     * Pattern for texts with milliseconds and a colon-free zone such as +0100. parseIsoDate
     * rewrites other zone forms to match it, and formatIsoDate always writes it.
     */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** The debug/server switch: true selects the dev server. Saved by Prefs as "debugKeys". */
    private static boolean enabled;

    private ApiClient() { }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /** Toggles between the prod and the dev server. */
    public static void switchServer() {
        // Every later getBaseUrl call follows the new value, and so does every request and page
        // opened afterwards; nothing already built is touched.
        enabled = !enabled;
    }

    /** The base URL of the current server (same as getBaseUrl). */
    public static String getServer() {
        return getBaseUrl();
    }

    /** The base URL of the backend, ending with "/", from the server_prod or server_dev setting. */
    public static String getBaseUrl() {
        // The resource is read on each call, so a switch takes effect at once;
        // MyApplication.instance must already be set.
        return MyApplication.instance.getString(enabled ? R.string.server_dev : R.string.server_prod);
    }

    /** Opens a connection that accepts JSON; without a write it is a GET. */
    public static HttpURLConnection openConnection(String url) throws IOException {
        // No request goes out here: the caller sets the method and body through writeJsonRequest
        // or writeRequest before reading the response.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 s to connect and 30 s per read; a timeout surfaces as an IOException from the
        // later calls.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // Caching is off so each response comes from the server.
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    /** Sets the method and JSON content type, and writes the body unless it is null. */
    public static void writeJsonRequest(HttpURLConnection conn, JSONObject body, String method) throws IOException {
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // A null body sends headers only.
        if (body != null)
            writeBody(conn, body.toString());
    }

    /** Sets the method and content type, and writes the body. */
    public static void writeRequest(HttpURLConnection conn, String body, String method, String contentType) throws IOException {
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", contentType);
        writeBody(conn, body);
    }

    private static void writeBody(HttpURLConnection conn, String body) throws IOException {
        // The length is counted in encoded bytes, not characters: a 3-character text holding one
        // 'é' is 4 bytes.
        byte[] bytes = body.getBytes("UTF-8");
        conn.setDoOutput(true);
        // Fixed-length mode must be set before getOutputStream; it sends the byte count as
        // Content-Length instead of buffering the body.
        conn.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = conn.getOutputStream();
        out.write(bytes);
        // Closing ends the body; the reply is then read with readJsonResponse.
        out.close();
    }

    /** Reads the JSON body (the error body for status >= 400); an empty body gives an empty object. */
    public static JSONObject readJsonResponse(HttpURLConnection conn) throws IOException, JSONException {
        // getResponseCode sends the request if needed. For status 400 and up getInputStream
        // throws, so the error stream is read instead.
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // The error stream is null when the server sent no body.
        if (in == null)
            return new JSONObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copyStream(in, bytes);
        in.close();
        String text = bytes.toString("UTF-8").trim();
        // Whitespace only counts as empty; a body that is not JSON throws JSONException to the
        // caller.
        return text.length() == 0 ? new JSONObject() : new JSONObject(text);
    }

    /** Returns {"errors":{"exception": e.toString()}}. */
    public static JSONObject exceptionToJson(Exception e) {
        // buildErrorMessage skips the "exception" key, so an object built here always yields the
        // generic status text.
        try {
            return new JSONObject().put("errors", new JSONObject().put("exception", e.toString()));
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    /**
     * Takes null so cleanup code can run even when openConnection failed.
     */
    public static void disconnectQuietly(HttpURLConnection conn) {
        if (conn != null)
            conn.disconnect();
    }

    /** The response status, or 0 when it cannot be read. */
    public static int getResponseCode(HttpURLConnection conn) {
        // 0 matches buildErrorMessage's code for "no connection".
        try {
            return conn.getResponseCode();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Copies in to out; false on an I/O error. */
    public static boolean copyStream(InputStream in, OutputStream out) {
        // Neither stream is closed here; the caller closes both.
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void setBitmapHasAlpha(Bitmap bitmap) {
        bitmap.setHasAlpha(true);
    }

    /** Shows the error text: a dialog when dialog is true, else a toast. Nothing if the activity is gone. */
    public static void showServerError(Activity activity, int code, JSONObject json, boolean dialog) {
        // A background result that arrives after the screen closed is dropped, so no window is
        // shown on a dead activity.
        if (activity == null || activity.isFinishing())
            return;
        String message = buildErrorMessage(activity, code, json);
        if (dialog)
            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        else
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /** Joins the "errors" entries as "field message" lines, or a generic text by status (0: no connection). */
    public static String buildErrorMessage(Context context, int code, JSONObject json) {
        StringBuilder text = new StringBuilder();
        // Expects {"errors":{"field":"message"}}; any other shape falls through to the status
        // text.
        JSONObject errors = json != null ? json.optJSONObject("errors") : null;
        if (errors != null) {
            for (Iterator<String> keys = errors.keys(); keys.hasNext(); ) {
                String field = keys.next();
                // The "exception" entry from exceptionToJson holds local detail, not a server
                // message, so it is never shown.
                if (field.equals("exception"))
                    continue;
                if (text.length() > 0)
                    text.append('\n');
                // optString writes non-string values as JSON: {"email":["is taken"]} gives the
                // line email ["is taken"].
                text.append(field).append(' ').append(errors.optString(field));
            }
        }
        if (text.length() > 0)
            return text.toString();
        // For example, code 0 gives NoConnection, and code 500 gives ServerError filled with 500.
        return code == 0 ? context.getString(R.string.NoConnection) : context.getString(R.string.ServerError, code);
    }

    public static void logDebug(String message) {
        Log.d("Matchmaker", message);
    }

    /** Parses an ISO date such as 2026-12-15T15:30:00.000+0000 (also with "Z" or "+00:00"). */
    public static Date parseIsoDate(String text) throws ParseException {
        // "...:00Z" becomes "...:00+0000" and "...+01:00" becomes "...+0100", so both end in the
        // zone form the patterns below parse.
        if (text.endsWith("Z"))
            text = text.substring(0, text.length() - 1) + "+0000";
        else if (text.length() > 6 && text.charAt(text.length() - 3) == ':' && "+-".indexOf(text.charAt(text.length() - 6)) >= 0)
            text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
        // The dot picks the pattern: "...:00.123+0000" uses ISO_FORMAT, and "...:00+0000" uses the
        // one without milliseconds. A new formatter per call keeps this usable from any thread,
        // since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(text.indexOf('.') > 0 ? ISO_FORMAT : "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(text);
    }

    /** Formats a date as ISO in UTC, e.g. 2026-12-15T15:30:00.000+0000. */
    public static String formatIsoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        // Fixed to UTC so the text never depends on the device zone and always ends in +0000.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Local day, e.g. "Tue 15 Dec"; "" for null. */
    public static String formatDayDate(Date date) {
        // Device zone and language apply, so the same date can read differently on another phone.
        return date == null ? "" : new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(date);
    }

    /** Local time, e.g. "3:30 PM"; "" for null. */
    public static String formatTime(Date date) {
        return date == null ? "" : new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);
    }

    public static boolean stringsEqual(String a, String b) {
        // Two nulls are equal; one null is not.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotBlank(String s) {
        // A text of only spaces counts as blank.
        return s != null && s.trim().length() > 0;
    }

    public static boolean isValidEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /** At least 6 characters. */
    public static boolean isValidPassword(String s) {
        return s != null && s.length() >= 6;
    }

    /** Digits with optional "+", spaces, dots, dashes and brackets; 7 to 15 digits. */
    public static boolean isValidPhoneNumber(String s) {
        // The trimmed text must hold only these characters, with at most one leading plus; the
        // digit count is checked next.
        if (s == null || !s.trim().matches("\\+?[0-9 ().-]+"))
            return false;
        // For example, "(12) 345-678" has 8 digits and passes, while "12-34-5" has 5 and fails.
        int digits = formatPhoneNumber(s).length();
        return digits >= 7 && digits <= 15;
    }

    /** The digits of the number only; null for null. */
    public static String formatPhoneNumber(String s) {
        // The plus and all separators go too, so "+12 34" and "12-34" both give "1234";
        // ContactsUploader hashes this form.
        return s == null ? null : s.replaceAll("[^0-9]", "");
    }

    /** Sets RESULT_OK with the meetup flags read by isGetTogetherChanged and isGetTogetherCreated. */
    public static void setGetTogetherResult(Activity activity, boolean changed, boolean created) {
        // Always RESULT_OK; the two flags tell the caller what happened.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("changed", changed).putExtra("created", created));
    }

    /** The "changed" flag of a meetup result; false for null. */
    public static boolean isGetTogetherChanged(Intent data) {
        return data != null && data.getBooleanExtra("changed", false);
    }

    /** The "created" flag of a meetup result; false for null. */
    public static boolean isGetTogetherCreated(Intent data) {
        return data != null && data.getBooleanExtra("created", false);
    }

    public static void hideKeyboard(Activity activity) {
        // Falls back to the decor view when nothing has focus, so a window token is always at
        // hand.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Shows the venue in a map app. */
    public static void openMap(Activity activity, Venue venue) {
        // The same coordinates serve as the point and in the query, with the name as its label.
        // Uri.encode keeps spaces or brackets in the name from breaking the URI, and a null name
        // gives an empty label.
        String position = venue.lat + "," + venue.lng;
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + position + "?q=" + position + "(" + Uri.encode(venue.name != null ? venue.name : "") + ")")));
    }

    /** Thanks after a check-in (checkedIn) or a declined check-in. */
    public static void showFeedbackThanks(Activity activity, boolean checkedIn) {
        Toast.makeText(activity, checkedIn ? R.string.CheckinThanks : R.string.FeedbackThanks, Toast.LENGTH_SHORT).show();
    }

    public static void showTermsOfUse(Activity activity) {
        // Page paths are relative to getBaseUrl, which ends in "/", so they follow the server
        // switch.
        openPage(activity, "pages/terms.html");
    }

    public static void openPrivacyPolicy(Activity activity) {
        openPage(activity, "pages/privacy.html");
    }

    public static void showLicense(Activity activity) {
        openPage(activity, "pages/license.html");
    }

    public static void showDataCollection(Activity activity) {
        openPage(activity, "pages/data_collection.html");
    }

    /** Opens a page of the backend in the browser. */
    private static void openPage(Activity activity, String path) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getBaseUrl() + path)));
    }

    public static void runInBackground(Runnable runnable) {
        // Starts a new thread on each call; the runnable must post any UI work back to the main
        // thread itself.
        new Thread(runnable).start();
    }

    public static void executeTask(AsyncTask<Void, ?, ?> task) {
        // The thread-pool executor lets tasks run side by side, unlike AsyncTask.execute, which
        // runs them one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
