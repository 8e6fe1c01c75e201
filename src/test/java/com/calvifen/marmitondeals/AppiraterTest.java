/*
 * Exercises the rating prompt through Appirater_vMultiScreens.checkAppirater. check() detects a
 * shown dialog by comparing Robolectric's latest dialog before and after the call. The tests
 * follow the per-action counter in the appirater preferences, the remind-me and last-shown values
 * written on a decline, and the showed flag that ends prompting, in the NORMAL, NEVER and ALWAYS
 * modes. Clicks walk the dialog's ViewFlipper: like leads to the vote screen at child 1, and
 * dislike leads to the feedback screen at child 2. The first test reaches the prompt from a real
 * home load against the stub server.
 */
package com.calvifen.marmitondeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ViewFlipper;

import com.calvifen.marmitondeals.activities.CardsActivity_;
import com.calvifen.marmitondeals.components.appirater.AppiraterConstant;
import com.calvifen.marmitondeals.components.appirater.AppiraterModeEnum;
import com.calvifen.marmitondeals.components.appirater.Appirater_vMultiScreens;
import com.calvifen.marmitondeals.components.appirater.BuildEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.DealsStubServer;

@RunWith(RobolectricTestRunner.class)
public class AppiraterTest {
    /**
     * The action name is also the preference key of its counter, as the p.getInt(SHARED, 0)
     * asserts read it.
     */
    private static final String SHARED = "appirater_deal_shared"; // threshold 2

    /** Home load at the launch threshold: zoomed card pager, then like → vote → store link. */
    @Test
    public void homeLoadZoomsCardsAndPromptsRatingLikeOpensStore() throws Exception {
        // A stored launch count of 2 puts this home start at the threshold, so the load ends with
        // the dialog.
        prefs(RuntimeEnvironment.getApplication()).edit()
                .putString("isFirstOpen", "false").putInt("appirater_launch", 2).commit();
        DealsStubServer server = NetworkSupport.startServer();
        Activity home;
        try {
            home = Robolectric.buildActivity(CardsActivity_.class).setup().get();
            // idleUntil runs the main looper until a dialog exists; finally stops the server and
            // cancels queued requests even if that wait times out.
            NetworkSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            NetworkSupport.stopServer(server);
        }
        // the page transformer shrinks a card dragged half off screen
        ViewPager pager = home.findViewById(R.id.card_container);
        // A negative half-width fake drag moves the pages as a leftward swipe would, without touch
        // events; any one child with both scale and alpha under 1 is enough.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 2f);
        boolean zoomed = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            zoomed |= pager.getChildAt(i).getScaleX() < 1 && pager.getChildAt(i).getAlpha() < 1;
        }
        assertTrue(zoomed);

