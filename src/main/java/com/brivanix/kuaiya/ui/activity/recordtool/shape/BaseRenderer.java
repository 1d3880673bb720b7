/*
 * Abstract base for GLES shapes that draw frames from a SurfaceTexture: subclasses build their
 * position and texture-coordinate buffers and issue the draw. As the frame listener it forwards
 * each new frame to the callback, when one is present, and then raises frameReady under frameLock.
 * The setters are empty, so each subclass overrides only the ones it uses.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.shape;

import android.graphics.SurfaceTexture;

import com.brivanix.kuaiya.interfaces.RenderCallback;

public abstract class BaseRenderer implements SurfaceTexture.OnFrameAvailableListener {
	 public boolean frameReady;
	 public final Object frameLock = new Object();
	 private RenderCallback listener;
	 
		public abstract void prepareBuffers();
		
		public void setAngle (float angle){
			
		}
		public void setCenter (float x, float y,  float radiusf){
			
		}
		
		public void setMode (int md){
			
		}
		public void setInnerRatio (float ir){
			
		}
		
		public abstract void updateTexCoords();
		public abstract void updateProjection(int w, int h);
		public abstract void draw(SurfaceTexture surface, int vPointParam, int vSamplerParam, int vTextureCoordParam, int vMVPMatParam , int videoTextureID);

		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			if(listener != null){
				listener.onFrameAvailable();
			}
		synchronized (frameLock) {
			frameReady = true;
		}
		}
}
