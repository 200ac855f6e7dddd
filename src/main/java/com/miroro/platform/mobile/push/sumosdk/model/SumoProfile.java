package com.miroro.platform.mobile.push.sumosdk.model;

import java.util.UUID;

/**
 * A profile (a user) that devices are associated with. Without a profile ID, Sumo makes a new one.
 */
public class SumoProfile {
    private UUID profileId;

    public UUID getProfileId() {
        return profileId;
    }

    public void setProfileId(UUID profileId) {
        this.profileId = profileId;
    }
}
