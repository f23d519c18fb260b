/*
 * Robolectric tests for Quinto Poder. Holding the record button records, releasing it shows
 * playback controls, and the recording can then be played, sent or discarded. record() grants
 * permissions, stores a name and writes known bytes into the output file, so the uploads the stub
 * server receives can be checked. Each test ends by checking that a fresh recording times itself
 * from zero.
 */
package cc.polka.nanduti.QuintoPoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cc.polka.nanduti.MainActivity;
import cc.polka.nanduti.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import polka.database.PLKSharedPreferences;
import stubserver.Host;
import stubserver.StubServer;

/** Quinto Poder: record, play back, upload, discard. */
@RunWith(RobolectricTestRunner.class)
public class QuintoPoderTest extends Host {

    /**
     * Sends one touch event at point (10, 10), stamped with the current uptime, straight to the
     * view, so its touch listener sees a press or a release.
     */
    private static void touch(View view, int action) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10, 10, 0));
    }

    private static QuintoPoder record() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so the screen may record and write the file.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a name stored, the Quinto Poder button opens QuintoPoder rather than Login.
        PLKSharedPreferences.setValue(app, "name", "Ana");
        MainActivity main = launch();
        main.findViewById(R.id.quinto).performClick();
        final QuintoPoder screen = next(main);
        touch(screen.findViewById(R.id.record), MotionEvent.ACTION_DOWN);
        // Pressing down creates the recorder.
        assertNotNull(screen.myAudioRecorder);
        // The timer's first tick has landed: none is left to land after the release.
        idleUntil(() -> screen.tick > 0);
        // Robolectric's recorder writes nothing: these are the bytes the phone's would have.
        try (FileOutputStream file = new FileOutputStream(screen.outputFile)) {
            file.write("grabacion".getBytes("UTF-8"));
        }
        touch(screen.findViewById(R.id.record), MotionEvent.ACTION_UP);
        // Releasing shows the controls and the player and hides the record button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.controls).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reproductor_lay).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.record).getVisibility());
        return screen;
    }

    /**
     * The layout before any recording: controls and player hidden, record button shown.
     */
    private static void assertReset(QuintoPoder screen) {
        assertEquals(View.GONE, screen.findViewById(R.id.controls).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.reproductor_lay).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.record).getVisibility());
    }

    /** Sends the recording, waits for the alert that follows the loader, and checks it closed. */
    private static void sendAndWaitForTheAlert(QuintoPoder screen) throws Exception {
        screen.findViewById(R.id.btn_send).performClick();
        // The newest dialog just after the tap is taken to be the loader.
        final AlertDialog loader = ShadowAlertDialog.getLatestAlertDialog();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != loader);
        // Once a newer dialog has appeared, the loader must already be closed.
        assertFalse(loader.isShowing());
    }

    /** Plays the recording until the playback timer's first tick has landed. */
    private static void play(final QuintoPoder screen) throws Exception {
        screen.findViewById(R.id.btn_play).performClick();
        assertTrue(screen.mediaPlayer.isPlaying());
        idleUntil(() -> screen.tick > 0);
    }

    /** A 2.5 s hold after a reset shows 2 s: no playback timer adds to it. */
    private static void assertNextRecordingShowsTheTimeHeld(QuintoPoder screen) throws Exception {
        // The hold is timed by the wall clock: 2500 ms later the release comes, and the total
        // label "fin" shows whole seconds.
        final long until = System.currentTimeMillis() + 2500;
        touch(screen.findViewById(R.id.record), MotionEvent.ACTION_DOWN);
        idleUntil(() -> System.currentTimeMillis() > until);
        touch(screen.findViewById(R.id.record), MotionEvent.ACTION_UP);
        assertEquals("00:00:02", ((TextView) screen.findViewById(R.id.fin)).getText().toString());
    }

    @Test
    public void quintoPoderRecordsPlaysAndUploads() throws Exception {
        final QuintoPoder screen = record();
        play(screen);

        // Uploads already held by the stub server are counted, so this upload is the one at that
        // index.
        final int uploads = StubServer.uploads().size();
        screen.findViewById(R.id.btn_send).performClick();
        // The record button shows again once the upload has finished and the screen has reset.
        idleUntil(() -> screen.findViewById(R.id.record).getVisibility() == View.VISIBLE);
        assertReset(screen);
        StubServer.Upload upload = StubServer.uploads().get(uploads);
        // The uploaded bytes are the ones record() wrote, and the file name matches the output
        // file.
        assertEquals("grabacion", new String(upload.file, "UTF-8"));
        assertEquals(new File(screen.outputFile).getName(), upload.fileName);
        // The username comes from the stored "name". The token is the app's R.string.wilson
        // resource.
        assertEquals("Ana", upload.fields.get("username"));
        assertEquals(screen.getString(R.string.wilson), upload.fields.get("token"));
        assertNextRecordingShowsTheTimeHeld(screen);
    }

    @Test
    public void quintoPoderRefusedUploadAlertsAndDiscardResets() throws Exception {
        final QuintoPoder screen = record();
        // With the server off the upload is refused and an alert follows. finally turns the server
        // back on.
        StubServer.setAvailable(false);
        try {
            sendAndWaitForTheAlert(screen);
        } finally {
            StubServer.setAvailable(true);
        }
        // With the file deleted, MultipartRequest sends the fields alone. An alert still follows
        // and the controls stay up.
        new File(screen.outputFile).delete();
        sendAndWaitForTheAlert(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.controls).getVisibility());

        play(screen);
        // A tap on play while playing, 2.5 s in, leaves one clock: 5 s played show 00:00:05.
        idleUntil(() -> screen.tick == 3);
        final long tap = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > tap);
        // The tap falls half a second after that tick, with playback still running.
        screen.findViewById(R.id.btn_play).performClick();
        idleUntil(() -> System.currentTimeMillis() > tap + 2500);
        assertEquals("00:00:05", ((TextView) screen.findViewById(R.id.inicio)).getText().toString());
        // Discarding resets the layout and stops playback.
        screen.findViewById(R.id.btn_remove).performClick();
        assertReset(screen);
        assertFalse(screen.mediaPlayer.isPlaying());
        assertNextRecordingShowsTheTimeHeld(screen);
    }
}
