/*
 * Stores the SDK's options, device state and profile ID in the app-private SharedPreferences file
 * named by PREFS_SUMO. Each public-facing static method checks its context and preferences for
 * null, logs and returns a neutral value on failure, and otherwise hands the preferences to a
 * nested persister. checkForNewEnv compares the stored base URL and appKey with incoming options
 * and wipes the cached device and profile keys when either differs. It therefore has to run before
 * saveOptions overwrites those two keys. Option saves use apply, while device, profile and wipe
 * writes use commit.
 */
package com.miroro.platform.mobile.push.sumosdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.miroro.platform.mobile.push.sumosdk.model.SumoDevice;
import com.miroro.platform.mobile.push.sumosdk.utils.SumoLog;

import java.util.Date;
import java.util.UUID;

public class SumoPreferences {

    static final String PREFS_SUMO = "sumo";
    static final String PROPERTY_HASH = "hash";
    static final String PROPERTY_APP_KEY = "appKey";
    static final String PROPERTY_APP_TOKEN = "appToken";
    static final String PROPERTY_GCM_SENDERID = "gcmSenderId";
    static final String PROPERTY_DEVICE_ID = "SumoDeviceId";
    static final String PROPERTY_DEVICE_TYPE = "SumoDeviceType";
    static final String PROPERTY_BASE_URL = "baseSumoUrl";
    static final String PROPERTY_PROFILE_ID = "profileId";
    static final String PROPERTY_PUSH_ADDRESS = "SumoPushAddress";
    static final String PROPERTY_OPTED_IN =  "SumoOptedIn";
    static final String PROPERTY_FORCE_MQTT = "SumoForceMqtt";
    /**
     * Holds the wall-clock time in epoch milliseconds of the last persistDeviceToStorage call;
     * reads return 0 when it was never written or was wiped.
     */
    static final String PROPERTY_DEVICE_UPDATE_TS = "SumoDeviceUpdateTs";

    /**
     * Restores only the fields saveOptions writes. Secret, broker, log level and frequency come
     * back as Builder defaults, and so does the environment when no saved base URL matches one.
     */
    static SumoOptions getOptions(Context context) {
        SumoOptions.Builder builder = new SumoOptions.Builder();
        SharedPreferences prefs = getSumoPreferences(context);
        // getSumoPreferences returns null only for a null context, so this branch covers a null
        // context.
        if (prefs == null) {
            SumoLog.e("getSumoOptions() - SharedPreferences are null");
            return null;
        }

        // Keys that saveOptions removed because the value was null are read back as empty strings,
        // so a null appKey before saving becomes "" after a round trip.
        builder.hash(prefs.getString(PROPERTY_HASH, ""));
        builder.appToken(prefs.getString(PROPERTY_APP_TOKEN, ""));
        builder.appKey(prefs.getString(PROPERTY_APP_KEY, ""));
        builder.gcmSenderId(prefs.getString(PROPERTY_GCM_SENDERID, ""));
        // Every environment is tested against the stored string and the last one whose equalsName
        // accepts it wins. If none matches, for example on first run when the default "" is used,
        // the builder keeps its default environment.
        for (SumoEnvironments env : SumoEnvironments.values()) {
            if (env.equalsName(prefs.getString(PROPERTY_BASE_URL, ""))) {
                builder.environment(env);
            }
        }
        // A missing key reads as false, which matches saveOptions removing the key whenever
        // forceMqtt is false.
        builder.forceMqtt(prefs.getBoolean(PROPERTY_FORCE_MQTT, false));
        return builder.build();

    }

    static boolean saveOptions(SumoOptions options, Context context) {
        if (options == null) {
            SumoLog.e("Can't save Sumo options, options are null");
            return false;
        }
        if (context == null) {
            SumoLog.e("Can't save Sumo options, context is null");
            return false;
        }

        SharedPreferences prefs = getSumoPreferences(context);
        if(prefs == null) {
            SumoLog.e("Can't save Sumo options, shared preferences are null");
            return false;
        }

        SharedPreferences.Editor edit = prefs.edit();
        if(edit == null) {
            SumoLog.e("Can't save Sumo options, editor is null");
            return false;
        }

        // Each option field is either written or its key removed, so a stale value from earlier
        // options never survives a save with a null field.
        if(options.getGcmSenderId() != null) {
            edit.putString(PROPERTY_GCM_SENDERID, options.getGcmSenderId());
        } else {
            edit.remove(PROPERTY_GCM_SENDERID);
        }

        if(options.getAppKey() != null) {
            edit.putString(PROPERTY_APP_KEY, options.getAppKey());
        } else {
            edit.remove(PROPERTY_APP_KEY);
        }

        if(options.getAppToken() != null) {
            edit.putString(PROPERTY_APP_TOKEN, options.getAppToken());
        } else {
            edit.remove(PROPERTY_APP_TOKEN);
        }

        if(options.getHash() != null ) {
            edit.putString(PROPERTY_HASH, options.getHash());
        } else {
            edit.remove(PROPERTY_HASH);
        }

        if(options.getBaseUrl() != null) {
            edit.putString(PROPERTY_BASE_URL, options.getBaseUrl());
        } else {
            edit.remove(PROPERTY_BASE_URL);
        }

        // forceMqtt is special, no need to save it unless it is true
        if (options.forceMqtt()) {
            edit.putBoolean(PROPERTY_FORCE_MQTT, options.forceMqtt());
        } else {
            edit.remove(PROPERTY_FORCE_MQTT);
        }

        // apply queues the write and returns at once, so true means the edit was queued and not
        // that it has reached disk.
        edit.apply();

        return true;
    }

