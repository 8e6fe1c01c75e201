package com.calvifen.common.smart.tools;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvifen.common.smart.listener.SmartCallListener;
import com.calvifen.common.smart.listener.SmartStatusChangeListener;
import com.calvifen.common.smart.object.SmartAdViewReference;
import com.calvifen.common.smart.object.SmartInfo;
import com.calvifen.common.smart.object.SmartLoadingState;
import com.calvifen.common.smart.object.SmartStatusChangeEvent;
import com.calvifen.common.smart.provider.SmartInfoProvider;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * This class manage all the smart ad for an activity
 */
public final class SmartActivityTools implements SmartStatusChangeListener {
	// Global ----------------------------------------------------------------------------------------------------------
	/** Activity */
	private Context context;

    /** Is this call should active Netmetrix call */
    private boolean isNetMetrixEnabled = true;

    /** tiemout put on the smartRequest  */
    private int smartRequestTimeout = -1;

    /** the smart status */
    private boolean isSmartReady = false;
	
	/** Reference to all smart info provider present in this activity */
	private LinkedList<SmartInfoProvider> smartInfoProviderList = new LinkedList<SmartInfoProvider>();
	
	/** Does the next {@link #loadAd(SmartInfoProvider, SmartAdViewReference, int, Object)} call is the Master call */
	private boolean isSmartMaster = true;
	
	/** List of all {@link SmartCallListener} */
	private LinkedList<SmartCallListener> smartCallListeners = new LinkedList<SmartCallListener>();
	
	/** Interstitial provider. It is instanciate when this interstitial is needed */
	private SmartInfoProvider interstitialProvider;

	/** The ad views that already have a state listener */
	private HashSet<SASAdView> statefulViews = new HashSet<SASAdView>();
	
	// Constructor -----------------------------------------------------------------------------------------------------
	/**
	 * Construct the smartActivity tools to manage all smart call for the activity
	 * @param context : the activity
	 */
	public SmartActivityTools(Context context) {
		// Only the context is stored here; no request starts until providers are added and become
		// ready.
		this.context = context;
	}
	
	// Accessor --------------------------------------------------------------------------------------------------------
	/**
	 * Add a call listener to this smart activity
	 * @param smartCallListener : The new listener to add.
	 */
	public void addSmartCallListeners(SmartCallListener smartCallListener) {
		// Duplicates are ignored, so a listener is called once per notification, in the order it
		// was added.
		if(!smartCallListeners.contains(smartCallListener)) {
			smartCallListeners.addLast(smartCallListener);
		}
	}
	
	/**
	 * Add a provider to this smart activity
	 * @param smartInfoProvider : The new provider to add.
	 */
	public void addSmartInfoProvider(@NonNull SmartInfoProvider smartInfoProvider) {
		Log.d(getClass().getSimpleName(), "New SmartProvider added to the activity : "+smartInfoProvider);
		// Re-adding a registered provider neither duplicates it nor sets its listener again.
		if(!smartInfoProviderList.contains(smartInfoProvider)) {
			smartInfoProviderList.addLast(smartInfoProvider);
            smartInfoProvider.setSmartStatusChangeListener(this);
		}
	}
	
	/**
	 * Remove a provider from this smart activity
	 * @param smartInfoProvider : The provider to del.
	 */
	public void removeSmartInfoProvider(@NonNull SmartInfoProvider smartInfoProvider) {
		// The provider keeps this object as its status listener, but its later events are dropped
		// because statusChanged only acts on providers still in the list.
		if(smartInfoProviderList != null && smartInfoProviderList.contains(smartInfoProvider)) {
			smartInfoProviderList.remove(smartInfoProvider);
		}
	}

    /**
     * Set if this call should active Netmetrix call or not.
     * By default, Netmetrix is active
     * @param isNetMetrixEnabled : true if it should be active
     */
    public void setNetmetrixEnabled(boolean isNetMetrixEnabled) {
        this.isNetMetrixEnabled = isNetMetrixEnabled;
    }

    protected boolean isNetmetrixEnabled() {
        return isNetMetrixEnabled;
    }

    /**
     * Set the smart tiemout put on the SmartRequest.
     * It is propagate to all the smartARequest with the {@link SASAdView.AdResponseHandler}
     * @param timeout : timout.
     */
    public void setSmartTimeout(int timeout) {
        this.smartRequestTimeout = timeout;
    }
	
