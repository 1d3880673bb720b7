/*
 * Draws the current SurfaceTexture frame on a disc built as a triangle fan, sampling the frame
 * through an elliptical ring of texture coordinates. prepareBuffers (or setCenter) fills the disc
 * positions, updateTexCoords fills the ring for the current mode, updateProjection sets the
 * orthographic matrix, and draw latches the frame and renders. The positions and the ring must
 * both exist before draw. mode, aspect and innerRatio are static, so every instance and
 * QuadDrawer.setAngle see the same values.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.shape;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CircleDrawer extends BaseRenderer {

	/**
	 * Shared by all instances: 1 selects buildCosineRing and 0 selects buildRingVertices in
	 * updateTexCoords, and each constructor resets it to 1.
	 */
	public static int mode = 1;
	public static float aspect = 2200f / 1800;
	public static float innerRatio = 0.75f;
	private FloatBuffer vertexBuffer;
	private FloatBuffer texBuffer;
	private FloatBuffer ringBuffer;
	private Object lock = new Object();
	/**
	 * Start of the rim in degrees. Only prepareBuffers reads it, so a value from setAngle shows
	 * only after the next prepareBuffers or setCenter.
	 */
	private float angle = 270;

	/**
	 * Every buffer holds segments+2 points, the center plus segments+1 rim points, and draw
	 * renders exactly that many.
	 */
	private int segments = 40;
	private final float[] projection = new float[16];
	private float centerX;
	private float centerY;
	private float radius;

	public CircleDrawer() {
		super();
		centerX = 0.5f;
		centerY = 0.5f;
		radius = 0.3f;
		mode = 1;
	}

	public CircleDrawer(float x, float y, float radiusf) {
		super();
		centerX = x;
		centerY = y;
		radius = radiusf;
		mode = 1;
	}

	@Override
	public void setInnerRatio(float ir) {
		innerRatio = ir;
	}

	@Override
	public void setCenter(float x, float y, float radiusf) {
		centerX = x;
		centerY = y;
		radius = radiusf;
		prepareBuffers();
	}
	
	 @Override
	 public void setAngle (float angle){
		 this.angle = angle;
	 }

	@Override
	public void updateProjection(int w, int h) {
		float ratio = 1.0f;
		// Stretches the longer screen axis by ratio so that a unit has the same length on both
		// axes and the disc stays round; 1080x1920 gives ratio 1.778 and a box of x -1..1, y
		// -1.778..1.778.
		if (w > h) {
			ratio = (float) w / h;
		} else {
			ratio = (float) h / w;
		}
		if (w > h) {
			Matrix.orthoM(projection, 0, -ratio, ratio, -1, 1, -1, 1);
		} else {
			Matrix.orthoM(projection, 0, -1, 1, -ratio, ratio, -1, 1);
		}
	}

	@Override
	public void prepareBuffers() {
		float[] circleCoords;
		circleCoords = new float[(segments + 2) * 2];

		// triangle fan: the center, then the rim starting at the current angle
		circleCoords[0] = centerX;
		circleCoords[1] = centerY;
		int where = 2;
	 // With base = (int)(angle/360*segments) and an angle in [0,360), the loop runs segments+1
	 // times starting at base. For 270, i runs 30..70 and fills the array exactly. Because sin and
	 // cos repeat every 2π, i = 70 lands on the same point as i = 30 and closes the rim; i = 30
	 // gives (centerX - radius, centerY).
	 for (int i = (int)(angle / 360*segments) % segments; i <(int) (angle / 360* segments) + segments + 1;
	 i++) { 
		 float theta = (float) i / segments * (float) Math.PI * 2f;
			circleCoords[where++] = centerX + radius * (float) Math.sin(theta);
			circleCoords[where++] = centerY + radius * (float) Math.cos(theta);
		}

		ByteBuffer bb = ByteBuffer.allocateDirect(circleCoords.length * 4);
		bb.order(ByteOrder.nativeOrder());

		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(circleCoords);
		vertexBuffer.position(0);
	}
	

	/**
	 * Mode 0 ring: t = (1 - cos θ)/2 and the x offset aspect*innerRatio*sqrt(t - t²) put the
	 * points on an ellipse centred at (aspect/2, 0.5), with half-height 0.5 and half-width
	 * aspect*innerRatio/2. The first loop (segments/2+1 points) walks the right side from y = 0 to
	 * y = 1, and the second walks the left side back down.
	 */
	public void buildRingVertices() {
		float[] ringCoords;
		ringCoords = new float[(segments + 2) * 2];

		ringCoords[0] = (float) aspect * 0.5f;
		ringCoords[1] = 0.5f;
		int where = 2;
		for (int i = 0; i < segments / 2 + 1; i++) {
			float theta = (float) i / segments * (float) Math.PI * 2f;
			theta = (1f - (float) Math.cos(theta)) / 2f;

			ringCoords[where++] = aspect * 0.5f + aspect * innerRatio
					* (float) Math.sqrt(1 * theta - theta * theta);
			ringCoords[where++] = theta;
		}

		for (int i = segments / 2 + 1; i < segments + 1; i++) {
			float theta = i / (float) segments * (float) Math.PI * 2f;
			theta = (1f - (float) Math.cos(theta)) / 2f;
			ringCoords[where++] = aspect * 0.5f - aspect * innerRatio
					* (float) Math.sqrt(1 * theta - theta * theta);

			ringCoords[where++] = theta;
		}

		ByteBuffer bb = ByteBuffer.allocateDirect(ringCoords.length * 4);
		bb.order(ByteOrder.nativeOrder());

		ringBuffer = bb.asFloatBuffer();
		ringBuffer.put(ringCoords);
		ringBuffer.position(0);
	}

	/**
	 * Mode 1 ring: same ellipse, but t = (cos θ + 1)/2 starts at y = 1. The right side runs top to
	 * bottom and the left side runs bottom to top, so i = 0 gives (aspect/2, 1) instead of
	 * (aspect/2, 0).
	 */
	public void buildCosineRing() {
		
		float[] ringCoords;
		ringCoords = new float[(segments + 2) * 2];

		ringCoords[0] = (float) aspect * 0.5f;
		ringCoords[1] = 0.5f;
		int where = 2;
		for (int i = 0; i < segments / 2 + 1; i++) {
			float theta = (float) i / segments * (float) Math.PI * 2f;
			theta = ((float) Math.cos(theta) + 1f) / 2f;

			ringCoords[where++] = aspect * 0.5f + aspect * innerRatio
					* (float) Math.sqrt(1 * theta - theta * theta);
			ringCoords[where++] = theta;
		}

		for (int i = segments / 2 + 1; i < segments + 1; i++) {
			float theta = i / (float) segments * (float) Math.PI * 2f;
			theta = ((float) Math.cos(theta) + 1f) / 2f;
			ringCoords[where++] = aspect * 0.5f - aspect * innerRatio
					* (float) Math.sqrt(1 * theta - theta * theta);

			ringCoords[where++] = theta;
		}

		ByteBuffer bb = ByteBuffer.allocateDirect(ringCoords.length * 4);
		bb.order(ByteOrder.nativeOrder());

		ringBuffer = bb.asFloatBuffer();
		ringBuffer.put(ringCoords);
		ringBuffer.position(0);
	}

	public void buildTexCoords() {
		float[] texCoords;
		texCoords = new float[(segments + 2) * 2];

		texCoords[0] =  0.5f;
		texCoords[1] =  0.5f;

		int index = 2;
		for (int i = 0; i < segments + 1; i++) {
			float theta = (float) i / segments * (float) Math.PI * 2f;
			texCoords[index++] = ((float) Math.sin(theta) + 1.0f) / 2.0f;
			texCoords[index++] = ((float) Math.cos(theta) + 1.0f) / 2.0f;
		}

		ByteBuffer bb = ByteBuffer.allocateDirect(texCoords.length * 4);
		bb.order(ByteOrder.nativeOrder());

		texBuffer = bb.asFloatBuffer();
		texBuffer.put(texCoords);
		texBuffer.position(0);
	}

	@Override
	public void updateTexCoords() {
		
		// Any mode other than 0 or 1 keeps the previous ringBuffer, which is still null if neither
		// builder has run.
		if (mode == 1) {
			buildCosineRing();
		} else if (mode == 0) {
			buildRingVertices();
		}
		
		buildTexCoords();
	}

	@Override
	public void setMode(int md) {
		mode = md;
	}

	@Override
	public void draw(SurfaceTexture surface , int vPointParam, int vSamplerParam, int vTextureCoordParam, int vMVPMatParam , int videoTextureID) {

		surface.updateTexImage();

		{
		GLES20.glEnableVertexAttribArray(vPointParam);
		GLES20.glVertexAttribPointer(vPointParam, 2, GLES20.GL_FLOAT, false, 0,
				vertexBuffer);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureID);
		GLES20.glUniform1i(vSamplerParam, 0);
		
		// The texture coordinates come from ringBuffer, so updateTexCoords must already have built
		// it.
		GLES20.glEnableVertexAttribArray(vTextureCoordParam);
		GLES20.glVertexAttribPointer(vTextureCoordParam, 2, GLES20.GL_FLOAT,
				false, 0, ringBuffer);

		GLES20.glUniformMatrix4fv(vMVPMatParam, 1, false, projection, 0);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 2 + segments);
		GLES20.glDisableVertexAttribArray(vPointParam);
		GLES20.glDisableVertexAttribArray(vTextureCoordParam);
		}
	}

}
