package com.miroro.platform.mobile.push.sumosdk;

import android.content.Context;

import com.miroro.platform.mobile.push.sumosdk.model.SumoDevice;
import com.miroro.platform.mobile.push.sumosdk.model.SumoProfile;
import com.miroro.platform.mobile.push.sumosdk.service.base.SumoServiceException;
import com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceResponseHandler;
import com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceService;
import com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceUpdateHandler;
import com.miroro.platform.mobile.push.sumosdk.service.message.SumoMessageService;
import com.miroro.platform.mobile.push.sumosdk.service.message.SumoMessagesResponseHandler;
import com.miroro.platform.mobile.push.sumosdk.service.profile.SumoProfileResponseHandler;
import com.miroro.platform.mobile.push.sumosdk.service.profile.SumoProfileService;
import com.miroro.platform.mobile.push.sumosdk.service.profile.SumoProfileUpdateHandler;
import com.miroro.platform.mobile.push.sumosdk.service.profile.SumoTagsResponseHandler;
import com.miroro.platform.mobile.push.sumosdk.utils.SumoLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * This is the main entry point to use when interacting with Sumo.
 */
public class Sumo {

    private Context context;
    private SumoOptions options;
    private SumoDeviceService sumoDeviceService;
    private SumoProfileService sumoProfileService;
    private SumoMessageService sumoMessageService;
    /**
     * Single shared instance. Every charge call replaces it, so references to an earlier instance
     * keep its old options and services.
     */
    private static Sumo sumo;

    /**
     * Returns this instance of {@link Sumo}.  Please call
     * {@link Sumo#charge(Context)} or {@link Sumo#charge(Context, SumoOptions, SumoDeviceUpdateHandler)}
     * before using this method.
     * @return an instance of {@link Sumo}.
     */
    public static Sumo shared() {
        // Never returns null. An instance made here has no options or services, so every service
        // call on it only reports GENERAL_ERROR.
        if (sumo == null) {
            SumoLog.e("Sumo.shared() called before Sumo.charge() was called to create an instance");
            sumo = new Sumo();
        }
        return sumo;
    }

    /**
     * Initializes Sumo by using available properties set up in the
     * sumo.properties file.  The device is not registered by this call.
     * @param context the Android application context
     */
    public static void charge(Context context) {
        // The instance is replaced before options are read. If readProperties throws, the new
        // instance stays without options or services.
        sumo = new Sumo();
        sumo.context = context;
        try {
            sumo.options = SumoOptions.readProperties(context);

            // Let's set the log level
            SumoLog.logLevel = sumo.options.getLogLevel();
            
            // Must run after options are assigned, because each service is built from
            // sumo.options.
            createServices();
            
            // Our options are ready, let's save them but also check
            // if we have new options (new Sumo environment)
            SumoPreferences.checkForNewEnv(sumo.options, context);
            // This runs after checkForNewEnv, so the new-environment check happens before these
            // options are stored.
            SumoPreferences.saveOptions(sumo.options, context);
        } catch (SumoServiceException e) {
            SumoLog.e("Error from charge()", e);
        }

    }

    /**
     * Initializes Sumo by using available properties set up in the
     * sumo.properties file and registers the device with Sumo.
     * @param context the Android application context
     * @param deviceUpdateHandler The device update handler.  This is used to handle the results of registering the device.
     */
    public static void charge(Context context, SumoDeviceUpdateHandler deviceUpdateHandler) {
        // Same setup as charge(Context), but the device is then registered and failures go to the
        // handler.
        sumo = new Sumo();
        sumo.context = context;
        try {
            sumo.options = SumoOptions.readProperties(context);
            SumoLog.logLevel = sumo.options.getLogLevel();
            createServices();
            SumoPreferences.checkForNewEnv(sumo.options, context);
            SumoPreferences.saveOptions(sumo.options, context);
            // Reached only when the properties loaded, so a failed read never attempts
            // registration.
            SumoRegistration.register(context, sumo.options, deviceUpdateHandler);
        } catch (SumoServiceException e) {
            SumoLog.e("Error from charge()", e);
            if (deviceUpdateHandler != null) {
            	// Handler is optional; with null, the failure is only logged.
            	deviceUpdateHandler.onError(e.getStatusCode(), e.getMessage());
            }
        }
    }

