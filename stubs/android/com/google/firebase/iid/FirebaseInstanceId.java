/*
 * Stand-in for Firebase's FirebaseInstanceId (no firebase-iid of this era is served). There is no
 * Firebase server here: the instance gets its token once, a random identifier that stays the
 * same for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
