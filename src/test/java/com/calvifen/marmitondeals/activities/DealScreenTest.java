/*
 * Robolectric tests of the deal screen (DealActivity_), each run against a stub deals server that
 * is started before and stopped after every test. A deal reaches the screen in one of two ways.
 * Either the served JSON is fetched and parsed into a Deal extra, as a card does, or a deep link
 * carries only an id, which the screen then downloads. Fake apps are registered in the shadow
 * package manager so that share, store and viewer intents resolve. The storage permission is
 * granted by hand, and the chooser that a share starts is unwrapped to reach the shared intent and
 * check its written picture. Scroll events are pushed by hand, because Robolectric's drawing does
 * not send them.
 */
package com.calvifen.marmitondeals.activities;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.*;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.NetworkSupport;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.activities.webview.WebViewActivity;
import com.calvifen.marmitondeals.model.object.Deal;
import com.calvifen.marmitondeals.util.UrlHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubserver.DealsStubServer;

/** The deal screen, its deep link, its share and its image sheet. */
@RunWith(RobolectricTestRunner.class)
public class DealScreenTest {

    private DealsStubServer server;
    /**
     * Both fields are set by start(), so each helper that reads them needs open, openLink or start
     * to have run first.
     */
    private DealActivity_ screen;
    private ShadowActivity shadow;

    @Before
    public void startServer() throws Exception {
        server = NetworkSupport.startServer();
    }

    @After
    public void stopServer() {
        NetworkSupport.stopServer(server);
    }

    /**
     * Registers a fake activity named pkg + ".Main" with the filter. CATEGORY_DEFAULT is added
     * because an implicit startActivity only matches activities that declare it. A repeated
     * package keeps a single activity and gains one more filter.
     */
    public static void install(String pkg, IntentFilter filter) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * The fake package is named after the first scheme, so installViewer("http", "market")
     * installs com.example.http, which handles both schemes. At least one scheme is needed, or
     * schemes[0] throws.
     */
    public static void installViewer(String... schemes) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        install("com.example." + schemes[0], filter);
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The shared intent of a started chooser; its picture must have been written. */
    public static Intent shared(ShadowActivity shadow) {
        // Takes, and so consumes, the next started activity, which must be a chooser. It unwraps
        // the chooser's EXTRA_INTENT and checks that the file at its EXTRA_STREAM path is
        // non-empty. With nothing started, this throws a NullPointerException.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        return share;
    }

