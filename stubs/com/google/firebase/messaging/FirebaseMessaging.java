/*
 * STAND-IN for Firebase Cloud Messaging, a cloud push service that can't be had here.
 * Every task it returns fails with "no messaging server".
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // This task always fails here; real Firebase subscribes to the topic.
        return Tasks.forException(new IOException("no messaging server"));
    }
}
