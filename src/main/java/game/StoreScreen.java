package game;

import com.garsario.framework.plugin.cz.LTCharge;

import javax.microedition.lcdui.Graphics;

import unnamed.Input;

/**
 * The store (CGame state 24). Entering it, ChargePrompt.showPrompt prices the product through
 * LTCharge: OK asks LTCharge to pay and says what it answered (the product grants nothing), and
 * back returns to the state the store was opened from. The buttons sit where
 * ChargePrompt.handleTouch takes the taps.
 */
final class StoreScreen {
    private static String message;

    StoreScreen() {
        message = null;
    }

    static void update() {
        if (Input.isPressed(0x2000) || message != null && Input.isPressed(0x5000)) {
            message = null;
            CGame.setState(CGame.previousState);
            return;
        }
        LTCharge charge = LTCharge.getInstance();
        if (Input.isPressed(0x5000)) {
            message = charge.pay() ? "购买成功" : "购买未成功";
            Input.clear();
        }
        Graphics g = CGame.screenGraphics;
        CGame.clearScreen(g, 0);
        ImageLoader.drawMessage(g, message != null ? message : "花费" + (int) charge.getPrice() + "元购买？", null, null, 0xFFFFFF, 0);
        g.setColor(0xFFFFFF);
        g.drawRect(71, 138, 98, 65);
        g.drawRect(226, 138, 118, 65);
        g.drawString("确定", 120, 170, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString("返回", 285, 170, Graphics.BASELINE | Graphics.HCENTER);
    }
}
