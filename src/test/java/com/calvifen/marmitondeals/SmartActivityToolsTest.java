/*
 * Tests SmartActivityTools, which loads Smart AdServer views for pages that register as a
 * SmartInfoProvider. A Page holds one SmartInfo and its view references and keeps the listener the
 * tools give it, so ready() can fire the false-to-true state change the page would fire. Loads are
 * counted from SASAdView log lines starting with loadAd, matched on their page, format, master,
 * target and timeout text. The listener added in setUp counts finished calls. The cases cover the
 * master call, skipping loaded or pending views, waiting for every provider, removed providers,
 * the interstitial and resizing to the creative's ratio.
 */
package com.calvifen.marmitondeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvifen.common.smart.listener.SmartStatusChangeListener;
import com.calvifen.common.smart.object.SmartAdViewReference;
import com.calvifen.common.smart.object.SmartInfo;
import com.calvifen.common.smart.object.SmartLoadingState;
import com.calvifen.common.smart.object.SmartStatusChangeEvent;
import com.calvifen.common.smart.provider.SmartInfoProvider;
import com.calvifen.common.smart.tools.SmartActivityTools;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.ui.SASAdView.StateChangeEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmartActivityToolsTest {
    /** A provider as in the README: its info and views, events passed to the listener it was given */
    static class Page implements SmartInfoProvider {
        final SmartInfo info;
        final SmartAdViewReference[] refs;
        /**
         * Null until the tools call setSmartStatusChangeListener; notifySmartStateListener needs
         * it set.
         */
        SmartStatusChangeListener listener;

        Page(SmartInfo info, SmartAdViewReference... refs) {
            this.info = info;
            this.refs = refs;
        }

        public SmartInfo getSmartInfo() { return info; }

        public SmartAdViewReference[] getSmartViewReferences() { return refs; }

        public void setSmartStatusChangeListener(SmartStatusChangeListener l) { listener = l; }

        /**
         * Wraps the change in an event carrying the force flag and hands it to the stored
         * listener.
         */
        public void notifySmartStateListener(SmartInfoProvider p, boolean oldState, boolean newState, boolean force) {
            listener.statusChanged(new SmartStatusChangeEvent(p, oldState, newState, force));
        }
    }

    private Activity activity;
    private SmartActivityTools tools;
    private SmartInfo info;
    private int completed;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tools = new SmartActivityTools(activity);
        info = new SmartInfo(7, "home", "wakeup", 90, 91, "t", null);
        // Each finished ad call increments completed, which the tests compare against expected
        // totals.
        tools.addSmartCallListeners(() -> completed++);
    }

    private SmartAdViewReference ref(int format) {
        return new SmartAdViewReference(new SASBannerView(activity), format);
    }

    private Page add(SmartInfo smartInfo, SmartAdViewReference... refs) {
        Page page = new Page(smartInfo, refs);
        tools.addSmartInfoProvider(page);
        return page;
    }

    private static void ready(Page page, boolean force) {
        // The false to true change is the one that starts loading the page's views.
        page.notifySmartStateListener(page, false, true, force);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Number of loadAd calls the ad views got whose trace holds the text */
    private static int loads(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SASAdView")) {
            // The trailing space in patterns such as "format=11 " keeps a number from matching a
            // longer one that starts with it.
            if (item.msg.startsWith("loadAd") && item.msg.contains(text)) n++;
        }
        return n;
    }

    @Test
    public void readmeExampleLoadsTheBannerThenTheInterstitial() {
        SASBannerView banner = new SASBannerView(activity);
        activity.setContentView(banner);
        Page page = add(info, new SmartAdViewReference(banner, 11));
        ready(page, false);
        // The load is started by ready() but completes only once the main looper runs: PENDING
        // before idle, COMPLETE after.
        assertEquals(SmartLoadingState.PENDING, page.refs[0].getLoadingState());
        idle();
        assertEquals(SmartLoadingState.COMPLETE, page.refs[0].getLoadingState());
        assertEquals(2, completed); // the banner and the Netmetrix request

        SASInterstitialView interstitial = new SASInterstitialView(activity);
        tools.enableInterstitial(true, interstitial, new SmartInfo(7, "home", "wakeup", 90, 91, "t", null));
        // After setSmartReady(true) and an idle, exactly one master load is logged with page
        // wakeup and format 91.
        tools.setSmartReady(true);
        idle();
        assertEquals(1, loads("page=wakeup format=91 master=true"));
        // The interstitial got a SmartInfo of its own, and the shared info still reads home.
        assertEquals("home", info.getPageId());
        // Two more finished calls, for 4 in total.
        assertEquals(4, completed);
        // The creative hiding itself hides the view; its resize counts as a finished call.
        interstitial.changeState(StateChangeEvent.VIEW_HIDDEN);
        assertEquals(View.GONE, interstitial.getVisibility());
        interstitial.changeState(StateChangeEvent.VIEW_RESIZED);
        assertEquals(5, completed);
    }

    @Test
    public void firstLoadIsTheMasterCallAndStartsNetmetrix() {
        // Three providers share one info: first is not forced, second becomes ready after the
        // timeout is set, and forced carries force true.
        Page first = add(info, ref(11), ref(12));
        Page second = add(info, ref(13));
        Page forced = add(info, ref(14));
        ready(first, false);
        tools.setSmartTimeout(3000);
        ready(second, false);
        ready(forced, true);
        // Only the first provider's first view is master; its second view and the next provider's
        // view are not, and that later load carries target t and the 3000 ms timeout. A forced
        // ready makes its view master again.
        assertEquals(1, loads("format=11 master=true"));
        assertEquals(1, loads("format=12 master=false"));
        assertEquals(1, loads("format=13 master=false target=t timeout=3000"));
        assertEquals(1, loads("format=14 master=true"));
        assertEquals(2, loads("format=90 ")); // Netmetrix, after the first and the forced call
    }

    @Test
    public void viewsCompleteOrPendingAreNotLoadedAgain() {
        SmartAdViewReference done = ref(11), pending = ref(12), failed = ref(13);
        // Preset states: COMPLETE and PENDING views are skipped, while the FAIL view is loaded
        // again and ends COMPLETE.
        done.setLoadingState(SmartLoadingState.COMPLETE);
        pending.setLoadingState(SmartLoadingState.PENDING);
        failed.setLoadingState(SmartLoadingState.FAIL);
        ready(add(info, done, pending, failed), false);
        idle();
        assertEquals(0, loads("format=11 ") + loads("format=12 "));
        assertEquals(SmartLoadingState.PENDING, pending.getLoadingState());
        assertEquals(SmartLoadingState.COMPLETE, failed.getLoadingState());
    }

    @Test
    public void listenersFireOnlyWhenNoProviderIsLeftAndRemovedProvidersAreIgnored() {
        Page first = add(info, ref(11));
        // A null page id and name make this view end FAIL, yet the provider still counts as done.
        Page noPage = add(new SmartInfo(7, null, null, 90, 91, "t", null), ref(12));
        Page removed = add(info, ref(13));
        // A removed provider's later ready loads nothing, so its view never gets a loading state.
        tools.removeSmartInfoProvider(removed);
        ready(removed, false);
        ready(first, false);
        idle();
        assertNull(removed.refs[0].getLoadingState());
        assertEquals(0, completed); // noPage is still waiting
        ready(noPage, false);
        idle();
        assertEquals(SmartLoadingState.FAIL, noPage.refs[0].getLoadingState());
        // The listener fires only after noPage, the last provider, is done, and then once for the
        // whole set.
        assertEquals(1, completed);
        ready(first, true); // a provider is dropped once its loads start
        // first was dropped once its loads began, so forcing it again adds no format 11 load.
        assertEquals(1, loads("format=11 "));
    }

    @Test
    public void resizeKeepsTheCreativeRatioOnce() {
        SmartAdViewReference banner = ref(11), resized = ref(12);
        // The banner is laid out at 320 by 50 inside a FrameLayout, so it has FrameLayout params;
        // resized has already had a VIEW_RESIZED state and has no params.
        new FrameLayout(activity).addView(banner.getAdView(), new FrameLayout.LayoutParams(320, 50));
        banner.getAdView().layout(0, 0, 320, 50);
        resized.getAdView().changeState(StateChangeEvent.VIEW_RESIZED);
        Page page = add(info, banner, resized);
        // The event carries 1 and 640; the banner becomes 640 wide and 640 × 50 / 320 = 100 high,
        // keeping its ratio.
        page.listener.statusChanged(new SmartStatusChangeEvent(page, false, true, false, 1, 640));
        idle();
        ViewGroup.LayoutParams params = banner.getAdView().getLayoutParams();
        assertEquals(FrameLayout.LayoutParams.class, params.getClass());
        assertEquals(640, params.width);
        assertEquals(100, params.height);
        // The view already resized is left alone, so each view is resized at most once.
        assertNull(resized.getAdView().getLayoutParams());
    }
}
