/*
 * Robolectric tests of the settings screen and the screens its rows open, each run against a stub
 * server started before the test. Settings is reached from the home screen's button or built
 * directly. The tests check the rotating pager of other apps and its indicator, the push switch
 * with its tracker and AppsFlyer events, and the hiding of the apps block when the list is empty.
 * They also check the legal notice and the contact form's mail. After each test, the background
 * tasks with the id "autoRotateOurApp" are cancelled and the server is stopped, so no scheduled
 * rotation runs on into the next test.
 */
package com.calvifen.marmitondeals.activities;

import static com.calvifen.marmitondeals.NetworkSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.appsflyer.AppsFlyerLib;
import com.batch.android.Batch;
import com.batch.android.PushNotificationType;
import com.calvifen.common.request.VolleyManager;
import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.NetworkSupport;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.views.OurAppsViewPager;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import stubserver.DealsStubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private DealsStubServer server;

    @Before
    public void start() throws Exception {
        server = NetworkSupport.startServer();
    }

    @After
    public void stop() {
        // true lets a rotation task that is running at that moment be interrupted as well.
        BackgroundExecutor.cancelAll("autoRotateOurApp", true);
        NetworkSupport.stopServer(server);
    }

    @Test
    public void homeSettingsButtonOpensSettingsWithRotatingOurApps() throws Exception {
        CardsActivity_ home = Robolectric.buildActivity(CardsActivity_.class).setup().get();
        shadowOf(home).clearNextStartedActivities(); // the onboarding of a first run
        home.findViewById(R.id.setting_button).performClick();
        Intent settingsIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity_.class.getName(), settingsIntent.getComponent().getClassName());
        // The controller is kept so that pause, stop and destroy can be run on this same screen at
        // the end.
        var controller = Robolectric.buildActivity(SettingActivity_.class, settingsIntent).setup();
        var settings = controller.get();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.notification_switch)).isChecked());

        OurAppsViewPager pager = settings.findViewById(R.id.pager);
        // The pager gets its adapter only after the apps list has been loaded from the server.
        idleUntil(() -> pager.getAdapter() != null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.our_app_container).getVisibility());
        assertEquals(3, pager.getAdapter().getCount());
        // The titles and subtitles alternate in the list, so page i uses entries 2i and 2i+1. For
        // example, page 1 shows "Liste de courses" and "Ne rien oublier au marché".
        String[] apps = ("Recettes faciles|Des milliers de recettes|Liste de courses|Ne rien oublier au marché|"
                + "Accords mets-vins|Le bon vin pour chaque plat").split("\\|");
        long from = 0; // the last page change restarts the rotation's delay
        for (int i = 0; i < 3; i++) {
            from = System.currentTimeMillis();
            pager.setCurrentItem(i, false);
            // instantiateItem is called only to reach the fragment that is already at position i
            // and read its views.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            assertEquals(apps[2 * i], ((TextView) page.findViewById(R.id.title)).getText().toString());
            assertEquals(apps[2 * i + 1], ((TextView) page.findViewById(R.id.subtitle)).getText().toString());
            assertNotNull(((ImageView) page.findViewById(R.id.icon)).getDrawable());
            // the indicator draws a circle a page, the current one filled
            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888));
            settings.findViewById(R.id.indicators).draw(canvas);
            var drawn = shadowOf(canvas);
            assertEquals(3, drawn.getCirclePaintHistoryCount());
            for (int c = 0; c < 3; c++) {
                assertEquals(c == i, drawn.getDrawnCircle(c).paint.getStyle() == Paint.Style.FILL);
            }
        }
        // from holds the time of the last manual change, to page 2. Rotation then wraps back to
        // page 0 by itself, at least 4500 ms later.
        idleUntil(() -> pager.getCurrentItem() == 0);
        assertTrue(System.currentTimeMillis() - from >= 4500);

        pager.setCurrentItem(1, false);
        String link = "http://apps.example.test/courses";
        // A ResolveInfo for this exact VIEW intent makes the link resolvable in the shadow package
        // manager.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
        // A down at (10,10) and an up at (40,40) with the same event time open the confirm dialog
        // for page 1's app.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 40, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Liste de courses", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog button, which starts the VIEW activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getDataString());

        // the rotation ends with the screen
        var scheduled = ((ScheduledThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR).getQueue();
        // At least one task must still be pending before teardown, so the later check that every
        // task is cancelled means something.
        assertTrue(scheduled.stream().anyMatch(task -> !((Future<?>) task).isCancelled()));
        controller.pause().stop().destroy();
        assertTrue(scheduled.stream().allMatch(task -> ((Future<?>) task).isCancelled()));
    }

    @Test
    public void pushSwitchShowsStoredStateAndTogglesPush() {
        DealsApplication app = DealsApplication.getInstance();
        // Push is stored off before the screen is built, so the switch must start unchecked.
        app.activateBatch(false);
        var settings = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        SwitchCompat push = settings.findViewById(R.id.notification_switch);
        var hits = app.getGaTracker().getHits();
        var flyer = AppsFlyerLib.getInstance();
        // Recording the call count first means get(calls) and get(calls + 1) are the first two
        // AppsFlyer calls made by the clicks.
        int calls = flyer.getCalls().size();
        assertFalse(push.isChecked());

        push.performClick();
        assertTrue(app.isPushEnabled());
        assertEquals("notification-re-subscribe", hits.get(hits.size() - 1).get("&el"));
        assertTrue(flyer.getCalls().get(calls).startsWith("trackEvent af_enable_notification"));

        push.performClick();
        assertFalse(app.isPushEnabled());
        // Turning push off also sets the notification types to NONE alone.
        assertEquals(EnumSet.of(PushNotificationType.NONE), Batch.Push.getNotificationsType());
        assertEquals("notification-unsubscribe", hits.get(hits.size() - 1).get("&el"));
        assertTrue(flyer.getCalls().get(calls + 1).startsWith("trackEvent af_disable_notification"));
    }

    @Test
    public void ourAppsHiddenWhenNone() throws Exception {
        server.stop();
        // The server is restarted on a temporary JSON file with empty "deals", "drawer" and
        // "moreApps" lists. The file is deleted right after startServer, so the server must take
        // its data during start.
        Path data = Files.writeString(Files.createTempFile("deals", ".json"),
                "{\"deals\":[],\"appsettings\":{\"drawer\":[],\"moreApps\":[]}}");
        System.setProperty("stub.data", data.toString());
        server = NetworkSupport.startServer();
        System.clearProperty("stub.data");
        Files.delete(data);
        var queue = VolleyManager.getInstance(DealsApplication.getInstance()).getRequestQueue();
        // A one-element array lets the listener lambda change the flag. "|=" keeps it true once
        // the appsettings request has finished.
        boolean[] done = {false};
        RequestQueue.RequestEventListener finished = (request, event) ->
                done[0] |= event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("appsettings");
        queue.addRequestEventListener(finished);
        var settings = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        idleUntil(() -> done[0]);
        // The listener is removed because the request queue is shared by the whole application.
        queue.removeRequestEventListener(finished);
        assertEquals(View.GONE, settings.findViewById(R.id.our_app_container).getVisibility());
    }

    /** Opens the screen that the settings row starts. */
    private static <T extends Activity> T openFromSettings(int row, Class<T> screen) {
        // Checks that the row's click starts exactly the given screen class, then builds that
        // screen from the same intent.
        var settings = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        settings.findViewById(row).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void legalRowOpensTheBundledNotice() throws Exception {
        var legals = openFromSettings(R.id.legal_section_layout, LegalsActivity_.class);
        WebView web = legals.findViewById(R.id.legals_webview);
        assertEquals("file:///android_asset/html/cgu.html", shadowOf(web).getLastLoadedUrl());
        // The notice is loaded from the bundled asset, and opening that asset must succeed.
        assertNotNull(legals.getAssets().open("html/cgu.html"));
    }

    @Test
    public void contactRowOpensFormThatMailsMessageWithDeviceLines() {
        var form = openFromSettings(R.id.contact_section_layout, ContactFormActivity_.class);
        ((RadioButton) form.findViewById(R.id.contact_reason_bug)).setChecked(true);
        ((EditText) form.findViewById(R.id.message_edittext)).setText("Ça plante");
        form.findViewById(R.id.send_message_button).performClick();

        Intent chooser = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Twist - Problème technique", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the message, a blank line, then the model, Android, version and build lines.
        // The first two come from the running Build values.
        assertEquals("Ça plante\n\nModèle : " + Build.MANUFACTURER + " / " + Build.DEVICE + "\nAndroid : "
                + Build.VERSION.SDK_INT + "\nVersion : 1.0\nBuild : 1", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactFormAsksForReasonThenMessage() {
        var form = Robolectric.buildActivity(ContactFormActivity_.class).setup().get();
        EditText message = form.findViewById(R.id.message_edittext);
        message.setText("Bonjour");
        form.findViewById(R.id.send_message_button).performClick();
        // The reason is checked before the message: with a message but no reason, only the reason
        // toast appears.
        assertEquals("Veuillez choisir la nature de votre message.", ShadowToast.getTextOfLatestToast());

        ((RadioButton) form.findViewById(R.id.contact_reason_idea)).setChecked(true);
        message.setText("");
        form.findViewById(R.id.send_message_button).performClick();
        assertEquals("Veuillez saisir un message.", ShadowToast.getTextOfLatestToast());
        // Neither failed check starts a mail chooser.
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
