/*
 * STAND-IN for Firebase instance ids (Cloud Messaging tokens), a cloud service that can't be had here.
 * The token task always fails with "no messaging server".
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // This task always fails here; real Firebase delivers the instance id.
        return Tasks.forException(new IOException("no messaging server"));
    }
}
