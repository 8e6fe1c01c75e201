/*
 * Volley request that reads the app settings answer into one list of items: every "drawer" entry
 * first, in array order, then every "moreApps" entry. parseNetworkResponse runs on a Volley
 * network thread, and the listener gets the finished list.
 */
package com.calvifen.marmitondeals.model.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.calvifen.marmitondeals.model.object.Item;
import com.calvifen.marmitondeals.model.object.ItemAppSettings;
import com.calvifen.marmitondeals.model.object.ItemMoreApp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the app settings: an ItemAppSettings for each "drawer" entry, then an ItemMoreApp for each
 * "moreApps" entry. Icons are downloaded while parsing, off the main thread.
 */
public class ItemsJsonRequest extends JsonRequest<ArrayList<Item>> {

    public ItemsJsonRequest(int method, String url, JSONObject body,
                            Response.Listener<ArrayList<Item>> listener, Response.ErrorListener errorListener) {
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    @Override
    protected Response<ArrayList<Item>> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject json = new JSONObject(new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)));
            ArrayList<Item> items = new ArrayList<Item>();
            // optJSONArray gives null for a missing key or a non-array value, and the loop
            // condition then skips that section; an answer with neither key succeeds with an empty
            // list.
            JSONArray drawer = json.optJSONArray("drawer");
            for (int i = 0; drawer != null && i < drawer.length(); i++) {
                // getJSONObject throws if an entry is not an object, and the whole answer then
                // fails as a ParseError with no partial list.
                items.add(new ItemAppSettings(drawer.getJSONObject(i)));
            }
            JSONArray moreApps = json.optJSONArray("moreApps");
            for (int i = 0; moreApps != null && i < moreApps.length(); i++) {
                // Appended after all drawer items; e.g. 2 drawer and 3 moreApps entries land at
                // indices 0–1 and 2–4.
                items.add(new ItemMoreApp(moreApps.getJSONObject(i)));
            }
            return Response.success(items, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
