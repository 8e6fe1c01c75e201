/*
 * Tests the home cards pager against the stub deals server, counting DealJsonRequest traffic
 * through a Volley request-event listener. Each queued request adds its URL and each finished one
 * bumps a counter, and awaitRequests idles the main looper until the two match. start() builds
 * CardsActivity_ and waits for its loads, keeping a server a test started beforehand with edited
 * data. The After step removes the listener and stops the server, which cancels leftover requests.
 * The cases cover card text, the date header, loading the next page near the end, an empty first
 * page, network error and retry, the five-hour refresh on resume, and the rating prompt's launch
 * count.
 */
package com.calvifen.marmitondeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.calvifen.common.request.VolleyManager;
import com.calvifen.marmitondeals.activities.CardsActivity;
import com.calvifen.marmitondeals.activities.CardsActivity_;
import com.calvifen.marmitondeals.components.appirater.AppiraterConstant;
import com.calvifen.marmitondeals.model.request.DealJsonRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.DealsStubServer;

/** The home cards screen against the stub server (24 deals, pages of 20). */
@RunWith(RobolectricTestRunner.class)
public class CardsActivityTest {

    /**
     * URLs in queue order, so a test can count requests and also check which page the latest one
     * asked for.
     */
    private final List<String> queued = new ArrayList<>();
    private int finished;
    /**
     * Only DealJsonRequest events count, so other traffic on the shared queue cannot unbalance
     * queued against finished.
     */
    private final RequestQueue.RequestEventListener events = (request, event) -> {
        if (request instanceof DealJsonRequest && event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            queued.add(request.getUrl());
        } else if (request instanceof DealJsonRequest && event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
            finished++;
        }
    };
    private DealsStubServer server;
    private ActivityController<CardsActivity_> controller;
    private ViewPager pager;

    @Before
    public void listen() {
        // The queue is app-wide through VolleyManager, so the listener is added for each test and
        // removed in stop, keeping counts from carrying over between tests.
        queue().addRequestEventListener(events);
    }

    @After
    public void stop() {
        queue().removeRequestEventListener(events);
        // server stays null in tests that never started one, such as the network-error test before
        // its retry.
        if (server != null) {
            NetworkSupport.stopServer(server);
        }
    }

    @Test
    public void showsFirstDealOfFirstPage() throws Exception {
        start(true);
        // Page 1 holds 20 of the stub's 24 deals.
        assertEquals(20, pager.getAdapter().getCount());
        // instantiateItem returns the fragment for position 0, and its view already holds the
        // bound texts.
        View card = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        assertEquals("Crêpes party", text(card, R.id.offer_title_textview));
        assertEquals("La Chandeleur chez vous", text(card, R.id.offer_baseline_textview));
        assertEquals("Voir l'offre", text(card, R.id.offer_cta_button));
        // ends in 5 h less the seconds gone by: 4 whole hours
        assertEquals("Vite, plus que 4 heures !", text(card, R.id.offer_end_date_textview));
    }

    @Test
    public void headerShowsTodayYesterdayOrDate() throws Exception {
        start(true);
        TextView header = controller.get().findViewById(R.id.twist_date_textview);
        assertEquals("AUJOURD'HUI", header.getText().toString());
        // setCurrentItem with false moves without animation, so the header is read for the new
        // card at once.
        pager.setCurrentItem(3, false); // started yesterday
        assertEquals("HIER", header.getText().toString());
        pager.setCurrentItem(7, false); // started two days ago
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        String[] days = {"DIMANCHE", "LUNDI", "MARDI", "MERCREDI", "JEUDI", "VENDREDI", "SAMEDI"};
        String[] months = {"JANVIER", "FEVRIER", "MARS", "AVRIL", "MAI", "JUIN", "JUILLET", "AOUT",
                "SEPTEMBRE", "OCTOBRE", "NOVEMBRE", "DECEMBRE"};
        // Expected form: upper-case French day name, two-digit day of month, then the month
        // without accents. For example, two days back on Monday 5 March gives LUNDI 05 MARS.
        // DAY_OF_WEEK runs from Sunday as 1, hence the -1.
        assertEquals(days[day.get(Calendar.DAY_OF_WEEK) - 1] + String.format(" %02d ", day.get(Calendar.DAY_OF_MONTH))
                + months[day.get(Calendar.MONTH)], header.getText().toString());
    }

