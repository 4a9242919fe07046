/*
 * Shows the shop's buy or sell list, chosen once at construction, and applies each purchase or
 * sale straight to the session data. update() drives a two-phase state: the first call builds the
 * layout and list through enter(), and later calls go to transition(). transition() keeps
 * re-pushing this scene until onEvent records a back request in nextScene, then pushes a fresh
 * ShopScene. Every button press changes a stock count and the money, saves the game, and rebuilds
 * the whole list with refreshItems so rows, colours and enabled flags match the new totals.
 */
package net.jaldelia.android.blaja.scene;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import net.jaldelia.android.blaja.R;
import net.jaldelia.android.blaja.game.GameData;
import net.jaldelia.android.blaja.game.SoundPlayer;
import net.jaldelia.android.blaja.game.StockTable;

/** ショップ モードでの売買シーンの実装
 */
public class ShopBuyScene extends BaseScene {

    /**
     * Bits above 0xffff in state select the phase that update() dispatches on; the low 16 bits
     * hold a sub-step that is set but never read in this class.
     */
    private static final int STATE_ENTER = 0x00000;
    private static final int STATE_TRANSITION = 0x10000;
    private int state;
    private Paint paint;
    private int timer = 0;

    // 遷移制御用データ
    private int nextScene = 0;
    /**
     * Fixed for the scene's life: true lists owned items for sale, false lists the whole stock
     * table for purchase.
     */
    private final boolean sellMode;


