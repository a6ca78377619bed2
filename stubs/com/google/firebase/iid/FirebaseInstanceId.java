// Stand-in for Firebase's instance id, which needs Google Play services on a device: the token is
// a random UUID made once and then kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null, unlike Firebase, which gives null until a token exists.
     */
    public String getToken() {
        return token;
    }
}
