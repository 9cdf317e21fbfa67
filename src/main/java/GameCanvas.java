/*
 * Runs the whole game screen as one state machine on a full-screen MIDP canvas. Every paint first
 * adopts the state requested through switchState and draws that state's screen, mostly by queuing
 * shapes, strings and images in SpriteResources. It then overlays any pending message, sorts the
 * queue by layer and draws it. keyPressed dispatches each key on the same currentState. Screens
 * share static cursors such as cursorIndex, scrollTop and textScroll, which switchState or each
 * handler resets on entry. Saves live in one record store: records 1 to 3 hold the three slots and
 * record 4 holds Dialog.flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {

    public static byte volume = 0;
    /**
     * Most drawing code hard-codes 240, 320 and the centre point 120, 160 instead of reading these
     * constants, so changing them alone does not move the layout.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;

    /**
     * Face 0 and style 0 are the MIDP system face and plain style, so only the sizes differ. paint
     * sets smallFont on the Graphics each frame.
     */
    protected static final Font smallFont      = Font.getFont(0, 0, Font.SIZE_SMALL);
    protected static final Font defaultFont    = Font.getFont(0, 0, Font.SIZE_MEDIUM);
    protected static final Font largeFont      = Font.getFont(0, 0, Font.SIZE_LARGE);
    /**
     * Both metrics come from smallFont. charWidth is the width of one CJK character and serves as
     * a fixed per-character advance wherever a line is measured by character count, as in
     * drawScrollText, drawMessageLines, drawChoiceList and drawTaskList.
     */
    public static int fontHeight = smallFont.getHeight();
    public static int charWidth = smallFont.stringWidth("\u5b57");
    /**
     * These are raw key codes as delivered to keyPressed and keyReleased. The handlers compare
     * them directly instead of going through getGameAction, so the negative arrow, fire and
     * soft-key values must match what the handset reports.
     */
    public static final int keyUp           = -1;
    public static final int keyDown     = -2;
    public static final int keyLeft             = -3;
    public static final int keyRight       = -4;
    public static final int keyLeftSoft        = -6;
    public static final int keyRightSoft     =-7;
    public static final int keyFire     = -5;
    public static final int keyClear      = -11;

    /**
     * The digit, star and pound codes equal the characters' codes ('0' is 48), the same values as
     * Canvas.KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND. Although stored as bytes, they widen to
     * int for the switch cases.
     */
    public static final byte key0    = 48;
    public static final byte key1           = 49;
    public static final byte key2        = 50;
    public static final byte key3    = 51;
    public static final byte key4     = 52;
    public static final byte key5                = 53;
    public static final byte key6             = 54;
    public static final byte key7              = 55;
    public static final byte key8             = 56;
    public static final byte key9               = 57;
    public static final byte KEY_STAR           = 42;
    public static final byte keyPound     = 35;


    /**
     * Each state value is a case label in both paint and keyPressed, so all values must stay
     * distinct. hideNotify only pauses states above zero, so hiding the canvas in the negative and
     * zero states here never redirects to the pause screen.
     */
    protected static final byte stateIntro        = -3;
    protected static final byte stateMessage      = -2;
    protected static final byte stateCpLogo       = -1;

    protected static final byte stateTitleAnim    = 0;
    protected static final byte stateLoading      = 1;
    protected static final byte stateTitleMenu    = 2;
    protected static final byte stateGameMenu     = 3;
    protected static final byte stateVolume       = 4;
    protected static final byte stateHelpPage     = 5;
    protected static final byte stateAbout        = 6;
    protected static final byte stateGame         = 7;
    protected static final byte stateGameOver     = 8;
    protected static final byte statePause        = 9;
    protected static final byte stateTextBox      = 10;
    protected static final byte stateSoundPrompt  = 12;
    protected static final byte stateWipeIn       = 14;
    protected static final byte stateWipeOut      = 15;
    protected static final byte stateEnding       = 18;
    protected static final byte stateQuitting     = 19;
    protected static final byte stateBootLoader   = 20;
    protected static final byte stateReturnToTitle= 21;
    protected static final byte stateChoice       = 53;
    protected static final byte stateBattleScreen = 22;
    protected static final byte stateBattleFlash = 23;
    protected static final byte stateHeroSelect   = 25;
    protected static final byte stateWorld        = 26;
    protected static final byte stateBoot         = 27;
    protected static final byte stateEquipPick    = 28;
    protected static final byte stateQuantity     = 29;
    protected static final byte stateItemList     = 31;
    protected static final byte stateSkillTarget  = 32;
    protected static final byte stateItemTarget   = 35;

    protected static final byte stateSkillPage    = 36;
    protected static final byte stateSkillList = 37;
    protected static final byte stateTaskPages = 38;
    protected static final byte stateSystemList = 39;
    protected static final byte stateBuyEquip = 40;
    protected static final byte stateSellEquip = 41;
    protected static final byte stateBuyItem = 42;
    protected static final byte stateSellItem = 43;
    protected static final byte stateBattle = 44;
    protected static final byte stateCgText = 45;
    protected static final byte stateSave = 46;
    protected static final byte stateLoad = 47;
    protected static final byte stateBattleEnd = 48;
    protected static final byte stateBattleShop = 49;

    protected static final byte stateMeteor = 50;
    protected static final byte stateExtra = 51;

    protected static final byte stateRecruit      = 52;
    /**
     * This state is negative like the boot states, so hiding the canvas while this confirmation is
     * up does not redirect to the pause screen.
     */
    protected static final byte stateExitConfirm  = -51;

    /**
     * All three state fields start at stateIntro (-3), so the first paint draws the Intro sequence.
     */
    static byte currentState            = stateIntro;
    /**
     * switchState copies currentState into this field. That lets screens such as volume, help and
     * load return to whichever screen opened them with switchState(returnState). Because it copies
     * currentState rather than pendingState, two switches in the same frame both record the state
     * the frame began in.
     */
    static byte returnState = stateIntro;
    /**
     * Holds the requested state. paint copies it into currentState only at the start of the next
     * frame, so code running later in the same frame still sees the old state.
     */
    static byte pendingState            = stateIntro;
    /**
     * A shared cursor that switchState resets to 0. It is a menu row on the title, shop and save
     * screens and a page number on the help and about pages. It is also a frame counter for timed
     * screens such as the wipes, battle flash, battle end, boot loader, return-to-title and quit
     * screens.
     */
    static int cursorIndex          = 0;
    static int introTick                             = 0;

    /**
     * Incremented once per paint. Blinking text tests frameTick % 3, so its colour changes on
     * every third frame.
     */
    public static int frameTick                  = 0;

    /**
     * Created at step 0 of runInit during stateBootLoader, so every state that reaches into data
     * must come after the boot loader has run.
     */
    GameWorld data;
    /**
     * Created at step 5 of runInit; stateBattleScreen depends on it.
     */
    BattleScreen stage;
    static GameCanvas instance;
    /**
     * Created at step 0 of runInit together with the world; stateDialog and the shop rows depend
     * on it.
     */
    static Dialog dialog;
    BgmPlayer music = new BgmPlayer();
    /**
     * drawRevealImage adds one to this on every call. For each unit, the source rectangle moves up
     * one row until it reaches the top of the image.
     */
    static int scrollOffset;
    static final int FIRST_FRAME = 1;
    /**
     * Holds the lines of the CG text roll. When null, drawCgText shows only the icon and never
     * counts frames, so the roll does not end the screen by itself; the left soft key does.
     */
    public static String[] cgLines;
    /**
     * Image id for the CG screen. A value of -1 draws no icon, so the text band starts at the top.
     */
    public static short iconId;

    /**
     * These are the icon's top offset and visible height on the CG screen. Their sum is where the
     * icon ends, and the masking band over the text roll extends 20 px below that point.
     */
    public static int iconOffset = 30;
    public static int iconSize = 80;
    int selectionIndex;
    /**
     * A marquee step shared by every drawScrollText call. Key handlers set it back to 0 whenever
     * the selected entry changes, so the new description starts from its first character.
     */
    static int textScroll;
    /**
     * Title animation positions and phase. introBarY slides up toward introY, introDropY drops and
     * settles at 270, and introPhase moves through 0, 2, 3 and 4 as drawIntroArt advances.
     */
    int introY = 205;
    int introBarY = 388;
    int introDropY = -60;
    int introSlide = -67;
    int introPhase = 0;
    protected static final byte stateExitPrompt = 70;
    protected static final byte stateChannelPrompt = 71;
    protected static final byte stateMorePrompt = 72;

    byte scrollPhase = 0;


    /**
     * Chosen by switchState each time stateLoading is entered, and read by drawLoading.
     */
    static int tipIndex;

    /**
     * Loading-screen hints, drawn by drawWrapped in 12-character chunks.
     */
    static String[] tips = {
        "及时在系统菜单中保存游戏，可以使你免受损失" ,
        "适时前往武器店更换装备，可以使游戏更为轻松" ,
        "记得在道具店购买药品，以备不时之需" ,
        "金色宝箱中有着更好的装备" ,
        "在酒店中休息可以使你完全回复" ,
        "战斗中可以购买药品，且不占回合" ,
        "在你忘记冒险任务时记得查看任务"
    };

    /**
     * The selected row of the choice list. The handlers clamp it rather than wrap it, and set it
     * to -1 when a cancelable list is dismissed with the right soft key.
     */
    static int listIndex;

    /**
     * The literal text "null" means no footer. The check uses equals, so the field itself must not
     * be a null reference while the choice list is drawn.
     */
    static String footerText;
    static String[] optionTexts;
    /**
     * When false, the right soft key does nothing on the choice list, so the player must make a
     * choice.
     */
    static boolean listCancelable;

    public static final int SLOT_COUNT = 7;

    /**
     * Portrait image ids indexed by portraitId - 1, so valid portrait ids run from 1 to 10. Any
     * other value draws only the speaker window.
     */
    static short[] portraitImages = {
        207,
        208,
        209,
        210,
        211,
        212,
        213,
        214,
        215,
        216
    };

    /**
     * Diameter of the shape the circle wipe grows. At 600 px it is wider than the 400 px diagonal
     * of the 240 by 320 screen, so the shape covers every corner.
     */
    int fadeSize = 600;

    /**
     * Width of each strip in the strip wipe. With 240 px this gives 240 / 15 + 1 = 17 strips.
     */
    static byte stripWidth = 15;

    /**
     * Frame counter of the strip wipe. updateTransition resets it to 0 when the wipe finishes, so
     * the next wipe starts fresh.
     */
    static byte stripIndex;

    static int fadeState;

    private static final String[] infoLines = {
        "示例无线代理发行",
        "客服电话及邮箱：",
        "4000000000",
        "service@mail.",
        "example"
    };


    /**
     * The help text is pre-split into short lines because drawHelpPage draws each entry as one
     * line without wrapping. With 50 entries and six lines per page, the help has (50 - 1) / 6 + 1
     * = 9 pages.
     */
    private static final String[] helpLines = {
        "故事背景:",
        "我们的故事发生在",
        "清末民初的广州",
        "。主人公苏灿为了",
        "追求美人从一个纨",
        "绔子弟沦为街边的",
        "乞丐。然而，塞翁",
        "失马焉知非福。虽",
        "然失去了金钱名利，",
        "但苏灿最终却得到",
        "了诸位红颜的倾心。",
        "本故事诙谐幽默，",
        "情节精彩，角色",
        "众多，画面华丽，",
        "技能丰富，装备多",
        "样。是茶余饭后，",
        "居家旅行的必备",
        "上品。",
        "",
        "--操作说明--",
        "方向键:角色移动/选择",
        "左软键|5键:菜单/确定",
        "右软键:取消",
        "确定键:确定/对话",
        "快捷操作键：",
        "*键，快速打开任务提示。",
        "#键，快速打开队伍菜单。",
        "--游戏菜单--",
        "游戏中按左软键可以",
        "打开菜单，左右选择",
        "项目，点击确定进入",
        "点击返回离开。",
        "菜单下方显示游戏金钱",
        "菜单选项：",
        "队伍：调整出战的人物顺序",
        "人物：查看人物状态，",
        "左右选择人物，上下查看",
        "人物武艺",
        "装备：更改人物的装备",
        "左右选择人物，上下选",
        "择装备位置。",
        "道具：携带的物品。分",
        "为道具，装备，宝物3类。",
        "上下选择类型，左右进",
        "入列表。提示：查看当",
        "前的任务提示，确认下",
        "一步的行动。",
        "系统：可以存储和读取",
        "游戏进度，设置音乐",
        "及查看游戏说明。",
    };

    /**
     * The page-drawing methods compute this each frame and the paging keys read it, so the keys
     * always clamp against the page list that was last drawn.
     */
    private int pageCount;
    final int visibleRows = 6;

    /**
     * keyActive is raised on every key press. keyReleased clears it together with the two flags
     * below and keyHeld.
     */
    static boolean keyActive;
    boolean pressedFlag = false;
    boolean heldFlag = false;
    /**
     * Raised only by the fire key and key 5. It is cleared on release and by every switchState, so
     * a held confirm key never carries into a new screen.
     */
    public static boolean keyHeld = false;
    /**
     * The game menu tab, 0 to 5, following the cases in drawMenuScreen: line-up, status,
     * equipment, items, tasks and system. Left and right wrap using tabSlots.length.
     */
    public int tabIndex;
    /**
     * The item category in the items tab: 0 for items, 1 for equipment and 2 for task items,
     * matching setListSource.
     */
    public int subIndex;
    /**
     * The slot index chosen on the load screen; it stays -1 until a load is requested.
     */
    int pendingSlot = -1;
    /**
     * Raised when starting a new game or loading a slot.
     */
    static boolean resetHeroes;
    /**
     * The last key code seen by keyPressed; it holds 999 until the first press.
     */
    static int lastKey = 999;
    boolean sceneFlag = false;
    byte menuMode = 0;
    /**
     * While true, paint draws the message box on top of the screen and the next key press only
     * dismisses it.
     */
    static boolean messagePending;
    public static byte messageKind;

    public static final int maxHeroes = 8;
    /**
     * The field state checks this after drawing each frame.
     */
    boolean pausedFlag = false;
    /**
     * The state to restore when the player leaves the pause screen; hideNotify sets it.
     */
    byte savedState;
    /**
     * Opened and closed around each save or load call rather than held open.
     */
    static RecordStore recordStore;
    /**
     * For each slot, the month, day, hour and minute of the last save. A day byte of 0 marks an
     * empty slot, which is what loadSlot and the load key handler test.
     */
    static byte[][] saveDates = new byte[3][4];
    /**
     * For each slot, up to three line-up hero ids padded with -1. drawSaveSlots stops at the first
     * negative id.
     */
    static byte[][] saveIcons = new byte[3][3];
    /**
     * For each slot, the level of each line-up hero, in the same order as saveIcons.
     */
    static byte[][] saveLevels = new byte[3][3];
    Calendar calendar;
    /**
     * A reused list for the buy screens. It is cleared and refilled on each shop entry, and
     * itemList points at it while buying.
     */
    Vector dataList = new Vector();
    /**
     * Cursor of the shop lists; scrollTop keeps five rows visible around it.
     */
    int listCursor;

    /**
     * Holds one single-character string per visible character, produced by parseText. The text box
     * and the message box both read it, so showing a message replaces the text of an open text
     * box.
     */
    static String[] textLines;
    /**
     * The colour code for each entry of textLines; colorFor turns it into an RGB value.
     */
    static char[] textColors;
    static final byte maxMenu = 10;
    static final byte menuSlots = 2;

    /**
     * The speaker name with a full-width colon appended by showSceneText. The literal text "null"
     * means no speaker.
     */
    static String headerText;
    /**
     * textStart and textEnd bound the characters drawn in the text box. textStart is the first
     * character of the current page, and textEnd grows by one per frame up to the page end.
     */
    static int textStart;
    static int textEnd;
    static int textMark;
    /**
     * A 1-based index into portraitImages; values outside 1 to 10 draw no portrait.
     */
    static int portraitId;
    /**
     * A value of 0 places the portrait at the left of the window with transform 1. Any other value
     * places it at the right with transform 0.
     */
    static int portraitSide;
    /**
     * Set by the fire key in the text box and consumed by drawTextBox on the next paint.
     */
    static boolean textAdvance;

    /**
     * drawNumber resets and sets this for each number it draws, so it describes only the last
     * number drawn.
     */
    public static boolean numberOverflow = false;

    private static final String[] recruitLines = {
        "思思女王不但年",
        "轻貌美，而且实力",
        "超群。如果想让她",
        "加入就去南京吧！"
    };

    /**
     * Frame of the status-tab arrow animation; drawTabBar cycles it through 2 and 3.
     */
    byte tabAnim = 2;
    /**
     * Frame of the gold icon animation; drawTabBar cycles it through 0 to 3.
     */
    byte tabIconFrame = 0;
    /**
     * drawMenuScreen rebuilds this every frame. currentState only becomes stateGameMenu inside
     * paint, which then draws the menu, so the tab handlers that read tabSlots.length never see it
     * null.
     */
    byte[] tabSlots;
    /**
     * False while the tab bar has focus and true once the player has entered a tab's content. It
     * decides whether the arrow keys move between tabs or inside one.
     */
    boolean selectingFlag = false;
    /**
     * The highlighted party row on the line-up tab; it wraps over partyIds.
     */
    int rowIndex = 0;
    /**
     * The row on the system tab, 0 to 4: save, load, help, volume and the return-to-title
     * confirmation.
     */
    public int optionIndex = 0;
    String[] slotNames = new String[9];
    /**
     * The party position shown on the status tab. Opening the skill list copies it into heroIndex.
     */
    public int rowOffset = 0;
    byte speedLevel = 0;
    byte toggleFrame = 0;

    /**
     * The party position whose equipment or skills are being shown or changed.
     */
    int heroIndex;
    int unusedCount;
    /**
     * The equipment slot row, from 0 to 3.
     */
    int slotCursor;
    /**
     * Rows of {id, count} for the equipment picker. Row 0 is always the unequip entry.
     */
    short[][] equipChoices;

    /**
     * The first visible row of whichever list is open. Each handler moves it when the cursor
     * passes the edge of the visible window.
     */
    static int scrollTop;
    public static final int ITEM_ROWS = 4;
    public static final int maxParty = 4;
    /**
     * Cursor in the items tab list, which shows four rows at a time.
     */
    public static int itemIndex;
    /**
     * 0 while the cursor is on the category column of the items tab, and 1 while it is in the item
     * list.
     */
    int listMode = 0;
    /**
     * The item or skill id waiting for its target; actionTargetType holds the matching target
     * mode.
     */
    static int actionIndex;
    static int actionTargetType;
    public static final int TAB_SKILLS = 3;
    /**
     * Cursor in the skill list, which shows three rows at a time.
     */
    public static int skillCursor;
    /**
     * Lines and colours built by buildTaskLines; drawTaskList pages them five rows at a time.
     */
    private static String[] taskLines;
    private static Character[] taskColors;
    static final int MODE_COUNT = 7;
    private int taskPages;
    final int listRows = 5;
	public static final int TAB_MENU_COUNT = 5;
	/**
	 * The definition table indexed by the id in element 0 of each itemList row. setListSource and
	 * the shop entry methods always set it together with itemList.
	 */
	BaseRecord[] itemSource;
    /**
     * A Vector of short[] rows {id, count}. Element 1 is the owned count for bags and 1 for buy
     * lists.
     */
    Vector itemList;
    /**
     * The quantity chosen on the quantity panel, kept between 0 and maxAmount; quantityItem holds
     * the item id.
     */
    int buyAmount;
    int quantityItem;
    int maxAmount;

    protected static final byte stateMoreGames = 115;
    String[] gameNames = {"蜀山剑侠录", "剑侣情缘", "篮球高手", "拳王2009"};

    /**
     * Image ids parallel to gameNames. The more-games handlers unload them when the page changes
     * or closes.
     */
    short[] gameIcons = {321, 322, 323, 324};

    /**
     * The script label to jump to once the current message is dismissed. setCallback sets it and
     * flushPendingCallback runs it.
     */
    static ScriptRunner pendingCallback;
    static String pendingText;
	public static final byte stateDialog = 100;
	public static final byte stateShop = 101;
    public static final byte stateSpare = 102;
    /**
     * The number of rows on the shop menu. heroRanksBytes needs at least this many entries because
     * both are indexed by cursorIndex.
     */
    static byte shopCount = 7;
    static byte savedFlag;
    /**
     * Maps each shop row to the purchase index passed to Dialog.canBuy and dialog.purchase.
     */
    byte[] heroRanksBytes = {0,1,2,3,4,5,6};
    byte[] storeOrder = {0,1,2,3,4,5,6,11};


    /**
     * Loads the intro images before the first paint, because the first state is stateIntro and
     * paint sends it to Intro.renderLogo.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        Intro.loadImages();
    }

    /**
     * Only pendingState is set here; paint adopts it at the start of the next frame, so a screen
     * that calls this mid-draw still finishes drawing the old state. cursorIndex is reset because
     * every screen starts counting from 0, and returnState remembers the screen being left.
     * Entering stateLoading also picks the hint to show.
     */
    public static void switchState(byte state) {
        cursorIndex = 0;
        returnState = currentState;
        pendingState = state;
        GameCanvas.keyHeld = false;

        if (state == stateLoading) {
            GameCanvas.tipIndex = GameWorld.randomInt(GameCanvas.tips.length - 1);
        }
    }

    /**
     * Fills the screen at the camera position with black on layer 0, beneath items queued on
     * higher layers.
     */
    public void fillBackground() {
        SpriteResources.drawShape((byte) 1, Camera.cameraX, Camera.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
    }

    // Draws the lower part of an image, revealing one more row on every call.
    public static void drawRevealImage(short imageId, int x, int y, int revealHeight, int layer) {
        // The visible height is capped at the image height. The source top is height -
        // revealHeight - scrollOffset, never below 0. For an image 100 px high shown 80 px tall
        // with scrollOffset at 0, the first call takes rows 20 to 99 and each later call starts
        // one row higher. After 20 calls the top 80 rows stay in view.
        int width = SpriteResources.getImage(imageId).getWidth();
        int height = SpriteResources.getImage(imageId).getHeight();
        if (height <= revealHeight) {
            revealHeight = height;
        }
        SpriteResources.drawImageRegion(imageId, x, y, 0, Math.max(0, height - revealHeight - GameCanvas.scrollOffset * 1), width, revealHeight, 20, (byte) 0, layer);
        ++GameCanvas.scrollOffset;
    }

    /**
     * Draws the CG screen: a black backdrop, the sliding icon, and credits that rise from below
     * the screen. cursorIndex counts frames here, and the up and down keys change it directly, so
     * the player can speed up or rewind the roll.
     */
    private void drawCgText(final int x, final int y) {
        SpriteResources.drawShape((byte) 1, x, y, 240, 320, true, 20, 0, 0);
        int iconBottom = 0;
        if (GameCanvas.iconId != -1) {
            int width = SpriteResources.getImage(GameCanvas.iconId).getWidth();
            drawRevealImage(GameCanvas.iconId, x + 120 - width / 2, y + GameCanvas.iconOffset, GameCanvas.iconSize, 20);
            iconBottom = GameCanvas.iconOffset + GameCanvas.iconSize;
        }
        if (GameCanvas.cgLines != null) {
            // The top and bottom bands are drawn at layer 10, over text at layer 2. Lines are
            // therefore hidden under the bottom band as they enter and under the top band as they
            // reach the icon area.
            SpriteResources.drawShape((byte) 1, x, y, 240, iconBottom + 20, true, 20, 0, 10);
            SpriteResources.drawShape((byte) 1, x, y + 320 - 10, 240, 30, true, 20, 0, 10);
            // This is the number of frames until the credits roll ends. The lines move up 2 px per
            // frame. Example: 3 lines with iconBottom = 110 gives (75+320-110+20)/2 = 152 frames.
            final int rollFrames = (GameCanvas.cgLines.length * 25 + 320 - iconBottom + 20) / 2;
            for (int i = 0; i < GameCanvas.cgLines.length; ++i) {
                // Line i starts 20 px below the bottom edge, plus 25 px per line, and rises 2 px
                // per frame. At cursorIndex 100 the first line sits at y + 140.
                SpriteResources.enqueueLabel((byte) 4, GameCanvas.cgLines[i], x + 120, y + 320 + 20 + i * 25 - cursorIndex * 2, 33, 0, 16775337, 2);
            }
            // Once the last line has passed the top band, the roll returns to the field.
            if (++cursorIndex >= rollFrames) {
                switchState(stateGame);
            }
        }
        // The skip label sits at the bottom left, matching the left soft key that ends the screen.
        SpriteResources.drawString((byte) 4, "跳过", x + 12, y + 320 - 10 + fontHeight / 2, 36, 16777215, 20);
    }

    /**
     * The single question is drawn with both soft-key frames of drawPageDots. The right soft key
     * mutes and the left one keeps sound; both then go to the boot loader.
     */
    private void drawSoundPrompt(final Graphics graphics) {
        clearScreen(graphics, 0);
        final String[] array = { "是否打开声音？" };
        SpriteResources.drawString((byte) 4, array[0], Camera.cameraX + 120, Camera.cameraY + 160, 0x20 | 1, 16777215, 50);
        this.drawPageDots(0, 1);
    }

    /**
     * Yes and no sit in the bottom corners to match the soft keys. The left key returns to the
     * title and the right key goes back to returnState.
     */
    private void drawExitConfirm(final int x, final int y) {
        SpriteResources.drawShape((byte) 1, 0, 0, x + 240, y + 320, true, 20, 0, 40);
        SpriteResources.drawString((byte) 4, "是否返回主菜单", x + 120, y + 160, 33, 16777215, 41);
        SpriteResources.drawString((byte) 4, "是", x + 5 + 0, y + 320 - 5 + 0, 36, 16777215, 50);
        SpriteResources.drawString((byte) 4, "否", x + 240 - 5 + 0, y + 320 - 5 + 0, 40, 16777215, 50);
    }

    /**
     * Redraws the finished intro art, then the highlighted entry. The table maps cursorIndex 0 to
     * 6 to a 20 px row of image 231, so cursor 2 draws row 6 from source y 120.
     */
    private void drawTitleMenu() {
        Camera.setCameraPosition(0, 0);
        this.drawIntroArt();
        SpriteResources.drawImageRegion(231, 71, 278, 0, (new byte[]{1, 0, 6, 2, 3, 4, 5, 6, 7})[cursorIndex] * 20, 98, 20, 20, (byte) 0, 10);
    }

    /**
     * Shows the quitting text for ten frames. The exit happens on the eleventh call, when
     * cursorIndex reaches 11.
     */
    private void drawQuitting(final Graphics graphics) {
        final String[] array = { "正在退出..." };
        for (int i = 0; i < array.length; ++i) {
            SpriteResources.drawString((byte) 4, array[i], 120, 60 + i * 20, 0x10 | 1, 16777215, 1);
        }
        if (++cursorIndex > 10) {
            GameMIDlet.exitApp();
        }
    }

    private void placeholder() {
    }


    /**
     * Draws an optional filled body, then a light outer border and a black border one pixel inside
     * it, all on the same layer.
     */
    void drawPanel(final int x, final int y, final int width, final int height, final boolean filled, final int fillColor, final int layer) {
        if (filled) {
            SpriteResources.drawShape((byte) 1, x, y, width, height, true, 20, fillColor, layer);
        }
        SpriteResources.drawShape((byte) 1, x, y, width, height, false, 20, 14736056, layer);
        SpriteResources.drawShape((byte) 1, x + 1, y + 1, width - 2, height - 2, false, 20, 0, layer);
    }

    /**
     * Cuts text into pieces of size characters, with the last piece possibly shorter; seven
     * characters with size 3 give "abc", "def" and "g". Empty text gives an empty array. size must
     * be positive, and the count is held in a byte, so the text may split into at most 127 pieces.
     */
    public static String[] splitText(final String text, final int size) {
        final byte count = (byte)(text.length() / size + ((text.length() % size == 0) ? 0 : 1));
        final String[] pieces = new String[count];
        for (int i = 0; i < count; ++i) {
            pieces[i] = text.substring(i * size, Math.min(i * size + size, text.length()));
        }
        return pieces;
    }

    /**
     * Restores every party member to full hp and mp, using their current maximums.
     */
    void syncHeroes() {
        for (int i = 0; i < GameWorld.partyIds.length; ++i) {
            GameWorld.heroes[GameWorld.partyIds[i]].hp = GameWorld.heroes[GameWorld.partyIds[i]].getMaxHp();
            GameWorld.heroes[GameWorld.partyIds[i]].mp = GameWorld.heroes[GameWorld.partyIds[i]].getMaxMp();
        }
    }

    // Draws a single line; text wider than the box scrolls horizontally.
    public static void drawScrollText(final String text, final int speed, final int x, final int y, final int width, final int height, final int color, final int layer) {
        // Text that fits the box is drawn vertically centred. Otherwise the text starts at the box
        // centre and moves left speed px per frame for (text width + box width) / speed frames
        // before restarting. For example, 20 characters 12 px wide in a 156 px box at speed 2 give
        // (240 + 156) / 2 = 198 frames.
        if (text.length() * charWidth <= width) {
            SpriteResources.drawString((byte) 4, text, x, y + height / 2 - fontHeight / 2, 20, color, layer);
        }
        else {
            final short cycle = (short)((text.length() * charWidth + width) / speed);
            SpriteResources.enqueueTextBox((byte) 6, text, x + width / 2 - textScroll * speed, y + height / 2 - fontHeight / 2, x, y, width, height, 20, color, layer);
            if (++GameCanvas.textScroll >= cycle) {
                GameCanvas.textScroll = 0;
            }
            GameCanvas.textScroll = (short) Math.min(GameCanvas.textScroll, cycle);
            GameCanvas.textScroll = (short) Math.max(GameCanvas.textScroll, 0);
        }
    }

    /**
     * Draws straight on the Graphics rather than through the queue, so it lands before every
     * queued item that flushSprites draws at the end of paint.
     */
    public static void clearScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
    }

    /**
     * Completion is taskProgress * 100 / taskTable.length in integer arithmetic, so 45 of 60 tasks
     * shows 75%. The closing line changes only when every task is done.
     */
    private void drawEnding() {
        Camera.setCameraPosition(0, 0);
        this.fillBackground();
        final String[] array = { "全剧终", "", "游戏完成度", GameWorld.taskProgress * 100 / GameWorld.taskTable.length + "%", "", GameWorld.taskProgress != GameWorld.taskTable.length ? "更多精彩等您发掘!" : "恭喜完美通关!" };
        for (int i = 0; i < array.length; ++i) {
            SpriteResources.enqueueLabel((byte) 4, array[i], 120, 130 + i * 20, 33, 0, 16777215, 20);
        }
    }

    /**
     * Advances one frame of the title animation and draws it. The bar rises 6 px per frame from
     * 388 and reaches 202 after 31 frames. The drop image then falls 18 px per frame from -60
     * until it passes 285, reaching 300 after 20 frames. It then backs up 6 px per frame to 264
     * and is set to 270 with phase 4. Phase 4 skips all motion, which is why drawTitleMenu can
     * call this every frame.
     */
    public void drawIntroArt() {
        if (introBarY > introY) {
            introBarY -= 6;
        }
        else if (introPhase < 2) {
            introPhase = 2;
        }
        if (introPhase == 2) {
            if (introDropY < 285) {
                introDropY += 18;
            }
            else {
                introPhase = 3;
            }
        }
        if (introPhase == 3) {
            if (introDropY > 269) {
                introDropY -= 6;
            } else {
                introDropY = 270;
                introPhase = 4;
                // Requests the title menu. The art keeps being drawn there because drawTitleMenu
                // calls this method again.
                switchState(stateTitleMenu);
            }
        }

        SpriteResources.drawImage(290, Camera.cameraX, Camera.cameraY, 20, (byte) 0, 1);
        SpriteResources.drawImage(317, Camera.cameraX, Camera.cameraY + introBarY, 20, (byte) 0, 1);
        SpriteResources.drawImage(227, Camera.cameraX + 40, Camera.cameraY + introDropY, 20, (byte) 0, 1);

        // Only the settled art gets the two 7 by 11 cut-outs of image 319 near the bottom of the
        // screen.
        if (introPhase == 4) {
            SpriteResources.drawImageRegion(319, Camera.cameraX + 28, Camera.cameraY + 283, 0, 0, 7, 11, 20, (byte) 0, 1);
            SpriteResources.drawImageRegion(319, Camera.cameraX + 205, Camera.cameraY + 282, 8, 0, 7, 11, 20, (byte) 0, 1);
        }
    }

    /**
     * Shows image 71 on white for 19 frames, then calls keyPressed(key0). The stateCpLogo branch
     * of keyPressed unloads the image and moves to the sound prompt. That branch ignores which key
     * it receives, so any real key press skips the image early too.
     */
    private void drawFlashScreen(final Graphics graphics, final int state) {
        switch (state) {
            case stateIntro: {
                clearScreen(graphics, 16777215);
                if (++cursorIndex < 20) {
                    graphics.drawImage(SpriteResources.getImage(233), 120, 160, 1 | 2);
                    break;
                }
                this.keyPressed(key0);
                break;
            }
            case stateCpLogo: {
                if (++cursorIndex < 20) {
                    clearScreen(graphics, 16777215);
                    graphics.drawImage(SpriteResources.getImage(71), 120, 160, 1 | 2);
                    break;
                }
                this.keyPressed(key0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each frame adopts the requested state, draws it, overlays a pending message, and then draws
     * the queued items in layer order. Because the state switch happens first, a switchState made
     * during the frame only shows on the next paint. The white colour and full clip are restored
     * at the end, so direct drawing in the next frame starts from known settings.
     */
    protected void paint(final Graphics graphics) {
        if (pendingState != currentState) {
            currentState = pendingState;
        }
        graphics.setFont(smallFont);

        ++GameCanvas.frameTick;
        switch (GameCanvas.currentState) {
            case stateExitConfirm:
                this.drawExitConfirm(Camera.cameraX, Camera.cameraY);
                break;
            case stateIntro:
                Intro.renderLogo(graphics);
                break;
            case stateMessage:
                this.drawFlashScreen(graphics, stateMessage);
                break;
            case stateCpLogo:
                this.drawFlashScreen(graphics, stateCpLogo);
                break;
            case stateTitleAnim:
                this.drawIntroArt();
                break;
            case stateLoading:
                clearScreen(graphics, 0);
                this.drawLoading();
                break;
            case stateTitleMenu:
                this.drawTitleMenu();
                break;
            case stateGameMenu:
                this.drawMenuScreen(tabIndex);
                break;
            case stateVolume:
                this.drawVolume();
                break;
            case stateHelpPage:
                this.drawHelpPage(graphics);
                break;
            case stateAbout:
                clearScreen(graphics, 0);
                this.drawAboutPage(graphics);
                break;
            case stateGame:
                // Game logic advances inside paint, one step per frame before the scene is drawn,
                // so the field runs at the repaint rate.
                this.data.updateField();
                this.data.renderScene(graphics);
                if (this.pausedFlag) {
                    GameCanvas.currentState = statePause;
                }
                break;
            case stateGameOver:
                clearScreen(graphics, 0);
                this.drawGameOver(Camera.cameraX, Camera.cameraY);
                break;
            // The pause text blinks red on every third frame. The right soft key handler restores
            // savedState.
            case statePause:
                clearScreen(graphics, 0);
                graphics.setColor((GameCanvas.frameTick % 3 == 0) ? 16711680 : 16777215);
                graphics.drawString("暂 停", 120, 160, 0x10 | 1);
                graphics.setColor(16777215);
                graphics.drawString("继续", 240, 319, 8 | 0x20);
                this.pausedFlag = false;
                break;
            // The text box is queued at layer 5000, over the scene.
            case stateTextBox:
                this.data.renderScene(graphics);
                drawTextBox(Camera.cameraX, Camera.cameraY, 5000);
                break;
            case stateSoundPrompt:
                this.drawSoundPrompt(graphics);
                break;
            // While the strips open, only the NPCs are updated, not the whole field.
            case stateWipeIn:
                this.data.updateNpcs();
                this.data.renderScene(graphics);
                this.drawStripWipe(graphics);
                break;
            case stateWipeOut:
                this.drawCircleWipe(graphics);
                break;
            case stateEnding:
                clearScreen(graphics, 0);
                this.drawEnding();
                break;
            case stateQuitting:
                clearScreen(graphics, 0);
                this.drawQuitting(graphics);
                break;
            case stateBootLoader:
                this.runInit(graphics);
                break;
            case stateReturnToTitle:
                clearScreen(graphics, 0);
                this.drawReturnToMain(Camera.cameraX, Camera.cameraY);
                break;
            case stateBattleScreen:
                this.stage.updateBattle();
                this.stage.draw();
                break;
            case stateBattleFlash:
                this.drawBattleFlash(graphics);
                break;
            case stateEquipPick:
                this.drawEquipPicker();
                break;
            // Draws the shop list that opened the quantity panel underneath it, chosen from
            // returnState with the same price factor, then the panel on top. In this class
            // openQuantity is called only from the shop handlers through switchState, so
            // returnState is one of these shops here.
            case stateQuantity:
                switch (returnState) {
                    case stateBuyEquip:
                    case stateBuyItem:
                        // Price factors are percentages. Buying uses 100, selling uses 25 to match
                        // the price / 4 credit, and the battle shop uses 200 to match its doubled
                        // charge.
                        this.drawShopList(100);
                        break;
                    case stateSellEquip:
                    case stateSellItem:
                        this.drawShopList(25);
                        break;
                    case stateBattleShop:
                        this.drawShopList(200);
                        break;
                    default:
                        break;
                }
                this.drawQuantityPanel();
                break;
            case stateSkillTarget:
                this.drawSkillTargets();
                break;
            case stateItemTarget:
                this.drawItemTargets();
                break;
            case stateSkillPage:
                this.drawSkillPage(-1);
                break;
            case stateSkillList:
                this.drawSkillList();
                break;
            case stateBuyEquip:
            case stateBuyItem:
                this.drawShopList(100);
                break;
            case stateSellEquip:
            case stateSellItem:
                this.drawShopList(25);
                break;
            case stateCgText:
                this.drawCgText(Camera.cameraX, Camera.cameraY);
                break;
            case stateSave:
            case stateLoad:
                this.drawSaveSlots();
                break;
            case stateBattleEnd:
                this.drawBattleEnd();
                break;
            case stateBattleShop:
                this.drawShopList(200);
                break;
            case stateMeteor:
                this.data.drawMeteor(graphics);
                break;
            case stateRecruit:
                this.drawRecruitPage();
                break;
            case stateChoice:
                this.drawChoiceList(Camera.cameraX, Camera.cameraY);
                break;
            case stateExitPrompt:
                Intro.drawExitPrompt(graphics);
                break;
            case stateChannelPrompt:
                Intro.drawChannelPrompt(graphics);
                break;
            case stateMorePrompt:
                Intro.drawMorePrompt(graphics);
                break;
            case stateDialog:
                dialog.drawDialog(graphics, Camera.cameraX, Camera.cameraY);
                break;
            case stateShop:
                this.drawShopMenu(Camera.cameraX, Camera.cameraY);
                break;
            case stateMoreGames:
                this.drawMoreGames(Camera.cameraX, Camera.cameraY);
                break;
            default:
                break;
        }
        // Drawn after the state, so the message box, queued at layer 15000, sits above it.
        if (GameCanvas.messagePending) {
            this.drawMessageLines(graphics);
        }

        // Queued items are drawn only here, sorted by layer.
        this.flushSprites(graphics);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Returns to the field and restarts the map-name display from its first step.
     */
    private void returnToWorld(final Graphics graphics) {
        switchState(stateGame);
        this.data.mapNameStep = 0;
    }

    /**
     * The panel is 80 px wide at x + 80, so its centre and the label both sit at x + 120. The
     * prompt blinks white on every third frame and is grey otherwise.
     */
    private void drawGameOver(final int x, final int y) {
        this.fillBackground();
        final int panelX = 80;
        final int panelY = 148;
        this.drawPanel(x + panelX, y + panelY, 80, 24, true, 7955016, 1);
        SpriteResources.enqueueLabel((byte) 4, "游戏失败", x + 120, y + panelY + 12, 33, 0, 16777215, 2);
        SpriteResources.enqueueLabel((byte) 4, "按任意键回主菜单", x + 120, y + 320 - 30, 33, 0, frameTick % 3 == 0 ? 16777215 : 12301493, 2);
    }

    /**
     * Steps scene loading once per frame until stepScene reports it ready, then starts the wipe-in
     * with the camera centred on the active NPC and clamped to the map. The bar is phase * 240 /
     * 40 px wide, so it is full at phase 40. The hint's left edge comes from the width of a
     * 12-character line, so the 12-character chunks from drawWrapped sit centred.
     */
    private void drawLoading() {
        if (this.data.stepScene()) {
            switchState(stateWipeIn);
            Camera.cameraX = GameWorld.view.clampX(GameWorld.npcs[GameWorld.activeNpcIndex].x + 8);
            Camera.cameraY = GameWorld.view.clampY(GameWorld.npcs[GameWorld.activeNpcIndex].y - 8);
        }
        else {
            Camera.setCameraPosition(0, 0);
            SpriteResources.drawShape((byte) 1, -20, 300, 280, 4, false, 20, 16777215, 3);
            SpriteResources.drawShape((byte) 1, 0, 302, this.data.phase * 240 / 40, 2, true, 20, 16711680, 3);
            final int width = 120 - smallFont.stringWidth("在你忘记冒险任务时记得查") / 2;
            drawWrapped(tips[tipIndex], width, 220, 16777215, 3, 12, 20);
        }
    }

    /**
     * The window is seven characters plus 10 px wide and 25 px per option plus 10 px tall, centred
     * on the screen. Three options give height 85 and top y + 118. Each option is drawn at the
     * horizontal centre x + 120, in white when selected.
     */
    public void drawChoiceList(int x, int y) {
        int width = 7 * charWidth + 10;
        final int height = optionTexts.length * 25 + 10;
        final int left = x + 120 - width / 2;
        final int top = y + 160 - height / 2;

        drawWindow(left, top, width, height, 5000);
        drawSelectionBar(left + 5, top + 5 + 25 * GameCanvas.listIndex, width - 10, 25, 5000, false);
        for (int i = 0; i < optionTexts.length; ++i) {
            SpriteResources.drawString((byte) 4, optionTexts[i], x + 120, top + i * 25 + 5 + (25 - fontHeight) / 2, 17, (i == GameCanvas.listIndex) ? 16777215 : 7284483, 5000);
        }
        if (!GameCanvas.footerText.equals("null")) {
            drawWindowAlt(x, y + 320 - 57, 240, 57, 5000);
            drawWrapped(GameCanvas.footerText, x + 12, y + 320 - 46 + (25 - fontHeight) / 2 - 3, 7284483, 5000, 10, 20);
        }
    }

    /**
     * y is the bottom edge of the 57 px speaker window. The portrait is drawn at the window's top
     * edge, y - 57, at the left or right depending on portraitSide.
     */
    static void drawPortrait(int x, int y, int layer) {
        drawWindowAlt(x, y - 57, 240, 57, layer);
        if (GameCanvas.portraitId > 0 && GameCanvas.portraitId <= GameCanvas.portraitImages.length) {
            if (GameCanvas.portraitSide == 0) {
                SpriteResources.drawImage(GameCanvas.portraitImages[GameCanvas.portraitId - 1], x, y - 57, 36, (byte) 1, layer);
            } else {
                SpriteResources.drawImage(GameCanvas.portraitImages[GameCanvas.portraitId - 1], x + 240, y - 57, 40, (byte) 0, layer);
            }
        }
    }

    /**
     * For the first ten frames, draws a 600 px shape centred on the screen whose seventh argument
     * grows by 40 per frame. On frame 10 the screen turns white and the next state is the ending
     * or the loading screen. cursorIndex is incremented after switchState, so that next state
     * starts with it at 1.
     */
    private void drawCircleWipe(final Graphics graphics) {
        if (cursorIndex < 10) {
            SpriteResources.drawCurvedShape((byte) 2, Camera.cameraX + 120 - fadeSize / 2, Camera.cameraY + 160 - fadeSize / 2, fadeSize, fadeSize, 0, 40 * cursorIndex, true, 20, 0, 9999);
        }
        else {
            SpriteResources.drawShape((byte) 1, Camera.cameraX, Camera.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 16777215, 9999);
            if (GameWorld.gameEnded) {
                switchState(stateEnding);
            }
            else {
                switchState(stateLoading);
            }
        }
        ++cursorIndex;
    }

    /**
     * Flashes black on even frames and white on odd ones. On frame 5, random enemies are picked
     * only if none were set, then the battle is set up and started. It plays the normal or boss
     * track depending on BattleScreen.canFlee. The return skips the increment, so the battle
     * screen starts with cursorIndex at 0.
     */
    private void drawBattleFlash(final Graphics graphics) {
        final int color = (cursorIndex % 2 == 0) ? 0 : 16777215;
        SpriteResources.drawShape((byte) 1, Camera.cameraX, Camera.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, color, 9999);
        if (cursorIndex == 5) {
            if (GameWorld.battleEnemyIds == null) {
                this.data.pickRandomEnemies();
            }
            this.data.setupBattle();
            switchState(stateBattleScreen);
            BgmPlayer.play(BattleScreen.canFlee ? BgmPlayer.trackBattle : BgmPlayer.trackBoss, -1);
            return;
        }
        ++cursorIndex;
    }

    /**
     * Frame 0 only shows the waiting text; the clean-up runs on frame 1 so that text is visible
     * first. The clean-up clears the enemy list and animation queue, resets the battle's enemy and
     * player units, and signals the active NPC. It then returns to the field, or to game over
     * after a lost battle with no next stage.
     */
    private void drawBattleEnd() {
        SpriteResources.drawShape((byte) 1, Camera.cameraX, Camera.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 9999);
        SpriteResources.enqueueLabel((byte) 4, "请稍候", Camera.cameraX + 120, Camera.cameraY + 320 - 30, 33, 0, 16777215, 9999);

        if (cursorIndex == 1) {
            GameWorld.battleEnemyIds = null;
            GameWorld.animQueue.removeAllElements();
            for (int i = 0; i < BattleScreen.enemyCount; ++i) {
                BattleScreen.enemyUnits[i].reset(true);
            }
            for (int k = 0; k < BattleScreen.playerCount; ++k) {
                BattleScreen.playerUnits[k].reset(true);
            }

            GameWorld.npcs[GameWorld.activeNpcIndex].signaled = true;

            // After a battle that was not lost, or when another stage follows, play returns to the
            // field. Defeated party members are left with 1 hp unless the next stage fully heals
            // them.
            if (BattleScreen.battleResult != -1 || BattleScreen.hasNextStage) {
                // Units are fully healed only when another stage follows. Otherwise fallen members
                // come back with 1 hp and the rest keep their battle values.
                for (int l = 0; l < BattleScreen.playerCount; ++l) {
                    if (BattleScreen.hasNextStage) {
                        BattleScreen.playerUnits[l].hp = BattleScreen.playerUnits[l].getMaxHp();
                        BattleScreen.playerUnits[l].mp = BattleScreen.playerUnits[l].getMaxMp();
                    }
                    else if (BattleScreen.playerUnits[l].hp <= 0) {
                        BattleScreen.playerUnits[l].hp = 1;
                    }
                }
                switchState(stateGame);
                BgmPlayer.play(GameWorld.view.bgm, -1);
                Camera.applyWeather(GameWorld.view.weather);
                return;
            }
            switchState(stateGameOver);
            return;
        }
        ++cursorIndex;
    }

    // Vertical-strip wipe; returns true once the wipe has finished.
    static boolean updateTransition() {
        // Runs while stripIndex is at most 17 + 15 / 3 = 22, so it draws for 23 frames and reports
        // done on the 24th call. Strip i stays full width until its turn. From then on it narrows
        // by 3 px and shifts right by 3 px per frame, starting from 12 px, and vanishes four
        // frames later. The screen therefore opens from left to right in a staggered wave.
        final byte stripCount = (byte)(240 / GameCanvas.stripWidth + 1);
        final int step = 3;

        if (GameCanvas.stripIndex <= stripCount + GameCanvas.stripWidth / step) {
            for (int i = 0; i < stripCount; ++i) {
                if (GameCanvas.stripIndex >= i) {
                    SpriteResources.drawShape((byte) 1, Camera.cameraX + step * (GameCanvas.stripIndex - i) + i * GameCanvas.stripWidth, Camera.cameraY, Math.max(0, 12 - (GameCanvas.stripIndex - i) * step), 320, true, 20, 0, 9999);
                }
                else {
                    SpriteResources.drawShape((byte) 1, Camera.cameraX + i * GameCanvas.stripWidth, Camera.cameraY, GameCanvas.stripWidth, 320, true, 20, 0, 9999);
                }
            }
            ++GameCanvas.stripIndex;
            return false;
        }
        GameCanvas.stripIndex = 0;
        return true;
    }


    /**
     * When the wipe ends, the field resumes and the map name is shown from its first step. The
     * loading phase is reset so the next loading bar starts empty.
     */
    private void drawStripWipe(final Graphics graphics) {
        if (updateTransition()) {
            switchState(stateGame);
            this.data.mapNameVisible = true;
            this.data.mapNameStep = 0;
            this.data.phase = 0;
        }
    }

    private void drawAboutPage(final Graphics graphics) {
        drawBackdrop(Camera.cameraX, Camera.cameraY, 0);
        drawWindow(Camera.cameraX, Camera.cameraY, 240, 320, 0);
        this.pageCount = (GameCanvas.infoLines.length - 1) / 6 + 1;
        if (cursorIndex >= this.pageCount || cursorIndex < 0) {
            cursorIndex = (cursorIndex + this.pageCount) % this.pageCount;
        }
        final int first = cursorIndex * 6;

        SpriteResources.drawString((byte) 4, "关于", Camera.cameraX + 120, Camera.cameraY + 25, 17, 9979666, 50);
        final int textX = Camera.cameraX + 120 - smallFont.stringWidth(GameCanvas.infoLines[1]) / 2;
        for (int i = 0; i < 6 && first + i < GameCanvas.infoLines.length; ++i) {
            SpriteResources.drawString((byte) 4, GameCanvas.infoLines[first + i], textX, Camera.cameraY + 70 + i * 25, 20, 7284483, 10);
        }
        if (cursorIndex != 0) {
            SpriteResources.drawString((byte) 4, "<<", Camera.cameraX + 120 - 1, Camera.cameraY + 238, 40, 9979666, 10);
        }
        if (cursorIndex != this.pageCount - 1) {
            SpriteResources.drawString((byte) 4, ">>", Camera.cameraX + 120 + 1, Camera.cameraY + 238, 36, 9979666, 10);
        }
        drawPageArrows(Camera.cameraX, Camera.cameraY, false, true, 10);
    }

    /**
     * Each frame row is a source rectangle {x, y, width, height} in image 226. left and right pick
     * the rectangle for the bottom-left and bottom-right corners, and -1 omits that side.
     */
    public void drawPageDots(final int left, final int right) {
        final byte[][] frames = {
                {
                        0,
                        0,
                        13,
                        10
                },
                {
                        13,
                        0,
                        10,
                        10
                }
        };
        if (left != -1) {
            SpriteResources.enqueueImageBytes(226, Camera.cameraX + 1, Camera.cameraY + 320 - 1, frames[left], 36, (byte) 0, 9999);
        }
        if (right != -1) {
            SpriteResources.enqueueImageBytes(226, Camera.cameraX + 240 - 11, Camera.cameraY + 320 - 1, frames[right], 36, (byte) 0, 9999);
        }
    }

    /**
     * Six lines per page, 25 px apart. With 50 lines there are 9 pages, and page 8 holds only two
     * lines. The << and >> marks hide at the first and last page, matching the handlers, which
     * clamp instead of wrapping.
     */
    private void drawHelpPage(final Graphics graphics) {
        drawBackdrop(Camera.cameraX, Camera.cameraY, 0);
        drawWindow(Camera.cameraX, Camera.cameraY, 240, 320, 0);
        this.pageCount = (GameCanvas.helpLines.length - 1) / 6 + 1;
        if (cursorIndex >= this.pageCount || cursorIndex < 0) {
            cursorIndex = (cursorIndex + this.pageCount) % this.pageCount;
        }
        final int first = cursorIndex * 6;

        SpriteResources.drawString((byte) 4, "帮助", Camera.cameraX + 120, Camera.cameraY + 25, 17, 9979666, 10);
        int x = Camera.cameraX + (120 - smallFont.stringWidth(GameCanvas.helpLines[1])) / 2;

        for (int i = 0; i < 6 && first + i < GameCanvas.helpLines.length; ++i) {
            SpriteResources.drawString((byte) 4, GameCanvas.helpLines[first + i], x + 30, Camera.cameraY + 70 + i * 25, 20, 7284483, 10);
        }
        if (cursorIndex != 0) {
            SpriteResources.drawString((byte) 4, "<<", Camera.cameraX + 120 - 1, Camera.cameraY + 238, 40, 7284483, 10);
        }
        if (cursorIndex != this.pageCount - 1) {
            SpriteResources.drawString((byte) 4, ">>", Camera.cameraX + 120 + 1, Camera.cameraY + 238, 36, 7284483, 10);
        }
        drawPageArrows(Camera.cameraX, Camera.cameraY, false, true, 10);
    }

    /**
     * The fill width is 140 * volume / 100, so volume 60 fills 84 px. Each left or right press
     * changes the volume by 20.
     */
    private void drawVolume() {
        int tx = Camera.cameraX;
        int ty = Camera.cameraY;
        drawBackdrop(tx, ty, 0);
        drawWindow(Camera.cameraX, Camera.cameraY, 240, 320, 0);
        SpriteResources.drawImageRegion(306, tx + 120, ty + 20, 0, 50, 66, 25, 17, (byte) 0, 10000);
        SpriteResources.drawImageRegion(225, tx + 120, ty + 20 + 7, 0, 77, 47, 11, 17, (byte) 0, 10000);
        final int barX = tx + 120 - 70;
        final int barY = ty + 130 - 5;
        final int barWidth = 140;
        final int barHeight = 10;
        SpriteResources.drawString((byte) 4, "音量", tx + 120, barY - 10, 33, 7284483, 10000);
        SpriteResources.drawCurvedShape((byte) 0, barX, barY, barWidth * BgmPlayer.volume / 100, barHeight, 2, 2, true, 20, 65611, 10000);
        SpriteResources.drawCurvedShape((byte) 0, barX, barY, barWidth - 1, barHeight - 1, 2, 2, false, 20, 143055, 10000);
        SpriteResources.drawString((byte) 4, "小", barX, barY + 10, 17, 7284483, 10000);
        SpriteResources.drawString((byte) 4, "大", barX + barWidth, barY + 10, 17, 7284483, 10000);
        drawPageArrows(tx, ty, false, true, 10000);
    }


    /**
     * A key first dismisses any message and runs its queued script jump, and is then consumed.
     * Otherwise the key is recorded and handled by the branch for currentState. Those branches
     * change screens through switchState, so most effects appear on the next paint.
     */
    public void keyPressed(int key) {
        if (GameCanvas.messagePending) {
            flushPendingCallback();
            GameCanvas.messagePending = false;
            return;
        }
        lastKey = key;
        // The hold flag is raised only by the fire key (-5) and key 5 (53). keyReleased clears it
        // again.
        if (key == keyFire || key == key5) {
            GameCanvas.keyHeld = true;
        }
        keyActive = true;
        switch (GameCanvas.currentState) {
            case stateExitConfirm: {
                switch (key) {
                    case keyRightSoft:
                        // Goes back to the screen that opened the confirmation.
                        switchState(returnState);
                        break;
                    case keyLeftSoft:
                    case keyFire:
                    case key5:
                        switchState(stateReturnToTitle);
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateIntro: {
                Intro.handleKey(key);
                break;
            }
            case stateCpLogo: {
                // The logo is not shown again, so its image is released before moving on.
                SpriteResources.unloadImageResource(71);
                switchState(stateSoundPrompt);
                break;
            }
            case stateTitleAnim: {
                switch (key) {
                    default:
                        break;
                }
                break;
            }
            case stateTitleMenu: {
                switch (key) {
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        // Title entries by cursor: 0 load, 1 new game, 2 website, 3 volume, 4
                        // help, 5 about, 6 exit prompt.
                        switch (cursorIndex) {
                            case 0: {
                                switchState(stateLoad);
                                break;
                            }
                            case 1: {
                                // A new game resets the world state and starts loading a scene
                                // through the loading screen.
                                resetHeroes = true;
                                this.data.resetGameState();
                                switchState(stateLoading);
                                GameWorld.scenePending = true;
                                break;
                            }
                            case 2: {
                                GameMIDlet.instance.openWebsite();
                                break;
                            }
                            case 3: {
                                switchState(stateVolume);
                                break;
                            }
                            case 4: {
                                switchState(stateHelpPage);
                                break;
                            }
                            case 5: {
                                switchState(stateAbout);
                                break;
                            }
                            case 6: {
                                switchState(stateExitPrompt);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case keyRight:
                    case key6: {
                        // The cursor wraps across the seven entries in both directions.
                        cursorIndex = ((cursorIndex == 6) ? 0 : (cursorIndex + 1));
                        break;
                    }
                    case keyLeft:
                    case key4: {
                        cursorIndex = ((cursorIndex == 0) ? 6 : (cursorIndex - 1));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateGameMenu: {
                switch (key) {
                    case keyRightSoft: {
                        // Inside a tab, the right soft key only returns focus to the tab bar and
                        // clears every sub-cursor. On the tab bar it closes the menu.
                        if (selectingFlag) {
                            selectingFlag = false;
                            rowIndex = 0;
                            rowOffset = 0;
                            slotCursor = 0;
                            subIndex = 0;
                            listMode = 0;
                            optionIndex = 0;
                            itemIndex = 0;
                            break;
                        }
                        switchState(stateGame);
                        break;
                    }
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        // The first confirm on a tab only enters it; later confirms act on the
                        // selected row. Line-up toggles the member, equipment opens the picker,
                        // items uses an item from the first category, and system opens the chosen
                        // screen.
                        if (selectingFlag) {
                            switch (tabIndex) {
                                case 0:
                                    toggleLineup(GameWorld.partyIds[rowIndex]);
                                    break;
                                case 2:
                                    // The fourth slot shares its item type with the third one.
                                    if (slotCursor == 3) {
                                        buildEquipChoices(GameWorld.partyIds[heroIndex], slotCursor - 1);
                                        break;
                                    }
                                    buildEquipChoices(GameWorld.partyIds[heroIndex], slotCursor);
                                    break;
                                case 3:
                                    if (subIndex == 0 && itemList.size() > 0) {
                                        final short[] array = (short[]) itemList.elementAt(itemIndex);
                                        System.out.println("333");
                                        startItemUse(array[0]);
                                    }
                                    break;
                                case 5:
                                    switch (optionIndex) {
                                        case 0: {
                                            switchState(stateSave);
                                            break;
                                        }
                                        case 1: {
                                            switchState(stateLoad);
                                            break;
                                        }
                                        case 2: {
                                            switchState(stateHelpPage);
                                            break;
                                        }
                                        case 3: {
                                            switchState(stateVolume);
                                            break;
                                        }
                                        case 4: {
                                            switchState(stateExitConfirm);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The task tab has no selectable rows, so confirm never moves focus into
                        // it.
                        if (tabIndex != 4) {
                            selectingFlag = true;
                        }
                        break;
                    }
                    case keyRight:
                    case key6: {
                        if (!selectingFlag) {
                            // Changing tab clears every sub-cursor. The items tab points its list
                            // at the first category and the tasks tab rebuilds its lines, since
                            // both are drawn from that data.
                            tabIndex = tabIndex == tabSlots.length - 1 ? 0 : tabIndex + 1;
                            rowIndex = 0;
                            rowOffset = 0;
                            slotCursor = 0;
                            subIndex = 0;
                            listMode = 0;
                            optionIndex = 0;
                            if (tabIndex == 3) {
                                scrollTop = 0;
                                setListSource(subIndex);
                            }
                            if (tabIndex == 4) {
                                buildTaskLines();
                            }
                            break;
                        }
                        // Inside a tab, right moves to the next hero on the status and equipment
                        // tabs. On the items tab it moves focus into the list when the list has
                        // entries.
                        switch (tabIndex) {
                            case 1: {
                                rowOffset = (rowOffset + 1) % GameWorld.partyIds.length;
                                break;
                            }
                            case 2: {
                                heroIndex = (heroIndex + 1) % GameWorld.partyIds.length;
                                break;
                            }
                            case 3: {
                                if (itemList.size() > 0) {
                                    listMode = 1;
                                }
                                itemIndex = 0;
                                scrollTop = 0;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case keyLeft:
                    case key4: {
                        if (!selectingFlag) {
                            tabIndex = ((tabIndex == 0) ? (tabSlots.length - 1) : (tabIndex - 1));
                            rowIndex = 0;
                            rowOffset = 0;
                            slotCursor = 0;
                            subIndex = 0;
                            listMode = 0;
                            optionIndex = 0;
                            if (tabIndex == 3) {
                                scrollTop = 0;
                                setListSource(subIndex);
                            }
                            if (tabIndex == 4) {
                                buildTaskLines();
                            }
                            break;
                        }
                        switch (tabIndex) {
                            case 1: {
                                // Adding length - 1 before the modulo keeps the index non-negative
                                // when stepping back from 0.
                                rowOffset = (rowOffset + GameWorld.partyIds.length - 1) % GameWorld.partyIds.length;
                                break;
                            }
                            case 2: {
                                heroIndex = (heroIndex + GameWorld.partyIds.length - 1) % GameWorld.partyIds.length;
                                break;
                            }
                            case 3: {
                                listMode = 0;
                                itemIndex = 0;
                                scrollTop = 0;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case keyDown:
                    case key8: {
                        if (selectingFlag) {
                            switch (tabIndex) {
                                case 0: {
                                    rowIndex = rowIndex == GameWorld.partyIds.length - 1 ? 0 : rowIndex + 1;
                                    break;
                                }
                                case 1: {
                                    // Down on the status tab opens that hero's skill list with its
                                    // cursors cleared.
                                    heroIndex = rowOffset;
                                    skillCursor = 0;
                                    scrollTop = 0;
                                    textScroll = 0;
                                    switchState(stateSkillList);
                                    break;
                                }
                                case 2: {
                                    slotCursor = (slotCursor + 1) % 4;
                                    textScroll = 0;
                                    break;
                                }
                                case 3: {
                                    if (listMode == 1) {
                                        final int size = itemList.size();
                                        if (itemIndex + 1 < size) {
                                            ++itemIndex;
                                            // Four rows are visible. Moving from row 3 to row 4
                                            // with scrollTop 0 scrolls so that rows 1 to 4 show.
                                            if (itemIndex >= scrollTop + 4) {
                                                ++scrollTop;
                                            }
                                        }
                                        textScroll = 0;
                                    }
                                    if (listMode == 0) {
                                        // In the category column, up and down cycle the three
                                        // categories and switch the list source.
                                        subIndex = (subIndex + 1) % 3;
                                        setListSource(subIndex);
                                    }
                                    break;
                                }
                                case 5: {
                                    optionIndex = optionIndex == 4 ? 0 : optionIndex + 1;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case keyUp:
                    case key2: {
                        if (selectingFlag) {
                            switch (tabIndex) {
                                case 0: {
                                    rowIndex = rowIndex == 0 ? GameWorld.partyIds.length - 1 : (rowIndex - 1);
                                    break;
                                }
                                case 2: {
                                    slotCursor = (slotCursor + 4 - 1) % 4;
                                    textScroll = 0;
                                    break;
                                }
                                case 3: {
                                    if (listMode == 1) {
                                        if (itemIndex - 1 >= 0) {
                                            --itemIndex;
                                            if (itemIndex < scrollTop) {
                                                --scrollTop;
                                            }
                                        }
                                        textScroll = 0;
                                    }
                                    if (listMode == 0) {
                                        subIndex = (subIndex + 3 - 1) % 3;
                                        setListSource(subIndex);
                                    }
                                    break;
                                }
                                case 5: {
                                    optionIndex = optionIndex == 0 ? 4 : optionIndex - 1;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Volume changes in steps of 20. The right soft or clear key returns to the screen
            // that opened this one.
            case stateVolume: {
                switch (key) {
                    case keyClear:
                    case keyRightSoft: {
                        switchState(returnState);
                        break;
                    }
                    case keyRight: {
                        BgmPlayer.setVolume(BgmPlayer.volume + 20);
                        break;
                    }
                    case keyLeft: {
                        BgmPlayer.setVolume(BgmPlayer.volume - 20);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateHelpPage:
            case stateAbout: {
                switch (key) {
                    case keyRightSoft:
                        switchState(returnState);
                        break;
                    case keyRight:
                    case key6:
                        // Paging clamps at both ends rather than wrapping.
                        if (cursorIndex < pageCount - 1) {
                            cursorIndex++;
                        }
                        break;
                    case keyLeft:
                    case key4:
                        if (cursorIndex > 0) {
                            cursorIndex--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateGame: {
                // Every key goes to the field first. The menu shortcuts apply only while
                // Config.inputEnabled is set.
                this.data.sendNpcCommand(key);
                if (Config.inputEnabled) {
                    switch (key) {
                        case keyLeftSoft: {
                            switchState(stateGameMenu);
                            tabIndex = 0;
                            break;
                        }
                        case keyPound: {
                            switchState(stateGameMenu);
                            tabIndex = 0;
                            break;
                        }
                        case KEY_STAR: {
                            buildTaskLines();
                            // The star key builds the task lines and opens the menu straight on
                            // the tasks tab.
                            tabIndex = 4;
                            switchState(stateGameMenu);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case stateGameOver: {
                switchState(stateReturnToTitle);
                break;
            }
            case statePause: {
                switch (key) {
                    case keyRightSoft: {
                        // Writing both fields resumes immediately. Unlike switchState, it keeps
                        // the resumed screen's cursors and returnState.
                        currentState = savedState;
                        pendingState = currentState;
                        BgmPlayer.resume();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateTextBox: {
                switch (key) {
                    case keyFire:
                    case key5:
                        // The text box advances on the next paint, when drawTextBox reads the
                        // flag.
                        textAdvance = true;
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateSoundPrompt: {
                switch (key) {
                    case keyRightSoft: {
                        // Declining sound sets the volume to 0 before loading.
                        BgmPlayer.setVolume(0);
                        switchState(stateBootLoader);
                        break;
                    }
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        switchState(stateBootLoader);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateEnding: {
                switchState(stateReturnToTitle);
                break;
            }
            case stateBattleScreen: {
                this.stage.handleKey(key);
                break;
            }
            case stateHeroSelect: {
                switch (key) {
                    case keyRightSoft:
                        switchState(stateGameMenu);
                        break;
                    case keyDown:
                    case key8:
                        cursorIndex = (cursorIndex + 1) % GameWorld.partyIds.length;
                        break;
                    case keyUp:
                    case key2:
                        cursorIndex = (cursorIndex + GameWorld.partyIds.length - 1) % GameWorld.partyIds.length;
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateEquipPick: {
                switch (key) {
                    case keyRightSoft: {
                        switchState(stateGameMenu);
                        break;
                    }
                    case keyLeftSoft:
                    case keyFire:
                    case key5:
                        // Row 0 is the "unequip" entry.
                        if (cursorIndex == 0) {
                            // Unequipping returns the worn item to the bag and trims hp and mp to
                            // the lower maximums. On an empty slot it just closes the picker.
                            PlayerCharacter hero = GameWorld.heroes[GameWorld.partyIds[heroIndex]];
                            if (hero.equipIds[slotCursor] != -1) {
                                GameWorld.awardItem(GameWorld.equipBag, GameWorld.equipDefs, hero.equipIds[slotCursor], 1, false);
                                hero.equipIds[slotCursor] = -1;
                                clampStats(hero);
                            }
                            switchState(stateGameMenu);
                            break;
                        }
                        // equipItem refuses when the hero's level is too low and shows a message,
                        // leaving the picker open.
                        if (equipItem(GameWorld.heroes[GameWorld.partyIds[heroIndex]], slotCursor, equipChoices[cursorIndex][0])) {
                            switchState(stateGameMenu);
                        }
                        break;
                    case keyDown:
                    case key8:
                        // Four picker rows are visible, and scrollTop follows the cursor.
                        if (cursorIndex + 1 < equipChoices.length) {
                            cursorIndex++;
                            if (cursorIndex >= scrollTop + 4) {
                                scrollTop++;
                            }
                        }
                        textScroll = 0;
                        break;
                    case keyUp:
                    case key2:
                        if (cursorIndex - 1 >= 0) {
                            cursorIndex--;
                            if (cursorIndex < scrollTop) {
                                scrollTop--;
                            }
                        }
                        textScroll = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateQuantity: {
                switch (key) {
                    case keyRightSoft: {
                        switchState(returnState);
                        break;
                    }
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        switch (returnState) {
                            case stateBuyEquip:
                            case stateBuyItem: {
                                // Buying costs price times amount. With too little gold a message
                                // appears and nothing is bought. Either way the shop list comes
                                // back.
                                if (GameWorld.gold >= itemSource[quantityItem].price * buyAmount) {
                                    GameWorld.gold -= itemSource[quantityItem].price * buyAmount;
                                    GameWorld.awardItem((returnState == stateBuyEquip) ? GameWorld.equipBag : GameWorld.bagList, itemSource, quantityItem, buyAmount, true);
                                } else {
                                    showMessage("金钱不足", 1);
                                }
                                switchState(returnState);
                                break;
                            }
                            case stateSellEquip:
                            case stateSellItem: {
                                // Selling credits price / 4 per unit, divided before multiplying,
                                // so three units at price 30 give 7 * 3 = 21. The units are
                                // removed from the live bag, and the list cursor and top are
                                // clamped to the new size with five rows visible.
                                GameWorld.changeGold(itemSource[quantityItem].price / 4 * buyAmount);
                                GameWorld.removeItem(itemList, quantityItem, buyAmount);
                                int[] array = {listCursor, scrollTop, itemList.size(), 5};
                                clampIndexes(array);
                                listCursor = array[0];
                                scrollTop = array[1];
                                switchState(returnState);
                                break;
                            }
                            case stateBattleShop: {
                                // The battle shop charges double the listed price.
                                if (GameWorld.gold >= itemSource[quantityItem].price * 2 * buyAmount) {
                                    GameWorld.gold -= itemSource[quantityItem].price * 2 * buyAmount;
                                    GameWorld.awardItem(GameWorld.bagList, itemSource, quantityItem, buyAmount, true);
                                } else {
                                    showMessage("金钱不足", 1);
                                }
                                switchState(returnState);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case keyRight:
                    case key6: {
                        // The amount stays between 0 and maxAmount.
                        if (buyAmount < maxAmount) {
                            ++buyAmount;
                        }
                        break;
                    }
                    case keyLeft:
                    case key4: {
                        if (buyAmount > 0) {
                            --buyAmount;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateItemList: {
                switch (key) {
                    case keyRightSoft:
                        switchState(stateGameMenu);
                        break;
                    case keyLeftSoft:
                    case keyFire:
                    case key5:
                        // Only the first category holds items that can be used from here.
                        if (subIndex == 0 && itemList.size() > 0) {
                            startItemUse(((short[]) itemList.elementAt(itemIndex))[0]);
                        }
                        break;
                    case keyRight:
                    case key6:
                        // Right and left cycle the three categories, with (subIndex + 2) % 3
                        // stepping back, and restart the list at its top.
                        subIndex = (subIndex + 1) % 3;
                        itemIndex = 0;
                        scrollTop = 0;
                        setListSource(subIndex);
                        break;
                    case keyLeft:
                    case key4:
                        subIndex = (subIndex + 2) % 3;
                        itemIndex = 0;
                        scrollTop = 0;
                        setListSource(subIndex);
                        break;
                    case keyDown:
                    case key8: {
                        final int size = itemList.size();
                        if (itemIndex + 1 < size) {
                            ++itemIndex;
                            if (itemIndex >= scrollTop + 4) {
                                ++scrollTop;
                            }
                        }
                        textScroll = 0;
                        break;
                    }
                    case keyUp:
                    case key2:
                        if (itemIndex - 1 >= 0) {
                            --itemIndex;
                            if (itemIndex < scrollTop) {
                                --scrollTop;
                            }
                        }
                        textScroll = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateSkillTarget: {
                switch (key) {
                    case keyRightSoft:
                        switchState(stateSkillList);
                        break;
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        PlayerCharacter hero = GameWorld.heroes[GameWorld.partyIds[heroIndex]];
                        // The caster pays the cost before the effect. Mode 4 targets the party
                        // member under the cursor; mode 5 targets every party member.
                        hero.hp -= GameWorld.skillDefs[actionIndex].hpCost;
                        hero.mp -= GameWorld.skillDefs[actionIndex].mpCost;
                        switch (actionTargetType) {
                            case 4:
                                GameWorld.heroes[GameWorld.partyIds[cursorIndex]].applySkill(hero, actionIndex);
                                break;
                            case 5: {
                                for (int i = 0; i < GameWorld.partyIds.length; i++) {
                                    GameWorld.heroes[GameWorld.partyIds[i]].applySkill(hero, actionIndex);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // The screen stays open while another cast is affordable: hp must stay
                        // above the hp cost and mp at least the mp cost. With hp cost 0, mp cost
                        // 10 and mp 25, one cast leaves 15 and the screen stays. A second cast
                        // leaves 5 and returns to the skill list.
                        if (hero.hp > GameWorld.skillDefs[actionIndex].hpCost && hero.mp >= GameWorld.skillDefs[actionIndex].mpCost) {
                            break;
                        }
                        switchState(stateSkillList);
                        break;
                    }
                    case keyRight:
                    case key6:
                        if (actionTargetType == 4) {
                            cursorIndex = (cursorIndex + 1) % GameWorld.partyIds.length;
                        }
                        break;
                    case keyLeft:
                    case key4:
                        if (actionTargetType == 4) {
                            cursorIndex = (cursorIndex + GameWorld.partyIds.length - 1) % GameWorld.partyIds.length;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateItemTarget: {
                switch (key) {
                    case keyRightSoft:
                        switchState(stateGameMenu);
                        break;
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        switch (actionTargetType) {
                            case 2:
                                // Modes 2 and 3 apply to the ids in battleEnemyIds: the one under
                                // the cursor, or all of them.
                                GameWorld.heroes[GameWorld.battleEnemyIds[cursorIndex]].useItem(actionIndex);
                                break;
                            case 3: {
                                for (int i = 0; i < GameWorld.battleEnemyIds.length; i++) {
                                    GameWorld.heroes[GameWorld.battleEnemyIds[i]].useItem(actionIndex);
                                }
                                break;
                            }
                            case 4: {
                                // Mode 4 skips use when the target already knows the skill this
                                // item teaches. It shows a message and returns before any item is
                                // consumed.
                                int known = 0;
                                if (GameWorld.heroes[GameWorld.partyIds[cursorIndex]].skills != null) {
                                    for (int i = 0; i < GameWorld.heroes[GameWorld.partyIds[cursorIndex]].skills.length; i++) {
                                        if (GameWorld.heroes[GameWorld.partyIds[cursorIndex]].skills[i] == GameWorld.itemDefs[actionIndex].skillId) {
                                            known = 1;
                                        }
                                    }
                                }
                                if (known == 0) {
                                    GameWorld.heroes[GameWorld.partyIds[cursorIndex]].useItem(actionIndex);
                                    break;
                                }
                                showMessage("你已经学会了" + GameWorld.skillDefs[GameWorld.itemDefs[actionIndex].skillId].name, 0);
                                return;
                            }
                            case 5: {
                                for (int i = 0; i < GameWorld.partyIds.length; i++) {
                                    GameWorld.heroes[GameWorld.partyIds[i]].useItem(actionIndex);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        boolean used = false;
                        // Only items with consumeFlag 0 are removed, one at a time, with the list
                        // cursor clamped to four rows. The menu returns only when a removal
                        // succeeded, so other items keep the target screen open.
                        if (GameWorld.itemDefs[actionIndex].consumeFlag == 0) {
                            used = GameWorld.removeItem(GameWorld.bagList, actionIndex, 1);
                            int[] array = new int[4];
                            array[0] = itemIndex;
                            array[1] = scrollTop;
                            array[2] = GameWorld.bagList.size();
                            array[3] = 4;
                            clampIndexes(array);
                            itemIndex = array[0];
                            scrollTop = array[1];
                        }
                        if (used) {
                            switchState(stateGameMenu);
                        }
                        break;
                    }
                    case keyDown:
                    case key8:
                        if (actionTargetType == 4) {
                            cursorIndex = (cursorIndex + 1) % GameWorld.partyIds.length;
                        }
                        break;
                    case keyUp:
                    case key2:
                        if (actionTargetType == 4) {
                            cursorIndex = (cursorIndex + GameWorld.partyIds.length - 1) % GameWorld.partyIds.length;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateSkillPage: {
                switch (key) {
                    case keyRightSoft:
                        switchState(stateGameMenu);
                        break;
                    case keyLeftSoft:
                    case keyFire:
                    // Down also opens the skill list from this page.
                    case keyDown:
                    case key5:
                        switchState(stateSkillList);
                        skillCursor = 0;
                        scrollTop = 0;
                        break;
                    case keyRight:
                    case key6:
                        heroIndex = (heroIndex + 1) % GameWorld.partyIds.length;
                        break;
                    case keyLeft:
                    case key4:
                        heroIndex = (heroIndex + GameWorld.partyIds.length - 1) % GameWorld.partyIds.length;
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateSkillList: {
                // Read before the switch. It can be null for a hero with no skills, which the up
                // and down branches check.
                byte[] skills = GameWorld.heroes[GameWorld.partyIds[heroIndex]].skills;
                switch (key) {
                    case keyRightSoft:
                        switchState(stateGameMenu);
                        break;
                    case keyRight:
                    case key6:
                        skillCursor = 0;
                        scrollTop = 0;
                        heroIndex = (heroIndex + 1) % GameWorld.partyIds.length;
                        break;
                    case keyLeft:
                    case key4:
                        scrollTop = 0;
                        skillCursor = 0;
                        heroIndex = (heroIndex + GameWorld.partyIds.length - 1) % GameWorld.partyIds.length;
                        break;
                    case keyDown:
                    case key8:
                        if (skills != null) {
                            if (skillCursor < skills.length - 1) {
                                skillCursor++;
                                // Three skill rows are visible.
                                if (skillCursor >= scrollTop + 3) {
                                    scrollTop++;
                                }
                            }
                            textScroll = 0;
                        }
                        break;
                    case keyUp:
                    case key2:
                        if (skills != null) {
                            // Up on the top row returns to the menu, with rowOffset set so the
                            // status tab shows the same hero.
                            if (skillCursor == 0 && scrollTop == 0) {
                                rowOffset = heroIndex;
                                switchState(stateGameMenu);
                            }
                            if (skillCursor > 0) {
                                skillCursor--;
                                if (skillCursor < scrollTop) {
                                    scrollTop--;
                                }
                            }
                            textScroll = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateTaskPages: {
                switch (key) {
                    case keyRightSoft:
                        switchState(stateGameMenu);
                        break;
                    case keyRight:
                    case key6:
                        if (cursorIndex < taskPages - 1) {
                            cursorIndex++;
                        }
                        break;
                    case keyLeft:
                    case key4:
                        if (cursorIndex > 0) {
                            cursorIndex--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateSystemList: {
                switch (key) {
                    case keyRightSoft:
                        switchState(stateGameMenu);
                        break;
                    case keyLeftSoft:
                    case keyFire:
                    case key5:
                        switch (optionIndex) {
                            case 0:
                                switchState(stateSave);
                                break;
                            case 1:
                                switchState(stateLoad);
                                break;
                            case 2:
                                switchState(stateReturnToTitle);
                                break;
                            default:
                                break;
                        }
                        break;
                    case keyDown:
                    case key8:
                        optionIndex = optionIndex == 2 ? 0 : optionIndex + 1;
                        break;
                    case keyUp:
                    case key2:
                        optionIndex = optionIndex == 0 ? 2 : optionIndex - 1;
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateBuyEquip:
            case stateSellEquip:
            case stateBuyItem:
            case stateSellItem:
            // The right soft key leaves the battle shop back to the battle and every other shop
            // back to the field.
            case stateBattleShop: {
                int size = itemList.size();
                switch (key) {
                    case keyRightSoft: {
                        switch (currentState) {
                            case stateBattleShop:
                                switchState(stateBattleScreen);
                                break;
                            default:
                                switchState(stateGame);
                                break;
                        }
                        break;
                    }
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        if (size > 0) {
                            final short[] array = (short[]) itemList.elementAt(listCursor);
                            switch (currentState) {
                                case stateBuyEquip:
                                    // Purchases are capped so a stack never goes past 99. Selling
                                    // is capped at the owned count in element 1.
                                    openQuantity(array[0], 99 - GameWorld.countItem(GameWorld.equipBag, itemSource, array[0]));
                                    break;
                                case stateSellEquip:
                                case stateSellItem:
                                    openQuantity(array[0], array[1]);
                                    break;
                                case stateBuyItem:
                                case stateBattleShop:
                                    openQuantity(array[0], 99 - GameWorld.countItem(GameWorld.bagList, itemSource, array[0]));
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case keyDown:
                    case key8: {
                        // The && short-circuits, so the cursor moves only when it is above the
                        // last row. Five rows are visible.
                        if (listCursor < size - 1 && ++listCursor >= scrollTop + 5) {
                            ++scrollTop;
                        }
                        textScroll = 0;
                        break;
                    }
                    case keyUp:
                    case key2: {
                        if (listCursor > 0 && --listCursor < scrollTop) {
                            --scrollTop;
                        }
                        textScroll = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateCgText: {
                switch (key) {
                    case keyLeftSoft: {
                        switchState(stateGame);
                        break;
                    }
                    case keyDown:
                    case key8: {
                        // Down subtracts a frame from the credits roll and up adds one, rewinding
                        // or advancing it.
                        --cursorIndex;
                        break;
                    }
                    case keyUp:
                    case key2: {
                        ++cursorIndex;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateSave: {
                switch (key) {
                    case keyRightSoft: {
                        switchState(stateGameMenu);
                        break;
                    }
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        // Saves to the slot under the cursor and reports the result as a message.
                        showMessage(saveSlot(cursorIndex) ? "保存成功" : "保存失败", 1);
                        break;
                    }
                    case keyDown:
                    case key8: {
                        cursorIndex = ((cursorIndex == 2) ? 0 : (cursorIndex + 1));
                        break;
                    }
                    case keyUp:
                    case key2: {
                        cursorIndex = ((cursorIndex == 0) ? 2 : (cursorIndex - 1));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateLoad: {
                switch (key) {
                    case keyRightSoft: {
                        switchState(returnState);
                        break;
                    }
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        // Only slots with a saved day can be loaded. Loading itself is deferred
                        // through the wait screen using pendingSlot.
                        if (saveDates[cursorIndex][1] != 0) {
                            GameWorld.loadRequested = true;
                            pendingSlot = cursorIndex;
                            resetHeroes = true;
                            GameWorld.scenePending = true;
                            selectingFlag = false;
                            switchState(stateLoading);
                        }
                        break;
                    }
                    case keyDown:
                    case key8: {
                        cursorIndex = ((cursorIndex == 2) ? 0 : (cursorIndex + 1));
                        break;
                    }
                    case keyUp:
                    case key2: {
                        cursorIndex = ((cursorIndex == 0) ? 2 : (cursorIndex - 1));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateRecruit: {
                switch (key) {
                    case keyRightSoft:
                        switchState(stateShop);
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateChoice: {
                switch (key) {
                    case keyRightSoft:
                        // Only a cancelable list can be dismissed. listIndex then becomes -1, so a
                        // cancel reads as -1 rather than as a row.
                        if (listCancelable) {
                            switchState(stateGame);
                            listIndex = -1;
                        }
                        break;
                    case keyLeftSoft:
                    case keyFire:
                    case key5:
                        switchState(stateGame);
                        break;
                    case keyDown:
                    case key8:
                        // The choice cursor is clamped at both ends.
                        listIndex = Math.min(listIndex + 1, optionTexts.length - 1);
                        break;
                    case keyUp:
                    case key2:
                        listIndex = Math.max(listIndex - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateExitPrompt: {
                switch (key) {
                    case keyRightSoft: {
                        // The right soft key moves on to the channel prompt. The left keys return
                        // to the screen that opened this prompt.
                        switchState(stateChannelPrompt);
                        break;
                    }
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        switchState(returnState);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateChannelPrompt: {
                switch (key) {
                    case keyRightSoft: {
                        // The right soft key exits. The left keys open the website and then exit.
                        GameMIDlet.exitApp();
                        break;
                    }
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        GameMIDlet.instance.openWebsite();
                        GameMIDlet.exitApp();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateMorePrompt: {
                switch (key) {
                    case keyRightSoft: {
                        switchState(stateTitleMenu);
                        break;
                    }
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        GameMIDlet.instance.openWebsite();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case stateDialog: {
                dialog.handleKey(key);
                break;
            }
            case stateShop: {
                switch (key) {
                    case keyRightSoft: {
                        switchState(stateGame);
                        break;
                    }
                    case keyLeftSoft:
                    case keyFire:
                    case key5: {
                        switch (cursorIndex) {
                            case 2: {
                                // Row 2 is refused when every party member is already at level 99.
                                // Otherwise it is bought like any other row if Dialog still allows
                                // it.
                                boolean max = true;
                                for (int j = 0; j < GameWorld.partyIds.length; j++) {
                                    if (GameWorld.heroes[GameWorld.partyIds[j]].level < 99) {
                                        max = false;
                                    }
                                }
                                if (max) {
                                    showMessage("您已经满级了", 1);
                                } else if (Dialog.canBuy(heroRanksBytes[2])) {
                                    dialog.purchase(heroRanksBytes[2]);
                                }
                                break;
                            }
                            default: {
                                if (Dialog.canBuy(heroRanksBytes[cursorIndex])) {
                                    dialog.purchase(heroRanksBytes[cursorIndex]);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case keyDown:
                    case key8:
                        // Shop rows wrap in both directions over shopCount entries.
                        cursorIndex = cursorIndex == shopCount - 1 ? 0 : cursorIndex + 1;
                        break;
                    case keyUp:
                    case key2:
                        cursorIndex = cursorIndex == 0 ? shopCount - 1 : cursorIndex - 1;
                        break;
                    default:
                        break;
                }
                break;
            }
            case stateMoreGames: {
                switch (key) {
                    case keyRightSoft:
                        // Leaving or paging releases every game icon and image 325.
                        for (int i = 0; i < gameIcons.length; i++) {
                            SpriteResources.unloadImageResource(gameIcons[i]);
                        }
                        SpriteResources.unloadImageResource(325);
                        switchState(stateTitleMenu);
                        break;
                    case keyLeftSoft:
                        GameMIDlet.instance.orderGame(cursorIndex);
                        break;
                    case keyRight:
                    case key6:
                        if (cursorIndex < gameNames.length - 1) {
                            cursorIndex++;
                        }
                        for (int i = 0; i < gameIcons.length; i++) {
                            SpriteResources.unloadImageResource(gameIcons[i]);
                        }
                        SpriteResources.unloadImageResource(325);
                        break;
                    case keyLeft:
                    case key4:
                        if (cursorIndex > 0) {
                            cursorIndex--;
                        }
                        for (int i = 0; i < gameIcons.length; i++) {
                            SpriteResources.unloadImageResource(gameIcons[i]);
                        }
                        SpriteResources.unloadImageResource(325);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Clears all key flags on any release, and passes the key to the field while the field is
     * active.
     */
    public void keyReleased(int key) {
        GameCanvas.keyActive = false;
        this.pressedFlag = false;
        this.heldFlag = false;
        GameCanvas.keyHeld = false;
        switch (GameCanvas.currentState) {
            case stateGame: {
                this.data.handleNpcPress(key);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Frame 0 only shows the message. Frame 1 clears the ending flag and releases resources,
     * passing empty keep-lists. After the eleventh frame, the title music and title menu start.
     */
    private void drawReturnToMain(final int x, final int y) {
        this.fillBackground();
        final int panelX = 50;
        final int panelY = 148;
        this.drawPanel(x + panelX, y + panelY, 140, 25, true, 7955016, 1);
        SpriteResources.enqueueLabel((byte) 4, "正在返回主界面", x + panelX + 70, y + panelY + 15, 33, 0, 16777215, 2);
        if (cursorIndex == 1) {
            GameWorld.gameEnded = false;
            SpriteResources.releaseUnusedBanks(new int[0]);
            SpriteResources.releaseUnusedImages(new int[0]);
        }
        if (++cursorIndex > 10) {
            BgmPlayer.play(0, -1);
            switchState(stateTitleMenu);
        }
    }

    /**
     * Draws a 240 px wide bar made of a fill, a black outline, and an inner outline one pixel
     * inside, all with anchor 36.
     */
    public void drawFrame(final int x, final int y, final int height, final int layer) {
        SpriteResources.drawShape((byte) 1, x, y, 240, height, true, 36, 11091, layer);
        SpriteResources.drawShape((byte) 1, x, y, 240, height, false, 36, 0, layer);
        SpriteResources.drawShape((byte) 1, x + 1, y - 1, 238, height - 2, false, 36, 850412, layer);
    }


    /**
     * Sets the message text through parseText. parseText shares textLines and textColors with the
     * text box, so a message shown while a text box is open replaces that box's text.
     */
    public static void showMessage(final String message, final int messageKind) {
        GameCanvas.messagePending = true;
        GameCanvas.messageKind = (byte) messageKind;
        parseText(message);
    }

    /**
     * Lays out eight characters per row, 30 px per row, centred on the screen. Eleven characters
     * give two rows, a 60 px box starting at the centre minus 30, and text starting at 120 - 4 *
     * charWidth from the left. A single row centres its actual length. Characters coded 'B' are
     * red.
     */
    public void drawMessageLines(final Graphics graphics) {
        final int length = GameCanvas.textLines.length;
        final int rows = length / 8 + ((length % 8 == 0) ? 0 : 1);
        final int boxHeight = rows * 30;

        final int boxX = Camera.cameraX;
        final int centerY = Camera.cameraY + 160;

        drawWindow(boxX, centerY + boxHeight / 2 - boxHeight, 240, boxHeight, 15000);

        final int textX = boxX + (120 - charWidth * ((rows > 1) ? 8 : length) / 2);
        final int textY = centerY - boxHeight / 2 + 13 - fontHeight / 2;

        for (int i = 0; i < rows; ++i) {
            for (int j = 0; i * 8 + j < length && j < 8; ++j) {
                SpriteResources.drawString((byte) 4, GameCanvas.textLines[i * 8 + j], textX + j * charWidth, textY + 3 + 30 * i, 20, (GameCanvas.textColors[i * 8 + j] == 'B') ? 16711680 : 7284483, 15000);
            }
        }
    }

    // Splits the text into lines of the given number of characters.
    public static void drawWrapped(final String text, final int x, final int y, final int color, final int layer, final int chunk, final int anchor) {
        // The do-while draws at least one line, so empty text still draws an empty string. Rows
        // are 22 px apart, and chunk must be positive for the loop to advance.
        int start = 0;
        int row = 0;
        final int length = text.length();
        int end;
        do {
            end = Math.min(start + chunk, length);
            SpriteResources.drawString((byte) 4, text.substring(start, end), x, y + row * 22, anchor, color, layer);
            start = end;
            ++row;
        } while (end < length);
    }

    /**
     * Draws every queued item in sorted order and empties the queue for the next frame.
     */
    private void flushSprites(final Graphics graphics) {
        this.sortDrawOrder();
        for (int i = 0; i < SpriteResources.queueCount; ++i) {
            SpriteResources.drawQueuedItem(graphics, SpriteResources.drawOrder[i]);
        }
        SpriteResources.queueCount = 0;
    }

    // Insertion sort of the queued sprites by depth.
    private void sortDrawOrder() {
        // The sort is stable: items on the same layer keep the order they were queued in, so later
        // calls on one layer draw over earlier ones. The inner loop runs only when an item's layer
        // is below its predecessor's.
        for (int i = 1; i < SpriteResources.queueCount; ++i) {
            if (SpriteResources.layer[SpriteResources.drawOrder[i]] < SpriteResources.layer[SpriteResources.drawOrder[i - 1]]) {
                final short keyItem = SpriteResources.drawOrder[i];
                int j = i - 1;
                do {
                    SpriteResources.drawOrder[j + 1] = SpriteResources.drawOrder[j];
                } while (--j >= 0 && SpriteResources.layer[keyItem] < SpriteResources.layer[SpriteResources.drawOrder[j]]);
                SpriteResources.drawOrder[j + 1] = keyItem;
            }
        }
    }

    /**
     * Resumes music and repaints when the canvas becomes visible again.
     */
    public void showNotify() {
        BgmPlayer.resume();
        this.repaint();
    }

    /**
     * Hiding sends every positive state except pause and dialog to the pause screen, saving the
     * state to resume. The dialog screen keeps running and resumes its music instead.
     */
    public void hideNotify() {
        if (GameCanvas.currentState > 0 && GameCanvas.currentState != statePause && GameCanvas.currentState != stateDialog) {
            savedState = GameCanvas.currentState;
            pendingState = statePause;
        }
        if (GameCanvas.currentState == stateDialog) {
            BgmPlayer.resume();
        }
        this.repaint();
    }

    /**
     * An empty vector gives null, which saveSlot turns into a count of 0.
     */
    public short[][] vectorToArrays(final Vector vector) {
        final int size = vector.size();
        if (size == 0) {
            return null;
        }
        final short[][] array = new short[size][];
        for (int i = 0; i < size; ++i) {
            array[i] = (short[]) vector.elementAt(i);
        }
        return array;
    }

    /**
     * Errors are printed and not rethrown, so callers carry on after a failed close.
     */
    public static void closeStore() {
        try {
            GameCanvas.recordStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens or creates the save store. On failure, recordStore keeps its previous value.
     */
    public static void openStore() {
        try {
            GameCanvas.recordStore = RecordStore.openRecordStore("gamesave2b", true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes Dialog.flags into record 4. When record 4 does not exist, the flags are added as a
     * new record, which takes the store's next record id. The store is closed on every path,
     * including the returns.
     */
    public static void saveGame() {
        openStore();
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        DataOutputStream tt = new DataOutputStream(temp);
        try {
            tt.write(Dialog.flags);
            byte[] ff = temp.toByteArray();
            recordStore.setRecord(4, ff, 0, ff.length);
            temp.close();
            tt.close();
            return;
        }
        catch (InvalidRecordIDException e) {
            try {
                recordStore.addRecord(Dialog.flags, 0, Dialog.flags.length);
                return;
            }
            catch (RecordStoreException ee) {
                System.out.println("writeSmsDB addRecord error!");
                return;
            }
        }
        catch (Exception e) {
        }
        finally {
            closeStore();
        }
    }

    /**
     * Reads record 4 into Dialog.flags. If the record does not exist, the current flags are added
     * as a new record instead. The store is closed on every path.
     */
    public void loadGame() {
        openStore();
        try {
            ByteArrayInputStream temp = new ByteArrayInputStream(recordStore.getRecord(4));
            DataInputStream tt = new DataInputStream(temp);
            tt.read(Dialog.flags);
            tt.close();
            return;
        }
        catch (InvalidRecordIDException e) {
            try {
                recordStore.addRecord(Dialog.flags, 0, Dialog.flags.length);
                return;
            }
            catch (RecordStoreException ee) {
                System.out.println("readSmsDB addRecord error!");
                return;
            }
        }
        catch (Exception e) {
        }
        finally {
            closeStore();
        }
    }

    /**
     * Each setting reads one flag. A zero flag gives a multiplier of 3 (or a level limit of 99);
     * any other value gives 1 (or 31).
     */
    public void loadSettings() {
        GameWorld.goldMultiplier = Dialog.flags[dialog.flagIndex(1)] == 0 ? 3 : 1;
        GameWorld.expMultiplier = Dialog.flags[dialog.flagIndex(0)] == 0 ? 3 : 1;
        BattleScreen.expLevelLimit = Dialog.flags[dialog.flagIndex(20)] == 0 ? 99 : 31;
    }

    /**
     * Slots 0 to 2 are stored in records 1 to 3. Each record starts with a 10-byte header of date,
     * line-up ids and levels. It is followed by progress, position, tasks, event states, party,
     * gold, three bags and every hero. loadSlot reads it back in exactly this order, so both
     * methods must change together.
     */
    public boolean saveSlot(int slot) {
        openStore();
        calendar = Calendar.getInstance();
        try {
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            DataOutputStream tt = new DataOutputStream(temp);

            // Calendar.MONTH counts from 0, so one is added. The day byte is never 0 for a real
            // save, which is what marks a slot as used.
            GameCanvas.saveDates[slot][0] = (byte) (calendar.get(Calendar.MONTH) + 1);
            GameCanvas.saveDates[slot][1] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
            GameCanvas.saveDates[slot][2] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            GameCanvas.saveDates[slot][3] = (byte) calendar.get(Calendar.MINUTE);

            // Unused icon positions stay -1, so a line-up of {2, 5} stores {2, 5, -1}.
            GameCanvas.saveIcons[slot] = new byte[]{-1, -1, -1};
            for (int j = 0; j < GameWorld.lineupIds.length; ++j) {
                GameCanvas.saveIcons[slot][j] = GameWorld.lineupIds[j];
            }
            for (int i = 0; i < GameWorld.lineupIds.length; ++i) {
                GameCanvas.saveLevels[slot][i] = (byte) GameWorld.heroes[GameWorld.lineupIds[i]].level;
            }

            tt.write(GameCanvas.saveDates[slot]);
            tt.write(GameCanvas.saveIcons[slot]);
            tt.write(GameCanvas.saveLevels[slot]);
            tt.writeInt(GameWorld.taskProgress);
            tt.writeInt(GameWorld.sceneId);
            tt.writeInt(GameWorld.activeNpcIndex);
            tt.writeInt(GameWorld.npcs[GameWorld.activeNpcIndex].getTileX());
            tt.writeInt(GameWorld.npcs[GameWorld.activeNpcIndex].getTileY());
            tt.writeInt(GameWorld.npcs[GameWorld.activeNpcIndex].facing);
            tt.writeBoolean(GameWorld.npcs[GameWorld.activeNpcIndex].visible);
            // The task id count is written as an int and each id as a short.
            int[] temp_array = GameWorld.getTaskIds();
            if (temp_array != null) {
                tt.writeInt(temp_array.length);
                for (int i = 0; i < temp_array.length; i++) {
                    tt.writeShort(temp_array[i]);
                }
            } else {
                tt.writeInt(0);
            }
            for (int i = 0; i < Config.eventStates.length; i++) {
                tt.writeShort(Config.eventStates[i]);
            }

            tt.writeByte(GameWorld.partyIds.length);
            tt.write(GameWorld.partyIds);
            tt.writeByte(GameWorld.lineupIds.length);
            tt.write(GameWorld.lineupIds);
            tt.writeInt(GameWorld.gold);
            // Each bag is written as a short count followed by every row's shorts. loadSlot reads
            // rows back as exactly two shorts, so rows must stay {id, count}.
            short[][] temp_array2 = vectorToArrays(GameWorld.bagList);
            if (temp_array2 != null) {
                tt.writeShort(temp_array2.length);
                for (int i = 0; i < temp_array2.length; i++) {
                    for (int j = 0; j < temp_array2[i].length; j++) {
                        tt.writeShort(temp_array2[i][j]);
                    }
                }
            } else {
                tt.writeShort(0);
            }
            temp_array2 = vectorToArrays(GameWorld.equipBag);
            if (temp_array2 != null) {
                tt.writeShort(temp_array2.length);
                for (int i = 0; i < temp_array2.length; i++) {
                    for (int j = 0; j < temp_array2[i].length; j++) {
                        tt.writeShort(temp_array2[i][j]);
                    }
                }
            } else {
                tt.writeShort(0);
            }
            temp_array2 = vectorToArrays(GameWorld.taskBag);
            if (temp_array2 != null) {
                tt.writeShort(temp_array2.length);
                for (int i = 0; i < temp_array2.length; i++) {
                    for (int j = 0; j < temp_array2[i].length; j++) {
                        tt.writeShort(temp_array2[i][j]);
                    }
                }
            } else {
                tt.writeShort(0);
            }
            for (int i = 0; i < GameWorld.heroes.length; i++) {
                PlayerCharacter hero = GameWorld.heroes[i];
                tt.writeInt(hero.level);
                tt.writeInt(hero.baseHp);
                tt.writeInt(hero.baseMp);
                tt.writeInt(hero.hp);
                tt.writeInt(hero.mp);
                tt.writeInt(hero.baseAttack);
                tt.writeInt(hero.defense);
                tt.writeInt(hero.speed);
                tt.writeInt(hero.skillChance);
                tt.writeInt(hero.accuracy);
                tt.writeInt(hero.exp);
                tt.writeInt(hero.expToNextLevel);
                // Equipment ids are written as shorts. Then the skill count is written as one byte
                // followed by the skill bytes, with a count of 0 for none.
                for (int w = 0; w < hero.equipIds.length; w++) {
                    tt.writeShort(hero.equipIds[w]);
                }
                if (hero.skills != null) {
                    tt.writeByte(hero.skills.length);
                    tt.write(hero.skills);
                }
                else {
                    tt.writeByte(0);
                }
            }
            byte[] temp_array3 = temp.toByteArray();
            try {
                // A failed write returns false. The header arrays in memory have already been
                // updated by then.
                recordStore.setRecord(slot + 1, temp_array3, 0, temp_array3.length);
            }
            catch (Exception e) {
                closeStore();
                return false;
            }
            closeStore();
            temp.close();
            tt.close();
            return true;
        }
        catch (Exception e) {
            closeStore();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the 10-byte header first; a day byte of 0 means an empty slot and returns false. With
     * checkOnly, only the header is kept, which is how the save screen learns each slot's date,
     * heroes and levels. Otherwise every field is read back in saveSlot's order, with the position
     * going into the pending fields rather than onto the NPC. Any exception returns false.
     */
    public boolean loadSlot(int slot, boolean checkOnly) {
        openStore();
        try {
            ByteArrayInputStream temp = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
            DataInputStream tt = new DataInputStream(temp);
            // A fresh slot record from initStore holds only four zero bytes. The date reads as
            // zeros, the next reads hit the end of the stream, and the day test then reports the
            // slot as empty.
            tt.read(GameCanvas.saveDates[slot]);
            tt.read(GameCanvas.saveIcons[slot]);
            tt.read(GameCanvas.saveLevels[slot]);
            if (GameCanvas.saveDates[slot][1] == 0) {
                temp.close();
                tt.close();
                recordStore.closeRecordStore();
                return false;
            }
            if (checkOnly) {
                temp.close();
                tt.close();
                recordStore.closeRecordStore();
                return true;
            }
            if (GameCanvas.saveDates[slot][1] == 0) {
                temp.close();
                tt.close();
                recordStore.closeRecordStore();
                return false;
            }
            GameWorld.taskProgress = tt.readInt();
            GameWorld.sceneId = tt.readInt();
            GameWorld.activeNpcIndex = (byte) tt.readInt();
            GameWorld.pendingX = tt.readInt();
            GameWorld.pendingY = tt.readInt();
            GameWorld.pendingFacing = tt.readInt();
            GameWorld.pendingVisible = tt.readBoolean();
            GameWorld.activeTasks.removeAllElements();
            int temp_array = tt.readInt();
            if (temp_array > 0) {
                for (int i = 0; i < temp_array; i++) {
                    // Task ids are stored back as strings of their numbers.
                    GameWorld.activeTasks.addElement("" + tt.readShort());
                }
            }
            for (int i = 0; i < Config.eventStates.length; i++) {
                Config.eventStates[i] = (byte) tt.readShort();
            }
            // Array lengths come from the stream, so the party and line-up sizes are restored as
            // saved.
            GameWorld.partyIds = new byte[tt.readByte()];
            tt.read(GameWorld.partyIds);
            GameWorld.lineupIds = new byte[tt.readByte()];
            tt.read(GameWorld.lineupIds);
            GameWorld.gold = tt.readInt();
            GameWorld.bagList.removeAllElements();
            short temp_array2 = tt.readShort();
            if (temp_array2 > 0) {
                short[][] temp_arrayz = new short[temp_array2][2];
                for (int i = 0; i < temp_arrayz.length; i++) {
                    for (int j = 0; j < temp_arrayz[i].length; j++) {
                        temp_arrayz[i][j] = tt.readShort();
                    }
                    GameWorld.bagList.addElement(temp_arrayz[i]);
                }
            }
            GameWorld.equipBag.removeAllElements();
            temp_array2 = tt.readShort();
            if (temp_array2 > 0) {
                short[][] temp_arrayz = new short[temp_array2][2];
                for (int i = 0; i < temp_arrayz.length; i++) {
                    for (int j = 0; j < temp_arrayz[i].length; j++) {
                        temp_arrayz[i][j] = tt.readShort();
                    }
                    GameWorld.equipBag.addElement(temp_arrayz[i]);
                }
            }
            GameWorld.taskBag.removeAllElements();
            temp_array2 = tt.readShort();
            if (temp_array2 > 0) {
                short[][] temp_arrayz = new short[temp_array2][2];
                for (int i = 0; i < temp_arrayz.length; i++) {
                    for (int j = 0; j < temp_arrayz[i].length; j++) {
                        temp_arrayz[i][j] = tt.readShort();
                    }
                    GameWorld.taskBag.addElement(temp_arrayz[i]);
                }
            }
            for (int i = 0; i < GameWorld.heroes.length; i++) {
                PlayerCharacter hero = GameWorld.heroes[i];
                hero.level = tt.readInt();
                hero.baseHp = tt.readInt();
                hero.baseMp = tt.readInt();
                hero.hp = tt.readInt();
                hero.mp = tt.readInt();
                hero.baseAttack = tt.readInt();
                hero.defense = tt.readInt();
                hero.speed = tt.readInt();
                hero.skillChance = tt.readInt();
                hero.accuracy = tt.readInt();
                hero.exp = tt.readInt();
                hero.expToNextLevel = tt.readInt();
                for (int w = 0; w < hero.equipIds.length; w++) {
                    hero.equipIds[w] = tt.readShort();
                }
                // A skill count of zero restores skills as null, matching how saveSlot wrote a
                // null array.
                byte skillLen = tt.readByte();
                if (skillLen == 0) {
                    hero.skills = null;
                }
                else {
                    hero.skills = new byte[skillLen];
                    tt.read(hero.skills);
                }
            }

            tt.close();
            temp.close();
            closeStore();
            return true;
        }
        catch (Exception e) {
            closeStore();
            System.out.println("READ ERROR!");
            return false;
        }
    }

    // Creates the three save slots and the unlock record on first run.
    public void initStore() {
        // Any existing record means the store is already set up. Otherwise four records are added,
        // which on a new store get ids 1 to 4. The first three are 4-byte zero slots, each reading
        // as empty because its day byte is 0; the fourth holds the current Dialog.flags. Errors
        // are ignored.
        openStore();
        try {
            if (recordStore.getNumRecords() >= 1) {
                closeStore();
                return;
            }
            byte[] writeFirst = new byte[]{0, 0, 0, 0};
            recordStore.addRecord(writeFirst, 0, writeFirst.length);
            recordStore.addRecord(writeFirst, 0, writeFirst.length);
            recordStore.addRecord(writeFirst, 0, writeFirst.length);
            recordStore.addRecord(Dialog.flags, 0, Dialog.flags.length);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Each offered id becomes a {id, 1} row, and the list shows the owned count from the bag
     * instead of this 1. switchState is called first, but the list is filled before the screen
     * draws because the switch is deferred.
     */
    public void showItemShop(final short[] array) {
        dataList.removeAllElements();
        switchState(stateBuyItem);
        for (int i = 0; i < array.length; ++i) {
            dataList.addElement(new short[]{ array[i], 1 });
        }
        itemList = dataList;
        itemSource = GameWorld.itemDefs;
        listCursor = 0;
        scrollTop = 0;
    }

    public void showEquipShop(final short[] array) {
        dataList.removeAllElements();
        switchState(stateBuyEquip);
        for (int i = 0; i < array.length; ++i) {
            dataList.addElement(new short[]{ array[i], 1 });
        }
        itemList = dataList;
        itemSource = GameWorld.equipDefs;
        listCursor = 0;
        scrollTop = 0;
    }

    public void showBattleShop(final short[] array) {
        dataList.removeAllElements();
        switchState(stateBattleShop);
        for (int i = 0; i < array.length; ++i) {
            dataList.addElement(new short[]{ array[i], 1 });
        }
        itemList = dataList;
        itemSource = GameWorld.itemDefs;
        listCursor = 0;
        scrollTop = 0;
    }

    /**
     * Lists the live bag, so selling edits it directly.
     */
    public void showItemSale() {
        switchState(stateSellItem);
        listCursor = 0;
        scrollTop = 0;
        itemSource = GameWorld.itemDefs;
        itemList = GameWorld.bagList;
        listCursor = 0;
        scrollTop = 0;
    }

    public void showEquipSale() {
        switchState(stateSellEquip);
        listCursor = 0;
        scrollTop = 0;
        itemSource = GameWorld.equipDefs;
        itemList = GameWorld.equipBag;
    }

    /**
     * 'A' is the default colour, 'B' is red, and any other code is white.
     */
    public static int colorFor(final char c) {
        switch (c) {
            case 'A':
                return 10175766;
            case 'B':
                return 16711680;
            default:
                return 16777215;
        }
    }

    // '#' followed by a letter switches the colour of the following characters.
    public static void parseText(final String s) {
        // The first pass sizes the arrays exactly: each '#' marker and its code letter remove two
        // characters. For example, "ab#Bcd" gives four entries, with a and b coded 'A' and c and d
        // coded 'B'. Each '#' must be followed by one code letter, and that letter must not itself
        // be '#'.
        final int length = s.length();
        int length2 = length;
        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) == '#') {
                length2 -= 2;
            }
        }
        GameCanvas.textLines = new String[length2];
        GameCanvas.textColors = new char[length2];
        int n = 0;
        char c = 'A';
        for (int j = 0; j < length; ++j) {
            final char char1 = s.charAt(j);
            if (char1 == '#') {
                c = s.charAt(++j);
            } else {
                GameCanvas.textLines[n] = char1 + "";
                GameCanvas.textColors[n] = c;
                ++n;
            }
        }
    }

    /**
     * In battle, the text shows through battle state 8 with the HUD hidden; elsewhere the text box
     * opens. A speaker name is prefixed to the text and textEnd starts past it, so the name
     * appears at once. For example, header "A" and text "hello" give "A：hello" with textEnd 2.
     */
    public static void showSceneText(final int portrait, final int side, final String headerText, String text, final boolean inBattle) {
        portraitId = portrait;
        portraitSide = side;
        GameCanvas.textStart = 0;
        GameCanvas.textEnd = 0;
        if (inBattle) {
            BattleScreen.setState(8);
            BattleScreen.hideHud = true;
        }
        else {
            switchState(stateTextBox);
        }

        GameCanvas.headerText = headerText;
        if (!GameCanvas.headerText.equals("null")) {
            GameCanvas.headerText += "：";
            text = GameCanvas.headerText + text;
            GameCanvas.textEnd = GameCanvas.headerText.length();
            GameCanvas.textMark = GameCanvas.textStart;
        }
        parseText(text);
    }

    /**
     * Each page holds 20 characters in two rows of 10. A confirm on a page that is still revealing
     * shows it whole; on a full page it starts the next page; after the last character it
     * finishes. A 45-character text pages as 0 to 19, 20 to 39 and 40 to 44. Characters step
     * fontHeight px to the right, giving square cells. The speaker name is drawn again at layer +
     * 1 over the same cells, in its own colour.
     */
    public static void drawTextBox(final int x, final int y, final int layer) {
        final int length = GameCanvas.textLines.length;
        if (GameCanvas.textAdvance) {
            GameCanvas.textAdvance = false;
            if (GameCanvas.textEnd >= length) {
                finishText();
                return;
            }
            if (GameCanvas.textEnd < GameCanvas.textStart + 20) {
                GameCanvas.textEnd = Math.min(GameCanvas.textStart + 20, length);
            }
            else {
                GameCanvas.textStart = GameCanvas.textEnd;
            }
        }

        drawPortrait(x, y + 320, layer);
        final int textX = x + 12;
        final int textY = y + 320 - 45;
        if (!GameCanvas.headerText.equals("null") && GameCanvas.textStart == 0) {
            for (int i = 0; i < GameCanvas.headerText.length(); ++i) {
                SpriteResources.drawString((byte) 4, GameCanvas.headerText.substring(i, i + 1), textX + i * fontHeight, textY - 3, 20, 27328, layer + 1);
            }
        }
        int j = GameCanvas.textStart;
        int row = 0;
        int min2;
        do {
            min2 = Math.min(j + 10, GameCanvas.textEnd);
            for (int k = j; k < min2; ++k) {
                SpriteResources.drawString((byte) 4, GameCanvas.textLines[k], textX + (k - j) * fontHeight, textY + 20 * row - 3, 20, colorFor(textColors[k]), layer);
            }
            j = min2;
            ++row;
        } while (min2 < GameCanvas.textEnd);
        // Reveal one more character per frame up to the current page end.
        if (GameCanvas.textEnd < Math.min(GameCanvas.textStart + 20, length)) {
            // One character is revealed per frame.
            ++GameCanvas.textEnd;
        }
    }

    /**
     * After the ending text, the title menu opens and the flag clears. A text box returns to the
     * field. Any other caller is the battle, which gets state 0 and its HUD back.
     */
    public static void finishText() {
        if (GameWorld.gameEnded) {
            switchState(stateTitleMenu);
            GameWorld.gameEnded = false;
        }
        else if (GameCanvas.currentState == stateTextBox) {
            switchState(stateGame);
        }
        else {
            BattleScreen.setState(0);
            BattleScreen.hideHud = false;
        }
    }

    // Draws a number with an 11-glyph digit strip; values above 999999 show as overflow glyphs.
    public static void drawNumber(final short imageId, int value, int x, final int y, final int gap, final int layer, final boolean leftAligned) {
        // Digits are collected least significant first. Left-aligned drawing starts at x with the
        // most significant digit and moves right, so 305 draws 3, 0, 5. Right-aligned drawing
        // treats x as the position of the last digit and moves left. An overflowing value draws
        // six copies of glyph 10 when left-aligned and six nines otherwise. The value must not be
        // negative.
        int digitCount = 0;
        GameCanvas.numberOverflow = false;
        final int[] digits = new int[10];
        if (value > 999999) {
            GameCanvas.numberOverflow = true;
            for (int i = 0; i < 6; ++i) {
                digits[i] = 9;
            }
            digitCount = 6;
        }
        else {
            do {
                digits[digitCount] = value % 10;
                value /= 10;
                ++digitCount;
            } while (value > 0);
        }
        final int digitWidth = SpriteResources.getImage(imageId).getWidth() / 11;
        final int height = SpriteResources.getImage(imageId).getHeight();
        if (leftAligned) {
            for (int j = digitCount - 1; j >= 0; --j) {
                if (!GameCanvas.numberOverflow) {
                    SpriteResources.drawImageRegion(imageId, x, y, digits[j] * digitWidth, 0, digitWidth, height, 20, (byte) 0, layer);
                }
                else {
                    SpriteResources.drawImageRegion(imageId, x, y, 10 * digitWidth, 0, digitWidth, height, 20, (byte) 0, layer);
                }
                x += gap + digitWidth;
            }
            return;
        }
        for (int k = 0; k <= digitCount - 1; ++k) {
            SpriteResources.drawImageRegion(imageId, x, y, digits[k] * digitWidth, 0, digitWidth, height, 20, (byte) 0, layer);
            x -= gap + digitWidth;
        }
    }

    /**
     * Nothing is drawn when every row fits. The thumb is (height - 2) * visible / total px tall,
     * at least 1, and slides in proportion to topRow / (total - visible). For example, height 75,
     * 4 of 10 rows and topRow 3 give a 29 px thumb 22 px down.
     */
    static void drawScrollBar(final int x, final int y, final int height, final int visibleRows, final int totalRows, final int topRow, final int layer) {
        if (visibleRows >= totalRows) {
            return;
        }
        SpriteResources.drawShape((byte) 1, x, y, 5, height, true, 20, 8993819, layer);
        final int thumb = Math.max(1, (height - 2) * visibleRows / totalRows);
        SpriteResources.drawShape((byte) 1, x + 1, y + 1 + (height - 2 - thumb) * topRow / (totalRows - visibleRows), 3, thumb, true, 20, 11499279, layer);
    }

    /**
     * The page count and left edge are computed from infoLines, which has one page. The four
     * recruit lines all fit on that page, 25 px apart.
     */
    public void drawRecruitPage() {
        drawBackdrop(Camera.cameraX, Camera.cameraY, 10000);
        drawWindow(Camera.cameraX, Camera.cameraY, 240, 320, 10000);
        this.pageCount = (GameCanvas.infoLines.length - 1) / 6 + 1;
        if (cursorIndex >= this.pageCount || cursorIndex < 0) {
            cursorIndex = (cursorIndex + this.pageCount) % this.pageCount;
        }
        final int first = cursorIndex * 6;

        final int textX = Camera.cameraX + 120 - smallFont.stringWidth(GameCanvas.infoLines[1]) / 2;
        for (int i = 0; i < 6 && first + i < GameCanvas.recruitLines.length; ++i) {
            SpriteResources.drawString((byte) 4, GameCanvas.recruitLines[first + i], textX, Camera.cameraY + 30 + i * 25, 20, 7284483, 10000);
        }

        drawPageArrows(Camera.cameraX, Camera.cameraY, false, true, 10000);
    }


    /**
     * Draws a filled rounded body with four nested outlines, each one pixel further in, then
     * corner image 69 at all four corners, each with its own anchor and transform.
     */
    public static void drawWindow(int x, int y, int w, int h, int layer) {
        SpriteResources.drawCurvedShape((byte) 0, x, y, w, h, 6, 6, true, 20, 16376721, layer);
        SpriteResources.drawCurvedShape((byte) 0, x, y, w - 1, h - 1, 6, 6, false, 20, 4390912, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 1, y + 1, w - 3, h - 3, 6, 6, false, 20, 15639910, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 2, y + 2, w - 5, h - 5, 6, 6, false, 20, 12018705, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 3, y + 3, w - 7, h - 7, 6, 6, false, 20, 4390912, layer);

        SpriteResources.drawImage(69, x, y, 20, (byte) 0, layer);
        SpriteResources.drawImage(69, x + w, y, 24, (byte) 1, layer);
        SpriteResources.drawImage(69, x, y + h, 36, (byte) 2, layer);
        SpriteResources.drawImage(69, x + w, y + h, 40, (byte) 3, layer);
    }

    /**
     * The same window as drawWindow, but with different inner outline colours and corner image 70.
     * It frames speaker text and choice footers.
     */
    public static void drawWindowAlt(int x, int y, int w, int h, int layer) {
        SpriteResources.drawCurvedShape((byte) 0, x, y, w, h, 6, 6, true, 20, 16376721, layer);
        SpriteResources.drawCurvedShape((byte) 0, x, y, w - 1, h - 1, 6, 6, false, 20, 4390912, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 1, y + 1, w - 3, h - 3, 6, 6, false, 20, 15639910, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 2, y + 2, w - 5, h - 5, 6, 6, false, 20, 7546624, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 3, y + 3, w - 7, h - 7, 6, 6, false, 20, 15515243, layer);

        SpriteResources.drawImage(70, x, y, 20, (byte) 0, layer);
        SpriteResources.drawImage(70, x + w, y, 24, (byte) 1, layer);
        SpriteResources.drawImage(70, x, y + h, 36, (byte) 2, layer);
        SpriteResources.drawImage(70, x + w, y + h, 40, (byte) 3, layer);
    }

    /**
     * Draws an outline only, with no fill, so it marks a row without hiding what is drawn there.
     */
    public static void drawHighlight(int x, int y, int w, int h, int layer) {
        SpriteResources.drawCurvedShape((byte) 0, x, y, w, h, 6, 6, false, 20, 0, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 1, y + 1, w - 2, h - 2, 6, 6, false, 20, 4913838, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 2, y + 2, w - 4, h - 4, 6, 6, false, 20, 0, layer);
    }

    /**
     * Draws an outline plus a fill one pixel inside it, used as the background of list rows.
     */
    public static void drawInset(int x, int y, int w, int h, int layer) {
        SpriteResources.drawCurvedShape((byte) 0, x, y, w, h, 6, 6, false, 20, 11432467, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 1, y + 1, w - 2, h - 2, 6, 6, true, 20, 15120474, layer);
    }

    public static void drawTabHighlight(int x, int y, int w, int h, int layer) {
        SpriteResources.drawCurvedShape((byte) 0, x, y, w, h, 6, 6, false, 20, 7667712, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 1, y + 1, w - 2, h - 2, 6, 6, false, 20, 16725248, layer);
    }

    /**
     * flag picks between two colour schemes for the fill and outline.
     */
    public static void drawSelectionBar(int x, int y, int w, int h, int layer, boolean flag) {
        SpriteResources.drawCurvedShape((byte) 0, x, y, w, h, 2, 2, true, 20, flag ? 1646981 : 65611, layer);
        SpriteResources.drawCurvedShape((byte) 0, x, y, w - 1, h - 1, 2, 2, false, 20, flag ? 7968511 : 143055, layer);
    }

    /**
     * first draws the bottom-left soft-key glyph and last draws the bottom-right one, each made of
     * two cut-outs of image 312.
     */
    public static void drawPageArrows(int x, int y, boolean first, boolean last, int layer) {
        if (first) {
            SpriteResources.drawImageRegion(312, x + 10, y + 320 - 10, 0, 0, 32, 15, 36, (byte) 0, layer);
            SpriteResources.drawImageRegion(312, x + 10, y + 320 - 2 - 10, 0, 15, 32, 11, 36, (byte) 0, layer);
        }
        if (last) {
            SpriteResources.drawImageRegion(312, x + 240 - 10, y + 320 - 10, 0, 0, 32, 15, 40, (byte) 0, layer);
            SpriteResources.drawImageRegion(312, x + 240 - 10, y + 320 - 2 - 10, 32, 15, 32, 11, 40, (byte) 0, layer);
        }
    }


    public static void drawBackdrop(int x, int y, int layer) {
        SpriteResources.drawShape((byte) 1, x, y, 240, 320, true, 20, 0, layer);
    }

    /**
     * Draws a hero card: frame, a class face from image 200 in a two-column grid of 43 by 23
     * cells, and hp and mp numbers with 40 px bars. Class 3 uses source x 43 and y 23. Each bar is
     * 40 * value / max wide, so maximum hp and mp must be above 0.
     */
    public static void drawCharCard(int x, int y, int layer, PlayerCharacter hero, boolean selected, boolean steady) {
        int[] frameColors;
        int max;
        SpriteResources.drawImage(202, x, y, 20, (byte) 0, layer);
        SpriteResources.drawImageRegion(200, x + 3, y + 3, hero.classId % 2 * 43, hero.classId / 2 * 23, 43, 23, 20, (byte) 0, layer);
        max = hero.getMaxHp();
        drawNumber((short) 288, hero.hp, x + 19, y + 32, 1, layer, false);
        drawNumber((short) 288, max, x + 29, y + 32, 1, layer, true);
        SpriteResources.drawCurvedShape((byte) 0, x + 6, y + 37, 40 * hero.hp / max, 3, 1, 1, true, 20, 16711680, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 6, y + 37, 40, 2, 1, 1, false, 20, 7798793, layer);

        max = hero.getMaxMp();

        drawNumber((short) 289, hero.mp, x + 19, y + 41, 1, layer, false);
        drawNumber((short) 289, max, x + 29, y + 41, 1, layer, true);
        SpriteResources.drawCurvedShape((byte) 0, x + 6, y + 45, 40 * hero.mp / max, 3, 1, 1, true, 20, 1778, layer);
        SpriteResources.drawCurvedShape((byte) 0, x + 6, y + 45, 40, 2, 1, 1, false, 20, 5984, layer);

        if (!selected) {
            return;
        }
        switch (hero.classId) {
            case 0: {
                frameColors = new int[]{65280, 5296703, 40960, 5296703};
                break;
            }
            case 1: {
                frameColors = new int[]{16711680, 13500416, 7798793, 13500416};
                break;
            }
            case 2: {
                frameColors = new int[]{65535, 56797, 42662, 56797};
                break;
            }
            case 3: {
                frameColors = new int[]{5614335, 35054, 21947, 35054};
                break;
            }
            default: {
                frameColors = new int[]{65280, 5296703, 40960, 5296703};
                break;
            }
        }
        // A selected card gets a frame in the hero's class colours. It flashes through three
        // colours unless steady holds it on the first.
        SpriteResources.drawCurvedShape((byte) 0, x + 1, y + 1, 48, 51, 6, 6, false, 20, steady ? frameColors[0] : frameColors[GameMIDlet.frameCount % 3], layer);
    }

    /**
     * The status tab shows arrows instead of the gold line. Every other tab animates the gold icon
     * through four frames and draws the gold amount. The current tab's label and highlight move 28
     * px per tab, so tab 3 sits 84 px right of tab 0.
     */
    public void drawTabBar(int x, int offsetX, int y, int offsetY) {
        SpriteResources.drawImage(57, x + offsetX, y + offsetY + 23, 20, (byte) 0, 10000);
        if (tabIndex != 1) {
            int[][] frames = new int[][]{{0, 0, 12, 12}, {12, 0, 11, 12}, {23, 0, 2, 12}, {26, 0, 10, 12}};
            tabIconFrame++;
            if (tabIconFrame > frames.length - 1) {
                tabIconFrame = 0;
            }
            SpriteResources.drawImageInts(112, x + offsetX + 59, y + offsetY + 188, frames[tabIconFrame], 17, (byte) 0, 10000);
            drawNumber((short) 197, GameWorld.gold, x + offsetX + 75, y + offsetY + 190, 1, 10000, true);
        }
        else {
            int[][] frames = new int[][] {{0, 0, 37, 14}, {0, 15, 37, 15}, {37, 0, 15, 13}, {37, 14, 15, 11}};
            tabAnim++;
            if (tabAnim > 3) {
                tabAnim = 2;
            }
            int frameIndex;
            switch (currentState) {
                case stateGameMenu:
                    frameIndex = 1;
                    break;
                default:
                    frameIndex = 0;
            }
            if (selectingFlag) {
                SpriteResources.drawImageInts(314, x + 120, y + offsetY + 186, frames[frameIndex], 17, (byte) 0, 10000);
                if (currentState == stateGameMenu) {
                    SpriteResources.drawImageInts(314, x + 120, y + offsetY + 178, frames[tabAnim], 17, (byte) 0, 10000);
                } else {
                    SpriteResources.drawImageInts(314, x + 120, y + offsetY + 178, frames[tabAnim], 17, (byte) 2, 10000);
                }
            }
        }
        SpriteResources.drawImage(230, x + offsetX, y + offsetY, 20, (byte) 0, 10000);
        SpriteResources.drawImageRegion(229, x + offsetX + 7 + 28 * tabSlots[tabIndex], y + offsetY + 7, 0, 13 * tabSlots[tabIndex], 22, 13, 20, (byte) 0, 10000);
        drawTabHighlight(x + offsetX + 2 + 28 * tabSlots[tabIndex], y + offsetY + 2, 30, 23, 10000);
    }

    /**
     * Draws the tab bar and then the selected tab's panel, all at layer 10000 and offset 32, 58
     * from the camera.
     */
    public void drawMenuScreen(final int tab) {
        int tx = Camera.cameraX;
        int ty = Camera.cameraY;
        drawBackdrop(tx, ty, 10000);
        final int offsetX = 32;
        final int offsetY = 58;
        int x = tx + offsetX;
        int y = ty + offsetY;
        tabSlots = new byte[]{0, 1, 2, 3, 4, 5};
        drawTabBar(tx, offsetX, ty, offsetY);

        switch (tabIndex) {
            case 0: {
                drawPartyList(x, y, rowIndex);
                break;
            }
            case 1: {
                drawStatusPanel(x, y);
                break;
            }
            case 2: {
                drawEquipPanel(x, y, -1);
                break;
            }
            case 3: {
                drawItemListPanel(x, y, subIndex);
                break;
            }
            case 4: {
                drawTaskList(x, y);
                break;
            }
            case 5: {
                drawSettingsList(x, y, optionIndex);
                break;
            }
            default:
                break;
        }
    }

    // Toggles a member in the battle line-up: adds it while fewer than three are set, otherwise removes it.
    public void toggleLineup(int change) {
        // Changes only the line-up. While it has fewer than three members and the id is absent,
        // the id is appended, so {0, 2} toggling 5 gives {0, 2, 5}. Otherwise the id is removed,
        // but only while more than one member remains, so {0, 2} toggling 2 gives {0} and a lone
        // member cannot be removed. A full line-up toggling an absent id is left unchanged.
        if (GameWorld.lineupIds.length < 3) {
            byte[] array = {99, 99, 99};
            int len = 0;
            for (int i = 0; i < GameWorld.lineupIds.length; i++) {
                if (GameWorld.lineupIds[i] != change) {
                    array[i] = GameWorld.lineupIds[i];
                    len++;
                }
            }
            if (GameWorld.lineupIds.length == len) {
                GameWorld.lineupIds = new byte[len + 1];
                for (int i = 0; i < len; i++) {
                    GameWorld.lineupIds[i] = array[i];
                }
                GameWorld.lineupIds[len] = (byte) change;
                for (int i = 0; i < GameWorld.lineupIds.length; i++) {
                }
                return;
            }
        }
        if (GameWorld.lineupIds.length > 1) {
            byte[] array = {99, 99, 99};
            int len = 0;
            for (int i = 0; i < GameWorld.lineupIds.length; i++) {
                if (GameWorld.lineupIds[i] != change) {
                    array[len] = GameWorld.lineupIds[i];
                    len++;
                }
            }
            GameWorld.lineupIds = new byte[len];
            for (int i = 0; i < len; i++) {
                GameWorld.lineupIds[i] = array[i];
            }
        }
    }

    /**
     * Draws one inset row per party member, 20 px apart. iconSources maps a hero id to its row in
     * name strip 304, with ids 0 and 1 sharing row 0.
     */
    public void drawPartyList(int x, int y, int rowIndex) {
        int[] iconSources = new int[]{0, 0, 1, 3, 2, 4, 5, 6};
        for (int i = 0; i < GameWorld.partyIds.length; ++i) {
            drawInset(x + 22, y + 34 + i * 20, 130, 17, 10000);
            SpriteResources.drawImageRegion(304, x + 30, y + 38 + i * 20, 0, iconSources[GameWorld.partyIds[i]] * 11, 35, 11, 20, (byte) 0, 10000);
        }
        // Mark the members that are in the battle line-up.
        for (int i = 0; i < GameWorld.lineupIds.length; ++i) {
            // A line-up id not found in the party leaves row at 0, so its marker falls on the
            // first row.
            int row = 0;
            for (int j = 0; j < GameWorld.partyIds.length; j++) {
                if (GameWorld.lineupIds[i] == GameWorld.partyIds[j]) {
                    row = j;
                    break;
                }
            }
            SpriteResources.drawImage(68, x + 118, y + 36 + row * 20, 20, (byte) 0, 10000);
        }
        if (selectingFlag) {
            drawHighlight(x + 19, y + 31 + this.rowIndex * 20, 136, 23, 10000);
            SpriteResources.drawImageRegion(304, x + 30, y + 38 + this.rowIndex * 20, 35, iconSources[GameWorld.partyIds[this.rowIndex]] * 11, 35, 11, 20, (byte) 0, 10000);
        }
    }


    /**
     * Draws five rows 22 px apart, with labels from image 303. The selected row uses the
     * highlighted labels from source x 47.
     */
    public void drawSettingsList(int x, int y, int option) {
        for (int i = 0; i < 5; ++i) {
            drawInset(x + 22, y + 51 + i * 22, 130, 17, 10000);
            SpriteResources.drawImageRegion(303, x + 63, y + 53 + i * 22, 0, i * 11, 47, 11, 20, (byte) 0, 10000);
        }

        if (selectingFlag) {
            drawHighlight(x + 19, y + 48 + option * 22, 136, 23, 10000);
            SpriteResources.drawImageRegion(303, x + 63, y + 53 + option * 22, 47, option * 11, 47, 11, 20, (byte) 0, 10000);
        }
    }


    /**
     * Shows the hero at rowOffset: portrait, name, level, and an experience bar of 25 * exp /
     * expToNextLevel px. It also draws hp and mp bars of 50 * value / max px and five stat rows 16
     * px apart. With hp 30 of 120, the bar is 12 px. expToNextLevel and the maximums must be above
     * 0.
     */
    public void drawStatusPanel(int x, int y) {
        short[] portraits = {207, 208, 209, 210, 211, 212, 213, 214, 215, 216};
        SpriteResources.drawImageRegion(portraits[GameWorld.partyIds[rowOffset]], x + 60, y + 70, 0, 0, 103, 106, 20, (byte) 0, 10000);

        if (selectingFlag) {
            byte[][] frames = {{0, 0, 12, 13}, {12, 0, 11, 13}};
            toggleFrame++;
            if (toggleFrame > 1) {
                toggleFrame = 0;
            }
            SpriteResources.enqueueImageBytes(50, x + 10, y + 47, frames[toggleFrame], 36, (byte) 0, 10000);
            SpriteResources.enqueueImageBytes(50, x + 154, y + 47, frames[toggleFrame], 36, (byte) 1, 10000);
        }

        drawInset(x + 25, y + 32, 125, 18, 10000);

        PlayerCharacter hero = GameWorld.heroes[GameWorld.partyIds[rowOffset]];
        int[] iconSource = new int[]{0, 0, 1, 3, 2, 4, 5, 6};
        SpriteResources.drawImageRegion(304, x + 30, y + 35, 0, 11 * iconSource[GameWorld.partyIds[rowOffset]], 35, 11, 20, (byte) 0, 10000);
        SpriteResources.drawImageRegion(292, x + 70, y + 35, 0, 0, 23, 11, 20, (byte) 0, 10000);
        drawNumber((short) 219, hero.level, x + 98, y + 36, 2, 10000, true);

        int expLen = 25 * hero.exp / hero.expToNextLevel;
        SpriteResources.drawImageRegion(146, x + 118, y + 37, 0, 4, 29, 8, 20, (byte) 0, 10000);
        SpriteResources.drawImageRegion(146, x + 120, y + 39, 1, 0, expLen, 4, 20, (byte) 0, 10000);

        SpriteResources.drawImageRegion(205, x + 14, y + 56, 54, 0, 11, 10, 20, (byte) 0, 10000);
        SpriteResources.drawImageRegion(205, x + 14, y + 68, 65, 0, 11, 10, 20, (byte) 0, 10000);

        int hpLen = 50 * hero.hp / hero.getMaxHp();
        SpriteResources.drawImageRegion(205, x + 26, y + 57, 0, 8, 54, 8, 20, (byte) 0, 10000);
        SpriteResources.drawImageRegion(205, x + 28, y + 59, 1, 0, hpLen, 4, 20, (byte) 0, 10000);

        int mpLen = 50 * hero.mp / hero.getMaxMp();
        SpriteResources.drawImageRegion(205, x + 26, y + 70, 0, 8, 54, 8, 20, (byte) 0, 10000);
        SpriteResources.drawImageRegion(205, x + 28, y + 71, 1, 3, mpLen, 4, 20, (byte) 0, 10000);

        drawNumber((short) 293, hero.hp, x + 90, y + 56, 2, 10000, true);
        SpriteResources.drawImageRegion(293, x + 122, y + 56, 70, 0, 7, 9, 20, (byte) 0, 10000);
        drawNumber((short) 293, hero.getMaxHp(), x + 129, y + 56, 2, 10000, true);

        drawNumber((short) 293, hero.mp, x + 90, y + 69, 2, 10000, true);
        SpriteResources.drawImageRegion(293, x + 122, y + 69, 70, 0, 7, 9, 20, (byte) 0, 10000);
        drawNumber((short) 293, hero.getMaxMp(), x + 129, y + 69, 2, 10000, true);

        for (int a = 0; a < 5; a++) {
            SpriteResources.drawImageRegion(291, x + 12, y + 90 + a * 16, 0, 14 * a, 15, 14, 20, (byte) 0, 10000);
            SpriteResources.drawImageRegion(292, x + 30, y + 90 + a * 16, 0, 33 + 11 * a, 23, 11, 20, (byte) 0, 10000);
        }
        drawNumber((short) 293, hero.getAttack(), x + 58, y + 90, 2, 10000, true);
        drawNumber((short) 293, hero.getDefense(), x + 58, y + 90 + 16, 2, 10000, true);
        drawNumber((short) 293, hero.getSpeed(), x + 58, y + 90 + 32, 2, 10000, true);
        drawNumber((short) 293, hero.getAccuracy(), x + 58, y + 90 + 48, 2, 10000, true);
        drawNumber((short) 293, hero.getFlatBonus(), x + 58, y + 90 + 64, 2, 10000, true);
        drawPageArrows(x, y, false, true, 10000);
    }

    /**
     * Draws four slot rows 23 px apart. The fourth slot reuses the third slot's icon, just as
     * buildEquipChoices gives it the third slot's type. For the selected slot's item, only
     * non-zero bonuses are listed, packed in order into the five positions.
     */
    public void drawEquipPanel(int x, int y, int n4) {
        PlayerCharacter hero = GameWorld.heroes[GameWorld.partyIds[heroIndex]];
        SpriteResources.drawImage(201, x + 14, y + 52, 20, (byte) 0, 10000);

        int srcX = GameWorld.partyIds[heroIndex] % 2 * 43;
        SpriteResources.drawImageRegion(200, x + 14 + 2, y + 52 + 4, srcX, GameWorld.partyIds[heroIndex] / 2 * 23, 36, 20, 20, (byte) 0, 10000);
        drawNumber((short) 219, hero.level, x + 14 + 4, y + 52 + 30, 2, 10000, true);

        if (selectingFlag) {
            SpriteResources.drawImageRegion(50, x + 4, y + 73, 12, 0, 12, 13, 36, (byte) 0, 10000);
            SpriteResources.drawImageRegion(50, x + 52, y + 73, 12, 0, 12, 13, 36, (byte) 1, 10000);
        }

        for (int i = 0; i < 3; i++) {
            SpriteResources.drawImageRegion(144, x + 62, y + 33 + i * 23, 0, 20 * i, 20, 20, 20, (byte) 0, 10000);
        }
        SpriteResources.drawImageRegion(144, x + 62, y + 33 + 69, 0, 40, 20, 20, 20, (byte) 0, 10000);

        for (int i = 0; i < 4; i++) {
            drawInset(x + 84, y + 31 + i * 23, 85, 22, 10000);
            if (hero.equipIds[i] != -1) {
                SpriteResources.drawString((byte) 4, GameWorld.equipDefs[hero.equipIds[i]].name, x + 85, y + 31 + 1 + (22 - fontHeight) / 2 + i * 23, 20, i == slotCursor ? 16711680 : 0, 10000);
            }
        }

        if (selectingFlag) {
            drawTabHighlight(x + 60, y + 31 + slotCursor * 23, 24, 24, 10000);
        }

        SpriteResources.drawShape((byte) 1, x + 3, y + 128, 170, 1, true, 20, 12018705, 10000);
        SpriteResources.drawShape((byte) 1, x + 3, y + 129, 170, 1, true, 20, 7546624, 10000);
        SpriteResources.drawShape((byte) 1, x + 3, y + 130, 170, 1, true, 20, 12018705, 10000);
        if (hero.equipIds[slotCursor] != -1) {
            int[] results = new int[5];
            results[0] = GameWorld.equipDefs[hero.equipIds[slotCursor]].attackBonus;
            results[1] = GameWorld.equipDefs[hero.equipIds[slotCursor]].defenseBonus;
            results[2] = GameWorld.equipDefs[hero.equipIds[slotCursor]].speedBonus;
            results[3] = GameWorld.equipDefs[hero.equipIds[slotCursor]].accuracyBonus;
            results[4] = GameWorld.equipDefs[hero.equipIds[slotCursor]].flatBonus;

            int[][] ints = new int[][] {{7, 135}, {62, 135}, {120, 135}, {7, 153}, {62, 153}};
            int length = 0;
            for (int l = 0; l < results.length; l++) {
                if (results[l] != 0) {
                    SpriteResources.drawImageRegion(291, x + ints[length][0], y + ints[length][1], 0, 14 * l, 15, 14, 20, (byte) 0, 10000);
                    drawNumber((short) 219, results[l], x + ints[length][0] + 18, y + ints[length][1] + 2, 2, 10000, true);
                    length++;
                }
            }
            drawScrollText(GameWorld.equipDefs[hero.equipIds[slotCursor]].description, 2, x + 7, y + 153, 156, 20, 7284483, 10000);
        }
        drawPageArrows(x, y, true, true, 10000);
    }

    // Collects the owned equipment that fits the given slot type; row 0 is the "unequip" entry.
    public void buildEquipChoices(int side, int row) {
        // An item fits when wearerClass is 0, when it equals side, or when it is 1 and side is 0,
        // 1 or 2; here side is the hero id. Row 0 stays zero-filled for the unequip entry. When
        // nothing fits, the single row is {-1, 1}. The picker cursor is cursorIndex, which
        // switchState resets to 0.
        int length = 1;

        for (int i = 0; i < GameWorld.equipBag.size(); i++) {
            short[] array = (short[]) GameWorld.equipBag.elementAt(i);
            if (GameWorld.equipDefs[array[0]].slot == row && (GameWorld.equipDefs[array[0]].wearerClass == 0 || GameWorld.equipDefs[array[0]].wearerClass == side || (GameWorld.equipDefs[array[0]].wearerClass == 1 && (side == 1 || side == 0 || side == 2)))) {
                length++;
            }
        }
        // A second pass fills the rows, so equipChoices can be sized exactly before anything is
        // copied in.
        if (length != 1) {
            equipChoices = new short[length][2];
            int z = 1;
            for (int i = 0; i < GameWorld.equipBag.size(); i++) {
                short[] array = (short[]) GameWorld.equipBag.elementAt(i);
                if (GameWorld.equipDefs[array[0]].slot == row && (GameWorld.equipDefs[array[0]].wearerClass == 0 || GameWorld.equipDefs[array[0]].wearerClass == side || (GameWorld.equipDefs[array[0]].wearerClass == 1 && (side == 0 || side == 2 || side == 1)))) {
                    equipChoices[z][0] = array[0];
                    equipChoices[z][1] = array[1];
                    z++;
                }
            }
        } else {
            equipChoices = new short[][]{{-1, 1}};
        }
        switchState(stateEquipPick);
        scrollTop = 0;
        itemIndex = 0;
    }

    /**
     * Shows four rows of choices with the owned count, in red when the hero's level is below the
     * item's. For a real item, its non-zero bonuses are listed and compared with the item worn in
     * this slot.
     */
    public void drawEquipPicker() {
        PlayerCharacter hero = GameWorld.heroes[GameWorld.partyIds[heroIndex]];
        int tx = Camera.cameraX;
        int ty = Camera.cameraY;
        drawBackdrop(tx, ty, 10000);
        final int offsetY = 58;
        final int offsetX = 32;
        int x = tx + offsetX;
        int y = ty + offsetY;
        drawWindow(x, y, 176, 204, 10000);
        SpriteResources.drawShape((byte) 1, x + 3, y + 140, 170, 1, true, 20, 12018705, 10000);
        SpriteResources.drawShape((byte) 1, x + 3, y + 141, 170, 1, true, 20, 7546624, 10000);
        SpriteResources.drawShape((byte) 1, x + 3, y + 142, 170, 1, true, 20, 12018705, 10000);

        for (int l = scrollTop; l < Math.min(scrollTop + 4, equipChoices.length); l++) {
            int s = (l - scrollTop);
            drawInset(x + 11, y + 9 + 25 * s, 145, 25, 10000);
            if (l == cursorIndex) {
                drawHighlight(x + 11, y + 9 + 25 * s, 145, 25, 10000);
            }
            if (l == 0) {
                SpriteResources.drawString((byte) 4, "卸下", x + 11 + 10, y + 9 + (25 - fontHeight) / 2 + 25 * s, 20, 16741311, 10000);
            }
            else {
                int foreColor;
                if (hero.level < GameWorld.equipDefs[equipChoices[l][0]].level) {
                    foreColor = 16711680;
                }
                else {
                    foreColor = 7284483;
                }
                SpriteResources.drawString((byte) 4, GameWorld.equipDefs[equipChoices[l][0]].name, x + 11 + 10, y + 1 + 9 + (25 - fontHeight) / 2 + 25 * s, 20, foreColor, 10000);
                drawNumber((short) 219, equipChoices[l][1], x + 11 + 10 + 80, y + 1 + 9 + 7 + 25 * s, 2, 10000, true);
            }
        }

        drawScrollBar(x + 160, y + 10, 99, 4, equipChoices.length, scrollTop, 10000);

        if (cursorIndex != 0) {
            int[] params = new int[5];
            params[0] = GameWorld.equipDefs[equipChoices[cursorIndex][0]].attackBonus;
            params[1] = GameWorld.equipDefs[equipChoices[cursorIndex][0]].defenseBonus;
            params[2] = GameWorld.equipDefs[equipChoices[cursorIndex][0]].speedBonus;
            params[3] = GameWorld.equipDefs[equipChoices[cursorIndex][0]].accuracyBonus;
            params[4] = GameWorld.equipDefs[equipChoices[cursorIndex][0]].flatBonus;

            // Difference against the item currently worn in this slot.
            int[] modifiers = new int[5];
            // With an empty slot, every difference stays 0 and no arrows are drawn. Otherwise the
            // left half of image 51 marks a drop and the right half marks a gain.
            if (hero.equipIds[slotCursor] != -1) {
                modifiers[0] = params[0] - GameWorld.equipDefs[hero.equipIds[slotCursor]].attackBonus;
                modifiers[1] = params[1] - GameWorld.equipDefs[hero.equipIds[slotCursor]].defenseBonus;
                modifiers[2] = params[2] - GameWorld.equipDefs[hero.equipIds[slotCursor]].speedBonus;
                modifiers[3] = params[3] - GameWorld.equipDefs[hero.equipIds[slotCursor]].accuracyBonus;
                modifiers[4] = params[4] - GameWorld.equipDefs[hero.equipIds[slotCursor]].flatBonus;
            }
            int[][] ints = new int[][] {{7, 145}, {62, 145}, {120, 145}, {7, 160}, {62, 160}};
            int length = 0;
            drawScrollText(GameWorld.equipDefs[equipChoices[cursorIndex][0]].description, 2, x + 7, y + 162, 156, 20, 7284483, 10000);

            for (int l = 0; l < params.length; l++) {
                if (params[l] != 0) {
                    SpriteResources.drawImageRegion(291, x + ints[length][0], y + ints[length][1], 0, 14 * l, 15, 14, 20, (byte) 0, 10000);
                    drawNumber((short) 219, params[l], x + ints[length][0] + 15, y + ints[length][1] + 2, 0, 10000, true);

                    if (modifiers[l] < 0) {
                        SpriteResources.drawImageRegion(51, x + ints[length][0] + 15 + 30, y + ints[length][1], 0, 0, 8, 11, 20, (byte) 0, 10000);
                    }
                    if (modifiers[l] > 0) {
                        SpriteResources.drawImageRegion(51, x + ints[length][0] + 15 + 30, y + ints[length][1], 8, 0, 8, 11, 20, (byte) 0, 10000);
                    }
                    length++;
                }
            }
        }
        drawPageArrows(tx, ty, true, true, 10000);
    }


    /**
     * Builds a label from each non-zero difference b minus a, for attack, defense, speed and the
     * two maximum bonuses, with a plus sign before gains. A null side counts as all zeros. Attack
     * 5 against 8, with everything else equal, gives the attack label followed by "+3".
     */
    public String statDiffText(EquipDef a, EquipDef b) {
        short aParam0 = 0;
        short aParam1 = 0;
        short aParam2 = 0;
        short aParam3 = 0;
        short aParam4 = 0;
        short sParam0 = 0;
        short sParam1 = 0;
        short sParam2 = 0;
        short sParam3 = 0;
        short sParam4 = 0;
        if (a != null) {
            aParam0 = a.attackBonus;
            aParam1 = a.defenseBonus;
            aParam2 = a.speedBonus;
            aParam3 = a.maxHpBonus;
            aParam4 = a.maxMpBonus;
        }
        if (b != null) {
            sParam0 = b.attackBonus;
            sParam1 = b.defenseBonus;
            sParam2 = b.speedBonus;
            sParam3 = b.maxHpBonus;
            sParam4 = b.maxMpBonus;
        }

        String currentActionString = ("" + ((sParam0 - aParam0 == 0) ? "" : ("攻" + ((sParam0 - aParam0 > 0) ? "+" : "") + (sParam0 - aParam0)))) +
                ((sParam1 - aParam1 == 0) ? "" : ("防" + ((sParam1 - aParam1 > 0) ? "+" : "") + (sParam1 - aParam1))) +
                ((sParam2 - aParam2 == 0) ? "" : ("速" + ((sParam2 - aParam2 > 0) ? "+" : "") + (sParam2 - aParam2))) +
                ((sParam3 - aParam3 == 0) ? "" : ("命" + ((sParam3 - aParam3 > 0) ? "+" : "") + (sParam3 - aParam3))) +
                ((sParam4 - aParam4 == 0) ? "" : ("魔" + ((sParam4 - aParam4 > 0) ? "+" : "") + (sParam4 - aParam4)));
        return currentActionString;
    }


    /**
     * Points itemSource and itemList at one category: 0 for items, 1 for equipment, 2 for task
     * items. Other values leave both unchanged.
     */
    public void setListSource(int s) {
        switch (s) {
            case 0: {
                itemSource = GameWorld.itemDefs;
                itemList = GameWorld.bagList;
                break;
            }
            case 1: {
                itemSource = GameWorld.equipDefs;
                itemList = GameWorld.equipBag;
                break;
            }
            case 2: {
                itemSource = GameWorld.taskDefs;
                itemList = GameWorld.taskBag;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Category s is highlighted while its column has focus. The list shows four rows, and the row
     * at itemIndex is red only while the list has focus; the rest are black. The selected row's
     * description is shown only in the game menu while a tab is entered, with a placeholder when
     * the list is empty.
     */
    public void drawItemListPanel(int x, int y, int s) {
        if (selectingFlag && listMode == 0) {
            drawHighlight(x + 4, y + 46 + s * 24, 34, 24, 10000);
        }
        drawInset(x + 6, y + 48 + s * 24, 30, 20, 10000);

        for (int i = 0; i < 3; i++) {
            SpriteResources.drawImageRegion(217, x + 10, y + 50 + i * 24, 0, 16 * i, 15, 16, 20, (byte) 0, 10000);
        }
        int listX = x + 35;
        int listY = y + 30;
        drawInset(listX, listY, 120, 96, 10000);

        for (int i = 0; i < 4; i++) {
            drawInset(listX, listY + i * 24, 125, 24, 10000);
        }

        int foreColor = 0;
        int size = itemList.size();
        if (size > 0) {
            for (int l = scrollTop; l < Math.min(scrollTop + 4, size); l++) {
                int s1 = (l - scrollTop);
                if (l == itemIndex) {
                    if (selectingFlag && listMode == 1) {
                        drawHighlight(listX, listY + s1 * 24, 125, 24, 10000);
                        foreColor = 16711680;
                    }
                } else {
                    foreColor = 0;
                }

                short[] array = (short[]) itemList.elementAt(l);
                SpriteResources.drawString((byte) 4, itemSource[array[0]].name, listX + 20, listY + (24 - fontHeight) / 2 + 1 + 24 * s1, 20, foreColor, 10000);
                drawNumber((short) 219, array[1], listX + 20 + 75, listY + 7 + 24 * s1, 2, 10000, true);
            }
            drawScrollBar(listX + 130, listY + 15, 75, 4, size, scrollTop, 10000);
        }
        SpriteResources.drawShape((byte) 1, x + 3, y + 130, 170, 1, true, 20, 12018705, 10000);
        SpriteResources.drawShape((byte) 1, x + 3, y + 131, 170, 1, true, 20, 7546624, 10000);
        SpriteResources.drawShape((byte) 1, x + 3, y + 132, 170, 1, true, 20, 12018705, 10000);

        if (currentState == stateGameMenu && selectingFlag) {
            drawScrollText(size > 0 ? itemSource[((short[]) itemList.elementAt(itemIndex))[0]].description : "空", 2, x + 8, y + 137, 155, 25, 8993819, 10000);
        }
    }

    /**
     * Each party row shows hp and mp bars 54 px wide, scaled as 54 * value / max. The row at
     * cursorIndex is highlighted.
     */
    public void drawItemTargets() {
        int tx = Camera.cameraX;
        int ty = Camera.cameraY;
        drawBackdrop(tx, ty, 10000);
        final int offsetY = 58;
        final int offsetX = 32;

        drawTabBar(tx, offsetX, ty, offsetY);
        int x = tx + offsetX;
        int y = ty + offsetY;

        int[] iconSource = new int[]{0, 0, 1, 3, 2, 4, 5, 6};

        for (int k = 0; k < GameWorld.partyIds.length; k++) {
            drawInset(x + 22, y + 35 + k * 20, 130, 18, 10000);

            SpriteResources.drawImageRegion(304, x + 30, y + 39 + k * 20, 0, iconSource[GameWorld.partyIds[k]] * 11, 35, 11, 20, (byte) 0, 10000);
            PlayerCharacter hero = GameWorld.heroes[GameWorld.partyIds[k]];

            int hpLen = 54 * hero.hp / hero.getMaxHp();
            SpriteResources.drawImageRegion(205, x + 30 + 50, y + 36 + k * 20, 0, 8, 54, 8, 20, (byte) 0, 10000);
            SpriteResources.drawImageRegion(205, x + 30 + 52, y + 38 + k * 20, 1, 0, hpLen, 4, 20, (byte) 0, 10000);

            int mpLen = 54 * hero.mp / hero.getMaxMp();
            SpriteResources.drawImageRegion(205, x + 30 + 50, y + 44 + k * 20, 0, 8, 54, 8, 20, (byte) 0, 10000);
            SpriteResources.drawImageRegion(205, x + 30 + 51, y + 45 + k * 20, 1, 3, mpLen, 4, 20, (byte) 0, 10000);
        }
        drawHighlight(x + 19, y + 33 + cursorIndex * 20, 136, 20, 10000);

        SpriteResources.drawImageRegion(304, x + 30, y + 39 + cursorIndex * 20, 35, iconSource[GameWorld.partyIds[cursorIndex]] * 11, 35, 11, 20, (byte) 0, 10000);
    }

    /**
     * Draws the skill list, then a window of party cards over it, 52 px apart. Mode 5 marks every
     * card; other modes mark only the card under the cursor.
     */
    public void drawSkillTargets() {
        drawSkillList();
        int tx = Camera.cameraX + 120 - 78 - 5;
        int ty = Camera.cameraY + 143 - 25 - 5;
        drawWindow(tx, ty, 166, 60, 10000);
        for (int i = 0; i < GameWorld.partyIds.length; i++) {
            drawCharCard(tx + 5 + 52 * i, ty + 5, 10000, GameWorld.heroes[GameWorld.partyIds[i]], actionTargetType == 5 || i == cursorIndex, false);
        }
    }

    // a = {cursor, top, count, visibleRows}; keeps cursor and top inside the list.
    public void clampIndexes(int[] a) {
        // For example, after selling the last of six items with cursor 5, top 1 and five rows, the
        // new count of 5 gives cursor 4 and top 0. An empty list gives cursor 0 and top 0.
        if (a[0] >= a[2]) {
            a[0] = Math.max(0, a[2] - 1);
        }
        if (a[1] + a[3] > a[2]) {
            a[1] = Math.max(0, a[2] - a[3]);
        }
    }


    /**
     * On success, the worn item goes back to the bag before the new one is taken out, and hp and
     * mp are trimmed to the new maximums.
     */
    public static boolean equipItem(PlayerCharacter hero, int slot, short equipCode) {
        if (hero.level >= GameWorld.equipDefs[equipCode].level) {
            if (hero.equipIds[slot] != -1) {
                GameWorld.awardItem(GameWorld.equipBag, GameWorld.equipDefs, hero.equipIds[slot], 1, false);
            }
            hero.equipIds[slot] = equipCode;
            clampStats(hero);
            GameWorld.removeItem(GameWorld.equipBag, equipCode, 1);
            return true;
        }

        GameCanvas.showMessage("需要等级" + GameWorld.equipDefs[equipCode].level, 1);
        return false;
    }

    public static void clampStats(PlayerCharacter hero) {
        if (hero.hp > hero.getMaxHp()) {
            hero.hp = hero.getMaxHp();
        }
        if (hero.mp > hero.getMaxMp()) {
            hero.mp = hero.getMaxMp();
        }
    }

    /**
     * usable == 1 means the item cannot be used here; otherwise the item's mode decides the
     * targets.
     */
    public static void startItemUse(int itemId) {
        if (GameWorld.itemDefs[itemId].usable == 1) {
            showMessage("无法使用", 1);
        }
        else {
            actionIndex = itemId;
            actionTargetType = GameWorld.itemDefs[itemId].mode;
            switchState(stateItemTarget);
        }
    }

    /**
     * castable == 1 means the skill cannot be cast here; otherwise the skill's target mode is
     * used.
     */
    public static void startSkillUse(int skillId) {
        if (GameWorld.skillDefs[skillId].castable == 1) {
            showMessage("无法使用", 1);
        }
        else {
            actionIndex = skillId;
            actionTargetType = GameWorld.skillDefs[skillId].targetMode;
            switchState(stateSkillTarget);
        }
    }


    /**
     * Draws three skill rows 26 px apart, each with its mp cost right-aligned when the cost is
     * above zero.
     */
    public void drawSkillPage(int n) {
        int tx = Camera.cameraX;
        int ty = Camera.cameraY;
        drawBackdrop(tx, ty, 10000);
        final int offsetY = 58;
        final int offsetX = 32;
        drawTabBar(tx, offsetX, ty, offsetY);
        int x = tx + offsetX;
        int y = ty + offsetY;
        PlayerCharacter hero = GameWorld.heroes[GameWorld.partyIds[heroIndex]];

        int[] iconSource = new int[]{0, 0, 1, 3, 2, 4, 5, 6};

        SpriteResources.drawImageRegion(304, x + 30, y + 35, 0, 11 * iconSource[GameWorld.partyIds[heroIndex]], 35, 11, 20, (byte) 0, 10000);
        SpriteResources.drawImageRegion(292, x + 70, y + 35, 0, 0, 23, 11, 20, (byte) 0, 10000);

        drawNumber((short) 219, hero.level, x + 98, y + 36, 2, 10000, true);

        int expLen = 25 * hero.exp / hero.expToNextLevel;
        SpriteResources.drawImageRegion(146, x + 116, y + 35, 0, 4, 29, 8, 20, (byte) 0, 10000);
        SpriteResources.drawImageRegion(146, x + 116 + 2, y + 35 + 2, 1, 0, expLen, 4, 20, (byte) 0, 10000);

        if (selectingFlag) {
            SpriteResources.drawImageRegion(50, x + 10, y + 47, 12, 0, 12, 13, 36, (byte) 0, 10000);
            SpriteResources.drawImageRegion(50, x + 152, y + 47, 12, 0, 12, 13, 36, (byte) 1, 10000);
        }

        for (int i = 0; i < 3; i++) {
            drawInset(x + 16, y + 53 + 26 * i, 144, 25, 10000);
        }
        if (hero.skills != null) {
            int length = hero.skills.length;
            for (int l = scrollTop; l < Math.min(scrollTop + 3, length); l++) {
                int s = (l - scrollTop);
                if (l == skillCursor) {
                    drawHighlight(x + 16, y + 53 + 26 * s, 144, 25, 10000);
                }
                SkillData meta = GameWorld.skillDefs[hero.skills[l]];
                int color = 7284483;
                SpriteResources.drawString((byte) 4, meta.name, x + 16 + 8, y + 1 + 53 + (26 - fontHeight) / 2 + 26 * s, 20, color, 10000);
                if (meta.mpCost > 0) {
                    SpriteResources.drawImageRegion(205, x + 153, y + 2 + 53 + (26 - fontHeight) / 2 + 26 * s, 65, 0, 11, 10, 24, (byte) 0, 10000);
                    SpriteResources.drawString((byte) 4, "" + meta.mpCost, x + 142, y + 1 + 53 + (26 - fontHeight) / 2 + 26 * s, 24, color, 10000);
                }
            }
            drawScrollBar(x + 176 - 10, y + 53, 78, 3, length, scrollTop, 10000);
        }
        drawPageArrows(tx, ty, true, true, 10000);
    }

    /**
     * Draws the skill page and, below it, the description of the skill at skillCursor.
     */
    public void drawSkillList() {
        int tx = Camera.cameraX;
        int ty = Camera.cameraY;
        PlayerCharacter hero = GameWorld.heroes[GameWorld.partyIds[heroIndex]];

        drawSkillPage(skillCursor);

        final int offsetY = 58;
        final int offsetX = 32;
        int x = tx + offsetX;
        int y = ty + offsetY;

        SpriteResources.drawShape((byte) 1, x + 3, y + 135, 170, 1, true, 20, 12018705, 10000);
        SpriteResources.drawShape((byte) 1, x + 3, y + 136, 170, 1, true, 20, 7546624, 10000);
        SpriteResources.drawShape((byte) 1, x + 3, y + 137, 170, 1, true, 20, 12018705, 10000);

        drawScrollText(hero.skills != null ? GameWorld.skillDefs[hero.skills[skillCursor]].description : "空", 2, x + 10, y + 140, 156, 26, 7284483, 10000);
    }

    // Splits the active task descriptions into 7-character lines, keeping each line's colour code.
    public static void buildTaskLines() {
        // A '#X' code changes the colour and does not count toward the seven characters, and each
        // line takes the colour in force when it closes. A ten-character task gives a line of
        // seven and a line of three. With no active tasks, a single placeholder line is used.
        int[] tskids = GameWorld.getTaskIds();
        if (tskids == null) {
            taskLines = new String[]{"无任务"};
            taskColors = new Character[]{new Character('A')};
            return;
        }
        Vector main = new Vector();
        Vector colors = new Vector();
        for (int i = 0; i < tskids.length; i++) {
            StringBuffer str = new StringBuffer();
            String task = GameWorld.taskTable[tskids[i]][1];
            int taskLen = task.length();
            char ch2 = 'A';
            for (int j = 0; j < taskLen; j++) {
                char ch = task.charAt(j);
                if (ch == '#') {
                    ch2 = task.charAt(++j);
                } else {
                    str.append(ch);
                }
                if (str.length() == 7) {
                    main.addElement(str.toString());
                    colors.addElement(new Character(ch2));
                    str = new StringBuffer();
                }
            }
            if (str.length() != 0) {
                main.addElement(str.toString());
                colors.addElement(new Character(ch2));
            }
        }
        taskLines = new String[main.size()];
        main.copyInto(taskLines);
        taskColors = new Character[colors.size()];
        colors.copyInto(taskColors);
    }


    /**
     * Shows five lines per page, and an out-of-range page is folded back by modulo. Lines start
     * where a seven-character line would sit centred in the 176 px panel.
     */
    private void drawTaskList(int x, int y) {
        taskPages = (taskLines.length - 1) / listRows + 1;
        if (cursorIndex >= taskPages || cursorIndex < 0) {
            cursorIndex = (cursorIndex + taskPages) % taskPages;
        }
        int startIdx = cursorIndex * listRows;
        int color = 7284483;

        for (int s = 0; s < listRows && startIdx + s < taskLines.length; ++s) {
            SpriteResources.drawString((byte) 4, taskLines[startIdx + s], x + (176 - charWidth * 7) / 2, y + 35 + s * 25, 20, color, 10000);
        }
        if (cursorIndex != 0) {
            SpriteResources.drawString((byte) 4, "<<", x + 120 - 1, y + 238, 40, 9979666, 10000);
        }
        if (cursorIndex != taskPages - 1) {
            SpriteResources.drawString((byte) 4, ">>", x + 120 + 1, y + 238, 36, 9979666, 10000);
        }

        drawPageArrows(x, y, false, true, 10000);
    }


    /**
     * Each slot is 50 px tall, with the cursor slot's fill drawn behind it. A used slot shows a
     * card and level for each line-up hero up to the first -1. An empty slot shows one of two
     * labels, depending on the slot and flag 3.
     */
    public void drawSaveSlots() {
        int tx = Camera.cameraX;
        int ty = Camera.cameraY;

        final int offsetY = 58;
        final int offsetX = 32;
        drawBackdrop(tx, ty, 5000);
        SpriteResources.drawImage(57, tx + offsetX, ty + offsetY + 23, 20, (byte) 0, 5000);
        int width = 170;
        int height = 200;
        int x = tx + 120 - width / 2;
        int y = ty + offsetY + 23;

        for (int i = 0; i < 3; i++) {
            SpriteResources.drawCurvedShape((byte) 0, x + 13, y + 8 + 50 * cursorIndex, 147, 48, 6, 6, true, 20, 16756548, 5000);
            if (saveDates[i][0] != 0) {
                for (int l = 0; l < saveIcons.length && saveIcons[i][l] >= 0; l++) {
                    SpriteResources.drawImage(201, x + 23 + l * 44, y + 11 + 50 * i, 20, (byte) 0, 10000);
                    SpriteResources.drawImageRegion(200, x + 23 + 2 + l * 44, y + 11 + 4 + 50 * i, saveIcons[i][l] % 2 * 43, saveIcons[i][l] / 2 * 23, 36, 20, 20, (byte) 0, 10000);
                    drawNumber((short) 219, saveLevels[i][l], x + 29 + l * 44, y + 41 + 50 * i, 2, 10000, true);
                }
                int[] al = new int[11];
                al[0] = saveDates[i][0] / 10;
                al[1] = saveDates[i][0] % 10;
                al[2] = 11;
                al[3] = saveDates[i][1] / 10;
                al[4] = saveDates[i][1] % 10;
                al[5] = -1;
                al[6] = saveDates[i][2] / 10;
                al[7] = saveDates[i][2] % 10;
                al[8] = 10;
                al[9] = saveDates[i][3] / 10;
                al[10] = saveDates[i][3] % 10;
                for (int l = 0; l < al.length; l++) {
                    if (al[l] < 0) {
                    }
                }
            }
            else {
                SpriteResources.drawString((byte) 4, i > 0 && Dialog.canBuy(dialog.flagIndex(3)) ? "未开启" : "无记录", x + width / 2, y + 8 + (48 - fontHeight) / 2 + 50 * i, 17, 7284483, 10000);
            }
        }
    }

    /**
     * Prices show as price * priceFac / 100 in integer arithmetic, so a price of 30 shows as 30, 7
     * or 60 for factors 100, 25 and 200. For every price factor used here, the selected row's
     * owned count comes from the equipment bag for EquipDef entries and from the item bag
     * otherwise. Five rows are visible.
     */
    public void drawShopList(int priceFac) {
        int tx = Camera.cameraX;
        int ty = Camera.cameraY;
        drawBackdrop(tx, ty, 10000);
        int x = tx + 32;
        int y = ty + 58;
        drawWindow(x, y, 176, 24, 10000);
        if (GameWorld.gold < 999999) {
            SpriteResources.drawString((byte) 4, "金:" + GameWorld.gold, x + 10, y + 2 + (24 - fontHeight) / 2, 20, 7284483, 10000);
        }
        else {
            SpriteResources.drawString((byte) 4, "金:??????", x + 10, y + 2 + (24 - fontHeight) / 2, 20, 7284483, 10000);
        }
        drawWindow(x, y + 24, 176, 146, 10000);

        int size = itemList.size();
        if (size != 0) {
            for (int i = scrollTop; i < Math.min(scrollTop + 5, size); i++) {
                int i2 = i - scrollTop;
                short[] array = (short[]) itemList.elementAt(i);
                BaseRecord meta = itemSource[array[0]];
                drawInset(x + 5, y + 24 + 10 + 26 * i2, 155, 25, 10000);
                if (i == listCursor) {
                    drawHighlight(x + 5, y + 24 + 10 + 26 * i2, 155, 25, 10000);
                    int q = array[1];
                    if (priceFac != 50) {
                        if (meta.getClass() == new EquipDef().getClass()) {
                            q = GameWorld.countItem(GameWorld.equipBag, itemSource, array[0]);
                        }
                        else {
                            q = GameWorld.countItem(GameWorld.bagList, itemSource, array[0]);
                        }
                    }
                    SpriteResources.drawString((byte) 4, "拥有:" + (q < 10 ? "0" : "") + q, x + 88 + 20, y + 2 + (24 - fontHeight) / 2, 20, 7284483, 10000);
                }
                int color = 7284483;
                SpriteResources.drawString((byte) 4, meta.name, x + 10, y + 24 + 10 + (26 - fontHeight) / 2 + 26 * i2, 20, color, 10000);

                SpriteResources.drawString((byte) 4, (meta.price * priceFac / 100) + "", x + 160 - 17, y + 24 + 10 + (26 - fontHeight) / 2 + 26 * i2, 24, color, 10000);
            }
            drawScrollBar(x + 176 - 10, y + 15 + 24, 110, 5, size, scrollTop, 10000);
        }
        drawWindow(x, y + 204 - 24 - 10, 176, 34, 10000);

        drawScrollText(size != 0 ? itemSource[((short[]) itemList.elementAt(listCursor))[0]].description : "空", 2, x + 10, y + 204 - 28, 156, 20, 7284483, 10000);
        drawPageArrows(tx, ty, true, true, 10000);
    }

    /**
     * The amount starts at one, or at 0 when nothing can be added; holding 99 of an item gives max
     * 0.
     */
    public void openQuantity(int id, int max) {
        buyAmount = Math.min(1, max);
        quantityItem = id;
        maxAmount = max;
        switchState(stateQuantity);
    }

    /**
     * Shows buyAmount, padded to two digits, between arrows.
     */
    public void drawQuantityPanel() {
        int width = 80;
        int height = 30;

        final int x = Camera.cameraX + 120 - width / 2;
        final int y = Camera.cameraY + 143 - height / 2;
        drawWindow(x, y, width, height, 10000);
        SpriteResources.drawString((byte) 4, "< " + (buyAmount < 10 ? "0" : "") + buyAmount + " >", x + width / 2, y + (height - fontHeight) / 2, 17, 7284483, 10000);
    }


    // Loads one resource group per frame while drawing the progress bar.
    public void runInit(Graphics graphics) {
        // Each step runs on its cursorIndex frame. The world and dialog come at 0, sprite data at
        // 2 (it needs the world), the battle screen at 5, and the tables from 10 to 35. At 38 the
        // store is set up, the three slot headers are read, Dialog.flags is cleared to zero and
        // loadSettings runs. The progress bar grows with cursorIndex, and after step 40 the title
        // animation starts with track 0.
        switch (cursorIndex) {
            case 2: {
                this.data.loadSpriteData();
                break;
            }
            case 0: {
                this.data = new GameWorld();
                dialog = new Dialog();
                break;
            }
            case 5: {
                this.stage = new BattleScreen();
                break;
            }
            case 10: {
                GameWorld.loadTaskItems();
                break;
            }
            case 15: {
                GameWorld.loadItems();
                break;
            }
            case 20: {
                GameWorld.loadEquips();
                break;
            }
            case 25: {
                GameWorld.loadSkills();
                break;
            }
            case 30: {
                GameWorld.loadProps();
                break;
            }
            case 35: {
                GameWorld.loadTaskTable();
                break;
            }
            case 38: {
                this.initStore();
                this.loadSlot(0, true);
                this.loadSlot(1, true);
                this.loadSlot(2, true);
                for (int i2 = 0; i2 < Dialog.flags.length; i2++) {
                    Dialog.flags[i2] = 0;
                }
                loadSettings();
                break;
            }
            default:
                break;
        }
        Camera.setCameraPosition(0, 0);
        clearScreen(graphics, 0);
        SpriteResources.drawShape((byte) 1, -20, 300, 280, 4, false, 20, 16777215, 3);
        SpriteResources.drawShape((byte) 1, 0, 302, cursorIndex * 240 / 40, 2, true, 20, 16711680, 3);
        if (++cursorIndex > 40) {
            BgmPlayer.play(0, -1);
            switchState(stateTitleAnim);
        }
    }

    /**
     * Shows the current game's name, icon and image 325, with paging arrows that hide at the ends.
     */
    public void drawMoreGames(int x, int y) {
        SpriteResources.drawShape((byte) 1, Camera.cameraX, Camera.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
        SpriteResources.drawString((byte) 4, gameNames[cursorIndex], x + 120, y + 15, 33, 16777215, 1);

        SpriteResources.drawImage(gameIcons[cursorIndex], x + 0, y + 30, 20, (byte) 0, 1);
        SpriteResources.drawImage(325, x + 40, y + 30 + 75, 20, (byte) 0, 1);
        if (cursorIndex != gameNames.length - 1) {
            SpriteResources.drawString((byte) 4, ">>", x + 240 - 20, y + 160 - 10, 17, 16777215, 1);
        }
        if (cursorIndex != 0) {
            SpriteResources.drawString((byte) 4, "<<", x + 20, y + 160 - 10, 17, 16777215, 1);
        }
        drawPageArrows(x, y, true, true, 10000);
    }

    /**
     * Buys the purchase index that dialog.flagIndex maps n to.
     */
    static void applyDialogChoice(int n) {
        dialog.purchase(dialog.flagIndex(n));
    }

    /**
     * Any earlier pending jump is run at once rather than dropped.
     */
    public static void setCallback(ScriptRunner cb, String lab) {
        flushPendingCallback();
        pendingCallback = cb;
        pendingText = lab;
    }

    /**
     * Runs the pending jump once, then clears it.
     */
    public static void flushPendingCallback() {
        if (pendingCallback == null) {
            return;
        }
        pendingCallback.gotoLabel(pendingText);
        pendingCallback = null;
        pendingText = null;
    }

    /**
     * Draws the label centred in an inset, in a darker colour when highlighted and black
     * otherwise.
     */
    public void drawButton(int x, int y, int w, int h, int layer, boolean highlighted, String label) {
        drawInset(x, y, w, h, layer);
        SpriteResources.drawString((byte) 4, label, x + w / 2 + 1, y + h / 2, 33, highlighted ? 7284483 : 0, layer);
    }

    /**
     * Draws one button per shop row, 22 px apart, with a suffix on rows that can no longer be
     * bought, and the highlight on cursorIndex.
     */
    public void drawShopMenu(int x, int y) {
        SpriteResources.drawShape((byte) 1, Camera.cameraX, Camera.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
        this.fillBackground();
        for (int i = 0; i < shopCount; i++) {
            drawButton(x + 120 - 80, y + 50 + i * 22, 160, 20, 11, cursorIndex == i, Dialog.shopNames[heroRanksBytes[i]] + (!Dialog.canBuy(heroRanksBytes[i]) ? "已开通" : ""));
        }

        drawHighlight(x + 120 - 80 - 2, y + 48 + 22 * cursorIndex, 164, 24, 10000);
        SpriteResources.drawString((byte) 4, "商   城", 120 + x, y + 10, 33, 16637824, 1);
        drawPageArrows(x, y, true, true, 10000);
    }


}
