/*
 * Runs the title screen. The first update() optionally starts a background thread that loads the
 * session and preloads bitmaps, sets the layout and moves to a waiting step. While waiting it
 * polls the volatile loaded flag; once set, it gives one unit of item 0 when the player has
 * neither money nor stock, then moves to a ready step. Clicks are ignored until loading finishes;
 * afterwards they set nextScene, and the next update() pushes the game, shop or life-level scene.
 */
package net.jaldelia.android.blaja.scene;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import net.jaldelia.android.blaja.R;
import net.jaldelia.android.blaja.game.GameData;
import net.jaldelia.android.blaja.game.SoundPlayer;
import net.jaldelia.android.blaja.game.StockTable;

/** タイトル シーンの実装
 * ステージの切り替えを基本としたゲーム開始へと遷移する シーン。
 */
public class TitleScene extends BaseScene {

	/**
	 * Bits above 0xffff are the phase (0 for setup, 0x10000 for running), the low bits the step:
	 * 0x10001 waits for loading, 0x10002 waits for a choice.
	 */
	private int state;
	private Paint paint;
	private int timer = 0;
	private Thread loadThread;

	// 遷移制御用データ
	private int nextScene = 0;
	private boolean loadAsync;
	/**
	 * Written by the load thread and read outside it by update() and onEvent; volatile makes that
	 * write visible to them.
	 */
	volatile private boolean loaded;


	public TitleScene(SceneManager mgr, boolean async) {
		super(mgr);
		this.paint = new Paint();
		this.loadAsync = async;
		this.loaded = false;
		this.timer = 0;
	}

	@Override
	public boolean update() {
		switch (state & ~0xffff) {
			case 0: 
				// With async false nothing is loaded here and loaded is set at once, as when
				// ShopScene returns to this screen.
				if (loadAsync) {
					this.loadThread = new Thread(new Runnable() {
								@Override
								public void run() {
									getManager().loadSession();
									getManager().preloadBitmaps();
									loaded = true;
									loadThread = null;
								}
							});
					this.loadThread.start();
				} else {
					loaded = true;
				}

				timer = 0;
				this.state = 0x10001;
				this.getManager().setLayout(R.layout.title);
				this.getManager().pushScene(this);
				return true;

			case 0x10000:
				switch (nextScene) {
					case 2: // ライフレベル
						nextScene = 0;
						this.getManager().playSound(SoundPlayer.Sound.POSITIVE);
						this.getManager().pushScene(new LifeLevelScene(getManager()));
						return true;

					case 3: // ショップ
						nextScene = 0;
						this.getManager().playSound(SoundPlayer.Sound.POSITIVE);
						this.getManager().pushScene(new ShopScene(getManager()));
						return true;

					case 1: // ゲーム開始
						nextScene = 0;
						this.getManager().playSound(SoundPlayer.Sound.POSITIVE);
						this.getManager().pushScene(new BlackjackScene(getManager()));
						return true;

					case 0:
						// Step 1 polls the load flag on each update; step 2 only idles until a
						// click sets nextScene.
						if (this.state == 0x10001) {
							// ロードが終わっているか
							if (this.loaded) {
								StockTable stocks = this.getManager().getStockTable();
								GameData session = this.getManager().getSession();

								// 持ち物があるかを確認する
								int itemCount;
								// Stops at the first index holding at least one unit, so itemCount
								// ends equal to the table size only when nothing is owned.
								for (itemCount = 0; itemCount < stocks.stocks.size(); itemCount++) {
									if (1 <= session.getStockCount(itemCount)) {
										break;
									}
								}

								// お金も持ち物も無ければ、緊急用に 0 番の品を一つ贈与する
								if (session.getMoney() == 0 && itemCount == stocks.stocks.size()) {
									// With money 0 and every count 0 the player gets one unit of
									// item 0, which the shop's sell list can then offer.
									session.setStockCount(0, 1);
								}

								// ロード完了で レディ。
								timer = 0;
								this.state = 0x10002;
								this.getManager().pushScene(this);
								return true;
							}

							// 基本姿勢を維持
							timer++;
							this.getManager().pushScene(this);
							return false;
						}

						if (this.state == 0x10002) {
							// 開始待ち
							timer++;
							this.getManager().pushScene(this);
							return false;
						}
						break;

					default:
						throw new IllegalStateException("nextScene="+nextScene);
				}
		}

		throw new IllegalStateException("state="+state);
	}

	@Override
	public boolean onEvent(int event, Object arg) {
		// Until loading completes every event is ignored and reported with true.
		if (!loaded) {
			return true; // ロード中はキャンセル
		}

		// ビューのクリック
		if (event == 1) {
			View view = (View) arg;
			switch (view.getId()) {
				case R.id.title_button_start:
					nextScene = 1;
					return false;

				case R.id.title_button_shop:
					nextScene = 3;
					return false;

				case R.id.title_button_lifelevel:
					nextScene = 2;
					return false;

				// Opens a link taken from a string resource and stays on this screen.
				case R.id.dd_link:
					getManager().openUrl(R.string.app_target_weburl);
					return false;

				default:
					// Any other clicked view is answered with false but changes nothing.
					return false;
			}
		}
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		final int w = canvas.getWidth(), h = canvas.getHeight();
		// State 0 means update() has not run yet, so nothing is drawn; in any other state the
		// whole canvas is filled yellow.
		switch (this.state) {
			case 0: 
				return;

		}
		final Rect r = new Rect(0, 0, w, h);
		this.paint.setColor(Color.YELLOW);
		canvas.drawRect(r, this.paint);
	}
}
