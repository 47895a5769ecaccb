/*
 * Stand-in for the camera device, not a real camera: Robolectric has no camera hardware, so this
 * shadow of android.hardware.Camera plays the sensor. It offers YV12 ("yuv420p") beside the
 * preview formats of Robolectric's camera, and from startPreview until stopPreview or release a
 * thread of its own fills, frame after frame, the next buffer handed to addCallbackBuffer with the
 * image set by setImage (bytes already laid out as the camera lays out the chosen format), then
 * calls the preview callback with it. With no buffer left, the frame is skipped.
 */
package ralrolin.sudi.cameraservices;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    private static final long FRAME_MILLIS = 1000 / 30;

    private static volatile byte[] sImage = new byte[0];

    @RealObject
    private Camera mRealCamera;
    private final ConcurrentLinkedQueue<byte[]> mBuffers = new ConcurrentLinkedQueue<>();
    private volatile Camera.PreviewCallback mCallback;
    private Thread mSensor;

    /** The image that every following frame carries. */
    public static void setImage(byte[] image) {
        sImage = image;
    }

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        // Reports a fixed list of preview formats that includes yuv420p, whatever the parameters
        // from Robolectric's camera listed.
        parameters.set("preview-format-values", "yuv420sp,yuv420p,jpeg");
        return parameters;
    }

    @Override
    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        mBuffers.add(buffer);
    }

    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        mCallback = callback;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (mSensor != null)
            return;
        // Unlike Robolectric's own camera, which calls no preview callback, this shadow delivers
        // frames from a thread.
        mSensor = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] buffer = mBuffers.poll();
                    if (buffer != null && mCallback != null) {
                        byte[] image = sImage;
                        // Copies only as many bytes as both arrays hold, so a shorter image leaves
                        // the buffer's tail as it was.
                        System.arraycopy(image, 0, buffer, 0, Math.min(image.length, buffer.length));
                        mCallback.onPreviewFrame(buffer, mRealCamera);
                    }
                    Thread.sleep(FRAME_MILLIS);
                }
            } catch (InterruptedException e) {
                // the preview stopped
            }
        }, "camera-sensor");
        mSensor.start();
    }

    @Override
    @Implementation
    protected void stopPreview() {
        if (mSensor != null) {
            mSensor.interrupt();
            try {
                mSensor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mSensor = null;
        }
        super.stopPreview();
    }

    @Override
    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }
}
