/*
 * Hosts the game screen. onCreate makes the window fullscreen, records the display cutout height
 * on newer devices, and starts a license check whose success posts startGame to the main-thread
 * handler. startGame builds the SceneManager, TimeManager and ads, pushes the title scene and
 * starts ticking; each tick updates the scenes and draws them to whichever surface view the
 * current layout holds. Key and touch events go to the SceneManager first, and pause, resume and
 * destroy stop and restart the timer, ad rotation and GL surface. Until startGame runs,
 * sceneManager and timeManager are null, so the handlers check for that.
 */
package net.jaldelia.android.blaja;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.jaldelia.android.blaja.scene.SceneManager;
import net.jaldelia.android.blaja.scene.TitleScene;
import net.jaldelia.android.blaja.graphics.AppGLSurfaceView;
import net.jaldelia.android.blaja.graphics.SceneView;

import ad.wrapper.AdListener;
import ad.wrapper.AdManager;
import ad.wrapper.AdParamsProvider;

public class BlackjackActivity extends Activity {

  /**
   * Height of the first cutout rectangle reported by the insets listener; it stays 0 below API 28
   * or when the window reports no cutout.
   */
  public static int cutoutHeight;

  private Handler handler;

  private TimeManager timeManager;

  private SceneManager sceneManager;

  private AdManager adManager;

  private LicenseManager licenseManager;

  /**
   * Walks the inflated tree depth first, so nested groups are reached too, and makes the
   * SceneManager the click and long-click listener of every TextView and ImageView, their
   * subclasses included; sceneManager must already exist.
   */
  private void bindClickListeners(ViewGroup vg) {
    final int numChildren = vg.getChildCount();
    for (int i = 0; i < numChildren; i++) {
      View child = vg.getChildAt(i);
      if (child instanceof ViewGroup) {
        bindClickListeners((ViewGroup)child);
      } else if (child instanceof TextView || child instanceof ImageView) {
        child.setOnClickListener(sceneManager);
        child.setOnLongClickListener(sceneManager);
      }
    }
  }

