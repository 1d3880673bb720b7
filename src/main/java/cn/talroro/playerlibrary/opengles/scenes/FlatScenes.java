/*
 * Draws a flat scene of models. setScenesViewport records the size and maps the viewport to the
 * whole surface. showScenes clears the buffers, calls buildModel, then renders each visible model
 * in modelList with the inherited view and projection matrices, and destroys and removes models
 * that report completion. closeScenes destroys and removes every model in modelList and empties
 * modelTempList.
 */
package cn.talroro.playerlibrary.opengles.scenes;

import android.opengl.GLES20;
import android.util.Log;

import cn.talroro.playerlibrary.opengles.Model;
import cn.talroro.playerlibrary.opengles.Scenes;

import java.util.Iterator;

public class FlatScenes extends Scenes
{
    @Override
    protected void setScenesViewport(int width, int height)
    {
        Log.d("GLES", "FlatScenes setScenesViewport size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glViewport(0, 0, width, height);
        Log.d("GLES", "FlatScenes setScenesViewport exit");
    }

    @Override
    protected void showScenes() throws Exception
    {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        //创建模型
        buildModel();

        // Logs an error whenever more than one model is present; the loop still draws all of them.
        if(modelList.size() > 1)
        {
            Log.e("FlatScenes", "EEEEEEEEEEEEEEEEEEEEEEE ");
        }
        //渲染模型
        for(Iterator<Model> m = modelList.iterator(); m.hasNext(); )
        {
            Model model = m.next();

            if(model.isVisible())
            {
                model.render(viewMatrix, projectionMatrix);
            }

            // A model that is both visible and complete is drawn once in this frame before it is
            // destroyed; removal goes through the iterator, so the loop can keep walking the list.
            if(model.isComplete())
            {
                model.destroy();
                m.remove();
            }
        }


    }

    @Override
    protected void closeScenes()
    {
        Log.d("GLES", "FlatScenes closeScenes enter");

        //销毁模型
        for(Iterator<Model> m = modelList.iterator(); m.hasNext(); )
        {
            Model model = m.next();
            model.destroy();
            m.remove();
        }
        modelList.clear();

        //临时存放的模型
        modelTempList.clear();

        Log.d("GLES", "FlatScenes closeScenes exit");
    }
}
