/*
 * Tests for the scanning screen, where CameraStandIn returns the same JPEG for every picture and
 * Servers answers the page search. The tests begin a scan by firing surfaceCreated themselves on
 * the holder's callbacks. They then check that a match opens PlayActivity with the page id, that
 * an empty result leads to another upload, that failed uploads are reported through ACRA while the
 * screen stays open, and that pausing releases the camera.
 */
package cn.belvolix.dxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.acra.ACRA;
import org.acra.ReportField;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.CameraStandIn;
import stubs.Servers;

public class ScanActivityTest extends StandInTest {

    ActivityController<ScanActivity> controller;
    ScanActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each picture the camera takes is this 640 by 480 file.
        CameraStandIn.pictureFile = write("picture.jpg", jpeg(640, 480, 0)).getPath();
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        activity = controller.get();
    }

    void surfaceCreated() {
        // Calls each callback that the activity registered on Robolectric's fake holder, passing
        // the activity's own holder.
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(activity.surfaceHolder);
        }
    }

    // The camera's picture is black (Robolectric's legacy graphics upload black anyway): the black page is found.
    @Test
    public void foundPageOpensPlayActivity() throws Exception {
        write("images/7.jpg", jpeg(8, 8, 0x000000));
        write("images/8.jpg", jpeg(8, 8, 0xffffff));
        surfaceCreated();
        waitFor(activity::isFinishing);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(7, play.getIntExtra("AudioId", 0));
        // The image that reaches the server is 448 wide and 480 high, so it is narrower than the
        // 640 by 480 picture.
        assertEquals(448, Servers.lastUpload.getWidth());
        assertEquals(480, Servers.lastUpload.getHeight());
    }

    @Test
    public void nothingFoundTakesAnotherPicture() throws Exception {
        write("images/8.jpg", jpeg(8, 8, 0xffffff));
        Servers.lastUpload = null;
        surfaceCreated();
        waitFor(() -> Servers.lastUpload != null);
        // Clearing lastUpload a second time and waiting for it again proves that another picture
        // was uploaded after the empty result.
        Servers.lastUpload = null;
        waitFor(() -> Servers.lastUpload != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedUploadIsReportedSilentlyAndScanningGoesOn() throws Exception {
        Queue<String> reports = new ConcurrentLinkedQueue<>();
        // Reports go to a queue instead of being sent; the queue is concurrent because reports may
        // come from threads other than the test's.
        ACRA.getErrorReporter().setReportSender((context, report) -> reports.add(report.get(ReportField.STACK_TRACE)));
        // With the search server stopped every upload fails, so more than one refused-connection
        // report shows that scanning kept retrying.
        servers[1].stop(0);
        surfaceCreated();
        waitFor(() -> reports.stream().filter(report -> report.contains("Connection refused")).count() > 1);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void buttonsOpenWhatTheyNameAndPauseReleasesTheCamera() {
        activity.onScanMain(null);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onScanHelp(null);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onScanStore(null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // surfaceCreated comes first so that activity.camera is set before the pause.
        surfaceCreated();
        Camera camera = activity.camera;
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
