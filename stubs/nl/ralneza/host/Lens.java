/*
 * Stand-in for the camera's sensor: Robolectric's ShadowCamera hands takePicture an empty array.
 * This shadow hands the jpeg callback the bytes of the image the user holds in front of the lens
 * (the start's verb "lens").
 */
package nl.ralneza.host;

import android.hardware.Camera;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class Lens extends ShadowCamera {

    /** The image in front of the lens. */
    public static File beeld;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback sluiter, Camera.PictureCallback rauw,
                               Camera.PictureCallback jpeg) {
        if (sluiter != null) sluiter.onShutter();
        if (jpeg == null) return;
        try {
            jpeg.onPictureTaken(Files.readAllBytes(beeld.toPath()), camera);
        } catch (Exception e) {
            throw new IllegalStateException("geen beeld voor de lens", e);
        }
    }
}
