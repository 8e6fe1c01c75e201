/*
 * Stand-in for the Smart AdServer SDK's SASAdView, which no registry serves here. It serves no
 * creative: each loadAd is logged and answered on the main thread with an SASAdElement the size of
 * the view (or a failure when no page id is given), so the app's ad code runs.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

import java.util.ArrayList;
import java.util.List;

public class SASAdView extends FrameLayout {
    private static final String TAG = "SASAdView";

    /** Answers of a loadAd call */
    public interface AdResponseHandler {
        void adLoadingCompleted(SASAdElement sasAdElement);

        void adLoadingFailed(Exception e);
    }

    /** Listener of the view's state changes */
    public interface OnStateChangeListener {
        void onStateChanged(StateChangeEvent stateChangeEvent);
    }

    /** A state change: 0 default, 1 expanded, 2 hidden, 3 resized */
    public static class StateChangeEvent {
        public static final int VIEW_DEFAULT = 0, VIEW_EXPANDED = 1, VIEW_HIDDEN = 2, VIEW_RESIZED = 3;
        private final int type;

        public StateChangeEvent(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnStateChangeListener> stateChangeListeners = new ArrayList<>();
    private boolean stateChangeEventEnabled;
    private int state = StateChangeEvent.VIEW_DEFAULT;
    private Location location;

    public SASAdView(Context context) {
        super(context);
    }

    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, AdResponseHandler handler) {
        loadAd(siteId, pageId, formatId, master, target, handler, -1);
    }

    public void loadAd(final int siteId, final String pageId, final int formatId, boolean master, String target,
                       final AdResponseHandler handler, int timeout) {
        Log.d(TAG, "loadAd site=" + siteId + " page=" + pageId + " format=" + formatId + " master=" + master
                + " target=" + target + " timeout=" + timeout + " location=" + location);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(pageId)) {
                    handler.adLoadingFailed(new IllegalArgumentException("No page id for site " + siteId));
                } else {
                    handler.adLoadingCompleted(new SASAdElement(formatId, getWidth(), getHeight()));
                }
            }
        });
    }

    /** @return true when the ad has been resized (state 3) */
    public boolean isResized() {
        return state == StateChangeEvent.VIEW_RESIZED;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setEnableStateChangeEvent(boolean enabled) {
        stateChangeEventEnabled = enabled;
    }

    public void addStateChangeListener(OnStateChangeListener listener) {
        stateChangeListeners.add(listener);
    }

    /**
     * Moves the view to a new state, as a creative does on a device (expand, hide, resize), and tells
     * the listeners when state change events are enabled.
     */
    public void changeState(int type) {
        Log.d(TAG, "state " + state + " -> " + type);
        state = type;
        if (stateChangeEventEnabled) {
            StateChangeEvent event = new StateChangeEvent(type);
            for (OnStateChangeListener listener : new ArrayList<>(stateChangeListeners)) {
                listener.onStateChanged(event);
            }
        }
    }

    /** Runs the runnable on the UI thread: now when already on it, posted otherwise */
    public void executeOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
