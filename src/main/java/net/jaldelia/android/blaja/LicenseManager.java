package net.jaldelia.android.blaja;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseManager {

  public static final int STATE_NONE = 0;

  public static final int STATE_ALLOW = 1;

  public static final int STATE_DONTALLOW = 2;

  public static final int STATE_ERROR = 3;

  private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0 };

  private Activity activity;

  /**
   * Stored by checkAccess; a later call replaces it if the response has not come yet.
   */
  private Runnable pendingAction;

  private int state;

  private LicenseChecker checker;

  private LicenseCheckerCallback callback = new LicenseCheckerCallback() {
    @Override
    public void allow(int reason) {
      if (activity.isFinishing()) {
        return;
      }

      state = STATE_ALLOW;
      if (pendingAction != null) {
        // Runs on the callback's own thread, which is why BlackjackActivity only posts to its
        // handler from here.
        pendingAction.run();
      }
    }

    @Override
    public void dontAllow(int reason) {
      if (activity.isFinishing()) {
        return;
      }

      Log.e("Blaja", "License dontAllow");
      Toast.makeText(activity, "NOT_ALLOW", Toast.LENGTH_SHORT).show();

      state = STATE_DONTALLOW;
    }

    @Override
    public void applicationError(int errorCode) {
      if (activity.isFinishing()) {
        return;
      }

      Log.e("Blaja", "License error");
      Toast.makeText(activity, "ERR: " + errorCode, Toast.LENGTH_SHORT).show();

      state = STATE_ERROR;
    }
  };

  public LicenseManager(Activity activity) {

    state = STATE_NONE;
    this.activity = activity;

    String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

    // Construct the LicenseChecker with a Policy.
    checker = new LicenseChecker(
        activity, new ServerManagedPolicy(activity, new AESObfuscator(SALT, activity.getPackageName(), deviceId)),
        "YOUR_BASE64_PUBLIC_KEY");
  }

  public void checkAccess(Runnable runnable) {

    pendingAction = runnable;
    checker.checkAccess(callback);
  }

  /**
   * Releases the checker; called from the activity's onDestroy.
   */
  public void destroy() {
    checker.onDestroy();
  }

  public int getState() {
    return state;
  }

}
