/*
 * Robolectric tests of WebViewActivity, opened either by a deep link whose host chooses the full
 * or the light mode, or by explicit extras. They check the loaded page, the title, the tracker
 * screen name, the progress bar, and the toolbar's back, forward and refresh items. They also
 * check how each mode treats a followed link, and how an error, a full-screen video and the back
 * key change which view is visible. Robolectric's WebView only records URLs, so pages A and B are
 * never fetched and the tests need no server.
 */
package com.calvifen.marmitondeals.activities.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.activities.CardsActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String A = "http://127.0.0.1:8089/a", B = "http://127.0.0.1:8089/b";

    private static WebViewActivity open(String deeplinkHost, Intent intent) {
        if (deeplinkHost != null) {
            // The page URL is fully encoded as the url parameter, so ':' and '/' arrive as
            // escapes, and the activity must decode it. When a host is given, the intent that was
            // passed in is ignored.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dealsapp://" + deeplinkHost + "?url="
                    + Uri.encode(A) + "&title=Recette&googletag=recette-tag"));
            // the manifest routes the deep link here
            assertEquals(WebViewActivity.class.getName(), intent.resolveActivity(
                    DealsApplication.getInstance().getPackageManager()).getClassName());
        }
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static Menu menu(WebViewActivity activity) {
        // Idling first runs any posted menu rebuild, so the item visibility read afterwards is
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String lastScreen() {
        var hits = DealsApplication.getInstance().getGaTracker().getHits();
        // The "&cd" value of the newest hit is the screen name sent last.
        return hits.get(hits.size() - 1).get("&cd");
    }

    @Test
    public void fullDeepLinkNavigatesInsideTheView() {
        WebViewActivity activity = open("fullwebview", null);
        WebView web = activity.findViewById(R.id.webview);
        var shadow = shadowOf(web);
        assertEquals(A, shadow.getLastLoadedUrl());
        assertEquals("Recette", activity.getTitle().toString());
        assertEquals("recette-tag", lastScreen());
        View progress = activity.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Progress 100 hides the bar and shows the WebView.
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // In full mode, a followed link returns true and is loaded in the same view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, B));
        assertEquals(B, shadow.getLastLoadedUrl());
        Menu menu = menu(activity);
        // After one navigation, only backward is shown. After going back, forward appears too.
        assertTrue(menu.findItem(R.id.backward).isVisible());
        assertFalse(menu.findItem(R.id.forward).isVisible());
        menu.performIdentifierAction(R.id.backward, 0);
        assertEquals(A, shadow.getLastLoadedUrl());
        menu = menu(activity);
        assertTrue(menu.findItem(R.id.forward).isVisible());
        menu.performIdentifierAction(R.id.forward, 0);
        assertEquals(B, shadow.getLastLoadedUrl());
        web.loadUrl("about:blank");
        menu(activity).performIdentifierAction(R.id.refresh, 0);
        // Refresh loads B rather than about:blank, so it follows the screen's own record of the
        // current page, not the WebView's last load.
        assertEquals(B, shadow.getLastLoadedUrl());

        // a deep link's page of another scheme than http(s) is not opened
        WebViewActivity file = Robolectric.buildActivity(WebViewActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("dealsapp://fullwebview?url=" + Uri.encode("file:///android_asset/html/cgu.html")))).setup().get();
        assertNull(shadowOf((WebView) file.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void lightDeepLinkSendsWebLinksOutAndHomeOpensCards() {
        WebViewActivity activity = open("light_webview", null);
        WebView web = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(menu(activity).findItem(R.id.refresh).isVisible());
        // In light mode, an http link is sent out as a VIEW intent and the WebView stays on A.
        assertTrue(client.shouldOverrideUrlLoading(web, B));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(B, out.getDataString());
        assertEquals(A, shadowOf(web).getLastLoadedUrl());
        // A mailto link returns false, which leaves it to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "mailto:contact@app.example"));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(CardsActivity_.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void extrasOpenTheViewThenErrorAndVideoReplaceIt() {
        // The type extra is the ordinal of the WebViewEnum value, not its name.
        WebViewActivity activity = open(null, new Intent()
                .putExtra(WebViewActivity.INTENT_WEBVIEW_URL, A)
                .putExtra(WebViewActivity.INTENT_WEBVIEW_TYPE, WebViewEnum.FULL_WEBVIEW.ordinal())
                .putExtra(WebViewActivity.INTENT_WEBVIEW_TITLE, "Aide")
                .putExtra(WebViewActivity.INTENT_WEBVIEW_GA_SCREEN, "aide-tag"));
        WebView web = activity.findViewById(R.id.webview);
        var shadow = shadowOf(web);
        View video = activity.findViewById(R.id.customViewContainer);
        assertEquals(A, shadow.getLastLoadedUrl());
        assertEquals("Aide", activity.getTitle().toString());
        assertEquals("aide-tag", lastScreen());
        assertTrue(menu(activity).findItem(R.id.refresh).isVisible());

        // A load error hides both the page and the progress bar.
        shadow.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host", A);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        boolean[] hidden = {false};
        View player = new View(activity);
        // A full-screen video fills the container. The first back closes it, runs the hide
        // callback and brings the page back.
        shadow.getWebChromeClient().onShowCustomView(player, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, video.getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(hidden[0]);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        shadow.setCanGoBack(true);
        // With history present, back is used by the WebView (exactly one goBack) and reports the
        // key as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Opened from extras, not from a deep link, home finishes the screen instead of opening
        // the cards screen.
        assertTrue(activity.isFinishing());
    }
}
