/*
 * Drives the scenes, input and shared resources for one activity. Each update pops scenes off a
 * stack and runs them. A scene that should keep running pushes itself or a successor back, so the
 * stack holds what the next frame runs. Key, click, long-click and touch input go to the scene
 * popped last, with type codes 3, 1, 2 and 4. The screen is fitted to a fixed 800x480 or 480x800
 * frame with black borders. Layout, scale and session are computed lazily on first use. destroy()
 * sets the DESTROYED state, which stops drawing, updating and preloading.
 */
package net.jaldelia.android.blaja.scene;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Stack;

import net.jaldelia.android.blaja.BlackjackActivity;
import net.jaldelia.android.blaja.game.GameData;
import net.jaldelia.android.blaja.game.SoundPlayer;
import net.jaldelia.android.blaja.game.StockTable;
import net.jaldelia.android.blaja.graphics.AppGLSurfaceView;

public class SceneManager implements Drawable, View.OnClickListener,
		View.OnLongClickListener
{
	private static final String TAG = SceneManager.class.getSimpleName();
	private Paint paint;
	private Rect leftBorder;
	private Rect rightBorder;
	private Rect topBorder;
	private Rect bottomBorder;
	private BlackjackActivity activity;
	/**
	 * The scene whose update ran last; draw and every event go to it.
	 */
	private volatile Scene currentScene;
	private volatile Stack<Scene> sceneStack = new Stack<Scene>();
	private Point touchPoint;
	private boolean released;
	private boolean cancelled;
	private int frameCount;
	private int viewWidth;
	private int viewHeight;
	private int offsetX;
	private int offsetY;
	private float scale;
	private BitmapCache bitmapCache;
	private HashMap<Integer, String> stringCache;
	private SoundPlayer soundPlayer;
	private volatile int state = PRE_INITIALIZE;
	private GameData session;
	private StockTable stockTable;

	public SceneManager(final BlackjackActivity activity)
	{
		this.stringCache = new HashMap<Integer, String>();
		this.activity = activity;
		this.soundPlayer = new SoundPlayer(this.activity);
		this.stockTable = StockTable.load(this.activity);
	}

	/**
	 * With no current scene yet, the event is logged and reported as not consumed by returning
	 * true.
	 */
	private boolean dispatchEvent(final int type, final Object object)
	{
		Scene scene = this.currentScene;
		if (scene == null)
		{
			Log.e("Blaja", TAG + "#onEvent currentScene==null!");
			return true;
		}
		return scene.onEvent(type, object);
	}

	/**
	 * Keeps the frame's aspect ratio and stores the leftover pixels as the full offset; callers
	 * halve it to centre the frame. For example, a 1280x720 screen in landscape has a ratio of
	 * 1.78, above 800/480 = 1.67, so the width is fitted to 800*720/480 = 1200. That gives
	 * viewWidth 1200, offsetX 80, viewHeight 720 and offsetY 0. A narrower screen fits the height
	 * instead, and offsetY takes the slack.
	 */
	private void layout()
	{
		WindowManager wm = activity.getWindowManager();
		int rw = wm.getDefaultDisplay().getWidth();
		int rh = wm.getDefaultDisplay().getHeight();
		boolean landscape = rw > rh;

		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		int w = landscape ? 800 : 480;
		int h = landscape ? 480 : 800;
		int rx = 0;
		int ry = 0;
		if (rw / (float) rh > w / (float) h)
		{
			int fitted = w * rh / h;
			rx = rw - fitted;
			rw = fitted;
		}
		else
		{
			int fitted = h * rw / w;
			ry = rh - fitted;
			rh = fitted;
		}

		this.viewWidth = rw;
		this.offsetX = rx;
		this.viewHeight = rh;
		this.offsetY = ry;
	}

	public void setResult(final boolean succeeded)
	{
		Phase phase = succeeded ? Phase.SUCCEEDED : Phase.FAILED;
	}

	public boolean onKey(final KeyEvent event)
	{
		return dispatchEvent(3, event);
	}

	public boolean onTouch(final MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			// Maps screen pixels to frame units by removing half the offset, plus the cutout
			// height for y, and dividing by the scale. For example, with offsetX 80 and scale 1.5,
			// x 640 gives (640-40)/1.5 = 400, the centre of an 800-wide frame.
			this.touchPoint = new Point(
					(int) ((event.getX() - getOffsetX() / 2) / getScale()),
					(int) ((event.getY() - getOffsetY() / 2 - BlackjackActivity.cutoutHeight) / getScale()));
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			this.touchPoint = new Point(
					(int) ((event.getX() - getOffsetX() / 2) / getScale()),
					(int) ((event.getY() - getOffsetY() / 2 - BlackjackActivity.cutoutHeight) / getScale()));
			break;
		}
		case MotionEvent.ACTION_UP:
		{
			this.touchPoint = new Point(
					(int) ((event.getX() - getOffsetX() / 2) / getScale()),
					(int) ((event.getY() - getOffsetY() / 2 - BlackjackActivity.cutoutHeight) / getScale()));
			// released keeps the release point alive through the next update, after which update
			// clears touchPoint.
			this.released = true;
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		{
			this.cancelled = true;
			break;
		}
		}

		return dispatchEvent(4, event);
	}

	public void playSound(final SoundPlayer.Sound sound)
	{
		SoundPlayer player = this.soundPlayer;
		if (player == null)
		{
			return;
		}
		player.play(sound);
	}

	public void pushScene(final Scene scene)
	{
		this.sceneStack.push(scene);
	}

	/**
	 * Saving runs on a new thread that reads session, so the session must already be loaded when
	 * this is called.
	 */
	public void saveGame()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SceneManager.this.session.save(SceneManager.this.activity);
			}
		}).start();
	}

	public void addOverlay(final Overlay overlay)
	{
	}

	public void attachView(final AppGLSurfaceView view)
	{
		Scene scene = this.currentScene;
		if (scene instanceof AbstractScene)
		{
			view.setGLScene((AbstractScene) scene);
		}
	}

	public void destroy()
	{
		// Set first, so draw, update, loadSession and preloadBitmaps bail out from here on.
		this.state = DESTROYED;

		if (this.soundPlayer != null)
		{
			this.soundPlayer.release();
			this.soundPlayer = null;
		}

		for (Scene scene : this.sceneStack)
		{
			if (scene != null)
			{
				scene.onDestroy();
			}
		}
		this.sceneStack.clear();
		// With the stack gone, pushScene must not be called after destroy.
		this.sceneStack = null;

		this.bitmapCache = null;
	}

	@Override
	public void draw(final Canvas canvas)
	{
		if (this.state == PRE_INITIALIZE)
		{
			return;
		}
		if (this.state == DESTROYED)
		{
			return;
		}
		Scene scene = this.currentScene;
		if (scene == null)
		{
			Log.e("Blaja", TAG + "#doDraw currentScene==null!");
			return;
		}
		scene.draw(canvas);

		if (this.leftBorder != null)
		{
			canvas.drawRect(this.leftBorder, this.paint);
			canvas.drawRect(this.rightBorder, this.paint);
		}
		if (this.topBorder != null)
		{
			canvas.drawRect(this.topBorder, this.paint);
			canvas.drawRect(this.bottomBorder, this.paint);
		}
	}

	public void setLayout(final int layoutResId)
	{
		activity.setGameLayout(layoutResId);
	}

	/**
	 * The class needs a public (Context, AttributeSet) constructor, which gets the activity and
	 * null. Any reflection failure becomes a RuntimeException that carries only the message.
	 */
	public View createView(Class<? extends View> viewClass)
	{
		try
		{
			Context ctx = this.activity;
			Class<?>[] sig =
			{ Context.class, AttributeSet.class };
			Object[] args =
			{ ctx, null };
			return viewClass.getConstructor(sig).newInstance(args);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public void update()
	{
		if (this.state == PRE_INITIALIZE)
		{
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);

			Rect leftBorder = null;
			Rect rightBorder = null;
			Rect topBorder = null;
			Rect bottomBorder = null;

			// The black bars are built once, on the first update. For example, with offsetX 80,
			// viewWidth 1200 and viewHeight 720, the left bar covers x 0 to 40 and the right bar
			// covers 1240 to 1280, both at full height.
			if (0 < getOffsetX())
			{
				int boundX = getViewWidth();
				int offsetX = getOffsetX();
				leftBorder = new Rect(0, 0, offsetX / 2, getViewHeight()
						+ getOffsetY());
				rightBorder = new Rect(boundX + offsetX / 2, 0, boundX
						+ offsetX, getViewHeight() + getOffsetY());
			}
			if (0 < getOffsetY())
			{
				int boundY = getViewHeight();
				int offsetY = getOffsetY();
				topBorder = new Rect(0, 0, getViewWidth() + getOffsetX(),
						offsetY / 2);
				bottomBorder = new Rect(0, boundY + offsetY / 2, getViewWidth()
						+ getOffsetX(), boundY + offsetY);
			}
			this.paint = paint;
			this.leftBorder = leftBorder;
			this.rightBorder = rightBorder;
			this.topBorder = topBorder;
			this.bottomBorder = bottomBorder;

			this.frameCount = 0;
			this.state = INITIALIZED;
		}
		if (this.state == DESTROYED)
		{
			return;
		}
		try
		{
			// scenes push themselves back to keep running; a true result runs the next one at once
			boolean changeState = true;
			// A scene that returns false ends the frame; it or its successor must already be back
			// on the stack, or the next frame has nothing to pop.
			while (changeState)
			{
				// An empty stack makes pop throw, and the catch below passes that to
				// activity.onException.
				this.currentScene = this.sceneStack.pop();
				if (this.currentScene == null)
				{
					return;
				}
				changeState = this.currentScene.update();
			}
			// After a release or cancel frame the point is dropped, so scenes see a released point
			// for exactly one update.
			if ((this.released) || (this.cancelled))
			{
				this.touchPoint = null;
			}
			this.cancelled = false;
			this.released = false;

			this.frameCount += 1;
		}
		catch (Throwable e)
		{
			activity.onException(e);
		}
	}

	public View findView(final int resId)
	{
		return activity.findViewById(resId);
	}

	public Point getTouchPoint()
	{
		// Returns a copy, so callers cannot move the shared touch point.
		return this.touchPoint != null ? new Point(this.touchPoint) : null;
	}

	public int getViewHeight()
	{
		if (this.viewHeight == 0)
		{
			layout();
		}
		return this.viewHeight;
	}

	public int getViewWidth()
	{
		if (this.viewWidth == 0)
		{
			layout();
		}
		return this.viewWidth;
	}

	public GameData getSession()
	{
		if (this.session == null)
		{
			loadSession();
		}
		return this.session;
	}

	@Override
	public void onClick(final View v)
	{
		dispatchEvent(1, v);
	}

	@Override
	public boolean onLongClick(final View v)
	{
		return dispatchEvent(2, v);
	}

	public StockTable getStockTable()
	{
		return this.stockTable;
	}

	public int getOffsetY()
	{
		if (this.viewHeight == 0)
		{
			layout();
		}
		return this.offsetY;
	}

	public int getOffsetX()
	{
		if (this.viewWidth == 0)
		{
			layout();
		}
		return this.offsetX;
	}

	public Context getContext()
	{
		return this.activity;
	}

	public Resources getResources()
	{
		return this.activity.getResources();
	}

	public float getScale()
	{
		// Computed once and cached while non-zero; for example, a viewWidth of 1200 in landscape
		// gives 1200/800 = 1.5.
		if (this.scale == 0.0F)
		{
			if (this.viewWidth == 0)
			{
				layout();
			}
			boolean landscape = this.viewWidth > this.viewHeight;

			float width = landscape ? 800.0F : 480.0F;
			this.scale = (this.viewWidth / width);
		}
		return this.scale;
	}

	/**
	 * Strings are cached by resource id for the manager's lifetime; a resource is looked up only
	 * on a miss.
	 */
	public String getString(final int resId)
	{
		String s = this.stringCache.get(resId);
		if (s == null)
		{
			s = getResources().getString(resId);
			this.stringCache.put(resId, s);
		}
		return s;
	}

	/**
	 * The string resource must hold a URI; it is opened with an ACTION_VIEW intent.
	 */
	public void openUrl(final int resId)
	{
		Uri uri = Uri.parse(this.activity.getResources().getString(resId));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		this.activity.startActivity(intent);
	}

	public View inflate(final int layoutId)
	{
		return inflate(layoutId, null);
	}

	public View inflate(final int layoutId, final ViewGroup root)
	{
		return activity.inflateView(layoutId, root);
	}

	/**
	 * Loads at most once. After destroy it does nothing, so getSession can then return null if
	 * nothing was loaded before.
	 */
	public void loadSession()
	{
		if (this.state == DESTROYED)
		{
			return;
		}
		if (this.session == null)
		{
			this.session = GameData.load(this.activity, this.stockTable);
		}
	}

	private static final int PRE_INITIALIZE = 0;
	private static final int INITIALIZED = 1;
	private static final int DESTROYED = 2;

	public interface Overlay
	{
	}

	public enum Phase
	{
		STAYING, SUCCEEDED, FAILED
	}

	public void preloadBitmaps()
	{
		if (this.state == DESTROYED)
		{
			return;
		}
		// Double-checked so only one caller loads sounds and bitmaps. The cache is published only
		// after the loop ends, so other callers meanwhile still see null.
		if (this.bitmapCache == null)
		{
			synchronized (this)
			{
				if (this.bitmapCache == null)
				{
					// Sounds are first loaded here, since the constructor creates the SoundPlayer
					// without loading.
					this.soundPlayer.reload();

					BitmapCache cache = new BitmapCache();
					// The loop also stops early once destroy has run.
					while (this.state != DESTROYED && cache.preloadNext(this))
						;
					this.bitmapCache = cache;
				}
			}
		}
	}
}
