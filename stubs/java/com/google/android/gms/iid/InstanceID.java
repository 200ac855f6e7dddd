/*
 * Stand-in for Google Play Services' InstanceID (GCM), which no registry serves. It keeps one token
 * per app install and sender in the app's own storage until that storage is cleared (a rotation),
 * as the real service keeps its tokens until it rotates them.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    /** Where the tokens are kept; clearing it rotates them. */
    public static final String STORE = "com.google.android.gms.iid";

    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Blocks until the token is had, as the real call does; call it off the main thread.
     * @throws IOException for a missing sender ID, which no token can be issued for
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = authorizedEntity + "|" + scope;
        String token = store.getString(key, null);
        if (token == null) {
            token = authorizedEntity + ":" + UUID.randomUUID();
            store.edit().putString(key, token).commit();
        }
        return token;
    }
}
