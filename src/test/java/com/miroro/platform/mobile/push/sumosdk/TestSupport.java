/*
 * Shared base for the Robolectric tests. It starts a server process once per test class and stops
 * it afterwards, sends signed HTTP calls to it with the SDK's own request code, and turns the
 * SDK's asynchronous handlers into blocking waits. The sumo.stubs, sumo.serverLib and
 * sumo.properties system properties must be set for the server to start. Reply and its subclasses
 * count a latch down on the first success or error, so each instance serves one call, and await or
 * awaitError then checks which way that call ended.
 */
package com.miroro.platform.mobile.push.sumosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import com.miroro.platform.mobile.push.sumosdk.model.SumoDevice;
import com.miroro.platform.mobile.push.sumosdk.model.SumoProfile;
import com.miroro.platform.mobile.push.sumosdk.service.base.BaseWebRequest;
import com.miroro.platform.mobile.push.sumosdk.service.base.BaseWebService;
import com.miroro.platform.mobile.push.sumosdk.service.base.ResponseWrapper;
import com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceResponseHandler;
import com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceUpdateHandler;
import com.miroro.platform.mobile.push.sumosdk.service.message.SumoMessagesResponseHandler;
import com.miroro.platform.mobile.push.sumosdk.service.profile.SumoProfileResponseHandler;
import com.miroro.platform.mobile.push.sumosdk.service.profile.SumoProfileUpdateHandler;
import com.miroro.platform.mobile.push.sumosdk.service.profile.SumoTagsResponseHandler;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the tests: runs the server stand-in (stubs/server) as its own process for each test
 * class, calls it as the portal does, and waits for the SDK's handlers.
 */
public class TestSupport {
    /**
     * Server process shared by every test in a class; startServer sets it and stopServer ends it.
     */
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        String stubs = System.getProperty("sumo.stubs");
        // Runs the single-file server source with the current JVM's java launcher and passes it
        // the properties file and the p12 keystore path; stderr is merged into stdout so one
        // reader sees both.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("sumo.serverLib"), stubs + "/server/SumoServer.java",
                System.getProperty("sumo.properties"), stubs + "/server.p12").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        // Echoes the server's output until a line contains listening, so the tests start only once
        // the server reports it is ready; end of stream before that means the process exited.
        do {
            line = out.readLine();
            if (line == null) {
                throw new IllegalStateException("The server stand-in did not start");
            }
            System.out.println(line);
        } while (!line.contains("listening"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // waitFor after destroy keeps the next class from starting its server while this process
        // is still running.
        server.destroy();
        server.waitFor();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void installPlayServices() {
        // Registers com.google.android.gms with Robolectric's package manager, which is the
        // package the Play Services availability check looks up.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /** A signed call to the server with the current options, as the portal makes it. */
    public static JSONObject call(String method, String path, String body) throws Exception {
        SumoOptions options = Sumo.shared().getOptions();
        // Takes the base URL and keys from the SDK's current options, so the request is signed the
        // way the client signs; this needs a charge or setOptions first, or options is null.
        BaseWebRequest request = new BaseWebRequest.Builder().url(options.getBaseUrl() + path).method(method)
                .data(body != null ? body.getBytes() : null).sumoOptions(options).build();
        ResponseWrapper response = BaseWebService.execute(request);
        // Any status other than 200 fails the test, with the response body as the failure message.
        assertEquals(response.getResponse(), 200, response.getCode());
        return new JSONObject(response.getResponse());
    }

    /** Charges from the shipped sumo.properties with Play Services present; returns the device ID. */
    public static UUID chargeAndRegister() throws Exception {
        // Play Services must be present before charging; without them the charge ends in an error,
        // code 1001 in XamarinPeersTest, instead of a device ID.
        installPlayServices();
        Reply reply = new Reply();
        Sumo.charge(context(), reply);
        return reply.await();
    }

    /** Waits for any of the SDK's handlers; records warnings as they come. */
    public static class Reply implements SumoDeviceUpdateHandler, SumoDeviceResponseHandler, SumoProfileUpdateHandler,
            SumoProfileResponseHandler, SumoChargeHandler {
        /**
         * Counted down on the first success or error; a later callback still overwrites the fields
         * but wakes no one.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Warnings do not end the wait; they are only collected.
         */
        public final List<Integer> warnings = new ArrayList<Integer>();
        /**
         * Handlers write these fields on their own thread, and the test thread reads them once the
         * latch opens.
         */
        private volatile Object value;
        private volatile Integer code;
        private volatile String message;

        void finish(Object value) {
            this.value = value;
            done.countDown();
        }

        public void onSuccess(UUID id) {
            finish(id);
        }

        public void onSuccess(SumoDevice device) {
            finish(device);
        }

        public void onSuccess(SumoProfile profile) {
            finish(profile);
        }

        public void onError(int code, String message) {
            this.code = code;
            this.message = message;
            done.countDown();
        }

        public void onGooglePlayServicesWarning(int status) {
            warnings.add(status);
        }

        public void onWarning(int code, String message) {
            warnings.add(code);
        }

        @SuppressWarnings("unchecked")
        public <T> T await() throws InterruptedException {
            assertTrue("no reply", done.await(20, TimeUnit.SECONDS));
            assertNull("onError: " + message, code);
            return (T) value;
        }

        /** Waits for onError and returns "code message". */
        public String awaitError() throws InterruptedException {
            assertTrue("no reply", done.await(20, TimeUnit.SECONDS));
            assertNull("onSuccess: " + value, value);
            return code + " " + message;
        }
    }

    /**
     * Adds the tags callback; its list goes into the same value field that await returns.
     */
    public static class TagsReply extends Reply implements SumoTagsResponseHandler {
        public void onSuccess(ArrayList<String> tags) {
            finish(tags);
        }
    }

    public static class MessagesReply extends Reply implements SumoMessagesResponseHandler {
        public void onSuccess(ArrayList<JSONObject> messages) {
            finish(messages);
        }
    }
}
