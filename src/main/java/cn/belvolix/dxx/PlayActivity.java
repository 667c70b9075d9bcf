/*
 * Plays the audio track whose id arrives in the launching intent. onCreate reads the id and calls
 * fetchAudioUrl, which requests the track's stream URL and a cover thumbnail. When the URL
 * arrives, playAudioId releases any old player and playbackAudio prepares a new MediaPlayer
 * through a local caching proxy. Playback starts in onPrepared, which sets isPlaying. A handler
 * loop refreshes the seek bar every second while isPlaying is set, and onPlay toggles pause and
 * resume. onPause releases the player, and onDestroy stops the loop and shuts down the proxy.
 */
package cn.belvolix.dxx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.danikula.videocache.HttpProxyCacheServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PlayActivity extends Activity {

	private static String tag = "PlayActivity";

    /**
     * Stays null until playbackAudio creates it and goes back to null in stopAudio, so every use
     * checks for null first.
     */
    MediaPlayer mp;
    Handler handler = new Handler();
    /**
     * Builds every request URL; stopAudio resets it to 0.
     */
    int currentAudioId = 0;
    /**
     * Holds the whole body of the fmap.php response, used as-is as the upstream address handed to
     * the proxy.
     */
    String mp3_url_string;
    /**
     * Set only in onPrepared and cleared in stopAudio; isPause only has meaning while this is
     * true.
     */
    boolean isPlaying = false;
    boolean isPause = false;
    SeekBar seekBar;
    ImageView ivCover;
    ImageButton btnPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        ivCover = findViewById(R.id.imageViewCover);
        btnPlay = findViewById(R.id.buttonPlay);
        seekBar = findViewById(R.id.seekBar);

        // Throws NullPointerException if the intent carries no extras; a missing "AudioId" key
        // yields 0.
        currentAudioId = getIntent().getExtras().getInt("AudioId");
        // Both requests are asynchronous, so playback begins later, in the response callback.
        fetchAudioUrl();

        // Make sure you update Seekbar on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mp != null && isPlaying) {
                    int mCurrentPosition = mp.getCurrentPosition();
                    // The max is reset on each tick because the duration is only valid once the
                    // player has prepared.
                    seekBar.setMax(mp.getDuration());
                    seekBar.setProgress(mCurrentPosition);
                }
                handler.postDelayed(this, 1000);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps the ticker's own setProgress calls from seeking the
                // player to where it already is.
                if (mp != null && isPlaying && fromUser) {
                    mp.seekTo(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Sends two independent GETs on a new queue, and Volley delivers both results on the main
     * thread; for id 42 they go to fmap.php?id=42 and images/thumb_42.jpg on the base host.
     */
    public void fetchAudioUrl() {

        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "http://" + Constants.URL_BASE + "/fmap.php?id=" + currentAudioId;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("fetchAudioUrl", "URL = " + response);
                        mp3_url_string = response;
                        // Only a successful URL response leads to playback.
                        playAudioId();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure no player is created, so isPlaying stays false and the play button
                // does nothing.
                error.printStackTrace();
            }
        });
        queue.add(stringRequest);

        String image_url_string = String.format("http://%s/images/thumb_%d.jpg", Constants.URL_BASE, currentAudioId);
        ImageRequest request = new ImageRequest(
                image_url_string,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        ivCover.setImageBitmap(bitmap);
                    }
                }, 0, 0, null,
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // Falls back to the bundled launch image with a fade-in when the thumbnail
                        // cannot be fetched.
                        ivCover.setImageResource(R.drawable.launch_image);
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(PlayActivity.this, R.anim.fadein);

                        ivCover.startAnimation(myFadeInAnimation); //Set animation to your ImageView
                    }
                });

        queue.add(request);
    }

    @Override
    protected void onPause()
    {
        // The player is released whenever the activity leaves the foreground; the ticker keeps
        // running but skips its work while mp is null.
        if (mp != null) {
            stopAudio();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // A null token removes every pending callback, ending the one-second seek bar loop.
        handler.removeCallbacksAndMessages(null);
        // The proxy exists only if getProxy ran, that is, after a stream URL arrived.
        if (proxy != null) {
            proxy.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Taps before onPrepared are ignored; the icon shows what the next tap will do, so a paused
     * player shows the play icon.
     */
    public void onPlay(View view) {
        if (isPlaying) {
            if (!isPause) {
                mp.pause();
                isPause = true;
                btnPlay.setImageResource(R.drawable.play_btn_play);
            } else {
                mp.start();
                isPause = false;
                btnPlay.setImageResource(R.drawable.play_btn_pause);
            }
        }
    }

    public void onPlayStore(View view) {
        Utils.ShowStore(this);
    }

    public void onPlayMain(View view) {
        // Finishing keeps this activity out of the back stack.
        startActivity(new Intent(this, MainMenuActivity.class));
        this.finish();
    }

    public void onPlayScan(View view) {
        startActivity(new Intent(this, ScanActivity.class));
        this.finish();
    }

    @Override
    public void onBackPressed(){
        // The default handling finishes this activity, and the scan screen is then opened in its
        // place.
        super.onBackPressed();
        startActivity(new Intent(this, ScanActivity.class));
    }

    /**
     * For id 42 this loads "42.jpg"; loadCoverImage blocks on the network, so the call must come
     * from a background thread.
     */
    void showBookCover() {
        String imageName = String.format("%d.jpg", currentAudioId);
        loadCoverImage(imageName);
    }

    /**
     * Returns true once decoding has been attempted, even if decodeStream yields null for
     * unreadable data, and false if any exception is thrown.
     */
    public boolean loadCoverImage(String fileName) {
        try {
            String fileUrl = String.format("http://%s/images/%s", Constants.URL_BASE, fileName);

            Log.v(tag, "loading " + fileUrl);

            URL myFileUrl = new URL(fileUrl);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();

            Bitmap bmp = BitmapFactory.decodeStream(is);
            showCoverImage(bmp);
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void showCoverImage(final Bitmap bitmap) {
        // The handler was created on the main thread, so posting lets background callers update
        // the view.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ivCover.setImageBitmap(bitmap);
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(PlayActivity.this, R.anim.fadein);

                ivCover.startAnimation(myFadeInAnimation); //Set animation to your ImageView

            }
        });
    }

    private HttpProxyCacheServer proxy;

    public HttpProxyCacheServer getProxy() {
        // Created lazily on first use and then reused for every later data source.
        return proxy == null ? (proxy = newProxy()) : proxy;
    }

    private HttpProxyCacheServer newProxy() {
        // Keeps at most 30 cached files.
        return new HttpProxyCacheServer.Builder(this).maxCacheFilesCount(30).build();
    }

    private void playAudioId() {
        if (mp != null) {
            // The old player must be released before a new one replaces the reference, or it would
            // keep running unreachable.
            stopAudio();
        }
        playbackAudio();
    }

    void playbackAudio() {
        mp = new MediaPlayer();
        try {
            // The source is the proxy's local URL, so the stream is cached as it plays.
            mp.setDataSource(getDataSource());
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    isPlaying = true;
                    player.start();
                    seekBar.setProgress(0);
                    seekBar.setMax(player.getDuration());
                }
            });
            // Preparing asynchronously keeps the UI thread free; start happens in onPrepared.
            mp.prepareAsync();
        } catch (IOException e) {
            // On failure mp stays non-null but unprepared and isPlaying stays false, so the
            // controls stay inert.
            Log.e(tag, "prepare() failed");
        }
    }

    /**
     * Clears isPlaying before release so the ticker and seek listener stop touching the player.
     */
    void stopAudio() {
        if (mp != null) {
            isPlaying = false;
            mp.release();
            mp = null;
            currentAudioId = 0;
        }
    }

    String getDataSource() {
        // AndroidVideoCache returns a local proxy URL that fetches the remote file and caches it.
        return getProxy().getProxyUrl(mp3_url_string);
    }
}
