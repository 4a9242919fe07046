/*
 * Tests the game's data and effect rules: GameData saving, money limits, life levels and logs, the
 * StockTable parsers, SoundPlayer volume and silent mode, and RotateEffect. The save and sound
 * tests run the real activity up to the title through Launch. The rest build GameData straight
 * from the application resources with load.
 */
package net.jaldelia.android.blaja.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Calendar;

import net.jaldelia.android.blaja.BlackjackActivity;
import net.jaldelia.android.blaja.Launch;
import net.jaldelia.android.blaja.R;
import net.jaldelia.android.blaja.graphics.render.Button2;
import net.jaldelia.android.blaja.scene.SceneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private GameData load() {
    // GameData needs the stock table, so the table is loaded first; each call reads the saved
    // state again.
    return GameData.load(app, StockTable.load(app));
  }

  /** Job 8: a first run has 500 and today's date; a save from the game is read back by the next load. */
  @Test
  public void savedGameIsReadBackByNextLoad() throws Exception {
    BlackjackActivity a = Launch.toTitle().get();
    SceneManager m = Launch.sceneManager(a);
    GameData s = m.getSession();
    assertEquals(500, s.getMoney());
    Calendar c = Calendar.getInstance();
    // Dates are kept in one int as year*10000 + month*100 + day; Calendar.MONTH is zero-based,
    // hence the +1.
    int today = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
    assertEquals(today, s.getLifeLevelLog(0));

    s.setMoney(123);
    s.setStockCount(2, 1);
    s.setLifeLevelLog(3, 20240229);
    m.saveGame();
    // The save may finish after saveGame returns, so loading is retried for up to 300 rounds of 10
    // ms until the new money appears.
    for (int i = 0; i < 300 && load().getMoney() != 123; i++) {
      Thread.sleep(10);
    }
    GameData next = load();
    assertEquals(123, next.getMoney());
    assertEquals(1, next.getStockCount(2));
    assertEquals(20240229, next.getLifeLevelLog(3));
    // Setting log 3 leaves log 0 at the first-run date.
    assertEquals(today, next.getLifeLevelLog(0));
  }

  /** Job 15: the ten sounds load; scene actions play at the music volume, not in silent mode. */
  @Test
  public void soundsLoadAndPlayAtMusicVolumeUnlessSilent() throws Exception {
    BlackjackActivity a = Launch.toTitle().get();
    SoundPlayer player = (SoundPlayer) Launch.field(Launch.sceneManager(a), "soundPlayer");
    SoundPool pool = (SoundPool) Launch.field(player, "soundPool");
    int[] ids = (int[]) Launch.field(player, "streamIds");
    // Ten sounds, each with a non-zero id.
    assertEquals(10, ids.length);
    for (int id : ids) {
      assertNotEquals(0, id);
    }

    AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
    // The expected volume is the music stream level over its maximum; e.g. 9 of 15 would give 0.6.
    float volume = 9f / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // The shop button plays click once, at that volume on the left channel.
    a.findViewById(R.id.title_button_shop).performClick();
    Launch.tick(1);
    ShadowSoundPool shadow = shadowOf(pool);
    assertEquals(1, shadow.getResourcePlaybacks(R.raw.click).size());
    assertEquals(volume, shadow.getResourcePlaybacks(R.raw.click).get(0).leftVolume, 1e-6);

    // In silent mode the back button's click2 must not play.
    am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    a.findViewById(R.id.shop_button_back).performClick();
    Launch.tick(1);
    assertFalse(shadow.wasResourcePlayed(R.raw.click2));

    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    // Reloading twice must not fail; the pool is fetched from the field again afterwards instead
    // of reusing the earlier one.
    player.reload();
    player.reload();
    player.play(SoundPlayer.Sound.BUST);
    assertTrue(shadowOf((SoundPool) Launch.field(player, "soundPool")).wasResourcePlayed(R.raw.bom05));
  }

  /** Rules: money clamps to 0..999999999 on set, add and spend. */
  @Test
  public void moneyIsClamped() {
    GameData d = load();
    // Below 0 sets 0 and above 999999999 sets 999999999; adding at the cap keeps the cap, and
    // spending 300 from 100 stops at 0.
    d.setMoney(-1);
    assertEquals(0, d.getMoney());
    d.setMoney(1000000000);
    assertEquals(999999999, d.getMoney());
    d.addMoney(1);
    assertEquals(999999999, d.getMoney());
    d.setMoney(100);
    d.spendMoney(300);
    assertEquals(0, d.getMoney());
  }

  /** Rules: life level by total stock value against the thresholds; logs and the one-stock rule by index. */
  @Test
  public void lifeLevelThresholdsLogsAndOneStock() {
    GameData d = load();
    assertEquals(0, d.getLifeLevelIndex());
    // One share of stock 0 reaches level 1 and four shares stay at 1; adding stock 1 reaches 2 and
    // stock 4 reaches 4, so the level follows the total value against the thresholds.
    d.setStockCount(0, 1);
    assertEquals(1, d.getLifeLevelIndex());
    d.setStockCount(0, 4);
    assertEquals(1, d.getLifeLevelIndex());
    d.setStockCount(1, 1);
    assertEquals(2, d.getLifeLevelIndex());
    d.setStockCount(4, 1);
    assertEquals(4, d.getLifeLevelIndex());

    // hasOneStock(1) holds while stock 1 has one share and stops once it drops to 0; stock 2 was
    // never set.
    assertTrue(d.hasOneStock(1));
    assertFalse(d.hasOneStock(2));
    d.setStockCount(1, 0);
    assertFalse(d.hasOneStock(1));

    // Indexes 5 and -1 lie outside the logs: setting 5 is ignored and both read 0, while index 4
    // is inside and stays empty until set.
    d.setLifeLevelLog(5, 20200101);
    assertEquals(0, d.getLifeLevelLog(5));
    assertEquals(0, d.getLifeLevelLog(-1));
    assertFalse(d.hasLifeLevelLog(4));
    d.setLifeLevelLog(4, 20200101);
    assertTrue(d.hasLifeLevelLog(4));
  }

  /** Rules: malformed stock or level entries fail the table load. */
  @Test
  public void malformedTableEntriesThrow() {
    Resources r = app.getResources();
    String p = app.getPackageName();
    // Each entry pairs a malformed line with the exception it must raise: a missing field gives
    // AIOOBE, a non-number NFE, and an unknown resource name NF.
    String[][] bad = {
        {"stock_car", "AIOOBE"}, {"stock_car,x", "NFE"}, {"nothing,1", "NF"},
        {"lifelevel_rider,300", "AIOOBE"}, {"lifelevel_rider,300,nothing", "NF"}};
    for (int i = 0; i < bad.length; i++) {
      try {
        // The first three entries are stock lines, the rest are life-level lines.
        if (i < 3) {
          new StockTable.Stock(bad[i][0], p, r);
        } else {
          new StockTable.LifeLevel(bad[i][0], p, r);
        }
        fail(bad[i][0]);
      } catch (ArrayIndexOutOfBoundsException e) {
        // The expected tag names which exception was due, so the wrong kind fails with the line as
        // the message.
        assertEquals(bad[i][0], "AIOOBE", bad[i][1]);
      } catch (NumberFormatException e) {
        assertEquals(bad[i][0], "NFE", bad[i][1]);
      } catch (Resources.NotFoundException e) {
        assertEquals(bad[i][0], "NF", bad[i][1]);
      }
    }
  }

  /** Rules: a rotate effect turns by its step until it reaches its end, downward with a negative step. */
  @Test
  public void rotateEffectStepsTowardItsEnd() {
    Button2 card = mock(Button2.class);
    // getOffset is stubbed with a zero array instead of Mockito's null default.
    when(card.getOffset()).thenReturn(new float[3]);
    // From 90 to 0 in steps of -30: the first update applies 90, the next ones step down, and the
    // fourth reaches 0, after which the effect is inactive.
    RotateEffect effect = new RotateEffect(card, 90f, 0f, -30f);
    effect.update();
    verify(card).setRotationY(90f);
    assertTrue(effect.isActive());
    effect.update();
    effect.update();
    effect.update();
    verify(card).setRotationY(30f);
    verify(card).setRotationY(0f);
    assertFalse(effect.isActive());
  }
}
