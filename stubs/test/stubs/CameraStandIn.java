// Stand-in for the camera (a device): Robolectric's camera shadow, but its pictures are the bytes of a JPEG file
// named by pictureFile (by default the system property camera.picture), given by the test or run.
package stubs;

import android.hardware.Camera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    public static String pictureFile = System.getProperty("camera.picture");
    @RealObject Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        try {
            jpeg.onPictureTaken(Files.readAllBytes(Paths.get(pictureFile)), camera);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
