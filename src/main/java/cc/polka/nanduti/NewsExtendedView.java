/*
 * Shows one news post, passed as JSON in the intent's "json" extra, as HTML in a WebView with a
 * share button. When the "audio" extra is true and the post has an audio URL, it also streams that
 * audio. setMediaPlayer prepares the player asynchronously, and onPrepared enables the play button
 * and records the duration. Each play or pause goes through reproduce, which calls
 * primarySeekBarProgressUpdater; while playing, that method reschedules the notification runnable
 * every second to move the seek bar and the elapsed-time label. onTouch seeks on finger release,
 * onCompletion resets the counter, onStop pauses and onDestroy releases the player.
 */
package cc.polka.nanduti;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polka.etc.Commons;
import polka.ui.dialogs.PLKAlert;
import polka.utils.PLKString;

/**
 * The activity is itself the listener for the player's buffering, completion and prepared events
 * and for touches on the seek bar.
 */
public class NewsExtendedView extends Activity implements
MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, View.OnTouchListener, MediaPlayer.OnPreparedListener{
	MediaPlayer mediaPlayer;
	SeekBar seekBarProgress;
	ProgressBar progressBar;
	TextView timerValue,tiempoTotal;
	ImageButton play;
	/**
	 * Set only in onPrepared, so it stays 0 until the audio is prepared.
	 */
	private int mediaFileLengthInMilliseconds;
	AppDelegate delegate;
	String audioUrl;

	/**
	 * Counts one-second ticks of the notification runnable rather than reading the player
	 * position; a seek and a completion resync it.
	 */
	int elapsedSeconds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_extended_view);
		delegate = (AppDelegate) this.getApplication();

		String json = this.getIntent().getStringExtra("json");

		Button back_btn = (Button)findViewById(R.id.back);
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				NewsExtendedView.super.onBackPressed();
			}
		});
		
		ImageButton shareButton = (ImageButton)this.findViewById(R.id.share);
		
		// These stay null if a JSONException stops parsing before they are assigned, and the share
		// listener then sends whatever they hold.
		String link = null;
		String tituloNoticia = null;
		String textoNoticia = null;
		
		// A missing required key (modified, link, featured_image down to sizes, terms, title,
		// excerpt, content) throws, and the catch leaves the WebView unloaded.
		try{	
			JSONObject postJson = new JSONObject(json);
			
			String fecha = Commons.dateFormatter(postJson.getString("modified"));
			link = postJson.getString("link");
			
			Log.d("url del foto!!!!!--->: ", postJson.getJSONObject("featured_image").getJSONObject("attachment_meta").getJSONObject("sizes").toString());
			
			// A post may lack the picture's size, its category or its extras: the page is shown
			// without them (and without a player when there is no audio).
			JSONObject picture = postJson.getJSONObject("featured_image").getJSONObject("attachment_meta").getJSONObject("sizes").optJSONObject("audioPlayer");
			String imgUrl = picture == null ? "" : picture.getString("url");
			JSONArray categories = postJson.getJSONObject("terms").optJSONArray("category");
			String categoria = categories == null || categories.length() == 0 ? "" : categories.getJSONObject(0).getString("name");
			JSONObject extras = postJson.optJSONObject("extras");
			// An extras object without "audio_destacado" still throws here, unlike a missing
			// extras object.
			audioUrl = extras == null ? "" : extras.getString("audio_destacado");
			
			Log.d("url del audio: ", String.valueOf(extras));
			
			tituloNoticia = postJson.getString("title");
			
			// The player is built only when both the caller flagged the post as audio and it
			// carries a non-empty audio URL.
			if(this.getIntent().getBooleanExtra("audio", false) && !PLKString.isEmpty(audioUrl)) {
				
				LinearLayout lay = (LinearLayout)findViewById(R.id.reproductor_lay);
				ImageButton playBtn = (ImageButton)findViewById(R.id.btn_play);
				
				playBtn.setVisibility(View.VISIBLE);
				
				lay.setVisibility(View.VISIBLE);
				RelativeLayout cell_lay = (RelativeLayout)findViewById(R.id.portada_cell);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cell_lay.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				cell_lay.setLayoutParams(params);
				
				setMediaPlayer();
				
			}
			
			WebView web = (WebView) findViewById(R.id.web_view);

			StringBuilder text = new StringBuilder();
			// The relative href "item.css" resolves against the asset base URL given to
			// loadDataWithBaseURL below.
			text.append("<html><head><meta name=\"viewport\" content=\"width=device-width, maximum-scale=1.0\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"item.css\" /></head><body>");
			text.append("<p style=\"width: device-width;\"><span id=\"ln_app_category\">"+fecha+"</span></p>");
			text.append("<h1 id=\""+"ln_app_title"+"\">" +tituloNoticia+"</h1>");

			if(!imgUrl.isEmpty())
				text.append("<img src=\""+imgUrl+"\" style=\"max-width: 100%; width: 100%; height: auto; margin-right:5pt\" />");

			text.append("<p><span id=\"ln_app_category\">"+categoria+"</span></p>");


			text.append("<h3 id=\""+"ln_app_excerpt"+"\">" +(PLKString.isEmpty(postJson.getString("excerpt")) ? "" : postJson.getString("excerpt"))+"</h3>");
			textoNoticia = PLKString.isEmpty(postJson.getString("content")) ? "" : postJson.getString("content");

			text.append("<div id=\""+"ln_app_content "+"\" style=\"max-width:device-width; width: device-width; height: auto;\">" +textoNoticia+"</div>");
			text.append("</body></html>");
			
			web.loadDataWithBaseURL("file:///android_asset/", text.toString(),
					"text/html", "utf-8", null);
		}catch(JSONException e){

			e.printStackTrace();
		}

		// Final copies let the anonymous click listener capture values assigned inside the try
		// block.
		final String titulo = tituloNoticia;
		final String textoNoti = textoNoticia;
		final String url = link;
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			    sharingIntent.setType("text/plain");
			    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, titulo);
			    // The post body goes in EXTRA_TITLE and the link in EXTRA_TEXT, so text-only
			    // targets mostly receive the link.
			    sharingIntent.putExtra(Intent.EXTRA_TITLE, textoNoti);
			    sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
			    startActivity(Intent.createChooser(sharingIntent, "Compartir"));
			    
			}
		});
	}

	private void setMediaPlayer(){
		seekBarProgress = (SeekBar)findViewById(R.id.seekbar);
		// The bar runs from 0 to 99 and is treated as a percentage; a computed 100 at the end is
		// clamped to the maximum.
		seekBarProgress.setMax(99);
		seekBarProgress.setOnTouchListener(this);

		mediaPlayer = new MediaPlayer();

		progressBar=(ProgressBar)findViewById(R.id.loader);
		progressBar.setVisibility(View.VISIBLE);

		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);


		timerValue = (TextView) findViewById(R.id.inicio);
		tiempoTotal = (TextView) findViewById(R.id.fin);
		play = (ImageButton) findViewById(R.id.btn_play);

		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(audioUrl);
			// Preparation finishes in the background and then calls onPrepared, which is where
			// play becomes usable.
			mediaPlayer.prepareAsync();


		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error dea ;alsdkfja;lsdkfja;sldkfj");
			// The audio can't be had: no loader, no play, no seek on a player with no source.
			progressBar.setVisibility(View.GONE);
			play.setEnabled(false);
			PLKAlert.alertViewErrorWithMessage(this, "No se pudo cargar el audio de la noticia.");
			return;
		}

		// Play stays disabled until onPrepared enables it.
		play.setEnabled(false);

		// The length is still 0 at this point, so this always seeks to position 0.
		int currentProgress = mediaFileLengthInMilliseconds / 100 * seekBarProgress.getProgress();
		mediaPlayer.seekTo(currentProgress);
	}

	/**
	 * Created during activity construction on the main thread, so the runnable runs on the UI
	 * thread and can touch views.
	 */
	private final Handler handler = new Handler();
	private final Runnable notification = new Runnable() {
		public void run() {

			primarySeekBarProgressUpdater();
			// The counter advances before formatting; the third tick shows 00:00:03.
			updateTimer((++elapsedSeconds)*1000);
		}
	};

	/**
	 * Mirrors playback position on the seek bar, e.g. 30000 ms of 120000 ms gives 25. While
	 * playing, it reschedules itself every second and advances the elapsed counter. Each pause or
	 * play calls this again and first removes the pending update, so only one chain runs.
	 */
	private void primarySeekBarProgressUpdater() {
		// The float cast keeps the division from truncating to 0; 30000 of 120000 gives 0.25, then
		// 25.
		seekBarProgress.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100)); // This math construction give a percentage of "was playing"/"song length"
		handler.removeCallbacks(notification);
		if (mediaPlayer.isPlaying()) {
			handler.postDelayed(notification,1000);
		}
	}

	/**
	 * Splits milliseconds into hours, the remaining minutes and the remaining seconds; 3725000
	 * gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, shown as "01:02:05".
	 */
	private void updateTimer(int milliseconds){

		timerValue.setText(String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliseconds),
				TimeUnit.MILLISECONDS.toMinutes(milliseconds) - 
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
				TimeUnit.MILLISECONDS.toSeconds(milliseconds) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if(v.getId() == R.id.seekbar){

			if(event.getActionMasked() == android.view.MotionEvent.ACTION_UP){

				// A release while paused does not seek; the next primarySeekBarProgressUpdater
				// call moves the thumb back to the real position.
				if(mediaPlayer.isPlaying()){

					SeekBar sb = (SeekBar)v;
					// The length is divided before multiplying; 125000 ms at progress 40 gives
					// 1250 × 40 = 50000 ms.
					int playPositionInMilliseconds = (mediaFileLengthInMilliseconds / 100) * sb.getProgress();
					mediaPlayer.seekTo(playPositionInMilliseconds);

					// The counter is resynced so the next tick continues from the seek point, for
					// example 50000 ms gives 50 seconds.
					elapsedSeconds = playPositionInMilliseconds/1000;
					updateTimer(playPositionInMilliseconds);
				}
			}
		}
		// Returning false leaves the touch to the SeekBar itself, so the thumb still follows the
		// finger.
		return false;
	}


	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The buffered percent is shown as the bar's secondary progress on the same 0–99 scale.
		seekBarProgress.setSecondaryProgress(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		play.setImageResource(R.drawable.btn_news_play);
		play.setEnabled(true);
		// A replay counts from its own start: the pending update is dropped and the count reset.
		handler.removeCallbacks(notification);
		elapsedSeconds = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The post's player goes with its screen.
		if (mediaPlayer != null)
			mediaPlayer.release();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// This pauses playback when the screen is no longer visible; reproduce returns early when
		// no player was built.
		reproduce(false);
	}

	/**
	 * Starts or pauses the audio and updates the button icon. A request to play is refused with an
	 * alert while the app's live stream in delegate.mediaPlayer is playing; a pause goes through.
	 */
	private void reproduce(Boolean play){
		
		if(this.getIntent().getBooleanExtra("audio", false)){
			if(play && delegate.mediaPlayer != null && delegate.mediaPlayer.isPlaying()){
				PLKAlert.alertViewErrorWithMessage(this, "No puedes reproducir el audio de la noticia mientras se está escuchando \"En Vivo\"");
			}
			else{
				// the player is only set up when the post has an audio url
				if(mediaPlayer == null)
					return;
				
				if(play && mediaPlayer != null) {
					mediaPlayer.start();
					this.play.setImageResource(R.drawable.btn_news_pause);
				}
				else {
					if(mediaPlayer != null)
						mediaPlayer.pause();
					
					this.play.setImageResource(R.drawable.btn_news_play);
				}
				
				// This call either restarts the one-second update chain or, after a pause, cancels
				// it and leaves the bar at the paused position.
				primarySeekBarProgressUpdater();
			}
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		play.setVisibility(View.VISIBLE);
		play.setEnabled(true);
		Log.d("preparado!!!!", "");
		play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Each click toggles playback based on the player's current state.
				reproduce(!mediaPlayer.isPlaying());
			}
		});
		
		progressBar.setVisibility(View.GONE);
		// The recorded duration makes the seek and percentage math meaningful from here on.
		mediaFileLengthInMilliseconds = mediaPlayer.getDuration();

		// The total is formatted the same way as updateTimer, for example 3725000 ms gives
		// "01:02:05".
		tiempoTotal.setText(String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mediaFileLengthInMilliseconds),
				TimeUnit.MILLISECONDS.toMinutes(mediaFileLengthInMilliseconds) - 
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mediaFileLengthInMilliseconds)),
				TimeUnit.MILLISECONDS.toSeconds(mediaFileLengthInMilliseconds) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mediaFileLengthInMilliseconds))));

	}
}
