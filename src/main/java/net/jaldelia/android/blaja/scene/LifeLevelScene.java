/*
 * Runs as a two-phase scene under SceneManager. The first update inflates the life-level layout,
 * fills its views from the session and stock table, switches to the leave phase and pushes itself.
 * It returns true, so the manager runs it again in the same frame. From then on each update pushes
 * the scene back and ends the frame. When a Back key or the back button sets nextScene to 3, the
 * next update plays a sound and pushes a new TitleScene instead, and this scene drops off the
 * stack.
 */
package net.jaldelia.android.blaja.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.jaldelia.android.blaja.R;
import net.jaldelia.android.blaja.game.GameData;
import net.jaldelia.android.blaja.game.SoundPlayer;
import net.jaldelia.android.blaja.game.StockTable;

/**
 * Shows the current life level, pocket money, stock and the levels reached so far, and returns to
 * the title on Back.
 */
public class LifeLevelScene extends BaseScene
{
	/**
	 * Counts the frames spent waiting in the leave phase; showLevel resets it to 0.
	 */
	private int layoutStep = 0;
	private Paint paint = new Paint();
	private int nextScene = 0;
	/**
	 * The phase lives in the upper 16 bits; update masks the rest away.
	 */
	private int state = INITIALIZE;

	public LifeLevelScene(final SceneManager sceneManager)
	{
		super(sceneManager);
		this.paint.setAntiAlias(true);
	}

	private boolean showLevel()
	{
		getManager().setLayout(R.layout.lifelevel);

		StockTable table = getManager().getStockTable();
		GameData session = getManager().getSession();

		int level = session.getLifeLevelIndex();
		StockTable.LifeLevel lifeLevel = table.lifeLevels.get(level);
		int stock = session.getTotalStockValue();

		TextView title = (TextView) getManager().findView(
				R.id.lifelevel_title);
		title.setText(lifeLevel.name);

		TextView pocketMoney = (TextView) getManager().findView(
				R.id.lifelevel_pocket_money);
		pocketMoney.setText("" + session.getMoney());

		TextView stockText = (TextView) getManager().findView(
				R.id.lifelevel_stock);
		stockText.setText("" + stock);

		View icon = getManager().findView(R.id.lifelevel_icon);
		icon.setBackgroundResource(lifeLevel.imageResId);

		refreshList();

		this.layoutStep = 0;

		this.state = LEAVE;

		getManager().pushScene(this);
		return true;
	}

	/**
	 * nextScene 0 means stay: push itself and return false to end the frame. 3, set by Back, goes
	 * to the title. Any other value throws.
	 */
	private boolean leave()
	{
		switch (this.nextScene)
		{
		case 0:
			this.layoutStep += 1;
			getManager().pushScene(this);
			return false;
		case 3:
			this.nextScene = 0;
			getManager().playSound(SoundPlayer.Sound.NEGATIVE);

			getManager().pushScene(
					new TitleScene(getManager(), false));
			break;
		default:
			throw new IllegalStateException("nextScene=" + this.nextScene);
		}
		return true;
	}

	private void refreshList()
	{
		ViewGroup ll = (ViewGroup) getManager()
				.findView(R.id.lifelevel_list);

		// Removes children from the end down to index 2, so the first two children of the list
		// stay and only rows from an earlier call go.
		for (int i = ll.getChildCount() - 1; 2 <= i; i--)
			ll.removeViewAt(i);
		StockTable table = getManager().getStockTable();
		GameData session = getManager().getSession();

		for (int i = 0; i < table.lifeLevels.size(); i++)
		{
			// Each log entry is the date the level was reached, packed into one number, and 0
			// means not reached. The loop stops at the first 0, so only the unbroken run of
			// reached levels from index 0 is listed.
			int date = session.getLifeLevelLog(i);
			if (date == 0)
			{
				break;
			}
			ViewGroup item = (ViewGroup) getManager().inflate(R.layout.lifelevel_unit, ll);

			TextView tv = (TextView) item.getChildAt(0);
			tv.setText(table.lifeLevels.get(i).name);

			tv = (TextView) item.getChildAt(2);
			// Splits the packed value as year = date/10000, month = date/100%100 and day =
			// date%100, zero-padded to 4, 2 and 2 digits.
			tv.setText(String.format(
					"%04d/%02d/%02d",
					date / 10000, date / 100 % 100, date % 100));

			ll.addView(item);
		}
		ll.requestLayout();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean update()
	{
		// the upper 16 bits of the state select the phase
		switch (this.state & 0xFFFF0000)
		{
		// For example, INITIALIZE (1) masks to 0, which is S_INITIALIZE, and LEAVE (65537) masks
		// to 65536, which is S_LEAVE.
		case S_LEAVE:
			return leave();
		case S_INITIALIZE:
			return showLevel();
		}
		throw new IllegalStateException("illegal state=" + this.state);
	}

	@Override
	public boolean onEvent(int type, Object object)
	{
		switch (type)
		{
		// Type 3 is a KeyEvent from SceneManager.onKey. Only the release of Back counts, and
		// returning false reports it as handled.
		case 3:
		{
			final KeyEvent event = (KeyEvent) object;
			switch (event.getAction())
			{
			case KeyEvent.ACTION_UP:
				switch (event.getKeyCode())
				{
				case KeyEvent.KEYCODE_BACK:
				{
					this.nextScene = 3;
					return false;
				}
				}
			}
			return true;
		}
		// Type 1 is a clicked View from SceneManager.onClick, which ignores the return value.
		case 1:
			switch (((View) object).getId())
			{
			case R.id.lifelevel_button_back:
				this.nextScene = 3;
				return false;
			}
			return true;
		}
		return true;
	}

	@Override
	public void draw(Canvas canvas)
	{
	}

	private static final int S_INITIALIZE = 0;
	private static final int S_LEAVE = 65536;
	private static final int INITIALIZE = 1;
	private static final int LEAVE = 65537;
}
