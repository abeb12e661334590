/* Stand-in for Firebase Cloud Messaging (not served here): only the members the app calls.
 * There is no push service here: a token request fails, the switches are kept and do nothing. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(null, new java.io.IOException("Firebase Messaging not available"));
    }

    public void setAutoInitEnabled(boolean enable) {
    }

    public void setDeliveryMetricsExportToBigQuery(boolean enable) {
    }

    public void deleteToken() {
    }
}
