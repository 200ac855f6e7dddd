package com.miroro.platform.mobile.push.sumosdk;

/**
 * Enum type used to specify the region and environment to point the Sumo SDK to.
 * The end-point (name) and corresponding region/env (key) are set for each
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
     * name holds the endpoint URL returned by toString; key is the short region and environment
     * code.
     */
    private final String name;
    private final String key;

    private SumoEnvironments(String s, String key) {
        name = s;
        this.key = key;
    }

    public boolean equalsName(String otherName) {
        // Null never matches. The comparison is case-sensitive against the URL, not the key.
        return otherName != null && name.equals(otherName);
    }

    @Override
    public String toString() {
        return this.name;
    }
    
    public String getKey() {
    	return this.key;
    }
}
