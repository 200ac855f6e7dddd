/*
 * Checks that the valrofen handler classes and the two manifest receivers hand what they get to
 * their native n_ methods. Here Robolectric shadows replace those methods and push each argument
 * onto one shared queue, and the tests take items in arrival order through next, which waits up to
 * 20 seconds. It also checks, through the mono.android Runtime and TypeManager records, that
 * building a charge handler registers its class and one peer with the expected managed type name.
 */
package com.miroro.platform.mobile.push.sumosdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miroro.platform.mobile.push.sumosdk.model.SumoDevice;
import com.miroro.platform.mobile.push.sumosdk.model.SumoProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mono.android.Runtime;
import mono.android.TypeManager;

/** The managed peers' side of each native callback is a shadow that queues what arrives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XamarinPeersTest.ChargePeer.class, XamarinPeersTest.DevicePeer.class, XamarinPeersTest.ProfilePeer.class,
        XamarinPeersTest.MessagesPeer.class, XamarinPeersTest.GcmPeer.class, XamarinPeersTest.MqttPeer.class})
public class XamarinPeersTest extends TestSupport {
    // Static and shared by all shadows and tests, so an item one test leaves behind would be read
    // by the next.
    static final BlockingQueue<Object> arrived = new LinkedBlockingQueue<Object>();

    @Implements(valrofen.SumoChargeHandler.class)
    public static class ChargePeer {
        @Implementation
        protected void n_onSuccess(UUID deviceId) {
            arrived.add(deviceId);
        }

        @Implementation
        protected void n_onError(int code, String message) {
            arrived.add(code);
        }
    }

    @Implements(valrofen.SumoDeviceResponseHandler.class)
    public static class DevicePeer {
        @Implementation
        protected void n_onSuccess(SumoDevice device) {
            arrived.add(device);
        }
    }

    @Implements(valrofen.SumoProfileResponseHandler.class)
    public static class ProfilePeer {
        @Implementation
        protected void n_onSuccess(SumoProfile profile) {
            arrived.add(profile);
        }
    }

    @Implements(valrofen.SumoMessagesResponseHandler.class)
    public static class MessagesPeer {
        @Implementation
        protected void n_onSuccess(ArrayList<?> messages) {
            arrived.add(messages);
        }
    }

    @Implements(com.zennezo.apps.spark.GcmReceiver.class)
    public static class GcmPeer extends ShadowBroadcastReceiver {
        @Implementation
        protected void n_onReceive(Context context, Intent intent) {
            arrived.add(intent);
        }
    }

    @Implements(com.zennezo.apps.spark.MQTTReceiver.class)
    public static class MqttPeer extends ShadowBroadcastReceiver {
        @Implementation
        protected void n_onReceive(Context context, Intent intent) {
            arrived.add(intent);
        }
    }

    private static Object next() throws InterruptedException {
        // poll returns null on timeout, which becomes a failure instead of being handed back.
        Object value = arrived.poll(20, TimeUnit.SECONDS);
        if (value == null) {
            throw new AssertionError("nothing arrived");
        }
        return value;
    }

    @Test
    public void chargeHandlerRelaysTheRegistrationToItsPeer() throws Exception {
        String managedType = "Spark.Droid.SumoHandlers.SumoChargeHandler, KayProtect.Droid";
        valrofen.SumoChargeHandler handler = new valrofen.SumoChargeHandler();
        assertEquals(managedType, Runtime.registrations.get(valrofen.SumoChargeHandler.class));
        List<TypeManager.Peer> peers = new ArrayList<TypeManager.Peer>();
        // Collects the TypeManager peers whose instance is this handler; exactly one is expected.
        for (TypeManager.Peer peer : TypeManager.peers) {
            if (peer.instance == handler) {
                peers.add(peer);
            }
        }
        assertEquals(1, peers.size());
        assertEquals(managedType, peers.get(0).managedType);

        // The first charge runs before Play Services is installed, so the peer gets error code
        // 1001; after installing, the same handler gets the device ID.
        Sumo.charge(context(), handler);
        assertEquals(1001, next());
        installPlayServices();
        Sumo.charge(context(), handler);
        Object deviceId = next();
        assertEquals(Sumo.shared().getDevice().getDeviceId(), deviceId);
    }

    @Test
    public void responseHandlersRelayTheServersResults() throws Exception {
        UUID deviceId = chargeAndRegister();
        Sumo.shared().getDevice(new valrofen.SumoDeviceResponseHandler());
        assertEquals(deviceId, ((SumoDevice) next()).getDeviceId());

        // Profile setup uses a plain Reply, since only the reads that follow go through the peers.
        Reply profile = new Reply();
        Sumo.shared().setProfile(new SumoProfile(), profile);
        UUID profileId = profile.await();
        Sumo.shared().getProfile(new valrofen.SumoProfileResponseHandler());
        assertEquals(profileId, ((SumoProfile) next()).getProfileId());

        call("POST", "/v1/profiles/" + profileId + "/messages", "{\"alert\":\"hello\"}");
        Sumo.shared().getMessages(new valrofen.SumoMessagesResponseHandler());
        assertEquals(1, ((ArrayList<?>) next()).size());
    }

    @Test
    public void manifestReceiversRelayPushesToTheirPeers() throws Exception {
        for (String action : new String[] {"com.google.android.c2dm.intent.RECEIVE",
                "com.miroro.platform.mobile.push.sumosdk.intent.MQTT_RECEIVE"}) {
            // setPackage makes the broadcast explicit to this app so it reaches this app's
            // receivers.
            Intent push = new Intent(action).setPackage(context().getPackageName()).putExtra("alert", "hello");
            context().sendBroadcast(push);
            // Idling the main looper runs the pending broadcast delivery before next is polled.
            shadowOf(Looper.getMainLooper()).idle();
            Intent received = (Intent) next();
            assertEquals(action, received.getAction());
            assertEquals("hello", received.getStringExtra("alert"));
        }
    }
}
