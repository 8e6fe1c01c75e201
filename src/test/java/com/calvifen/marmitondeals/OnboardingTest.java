/*
 * Follows the first run. The first home start launches the onboarding activity, which is then
 * built from that same intent and idled so its animation starts. It is paged to its second and
 * last page and closed with see offers. That click must finish it and store isFirstOpen as false,
 * so a new home start launches nothing.
 */
package com.calvifen.marmitondeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.calvifen.marmitondeals.activities.CardsActivity_;
import com.calvifen.marmitondeals.activities.OnboardingActivity_;
import com.calvifen.marmitondeals.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /** First home start opens the intro; "see offers" closes it and the next home start skips it. */
    @Test
    public void firstHomeStartShowsOnboardingUntilSeeOffers() {
        CardsActivity_ home = Robolectric.buildActivity(CardsActivity_.class).setup().get();
        Intent intro = shadowOf(home).getNextStartedActivity();
        assertEquals(OnboardingActivity_.class.getName(), intro.getComponent().getClassName());

        OnboardingActivity_ onboarding = Robolectric.buildActivity(OnboardingActivity_.class, intro).setup().get();
        // Idling the main looper runs posted work, so the wine image has its animation by the
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(onboarding.findViewById(R.id.image_4_wine).getAnimation());
        ViewPager pager = onboarding.findViewById(R.id.onboarding_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Position 1 is the last of the 2 pages, where see offers is clicked.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        onboarding.findViewById(R.id.see_offers_button).performClick();
        assertTrue(onboarding.isFinishing());
        // If nothing had been written, the default true would be returned here.
        assertEquals("false", Utils.readSharedSetting(home, "isFirstOpen", "true"));

        CardsActivity_ next = Robolectric.buildActivity(CardsActivity_.class).setup().get();
        assertNull(shadowOf(next).getNextStartedActivity());
    }
}
