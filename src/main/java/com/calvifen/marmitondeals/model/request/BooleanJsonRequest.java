/*
 * Volley request that sends a string body and turns the answer into one Deal. The bytes are
 * decoded with the charset named in the response headers, or the request's protocol charset when
 * none is given. DealJsonRequest.parseDeals then builds the deal list, and only its first entry is
 * delivered.
 */
package com.calvifen.marmitondeals.model.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.calvifen.marmitondeals.model.object.Deal;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON body (e.g. a like) and answers the first deal of the server's answer.
 */
public class BooleanJsonRequest extends JsonRequest<Deal> {

    public BooleanJsonRequest(int method, String url, String body,
                              Response.Listener<Deal> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    protected Response<Deal> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject json = new JSONObject(new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)));
            // A missing "deals" key or a non-object entry throws JSONException here, reported
            // below as a ParseError.
            ArrayList<Deal> deals = DealJsonRequest.parseDeals(json);
            // An empty "deals" array is reported as an error, so the listener never receives a
            // null deal.
            if (deals.isEmpty()) {
                return Response.error(new ParseError(response));
            }
            return Response.success(deals.get(0), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
