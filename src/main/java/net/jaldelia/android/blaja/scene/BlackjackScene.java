/*
 * Runs a single-player blackjack table as a scene that pushes a scene on every frame. update()
 * first builds every sprite, label and button in setupScene(), then sends each frame through
 * processExit() to the betting, player-turn or settlement handler that state selects. Button
 * listeners only raise request flags or change currentBet. The handlers consume those flags on a
 * later frame, queue card effects in animations, and wait until that list is empty before taking
 * their next step. Cards are ints 0-51 scored by id % 13, and playerHands, dealerHand and
 * dealtCount drive both layout and scoring. Leaving sets exitState so drawGL() frees GL resources
 * before processExit() pushes the title scene.
 */
package net.jaldelia.android.blaja.scene;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL11;

import net.jaldelia.android.blaja.MathUtil;
import net.jaldelia.android.blaja.R;
import net.jaldelia.android.blaja.game.Action;
import net.jaldelia.android.blaja.game.DelayEffect;
import net.jaldelia.android.blaja.game.GameData;
import net.jaldelia.android.blaja.game.MoveEffect;
import net.jaldelia.android.blaja.game.ResultScene;
import net.jaldelia.android.blaja.game.RotateEffect;
import net.jaldelia.android.blaja.game.ScaleEffect;
import net.jaldelia.android.blaja.game.SequenceEffect;
import net.jaldelia.android.blaja.game.ShakeEffect;
import net.jaldelia.android.blaja.game.SoundPlayer;
import net.jaldelia.android.blaja.graphics.render.Button2;
import net.jaldelia.android.blaja.graphics.render.Display;
import net.jaldelia.android.blaja.graphics.render.ImageTexture;
import net.jaldelia.android.blaja.graphics.render.QuadSprite;
import net.jaldelia.android.blaja.graphics.render.Texture;
import net.jaldelia.android.blaja.graphics.render.TextPanel;
import net.jaldelia.android.blaja.graphics.render.TextSprite;
import net.jaldelia.android.blaja.graphics.render.TextureUtil;

public class BlackjackScene extends AbstractScene {
	private static final String tag = "e";
	//
	private int step;
	/**
	 * The upper 16 bits pick the handler in update(): 0 runs setupScene() and 0x10000 runs
	 * processExit(). The full values 0x10001, 0x10002 and 0x10003 then select betting, player turn
	 * and settlement. step, above, counts frames within the current sub-phase and is reset to 0 on
	 * every change, which lets each handler do its one-time entry work when step == 0.
	 */
	private int state;
	private Paint paint;
	/**
	 * Settled rounds in a row whose net gain was positive. A round netting zero or less resets it;
	 * from 2 up it scales the streak bonus and appears in the result number.
	 */
	private int winStreak;
	/**
	 * Stake picked with the chip buttons, kept between 0 and min(balance, 500000). It carries over
	 * to the next round and is clamped to the balance again when betting restarts.
	 */
	private int currentBet;
	/**
	 * 0 while playing; 3, set by the out and abort buttons, makes processExit() start the exit
	 * handshake with drawGL().
	 */
	private int nextScene;
	private Button2 background;
	//
	private ArrayList<Button2> cardSprites;
	/**
	 * Indexed in BUTTON_IMAGE_IDS order: 0 out, 1 bet, 2 split, 3 double, 4 hit, 5 stand. The
	 * handlers enable and disable them by these indices.
	 */
	private ArrayList<Button2> actionButtons;
	/**
	 * One button per BET_CHIP_IDS row, enabled only while a stake can be chosen.
	 */
	private ArrayList<Button2> chipButtons;
	/**
	 * countLabels, burstSprites and blackjackSprites each get 11 entries in setupScene(),
	 * addressed by player hand index in layoutHandLabels().
	 */
	private ArrayList<Button2> countLabels;
	private ArrayList<Button2> burstSprites;
	private ArrayList<Button2> blackjackSprites;
	/**
	 * Win, lose and draw images in that order, matching resultIndex 0, 1 and 2.
	 */
	private ArrayList<Button2> resultSprites;
	/**
	 * Deck sprite; every card dealt from the deck animates from its offset.
	 */
	private Button2 cardBack;
	private Button2 overlay;
	private Button2 resumeButton;
	private Button2 abortButton;
	private Button2 messageLabel;
	private Button2 bankLabel;
	private Button2 bankValueLabel;
	private Button2 betLabel;
	private Button2 betValueLabel;
	private Button2 dealerCountLabel;
	private Button2 burstImage;
	private Button2 blackjackImage;
	private Button2 doubleLabel;
	private Button2 splitLabel;
	private Button2 gameOverSprite;
	/**
	 * Shows the win amount and streak, e.g. "+1000x3", after a win when the streak is 2 or more.
	 */
	private TextSprite numberDisplay;
	private Texture cardBackTexture;
	/**
	 * Yellow quad behind the hand being played, shown only when two or more player hands exist.
	 */
	private QuadSprite handHighlight;
	//
	private boolean finished;
	/**
	 * Effects queued by dealing and result code. Each phase handler only advances these while the
	 * list is non-empty, so game logic waits for the table to stop moving.
	 */
	public LinkedList<Action> animations;
	//
	private LinkedList<Integer> deck;
	private ArrayList<Hand> playerHands;
	private Hand dealerHand;
	private Random random;
	/**
	 * How many dealer cards are face up: 1 after the deal, then raised by each reveal callback
	 * during settlement. Layout and the dealer's label show only that many.
	 */
	private int dealtCount;
	/**
	 * Index into resultSprites, or -1 so that showResult() hides them all.
	 */
	private int resultIndex;
	/**
	 * Hand being played, or -1 when none is open. findNextActiveHand() starts its search at the
	 * hand after this one.
	 */
	private int currentHandIndex;
	/**
	 * 0 while playing, 1 once exit is requested, 2 after drawGL() has released every GL resource.
	 */
	private int exitState;
	/**
	 * Camera angle in radians, changed by horizontal drags in processExit().
	 */
	private float angle;
	/**
	 * Third camera value, changed by vertical drags and clamped to -1800..1800.
	 */
	private float pitch;
	/**
	 * Request flags written by the button listeners and cleared by whichever handler consumes them
	 * on a later frame.
	 */
	private boolean betRequested;
	private boolean doubleRequested;
	private boolean splitRequested;
	private boolean hitRequested;
	private boolean standRequested;
	/**
	 * Touch point from the previous frame. It is null when there was no touch, so a new drag
	 * starts without a jump.
	 */
	private Point lastTouch;

	//
	public BlackjackScene(final SceneManager manager) {
		super(manager);
		//
		this.step = 0;
		// 1 masks to phase 0, so the first update() builds the scene.
		this.state = 1;
		this.paint = new Paint();
		this.nextScene = 0;
		this.cardSprites = new ArrayList<Button2>();
		this.actionButtons = new ArrayList<Button2>();
		this.chipButtons = new ArrayList<Button2>();
		this.countLabels = new ArrayList<Button2>();
		this.burstSprites = new ArrayList<Button2>();
		this.blackjackSprites = new ArrayList<Button2>();
		this.resultSprites = new ArrayList<Button2>();
		this.animations = new LinkedList<Action>();
		this.finished = false;
		this.deck = new LinkedList<>();
		this.playerHands = new ArrayList<Hand>();
		this.dealerHand = new Hand();
		// No result image is selected before the first round.
		this.resultIndex = -1;
		this.exitState = 0;
		// Starting value for the third number returned by getCamera().
		this.pitch = -750f;
		//
		this.paint.setAntiAlias(true);
	}
	
	/**
	 * Dealer cards only slide in and shake; they are not flipped. Each ends face up or down by the
	 * rotation layoutTable() gave it from dealtCount, so the second card stays hidden.
	 */
	private void dealDealerCard(final int cardId, final int delay) {
		dealCardAnimated(cardId, delay, this.cardBack.getOffset());
	}

	/**
	 * Queues one chain for the card: a MoveEffect built with offs0, then after delay frames a
	 * ShakeEffect built with 10 and offs0. It serves both deck deals and sliding held cards from
	 * their saved old offsets after a relayout.
	 */
	private void dealCardAnimated(final int cardId, final int delay, final float[] offs0) {
		final Button2 cardSprite = this.cardSprites.get(cardId);
		this.animations.add(new SequenceEffect(new MoveEffect(cardSprite, offs0),
								new SequenceEffect(new DelayEffect(delay),
									new ShakeEffect(cardSprite, 10, offs0))));
	}
	
	/**
	 * Same chain as dealCardThen() with no completion callback.
	 */
	private void dealFaceUpCard(final int cardId, final int delay) {
		dealCardThen(cardId, delay, null);
	}

	/**
	 * Chains a move from the deck offset, a RotateEffect to 180 degrees, the delay, a shake, and a
	 * final RotateEffect from 180 to 360 that is handed worker, which may be null. Settlement
	 * passes workers that count revealed dealer cards.
	 */
	private void dealCardThen(final int cardId, final int delay, final Runnable worker) {
		final Button2 cardSprite = this.cardSprites.get(cardId);
		this.animations.add(new SequenceEffect(new MoveEffect(cardSprite, this.cardBack.getOffset()),
								new SequenceEffect(new RotateEffect(cardSprite, 180f, 180f, 0f),
									new SequenceEffect(new DelayEffect(delay),
										new SequenceEffect(new ShakeEffect(cardSprite, 10, this.cardBack.getOffset()),
											new RotateEffect(cardSprite, 180f, 360f, 20f, worker))))));
	}

	/**
	 * Cards in a hand fan out 30 units apart, so a hand spans one full card plus 30 per extra
	 * card: 3 cards 100 wide give 160.
	 */
	private static float handWidth(final float cardWidth, final ArrayList<Hand> playerHands, final int handIndex) {
		return cardWidth + (playerHands.get(handIndex).cards.size() - 1) * 30;
	}

	/**
	 * Splits what a 350-unit row leaves free into size + 1 equal gaps and returns one gap, the x
	 * where the first hand starts. The running total is an int, so each width is truncated and the
	 * division is integer. Example: one hand of two 100-wide cards is 130 wide, giving (350 - 130)
	 * / 2 = 110. With no hands it returns 0.
	 */
	private static float handOffset(final float cardWidth, final ArrayList<Hand> playerHands) {
		if (playerHands.size() < 1) {
			return 0;
		}
		//
		int x = 0;
		//
		for (int i = 0; i < playerHands.size(); i++) {
			x += handWidth(cardWidth, playerHands, i);
		}
		//
		return (350 - x) / (playerHands.size() + 1);
	}

	/**
	 * Turns off every count label and burst/blackjack marker. refreshAfterDeal() calls this first
	 * and then re-enables only what the hands need, which lets processPlayerTurn() count newly
	 * shown markers.
	 */
	private void hideOverlays() {
		// 点数ラベルを非表示
		for (final Button2 countLabel : this.countLabels) {
			countLabel.setEnabled(false);
		}
		// 小さなBURST表示を非表示
		for (final Button2 burstSprite : this.burstSprites) {
			burstSprite.setEnabled(false);
		}
		// 小さなBLACKJACK表示を非表示
		for (final Button2 blackjackSprite : this.blackjackSprites) {
			blackjackSprite.setEnabled(false);
		}
		// ディーラーの点数ラベルを非表示
		this.dealerCountLabel.setEnabled(false);
		// 大きなBURST画像を非表示
		this.burstImage.setEnabled(false);
		// 大きなBLACKJACK画像を非表示
		this.blackjackImage.setEnabled(false);
	}