    static SumoDevice getDevice(Context context) {
        if(context == null) {
            SumoLog.e("context is null, can't retrieve device from storage");
            return null;
        }

        SharedPreferences prefs = getSumoPreferences(context);
        if(prefs == null) {
            SumoLog.e("Shared Preferences are null, can't retrieve device from storage");
            return null;
        }

        // The device persister does not check prefs itself, so the null checks above are what keep
        // it from being called with null.
        return SumoDevicePersister.getDeviceFromStorage(prefs);
    }

    /**
     * Returns 0 both for a null context and for a device that has never been persisted, so callers
     * cannot tell these apart from the value.
     */
    static long getDeviceLastUpdateTs(Context context) {
        if(context == null) {
            SumoLog.e("context is null, can't retrieve device update timestamp from storage");
            return 0;
        }

        SharedPreferences prefs = getSumoPreferences(context);
        if(prefs == null) {
            SumoLog.e("Shared Preferences are null, can't retrieve device update timestamp from storage");
            return 0;
        }

        return SumoDevicePersister.getLastDeviceUpdateTs(prefs);
    }

    static UUID getProfileId(Context context) {
        if(context == null) {
            SumoLog.e("context is null, can't retrieve profile ID from storage");
            return null;
        }

        SharedPreferences prefs = getSumoPreferences(context);
        if(prefs == null) {
            SumoLog.e("Shared Preferences are null, can't retrieve profile ID from storage");
            return null;
        }

        return SumoProfilePersister.getProfileIdFromStorage(prefs);
    }

    static void saveDevice(SumoDevice device, Context context) {
        if(context == null) {
            SumoLog.e("context is null, can't save device to storage");
            return;
        }

        if(device == null) {
            SumoLog.e("Device is null, can't save to storage");
            return;
        }

        SharedPreferences prefs = getSumoPreferences(context);
        if(prefs == null) {
            SumoLog.e("Preferences are null, can't save device to storage");
            return;
        }

        SumoDevicePersister.persistDeviceToStorage(prefs, device);
    }

    /**
     * Unlike the other accessors this one is public. The persister below repeats the null checks
     * and writes with commit.
     */
    public static void saveProfileId(UUID profileId, Context context) {
        if(context == null) {
            SumoLog.e("context is null, can't save device to storage");
            return;
        }

        if(profileId == null) {
            SumoLog.e("Device is null, can't save to storage");
            return;
        }

        SharedPreferences prefs = getSumoPreferences(context);
        if(prefs == null) {
            SumoLog.e("Preferences are null, can't save device to storage");
            return;
        }

        SumoProfilePersister.persistProfileIdToStorage(prefs, profileId);
    }

    /**
     * options must be non-null because its getters are called without a check. On a first run the
     * stored values default to "", so any non-empty base URL or appKey counts as a change and
     * triggers a wipe of the still-empty cache.
     */
    protected static void checkForNewEnv(SumoOptions options, Context context) {
        SharedPreferences prefs = getSumoPreferences(context);
        if(prefs != null) {
            String oldBaseUrl = prefs.getString(PROPERTY_BASE_URL, "");
            String oldAppKey = prefs.getString(PROPERTY_APP_KEY, "");
            // Comparing the appKey as well as the base URL means switching apps within the same
            // environment also clears the device ID and profile ID tied to the old key.
            if(!oldBaseUrl.equals(options.getBaseUrl()) || !oldAppKey.equals(options.getAppKey())) {
                SumoLog.i("New Sumo environment is different than old, removing cached data");
                deletePersistedData(prefs);
            }
        } else {
            SumoLog.e("Checking for new environment, but prefs is null");
        }
    }

