package com.miroro.platform.mobile.push.sumosdk;

/**
 * Enum type used to specify the region and environment to point the Sumo SDK to.
 * The end-point (url) and corresponding region/env (key) are set for each
 * value.
 */
public enum SumoEnvironments {
    dev("https://lab.pushservice.example", "dev"),
    qa("https://cert.pushservice.example", "qa"),
    prod("https://pushservice.example", "prod"),

    // Integration -------------------------------------
    devint("https://int-dev.pushhub.example", "devint"),
    qaint("https://int-qa.pushhub.example", "qaint"),
    prodint("https://int-prod.pushhub.example", "prodint");
    
    /**
     * url is the endpoint returned by toString; key is the short region and environment code.
     */
    private final String url;
    private final String key;

    private SumoEnvironments(String url, String key) {
        this.url = url;
        this.key = key;
    }

    public boolean equalsName(String otherName) {
        // Null never matches. The comparison is case-sensitive against the URL, not the key.
        return otherName != null && url.equals(otherName);
    }

    @Override
    public String toString() {
        return this.url;
    }
    
    public String getKey() {
    	return this.key;
    }
}
