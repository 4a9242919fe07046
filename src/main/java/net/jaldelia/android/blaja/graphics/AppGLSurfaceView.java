/*
 * Renders a scene with OpenGL ES 1.1 on demand and acts as its own renderer. onSurfaceCreated sets
 * fixed state. onSurfaceChanged records the surface size and, once a scene is set, sets the
 * viewport and projection. onDrawFrame repeats that setup whenever the scene's usesGL() result
 * differs from the mode last applied, then places the camera, scales 480 by 800 design units to
 * the surface and lets the scene draw. Each callback reads the shared scene field once into a
 * local.
 */
package net.jaldelia.android.blaja.graphics;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.AttributeSet;

import net.jaldelia.android.blaja.scene.AbstractScene;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * An implementation of SurfaceView that uses the dedicated surface for displaying
 * OpenGL rendering.
 */
public class AppGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
public AppGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Asks for a config with a depth buffer, which the depth test needs; GLSurfaceView
		// requires the chooser to be set before setRenderer.
		setEGLConfigChooser(true);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

/**
 * The projection mode last applied, true for perspective; onDrawFrame compares it with the scene's
 * mode.
 */
private boolean perspective;
	private boolean viewportReady;
	private float viewWidth, viewHeight;

	/**
	 * Multiplies onto the current matrix, so callers first select GL_PROJECTION and load the
	 * identity. Each mode pairs its depth comparison with a clear value that any fragment passes:
	 * LEQUAL with 1, GEQUAL with 0. The ortho box is centred with y growing downward, so a 480 by
	 * 800 surface spans x -240 to 240 and y -400 at top to 400 at bottom.
	 */
	private void applyProjection(GL10 gl, boolean perspective) {
		float depthValue;
		if (perspective) {
			GLU.gluPerspective(gl,
					45.0f,
					viewWidth / viewHeight,
					10, 2000);
			gl.glDepthFunc(GL10.GL_LEQUAL);
			depthValue = 1.0f;
		} else {
			gl.glOrthof(-viewWidth / 2, viewWidth / 2,
					viewHeight / 2, -viewHeight / 2,
					-1000, 1000);
			gl.glDepthFunc(GL10.GL_GEQUAL);
			depthValue = 0.0f;
		}
		gl.glClearDepthf(depthValue);
		this.perspective = perspective;
	}

private AbstractScene scene;

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GL11 gl11 = (GL11) gl;
		viewWidth = width;
		viewHeight = height;
		gl11.glMatrixMode(GL10.GL_PROJECTION);
		gl11.glLoadIdentity();
		AbstractScene scene = this.scene;
		if (scene != null) {
			// The viewport is the 480 by 800 design size times the scale ratio, shifted by half
			// the manager's offsets; a ratio of 1.5 gives 720 by 1200.
			gl11.glViewport(scene.getManager().getOffsetX()/2,
					scene.getManager().getOffsetY()/2,
				(int)(480f*getScaleRatio()), 
				(int)(800f*getScaleRatio()));
			applyProjection(gl11, scene.usesGL());
		}
	}

public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GL11 gl11 = (GL11) gl;

		gl11.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl11.glEnable(GL10.GL_ALPHA_TEST);
		gl11.glAlphaFunc(GL10.GL_GREATER, 0.1f);

		gl11.glClearColor(31f / 256f, 92f / 256f, 68f / 256f, 1.0f);

		gl11.glEnable(GL11.GL_DEPTH_TEST);
		gl11.glDepthFunc(GL10.GL_GEQUAL);
		gl11.glClearDepthf(0.0f);

		gl11.glDepthMask(true);

		gl11.glDisable(GL10.GL_BLEND);
		gl11.glShadeModel(GL11.GL_SMOOTH);
	}

/**get scaling ratio between current active window size and default (actually only to 480 by 800)*/
public float getScaleRatio() {
		AbstractScene scene = this.scene;
		return scene != null ? scene.getScale() : 1;
	}

public void onDrawFrame(GL10 gl) {
		GL11 gl11 = (GL11) gl;
		// The clear comes before the scene check, so a frame with no scene still shows the clear
		// colour.
		gl11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		AbstractScene scene = this.scene;
		if (scene == null)
			return;
		boolean perspective = scene.usesGL();

		// Also runs on the first frame with a scene, because onSurfaceChanged skips this setup
		// when no scene is set yet.
		if (this.perspective != perspective || !viewportReady) {
			gl11.glMatrixMode(GL10.GL_PROJECTION);
			gl11.glLoadIdentity();
			gl11.glViewport(scene.getManager().getOffsetX()/2,
					scene.getManager().getOffsetY()/2,
				(int)(480f*getScaleRatio()), 
				(int)(800f*getScaleRatio()));
			applyProjection(gl11, perspective);
			// The depth buffer is cleared again with the clear value that matches the new comparison.
			gl11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
			viewportReady = true;
		}

		gl11.glMatrixMode(GL11.GL_MODELVIEW);
		gl11.glLoadIdentity();

		gl11.glTranslatef(0.0f, 0.0f, -1.0f);
		float eX, eY, eZ, cX, cY, cZ, nX, nY;

		if (perspective) {
			float C[] = scene.getCamera();
			eX = C[0];
			eY = C[1];
			eZ = C[2];
			cX = C[3];
			cY = C[4];
			cZ = C[5];
			nX = 0;
			nY = -1;
		} else {
			eX = 0;
			eY = 0;
			eZ = 100;
			cX = 0;
			cY = 0;
			cZ = 0;
			nX = 1;
			nY = 0;
		}
		// The up vector is (0, nX, nY): (0, 0, -1) in perspective and (0, 1, 0) in orthographic
		// mode.
		GLU.gluLookAt(gl11, eX, eY, eZ, cX, cY, cZ, 0f, nX, nY);


		// Maps design units to pixels; a 960 by 1600 surface gives a scale of 2 on both axes.
		gl11.glScalef(viewWidth / 480.0f, viewHeight / 800.0f, 1.0f);

		scene.drawGL(gl11);
	}

/**stop rendering when activity stopped*/
	@Override
	public void onPause() {
		// The scene's display pauses before the render thread does, and onResume restarts them in
		// the reverse order.
		AbstractScene scene = this.scene;
		if (scene != null)
			scene.getDisplay().pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AbstractScene scene = this.scene;
		if (scene != null)
			scene.getDisplay().resume();
	}

public void setGLScene(AbstractScene scene) {
		this.scene = scene;
	}
}
