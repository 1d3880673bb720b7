/*
 * Renders video frames as a textured full-screen quad. buildTexture creates an external OES
 * texture and wraps it in a SurfaceTexture and a Surface that a frame producer writes into.
 * buildVertex and buildShader prepare the quad's buffers and program, and renderModel draws it.
 * onFrameAvailable only raises a flag under textureLock; renderModel, on the GL thread, consumes
 * that flag, latches the newest frame with updateTexImage and then draws with the frame's
 * transform matrix. The build methods must run before renderModel, because it uses the buffers,
 * program handle, locations and SurfaceTexture they create; the destroy methods release those same
 * objects.
 */
package cn.talroro.playerlibrary.opengles.model;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import cn.talroro.playerlibrary.opengles.GLES;
import cn.talroro.playerlibrary.opengles.Model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VideoModel extends Model implements SurfaceTexture.OnFrameAvailableListener
{
    /**
     * Passes the color through and places each vertex by the MVP matrix. Texture coordinates are
     * mapped through uTexMatrix, so the SurfaceTexture transform is applied per vertex.
     */
    private static final String videoVertexShader =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uTexMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "attribute vec4 aColor;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "varying vec4 vColor;\n" +
                    "void main() {\n" +
                    "    vColor = aColor;\n" +
                    "    gl_Position = uMVPMatrix * aPosition;\n" +
                    "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                    "}\n";

    /**
     * The external-image extension and samplerExternalOES are needed to sample a texture bound to
     * GL_TEXTURE_EXTERNAL_OES; the sample is tinted by multiplying it with the vertex color.
     */
    private static final String videoFragmentShader =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec4 vColor;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = vColor * texture2D(sTexture, vTextureCoord);\n" +
                    "}\n";

    /**
     * Bytes per float, used to size the direct buffers and to compute attribute strides.
     */
    private static final int FLOAT_SIZE = 4;
    /**
     * Floats per vertex in the position and texture-coordinate arrays, so their stride is 4 * 2 =
     * 8 bytes.
     */
    private static final int VERTEX_STRIDE = 2;


    public interface TextureAvailableCallback
    {
        void onTextureAvailable();
    }



    private final TextureAvailableCallback mCallback;

    /**
     * 用于获取SurfaceTexture对象的Surface，在需要设置视频源的地方使用
     */
    private Surface mSurface = null;

    /**
     * 在buildTexture中创建的SurfaceTexture对象，在destroyTexture中释放
     */
    private SurfaceTexture mSurfaceTexture = null;

    /**
     * 外部传入的帧刷新回调
     */
    private SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener = null;


    private int maPositionLoc;
    private int maTextureCoordLoc;
    private int muMVPMatrixLoc;
    private int muTexMatrixLoc;
    private int maColorLoc;
    private float[] mMvpMatrix = new float[16];
    private float[] mTextureMatrix = new float[16];

    /**
     * Two triangles covering clip space from -1 to 1 on both axes, six (x, y) vertices; each pair
     * lines up with the same index in mTextureCoordinate, so (-1,-1) samples (0,0) and (1,1)
     * samples (1,1).
     */
    final float[] mVertexPosition =
    {
        -1.0f,-1.0f, 1.0f,-1.0f, -1.0f,1.0f,
        -1.0f, 1.0f, 1.0f,-1.0f,  1.0f,1.0f
    };
    /**
     * Six RGBA entries, 24 floats; they only size and fill the color buffer in buildVertex, since
     * renderModel overwrites that buffer on every draw.
     */
    float[] mVertexColor =
    {
        1.0f,1.0f,1.0f,1.0f, 1.0f,1.0f,1.0f,1.0f, 1.0f,1.0f,1.0f,1.0f,
        1.0f,1.0f,1.0f,1.0f, 1.0f,1.0f,1.0f,1.0f, 1.0f,1.0f,1.0f,1.0f
    };
    final float[] mTextureCoordinate =
    {
        0.0f,0.0f, 1.0f,0.0f, 0.0f,1.0f,
        0.0f,1.0f, 1.0f,0.0f, 1.0f,1.0f
    };

    private FloatBuffer mVertexPositionBuffer;
    private FloatBuffer mTextureCoordinateBuffer;
    private FloatBuffer mVertexColorBuffer;

    private int[] mVBO = new int[2];
    private int mProgramHandle;
    private int mTextureId = -1;
    private boolean mIsTextureAvailable = false;
    /**
     * Green and blue factor of the tint written in renderModel; red and alpha stay 1.
     */
    private float color = 1;

    public VideoModel(TextureAvailableCallback callback)
    {
        mCallback = callback;
        // modelMatrix is inherited from Model; starting at identity leaves the quad untransformed
        // by the model step.
        Matrix.setIdentityM(modelMatrix, 0);
    }

    public int getTextureId()
    {
        return mTextureId;
    }

    public Surface getSurface()
    {
        return mSurface;
    }

    public SurfaceTexture getSurfaceTexture()
    {
        return mSurfaceTexture;
    }

    @Override
    protected void buildVertex() throws Exception
    {
        Log.d("GLES", "VideoModel buildVertex enter");
        //顶点坐标
        mVertexPositionBuffer = ByteBuffer.allocateDirect(mVertexPosition.length * FLOAT_SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Rewinding to 0 after put is needed because glVertexAttribPointer reads from the buffer's
        // current position.
        mVertexPositionBuffer.put(mVertexPosition).position(0);

        //顶点颜色
        mVertexColorBuffer = ByteBuffer.allocateDirect(mVertexColor.length * FLOAT_SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mVertexColorBuffer.put(mVertexColor).position(0);

        //纹理坐标
        mTextureCoordinateBuffer = ByteBuffer.allocateDirect(mTextureCoordinate.length * FLOAT_SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTextureCoordinateBuffer.put(mTextureCoordinate).position(0);

        Log.d("GLES", "VideoModel buildVertex exit");
    }

    @Override
    protected void destroyVertex()
    {
        Log.d("GLES", "VideoModel destroyVertex enter");
        // clear only resets position and limit; the direct memory is not freed here.
        mVertexPositionBuffer.clear();
        mTextureCoordinateBuffer.clear();
        Log.d("GLES", "VideoModel destroyVertex exit");
    }

    @Override
    protected void buildShader() throws Exception
    {
        Log.d("GLES", "VideoModel buildShader enter");
        // The program is made current only while the locations are looked up; a name the linked
        // program does not use yields -1.
        mProgramHandle = GLES.buildProgram(
                GLES.compileShader(GLES20.GL_VERTEX_SHADER, videoVertexShader),
                GLES.compileShader(GLES20.GL_FRAGMENT_SHADER, videoFragmentShader),
                null);

        GLES20.glUseProgram(mProgramHandle);

        maColorLoc          = GLES20.glGetAttribLocation(mProgramHandle, "aColor");
        maPositionLoc       = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc   = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");

        muMVPMatrixLoc      = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        muTexMatrixLoc      = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");

        GLES20.glUseProgram(0);

        Log.d("GLES", "VideoModel buildShader exit");
    }

    @Override
    protected void destroyShader()
    {
        Log.d("GLES", "VideoModel destroyShader enter");
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
        Log.d("GLES", "VideoModel destroyShader exit");
    }

    @Override
    protected void buildTexture() throws Exception
    {
        Log.d("GLES", "VideoModel buildTexture enter");

        // While the flag is false a new texture, SurfaceTexture and Surface are created; the
        // callback below fires in either case.
        if(!mIsTextureAvailable)
        {
            int[] textures = new int[1];
            //生成一个texture
            GLES20.glGenTextures(1, textures, 0);
            //保存
            mTextureId = textures[0];

            //绑定
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);

            //设置GL_TEXTURE_MIN_FILTER（缩小过滤）使用纹理中坐标最接近的一个像素的颜色作为需要绘制的像素颜色
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

            //设置GL_TEXTURE_MAG_FILTER（放大过滤），使用纹理坐标附近的多个像素，计算出一个近似值作为需要绘制的像素颜色
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            //设置GL_TEXTURE_WRAP_S（x轴方向环绕）的方式为拉伸
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);

            //设置GL_TEXTURE_WRAP_T（y轴方向环绕）的方式为拉伸
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // The SurfaceTexture delivers each frame into mTextureId and reports arrivals to
            // onFrameAvailable, and mSurface is the endpoint a producer renders into.
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            mSurfaceTexture.setOnFrameAvailableListener(this);
            mSurface = new Surface(mSurfaceTexture);

            // Unbinding leaves no external texture bound for later GL calls.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }

        // Runs after the Surface exists, so the callback can call getSurface and hand it to a
        // producer.
        if(mCallback != null)
        {
            mCallback.onTextureAvailable();
        }

        Log.d("GLES", "VideoModel buildTexture exit");
    }

    @Override
    protected void destroyTexture()
    {
        Log.d("GLES", "VideoModel destroyTexture enter");

        // The Surface wraps the SurfaceTexture, so it is released first; both are nulled, so
        // getSurface and getSurfaceTexture return null afterwards.
        mSurface.release();
        mSurface = null;
        mSurfaceTexture.release();
        mSurfaceTexture = null;

        GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);

        Log.d("GLES", "VideoModel destroyTexture exit");
    }

    /**
     * 是否有新的一帧可用
     */
    private boolean frameAvailable = false;

    /**
     * 帧刷新防止线程同步冲突
     */
    private final Object textureLock = new Object();


    /**
     * Steps the tint factor by 0.1 and wraps it to 0 once it reaches 1. From the initial 1, the
     * first call gives 1.1, which wraps to 0; later calls give 0.1, 0.2 and so on.
     */
    public void setColor()
    {
        color += 0.1f;
        if(color >= 1)
        {
            color = 0;
        }
    }

    @Override
    protected void renderModel(float[] viewMatrix, float[] projMatrix)
    {
        synchronized (textureLock)
        {
            // The flag is read and cleared under the lock, so a frame signalled while the update
            // runs waits for the lock and sets the flag again for the next draw.
            if (frameAvailable)
            {
                frameAvailable = false;
                //更新一帧数据
                mSurfaceTexture.updateTexImage();

                if (mFrameAvailableListener != null)
                {
                    //调用外部帧刷新处理
                    mFrameAvailableListener.onFrameAvailable(mSurfaceTexture);
                }
            }

            //首先使用getTransformMatrix获取surface的变换矩阵
            mSurfaceTexture.getTransformMatrix(mTextureMatrix);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);

        GLES20.glUseProgram(mProgramHandle);

        // The products are formed right to left, so vertices go through the model, then the view,
        // then the projection matrix.
        float[] viewModelMatrix = new float[16];
        Matrix.multiplyMM(viewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mMvpMatrix, 0, projMatrix, 0, viewModelMatrix, 0);

        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, mTextureMatrix, 0);

        // Six RGBA colors, one per vertex, filling all 24 floats of the color buffer. With color 0
        // the video is multiplied by (1,0,0,1) and shows only its red channel; with color 1 it is
        // unchanged.
        float colorSwitch[] = {
                1,color,color,1,
                1,color,color,1,
                1,color,color,1,
                1,color,color,1,
                1,color,color,1,
                1,color,color,1,
        };
        // Rewound after the write so the attribute pointer starts at the first color.
        mVertexColorBuffer.put(colorSwitch).position(0);

        //颜色
        GLES20.glVertexAttribPointer(
                maColorLoc,
                4,
                GLES20.GL_FLOAT,
                false,
                FLOAT_SIZE * 4,
                mVertexColorBuffer);
        GLES20.glEnableVertexAttribArray(maColorLoc);

        //顶点
        GLES20.glVertexAttribPointer(
                maPositionLoc,
                2,
                GLES20.GL_FLOAT,
                false,
                FLOAT_SIZE * VERTEX_STRIDE,
                mVertexPositionBuffer);
        GLES20.glEnableVertexAttribArray(maPositionLoc);

        //纹理
        GLES20.glVertexAttribPointer(
                maTextureCoordLoc,
                2,
                GLES20.GL_FLOAT,
                false,
                FLOAT_SIZE * VERTEX_STRIDE,
                mTextureCoordinateBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);

        // Six vertices from index 0 draw the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    public void setFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener frameAvailableListener)
    {
        // Guarded by textureLock because renderModel reads the listener under the same lock.
        synchronized (textureLock)
        {
            mFrameAvailableListener = frameAvailableListener;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        // Only sets the flag; this can run on whichever thread the SurfaceTexture uses for
        // callbacks, so no GL calls are made here.
        synchronized (textureLock)
        {
            frameAvailable = true;
        }
    }
}
