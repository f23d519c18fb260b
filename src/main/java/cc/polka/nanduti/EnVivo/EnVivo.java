/*
 * Runs the live radio stream screen. It registers itself as the buffering, completion and prepared
 * listener on the media player kept by the application delegate, drives play/pause and volume from
 * its controls, and shows the stored programme that is on air now. The player belongs to the
 * delegate, and onDestroy only detaches the listeners without stopping it. The preparing flag is
 * shared by onCreate, the play button and onPrepared, so that a tap cannot start a stream that is
 * not ready. The schedule is the JSON array saved under "progJsonArray", read once in onCreate and
 * scanned by setProgramation.
 */
package cc.polka.nanduti.EnVivo;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cc.polka.nanduti.AppDelegate;
import cc.polka.nanduti.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polka.database.PLKSharedPreferences;

public class EnVivo extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {

    SeekBar seekBarProgress;
    AppDelegate delegate;
    /**
     * Stored schedule. It is never null after onCreate: when nothing can be read it is an empty
     * array.
     */
    JSONArray programs;
    String[] days_str;
    boolean preparing;

    int maxVolume = 100;
    float currentVolume = 99.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.en_vivo);
        delegate = (AppDelegate) getApplication();
        // A stream made here is still preparing until onPrepared.
        preparing = delegate.mediaPlayer == null;
        // The lines below dereference delegate.mediaPlayer directly, so this call has to leave it
        // set.
        delegate.initializeRadioStream();
        delegate.mediaPlayer.setOnBufferingUpdateListener(this);
        delegate.mediaPlayer.setOnCompletionListener(this);
        delegate.mediaPlayer.setOnPreparedListener(this);

        final TextView cargando = (TextView) findViewById(R.id.cargando);

        // onPrepared clears the loading label only when preparation finishes, so a stream that is
        // already playing on arrival has its label cleared here.
        if (delegate.mediaPlayer.isPlaying()) {
            cargando.setText("");
        }
        seekBarProgress = (SeekBar) findViewById(R.id.volume);
        // Progress runs from 0 to 99, so the 100 set below is held at the top value, 99, which
        // onTouch turns into volume 0.99.
        seekBarProgress.setMax(99);
        seekBarProgress.setOnTouchListener(this);

        seekBarProgress.setProgress(100);

        Toast.makeText(getApplicationContext(), "Si desea seguir escuchando con la aplicaci\u00f3n en segundo plano, debe minimizar la aplicaci\u00f3n no cerrarla.", Toast.LENGTH_LONG).show();
        final ImageButton play = (ImageButton) findViewById(R.id.btn_play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle: a playing stream is paused; a stopped one is started only once
                // preparation is over.
                if (delegate.mediaPlayer.isPlaying()) {
                    play.setBackground(getDrawable(R.drawable.btn_play_envivo));
                    delegate.mediaPlayer.pause();
                    cargando.setText("");
                } else if (!preparing) {
                    // While the stream prepares, onPrepared starts it.
                    play.setBackground(getDrawable(R.drawable.btn_pause_record));
                    delegate.mediaPlayer.start();
                }
            }
        });

        try {
            programs = new JSONArray(PLKSharedPreferences.getValue(this, "progJsonArray"));
        } catch (Exception e) {
            e.printStackTrace();
            // No stored schedule, or one that can't be read: no programme is shown on air.
            programs = new JSONArray();
        }

        setProgramation();

    }

    private void setProgramation() {

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0–6 lines up with days_str;
        // e.g. Wednesday gives 4 − 1 = 3, "wednesday".
        int index = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        days_str = new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

        try {
            JSONObject actualProgramm = null;
            for (int i = 0; i < programs.length(); i++) {
                if (programs.getJSONObject(i).getJSONObject("meta").has("customs")) {
                    JSONObject object = programs.getJSONObject(i);
                    JSONObject customs = object.getJSONObject("meta").getJSONObject("customs");
                    if (customs.getBoolean("al_ire")) {
                        if (!customs.getBoolean("todo_el_dia")) {
                            // Entries whose day field is an empty string rather than an array are
                            // skipped.
                            if (!Objects.equals(customs.get("dias_del_programa"), "")) {
                                int length = customs.getJSONArray("dias_del_programa").length();
                                JSONArray dias = customs.getJSONArray("dias_del_programa");
                                for (int j = 0; j < length; j++) {
                                    if (Objects.equals(dias.getString(j), days_str[index])) {

                                        // With no date in the pattern, a parsed time lands on 1
                                        // January 1970 in the default time zone; Locale.US keeps
                                        // "AM"/"PM" readable whatever the phone language.
                                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
                                        try {
                                            String c_init = customs.getString("inicio_programa");
                                            String c_fin = customs.getString("fin_de_programa");

                                            if (!c_init.isEmpty() && !c_fin.isEmpty()) {

                                                long initTime = sdf.parse(c_init).getTime();
                                                long finTime = sdf.parse(c_fin).getTime();

                                                Date date = new Date();
                                                // Formatting now and parsing it back drops the date
                                                // and seconds, so all three values are times of day
                                                // on the same day; e.g. 09:15 AM lies within 08:00
                                                // AM to 10:00 AM.
                                                long actualTime = sdf.parse(sdf.format(date)).getTime();

                                                // Both ends are inclusive. A slot that crosses
                                                // midnight, such as 11:00 PM to 01:00 AM, has its
                                                // start after its end and never matches.
                                                if (actualTime >= initTime && actualTime <= finTime) {
                                                    actualProgramm = object;
                                                    // This break leaves only the day loop; the outer
                                                    // loop goes on, so a later entry that also matches
                                                    // replaces this one.
                                                    break;
                                                }
                                            }
                                        } catch (ParseException e) {
                                            // A bad time string only skips this day entry. By
                                            // contrast, a missing field raises JSONException,
                                            // which ends the whole scan at the outer catch.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // With no match, the name and host labels keep whatever the layout gives them.
            if (actualProgramm != null) {
                TextView name = (TextView) findViewById(R.id.programa);
                TextView conductores = (TextView) findViewById(R.id.conductores);

                name.setText(actualProgramm.getString("name"));

                JSONObject customs = actualProgramm.getJSONObject("meta").getJSONObject("customs");
                // Shown as the hosts, then the slot, e.g. "hosts\n08:00 AM a 10:00 AM".
                conductores.setText(customs.getString("conductores") + "\n" + customs.getString("inicio_programa") + " a " + customs.getString("fin_de_programa"));

                Log.d("@@@@", ">>>>>>> NAME: " + actualProgramm.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached so the shared player, which outlives this activity, no longer calls back into
        // it.
        delegate.mediaPlayer.setOnBufferingUpdateListener(null);
        delegate.mediaPlayer.setOnCompletionListener(null);
        delegate.mediaPlayer.setOnPreparedListener(null);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        preparing = false;
        TextView cargando = (TextView) findViewById(R.id.cargando);
        cargando.setText("");
        mediaPlayer.start();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.volume) {

            // Volume changes only when the finger lifts, not while dragging.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {

                currentVolume = (1f - seekBarProgress.getProgress());

                // Progress maps to 0–0.99 for both channels; e.g. progress 50 gives volume 0.5.
                delegate.mediaPlayer.setVolume((float) seekBarProgress.getProgress() / 100, (float) seekBarProgress.getProgress() / 100);

                Log.d("Volume: ", (currentVolume) + "");
            }
            // Returning false lets the seek bar handle the touch itself and move its thumb.
            return false;
        }
        return false;
    }
}
