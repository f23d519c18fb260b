// Stand-in for Firebase's messaging service (named in the README): a started intent's extras
// are a data message, delivered to onMessageReceived as the push servers would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service
{
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent == null ? null : intent.getExtras();

        if (extras != null)
        {
            for (String key : extras.keySet())
            {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }

        onMessageReceived(new RemoteMessage(data));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
