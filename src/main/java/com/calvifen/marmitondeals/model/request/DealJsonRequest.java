package com.calvifen.marmitondeals.model.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.calvifen.marmitondeals.model.object.Deal;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a list of deals: the answer's "deals" array, one Deal each. The answer's "links" are kept
 * for getLink.
 */
public class DealJsonRequest extends JsonRequest<ArrayList<Deal>> {

    /** "links" of the last parsed answer, null before. */
    private volatile JSONArray links;

    public DealJsonRequest(int method, String url, JSONObject body,
                           Response.Listener<ArrayList<Deal>> listener, Response.ErrorListener errorListener) {
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    @Override
    protected Response<ArrayList<Deal>> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject json = new JSONObject(new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)));
            links = json.optJSONArray("links");
            return Response.success(parseDeals(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * One Deal for each entry of the "deals" array.
     */
    static ArrayList<Deal> parseDeals(JSONObject json) throws JSONException {
        JSONArray jsonDeals = json.getJSONArray("deals");
        ArrayList<Deal> deals = new ArrayList<Deal>();
        for (int i = 0; i < jsonDeals.length(); i++) {
            deals.add(new Deal(jsonDeals.getJSONObject(i)));
        }
        return deals;
    }

    /**
     * The href of the link with this rel ("next", "prev", ...) in the last answer, or null.
     */
    public String getLink(String rel) {
        JSONArray current = links;
        if (current != null) {
            for (int i = 0; i < current.length(); i++) {
                JSONObject link = current.optJSONObject(i);
                if (link != null && rel.equals(link.optString("rel")) && !link.isNull("href")) {
                    return link.optString("href");
                }
            }
        }
        return null;
    }
}
