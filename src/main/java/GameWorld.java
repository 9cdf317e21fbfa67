/*
 * Keeps the game's global state in static fields and drives the field screen around it: heroes,
 * definition tables read from binary resources, party line-up, inventories, gold and tasks. A
 * scene change sets sceneId and scenePending, and stepScene is then called repeatedly, doing one
 * numbered phase per call (reset, release, hero reset, save load, scene load, map load, bomb load,
 * music) and returning true once loading is done. Each field frame, updateField ticks the actors,
 * moves the wandering bombs that chase the active actor and start a battle on contact, and points
 * the camera. renderScene then queues the map, actors, bombs, overlays and the frame-based
 * animation queue. The effect cases of drawAnimQueue index ActorTable arrays that loadSpriteData
 * fills, so that load must happen before such entries are queued; other classes read and write
 * these statics directly.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {

    static int goldMultiplier = 1;

    static int expMultiplier = 1;

    /**
     * Eight hero slots. initHeroes fills every slot with a new PlayerCharacter built from its own
     * index, and learnOrForgetSkill indexes this array directly by hero index.
     */
    public static PlayerCharacter[] heroes = new PlayerCharacter[8];

    /**
     * Definition tables indexed by id. loadSkills, loadItems, loadEquips and loadTaskItems each
     * replace the whole array, sized by the count stored at the head of the data file.
     */
    public static SkillData[] skillDefs;

    public static ItemDef[] itemDefs;
    public static EquipDef[] equipDefs;
    public static BaseRecord[] taskDefs;

    /**
     * Set by the constructor, so it refers to the most recently constructed world.
     */
    public static GameWorld instance;

    /**
     * resetGameState sets both to {1}. lineupIds is handed to the battle setup and also caps how
     * many random enemies pickRandomEnemies may choose.
     */
    public static byte[] lineupIds;
    public static byte[] partyIds;

    /**
     * Enemy ids for the next battle, built by pickRandomEnemies or startQueuedBattle and read by
     * setupBattle; phase 5 of stepScene sets it back to null.
     */
    public static byte[] battleEnemyIds;
    GameCanvas controller;
    public static Camera view;
    /**
     * Actors of the current scene, with activeNpcIndex selecting the controlled one. It is null
     * after an empty setNpcList call or after phase 5 of stepScene, and updateNpcs and drawNpcs
     * check for that.
     */
    static Actor[] npcs;

    public static int gold = 0;

    /**
     * Each bag holds short[]{id, count} entries that awardItem, countItem and removeItem search
     * from the end.
     */
    public static Vector equipBag = new Vector();
    public static Vector bagList = new Vector();
    public static Vector taskBag = new Vector();

    public static byte activeNpcIndex;

    /**
     * Selects both the scene loaded at phase 20 of stepScene and the bomb file read at phase 35.
     */
    static int sceneId;

    static Random random = new Random();

    public static boolean gameEnded = false;

    /**
     * Raised by one each time removeTask actually removes an active task; resetGameState zeroes
     * it.
     */
    static int taskProgress;

    /**
     * One row per line of the task text file; column 0 is the key that findTaskIndex compares
     * against.
     */
    static String[][] taskTable;


    /**
     * Holds task-table row indices stored as decimal strings; removeTask and getTaskIds parse them
     * back with Integer.parseInt.
     */
    static Vector activeTasks = new Vector();
    /**
     * A value of -1 in any of the three pending fields means no move is waiting, and
     * commitPendingMove then does nothing.
     */
    static int pendingX = -1;

    static int pendingY = -1;

    static int pendingFacing = -1;

    static boolean pendingVisible;

    static boolean battleFlag;
    boolean bombsLocked;
    static boolean loadRequested;

    /**
     * When true, idle and patrolling bombs do not switch to chasing; a bomb already chasing keeps
     * chasing.
     */
    static boolean freezeBombs;

    byte dirA = 1, dirB = 1;

    /**
     * Number of enemies in battleEnemyIds, written by pickRandomEnemies and startQueuedBattle.
     */
    static byte pickCount;
    /**
     * Holds byte[]{classId, second value} pairs; startQueuedBattle reads only the first byte of
     * each and then empties the vector.
     */
    private static Vector queuedEnemies = new Vector();
    /**
     * Signed direction of the bar scroll; updateScroll adds five times this value to scrollY each
     * call and sets it to 0 once scrollY passes either end.
     */
    static int scrollSpeed;

    int scrollY;


    /**
     * Upper clamp for scrollY, in pixels; the lower clamp is 0.
     */
    static final int MAX_SCROLL = 30;

    /**
     * When false, renderScene covers the whole 240x320 screen with an extra shape at layer 5000
     * after everything else.
     */
    static boolean showHud = true;

    /**
     * Scratch flag used only inside learnOrForgetSkill; that method sets it back to false before
     * returning.
     */
    static boolean alreadyLearned = false;

    /**
     * Set by changeScene and consumed at phase 20 of stepScene, where it makes Config.loadScene
     * run for sceneId.
     */
    static boolean scenePending;

    /**
     * Point the camera scrolls to each field frame. updateField rewrites it from the active actor
     * unless cameraFree is true, in which case whatever other code stored here is used.
     */
    public static int cameraX;

    public static int cameraY;

    static boolean cameraFree = false;
    /**
     * Slide-in step of the map-name label, read and advanced by drawMapName; the label shows only
     * while mapNameVisible is true, and phase 1 of stepScene clears that flag.
     */
    byte mapNameStep;

    boolean mapNameVisible;

    /**
     * Current step of stepScene. It is only advanced by stepScene, so setting it back to 0 is what
     * starts the loading sequence again.
     */
    int phase = 0;

    public static final byte MODE_IDLE = 0;
    public static final byte MODE_MOVE = 1;
    public static final byte MODE_ATTACK = 2;
    public static final byte MODE_TALK = 3;
    public static final byte MODE_DEAD = 4;
    public static final byte ACT_NONE = 0;

    public static final byte ACT_WALK = 1;

    public static final byte ACT_RUN = 2;

    public static final byte ACT_JUMP = 3;
    public static final byte ACT_HIT = 4;

    public static final byte ACT_GUARD = 5;
    public static final byte ACT_CAST = 6;

    public static final byte ACT_FLEE = 7;
    public static final byte ACT_HEAL = 8;

    public static final byte ACT_BUFF = 9;

    public static final byte ACT_DEBUFF = 10;

    public static final byte ACT_STUN = 11;
    public static final byte ACT_SLEEP = 12;

    public static final byte ACT_WAKE = 13;

    public static final byte ACT_SHOW = 14;
    public static final byte ACT_HIDE = 15;
    public static final byte ACT_ENTER = 16;
    public static final byte ACT_EXIT = 17;
    public static final byte ACT_OPEN = 18;
    public static final byte ACT_CLOSE = 19;
    public static final byte ACT_SAVE = 20;
    public static final byte ACT_LOAD = 21;
    public static final byte ACT_DROP = 22;
    public static final byte ACT_PICK = 23;
    public static final byte ACT_USE = 24;
    public static final byte ACT_EQUIP = 25;
    public static final byte ACT_UNEQUIP = 26;

    public static final byte ACT_SELL = 27;
    public static final byte ACT_BUY = 28;
    public static final byte ACT_TALK = 29;
    public static final byte ACT_WAIT = 30;
    public static final byte ACT_REST = 31;
    public static final byte ACT_SEARCH = 32;
    public static final byte ACT_OPENBOX = 33;
    public static final byte ACT_CHEST = 34;
    public static final byte ACT_TRAP = 35;
    public static final byte ACT_GATE = 36;
    public static final byte ACT_BOSS = 37;
    public static final byte ACT_REWARD = 38;
    public static final byte ACT_END = 39;

    /**
     * Per-entry drawing mode flags for drawAnimQueue, cleared at the start of every entry and set
     * by its type: effects use the ActorTable tables, otherwise useSprites and useFrames choose
     * between one rectangle, several parts, or 5-byte part records.
     */
    public static boolean useSprites;

    public static boolean useFrames;
    public static boolean useEffects;

    /**
     * Entries are int[5] arrays added by queueAnim and removed by drawAnimQueue once their last
     * frame has been drawn.
     */
    public static Vector animQueue = new Vector();

    static Vector numberQueue = new Vector();
    /**
     * Vertical offsets for one digit's hop in drawNumberQueue: over five frames it rises 3, then 6
     * pixels and falls back to 0.
     */
    static byte[] bounceTable = new byte[]{0, -3, -6, -3, 0};

    static final short STAR_COUNT = 150;
    static final short STAR_DEPTH = 100;
    static int starCenterX = 120;
    static int starCenterY = 160;
    /**
     * Star positions relative to the screen centre (starCenterX, starCenterY), with starZ as depth
     * from -31 up to STAR_DEPTH.
     */
    static short[] starX;
    static short[] starY;
    static short[] starZ;
    /**
     * Frames since initStarfield; drives the white flash that starts at 100 and the switch back to
     * the game at 124.
     */
    static int starFrame;
    Image logo;

    /**
     * Parallel particle arrays of length effectCount: position {x, y}, velocity {vx, vy}, kind for
     * the sprite or size, and remaining life in frames.
     */
    public static short[][] effectPos;

    public static byte[][] effectVel;

    public static byte[] effectKind;

    public static byte[] effectLife;
    /**
     * Particle style: 0 draws image cells from bombFrameRects, 2 draws white circles, and the kind
     * range depends on this value.
     */
    static int effectType;
    static int velMinX;
    static int velMinY;
    static int effectCount;
    /**
     * Frames the particles remain active; drawEffects counts it down when positive, 0 turns
     * updates and drawing off, and a negative value is never counted down.
     */
    static int effectTimer;
    /**
     * Source rectangles {x, y, w, h} for particle type 0, indexed by effectKind, which is 0 or 1
     * for that type.
     */
    static byte[][] bombFrameRects = new byte[][]{
            new byte[]{0, 0, 19, 19},
            new byte[]{20, 0, 13, 13}
    };
    static byte[][] frameRects = new byte[][]{
            new byte[]{0, 0, 22, 22},
            new byte[]{22, 0, 18, 20},
            new byte[]{0, 22, 14, 18},
            new byte[]{14, 27, 13, 13},
            new byte[]{27, 27, 13, 13},
            new byte[]{33, 20, 7, 7}
    };
    /**
     * Maximum characters on the first line in drawWrappedText; everything after goes on the second
     * line.
     */
    byte lineWidth = 10;

    /**
     * One row per bomb: {x, y, direction, state, step, frame index, chase divisor}. States are 0
     * idle, 1 patrol, 2 chase, 3 triggered and 4 spent, and spent rows are skipped by update and
     * draw.
     */
    short[][] bombs;
    public static final int CELL_SIZE = 12;

    /**
     * Chase radius in pixels, tested separately on each axis: a bomb notices the actor when both
     * gaps are below 31 and gives up when either reaches 31.
     */
    public static final int NPC_SIGHT = 31;

    public static final int HUD_ROWS = 3;

    public static final byte BLOCK_SIZE = 10;

    public static final byte FACE_DOWN = 0;

    public static final byte FACE_LEFT = 1;

    public static final byte FACE_RIGHT = 2;

    public static final byte FACE_UP = 3;

    public static final byte FRAME_STAND = 4;

    public static final byte FRAME_WALK1 = 5;

    public static final byte FRAME_WALK2 = 6;

    public static final byte LAYER_BG = 0;

    public static final byte LAYER_MID = 1;

    public static final byte LAYER_FG = 2;

    public static final byte LAYER_UI = 3;

    public static final byte LAYER_TOP = 4;

    public static final byte SLOT_WEAPON = 0;

    public static final byte SLOT_ARMOR = 1;

    public static final byte SLOT_HEAD = 2;

    public static final byte SLOT_ACC = 3;
    /**
     * Bomb animation cycle: each of three image columns is shown for two frames, and drawBombs
     * turns the value into a source x of 16 times the column.
     */
    byte[] frameSeq = new byte[]{0, 0, 1, 1, 2, 2};

    /**
     * A script and label held back until releaseScene runs them, which updateScroll does when the
     * bar scroll reaches either end.
     */
    static ScriptRunner pendingScene;
    static String pendingArg;

    /**
     * GameCanvas.instance is read here, so the canvas must exist before the world is built; the
     * camera is created with a 240x320 view.
     */
    public GameWorld() {
        instance = this;
        controller = GameCanvas.instance;
        view = new Camera(this, 240, 320);
    }

    /**
     * Splits the task file into lines, then each line on spaces; each preallocated two-slot row is
     * replaced by the split result, so a row holds as many fields as its line has.
     */
    public static void loadTaskTable() {
        String[] tmp = ScriptRunner.splitTrimmed(Config.readResourceText("/tasks.txt"), "\n");
        taskTable = new String[tmp.length][2];
        for (int n = 0; n < taskTable.length; ++n)
            taskTable[n] = ScriptRunner.splitTrimmed(tmp[n], " ");
    }

    /**
     * Linear search for the first row whose first field equals the name; returns -1 for an unknown
     * name or when the table has not been loaded yet.
     */
    public static int findTaskIndex(String string) {
        if (taskTable == null)
            return -1;
        for (int i = 0; i < taskTable.length; ++i)
            if (string.equals(taskTable[i][0]))
                return i;
        return -1;
    }

    /**
     * Unknown names are ignored. Adding the same task twice stores two entries, and removeTask
     * then needs two calls to clear both.
     */
    public static void addTask(String string) {
        int i;
        if ((i = GameWorld.findTaskIndex(string)) == -1)
            return;
        activeTasks.addElement(i + "");
    }

    /**
     * Removes only the first entry with this row index and counts it in taskProgress; an unknown
     * or inactive task changes nothing.
     */
    public static void removeTask(String string) {
        int i = GameWorld.findTaskIndex(string);
        if (i == -1)
            return;
        for (int n = 0; n < GameWorld.activeTasks.size(); ++n)
            if (Integer.parseInt(GameWorld.activeTasks.elementAt(n).toString()) == i) {
                GameWorld.activeTasks.removeElementAt(n);
                ++taskProgress;
                return;
            }
    }

    /**
     * Returns task-table row indices in the order they were added, or null rather than an empty
     * array when no task is active.
     */
    public static int[] getTaskIds() {
        if (activeTasks.isEmpty()) {
            System.out.println("getTaskTxt null");
            return null;
        }
        int[] nArray = new int[GameWorld.activeTasks.size()];
        for (int i = 0; i < GameWorld.activeTasks.size(); ++i)
            nArray[i] = Integer.parseInt(GameWorld.activeTasks.elementAt(i).toString());
        return nArray;
    }

    /**
     * Key handling for the field is passed straight to the controlled actor.
     */
    public void handleNpcPress(int keyType) {
        npcs[activeNpcIndex].onKeyPressed(keyType);
    }

    public void sendNpcCommand(int i) {
        npcs[activeNpcIndex].handleKey(i);
    }

    /**
     * Starts the wipe-out transition before flagging the end, so the state switch has already been
     * requested when gameEnded becomes true.
     */
    public static void endGame() {
        GameCanvas.switchState(GameCanvas.stateWipeOut);
        gameEnded = true;
    }

    /**
     * Replaces all eight heroes with fresh objects; phase 10 of stepScene calls this when
     * GameCanvas.resetHeroes is set.
     */
    public void initHeroes() {
        for (int i = 0; i < heroes.length; ++i) {
            heroes[i] = new PlayerCharacter(i);
        }
    }

    /**
     * Returns the index of an actor that occupies tile (x, y) and blocks movement, or -1. The
     * active actor and pass-through actors are skipped, a hidden actor counts only if its category
     * is 4, and nothing is found when there is just one actor or input is disabled.
     */
    public int findNpcAt(int x, int y) {
        if ((GameWorld.npcs.length > 1) && (Config.inputEnabled)) {
            for (int i = 0; i < GameWorld.npcs.length; ++i) {
                if (i != GameWorld.activeNpcIndex && !GameWorld.npcs[i].isPass) {
                    if (GameWorld.npcs[i].visible || GameWorld.npcs[i].category == 4) {
                        if (x == GameWorld.npcs[i].tileX && y == GameWorld.npcs[i].tileY) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Applies a stored teleport to the controlled actor: position, directions and visibility, with
     * resetPosition called after x and y are written. The pending values are not cleared here, so
     * phases 20, 38 and 39 of stepScene all apply the same move.
     */
    public void commitPendingMove() {
        if (pendingX == -1 || pendingY == -1 || pendingFacing == -1)
            return;
        GameWorld.npcs[activeNpcIndex].x = (short) pendingX;
        GameWorld.npcs[activeNpcIndex].y = (short) pendingY;
        GameWorld.npcs[activeNpcIndex].defaultDir = GameWorld.npcs[0].defaultFacing = (byte) pendingFacing;
        GameWorld.npcs[activeNpcIndex].visible = pendingVisible;
        GameWorld.npcs[activeNpcIndex].resetPosition();
        GameWorld.npcs[activeNpcIndex].nextFacing = GameWorld.npcs[activeNpcIndex].facing = (byte) pendingFacing;
    }

    /**
     * Only stores the move; it takes effect at the next commitPendingMove, which stepScene calls
     * during a scene load. Passing -1 for x, y or facing disables it.
     */
    public static void setPendingMove(int x, int y, int facing, boolean visible) {
        pendingX = x;
        pendingY = y;
        pendingFacing = facing;
        pendingVisible = visible;
    }

    /**
     * Copies the vector into a new array. An empty vector leaves npcs null, which makes updateNpcs
     * and drawNpcs do nothing.
     */
    public static void setNpcList(Vector v) {
        GameWorld.npcs = null;
        if (v.size() == 0) {
            System.out.println("Load npc Data Fail");
            return;
        }
        GameWorld.npcs = new Actor[v.size()];
        v.copyInto(GameWorld.npcs);
    }

    /**
     * Returns the first position of value, or -1. The int is compared with sign-extended bytes, so
     * a value outside -128..127 never matches.
     */
    static byte indexOfByte(int value, byte[] array) {
        for (int i = 0; i < array.length; ++i)
            if (array[i] == value)
                return (byte) i;
        return -1;
    }

    /**
     * Returns the index of the first image name equal to s, or -1 when there is none.
     */
    static byte findNameIndex(String s) {
        for (int i = 0; i < SpriteResources.imageNames.length; ++i)
            if (SpriteResources.imageNames[i].equals(s))
                return (byte) i;
        return -1;
    }

    /**
     * Stops the controlled actor and marks it signalled before switching state, then starts the
     * battle transition with fleeing allowed and no follow-up stage.
     */
    public void startEncounter() {
        npcs[activeNpcIndex].setNextState(0);
        npcs[activeNpcIndex].signaled = true;
        BattleScreen.canFlee = true;
        BattleScreen.hasNextStage = false;
        GameCanvas.switchState(GameCanvas.stateBattleFlash);
    }

    /**
     * Draws enemies from the map's enemy list, with repeats allowed: randomInt(length - 1) yields
     * 0..length - 1, so every entry can be picked.
     */
    public void pickRandomEnemies() {
        // pickCount is 1 to 3. The min with lineupIds.length + 1 caps it for a short line-up; for
        // example, a one-member line-up allows at most 2.
        pickCount = (byte) (randomInt(2) + 1);
        pickCount = (byte) Math.min(pickCount, lineupIds.length + 1);
        battleEnemyIds = new byte[pickCount];
        for (int i = 0; i < pickCount; ++i) {
            battleEnemyIds[i] = view.enemyIds[randomInt(view.enemyIds.length - 1)];
        }
        // With three picks, a duplicate at index 0 is swapped away: {5, 5, 7} becomes {7, 5, 5}
        // and {5, 7, 5} becomes {7, 5, 5}, while {5, 5, 5} and pairs that do not involve index 0
        // stay as they are.
        if (pickCount == 3) {
            if (battleEnemyIds[0] == battleEnemyIds[1]) {
                byte b = battleEnemyIds[0];
                battleEnemyIds[0] = battleEnemyIds[2];
                battleEnemyIds[2] = b;
            } else if (battleEnemyIds[0] == battleEnemyIds[2]) {
                byte b = battleEnemyIds[0];
                battleEnemyIds[0] = battleEnemyIds[1];
                battleEnemyIds[1] = b;
            }
        }
    }

    /**
     * Each call adds one enemy to the next scripted battle; the second argument is stored but
     * startQueuedBattle does not read it.
     */
    public static void queueEnemy(int classId, int unused) {
        queuedEnemies.addElement(new byte[]{(byte) classId, (byte) unused});
    }

    /**
     * Builds the battle from the queued enemies in queue order and empties the queue, so each
     * queued enemy is used by one battle. noFlee is stored inverted as canFlee.
     */
    public static void startQueuedBattle(boolean noFlee, boolean nextStage) {
        pickCount = (byte) queuedEnemies.size();
        battleEnemyIds = new byte[pickCount];
        for (int i = 0; i < pickCount; ++i) {
            byte[] arr = (byte[]) queuedEnemies.elementAt(i);
            battleEnemyIds[i] = arr[0];
        }
        queuedEnemies.removeAllElements();
        BattleScreen.canFlee = !noFlee;
        BattleScreen.hasNextStage = nextStage;
        GameCanvas.switchState(GameCanvas.stateBattleFlash);
    }

    public void updateNpcs() {
        if (npcs != null)
            for (int i = 0; i < npcs.length; ++i)
                npcs[i].tick();
    }

    /**
     * The graphics argument is not passed on; each actor draws through its own draw call.
     */
    public void drawNpcs(Graphics graphics) {
        if (npcs != null)
            for (int i = 0; i < npcs.length; ++i)
                npcs[i].draw();
    }

    /**
     * Moves the bars by five times scrollSpeed and clamps to 0..30. Reaching an end exactly does
     * not stop the scroll; only overshooting does. For example, speed -1 from 30 gives 25, 20,
     * ..., 0, and the next call gives -5, which clamps to 0, zeroes the speed and runs any held
     * script.
     */
    public void updateScroll() {
        scrollY += scrollSpeed * 5;
        if (scrollY < 0) {
            scrollY = 0;
            scrollSpeed = 0;
            releaseScene();
        } else if (scrollY > MAX_SCROLL) {
            scrollY = MAX_SCROLL;
            scrollSpeed = 0;
            releaseScene();
        }
        int x = Camera.cameraX;
        int y = Camera.cameraY;
        // The two bars are 240 wide and scrollY tall, one at the camera's top edge and one 320
        // pixels lower; 20 and 36 equal the MIDP anchors TOP|LEFT and BOTTOM|LEFT.
        SpriteResources.drawShape((byte) 1, x, y, 240, scrollY, true, 20, 0, 4999);
        y += 320;
        SpriteResources.drawShape((byte) 1, x, y, 240, scrollY, true, 36, 0, 4999);
    }

    /**
     * Runs once per field frame: shake, map, actors, bombs, weather, map name, animation queue,
     * banner and bars. Only the map and the actor pass receive the Graphics object; the other
     * calls are given depths instead.
     */
    public void renderScene(Graphics graphics) {
        Camera.shake();
        view.paint(graphics);
        drawNpcs(graphics);
        this.drawBombs();
        view.drawWeather(3000);
        this.drawMapName(Camera.cameraX, Camera.cameraY);
        GameWorld.drawAnimQueue(0, 0, 35);
        this.drawBanner(Camera.cameraX, Camera.cameraY, 4500);
        this.updateScroll();
        if (!GameWorld.showHud) {
            int x = Camera.cameraX;
            int y = Camera.cameraY;
            SpriteResources.drawShape((byte) 1, x, y, 240, 320, true, 20, 0, 5000);
        }
    }

    /**
     * Draws a 25x13 region from the top-left of image 228, placed 7 pixels above the bottom of the
     * 320-pixel view.
     */
    public void drawBanner(int x, int y, int layer) {
        SpriteResources.drawImageRegion(228, x, y + 320 - 7, 0, 0, 25, 13, 36, (byte) 0, layer);
    }

    /**
     * Inventory entries are short[]{id, count}. Stacking on an existing id is capped at 99, but a
     * new entry stores count as given, with no cap. A count of 0 adds nothing.
     */
    public static void awardItem(Vector list, BaseRecord[] defs, int itemId, int count, boolean announce) {
        if (count == 0) {
            return;
        }
        boolean isNew = true;
        for (int i = list.size() - 1; i >= 0; --i) {
            short[] entry;
            if ((entry = (short[]) list.elementAt(i))[0] != itemId)
                continue;
            // For example, a stack of 95 plus 10 becomes 99 and the extra 6 are dropped.
            entry[1] = (short) Math.min(99, entry[1] + count);
            isNew = false;
            break;
        }
        if (isNew) {
            list.addElement(new short[]{(short) itemId, (short) count});
        }
        if (announce) {
            // The message is built only when announce is true, so defs may be null when no message
            // is wanted.
            GameCanvas.showMessage("获得" + defs[itemId].name + count + "个", 1);
        }
    }

    /**
     * Returns the count of the last entry with this id, or 0 when the id is absent; the
     * definitions array is not used in the lookup.
     */
    public static int countItem(Vector vector, BaseRecord[] baseRecordArray, int id) {
        short[] sArray;
        for (int i = vector.size() - 1; i >= 0; --i) {
            if ((sArray = (short[]) vector.elementAt(i))[0] != id)
                continue;
            return sArray[1];
        }
        return 0;
    }

    /**
     * Returns true when the entry is removed or the id is absent, and false when a smaller count
     * remains. For example, with 5 held, removing 5 or more deletes the entry and returns true,
     * while removing 2 leaves 3 and returns false.
     */
    public static boolean removeItem(Vector list, int itemId, int qty) {
        short[] entry;
        for (int i = list.size() - 1; i >= 0; --i) {
            if ((entry = (short[]) list.elementAt(i))[0] != itemId)
                continue;
            if (entry[1] - qty <= 0) {
                list.removeElementAt(i);
                --i;
                return true;
            }
            entry[1] = (short) Math.max(0, entry[1] - qty);
            return false;
        }
        return true;
    }

    /**
     * Learning first scans the hero's skill list. A skill already known only shows a message,
     * otherwise learnSkill adds it; forgetting calls forgetSkill without checking the list.
     */
    public static void learnOrForgetSkill(int heroIdx, int skillId, boolean learn) {
        if (learn) {
            for (int i = 0; i < GameWorld.heroes[heroIdx].skills.length; ++i)
                if (GameWorld.heroes[heroIdx].skills[i] == skillId)
                    GameWorld.alreadyLearned = true;
            if (GameWorld.alreadyLearned) {
                GameCanvas.showMessage(GameWorld.heroes[heroIdx].name + "已学会" + GameWorld.skillDefs[skillId].name, 1);
            } else {
                GameWorld.heroes[heroIdx].learnSkill((byte) skillId);
                GameCanvas.showMessage(GameWorld.heroes[heroIdx].name + "获得技能" + GameWorld.skillDefs[skillId].name, 1);
            }
            GameWorld.alreadyLearned = false;
        } else {
            GameWorld.heroes[heroIdx].forgetSkill((byte) skillId);
            GameCanvas.showMessage(GameWorld.heroes[heroIdx].name + "失去技能" + GameWorld.skillDefs[skillId].name, 1);
        }
    }

    /**
     * Gold never goes below 0, but the message reports the requested amount: with 30 gold, delta
     * -50 leaves 0 and still reports a loss of 50. A delta of 0 takes the loss wording.
     */
    public static void changeGold(int delta) {
        gold = Math.max(0, gold + delta);
        GameCanvas.showMessage((delta > 0 ? "获得" : "失去") + "金钱" + Math.abs(delta), 1);
    }

    /**
     * Stops the controlled actor and starts the wipe-out; phase 20 of stepScene later loads
     * sceneId because scenePending is set.
     */
    public static void changeScene(int id) {
        npcs[activeNpcIndex].setNextState(0);
        GameCanvas.switchState(GameCanvas.stateWipeOut);
        scenePending = true;
        sceneId = id;
    }

    /**
     * Per-frame field update: common events first, then actors and bombs, then the camera. While
     * cameraFree is false the camera target is the active actor's position shifted by half a tile
     * right and up.
     */
    public void updateField() {
        Config.updateCommonEvents();
        this.updateNpcs();
        this.updateBombs();
        if (!GameWorld.cameraFree) {
            cameraX = npcs[activeNpcIndex].x + Camera.tileWidth / 2;
            cameraY = npcs[activeNpcIndex].y - Camera.tileWidth / 2;
        }
        view.scrollTo(cameraX, cameraY);
    }

    /**
     * listCancelable is set after the state switch, so the choice state sees the new options and
     * index but gets its cancel flag last.
     */
    public static void openChoice(String text, String[] options, boolean closeable) {
        GameCanvas.footerText = text;
        GameCanvas.optionTexts = options;
        GameCanvas.listIndex = 0;
        GameCanvas.switchState(GameCanvas.stateChoice);
        GameCanvas.listCancelable = closeable;
    }

    /**
     * A script equal to the literal text "null" clears the lines; any other script is split by
     * splitText with 8 as its second argument. The icon is reset to -1 and scrolling to 0 each
     * time.
     */
    public static void showCgText(int gameCharId, String script) {
        GameCanvas.cursorIndex = 0;
        GameCanvas.switchState(GameCanvas.stateCgText);
        if (script.equals("null"))
            GameCanvas.cgLines = null;
        else
            GameCanvas.cgLines = GameCanvas.splitText(script, 8);
        GameCanvas.iconId = -1;
        GameCanvas.scrollOffset = 0;
    }

    /**
     * Returns 0..num inclusive; for example, randomInt(2) yields 0, 1 or 2, which is why callers
     * add 1 for a range starting at 1.
     */
    public static int randomInt(int num) {
        return Math.abs(random.nextInt()) % (num + 1);
    }

    /**
     * The map-name label slides in: the offset is -30 + 4 * step, capped at 0, so it reaches its
     * rest position after 8 steps. Here mapNameStep stops at 8, so the offset ends at 0.
     */
    void drawMapName(int cx, int cy) {
        if (!mapNameVisible) {
            return;
        }
        int min = Math.min(0, -30 + 4 * mapNameStep);
        SpriteResources.enqueueLabel((byte) 4, GameWorld.view.mapName, cx, cy + min, 20, 0, 0xFFFFFF, 5000);
        SpriteResources.enqueueLabel((byte) 4, GameWorld.view.mapName, cx - 1, (cy - 1) + min, 20, 0, 0, 4000);
        SpriteResources.enqueueLabel((byte) 4, GameWorld.view.mapName, cx + 1, (cy + 1) + min, 20, 0, 0, 4000);
        if (mapNameStep < 8) {
            ++mapNameStep;
        }
    }

    /**
     * Performs one loading step per call and returns true only at phase 40. Phase numbers without
     * a case just advance, so from phase 0 the first 40 calls return false and the 41st returns
     * true, unless phase 38 holds the sequence while Config.isInitDone() is false. Phase 40
     * neither advances nor resets phase, so later calls keep returning true and restart the music.
     */
    public boolean stepScene() {
        switch (phase) {
            // Resets per-scene state: map name, particles, shake, bar scroll, queued scene flag,
            // camera position and following, battle flags, camera scroll speed and fade.
            case 1:
                mapNameVisible = false;
                effectTimer = 0;
                Camera.shakeTime = 0;
                scrollSpeed = 0;
                scrollY = 0;
                ScriptRunner.sceneQueued = false;
                Camera.setCameraPosition(0, 0);
                GameWorld.cameraFree = false;
                BattleScreen.canFlee = true;
                BattleScreen.hasNextStage = false;
                Camera.scrollSpeed = 10;
                GameCanvas.fadeState = 0;
                break;
            // Releases the previous scene before any new data loads: map, enemy ids, image banks
            // and images (each called with an empty id array), actors, events and queued
            // animations.
            case 5:
                view.release();
                battleEnemyIds = null;
                SpriteResources.releaseUnusedBanks((new int[]{}));
                SpriteResources.releaseUnusedImages(new int[]{});
                npcs = null;
                Config.clearEvents();
                animQueue.removeAllElements();
                System.gc();
                break;
            case 10:
                if (GameCanvas.resetHeroes) {
                    GameCanvas.resetHeroes = false;
                    initHeroes();
                    break;
                }
                break;
            // A save slot waiting in the controller loads here, before the scene file at phase 20,
            // and is then marked as done with -1.
            case 15:
                if (controller.pendingSlot != -1) {
                    controller.loadSlot(controller.pendingSlot, false);
                    controller.pendingSlot = -1;
                    break;
                }
                break;
            // The scene file loads here; the bomb file is read at phase 35, after the map loads at
            // phase 30.
            case 20:
                if (scenePending) {
                    Config.loadScene(sceneId);
                    scenePending = false;
                }
                this.commitPendingMove();
                System.gc();
                break;
            case 30:
                view.loadMap();
                System.gc();
                break;
            case 35:
                this.loadBombData();
                break;
            // Waits while Config reports unfinished initialisation; once it is done, control falls
            // through into phase 39 and commits the pending move in the same call.
            case 38:
                if (!Config.isInitDone()) {
                    return false;
                }
            case 39:
                this.commitPendingMove();
                break;
            case 40:
                BgmPlayer.play(view.bgm, -1);
                return true;
            default:
                break;
        }
        ++phase;
        return false;
    }

    /**
     * sceneId 67 is the default used by loadBombData on the next load unless changeScene changes
     * it first.
     */
    public void resetGameState() {
        pendingX = -1;
        pendingY = -1;
        pendingFacing = -1;
        sceneId = 67;
        Config.clearEventStates();
        gold = 0;
        partyIds = new byte[]{1};
        lineupIds = new byte[]{1};
        GameWorld.showHud = true;
        taskProgress = 0;
        equipBag.removeAllElements();
        bagList.removeAllElements();
        taskBag.removeAllElements();
        GameWorld.activeTasks.removeAllElements();
    }

    /**
     * Frames hold 5-byte records {rect index, x, y, x when flipped, flip bits}. When flipped, the
     * flipped x is used and the flip bits' low bit is toggled. For example, {0, 0, 0, 19, 0} draws
     * rect 0 at (0, 0) or, when flipped, at (19, 0) mirrored.
     */
    public static void drawFrames(short imageId, byte[] frames, short[][] srcRect, int x, int y, boolean flipX, int group) {
        for (int i = 0; i < frames.length; i += 5) {
            SpriteResources.enqueueImageShorts(imageId, x + frames[i + (flipX ? 3 : 1)], y + frames[i + 2], srcRect[frames[i]], 36, (byte) (flipX ? (frames[i + 4] ^ 1) : frames[i + 4]), group);
        }
    }

    // Queue entries are {x, y, frame, animation type, flip}.
    public static void drawAnimQueue(int xOffset, int yOffset, int depth) {
        // Iterates from the end so that removing the current entry does not skip the next one.
        for (int i = animQueue.size() - 1; i >= 0; --i) {
            int[] q = (int[]) animQueue.elementAt(i);
            int img = -1;
            byte[] frames = null;
            short[][] rects = null;
            short[][] offsets = null;
            byte[][] seqs = null;
            // The draw depth follows the entry's y plus the caller's depth, so lower animations
            // sort above higher ones.
            int group = q[1] + depth;
            useSprites = false;
            useFrames = false;
            useEffects = false;
            byte frameIndex = 0;
            byte flip = 0;
            short effX = 0;
            short effY = 0;
            short effZ = 0;
            byte effKind = -1;
            switch (q[3]) {
                case 0:
                    img = 113;
                    // Single-image types give one rectangle per cell and offsets {x, x when
                    // flipped, unused, y} per frame. The drawn point is the entry x minus the
                    // chosen x offset and the entry y plus the y offset.
                    rects = new short[][]{new short[]{0, 0, 22, 23}, new short[]{22, 0, 27, 29}, new short[]{49, 0, 30, 36}, new short[]{80, 0, 29, 37}, new short[]{110, 0, 29, 30}, new short[]{140, 0, 29, 32}};
                    frames = new byte[]{0, 1, 2, 3, 4, 5};
                    offsets = new short[][]{new short[]{11, 11, 11, 12}, new short[]{12, 15, 15, 14}, new short[]{12, 18, 19, 17}, new short[]{13, 16, 19, 18}, new short[]{14, 15, 14, 16}, new short[]{14, 15, 16, 16}};
                    break;
                case 1:
                    img = 112;
                    useSprites = true;
                    useFrames = true;
                    rects = new short[][]{new short[]{0, 0, 12, 12}, new short[]{12, 0, 11, 12}, new short[]{23, 0, 2, 12}, new short[]{25, 0, 11, 12}};
                    frames = new byte[]{0, 1, 2, 3, 4, 5, 6};
                    // Multi-part types give, per cell, the rect indices of each part and x, y
                    // pairs in the same order. For example, cell 1 draws rect 1 at (-3, -7) and
                    // rect 3 at (3, -2) from the entry's position.
                    seqs = new byte[][]{new byte[]{0}, new byte[]{1, 3}, new byte[]{2, 3, 1}, new byte[]{2, 3, 1}, new byte[]{2, 3, 1}, new byte[]{2, 3, 2}, new byte[]{2, 1}};
                    offsets = new short[][]{new short[]{0, 0}, new short[]{-3, -7, 3, -2}, new short[]{1, 0, -5, -7, 7, -13}, new short[]{-8, -17, 8, -16, 1, -3}, new short[]{12, -12, 1, -6, -13, -12}, new short[]{2, 4, -16, 3, 15, 1, 2, -16, -6}, new short[]{2, 14, 10, 1, 3, 4}};
                    break;
                case 2:
                    img = 135;
                    rects = new short[][]{new short[]{0, 0, 24, 28}, new short[]{24, 0, 28, 24}, new short[]{0, 28, 24, 28}, new short[]{24, 24, 28, 24}};
                    frames = new byte[]{0, 1, 2, 3, 0, 1, 2, 3, 0};
                    offsets = new short[][]{new short[]{12, 12, 14, 14}, new short[]{14, 14, 24, 0}, new short[]{12, 12, 41, -13}, new short[]{14, 14, 52, -28}, new short[]{12, 12, 64, -36}, new short[]{14, 14, 74, -50}, new short[]{12, 12, 91, -63}, new short[]{14, 14, 112, -88}, new short[]{12, 12, 123, -95}};
                    break;
                case 3:
                    img = 124;
                    useSprites = true;
                    useFrames = true;
                    rects = new short[][]{new short[]{27, 74, 21, 31}, new short[]{28, 53, 40, 21}, new short[]{28, 0, 41, 52}, new short[]{0, 0, 28, 53}, new short[]{0, 50, 22, 48}};
                    frames = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5};
                    seqs = new byte[][]{new byte[]{0, 2, 4}, new byte[]{1, 3}, new byte[]{2, 0, 4}, new byte[]{3, 1}, new byte[]{4, 0, 2}, new byte[]{1, 3}};
                    offsets = new short[][]{new short[]{6, -6, -19, -6, -37, -18}, new short[]{-1, 0, -33, -8}, new short[]{-15, 2, 13, -19, -38, -9}, new short[]{-24, 5, 6, -19}, new short[]{-31, 3, 11, -10, -12, -19}, new short[]{3, -8, -29, -16}};
                    break;
                case 4:
                    img = 138;
                    useSprites = true;
                    useFrames = true;
                    rects = new short[][]{new short[]{0, 0, 23, 23}, new short[]{23, 0, 9, 9}, new short[]{25, 10, 5, 5}};
                    frames = new byte[]{0, 1, 2, 3, 4, 5, 6};
                    seqs = new byte[][]{new byte[]{0, 1, 2, 1, 2, 2, 1}, new byte[]{0, 1, 2, 1, 2, 2, 1}, new byte[]{0, 1, 2, 1, 2, 2, 1, 0}, new byte[]{0, 1, 2, 1, 2, 2, 1, 0}, new byte[]{0, 1, 2, 1, 2, 2, 1, 0}, new byte[]{0, 1, 2, 1, 2, 2, 1, 0}, new byte[]{1, 2, 1, 2, 2, 1}};
                    offsets = new short[][]{new short[]{-8, -18, -4, -7, -2, -22, -13, -10, -4, -26, -2, -13, -13, -21}, new short[]{-12, -31, 5, -15, 2, -29, -11, -4, -24, -13, 0, -3, -21, -23}, new short[]{-11, -34, 7, -31, -27, -4, 4, -7, -31, -14, 10, -18, -24, -24, -10, 1}, new short[]{-7, -37, 11, -26, -38, -5, 1, -2, -35, -18, 12, -14, -27, -30, -18, 3}, new short[]{3, -44, 22, -23, -44, -8, 5, 9, -38, -29, 18, -6, -24, -42, -23, 11}, new short[]{11, -53, 31, -29, -52, -12, 5, 18, -42, -35, 29, 0, -23, -51, -33, 21}, new short[]{37, -19, -61, -18, -24, 26, -42, -45, 16, 23, 0, -58}};
                    break;
                case 5:
                    img = 138;
                    useSprites = true;
                    useFrames = true;
                    rects = new short[][]{new short[]{0, 0, 23, 23}, new short[]{23, 0, 9, 9}, new short[]{25, 10, 5, 5}};
                    frames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
                    seqs = new byte[][]{new byte[]{0, 1, 2, 0, 1, 2, 2, 1}, new byte[]{0, 1, 2, 1, 2, 2, 1, 1}, new byte[]{0, 1, 2, 1, 2, 2, 1, 1, 0}, new byte[]{0, 1, 2, 1, 2, 2, 1, 1, 0}, new byte[]{0, 2, 1, 2, 2, 1, 1, 0, 2}, new byte[]{0, 2, 1, 2, 2, 1, 1, 0, 2}, new byte[]{1, 2, 2, 1, 0}, new byte[]{1, 2, 2, 1, 0}};
                    offsets = new short[][]{new short[]{13, -11, 42, 13, 48, -21, 32, -41, 0, 17, -1, -28, 25, -4, -30, -32}, new short[]{32, 2, 16, -11, -13, 21, -1, -43, 6, 7, -18, -23, 20, -28, 41, -20}, new short[]{-1, 10, 10, -7, 39, -39, 24, -4, 18, -13, 11, -17, -3, -15, 45, 18, -15, -43}, new short[]{34, 6, 13, -11, -36, -19, 27, -27, 18, -4, 6, 0, 10, -30, 60, -9, -30, 7}, new short[]{13, -11, 18, -15, 27, 8, 4, -36, 6, 0, 10, -23, 4, 27, -20, -16, 45, -9}, new short[]{53, -31, 8, -22, -23, -40, 10, 16, -21, 12, 10, -10, -3, -12, 38, 30, 31, -9}, new short[]{34, 18, 27, -1, 3, 15, 12, -10, 29, -27}, new short[]{8, 1, 6, -15, 21, 10, 21, -21, 12, -10}};
                    break;
                case 6:
                    img = 139;
                    useEffects = true;
                    // Effect types read row q[2] of move slot 0 for this effect: byte 0 is the
                    // rect or frame index, byte 1 the flip bit, and bytes 3, 4 and 5 are negated
                    // into x, y and depth shifts.
                    effKind = indexOfByte(6, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 7:
                    img = 140;
                    rects = new short[][]{new short[]{0, 0, 30, 34}, new short[]{30, 0, 34, 34}};
                    frames = new byte[]{0, 1, 0, 1, 0};
                    offsets = new short[][]{new short[]{-92, 122, 31, 0}, new short[]{-63, 97, 34, 0}, new short[]{-39, 69, 31, 0}, new short[]{-16, 50, 34, 0}, new short[]{0, 30, 31, 0}};
                    break;
                case 8:
                    img = 141;
                    useSprites = true;
                    useFrames = true;
                    rects = new short[][]{new short[]{0, 37, 36, 26}, new short[]{0, 0, 36, 37}, new short[]{20, 63, 25, 20}, new short[]{0, 63, 45, 25}};
                    frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
                    seqs = new byte[][]{new byte[]{0}, new byte[]{1, 2}, new byte[]{1, 3}, new byte[]{1, 3}, new byte[]{0, 3}, new byte[]{3}};
                    offsets = new short[][]{new short[]{15, 1}, new short[]{6, -10, 42, -10}, new short[]{-12, -10, 24, -10}, new short[]{-29, -12, 7, -12}, new short[]{-46, -10, -11, -10}, new short[]{-23, -10}};
                    break;
                case 9:
                    img = 124;
                    useSprites = true;
                    useFrames = true;
                    rects = new short[][]{new short[]{27, 74, 21, 31}, new short[]{28, 53, 40, 21}, new short[]{28, 0, 41, 52}, new short[]{0, 0, 28, 53}, new short[]{0, 50, 22, 48}};
                    frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
                    seqs = new byte[][]{new byte[]{0}, new byte[]{1}, new byte[]{2}, new byte[]{3}, new byte[]{4}};
                    offsets = new short[][]{new short[]{16, -11}, new short[]{14, -9}, new short[]{-8, -10}, new short[]{-21, -8}, new short[]{-27, -10}};
                    break;
                case 10:
                    img = 142;
                    rects = new short[][]{new short[]{0, 0, 87, 49}, new short[]{0, 50, 71, 55}};
                    frames = new byte[]{0, 1, 0, 1, 0, 1, 0};
                    offsets = new short[][]{new short[]{-151, 237, 49, 0}, new short[]{-150, 221, 52, 3}, new short[]{-116, 202, 49, 0}, new short[]{-84, 155, 51, 4}, new short[]{-53, 139, 49, 0}, new short[]{-20, 106, 49, 0}, new short[]{6, 65, 51, 4}};
                    break;
                case 11:
                    img = 124;
                    useSprites = true;
                    useFrames = true;
                    rects = new short[][]{new short[]{27, 74, 21, 31}, new short[]{28, 53, 40, 21}, new short[]{0, 0, 28, 53}, new short[]{28, 0, 41, 52}, new short[]{0, 50, 22, 48}};
                    frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
                    seqs = new byte[][]{new byte[]{0, 0, 0}, new byte[]{0, 0, 0, 1}, new byte[]{1, 2, 0}, new byte[]{3, 0, 4}, new byte[]{1, 2}, new byte[]{4, 3, 4, 4}, new byte[]{4, 4}};
                    offsets = new short[][]{new short[]{9, -24, 13, -3, 24, -15}, new short[]{11, -19, 13, -3, 26, -11, 13, -10}, new short[]{-19, -10, 7, -11, 21, -13}, new short[]{-22, -12, 11, -13, -1, -11}, new short[]{-26, -10, -36, -9}, new short[]{-37, -25, -22, -11, -43, -12, -36, 0}, new short[]{-43, -19, -35, -9}};
                    break;
                case 12:
                    img = 143;
                    useEffects = true;
                    effKind = indexOfByte(12, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 13:
                    img = 114;
                    useEffects = true;
                    effKind = indexOfByte(13, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 14:
                    img = 115;
                    useEffects = true;
                    effKind = indexOfByte(14, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 15:
                    img = 116;
                    rects = new short[][]{new short[]{0, 5, 25, 35}, new short[]{26, 0, 25, 40}};
                    frames = new byte[]{0, 1, 0, 1};
                    offsets = new short[][]{new short[]{12, 13, 23, 12}, new short[]{12, 13, 29, 11}, new short[]{12, 13, 23, 12}, new short[]{12, 13, 29, 11}};
                    break;
                case 16:
                    useEffects = true;
                    img = 117;
                    effKind = indexOfByte(16, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 17:
                    img = 118;
                    useEffects = true;
                    effKind = indexOfByte(17, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 18:
                    img = 119;
                    useSprites = true;
                    rects = new short[][]{new short[]{0, 0, 19, 40}, new short[]{19, 0, 26, 40}, new short[]{45, 0, 26, 40}, new short[]{71, 0, 23, 40}};
                    frames = new byte[]{0, 1, 2, 3, 0, 1, 2, 3};
                    offsets = new short[][]{new short[]{19, 19, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{23, 23, 46, -6}, new short[]{19, 19, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{23, 23, 46, -6}};
                    // These types use drawFrames, so each row is two 5-byte records. Row 0 draws
                    // rect 0 at x 0 and again mirrored at x 19, forming one symmetric image from
                    // half a sprite.
                    seqs = new byte[][]{new byte[]{0, 0, 0, 19, 0, 0, 19, 0, 0, 1}, new byte[]{1, 0, 0, 26, 0, 1, 26, 0, 0, 1}, new byte[]{2, 0, 0, 26, 0, 2, 26, 0, 0, 1}, new byte[]{3, 0, 0, 23, 0, 3, 23, 0, 0, 1}};
                    break;
                case 19:
                    img = 119;
                    useSprites = true;
                    rects = new short[][]{new short[]{0, 0, 19, 40}, new short[]{19, 0, 26, 40}, new short[]{45, 0, 26, 40}, new short[]{71, 0, 23, 40}};
                    frames = new byte[]{0, 1, 2, 3, 0, 1, 2, 3};
                    offsets = new short[][]{new short[]{19, 19, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{23, 23, 46, -6}, new short[]{19, 19, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{23, 23, 46, -6}};
                    seqs = new byte[][]{new byte[]{0, 0, 0, 19, 0, 0, 19, 0, 0, 1}, new byte[]{1, 0, 0, 26, 0, 1, 26, 0, 0, 1}, new byte[]{2, 0, 0, 26, 0, 2, 26, 0, 0, 1}, new byte[]{3, 0, 0, 23, 0, 3, 23, 0, 0, 1}};
                    break;
                case 20:
                    img = 119;
                    useSprites = true;
                    rects = new short[][]{new short[]{0, 0, 19, 40}, new short[]{19, 0, 26, 40}, new short[]{45, 0, 26, 40}, new short[]{71, 0, 23, 40}};
                    frames = new byte[]{0, 1, 2, 3, 0, 1, 2, 3};
                    offsets = new short[][]{new short[]{19, 19, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{23, 23, 46, -6}, new short[]{19, 19, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{26, 26, 46, -6}, new short[]{23, 23, 46, -6}};
                    seqs = new byte[][]{new byte[]{0, 0, 0, 19, 0, 0, 19, 0, 0, 1}, new byte[]{1, 0, 0, 26, 0, 1, 26, 0, 0, 1}, new byte[]{2, 0, 0, 26, 0, 2, 26, 0, 0, 1}, new byte[]{3, 0, 0, 23, 0, 3, 23, 0, 0, 1}};
                    break;
                case 21:
                    img = 120;
                    useEffects = true;
                    effKind = indexOfByte(21, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 22:
                    img = 139;
                    useEffects = true;
                    effKind = indexOfByte(22, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 23:
                    img = 121;
                    useEffects = true;
                    effKind = indexOfByte(23, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 24:
                    img = 114;
                    useEffects = true;
                    effKind = indexOfByte(13, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 25:
                    img = 122;
                    rects = new short[][]{new short[]{0, 0, 49, 23}};
                    frames = new byte[]{0, 0, 0};
                    offsets = new short[][]{new short[]{-94, 143, 41, -18}, new short[]{-47, 96, 41, -18}, new short[]{0, 49, 41, -18}};
                    break;
                case 26:
                    img = 141;
                    useSprites = true;
                    useFrames = true;
                    rects = new short[][]{new short[]{20, 63, 25, 20}, new short[]{0, 0, 36, 23}, new short[]{0, 0, 36, 37}, new short[]{0, 63, 45, 25}, new short[]{0, 37, 36, 26}};
                    frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
                    seqs = new byte[][]{new byte[]{0, 1}, new byte[]{2, 0}, new byte[]{2, 3}, new byte[]{2, 3}, new byte[]{4, 3}, new byte[]{3}};
                    offsets = new short[][]{new short[]{22, -3, 13, -15}, new short[]{6, -10, 35, -1}, new short[]{-12, -10, 28, -4}, new short[]{-29, -12, 11, -6}, new short[]{-46, -10, -7, -10}, new short[]{-27, -10}};
                    break;
                case 27:
                    img = 126;
                    useEffects = true;
                    effKind = indexOfByte(27, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 28:
                    img = 125;
                    useEffects = true;
                    effKind = indexOfByte(28, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 29:
                    img = 123;
                    useEffects = true;
                    effKind = indexOfByte(29, ActorTable.effectIds);
                    frameIndex = ActorTable.effectMoves[effKind][0][q[2]][0];
                    flip = (byte) (q[4] == 1 ? (ActorTable.effectMoves[effKind][0][q[2]][1] ^ 1) : ActorTable.effectMoves[effKind][0][q[2]][1]);
                    effX = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][3]);
                    effY = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][4]);
                    effZ = (byte) (-1 * ActorTable.effectMoves[effKind][0][q[2]][5]);
                    break;
                case 32:
                    img = 130;
                    rects = new short[][]{new short[]{0, 0, 23, 22}, new short[]{23, 0, 29, 29}, new short[]{9, 29, 31, 32}};
                    frames = new byte[]{0, 1, 2};
                    offsets = new short[][]{new short[]{12, 11, 11, 11}, new short[]{15, 14, 13, 16}, new short[]{16, 15, 16, 16}};
                    break;
                case 33:
                    img = 131;
                    rects = new short[][]{new short[]{0, 0, 20, 25}, new short[]{20, 0, 16, 20}, new short[]{36, 0, 20, 23}, new short[]{56, 0, 22, 25}, new short[]{78, 0, 14, 18}};
                    frames = new byte[]{4, 1, 2, 3, 0, 0};
                    offsets = new short[][]{new short[]{7, 7, 34, -16}, new short[]{8, 8, 42, -22}, new short[]{10, 10, 52, -29}, new short[]{11, 11, 60, -35}, new short[]{10, 10, 61, -36}, new short[]{10, 10, 61, -36}};
                    break;
                case 34:
                    img = 132;
                    rects = new short[][]{new short[]{0, 38, 23, 12}, new short[]{23, 7, 25, 43}, new short[]{48, 3, 24, 45}, new short[]{72, 0, 21, 40}};
                    frames = new byte[]{0, 1, 2, 3};
                    offsets = new short[][]{new short[]{9, 14, 12, 0}, new short[]{12, 13, 43, 0}, new short[]{10, 14, 45, 0}, new short[]{12, 9, 47, -7}};
                    break;
                case 35:
                    img = 133;
                    rects = new short[][]{new short[]{0, 0, 38, 38}, new short[]{44, 2, 35, 34}, new short[]{83, 4, 31, 31}, new short[]{3, 44, 23, 23}, new short[]{29, 45, 22, 22}, new short[]{54, 42, 28, 28}, new short[]{84, 38, 33, 33}};
                    frames = new byte[]{0, 1, 2, 3, 4, 5, 6};
                    offsets = new short[][]{new short[]{20, 18, 44, -6}, new short[]{18, 17, 41, -7}, new short[]{15, 16, 39, -8}, new short[]{11, 12, 35, -12}, new short[]{11, 11, 34, -12}, new short[]{14, 14, 37, -9}, new short[]{18, 15, 41, -8}};
                    break;
                case 36:
                    img = 134;
                    rects = new short[][]{new short[]{0, 0, 51, 56}, new short[]{51, 7, 45, 44}, new short[]{96, 9, 41, 39}};
                    frames = new byte[]{0, 1, 2};
                    offsets = new short[][]{new short[]{29, 22, 66, -10}, new short[]{26, 19, 58, -14}, new short[]{23, 18, 54, -15}};
                    break;
                case 37:
                    img = 136;
                    rects = new short[][]{new short[]{0, 5, 19, 19}, new short[]{20, 0, 29, 29}};
                    frames = new byte[]{0, 1};
                    offsets = new short[][]{new short[]{10, 9, 40, -21}, new short[]{15, 14, 45, -16}};
                    break;
                case 38:
                    img = 232;
                    rects = new short[][]{new short[]{0, 0, 22, 12}};
                    frames = new byte[]{0, 0, 0, 0, 0};
                    offsets = new short[][]{new short[]{11, 11, 0, 0}, new short[]{11, 11, 0, -3}, new short[]{11, 11, 0, -6}, new short[]{11, 11, 0, -3}, new short[]{11, 11, 0, 0}};
                    break;
                case 39:
                    img = 127;
                    rects = new short[][]{new short[]{0, 0, 21, 25}, new short[]{21, 2, 25, 36}, new short[]{46, 8, 25, 30}, new short[]{71, 18, 25, 20}};
                    frames = new byte[]{0, 1, 2, 3};
                    offsets = new short[][]{new short[]{11, 10, 25, 0}, new short[]{13, 12, 36, 0}, new short[]{13, 12, 43, -14}, new short[]{13, 12, 43, -24}};
                    break;
                default:
                    break;
            }
            // Type 30 has no setup and is skipped before its frame counter advances, so such an
            // entry stays in the queue without being drawn.
            if (q[3] == 30) {
                continue;
            }
            if (useEffects) {
                if (ActorTable.effectRects[effKind] == null) {
                }
                // Without a frame table the effect is one rectangle, with a shift that uses effX
                // when the entry is not flipped and effY when it is; type 16 instead draws its
                // whole image without the xOffset and yOffset.
                if (ActorTable.effectFrames[effKind] == null) {
                    if (q[3] == 16) {
                        SpriteResources.drawImage(img, q[0] + (q[4] == 0 ? effX : effY), q[1] + effZ, 36, flip, group);
                    } else {
                        SpriteResources.enqueueImageBytes(img, xOffset + q[0] + (q[4] == 0 ? effX : effY), yOffset + q[1] + effZ, ActorTable.effectRects[effKind][frameIndex], 36, flip == 0 ? (byte) 0 : (byte) 1, group);
                    }
                } else {
                    int depthAdjust = 0;
                    // Type 21 frames are sorted 50 depth units lower than the entry's y would
                    // place them.
                    if (q[3] == 21) {
                        depthAdjust = -50;
                    }
                    SpriteResources.enqueueFrame((short) img, ActorTable.effectFrames[effKind], ActorTable.effectRects[effKind], xOffset + q[0] + (q[4] == 0 ? effX : effY), yOffset + q[1] + effZ, frameIndex, flip != 0, group + depthAdjust);
                }
            } else if (frames[q[2]] >= 0) {
                if (!useSprites) {
                    // For example, a type 38 entry uses offsets {11, 11, 0, -3} on its second
                    // frame, so the 22x12 cell is drawn 11 pixels left and 3 pixels up, and across
                    // its five frames it hops 0, 3, 6, 3, 0 pixels.
                    SpriteResources.enqueueImageShorts(img, xOffset + q[0] - offsets[q[2]][q[4] == 0 ? 0 : 1], yOffset + q[1] + offsets[q[2]][3], rects[frames[q[2]]], 36, (byte) q[4], group);
                } else if (useFrames) {
                    int depthAdjust = 0;
                    // Each part of the chosen cell takes its rect from the cell's sequence and its
                    // x, y from consecutive offset pairs.
                    for (int part = 0; part < seqs[frames[q[2]]].length; ++part) {
                        SpriteResources.enqueueImageShorts(img, xOffset + q[0] + offsets[frames[q[2]]][part * 2], yOffset + q[1] + offsets[frames[q[2]]][part * 2 + 1], rects[seqs[frames[q[2]]][part]], 36, (byte) q[4], group);
                    }
                } else {
                    GameWorld.drawFrames((short) img, seqs[frames[q[2]]], rects, xOffset + q[0] - offsets[q[2]][q[4] == 0 ? 0 : 1], yOffset + q[1] + offsets[q[2]][3], q[4] != 0, group);
                }
            }
            // Effects end after their move slot's last row and other types after their last frame
            // entry; the entry is removed once the frame index reaches that length.
            if (useEffects) {
                if (++q[2] >= ActorTable.effectMoves[effKind][0].length) {
                    animQueue.removeElementAt(i);
                }
            } else if (++q[2] >= frames.length) {
                animQueue.removeElementAt(i);
                // A finished type 7 entry is followed by a new type 36 entry at the same position
                // and flip.
                switch (q[3]) {
                    case 6:
                        queueAnim(q[0], q[1], 0, q[4]);
                        break;
                    case 7:
                        queueAnim(q[0], q[1], 36, q[4]);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The ellipse is centred on (cx, cy); passing large as false shrinks it 2 pixels on each axis,
     * which drawBombs uses to pulse the shadow.
     */
    public static void drawRing(int cx, int cy, int width, int height, int color, int layer, boolean large) {
        if (!large) {
            width -= 2;
            height -= 2;
        }
        SpriteResources.drawCurvedShape((byte) 2, cx - width / 2, cy - height / 2, width, height, 0, 360, true, 20, color, layer);
    }

    /**
     * New entries start at frame 0 and appear on the next drawAnimQueue pass.
     */
    public static void queueAnim(int cx, int cy, int state, int dir) {
        animQueue.addElement(new int[]{cx, cy, 0, state, dir});
    }

    // Queue entries are {image id, value, x, y, progress}.
    public static void queueNumber(int imageId, int value, int x, int y) {
        numberQueue.addElement(new int[]{imageId, value, x, y, 0});
    }

    /**
     * Draws each queued number as image digits that pop in from left to right and hop using
     * bounceTable, then removes the entry.
     */
    public static void drawNumberQueue(int xOffset, int yOffset, int baseZ) {
        for (int i = numberQueue.size() - 1; i >= 0; --i) {
            int[] item = (int[]) numberQueue.elementAt(i);
            int imgId = item[0];
            int value = item[1];
            int cx = item[2];
            int yy = item[3];
            int progress = item[4];
            // Negative values are drawn as their magnitude.
            if (value < 0) {
                value = Math.abs(value);
            }
            int count = 0;
            int[] digits = new int[10];
            // Digits are stored least significant first; the do-while makes 0 produce one digit,
            // and ten slots hold any int magnitude.
            do {
                digits[count] = value % 10;
                value /= 10;
                ++count;
            } while (value > 0);
            // The image is a strip of 11 equal cells: 0 to 9 are the digits and cell 10 is drawn
            // in front of the number.
            int digitWidth = SpriteResources.getImage(imgId).getWidth() / 11;
            int imgHeight = SpriteResources.getImage(imgId).getHeight();
            // Centres the digits on cx; each digit then advances by its width plus 1 pixel of
            // spacing.
            int drawX = cx - digitWidth * count / 2;
            SpriteResources.drawImageRegion(imgId, xOffset + drawX - digitWidth, yOffset + yy, 10 * digitWidth, 0, digitWidth, imgHeight, 36, (byte) 0, yy + baseZ);
            for (int d = count - 1; d >= 0; --d) {
                // The digit at position p from the left appears once progress reaches p and then
                // follows bounceTable, resting on its last value. For 123, the 1 starts at
                // progress 0, the 2 at 1 and the 3 at 2.
                if (count - 1 - d <= progress) {
                    SpriteResources.drawImageRegion(imgId, xOffset + drawX, yOffset + yy + bounceTable[Math.min(bounceTable.length - 1, progress - (count - 1 - d))], digits[d] * digitWidth, 0, digitWidth, imgHeight, 36, (byte) 0, yy + baseZ);
                }
                drawX += 1 + digitWidth;
            }
            ++item[4];
            // The entry lasts until the last digit finishes its hop: for 123 that is 5 + 3 - 1 =
            // 7, so it is drawn at progress 0 to 6 and removed when the counter reaches 7.
            if (item[4] >= bounceTable.length + count - 1) {
                numberQueue.removeElementAt(i);
            }
        }
    }

    /**
     * Clears the full 240x320 screen to black before the stars, since the starfield does not erase
     * earlier frames.
     */
    public void drawMeteor(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.drawStarfieldAt(g);
    }

    /**
     * Sets up the flight-through-stars transition and switches to its state, with a 20 ms frame
     * delay that drawStarfieldAt sets back to 50 when it ends.
     */
    static void initStarfield() {
        starFrame = 0;
        GameMIDlet.frameDelay = 20;
        starX = new short[STAR_COUNT];
        starY = new short[STAR_COUNT];
        starZ = new short[STAR_COUNT];
        for (int i = 0; i < STAR_COUNT; ++i) {
            // The unsigned shift makes the random value non-negative before the modulus, so x
            // covers -120..119 and y covers -160..159 around the centre.
            starX[i] = (short) (((random.nextInt() >>> 1) % 240) - starCenterX);
            starY[i] = (short) (((random.nextInt() >>> 1) % 320) - starCenterY);
            starZ[i] = (short) ((random.nextInt() >>> 1) % STAR_DEPTH);
            // A star at the exact centre projects to the centre at every depth and would never
            // move, so it is pushed to x = 10.
            if (starX[i] == 0 && starY[i] == 0) {
                starX[i] = 10;
            }
        }
        GameCanvas.switchState(GameCanvas.stateMeteor);
    }

    void drawStarfieldAt(Graphics g) {
        for (int i = 0; i < STAR_COUNT; ++i) {
            // Stars approach by 4 depth units per frame; resetting below -31 keeps the divisor 32
            // + z at 1 or more, so it never reaches 0.
            starZ[i] -= 4;
            if (starZ[i] < -31) {
                starZ[i] = STAR_DEPTH;
            }
            // Perspective projection: for x = 60, z = 100 gives 60 * 64 / 132 = 29 and px = 149,
            // while z = 0 gives 120 and px = 240, the right edge, which is still in range.
            int sx = (starX[i] * 64) / (32 + starZ[i]);
            int sy = (starY[i] * 64) / (32 + starZ[i]);
            int px = sx + starCenterX;
            int py = sy + starCenterY;
            // A star that leaves the 0..240 by 0..320 area is sent back to full depth instead of
            // being drawn further out.
            if (px < 0 || px > 2 * starCenterX) {
                starZ[i] = STAR_DEPTH;
            }
            if (py < 0 || py > 2 * starCenterY) {
                starZ[i] = STAR_DEPTH;
            }
            // Nearer stars are brighter: grey above depth 50, light grey above 25, white
            // otherwise.
            if (starZ[i] > 50) {
                g.setColor(0x808080);
            } else if (starZ[i] > 25) {
                g.setColor(0xC0C0C0);
            } else {
                g.setColor(0xFFFFFF);
            }
            // The size is (100 - z) / 50, with 0 raised to 1: 1 pixel down to depth 1 and 2 pixels
            // from depth 0 down to -31.
            int size = (STAR_DEPTH - starZ[i]) / 50;
            if (size == 0) {
                size = 1;
            }
            g.fillRect(px, py, size, size);
        }
        // Switches between the first two 15-pixel cells of image 301 every 5 frames, drawn centred
        // on the screen.
        int blink = (GameMIDlet.frameCount % 10) / 5;
        SpriteResources.drawImageRegion(g, 301, starCenterX - 8, starCenterY - 8, 15 * blink, 0, 15, 15, 20, 0);
        ++starFrame;
        // From frame 100 a white disc grows 10 pixels of radius per frame, and from frame 117 it
        // flashes between white and black on alternate frames.
        if (starFrame >= 100) {
            if (starFrame >= 117) {
                g.setColor((starFrame % 2 == 0) ? 0xFFFFFF : 0x000000);
            } else {
                g.setColor(0xFFFFFF);
            }
            int radius = (starFrame - 100) * 10;
            g.fillArc(starCenterX - radius, starCenterY - radius, radius * 2, radius * 2, 0, 360);
        }
        // At frame 124, when the radius is 240, the normal frame delay returns and the game state
        // resumes.
        if (starFrame >= 124) {
            GameMIDlet.frameDelay = 50;
            GameCanvas.switchState(GameCanvas.stateGame);
        }
    }

    /**
     * Starts a particle effect of count particles at random screen positions for duration frames.
     * A non-zero minimum speed on an axis becomes that minimum plus 1 to 3, and a zero minimum
     * keeps that axis still.
     */
    public static void initEffects(int type, int velMinX, int velMinY, int count, int duration) {
        effectType = type;
        GameWorld.velMinX = velMinX;
        GameWorld.velMinY = velMinY;
        effectCount = count;
        effectPos = new short[effectCount][2];
        effectVel = new byte[effectCount][2];
        effectKind = new byte[effectCount];
        effectLife = new byte[effectCount];
        for (int i = 0; i < effectCount; ++i) {
            effectPos[i][0] = (short) (randomInt(9999) % 240);
            effectPos[i][1] = (short) (randomInt(9999) % 320);
            effectVel[i][0] = (byte) ((velMinX == 0) ? 0 : (velMinX + (1 + randomInt(9999) % 3)));
            effectVel[i][1] = (byte) ((velMinY == 0) ? 0 : (velMinY + (1 + randomInt(9999) % 3)));
            // The kind range depends on the style: 0..1 for type 0, 0..5 for type 1 and 0..2 for
            // type 2, matching bombFrameRects for type 0 and circle sizes for type 2.
            switch (effectType) {
                case 0:
                    effectKind[i] = (byte) randomInt(1);
                    break;
                case 1:
                    effectKind[i] = (byte) randomInt(5);
                    break;
                case 2:
                    effectKind[i] = (byte) randomInt(2);
                    break;
            }
            // A life of 2 to 320 divided by vy frames keeps a particle on screen for at most about
            // one screen height. For example, vy 4 gives 80 and a life of randomInt(78) + 2, which
            // is 2..80.
            effectLife[i] = (byte) (randomInt(320 / effectVel[i][1] - 2) + 2);
        }
        effectTimer = duration;
    }

    private static void resetEffect(int idx) {
        effectVel[idx][0] = (byte) ((velMinX == 0) ? 0 : (velMinX + (1 + randomInt(9999) % 3)));
        effectVel[idx][1] = (byte) ((velMinY == 0) ? 0 : (velMinY + (1 + randomInt(9999) % 3)));
        // A recycled particle restarts at the top edge; x spans 0..479, shifted to -240..239 when
        // drifting left, so a sideways drift still crosses the whole screen.
        effectPos[idx][0] = (short) (randomInt(9999) % 480 - ((velMinX < 0) ? 240 : 0));
        effectPos[idx][1] = 0;
        switch (effectType) {
            case 0:
                effectKind[idx] = (byte) randomInt(1);
                break;
            case 1:
                effectKind[idx] = (byte) randomInt(5);
                break;
            case 2:
                effectKind[idx] = (byte) randomInt(2);
                break;
        }
        effectLife[idx] = (byte) (randomInt(320 / effectVel[idx][1] - 2) + 2);
    }

    private static void respawnEffect(int idx) {
        // This variant places the particle across the whole map width at the camera's y, for
        // effects kept in map coordinates.
        effectPos[idx][0] = (short) (randomInt(9999) % (Camera.mapSize[0] * Camera.tileHeight));
        effectPos[idx][1] = (short) Camera.cameraY;
        effectVel[idx][0] = (byte) ((velMinX == 0) ? 0 : (velMinX + (1 + randomInt(9999) % 3)));
        effectVel[idx][1] = (byte) ((velMinY == 0) ? 0 : (velMinY + (1 + randomInt(9999) % 3)));
        switch (effectType) {
            case 0:
                effectKind[idx] = (byte) randomInt(1);
                break;
            case 1:
                effectKind[idx] = (byte) randomInt(5);
                break;
            case 2:
                effectKind[idx] = (byte) randomInt(2);
                break;
        }
        effectLife[idx] = (byte) (randomInt(320 / effectVel[idx][1] - 2) + 2);
    }

    /**
     * A particle whose life is spent is re-seeded this frame instead of moving; respawn chooses
     * between map-wide and screen-top placement.
     */
    public static void updateEffects(boolean respawn) {
        if (effectTimer == 0) {
            return;
        }
        for (int i = 0; i < effectCount; ++i) {
            if (effectLife[i] <= 0) {
                if (respawn) {
                    respawnEffect(i);
                } else {
                    resetEffect(i);
                }
            } else {
                effectPos[i][0] += effectVel[i][0];
                effectPos[i][1] += effectVel[i][1];
                --effectLife[i];
            }
        }
    }

    public static void drawEffects(int xOffset, int yOffset, int baseZ) {
        if (effectTimer == 0) {
            return;
        }
        for (int i = 0; i < effectCount; ++i) {
            switch (effectType) {
                case 0:
                    // Type 0 draws one of two cells from image 115 at each particle.
                    SpriteResources.enqueueImageBytes(115, xOffset + effectPos[i][0], yOffset + effectPos[i][1], bombFrameRects[effectKind[i]], 20, (byte) 0, baseZ);
                    break;
                case 2:
                    // Type 2 draws filled white circles with a diameter of 1, 3 or 5 pixels for
                    // kinds 0, 1 and 2.
                    SpriteResources.drawCurvedShape((byte) 2, xOffset + effectPos[i][0], yOffset + effectPos[i][1], effectKind[i] * 2 + 1, effectKind[i] * 2 + 1, 0, 360, true, 20, 0xFFFFFF, baseZ);
                    break;
            }
        }
        // The countdown happens in drawing, so the effect lasts duration drawn frames; a negative
        // timer keeps it running until something sets it to 0.
        if (effectTimer > 0) {
            --effectTimer;
        }
    }

    /**
     * Loads rectangle, frame and move tables for each listed sprite, fighter and effect id into
     * arrays parallel to the id arrays, so index i of effectRects belongs to effectIds[i];
     * drawAnimQueue finds that index with indexOfByte. A missing file leaves a null entry.
     */
    public void loadSpriteData() {
        int i;
        int count;
        byte id;
        if (ActorTable.spriteIds != null) {
            count = ActorTable.spriteIds.length;
            ActorTable.spriteRects = new byte[count][][];
            ActorTable.spriteFrames = new byte[count][][];
            ActorTable.spriteMoves = new byte[count][][][];
            for (i = 0; i < count; ++i) {
                id = ActorTable.spriteIds[i];
                ActorTable.spriteRects[i] = this.loadRectFile("/npcdata/s" + id + "c.bin");
                ActorTable.spriteFrames[i] = this.loadFrameFile("/npcdata/s" + id + "f.bin");
                ActorTable.spriteMoves[i] = this.loadMoveFile("/npcdata/s" + id + "m.bin");
            }
        } else System.out.println("nothing sprite!!!");
        if (ActorTable.fighterIds != null) {
            count = ActorTable.fighterIds.length;
            ActorTable.fighterRects = new byte[count][][];
            ActorTable.fighterFrames = new byte[count][][];
            ActorTable.fighterMoves = new byte[count][][][];
            for (i = 0; i < count; ++i) {
                id = ActorTable.fighterIds[i];
                ActorTable.fighterRects[i] = this.loadRectFile("/npcdata/f" + id + "c.bin");
                ActorTable.fighterFrames[i] = this.loadFrameFile("/npcdata/f" + id + "f.bin");
                ActorTable.fighterMoves[i] = this.loadMoveFile("/npcdata/f" + id + "m.bin");
            }
        } else System.out.println("nothing fighter!!!");
        if (ActorTable.effectIds != null) {
            count = ActorTable.effectIds.length;
            ActorTable.effectRects = new byte[count][][];
            ActorTable.effectFrames = new byte[count][][];
            ActorTable.effectMoves = new byte[count][][][];
            for (i = 0; i < count; ++i) {
                id = ActorTable.effectIds[i];
                ActorTable.effectRects[i] = this.loadRectFile("/npcdata/e" + id + "c.bin");
                ActorTable.effectFrames[i] = this.loadFrameFile("/npcdata/e" + id + "f.bin");
                ActorTable.effectMoves[i] = this.loadMoveFile("/npcdata/e" + id + "m.bin");
            }
        } else System.out.println("nothing effect!!!");
    }

    /**
     * Releases images, builds the battle units from the chosen enemies and the line-up, and turns
     * off field particles.
     */
    public void setupBattle() {
        SpriteResources.releaseUnusedImages(new int[]{});
        this.controller.stage.setupUnits(battleEnemyIds, lineupIds);
        effectTimer = 0;
    }

    /**
     * The first lineWidth characters go on the upper line and the rest, however long, on the lower
     * one; for example, a 14-character text is split 10 and 4.
     */
    void drawWrappedText(String text) {
        String str = text.substring(0, Math.min(lineWidth, text.length()));
        int y = Camera.screenHeight - 36;
        SpriteResources.enqueueLabel((byte) 4, str, 12, y + GameCanvas.fontHeight / 2, 36, 0, 0x6F2703, 650);
        if (lineWidth < text.length()) {
            String rest = text.substring(lineWidth, text.length());
            int y2 = Camera.screenHeight - 16;
            SpriteResources.enqueueLabel((byte) 4, rest, 12, y2 + GameCanvas.fontHeight / 2, 36, 0, 0x6F2703, 650);
        }
    }

    /**
     * Builds bombs from the file for sceneId, padded to three digits (7 becomes "/bomb/007.dat", 45
     * becomes "/bomb/045.dat"). Row layout: {x, y, direction, state, step, frame index, chase
     * divisor}. If the file is missing, bombs stays null and update and draw do nothing.
     */
    public void loadBombData() {
        this.bombs = null;
        // Bomb file columns used: 1 is x, shifted 8 pixels right, 2 is y, and 4 is a patrol
        // direction or -1 for a bomb that stays put.
        short[][] shortArray = loadShortArrays("/bomb/" + (sceneId > 99 ? "" : (sceneId < 10 ? "00" : "0")) + sceneId + ".dat");
        if (shortArray == null) {
            return;
        }
        this.bombs = new short[shortArray.length][7];
        for (int i = 0; i < this.bombs.length; ++i) {
            this.bombs[i][0] = (short) (shortArray[i][1] + 8);
            this.bombs[i][1] = shortArray[i][2];
            if (shortArray[i][4] == -1) {
                this.bombs[i][2] = 0;
                this.bombs[i][3] = 0;
            } else {
                this.bombs[i][2] = shortArray[i][4];
                this.bombs[i][3] = 1;
                // The patroller starts at a random step 0..12 and is pushed 3 pixels per step
                // in its direction. This keeps the position matching the step counter, so every
                // patrol still flips at the same two ends.
                this.bombs[i][4] = (short) randomInt(12);
                switch (this.bombs[i][2]) {
                    case 0:
                        this.bombs[i][0] += this.bombs[i][4] * 3;
                        break;
                    case 1:
                        this.bombs[i][0] -= this.bombs[i][4] * 3;
                        break;
                    case 2:
                        this.bombs[i][1] += this.bombs[i][4] * 3;
                        break;
                    case 3:
                        this.bombs[i][1] -= this.bombs[i][4] * 3;
                        break;
                    default:
                        break;
                }
            }
            // A random start in the six-frame cycle keeps bombs from animating in step.
            this.bombs[i][5] = (short) GameWorld.randomInt(this.frameSeq.length - 1);
        }
    }

    /**
     * Returns one chase step as the gap divided by divisor, truncated toward zero. When both parts
     * truncate to 0 it returns (1, 1) so the bomb still moves: dx 5, dy -3 with divisor 10 give
     * (1, 1), while dx 25 gives 2.
     */
    public static short[] computeStep(int x0, int y0, int x1, int y1, int divisor) {
        short[] step = new short[2];
        step[0] = (short) ((x1 - x0) / divisor);
        step[1] = (short) ((y1 - y0) / divisor);
        if (step[0] == 0 && step[1] == 0) {
            step[0] = 1;
            step[1] = 1;
        }
        return step;
    }

    /**
     * Bombs act only while a bomb file and an enemy list exist, input is enabled and no scene is
     * queued.
     */
    public void updateBombs() {
        if (bombs == null)
            return;
        if (view.enemyIds == null)
            return;
        if (!Config.inputEnabled)
            return;
        if (ScriptRunner.sceneQueued)
            return;
        // The target is the active actor's position shifted 8 pixels right and 8 up.
        int targetX = GameWorld.npcs[activeNpcIndex].x + 8;
        int targetY = GameWorld.npcs[activeNpcIndex].y - 8;
        for (int i = 0; i < bombs.length; ++i) {
            if (bombs[i][3] == 4) {
                continue;
            }
            switch (bombs[i][3]) {
                // An idle bomb starts chasing when the actor is within sight on both axes,
                // beginning with a divisor of 10.
                case 0:
                    if (!freezeBombs && Math.abs(bombs[i][0] - targetX) < NPC_SIGHT && Math.abs(bombs[i][1] - targetY) < NPC_SIGHT) {
                        bombs[i][3] = 2;
                        bombs[i][6] = 10;
                        break;
                    }
                    break;
                case 1:
                    // Directions 0 to 3 move +x, -x, +y and -y by 3 pixels per step.
                    int dirX = bombs[i][2] == 0 ? 1 : (bombs[i][2] == 1 ? -1 : 0);
                    int dirY = bombs[i][2] == 2 ? 1 : (bombs[i][2] == 3 ? -1 : 0);
                    int stepX = 3 * dirX;
                    int stepY = 3 * dirY;
                    bombs[i][0] = (short) (bombs[i][0] + stepX);
                    bombs[i][1] += (short) stepY;
                    // After 13 steps the count restarts and direction ^ 1 reverses the axis (0 and
                    // 1, 2 and 3 swap), so the bomb paces back and forth about 39 pixels.
                    if (++bombs[i][4] > 12) {
                        bombs[i][4] = 0;
                        bombs[i][2] = (short) (bombs[i][2] ^ 1);
                    }
                    if (!freezeBombs && Math.abs(bombs[i][0] - targetX) < NPC_SIGHT && Math.abs(bombs[i][1] - targetY) < NPC_SIGHT) {
                        bombs[i][3] = 2;
                        bombs[i][6] = 10;
                    }
                    break;
                case 2:
                    // Losing the actor sends the bomb to idle, not back to patrol, so a former
                    // patroller stays where it stopped.
                    if (Math.abs(bombs[i][0] - targetX) >= NPC_SIGHT || Math.abs(bombs[i][1] - targetY) >= NPC_SIGHT) {
                        bombs[i][3] = 0;
                        break;
                    }
                    // The divisor falls by one each frame down to 1, so each step covers a larger
                    // share of the gap. A 30-pixel gap with divisor 10 gives a step of 3, and at
                    // divisor 1 the bomb lands on the target.
                    short[] step = GameWorld.computeStep(bombs[i][0], bombs[i][1], targetX, targetY, bombs[i][6]);
                    if (bombs[i][6] > 1) {
                        bombs[i][6] = (short) (bombs[i][6] - 1);
                    }
                    bombs[i][0] += step[0];
                    bombs[i][1] += step[1];
                    // A battle starts only when the bomb is within 8 pixels on both axes, the game
                    // state is active, and the actor's x and y equal tileX and tileY + 1.
                    if (Math.abs(bombs[i][0] - targetX) < 8 && Math.abs(bombs[i][1] - targetY) < 8 && GameCanvas.currentState == GameCanvas.stateGame && GameWorld.npcs[activeNpcIndex].x == GameWorld.npcs[activeNpcIndex].tileX && GameWorld.npcs[activeNpcIndex].y == GameWorld.npcs[activeNpcIndex].tileY + 1) {
                        bombs[i][3] = 3;
                        this.startEncounter();
                        break;
                    }
                    break;
                case 3:
                    // The triggered state lasts one frame and then becomes spent, so the bomb
                    // disappears and cannot start another battle.
                    bombs[i][3] = 4;
                    break;
            }
            // Animation advances for every state except spent, wrapping at the end of frameSeq.
            if (++bombs[i][5] >= frameSeq.length) {
                bombs[i][5] = 0;
            }
        }
    }

    public void drawBombs() {
        if (bombs == null) {
            return;
        }
        if (view.enemyIds == null)
            return;
        for (int i = 0; i < bombs.length; ++i) {
            if (bombs[i][3] == 4) {
                continue;
            }
            // The shadow ring alternates size every 3 frames.
            GameWorld.drawRing(bombs[i][0], bombs[i][1], 16, 6, 0, 0, GameMIDlet.frameCount % 6 / 3 == 0);
            // Draws a 16x35 cell from image 63 at a depth of y + 30, so it sorts by its feet like
            // the actors.
            SpriteResources.drawImageRegion(63, bombs[i][0] - 8, bombs[i][1] - 3, 16 * frameSeq[bombs[i][5]], 0, 16, 35, 36, (byte) 0, bombs[i][1] + 30);
        }
    }

    /**
     * Reads a count byte, then for each frame a record-count byte followed by five bytes per
     * record, the stride that drawFrames walks. A read error returns the array with later frames
     * left null.
     */
    public byte[][] loadFrameFile(String path) {
        InputStream in = this.getClass().getResourceAsStream(path);
        if (in == null) {
            System.out.println("找不到 " + path);
            return null;
        }
        DataInputStream dis = new DataInputStream(in);
        byte[][] frames = null;
        int count = 0;
        try {
            count = dis.readByte();
            frames = new byte[count][];
            for (int i = 0; i < count; ++i) {
                int length = dis.readByte() * 5;
                frames[i] = new byte[length];
                for (int j = 0; j < length; ++j) {
                    frames[i][j] = dis.readByte();
                }
            }
            dis.close();
            return frames;
        } catch (Exception ex) {
            System.out.println("not find file:" + path);
            ex.printStackTrace();
            return frames;
        }
    }

    /**
     * Builds a fixed 21-slot table from entries of {slot, rows, 7 bytes per row}; slots not listed
     * stay null, and drawAnimQueue reads rows of slot 0. On a read error the partly filled table
     * is returned.
     */
    public byte[][][] loadMoveFile(String path) {
        InputStream in = this.getClass().getResourceAsStream(path);
        if (in == null) {
            System.out.println("找不到 " + path);
            return null;
        }
        DataInputStream dis = new DataInputStream(in);
        byte[][][] moves = null;
        int count = 0;
        try {
            count = dis.readByte();
            moves = new byte[21][][];
            for (int i = 0; i < count; ++i) {
                int slot = dis.readByte();
                int rows = dis.readByte();
                moves[slot] = new byte[rows][7];
                for (int k = 0; k < rows; ++k) {
                    for (int l = 0; l < 7; ++l) {
                        moves[slot][k][l] = dis.readByte();
                    }
                }
            }
            dis.close();
            return moves;
        } catch (Exception ex) {
            System.out.println("not find file:" + path);
            ex.printStackTrace();
            return moves;
        }
    }

    /**
     * Reads a short count and then four bytes {x, y, w, h} per rectangle; a read error returns the
     * partly filled array.
     */
    public byte[][] loadRectFile(String path) {
        InputStream in = this.getClass().getResourceAsStream(path);
        if (in == null) {
            System.out.println("找不到 " + path);
            return null;
        }
        DataInputStream dis = new DataInputStream(in);
        byte[][] rects = null;
        short count = 0;
        try {
            count = dis.readShort();
            rects = new byte[count][4];
            for (int i = 0; i < count; ++i) {
                rects[i][0] = dis.readByte();
                rects[i][1] = dis.readByte();
                rects[i][2] = dis.readByte();
                rects[i][3] = dis.readByte();
            }
            dis.close();
            return rects;
        } catch (Exception ex) {
            System.out.println("not find file:" + path);
            ex.printStackTrace();
            return rects;
        }
    }

    /**
     * Reads a short row count and, per row, a short column count followed by that many shorts; on
     * an error the partly built table is returned.
     */
    public short[][] loadShortTable(String path) {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
        short[][] table = null;
        try {
            short rows = in.readShort();
            table = new short[rows][];
            for (int r = 0; r < rows; ++r) {
                short cols = in.readShort();
                table[r] = new short[cols];
                for (int c = 0; c < cols; ++c)
                    table[r][c] = in.readShort();
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return table;
    }

    /**
     * Each record is a length-prefixed UTF-8 name and description. An error is only printed,
     * leaving the array partly filled if it was already created.
     */
    public static void loadTaskItems() {
        try {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/dat/taskItem.dat"));
            short count = dis.readShort();
            GameWorld.taskDefs = new BaseRecord[count];
            for (int i = 0; i < count; ++i) {
                GameWorld.taskDefs[i] = new BaseRecord();
                byte[] buf = new byte[dis.readShort()];
                dis.readFully(buf);
                GameWorld.taskDefs[i].name = new String(buf, "UTF-8");
                byte[] desc = new byte[dis.readShort()];
                dis.readFully(desc);
                GameWorld.taskDefs[i].description = new String(desc, "UTF-8");
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println("taskItem load error!!!");
        }
    }

    /**
     * Two length-prefixed UTF-8 strings followed by 17 shorts per item, read in file order;
     * changing the order of these reads changes what every later field receives.
     */
    public static void loadItems() {
        try {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/dat/item.dat"));
            short count = dis.readShort();
            itemDefs = new ItemDef[count];
            for (int i = 0; i < count; ++i) {
                GameWorld.itemDefs[i] = new ItemDef();
                byte[] name = new byte[dis.readShort()];
                dis.readFully(name);
                GameWorld.itemDefs[i].name = new String(name, "UTF-8");
                byte[] desc = new byte[dis.readShort()];
                dis.readFully(desc);
                GameWorld.itemDefs[i].description = new String(desc, "UTF-8");
                GameWorld.itemDefs[i].usable = dis.readShort();
                GameWorld.itemDefs[i].actionCode = dis.readShort();

                GameWorld.itemDefs[i].price = dis.readShort();
                GameWorld.itemDefs[i].mode = dis.readShort();
                GameWorld.itemDefs[i].hpPercent = dis.readShort();
                GameWorld.itemDefs[i].hpBonus = dis.readShort();
                GameWorld.itemDefs[i].mpBonus = dis.readShort();

                GameWorld.itemDefs[i].attackBonus = dis.readShort();
                GameWorld.itemDefs[i].defenseBonus = dis.readShort();
                GameWorld.itemDefs[i].speedBonus = dis.readShort();

                GameWorld.itemDefs[i].mpPercent = dis.readShort();

                GameWorld.itemDefs[i].consumeFlag = dis.readShort();
                GameWorld.itemDefs[i].targetStat = dis.readShort();
                GameWorld.itemDefs[i].skillId = dis.readShort();
                GameWorld.itemDefs[i].baseHpBonus = dis.readShort();
                GameWorld.itemDefs[i].baseMpBonus = dis.readShort();
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println("item load error!!!");
        }
    }

    public static void loadEquips() {
        try {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/dat/equip.dat"));
            short count = dis.readShort();
            equipDefs = new EquipDef[count];
            for (int i = 0; i < count; ++i) {
                GameWorld.equipDefs[i] = new EquipDef();
                byte[] buf = new byte[dis.readShort()];
                dis.readFully(buf);
                GameWorld.equipDefs[i].name = new String(buf, "UTF-8");
                byte[] desc = new byte[dis.readShort()];
                dis.readFully(desc);
                GameWorld.equipDefs[i].description = new String(desc, "UTF-8");
                // The 14 fields after the strings are all shorts except the int at flatBonus, which
                // is cut to a short. Keep this order in step with the file.
                GameWorld.equipDefs[i].slot = (byte) dis.readShort();
                GameWorld.equipDefs[i].wearerClass = (byte) dis.readShort();
                GameWorld.equipDefs[i].skillChanceBonus = (byte) dis.readShort();
                GameWorld.equipDefs[i].attackBonus = dis.readShort();
                GameWorld.equipDefs[i].defenseBonus = dis.readShort();
                GameWorld.equipDefs[i].speedBonus = dis.readShort();
                GameWorld.equipDefs[i].accuracyBonus = dis.readShort();
                GameWorld.equipDefs[i].flatBonus = (short) dis.readInt();
                GameWorld.equipDefs[i].maxHpBonus = dis.readShort();
                GameWorld.equipDefs[i].maxMpBonus = dis.readShort();
                GameWorld.equipDefs[i].statusType = (byte) dis.readShort();
                GameWorld.equipDefs[i].level = (byte) dis.readShort();
                GameWorld.equipDefs[i].statusPower = (byte) dis.readShort();
                GameWorld.equipDefs[i].price = dis.readShort();
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println("equip load error!!!");
        }
    }

    public static void loadSkills() {
        try {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/dat/skill.dat"));
            short count = dis.readShort();
            // Each definition record is two length-prefixed UTF-8 strings (name, description)
            // followed by 20 shorts read in this fixed order, so the field order here must match
            // the file layout exactly.
            skillDefs = new SkillData[count];
            for (int i = 0; i < count; ++i) {
                GameWorld.skillDefs[i] = new SkillData();
                byte[] buf = new byte[dis.readShort()];
                dis.readFully(buf);
                GameWorld.skillDefs[i].name = new String(buf, "UTF-8");
                byte[] desc = new byte[dis.readShort()];
                dis.readFully(desc);
                GameWorld.skillDefs[i].description = new String(desc, "UTF-8");
                GameWorld.skillDefs[i].castable = dis.readShort();
                GameWorld.skillDefs[i].targetMode = dis.readShort();

                GameWorld.skillDefs[i].power = dis.readShort();
                GameWorld.skillDefs[i].mpCost = dis.readShort();
                GameWorld.skillDefs[i].hits = dis.readShort();
                GameWorld.skillDefs[i].accuracyBonus = dis.readShort();
                GameWorld.skillDefs[i].element = dis.readShort();

                GameWorld.skillDefs[i].actionMode = dis.readShort();
                GameWorld.skillDefs[i].repeat = dis.readShort();
                GameWorld.skillDefs[i].flatDamage = dis.readShort();
                GameWorld.skillDefs[i].duration = dis.readShort();
                GameWorld.skillDefs[i].effectId = dis.readShort();

                GameWorld.skillDefs[i].statusKind = dis.readShort();
                GameWorld.skillDefs[i].effectVal0 = dis.readShort();
                GameWorld.skillDefs[i].effectVal1 = dis.readShort();
                GameWorld.skillDefs[i].effectVal2 = dis.readShort();
                GameWorld.skillDefs[i].effectVal3 = dis.readShort();

                GameWorld.skillDefs[i].effectValue = dis.readShort();
                GameWorld.skillDefs[i].targetStat = dis.readShort();
                GameWorld.skillDefs[i].hpCost = dis.readShort();
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println("skill load error!!!");
        }
    }

    /**
     * Per record: a name, two stats, a comma-separated flag list or the literal text "null" for
     * none, two ints, then eight more stats. Flags are parsed as numbers and cut to bytes.
     */
    public static void loadProps() {
        try {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/dat/prop.dat"));
            short count = dis.readShort();
            ActorTable.propNames = new String[count];
            ActorTable.propFlags = new byte[count][];
            ActorTable.propStats = new short[count][10];
            ActorTable.propValues = new int[count][2];
            for (int i = 0; i < count; ++i) {
                byte[] buf = new byte[dis.readShort()];
                dis.readFully(buf);
                ActorTable.propNames[i] = new String(buf, "UTF-8");

                ActorTable.propStats[i][0] = dis.readShort();
                ActorTable.propStats[i][1] = dis.readShort();

                byte[] flagBuf = new byte[dis.readShort()];
                dis.readFully(flagBuf);
                String flagStr = new String(flagBuf, "UTF-8").trim();
                if (!flagStr.equals("null")) {
                    String[] flags = ScriptRunner.splitTrimmed(flagStr, ",");
                    ActorTable.propFlags[i] = new byte[flags.length];
                    for (int j = 0; j < flags.length; ++j) {
                        ActorTable.propFlags[i][j] = (byte) ScriptRunner.parseIntValue(flags[j]);
                    }
                } else {
                    ActorTable.propFlags[i] = null;
                }

                ActorTable.propValues[i][0] = dis.readInt();
                ActorTable.propValues[i][1] = dis.readInt();

                ActorTable.propStats[i][2] = dis.readShort();
                ActorTable.propStats[i][3] = dis.readShort();
                ActorTable.propStats[i][4] = dis.readShort();
                ActorTable.propStats[i][5] = dis.readShort();
                ActorTable.propStats[i][6] = dis.readShort();
                ActorTable.propStats[i][7] = dis.readShort();
                ActorTable.propStats[i][8] = dis.readShort();
                ActorTable.propStats[i][9] = dis.readShort();
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("人物属性 load error!!!");
        }
    }

    /**
     * Returns null only when the resource is missing. Otherwise it reads a short row count, each
     * row being a length byte and that many shorts, and a read error returns the rows filled so
     * far.
     */
    public static short[][] loadShortArrays(String string) {
        InputStream is;
        if ((is = "".getClass().getResourceAsStream(string)) == null)
            return null;
        DataInputStream dis = new DataInputStream(is);
        short[][] arrays = null;
        short len;
        try {
            len = dis.readShort();
            arrays = new short[len][];
            for (int i = 0; i < len; ++i) {
                byte rowLen = dis.readByte();
                arrays[i] = new short[rowLen];
                for (int j = 0; j < rowLen; ++j)
                    arrays[i][j] = dis.readShort();
            }
            is.close();
            return arrays;
        } catch (Exception ex) {
            ex.printStackTrace();
            return arrays;
        }
    }

    /**
     * Any script already held is run first, so holding a new one never silently drops the previous
     * label.
     */
    public static void setScene(ScriptRunner sr, String label) {
        releaseScene();
        pendingScene = sr;
        pendingArg = label;
    }

    /**
     * Runs the held label once and forgets it, so a second call does nothing until setScene holds
     * another.
     */
    public static void releaseScene() {
        if (pendingScene == null) {
            return;
        }
        pendingScene.gotoLabel(pendingArg);
        pendingScene = null;
        pendingArg = null;
    }
}
