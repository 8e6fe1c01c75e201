/*
 * Runs the home cards screen under Robolectric against the stub deals server and checks what each
 * deal's card does. Setup builds the activity, waits for the loader to hide, then clears the
 * activities started so far, so each test sees only the intents its own clicks start. The card
 * helper pages the ViewPager to the card for a deal id. clickCTA and endDate read that card's
 * button intent and end-date text. The tests cover CTA routes, the expired card, the end-date
 * wording, and sharing, which asks for storage permission before it shares.
 */
package com.calvifen.marmitondeals.fragments;

import static com.calvifen.marmitondeals.activities.DealScreenTest.grantStorage;
import static com.calvifen.marmitondeals.activities.DealScreenTest.installViewer;
import static com.calvifen.marmitondeals.activities.DealScreenTest.shared;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.calvifen.marmitondeals.NetworkSupport;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.activities.CardsActivity_;
import com.calvifen.marmitondeals.activities.DealActivity_;
import com.calvifen.marmitondeals.activities.webview.WebViewActivity;
import com.calvifen.marmitondeals.activities.webview.WebViewEnum;
import com.calvifen.marmitondeals.model.object.Deal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.DealsStubServer;

/** A home card's CTA routes, its end-date line and its share buttons. */
@RunWith(RobolectricTestRunner.class)
public class CardActionsTest {

    private DealsStubServer server;
    private CardsActivity_ home;
    /**
     * Shadow of the home activity, read for the intents it started and the permissions it
     * requested.
     */
    private ShadowActivity shadow;

    @Before
    public void openHome() throws Exception {
        installViewer("http", "marmiton");
        server = NetworkSupport.startServer();
        // setup() takes the activity through create, start and resume, so the deals request starts
        // here.
        home = Robolectric.buildActivity(CardsActivity_.class).setup().get();
        View loader = home.findViewById(R.id.loader);
        // Cards are read only after the loader leaves VISIBLE, which is the point where the pager
        // has its deal fragments.
        NetworkSupport.idleUntil(() -> loader.getVisibility() != View.VISIBLE);
        shadow = shadowOf(home);
        // Without this, clickCTA could get an intent started during startup instead of the one
        // from its click.
        shadow.clearNextStartedActivities();
    }

    @After
    public void stopServer() {
        NetworkSupport.stopServer(server);
    }

    /** Swipes the home screen to that deal's card. */
    private View card(int dealId) {
        // Scans the pages in order. setCurrentItem without smooth scrolling makes the pager create
        // the page at once. instantiateItem then returns that page's CardsFragment. The pager is
        // left on the matching page, and a deal with no card fails with an AssertionError.
        ViewPager pager = home.findViewById(R.id.card_container);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        for (int p = 0; p < adapter.getCount(); p++) {
            pager.setCurrentItem(p, false);
            CardsFragment card = (CardsFragment) adapter.instantiateItem(pager, p);
            if (card.deal.getDealId() == dealId) {
                return card.getView();
            }
        }
        throw new AssertionError("no card for deal " + dealId);
    }

    private Intent clickCTA(int dealId) {
        card(dealId).findViewById(R.id.offer_cta_button).performClick();
        // Null when the click started no activity.
        return shadow.getNextStartedActivity();
    }

    private String endDate(int dealId) {
        TextView line = card(dealId).findViewById(R.id.offer_end_date_textview);
        // Null whenever the line is not VISIBLE (GONE or INVISIBLE), which is how the tests below
        // express a hidden end date.
        return line.getVisibility() == View.VISIBLE ? line.getText().toString() : null;
    }

    @Test
    public void firstCardCTAOpensDealScreen() {
        Intent intent = clickCTA(1);
        assertEquals(DealActivity_.class.getName(), intent.getComponent().getClassName());
        Deal deal = intent.getParcelableExtra("deal");
        assertEquals(1, deal.getDealId());

        // a card made by newInstance shows its deal too
        CardsFragment card = CardsFragment.newInstance(deal, 0);
        home.getSupportFragmentManager().beginTransaction().add(card, null).commitNow();
        assertEquals("Crêpes party", ((TextView) card.getView().findViewById(R.id.offer_title_textview)).getText().toString());
    }

    @Test
    public void ctaRoutesAndExpiredCard() {
        assertEquals(Uri.parse("marmiton://recipe?id=12345"), clickCTA(2).getData());
        Intent web = clickCTA(3);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://shop.example.test/couteau-chef", web.getStringExtra("webview_url"));
        // The -1 default makes a missing type extra fail rather than match ordinal 0.
        assertEquals(WebViewEnum.FULL_WEBVIEW.ordinal(), web.getIntExtra("webview_type", -1));
        assertEquals(Uri.parse("http://panier.example.test/offre"), clickCTA(4).getData());
        assertEquals(5, ((Deal) clickCTA(5).getParcelableExtra("deal")).getDealId());

        // Deal 6 has ended: its CTA is disabled and shows the outdated text, and both the end-date
        // line and the share button are GONE.
        View expired = card(6);
        Button cta = expired.findViewById(R.id.offer_cta_button);
        assertFalse(cta.isEnabled());
        assertEquals("Offre terminée", cta.getText().toString());
        assertEquals(View.GONE, expired.findViewById(R.id.offer_end_date_textview).getVisibility());
        assertEquals(View.GONE, expired.findViewById(R.id.offer_share_button).getVisibility());
    }

    @Test
    public void endDateLineBranches() {
        // Each wording comes from the end date the stub server gives that deal. For example, deal
        // 1 at 4 hours and deal 4 at 39 minutes get the "Vite" form, deal 2 at 17 hours does not,
        // and deals 9 and 7 show no line.
        assertEquals("Dernier jour !", endDate(8));
        assertEquals(null, endDate(9));
        assertEquals("Plus que 17 heures", endDate(2));
        assertEquals("Vite, plus que 4 heures !", endDate(1));
        assertEquals("Vite, plus que 39 minutes !", endDate(4));
        assertEquals("Plus que 3 jours", endDate(3));
        assertEquals("Plus qu'un jour", endDate(5));
        assertEquals(null, endDate(7));
    }

    @Test
    public void shareAsksStorageThenSharesPicture() {
        View card = card(1);
        // The first share click only requests storage permission, with request code 10. The
        // intents are then cleared so that shared() finds the share that follows the grant.
        card.findViewById(R.id.offer_share_button).performClick();
        assertEquals(10, shadow.getLastRequestedPermission().requestCode);
        shadow.clearNextStartedActivities();
        grantStorage();
        card.findViewById(R.id.offer_share_top_button).performClick();
        Intent share = shared(shadow);
        // The share text is the title, a newline, "Par ici: " and the deal's web page URL.
        assertEquals("Crêpes party\nPar ici: http://www.example-deals.test/offres/1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Une super offre sur l'app Twist", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
