package com.drarevex.iq_fitfun;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 renderer of the game progress pie: solved [0, ratioSection1], failed
 * [ratioSection1, ratioSection2] and not played [ratioSection2, 1], each sector a triangle fan in
 * its own colour.
 */
public class GLPieChartRenderer implements GLSurfaceView.Renderer {
	/**
	 * Arc points are spread over the sectors in proportion to their share of the circle, so the
	 * whole pie has about this many triangles.
	 */
	static final int SEGMENTS = 90;	// triangles of the whole circle
	static final float[][] SECTION_COLORS = {
		{0.20f, 0.70f, 0.25f, 1.0f},	// solved
		{0.85f, 0.20f, 0.15f, 1.0f},	// failed
		{0.60f, 0.60f, 0.60f, 1.0f}		// not played
	};

	private static final String VERTEX_SHADER =
		"attribute vec2 aPosition;" +
		"void main() {" +
		"  gl_Position = vec4(aPosition, 0.0, 1.0);" +
		"}";
	private static final String FRAGMENT_SHADER =
		"precision mediump float;" +
		"uniform vec4 uColor;" +
		"void main() {" +
		"  gl_FragColor = uColor;" +
		"}";

	public float ratioSection1 = 0.0f, ratioSection2 = 0.0f;
	public Boolean mIsLandscape = false;
	float mAspect = 1.0f;	// width / height of the surface
	FloatBuffer[] mSections = new FloatBuffer[3];
	int[] mVertexCounts = new int[3];
	int mProgram;

	/**
	 * Builds the three sectors' vertices from the ratios. The long side of the surface, given by
	 * mIsLandscape, is squeezed so that the pie stays round.
	 */
	public synchronized void setPieData() {
		// Cumulative bounds: sector s runs from bounds[s] to bounds[s + 1], so ratioSection2 must
		// not be below ratioSection1.
		float[] bounds = {0.0f, ratioSection1, ratioSection2, 1.0f};
		float scaleX = 0.9f, scaleY = 0.9f;

		// Only the long side is squeezed. Landscape at aspect 2 gives scaleX 0.45; portrait at
		// aspect 0.5 gives scaleY 0.45.
		if (mIsLandscape) {
			scaleX = scaleX / Math.max(mAspect, 1.0f);
		} else {
			scaleY = scaleY * Math.min(mAspect, 1.0f);
		}

		for (int s = 0; s < 3; s++) {
			// An empty or reversed sector gets no buffer, and onDrawFrame skips it.
			if (bounds[s + 1] <= bounds[s]) {
				mSections[s] = null;
				mVertexCounts[s] = 0;
				continue;
			}
			// A span of 1/15 gives 90 / 15 = 6 triangles. Any non-empty sector gets at least one,
			// so even a very small share shows.
			int steps = Math.max(Math.round((bounds[s + 1] - bounds[s]) * SEGMENTS), 1);
			// The centre plus steps + 1 arc points. Slot 0 keeps the array's zeros, which is the
			// middle of the surface.
			float[] vertices = new float[(steps + 2) * 2];
			// the centre first, then the arc clockwise from twelve o'clock
			for (int i = 0; i <= steps; i++) {
				// With x from sin and y from cos, angle 0 points up and growing angles turn
				// clockwise.
				double angle = 2 * Math.PI * (bounds[s] + (bounds[s + 1] - bounds[s]) * i / steps);
				vertices[(i + 1) * 2] = (float) Math.sin(angle) * scaleX;
				vertices[(i + 1) * 2 + 1] = (float) Math.cos(angle) * scaleY;
			}
			// GL reads the vertices outside the Java heap, so the buffer must be direct and in
			// native byte order, at 4 bytes per float.
			mSections[s] = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			mSections[s].put(vertices).position(0);
			mVertexCounts[s] = steps + 2;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// A zero alpha clear leaves the area around the pie transparent.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		mAspect = (float) width / (float) height;
		// The scales depend on the aspect ratio, so the sectors are built again for every new
		// surface size.
		setPieData();
	}

	@Override
	public synchronized void onDrawFrame(GL10 unused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(mProgram);
		int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
		int color = GLES20.glGetUniformLocation(mProgram, "uColor");
		GLES20.glEnableVertexAttribArray(position);
		for (int s = 0; s < 3; s++) {
			if (mSections[s] == null) continue;
			GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mSections[s]);
			GLES20.glUniform4fv(color, 1, SECTION_COLORS[s], 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, mVertexCounts[s]);
		}
		GLES20.glDisableVertexAttribArray(position);
	}

	static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
