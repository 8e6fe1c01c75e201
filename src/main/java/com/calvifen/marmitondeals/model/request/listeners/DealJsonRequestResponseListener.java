package com.calvifen.marmitondeals.model.request.listeners;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calvifen.marmitondeals.model.object.Deal;

import java.util.ArrayList;

/**
 * Listener for json deal request.
 * As the response is asynchronous, it needs to use a callback method to send the result.
 *
 */
public interface DealJsonRequestResponseListener extends Response.Listener {
    /**
     * Method call on a deal json request response.
     * @param deals Deals extracted from json request.
     */
    void dealJsonRequestOnResponse(ArrayList<Deal> deals);

    /**
     * Method when a json request is in error.
     * @param error description of the error VolleyError link to volley request.
     */
    void dealJsonRequestOnResponseError(VolleyError error);
}
