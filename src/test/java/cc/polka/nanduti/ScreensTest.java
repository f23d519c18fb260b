package cc.polka.nanduti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.polka.nanduti.EnVivo.EnVivo;
import cc.polka.nanduti.Login.Login;
import cc.polka.nanduti.QuintoPoder.QuintoPoder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import polka.database.PLKSharedPreferences;
import stubserver.Host;

/** Programacion, En Vivo and Login, on a phone in Spanish: the site writes its times with AM and PM. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rPY")
public class ScreensTest extends Host {

    /**
     * Indexed as Calendar.DAY_OF_WEEK minus one, so Sunday (1) is index 0; on a Wednesday,
     * DAY_OF_WEEK 4 gives TODAY 3 and "wednesday".
     */
    private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
    private static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

    /**
     * Days is an Object so a caller can pass either a JSONArray of day names or a plain string
     * such as the empty one.
     */
    private static JSONObject programme(String name, boolean onAir, boolean allDay, Object days, String start, String end) throws Exception {
        JSONObject customs = new JSONObject().put("al_ire", onAir).put("todo_el_dia", allDay).put("dias_del_programa", days)
                .put("inicio_programa", start).put("fin_de_programa", end).put("conductores", "Conduce " + name);
        return new JSONObject().put("name", name).put("meta", new JSONObject().put("customs", customs));
    }

    /** Stores programmes for today running from now to the end of the day: one of each kind. */
    private static void storeProgrammes() throws Exception {
        // Locale.US fixes the AM/PM marker whatever the default locale, so 14:05 gives "02:05 PM";
        // starting at the current minute puts the present moment inside the programme's window.
        String now = new SimpleDateFormat("hh:mm aa", Locale.US).format(new Date());
        JSONArray today = new JSONArray().put(DAYS[TODAY]);
        JSONArray list = new JSONArray()
                .put(programme("Noticiero", true, false, today, now, "11:59 PM"))
                .put(programme("Matinal", true, false, today, "12:00 AM", "12:01 AM"))
                .put(programme("Fuera del aire", false, false, today, now, "11:59 PM"))
                .put(programme("Todo el dia", true, true, today, now, "11:59 PM"))
                .put(programme("Sin dias", true, false, "", now, "11:59 PM"))
                .put(programme("Manana", true, false, new JSONArray().put(DAYS[(TODAY + 1) % 7]), now, "11:59 PM"));
        PLKSharedPreferences.setValue(RuntimeEnvironment.getApplication(), "progJsonArray", list.toString());
    }

    /**
     * Reads the "program" key of each adapter item, not the stored "name", and ends every title
     * with ';', e.g. "Matinal;Noticiero;"; an empty list gives "".
     */
    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((JSONObject) list.getAdapter().getItem(i)).optString("program")).append(';');
        }
        return titles.toString();
    }

    @Test
    public void programacionListsTheDaysProgrammesOnAirSorted() throws Exception {
        storeProgrammes();
        Programacion screen = Robolectric.buildActivity(Programacion.class).setup().get();
        assertEquals("Matinal;Noticiero;", titles(screen.getListView()));
        int nanduti = screen.getResources().getColor(R.color.nanduti);
        assertEquals(nanduti, ((ColorDrawable) screen.findViewById(screen.days_ids[TODAY]).getBackground()).getColor());

        View tomorrow = screen.findViewById(screen.days_ids[(TODAY + 1) % 7]);
        tomorrow.performClick();
        assertEquals("Manana;", titles(screen.getListView()));
        assertEquals(nanduti, ((ColorDrawable) tomorrow.getBackground()).getColor());
        // Selecting another day sets the previous one's background back to colour 0, so one day is
        // highlighted at a time.
        assertEquals(0, ((ColorDrawable) screen.findViewById(screen.days_ids[TODAY]).getBackground()).getColor());

        // Nothing is stored for two days ahead, so the list is expected to empty and an alert
        // dialog to show.
        screen.findViewById(screen.days_ids[(TODAY + 2) % 7]).performClick();
        assertEquals("", titles(screen.getListView()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void enVivoShowsTheProgrammeOnAirAndDrivesTheRadio() throws Exception {
        storeProgrammes();
        // The stream takes a second to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
        // Only Noticiero is on air today with a window containing now and no all-day flag, so it
        // is the title expected here.
        EnVivo screen = Robolectric.buildActivity(EnVivo.class).setup().get();
        assertEquals("Noticiero", ((TextView) screen.findViewById(R.id.programa)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.conductores)).getText().toString().startsWith("Conduce Noticiero"));

        final MediaPlayer radio = AppDelegate.shared().mediaPlayer;
        View play = screen.findViewById(R.id.btn_play);
        // A tap while it prepares would put the phone's player in its error state.
        ShadowMediaPlayer phone = shadowOf(radio);
        phone.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        play.performClick();
        // The first tap starts an asynchronous prepare, which the 1000 ms delay set above keeps in
        // PREPARING when the click returns.
        assertEquals(ShadowMediaPlayer.State.PREPARING, phone.getState());
        idleUntil(radio::isPlaying);
        // Once playing, the same button pauses and then resumes.
        play.performClick();
        assertFalse(radio.isPlaying());
        play.performClick();
        assertTrue(radio.isPlaying());

        SeekBar volume = (SeekBar) screen.findViewById(R.id.volume);
        volume.setProgress(50);
        long time = SystemClock.uptimeMillis();
        // The volume is expected to change on the touch release: progress 50 becomes 0.5 on the
        // player.
        volume.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(0.5f, phone.getLeftVolume(), 0.001f);
    }

    @Test
    public void screensOpenWithoutAReadableSchedule() {
        Robolectric.buildActivity(EnVivo.class).setup();
        // This value is not a JSON array, so the list screen is expected to show an alert instead
        // of failing.
        PLKSharedPreferences.setValue(RuntimeEnvironment.getApplication(), "progJsonArray", "sin datos");
        Robolectric.buildActivity(Programacion.class).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void loginStoresTheNameAndOpensQuintoPoder() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // With the name field empty, the tap shows an alert and the screen stays open.
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.name)).setText("Ana");
        login.findViewById(R.id.btn_login).performClick();
        // Once a name is entered, the tap saves it under "name", starts QuintoPoder and finishes
        // the login screen.
        assertEquals("Ana", PLKSharedPreferences.getValue(login, "name"));
        assertEquals(QuintoPoder.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
