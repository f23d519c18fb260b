// Stand-in for Firebase's instance id (named in the README): push tokens come from Google's
// servers, which can't be had here, so this installation's token is a random one, made once.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance()
    {
        return instance;
    }

    public synchronized String getToken()
    {
        if (token == null)
        {
            // Never null here, unlike Firebase's, which gives null before a token exists.
            token = UUID.randomUUID().toString();
        }

        return token;
    }
}
