/*
 * Decodes drawable resources scaled to the screen and keeps them in a map of soft references keyed
 * by BitmapKey. A bitmap the garbage collector has cleared is decoded again on the next get.
 * preloadNext lets a caller warm the cache step by step and stop when it returns false.
 */
package net.jaldelia.android.blaja.scene;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache
{
	private Map<BitmapKey, SoftReference<Bitmap>> cache;
	private int count;

	public BitmapCache()
	{
		this.cache = new HashMap<BitmapKey, SoftReference<Bitmap>>(32);
	}

	/**
	 * Decodes at native size (inScaled off), then resizes by scale, truncating; e.g. 200x100 at
	 * 1.5 gives 300x150. The unscaled source is recycled in finally, on success and on failure,
	 * unless the scaling call returned the source itself at an unchanged size.
	 */
	public static Bitmap decodeScaled(final Resources r, int id, float scale)
	{
		Bitmap bmp = null;
		Bitmap scaled = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		opts.inPurgeable = true;
		try
		{
			bmp = BitmapFactory.decodeResource(r, id, opts);
			if (bmp == null)
			{
				throw new IllegalArgumentException("id=" + id + " is invalid");
			}
			scaled = Bitmap.createScaledBitmap(bmp,
					(int) (bmp.getWidth() * scale),
					(int) (bmp.getHeight() * scale), true);
			return scaled;
		}
		finally
		{
			if (bmp != null && bmp != scaled)
			{
				bmp.recycle();
			}
		}
	}

	public static Bitmap decode(final SceneManager sceneManager, int id)
	{
		return decodeScaled(sceneManager.getResources(), id,
				sceneManager.getScale());
	}

	/**
	 * A cache hit needs both a map entry and a referent that has not been cleared. Otherwise the
	 * bitmap is decoded at the manager's scale and the entry is replaced.
	 */
	public Bitmap get(final SceneManager sceneManager, final BitmapKey key)
	{
		Bitmap bitmap = null;
		SoftReference<Bitmap> ref = this.cache.get(key);
		if (ref != null)
		{
			bitmap = ref.get();
			if (bitmap != null)
			{
				return bitmap;
			}
		}
		bitmap = decode(sceneManager, key.getId());
		ref = new SoftReference<Bitmap>(bitmap);
		this.cache.put(key, ref);
		return bitmap;
	}

	/**
	 * Each call fetches every key and then counts one step. It returns true while count is below
	 * the number of keys, so a loop run until false makes n+1 calls for n keys.
	 */
	public boolean preloadNext(final SceneManager sceneManager)
	{
		for (BitmapKey b : BitmapKey.values())
			get(sceneManager, b);
		if (this.count < BitmapKey.values().length)
		{
			this.count += 1;
			return true;
		}
		return false;
	}

	public static enum BitmapKey
	{
		;

		private int id;

		public int getId()
		{
			return this.id;
		}
	}
}
