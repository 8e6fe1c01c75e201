/*
 * Drives the settings screen and a deep-linked web view under Robolectric, then checks what
 * reached analytics. The tracker's recorded hits must hold both screen views, the
 * notification-switch event and the webview-Recette and promo-page screens. The AppsFlyer call
 * list must hold exactly one start, the unsubscribe event after it, and deep-link data from the
 * web view. Each hit is flattened to one string, so a single contains check covers type, screen,
 * action and label together.
 */
package com.calvifen.marmitondeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.calvifen.marmitondeals.activities.SettingActivity_;
import com.calvifen.marmitondeals.activities.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** GA screens/events reach the tracker; AppsFlyer, started once at app start, gets the events. */
    @Test
    public void screensAndEventsReachGaAndAppsFlyer() {
        // setup() takes the activity through create, start and resume, so its screen view is
        // recorded before the switch click.
        SettingActivity_ settings = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        settings.findViewById(R.id.notification_switch).performClick();
        // Uri.encode keeps the url's own colon and slashes inside one query value; the asserts
        // expect screens named after both the title and the googletag values.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dealsapp://fullwebview?url="
                + Uri.encode("http://127.0.0.1:8089/") + "&title=Recette&googletag=promo-page"));
        Robolectric.buildActivity(WebViewActivity.class, link).setup();

        List<String> seen = new ArrayList<>();
        for (Map<String, String> hit : DealsApplication.getInstance().getGaTracker().getHits()) {
            // &t, &cd, &ea and &el are hit type, screen name, event action and event label in the
            // Measurement Protocol naming; an absent key prints as null, as the screen-view
            // expectations show.
            seen.add(hit.get("&t") + " " + hit.get("&cd") + " " + hit.get("&ea") + " " + hit.get("&el"));
        }
        assertTrue(seen.toString(), seen.contains("screenview settings null null"));
        assertTrue(seen.toString(), seen.contains("event settings toggle-switch notification-unsubscribe"));
        assertTrue(seen.toString(), seen.contains("screenview webview-Recette null null"));
        assertTrue(seen.toString(), seen.contains("screenview promo-page null null"));

        List<String> calls = AppsFlyerLib.getInstance().getCalls();
        assertEquals(1, Collections.frequency(calls, "startTracking AF_DEV_KEY"));
        // indexOf gives -1 when the event is missing, and -1 is never greater than the start's
        // index, so the order check below also fails then.
        int event = calls.indexOf("trackEvent af_disable_notification {af_param_1="
                + settings.getString(R.string.appversion) + "}");
        assertTrue(calls.toString(), event > calls.indexOf("startTracking AF_DEV_KEY"));
        assertTrue(calls.toString(), calls.contains("sendDeepLinkData WebViewActivity"));
    }
}