  private void initAds() {
    // Called from startGame after sceneManager is created, because the load listener and the
    // overlay below both use it.
    adManager = new AdManager(this);
    adManager.initialize(new AdParamsProvider() {
      @Override
      public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("manager_view_group_ad", String.valueOf(R.id.manager_view_group_ad));
        params.put("manager_ad_setting_url", BlackjackActivity.this.getString(R.string.ad_setting));
        params.put("adgeneration_locationId", BlackjackActivity.this.getString(R.string.adgeneration_locationId));
        params.put("adgeneration", "Y");
        params.put("nend_spotId", BlackjackActivity.this.getString(R.string.nend_spotId));
        params.put("nend_apiKey", BlackjackActivity.this.getString(R.string.nend_apiKey));
        params.put("nend", "Y");
        return params;
      }
    });
    adManager.setListener(new AdListener() {
      @Override
      public void onLoadFinished(boolean success) {
        // Each load result reaches the scene manager as a plain success flag.
        sceneManager.setResult(success);
      }
    });
    adManager.startRotation();
    sceneManager.addOverlay(new SceneManager.Overlay() {});
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // A false return from onKey marks the key as consumed; a true return, or no game yet, falls
    // through to normal dispatch.
    if (sceneManager != null && !sceneManager.onKey(event)) {
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Swaps the game area's content: the new layout is inflated without a parent, wired to the scene
   * manager, then put at index 0 of vgGame in place of the old child, so vgGame must already hold
   * at least one child.
   */
  public void setGameLayout(int layoutId) {
    
    View vgNew = getLayoutInflater().inflate(layoutId, null);
    ViewGroup vgGame = (ViewGroup)findViewById(R.id.vgGame);
    
    if (vgNew instanceof ViewGroup) {
      bindClickListeners((ViewGroup)vgNew);
      vgNew.requestLayout();
    }
    
    vgGame.removeViewAt(0);
    vgGame.addView(vgNew, 0);
  }

  public View inflateView(int layoutId, ViewGroup root) {
    // With attachToRoot false the root only supplies layout parameters; the caller adds the view
    // itself.
    return getLayoutInflater().inflate(layoutId, root, false);
  }

  public void onException(Throwable t) {
    
    // Ticks stop before the rethrow so no further update runs once the failure escapes as a
    // RuntimeException.
    timeManager.stop();
    t.printStackTrace();
    Log.e("Blaja", "TrehunActivity#onException() t=" + t);
    
    throw new RuntimeException(t);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // requestWindowFeature has to come before setContentView, which follows right after.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.app);

    View v = findViewById(R.id.vgApp);

    // Display cutout APIs exist from API 28; short-edges mode lets the layout extend into the
    // cutout area.
    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams attrs = getWindow().getAttributes();
      attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

      v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
          if(windowInsets.getDisplayCutout() != null){
            BlackjackActivity.cutoutHeight = windowInsets.getDisplayCutout().getBoundingRects().get(0).height();
          }
          return windowInsets;
        }
      });

      // Asks for insets to be dispatched so the listener above runs and fills cutoutHeight.
      v.requestApplyInsets();

      Log.d("Blaja", "cut for requestApplyInsets");
    }

    // Created on the main thread, so posting startGame runs it there whatever thread the license
    // callback arrives on.
    handler = new Handler();
    licenseManager = new LicenseManager(this);
    licenseManager.checkAccess(new Runnable() {
      @Override
      public void run() {
        handler.post(startGame);
      }
    });
  }

  @Override
  protected void onDestroy() {

    // Each teardown step swallows its own exception so a failure in one still lets the later
    // managers be released; the nulled fields make the other handlers' null checks skip them.
    if (timeManager != null) {
      try {
        timeManager.stop();
      } catch (Exception e) {
      }
      
      timeManager = null;
    }
    if (sceneManager != null) {
      try {
        sceneManager.destroy();
      } catch (Exception e) {
      }
      
      sceneManager = null;
    }
    if (adManager != null) {
      try {
        adManager.destroy();
      } catch (Exception e) {
      }
      
      adManager = null;
    }
    if (licenseManager != null) {
      licenseManager.destroy();
      licenseManager = null;
    }

    super.onDestroy();
  }

  @Override
  protected void onPause() {

    // Stopping the timer first keeps ticks from requesting renders while the GL surface is paused
    // below.
    if (timeManager != null) {
      timeManager.stop();
    }
    if (adManager != null) {
      adManager.stopRotation();
    }
    View view = findViewById(R.id.vwSurface);
    if (view != null && view instanceof AppGLSurfaceView) {
      ((AppGLSurfaceView)view).onPause();
    }

    super.onPause();
  }

  public void onResume() {

    super.onResume();

    // Resumes in the reverse order of onPause: surface, then ads, then ticks; on the first resume
    // timeManager is still null and startGame starts it instead.
    View view = findViewById(R.id.vwSurface);
    if (view != null && view instanceof AppGLSurfaceView) {
      ((AppGLSurfaceView)view).onResume();
    }
    if (adManager != null) {
      adManager.startRotation();
    }

    if (timeManager != null) {
      timeManager.start();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Any touch while the license state is not ALLOW, including while the check is still pending,
    // closes the activity.
    if (licenseManager.getState() != LicenseManager.STATE_ALLOW) {
      finish();
    } else if (sceneManager != null && !sceneManager.onTouch(event)) {
      return true;
    }

    return super.onTouchEvent(event);
  }

  /**
   * Builds the game once the license is allowed. sceneManager must exist before initAds, and the
   * title scene is pushed and updated once before ticks start. Each tick, about every 50 ms per
   * TimeManager, updates the scenes, then either draws through a SceneView directly or attaches
   * the GL view to the scene manager and requests a render.
   */
  private Runnable startGame = new Runnable() {
    @Override
    public void run() {
      sceneManager = new SceneManager(BlackjackActivity.this);
      timeManager = new TimeManager();

      initAds();

      sceneManager.pushScene(new TitleScene(sceneManager, true));
      sceneManager.update();
      timeManager.setListener(new TimeManager.TickListener() {

        @Override
        public void onTick() {

          sceneManager.update();

          View view = findViewById(R.id.vwSurface);
          if (view != null) {
            if (view instanceof SceneView) {
              ((SceneView)view).draw(sceneManager);
            } else if (view instanceof AppGLSurfaceView) {
              AppGLSurfaceView glView = (AppGLSurfaceView)view;
              sceneManager.attachView(glView);
              glView.requestRender();
            }
          }
        }
      });
      timeManager.start();
    }
  };
}
