/*
 * Exercises CameraServicesSync's configuration and lifecycle against Robolectric's stock camera
 * shadow, which previews but never calls the preview callback. A private field read by reflection
 * exposes the Camera the class opened, for checks on its parameters, preview state, callback
 * buffers and release. The calls go Initialize, StartCamera, the getters, StopCamera. A refused
 * Initialize or StartCamera leaves nothing to start.
 */
package ralrolin.sudi.cameraservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** CameraServicesSync on Robolectric's own camera, which delivers no frames. */
@RunWith(RobolectricTestRunner.class)
public class CameraServicesSyncTest {

    private final CameraServicesSync mSync = new CameraServicesSync();

    private static byte[] utf8(String format) {
        return format.getBytes(StandardCharsets.UTF_8);
    }

    private Camera camera() {
        // The field is read by name at run time, so renaming mCamera breaks these tests without a
        // compile error.
        return ReflectionHelpers.getField(mSync, "mCamera");
    }

    @Test
    public void initializeTakesNv21AndYv12AndRefusesAnyOtherFormat() {
        assertTrue(mSync.Initialize(utf8("YV12"), 320, 240));
        assertTrue(mSync.Initialize(utf8("NV21"), 320, 240));
        assertFalse(mSync.Initialize(utf8("RGBA"), 320, 240));
        // The refused RGBA call leaves no usable configuration, even though NV21 was accepted just
        // before.
        assertFalse(mSync.StartCamera());
    }

    @Test
    public void startCameraConfiguresAndStartsTheCameraOnce() {
        mSync.Initialize(utf8("NV21"), 320, 240);
        assertTrue(mSync.StartCamera());

        Camera camera = camera();
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(240, parameters.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        assertTrue(shadowOf(camera).isPreviewing());
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        assertEquals(1, buffers.size()); // the getters keep the other two
        // 115200 = 320*240*3/2, one NV21 frame at this size.
        assertEquals(115200, buffers.get(0).length);

        // A second start while the camera runs is refused.
        assertFalse(mSync.StartCamera());
        mSync.StopCamera();
    }

    @Test
    public void startCameraRefusesAFormatTheCameraDoesNotOffer() {
        mSync.Initialize(utf8("YV12"), 640, 480);
        // The stock shadow does not offer YV12, so the start is refused.
        assertFalse(mSync.StartCamera());
        // the refused start clears the configuration: Initialize must come again
        assertFalse(mSync.StartCamera());
    }

    @Test
    public void stopCameraReleasesTheCameraAndGettersRefuseUntilARestart() throws Exception {
        mSync.Initialize(utf8("NV21"), 320, 240);
        mSync.StartCamera();
        Camera first = camera();
        ByteBuffer plane = ByteBuffer.allocateDirect(320 * 240);
        // The getter runs on its own thread because, with no frames coming, it blocks until
        // StopCamera wakes it.
        FutureTask<Boolean> waiting = new FutureTask<>(() -> mSync.GetNV21CameraFrame(plane, plane, 320, 320));
        Thread reader = new Thread(waiting);
        reader.start();
        // Polls until the reader is parked in WAITING, so StopCamera lands while the getter really
        // waits. The isAlive check ends the loop if the getter returned at once.
        while (reader.getState() != Thread.State.WAITING && reader.isAlive())
            Thread.sleep(1);

        assertTrue(mSync.StopCamera());
        assertFalse(waiting.get(5, TimeUnit.SECONDS)); // the getter waiting for a frame returns
        assertTrue(shadowOf(first).isReleased());
        assertFalse(mSync.GetNV21CameraFrame(plane, plane, 320, 320));

        // No Initialize is needed here: the configuration survives the stop, and a fresh Camera is
        // opened in place of the released one.
        assertTrue(mSync.StartCamera());
        assertNotSame(first, camera());
        assertTrue(shadowOf(camera()).isPreviewing());
        mSync.StopCamera();
    }
}
