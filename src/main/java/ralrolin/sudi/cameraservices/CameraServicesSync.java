/*
 * Wraps the legacy android.hardware.Camera preview in a blocking frame API. Initialize records a
 * format and size, StartCamera opens and configures the camera and registers this object as the
 * preview callback, and the Get*CameraFrame methods wait for a fresh frame and copy its planes
 * into caller ByteBuffers at the given row strides. Three byte arrays rotate between camera and
 * getters: the camera fills one, onPreviewFrame swaps it into mBack, and a getter swaps mBack into
 * mFront before copying, with mLock guarding each swap. The mFrames counter under newFrameEvent
 * tells getters a new frame came, and StopCamera clears mStarted and wakes them. Calls must go
 * Initialize, StartCamera, then getters.
 */
package ralrolin.sudi.cameraservices;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

public class CameraServicesSync implements Camera.PreviewCallback {

    /**
     * A null mConf means Initialize has not succeeded, or StartCamera found the format
     * unsupported.
     */
    private class Configuration {
        public int     mFormat = ImageFormat.NV21;
        public int     mWidth;
        public int     mHeight;
    }

    private Camera          mCamera    = null;
    private SurfaceTexture  mSurfaceTex = null;
    private Configuration   mConf;
    /**
     * Frame-arrival monitor: onPreviewFrame bumps mFrames and notifies under it, and getters wait
     * on it.
     */
    private Object newFrameEvent = new Object();
    private Object          mLock = new Object(); // guards the swaps between the frame buffers
    private long            mFrames = 0; // frames delivered, guarded by newFrameEvent

    /**
     * mFront is what a getter copies from, mBack holds the newest completed frame, and mThird is
     * the buffer lent to the camera.
     */
    private byte mFront[];
    private boolean mStarted = false;
    private byte mBack[];
    private byte mThird[];

    public CameraServicesSync(){
        Log.i("[CameraServicesSync]", "Creates a new synchrone camera services");
    }

    /**
     * conf is the format name in UTF-8; only "NV21" and "YV12" are accepted, otherwise mConf stays
     * null and false is returned. Width and height are only checked later, by the camera.
     */
    public boolean Initialize(byte conf[], int width, int height) {
        Log.i("[CameraServicesSync] - ", "Tries to initialize...");

        String format = new String( conf, Charset.forName("UTF-8") );
        mConf = new Configuration();
        if( format.equals("NV21") )
            mConf.mFormat = ImageFormat.NV21;
        else if( format.equals("YV12") )
            mConf.mFormat = ImageFormat.YV12;
        else {
            mConf = null;
            Log.e("[CameraServicesSync] - ", "Unknown format.");
            return false;
        }
        mConf.mWidth  = width;
        mConf.mHeight = height;

        return true;
    }

    /**
     * Needs a successful Initialize. Returns false if the camera is already open, if the preview
     * texture can't be set, or if the preview format is unsupported.
     */
    public boolean StartCamera() {
        Log.i("[CameraServicesSync] - ", "Tries to start...");
        if(mConf == null){
            Log.e("[CameraServicesSync] - ", "The camera is not initialized");
            return false;
        }

        if( mCamera == null ) {
            // An offscreen SurfaceTexture gives the preview a target, so no view is needed.
            mSurfaceTex = new SurfaceTexture(10);
            mCamera = Camera.open();
            try {
                mCamera.setPreviewTexture(mSurfaceTex);
            } catch (IOException t) {
                mCamera.release();
                mCamera = null;
                return false;
            }
            Camera.Parameters param = mCamera.getParameters();

            List<Integer> formats = param.getSupportedPictureFormats();
            Log.i("[CameraServicesSync] - ", "Supported Picture formats:");
            for (Integer f : formats)
                Log.i("[CameraServicesSync] - ", FormatToString(f));

            formats = param.getSupportedPreviewFormats();
            Log.i("[CameraServicesSync] - ", "[Supported Preview formats:");
            for (Integer f : formats)
                Log.i("[CameraServicesSync] - ", FormatToString(f));
            // Clearing mConf makes later StartCamera calls fail until Initialize is called again;
            // StopCamera releases the camera opened above.
            if( !formats.contains(mConf.mFormat) ) { // means the format is not supported
                Log.e("[CameraServicesSync] - ", "The requested format (" + FormatToString(mConf.mFormat) + ") is not supported.");
                mConf = null;
                StopCamera();
                return false;
            }

            List<Camera.Size> sizes = param.getSupportedPictureSizes();
            Log.i("[CameraServicesSync] - ", "Supported sizes:");
            for (Camera.Size s : sizes)
                Log.i("[CameraServicesSync] - ", s.width + "x" + s.height);

            param.setPreviewFormat(mConf.mFormat);
            param.setPreviewSize(mConf.mWidth, mConf.mHeight);
            param.setPictureSize(mConf.mWidth, mConf.mHeight);

            mCamera.setParameters(param);

            // Buffers must exist before one is queued with the camera.
            InitBuffers();
            // Only the third buffer: mFront and mBack belong to the frame getters.
            mCamera.addCallbackBuffer(mThird);
            // In buffer mode, frames arrive only in buffers queued by addCallbackBuffer, so
            // onPreviewFrame requeues one every time.
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();

            mStarted = true;
            return true;
        }
        return false;
    }

