// Stands in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Messaging, not
// served as a jar): the Service the push client hands messages and new tokens to. No push server
// reaches this machine, so whoever plays it calls onMessageReceived / onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
