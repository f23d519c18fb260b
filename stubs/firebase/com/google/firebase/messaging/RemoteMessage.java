// Stand-in for Firebase's push message (named in the README): the data payload of a message.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage
{
    public static class Notification
    {
    }

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data)
    {
        this.data = data;
    }

    public Map<String, String> getData()
    {
        return data;
    }

    /**
     * Null: the stand-in delivers data messages only.
     */
    public Notification getNotification()
    {
        return null;
    }
}
