/*
 * Turns a JSON array of linked-service entries into Service objects, one per entry and in the same
 * order.
 */
package com.cylara.android.matchmaker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A service linked to the user, e.g. type "SocialAuth::FacebookService" with status "Authenticated".
 */
public class Service {
    public int id;
    public int userId;
    public String type;
    public String method;
    public String remoteId;
    public String status;

    /** Reads the keys id, user_id, type, method, remote_id and status of each entry. */
    public static ArrayList<Service> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Service> services = new ArrayList<Service>();
        // getJSONObject throws JSONException if an entry is not an object, so one bad entry aborts
        // the whole list.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            Service service = new Service();
            // optInt gives 0 when the key is missing or not a number.
            service.id = json.optInt("id");
            service.userId = json.optInt("user_id");
            // isNull is true for a missing key and for JSON null, so either case leaves the field
            // null.
            service.type = json.isNull("type") ? null : json.getString("type");
            service.method = json.isNull("method") ? null : json.getString("method");
            service.remoteId = json.isNull("remote_id") ? null : json.getString("remote_id");
            service.status = json.isNull("status") ? null : json.getString("status");
            services.add(service);
        }
        return services;
    }
}
