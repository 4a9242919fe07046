/*
 * Holds the player's money, per-stock holdings and per-level log values, loaded from and saved to
 * the "Blaja" shared preferences. Stock and level indices follow the order of the StockTable
 * lists, and the stored keys append those indices. Holdings are sparse: a count of zero or less
 * removes the entry, and a missing entry reads as 0. The total stock value, priced from the table,
 * picks the current life level.
 */
package net.jaldelia.android.blaja.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashMap;

public class GameData {

  private int money;

  /**
   * Guarded by its own monitor, which getTotalStockValue holds while iterating and getStockValue
   * re-enters.
   */
  private HashMap<Integer, Integer> stockCounts = new HashMap<>();

  private final int[] lifeLevelLogs;

  private final StockTable table;

  private GameData(StockTable table) {
    this.table = table;
    this.lifeLevelLogs = new int[table.lifeLevels.size()];
  }

  public void addMoney(int money) {
    setMoney(getMoney() + money);
  }

  /**
   * Returns the last level whose successor's threshold the total has not reached; level 0's own
   * threshold is never checked. With thresholds 0, 1000, 5000, a total of 3000 gives 1 and 6000
   * gives 2. An empty level list returns -1.
   */
  public int getLifeLevelIndex() {

    int value = getTotalStockValue();

    for (int i = 0; i < table.lifeLevels.size() - 1; i++) {
      if (value < table.lifeLevels.get(i + 1).threshold) {
        return i;
      }
    }

    return table.lifeLevels.size() - 1;
  }

  /**
   * Out-of-range indices read as 0, the same value that means no log was recorded.
   */
  public int getLifeLevelLog(int index) {
    if (0 <= index && index < lifeLevelLogs.length) {
      return lifeLevelLogs[index];
    }
    return 0;
  }

  public int getMoney() {
    return money;
  }

  public int getStockCount(int index) {

    Integer num;
    synchronized (stockCounts) {
      num = stockCounts.get(index);
    }
    return num == null ? 0 : num;
  }

  public int getStockValue(int index) {
    return table.stocks.get(index).price * getStockCount(index);
  }

  public int getTotalStockValue() {

    int sum = 0;
    synchronized (stockCounts) {
      for (int index : stockCounts.keySet()) {
        sum += getStockValue(index);
      }
    }

    return sum;
  }

  public boolean hasLifeLevelLog(int index){
    return getLifeLevelLog(index) > 0;
  }

  public boolean hasOneStock(int index) {
    return getStockCount(index) == 1;
  }

  /**
   * Zero values are removed rather than stored, so load falls back to its defaults for them;
   * commit writes synchronously.
   */
  public void save(Context context) {

    synchronized (this) {

      SharedPreferences.Editor editor = context.getSharedPreferences("Blaja", Context.MODE_PRIVATE).edit();
      editor.putInt("GameData#money", getMoney());

      for (int i = 0; i < table.stocks.size(); i++) {

        int stockCount = getStockCount(i);
        if (stockCount == 0) {
          editor.remove("GameData#stockNum_" + i);
        } else {
          editor.putInt("GameData#stockNum_" + i, stockCount);
        }
      }

      for (int i = 0; i < table.lifeLevels.size(); i++) {

        int log = getLifeLevelLog(i);
        if (log == 0) {
          editor.remove("GameData#lifeLevelLog_" + i);
        } else {
          editor.putInt("GameData#lifeLevelLog_" + i, log);
        }
      }

      editor.commit();
    }
  }

  public void setLifeLevelLog(int index, int date) {
    if (0 <= index && index < lifeLevelLogs.length) {
      lifeLevelLogs[index] = date;
    }
  }

  public void setMoney(int money) {
    // Clamps to 0..999,999,999, so spending more than is held leaves 0.
    this.money = Math.min(Math.max(0, money), 999999999);
  }

  public void setStockCount(int index, int count) {
    synchronized (stockCounts) {

      if (count <= 0) {
        stockCounts.remove(index);
      } else {
        stockCounts.put(index, count);
      }
    }
  }

  public void spendMoney(int money) {
    addMoney(-money);
  }

  // Static Methods

  public static GameData load(Context context, StockTable table) {

    // Rebuilds state from stored values, starting a new player with 500 money and no stocks.
    GameData gameData = new GameData(table);
    boolean needSave = false;

    SharedPreferences prefs = context.getSharedPreferences("Blaja", Context.MODE_PRIVATE);

    gameData.setMoney(prefs.getInt("GameData#money", 500));

    for (int i = 0; i < table.stocks.size(); i++) {
      gameData.setStockCount(i, prefs.getInt("GameData#stockNum_" + i, 0));
    }

    for (int i = 0; i < table.lifeLevels.size(); i++) {
      gameData.setLifeLevelLog(i, prefs.getInt("GameData#lifeLevelLog_" + i, 0));
    }

    // A fresh game seeds level 0's log with today's date as yyyymmdd digits (Calendar months are
    // zero-based, hence the +1) and saves it right away.
    if (gameData.getLifeLevelLog(0) == 0) {

      Calendar now = Calendar.getInstance();

      gameData.setLifeLevelLog(0,
          (now.get(Calendar.YEAR) * 10000) + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DATE));

      needSave = true;
    }

    if (needSave) {
      gameData.save(context);
    }

    return gameData;
  }
}
