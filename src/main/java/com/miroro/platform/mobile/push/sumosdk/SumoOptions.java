package com.miroro.platform.mobile.push.sumosdk;

import android.content.Context;

import com.miroro.platform.mobile.push.sumosdk.service.base.SumoServiceException;
import com.miroro.platform.mobile.push.sumosdk.utils.SumoLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Set;

/**
 * Sumo options are required to use the SumoSDK.<br>
 * <br>
 * Sumo options are used for the following purposes<br>
 * <br>
 * <ul>
 * <li>Sumo authentication</li>
 * <li>Logging</li>
 * <li>Push registration</li>
 * </ul>
 * 
 */
public class SumoOptions {

    /**
     * Serves as both the default and the upper bound of the registration frequency, in hours. The
     * Builder clamps any larger value down to it.
     */
    private static final int DEFAULT_DEVICE_REGISTRATION_FREQUENCY = 48;

    private final String appKey;
    private final String appToken;
    private final String gcmSenderId;
    private final String hash;
    private final String mqttBroker;
    private final SumoEnvironments env;
    private final SumoLogLevel logLevel;
    private final String secret;
    private boolean forceMqtt;
    private final int deviceRegistrationFrequency;

    private SumoOptions(Builder builder) {
        appKey = builder.appKey;
        appToken = builder.appToken;
        gcmSenderId = builder.gcmSenderId;
        hash = builder.hash;
        env = builder.env;
        mqttBroker = builder.mqttBroker;
        logLevel = builder.logLevel;
        secret = builder.secret;
        forceMqtt = builder.forceMqtt;
        deviceRegistrationFrequency = builder.deviceRegistrationFrequency;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppToken() {
        return appToken;
    }
    
    public String getGcmSenderId() {
        return gcmSenderId;
    }

    /**
     * Returns the environment's string form. SumoPreferences stores this under its base-URL key
     * and later maps it back to its environment with SumoEnvironments.equalsName.
     */
    public String getBaseUrl() {
        return env.toString();
    }

    public SumoEnvironments getEnv() {
        return env;
    }

    public String getHash() {
        return hash;
    }

    public SumoLogLevel getLogLevel() {
        return logLevel;
    }

    public String getMqttBroker() {
        return mqttBroker;
    }

    public String getAppSecret() {
        return secret;
    }

    public boolean forceMqtt() {
        return forceMqtt;
    }

    public int getDeviceRegistrationFrequency() {
        return deviceRegistrationFrequency;
    }

    /**
     * Loads options from the sumo.properties asset. A missing file, a missing required key, a
     * non-numeric frequency or an unknown environment is logged inside readOptions and comes back
     * as null, which is thrown here as a SumoServiceException.
     */
    public static SumoOptions readProperties(Context context) throws SumoServiceException {
        SumoPropertiesReader reader = new SumoPropertiesReader(context);
        try {
            SumoOptions options = reader.readOptions();
            if (options == null) {
                throw new Exception("Invalid " + reader.FILE);
            }
            return options;
        } catch (Exception e) {
            throw new SumoServiceException(-1, "Error creating SumoOptions");
        }
    }
    
    private static class SumoPropertiesReader {
        /**
         * Opened through the app's AssetManager, so the file must sit at the root of the assets
         * folder.
         */
        private final String FILE= "sumo.properties";
        private final String requiredProperties[] = { "appKey", "appToken", "hash" };
        private Properties properties;
        Context context;

        SumoPropertiesReader(Context context) {
            this.context = context;
        }

        /**
         * Returns null instead of throwing on any read or validation failure. The stream is closed
         * in every case.
         */
        SumoOptions readOptions() throws Exception {
            SumoOptions options = null;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(context.getAssets().open(FILE)));

                properties = new Properties();
                properties.load(reader);

                SumoOptions.Builder b = new SumoOptions.Builder();

                final Set<String> propertyNames = properties.stringPropertyNames();
                // Only presence is checked. A required key with an empty value passes and reaches
                // the Builder as an empty string.
                for (String propName : requiredProperties) {
                    if (propertyNames.contains(propName) == false) {
                        throw new Exception(propName + " not found in " + FILE + " and is required");
                    }
                }
                b.hash(properties.getProperty("hash"));
                b.appKey(properties.getProperty("appKey"));
                b.appToken(properties.getProperty("appToken"));
                // An absent secret reaches the Builder as null.
                b.appSecret(properties.getProperty("appSecret"));
                // Any value other than "true" in any letter case, including a typo, yields false.
                b.forceMqtt(properties.getProperty("forceMqtt", "false"));
                b.gcmSenderId(properties.getProperty("gcmSenderId", ""));
                // A non-numeric value throws NumberFormatException and makes the whole read return
                // null. The parsed number goes through the Builder clamp, so 72 becomes 48 and -5
                // becomes 0.
                b.deviceRegistrationFrequency(Integer.parseInt(properties.getProperty("deviceRegistrationFrequency", Integer.toString(DEFAULT_DEVICE_REGISTRATION_FREQUENCY))));

                // When absent, the broker stays at the Builder default, an empty string.
                if (propertyNames.contains("mqttBroker")) {
                    b.mqttBroker(properties.getProperty("mqttBroker"));
                }
                // Matching is exact and case-sensitive, so "Prod" is rejected. With no key the
                // environment is prod, unlike the Builder, whose default is dev.
                if (propertyNames.contains("environment")) {
                    String env = properties.getProperty("environment");
                    switch (env) {
                        case "dev":
                            b.environment(SumoEnvironments.dev);
                            break;
                        case "qa":
                            b.environment(SumoEnvironments.qa);
                            break;
                        case "prod":
                            b.environment(SumoEnvironments.prod);
                            break;
                        case "devint":
                            b.environment(SumoEnvironments.devint);
                            break;
                        case "qaint":
                            b.environment(SumoEnvironments.qaint);
                            break;
                        case "prodint":
                            b.environment(SumoEnvironments.prodint);
                            break;
                        default:
                            throw new Exception("Invalid environment value {" + env + "}");
                    }
                } else {
                    b.environment(SumoEnvironments.prod);
                }
                // An unknown log level only logs and falls back to error. It never fails the read.
                if (propertyNames.contains("logLevel")) {
                    String logLevel = properties.getProperty("logLevel");
                    switch (logLevel) {
                        case "debug":
                            b.logLevel(SumoLogLevel.debug);
                            break;
                        case "info":
                            b.logLevel(SumoLogLevel.info);
                            break;
                        case "error":
                            b.logLevel(SumoLogLevel.error);
                            break;
                        default:
                            SumoLog.e("Invalid logLevel {" + logLevel + "} - defaulting to error");
                            b.logLevel(SumoLogLevel.error);
                            break;
                    }
                } else {
                    b.logLevel = SumoLogLevel.error;
                }

                options = b.build();
            } catch (IOException e) {
                SumoLog.e("Error reading Sumo properties: ", e);
            } catch (Exception e) {
                SumoLog.e("Error reading Sumo properties: ", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        SumoLog.e("Error closing Sumo properties: ", e);
                    }
                }
            }
            return options;
        }
    }

    /**
     * Builder for {@link SumoOptions}.
     * 
     */
    public static class Builder {
        private String appKey;
        private String appToken;
        private String gcmSenderId;
        private String hash;
        /**
         * These defaults apply when a setter is not called: dev environment, empty broker, error
         * logging, no forced MQTT and a 48-hour frequency. Key, token, hash, sender ID and secret
         * stay null, and build() does not check them.
         */
        private SumoEnvironments env = SumoEnvironments.dev;
        private String mqttBroker = "";
        private SumoLogLevel logLevel = SumoLogLevel.error;
        private String secret;
        private boolean forceMqtt = false;
        private int deviceRegistrationFrequency = DEFAULT_DEVICE_REGISTRATION_FREQUENCY;

        /**
         * Default constructor for this builder.
         */
        public Builder() {
        }

        /**
         * Constructor for this builder with most used values.
         * 
         * @param appKey The Sumo appKey
         * @param appToken The Sumo appToken
         * @param hash The Sumo hash
         */
        public Builder(String appKey, String appToken, String hash) {
            this.appKey = appKey;
            this.appToken = appToken;
            this.hash = hash;
        }

        /**
         * Sumo portal appKey
         * 
         * @param key The appKey for your app
         * @return This object
         */
        public Builder appKey(String key) {
            this.appKey = key;
            return this;
        }

        /**
         * Whether to force MQTT
         * @param forceMqtt Force/not
         * @return This object
         */
        public Builder forceMqtt(boolean forceMqtt) {
            this.forceMqtt = forceMqtt;
            return this;
        }

        /**
         * Parsed with Boolean semantics. Only "true", ignoring case, gives true; null or any other
         * text gives false.
         */
        public Builder forceMqtt(String forceMqtt) {
            this.forceMqtt = Boolean.parseBoolean(forceMqtt);
            return this;
        }
        /**
         * Sumo portal appToken
         * 
         * @param token The appToken for your app
         * @return This object
         */
        public Builder appToken(String token) {
            this.appToken = token;
            return this;
        }

        /**
         * The ID for the GCM push address
         * 
         * @param senderId The ID for the GCM push address
         * @return This object
         */
        public Builder gcmSenderId(String senderId) {
            this.gcmSenderId = senderId;
            return this;
        }

        /**
         * Sumo portal hash
         * 
         * @param hash Your portal hash
         * @return This object
         */
        public Builder hash(String hash) {
            this.hash = hash;
            return this;
        }

        /**
         * Set the environment
         * 
         * @param env One of the {@link SumoEnvironments}
         * @return This object
         */
        public Builder environment(SumoEnvironments env) {
            this.env = env;
            return this;
        }

        public Builder mqttBroker(String broker) {
            this.mqttBroker = broker;
            return this;
        }

        /**
         * The log level to log - error by default
         * @param level The log level to log
         * @return This object
         */
        public Builder logLevel(SumoLogLevel level) {
            this.logLevel = level;
            return this;
        }

        /**
         * Application secret
         * @param secret The application secret
         * @return This object
         */
        public Builder appSecret(String secret) {
            this.secret = secret;
            return this;
        }

        /**
         * Device registation frequency in hours (0 is every time; 48 is every 48; default is every 48)
         * @param hours The registation frequency, clamped to 0..48.
         * @see #DEFAULT_DEVICE_REGISTRATION_FREQUENCY
         * @return This object
         */
        public Builder deviceRegistrationFrequency(int hours) {
            // Out-of-range values are corrected and logged at info level, never rejected. A value
            // of 0 means register every time.
            if (hours < 0) {
                SumoLog.i("Invalid registration frequency {" + hours + "}.  Setting to 0.");
                hours = 0;
            }

            if (hours > DEFAULT_DEVICE_REGISTRATION_FREQUENCY) {
                SumoLog.i("Invalid registration frequency {" + hours + "}.  Max is 48.  Setting to 48.");
                hours = DEFAULT_DEVICE_REGISTRATION_FREQUENCY;
            }

            this.deviceRegistrationFrequency = hours;
            return this;
        }
        public SumoOptions build() {
            return new SumoOptions(this);
        }

    }
}
