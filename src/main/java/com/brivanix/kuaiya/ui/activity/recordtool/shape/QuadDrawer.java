/*
 * Draws the SurfaceTexture frame over a quad that spans clip space from -1 to 1, using an identity
 * MVP so the positions need no projection. prepareBuffers uploads the indices and the current
 * corner table, updateTexCoords uploads the texture coordinates, and draw latches the frame and
 * renders. setAngle only swaps the corner table, so prepareBuffers must run again before the
 * change takes effect.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.shape;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class QuadDrawer extends BaseRenderer {

	private float halfSize = 1f;
	private FloatBuffer vertexBuffer;
	private FloatBuffer texBuffer;
	private ShortBuffer indexBuffer;
	 /**
	  * As a strip, these six indices give triangles 0-1-2 and 0-2-3 plus one repeated and one
	  * degenerate triangle, so the two halves still cover the quad.
	  */
	 private short[] indices = new short[] {0, 1, 2, 0, 2, 3}; // order to draw
	 // vertices
	 private float[] identityMatrix = new float[] { 1f, 0f,
	 0f, 0f, 0f, 1f, 0f,0f,0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f };

	/**
	 * The corners run top-left, bottom-left, bottom-right, top-right; with texCoords, top-left
	 * gets (0,0) and bottom-left gets (0,1).
	 */
	private float[] vertices = new float[] { -halfSize, halfSize, -halfSize,
			-halfSize, halfSize, -halfSize, halfSize, halfSize
	};
	private float[] normalVance = new float[] { -halfSize, halfSize, -halfSize,
			-halfSize, halfSize, -halfSize, halfSize, halfSize
	};
	/**
	 * The two 90-degree tables list the same four corners in other orders, which changes the
	 * corner each texture coordinate lands on.
	 */
	private float[] normalVancel = new float[] { halfSize, -halfSize, -halfSize,
			-halfSize, -halfSize, halfSize, halfSize, halfSize
	};
	private float[] normalVanceh = new float[] { halfSize, halfSize, -halfSize,
			halfSize, -halfSize, -halfSize, halfSize, -halfSize
	};

	private float[] texCoords = new float[] { 0.0f, 0.0f, 0.0f, 1f, 1f, 1f, 1,
			0f };
	
	private int[] tmpIds = new int[1];
	private final float[] projection = new float[16];

	@Override
	public void prepareBuffers() {

		ByteBuffer bb = ByteBuffer.allocateDirect(indices.length * 2);
		bb.order(ByteOrder.nativeOrder());

		indexBuffer = bb.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);
		// The vertex buffer.
		ByteBuffer bb2 = ByteBuffer.allocateDirect(vertices.length * 4);
		bb2.order(ByteOrder.nativeOrder());
		vertexBuffer = bb2.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}

	@Override
	public void setAngle(float an) {
		
		// The comparison is exact, so only 90 and 0 change the table. For 90, the shared
		// CircleDrawer.mode picks the table; any other angle or mode keeps the current one.
		if (an == 90.0f) {
			if (CircleDrawer.mode == 1) {
				vertices = normalVancel;
			} else if (CircleDrawer.mode == 0) {
				vertices = normalVanceh;
			}
		}else if(an == 0.0f){
			vertices = normalVance;
		} 
	}

	@Override
	public void updateTexCoords() {
		ByteBuffer bb = ByteBuffer.allocateDirect(texCoords.length * 4);
		bb.order(ByteOrder.nativeOrder());

		texBuffer = bb.asFloatBuffer();
		texBuffer.put(texCoords);
		texBuffer.position(0);
	}

	@Override
	public void updateProjection(int w, int h) {
		float ratio = 1.0f;
		if (w > h) {
			ratio = (float) w / h;
		} else {
			ratio = (float) h / w;
		}

			// Stretches y by ratio, whichever side of the screen is longer.
			Matrix.orthoM(projection, 0, -1, 1, -ratio, ratio, -1, 1);

	}

	@Override
	public void draw(SurfaceTexture surface, int vPointParam, int vSamplerParam, int vTextureCoordParam, int vMVPMatParam, int videoTextureID) {
		
		surface.updateTexImage();

		GLES20.glEnableVertexAttribArray(vPointParam);
		GLES20.glVertexAttribPointer(vPointParam, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureID);
		GLES20.glUniform1i(vSamplerParam, 0);
		
		
		GLES20.glEnableVertexAttribArray(vTextureCoordParam);
		GLES20.glVertexAttribPointer(vTextureCoordParam, 2, GLES20.GL_FLOAT, false, 0,texBuffer);
		GLES20.glUniformMatrix4fv(vMVPMatParam, 1, false, identityMatrix, 0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		GLES20.glDisableVertexAttribArray(vPointParam);
		GLES20.glDisableVertexAttribArray(vTextureCoordParam);
	}

	

}