        // Like flips to child 1, the vote screen; yes there must start the market details URI for
        // this package, close the dialog and set the showed flag.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.appirater_advice_like_textview).performClick();
        assertEquals(1, ((ViewFlipper) d.findViewById(R.id.viewflipper)).getDisplayedChild());
        d.findViewById(R.id.appirater_vote_app_yes_textview).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        assertFalse(d.isShowing());
        assertTrue(prefs(home).getBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_SHOWED, false));
    }

    /** NORMAL: prompt at the threshold; each "no" answer waits 5 days uncounted; "never" ends it. */
    @Test
    public void normalModeCountsToThresholdAndWaitsFiveDaysAfterEachNo() {
        Activity a = Robolectric.setupActivity(Activity.class);
        SharedPreferences p = prefs(a);
        // Three click paths that decline: later; like then no vote; dislike then no comment. Each
        // must leave the same remind-me state.
        int[][] noAnswers = {{R.id.appirater_advice_later_button},
                {R.id.appirater_advice_like_textview, R.id.appirater_vote_app_no_textview},
                {R.id.appirater_advice_dislike_textview, R.id.appirater_leave_comment_no_textview}};
        for (int[] answer : noAnswers) {
            // In each round the first check only counts to 1; the second reaches the threshold,
            // shows the dialog and resets the counter to 0.
            assertNull(check(a, SHARED));
            assertEquals(1, p.getInt(SHARED, 0));
            Dialog d = check(a, SHARED);
            assertEquals(0, p.getInt(SHARED, 0));
            for (int id : answer) {
                d.findViewById(id).performClick();
            }
            assertFalse(d.isShowing());
            assertTrue(p.getBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_REMIND_ME, false));
            long last = p.getLong(AppiraterConstant.PREFERENCES_KEY_APPIRATER_LAST_SHOWED, 0);
            // Last-shown is stamped with the current time, so it lies less than a minute back.
            assertTrue(System.currentTimeMillis() - last < 60000);
            // While the waiting period runs, checks show nothing and are not counted, so the
            // counter is still 0 after two more calls.
            assertNull(check(a, SHARED));
            assertNull(check(a, SHARED));
            assertEquals(0, p.getInt(SHARED, 0));
            // 5 days later
            p.edit().putLong(AppiraterConstant.PREFERENCES_KEY_APPIRATER_LAST_SHOWED,
                    last - AppiraterConstant.APPIRATER_FREQUENCY - 1000).commit();
        }
        // After the third decline and the backdated wait, counting starts over: one silent check,
        // then the prompt, where never ask sets showed and stops every later check.
        assertNull(check(a, SHARED));
        check(a, SHARED).findViewById(R.id.appirater_advice_never_ask_button).performClick();
        assertTrue(p.getBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_SHOWED, false));
        assertNull(check(a, SHARED));
        assertNull(check(a, SHARED));
    }

    /** NEVER shows nothing past the threshold; ALWAYS shows on each call, even after "never ask". */
    @Test
    public void neverAndAlwaysModesBypassCounters() {
        Activity a = Robolectric.setupActivity(Activity.class);
        // Three checks in NEVER mode, one more than the threshold needs, still show no dialog.
        Appirater_vMultiScreens.setAppiraterMode(a, AppiraterModeEnum.NEVER);
        for (int i = 0; i < 3; i++) {
            assertNull(check(a, SHARED));
        }
        // Showed is set as never ask would set it, yet ALWAYS shows a dialog on both calls.
        prefs(a).edit().putBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_SHOWED, true).commit();
        Appirater_vMultiScreens.setAppiraterMode(a, AppiraterModeEnum.ALWAYS);
        assertNotNull(check(a, SHARED));
        assertNotNull(check(a, SHARED));
    }

    /** dislike → feedback screen → write: an email chooser to the app's address. */
    @Test
    public void dislikeThenWriteOpensFeedbackEmail() {
        Activity a = Robolectric.setupActivity(Activity.class);
        Appirater_vMultiScreens.setAppiraterMode(a, AppiraterModeEnum.ALWAYS);
        Dialog d = check(a, SHARED);
        d.findViewById(R.id.appirater_advice_dislike_textview).performClick();
        assertEquals(2, ((ViewFlipper) d.findViewById(R.id.viewflipper)).getDisplayedChild());
        d.findViewById(R.id.appirater_leave_comment_yes_textview).performClick();
        // Yes on the feedback screen starts a chooser wrapping a mail intent whose first recipient
        // is the appirater_email string; this answer also sets showed.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.appirater_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(prefs(a).getBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_SHOWED, false));
    }

    /** The dialog a check shows, or null when none. */
    private static Dialog check(Activity a, String action) {
        // The dialog that was latest before the call is kept, so an old dialog still being latest
        // is not taken for a new one; the compare is by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        Appirater_vMultiScreens.checkAppirater(a, action, BuildEnum.PLAY_STORE);
        Dialog d = ShadowDialog.getLatestDialog();
        return d == before ? null : d;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(AppiraterConstant.PREFERENCES_KEY_EDITOR, Context.MODE_PRIVATE);
    }
}
