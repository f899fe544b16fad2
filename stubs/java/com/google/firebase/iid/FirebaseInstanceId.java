package com.google.firebase.iid;

/**
 * Stand-in for Firebase Instance ID. There is no Firebase Cloud Messaging here, so the device
 * gets no push token: {@link #getToken()} answers null, as the real one does before a token has
 * been issued.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
