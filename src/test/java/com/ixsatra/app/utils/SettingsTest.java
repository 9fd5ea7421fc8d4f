/*
 * Feeds a remote settings payload into the shared application Settings and reads the business,
 * labour and entity values back. It also checks that a payload without "business" fails, how
 * business flags are applied and that the first-run flag round-trips. The same Settings instance
 * carries state from one call to the next, so later assertions depend on earlier applies.
 */
package com.ixsatra.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsatra.app.FAApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void remoteSettingsAndBusinessFlagsAreStored() throws Exception {
        Settings settings = FAApplication.getSettings();
        JSONObject remote = new JSONObject()
                .put("business", new JSONObject()
                        .put("tax_rates", new JSONObject().put("1", "5"))
                        .put("tax_system", 3)
                        .put("cico_enabled", true)
                        .put("feature_flags", new JSONObject().put("timesheets_on_mobile", true)))
                .put("labour", new JSONObject()
                        .put("rates", new JSONArray().put(new JSONObject().put("uuid", "r1")))
                        .put("default_crew", new JSONArray().put("u2")))
                .put("entities", new JSONObject().put("Job", new JSONObject()));
        // Tax rates, tax system, clock-in flag, feature flags, labour rates and default crew all
        // come from this one call.
        settings.applyRemoteSettings(remote);

        assertEquals(3, settings.getTaxSystem());
        assertEquals("5", settings.getTaxRates().getString("1"));
        assertTrue(settings.isCicoEnabled());
        assertTrue(settings.isTimesheetsOnMobile());
        // location tracking is absent from the payload, so it reads as false.
        assertFalse(settings.isLocationTracking());
        assertEquals("r1", settings.getLaborRates().getJSONObject(0).getString("uuid"));
        assertEquals("u2", settings.getDefaultCrew().getString(0));

        // Without "business" nothing is written.
        try {
            settings.applyRemoteSettings(new JSONObject().put("labour", new JSONObject()));
            // fail() throws AssertionError, which the JSONException catch does not swallow.
            fail();
        } catch (JSONException expected) {
        }
        assertEquals(3, settings.getTaxSystem());

        settings.applyBusinessFlags(new JSONObject().put("can_enable_crew_assign", true));
        assertTrue(settings.canEnableCrewAssign());
        // A flag missing from the applied object reads as false.
        assertFalse(settings.canEnableMultipleAssetsOnJob());
        settings.applyBusinessFlags(null);
        // A null flags object leaves the previously applied flags in place.
        assertTrue(settings.canEnableCrewAssign());

        // The flag is set both ways to show it stores false as well as true.
        settings.setGaFirstRun(false);
        assertFalse(settings.isGaFirstRun());
        settings.setGaFirstRun(true);
        assertTrue(settings.isGaFirstRun());
    }
}
