/*
 * Registers the device's Firebase Cloud Messaging token with a server and forwards incoming data
 * messages to one app-wide receiver. setup stores the POST URL and the receiver in static fields
 * and posts the current token, and onTokenRefresh posts again whenever the instance ID service
 * reports a new token. The post goes through the application's Volley queue as a form-encoded
 * request carrying the token under the "fcm" key. The nested messaging service reads the same
 * static receiver and enabled flag, so data reaches the receiver only after setup has run.
 */
package polka.net;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import polka.utils.PLKApplication;

/**
 * Class used to manage Firebase Cloud Messaging
 *
 */

public class PLKFirebaseCloudMessaging extends FirebaseInstanceIdService
{
    /**
     * Target of the token post. While it is null, sendTokenToServer returns early, so a token
     * issued before setup is only sent once setup or a later refresh triggers a post.
     */
    private static String tokenURL;
    /**
     * Static so that the separately created messaging service can reach the receiver registered
     * through setup.
     */
    private static Receiver receiver;
    /**
     * Boxed flag read by the messaging service. A null passed to setNotificationsEnabled would
     * fail when it is unboxed in onMessageReceived.
     */
    private static Boolean notificationsEnabled = true;

    public interface Receiver
    {
        void notificationDataReceived(Map<String,String> dataPayload);
    }

    /**
     * Both fields are assigned before sending so that the post has a URL. Calling setup again
     * replaces both values and posts the token again.
     */
    public static void setup(String tokenURL, Receiver receiver)
    {
        PLKFirebaseCloudMessaging.tokenURL = tokenURL;
        PLKFirebaseCloudMessaging.receiver = receiver;
        sendTokenToServer();
    }

    public static void setNotificationsEnabled(Boolean theState)
    {
        notificationsEnabled = theState;
    }

    @Override
    public void onTokenRefresh()
    {
        sendTokenToServer();
    }

    /**
     * Sends nothing when no token has been issued yet or no URL is set. The next setup or
     * onTokenRefresh call tries again.
     */
    private static void sendTokenToServer()
    {
        Log.d("Polka :: FCM", "------> sendTokenToServer");

        // Declared final so that the anonymous request's getParams can capture it.
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Polka :: FCM", "Refreshed token received: " + (refreshedToken != null));

        if (refreshedToken == null)
            return;

        if (tokenURL == null)
            return;

        Log.d("REQUEST URL: ", tokenURL);

        StringRequest postRequest = new StringRequest(Request.Method.POST, tokenURL,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {
                    Log.d("NOTIFICATION RESPONSE: ", response);
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("REQUEST ERROR: ", error.toString());
                }
            } )
        {
            // Volley calls this when it builds the body, which becomes the form field fcm set to
            // the token.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                params.put("fcm", refreshedToken);
                // Only the key set is logged, so the token value itself does not appear in the
                // log.
                Log.d("REQUEST POST: ", params.keySet().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // The request is handed to the application's queue, tagged with the URL. Responses and
        // errors are only logged, and nothing in this code retries a failed post.
        PLKApplication.context().startVolleyRequest(postRequest, tokenURL);
    }

    /**
     * The Service handling messages from Firebase cloud messaging.
     *
     */
    public static class PLKFirebaseMessagingService extends FirebaseMessagingService
    {
        private static final String TAG = "Polka :: FCM-S";

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage)
        {
            System.out.println("----------- NOTIFICATION -----------");

            if (remoteMessage.getNotification() != null)
                Log.d(TAG, "Message Notification: " + remoteMessage.getData().get("body"));

            // Only data payloads reach the receiver, and only while notifications are enabled. A
            // notification-only message is just logged, and data is dropped while no receiver has
            // been set by setup.
            if (notificationsEnabled && remoteMessage.getData().size() > 0)
            {
                Log.d(TAG, "Message Data payload: " + remoteMessage.getData());
                if (receiver != null)
                    receiver.notificationDataReceived(remoteMessage.getData());
            }
         }
    }
}
