/*
 * Tests the title, shop and life level screens, which are ordinary Android views, and the mapping
 * of touches into the 480x800 table. start() writes int preferences under the "GameData#" prefix
 * before launching, so the session loaded at the title sees them, and it returns that session for
 * direct checks. Buttons are clicked by view id with one tick after each, and saved values are
 * polled for with awaitSaved rather than read once.
 */
package net.jaldelia.android.blaja.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import net.jaldelia.android.blaja.BlackjackActivity;
import net.jaldelia.android.blaja.Launch;
import net.jaldelia.android.blaja.R;
import net.jaldelia.android.blaja.game.GameData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MenuScenesTest {

  private BlackjackActivity a;

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("Blaja", Context.MODE_PRIVATE);
  }

  /** Seeds the prefs from key/value pairs and starts at the title. */
  private GameData start(Object... kv) throws Exception {
    SharedPreferences.Editor e = prefs().edit();
    for (int i = 0; i < kv.length; i += 2) {
      e.putInt("GameData#" + kv[i], (Integer) kv[i + 1]);
    }
    e.commit();
    a = Launch.toTitle().get();
    return Launch.sceneManager(a).getSession();
  }

  private void click(int id) {
    a.findViewById(id).performClick();
    Launch.tick(1);
  }

  private void back() {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    Launch.tick(1);
  }

  private String text(int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Each shop row holds a group of name and price texts at child 0 and its Buy or Sell button at
   * child 1.
   */
  private ViewGroup row(int i) {
    return (ViewGroup) ((ViewGroup) a.findViewById(R.id.tl_shop_items)).getChildAt(i);
  }

  private Button rowButton(int i) {
    return (Button) row(i).getChildAt(1);
  }

  /**
   * Encodes the date as year * 10000 + month * 100 + day, the form the level logs hold;
   * Calendar.MONTH counts from 0, hence the + 1.
   */
  private static int today() {
    Calendar c = Calendar.getInstance();
    return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * Polls up to 300 times at 10 ms, reading -1 for a missing key, then asserts, so a save that
   * never lands fails with the last value read.
   */
  private static void awaitSaved(String key, int value) throws Exception {
    for (int i = 0; i < 300 && prefs().getInt("GameData#" + key, -1) != value; i++) {
      Thread.sleep(10);
    }
    assertEquals(value, prefs().getInt("GameData#" + key, -1));
  }

  /** Job 3: the title loads session and bitmaps in the background and gifts stock 0 to a broke player. */
  @Test
  public void titleLoadsAndGiftsStockToPlayerWithNothing() throws Exception {
    // A zero balance leads the title to give one of stock 0, while the money stays 0.
    GameData session = start("money", 0);
    assertNotNull(a.findViewById(R.id.title_button_start));
    assertNotNull(Launch.field(Launch.sceneManager(a), "bitmapCache"));
    assertEquals(1, session.getStockCount(0));
    assertEquals(0, session.getMoney());
  }

  /** Job 3: the link, Shop, Life level and Start buttons of the title. */
  @Test
  public void titleButtonsOpenLinkShopLifeLevelAndTable() throws Exception {
    start();
    click(R.id.dd_link);
    Intent intent = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(a.getString(R.string.app_target_weburl), intent.getDataString());

    click(R.id.title_button_shop);
    assertNotNull(a.findViewById(R.id.shop_button_buy));
    click(R.id.shop_button_back);
    click(R.id.title_button_lifelevel);
    assertNotNull(a.findViewById(R.id.lifelevel_title));
    click(R.id.lifelevel_button_back);
    click(R.id.title_button_start);
    assertNotNull(a.findViewById(R.id.vwSurface));
  }

  /** Job 4: the shop menu opens the buy and sell lists; Back keys and buttons go back. */
  @Test
  public void shopMenuOpensListsAndBackReturns() throws Exception {
    start();
    click(R.id.title_button_shop);
    click(R.id.shop_button_buy);
    assertEquals("Buy", text(R.id.shop_text_title));
    back();
    click(R.id.shop_button_sell);
    assertEquals("Sell", text(R.id.shop_text_title));
    click(R.id.shop_button_back);
    assertNotNull(a.findViewById(R.id.shop_button_buy));
    back();
    assertNotNull(a.findViewById(R.id.title_button_start));
  }

  /** Job 5: rows by price and ownership; buying spends, dates a newly reached level, saves and refreshes. */
  @Test
  public void buyingSpendsRecordsLevelDateSavesAndRefreshes() throws Exception {
    GameData s = start("money", 2000, "lifeLevelLog_2", 20200102);
    click(R.id.title_button_shop);
    click(R.id.shop_button_buy);
    assertEquals(5, ((ViewGroup) a.findViewById(R.id.tl_shop_items)).getChildCount());
    assertEquals("Scooter", ((TextView) ((ViewGroup) row(1).getChildAt(0)).getChildAt(0)).getText().toString());
    assertEquals("1000", ((TextView) ((ViewGroup) row(1).getChildAt(0)).getChildAt(1)).getText().toString());
    assertTrue(rowButton(1).isEnabled());
    assertEquals("Buy", rowButton(1).getText().toString());
    assertFalse(rowButton(2).isEnabled());

    rowButton(1).performClick();
    assertEquals(1, s.getStockCount(1));
    assertEquals(1000, s.getMoney());
    // Buying row 1 reaches level 1 for the first time, so that level is dated today.
    assertEquals(today(), s.getLifeLevelLog(1));
    assertEquals("1000", text(R.id.shop_pocket_money));
    assertFalse(rowButton(1).isEnabled());
    assertEquals("Sold out", rowButton(1).getText().toString());
    assertTrue(rowButton(0).isEnabled());

    rowButton(0).performClick();
    assertEquals(2, s.getLifeLevelIndex());
    // Buying row 0 brings the level index to 2, but level 2 was seeded with a date, and that date
    // is kept instead of today's.
    assertEquals(20200102, s.getLifeLevelLog(2));
    assertFalse(rowButton(0).isEnabled());
    // 2000 less 1000 for row 1 and 300 for row 0 leaves 700.
    awaitSaved("money", 700);
    awaitSaved("lifeLevelLog_1", today());
  }

  /** Job 6: only owned stocks are listed; selling pays, saves, refreshes, then shows "no items". */
  @Test
  public void sellingPaysSavesAndEndsWithNoItemsRow() throws Exception {
    GameData s = start("money", 0, "stockNum_0", 1, "stockNum_3", 1);
    click(R.id.title_button_shop);
    click(R.id.shop_button_sell);
    ViewGroup items = (ViewGroup) a.findViewById(R.id.tl_shop_items);
    assertEquals(2, items.getChildCount());

    rowButton(1).performClick();
    assertEquals(0, s.getStockCount(3));
    // Selling stock 3 pays 300000 and removes its row.
    assertEquals("300000", text(R.id.shop_pocket_money));
    assertEquals(1, items.getChildCount());
    rowButton(0).performClick();
    assertEquals(300300, s.getMoney());
    assertEquals(1, items.getChildCount());
    assertEquals("No items", ((TextView) row(0).getChildAt(0)).getText().toString());
    awaitSaved("money", 300300);
    // A stock count that falls to 0 removes its key from the preferences instead of storing 0.
    assertFalse(prefs().contains("GameData#stockNum_0"));
  }

  /** Job 7: level name and icon, money, stock value, dated levels up to the first gap; Back key. */
  @Test
  public void lifeLevelShowsLevelStockAndDatedHistory() throws Exception {
    start("money", 1234, "stockNum_0", 1, "stockNum_1", 1,
        "lifeLevelLog_0", 20200101, "lifeLevelLog_1", 20210315, "lifeLevelLog_3", 20220101);
    click(R.id.title_button_lifelevel);
    assertEquals("Driver", text(R.id.lifelevel_title));
    assertEquals(R.drawable.lifelevel_icon_2,
        shadowOf(a.findViewById(R.id.lifelevel_icon).getBackground()).getCreatedFromResId());
    assertEquals("1234", text(R.id.lifelevel_pocket_money));
    // 1300 is the worth of the two owned stocks: 300 for stock 0 and 1000 for stock 1, the amounts
    // the shop tests trade at.
    assertEquals("1300", text(R.id.lifelevel_stock));
    ViewGroup list = (ViewGroup) a.findViewById(R.id.lifelevel_list);
    assertEquals(4, list.getChildCount());
    ViewGroup item = (ViewGroup) list.getChildAt(3);
    assertEquals("Rider", ((TextView) item.getChildAt(0)).getText().toString());
    // The log value is shown as year/month/day, separated by slashes.
    assertEquals("2021/03/15", ((TextView) item.getChildAt(2)).getText().toString());
    back();
    assertNotNull(a.findViewById(R.id.title_button_start));
  }

  /** Job 14: touches map into 480x800 through the letterbox bars and the cutout. */
  @Test
  @Config(qualifiers = "w400dp-h800dp-mdpi")
  public void touchMapsThroughLetterboxAndCutout() throws Exception {
    start();
    SceneManager m = Launch.sceneManager(a);
    // At 400x800 px the 480x800 layout is scaled by 400/480 ≈ 0.833, leaving bars of about 67 px
    // above and below. So (100, 167) maps to (100 / 0.833, (167 - 67) / 0.833) ≈ (120, 120).
    m.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 167, 0));
    assertEquals(new Point(120, 120), m.getTouchPoint());
    int cutout = BlackjackActivity.cutoutHeight;
    try {
      BlackjackActivity.cutoutHeight = 50;
      // The 50 px cutout is subtracted before scaling: (167 - 67 - 50) / 0.833 ≈ 60, whereas
      // subtracting it after scaling would give 70.
      m.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 167, 0));
      assertEquals(new Point(120, 60), m.getTouchPoint());
    } finally {
      // cutoutHeight is static, so it is restored even on failure to keep other tests unaffected.
      BlackjackActivity.cutoutHeight = cutout;
    }
    Launch.tick(1);
    // The point is cleared on the tick after the touch is lifted.
    assertNull(m.getTouchPoint());
  }
}