	/**
	 * Called from drawGL() once exitState is non-zero, so every release gets the live GL11 handle.
	 * Text labels have their back textures detached and released before the button itself, and
	 * action buttons lose their pressed textures and listeners. Each field is nulled after
	 * release, and the null checks skip fields already cleared.
	 */
	private void releaseResources(final GL11 gl) {
		// カード裏面テクスチャを解放
		releaseTexture(gl, this.cardBackTexture);
		this.cardBackTexture = null;
		// 背景を解放
		releaseButton(gl, this.background);
		this.background = null;
		// カード画像を解放
		releaseSprites(gl, this.cardSprites);
		this.cardSprites = null;
		// 点数ラベルを解放
		if (this.countLabels != null) {
			for (final Button2 countLabel : this.countLabels) {
				if (countLabel != null) {
					releaseTexture(gl, countLabel.detachBackSprite());
				}
			}
			releaseSprites(gl, this.countLabels);
			this.countLabels = null;
		}
		// ディーラーの点数ラベルを解放
		if (this.dealerCountLabel != null) {
			releaseTexture(gl, this.dealerCountLabel.detachBackSprite());
			releaseButton(gl, this.dealerCountLabel);
			this.dealerCountLabel = null;
		}
		// 小さなBLACKJACK表示を解放
		if (this.blackjackSprites != null) {
			for (final Button2 blackjackSprite : this.blackjackSprites) {
				if (blackjackSprite != null) {
					releaseTexture(gl, blackjackSprite.detachBackSprite());
				}
			}
			releaseSprites(gl, this.blackjackSprites);
			this.blackjackSprites = null;
		}
		// 大きなBLACKJACK画像を解放
		releaseButton(gl, this.blackjackImage);
		this.blackjackImage = null;
		// 小さなBURST表示を解放
		if (this.burstSprites != null) {
			for (final Button2 burstSprite : this.burstSprites) {
				if (burstSprite != null) {
					releaseTexture(gl, burstSprite.detachBackSprite());
				}
			}
			releaseSprites(gl, this.burstSprites);
			this.burstSprites = null;
		}
		// 大きなBURST画像を解放
		releaseButton(gl, this.burstImage);
		this.burstImage = null;
		// ハンドのハイライトを解放
		releaseQuad(gl, this.handHighlight);
		this.handHighlight = null;
		// カード裏面を解放
		releaseButton(gl, this.cardBack);
		this.cardBack = null;
		// アクションボタンを解放
		if (this.actionButtons != null) {
			for (final Button2 actionButton : this.actionButtons) {
				if (actionButton != null) {
					actionButton.setListener(null);
					releaseTexture(gl, actionButton.detachPressedSprite());
				}
			}
			releaseSprites(gl, this.actionButtons);
			this.actionButtons = null;
		}
		// DOUBLEラベルを解放
		if (this.doubleLabel != null) {
			releaseTexture(gl, this.doubleLabel.detachBackSprite());
			releaseButton(gl, this.doubleLabel);
			this.doubleLabel = null;
		}
		// SPLITラベルを解放
		if (this.splitLabel != null) {
			releaseTexture(gl, this.splitLabel.detachBackSprite());
			releaseButton(gl, this.splitLabel);
			this.splitLabel = null;
		}
		// 賭けチップボタンを解放
		if (this.chipButtons != null) {
			for (final Button2 moneyButton : this.chipButtons) {
				moneyButton.setListener(null);
			}
			releaseSprites(gl, this.chipButtons);
			this.chipButtons = null;
		}
		// メッセージラベルを解放
		if (this.messageLabel != null) {
			releaseTexture(gl, this.messageLabel.detachBackSprite());
			releaseButton(gl, this.messageLabel);
			this.messageLabel = null;
		}
		// 賭け金ラベルを解放
		if (this.betValueLabel != null) {
			releaseTexture(gl, this.betValueLabel.detachBackSprite());
			releaseButton(gl, this.betValueLabel);
			this.betValueLabel = null;
		}
		// 賭け金見出しを解放
		if (this.betLabel != null) {
			releaseTexture(gl, this.betLabel.detachBackSprite());
			releaseButton(gl, this.betLabel);
			this.betLabel = null;
		}
		// 残高ラベルを解放
		if (this.bankValueLabel != null) {
			releaseTexture(gl, this.bankValueLabel.detachBackSprite());
			releaseButton(gl, this.bankValueLabel);
			this.bankValueLabel = null;
		}
		// 残高見出しを解放
		if (this.bankLabel != null) {
			releaseTexture(gl, this.bankLabel.detachBackSprite());
			releaseButton(gl, this.bankLabel);
			this.bankLabel = null;
		}
		// 勝敗結果を解放
		releaseSprites(gl, this.resultSprites);
		this.resultSprites = null;
		// ゲームオーバーを解放
		releaseButton(gl, this.gameOverSprite);
		this.gameOverSprite = null;
		// オーバレイを解放
		if (this.overlay != null) {
			releaseTexture(gl, this.overlay.detachBackSprite());
			releaseButton(gl, this.overlay);
			this.overlay = null;
		}
		// 続けるボタンを解放
		if (this.resumeButton != null) {
			this.resumeButton.setListener(null);
			releaseButton(gl, this.resumeButton);
			this.resumeButton = null;
		}
		// 中止ボタンを解放
		if (this.abortButton != null) {
			this.abortButton.setListener(null);
			releaseButton(gl, this.abortButton);
			this.abortButton = null;
		}
		// コイン数字を解放
		if (this.numberDisplay != null) {
			this.numberDisplay.release(gl);
			this.numberDisplay = null;
		}
	}

	/**
	 * Releases each button and removes it through the iterator, leaving the list empty. A null
	 * list is ignored.
	 */
	private static void releaseSprites(final GL11 gl, final ArrayList<Button2> buttons) {
		if (buttons != null) {
			for (final Iterator<Button2> i = buttons.iterator(); i.hasNext();) {
				releaseButton(gl, i.next());
				i.remove();
			}
			buttons.clear();
		}
	}

	/**
	 * Null-checked wrappers around release(gl), so teardown can pass fields that are already
	 * cleared.
	 */
	private static void releaseButton(final GL11 gl, final Button2 button) {
		if (button != null) {
			button.release(gl);
		}
	}
	
	private static void releaseQuad(final GL11 gl, final QuadSprite quad) {
		if (quad != null) {
			quad.release(gl);
		}
	}

	private static void releaseTexture(final GL11 gl, final Texture texture) {
		if (texture != null) {
			texture.release(gl);
		}
	}
	
