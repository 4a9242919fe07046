/*
 * Shows the shop menu and turns its button clicks or the back key into a scene switch. The first
 * update() sets the layout through enter(); after that each update either re-pushes this scene
 * while nextScene is 0 or, once onEvent has set a code, plays a sound and pushes the title screen
 * or a ShopBuyScene in buy or sell mode.
 */
package net.jaldelia.android.blaja.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;

import net.jaldelia.android.blaja.R;
import net.jaldelia.android.blaja.game.SoundPlayer;

/** ショップ シーンメニューの実装
 */
public class ShopScene extends BaseScene {

    /**
     * Codes that onEvent stores in nextScene and transition() matches; 0 means stay on this menu.
     */
    public static final int TITLE = 1;
    public static final int BUY = 2;
    public static final int SELL = 3;

    private int timer = 0;
    private Paint paint;
    /**
     * Starts at 1, whose phase bits are 0, so the first update() calls enter().
     */
    private int state = 1;

    // 遷移制御用データ
    private int nextScene = 0;


    public ShopScene(SceneManager mgr) {
        super(mgr);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    private boolean enter() {
        getManager().setLayout(R.layout.shop);

        timer = 0;
        // Phase 0x10000 with sub-step 1; update() checks only the phase bits.
        this.state = 0x10001;
        this.getManager().pushScene(this);
        return true;
    }

    private boolean transition() {
        switch (nextScene) {
            case 0:
                timer++;
                this.getManager().pushScene(this);
                return false;
            case TITLE:
                nextScene = 0;
                this.getManager().playSound(SoundPlayer.Sound.NEGATIVE);
                // The title screen gets async false, so it loads nothing in the background and
                // treats the data as already loaded.
                this.getManager().pushScene(new TitleScene(getManager(), false));
                return true;
            case BUY:
                nextScene = 0;
                this.getManager().playSound(SoundPlayer.Sound.POSITIVE);
                this.getManager().pushScene(new ShopBuyScene(getManager(), false /* 購入モード */));
                return true;
            case SELL:
                nextScene = 0;
                this.getManager().playSound(SoundPlayer.Sound.POSITIVE);
                this.getManager().pushScene(new ShopBuyScene(getManager(), true /* 売却モード */));
                return true;
        }
        
        throw new IllegalStateException("nextScene="+nextScene);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean update() {
        // Masks off the sub-step bits, so 0x10001 matches 0x10000.
        switch (state & ~0xffff) {
            case 0:
                return enter();
            case 0x10000:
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
                        // The back key on release and the back button both return to the title.
                        nextScene = TITLE;
                        return false;
                }
            }
        }

        // ビューのクリック
        if (event == 1) {
            int viewId = ((View)arg).getId();
            if (viewId == R.id.shop_button_back) {
                nextScene = TITLE;
                return false;
            }
            if (viewId == R.id.shop_button_buy) {
                nextScene = BUY;
                return false;
            }
            if (viewId == R.id.shop_button_sell) {
                nextScene = SELL;
                return false;
            }
        }
        // True for unhandled events, false once a transition code has been set.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
    }

}
