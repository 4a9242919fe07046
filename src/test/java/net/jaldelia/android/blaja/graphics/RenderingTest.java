/*
 * Renders the table scene through AppGLSurfaceView against a mocked GL11 and counts texture
 * uploads by size. It shows that fixed textures upload once, changing ones upload on every frame,
 * and all of them upload again after a pause and resume. The scene is prepared with helpers from
 * BlackjackSceneTest: a chip button is pressed, then deal runs twice.
 */
package net.jaldelia.android.blaja.graphics;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import javax.microedition.khronos.opengles.GL11;

import net.jaldelia.android.blaja.BlackjackActivity;
import net.jaldelia.android.blaja.Launch;
import net.jaldelia.android.blaja.R;
import net.jaldelia.android.blaja.scene.BlackjackScene;
import net.jaldelia.android.blaja.scene.BlackjackSceneTest;
import net.jaldelia.android.blaja.scene.SceneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RenderingTest {

  private static void uploads(GL11 gl, int n, int w, int h) {
    // Counts glTexImage2D calls at level 0 with the given width and height, which are the
    // power-of-two texture sizes.
    verify(gl, times(n)).glTexImage2D(eq(GL11.GL_TEXTURE_2D), eq(0), eq(GL11.GL_RGBA), eq(w), eq(h), eq(0),
        eq(GL11.GL_RGBA), eq(GL11.GL_UNSIGNED_BYTE), any());
  }

  /** Job 13: letterbox viewport and projection; images, labels and the coin font become textures, again after pause/resume. */
  @Test
  public void glViewDrawsTableAsTexturesAndUploadsAgainAfterResume() throws Exception {
    ActivityController<BlackjackActivity> controller = Launch.toTitle();
    BlackjackActivity activity = controller.get();
    SceneManager sm = Launch.sceneManager(activity);
    BlackjackScene scene = BlackjackSceneTest.table(activity);
    BlackjackSceneTest.press(sm, BlackjackSceneTest.button(scene, "chipButtons", 1));
    BlackjackSceneTest.deal(sm, scene, 23);
    BlackjackSceneTest.deal(sm, scene, 56);
    AppGLSurfaceView view = (AppGLSurfaceView) activity.findViewById(R.id.vwSurface);
    GL11 gl = mock(GL11.class);
    // The surface is the letterboxed view plus its offsets, so the viewport must start at half the
    // offset on each axis and span the 480 by 800 layout times the scale.
    int w = sm.getViewWidth() + sm.getOffsetX();
    int h = sm.getViewHeight() + sm.getOffsetY();
    view.onSurfaceChanged(gl, w, h);
    verify(gl).glViewport(sm.getOffsetX() / 2, sm.getOffsetY() / 2, (int) (480 * sm.getScale()), (int) (800 * sm.getScale()));
    // Bottom is +h/2 and top is -h/2, so y grows downward as in view coordinates, with the origin
    // at the surface center.
    verify(gl).glOrthof(-w / 2f, w / 2f, h / 2f, -h / 2f, -1000, 1000);
    view.onDrawFrame(gl);
    // The first frame uploads every texture once: one 512x1024, one 512x64 and two 256x32.
    uploads(gl, 1, 512, 1024);
    uploads(gl, 1, 512, 64);
    uploads(gl, 2, 256, 32);
    clearInvocations(gl);
    // On the next frame only the two 256x32 textures upload again, the pattern of non-fixed
    // textures repainted on each bind.
    view.onDrawFrame(gl);
    uploads(gl, 0, 512, 1024);
    uploads(gl, 0, 512, 64);
    uploads(gl, 2, 256, 32);
    // Pause and resume invalidate the registered textures through Display, so the fixed ones
    // upload once more.
    controller.pause().resume();
    view.onDrawFrame(gl);
    uploads(gl, 1, 512, 1024);
    uploads(gl, 1, 512, 64);
  }
}
