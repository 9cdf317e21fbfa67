/*
 * Draws the startup sequence on a fixed 240x320 screen, plus the exit and game-channel prompts.
 * renderLogo runs once per frame and uses GameCanvas.introTick as its frame counter. handleKey
 * answers the sound question: it either mutes the music or starts track 10 once, then restarts the
 * counter for the animation. drawAnimation picks a row of animFrames from the counter and draws up
 * to three logo columns over a background. releaseImages drops the images when the animation ends,
 * except lastImage, which the prompts still draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro screens as a state machine driven by renderLogo: the logo while showingLogo, the sound
 * question while askingSound, the logo animation while introPhase, then the images are released
 * and the game state switches.
 */
public final class Intro {
    public static boolean skipIntro = false;
    public static boolean introPhase = true;
    public static boolean showingLogo = true;
    public static boolean askingSound = true;
    public static boolean exitDialogOpen;
    static Image logo51Image;
    static Image logo52Image;
    static Image gameLogoImage;
    static Image soundAskImage;
    /**
     * Kept by releaseImages because drawChannelPrompt and drawMorePrompt draw it after the intro.
     */
    static Image lastImage;
    static Image bgImage;
    static Image[] logoImages;
    static long lastTime;
    static int defaultDelay;
    static int[] xOffsets;
    static int[] yOffsets;
    static int[] wobbleOffsets;
    static int[] typeCodes;
    static int logoY;
    /**
     * Each row holds three (code, value) pairs for the left, middle and right columns;
     * drawAnimation reads only these first six entries. Code -1 hides a column. Codes 0 to 4 draw
     * logoImages[code] centred at y = value + 100; code 3 moves to the left x and code 4 to the
     * right x. Code 5 compares value with typeCodes to choose logo51, logoImages[5] or logo52, and
     * draws nothing when no code matches.
     */
    static int[][] animFrames;
    /**
     * Counts every drawAnimation call since class load; no shown code resets it.
     */
    static int frameCount;

    public static void loadImages() {
        try {
            // All images load in one try, so the first failure prints a message and leaves every
            // later image null. If soundAsk.png is missing, bgImage, logoImages and the rest stay
            // null.
            gameLogoImage = Image.createImage("/logo/gameLogo.png");
            soundAskImage = Image.createImage("/logo/soundAsk.png");
            bgImage = Image.createImage("/logo/bg.png");
            logoImages = new Image[6];
            for (int n = 0; n < 6; ++n) {
                logoImages[n] = Image.createImage(new StringBuffer().append("/logo/logo").append(n).append(".png").toString());
            }
            logo51Image = Image.createImage("/logo/logo51.png");
            logo52Image = Image.createImage("/logo/logo52.png");
            lastImage = Image.createImage("/logo/last.png");
            return;
        } catch (Exception e) {
            System.out.println("there is a error when init");
            return;
        }
    }

    private static void releaseImages() {
        gameLogoImage = null;
        soundAskImage = null;
        bgImage = null;
        logoImages = null;
        logo51Image = null;
        logo52Image = null;
        return;
    }

