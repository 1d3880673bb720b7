/*
 * Opens an Android camera for preview into a GL texture, choosing its preview size from a table of
 * sizes gathered once per process. discoveryDevice probes every camera and stores the hardware id
 * and size table for one back and one front camera in static arrays. openCamera reads facing,
 * frame rate, orientation, aspect ratio and video level from a MediaFormat, picks a size and
 * applies the parameters. Calls go openCamera, startPreview, stopPreview, closeCamera; the middle
 * two do nothing without an open camera.
 */
package cn.talroro.playerlibrary.video.camera;

import android.hardware.Camera;
import android.media.MediaFormat;
import android.util.Log;

import cn.talroro.playerlibrary.opengles.model.VideoModel;
import cn.talroro.playerlibrary.video.CameraFormat;

import java.io.IOException;
import java.util.List;

public class OpenGLESCamera {
    private static final String TAG = "OpenGLESCamera";

    public static final int DEVICE_FACING_BACK = 0;
    public static final int DEVICE_FACING_FRONT = 1;

    public static final String ExceptionCameraNotFound = "Camera not found";
    public static final String ExceptionCameraInvalidParams = "Camera invalid params";
    public static final String ExceptionCameraOpenFailed = "Camera open failed";

    /**
     * A facing index, DEVICE_FACING_BACK or DEVICE_FACING_FRONT, not the hardware camera id;
     * mDevices maps one to the other.
     */
    private int mDeviceId = -1;
    private int mFrameRate = 30;
    private int mOrientation = -1;              // 屏幕方向为 0 横屏，为 1 竖屏

    private Camera mCamera = null;
    private VideoModel mVideoModel = null;

    /**
     * Static caches indexed by facing; an entry stays -1 or null for a facing with no camera.
     */
    private static int[] mDevices = null;
    private static CameraFormat[] cameraFormats = null;

