/*
 * Stand-in for Google Cloud Messaging: register gives this install a device token (random,
 * kept for the process); push delivery is not rebuilt: a push arrives as the
 * com.google.android.c2dm.intent.RECEIVE broadcast with its extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    static GoogleCloudMessaging instance;
    String token;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (token == null) token = "token-" + UUID.randomUUID();
        return token;
    }

    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return null;
        String type = intent.getStringExtra("message_type");
        return (type == null) ? MESSAGE_TYPE_MESSAGE : type;
    }
}
