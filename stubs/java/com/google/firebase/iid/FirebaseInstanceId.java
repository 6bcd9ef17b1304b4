package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (not served by a registry): no push service is reached, the
 * token is made once for the process.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null, unlike Firebase's.
     */
    public String getToken() {
        return token;
    }
}
