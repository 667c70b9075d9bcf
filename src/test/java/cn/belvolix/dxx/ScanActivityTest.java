package cn.belvolix.dxx;

import static cn.belvolix.dxx.PlayActivityTest.jpeg;
import static cn.belvolix.dxx.PlayActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.acra.ACRA;
import org.acra.ReportField;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.CameraStandIn;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpServer[] servers;
    ActivityController<ScanActivity> controller;
    ScanActivity activity;

    @Before
    public void setUp() throws Exception {
        File picture = folder.newFile("picture.jpg");
        Files.write(picture.toPath(), jpeg(640, 480));
        CameraStandIn.pictureFile = picture.getPath();
        folder.newFolder("images");
        servers = Servers.start(folder.getRoot());
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    void page(int id, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, rgb);
        }
        ImageIO.write(image, "jpg", new File(folder.getRoot(), "images/" + id + ".jpg"));
    }

    void surfaceCreated() {
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(activity.surfaceHolder);
        }
    }

    // Robolectric's legacy graphics upload a black picture: the black page is found, the white one is not.
    @Test
    public void foundPageOpensPlayActivity() throws Exception {
        page(7, 0x000000);
        page(8, 0xffffff);
        surfaceCreated();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(7, play.getIntExtra("AudioId", 0));
        assertTrue(activity.isFinishing());
        assertEquals(448, Servers.lastUpload.getWidth());
        assertEquals(480, Servers.lastUpload.getHeight());
    }

    @Test
    public void nothingFoundTakesAnotherPicture() throws Exception {
        page(8, 0xffffff);
        Servers.lastUpload = null;
        surfaceCreated();
        waitFor(() -> Servers.lastUpload != null);
        Servers.lastUpload = null;
        waitFor(() -> Servers.lastUpload != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedUploadIsReportedSilently() throws Exception {
        BlockingQueue<String> reports = new ArrayBlockingQueue<>(10);
        ACRA.getErrorReporter().setReportSender((context, report) -> reports.add(report.get(ReportField.STACK_TRACE)));
        servers[1].stop(0);
        surfaceCreated();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String report = reports.poll(10, TimeUnit.SECONDS);
        assertTrue(report, report.contains("Connection refused"));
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
        surfaceCreated();
        Camera camera = activity.camera;
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