    private static void drawAnimation(Graphics g) {
        int shiftY = 0;
        // shiftX shifts the background and every column 32 px right, and shiftY shifts them
        // vertically.
        int shiftX = 32;
        // Hold the first frame for the first few calls
        if (++frameCount < 15) {
            GameCanvas.introTick = 0;
        }
        // The row is introTick, capped at the last row. On the first run the counter is held at 0
        // for 14 calls and then rises once per call, so row 33 shows from tick 33 until the phase
        // ends at tick 50, about 64 calls in.
        int row = GameCanvas.introTick;
        if (row >= Intro.animFrames.length - 1) {
            row = Intro.animFrames.length - 1;
        }
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        // Anchor 0 is top-left, so the background's corner sits at (32, 0).
        g.drawImage(Intro.bgImage, 0 + shiftX, 0 + shiftY, 0);
        for (int i = 0; i < 3; ++i) {
            if (Intro.animFrames[row][i * 2] != -1) {
                int x = Intro.xOffsets[i];
                if (Intro.animFrames[row][i * 2] == 3) {
                    x = Intro.xOffsets[0];
                } else if (Intro.animFrames[row][i * 2] == 4) {
                    x = Intro.xOffsets[2];
                }
                if (Intro.animFrames[row][i * 2] == 5) {
                    // logo51 and logo52 are nudged 1 px left in the middle and right columns. They
                    // are drawn top-centred (1|16) at fixed y 73 or 72, while logoImages[5] is
                    // centred at y 100.
                    final int[] columnShift = {0, -1, -1};
                    if (Intro.animFrames[row][i * 2 + 1] == Intro.typeCodes[0]) {
                        g.drawImage(Intro.logo51Image, x + columnShift[i] + shiftX, 73 + shiftY, 1 | 16);
                    } else if (Intro.animFrames[row][i * 2 + 1] == Intro.typeCodes[1]) {
                        g.drawImage(Intro.logoImages[Intro.animFrames[row][i * 2]], x + shiftX, 100 + shiftY, 3);
                    } else if (Intro.animFrames[row][i * 2 + 1] == Intro.typeCodes[2]) {
                        g.drawImage(Intro.logo52Image, x + columnShift[i] + shiftX, 72 + shiftY, 1 | 16);
                    }
                } else {
                    // Row 0 in the left column has code 2 and value 2, so logoImages[2] is centred
                    // at (35 + 32, 102).
                    g.drawImage(Intro.logoImages[Intro.animFrames[row][i * 2]], x + shiftX, Intro.animFrames[row][i * 2 + 1] + 100 + shiftY, 3);
                }
            }
        }
    }

