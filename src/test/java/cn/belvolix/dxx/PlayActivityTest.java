/*
 * Tests for the audio player screen, run against the local HTTP servers that StandInTest starts on
 * a temporary folder. Each test writes the files it needs, starts PlayActivity with an AudioId
 * extra and then polls with waitFor, because the player and the cover appear only after
 * asynchronous work. The checks cover streaming and then replaying from the cache, seeking, pause
 * and resume, the cover fallback, navigation, and loading a cover from a worker thread.
 */
package cn.belvolix.dxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class PlayActivityTest extends StandInTest {

    @Before
    public void writeFiles() throws Exception {
        write("audio/3.mp3", new byte[] {1, 2, 3});
        write("images/thumb_3.jpg", jpeg(30, 30, 0));
        write("images/3.jpg", jpeg(12, 8, 0));
        // Default media info: a duration of 5000 ms and no preparation delay, so players finish
        // preparing as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * The AudioId extra picks the files: id 3 matches the files written in writeFiles, while id 4
     * has none.
     */
    static ActivityController<PlayActivity> start(int audioId) {
        return Robolectric.buildActivity(PlayActivity.class, new Intent().putExtra("AudioId", audioId)).setup();
    }

    @Test
    public void playsThroughTheCacheFollowsSeeksAndStopsOnLeaving() throws Exception {
        // A 500 ms preparation delay lets the test see PREPARING before it advances the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 500));
        PlayActivity activity = start(3).get();
        waitFor(() -> activity.mp != null);
        // The first play uses the remote URL, because nothing is cached yet.
        assertEquals(DataSource.toDataSource("http://audio.example/audio/3.mp3"), shadowOf(activity.mp).getDataSource());
        assertEquals(State.PREPARING, shadowOf(activity.mp).getState());
        // Advancing the main looper by the 500 ms delay ends preparation; the player must then be
        // started and the seek bar sized to the 5000 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(State.STARTED, shadowOf(activity.mp).getState());
        assertEquals(5000, activity.seekBar.getMax());
        // A user move to 2000 ms; after one second of looper time the progress must be at least
        // 2000, so playback followed the seek.
        shadowOf(activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(activity.seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(activity.seekBar.getProgress() >= 2000);

        File cached = new File(activity.getCacheDir(), "video-cache");
        // Waits until the cache folder holds exactly one finished file rather than a .part file
        // that is still being written.
        waitFor(() -> cached.list().length == 1 && !cached.list()[0].endsWith(".part"));
        ActivityController<PlayActivity> again = start(3);
        waitFor(() -> again.get().mp != null);
        android.media.MediaPlayer player = again.get().mp;
        // A second start of the same id must play the cached file's path instead of the URL.
        assertEquals(DataSource.toDataSource(cached.listFiles()[0].getAbsolutePath()), shadowOf(player).getDataSource());
        // Leaving the screen must release the player, which reaches END, and must leave no message
        // with what 0 on the activity's handler.
        again.pause().stop().destroy();
        assertEquals(State.END, shadowOf(player).getState());
        assertFalse(again.get().handler.hasMessages(0));
    }

    @Test
    public void coverShowsThumbOrLaunchImage() throws Exception {
        PlayActivity activity = start(3).get();
        waitFor(() -> activity.ivCover.getDrawable() != null);
        // A width of 30 shows that thumb_3.jpg was used and not the 12-pixel-wide page image
        // 3.jpg.
        assertEquals(30, ((BitmapDrawable) activity.ivCover.getDrawable()).getBitmap().getWidth());

        // Id 4 has no thumbnail, so the cover falls back to launch_image and must be animated with
        // an AlphaAnimation.
        PlayActivity missing = start(4).get();
        waitFor(() -> missing.ivCover.getDrawable() != null);
        assertEquals(R.drawable.launch_image, shadowOf(missing.ivCover.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(missing.ivCover).getAnimations().get(0) instanceof android.view.animation.AlphaAnimation);
    }

    @Test
    public void onPlayPausesAndResumes() throws Exception {
        PlayActivity activity = start(3).get();
        waitFor(() -> activity.mp != null);
        // The first click pauses playback and shows the play icon; the second resumes it and shows
        // the pause icon.
        activity.btnPlay.performClick();
        assertEquals(State.PAUSED, shadowOf(activity.mp).getState());
        assertEquals(R.drawable.play_btn_play, shadowOf(activity.btnPlay.getDrawable()).getCreatedFromResId());
        activity.btnPlay.performClick();
        assertEquals(State.STARTED, shadowOf(activity.mp).getState());
        assertEquals(R.drawable.play_btn_pause, shadowOf(activity.btnPlay.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonsAndBackOpenTheScreensTheyName() {
        PlayActivity activity = start(3).get();
        // The handlers are called directly with a null View, so they must not use their argument.
        activity.onPlayMain(null);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onPlayScan(null);
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back must start the scan screen.
        activity.onBackPressed();
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onPlayStore(null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void loadCoverImageFromAWorkerThread() throws Exception {
        PlayActivity activity = start(3).get();
        waitFor(() -> activity.ivCover.getDrawable() != null);
        // The results go into an array because a lambda can capture only effectively final locals;
        // join makes the worker's writes visible here.
        boolean[] loaded = new boolean[2];
        Thread worker = new Thread(() -> {
            loaded[0] = activity.loadCoverImage("3.jpg");
            loaded[1] = activity.loadCoverImage("none.jpg");
        });
        worker.start();
        worker.join();
        // Idling the main looper lets any view update posted by the worker run; a width of 12
        // shows 3.jpg replaced the thumbnail, and a missing file gives false.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loaded[0]);
        assertFalse(loaded[1]);
        assertEquals(12, ((BitmapDrawable) activity.ivCover.getDrawable()).getBitmap().getWidth());
    }
}
