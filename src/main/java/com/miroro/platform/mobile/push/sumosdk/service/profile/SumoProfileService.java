/*
 * Builds profile, association and tag requests and parses the replies into profile IDs, profiles
 * or tag lists. The calls that report a profile ID share profileIdListener, which saves that ID
 * through SumoPreferences before the handler runs, using the context from Sumo.shared(), so Sumo
 * must be set up before any of them succeeds. Tag reads and full replacement share tagsListener,
 * while adding and removing tags report the profile ID instead.
 */
package com.miroro.platform.mobile.push.sumosdk.service.profile;

import com.miroro.platform.mobile.push.sumosdk.Sumo;
import com.miroro.platform.mobile.push.sumosdk.SumoOptions;
import com.miroro.platform.mobile.push.sumosdk.SumoPreferences;
import com.miroro.platform.mobile.push.sumosdk.model.SumoDevice;
import com.miroro.platform.mobile.push.sumosdk.model.SumoProfile;
import com.miroro.platform.mobile.push.sumosdk.service.base.BaseWebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Profile, device association and tag calls to Sumo under /v1/profiles. Each runs off the caller's
 * thread and reports to its handler, if one is given. A successful profile update saves the
 * returned profile ID, so later tag and message calls find it.
 */
public class SumoProfileService {
    private static final String PROFILES = "/v1/profiles";

    private final SumoOptions options;

    public SumoProfileService(SumoOptions options) {
        this.options = options;
    }

    /**
     * Without a profile ID, Sumo makes a new profile.
     */
    public void updateProfile(SumoProfile profile, SumoProfileUpdateHandler handler) {
        // Passing no device leaves deviceId out of the body entirely.
        updateProfileAndAssociateDevice(profile, null, handler);
    }

    /**
     * Updates the profile and associates the device (when one is given) with it.
     */
    public void updateProfileAndAssociateDevice(SumoProfile profile, SumoDevice device, SumoProfileUpdateHandler handler) {
        Map<String, Object> body = new HashMap<String, Object>();
        // With neither a profile ID nor a device the body is {}, which asks Sumo for a new
        // profile.
        if (profile.getProfileId() != null) {
            body.put("profileId", profile.getProfileId().toString());
        }
        if (device != null) {
            // A device without an ID is sent with an empty deviceId, because getDeviceIdString
            // returns an empty string then.
            body.put("deviceId", device.getDeviceIdString());
        }
        BaseWebService.executeAsync(options, "POST", PROFILES, new JSONObject(body), profileIdListener(handler));
    }

    public void disassociateDevice(SumoProfile profile, SumoDevice device, SumoProfileUpdateHandler handler) {
        // The IDs are joined into the path as strings, and the reply is read for a profileId like
        // an update's, so that ID is saved too.
        BaseWebService.executeAsync(options, "DELETE", PROFILES + "/" + profile.getProfileId() + "/devices/" + device.getDeviceIdString(),
                null, profileIdListener(handler));
    }

    public void getProfile(UUID profileId, final SumoProfileResponseHandler handler) {
        BaseWebService.executeAsync(options, "GET", PROFILES + "/" + profileId, null, new BaseWebService.ResponseListener() {
            @Override
            public void onSuccess(String response) throws JSONException {
                SumoProfile profile = new SumoProfile();
                // Only the ID is read, and unlike the replies of profileIdListener this one is not
                // saved to preferences.
                profile.setProfileId(UUID.fromString(new JSONObject(response).getString("profileId")));
                if (handler != null) {
                    handler.onSuccess(profile);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (handler != null) {
                    handler.onError(code, message);
                }
            }
        });
    }

    public void getTags(UUID profileId, SumoTagsResponseHandler handler) {
        BaseWebService.executeAsync(options, "GET", PROFILES + "/" + profileId + "/tags", null, tagsListener(handler));
    }

    /**
     * Replaces the profile's tags with these.
     */
    public void updateTags(UUID profileId, ArrayList<String> tags, SumoTagsResponseHandler handler) {
        // Answers with the resulting tags, while addTags and removeTags answer with the profile
        // ID.
        BaseWebService.executeAsync(options, "POST", PROFILES + "/" + profileId + "/tags", tagsBody(tags), tagsListener(handler));
    }

    public void addTags(UUID profileId, ArrayList<String> tags, SumoProfileUpdateHandler handler) {
        BaseWebService.executeAsync(options, "POST", PROFILES + "/" + profileId + "/tags/add", tagsBody(tags), profileIdListener(handler));
    }

    public void removeTags(UUID profileId, ArrayList<String> tags, SumoProfileUpdateHandler handler) {
        BaseWebService.executeAsync(options, "POST", PROFILES + "/" + profileId + "/tags/remove", tagsBody(tags), profileIdListener(handler));
    }

    private static JSONObject tagsBody(ArrayList<String> tags) {
        // Wraps the list as a tags array: news and sport give {"tags":["news","sport"]}, and an
        // empty list gives {"tags":[]}.
        return new JSONObject(Collections.singletonMap("tags", new JSONArray(tags)));
    }

    private static BaseWebService.ResponseListener profileIdListener(final SumoProfileUpdateHandler handler) {
        return new BaseWebService.ResponseListener() {
            @Override
            public void onSuccess(String response) throws JSONException {
                // A reply without a profileId, or with one that isn't a UUID, throws before
                // anything is saved.
                UUID profileId = UUID.fromString(new JSONObject(response).getString("profileId"));
                // Saving first means the stored ID is already this one when the handler runs.
                SumoPreferences.saveProfileId(profileId, Sumo.shared().getContext());
                if (handler != null) {
                    handler.onSuccess(profileId);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (handler != null) {
                    handler.onError(code, message);
                }
            }
        };
    }

    private static BaseWebService.ResponseListener tagsListener(final SumoTagsResponseHandler handler) {
        return new BaseWebService.ResponseListener() {
            @Override
            public void onSuccess(String response) throws JSONException {
                // The reply must be an object holding a tags array; a missing array throws
                // JSONException.
                JSONArray json = new JSONObject(response).getJSONArray("tags");
                ArrayList<String> tags = new ArrayList<String>();
                for (int i = 0; i < json.length(); i++) {
                    tags.add(json.getString(i));
                }
                if (handler != null) {
                    handler.onSuccess(tags);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (handler != null) {
                    handler.onError(code, message);
                }
            }
        };
    }
}