	// Private Methods -------------------------------------------------------------------------------------------------
    /**
     * A new smart call should be maked.
     * This call is done outside the standard logique for Netmetrix
     * @param smartInfo : the smartInfo to use
     */
    private void loadNetMetrix(SmartInfo smartInfo) {
        // This request uses its own banner view that is never attached, so it only triggers the
        // server call and notifies the listeners when it ends.
        if(isNetmetrixEnabled() && smartInfo != null){
            Log.d(getClass().getSimpleName(), "Start a Smart request for Netmetrix");

            SASAdView adView = new SASBannerView(context);
            // The master flag has already been cleared by loadAd, so this request always goes out
            // as non-master.
            adView.loadAd(  smartInfo.getSiteId(), smartInfo.getPageId(),
                    smartInfo.getFormatNetmetrix(), isSmartMaster,
                    smartInfo.getTarget(),
                    new SASAdView.AdResponseHandler() {
                        public void adLoadingCompleted(SASAdElement sasAdElement) {
                            Log.d(SmartActivityTools.this.getClass().getSimpleName(), "Smart call complete with result : " + sasAdElement);
                            notifySmartCallListener();
                        }

                        public void adLoadingFailed(Exception e) {
                            Log.d(SmartActivityTools.this.getClass().getSimpleName(), "Smart call failed with exception : " + e.getMessage());
                            notifySmartCallListener();
                        }
                    }
            );
        }
    }

	/**
	 * A new smart call should be maked.
	 * @param provider : the provider waiting for an add
	 * @param reference : the view on wich the add should be displayed
	 * @param options : options to apply (1 resizes the view to the width given in param)
	 * @param param : parrameter for the options
	 */
	private void loadAd(SmartInfoProvider provider, final SmartAdViewReference reference, final int options, final Object param) {
		// Success and failure both update the reference state before notifying, so a failed view
		// is retried on the provider's next ready event.
		final SASAdView.AdResponseHandler smartResponseHandler = new SASAdView.AdResponseHandler() {
			    public void adLoadingCompleted(SASAdElement sasAdElement) {
			    	Log.d(SmartActivityTools.this.getClass().getSimpleName(), "Smart call complete with result : "+sasAdElement);
			    	reference.setLoadingState(SmartLoadingState.COMPLETE);
			    	// Resizing happens only once per view, and only when options is 1 and param is
			    	// an Integer width.
			    	if(!reference.getAdView().isResized() && options == 1 && param != null && param instanceof Integer)
			    		resizeAd(reference.getAdView(), sasAdElement, (Integer)param);
			    	notifySmartCallListener();
			    }
			
			    public void adLoadingFailed(Exception e) {
			    	Log.d(SmartActivityTools.this.getClass().getSimpleName(), "Smart call failed with exception : "+e.getMessage());
			    	reference.setLoadingState(SmartLoadingState.FAIL);
			    	notifySmartCallListener();
			    }
		};

        // The location is set before the request so it is sent with it.
        if(provider.getSmartInfo().getLocation() != null){
            reference.getAdView().setLocation(provider.getSmartInfo().getLocation());
        }
        // Marking PENDING before the request stops statusChanged from requesting the same view
        // again while it is in flight.
        reference.setLoadingState(SmartLoadingState.PENDING);
        // A negative timeout (the default -1) uses the overload without a timeout.
        if(smartRequestTimeout < 0) {
            reference.getAdView().loadAd(
                    provider.getSmartInfo().getSiteId(), provider.getSmartInfo().getPageId(),
                    reference.getFormatId(), isSmartMaster,
                    provider.getSmartInfo().getTarget(),
                    smartResponseHandler);
        } else {
            reference.getAdView().loadAd(
                    provider.getSmartInfo().getSiteId(), provider.getSmartInfo().getPageId(),
                    reference.getFormatId(), isSmartMaster,
                    provider.getSmartInfo().getTarget(),
                    smartResponseHandler, smartRequestTimeout);
        }

        reference.getAdView().setEnableStateChangeEvent(true);
        // One state listener a view, however often it is loaded again.
        if (statefulViews.add(reference.getAdView())) {
            reference.getAdView().addStateChangeListener(new SASAdView.OnStateChangeListener() {
                @Override
                public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
                    // Type 2 hides the view; type 3 counts as a finished call for the listeners.
                    if (stateChangeEvent.getType() == 2) {
                        reference.getAdView().setVisibility(View.GONE);
                    } else if (stateChangeEvent.getType() == 3) {
                        notifySmartCallListener();
                    }
                }
            });
        }

