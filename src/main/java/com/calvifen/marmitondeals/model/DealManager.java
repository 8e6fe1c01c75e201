/*
 * Loads deals for the UI from the server through the shared Volley queue when the device is
 * connected, and from the local database otherwise, reporting results through listener callbacks.
 * Single-deal and category loads choose their source by connectivity. The like toggle always goes
 * to the server and stores the returned deal locally. Category loads share one static request
 * field and one queue tag, so starting a new load cancels any load still pending.
 */
package com.calvifen.marmitondeals.model;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calvifen.common.request.VolleyManager;
import com.calvifen.common.util.Connectivity;
import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.model.database.DatabaseManager;
import com.calvifen.marmitondeals.model.object.Category;
import com.calvifen.marmitondeals.model.object.Deal;
import com.calvifen.marmitondeals.model.request.BooleanJsonRequest;
import com.calvifen.marmitondeals.model.request.DealJsonRequest;
import com.calvifen.marmitondeals.util.CollectionHelper;
import com.calvifen.marmitondeals.util.UrlHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class DealManager {

	/**
	 * Holds the latest category request; its success callback reads this field when the response
	 * arrives and passes that value to the listener.
	 */
	private static DealJsonRequest request;
	
	public interface DealManagerListener {
		void onDealManagerSuccess(Deal deal);
		void onDealManagerError(String code);
	}
	
	/**
	 * A null listener makes the call do nothing. Offline, the listener is called only when the
	 * database holds a deal with this id; otherwise neither callback runs.
	 */
	public static void getDeal(final int id, final DealManagerListener listener) {
		
		if (listener == null) {
			return;
		}
		
		if (Connectivity.isConnected(DealsApplication.getInstance())) {
			
			DealJsonRequest request = new DealJsonRequest(
					Method.GET, UrlHelper.getDeal(id), 
					null,
					new Response.Listener<ArrayList<Deal>>() {

			            @Override
			            public void onResponse(ArrayList<Deal> response) {
			                
			                // The response is parsed as a list, and only its first deal is passed
			                // on.
			                listener.onDealManagerSuccess(response.get(0));
			            }

			        },
			        new Response.ErrorListener() {

			            @Override
			            public void onErrorResponse(VolleyError error) {
			            	listener.onDealManagerError(error.toString());
			            }
			        });
			
			VolleyManager.getInstance(DealsApplication.getInstance()).addToRequestQueue(request);
			
		} else {
			
			Deal d = DatabaseManager.getInstance().getDealWithId(id);
			if (d != null) {
				
				listener.onDealManagerSuccess(d);
			}
		}		
	}
	
	/**
	 * Sends a PATCH carrying the application GUID to the deal's URL, then stores and reports the
	 * deal the server returns. Connectivity is not checked first, so offline failures arrive
	 * through onDealManagerError.
	 */
	public static void likeDeal(Deal deal, final DealManagerListener listener) {
		
		final boolean like = deal.isLike();
		final boolean favorite = deal.isFavorite();
		String url = UrlHelper.getDeal(deal.getDealId());
		
		BooleanJsonRequest requestLike = new BooleanJsonRequest(Method.PATCH, url, "{\"likeGUID\":\""+DealsApplication.getInstance().getGuid()+"\"}",
			new Response.Listener<Deal>() {

				@Override
				public void onResponse(Deal response) {
					
					// The like flag becomes the inverse of the local value at call time: a deal
					// sent with like false is stored and reported with like true. Favorite keeps
					// the local value.
					response.setLike(!like);
					response.setFavorite(favorite);
					
					// Saved before the listener runs, so a later offline getDeal sees the new like
					// state.
					DatabaseManager.getInstance().createOrUpdateDeal(response);
					
					listener.onDealManagerSuccess(response);
					
				}
			},
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					listener.onDealManagerError(error.toString());
				}
			});
		
		VolleyManager.getInstance(DealsApplication.getInstance()).addToRequestQueue(requestLike);
	}
	
	public interface DealCategoryManagerListener {
		void onDealCategoryManagerSuccess(ArrayList<Deal> deals, DealJsonRequest request);
		void onDealCategoryManagerError(String code);
	}
	
	/**
	 * A null url means one is built: the category's deal URL, or the general deal list with the
	 * argument "25" when category is null. A non-null url is used as given when online, and when
	 * offline it makes the call do nothing.
	 */
	public static void getDealForCategory(
			final DealCategoryManagerListener listener, 
			Category category,
			String url
	) {
		
		if (listener == null) {
			return;
		}
		
		if (Connectivity.isConnected(DealsApplication.getInstance())) {
			
			if (url == null) {
			
				if (category != null) {
					url = UrlHelper.getDealForCategory(category.getCategoryId());
				}
				else {
					url = UrlHelper.getDealList("25");
				}
			}
			// Cancels every request still queued under this tag before the new one is added with
			// the same tag, so only the latest category load reports success.
			VolleyManager.getInstance(DealsApplication.getInstance()).getRequestQueue().cancelAll("dealforcategoryrequest");
			
			
			request = new DealJsonRequest(
					Method.GET, url, 
					null,
					new Response.Listener<ArrayList<Deal>>() {

			            @Override
			            public void onResponse(ArrayList<Deal> deals) {
			            	
			            	listener.onDealCategoryManagerSuccess(deals, request);
			            }

			        },
			        new Response.ErrorListener() {

			            @Override
			            public void onErrorResponse(VolleyError error) {
			            	listener.onDealCategoryManagerError(error.toString());
			            }
			        });
			
			VolleyManager.getInstance(DealsApplication.getInstance()).addToRequestQueue(request, "dealforcategoryrequest");
			
		}
		else {
			
			// Offline, the database answers only when no url was given, and a null category reads
			// all deals. A null or empty result calls neither listener method, and the request
			// argument is null because no network request exists.
			if (url == null) {
			
				Collection<Deal> col;
				try {
					col = DatabaseManager.getInstance().getDealsForCategory(category);
					if (col != null) {
						ArrayList<Deal> deals = new ArrayList<Deal>(col);
						if (!deals.isEmpty()) {
							
							CollectionHelper.orderDeal(deals);
							listener.onDealCategoryManagerSuccess(deals, null);
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
					listener.onDealCategoryManagerError(e.toString());
				}
			}
		}
	}
	
}
