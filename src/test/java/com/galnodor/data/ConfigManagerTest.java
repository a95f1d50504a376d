/*
 * Tests ConfigManager against the server's configuration. Flags start off; refresh loads them and
 * pins a copy locally; and a new manager with no network reads its values back from that pinned
 * copy. A second test checks that integrations turn SMS on and name the pay-in-app player.
 */
package com.galnodor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.galnodor.Await;
import com.galnodor.MobAppsApplication;
import com.galnodor.util.ParseKeys;
import com.parse.ParseException;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private final MobAppsApplication app = (MobAppsApplication) RuntimeEnvironment.getApplication();

    /**
     * Counts the objects pinned under the config pin name. A query error counts as "not pinned",
     * so Await keeps waiting.
     */
    private static boolean pinned() {
        try {
            return ParseQuery.getQuery(ParseKeys.CONFIG_CLASS).fromPin(ParseKeys.KEY_CONFIG_APP).count() > 0;
        } catch (ParseException e) {
            return false;
        }
    }

    @Test
    public void serverFlagsLoadAndThePinnedCopyAnswersOffline() {
        ConfigManager config = app.getConfig();
        // The toolbar flag is false before any refresh, so the later wait shows that the server's
        // value actually arrived.
        assertFalse(config.isToolbarEnabled());
        config.refresh();
        Await.until(config::isToolbarEnabled);
        assertTrue(config.isCardEnabled());
        assertTrue(config.isShareAppEnabled());
        assertEquals("+551130000000", config.getPhoneNumber());
        // This also waits for the pin, because the offline half of the test reads it.
        Await.until(ConfigManagerTest::pinned);

        // Clearing the singleton means the next getConfig call cannot return the manager that
        // already holds the loaded values.
        ReflectionHelpers.setStaticField(ConfigManager.class, "instance", null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the device appears offline, so the new manager has to fall back
        // on the pinned copy.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ConfigManager offline = app.getConfig();
        offline.fetchConfig();
        Await.until(offline::isToolbarEnabled);
        assertTrue(offline.isCardEnabled());
    }

    @Test
    public void integrationsTurnSmsOnAndNameThePaymentPlayer() {
        ConfigManager config = app.getConfig();
        config.fetchIntegrations();
        Await.until(config::isSmsEnabled);
        assertEquals("pagamentos-app", config.getPayInApp());
        // hasPayInApp is true once a pay-in-app name has been loaded.
        assertTrue(config.hasPayInApp());
    }
}
