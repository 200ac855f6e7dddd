/*
 * Checks Sumo.charge end to end under Robolectric. The tests cover how options come from the
 * shipped or shadowed sumo.properties, when registration picks GCM or MQTT and which warnings it
 * sends, and when a stored registration is reused. They also cover how a new app key clears cached
 * data and how a profile set before registration gets associated. The tests block on Reply objects
 * for results and read stored devices and profiles back with call.
 */
package com.miroro.platform.mobile.push.sumosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.google.android.gms.iid.InstanceID;
import com.miroro.platform.mobile.push.sumosdk.model.SumoDevice;
import com.miroro.platform.mobile.push.sumosdk.model.SumoProfile;
import com.miroro.platform.mobile.push.sumosdk.service.base.SumoServiceException;
import com.miroro.platform.mobile.push.sumosdk.utils.SumoLog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SumoChargeTest extends TestSupport {
    /**
     * Used as the push address of MQTT registrations, which the tests expect to be stored
     * unchanged.
     */
    private static final String BROKER = "tcp://broker.example:1883";

    /** Serves {@link #properties} as the app's sumo.properties. */
    @Implements(AssetManager.class)
    public static class ShadowProperties extends ShadowArscAssetManager14 {
        static String properties;

        @Implementation
        protected InputStream open(String fileName) {
            // Every asset name gets the same content, and properties must be set before charge
            // reads it.
            return new ByteArrayInputStream(properties.getBytes());
        }
    }

    /**
     * Carries over only the app key, token, hash and GCM sender ID of the current options, so
     * every other option starts from the builder's defaults; a charge must have run first.
     */
    private static SumoOptions.Builder shipped() {
        SumoOptions options = Sumo.shared().getOptions();
        return new SumoOptions.Builder(options.getAppKey(), options.getAppToken(), options.getHash()).gcmSenderId(options.getGcmSenderId());
    }

    @Test
    public void chargeReadsShippedPropertiesAndANewAppKeyClearsCachedData() throws Exception {
        // The first charge takes its options from the app's sumo.properties and saves them.
        Sumo.charge(context());
        SumoOptions options = Sumo.shared().getOptions();
        assertEquals(SumoEnvironments.dev, options.getEnv());
        assertEquals(SumoLogLevel.debug, SumoLog.logLevel);
        assertEquals("123456789012", options.getGcmSenderId());
        assertEquals(options.getAppKey(), SumoPreferences.getOptions(context()).getAppKey());

        SumoDevice device = new SumoDevice();
        device.setDeviceId(UUID.randomUUID());
        Sumo.shared().saveDevice(device);
        Sumo.shared().saveProfileId(UUID.randomUUID());
        // Charging again with the same app key keeps the saved device.
        Sumo.charge(context());
        assertTrue(Sumo.shared().getDevice().isDeviceIdSet());

        Reply reply = new Reply();
        // A different app key wipes the saved device and profile ID, and with no push address and
        // no broker the registration then fails with code 1001.
        Sumo.charge(context(), new SumoOptions.Builder("another-app", "token", "hash").build(), reply);
        assertEquals("1001 " + SumoErrors.GOOGLE_PLAY_SERVICES_AND_MQTT_ARE_MISSING_MSG, reply.awaitError());
        assertFalse(Sumo.shared().getDevice().isDeviceIdSet());
        assertNull(Sumo.shared().getProfileId());
    }

    @Test
    public void chargeWithHandlerRegistersTheGcmTokenOnceWithinTheFrequency() throws Exception {
        UUID deviceId = chargeAndRegister();
        JSONObject stored = call("GET", "/v1/devices/" + deviceId, null);
        assertEquals("android", stored.getString("deviceType"));
        assertEquals(InstanceID.getInstance(context()).getToken("123456789012", "GCM"), stored.getString("pushAddress"));
        assertEquals(deviceId, Sumo.shared().getDevice().getDeviceId());

        // A wrong hash is not noticed while the stored registration is fresh: nothing is sent.
        Reply again = new Reply();
        Sumo.charge(context(), shipped().hash("wrong").build(), again);
        assertEquals(deviceId, again.await());

        Reply every = new Reply();
        // A frequency of 0 makes the freshness limit 0 ms, so the device is posted and the wrong
        // hash is rejected with 401.
        Sumo.charge(context(), shipped().hash("wrong").deviceRegistrationFrequency(0).build(), every);
        assertEquals("401 Invalid signature", every.awaitError());
    }

    @Test
    public void chargeFromOptionsRegistersForMqttWithoutPlayServices() throws Exception {
        Sumo.charge(context());
        Reply reply = new Reply();
        // Play Services aren't installed in this test, so with a broker given the device registers
        // for MQTT and gets exactly one warning.
        Sumo.charge(context(), shipped().mqttBroker(BROKER).build(), reply);
        UUID deviceId = reply.await();
        JSONObject stored = call("GET", "/v1/devices/" + deviceId, null);
        assertEquals("mqtt", stored.getString("deviceType"));
        assertEquals(BROKER, stored.getString("pushAddress"));
        assertEquals(1, reply.warnings.size());
    }

    @Test
    public void chargeFallsBackToMqttWhenForcedOrWithoutATokenAndElseFails() throws Exception {
        installPlayServices();
        Sumo.charge(context());
        Reply forced = new Reply();
        // Forcing MQTT skips the token, and because Play Services report success no warning is
        // sent.
        Sumo.charge(context(), shipped().forceMqtt(true).mqttBroker(BROKER).build(), forced);
        assertEquals("mqtt", call("GET", "/v1/devices/" + forced.await(), null).getString("deviceType"));
        assertTrue(forced.warnings.isEmpty());

        Reply noToken = new Reply();
        // An empty sender ID ends in the token-failure path, which with a broker warns once with
        // GENERAL_ERROR and falls back to MQTT.
        Sumo.charge(context(), shipped().gcmSenderId("").mqttBroker(BROKER).build(), noToken);
        noToken.await();
        assertEquals(Arrays.asList(SumoErrors.GENERAL_ERROR), noToken.warnings);

        Reply noBroker = new Reply();
        // Forced MQTT without a broker has nothing to register with, so it fails with 1001.
        Sumo.charge(context(), shipped().forceMqtt(true).build(), noBroker);
        assertTrue(noBroker.awaitError().startsWith("1001 "));
    }

    @Test
    public void aProfileSetBeforeRegistrationIsAssociatedByIt() throws Exception {
        Sumo.charge(context());
        Reply profile = new Reply();
        // No device ID exists yet, so this profile is stored and left for the next registration to
        // associate.
        Sumo.shared().setProfile(new SumoProfile(), profile);
        UUID profileId = profile.await();

        UUID deviceId = chargeAndRegister();
        JSONObject stored = call("GET", "/v1/profiles/" + profileId, null);
        assertEquals(deviceId.toString(), stored.getJSONArray("devices").getString(0));
    }

    @Test
    @Config(shadows = ShadowProperties.class)
    public void badPropertiesReachTheHandler() throws Exception {
        // There is no appKey line, so building the options fails and the handler gets code -1.
        ShadowProperties.properties = "appToken=t\nhash=h";
        Sumo.charge(context());
        Reply reply = new Reply();
        Sumo.charge(context(), reply);
        assertEquals("-1 Error creating SumoOptions", reply.awaitError());
    }

    private static SumoOptions read(String properties) throws Exception {
        // The three required keys come first, so each case differs only by the line it adds.
        ShadowProperties.properties = "appKey=k\nappToken=t\nhash=h\n" + properties;
        return SumoOptions.readProperties(context());
    }

    @Test
    @Config(shadows = ShadowProperties.class)
    public void propertiesRules() throws Exception {
        SumoOptions defaults = read("");
        assertEquals(SumoEnvironments.prod, defaults.getEnv());
        assertEquals(SumoLogLevel.error, defaults.getLogLevel());
        assertEquals(48, defaults.getDeviceRegistrationFrequency());
        assertFalse(defaults.forceMqtt());
        assertEquals("", defaults.getMqttBroker());

        assertEquals(SumoEnvironments.qaint, read("environment=qaint").getEnv());
        // An unknown log level falls back to error instead of failing.
        assertEquals(SumoLogLevel.error, read("logLevel=verbose").getLogLevel());
        assertEquals(SumoLogLevel.info, read("logLevel=info").getLogLevel());
        // As 72 and -5 show, frequencies above 48 come back as 48 and negatives come back as 0.
        assertEquals(48, read("deviceRegistrationFrequency=72").getDeviceRegistrationFrequency());
        assertEquals(0, read("deviceRegistrationFrequency=-5").getDeviceRegistrationFrequency());
        // forceMqtt ignores case, and anything other than true reads as false.
        assertTrue(read("forceMqtt=TRUE").forceMqtt());
        assertFalse(read("forceMqtt=yes").forceMqtt());
        // Unlike the log level, an environment in the wrong case or a frequency that isn't a
        // number must throw SumoServiceException.
        for (String bad : new String[] {"environment=Prod", "deviceRegistrationFrequency=often"}) {
            try {
                read(bad);
                // AssertionError isn't caught by the catch below, so a case that reads
                // successfully fails the test.
                throw new AssertionError(bad + " was read");
            } catch (SumoServiceException expected) {
            }
        }
    }
}
