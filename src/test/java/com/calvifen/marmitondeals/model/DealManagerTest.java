/*
 * Tests DealManager's single-deal, like and category-list calls through two listeners that collect
 * successes into got and error codes into errors. Online calls go to the stub server and are
 * awaited with idleUntil. After goOffline marks the active network DISCONNECTED, the same calls
 * are asserted with no wait, because they answer at once from the DatabaseManager cache. The
 * static serverDeals and category helpers are also used by the database and parcel tests.
 */
package com.calvifen.marmitondeals.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvifen.marmitondeals.NetworkSupport;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.model.database.DatabaseManager;
import com.calvifen.marmitondeals.model.object.Category;
import com.calvifen.marmitondeals.model.object.Deal;
import com.calvifen.marmitondeals.model.request.DealJsonRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import stubserver.DealsStubServer;

/** DealManager against the stub server (online) and the database (offline). */
@RunWith(RobolectricTestRunner.class)
public class DealManagerTest {

    private DealsStubServer server;
    /**
     * Shared by both listeners. Tests clear it before each call they check.
     */
    private final ArrayList<Deal> got = new ArrayList<>();
    private final ArrayList<String> errors = new ArrayList<>();
    /**
     * The request of the last list success, kept to inspect its self and prev links.
     */
    private DealJsonRequest answeredRequest;

    private final DealManager.DealManagerListener dealListener = new DealManager.DealManagerListener() {
        public void onDealManagerSuccess(Deal deal) { got.add(deal); }
        public void onDealManagerError(String code) { errors.add(code); }
    };
    private final DealManager.DealCategoryManagerListener listListener = new DealManager.DealCategoryManagerListener() {
        public void onDealCategoryManagerSuccess(ArrayList<Deal> deals, DealJsonRequest request) {
            got.addAll(deals);
            answeredRequest = request;
        }
        public void onDealCategoryManagerError(String code) { errors.add(code); }
    };

    @Before
    public void startServer() throws Exception {
        server = NetworkSupport.startServer();
    }

    @After
    public void stopServer() {
        NetworkSupport.stopServer(server);
    }

    /** All the server's deals through the online list of 25 (also used by the other model tests). */
    public static ArrayList<Deal> serverDeals() throws Exception {
        ArrayList<Deal> all = new ArrayList<>();
        // A null category and a null URL ask for the default online list. An error is ignored
        // here, so only a success ends the wait below.
        DealManager.getDealForCategory(new DealManager.DealCategoryManagerListener() {
            public void onDealCategoryManagerSuccess(ArrayList<Deal> deals, DealJsonRequest request) { all.addAll(deals); }
            public void onDealCategoryManagerError(String code) { }
        }, null, null);
        NetworkSupport.idleUntil(() -> !all.isEmpty());
        return all;
    }

    /**
     * Returns the category of the deal with that id. When the deal has none, it throws
     * AssertionError instead of returning null.
     */
    public static Category category(Deal deal, int id) {
        for (Category c : deal.getCategories()) {
            if (c.getCategoryId() == id) {
                return c;
            }
        }
        throw new AssertionError("no category " + id);
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Changes only the Robolectric shadow of the active network info. The offline tests depend
        // on DealManager reading this state.
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
    }

    private Set<Integer> ids() {
        // A TreeSet sorts and removes duplicate ids, so the result reads like "[1, 2, 8, 10, 19]"
        // whatever order the deals arrived in.
        Set<Integer> ids = new TreeSet<>();
        for (Deal d : got) {
            ids.add(d.getDealId());
        }
        return ids;
    }

    private Deal fetch(int id) throws Exception {
        // Cleared first so that got.get(0) is this call's deal.
        got.clear();
        DealManager.getDeal(id, dealListener);
        NetworkSupport.idleUntil(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void getDealAnswersServerOnlineAndCacheOffline() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is restored in finally so that later tests run in the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            // deal 1 ends in 5 h, read as UTC on a phone in Paris too
            long left = fetch(1).getEndDate().getTime() - System.currentTimeMillis();
            // The deal ends 5 h after the stub's time. If the date were read in Paris time, an
            // offset of 1 or 2 h would take left out of the (4 h, 5 h] window.
            assertTrue(left > 4 * 3600000 && left <= 5 * 3600000);
        } finally {
            TimeZone.setDefault(zone);
        }
        Deal online = fetch(3);
        assertEquals("Couteau du chef -30 %", online.getTitle());
        online.setFavorite(true);
        // The favourite copy is stored so that the offline read below can show the flag came from
        // the cache.
        DatabaseManager.getInstance().createOrUpdateDeal(online);

        goOffline();
        got.clear();
        // Offline, the answer comes synchronously from the database. An unknown id such as 999
        // gives no success.
        DealManager.getDeal(3, dealListener);
        assertEquals(1, got.size());
        assertTrue(got.get(0).isFavorite());
        got.clear();
        DealManager.getDeal(999, dealListener);
        assertTrue(got.isEmpty());
    }

