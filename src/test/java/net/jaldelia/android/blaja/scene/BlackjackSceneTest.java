/*
 * Exercises the blackjack table under Robolectric by pressing its GL-drawn buttons with synthetic
 * touches, ticking the scene manager and reading the scene's private fields through Launch.field.
 * start() fills the activity, manager and scene fields that the instance helpers use, so each
 * table test calls it first. Swapping a seeded Random into the scene before each Bet fixes the
 * cards, and that is what lets the tests assert exact balances. The rule tests call evaluateHand,
 * bestHandValue and the nested Hand class directly, with no activity.
 */
package net.jaldelia.android.blaja.scene;

import static net.jaldelia.android.blaja.Launch.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL11;

import net.jaldelia.android.blaja.BlackjackActivity;
import net.jaldelia.android.blaja.Launch;
import net.jaldelia.android.blaja.R;
import net.jaldelia.android.blaja.graphics.AppGLSurfaceView;
import net.jaldelia.android.blaja.graphics.render.Button2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class BlackjackSceneTest {

  private BlackjackActivity activity;
  private SceneManager sm;
  private BlackjackScene scene;

  /**
   * Must run before start(), because the session reads the balance when the title loads; commit
   * writes synchronously, so the value is already stored by then.
   */
  private static void money(int money) {
    RuntimeEnvironment.getApplication().getSharedPreferences("Blaja", 0).edit().putInt("GameData#money", money).commit();
  }

  private void start() throws Exception {
    activity = Launch.toTitle().get();
    sm = Launch.sceneManager(activity);
    scene = table(activity);
  }

  /** Clicks Start on the title and ticks until the table runs. */
  public static BlackjackScene table(BlackjackActivity a) throws Exception {
    a.findViewById(R.id.title_button_start).performClick();
    Launch.tick(1);
    return (BlackjackScene) field(Launch.sceneManager(a), "currentScene");
  }

  /** Touches down on a button's centre for a tick, lifts, and ticks until its listener has run. */
  public static void press(SceneManager sm, Button2 b) {
    float[] o = b.getOffset();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      long t = SystemClock.uptimeMillis();
      // The offset is measured from the middle of the 480x800 layout. Adding 240 and 400 gives
      // layout coordinates, which are then scaled and shifted by half of each letterbox offset
      // into screen pixels. For example, an offset of (0, -100) at scale 1 with no bars touches
      // (240, 300).
      sm.onTouch(MotionEvent.obtain(t, t, action, (o[0] + 240) * sm.getScale() + sm.getOffsetX() / 2,
          (o[1] + 400) * sm.getScale() + sm.getOffsetY() / 2, 0));
      Launch.tick(1);
    }
    Launch.tick(1);
  }

  public static Button2 button(BlackjackScene s, String list, int i) throws Exception {
    return ((List<Button2>) field(s, list)).get(i);
  }

  /** Ticks until the player must act or the table is back at betting. */
  public static void idle(BlackjackScene s) throws Exception {
    // && binds tighter than ||, so step is checked only in state 0x10001. After 400 ticks without
    // settling the loop throws, so a stuck scene fails instead of hanging.
    for (int i = 0; i < 400; i++) {
      int state = (Integer) field(s, "state");
      boolean still = ((List<?>) field(s, "animations")).isEmpty();
      if (still && (state == 0x10002 || state == 0x10001 && (Integer) field(s, "step") > 0)) {
        return;
      }
      Launch.tick(1);
    }
    throw new AssertionError("table never settled");
  }

  /** Seeds the shuffle, presses Bet and waits for the deal. */
  public static void deal(SceneManager sm, BlackjackScene s, long seed) throws Exception {
    // The field is swapped before Bet is pressed because the deal draws from it during that press;
    // the same seed gives the same cards.
    Field f = BlackjackScene.class.getDeclaredField("random");
    f.setAccessible(true);
    f.set(s, new Random(seed));
    act(sm, s, 1);
  }

  public static void act(SceneManager sm, BlackjackScene s, int i) throws Exception {
    press(sm, button(s, "actionButtons", i));
    idle(s);
  }

  private void act(int i) throws Exception {
    act(sm, scene, i);
  }

  private void chip(int i) throws Exception {
    press(sm, button(scene, "chipButtons", i));
  }

  private int money() {
    return sm.getSession().getMoney();
  }

  private Object get(String name) throws Exception {
    return field(scene, name);
  }

  private List<Object> hands() throws Exception {
    return (List<Object>) get("playerHands");
  }

  private static List<?> cards(Object hand) throws Exception {
    return (List<?>) field(hand, "cards");
  }

  private String text(String label) throws Exception {
    return (String) field(((Button2) get(label)).getBackSprite(), "text");
  }

  private boolean shown(String result) throws Exception {
    // Names map to 0, 1 and 2 in win, lose, draw order; both the stored index and that sprite's
    // enabled flag must agree.
    int i = List.of("win", "lose", "draw").indexOf(result);
    return get("resultIndex").equals(i) && button(scene, "resultSprites", i).isEnabled();
  }

  /** Job 9: the GL table; chips add, clear and max within the balance; Bet deals and takes the bet. */
  @Test
  public void bettingDealsTwoCardsEachAndTakesTheBet() throws Exception {
    start();
    assertTrue(activity.findViewById(R.id.vwSurface) instanceof AppGLSurfaceView);
    chip(1);
    assertEquals(100, get("currentBet"));
    // Chips 1 to 4 add 100, 1000, 10000 and 100000 (see chipsAddTheirAmountsUpTo500000), so 100 +
    // 1000 is cut down to the 500 balance.
    chip(2);
    assertEquals(500, get("currentBet"));
    chip(0);
    assertEquals(0, get("currentBet"));
    assertFalse(offered(1));
    chip(5);
    assertEquals(500, get("currentBet"));
    chip(0);
    chip(1);
    // Pressed without idle, so the labels and balance are read just after Bet: 500 less the 100
    // bet is 400.
    press(sm, button(scene, "actionButtons", 1));
    assertEquals("100 chips", text("betValueLabel"));
    assertEquals(400, money());
    assertEquals("400 chips", text("bankValueLabel"));
    assertEquals(2, cards(hands().get(0)).size());
    assertEquals(2, cards(get("dealerHand")).size());
  }

  /** Job 10: Double and Split offered on a pair; Split, then hits close one hand at 21 and bust the other, each with its sound. */
  @Test
  public void playerSplitsAndHitsTo21AndBust() throws Exception {
    start();
    chip(1);
    // Seed 959228 deals a pair, so Split (2) and Double (3) are both offered; action 4 is Hit and
    // 5 is Stand.
    deal(sm, scene, 959228);
    assertTrue(offered(2) && offered(3));
    act(2);
    assertEquals(300, money());
    assertEquals(2, hands().size());
    assertFalse(offered(2) || offered(3));
    act(4);
    assertEquals(0x10002, get("state"));
    act(4);
    assertEquals(3, cards(hands().get(0)).size());
    assertEquals(3, cards(hands().get(1)).size());
    // Hand states 11 and 12 mean closed at 21 and bust (see handSettleClosesAt21BustOrDouble), so
    // a sum of 23 is one of each.
    assertEquals(11 + 12, (Integer) field(hands().get(0), "state") + (Integer) field(hands().get(1), "state"));
    ShadowSoundPool sounds = shadowOf((SoundPool) field(field(sm, "soundPlayer"), "soundPool"));
    assertTrue(sounds.wasResourcePlayed(R.raw.power22));
    deal(sm, scene, 35);
    act(2);
    act(4);
    assertEquals(12, field(hands().get(1), "state"));
    assertTrue(sounds.wasResourcePlayed(R.raw.bom05));
  }

  /** Job 11: dealer draws to 17; win 2x, doubled win with streak bonus, 21 at 5/2, tie, bust to game over. */
  @Test
  public void settlementPaysWinsTiesAndEndsAtNoMoney() throws Exception {
    start();
    chip(1);
    deal(sm, scene, 745);
    // The dealer draws a third card; 400 after the bet plus 200 for a 2x win gives 600.
    act(5);
    assertEquals(3, cards(get("dealerHand")).size());
    assertEquals(600, money());
    assertTrue(shown("win"));
    deal(sm, scene, 24472);
    act(3);
    // Double stakes another 100, leaving 400. The doubled 200 pays 400, and the second win in a
    // row adds 200.
    assertEquals(400 + 400 + 200, money());
    assertEquals(true, field(get("numberDisplay"), "visible"));
    // No action is taken because a dealt 21 settles at once: 900 after the bet, plus 250 for 21 at
    // 5/2, plus 300 more.
    deal(sm, scene, 341);
    assertEquals(900 + 250 + 300, money());
    deal(sm, scene, 347);
    act(5);
    assertEquals(1450, money());
    assertTrue(shown("draw"));
    // Chip 5 puts the whole balance on the bet, so busting on the hit leaves 0 and the dealer
    // draws nothing.
    chip(5);
    deal(sm, scene, 92);
    act(4);
    assertEquals(0, money());
    assertEquals(2, cards(get("dealerHand")).size());
    assertTrue(shown("lose"));
    assertEquals(0x10001, get("state"));
    assertTrue(((Button2) get("gameOverSprite")).isEnabled());
    assertTrue(offered(0));
  }

  /**
   * No tick follows, and the overlay checks right after it show that the scene handles Back during
   * dispatch.
   */
  private void back() {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  /**
   * The exit completes around a draw with the mock GL11 between two ticks. Afterwards the
   * display's texture list must be empty and the title must be current.
   */
  private void exitDrawn(GL11 gl) throws Exception {
    Launch.tick(1);
    scene.drawGL(gl);
    Launch.tick(1);
    assertTrue(field(sm, "currentScene") instanceof TitleScene);
    assertTrue(((List<?>) field(scene.getDisplay(), "textures")).isEmpty());
  }

  /** Job 12: Back toggles the overlay; Abort, and Out at game over, release GL resources and return to the title. */
  @Test
  public void backOverlayAbortAndOutReturnToTitle() throws Exception {
    // A zero balance makes the table reopen at game over.
    money(0);
    start();
    GL11 gl = mock(GL11.class);
    scene.drawGL(gl);
    back();
    assertTrue(((Button2) get("overlay")).isEnabled() && ((Button2) get("abortButton")).isEnabled());
    back();
    assertFalse(((Button2) get("overlay")).isEnabled());
    back();
    press(sm, (Button2) get("resumeButton"));
    assertFalse(((Button2) get("overlay")).isEnabled());
    back();
    press(sm, (Button2) get("abortButton"));
    exitDrawn(gl);
    verify(gl, atLeastOnce()).glDeleteTextures(eq(1), any(int[].class), eq(0));
    scene = table(activity);
    assertTrue(((Button2) get("gameOverSprite")).isEnabled());
    act(0);
    exitDrawn(gl);
  }

  private boolean offered(int i) throws Exception {
    return button(scene, "actionButtons", i).isEnabled();
  }

  private static ArrayList<Integer> ids(int... ids) {
    ArrayList<Integer> list = new ArrayList<>();
    for (int id : ids) {
      list.add(id);
    }
    return list;
  }

  /** Rules: hard and soft totals, only the first ace as 11, faces as 10, and the count limit. */
  @Test
  public void evaluateHandCountsSoftAcesAndTheLimit() {
    // Card id mod 13 is the rank less one (0 is an ace, 5 a six), and ranks past ten count 10. The
    // result is {hard, soft}, with soft -1 when there is no ace or when an ace as 11 would pass
    // 21: ace, six, nine is 16 hard and 26 soft.
    assertArrayEquals(new int[] {7, 17}, BlackjackScene.evaluateHand(ids(0, 5), -1));
    assertArrayEquals(new int[] {16, -1}, BlackjackScene.evaluateHand(ids(0, 5, 8), -1));
    // Ids 13 and 26 are aces too: hard is 1 + 1 + 2 = 4, and only one ace gains 10, so soft is 14.
    assertArrayEquals(new int[] {4, 14}, BlackjackScene.evaluateHand(ids(13, 26, 1), -1));
    assertArrayEquals(new int[] {20, -1}, BlackjackScene.evaluateHand(ids(11, 25), -1));
    // The second argument limits how many cards count: 1 keeps only the ace, 0 keeps none and -1
    // keeps all.
    assertArrayEquals(new int[] {1, 11}, BlackjackScene.evaluateHand(ids(0, 12), 1));
    assertArrayEquals(new int[] {0, -1}, BlackjackScene.evaluateHand(ids(0, 12), 0));
    assertEquals(21, BlackjackScene.bestHandValue(ids(0, 12), -1));
    assertEquals(16, BlackjackScene.bestHandValue(ids(0, 5, 8), -1));
  }

  private static Object hand() throws Exception {
    // A no-argument constructor is found only if Hand is a static nested class; an inner class's
    // constructor would also take the scene.
    Constructor<?> k = Class.forName(BlackjackScene.class.getName() + "$Hand").getDeclaredConstructor();
    k.setAccessible(true);
    return k.newInstance();
  }

  private static int call(Object hand, String method, Object... args) throws Exception {
    // Only methods with no parameters or a single boolean are looked up, which fits stand() and
    // settle(boolean); the hand's state is read after the call.
    Method m = hand.getClass().getDeclaredMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {boolean.class});
    m.setAccessible(true);
    m.invoke(hand, args);
    return (Integer) field(hand, "state");
  }

  private static int settle(Object hand, boolean doubled, int... ids) throws Exception {
    ((List<Integer>) field(hand, "cards")).addAll(ids(ids));
    return call(hand, "settle", doubled);
  }

  /** Rules: Hand.settle closes at 21 and over, below 21 only when doubled; a closed hand stays closed. */
  @Test
  public void handSettleClosesAt21BustOrDouble() throws Exception {
    // Ids 9 and 12 count 10 each, so 20 stays open (0) unless doubled (1). Three sevens close at
    // 21 (11), and 10 + 10 + 2 busts (12).
    assertEquals(0, settle(hand(), false, 9, 12));
    assertEquals(1, settle(hand(), true, 9, 12));
    assertEquals(11, settle(hand(), false, 6, 6, 6));
    Object bust = hand();
    assertEquals(12, settle(bust, false, 9, 12, 1));
    assertEquals(12, call(bust, "stand"));
    Object stood = hand();
    assertEquals(1, call(stood, "stand"));
    assertEquals(1, settle(stood, false, 9, 12, 1));
  }

  /** Rules: each chip adds its amount and the bet stops at 500000 even with more money. */
  @Test
  public void chipsAddTheirAmountsUpTo500000() throws Exception {
    money(1000000);
    start();
    for (int i = 1; i <= 4; i++) {
      chip(i);
    }
    assertEquals(111100, get("currentBet"));
    for (int i = 0; i < 4; i++) {
      chip(4);
    }
    // 111100 plus four 100000 chips would be 511100, so the bet stops at 500000 although the
    // balance is 1000000; chip 5 stops there too.
    assertEquals(500000, get("currentBet"));
    chip(0);
    chip(5);
    assertEquals(500000, get("currentBet"));
  }

  /** Rules: Double needs one two-card hand, Split two cards of equal rank, both money to match. */
  @Test
  public void doubleAndSplitOfferedOnlyWhenAllowed() throws Exception {
    start();
    chip(1);
    deal(sm, scene, 745);
    assertTrue(offered(3));
    assertFalse(offered(2));
    act(5);
    deal(sm, scene, 2);
    act(4);
    assertEquals(0x10002, get("state"));
    assertFalse(offered(3) || offered(2));
    act(5);
    chip(5);
    deal(sm, scene, 3);
    assertFalse(offered(3) || offered(2));
  }

  /** Rules: a dealer bust pays a standing hand; 21 against the dealer's 21 returns the bet and ends the streak. */
  @Test
  public void dealerBustPaysAndTwentyOneTiesTwentyOne() throws Exception {
    start();
    chip(1);
    deal(sm, scene, 14);
    act(5);
    assertEquals(600, money());
    assertTrue(shown("win"));
    // The dealt 21 against the dealer's 21 settles without any action. The 100 bet comes back, so
    // the balance stays 600, and the streak resets.
    deal(sm, scene, 315);
    assertEquals(600, money());
    assertTrue(shown("draw"));
    assertEquals(0, get("winStreak"));
  }
}
