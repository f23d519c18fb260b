/*
 * Application subclass that stores itself in a static field when created, so context() can return
 * it. It also owns one Volley queue, which is created the first time a request is started.
 */
package polka.utils;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Base Application: reachable from anywhere through context(), with one Volley queue for the app.
 */
public class PLKApplication extends Application
{
    private static PLKApplication context;

    private RequestQueue requestQueue;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Until this runs, context() returns null.
        context = this;
    }

    public static PLKApplication context()
    {
        return context;
    }

    public void startVolleyRequest(Request request, String tag)
    {
        // The queue is built lazily, so an app that sends no request never starts Volley's
        // threads.
        if (requestQueue == null)
        {
            requestQueue = Volley.newRequestQueue(this);
        }

        // The tag goes on the request before it is queued, so every queued request carries the
        // caller's label.
        request.setTag(tag);
        requestQueue.add(request);
    }
}