    public static void renderLogo(Graphics g) {
        // introTick rises once per call here and once more in the askingSound branch, so it moves
        // by two per frame there.
        GameCanvas.introTick++;
        // Coordinates here assume a 240x320 screen; anchor 3 centres the logo at its middle.
        g.setClip(0, 0, 240, 320);
        if (showingLogo) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(Intro.gameLogoImage, 120, 160, 3);
            if (GameCanvas.introTick > 20) {
                GameCanvas.introTick = 0;
                showingLogo = false;
                askingSound = true;
            }
            return;
        }
        if (askingSound) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(Intro.gameLogoImage, 120, 160, 3);
            // Anchor 36 (bottom|left) places the sound question along the bottom edge of the
            // screen.
            g.drawImage(Intro.soundAskImage, 0, 320, 36);
            ++GameCanvas.introTick;
            return;
        }
        if (introPhase) {
            drawAnimation(g);
            if (GameCanvas.introTick >= 50) {
                GameCanvas.introTick = 0;
                introPhase = false;
            }
            return;
        }
        // Reached only after all three phases have ended; the images are dropped before the canvas
        // switches to stateBootLoader.
        releaseImages();
        GameCanvas.switchState(GameCanvas.stateBootLoader);
    }

    public static void handleKey(final int key) {
        // Keys are ignored until introTick passes 20. Because the counter rises by two per frame
        // during the question, that takes about eleven frames.
        if (GameCanvas.introTick > 20 && askingSound) {
            switch (key) {
                case GameCanvas.keyRightSoft: {
                    // Muting stores volume 0 and starts no music, so later play calls also run at
                    // volume 0.
                    BgmPlayer.setVolume(0);
                    askingSound = false;
                    introPhase = true;
                    // Resetting the counter makes the animation start at row 0.
                    GameCanvas.introTick = 0;
                    break;
                }
                case GameCanvas.keyLeftSoft:
                case GameCanvas.keyFire:
                case GameCanvas.key5: {
                    BgmPlayer.play(10, 1);
                    askingSound = false;
                    introPhase = true;
                    GameCanvas.introTick = 0;
                    break;
                }
            }
        }
    }

    public static void drawExitPrompt(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // 16777215 is 0xFFFFFF, white; anchor 17 (top|centre) hangs the text from (120, 160).
        g.setColor(16777215);
        g.drawString("是否退出游戏", 120, 160, 17);
        // Left label "否", right label "是".
        drawSoftKeys("否", "是");
    }

    public static void drawChannelPrompt(final Graphics g) {
        g.setColor(0);
        g.drawImage(Intro.lastImage, 0, 0, 0);
        g.setColor(16777215);
        final String[] array = {"访问游戏频道", "并退出游戏吗?"};
        for (int i = 0; i < array.length; ++i) {
            // Lines are 35 px apart starting at y 25, so two lines land at 25 and 60.
            g.drawString(array[i], 120, 25 + 35 * i, 17);
        }
        drawSoftKeys("确定", "返回");
    }

    public static void drawMorePrompt(final Graphics g) {
        g.setColor(0);
        g.drawImage(Intro.lastImage, 0, 0, 0);
        g.setColor(16777215);
        final String[] array = {"更多精彩游戏", "尽在游戏频道", "gamechannel.example"};
        for (int i = 0; i < array.length; ++i) {
            // The three lines land at y 25, 60 and 95.
            g.drawString(array[i], 120, 25 + 35 * i, 17);
        }
        drawSoftKeys("确定", "退出");
    }

    public static void drawSoftKeys(final String leftLabel, final String rightLabel) {
        // Either label may be null to leave that side empty. The left label is anchored
        // bottom-left at (5, 315) with 36, and the right one bottom-right at (235, 315) with 40.
        if (leftLabel != null) {
            SpriteResources.drawString((byte)4, leftLabel, 5, 315, 36, 16777215, 50);
        }
        if (rightLabel != null) {
            SpriteResources.drawString((byte)4, rightLabel, 235, 315, 40, 16777215, 50);
        }
    }

    static {
        logo51Image = null;
        logo52Image = null;
        gameLogoImage = null;
        soundAskImage = null;
        lastImage = null;
        bgImage = null;
        logoImages = null;
        lastTime = 0L;
        // Column centres are x 35, 88 and 140 before drawAnimation's 32 px shift.
        defaultDelay = 40;
        xOffsets = new int[] {35, 88, 140};
        yOffsets = new int[] {16, 14, 5, 1, -3, -2, 2};
        wobbleOffsets = new int[] {16, 12, 2, -8, -12};
        typeCodes = new int[] {18, 15, -2, 0};
        logoY = 72;
        // Rows 0 to 3 draw all three columns at y offsets 2, 5, 14 and 16, so their centres fall
        // from 102 to 116. Row 4 hides every column. Later rows cycle code 5 through typeCodes 18,
        // 15, -2 and 0, which draw logo51, logoImages[5], logo52 and then nothing.
        animFrames = new int[][] {{2, Intro.yOffsets[6], 0, Intro.yOffsets[6], 1, Intro.yOffsets[6], 500}, {2, Intro.yOffsets[2], 0, Intro.yOffsets[2], 1, Intro.yOffsets[2], Intro.defaultDelay}, {2, Intro.yOffsets[1], 0, Intro.yOffsets[1], 1, Intro.yOffsets[1], Intro.defaultDelay}, {2, Intro.yOffsets[0], 0, Intro.yOffsets[0], 1, Intro.yOffsets[0], Intro.defaultDelay, 2}, {-1, Intro.typeCodes[0], -1, Intro.typeCodes[0], -1, Intro.typeCodes[0], Intro.defaultDelay}, {-1, Intro.typeCodes[0], 5, Intro.typeCodes[0], -1, Intro.typeCodes[0], Intro.defaultDelay}, {-1, Intro.typeCodes[0], 5, Intro.typeCodes[1], -1, Intro.typeCodes[0], Intro.defaultDelay}, {-1, Intro.typeCodes[0], 5, Intro.typeCodes[2], -1, Intro.typeCodes[0], Intro.defaultDelay}, {-1, Intro.typeCodes[0], 5, Intro.typeCodes[3], -1, Intro.typeCodes[0], Intro.defaultDelay}, {-1, Intro.typeCodes[0], 5, Intro.typeCodes[0], -1, Intro.typeCodes[0], Intro.defaultDelay}, {-1, Intro.typeCodes[0], 5, Intro.typeCodes[1], 5, Intro.typeCodes[0], Intro.defaultDelay, 1}, {-1, Intro.typeCodes[0], 5, Intro.typeCodes[2], 5, Intro.typeCodes[1], Intro.defaultDelay}, {5, Intro.typeCodes[0], 5, Intro.typeCodes[3], 5, Intro.typeCodes[2], Intro.defaultDelay}, {5, Intro.typeCodes[1], 5, Intro.typeCodes[0], 5, Intro.typeCodes[3], Intro.defaultDelay}, {5, Intro.typeCodes[2], 5, Intro.typeCodes[1], 5, Intro.typeCodes[0], Intro.defaultDelay}, {5, Intro.typeCodes[3], 5, Intro.typeCodes[2], 5, Intro.typeCodes[1], Intro.defaultDelay}, {5, Intro.typeCodes[0], 5, Intro.typeCodes[3], 5, Intro.typeCodes[2], Intro.defaultDelay}, {5, Intro.typeCodes[1], 5, Intro.typeCodes[0], 5, Intro.typeCodes[3], Intro.defaultDelay}, {5, Intro.typeCodes[2], 2, Intro.yOffsets[0], 5, Intro.typeCodes[0], Intro.defaultDelay}, {5, Intro.typeCodes[3], 2, Intro.yOffsets[1], 5, Intro.typeCodes[1], Intro.defaultDelay}, {5, Intro.typeCodes[0], 2, Intro.yOffsets[2], 5, Intro.typeCodes[2], Intro.defaultDelay}, {5, Intro.typeCodes[1], 2, Intro.yOffsets[3], 5, Intro.typeCodes[3], Intro.defaultDelay}, {5, Intro.typeCodes[2], 2, Intro.yOffsets[4], 5, Intro.typeCodes[0], Intro.defaultDelay}, {5, Intro.typeCodes[3], 2, Intro.yOffsets[5], 5, Intro.typeCodes[1], Intro.defaultDelay}, {3, Intro.yOffsets[0], 2, Intro.yOffsets[6], 5, Intro.typeCodes[2], Intro.defaultDelay}, {3, Intro.yOffsets[1], 2, Intro.yOffsets[6], 5, Intro.typeCodes[3], Intro.defaultDelay}, {3, Intro.yOffsets[2], 2, Intro.yOffsets[6], 5, Intro.typeCodes[0], Intro.defaultDelay}, {3, Intro.yOffsets[3], 2, Intro.yOffsets[6], 5, Intro.typeCodes[1], Intro.defaultDelay}, {3, Intro.yOffsets[4], 2, Intro.yOffsets[6], 5, Intro.typeCodes[2], Intro.defaultDelay}, {3, Intro.yOffsets[5], 2, Intro.yOffsets[6], 5, Intro.typeCodes[3], Intro.defaultDelay}, {4, Intro.yOffsets[0], 2, Intro.yOffsets[6], 3, Intro.yOffsets[6], Intro.defaultDelay}, {4, Intro.yOffsets[1], 2, Intro.yOffsets[6], 3, Intro.yOffsets[6], Intro.defaultDelay}, {4, Intro.yOffsets[2], 2, Intro.yOffsets[6], 3, Intro.yOffsets[6], Intro.defaultDelay}, {4, Intro.yOffsets[6], 2, Intro.yOffsets[6], 3, Intro.yOffsets[6], 1000}};
        Intro.frameCount = 0;
    }
}