		// Netmetrix
		if(isSmartMaster) {
			// Cleared before any further request, so only the first loadAd after a reset is the
			// master call.
			isSmartMaster = false;
			loadNetMetrix(provider.getSmartInfo());
		}
	}
	
	/**
	 * Call this method when a smart call is completed
	 */
	private void notifySmartCallListener() {
		// Listeners fire only once every registered provider has become ready and been removed.
		// Each later completion fires them again while the list stays empty.
		if(smartCallListeners != null && !smartCallListeners.isEmpty() && smartInfoProviderList.isEmpty()) {
			for(SmartCallListener smartCallListener : smartCallListeners) {
				smartCallListener.smartCallCompleted();
			}
		}
	}
	
	// Implementation method -------------------------------------------------------------------------------------------
	@Override
	public void statusChanged(@NonNull SmartStatusChangeEvent event) {
		// Removed or never-added providers are ignored, which also makes each provider trigger
		// loading only once.
		if(event.getProvider() == null || !smartInfoProviderList.contains(event.getProvider())) {
			Log.d(getClass().getSimpleName(), "No provider defined for the SmartStatusChange, or provider unknown");
			return; 
		}
		
		if(event.getOldValue() == event.getNewValue()) {
			Log.d(getClass().getSimpleName(), "No modification occurred for the SmartInfoProvider "+event.getProvider().toString());
		}
		
		else if(event.getNewValue()) {
			// A forced event makes the loads below the master call again, which also restarts the
			// Netmetrix request.
			if(!isSmartMaster && event.shouldUseTheForce()) {
				isSmartMaster = true; 
			}
            // If ths new value is TRUE, launch the loading of all view.
			SmartAdViewReference[] refs = event.getProvider().getSmartViewReferences();

			if(refs != null) {
                for(SmartAdViewReference ref : refs) {
                    // Views already COMPLETE or PENDING are skipped, so a repeated ready event
                    // does not load them twice.
                    if(ref.getLoadingState() != SmartLoadingState.COMPLETE && ref.getLoadingState() != SmartLoadingState.PENDING) {
                        loadAd(event.getProvider(), ref, event.getOptions(), event.getParam());
                    }
                }
            }
			
			// Removed after its loads start, so its later status events are ignored.
			smartInfoProviderList.remove(event.getProvider());
		}
	}
	
	// Utils -----------------------------------------------------------------------------------------------------------
	
	// Resize the ad view to the given width, keeping the ratio of the creative.
	private void resizeAd(final SASAdView adViewToResize, final SASAdElement adElement, final int width) {
	    if (adViewToResize != null) {
	    	
	    	// The layout change runs on the UI thread, because the ad callbacks may arrive on
	    	// another thread.
	    	adViewToResize.executeOnUIThread(new Runnable() {
	            @Override
	            public void run() {
					adViewToResize.setVisibility(View.VISIBLE);
					int creativeHeight = adElement.getPortraitHeight();
					int creativeWidth = adElement.getPortraitWidth();
					// Height follows the creative's ratio: a 320x50 creative shown at width 640
					// gets height round(640 * 50 / 320) = 100.
					final double ratio = (double) creativeHeight / (double) creativeWidth;
					// Params matching the current class are created so the parent accepts them.
					// They are built fresh, so existing margins and gravity are not kept. A width
					// of 0 or 1 becomes -1 (MATCH_PARENT), while the height is still computed from
					// that raw width.
					if(adViewToResize.getLayoutParams() instanceof LinearLayout.LayoutParams)
						adViewToResize.setLayoutParams(new LinearLayout.LayoutParams(width>1?width:ViewGroup.LayoutParams.MATCH_PARENT, (int)Math.round(width * ratio)));
					else if(adViewToResize.getLayoutParams() instanceof RelativeLayout.LayoutParams)
						adViewToResize.setLayoutParams(new RelativeLayout.LayoutParams(width>1?width:ViewGroup.LayoutParams.MATCH_PARENT, (int)Math.round(width * ratio)));
					else if(adViewToResize.getLayoutParams() instanceof FrameLayout.LayoutParams)
						adViewToResize.setLayoutParams(new FrameLayout.LayoutParams(width>1?width:ViewGroup.LayoutParams.MATCH_PARENT, (int)Math.round(width * ratio)));
					else if(adViewToResize.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
						adViewToResize.setLayoutParams(new ViewGroup.MarginLayoutParams(width>1?width:ViewGroup.LayoutParams.MATCH_PARENT, (int)Math.round(width * ratio)));
					else
						adViewToResize.setLayoutParams(new AbsListView.LayoutParams(width>1?width:ViewGroup.LayoutParams.MATCH_PARENT, (int)Math.round(width * ratio)));
					notifySmartCallListener();
	            }
	    	});
	    }  
	}

    /**
     * Active a new interstitial automanagement.
     * Only one interstitial could be managed at a time.
     * Use this method to enable some interstitial like "wake up", or some interstitial without any closing reason
     * @param state -> state on interstitial
     * @param sasInterstitialView -> view
     * @param smartInfo -> see smartInfo
     */
    public void enableInterstitial(boolean state, final SASInterstitialView sasInterstitialView, final SmartInfo smartInfo) {
        // Only one interstitial provider is kept; enabling again drops the previous one from the
        // list before registering a new one.
        if(state) {
            if(interstitialProvider != null)
                smartInfoProviderList.remove(interstitialProvider);

            interstitialProvider = new SmartInfoProvider() {
                private SmartStatusChangeListener smartStatusChangeListener;
                @Override
                public SmartInfo getSmartInfo() {
                    // This writes the wake-up page id into the caller's SmartInfo object itself,
                    // so the caller sees the changed page id afterwards.
                    SmartInfo i = null;
                    if(smartInfo != null) {
                        i = smartInfo;
                        i.setPageId(smartInfo.getPageIdWakeUp());
                    }
                    return i;
                }

                @Override
                public SmartAdViewReference[] getSmartViewReferences() {
                    SmartAdViewReference[] ret = null;
                    // A new reference is built on every call. Without a view or info an empty
                    // array is returned, so statusChanged loads nothing.
                    if(sasInterstitialView != null && smartInfo != null)  {
                        SmartAdViewReference ref = new SmartAdViewReference(sasInterstitialView, smartInfo.getFormatInterstitial());
                        ret = new SmartAdViewReference[] {ref};
                    }
                    else {
                        Log.e("Smart", "No interstitial view provided, or no smart info. Impossible to load the add");
                        ret = new SmartAdViewReference[0];
                    }

                    return ret;
                }

                @Override
                public void setSmartStatusChangeListener(SmartStatusChangeListener l) {
                    this.smartStatusChangeListener = l;
                }

                @Override
                public void notifySmartStateListener(SmartInfoProvider object, boolean oldState, boolean newState, boolean isMaster) {
                    if(smartStatusChangeListener != null)
                        smartStatusChangeListener.statusChanged(new SmartStatusChangeEvent(object, oldState, newState, isMaster));
                }
            };

            addSmartInfoProvider(interstitialProvider);
        } else {
            // The field is kept, so setSmartReady still notifies it, but statusChanged ignores it
            // because it is no longer in the list.
            if(interstitialProvider != null) smartInfoProviderList.remove(interstitialProvider);
        }
    }

    /**
     * Change the status of the smart activity manager
     * @param isReady : the new status
     */
	public void setSmartReady(boolean isReady) {
        // Repeated calls with the same value do nothing.
        if(isSmartReady == isReady ) {
            Log.d(getClass().getSimpleName(), "Smart status haven't changed. Nothing to do.");
        }
        else {
            boolean oldState = isSmartReady;
            isSmartReady = isReady;
            // newState is always passed as true. Going ready gives false -> true, which loads the
            // interstitial as master. Going not ready gives true -> true, which statusChanged only
            // logs.
            if(interstitialProvider != null)
                interstitialProvider.notifySmartStateListener(interstitialProvider, oldState, true, true);
        }
	}

    /**
     * By default, the "first smartcall" has the master status.
     * Sometimes, it don't happens. In this case, use this method before doing smart call.
     */
    public void resetSmartMaster() {
        // The next loadAd becomes the master call and sends a Netmetrix request again.
        isSmartMaster = true;
    }
}
