import javax.microedition.lcdui.Graphics;

/**
 * The paid-unlock dialog (GameCanvas state 100) and its flags, saved as RecordStore record 4.
 * A flag other than 0 means the point can still be bought; 0 means it is open. Point ids are the
 * flag slots themselves. Paying goes through SmsBilling.
 */
public class Dialog {
    static byte[] flags = new byte[81];
    static String[] shopNames = {"三倍经验", "三倍金钱", "全员升级", "开启存档", "解除等级上限", "回复全员", "购买金钱"};
    int slot;

    static boolean canBuy(int slot) {
        // Nonzero means still for sale; flags has 81 slots, so a slot past 80 throws.
        return flags[slot] != 0;
    }

    int flagIndex(int pointId) {
        // Point ids and flag slots are the same number.
        return pointId;
    }

    void purchase(int slot) {
        this.slot = slot;
        GameCanvas.switchState((byte) 100);
    }

    void handleKey(int key) {
        // -6, -5 and 53 (the '5' key) all confirm, and -7 cancels.
        if (key == -6 || key == -5 || key == 53) {
            if (SmsBilling.charge(slot)) {
                // Cleared before saveGame so that the saved record holds the unlock.
                flags[slot] = 0;
                GameCanvas.saveGame();
                GameMIDlet.instance.canvas.loadSettings();
            }
            // Returns whether or not the charge went through.
            GameCanvas.switchState(GameCanvas.returnState);
        } else if (key == -7) {
            GameCanvas.switchState(GameCanvas.returnState);
        }
    }

    void drawDialog(Graphics g, int camX, int camY) {
        GameCanvas.drawWindow(camX + 30, camY + 120, 180, 80, 10000);
        // Slots past the seven named ones share one generic label.
        SpriteResources.drawString((byte) 4, slot < shopNames.length ? shopNames[slot] : "开通功能", camX + 120, camY + 140, 17, 7284483, 10000);
        SpriteResources.drawString((byte) 4, "确定   返回", camX + 120, camY + 170, 17, 7284483, 10000);
    }
}
