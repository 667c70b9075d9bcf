/*
 * Base class for the Robolectric tests that need HTTP servers: the servers serve the rule's
 * temporary folder and are stopped with no delay after each test. Subclasses put the served files
 * into that folder with write and jpeg, and wait for asynchronous results with waitFor.
 */
package cn.belvolix.dxx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Servers;

// Starts the server stand-ins on a temporary folder that each test fills.
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept so that stopServers, and any test that needs a server down, can stop them; stopping
     * frees ports 80 and 4212 for the next test.
     */
    HttpServer[] servers;

    @Before
    public void startServers() throws Exception {
        servers = Servers.start(folder.getRoot());
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    File write(String name, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Creates the parent folders, so names such as audio/3.mp3 land directly in the layout
        // that the servers read.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), data).toFile();
    }

    static byte[] jpeg(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Fills every pixel with one colour: i walks row by row, with x = i % width and y = i /
        // width.
        for (int i = 0; i < width * height; i++) {
            image.setRGB(i % width, i / width, rgb);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, at least ten seconds in all, idling the main looper
     * each round so posted work runs; the final assert fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
