package com.calvifen.marmitondeals;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvifen.marmitondeals.activities.CardsActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationAndHomeScreenStart() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DealsApplication_);
        assertNotNull(DealsApplication.getInstance());

        CardsActivity_ home = Robolectric.buildActivity(CardsActivity_.class).setup().get();
        assertNotNull(home.findViewById(R.id.card_container));
        assertNotNull(home.findViewById(R.id.setting_button));
        assertNotNull(home.findViewById(R.id.network_error_layout));
    }
}
