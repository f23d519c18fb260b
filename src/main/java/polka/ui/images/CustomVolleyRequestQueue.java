/*
 * Lazily creates one instance that owns a Volley request queue and an ImageLoader. The ImageLoader
 * checks a small in-memory bitmap cache keyed by URL before it fetches. Callers reach it through
 * getInstance(), and the context matters only on the first call.
 */
package polka.ui.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One shared ImageLoader, with an in-memory bitmap cache, for the app's NetworkImageViews.
 */
public class CustomVolleyRequestQueue
{
    private static CustomVolleyRequestQueue instance;

    private final ImageLoader imageLoader;

    private CustomVolleyRequestQueue(Context context)
    {
        // The application context is used so the long-lived singleton does not keep the calling
        // activity alive.
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache()
        {
            // sizeOf is not overridden, so the limit counts entries: at most 20 bitmaps, and the
            // least recently used is evicted first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url)
            {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap)
            {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized, so two threads asking at the same time still get the same single instance.
     */
    public static synchronized CustomVolleyRequestQueue getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new CustomVolleyRequestQueue(context);
        }

        return instance;
    }

    public ImageLoader getImageLoader()
    {
        return imageLoader;
    }
}
