/*
 * Exercises the shared Sumo client's service calls against the server process that TestSupport
 * starts, with each test beginning from a fresh charge and device registration. Results come back
 * through Reply subclasses whose await blocks until a handler fires, and server state is checked
 * directly with signed call requests. The tests cover device update and local storage, profile
 * association and release, tags, opt out and in, and messages with a time filter. They also cover
 * how HTTP errors and missing options, profile or device reach the handler as a code and message.
 */
package com.miroro.platform.mobile.push.sumosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miroro.platform.mobile.push.sumosdk.model.SumoDevice;
import com.miroro.platform.mobile.push.sumosdk.model.SumoProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SumoServicesTest extends TestSupport {
    /**
     * Device ID returned by the charge before each test; the server-side checks compare against
     * it.
     */
    private UUID deviceId;

    @Before
    public void register() throws Exception {
        // Runs before every test, so each one starts with options set and a device registered on
        // the server.
        deviceId = chargeAndRegister();
    }

    /**
     * Creates an empty profile for the current device and returns the new profile ID; an onError
     * fails the calling test inside await.
     */
    private static UUID setProfile() throws Exception {
        Reply reply = new Reply();
        Sumo.shared().setProfile(new SumoProfile(), reply);
        return reply.await();
    }

    @Test
    public void setDeviceUpdatesTheServerAndGetDeviceReadsItBack() throws Exception {
        // getDevice with no handler gives the locally stored device, so the update sends the
        // registered ID with only the push address changed.
        SumoDevice device = Sumo.shared().getDevice();
        device.setPushAddress("another-token");
        Reply update = new Reply();
        Sumo.shared().setDevice(device, update);
        assertEquals(deviceId, update.await());

        Reply read = new Reply();
        Sumo.shared().getDevice(read);
        // This read goes to the server, so the asserts prove the new push address was stored there
        // and not only kept locally.
        SumoDevice stored = read.await();
        assertEquals(deviceId, stored.getDeviceId());
        assertEquals("another-token", stored.getPushAddress());
        assertEquals("android", stored.getDeviceType());
        assertTrue(stored.isOptedIn());
    }

    @Test
    public void localStorageKeepsTheDeviceAndProfileId() {
        SumoDevice device = new SumoDevice();
        device.setOptedIn(false);
        // The device saved here has no ID, yet the test expects the read back to keep the
        // registered ID and the android type while taking the opted-out flag.
        Sumo.shared().saveDevice(device);
        SumoDevice stored = Sumo.shared().getDevice();
        assertEquals(deviceId, stored.getDeviceId());
        assertFalse(stored.isOptedIn());
        assertEquals("android", stored.getDeviceType());

        UUID profileId = UUID.randomUUID();
        Sumo.shared().saveProfileId(profileId);
        assertEquals(profileId, Sumo.shared().getProfileId());
    }

    @Test
    public void setProfileAssociatesTheDeviceAndReleaseDeviceRemovesIt() throws Exception {
        UUID profileId = setProfile();
        assertEquals(profileId, Sumo.shared().getProfileId());
        // Reads the profile straight from the server to check that setProfile linked this device
        // as its first entry.
        JSONObject stored = call("GET", "/v1/profiles/" + profileId, null);
        assertEquals(deviceId.toString(), stored.getJSONArray("devices").getString(0));

        Reply read = new Reply();
        Sumo.shared().getProfile(read);
        assertEquals(profileId, read.<SumoProfile>await().getProfileId());

        Reply release = new Reply();
        // Releasing the device reports the profile it left, after which the server's profile lists
        // no devices.
        Sumo.shared().releaseDevice(release);
        assertEquals(profileId, release.await());
        assertEquals(0, call("GET", "/v1/profiles/" + profileId, null).getJSONArray("devices").length());
    }

    @Test
    public void tagsAreSetAddedRemovedAndRead() throws Exception {
        setProfile();
        TagsReply set = new TagsReply();
        // Each list is wrapped in a new ArrayList because the tag calls take that type; the final
        // read expects set news, sport plus weather minus news, giving sport, weather in that
        // order.
        Sumo.shared().setTags(new ArrayList<String>(Arrays.asList("news", "sport")), set);
        assertEquals(Arrays.asList("news", "sport"), set.await());
        Reply add = new Reply();
        Sumo.shared().addTags(new ArrayList<String>(Arrays.asList("weather")), add);
        // The add and remove replies are awaited only to keep the calls in order; their results
        // are not checked.
        add.await();
        Reply remove = new Reply();
        Sumo.shared().removeTags(new ArrayList<String>(Arrays.asList("news")), remove);
        remove.await();

        TagsReply read = new TagsReply();
        Sumo.shared().getTags(read);
        assertEquals(Arrays.asList("sport", "weather"), read.await());
    }

    @Test
    public void optOutThenOptInReachTheDevice() throws Exception {
        Reply out = new Reply();
        Sumo.shared().optOut(out);
        assertEquals(deviceId, out.await());
        // optedIn is read on the server, so the test proves the opt out was sent and not just
        // saved on the device.
        assertFalse(call("GET", "/v1/devices/" + deviceId, null).getBoolean("optedIn"));

        Reply in = new Reply();
        Sumo.shared().optIn(in);
        in.await();
        assertTrue(call("GET", "/v1/devices/" + deviceId, null).getBoolean("optedIn"));
    }

    @Test
    public void getMessagesReturnsWhatWasSentAndSinceFiltersByTime() throws Exception {
        UUID profileId = setProfile();
        call("POST", "/v1/profiles/" + profileId + "/messages", "{\"alert\":\"first\"}");
        // The pause keeps the two messages' sentAt times apart, so filtering from the second one's
        // time can leave it alone.
        Thread.sleep(5);
        JSONObject second = call("POST", "/v1/profiles/" + profileId + "/messages", "{\"alert\":\"second\"}");

        MessagesReply all = new MessagesReply();
        Sumo.shared().getMessages(all);
        List<JSONObject> messages = all.await();
        assertEquals(2, messages.size());
        assertEquals("first", messages.get(0).getString("alert"));

        MessagesReply since = new MessagesReply();
        // The start time is the second message's own sentAt and one message is expected, so the
        // filter must include a message sent at exactly that time.
        Sumo.shared().getMessages(new Date(second.getLong("sentAt")), since);
        messages = since.await();
        assertEquals(1, messages.size());
        assertEquals("second", messages.get(0).getString("alert"));
    }

    @Test
    public void serverErrorsReachTheHandler() throws Exception {
        SumoOptions options = Sumo.shared().getOptions();
        Reply badToken = new Reply();
        // Recharging with a wrong app token and a registration frequency of 0 must make the server
        // refuse the signed request with 401.
        Sumo.charge(context(), new SumoOptions.Builder(options.getAppKey(), "wrong", options.getHash())
                .gcmSenderId(options.getGcmSenderId()).deviceRegistrationFrequency(0).build(), badToken);
        assertEquals("401 Unknown consumer or token", badToken.awaitError());

        // Charges again with the good options, because the failed charge replaced them.
        chargeAndRegister();
        SumoDevice unknown = new SumoDevice();
        unknown.setDeviceId(UUID.randomUUID());
        // A random device ID stored locally makes the server's device lookup fail with 404.
        Sumo.shared().saveDevice(unknown);
        Reply read = new Reply();
        Sumo.shared().getDevice(read);
        assertTrue(read.awaitError().startsWith("404 Device not found"));
    }

    @Test
    public void callsWithoutOptionsOrProfileReachTheHandler() throws Exception {
        MessagesReply noProfile = new MessagesReply();
        // No profile was set in this test, so getMessages is expected to fail with code -1 instead
        // of reaching the server.
        Sumo.shared().getMessages(new Date(), noProfile);
        assertEquals("-1 Profile not set", noProfile.awaitError());

        SumoOptions charged = Sumo.shared().getOptions();
        // Clears the private static sumo field by reflection, after which Sumo.shared() is
        // expected to have no options, as on a first start.
        Field shared = Sumo.class.getDeclaredField("sumo");
        shared.setAccessible(true);
        shared.set(null, null);
        assertNull(Sumo.shared().getOptions());
        Reply noOptions = new Reply();
        Sumo.shared().setDevice(new SumoDevice(), noOptions);
        assertEquals("-1 Sumo options aren't set", noOptions.awaitError());

        // Options built from bare keys are used only to check that setOptions stores the options
        // and context it is given.
        SumoOptions options = new SumoOptions.Builder("k", "t", "h").build();
        Sumo.setOptions(options, context());
        assertEquals(options, Sumo.shared().getOptions());
        assertEquals(context(), Sumo.shared().getContext());

        // Options set on an instance that no charge made are enough for the service calls.
        Sumo.setOptions(charged, context());
        Reply update = new Reply();
        Sumo.shared().setDevice(Sumo.shared().getDevice(), update);
        assertEquals(deviceId, update.await());

        // With options set but a null context, optIn is expected to report -1 Device not set
        // instead of sending anything.
        Sumo.setOptions(options, null);
        Reply noDevice = new Reply();
        Sumo.shared().optIn(noDevice);
        assertEquals("-1 Device not set", noDevice.awaitError());
    }
}
