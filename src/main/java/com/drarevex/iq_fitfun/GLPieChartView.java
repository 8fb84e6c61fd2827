/*
 * A transparent OpenGL ES 2.0 surface that passes pie section ratios to a GLPieChartRenderer and
 * consumes all touches. setPieData stores the section boundaries as cumulative fractions and
 * requests a redraw.
 */
package com.drarevex.iq_fitfun;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GLPieChartView extends GLSurfaceView {
	GLPieChartRenderer mRenderer;
	float mPreviousX;
	float mPreviousY;
	public float ratioSection1 = 0.0f, ratioSection2 = 0.0f;

	public GLPieChartView(Context context){
		super(context);
		initGL();
	}

	public GLPieChartView(Context context, AttributeSet as){
		super(context, as);
		initGL();
	}

	/**
	 * Runs during construction, while ratioSection1 and ratioSection2 are still 0. The 8-bit alpha
	 * config and the translucent holder let views behind the surface show through.
	 */
	void initGL () {
		setEGLContextClientVersion(2);
		//Choose Transparent Background -----
		setEGLConfigChooser(8,8,8,8,16,0); // redsize,greensize,bluesize,alphasize,depthsize,stencilsize
	    mRenderer = new GLPieChartRenderer();
	    mRenderer.ratioSection1 = ratioSection1;
	    mRenderer.ratioSection2 = ratioSection2;
	    mRenderer.setPieData();
	    setRenderer(mRenderer);
	    getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}
	
	public void setPieData(float ratioSolved, float ratioFailed, Boolean isLandscape) {
		mRenderer.ratioSection1 = ratioSolved;
		// The second boundary is cumulative: 0.5 solved and 0.25 failed give boundaries 0.5 and
		// 0.75.
		mRenderer.ratioSection2 = ratioSolved + ratioFailed;
		mRenderer.mIsLandscape = isLandscape;
		mRenderer.setPieData();
		requestRender();
	}

	/**
	 * Returns true for every touch, so none reach views underneath.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent e){
		return true;
	}
}