    /**
     * Works whether or not the camera is open, and still wakes waiting getters; always returns
     * true.
     */
    public boolean StopCamera() {
        if (mCamera != null) {
            mStarted = false;
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mSurfaceTex.release();
        }
        synchronized (newFrameEvent) {
            newFrameEvent.notifyAll(); // a getter waiting for a frame returns false
        }
        return true;
    }

    /**
     * Copies height rows of width luma bytes to yBuffer at yRowStride, then height/2 rows of width
     * interleaved VU bytes to uvBuffer at uvRowStride.
     */
    public boolean GetNV21CameraFrame(ByteBuffer yBuffer, ByteBuffer uvBuffer, int yRowStride, int uvRowStride){
        if( !mStarted )
        {
            Log.e("[CameraServices]" , "Camera not started");
            return false;
        }

        if( mConf.mFormat != ImageFormat.NV21 )
        {
            Log.e("[CameraServices]" , "The camera image format is different from the requested one.");
            return false;
        }

        try
        {
            synchronized (newFrameEvent){
                // Waits for a frame delivered after the call starts. StopCamera or an interrupt
                // ends the wait, and then no frame is copied.
                long frames = mFrames;
                // Comparing with a snapshot means a frame delivered before the call doesn't count,
                // and the loop also absorbs spurious wakeups.
                while (frames == mFrames && mStarted)
                    newFrameEvent.wait();
                if (!mStarted)
                    return false;
            }
        }   catch (InterruptedException e)  {
            Log.e("CameraServices", "Interrupted while waiting for a frame");
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }

        // swapping buffers from front to back
        synchronized (mLock)
        {
            // The newest frame moves to mFront; the old front becomes mBack and is handed to the
            // camera on the next callback.
            byte t[];
            t = mFront;
            mFront = mBack;
            mBack = t;
        }

        int row = 0;

        // defining the length of the Y buffer
        int lenY  = mConf.mWidth;
        // dimY is where the chroma rows start, e.g. 307200 for 640x480.
        int dimY = lenY * mConf.mHeight;

        for(row = 0; row < mConf.mHeight; row++) {
            yBuffer.position(row * yRowStride);
            yBuffer.put(mFront, row * lenY, mConf.mWidth);
        }

        // UV buffer length
        int lenUV = mConf.mWidth;

        for(row = 0; row <  mConf.mHeight / 2; row++){
            uvBuffer.position(row * uvRowStride);
            uvBuffer.put(mFront, dimY + row * lenUV, mConf.mWidth);
        }

        return true;

    }

