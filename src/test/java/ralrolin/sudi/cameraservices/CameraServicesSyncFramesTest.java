/*
 * Checks that CameraServicesSync copies the shadow camera's frames, row by row, into caller
 * buffers whose strides differ from the camera's, leaving the padding bytes alone. Each test
 * builds planes of distinct bytes and hands their concatenation to ShadowCameraDevice.setImage
 * before the camera starts, so every delivered frame carries it. It prefills the targets with a
 * marker, fetches one frame and compares every byte of every row. The After method stops the
 * camera so no sensor thread outlives its test.
 */
package ralrolin.sudi.cameraservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** CameraServicesSync with the camera device's stand-in delivering frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraDevice.class)
public class CameraServicesSyncFramesTest {

    // not a multiple of 16: NV21's rows are not padded, YV12's are (strides 48 and 32 for 36 and 18 bytes)
    private static final int WIDTH = 36;
    private static final int HEIGHT = 4;
    /**
     * Prefilled into every target, so a byte written past a row's width shows up as a mismatch.
     */
    private static final byte UNTOUCHED = (byte) 0xEE;

    private final CameraServicesSync mSync = new CameraServicesSync();

    @After
    public void stop() {
        mSync.StopCamera();
    }

    /** rows of width distinct bytes from first on, stride apart */
    private static byte[] plane(int stride, int width, int rows, int first) {
        // Bytes between width and stride stay zero, as padding. Values run first + row*width +
        // col, so with width 36 and first 100 the second row starts at 136. For these sizes
        // nothing wraps past 255, and every byte of a plane differs.
        byte[] plane = new byte[stride * rows];
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < width; col++)
                plane[row * stride + col] = (byte) (first + row * width + col);
        return plane;
    }

    private static byte[] concat(byte[]... planes) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] plane : planes)
            all.write(plane, 0, plane.length);
        return all.toByteArray();
    }

    /**
     * The buffer is direct, as the getters take it. After the prefill its position sits at the
     * limit, so the checks read with absolute get.
     */
    private static ByteBuffer target(int stride, int rows) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(stride * rows);
        while (buffer.hasRemaining())
            buffer.put(UNTOUCHED);
        return buffer;
    }

    /** each row of buffer holds the plane's row, and the bytes past width stay untouched */
    private static void assertRows(byte[] plane, int planeStride, ByteBuffer buffer, int stride, int width, int rows) {
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < stride; col++) {
                // Columns below width must match the source row at its own stride; the rest of the
                // caller's stride must still hold the marker.
                byte expected = col < width ? plane[row * planeStride + col] : UNTOUCHED;
                assertEquals("row " + row + ", byte " + col, expected, buffer.get(row * stride + col));
            }
    }

    private void start(String format) {
        assertTrue(mSync.Initialize(format.getBytes(StandardCharsets.UTF_8), WIDTH, HEIGHT));
        assertTrue(mSync.StartCamera());
    }

    @Test
    public void nv21FrameCopiesYAndInterleavedChromaAtTheCallersStrides() {
        byte[] y = plane(WIDTH, WIDTH, HEIGHT, 0);
        // NV21 chroma is HEIGHT/2 rows of WIDTH bytes, V and U interleaved, packed straight after
        // Y.
        byte[] vu = plane(WIDTH, WIDTH, HEIGHT / 2, 100);
        ShadowCameraDevice.setImage(concat(y, vu));
        start("NV21");

        // Strides 64 and 56 differ from the camera's 36, so one bulk copy would shift every row
        // after the first.
        ByteBuffer yBuffer = target(64, HEIGHT);
        ByteBuffer uvBuffer = target(56, HEIGHT / 2);
        assertTrue(mSync.GetNV21CameraFrame(yBuffer, uvBuffer, 64, 56));

        assertRows(y, WIDTH, yBuffer, 64, WIDTH, HEIGHT);
        assertRows(vu, WIDTH, uvBuffer, 56, WIDTH, HEIGHT / 2);
    }

    @Test
    public void yv12FrameCopiesYAndHandsUToUAndVToV() {
        // YV12 rows are padded to a multiple of 16: 36 Y bytes take 48, and 18 chroma bytes take
        // 32.
        int yStride = 48, chromaStride = 32;
        byte[] y = plane(yStride, WIDTH, HEIGHT, 0);
        byte[] v = plane(chromaStride, WIDTH / 2, HEIGHT / 2, 100);
        byte[] u = plane(chromaStride, WIDTH / 2, HEIGHT / 2, 200);
        ShadowCameraDevice.setImage(concat(y, v, u)); // YV12's order: Y, then V (Cr), then U (Cb)
        start("YV12");

        ByteBuffer yBuffer = target(64, HEIGHT);
        ByteBuffer uBuffer = target(40, HEIGHT / 2);
        // U and V get different strides, 40 and 36, so swapping the planes or their strides fails
        // the row check.
        ByteBuffer vBuffer = target(36, HEIGHT / 2);
        assertTrue(mSync.GetYV12CameraFrame(yBuffer, uBuffer, vBuffer, 64, 40, 36));

        assertRows(y, yStride, yBuffer, 64, WIDTH, HEIGHT);
        assertRows(u, chromaStride, uBuffer, 40, WIDTH / 2, HEIGHT / 2);
        assertRows(v, chromaStride, vBuffer, 36, WIDTH / 2, HEIGHT / 2);
    }

    @Test
    public void aGetterForTheOtherFormatReturnsFalse() {
        ByteBuffer plane = ByteBuffer.allocateDirect(WIDTH * HEIGHT);
        start("NV21");
        assertFalse(mSync.GetYV12CameraFrame(plane, plane, plane, WIDTH, WIDTH, WIDTH));
        // StartCamera refuses a camera already started, so the NV21 run is stopped before YV12 is
        // set up.
        mSync.StopCamera();

        start("YV12");
        assertFalse(mSync.GetNV21CameraFrame(plane, plane, WIDTH, WIDTH));
    }
}