    public ShopBuyScene(SceneManager mgr, boolean sell) {
        super(mgr);
        sellMode = sell;
        // 1 has no phase bits, so state & ~0xffff is 0 and the first update() runs enter().
        state = 1;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    /**
     * One-off setup that leaves state in the transition phase, so every later update() goes to
     * transition(); it returns true, like the scene switch in transition(), while the idle path
     * there returns false.
     */
    private boolean enter() {
        getManager().setLayout(R.layout.shop_buy);

        // 設定された メッセージを使う
        TextView tv;
        tv = (TextView) getManager().findView(R.id.shop_text_title);
        tv.setText(sellMode ? R.string.shop_text_sell : R.string.shop_text_buy);

        // @WHITEBOX 商品とボタンを 掲示する
        refreshItems();

        timer = 0;
        this.state = STATE_TRANSITION | 1;
        // The scene pushes itself again on every idle step in transition() too; the only path that
        // does not push this scene is the switch to ShopScene.
        this.getManager().pushScene(this);
        return true;
    }

    private boolean transition() {
        // nextScene stays 0 until onEvent sets it to 3; any other value throws.
        switch (nextScene) {
            case 0:
                timer++;
                this.getManager().pushScene(this);
                return false;
            case 3: // ショップへ戻る
                // Reset before leaving so the idle code is restored should this instance be
                // updated again.
                nextScene = 0;
                this.getManager().playSound(SoundPlayer.Sound.NEGATIVE);
                this.getManager().pushScene(new ShopScene(getManager()));
                return true;
        }
        throw new IllegalStateException("nextScene="+nextScene);
    }

    /** @POSTCONDITION 購入機能 と 売却機能を内包したリストと現在の所持金を表示する。 */
    private void refreshItems() {
        // Rebuilds from scratch on each call, once on entry and again after every transaction,
        // reading the current stock table and session, so no row state survives between calls.
        StockTable table = getManager().getStockTable();
        GameData data = getManager().getSession();

        // 現在の所持金額を表示 
        TextView tv = (TextView) getManager().findView(R.id.shop_pocket_money);
        // Money is shown as a plain decimal number with no formatting.
        tv.setText(""+data.getMoney());

        // リストを生成
        if (sellMode) {
            final ViewGroup gpItems = (ViewGroup) getManager().findView(R.id.tl_shop_items);
            // Clearing first keeps repeated rebuilds from stacking duplicate rows.
            gpItems.removeAllViews();

            int allItemCount = 0;
            // Only stock indexes with a positive owned count get a row, and the row keeps index i
            // so the click maps back to the same table entry and session count.
            for (int i = 0; i < table.stocks.size(); i++) 
            {
                int itemCount = data.getStockCount(i);
                if (itemCount <= 0) { continue; }
                // Counts units, not rows: rows owning 3 and 1 give 4; only a total of zero adds
                // the empty message.
                allItemCount += itemCount;

                ViewGroup unit;
                unit = (ViewGroup) getManager().inflate(R.layout.shop_buy_unit);

                // 商品名の設定
                final ViewGroup unbox = (ViewGroup) unit.getChildAt(0);
                final TextView nameLabel = (TextView) unbox.getChildAt(0);
                nameLabel.setText(table.stocks.get(i).name);

                // 値段を設定
                final TextView priceLabel = (TextView) unbox.getChildAt(1);
                // The listed price is the same table price used when buying, so a sale returns
                // exactly what a purchase of that item costs.
                priceLabel.setText(""+table.stocks.get(i).price);

                final Button button = (Button) unit.getChildAt(1);
                button.setText(sellMode ? R.string.shop_text_sell : R.string.shop_text_buy);
                final int slot = i;
                button.setOnClickListener(new View.OnClickListener() {
                            final int position = slot;

                            @Override
                            public void onClick(View v) {
                                ShopBuyScene.this.getManager().playSound(SoundPlayer.Sound.SHOP_TRANSACTION);
                                StockTable table = ShopBuyScene.this.getManager().getStockTable();
                                GameData data = ShopBuyScene.this.getManager().getSession();

                                // Owning 2 of an item priced 150 leaves 1 and adds 150 to money;
                                // when the count reaches 0 the rebuild below drops that row.
                                data.setStockCount(position, data.getStockCount(position) - 1);
                                data.addMoney(table.stocks.get(position).price);

                                // Saved before the rebuild, so the stored game already holds the
                                // new count and money.
                                ShopBuyScene.this.getManager().saveGame();

                                refreshItems();
                            }
                        });

                gpItems.addView(unit);
            }

            // アイテムが一つもなければ、その旨を表示する
            if (allItemCount == 0) {
                ViewGroup unit;
                unit = (ViewGroup) getManager().inflate(R.layout.shop_buy_unit);
                // The inflated row's children are removed so the row container carries only the
                // message text.
                unit.removeAllViews();
                TextView tvm = (TextView) getManager().createView(TextView.class);
                unit.addView(tvm);
                tvm.setText(R.string.shop_text_no_have_item);
                gpItems.addView(unit);
            }

        } else {
            final ViewGroup gpItems = (ViewGroup) getManager().findView(R.id.tl_shop_items);
            gpItems.removeAllViews();

            final Resources resources = getManager().getResources();
            // Resolved once per rebuild and shared by every row in the buy list.
            final int enable = resources.getColor(R.color.shop_item_enable);
            final int disable = resources.getColor(R.color.shop_item_disable);

            for (int i = 0; i < table.stocks.size(); i++) 
            {
                ViewGroup unit;
                unit = (ViewGroup) getManager().inflate(R.layout.shop_buy_unit);

                final ViewGroup unbox = (ViewGroup) unit.getChildAt(0);
                boolean available = true;
                // An item flagged here gets the sold-out label and stays disabled even when
                // affordable.
                final boolean soldOut = data.hasOneStock(i);
                // Price equal to money still counts as affordable: with 250 in hand a 250 item is
                // enabled, a 300 item is greyed out.
                available &= table.stocks.get(i).price <= data.getMoney();
                available &= !soldOut;

                // 商品名の設定
                final TextView nameLabel = (TextView) unbox.getChildAt(0);
                nameLabel.setTextColor(available ? enable : disable);
                nameLabel.setText(table.stocks.get(i).name);

                // 値段を設定
                final TextView priceLabel = (TextView) unbox.getChildAt(1);
                priceLabel.setTextColor(available ? enable : disable);
                priceLabel.setText(""+table.stocks.get(i).price);

                // 購入などのボタン
                final Button button = (Button) unit.getChildAt(1);
                if (soldOut) { button.setText(R.string.shop_text_soldout); }
                // Text colours and the button share the same available flag, so a disabled button
                // always comes with the disable colour.
                button.setEnabled(available);

                // 品切れの場合には ボタンを 品切れ と明示する

                // クロージャー用に defensive copy
                final int slot = i;
                button.setOnClickListener(new View.OnClickListener() {
                            final int position = slot;

                            @Override
                            public void onClick(View v) {
                                ShopBuyScene.this.getManager().playSound(SoundPlayer.Sound.SHOP_TRANSACTION);
                                StockTable table = ShopBuyScene.this.getManager().getStockTable();
                                GameData data = ShopBuyScene.this.getManager().getSession();

                                // Every transaction rebuilds the list, so the enabled state the
                                // player clicked reflects the money held at that moment.
                                data.setStockCount(position, data.getStockCount(position) + 1);
                                data.spendMoney(table.stocks.get(position).price);

                                // Today's date is written only when the life level the
                                // purchase reached has no date yet.
                                int level = data.getLifeLevelIndex();
                                if (!data.hasLifeLevelLog(level)) {
                                    Calendar cal = Calendar.getInstance();
                                    int y = cal.get(Calendar.YEAR);
                                    // Calendar.MONTH is zero-based, hence the +1.
                                    int m = cal.get(Calendar.MONTH) + 1;
                                    int d = cal.get(Calendar.DAY_OF_MONTH);
                                    // Packs the parts into decimal digits as year*10000 +
                                    // month*100 + day; month 3 and day 5 add 305 to year*10000.
                                    int date = y * 10000 + m * 100 + d;
                                    data.setLifeLevelLog(level, date);
                                }

                                ShopBuyScene.this.getManager().saveGame();

                                refreshItems();
                            }
                        });

                gpItems.addView(unit);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean update() {
        // Masking off the low 16 bits leaves only the phase, so 0x10001 and 0x10002 both match
        // STATE_TRANSITION.
        switch (state & ~0xffff) {
            case STATE_ENTER:
                return enter();
            case STATE_TRANSITION:
                return transition();
        }
        throw new IllegalStateException("illegal state="+this.state);
    }

    @Override
    public boolean onEvent(int event, Object arg) {
        // キー入力
        if (event == 3) {
            KeyEvent key = (KeyEvent) arg;
            if (key.getAction() == KeyEvent.ACTION_UP) {
                switch (key.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        nextScene = 3;
                        return false;
                }
            }
        }

        // ビューのクリック
        if (event == 1) {
            int viewId = ((View)arg).getId();
            if (viewId == R.id.shop_button_back) {
                nextScene = 3;
                return false;
            }
        }
        // Returns true for any event not handled above, and false after recording a back request.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
    }

}