    /**
     * This is used to initialize Sumo by using a provided instance of {@link SumoOptions}
     * and registers the device with Sumo.
     * @param context the Android application context
     * @param sumoOptions the Sumo configuration options used to initialize Sumo.
     * @param deviceUpdateHandler The device update handler.  This is used to handle the results of registering the device.
     */
    public static void charge(Context context, SumoOptions sumoOptions, SumoDeviceUpdateHandler deviceUpdateHandler) {
        // No exception handling here: sumoOptions must be non-null, since getLogLevel is called on
        // it directly after the instance was replaced.
        sumo = new Sumo();
        sumo.context = context;
        sumo.options = sumoOptions;
        SumoLog.logLevel = sumoOptions.getLogLevel();
        createServices();
        SumoPreferences.checkForNewEnv(sumoOptions, context);
        SumoPreferences.saveOptions(sumoOptions, context);
        SumoRegistration.register(context, sumoOptions, deviceUpdateHandler);
    }

    /**
     * Reads the static instance, so it only works after sumo is assigned and its options are set.
     */
    private static void createServices() {
        sumo.sumoDeviceService = new SumoDeviceService(sumo.options);
        sumo.sumoProfileService = new SumoProfileService(sumo.options);
        sumo.sumoMessageService = new SumoMessageService(sumo.options);
    }

    /**
     * Returns the SumoOptions being used by this instance of Sumo.
     * @return the options of this instance
     */
    public SumoOptions getOptions() {
        return options;
    }