    @Test
    public void likeTwiceTogglesOnServerAndStoresFlagKeepingFavourite() throws Exception {
        Deal deal = fetch(5);
        deal.setFavorite(true);
        // The first like gives likes 1 and isLike true, and the second gives 0 and false. Each
        // round re-reads deal 5 from the database and passes that copy to the next call. The
        // favourite flag set before the loop must survive both writes.
        for (int likes : new int[] {1, 0}) {
            got.clear();
            DealManager.likeDeal(deal, dealListener);
            NetworkSupport.idleUntil(() -> !got.isEmpty());
            deal = DatabaseManager.getInstance().getDealWithId(5);
            assertEquals(likes, deal.getLikes());
            assertEquals(likes == 1, deal.isLike());
            assertTrue(deal.isFavorite());
        }
    }

    @Test
    public void failedRequestsReachTheErrorCallbacks() throws Exception {
        Deal deal = fetch(5);
        // With the server down, each of the three calls must reach its error callback. got keeps
        // only the deal from fetch(5).
        server.stop();
        DealManager.getDeal(5, dealListener);
        DealManager.likeDeal(deal, dealListener);
        DealManager.getDealForCategory(listListener, null, null);
        NetworkSupport.idleUntil(() -> errors.size() == 3);
        assertEquals(1, got.size());
    }

    @Test
    public void dealsForCategoryOnlineUseCategoryListOrGivenUrl() throws Exception {
        // Category 4 of deal 1 is the desserts category.
        Category desserts = category(fetch(1), 4);
        got.clear();
        DealManager.getDealForCategory(listListener, desserts, null);
        NetworkSupport.idleUntil(() -> !got.isEmpty());
        assertEquals("[1, 2, 8, 10, 19]", ids().toString());

        got.clear();
        DealManager.getDealForCategory(listListener, null, null);
        NetworkSupport.idleUntil(() -> !got.isEmpty());
        // The default list asks for count=25, as its self link shows, and the server answers with
        // 24 deals.
        assertEquals(24, got.size());
        assertTrue(answeredRequest.getLink("self").contains("count=25"));

        got.clear();
        String base = RuntimeEnvironment.getApplication().getString(R.string.base_url);
        // The given URL wins over the category: page 2 of 5 returns deals 7 to 11 and has a prev
        // link.
        DealManager.getDealForCategory(listListener, desserts, base + "deals?count=5&page=2");
        NetworkSupport.idleUntil(() -> !got.isEmpty());
        assertEquals("[7, 8, 9, 10, 11]", ids().toString());
        assertNotNull(answeredRequest.getLink("prev"));
    }

    @Test
    public void dealsForCategoryOfflineReadCacheNewestFirstOrNothing() throws Exception {
        ArrayList<Deal> all = serverDeals();
        // Fills the cache from the online list. Category 1 is taken from the first deal.
        DatabaseManager.getInstance().createOrUpdateDeals(all);
        Category recipes = category(all.get(0), 1);

        goOffline();
        got.clear();
        DealManager.getDealForCategory(listListener, recipes, null);
        assertEquals("[1, 2, 6, 8, 12, 14, 15, 17, 21, 23]", ids().toString());
        // Offline results are ordered newest first: no start date comes after the one before it.
        for (int i = 1; i < got.size(); i++) {
            assertFalse(got.get(i).getStartDate().after(got.get(i - 1).getStartDate()));
        }

        got.clear();
        // Offline, the call with a URL adds nothing. With the deal table emptied, the call with no
        // category adds nothing either. The single assertion below covers both calls, because got
        // only grows.
        DealManager.getDealForCategory(listListener, recipes, "http://127.0.0.1/unused");
        DatabaseManager.getInstance().getDealDao().deleteBuilder().delete();
        DealManager.getDealForCategory(listListener, null, null);
        assertTrue(got.isEmpty());
    }
}
