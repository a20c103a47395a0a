// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. The push service delivers a
// message by starting the service with an Intent whose extras carry it; as in the SDK,
// onStartCommand hands the Intent to handleIntent, which builds a RemoteMessage from the extras and
// passes it to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled on the calling thread, not the SDK's background thread.
        if (intent != null)
            handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