    /** As a card does: the served deal as the extra. */
    private void open(int dealId) throws Exception {
        // Reads the same URL the app would use and takes the first entry of the "deals" array, so
        // the extra matches the served data.
        String json = new String(new URL(UrlHelper.getDeal(dealId)).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Deal deal = new Deal(new JSONObject(json).getJSONArray("deals").getJSONObject(0));
        start(DealActivity_.intent(RuntimeEnvironment.getApplication()).deal(deal).get());
    }

    private void start(Intent intent) {
        // setup drives the activity through create, start and resume, so its views exist when the
        // helpers read them.
        screen = Robolectric.buildActivity(DealActivity_.class, intent).setup().get();
        shadow = shadowOf(screen);
    }

    private void openLink(String query) {
        // With the query "id=3", this builds "<deeplink_scheme>://deal?id=3", where the scheme
        // comes from the app's string resource.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.deeplink_scheme) + "://deal?" + query)));
    }

    private String title() {
        return String.valueOf(((CollapsingToolbarLayout) screen.findViewById(R.id.main_collapsing)).getTitle());
    }

    /**
     * Content blocks are read by their position, so these tests depend on the order in which the
     * screen adds its blocks.
     */
    private View block(int index) {
        return ((ViewGroup) screen.findViewById(R.id.layout_content)).getChildAt(index);
    }

    /** Runs the next frame; a device's draw then tells the scroll listeners, Robolectric's does not. */
    private void frame() {
        // Idling for 100 ms moves the main looper's clock forward and runs what is due. The hidden
        // dispatchOnScrollChanged is then called by reflection, standing in for the draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ReflectionHelpers.callInstanceMethod(screen.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    private long scrolledToEndEvents() {
        // Counts only the tracker hits whose "&ea" value is did-scroll-to-end, ignoring every
        // other event.
        return DealsApplication.getInstance().getGaTracker().getHits().stream()
                .filter(hit -> "did-scroll-to-end".equals(hit.get("&ea"))).count();
    }

    @Test
    public void dealScreenShowsDeal() throws Exception {
        open(1);
        ImageView header = screen.findViewById(R.id.deal_imageview);
        // The header image loads asynchronously. The title and share checks run only once it is
        // set.
        NetworkSupport.idleUntil(() -> header.getDrawable() != null);
        assertEquals("Crêpes party", title());
        assertEquals(0, screen.findViewById(R.id.scrollview).getScrollY()); // at its top, though the deal has a video
        Button sticky = screen.findViewById(R.id.button_cta_sticky);
        assertEquals("J'en profite", ((Button) block(0)).getText().toString());
        assertEquals("J'en profite", sticky.getText().toString());
        ViewGroup content = screen.findViewById(R.id.layout_content);
        // The last content child holds the full-offer share button.
        content.getChildAt(content.getChildCount() - 1).findViewById(R.id.full_offer_share_button).performClick();
        // Without storage, the share click only asks for permission. Clearing the started
        // activities makes shared() read only what the grant starts.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        shadow.clearNextStartedActivities();
        grantStorage();
        // Both results are PERMISSION_GRANTED, one for each of the two requested permissions.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("Une super offre sur l'app Twist", shared(shadow).getStringExtra(Intent.EXTRA_SUBJECT)); // the grant shares
        // Storage is granted by now, so the menu share opens the chooser straight away.
        shadow.clickMenuItem(R.id.deal_action_share);
        Intent share = shared(shadow);
        assertEquals("Crêpes party\nPar ici: http://www.example-deals.test/offres/1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Une super offre sur l'app Twist", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // A drag collapses the app bar, then scrolls to the footer: the sticky CTA shows, the event goes once.
        ((AppBarLayout) screen.findViewById(R.id.main_appbar)).setExpanded(false, false);
        frame();
        // Collapsing alone does not reach the end of the content, so no event is sent yet.
        assertEquals(0, scrolledToEndEvents());
        screen.findViewById(R.id.scrollview).scrollTo(0, content.getHeight());
        frame();
        // The sticky CTA's parent is VISIBLE at the bottom of the content and INVISIBLE (not GONE)
        // back at the top.
        assertEquals(View.VISIBLE, ((View) sticky.getParent()).getVisibility());
        screen.findViewById(R.id.scrollview).scrollTo(0, 0);
        frame();
        assertEquals(View.INVISIBLE, ((View) sticky.getParent()).getVisibility());
        screen.findViewById(R.id.scrollview).scrollTo(0, content.getHeight());
        frame();
        // The second time the end is reached, the count stays at 1, so the event goes once per
        // screen.
        assertEquals(1, scrolledToEndEvents());

        // The screen was opened with a deal extra, so home finishes it instead of starting the
        // cards screen.
        shadow.clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void contentBlocksInOrderByType() throws Exception {
        open(1);
        // In the served deal, the blocks run: 0 main CTA, 1 text, 2 and 3 images, 4 to 6 buttons,
        // 7 HTML, 8 social embed, 9 video.
        TextView text = (TextView) block(1);
        assertEquals("Une pâte légère et des garnitures maison.", text.getText().toString().trim());
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        NetworkSupport.idleUntil(() -> ((ImageView) block(2)).getDrawable() != null && ((ImageView) block(3)).getDrawable() != null);
        assertEquals("Appli recettes", ((Button) block(6)).getText().toString());
        // The HTML block is loaded as data with the deal's page URL as its base URL.
        assertEquals("http://www.example-deals.test/offres/1", shadowOf((WebView) block(7)).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("http://social.example.test/plugins/post.php?href=crepes", shadowOf((WebView) block(8)).getLastLoadedUrl());
        assertEquals("http://media.example.test/videos/crepes.mp4", shadowOf((VideoView) block(9)).getVideoURIString());
    }

    @Test
    public void contentCTAColoursAndRoutes() throws Exception {
        // Viewers for http and market let those VIEW intents resolve.
        installViewer("http", "market");
        server.stop(); // a recipe link with no recipe page in it opens as it is
        String recipes = "http://apps.example.test/marmiton.org/recettes/";
        // The string transform rewrites the served redirectandroid value to the recipes URL.
        server = NetworkSupport.startServer(s -> s.replace("\"redirectandroid\":\"http://apps.example.test/recettes\"", "\"redirectandroid\":\"" + recipes + "\""));
        open(1);
        Button main = (Button) block(0);
        assertEquals(0xFFFFFFFF, main.getCurrentTextColor());
        assertEquals(0xFFE4572E, ((GradientDrawable) main.getBackground()).getColor().getDefaultColor());
        assertEquals(0xFF2E86AB, ((GradientDrawable) block(5).getBackground()).getColor().getDefaultColor());

        // Only the http and market viewers exist at this point, so the main CTA opens the store
        // URI. Once a viewer for the recipe scheme is installed, the same click opens the recipe
        // URI instead.
        main.performClick();
        assertEquals(Uri.parse("market://details?id=com.example.recipes"), shadow.getNextStartedActivity().getData());
        installViewer("marmiton");
        main.performClick();
        assertEquals(Uri.parse("marmiton://recipe?id=12345"), shadow.getNextStartedActivity().getData());
        block(4).performClick();
        // Block 4 stays inside the app: it starts WebViewActivity and passes the page in the
        // "webview_url" extra.
        Intent web = shadow.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.example-deals.test/crepes", web.getStringExtra("webview_url"));
        block(5).performClick();
        assertEquals(Uri.parse("http://shop.example.test/crepes"), shadow.getNextStartedActivity().getData());
        block(6).performClick();
        assertEquals(Uri.parse(recipes), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void deepLinkDownloadsDealAndHomeOpensCards() throws Exception {
        // A link carries no Deal extra, so the title appears only after the screen downloads deal
        // 3.
        openLink("id=3");
        NetworkSupport.idleUntil(() -> "Couteau du chef -30 %".equals(title()));
        shadow.clickMenuItem(android.R.id.home);
        // A screen opened by a link starts the cards screen on home, rather than just finishing.
        assertEquals(CardsActivity_.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepLinkDealidWinsOverId() throws Exception {
        openLink("id=2&dealid=4");
        // Both ids are given, and the title that loads is deal 4's, the dealid one.
        NetworkSupport.idleUntil(() -> "Panier de saison".equals(title()));
    }

    private BottomSheetDialog longPressImage() throws Exception {
        View image = block(3);
        // The image becomes long-clickable only some time after the screen opens, so the press
        // waits for it.
        NetworkSupport.idleUntil(image::isLongClickable);
        image.performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Returns null when no showing sheet appeared, for example when the long press asked for
        // permission instead.
        return sheet instanceof BottomSheetDialog && sheet.isShowing() ? (BottomSheetDialog) sheet : null;
    }

    @Test
    public void imageLongPressSheet() throws Exception {
        open(1);
        // Without storage, the long press asks for permission and shows no sheet.
        assertNull(longPressImage());
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        // A denied result shows the toast. A granted result for the same request opens the sheet.
        screen.onRequestPermissionsResult(10, asked, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("Oups... L'authorisation est requise pour enregistrer l'image sur le téléphone", ShadowToast.getTextOfLatestToast());
        screen.onRequestPermissionsResult(10, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);

        // With storage granted, each later long press opens the sheet directly.
        grantStorage();
        longPressImage().findViewById(R.id.layout_share_email).performClick();
        Intent email = shared(shadow);
        assertEquals("image/jpeg", email.getType());
        assertEquals("Crêpes party", email.getStringExtra(Intent.EXTRA_SUBJECT));

        longPressImage().findViewById(R.id.layout_share_instagram).performClick();
        // No activity answers ACTION_SEND with image/jpeg in that package yet, so a toast is shown
        // instead of a share.
        assertEquals("Oups ! Instagram n'est pas installé sur ce téléphone...", ShadowToast.getTextOfLatestToast());
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("image/jpeg");
        install("com.instagram.android", send);
        longPressImage().findViewById(R.id.layout_share_instagram).performClick();
        // Once the package handles the send, the chooser's first initial intent is aimed at it.
        Intent instagram = (Intent) shadow.getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.instagram.android", instagram.getComponent().getPackageName());

        longPressImage().findViewById(R.id.layout_save).performClick();
        assertEquals("Image enregistrée", ShadowToast.getTextOfLatestToast());
    }
}
