/*
 * Records a voice message while a button is held, plays it back with a seek bar and a running
 * clock, and uploads it to a server as a multipart request. Pressing the record button starts a
 * MediaRecorder and a one-second Timer, and releasing it stops both and builds a MediaPlayer on
 * the same file. The fields tick, myTimer and mediaPlayer are shared by the recording clock, the
 * playback clock, the seek bar handler and the reset paths, which reset tick and cancel the timer
 * when they end. Listeners are attached once the permission check in onCreate passes or a
 * permission request returns.
 */
package cc.polka.nanduti.QuintoPoder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cc.polka.nanduti.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.skyfishjy.library.RippleBackground;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import polka.database.PLKSharedPreferences;
import polka.ui.dialogs.PLKAlert;
import polka.utils.MultipartRequest;
import polka.utils.PLKApplication;
import polka.utils.PLKString;

public class QuintoPoder extends AppCompatActivity implements View.OnTouchListener{

    /**
     * Set by a successful prepare and start, and set to null again in setearEnCero; setearEnCero
     * treats null as a failed recording.
     */
    MediaRecorder myAudioRecorder;
    String outputFile = null;
    /**
     * True while the recording clock runs, so a repeated press does not schedule a second timer.
     */
    Boolean tiempo = false;
    /**
     * Shared by the recording clock and the playback clock; each new schedule creates a new Timer
     * and replaces the previous one.
     */
    Timer myTimer;
    TextView timerText, inicio, fin;
    /**
     * Seconds counted by the active clock; each run formats tick*1000 ms and then increments it.
     */
    int tick;

