/*
 * Drives CameraServicesSync the way a native caller would. It initializes NV21 at 640 by 480, then
 * starts the camera. For three frames it puts a new synthetic image on the camera shadow, copies
 * one frame into direct Y and VU buffers and prints a few of their bytes. Then it stops the
 * camera.
 */
package ralrolin.sudi.cameraservices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The example: what the native caller does, with the camera device's stand-in filming a made-up
 * image. Run it with: mvn -B -q test -Dtest=CameraServicesSyncExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraDevice.class)
public class CameraServicesSyncExample {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** An NV21 image: Y grows along each row, and the interleaved V and U down the rows. */
    private static byte[] image(int frame) {
        // NV21 holds one Y byte per pixel plus half as much again for the interleaved VU rows:
        // 640*480*3/2 = 460800 bytes.
        byte[] image = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) (i < WIDTH * HEIGHT ? i % WIDTH + frame : i / WIDTH);
        return image;
    }

    @Test
    public void takeFrames() {
        ShadowLog.stream = System.out;
        CameraServicesSync camera = new CameraServicesSync();
        camera.Initialize("NV21".getBytes(StandardCharsets.UTF_8), WIDTH, HEIGHT);
        if (!camera.StartCamera())
            throw new IllegalStateException("the camera did not start");

        ByteBuffer y = ByteBuffer.allocateDirect(WIDTH * HEIGHT);
        ByteBuffer vu = ByteBuffer.allocateDirect(WIDTH * HEIGHT / 2);
        for (int frame = 0; frame < 3; frame++) {
            ShadowCameraDevice.setImage(image(frame * 10));
            camera.GetNV21CameraFrame(y, vu, WIDTH, WIDTH);
            // With frame 1 this prints 10 11 12, and VU[0][0] = 224 (row 480, wrapped to a byte).
            // VU[239][0] = 207 (row 719).
            System.out.printf("frame %d: Y[0][0..2] = %d %d %d, VU[0][0] = %d, VU[239][0] = %d%n", frame,
                    y.get(0) & 0xFF, y.get(1) & 0xFF, y.get(2) & 0xFF, vu.get(0) & 0xFF, vu.get(239 * WIDTH) & 0xFF);
        }
        camera.StopCamera();
    }
}