    @Test
    public void lastTwoPagesLoadNextPageOnceWithoutDuplicates() throws Exception {
        start(true);
        pager.setCurrentItem(17, false);
        // The two requests are the forced first load and the one from onResume; moving to 17 has
        // asked nothing new.
        assertEquals(2, queued.size());
        pager.setCurrentItem(18, false);
        pager.setCurrentItem(19, false);
        // one request for the page the first answer's "next" link names, however many cards are swiped
        assertEquals(3, queued.size());
        // The third request asks page 2 with 20 per page.
        assertTrue(queued.get(2).endsWith("deals?count=20&page=2"));
        awaitRequests();
        // Page 2's 4 deals are appended to the 20 already shown.
        assertEquals(24, pager.getAdapter().getCount());
        // the last page has no "next" link: nothing asked, no loader left spinning
        pager.setCurrentItem(23, false);
        // Still three requests after reaching the last card.
        assertEquals(3, queued.size());
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void emptyFirstPageShowsNoCard() throws Exception {
        // Keeps the text up to and including the opening bracket, then everything from the line
        // that closes the array, so the deals list is empty.
        server = NetworkSupport.startServer(s -> s.substring(0, s.indexOf('[') + 1) + s.substring(s.indexOf("\n],")));
        start(true);
        assertEquals(0, pager.getAdapter().getCount());
    }

    @Test
    public void networkErrorShowsRetryThatLoadsDeals() throws Exception {
        // No server is listening, so the first load fails.
        start(false);
        View error = controller.get().findViewById(R.id.network_error_layout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.loader).getVisibility());
        // The failed first load leaves the pager with no adapter at all.
        assertNull(pager.getAdapter());

        server = NetworkSupport.startServer();
        // The retry now reaches the server, loads page 1 and hides the error layout.
        controller.get().findViewById(R.id.retry_network_button).performClick();
        awaitRequests();
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertEquals(20, pager.getAdapter().getCount());
    }

    @Test
    public void resumeRefetchesOnlyAfterFiveHours() throws Exception {
        start(true);
        // no stored refresh time at start: onResume loaded page 1 next to the forced load
        assertEquals(2, queued.size());
        long now = System.currentTimeMillis();
        // The last refresh is one minute inside REFRESH_FREQUENCY, so pause then resume asks
        // nothing.
        storeLastRefresh(now - CardsActivity.REFRESH_FREQUENCY + 60000);
        controller.pause().resume();
        assertEquals(2, queued.size());
        // One minute past the frequency, so the next resume refetches, and the new server serves
        // deal 100, titled Galettes party, in place of deal 1.
        storeLastRefresh(now - CardsActivity.REFRESH_FREQUENCY - 60000);
        server.stop(); // the refresh finds a new first deal
        server = NetworkSupport.startServer(s -> s.replace("\"dealID\":1,", "\"dealID\":100,").replace("Crêpes party", "Galettes party"));
        controller.pause().resume();
        assertEquals(3, queued.size());
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        awaitRequests();
        assertEquals(20, pager.getAdapter().getCount());
        View card = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        // The first card now shows the refreshed data.
        assertEquals("Galettes party", text(card, R.id.offer_title_textview));
    }

    /** A start counts one launch for the rating prompt whatever the pages; Back then a start, one more. */
    @Test
    public void oneStartCountsOneLaunchWhateverThePages() throws Exception {
        // 48 deals: pages of 20, 20 and 8
        server = NetworkSupport.startServer(s -> s.replace("\n],", ","
                + s.substring(s.indexOf('[') + 1, s.indexOf("\n],")).replace("\"dealID\":", "\"dealID\":10") + "\n],"));
        // The edit above appends a copy of every deal before the array's end with dealID prefixed
        // by 10 (1 becomes 101), turning 24 deals into 48.
        start(true);
        // Position 19, the last card of page 1, loads page 2; position 39 then loads page 3, for
        // 20 + 20 + 8.
        pager.setCurrentItem(19, false);
        awaitRequests();
        pager.setCurrentItem(39, false);
        awaitRequests();
        assertEquals(48, pager.getAdapter().getCount());
        SharedPreferences rating = controller.get().getSharedPreferences(AppiraterConstant.PREFERENCES_KEY_EDITOR, Context.MODE_PRIVATE);
        // Three page loads in one start still count one launch in the appirater preferences.
        assertEquals(1, rating.getInt("appirater_launch", 0));
        // Back ends this home screen; the next start counts launch 2.
        controller.get().onBackPressed();
        start(true);
        assertEquals(2, rating.getInt("appirater_launch", 0));
        assertNull(ShadowDialog.getLatestDialog()); // no prompt in a new user's first sessions
    }

    /** Opens the home screen (with or without the server; one started already is kept) and waits for its requests' answers. */
    private void start(boolean withServer) throws Exception {
        // A test that started an edited server first keeps it; otherwise the default data is
        // served.
        if (withServer && server == null) {
            server = NetworkSupport.startServer();
        }
        controller = Robolectric.buildActivity(CardsActivity_.class).setup();
        pager = controller.get().findViewById(R.id.card_container);
        awaitRequests();
    }

    private void awaitRequests() throws InterruptedException {
        // Equal counts mean every queued deals request has been delivered or dropped.
        NetworkSupport.idleUntil(() -> finished == queued.size());
    }

    private void storeLastRefresh(long time) {
        // This is the app's own preferences file, not the appirater one; commit writes the value
        // synchronously, before the next resume.
        controller.get().getSharedPreferences("com.calvifen.marmitondeals", Context.MODE_PRIVATE).edit()
                .putLong(CardsActivity.PREF_LAST_DEAL_REFRESH, time).commit();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static RequestQueue queue() {
        return VolleyManager.getInstance(DealsApplication.getInstance()).getRequestQueue();
    }
}