	/**
	 * Builds every scene object when step is 0, then resets step, switches state to betting and
	 * pushes itself. Like every handler, it returns true on the frame the phase changes. Objects
	 * start disabled, except the bank and bet headings and value labels.
	 */
	private boolean setupScene() {
		if (this.step == 0) {
			// 乱数を初期化
			this.random = new Random();
			final Display display = getDisplay();
			// ベースレイアウトを再構成
			getManager().setLayout(R.layout.game);
			// 背景を生成
			final int[] backSize = TextureUtil.getImageSize(getManager().getResources(), R.drawable.game_back);
			this.background = new Button2(display, R.drawable.game_back, backSize[0], backSize[1]);
			this.background.setOffset(0, 0, 0);
			// アニメーションをリセット
			this.animations.clear();
			// テーブルを動的に構成
			{
				final Texture texture = new TextPanel(display, "", Color.BLACK, 480, 30);
				texture.setVisible(false);
				//
				this.messageLabel = new Button2(480f, 30f);
				this.messageLabel.setOffsetArray(MESSAGE_POSITION);
				this.messageLabel.setBackSprite(texture);
			}
			{
				final Texture texture = new TextPanel(display, resourceText(R.string.game_txt_shojikin), 0, 128, 32);
				texture.setVisible(true);
				//
				this.bankLabel = new Button2(128f, 32f);
				this.bankLabel.setBackSprite(texture);
				this.bankLabel.setOffsetArray(BANK_LABEL_POSITION);
				this.bankLabel.setEnabled(true);
			}
			{
				final Texture texture = new TextPanel(display, "", 0, 256, 32);
				texture.setVisible(false);
				//
				this.bankValueLabel = new Button2(256f, 32f);
				this.bankValueLabel.setBackSprite(texture);
				this.bankValueLabel.setOffsetArray(BANK_VALUE_POSITION);
				this.bankValueLabel.setEnabled(true);
			}
			{
				final Texture texture = new TextPanel(display, resourceText(R.string.game_txt_kakekin), 0, 128, 32);
				texture.setVisible(true);
				//
				this.betLabel = new Button2(128f, 32f);
				this.betLabel.setBackSprite(texture);
				this.betLabel.setOffsetArray(BET_LABEL_POSITION);
				this.betLabel.setEnabled(true);
			}
			{
				final Texture texture = new TextPanel(display, "", 0, 256, 32);
				texture.setVisible(false);
				//
				this.betValueLabel = new Button2(256f, 32f);
				this.betValueLabel.setBackSprite(texture);
				this.betValueLabel.setOffsetArray(BET_VALUE_POSITION);
				this.betValueLabel.setEnabled(true);
			}
			{
				// No position is set here; layoutDealerLabels() places this label above the
				// dealer's visible cards.
				final Texture texture = new TextPanel(display, "1", Color.BLACK, 64, 32);
				texture.setVisible(false);
				//
				this.dealerCountLabel = new Button2(64f, 32f);
				this.dealerCountLabel.setBackSprite(texture);
				this.dealerCountLabel.setEnabled(false);
			}
			//
			final Texture burstTexture;
			{
				final int[] imageSize = TextureUtil.getImageSize(getManager().getResources(), R.drawable.game_burst);
				// This single texture backs the large burst image and all 11 small burst markers;
				// the blackjack texture below is shared the same way.
				burstTexture = new ImageTexture(display, R.drawable.game_burst, imageSize[0], imageSize[1], false);
				burstTexture.setVisible(true);
				//
				this.burstImage = new Button2(burstTexture.getWidth(), burstTexture.getHeight());
				this.burstImage.setBackSprite(burstTexture);
				this.burstImage.setEnabled(false);
			}
			//
			final Texture blackjackTexture;
			{
				final int[] imageSize = TextureUtil.getImageSize(getManager().getResources(), R.drawable.game_blackjack);
				blackjackTexture = new ImageTexture(display, R.drawable.game_blackjack, imageSize[0], imageSize[1], false);
				blackjackTexture.setVisible(true);
				//
				this.blackjackImage = new Button2(blackjackTexture.getWidth(), blackjackTexture.getHeight());
				this.blackjackImage.setBackSprite(blackjackTexture);
				this.blackjackImage.setEnabled(false);
			}
			//
			this.countLabels.clear();
			this.burstSprites.clear();
			this.blackjackSprites.clear();
			// Builds 11 count labels, burst markers and blackjack markers, one set per player hand
			// index.
			for (int i = 0; i < 11; i++) {
				{
					final Texture texture = new TextPanel(display, "1", Color.BLACK, 64, 32);
					texture.setVisible(false);
					//
					final Button2 countLabel = new Button2(64f, 32f);
					countLabel.setBackSprite(texture);
					countLabel.setEnabled(false);
					//
					this.countLabels.add(countLabel);
				}
				//
				{
					final Button2 burstSprite = new Button2(burstTexture.getWidth(), burstTexture.getHeight());
					burstSprite.setBackSprite(burstTexture);
					burstSprite.setEnabled(false);
					//
					this.burstSprites.add(burstSprite);
				}
				//
				{
					final Button2 blackjackSprite = new Button2(blackjackTexture.getWidth(), blackjackTexture.getHeight());
					blackjackSprite.setBackSprite(blackjackTexture);
					blackjackSprite.setEnabled(false);
					//
					this.blackjackSprites.add(blackjackSprite);
				}
			}
			//
			this.handHighlight = new QuadSprite(new float[] {0, 0, 0}, Color.YELLOW, 140f, 200f);
			this.handHighlight.setVisible(false);
			//
			{
				final int[] backSize2 = TextureUtil.getImageSize(getManager().getResources(), R.drawable.trump_back);
				this.cardBackTexture = new ImageTexture(display, R.drawable.trump_back, backSize2[0], backSize2[1], true);
				//
				this.cardBack = new Button2(this.cardBackTexture.getWidth(), this.cardBackTexture.getHeight());
				// The deck position every dealt card starts from, turned 180 degrees around Y like
				// a face-down card.
				this.cardBack.setOffset(220, -240, -1);
				this.cardBack.setRotationY(180f);
				this.cardBack.setFrontSprite(this.cardBackTexture);
			}
			// アクションボタンを生成
			for (int i = 0; i < BUTTON_IMAGE_IDS.length; i++) {
				float[] offsets = null;
				Button2.ButtonListener listener = null;
				//
				switch (i) {
				case 0:
					offsets = OUT_BUTTON_POSITION;
					listener = new Button2.ButtonListener() {
						@Override
						public void onReleased(final Button2 button) {
							//
							BlackjackScene.this.nextScene = 3;
						}
					};
					break;
				case 1:
					offsets = BET_BUTTON_POSITION;
					listener = new Button2.ButtonListener() {
						@Override
						public void onReleased(final Button2 button) {
							//
							getManager().playSound(SoundPlayer.Sound.TOUCH_BET);
							// Only raises the flag; processBetting() starts the round on a later
							// frame, and only if the bet button was already enabled.
							BlackjackScene.this.betRequested = true;
						}
					};
					break;
				case 2:
					offsets = SPLIT_BUTTON_POSITION;
					listener = new Button2.ButtonListener() {
						@Override
						public void onReleased(final Button2 button) {
							//
							getManager().playSound(SoundPlayer.Sound.POSITIVE);
							BlackjackScene.this.splitRequested = true;
						}
					};
					break;
				case 3:
					offsets = DOUBLE_BUTTON_POSITION;
					listener = new Button2.ButtonListener() {
						@Override
						public void onReleased(final Button2 button) {
							//
							getManager().playSound(SoundPlayer.Sound.POSITIVE);
							BlackjackScene.this.doubleRequested = true;
						}
					};
					break;
				case 4:
					offsets = HIT_BUTTON_POSITION;
					listener = new Button2.ButtonListener() {
						@Override
						public void onReleased(final Button2 button) {
							//
							getManager().playSound(SoundPlayer.Sound.POSITIVE);
							BlackjackScene.this.hitRequested = true;
						}
					};
					break;
				case 5:
					offsets = STAND_BUTTON_POSITION;
					listener = new Button2.ButtonListener() {
						@Override
						public void onReleased(final Button2 button) {
							//
							getManager().playSound(SoundPlayer.Sound.POSITIVE);
							BlackjackScene.this.standRequested = true;
						}
					};
					break;
				default:
					offsets = new float[] { 0, 0, 0 };
					break;
				}
				//
				final int[] imageSize = TextureUtil.getImageSize(getManager().getResources(), BUTTON_IMAGE_IDS[i][0]);
				final Button2 actionButton = new Button2(display, BUTTON_IMAGE_IDS[i][0], imageSize[0], imageSize[1]);
				// 押下時の画像を設定
				final int[] pressedSize = TextureUtil.getImageSize(getManager().getResources(), BUTTON_IMAGE_IDS[i][1]);
				actionButton.setPressedSprite(new ImageTexture(display, BUTTON_IMAGE_IDS[i][1], pressedSize[0], pressedSize[1], false));
				actionButton.setListener(listener);
				// Every action button starts disabled; the phase handlers enable the ones that
				// apply.
				actionButton.setEnabled(false);
				actionButton.setOffsetArray(offsets);
				//
				this.actionButtons.add(actionButton);
			}
			//
			final float[] offsets = DOUBLE_LABEL_POSITION;
			// Shows the extra stake, as a negative number, when double is offered.
			final Texture texture = new TextPanel(display, "", Color.BLACK, 150, 32);
			texture.setVisible(false);
			//
			this.doubleLabel = new Button2(150f, 32f);
			this.doubleLabel.setBackSprite(texture);
			this.doubleLabel.setOffsetArray(offsets);
			this.doubleLabel.setEnabled(false);
			//
			final float[] offsets2 = SPLIT_LABEL_POSITION;
			final Texture texture2 = new TextPanel(display, "", Color.BLACK, 150, 32);
			texture2.setVisible(false);
			//
			this.splitLabel = new Button2(150f, 32f);
			this.splitLabel.setBackSprite(texture2);
			this.splitLabel.setOffsetArray(offsets2);
			this.splitLabel.setEnabled(false);
			// 賭けチップボタンを生成
			for (int i = 0; i < BET_CHIP_IDS.length; i++) {
				// Integer.MIN_VALUE and Integer.MAX_VALUE are markers for the clear and max rows,
				// not amounts to add.
				final int amount = BET_CHIP_IDS[i][1];
				//
				final Button2.ButtonListener listener = new Button2.ButtonListener() {
					@Override
					public void onReleased(final Button2 button) {
						//
						getManager().playSound(SoundPlayer.Sound.TOUCH_PRICE);
						//
						final GameData session = getManager().getSession();
						if (amount == Integer.MIN_VALUE) {
							BlackjackScene.this.currentBet = 0;
						} else if (amount == Integer.MAX_VALUE) {
							// Every path caps the bet at both the balance and 500000. The cap
							// also keeps currentBet plus a chip well inside int range.
							BlackjackScene.this.currentBet = Math.min(session.getMoney(), 500000);
						} else {
							// Example: stake 900, balance 1500, a 1000 chip gives min(1900, 1500)
							// = 1500.
							BlackjackScene.this.currentBet = Math.min(Math.min(BlackjackScene.this.currentBet + amount, session.getMoney()), 500000);
						}
					}
				};
				//
				final int[] imageSize = TextureUtil.getImageSize(getManager().getResources(), BET_CHIP_IDS[i][0]);
				final Button2 betChip = new Button2(display, BET_CHIP_IDS[i][0], imageSize[0], imageSize[1]);
				betChip.setListener(listener);
				betChip.setEnabled(false);
				betChip.setOffsetArray(BET_CHIP_POSITIONS[i]);
				//
				this.chipButtons.add(betChip);
			}
			// トランプのカード画像を構成
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 13; j++) {
					final int[] imageSize = TextureUtil.getImageSize(getManager().getResources(), CARD_IMAGE_IDS[i][j]);
					final Button2 cardSprite = new Button2(display, CARD_IMAGE_IDS[i][j], imageSize[0], imageSize[1]);
					cardSprite.setEnabled(false);
					cardSprite.setFrontSprite(this.cardBackTexture);
					//
					this.cardSprites.add(cardSprite);
				}
			}
			// ゲーム結果を構成
			this.resultSprites.clear();
			for (int i = 0; i < RESULT_IMAGE_IDS.length; i++) {
				final int[] imageSize = TextureUtil.getImageSize(getManager().getResources(), RESULT_IMAGE_IDS[i]);
				final Button2 resultSprite = new Button2(display, RESULT_IMAGE_IDS[i], imageSize[0], imageSize[1]);
				// All three results share one position; showResult() enables at most one.
				resultSprite.setOffsetArray(RESULT_POSITION);
				resultSprite.setEnabled(false);
				//
				this.resultSprites.add(resultSprite);
			}
			// ゲームオーバーを生成
			final int[] imageSize = TextureUtil.getImageSize(getManager().getResources(), R.drawable.game_gameover);
			this.gameOverSprite = new Button2(display, R.drawable.game_gameover, imageSize[0], imageSize[1]);
			this.gameOverSprite.setOffsetArray(GAMEOVER_POSITION);
			this.gameOverSprite.setEnabled(false);
			// オーバレイを生成
			final Texture texture3 = new TextPanel(display, "", 0x80000000, 480, 800);
			texture3.setVisible(true);
			texture3.setModal(true);
			//
			this.overlay = new Button2(480f, 800f);
			this.overlay.setOffsetArray(OVERLAY_POSITION);
			this.overlay.setEnabled(false);
			this.overlay.setBackSprite(texture3);
			// オーバレイに続けて遊ぶボタンを作成
			{
				final int[] imageSize2 = TextureUtil.getImageSize(getManager().getResources(), R.drawable.game_resume);
				this.resumeButton = new Button2(display, R.drawable.game_resume, imageSize2[0], imageSize2[1]);
				// Resume disables the overlay and both of its buttons, so processExit() runs the
				// phase handler again on the next frame.
				this.resumeButton.setListener(new Button2.ButtonListener() {
					@Override
					public void onReleased(final Button2 button) {
						//
						BlackjackScene.this.resumeButton.setEnabled(false);
						BlackjackScene.this.abortButton.setEnabled(false);
						BlackjackScene.this.overlay.setEnabled(false);
					}
				});
				this.resumeButton.setEnabled(false);
				this.resumeButton.setOffsetArray(RESUME_BUTTON_POSITION);
			}
			// オーバレイに中断ボタンを作成
			{
				final int[] imageSize2 = TextureUtil.getImageSize(getManager().getResources(), R.drawable.game_abort);
				this.abortButton = new Button2(display, R.drawable.game_abort, imageSize2[0], imageSize2[1]);
				this.abortButton.setListener(new Button2.ButtonListener() {
					@Override
					public void onReleased(final Button2 button) {
						//
						BlackjackScene.this.nextScene = 3;
					}
				});
				this.abortButton.setEnabled(false);
				this.abortButton.setOffsetArray(ABORT_BUTTON_POSITION);
			}
			// コイン数字テクスチャを構成
			{
				// Each glyph is a 30 x 33 cell cut left to right from the coin-number image,
				// covering the digits plus the '+' and 'x' that showResult() prints.
				final HashMap<Character, Rect> glyphMap = new HashMap<Character, Rect>();
				glyphMap.put('0', new Rect(0, 0, 30, 33));
				glyphMap.put('1', new Rect(30, 0, 60, 33));
				glyphMap.put('2', new Rect(60, 0, 90, 33));
				glyphMap.put('3', new Rect(90, 0, 120, 33));
				glyphMap.put('4', new Rect(120, 0, 150, 33));
				glyphMap.put('5', new Rect(150, 0, 180, 33));
				glyphMap.put('6', new Rect(180, 0, 210, 33));
				glyphMap.put('7', new Rect(210, 0, 240, 33));
				glyphMap.put('8', new Rect(240, 0, 270, 33));
				glyphMap.put('9', new Rect(270, 0, 300, 33));
				glyphMap.put('+', new Rect(300, 0, 330, 33));
				glyphMap.put('x', new Rect(330, 0, 360, 33));
				//
				this.numberDisplay = new TextSprite(display, 30f, 33f, R.drawable.game_coin_number, glyphMap);
				this.numberDisplay.setOffsetArray(NUMBER_POSITION);
				this.numberDisplay.setVisible(false);
			}
		}
		// 初期化を完了してベット受付状態へ
		this.step = 0;
		this.state = 0x10001;
		//
		getManager().pushScene(this);
		return true;
	}
	
	/**
	 * The per-frame entry once the scene is built. With nextScene 0, it applies camera drag and
	 * runs the phase handler, or only the pause buttons while the overlay is up. With nextScene 3,
	 * it sets exitState to 1 and waits, frame after frame, until drawGL() has released resources
	 * and set it to 2, then pushes a new TitleScene.
	 */
	private boolean processExit() {
		// 遷移先を判定
		switch (this.nextScene) {
		case 0:
			final Point touchPoint = getManager().getTouchPoint();
			if (this.lastTouch != null && touchPoint != null) {
				// Horizontal drag turns 0.1 degree per pixel, converted to radians; a 50-pixel
				// drag adds 5 degrees, about 0.087.
				this.angle += (float)(touchPoint.x - this.lastTouch.x) * 0.1f * (float)Math.PI / 180.0f;
				this.pitch += (float)((touchPoint.y - this.lastTouch.y) * 5);
				// Vertical drag moves 5 units per pixel, so 20 pixels add 100, held within
				// -1800..1800.
				this.pitch = Math.max(this.pitch, -1800f);
				this.pitch = Math.min(this.pitch, 1800f);
			}
			// Stored even when null, so a lifted finger ends the drag.
			this.lastTouch = touchPoint;
			//
			if (!this.overlay.isEnabled()) {
				// アクションボタンの押下状態を判定
				for (final Button2 actionButton : this.actionButtons) {
					// All action buttons are hit-tested on every playing frame; chip buttons only
					// during betting.
					actionButton.hitTest(touchPoint);
				}
				// 
				switch (this.state) {
				case 0x10001:
					return processBetting();
				case 0x10002:
					return processPlayerTurn();
				case 0x10003:
					return processSettlement();
				default:
					// Any low bits other than the three sub-phases mean the state was set wrongly.
					throw new IllegalStateException(tag + "Scene#doProcessMain() state=" + state);
				}
			}
			// Reached only while the pause overlay is enabled: the phase handler and the game
			// buttons are skipped and only the two overlay buttons react.
			this.abortButton.hitTest(touchPoint);
			this.resumeButton.hitTest(touchPoint);
			break;
		case 3:
			// 終了を要求
			if (this.exitState == 0) {
				// Only the first exit frame changes exitState; later frames wait for drawGL().
				this.exitState = 1;
			}
			// 破棄が完了したかチェック
			if (this.exitState == 2) {
				// Resources are gone at this point, so the scene is replaced rather than pushed
				// again.
				this.nextScene = 0;
				getManager().playSound(SoundPlayer.Sound.NEGATIVE);
				//
				getManager().pushScene(new TitleScene(getManager(), false));
				return true;
			}
			break;
		default:
			// Only 0 and 3 are ever assigned to nextScene.
			throw new IllegalStateException("nextScene=" + nextScene);
		}
		//
		getManager().pushScene(this);
		return false;
	}

	/**
	 * Runs queued animations first. When none remain, step 0 clamps the stake to the balance and
	 * shows either the game-over sprite and out button (zero balance) or the chip buttons. Each
	 * idle frame shows the balance minus the stake as a preview, since money is only spent in
	 * dealInitialCards(). It also enables bet only for a positive stake. A bet request deals a
	 * round, queues four deal animations and moves to the player turn.
	 */
	private boolean processBetting() {
		if (1 <= this.animations.size()) {
			updateAnimations();
		} else {
			final GameData session = getManager().getSession();
			// 
			if (this.step == 0) {
				// The balance can have dropped since the stake was chosen, e.g. after a loss, so
				// the carried-over stake is cut to it.
				this.currentBet = Math.min(this.currentBet, session.getMoney());
				// 
				if (session.getMoney() == 0) {
					// ゲームオーバーを表示
					this.gameOverSprite.setEnabled(true);
					// 終了ボタンを有効化
					this.actionButtons.get(0).setEnabled(true);
				} else {
					// 賭けボタンを有効化
					for (final Button2 betButton : this.chipButtons) {
						betButton.setEnabled(true);
					}
				}
				// 賭けを促すメッセージを表示
				((TextPanel)this.messageLabel.getBackSprite()).setText(
						resourceText(R.string.game_txt_please_bet));
			}
			// 
			((TextPanel)this.bankValueLabel.getBackSprite()).setText(
					(session.getMoney() - this.currentBet) + resourceText(R.string.game_txt_chip));
			// 
			((TextPanel)this.betValueLabel.getBackSprite()).setText(
					this.currentBet + resourceText(R.string.game_txt_chip));
			// 金貨ボタンを処理
			for (int i = 0; i < this.chipButtons.size(); i++) {
				// Chip buttons are hit-tested every idle frame; their listeners change currentBet
				// directly.
				final Point point = getManager().getTouchPoint();
				this.chipButtons.get(i).hitTest(point);
			}
			// 賭け金が入力された場合
			if (this.currentBet > 0) {
				// The stake is positive but the bet button was still disabled, so a request
				// recorded while it was disabled is dropped before the button is enabled below.
				if (!this.actionButtons.get(1).isEnabled()) {
					// ベットボタンが無効だった間の要求を破棄
					this.betRequested = false;
				}
			}
			// ベットボタンを有効化
			this.actionButtons.get(1).setEnabled(this.currentBet > 0);
			// ベットが要請された場合
			if (this.betRequested) {
				// Cleared first so the round starts once per press.
				this.betRequested = false;
				// 初期化
				this.currentHandIndex = 0;
				// resultIndex -1 makes the showResult() call below hide last round's result image
				// and number.
				this.resultIndex = -1;
				// 結果オブジェクトを隠す
				showResult();
				// ベットボタンを無効化
				this.actionButtons.get(1).setEnabled(false);
				// 金貨ボタンを無効化
				for (final Button2 moneyButton : this.chipButtons) {
					moneyButton.setEnabled(false);
				}
				// 新しいゲームのカードを処理
				dealInitialCards();
				// オーバーレイを隠す
				hideOverlays();
				// テーブルをリセット
				refresh();
				// プレイヤーの初期カードを配布
				// ディーラーの初期カードを配布
				dealFaceUpCard(this.playerHands.get(0).cards.get(0), 0);
				// Player cards flip face up at delays 0 and 10; dealer cards follow at 20 and 30
				// without flipping. dealInitialCards() and refresh() already ran, so hands and
				// positions are final before the animations are queued.
				dealFaceUpCard(this.playerHands.get(0).cards.get(1), 10);
				dealDealerCard(this.dealerHand.cards.get(0), 20);
				dealDealerCard(this.dealerHand.cards.get(1), 30);
				// 音を鳴らす
				getManager().playSound(SoundPlayer.Sound.DISTRIBUTE_CARDS);
				// プレーヤーのターンへ移動
				this.step = 0;
				// The switch happens while the deal animations are queued; processPlayerTurn()
				// plays them before offering any action.
				this.state = 0x10002;
				//
				getManager().pushScene(this);
				return true;
			}
			// Counts idle frames so the entry work above runs only on step 0.
			this.step++;
		}
		//
		getManager().pushScene(this);
		return false;
	}

	/**
	 * Frame steps separated by animation waits. Step 0 reveals and draws dealer cards, pays out
	 * and saves; step 1 shows the result; step 2 adds the game-over effect after a losing round
	 * that empties the balance; any later step returns to betting. Payouts are booked at step 0
	 * while the cards are still animating.
	 */
	private boolean processSettlement() {
		if (1 <= this.animations.size()) {
			updateAnimations();
		} else {
			final int step = this.step;
			if (step == 0) {
				// -1 keeps the highlight off during settlement, since no hand index matches it.
				this.currentHandIndex = -1;
				// すべてのハンドがオーバーしているか
				boolean allOver = true;
				for (final Hand playerHand : this.playerHands) {
					allOver = allOver && playerHand.state == Hand.STATE_OVER;
					if (!allOver) {
						break;
					}
				}
				int time = 0;
				// Starts at the first face-down dealer card. Both branches reuse i, so in the
				// drawing branch the deal loop continues right after the revealed cards.
				int i = this.dealtCount;
				if (allOver) {
					// 伏せたカードを1枚ずつ表にする
					for (; i < this.dealerHand.cards.size(); i++) {
						final Integer cardId = this.dealerHand.cards.get(i);
						// Each callback counts one more face-up card. The one that reaches the
						// hand size settles and stands the dealer, and every callback refreshes
						// the labels as the cards turn.
						dealCardToHand(cardId, time, new Runnable() {
							@Override
							public void run() {
								//
								BlackjackScene.this.dealtCount++;
								//
								if (BlackjackScene.this.dealerHand.cards.size() == BlackjackScene.this.dealtCount) {
									BlackjackScene.this.dealerHand.settle(false);
									BlackjackScene.this.dealerHand.stand();
								}
								//
								refreshAfterDeal();
							}
						});
						// 遅延を加算
						time += 10;
					}
					// テーブルをリフレッシュ
					refresh();
				} else {
					// 伏せたカードを1枚ずつ表にする
					for (; i < this.dealerHand.cards.size(); i++) {
						final Integer cardId = this.dealerHand.cards.get(i);
						dealCardToHand(cardId, time, new Runnable() {
							@Override
							public void run() {
								//
								BlackjackScene.this.dealtCount++;
								//
								if (BlackjackScene.this.dealerHand.cards.size() == BlackjackScene.this.dealtCount) {
									BlackjackScene.this.dealerHand.settle(false);
									BlackjackScene.this.dealerHand.stand();
								}
								//
								refreshAfterDeal();
							}
						});
						// 遅延を加算
						time += 10;
					}
					// ディーラーは17以上になるまでカードを引く
					while (bestHandValue(this.dealerHand.cards, -1) < 17) {
						// The dealer draws while its best total is under 17, and best counts one
						// ace as 11 when that stays at 21 or less. So ace + 6 scores 17 and
						// stands.
						this.dealerHand.cards.add(this.deck.removeFirst());
					}
					// テーブルリフレッシュ
					refresh();
					// 引いたカードを1枚ずつ配る
					for (; i < this.dealerHand.cards.size(); i++) {
						// refresh() above laid these drawn cards face down, because dealtCount is
						// still lower; each dealCardThen() slides one from the deck and turns it.
						final Integer cardId = this.dealerHand.cards.get(i);
						dealCardThen(cardId, time, new Runnable() {
							@Override
							public void run() {
								//
								BlackjackScene.this.dealtCount++;
								//
								if (BlackjackScene.this.dealerHand.cards.size() == BlackjackScene.this.dealtCount) {
									BlackjackScene.this.dealerHand.settle(false);
									BlackjackScene.this.dealerHand.stand();
								}
								//
								refreshAfterDeal();
							}
						});
						// 遅延を加算
						time += 10;
					}
				}
				// ディーラーの点数
				final int dealerValue = bestHandValue(this.dealerHand.cards, -1);
				// ベットを決済
				int playerGain = 0;
				// dealerValue above scores the dealer's whole hand, whatever is face up yet.
				for (final Hand playerHand : this.playerHands) {
					final GameData session = getManager().getSession();
					// ダブルの倍率
					final int times = playerHand.doubled ? 2 : 1;
					// プレイヤーのベストハンドを取得
					final int bestValue = bestHandValue(playerHand.cards, -1);
					// プレイヤーがバースト、またはディーラーより低い場合は賭け金を没収
					if (21 < bestValue || (dealerValue <= 21 && bestValue < dealerValue)) {
						// A player bust loses even against a dealer bust. A dealer over 21 makes
						// the second test false, so every other hand wins. The stake was already
						// taken from the balance, so a loss only lowers playerGain.
						playerGain -= playerHand.bet * times;
					} else {
						// 引き分けは賭け金を返却
						// 21の場合は5/2倍、それ以外は2倍で払い戻し
						int pot = playerHand.bet;
						//
						if (bestValue != dealerValue) {
							// A tie returns pot = bet, times 2 when doubled. A win on exactly 21,
							// with any number of cards, books bet * 3 / 2 profit and returns bet *
							// 5 / 2; other wins book bet and return bet * 2. Both are multiplied
							// by times, using integer division. Example: stake 1000 on 21 against
							// 19 adds 2500; doubled 18 against a dealer bust adds 4000.
							if (21 == bestValue) {
								playerGain += pot * 3 / 2 * times;
								pot = pot * 5 / 2;
							} else {
								playerGain += pot * times;
								pot *= 2;
							}
						}
						//
						session.addMoney(pot * times);
					}
				}
				// 戦績を更新し連続勝利ボーナスを加算
				if (0 < playerGain) {
					// Example: with currentBet 1000, a third win in a row adds a 3000 bonus on top
					// of the payouts. The bonus uses currentBet, not the hand bets.
					this.winStreak++;
					// 
					if (2 <= this.winStreak) {
						final GameData session = getManager().getSession();
						// 
						session.addMoney(this.currentBet * this.winStreak);
					}
				} else {
					// A net of zero, such as a split with one win and one equal loss, also resets
					// the streak.
					this.winStreak = 0;
				}
				// ゲームデータを保存
				getManager().saveGame();
				// 
				((TextPanel)this.bankValueLabel.getBackSprite()).setText(
						getManager().getSession().getMoney() + resourceText(R.string.game_txt_chip));
				// 
				((TextPanel)this.betValueLabel.getBackSprite()).setText("0" + resourceText(R.string.game_txt_chip));
				// 勝敗を設定
				this.resultIndex = (playerGain == 0 ? 2 : (playerGain > 0 ? 0 : 1));
				// プレーボタンを無効化
				this.actionButtons.get(5).setEnabled(false);
				// Stand, hit, double and split go off with their labels, so no request can be
				// raised while results show.
				this.actionButtons.get(4).setEnabled(false);
				this.actionButtons.get(3).setEnabled(false);
				this.doubleLabel.setEnabled(false);
				this.actionButtons.get(2).setEnabled(false);
				this.splitLabel.setEnabled(false);
			} else if (step == 1) {
				// resultIndex is 0 for a positive net, 1 for a negative one and 2 for zero.
				// showResult() queues a shake, so step 2 waits for it.
				showResult();
			} else if (step == 2) {
				// 負けて金貨がゼロになった場合
				if (this.resultIndex == 1 && getManager().getSession().getMoney() == 0) {
					// アニメーションを追加
					this.animations.add(new SequenceEffect(new ScaleEffect(this.gameOverSprite, -90f, -90f, 0f),
										new SequenceEffect(new ResultScene(this.gameOverSprite, true),
										new ScaleEffect(this.gameOverSprite, -90f, 0f, 5f))));
				}
			} else {
				// ベット受付状態へ戻る
				this.step = 0;
				// currentBet is kept, so the same stake is offered again, clamped to the new
				// balance.
				this.state = 0x10001;
				//
				getManager().pushScene(this);
				return true;
			}
			// Runs only when no animation was pending; otherwise the same step retries on the next
			// frame.
			this.step++;
		}
		//
		getManager().pushScene(this);
		return false;
	}

	/**
	 * While animations run, it only advances them. On the frame the list empties, it refreshes
	 * labels, plays the blackjack and bust sounds only if the refresh enabled more of those
	 * markers than before, then calls startPlayerTurn(). Otherwise it takes one request per frame,
	 * in the order stand, hit or double, split.
	 */
	private boolean processPlayerTurn() {
		if (1 <= this.animations.size()) {
			//
			updateAnimations();
			if (this.animations.size() == 0) {
				//
				int blackjackCount = countBlackjacks();
				int overCount = countBusts();
				refreshAfterDeal();
				blackjackCount = countBlackjacks() - blackjackCount;
				if (blackjackCount > 0) {
					getManager().playSound(SoundPlayer.Sound.BLACKJACK);
				}
				overCount = countBusts() - overCount;
				if (overCount > 0) {
					getManager().playSound(SoundPlayer.Sound.BUST);
				}
				//
				return startPlayerTurn();
			}
		} else {
			// スタンドが要求された場合
			if (this.standRequested) {
				this.standRequested = false;
				//
				return processStand();
			}
			// ヒットまたはダブルが要求された場合
			if (this.hitRequested || this.doubleRequested) {
				// Double is a hit with doubling set; both flags are cleared so a stale hit does
				// not follow.
				boolean doubling = this.doubleRequested;
				this.hitRequested = false;
				this.doubleRequested = false;
				//
				return processHit(doubling);
			}
			// SPLITが要求された場合
			if (this.splitRequested) {
				this.splitRequested = false;
				//
				return processSplit();
			}
		}
		// Nothing requested, or animations still running: just wait.
		this.step++;
		//
		getManager().pushScene(this);
		return false;
	}

	/**
	 * Runs after each batch of card animations. It clears every pending request and enables stand
	 * and hit. It builds the prompt from the stand, double and split texts, then moves
	 * currentHandIndex to the next open hand, going straight to settlement when none is left.
	 */
	private boolean startPlayerTurn() {
		// スタンド操作を有効化
		this.standRequested = false;
		this.actionButtons.get(5).setEnabled(true);
		// ヒット操作を有効化
		this.hitRequested = false;
		this.actionButtons.get(4).setEnabled(true);
		// ダブル操作を判定
		final GameData session = getManager().getSession();
		this.doubleRequested = false;
		// Double is offered only on a single two-card hand whose bet the balance can cover again;
		// its label shows the stake as negative, e.g. "-1000".
		if (playerHands.size() == 1 && this.playerHands.get(0).cards.size() == 2 && this.playerHands.get(0).bet <= session.getMoney()) {
			// ダブルラベルを有効化
			this.actionButtons.get(3).setEnabled(true);
			//
			((TextPanel)this.doubleLabel.getBackSprite()).setText("" + -this.currentBet);
			this.doubleLabel.setEnabled(true);
		} else {
			this.doubleLabel.setEnabled(false);
		}
		// 分割操作を判定
		this.splitRequested = false;
		// Split also needs equal rank indices (id % 13), so a king and a queen do not match even
		// though both score 10.
		this.actionButtons.get(2).setEnabled(playerHands.size() == 1 && playerHands.get(0).cards.size() == 2 
				&& playerHands.get(0).cards.get(0) % 13 == playerHands.get(0).cards.get(1) % 13
				&& playerHands.get(0).bet <= session.getMoney());
		// SPLITラベルを更新
		if (this.actionButtons.get(2).isEnabled()) {
			((TextPanel)this.splitLabel.getBackSprite()).setText("" + -this.currentBet);
			this.splitLabel.setEnabled(true);
		} else {
			this.splitLabel.setEnabled(false);
		}
		//
		((TextPanel)this.messageLabel.getBackSprite()).setText(
				resourceText(R.string.game_txt_please_stand) + (this.doubleLabel.isEnabled() ? resourceText(R.string.game_txt_please_double): "") +
				(this.splitLabel.isEnabled() ? resourceText(R.string.game_txt_please_split): ""));
		// プレイヤーの次のターンを決定
		this.currentHandIndex = findNextActiveHand();
		// Relayout moves the highlight onto the hand just chosen.
		refresh();
		// 操作できるハンドがない場合
		if (0 > this.currentHandIndex) {
			// 清算フェーズへ移動
			this.step = 0;
			// No open hand left, e.g. the first two cards made 21.
			this.state = 0x10003;
			//
			getManager().pushScene(this);
			return true;
		}
		this.step++;
		//
		getManager().pushScene(this);
		return false;
	}

	/**
	 * Deals one card to the current hand. For a double, it first marks the hand, charges its bet
	 * again and saves. A doubled hand is settled with multiplied true, so unless it busts or hits
	 * 21 it stands after this one card. It records the hand's card offsets, adds the card, picks
	 * the next open hand and relayouts. Then it slides the old cards from their recorded offsets
	 * and deals the new one face up.
	 */
	private boolean processHit(final boolean doubling) {
		final GameData session = getManager().getSession();
		// ダブルの場合は賭け金を追加で支払う
		if (doubling) {
			this.playerHands.get(this.currentHandIndex).doubled = true;
			// The balance was already checked when double was enabled in startPlayerTurn().
			session.spendMoney(this.playerHands.get(this.currentHandIndex).bet);
			// ゲームデータを保存
			getManager().saveGame();
			//
			((TextPanel)this.bankValueLabel.getBackSprite()).setText(
					session.getMoney() + resourceText(R.string.game_txt_chip));
		}
		// ヒットカードを決定
		final Integer card = this.deck.removeFirst();
		// 現在のカード位置を保存
		final TreeMap<Integer, float[]> current = new TreeMap<Integer, float[]>(); 
		// Offsets are captured before refresh() gives the hand its new, wider layout.
		final Hand hand = this.playerHands.get(this.currentHandIndex);
		for (int i = 0; i < hand.cards.size(); i++) {
			final Integer cardId = hand.cards.get(i);
			current.put(cardId, this.cardSprites.get(cardId).getOffset());
		}
		// 手札にカードを追加
		hand.cards.add(card);
		// ハンドの状態を判定
		hand.settle(doubling);
		// プレイヤーの次のターンを決定
		this.currentHandIndex = findNextActiveHand();
		// テーブルリフレッシュ
		refresh();
		// 既存のカードを元の位置から移動
		for (final Integer cardId : current.keySet()) {
			// Existing cards slide from where they were to the relayout positions.
			dealCardAnimated(cardId, 0, current.get(cardId));
		}
		// 引いたカードを配る
		dealFaceUpCard(card, 0);
		// 操作できるハンドがない場合
		if (0 > this.currentHandIndex) {
			// 清算フェーズへ移動
			this.step = 0;
			// Animations are still queued; processSettlement() plays them before its step 0 runs.
			this.state = 0x10003;
			//
			getManager().pushScene(this);
			return true;
		} else {
			// ダブル操作を無効化
			this.actionButtons.get(3).setEnabled(false);
			this.doubleLabel.setEnabled(false);
			// 分割操作を判定
			this.splitRequested = false;
			// The size test limits split to a single hand, so it is never offered again once two
			// hands exist.
			this.actionButtons.get(2).setEnabled(this.playerHands.size() == 1 && this.playerHands.get(this.currentHandIndex).cards.size() == 2 
					&& this.playerHands.get(this.currentHandIndex).cards.get(0) % 13 == this.playerHands.get(this.currentHandIndex).cards.get(1) % 13
					&& this.playerHands.get(this.currentHandIndex).bet <= session.getMoney());
			// SPLITラベルを更新
			if (this.actionButtons.get(2).isEnabled()) {
				((TextPanel)this.splitLabel.getBackSprite()).setText("" + -this.currentBet);
				this.splitLabel.setEnabled(true);
			} else {
				this.splitLabel.setEnabled(false);
			}
		}
		this.step++;
		//
		getManager().pushScene(this);
		return false;
	}

	/**
	 * Acts only when the balance covers the current hand's bet again; otherwise the request is
	 * dropped. The second card moves to a new hand appended at the end with the same bet. Each
	 * hand then draws one card and is settled, and the two original cards' offsets are captured
	 * first so they can slide into the new layout.
	 */
	private boolean processSplit() {
		final GameData session = getManager().getSession();
		// 残高をチェック
		if (session.getMoney() >= this.playerHands.get(this.currentHandIndex).bet) {
			// 分割分の賭け金を支払う
			session.spendMoney(this.playerHands.get(this.currentHandIndex).bet);
			// ゲームデータを保存
			getManager().saveGame();
			//
			((TextPanel)this.bankValueLabel.getBackSprite()).setText(
					session.getMoney() + resourceText(R.string.game_txt_chip));
			// 分割カードを保持
			final Integer cardId0 = this.playerHands.get(this.currentHandIndex).cards.get(0);
			// remove(1) hands back the card moved to the new hand and leaves one card in the
			// original.
			final Integer cardId1 = this.playerHands.get(this.currentHandIndex).cards.remove(1);
			// 現在のカード位置を保存
			final float[] currentPos0 = this.cardSprites.get(cardId0).getOffset();
			final float[] currentPos1 = this.cardSprites.get(cardId1).getOffset();
			// 分割ハンドに賭け金を設定
			final Hand hand = new Hand();
			// The new hand starts undoubled with the same stake, which was just charged again.
			hand.bet = this.playerHands.get(this.currentHandIndex).bet;
			hand.cards.add(cardId1);
			// 分割ハンドにカードを追加
			final Integer cardId2 = this.deck.removeFirst();
			hand.cards.add(cardId2);
			// ハンドの状態を判定
			hand.settle(false);
			// 分割ハンドを設定
			this.playerHands.add(hand);
			// 元のハンドにカードを引く
			final Integer cardId3 = this.deck.removeFirst();
			// 手札にカードを追加
			this.playerHands.get(this.currentHandIndex).cards.add(cardId3);
			// ハンドの状態を判定
			this.playerHands.get(this.currentHandIndex).settle(false);
			//
			this.currentHandIndex = (this.currentHandIndex + this.playerHands.size() - 1) % this.playerHands.size();
			// プレイヤーの次のターンを決定
			this.currentHandIndex = findNextActiveHand();
			// The index was stepped back one, wrapping, because findNextActiveHand() searches from
			// the hand after it. Example: index 0 with 2 hands gives (0 + 2 - 1) % 2 = 1, so hand
			// 0 is checked first.
			refresh();
			// 操作できるハンドがない場合
			if (0 > this.currentHandIndex) {
				// 清算フェーズへ移動
				this.step = 0;
				// Both hands finished at once, e.g. both reached 21; the deal animations below are
				// not queued in this case.
				this.state = 0x10003;
				//
				getManager().pushScene(this);
				return true;
			}
			// カードを配る
			dealCardAnimated(cardId0, 0, currentPos0);
			// Old cards slide from their captured offsets; the new cards are dealt 10 and 20
			// frames later.
			dealCardAnimated(cardId1, 0, currentPos1);
			dealFaceUpCard(cardId2, 10);
			dealFaceUpCard(cardId3, 20);
			// ダブル操作を無効化
			this.actionButtons.get(3).setEnabled(false);
			this.doubleLabel.setEnabled(false);
			// 分割操作を判定
			this.splitRequested = false;
			// With at least two hands now, the size test makes this false.
			this.actionButtons.get(2).setEnabled(this.playerHands.size() == 1 && this.playerHands.get(this.currentHandIndex).cards.size() == 2 
					&& this.playerHands.get(this.currentHandIndex).cards.get(0) % 13 == this.playerHands.get(this.currentHandIndex).cards.get(1) % 13
					&& this.playerHands.get(this.currentHandIndex).bet <= session.getMoney());
			// SPLITラベルを更新
			if (this.actionButtons.get(2).isEnabled()) {
				((TextPanel)this.splitLabel.getBackSprite()).setText("" + -this.currentBet);
				this.splitLabel.setEnabled(true);
			} else {
				this.splitLabel.setEnabled(false);
			}
		}
		this.step++;
		//
		getManager().pushScene(this);
		return false;
	}

	/**
	 * Marks the current hand as stood and moves to the next open hand, or to settlement when none
	 * is left. Double and split are switched off, because either the hand moved on or the first
	 * decision has passed.
	 */
	private boolean processStand() {
		// 現在のハンドをスタンド
		this.playerHands.get(this.currentHandIndex).stand();
		// プレイヤーの次のターンを決定
		this.currentHandIndex = findNextActiveHand();
		// テーブルリフレッシュ
		refresh();
		// 操作できるハンドがない場合
		if (0 > currentHandIndex) {
			// 清算フェーズへ移動
			this.step = 0;
			this.state = 0x10003;
			//
			getManager().pushScene(this);
			return true;
		} else {
			// ダブル操作を無効化
			this.actionButtons.get(3).setEnabled(false);
			this.doubleLabel.setEnabled(false);
			// 分割操作を無効化
			this.actionButtons.get(2).setEnabled(false);
			// Stand only happens on a live hand, so the next hand can no longer be doubled or
			// split.
			this.splitLabel.setEnabled(false);
		}
		this.step++;
		//
		getManager().pushScene(this);
		return false;
	}

	/**
	 * Counts small blackjack markers currently enabled; compared before and after a refresh to
	 * detect new ones.
	 */
	private int countBlackjacks() {
		int count = 0;
		for (int i = 0; i < this.blackjackSprites.size(); i++) {
			count += this.blackjackSprites.get(i).isEnabled() ? 1 : 0;
		}
		return count;
	}

	/**
	 * Same count for the small burst markers.
	 */
	private int countBusts() {
		int count = 0;
		for (int i = 0; i < this.burstSprites.size(); i++) {
			count += this.burstSprites.get(i).isEnabled() ? 1 : 0;
		}
		return count;
	}

	private String resourceText(final int resourceId) {
		return getManager().getString(resourceId);
	}

	/**
	 * Builds a fresh 52-card deck each round and shuffles it with the scene's Random. It deals two
	 * cards to one new player hand holding currentBet, then two to the dealer with only the first
	 * face up (dealtCount 1). The stake is spent and the game saved here, when the round starts.
	 */
	private void dealInitialCards() {
		// デッキをクリア
		this.deck.clear();
		// 52枚のカードをデッキに追加
		for (int i = 0; i < 52; i++) {
			this.deck.add(i);
		}
		// カードをシャッフル
		Collections.shuffle(this.deck, this.random);
		// プレイヤーの初期ハンドを作成
		this.playerHands.clear();
		//
		final Hand hand = new Hand();
		// The previous round's hands are dropped; this hand is a new object with no doubled flag
		// set.
		hand.cards.add(this.deck.removeFirst()); // １枚目
		hand.cards.add(this.deck.removeFirst()); // 2枚目
		hand.bet = this.currentBet;
		// Two cards totalling 21 become BLACKJACK at once, so the hand is never open and the turn
		// goes straight to settlement.
		hand.settle(false);
		//
		this.playerHands.add(hand);
		// ディーラーの初期ハンドを作成
		this.dealerHand.reset();
		this.dealerHand.cards.add(this.deck.removeFirst()); // １枚目
		this.dealerHand.cards.add(this.deck.removeFirst()); // 2枚目
		//
		this.dealtCount = 1;
		// The bet button is only enabled for a stake of 1 to min(balance, 500000), so the spend
		// fits the balance.
		final GameData session = getManager().getSession();
		// 賭け金を支払う
		session.spendMoney(this.currentBet);
		// ゲームデータを保存
		getManager().saveGame();
		// 残高ラベルを更新
		((TextPanel)this.bankValueLabel.getBackSprite()).setText(
				session.getMoney() + resourceText(R.string.game_txt_chip));
	}

	/**
	 * Enables only the result image at resultIndex, so -1 hides them all. Only the selected image
	 * plays a sound and gets a shake followed by a 20-frame delay.
	 */
	private void showResult() {
		this.numberDisplay.setVisible(false);
		//
		for (int i = 0; i < this.resultSprites.size(); i++) {
			final Button2 resultSprite = this.resultSprites.get(i);
			final boolean selected = (this.resultIndex == i);
			resultSprite.setEnabled(selected);
			// 該当する結果の場合
			if (selected) {
				if (i == 0) {
					// Example: stake 1000 on a third straight win prints "+1000x3"; it is shown
					// only from a streak of 2.
					this.numberDisplay.setText(String.format("%+dx%d", this.currentBet, this.winStreak));
					this.numberDisplay.setVisible(2 <= this.winStreak);
					//
					getManager().playSound(SoundPlayer.Sound.YOU_WIN);
				}
				if (i == 1) {
					getManager().playSound(SoundPlayer.Sound.YOU_LOSE);
				}
				//
				if (i == 0 || i == 1 || i == 2) {
					// The shake is built around the image's offset moved 30 on the second
					// coordinate.
					final float[] offs0 = resultSprite.getOffset();
					//
					offs0[1] += 30f;
					this.animations.add(new SequenceEffect(new ShakeEffect(resultSprite, 5, offs0),
										new DelayEffect(20)));
				}
			}
		}
	}

	private void refresh() {
		layoutTable();
	}

	/**
	 * Hides all 52 cards, then re-enables only those in a hand, so cards left in the deck stay
	 * hidden. The player row sits at 560 on the second coordinate and the dealer at 130, with
	 * dealer cards face up only up to dealtCount.
	 */
	private void layoutTable() {
		// カードを非表示
		for (final Button2 cardSprite : this.cardSprites) {
			cardSprite.setEnabled(false);
		}
		this.handHighlight.setVisible(false);
		// Every card is taken to be as wide as card id 0.
		final float cardWidth = this.cardSprites.get(0).getWidth();
		layoutPlayerHands(this.cardSprites, this.playerHands, this.handHighlight, this.currentHandIndex, cardWidth, 560);
		layoutHand(this.cardSprites, this.dealerHand, cardWidth, 130, this.dealtCount);
	}

	/**
	 * Wraps the dealer hand in a one-element list so handOffset() centres it like a lone player
	 * hand; it uses hand index 0 and no highlight.
	 */
	private static void layoutHand(final ArrayList<Button2> cardSprites, final Hand dealerHand, final float cardWidth, final float zDepth, final int count) {
		final ArrayList<Hand> array = new ArrayList<Hand>();
		array.add(dealerHand);
		//
		layoutHandCards(cardSprites, dealerHand, null, cardWidth, 0, handOffset(cardWidth, array), zDepth, count);
	}
	
	/**
	 * Each hand starts where the previous hand's cards end, beginning at handOffset(). The
	 * highlight goes only to currentHandIndex, and only when two or more hands exist.
	 */
	private static void layoutPlayerHands(final ArrayList<Button2> cardSprites,
										  final ArrayList<Hand> playerHands,
										  final QuadSprite handHighlight,
										  final int currentHandIndex,
										  final float cardWidth,
										  final float zDepth) {
		float cardX = handOffset(cardWidth, playerHands);
		for (int i = 0; i < playerHands.size(); i++) {
			QuadSprite highlight = null;
			if (2 <= playerHands.size() && i == currentHandIndex) {
				highlight = handHighlight;
			}
			layoutHandCards(cardSprites, playerHands.get(i), highlight, cardWidth, i, cardX, zDepth, -1);
			cardX += handWidth(cardWidth, playerHands, i);
		}
	}
	
	/**
	 * The first displayedCount cards are turned face up (rotation 0), the rest face down (180); a
	 * negative count turns them all up. The highlight, when given, is centred on the fanned hand.
	 */
	private static void layoutHandCards(final ArrayList<Button2> cardSprites,
										final Hand hand,
										final QuadSprite handHighlight,
										final float cardWidth,
										final int handIndex,
										final float offsetX,
										final float zDepth,
										final int displayedCount) {
		final ArrayList<Integer> cardIds = hand.cards;
		// 表向きにする枚数
		int openCount = (displayedCount >= 0 ? displayedCount : cardIds.size());
		//
		float currentX = offsetX;
		for (int i = 0; i < cardIds.size(); i++) {
			final Button2 cardSprite = cardSprites.get(cardIds.get(i));
			// x runs from the row's left edge and is shifted by 240 to centre it. The third value
			// -((handIndex + 1) * 50 + (i + 1) * 5) grows with card and hand: hand 0 card 1 gets
			// -60, hand 1 card 0 gets -105.
			cardSprite.setOffset(currentX + cardSprite.getWidth() / 2f - 240f, zDepth - 400f, -(((handIndex + 1) * 50) + ((i + 1) * 5)));
			if (openCount > 0) {
				// 表向きにする枚数分は表面
				cardSprite.setRotationY(0f);
				openCount--;
			} else {
				// その他は裏面
				cardSprite.setRotationY(180f);
			}
			cardSprite.setEnabled(true);
			// 次のカードの位置へ
			currentX += (i == cardIds.size() - 1 ? cardWidth : 30);
		}
		// ハイライトを現在のハンドへ移動
		final float highlightX = offsetX + (cardWidth / 2f) + ((cardIds.size() - 1) * 30) / 2;
		// highlightX is the centre of the fanned hand. Example: 3 cards 100 wide from offset 0
		// give 50 + 30 = 80.
		if (handHighlight != null) {
			handHighlight.setOffset(highlightX - 240f, zDepth - 400f, -300f);
			handHighlight.setVisible(true);
		}
	}
	
	/**
	 * Repositions count labels and markers after cards land. Player labels go at 450 and markers
	 * at 560 on the second coordinate; the dealer's go at 240 and 130. Dealer totals count only
	 * the dealtCount face-up cards.
	 */
	private void refreshAfterDeal() {
		// オーバーレイを隠す
		hideOverlays();
		//
		float cardWidth = this.cardSprites.get(0).getWidth();
		// プレイヤーのラベルを配置
		layoutHandLabels(this.animations, this.playerHands, this.countLabels, this.burstSprites, this.blackjackSprites, cardWidth, 560f, 450f);
		// ディーラーのラベルを配置
		layoutDealerLabels(this.animations, this.dealerHand, this.dealerCountLabel, this.burstImage, this.blackjackImage, cardWidth, 130f, 240f, this.dealtCount);
	}
	
	/**
	 * Centred with the same formula as the highlight. An open hand shows both totals when a soft
	 * one exists, e.g. ace and 6 as "7/17"; a finished hand shows only the best, "17". A burst or
	 * blackjack marker is enabled only when the hand's state says so.
	 */
	private static void layoutHandLabel(final LinkedList<Action> animations,
										final Hand playerHand,
										final Button2 countLabel,
										final Button2 burstSprite,
										final Button2 blackjackSprite,
										final float cardWidth,
										final float offsetX,
										final float zDepth,
										final float zDepth2,
										final int displayedCount) {
		// ハンドの中心位置を計算
		final float centerX = offsetX + (cardWidth / 2f) + ((playerHand.cards.size() - 1) * 30) / 2;
		// ハンドの点数を計算
		final int[] handValue = evaluateHand(playerHand.cards, displayedCount);
		// 点数ラベルの表示
		{
			((TextPanel)countLabel.getBackSprite()).setText(playerHand.isOpen()
					? "" + handValue[0] + (handValue[1] != -1 ? "/" + handValue[1] : "")
					: "" + Math.max(handValue[0], handValue[1]));
			countLabel.setOffset(centerX- 240f, zDepth2 - 400f, -1);
			countLabel.setEnabled(true);
		}
		// BURSTを表示
		if (playerHand.state == Hand.STATE_OVER) {
			burstSprite.setOffset(centerX - 240f, zDepth - 400f, -300f);
			burstSprite.setEnabled(true);
		}
		// BLACKJACKを表示
		if (playerHand.state == Hand.STATE_BLACKJACK) {
			blackjackSprite.setOffset(centerX - 240f, zDepth- 400f, -300f);
			blackjackSprite.setEnabled(true);
		}
	}
	
	/**
	 * The dealer uses the large burst and blackjack images and its own label, and scores only its
	 * first displayedCount cards. Its state stays open until every card is revealed, so it shows
	 * both totals while cards are hidden.
	 */
	private static void layoutDealerLabels(final LinkedList<Action> animations,
										   final Hand dealerHand,
										   final Button2 countLabel,
										   final Button2 burstImage,
										   final Button2 blackjackImage,
										   final float cardWidth,
										   final float zDepth,
										   final float zDepth2,
										   final int displayedCount) {
		final ArrayList<Hand> array = new ArrayList<Hand>();
		array.add(dealerHand);
		//
		layoutHandLabel(animations, dealerHand, countLabel, burstImage, blackjackImage, cardWidth, handOffset(cardWidth, array), zDepth, zDepth2, displayedCount);
	}
	
	/**
	 * Walks the hands left to right with the same x steps as layoutPlayerHands(), so label i sits
	 * on hand i.
	 */
	private static void layoutHandLabels(final LinkedList<Action> animations,
										 final ArrayList<Hand> playerHands,
										 final ArrayList<Button2> countLabels,
										 final ArrayList<Button2> burstOverlays,
										 final ArrayList<Button2> blackjackOverlays,
										 final float cardWidth,
										 final float zDepth,
										 final float zDepth2) {
		float cardX = handOffset(cardWidth, playerHands);
		for (int i = 0; i < playerHands.size(); i++) {
			layoutHandLabel(animations,
					playerHands.get(i), countLabels.get(i), burstOverlays.get(i), blackjackOverlays.get(i), cardWidth, cardX, zDepth, zDepth2, -1);
			cardX += handWidth(cardWidth, playerHands, i);
		}
	}
	
	/**
	 * Checks each hand once, starting after currentHandIndex and wrapping, and returns the first
	 * open one or -1. Example: index 1 of 2 checks hand 0, then hand 1. With index -1 and one
	 * hand, the first check is (-1 + 1) % 1 = 0.
	 */
	private int findNextActiveHand() {
		for (int i = 1; i <= this.playerHands.size(); i++) {
			final int handIndex = (this.currentHandIndex + i) % this.playerHands.size();
			if (this.playerHands.get(handIndex).isOpen()) {
				return handIndex;
			}
		}
		return -1;
	}

	/**
	 * Returns {hard, soft}. Hard counts every ace as 1 and face cards as 10, via min(id % 13 + 1,
	 * 10). Soft counts the first ace as 11 and is -1 with no ace or when it would pass 21. Only
	 * the first count cards are read, or all of them when count is negative. Examples: ace, 6
	 * gives {7, 17}; ace, ace gives {2, 12}; ace, 6, 9 gives {16, -1} because 26 is over 21.
	 */
	public static int[] evaluateHand(final ArrayList<Integer> cards, final int count) {
		//
		int[] handValue = { 0, -1};
		// 表示されたカードだけ評価
		final int openCount = (count >= 0 ? count : cards.size());
		for (int i = 0; i < openCount; i++) {
			// カードの値を抽出
			int value = Math.min((cards.get(i).intValue() % 13) + 1, 10);
			// エースを11として数える
			if (handValue[1] != -1) {
				handValue[1] += value;
			} else if (value == 1) {
				handValue[1] = handValue[0] + 11;
			}
			// カードをトータルに追加
			handValue[0] += value;
		}
		// 21を超える場合はエースを11とした値を無効化
		if (21 < handValue[1]) {
			handValue[1] = -1;
		}
		// 終了
		return handValue;
	}

	/**
	 * The larger of the two, so a valid soft total wins: {7, 17} gives 17 and {16, -1} gives 16.
	 */
	public static int bestHandValue(final ArrayList<Integer> cards, final int count) {
		final int[] handValue = evaluateHand(cards, count);
		return Math.max(handValue[0], handValue[1]);
	}

	/**
	 * Turns a card already on the table face up after delay frames, without moving it; used to
	 * reveal the dealer's hidden cards.
	 */
	private void dealCardToHand(final int cardId, final int delay, final Runnable worker) {
		this.animations.add(new SequenceEffect(new DelayEffect(delay),
							new RotateEffect(this.cardSprites.get(cardId), 180f, 360f, 20f, worker)));
	}

	/**
	 * Advances every queued effect by one update and drops those no longer active. All effects run
	 * side by side; staggering comes from the delays inside each chain.
	 */
	public void updateAnimations() {
		for (final Iterator<Action> i = this.animations.iterator(); i.hasNext();) {
			final Action animation = i.next();
			// アニメーションを処理
			animation.update();
			//
			if (!animation.isActive()) {
				i.remove();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean update() {
		// Masking keeps only the phase bits, so 0x10002 becomes 0x10000.
		switch (this.state & ~0xffff) {
		case 0:
			return setupScene();
		case 0x10000:
			return processExit();
		default:
			throw new IllegalStateException("illegal state=" + state);
		}
	}
	
	/**
	 * Ignores every event once exit has begun. Event type 3 carries a KeyEvent, and releasing Back
	 * toggles the pause overlay with its resume and abort buttons, returning false. Every other
	 * event returns true.
	 */
	@Override
	public boolean onEvent(final int eventType, final Object data) {
		// 終了処理中はイベントを処理しない
		if (this.exitState != 0) {
			return true;
		}
		switch (eventType) {
		case 3:
			final KeyEvent keyEvent = (KeyEvent)data;
			if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
				if (!this.overlay.isEnabled()) {
					this.resumeButton.setEnabled(true);
					this.abortButton.setEnabled(true);
					this.overlay.setEnabled(true);
				} else {
					this.resumeButton.setEnabled(false);
					this.abortButton.setEnabled(false);
					this.overlay.setEnabled(false);
				}
				return false;
			}
			break;
		}
		return true;
	}
	
	/**
	 * Draws nothing until setup has finished. Once exit is requested, the first call here releases
	 * everything and sets exitState to 2 instead of drawing. Otherwise it draws in a fixed order,
	 * with the pause overlay and its two buttons last.
	 */
	@Override
	public void drawGL(final GL11 gl) {
		if ((this.state & ~0xffff) != 0x10000) {
			return;
		}
		// 終了処理中の場合
		if (this.exitState != 0) {
			// リソースをリリース
			releaseResources(gl);
			// 破棄が完了
			this.exitState = 2;
			// Fields are null after release, so nothing below may run this frame.
			return;
		}
		// 背景を描画
		this.background.draw(gl);
		// カード画像を表示
		for (int i = 0; i < this.cardSprites.size(); i++) {
		    this.cardSprites.get(i).draw(gl);
		}
		// 点数ラベルを表示
		for (final Button2 countLabel : this.countLabels) {
		    countLabel.draw(gl);
		}
		// ディーラーの点数ラベルを表示
		this.dealerCountLabel.draw(gl);
		// 小さなBLACKJACK表示を表示
		for (final Button2 blackjackSprite : this.blackjackSprites) {
			blackjackSprite.draw(gl);
		}
		// 大きなBLACKJACK画像を表示
		this.blackjackImage.draw(gl);
		// 小さなBURST表示を表示
		for (final Button2 burstSprite : this.burstSprites) {
			burstSprite.draw(gl);
		}
		// 大きなBURST画像を表示
		this.burstImage.draw(gl);
		// ハンドのハイライトを表示
		this.handHighlight.draw(gl);
		// カード裏面を表示
		this.cardBack.draw(gl);
		// アクションボタンを表示
		for (int i = 0; i < this.actionButtons.size(); i++) {
		    this.actionButtons.get(i).draw(gl);
		}
		// ダブルラベルを表示
		this.doubleLabel.draw(gl);
		// SPLITラベルを表示
		this.splitLabel.draw(gl);
		// 金チップボタンを表示
		for (final Button2 chipButton : this.chipButtons) {
			chipButton.draw(gl);
		}
		// 
		this.messageLabel.draw(gl);
		// 賭け金ラベルを表示
		this.betValueLabel.draw(gl);
		this.betLabel.draw(gl);
		// 残高ラベルを表示
		this.bankValueLabel.draw(gl);
		this.bankLabel.draw(gl);
		// 勝敗結果を表示
		for (int i = 0; i < this.resultSprites.size(); i++) {
			this.resultSprites.get(i).draw(gl);
		}
		// コイン数字を表示
		this.numberDisplay.draw(gl);
		// ゲームオーバーを表示
		this.gameOverSprite.draw(gl);
		// オーバーレイを表示
		this.overlay.draw(gl);
		// 続けるボタンを表示
		this.resumeButton.draw(gl);
		// 中止ボタンを表示
		this.abortButton.draw(gl);
	}

	/**
	 * The first three values come from angle at a radius of 500 and from pitch; the last three are
	 * zero.
	 */
	@Override
	public float[] getCamera() {
		return new float[] {
			-500f * MathUtil.cos(this.angle), 500f * MathUtil.sin(this.angle), this.pitch,
			0.0f, 0.0f, 0.0f
		};
	}

	@Override
	public boolean usesGL() {
		return this.finished;
	}
	
	//
	private static final float[] OVERLAY_POSITION = { 0f, 0f, -400f };
	private static final float[] RESUME_BUTTON_POSITION = { 0f, -100f, -410f };
	private static final float[] ABORT_BUTTON_POSITION = { 0f, 100f, -410f };
	
	/**
	 * Rows are suits and columns run ace to king; setupScene() adds them in this order, so card id
	 * = row * 13 + column.
	 */
	public static final int[][] CARD_IMAGE_IDS = new int[][] {
		// クラブ
		{
			R.drawable.trump_c_a, R.drawable.trump_c_2, R.drawable.trump_c_3, R.drawable.trump_c_4, R.drawable.trump_c_5, R.drawable.trump_c_6, R.drawable.trump_c_7,
			R.drawable.trump_c_8, R.drawable.trump_c_9, R.drawable.trump_c_10, R.drawable.trump_c_j, R.drawable.trump_c_q, R.drawable.trump_c_k
		}
		// ハート
		, {
			R.drawable.trump_h_a, R.drawable.trump_h_2, R.drawable.trump_h_3, R.drawable.trump_h_4, R.drawable.trump_h_5, R.drawable.trump_h_6, R.drawable.trump_h_7,
			R.drawable.trump_h_8, R.drawable.trump_h_9, R.drawable.trump_h_10, R.drawable.trump_h_j, R.drawable.trump_h_q, R.drawable.trump_h_k
		},
		// ダイヤモンド
		{
			R.drawable.trump_d_a, R.drawable.trump_d_2, R.drawable.trump_d_3, R.drawable.trump_d_4, R.drawable.trump_d_5, R.drawable.trump_d_6, R.drawable.trump_d_7,
			R.drawable.trump_d_8, R.drawable.trump_d_9, R.drawable.trump_d_10, R.drawable.trump_d_j, R.drawable.trump_d_q, R.drawable.trump_d_k
		}
		// スペード
		, {
			R.drawable.trump_s_a, R.drawable.trump_s_2, R.drawable.trump_s_3, R.drawable.trump_s_4, R.drawable.trump_s_5, R.drawable.trump_s_6, R.drawable.trump_s_7,
			R.drawable.trump_s_8, R.drawable.trump_s_9, R.drawable.trump_s_10, R.drawable.trump_s_j, R.drawable.trump_s_q, R.drawable.trump_s_k
		}
	};
	/**
	 * Normal and pressed images per action button; the row order fixes the actionButtons indices.
	 */
	public static final int[][] BUTTON_IMAGE_IDS = new int[][] {
		{ R.drawable.game_button_out, R.drawable.game_button_out_on },
		{ R.drawable.game_button_bet, R.drawable.game_button_bet_on },
		{ R.drawable.game_button_split, R.drawable.game_button_split_on },
		{ R.drawable.game_button_double, R.drawable.game_button_double_on },
		{ R.drawable.game_button_hit, R.drawable.game_button_hit_on },
		{ R.drawable.game_button_stand, R.drawable.game_button_stand_on},
	};
	public static final float[] STAND_BUTTON_POSITION = { -160f, -110f, -1.0f };
    public static final float[] HIT_BUTTON_POSITION = { 5f, -110f, -1.0f };
    public static final float[] DOUBLE_BUTTON_POSITION = { -160f, -40f, -1.0f };
    public static final float[] SPLIT_BUTTON_POSITION = { 5f, -40f, -1.0f };
    public static final float[] OUT_BUTTON_POSITION = { 170f, 285f, -300f };
    /**
     * Same position as the out button; the two are never enabled together, as noted in
     * setupScene().
     */
    public static final float[] BET_BUTTON_POSITION = { 170f, 285f, -300f };
	private static final float[] DOUBLE_LABEL_POSITION = { -160f, 0f, -10f };
	private static final float[] SPLIT_LABEL_POSITION = { 5f, 0f, -10f };
	/**
	 * Image and amount per chip button; Integer.MIN_VALUE clears the stake and Integer.MAX_VALUE
	 * bets the capped maximum.
	 */
	private static final int[][] BET_CHIP_IDS = new int[][] {
	    { R.drawable.game_button_money_clear, Integer.MIN_VALUE },
	    { R.drawable.game_button_money_100, 100 },
	    { R.drawable.game_button_money_1000, 1000 },
	    { R.drawable.game_button_money_10000, 10000 },
	    { R.drawable.game_button_money_100000, 100000 },
	    { R.drawable.game_button_money_max, Integer.MAX_VALUE },
	};
	private static final float[][] BET_CHIP_POSITIONS = new float[][] {
	    { 180f, -100f, -300f }, { 180f, -40f, -300f }, { 180f, 20f, -300f },
	    { 180f, 80f, -300f }, { 180f, 140f, -300f }, { 180f, 200f, -300f },
	};
    public static final float[] MESSAGE_POSITION = { 0f, -385f, -1.0f };
    public static final float[] BANK_LABEL_POSITION = { -176f, 273f, -1.0f };
    public static final float[] BET_LABEL_POSITION = { -176f, 305f, -1.0f };
    public static final float[] BANK_VALUE_POSITION = { 10f, 273f, -1.0f };
    public static final float[] BET_VALUE_POSITION = { 10f, 305f, -1.0f };
	/**
	 * Order must match resultIndex: 0 win, 1 lose, 2 draw.
	 */
	private static final int[] RESULT_IMAGE_IDS = { R.drawable.game_win, R.drawable.game_lose, R.drawable.game_draw };
	private static final float[] RESULT_POSITION = { -55f, -80f, -280f };
	private static final float[] NUMBER_POSITION = { -55f, -10f, -290f };
	private static final float[] GAMEOVER_POSITION = { 0f, -20f, -320f };
	
	/**
	 * Cards, stake and status of one hand. A hand is open, and so playable, only in STATE_NONE;
	 * settle() and stand() change only an open hand.
	 */
	private static class Hand {
		public static final int STATE_NONE = 0;
		public static final int STATE_STAND = 1;
		/**
		 * Set for any total of exactly 21, not only a two-card one, and paid at the 21 rate in
		 * settlement.
		 */
		public static final int STATE_BLACKJACK = 11;
		public static final int STATE_OVER = 12;
		//
		private ArrayList<Integer> cards;
		//
		public int bet;
		public int state;
		/**
		 * Doubles both the loss and the payout of this hand in settlement.
		 */
		public boolean doubled;
		
		public Hand() {
			this.cards = new ArrayList<Integer>();
			this.state = STATE_NONE;
		}

		/**
		 * Clears cards, state and doubled but keeps bet; the dealer hand is the only one reused
		 * this way.
		 */
		public void reset() {
			this.cards.clear();
			this.state = STATE_NONE;
			this.doubled = false;
		}

		public boolean isOpen() {
			return (this.state == STATE_NONE);
		}
		
		/**
		 * A bust, 21 or doubled hand keeps its state.
		 */
		public void stand() {
			// ステータスが変更されている場合
			if (!isOpen()) {
				return;
			}
			this.state = STATE_STAND;
		}

		/**
		 * Moves an open hand to OVER above 21 or BLACKJACK at exactly 21, e.g. 7, 7, 7. Below 21
		 * it stays open unless multiplied is true, which makes it STAND. Example: doubling on 10
		 * and drawing a 5 gives 15, so the hand stands.
		 */
		public void settle(final boolean multiplied) {
			// ステータスが変更されている場合
			if (!isOpen()) {
				return;
			}
			//
			final int value = BlackjackScene.bestHandValue(this.cards, -1);
			if (21 < value) {
				this.state = STATE_OVER;
			} else if (21 == value) {
				this.state = STATE_BLACKJACK;
			} else if (!multiplied) {
				return;
			} else {
				this.state = STATE_STAND;
			}
		}
	}
}