    static void deletePersistedData(SharedPreferences prefs) {
        // Only cached device, profile, opt-in, push, forceMqtt and timestamp keys are removed;
        // hash, appKey, appToken, sender ID and base URL stay, since saveOptions rewrites them.
        String[] keysToDelete = new String[]{PROPERTY_DEVICE_ID, PROPERTY_OPTED_IN, PROPERTY_PUSH_ADDRESS,
                PROPERTY_DEVICE_TYPE, PROPERTY_PROFILE_ID, PROPERTY_FORCE_MQTT, PROPERTY_DEVICE_UPDATE_TS};
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
            for (String key : keysToDelete) {
                editor.remove(key);
            }

            // commit writes synchronously, so the wipe is complete before any later read or
            // saveOptions call in the same thread.
            editor.commit();
        } else {
            SumoLog.e("SharedPreferences editor is null, can't delete persisted data");
        }
    }

    static SharedPreferences getSumoPreferences(Context context) {
        SharedPreferences prefs = null;
        if(context != null) {
            // MODE_PRIVATE restricts the file to the calling app; repeated calls with the same
            // name return the same preferences instance.
            prefs = context.getSharedPreferences(PREFS_SUMO, Context.MODE_PRIVATE);
        }

        return prefs;
    }

    private static class SumoProfilePersister {

        static UUID getProfileIdFromStorage(SharedPreferences prefs) {
            if(prefs == null) {
                SumoLog.e("Preferences are null, can't retrieve profile ID");
                return null;
            }

            // A null default is used so that a profile ID that was never stored can be told apart
            // from a stored value.
            String s = prefs.getString(PROPERTY_PROFILE_ID, null);
            if(s == null) {
                SumoLog.e("Profile ID retrieve from storage is null");
                return null;
            }

            // UUID.fromString throws IllegalArgumentException for a malformed stored string, and
            // nothing here catches it.
            return UUID.fromString(s);
        }

        static void persistProfileIdToStorage(SharedPreferences prefs, UUID profileId) {
            if(prefs == null) {
                SumoLog.e("Preferences is null, can't persiste profile ID to storage");
                return;
            }
            SharedPreferences.Editor edit = prefs.edit();
            if(edit == null) {
                SumoLog.e("Editor is null, can't persist profile ID to storage");
                return;
            }

            if(profileId == null) {
                SumoLog.e("Profile ID is null, can't persist to storage");
                return;
            }

            // The UUID is stored in its canonical string form so that getProfileIdFromStorage can
            // parse it back with UUID.fromString.
            edit.putString(PROPERTY_PROFILE_ID, profileId.toString());
            edit.commit();
        }

    }

    private static class SumoDevicePersister {

        static SumoDevice getDeviceFromStorage(SharedPreferences prefs) {
            // Keys that are missing leave the matching SumoDevice fields unset on the fresh object
            // rather than setting them to null.
            SumoDevice device = new SumoDevice();

            String deviceId = prefs.getString(PROPERTY_DEVICE_ID, null);
            if(deviceId != null) {
                device.setDeviceId(deviceId);
            }

            // Opt-in defaults to true, so a device that was never persisted, or was wiped, is
            // reported as opted in.
            Boolean optedIn = prefs.getBoolean(PROPERTY_OPTED_IN, true);
            device.setOptedIn(optedIn);
            String pushAddress = prefs.getString(PROPERTY_PUSH_ADDRESS, null);
            if (pushAddress != null) {
                device.setPushAddress(pushAddress);
            }

            String deviceType = prefs.getString(PROPERTY_DEVICE_TYPE, null);
            if (deviceType != null) {
                device.setDeviceType(deviceType);
            }

            return device;
        }

        static long getLastDeviceUpdateTs(SharedPreferences prefs) {
            return prefs.getLong(PROPERTY_DEVICE_UPDATE_TS, 0);
        }

        static void persistDeviceToStorage(SharedPreferences prefs, SumoDevice device) {
            if(prefs == null) {
                SumoLog.e("SharedPreferences is null, can't persist device to storage");
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Only fields the device reports as set are written, so an unset field leaves the
                // previously stored value in place rather than clearing it.
                if(device.isDeviceIdSet()) {
                    editor.putString(PROPERTY_DEVICE_ID, device.getDeviceId().toString());
                }
                if (device.isOptedInSet()) {
                    editor.putBoolean(PROPERTY_OPTED_IN, device.isOptedIn());
                }
                if (device.isPushAddressSet()) {
                    editor.putString(PROPERTY_PUSH_ADDRESS, device.getPushAddress());
                }
                if (device.isDeviceTypeSet()) {
                    editor.putString(PROPERTY_DEVICE_TYPE, device.getDeviceType());
                }
                // The timestamp is refreshed on every persist, even when no device field was
                // written.
                editor.putLong(PROPERTY_DEVICE_UPDATE_TS, new Date().getTime());
                editor.commit();
            }
        }

    }
}
