package net.jaldelia.android.blaja.game;

import net.jaldelia.android.blaja.graphics.render.Button2;

/**
 * One-shot action: the first update calls finish, which sets state to -1, so isActive is false
 * afterwards.
 */
public class ResultScene implements Action
{
	private Button2 scene;
	private int state = S_UNINITIALIZED;
	private boolean animate;

	public ResultScene(Button2 scene, boolean animate)
	{
		this.scene = scene;
		this.animate = animate;
	}

	private boolean finish()
	{

		// The button ends up enabled only when constructed with animate true.
		this.scene.setEnabled(this.animate);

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
		while ((changed) && (isActive()))
		{
			switch (this.state)
			{
			case 2:
				changed = finish();
			}
		}
	}

	private static final int S_UNINITIALIZED = 2;
}
