package com.miroro.platform.mobile.push.sumosdk;

import com.miroro.platform.mobile.push.sumosdk.model.SumoProfile;
import com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceUpdateHandler;
import com.miroro.platform.mobile.push.sumosdk.service.message.SumoMessagesResponseHandler;
import com.miroro.platform.mobile.push.sumosdk.service.profile.SumoProfileUpdateHandler;
import com.miroro.platform.mobile.push.sumosdk.service.profile.SumoTagsResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * An app's use of the SDK, under Robolectric as the Android host, against the server stand-in
 * (TestSupport starts and stops it): mvn -B test -Dtest=SumoExample. It prints each result as it
 * comes back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SumoExample extends TestSupport {
    private final Semaphore replied = new Semaphore(0);

    /** Prints each reply; the example waits for one before its next call. */
    private class Printer implements SumoDeviceUpdateHandler, SumoProfileUpdateHandler, SumoTagsResponseHandler,
            SumoMessagesResponseHandler {
        private final String call;

        Printer(String call) {
            this.call = call;
        }

        private void print(String result) {
            System.out.println(call + ": " + result);
            replied.release();
        }

        public void onSuccess(UUID id) {
            print(id.toString());
        }

        public void onSuccess(ArrayList tags) {
            print(tags.toString());
        }

        public void onError(int statusCode, String message) {
            print("error " + statusCode + " " + message);
        }
    }

    @Test
    public void run() throws Exception {
        installPlayServices();
        Sumo.charge(context(), new Printer("charge, device ID"));
        replied.acquire();
        Sumo.shared().setProfile(new SumoProfile(), new Printer("setProfile, profile ID"));
        replied.acquire();
        Sumo.shared().addTags(new ArrayList<String>(Arrays.asList("news", "sport")), new Printer("addTags, profile ID"));
        replied.acquire();
        Sumo.shared().getTags(new Printer("getTags"));
        replied.acquire();
        Sumo.shared().getMessages(new Printer("getMessages"));
        replied.acquire();
    }
}