    public static CameraFormat[] discoveryDevice() {
        // Probing runs only on the first call. When several cameras share a facing, the one with
        // the highest index wins because it is written last.
        if (cameraFormats == null) {
            mDevices = new int[]{-1, -1};
            cameraFormats = new CameraFormat[]{null, null};
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mDevices[DEVICE_FACING_FRONT]      = i;
                    cameraFormats[DEVICE_FACING_FRONT] = discoveryResolution(i);
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mDevices[DEVICE_FACING_BACK]      = i;
                    cameraFormats[DEVICE_FACING_BACK] = discoveryResolution(i);
                }
            }
        }
        return cameraFormats;
    }

    private static CameraFormat discoveryResolution(int deviceCameraId) {
        // Each camera is opened briefly just to read its parameters and is released before
        // returning.
        Camera camera = Camera.open(deviceCameraId);
        Camera.Parameters parameters = camera.getParameters();

        CameraFormat cameraFormat = new CameraFormat();

        // Height 1080 goes to slot 0 and height 720 to slot 1, a later match overwriting an
        // earlier one; any other height competes for slot 2, which keeps the tallest, e.g. 640x480
        // beats 320x240.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            Log.d(TAG, "Supported size " + size.width + "x" + size.height);

            float scale = (float) size.width / size.height;
            if (scale == CameraFormat.ASPECT_RATIO_MODE_4_3) {
                if (size.height == 1080) {
                    cameraFormat.sizes_4_3[0] = new CameraFormat.Size(size.width, size.height);
                    continue;
                } else if (size.height == 720) {
                    cameraFormat.sizes_4_3[1] = new CameraFormat.Size(size.width, size.height);
                    continue;
                } else if (cameraFormat.sizes_4_3[2] == null || size.height > cameraFormat.sizes_4_3[2].height) {
                    cameraFormat.sizes_4_3[2] = new CameraFormat.Size(size.width, size.height);
                }
            }
        }
        // Fills the 16:9 table by the same rules, e.g. 1920x1080 gives 1.7777778f, equal to
        // 16.f/9, and lands in slot 0.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            float scale = (float) size.width / size.height;
            if (scale == CameraFormat.ASPECT_RATIO_MODE_16_9) {
                if (size.height == 1080) {
                    cameraFormat.sizes_16_9[0] = new CameraFormat.Size(size.width, size.height);
                    continue;
                } else if (size.height == 720) {
                    cameraFormat.sizes_16_9[1] = new CameraFormat.Size(size.width, size.height);
                    continue;
                } else if (cameraFormat.sizes_16_9[2] == null || size.height > cameraFormat.sizes_16_9[2].height) {
                    cameraFormat.sizes_16_9[2] = new CameraFormat.Size(size.width, size.height);
                }
            }
        }

        camera.release();
        return cameraFormat;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public CameraFormat getCurrentFormat() {
        // Null until openCamera has set a facing; after that, the cached table for that facing.
        if (cameraFormats == null || mDeviceId <= -1) {
            return null;
        } else {
            return cameraFormats[mDeviceId];
        }
    }

    public void openCamera(MediaFormat mediaFormat) throws Exception {
        if (mediaFormat == null) {
            throw new Exception(ExceptionCameraInvalidParams);
        }

        // All five keys are read unconditionally, so each must be set in the MediaFormat.
        mDeviceId       = mediaFormat.getInteger(CameraFormat.CAMERA_FACING);
        mFrameRate      = mediaFormat.getInteger(CameraFormat.FRAME_RATE);
        mOrientation    = mediaFormat.getInteger(CameraFormat.SCREEN_ORIENTATION);

        // This is the shared cached table, so the mode fields written below stay on it for later
        // callers.
        CameraFormat cameraFormat = discoveryDevice()[mDeviceId];
        if (cameraFormat == null) {
            throw new Exception(ExceptionCameraNotFound);
        }

        // Orientation 1 marks the feed for a -90 rotation in startPreview; any other value means
        // none.
        if (mOrientation == 1) {
            cameraFormat.isRotate = true;
        } else {
            cameraFormat.isRotate = false;
        }

        cameraFormat.videoLevelMode  = mediaFormat.getInteger(CameraFormat.VIDEO_LEVEL);
        cameraFormat.aspectRatioMode = mediaFormat.getFloat(CameraFormat.ASPECT_RATIO);

        CameraFormat.Size[] sizes = null;
        if (cameraFormat.aspectRatioMode == CameraFormat.ASPECT_RATIO_MODE_4_3) {
            sizes = cameraFormat.sizes_4_3;
        } else if (cameraFormat.aspectRatioMode == CameraFormat.ASPECT_RATIO_MODE_16_9) {
            sizes = cameraFormat.sizes_16_9;
        }

        // fall back to lower video levels until a supported size is found
        CameraFormat.Size size = null;
        // E.g. a 16:9 request at level 0 on a camera offering 1280x720 but no 1920x1080 moves to
        // level 1 and uses 1280x720; the raised level is written back to videoLevelMode.
        while (true) {
            size = sizes[cameraFormat.videoLevelMode];
            if (size == null) {
                cameraFormat.videoLevelMode++;
            } else {
                break;
            }
            if (cameraFormat.videoLevelMode > CameraFormat.VIDEO_LEVEL_MODE_480P) {
                throw new Exception(ExceptionCameraOpenFailed);
            }
        }

        Log.d(TAG, size.toString());
        // mDevices maps the facing index to the hardware id recorded during discovery.
        mCamera = Camera.open(mDevices[mDeviceId]);

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setRecordingHint(true);  // 高帧率
        parameters.setPreviewSize(size.width, size.height);
        // Fps ranges are in thousandths of a frame per second, so 30 fps asks for the fixed range
        // 30000 to 30000.
        parameters.setPreviewFpsRange(mFrameRate * 1000, mFrameRate * 1000);
        parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // If the fixed range is rejected, retries with the first supported range whose upper bound
        // reaches the target. If none does, the last supported range is used. A second rejection
        // propagates.
        try {
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();

            List<int[]> rangeList = parameters.getSupportedPreviewFpsRange();

            for(int i=0; i<rangeList.size(); i++) {
                int[] range = rangeList.get(i);
                Log.d(TAG, "Supported fps range: " + range[0] + "->" + range[1]);

                // E.g. a 30 fps target with ranges [15000,15000] and [7000,30000]: the first tops
                // out at 15000, so the second is applied.
                if (range[1] >= mFrameRate * 1000 || i == rangeList.size() - 1) {
                    parameters.setPreviewFpsRange(range[0], range[1]);

                    mCamera.setParameters(parameters);
                    break;
                }
            }
        }
    }

    /**
     * Does nothing when no camera is open; after it, openCamera must run again before startPreview
     * has any effect.
     */
    public void closeCamera() {
        if (mCamera != null) {
            Log.d(TAG, "closeCamera enter");
            mCamera.release();
            mCamera = null;
            Log.d(TAG, "closeCamera exit");
        }
    }

    public void startPreview(VideoModel videoModel) {
        if (mCamera != null) {
            this.mVideoModel = videoModel;
            // isRotate comes from the orientation given to the last openCamera and is applied to
            // the model before frames start.
            if (getCurrentFormat().isRotate) {
                videoModel.setRotate(-90, 0.f, 0.f, 1.f);
            }

            try {
                mCamera.setPreviewTexture(mVideoModel.getSurfaceTexture());
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
            try {
                // Detaching the texture leaves the camera open, so startPreview can run again
                // later, even with a different model.
                mCamera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
