/*
 * Checks start-up: Robolectric must run the DealsApplication_ subclass with its singleton set, and
 * the home screen must inflate its card pager, settings button and error layout. The second test
 * reads what the first onCreate left in preferences: push on, the AppsFlyer start with the
 * af_devKey string, schemizer version 1 and the NORMAL rating mode. It then stores version 2,
 * turns push off and reruns onCreate on the same instance, to show both values outlive a later
 * launch. It also checks that the guid is stable across calls and stored under guid.
 */
package com.calvifen.marmitondeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerLib;
import com.calvifen.marmitondeals.activities.CardsActivity_;
import com.calvifen.marmitondeals.components.appirater.AppiraterConstant;
import com.calvifen.marmitondeals.components.appirater.AppiraterModeEnum;

import org.json.JSONObject;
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

    @Test
    public void onCreateTurnsPushOnCopiesSchemizerOnceAndKeepsGuid() throws Exception {
        DealsApplication app = DealsApplication.getInstance();
        SharedPreferences prefs = app.getSharedPreferences("com.calvifen.marmitontwist", Context.MODE_PRIVATE);
        // The false default makes a missing push_enable key fail here rather than pass.
        assertTrue(prefs.getBoolean("push_enable", false));
        assertTrue(AppsFlyerLib.getInstance().getCalls().contains("startTracking " + app.getString(R.string.af_devKey)));
        assertEquals(1, new JSONObject(prefs.getString("schemizer_data", null)).getJSONObject("schemizer").getInt("version"));

        // A default of -1 keeps an unset mode from passing as NORMAL's ordinal.
        assertEquals(AppiraterModeEnum.NORMAL.ordinal(), app.getSharedPreferences(AppiraterConstant.PREFERENCES_KEY_EDITOR,
                Context.MODE_PRIVATE).getInt(AppiraterConstant.PREFERENCES_KEY_APPIRATER_MODE, -1));

        // a later launch keeps the stored schemizer and the user's push choice
        prefs.edit().putString("schemizer_data", "{\"schemizer\":{\"version\":2}}").commit();
        // Push is turned off before the second onCreate, so the assert below sees whether a later
        // launch switches it back on.
        app.activateBatch(false);
        app.onCreate();
        assertEquals("{\"schemizer\":{\"version\":2}}", prefs.getString("schemizer_data", null));
        assertFalse(app.isPushEnabled());

        // The first call may create the guid; the second call and the stored value must equal it.
        String guid = app.getGuid();
        assertEquals(guid, app.getGuid());
        assertEquals(guid, prefs.getString("guid", null));
    }
}