    /**
     * Same wait and swap as the NV21 getter; copies the full Y plane, then U and V at half width
     * and half height into their own buffers.
     */
    public boolean GetYV12CameraFrame(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int yRowStride, int uRowStride, int vRowStride) {
        if (!mStarted) {
            Log.e("[CameraServices]", "Camera not started");
            return false;
        }

        if (mConf.mFormat != ImageFormat.YV12) {
            Log.e("[CameraServices]", "The camera image format is different from the requested one.");
            return false;
        }

        try {
            synchronized (newFrameEvent) {
                long frames = mFrames;
                while (frames == mFrames && mStarted)
                    newFrameEvent.wait();
                if (!mStarted)
                    return false;
            }
        } catch (InterruptedException e){
            Log.e("CameraServices", "Interrupted while waiting for a frame");
            Thread.currentThread().interrupt();
            return false;
        }

        // swapping buffers from front to back
        synchronized (mLock) {
            byte t[];
            t = mFront;
            mFront = mBack;
            mBack = t;
        }

        int row;
        // defining the length of the Y buffer
        int lenY = (mConf.mWidth + 15) / 16 * 16;
        int dimY = lenY * mConf.mHeight;

        // Rows are rounded up to a multiple of 16 bytes. For width 100, lenY is 112 and lenU is 64.
        int lenU = (lenY/2 + 15) / 16 * 16;
        // For 100x80, dimY is 112*80 = 8960 and dimU is 64*40 = 2560, so V starts at 8960 and U at
        // 11520.
        int dimU = lenU * (mConf.mHeight / 2);

        int lenV = lenU;

        // YV12 stores the V (Cr) plane right after Y, then the U (Cb) plane.
        int ofsU = dimY + dimU;
        int ofsV = dimY;

        for(row = 0; row < mConf.mHeight; row++){
            yBuffer.position(row * yRowStride);
            yBuffer.put(mFront, row * lenY, mConf.mWidth);
        }

        // Only halfWidth bytes of each chroma row are copied; stepping by lenU skips the row
        // padding.
        int halfWidth  = mConf.mWidth / 2;
        int halfHeight = mConf.mHeight / 2;
        for (row = 0; row < halfHeight; row++) {
            uBuffer.position(row * uRowStride);
            uBuffer.put(mFront, ofsU + row * lenU, halfWidth);

            vBuffer.position(row * vRowStride);
            vBuffer.put(mFront, ofsV + row * lenV, halfWidth);
        }

        return true;
    }

    /**
     * bytes is the buffer just filled. Swapping it into mBack and returning the old mBack keeps
     * one buffer queued with the camera while mFront stays with the getters.
     */
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        mThird = bytes;
        synchronized (mLock)
        {
            byte t[];
            t = mBack;
            mBack = mThird;
            mThird = t;
        }
        // The buffer requeued is the previous mBack, so the camera never writes into mFront.
        mCamera.addCallbackBuffer(mThird);

        synchronized (newFrameEvent){
            mFrames++;
            // notify wakes one waiter per frame, while StopCamera uses notifyAll to release every
            // waiter.
            newFrameEvent.notify();
        }
    }

    /**
     * Sizes all three buffers with the padded YV12 layout, also used for NV21: Y rows rounded up
     * to 16 bytes, plus two chroma planes of rounded half rows over half the height. For 640x480
     * that is 307200 + 320*240*2 = 460800 bytes.
     */
    private void InitBuffers()
    {
        switch( mConf.mFormat )
        {
            case ImageFormat.YV12:
            case ImageFormat.NV21:
            {
                int lenY = (mConf.mWidth + 15) / 16 * 16;
                int len = lenY * mConf.mHeight;

                int lenVU = (lenY/2 + 15) / 16 * 16;
                len += lenVU * (mConf.mHeight /2) * 2;

                mFront = new byte[len];
                mBack = new byte[len];
                mThird = new byte[len];
                break;
            }
        }
    }

    /**
     * Names an ImageFormat constant for the logs; values not listed give "default".
     */
    private String FormatToString(int format)
    {
        String ret = "default";
        switch(format)
        {
            case ImageFormat.NV21:
                ret = "NV21";
                break;
            case ImageFormat.NV16:
                ret = "NV16";
                break;
            case ImageFormat.YV12:
                ret = "YV12";
                break;
            case ImageFormat.YUY2:
            case ImageFormat.JPEG:
                ret = "JPEG";
                break;
            case ImageFormat.RGB_565:
                ret = "RGB_565";
                break;
            case ImageFormat.UNKNOWN:
                ret = "UNKNOWN";
                break;
        }

        return ret;
    }

}
