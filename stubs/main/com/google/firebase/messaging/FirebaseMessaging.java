// Stand-in for Firebase messaging: no Google services here, so it makes a token for this install
// itself and completes the token task with it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import common.TaskRunnable;

import java.security.SecureRandom;

import tasks.CompletionSource;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The token of this install, made on first use. */
    public synchronized String a() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            token = sb.toString();
        }
        return token;
    }

    public Task<String> getToken() {
        CompletionSource source = new CompletionSource();
        new TaskRunnable(11, this, source).run();
        return (Task) source.task;
    }
}
