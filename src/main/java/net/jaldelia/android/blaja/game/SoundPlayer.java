/*
 * Loads a fixed list of raw sound resources into a SoundPool and plays them by enum position. A
 * Sound's id indexes both soundIds and streamIds, so the enum numbers must stay within the array
 * and follow its order. Nothing plays until reload() has built the pool. reload() always calls
 * release() first, which unloads every entry, zeroes streamIds and drops the pool, so calling it
 * twice replaces the pool rather than adding a second one.
 */
package net.jaldelia.android.blaja.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import net.jaldelia.android.blaja.R;

public class SoundPlayer
{
	private SoundPool soundPool = null;
	private Context context;
	private static final int[] soundIds =
	{
		R.raw.click, R.raw.click2,
		R.raw.cut00, R.raw.coin01,
		R.raw.kachi14, R.raw.kan03a, R.raw.bell02,
		R.raw.power22, R.raw.bom05, R.raw.coin06
	};
	/**
	 * Static, so every SoundPlayer instance shares it; slot i holds the id that load() returned
	 * for soundIds[i].
	 */
	private static final int[] streamIds = new int[soundIds.length];

	public SoundPlayer(final Context context)
	{
		this(context, false);
	}

	public SoundPlayer(final Context context, final boolean load)
	{
		this.context = context;
		if (load)
		{
			reload();
		}
	}

	public void release()
	{
		SoundPool sp = this.soundPool;
		if (sp == null)
		{
			return;
		}
		synchronized (sp)
		{
			for (int i = 0; i < soundIds.length; i++)
			{
				try
				{
					sp.unload(streamIds[i]);
				}
				catch (Exception e)
				{
				}
				streamIds[i] = 0;
			}
			try
			{
				sp.release();
			}
			catch (Exception e)
			{
			}
			this.soundPool = null;
		}
	}

	public void reload()
	{
		release();
		synchronized (soundPool = new SoundPool(soundIds.length,
				AudioManager.STREAM_MUSIC, 0))
		{
			for (int i = 0; i < soundIds.length; i++)
			{
				streamIds[i] = soundPool.load(this.context, soundIds[i], 1);
				soundPool.setLoop(streamIds[i], 0);
			}
		}
	}

	public void play(final Sound sound)
	{
		SoundPool sp = this.soundPool;
		if (sp == null)
		{
			return;
		}
		AudioManager am = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);
		// The volume follows the music stream's level as a fraction of its maximum; for example,
		// level 5 of 15 gives about 0.33 for both channels.
		float volume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// In silent ringer mode nothing plays, whatever the stream volume is.
		if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
		{
			return;
		}
		synchronized (sp)
		{
			sp.play(streamIds[sound.getId()], volume, volume, 1, 0, 1.0F);
		}
	}

	public enum Sound
	{
		POSITIVE(0), NEGATIVE(1), DISTRIBUTE_CARDS(2), TOUCH_PRICE(3), TOUCH_BET(
				4), YOU_LOSE(5), YOU_WIN(6), BLACKJACK(7), BUST(8), SHOP_TRANSACTION(
				9);

		private Sound(final int id)
		{
			this.id = id;
		}

		private final int id;

		public int getId()
		{
			return id;
		}
	}
}
