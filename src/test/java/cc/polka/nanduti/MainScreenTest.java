/*
 * Robolectric tests on the host: launch, push-token registration, the drawer, the error screen
 * with retry, the main buttons, and push notifications. Tests share static state through
 * StubServer availability, the stored "name" preference and the notifications switch. Tests that
 * change any of these restore them in finally blocks. push() drives the messaging service directly
 * and returns every notification posted so far.
 */
package cc.polka.nanduti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.nanduti.EnVivo.EnVivo;
import cc.polka.nanduti.Login.Login;
import cc.polka.nanduti.QuintoPoder.QuintoPoder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import polka.database.PLKSharedPreferences;
import polka.net.PLKFirebaseCloudMessaging;
import stubserver.Host;
import stubserver.StubServer;

/** Launch, the main screen, its buttons and push messages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Host {

    private static String title(MainActivity main) {
        // Reads the cover title in the fragment view of the section now shown.
        return ((TextView) section(main).getView().findViewById(R.id.title_portada)).getText().toString();
    }

    @Test
    public void launchOpensMainAndRegistersTheToken() throws Exception {
        MainActivity main = launch();
        final String token = FirebaseInstanceId.getInstance().getToken();
        // The device token from Firebase must reach the stub server's token list after launch.
        idleUntil(() -> StubServer.tokens().contains(token));
        assertEquals("nacionales", ((NewsList) section(main)).slug);

        // Stands in for the tap on a notification: Splash started with a "url" extra.
        Intent tap = new Intent(main, Splash.class).putExtra("url", "http://www.radio-news.example/nota");
        Activity splash = Robolectric.buildActivity(Splash.class, tap).setup().get();
        // The last started comes first.
        assertEquals("http://www.radio-news.example/nota", shadowOf(splash).getNextStartedActivity().getDataString());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Splash finishes itself after starting both activities.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void drawerOpensSectionsAndProgrammesAreStored() throws Exception {
        final MainActivity main = launch();
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        // The drawer holds three entries, and entry 1 is labelled "Deportes".
        assertEquals(3, menu.getCount());
        assertEquals("Deportes", ((TextView) menu.getChildAt(1).findViewById(R.id.text)).getText().toString());
        // The first title is kept so the wait below can tell when the new section's cover has
        // replaced it.
        String first = title(main);

        menu.performItemClick(menu.getChildAt(1), 1, 1);
        idleUntil(() -> section(main) != null && section(main).getView() != null && !title(main).isEmpty() && !title(main).equals(first));
        assertEquals("deportes", ((NewsList) section(main)).slug);
        // getValue returns null for a key never set, so this also requires that the programmes
        // were stored.
        assertTrue(PLKSharedPreferences.getValue(main, "progJsonArray").contains("conductores"));

    }

    @Test
    public void failedRequestOpensErrorAndRetryReopensMain() throws Exception {
        // Set before MainActivity is built, so its first request fails. The finally block makes
        // the server available again even if an assertion fails.
        StubServer.setAvailable(false);
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idleUntil(main::isFinishing);
            ErrorActivity error = next(main);
            // The server is available again before the retry tap.
            StubServer.setAvailable(true);
            error.findViewById(R.id.btn_retry).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
            assertTrue(error.isFinishing());
        } finally {
            StubServer.setAvailable(true);
        }
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.tv_btn).performClick();
        // The TV button starts a generic ACTION_VIEW intent rather than an app screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.envivo).performClick();
        assertEquals(EnVivo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.programacion).performClick();
        assertEquals(Programacion.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.quinto).performClick();
        // With no "name" stored, Quinto Poder goes through Login first.
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Once a name is stored, the same button opens QuintoPoder directly, as Login does after
        // saving one.
        PLKSharedPreferences.setValue(main, "name", "Ana");
        main.findViewById(R.id.quinto).performClick();
        assertEquals(QuintoPoder.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Extras are given as key/value pairs in turn, e.g. push("message", "Hola") puts message=Hola,
     * so the count must be even.
     */
    private static List<Notification> push(String... extras) {
        Intent message = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        // Creates the service with the message intent and runs one start command (flags 0, start
        // id 1).
        Robolectric.buildService(PLKFirebaseCloudMessaging.PLKFirebaseMessagingService.class, message).create().startCommand(0, 1);
        Context app = RuntimeEnvironment.getApplication();
        // Returns every notification posted in the app so far, not just the one from this call.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushPostsANotificationThatOpensSplash() {
        // The message becomes the text, the app name becomes the title, and the "url" extra goes
        // into the tap intent.
        Notification n = push("message", "Hola", "image", "http://news-gateway.example/img/blue.png", "url", "http://www.radio-news.example/n").get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hola", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification opens Splash, which then opens MainActivity and the link.
        assertEquals(Splash.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://www.radio-news.example/n", tap.getStringExtra("url"));
    }

    @Test
    public void pushWithoutPictureGetsTheLauncherIconAndDisabledPushesPostNothing() {
        Notification n = push("message", "Sin foto").get(0);
        assertNotNull(n.getLargeIcon());
        // With no "url" sent, the tap intent carries none, so Splash opens only MainActivity.
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));

        // Turns notifications off for this block. finally turns them back on so later tests still
        // get notifications.
        PLKFirebaseCloudMessaging.setNotificationsEnabled(false);
        try {
            // Shown is still the first message alone (a second one would replace it or join it).
            List<Notification> shown = push("message", "Otro");
            assertEquals(1, shown.size());
            assertEquals("Sin foto", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            PLKFirebaseCloudMessaging.setNotificationsEnabled(true);
        }
    }
}
