// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Cloud Messaging instance ids):
// Firebase is not available to this build or on the test host. It gives no token (null, as the
// real one does before a token has been issued); the coupling reply then goes out without "dt".
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance = null;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return null;
    }
}
