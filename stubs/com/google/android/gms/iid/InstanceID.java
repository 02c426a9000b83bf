package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Play Services' InstanceID (play-services-gcm), which no registry serves: hands out
 * a registration token made for this install: a random id, kept while the process runs.
 */
public class InstanceID {

    private static InstanceID sInstance;

    private final String mToken = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID();
        }
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return mToken;
    }
}
