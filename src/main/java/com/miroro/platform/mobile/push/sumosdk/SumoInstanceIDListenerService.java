package com.miroro.platform.mobile.push.sumosdk;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.miroro.platform.mobile.push.sumosdk.model.SumoDevice;
import com.miroro.platform.mobile.push.sumosdk.model.SumoDeviceTypes;
import com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceUpdateHandler;
import com.miroro.platform.mobile.push.sumosdk.utils.SumoLog;

import java.io.IOException;
import java.util.UUID;

/**
 * This implementation of Google's InstanceIDListenerService is used to make
 * sure Sumo is updated when a token changes for any reason.
 */
public class SumoInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        refreshAllTokens();
    }

    /**
     * This method is used to refresh all tokens created (one at the moment)
     * and send them to Sumo when the Google Play Services Instance ID server
     * decides that tokens should be refreshed.
     */
    private void refreshAllTokens() {
        // assuming that the primary instance ID token is for GCM itself.
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // Uses options saved in preferences, so nothing is refreshed if options were never
            // saved.
            SumoOptions sumoOptions = SumoPreferences.getOptions(this);
            if (sumoOptions != null) {
                // An IOException here skips the device update entirely; it is only logged.
                String token = instanceID.getToken(sumoOptions.getGcmSenderId(), "GCM");
                // updating device with Sumo server
                SumoDevice sumoDevice = SumoPreferences.getDevice(this);
                if (sumoDevice != null) {
                    // The stored device ID is cleared before sending. The ID returned in onSuccess
                    // is only logged, not saved here.
                    sumoDevice.setDeviceId((String)null);
                    sumoDevice.setDeviceType(SumoDeviceTypes.android.toString());
                    sumoDevice.setPushAddress(token);
                    // Goes through the shared instance; if charge has not run in this process,
                    // setDevice reports that options aren't set, and that error is only logged.
                    Sumo.shared().setDevice(sumoDevice, new SumoDeviceUpdateHandler() {
                        public void onSuccess(UUID deviceId) {
                            // A null device ID is logged as "{}".
                            SumoLog.d("Token successfully updated for Device ID: " + (deviceId != null ? deviceId.toString() : "{}"));
                        }
                        public void onError(int statusCode, String responseMessage) {
                            SumoLog.e("Error updating token for Device {" + responseMessage + "}");
                        }}
                    );
                } else {
                    SumoLog.e("Device retrieved from storage is null, can't update token");
                }
            }
        } catch (IOException e) {
            SumoLog.e("Error refreshing tokens", e);
        }

    }
}