    ImageButton btn_send, record, play;
    SeekBar seekBarProgress;
    RelativeLayout controls;
    LinearLayout timer, reproductor;
    MediaPlayer mediaPlayer;
    int mediaFileLengthInMilliseconds; // this value contains the recording duration in milliseconds. Look at getDuration() method in MediaPlayer class


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quinto_poder);

        // One UUID-named path on the external storage root per activity instance; every recording
        // on this screen writes to it, playback reads it, and the upload sends it.
        outputFile =  Environment.getExternalStorageDirectory() + "/" + PLKString.uuid() + ".mp4";
        Log.d("LA CARPETA", outputFile);
        record = (ImageButton) findViewById(R.id.record);
        play = (ImageButton) findViewById(R.id.btn_play);
        btn_send = (ImageButton) findViewById(R.id.btn_send);
        controls = (RelativeLayout) findViewById(R.id.controls);
        timer = (LinearLayout) findViewById(R.id.timer_ly);
        reproductor = (LinearLayout) findViewById(R.id.reproductor_lay);
        timerText = (TextView) findViewById(R.id.timer);
        inicio = (TextView) findViewById(R.id.inicio);
        fin = (TextView) findViewById(R.id.fin);
        seekBarProgress = (SeekBar)findViewById(R.id.seekbar);

        timerText.setVisibility(View.GONE);
        record.setVisibility(View.VISIBLE);
        // Progress is kept in per-mille of the recording, so 250 means a quarter has played.
        seekBarProgress.setMax(999); // Your Seebar should have range 0 - 999

        String[] permisos = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        // Without both permissions the request is shown and listeners wait for
        // onRequestPermissionsResult; otherwise they are attached at once.
        if (!hasPermissions(this, permisos)) {
            ActivityCompat.requestPermissions(this, permisos, 1);
        }else{
            setListeners();
        }
    }

    /**
     * Returns false at the first permission not granted, and true when all are granted or when
     * context or permissions is null.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Listeners are attached whatever the user answered; the record handler checks the microphone
     * permission again on every touch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        setListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListeners() {
        // The activity's own onTouch handles seek bar releases.
        seekBarProgress.setOnTouchListener(this);


        Toast.makeText(getApplicationContext(), "Mantén presionado el botón para grabar.", Toast.LENGTH_LONG).show();

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendRecordingToServer();
            }
        });

        record.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                // Consuming the event without recording until the microphone permission exists
                // means no recorder is created without it.
                if (ActivityCompat.checkSelfPermission(QuintoPoder.this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(QuintoPoder.this, new String[] {Manifest.permission.RECORD_AUDIO},
                            0);
                    return true;
                }

                // Down starts recording and up stops it, so the recording lasts as long as the
                // press; other actions such as MOVE are ignored.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        funcRecord(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The play, send and delete controls replace the record button once the
                        // press ends.
                        controls.setVisibility(View.VISIBLE);
                        record.setVisibility(View.GONE);
                        funcRecord(false);
                        break;
                }

                return true;
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pause image stays until the completion listener below restores the play
                // image.
                play.setBackground(getDrawable(R.drawable.btn_pause_record));

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

               Log.d("contiene", mediaPlayer.getDuration()+"");
                mediaPlayer.start();
                // Must follow start(), because the updater schedules the playback clock only when
                // isPlaying() is true.
                primarySeekBarProgressUpdater();

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        play.setBackground(getDrawable(R.drawable.btn_play_envivo));
                        // Stops the playback clock and rewinds the elapsed label and tick, so the
                        // next play counts from zero.
                        myTimer.purge();
                        myTimer.cancel();
                        inicio.setText("00:00:00");
                        tick = 0;
                    }
                });
            }
        });

        ImageButton dele = (ImageButton) findViewById(R.id.btn_remove);

        dele.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the screen back in record mode; the next recording writes to the same
                // outputFile path.
                controls.setVisibility(View.GONE);
                play.setBackground(getDrawable(R.drawable.btn_play_envivo));
                record.setVisibility(View.VISIBLE);
                reproductor.setVisibility(View.GONE);
                timer.setVisibility(View.VISIBLE);
                tick = 0;
                seekBarProgress.setProgress(0);
                mediaPlayer.stop();
                myTimer.cancel();

            }
        });
    }

    /**
     * ok true starts a recording for ACTION_DOWN, false ends it for ACTION_UP; both show the clock
     * and hide the player.
     */
    private void funcRecord(Boolean ok) {
        reproductor.setVisibility(View.GONE);
        timerText.setVisibility(View.VISIBLE);
        timer.setVisibility(View.VISIBLE);
        final RippleBackground rippleBackground=(RippleBackground)findViewById(R.id.content);
        if(ok) {
            Toast.makeText(getApplicationContext(), "Grabando audio, soltar para terminar", Toast.LENGTH_LONG).show();

            // Keeps one recording clock per press even if this branch runs again before release.
            if(!tiempo) {
                setTimer();
                tiempo = true;
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO},
                        0);
                return;
            }

            // The ripple is started only once the permission check passes.
            rippleBackground.startRippleAnimation();
            myAudioRecorder = new MediaRecorder();
            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Every recording goes to the path fixed in onCreate.
            myAudioRecorder.setOutputFile(outputFile);

            try {
                myAudioRecorder.prepare();
                myAudioRecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing is being recorded: letting go of the button then says so instead of saving.
                myAudioRecorder.release();
                myAudioRecorder = null;
            }
        }
        else{
            // Stops the clock and recorder before the ripple animation stops.
            setearEnCero();
            rippleBackground.stopRippleAnimation();
        }
    }

    /**
     * Ends the recording clock and turns the finished file into a MediaPlayer, or returns the
     * screen to record mode when no recorder is running.
     */
    private void setearEnCero(){
        timerText.setVisibility(View.GONE);
        myTimer.purge();
        myTimer.cancel();
        tiempo = false;
        tick  = 0;
        if (myAudioRecorder == null) {
            // The recorder never started: nothing to play or send, the screen stays ready to record.
            controls.setVisibility(View.GONE);
            record.setVisibility(View.VISIBLE);
            timerText.setText("00:00:00");
            PLKAlert.alertViewErrorWithMessage(this, "No se pudo grabar el audio, intente nuevamente.");
            return;
        }
        Toast.makeText(getApplicationContext(), "Audio guardado con éxito...", Toast.LENGTH_LONG).show();
        reproductor.setVisibility(View.VISIBLE);
        timer.setVisibility(View.GONE);
        // Copied before the next line resets timerText, so fin keeps the length counted during
        // recording.
        fin.setText(timerText.getText().toString());
        timerText.setText("00:00:00");

        try {
            myAudioRecorder.stop();

        } catch (RuntimeException stopException) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released even when a very short press makes stop() throw.
            myAudioRecorder.release();
        }

        myAudioRecorder = null;

        // A new player is created for each finished recording, pointing at the same output file;
        // the last recording's player is released first.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();

        try {
            Log.d("se prepara el reproduct", outputFile);
            mediaPlayer.setDataSource(outputFile);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try { mediaPlayer.prepare(); } catch (Exception e) { e.printStackTrace(); }
        // The duration stored here is the divisor for the seek bar's per-mille progress and the
        // base of the seek offset in onTouch.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mLocalMediaPlayer) {
                mediaFileLengthInMilliseconds = mediaPlayer.getDuration();
            }
        });


    }

    /**
     * Runs immediately and then every 1000 ms on a background thread, and posts each run to the UI
     * thread because it changes views.
     */
    private void setTimer(){
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                QuintoPoder.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Post-increment makes the first run show 00:00:00, the run one second
                        // later 00:00:01, and so on.
                        updateTimer((tick++) * 1000);
                    }
                });
            }

        }, 0, 1000);
    }

    @SuppressLint("DefaultLocale")
    private void updateTimer(int pos) {
        Log.d("el milisegundo", pos+"");
        timerText.setText(String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(pos),
                TimeUnit.MILLISECONDS.toMinutes(pos) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(pos)),
                TimeUnit.MILLISECONDS.toSeconds(pos) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pos))));
    }

    @SuppressLint("DefaultLocale")
    private void updateTimerPlay(int pos) {
        Log.d("el milisegundo", pos+"");
        inicio.setText(String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(pos),
                TimeUnit.MILLISECONDS.toMinutes(pos) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(pos)),
                TimeUnit.MILLISECONDS.toSeconds(pos) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pos))));
    }

    private void primarySeekBarProgressUpdater() {

        // If the player is not playing, nothing is scheduled and neither the seek bar nor inicio
        // advances.
        if (mediaPlayer.isPlaying() ) {
            Log.d("se esta reproduciendo:", "");
            // A tap while playing replaces the running timer, so one timer counts.
            myTimer.cancel();
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    QuintoPoder.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBarProgress.setProgress((int)(((float)mediaPlayer.getCurrentPosition()/mediaFileLengthInMilliseconds)*1000)); // This math construction gives a per-mille of "played"/"recording length"
                            // Counting from tick lets a seek in onTouch move the clock, since
                            // onTouch sets tick to the new second.
                            updateTimerPlay((tick++) * 1000);
                        }
                    });
                }

            }, 0, 1000);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recording's player goes with the screen, after the timer that reads it.
        if (myTimer != null)
            myTimer.cancel();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only a release acts, so dragging moves the thumb freely and the player seeks once the
        // finger lifts.
        if (v.getId() == R.id.seekbar) {
            /** Seekbar onTouch event handler. Method which seeks MediaPlayer to seekBar primary progress position*/
            if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                if(mediaPlayer.isPlaying()) {
                    SeekBar sb = (SeekBar)v;
                    // Each progress step is length/1000 ms, with integer division; for 65432 ms
                    // that is 65 ms, so progress 500 seeks to 32500 ms.
                    int playPositionInMilliseconds = (mediaFileLengthInMilliseconds / 1000) * sb.getProgress();
                    mediaPlayer.seekTo(playPositionInMilliseconds);
                    // Sets the playback clock to the new position in whole seconds, 32 for 32500
                    // ms.
                    tick = playPositionInMilliseconds/1000;
                    updateTimerPlay(playPositionInMilliseconds);
                }
            }
        }
        // Returning false lets the SeekBar also handle the touch, so its thumb follows the finger.
        return false;
    }

    /**
     * Shows a loader, then posts the recording file with form fields; both listeners hide the
     * loader before showing the outcome.
     */
    private void sendRecordingToServer() {
        PLKAlert.loaderShow(this);
        Toast.makeText(getApplicationContext(), "Enviando audio...", Toast.LENGTH_SHORT).show();

        // Response received from the server
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("teste", "SUCCESS: " + response);
                PLKAlert.loaderHide();
                // ------------------Parsear JSON

                JSONObject jsonObject = null;

                try {
                    jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");

                    // Only status 1 counts as a successful upload. Any other value, or an answer that
                    // is not JSON, shows the error alert.
                    if (status == 1) {
                        //ENVIÓ BIEN:
                        Toast.makeText(getApplicationContext(), "Audio Subido exitósamente...", Toast.LENGTH_LONG).show();
                        // Same reset as the delete button, leaving the screen ready for a new
                        // recording.
                        controls.setVisibility(View.GONE);
                        play.setBackground(getDrawable(R.drawable.btn_play_envivo));
                        record.setVisibility(View.VISIBLE);
                        reproductor.setVisibility(View.GONE);
                        timer.setVisibility(View.VISIBLE);
                        tick = 0;
                        seekBarProgress.setProgress(0);
                        mediaPlayer.stop();
                        myTimer.cancel();

                    } else {
                        PLKAlert.alertViewErrorWithMessage(QuintoPoder.this, "Lo sentimos ha ocurrido un error con el envío, intente más tarde...");
                        // fallo al enviar
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    PLKAlert.alertViewErrorWithMessage(QuintoPoder.this, "Lo sentimos ha ocurrido un error con el envío, intente más tarde...");
                }
            }
        };

        // Error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("teste", "ERROR: " + error);
                PLKAlert.loaderHide();
                PLKAlert.alertViewErrorWithMessage(QuintoPoder.this, "Lo sentimos ha ocurrido un error con el envío, intente más tarde");
            }
        };

        // Required info to send to the server
        String name = PLKSharedPreferences.getValue(this, "name");
        // Reads the file at the shared path, which holds the last finished recording.
        final File file = new File(outputFile);
        String uploadUrl = "https://www.radio.example/wp-admin/qpupload";

        // Form fields sent with the file; the token comes from a string resource and the name from
        // shared preferences.
        final HashMap params = new HashMap();
        params.put("token", getString(R.string.wilson));
        // The title joins the stored name and the current time from Date.toString(), giving a
        // title such as QP - name - date.
        params.put("title", "QP - " + name + " - " + new Date().toString());
        params.put("description", "Grabacion Quinto Poder - ANDROID");
        params.put("username", name);
        params.put("email", "usuario@correo.example");

        Log.d("@@@@@@@@@@@@@","FILE: " + outputFile + " -> " + uploadUrl);
        Log.d("parametros", params.toString());
        // The file and params go into one multipart request; the URL is also passed to
        // startVolleyRequest below.
        MultipartRequest multipartRequest = new MultipartRequest(uploadUrl, errorListener, responseListener, file, params);
        // Sends the request to server
        PLKApplication.context().startVolleyRequest(multipartRequest, uploadUrl);




    }
}
