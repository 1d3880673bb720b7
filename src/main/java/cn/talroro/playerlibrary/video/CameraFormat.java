/*
 * Describes camera capture settings: the string keys read from a MediaFormat when a camera is
 * opened, the aspect-ratio and video-level constants, and one instance per camera holding its
 * supported preview sizes plus the modes chosen at the last open.
 */
package cn.talroro.playerlibrary.video;

public class CameraFormat {
    public static final String FRAME_RATE       = "frame-rate";
    public static final String CAMERA_FACING    = "camera-facing";                  // 摄像头类型 DEVICE_...
    public static final String SCREEN_ORIENTATION = "screen-orientation";           // 屏幕方向
    public static final String ASPECT_RATIO     = "aspect-ratio";                   // 视频画幅比率
    public static final String VIDEO_LEVEL      = "video-level";                    // 视频等级

    /**
     * Ratios are matched by exact float equality against width/height computed in float, e.g.
     * 640/480 and 4.f/3 both round to 1.3333334f.
     */
    public static final float ASPECT_RATIO_MODE_4_3     = (4.f/3);                  // 画幅比例[4:3] 4.0/3.0
    public static final float ASPECT_RATIO_MODE_16_9    = (16.f/9);                 // 画幅比例[16:9] 16.0/9.0

    public static final int VIDEO_LEVEL_MODE_1080P = 0;
    public static final int VIDEO_LEVEL_MODE_720P = 1;
    public static final int VIDEO_LEVEL_MODE_480P = 2;

    public static final int SIZE_ALIGN = 16;

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width  = width;
            this.height = height;
        }

        public String toString() {
            return "camera video size: " + width + "x" + height;
        }
    }

    /**
     * Indexed by VIDEO_LEVEL_MODE_*: slot 0 holds a size of height 1080, slot 1 height 720, and
     * slot 2 the tallest other height; a slot stays null when the camera offers no match.
     */
    public Size[]  sizes_4_3  = {null, null, null, null};
    public Size[]  sizes_16_9 = {null, null, null, null};
    /**
     * Set by openCamera on the cached instance, so these values persist between opens.
     */
    public int     videoLevelMode = 0;
    public float   aspectRatioMode = 0.f;
    public boolean isRotate = false;
}
