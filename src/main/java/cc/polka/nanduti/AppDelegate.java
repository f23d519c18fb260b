/*
 * Application subclass that starts app-wide services and holds state shared across screens.
 * onCreate registers itself as the shared instance, registers for push messages and sets the
 * analytics dispatch period. Each push payload is turned into a system notification that opens
 * Splash. A static cache of posts is filled by setJSONCacheArray and drawn from at random by
 * getRandomForPosts, which returns nothing until the cache has been set. initializeRadioStream
 * lazily creates one MediaPlayer for the radio stream and prepares it asynchronously.
 */
package cc.polka.nanduti;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polka.net.PLKFirebaseCloudMessaging;
import polka.utils.PLKApplication;
import polka.utils.PLKHash;
import polka.utils.PLKImage;
import polka.utils.PLKUtils;

public class AppDelegate extends PLKApplication {
    /*
        Radio
     */
    public MediaPlayer mediaPlayer                  = null;

    /**
     * Holds a parsed copy of the array given to setJSONCacheArray, in shuffled order; it is
     * reshuffled in place on every getRandomForPosts call.
     */
    private static JSONArray cachePostsForRelated = null;

    private static AppDelegate shared;
    /**
     * Returns null if called before onCreate has stored the instance.
     */
    public static synchronized AppDelegate shared() { return AppDelegate.shared; }

    @Override
    public void onCreate() {
        super.onCreate();
        AppDelegate.shared = this;

        this.setupNotifications();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // The argument is in seconds, so queued hits are sent about every 15 seconds.
        analytics.setLocalDispatchPeriod(15);
    }

    /*
     * Notifications
     * */
    public void setupNotifications() {
        // A fresh uuid is appended on each call, so every registration request URL differs.
        PLKFirebaseCloudMessaging.setup("http://www.radio-news.example/?acapi=1&action=registernotification&rand=" + PLKHash.uuid(), new PLKFirebaseCloudMessaging.Receiver() {
            @Override
            public void notificationDataReceived(Map<String, String> data) {
                // Get a reference to the default notification sound
                Uri default_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(PLKApplication.context())
                        .setAutoCancel(true)
                        .setSound(default_sound)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentText(data.get("message"));

                notification_builder.setContentTitle(getResources().getString(R.string.app_name));

                // The containsKey check comes first so a missing key never reaches isEmpty; the
                // image is downloaded synchronously here, and a failed download leaves the large
                // icon null.
                if(data.containsKey("image") && !data.get("image").isEmpty()) {
                    notification_builder.setLargeIcon(getBitmapfromUrl(data.get("image")));
                } else {
                    notification_builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                }

                Intent intent = new Intent(PLKApplication.context(), Splash.class);
                // Seconds since the epoch, reduced to fit an int; two messages in the same second
                // share an id, so the second replaces the first notification.
                int notification_id = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);

                // Splash gets a url extra only when the payload carries a non-empty one.
                if(data.containsKey("url") && !data.get("url").isEmpty()) {
                    intent.putExtra("url", data.get("url"));
                }

                // If Splash is already in the task, the activities above it are closed instead of
                // a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Using the notification id as request code keeps pending intents from different
                // seconds distinct, so one message's url extra does not overwrite another's;
                // ONE_SHOT lets the intent fire once.
                notification_builder.setContentIntent(PendingIntent.getActivity(PLKApplication.context(), notification_id, intent, PendingIntent.FLAG_ONE_SHOT));

                NotificationManager notification_manager = (NotificationManager) AppDelegate.this.getSystemService(Context.NOTIFICATION_SERVICE);
                notification_manager.notify(notification_id, notification_builder.build());
            }
        });
    }

    /**
     * Blocks while it downloads and decodes the image, then crops it to 150x150; any exception
     * yields null rather than propagating.
     */
    public static Bitmap getBitmapfromUrl(String image_url) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(image_url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);

            // Size it
            myBitmap = PLKImage.resizeAndCropBitmapImage(myBitmap, 150, 150);

            return myBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the picture's stream and connection, whether or not it arrived.
            if (connection != null)
                connection.disconnect();
        }
    }

    public static void setJSONCacheArray(JSONArray jsonCacheArray) {
        try {
            // Round-tripping through toString gives the cache its own parsed copy; on a
            // JSONException the previous cache is kept.
            cachePostsForRelated = PLKUtils.shuffleJsonArray(new JSONArray(jsonCacheArray.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to maxNews posts whose "id" differs from the given id, in random order, or an
     * empty array when no cache is set. Example: cached ids 1 to 5, id 3 and maxNews 2 give two of
     * 1, 2, 4 and 5. The limit is checked after adding, so a maxNews of 0 still returns one post
     * if any qualifies.
     */
    public static JSONArray getRandomForPosts(int id, int maxNews) {

        JSONArray newsRandom = new JSONArray();

        if (cachePostsForRelated == null) {
            return newsRandom;
        }

        try {
            cachePostsForRelated = PLKUtils.shuffleJsonArray(cachePostsForRelated);

            for(int i = 0; i < cachePostsForRelated.length(); i++) {
                JSONObject object = cachePostsForRelated.getJSONObject(i);

                // An entry without an int "id" throws; the catch then returns whatever was
                // collected so far.
                if (id != object.getInt("id")){
                    newsRandom.put(object);

                    if( newsRandom.length() >= maxNews) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newsRandom;
    }

    /*
     * Radio Stream
     * */
    public void initializeRadioStream() {
        // The null guard makes repeated calls reuse the same player.
        if (this.mediaPlayer == null) {
            Log.d("@@@@@@@@@@@@@", "@@@@@@@@ START PLAYER!!!!!!!!!!!!");
            this.mediaPlayer = new MediaPlayer();
            try {
                this.mediaPlayer.setDataSource("http://203.0.113.10:7048/");
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Returns at once; the stream is prepared in the background.
                this.mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
};
