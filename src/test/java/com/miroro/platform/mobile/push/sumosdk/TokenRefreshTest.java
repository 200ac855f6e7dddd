/*
 * Checks two SDK paths under Robolectric: that a token refresh run through
 * SumoInstanceIDListenerService sends the new token to the server, and that SumoPreferences saves
 * options and reads them back for every environment. The refresh test rotates the token by
 * clearing the InstanceID store, starts the service, then polls the Sumo log tag for the device ID
 * that the update reports.
 */
package com.miroro.platform.mobile.push.sumosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest extends TestSupport {
    /**
     * Log prefix the refresh is expected to write, followed directly by the device ID.
     */
    private static final String UPDATED = "Token successfully updated for Device ID: ";

    @Test
    public void aRefreshedTokenReachesTheServer() throws Exception {
        chargeAndRegister();
        String sender = Sumo.shared().getOptions().getGcmSenderId();
        String oldToken = InstanceID.getInstance(context()).getToken(sender, "GCM");
        // Clearing the token store makes the next getToken issue a fresh token, as a rotation
        // would.
        context().getSharedPreferences(InstanceID.STORE, Context.MODE_PRIVATE).edit().clear().commit();
        String newToken = InstanceID.getInstance(context()).getToken(sender, "GCM");
        assertNotEquals(oldToken, newToken);

        Robolectric.buildService(SumoInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        String deviceId = null;
        // Polls every 50 ms for up to 200 tries, about 10 seconds, because the update reports back
        // only through the log.
        for (int i = 0; i < 200 && deviceId == null; i++) {
            Thread.sleep(50);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Sumo")) {
                if (item.msg.startsWith(UPDATED)) {
                    deviceId = item.msg.substring(UPDATED.length());
                }
            }
        }
        // If no log line appeared, deviceId stays null and the server request fails the test.
        assertEquals(newToken, call("GET", "/v1/devices/" + deviceId, null).getString("pushAddress"));
    }

    @Test
    public void savedOptionsAreReadBackForEveryEnvironment() {
        // Each environment is saved and read back in turn, so a value that does not round-trip
        // fails on that environment.
        for (SumoEnvironments env : SumoEnvironments.values()) {
            SumoOptions saved = new SumoOptions.Builder("key", "token", "hash").gcmSenderId("sender").environment(env)
                    .forceMqtt(true).build();
            assertTrue(SumoPreferences.saveOptions(saved, context()));
            SumoOptions read = SumoPreferences.getOptions(context());
            assertEquals(env, read.getEnv());
            assertEquals("key", read.getAppKey());
            assertEquals("token", read.getAppToken());
            assertEquals("hash", read.getHash());
            assertEquals("sender", read.getGcmSenderId());
            assertTrue(read.forceMqtt());
        }
    }
}
