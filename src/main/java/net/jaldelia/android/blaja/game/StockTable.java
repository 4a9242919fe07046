/*
 * Loads the stock and life-level definitions from two string-array resources, one comma-separated
 * entry per item. The first field names a string resource for the display name; a stock adds a
 * price, and a level adds a threshold and a drawable name. List order is the index GameData uses
 * for its saved keys, and both lists are unmodifiable.
 */
package net.jaldelia.android.blaja.game;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jaldelia.android.blaja.R;

public class StockTable {

  public static class LifeLevel {
    public final String name;
    public final int threshold;
    public final int imageResId;

    public LifeLevel(String data, String packageName, Resources res) {
      // Splitting with limit -1 keeps trailing empty fields; a missing field throws
      // ArrayIndexOutOfBoundsException, and a non-numeric threshold throws NumberFormatException.
      String[] array = data.split(",", -1);
      this.name = res.getString(getResourceId(array[0], "string", packageName, res));
      this.threshold = Integer.parseInt(array[1]);
      this.imageResId = getResourceId(array[2], "drawable", packageName, res);
    }
  }

  public static class Stock {
    public final String name;
    public final int price;

    public Stock(String data, String packageName, Resources res) {
      String[] array = data.split(",", -1);
      this.name = res.getString(getResourceId(array[0], "string", packageName, res));
      this.price = Integer.parseInt(array[1]);
    }
  }

  public final List<Stock> stocks;
  public final List<LifeLevel> lifeLevels;

  private StockTable(List<Stock> stocks, List<LifeLevel> lifeLevels) {
    this.stocks = Collections.unmodifiableList(stocks);
    this.lifeLevels = Collections.unmodifiableList(lifeLevels);
  }

  /**
   * getIdentifier returns 0 for an unknown name, so that case becomes a NotFoundException and a
   * bad entry fails at load time.
   */
  public static int getResourceId(String name, String type, String packageName, Resources res) {

    int resourceId = res.getIdentifier(name, type, packageName);

    if (resourceId == 0) {
      throw new Resources.NotFoundException("name:" + name + " is not found!");
    }
    return resourceId;
  }

  public static StockTable load(Context context) {

    Resources res = context.getResources();

    String[] stockData = res.getStringArray(R.array.res_stocks);
    List<Stock> stocks = new ArrayList<>();
    for (final String data : stockData) {
      stocks.add(new Stock(data, context.getPackageName(), res));
    }

    String[] lifeLevelData = res.getStringArray(R.array.res_lifelevels);
    List<LifeLevel> lifeLevels = new ArrayList<>();
    for (final String data : lifeLevelData) {
      lifeLevels.add(new LifeLevel(data, context.getPackageName(), res));
    }

    return new StockTable(stocks, lifeLevels);
  }
}
