/*
 * Checks that PreferenceManager values persist, fall back to defaults, and are split between two
 * stores: an ObjectStore database and the shared preferences. The first test writes values, then
 * closes the store's database and nulls the ObjectStore singleton to stand in for a restart. It
 * then builds a new manager and reads the values back. clearAllObjects then wipes the database
 * values but leaves flag L. The last test seeds flag CW in the ObjectStore directly to show that
 * reading it moves it out.
 */
package com.galnodor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galnodor.util.ParseKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesSurviveARestartOfTheStore() throws Exception {
        PreferenceManager prefs = new PreferenceManager(context);
        prefs.setClientId("client-1");
        prefs.setStoredFlagB(true);
        prefs.setConfigFetchTime(42L);
        VehicleInfo service = new VehicleInfo();
        service.setModel("Sedan");
        prefs.setCurrentRideService(service);
        prefs.setFlagL(true);
        prefs.setFlagCw(true);
        prefs.markNotificationDriverRide();

        ObjectStore.getInstance(context).getDb().close(); // the app is stopped and started again
        // Nulling the singleton makes the next PreferenceManager open a new ObjectStore instead of
        // reusing the closed database.
        ObjectStore.instance = null;
        prefs = new PreferenceManager(context);

        assertEquals("client-1", prefs.getClientId());
        assertTrue(prefs.isStoredFlagB());
        assertEquals(Long.valueOf(42), prefs.getConfigFetchTime());
        assertEquals("Sedan", prefs.getCurrentRideService().getModel());
        assertTrue(prefs.isFlagL());
        assertTrue(prefs.isFlagCw());
        assertTrue(prefs.isNotificationDriverRide());

        prefs.setCurrentRideService(null);
        // Setting the ride service to null removes it, so the getter reads null instead of an
        // empty VehicleInfo.
        assertNull(prefs.getCurrentRideService());
        prefs.clearAllObjects();
        // After clearAllObjects the client id reads as an empty string, not null.
        assertEquals("", prefs.getClientId());
        assertFalse(prefs.isStoredFlagB());
        assertTrue(prefs.isFlagL()); // kept in the shared preferences
    }

    @Test
    public void absentValuesReadAsTheirDefaults() {
        PreferenceManager prefs = new PreferenceManager(context);
        // Absent strings do not all default alike: value BB falls back to "" while the city id
        // comes back null, so callers must handle both.
        assertEquals("", prefs.getStoredValueBB());
        assertNull(prefs.getCityId());
        assertNull(prefs.getStoredLongCt());
        assertFalse(prefs.isStoredFlagM());
        prefs.setStoredFlagTrueM();
        assertTrue(prefs.isStoredFlagM());
    }

    @Test
    public void flagCwMovesFromTheObjectStoreToTheSharedPreferences() {
        ObjectStore store = ObjectStore.getInstance(context);
        store.put(new Preference(ParseKeys.FLAG_CW, "true"));
        PreferenceManager prefs = new PreferenceManager(context);

        assertTrue(prefs.isFlagCw());
        // The first read removes the entry from the ObjectStore. The second read still sees true,
        // so the value now lives in the shared preferences.
        assertNull(store.get(Preference.class, ParseKeys.FLAG_CW));
        assertTrue(prefs.isFlagCw());
    }
}