    /**
     * Updates the provided {@link SumoDevice} with Sumo and will pass a corresponding {@link SumoDeviceUpdateHandler}
     * in order to process the results of the update.
     *
     * @param sumoDevice    The {@link SumoDevice} instance to send to Sumo to update its record.  The
     *                      pushAddress and deviceType fields should be set if they're available.
     * @param updateHandler The {@link SumoDeviceUpdateHandler} to be used as the handler for this
     *                      update.
     */
    public void setDevice(SumoDevice sumoDevice, SumoDeviceUpdateHandler updateHandler) {
        // Every public service call starts with this guard; a null handler means the failure is
        // only logged.
        if (!optionsAreSet()) {
            if (updateHandler != null) {
            	updateHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }
        sumoDeviceService.updateDevice(sumoDevice, updateHandler);
    }

    /**
     * Gets this {@link SumoDevice} instance from the storage
     * @return the stored device
     */
    public SumoDevice getDevice() {
        return SumoPreferences.getDevice(context);
    }

    /**
     * Saves this {@link SumoDevice} instance to storage
     * @param sumoDevice the device to save
     */
    public void saveDevice(SumoDevice sumoDevice) {
        SumoPreferences.saveDevice(sumoDevice, context);
    }

    /**
     * Saves the profile ID in SharedPreference for reference when not available via Sumo
     * @param uuid profile ID
     */
    public void saveProfileId(UUID uuid) {
        SumoPreferences.saveProfileId(uuid, context);
    }

    /**
     * Returns the {@link SumoDevice} from Sumo for this device and will pass a corresponding {@link SumoDeviceResponseHandler}
     * in order to process the device returned.
     *
     * @param sumoDeviceResponseHandler The {@link SumoDeviceResponseHandler} to be used as the handler for this
     *                                  call.
     */
    public void getDevice(SumoDeviceResponseHandler sumoDeviceResponseHandler) {
        if (!optionsAreSet()) {
            if (sumoDeviceResponseHandler != null) {
                sumoDeviceResponseHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }
        // Needs a stored device with a device ID; the ID is sent as its string form.
        sumoDeviceService.getDevice(getDevice().getDeviceId().toString(), sumoDeviceResponseHandler);
    }

    /**
     * Updates the provided {@link SumoProfile} with Sumo and will pass a corresponding {@link SumoProfileUpdateHandler}
     * in order to process the results of the update.
     *
     * @param sumoProfile   The {@link SumoProfile} instance to send to Sumo to update its record.
     * @param updateHandler The {@link SumoProfileUpdateHandler} to be used as the handler for this
     *                      update.
     */
    public void setProfile(SumoProfile sumoProfile, SumoProfileUpdateHandler updateHandler) {
        if (!optionsAreSet()) {
            if (updateHandler != null) {
            	updateHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }

        SumoDevice device = getDevice();
        // With an empty device ID, the profile is still updated but without association, and a
        // flag records that an association is still needed.
        if (device.getDeviceIdString().length() > 0) {
            sumoProfileService.updateProfileAndAssociateDevice(sumoProfile, device, updateHandler);
        } else {
            SumoLog.e("Can't associate device, device string is empty");
            synchronized (SumoRegistration.class) {
            	SumoRegistration.associationNeeded = true;
            }
            sumoProfileService.updateProfile(sumoProfile, updateHandler);
        }
    }

    /**
     * Retrieves all tags currently associated with this profile
     * @param sumoTagsResponseHandler the response handler
     */
    public void getTags(SumoTagsResponseHandler sumoTagsResponseHandler) {
        if (!optionsAreSet()) {
            if (sumoTagsResponseHandler != null) {
                sumoTagsResponseHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }

        // The profile ID comes from stored preferences, not from the server; null means none was
        // saved.
        UUID userId = getProfileId();

        if (userId != null) {
            sumoProfileService.getTags(userId, sumoTagsResponseHandler);
        } else {
            SumoLog.e("Profile not set");
            if (sumoTagsResponseHandler != null) {
                sumoTagsResponseHandler.onError(SumoErrors.GENERAL_ERROR, "Profile not set");
            }
        }
    }

    /**
     * Set tags for this profile
     * @param sumoTags the ArrayList of tags to set
     * @param responseHandler the response handler
     */
    public void setTags(ArrayList<String> sumoTags, SumoTagsResponseHandler responseHandler) {
        if (!optionsAreSet()) {
            if (responseHandler != null) {
                responseHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }

        UUID userId = getProfileId();

        if (userId != null) {
            sumoProfileService.updateTags(userId, sumoTags, responseHandler);
        } else {
            SumoLog.e("Profile not set");
            if (responseHandler != null) {
                responseHandler.onError(SumoErrors.GENERAL_ERROR, "Profile not set");
            }
        }
    }

    /**
     * Adds tags to this profile
     * @param sumoTags the ArrayList of tags to add
     * @param updateHandler the update handler
     */
    public void addTags(ArrayList<String> sumoTags, SumoProfileUpdateHandler updateHandler) {
        if (!optionsAreSet()) {
            if (updateHandler != null) {
            	updateHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }

        UUID userId = getProfileId();

        if (userId != null) {
            sumoProfileService.addTags(userId, sumoTags, updateHandler);
        } else {
            SumoLog.e("Profile not set");
            if (updateHandler != null) {
            	updateHandler.onError(SumoErrors.GENERAL_ERROR, "Profile not set");
            }
        }
    }

    /**
     * Remove specific tags from this profile
     * @param sumoTags the ArrayList of tags to remove
     * @param updateHandler the update handler
     */
    public void removeTags(ArrayList<String> sumoTags, SumoProfileUpdateHandler updateHandler) {
        if (!optionsAreSet()) {
            if (updateHandler != null) {
            	updateHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }

        UUID userId = getProfileId();

        if (userId != null) {
            sumoProfileService.removeTags(userId, sumoTags, updateHandler);
        } else {
            SumoLog.e("Profile not set");
            if (updateHandler != null) {
            	updateHandler.onError(SumoErrors.GENERAL_ERROR, "Profile not set");
            }
        }
    }

    /**
     * Opt-in a device into Sumo
     * @param updateHandler the update handler
     */
    public void optIn(SumoDeviceUpdateHandler updateHandler) {
        if (!optionsAreSet()) {
            if (updateHandler != null) {
            	updateHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }

        // The device is read from preferences again for the call itself.
        if (getDevice() != null) {
            sumoDeviceService.optIn(getDevice().getDeviceId(), updateHandler);
        } else {
            SumoLog.e("Device not set");
            if (updateHandler != null) {
            	updateHandler.onError(SumoErrors.GENERAL_ERROR, "Device not set");
            }
        }
    }

    /**
     * Opt-out a device from Sumo
     * @param updateHandler the update handler
     */
    public void optOut(SumoDeviceUpdateHandler updateHandler) {
        if (!optionsAreSet()) {
            if (updateHandler != null) {
            	updateHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }

        if (getDevice() != null) {
            sumoDeviceService.optOut(getDevice().getDeviceId(), updateHandler);
        } else {
            SumoLog.e("Device not set");
            if (updateHandler != null) {
            	updateHandler.onError(SumoErrors.GENERAL_ERROR, "Device not set");
            }
        }
    }

    /**
     * Get all messages from Sumo.
     *
     * @param responseHandler The {@link SumoMessagesResponseHandler} to be used as the handler for this
     *                        get.
     */
    public void getMessages(SumoMessagesResponseHandler responseHandler) {
        if (!optionsAreSet()) {
            if (responseHandler != null) {
                responseHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }

        UUID userId = getProfileId();
        // Logs "null" when no profile ID is stored; the branch below handles that case.
        SumoLog.d("Getting messages for profile ID: " + userId);

        if (userId != null) {
            sumoMessageService.getMessages(userId.toString(), responseHandler);
        } else {
            SumoLog.e("Profile not set");
            if (responseHandler != null) {
                responseHandler.onError(SumoErrors.GENERAL_ERROR, "Profile not set");
            }
        }
    }

    /**
     * Get message since a certain date from Sumo.
     *
     * @param sinceDate The beginning date to get messages from.
     * @param responseHandler The {@link SumoMessagesResponseHandler} to be used as the handler for this
     *                        get.
     */
    public void getMessages(Date sinceDate, SumoMessagesResponseHandler responseHandler) {
        if (!optionsAreSet()) {
            if (responseHandler != null) {
                responseHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }

        UUID userId = getProfileId();
        SumoLog.d("Getting messages for profile ID: " + userId);

        if (userId != null) {
            sumoMessageService.getMessages(userId.toString(), sinceDate, responseHandler);
        } else {
            SumoLog.e("Profile not set");
            if (responseHandler != null) {
                responseHandler.onError(SumoErrors.GENERAL_ERROR, "Profile not set");
            }
        }
    }

    /**
     * Gets the profile ID for this device.
     * @return The current UUID for this device, or null if one isn't set.
     */
    public UUID getProfileId() {
        return SumoPreferences.getProfileId(context);
    }

    /**
     * Get info on this profile from Sumo.
     *
     * @param responseHandler The {@link SumoProfileResponseHandler} to be used as the handler for this
     *                        get.
     */
    public void getProfile(SumoProfileResponseHandler responseHandler) {
        if (!optionsAreSet()) {
            if (responseHandler != null) {
                responseHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }

        UUID userId = getProfileId();

        if (userId != null) {
            sumoProfileService.getProfile(userId, responseHandler);
        } else {
            SumoLog.e("Profile not set");
            if (responseHandler != null) {
                responseHandler.onError(SumoErrors.GENERAL_ERROR, "Profile not set");
            }
        }
    }
    
    /**
     * Release this device from its profile in Sumo.
     *
     * @param updateHandler The {@link SumoProfileUpdateHandler} to be used as the handler for this
     *                      release.
     */
    public void releaseDevice(SumoProfileUpdateHandler updateHandler) {
        if (!optionsAreSet()) {
            if (updateHandler != null) {
            	updateHandler.onError(SumoErrors.GENERAL_ERROR, "Sumo options aren't set");
            }
            return;
        }

        // Only the profile ID is set on this profile, and it may be null if none is stored.
        SumoProfile sumoProfile = new SumoProfile();
        sumoProfile.setProfileId(this.getProfileId());
        SumoDevice device = this.getDevice();

        sumoProfileService.disassociateDevice(sumoProfile, device, updateHandler);
    }

    /**
     * Sets {@link SumoOptions} and the context on the shared Sumo instance.  Note that the caller is
     * responsible for making sure the options contain valid values.
     *
     * @param options the options to use
     * @param context the Android application context
     */
    public static void setOptions(SumoOptions options, Context context) {
        // Services are built again from these options, so an instance that no charge made has
        // them too.
        shared().options = options;
        shared().context = context;
        createServices();
    }

    /**
     * Checks only for null; the option values themselves are not validated.
     */
    private boolean optionsAreSet() {
        if (this.options == null) {
            SumoLog.e("Error, options aren't set.  Sumo can't work without options set");
            return false;
        } else {
            return true;
        }
    }

    public Context getContext() {
        return context;
    }
}
