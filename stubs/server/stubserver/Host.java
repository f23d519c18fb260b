// The phone's part (named in the README), shared by the start and the tests: the stand-in servers
// up before the Application is made, media info for every source that Robolectric's MediaPlayer
// plays, the launcher's start of the app, and the main looper run until an answer has arrived.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import cc.polka.nanduti.MainActivity;
import cc.polka.nanduti.R;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class Host {

    @BeforeClass
    public static void startServers() {
        StubServer.start();
    }

    @Before
    public void mediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
    }

    /** Runs the main looper, its clock following real time, until done answers true. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    /** The activity that the given one started last, created and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app from its launcher, and waits for the menu and the first section's posts. */
    public static MainActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> splash = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        final MainActivity main = next(Robolectric.buildActivity(splash, launcher).setup().get());
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListFragment section = section(main);
                return ((ListView) main.findViewById(R.id.menu_list)).getCount() > 0 && section != null
                        && section.getListAdapter() != null && !section.getListAdapter().isEmpty();
            }
        });
        return main;
    }

    /** The news section on screen. */
    public static ListFragment section(MainActivity main) {
        return (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
