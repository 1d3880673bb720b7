/*
 * Draws a GL_TEXTURE_2D texture, not an external frame, on an axis-aligned square given by a
 * center and a half-side in clip space, with an identity transform. prepareBuffers recomputes the
 * corners and uploads them together with the indices, and prepareTexBuffers uploads the texture
 * coordinates. Both must run before draw. It does not extend BaseRenderer and takes no
 * SurfaceTexture.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.shape;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class SquareDrawer {

	private float halfWidth = 1f;
	private float halfHeight = 1f;
	private FloatBuffer vertexBuffer;
	private FloatBuffer texBuffer;
	private ShortBuffer indexBuffer;
	private float centerY;
	private float centerX;
	 private short[] indices = new short[] {0, 1, 2, 0, 2, 3};
	 /**
	  * Built with the initial half-size 1; applyCenterOffset overwrites every entry from the
	  * current halfWidth, halfHeight and center.
	  */
	 private float[] vertices = new float[]{-halfWidth,halfHeight,-halfWidth,-halfHeight,halfWidth,-halfHeight,halfWidth,halfHeight};

	 /**
	  * v is 0 at the bottom corners and 1 at the top, the opposite of QuadDrawer's table.
	  */
	 private float[] texCoords = new float[]{0.0f,1f,0.0f,0.0f,1f,0.0f,1,1f};
	 
	 private float[] transformMatrix = new float[]{1f,0f,0f,0f,0f,1f,0f,0f,0f,0f,1f,0f,0f,0f,0f,1f};
	 
	 private final float[] mvpMatrix  = new float[16];
	    float[] modelMatrix = new float[16];
	    float[] viewMatrix = new float[16];
	    float[] projectionMatrix = new float[16];

	  /**
	   * The center stays (0,0) and the half-size stays 1, so the square fills clip space.
	   */
	  public SquareDrawer (){
		  super();
	  }
	  
	  public SquareDrawer (float x, float y,  float anchorLen){
			super();
		  centerX = x;
		  centerY = y;
		  halfWidth = anchorLen;
		  halfHeight = anchorLen;
		  
	  }
	  
	  /**
	   * Resets the corners to ±half-size, then shifts them by the center. A center of (0.2, -0.1)
	   * with anchorLen 0.5 gives (-0.3,0.4), (-0.3,-0.6), (0.7,-0.6) and (0.7,0.4).
	   */
	  private void applyCenterOffset() {

			vertices[0] = -halfWidth;
			vertices[2] = -halfWidth;
			vertices[4] = halfWidth;
			vertices[6] = halfWidth;
			vertices[1] = halfHeight;
			vertices[3] = -halfHeight;
			vertices[5] = -halfHeight;
			vertices[7] = halfHeight;

			vertices[0] += centerX;
			vertices[1] += centerY;
			vertices[2] += centerX;
			vertices[3] += centerY;
			vertices[4] += centerX;
			vertices[5] += centerY;
			vertices[6] += centerX;
			vertices[7] += centerY;

		}
		
		public void prepareBuffers() {

	        ByteBuffer bb = ByteBuffer.allocateDirect(indices.length * 2);
	        bb.order(ByteOrder.nativeOrder());

	        indexBuffer = bb.asShortBuffer();
	        indexBuffer.put(indices);
	        indexBuffer.position(0);

			// The vertex buffer.
			ByteBuffer bb2 = ByteBuffer.allocateDirect(vertices.length * 4); 
			bb2.order(ByteOrder.nativeOrder());
			// Must come before the put, because put copies the array's values as they stand at
			// that moment.
			applyCenterOffset();
			vertexBuffer = bb2.asFloatBuffer();
			vertexBuffer.put(vertices);
			vertexBuffer.position(0);
		}
	  
	  public void prepareTexBuffers() {

			// The texture buffer
			ByteBuffer bb = ByteBuffer.allocateDirect(texCoords.length * 4);
			bb.order(ByteOrder.nativeOrder());

			texBuffer = bb.asFloatBuffer();
			texBuffer.put(texCoords);
			texBuffer.position(0);
		}
	        
	  

	public void draw( int vPointParam, int vSamplerParam, int vTextureCoordParam, int vMVPMatParam, int videoTextureID) {

		// Prepare the triangle coordinate data
        GLES20.glEnableVertexAttribArray(vPointParam);
        GLES20.glVertexAttribPointer(vPointParam, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Binds as GL_TEXTURE_2D on unit 0, so videoTextureID must name a 2D texture, not an
        // external one.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, videoTextureID);
        GLES20.glUniform1i(vSamplerParam, 0);


        GLES20.glEnableVertexAttribArray(vTextureCoordParam);
        GLES20.glVertexAttribPointer(vTextureCoordParam, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        
        GLES20.glUniformMatrix4fv(vMVPMatParam, 1, false, transformMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
	}

}
