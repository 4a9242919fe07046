/*
 * A one-shot Action: its first update sets the target button's enabled flag to the value given at
 * construction and marks itself inactive with state -1, so later updates return at once.
 */
package net.jaldelia.android.blaja.game;

import net.jaldelia.android.blaja.graphics.render.Button2;

public class ResultScene implements Action
{
	private Button2 target;
	private int state = S_UNINITIALIZED;
	private boolean enabled;

	public ResultScene(Button2 target, boolean enabled)
	{
		this.target = target;
		this.enabled = enabled;
	}

	private boolean finish()
	{

		this.target.setEnabled(this.enabled);

		this.state = -1;
		return true;
	}

	@Override
	public boolean isActive()
	{
		return this.state != -1;
	}

	@Override
	public void update()
	{
		if (!isActive())
		{
			return;
		}
		boolean changed = true;
		// finish always returns true, but it also sets state to -1, so isActive ends the loop
		// after a single pass.
		while ((changed) && (isActive()))
		{
			switch (this.state)
			{
			case S_UNINITIALIZED:
				changed = finish();
			}
		}
	}

	private static final int S_UNINITIALIZED = 2;
}
