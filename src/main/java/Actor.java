/**
 * Models one actor on a tile grid: script property lines configure it, loadImage and loadSize size
 * its sprite, tick advances it each frame and draw queues its images. The pixel position (x, y)
 * trails a logical tile (tileX, tileY) that tryMove claims ahead of the walk. Requests made
 * through setNextState, setFacing and setSpeed take effect in update only when the pixels have
 * caught up with that tile, so a step is never cut short. Categories 0 to 4 animate from
 * sprite-sheet cells in applyAnimation, while category 5 reads per-frame values from
 * ActorTable.spriteMoves through modelId. Scripted actions started by moveTo, startAction,
 * setPendingState or startEffect finish by calling releaseOwner, which sends the ScriptRunner
 * stored by setOwner to its label once.
 */
public class Actor {
    GameWorld game;
    /**
     * Number of updates each walk animation frame is held, taken from frequencyTable.
     */
    byte frameDelay;
    /**
     * Counts updates up to frameDelay, then resets to 0 and advances the walk animation.
     */
    byte frameCounter;
    /**
     * Speed divisor latched from speed only while standing on the tile, so one step always uses a
     * single stepSize.
     */
    byte speedCopy;
    /**
     * Divisor from speedTable; it is picked up at the next tile, not mid-step.
     */
    byte speed;
    /**
     * Pixels moved per update, recomputed every update as tileWidth / speedCopy.
     */
    byte stepSize;
    byte facing;
    /**
     * Requested sprite facing; it is copied into facing only when the actor is on its tile.
     */
    byte nextFacing;
    public static final byte DEFAULT_WAIT_INDEX = 3;
    /**
     * Direction that drives dx/dy movement; refreshed from defaultDir at each tile.
     */
    byte defaultFacing;
    byte defaultDir;
    short x, y, drawX, drawY;
    /**
     * Extra vertical draw offset used during the jump state; reset to 0 at the start of each
     * update.
     */
    byte bobOffset;
    byte width = 16;
    byte height = 16;
    byte dx = 0;
    byte dy = 0;
    byte state, nextState;
    byte frame;
    /**
     * Position within the current animation sequence; reset to 0 whenever the state changes.
     */
    int frameIndex;
    /**
     * Enables random wandering in processQueuedAction.
     */
    boolean isMotion = false;
    /**
     * Holds -1 when the script gives "null", otherwise the index taken from an array reference.
     */
    byte scriptVar = -1;
    short imageId;
    /**
     * Row of the table in loadSize that lists objectId, or 2 when it is not listed.
     */
    byte category;
    boolean isPass;
    /**
     * Stored as a byte; draw shows the magic effect only for values 0 and 1.
     */
    byte npcIndex;
    String name;
    byte objectId;
    /**
     * Picks which attrib row is applied, so "defaultPos" must be parsed before "attrib".
     */
    byte defaultPos;
    /**
     * Set to null at the start of every update; it is rebuilt by applyAnimation or the state code
     * before it is read.
     */
    byte[] frameSeq;
    boolean flipped;
    short frameWidth, frameHeight;
    byte offsetX, offsetY;
    /**
     * For category 5, the number of updates the current frame is held before frameIndex moves on.
     */
    byte repeatCount = 0;
    byte flip;
    byte frameCap;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_JUMP = 2;
    public static final byte STATE_3 = 3;
    public static final byte STATE_4 = 4;
    public static final byte STATE_5 = 5;
    public static final byte STATE_6 = 6;
    public static final byte STATE_7 = 7;
    public static final byte STATE_8 = 8;
    public static final byte STATE_9 = 9;
    public static final byte STATE_10 = 10;
    public static final byte STATE_11 = 11;
    public static final byte STATE_12 = 12;
    public static final byte STATE_13 = 13;
    public static final byte STATE_14 = 14;
    public static final byte STATE_15 = 15;
    public static final byte STATE_16 = 16;
    public static final byte STATE_17 = 17;
    public static final byte STATE_18 = 18;
    public static final byte STATE_19 = 19;
    public static final byte STATE_20 = 20;
    public static final byte DIR_UP = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;
    /**
     * Index into the ActorTable arrays for category 5, or -1 when objectId has no entry in
     * spriteIds.
     */
    short modelId;
    public static final byte ACTION_0 = 0;
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;
    /**
     * Image resource id for each objectId, looked up by loadImage.
     */
    public static short[] imageIds = { 235, 236, 247, 258, 269, 280, 284, 285, 286, 287, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 281, 282, 283 };
    public static final String[] DIRECTION_NAMES = { "up", "right", "down", "left" };
    boolean paused = false;
    static final int FLAG_ACTIVE = 1;
    /**
     * Updates left before the wandering logic changes its mind, counted only at the start of an
     * animation cycle.
     */
    byte waitTimer;
    byte waitDefault = DEFAULT_WAIT_INDEX;
    /**
     * True while tick steers the actor toward targetX/targetY.
     */
    boolean moveToTarget;
    int targetX, targetY;
    boolean visible = true;
    int tileX, tileY;
    /**
     * True when the pixels match the claimed tile, which is the only time state, facing and speed
     * requests are applied.
     */
    boolean atTile;
    /**
     * Entries 0 and 1 are the horizontal anchors used when flipped or not, entry 2 is the vertical
     * offset and entry 3 is the ring width passed to drawRing.
     */
    short[] offsets = new short[4];
    /**
     * Added to y to give the depth key for queued images.
     */
    int depthOffset;
    /**
     * The row is chosen by the flash frame; column 0 is subtracted from x and column 3 is added to
     * y.
     */
    static byte[][] boxFlashOffsets = { { 13, 9, 24, -6 }, { 15, 11, 27, -4 }, { 10, 11, 28, -9 } };
    static byte[][] boxFlashRects = { { 0, 0, 22, 18 }, { 22, 0, 26, 23 }, { 48, 0, 21, 19 } };
    /**
     * Source rectangles for each magic effect frame, passed whole to enqueueImageBytes.
     */
    public static byte[][] magicEffRects = { { 0, 0, 21, 32 }, { 21, 0, 23, 36 }, { 44, 0, 24, 42 }, { 68, 0, 16, 30 } };
    public static byte[][] magicEffOffsets = { { 12, 9, 33, -1 }, { 13, 10, 42, -6 }, { 12, 12, 52, -10 }, { 9, 7, 50, -20 } };
    /**
     * Seven-step cycle over frameCount; the three -1 entries draw nothing, so the effect blinks.
     */
    static byte[] pathCycle = { 0, 1, 2, 3, -1, -1, -1 };
    /**
     * Divisors of the tile width: index 0 gives 16 steps per tile and index 4 moves a whole tile
     * in one update. With a 16-pixel tile, index 1 gives stepSize 2. Pixels land exactly on the
     * tile only when tileWidth is a multiple of the chosen divisor.
     */
    static byte[] speedTable = { 16, 8, 4, 2, 1 };
    /**
     * Updates per walk frame; index 0 is the slowest animation at 5 and index 4 changes frame
     * every update.
     */
    static byte[] frequencyTable = { 5, 4, 3, 2, 1 };

    /**
     * Maps "up", "right", "down" and "left" to 0 to 3 and parses any other text as a number, so
     * "2" and "down" both give 2.
     */
    public static int indexOfDirection(String direction) {
        for (int i = 0; i < DIRECTION_NAMES.length; i++)
            if (direction.equals(DIRECTION_NAMES[i]))
                return i;
        return ScriptRunner.parseIntValue(direction);
    }

    /**
     * Handles one "key value" line split on spaces; unknown keys are ignored and a line without a
     * value throws on parts[1].
     */
    public void parseProperty(String property) {
        String[] parts = ScriptRunner.splitTrimmed(property, " ");
        if (parts[0].equals("name"))
            this.name = parts[1];
        else if (parts[0].equals("isMotion"))
            this.isMotion = parts[1].equals("true");
        else if (parts[0].equals("scriptVar"))
            this.scriptVar = parts[1].equals("null") ? (byte) -1 : (byte) ScriptRunner.parseIntValue(ScriptRunner.parseArrayRef(parts[1])[1]);
        else if (parts[0].equals("attrib")) {
            // The value holds entries separated by ^, and each entry holds six comma-separated
            // integers; fewer fields throw.
            String[] entries = ScriptRunner.split(parts[1], "^");
            int length = entries.length;
            int[][] values = new int[length][6];
            for (int i = 0; i < length; i++) {
                String[] fields = ScriptRunner.split(entries[i], ",");
                values[i][0] = ScriptRunner.parseIntValue(fields[0]);
                values[i][1] = ScriptRunner.parseIntValue(fields[1]);
                values[i][2] = ScriptRunner.parseIntValue(fields[2]);
                values[i][3] = ScriptRunner.parseIntValue(fields[3]);
                values[i][4] = ScriptRunner.parseIntValue(fields[4]);
                values[i][5] = ScriptRunner.parseIntValue(fields[5]);
                // Shifts the stored y by field 4 and then by 16. For example, y 100 with field 4
                // equal to 32 becomes 84.
                values[i][2] = values[i][2] - values[i][4] + 16;
            }
            // Only the defaultPos row is applied; a defaultPos past the last entry throws.
            this.objectId = (byte) values[this.defaultPos][0];
            this.x = (short) values[this.defaultPos][1];
            this.y = (short) values[this.defaultPos][2];
            // Field 5 sets both the movement direction and its default.
            this.defaultFacing = this.defaultDir = (byte) values[this.defaultPos][5];
        } else if (parts[0].equals("defaultPos"))
            this.defaultPos = (byte) ScriptRunner.parseIntValue(parts[1]);
        else if (parts[0].equals("visible"))
            this.visible = ScriptRunner.evalCondition(parts[1]);
        else if (parts[0].equals("isPass"))
            isPass = ScriptRunner.evalCondition(parts[1]);
        else if (parts[0].equals("speed"))
            this.speed = this.speedCopy = speedTable[ScriptRunner.parseIntValue(parts[1])];
        else if (parts[0].equals("frequency"))
            this.frameDelay = frequencyTable[ScriptRunner.parseIntValue(parts[1])];
    }

    /**
     * Needs objectId from an earlier "attrib" line. It picks the image, aligns the facing, ties
     * the tile to the current position and then sizes the frames.
     */
    public void loadImage() {
        if (this.imageId == -1)
            System.out.println("没有" + this.objectId + "的图片");
        this.imageId = imageIds[this.objectId];
        // Both facings are set at once, so the first update does not wait for a tile to show the
        // default direction.
        this.nextFacing = this.facing = this.defaultFacing;
        resetPosition();
        loadSize();
    }

    /**
     * Acts only while paused: mode 0 requests state 14 and any other mode requests idle.
     */
    private void setIdleState(int mode) {
        if (this.paused)
            switch (mode) {
            case 0:
                setNextState(14);
                break;
            default:
                setNextState(0);
            }
    }

    /**
     * Starts idle at frame 0, with frameCap 4 and no repeat count pending.
     */
    public Actor(GameWorld game, int npcIndex) {
        this.npcIndex = (byte) npcIndex;
        this.frameCounter = 0;
        this.state = 0;
        this.nextState = 0;
        this.game = game;
        this.frameIndex = 0;
        this.frameCap = 4;
        this.repeatCount = 0;
    }

    /**
     * Finds objectId in the category table; the row number becomes category. For example, objectId
     * 35 is in row 3, so the frame is half the image width and its full height.
     */
    public void loadSize() {
        byte[][] categoryIds = { { 1, 2, 3, 4, 5, 6, 7, 8, 9, 17, 21, 26, 28 }, { 11, 12, 13, 14, 15, 16, 18, 19, 20, 22, 23, 24, 25, 27, 29, 30, 31, 32, 33, 40, 43, 50, 51 }, { 34, 41, 42, 44, 45, 46, 47, 48, 49, 52 }, { 35, 36, 37, 38 }, { 53 }, { 39, 10, 0 } };
        this.category = 2;
        for (int row = 0; row < categoryIds.length; row++)
            for (int col = 0; col < categoryIds[row].length; col++)
                if (this.objectId == categoryIds[row][col])
                    this.category = (byte) row;
        // Category 0 is a sheet of 4 columns by 3 rows, categories 1 and 3 are two side-by-side
        // frames, categories 2 and 4 are one whole image, and category 5 uses model tables instead
        // of a size.
        switch (this.category) {
        case 0:
            this.frameWidth = (short) (SpriteResources.getImage(this.imageId).getWidth() / 4);
            this.frameHeight = (short) (SpriteResources.getImage(this.imageId).getHeight() / 3);
            break;
        case 1:
        case 3:
            this.frameWidth = (short) (SpriteResources.getImage(this.imageId).getWidth() / 2);
            this.frameHeight = (short) SpriteResources.getImage(this.imageId).getHeight();
            break;
        case 2:
        case 4:
            this.frameWidth = (short) SpriteResources.getImage(this.imageId).getWidth();
            this.frameHeight = (short) SpriteResources.getImage(this.imageId).getHeight();
            break;
        case 5:
            this.modelId = (short) GameWorld.indexOfByte(this.objectId, ActorTable.spriteIds);
            if (this.modelId == -1)
                System.out.println("没有" + this.objectId + "的模型");
            break;
        }
        // Only the image's dimensions are needed here; later drawing refers to it again by
        // imageId.
        SpriteResources.unloadImageResource(this.imageId);
    }

    /**
     * Reads one field of the current frame from spriteMoves[modelId][kind][frameIndex]. It returns
     * 0 when the model has no table and uses row 0 of table 5 when that kind has no table.
     */
    public byte getFrameValue(byte kind, byte field) {
        if (this.modelId == -1) {
            System.out.println("有问题！");
            return 0;
        }
        if (ActorTable.spriteMoves[this.modelId] == null)
            return 0;
        if (ActorTable.spriteMoves[this.modelId][kind] == null)
            return ActorTable.spriteMoves[this.modelId][5][0][field];
        else
            return ActorTable.spriteMoves[this.modelId][kind][this.frameIndex][field];
    }

    public void updateFrameValues(byte kind, boolean alt) {
        // Field 0 is the frame, field 1 is the flip, fields 3 and 4 are the x offsets, field 5 is
        // the y offset and field 2 is the hold count.
        this.frame = getFrameValue(kind, (byte) 0);
        // When alt is set the flip's low bit is toggled, which mirrors the right-facing variant of
        // a shared right/left table.
        this.flip = (byte) (alt ? getFrameValue(kind, (byte) 1) ^ 1 : getFrameValue(kind, (byte) 1));
        // The offsets are stored negated; with alt, field 4 is used instead of field 3. A table
        // value of 6 gives offsetX -6.
        this.offsetX = (byte) (getFrameValue(kind, alt ? (byte) 4 : (byte) 3) * -1);
        this.offsetY = (byte) (getFrameValue(kind, (byte) 5) * -1);
        // The hold count is reloaded only after the previous one has run out, so it is not reset
        // on every update.
        if (this.repeatCount <= 0)
            this.repeatCount = getFrameValue(kind, (byte) 2);
    }

    /**
     * tileY is kept one below the pixel y; getTileY and the atTile test in update add the 1 back.
     */
    public void resetPosition() {
        this.tileX = this.x;
        this.tileY = this.y - 1;
    }

    public int getTileX() {
        return this.tileX;
    }

    public int getTileY() {
        return this.tileY + 1;
    }

    /**
     * Picks a facing and then a state; the modes table has three idle entries to two walk entries.
     */
    void chooseRandomDirection() {
        byte[] facings = { 0, 2, 3, 1 };
        byte[] modes = { 0, 0, 0, 1, 1 };
        setFacing(facings[this.game.randomInt(facings.length - 1)]);
        setNextState(modes[this.game.randomInt(modes.length - 1)]);
    }

    /**
     * Drives wandering for isMotion actors when no script action or pending state is active and
     * input is enabled. It only decides at frameIndex 0, the start of an animation cycle.
     */
    void processQueuedAction() {
        if (!this.isMotion || this.moveToTarget || this.hasPending || this.interacting) return;
        if (!Config.inputEnabled) return;
        // Forces the wandering speed divisor to 8, which takes effect at the next tile.
        setSpeed(1);
        if (this.frameIndex == 0) {
            switch (this.state) {
            case 0:
                if (this.waitTimer > 0) {
                    this.waitTimer--;
                }
                else {
                    chooseRandomDirection();
                    // A new walk keeps going for one more decision, while idling waits waitDefault
                    // cycles.
                    this.waitTimer = (this.nextState == STATE_WALK) ? (byte) 1 : this.waitDefault;
                }
                break;
            case 1:
                if (this.waitTimer > 0) {
                    this.waitTimer--;
                    // Each walk decision renews the walk until waitTimer reaches 0, and then the
                    // actor idles for waitDefault cycles.
                    setNextState(1);
                }
                else {
                    setNextState(0);
                    this.waitTimer = this.waitDefault;
                }
                break;
            }
        }
    }
    /**
     * Set by onKeyPressed; a player walk stops at the next tile once it is set.
     */
    boolean signaled;
    /**
     * Tiles left in a startAction walk; decremented each time a tile is reached.
     */
    int cooldown;
    /**
     * True during a startAction walk, which tick ends when cooldown is 0 and the actor is on its
     * tile.
     */
    boolean interacting;
    /**
     * True after setPendingState; the owner is released when that state's sequence completes.
     */
    boolean hasPending;
    /**
     * Result of the last tryMove; the pixel position advances only while it is true.
     */
    boolean moved;
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;

    /**
     * Advances one frame. It applies requests when on the tile, animates by category and state,
     * steps pixels toward the claimed tile, computes the draw position, then lets wandering choose
     * the next request.
     */
    public void update() {
        this.frameSeq = null;
        this.bobOffset = 0;
        // Compares against tileY + 1 because tileY is stored one less than y.
        this.atTile = (this.x == this.tileX && this.y == this.tileY + 1);
        if (this.atTile) {
            // A signaled player walk ends here at the tile; scripted moves and startAction walks
            // are not stopped.
            if (this.state == STATE_WALK && this.signaled && !this.moveToTarget && !this.interacting) {
                setNextState(0);
                this.signaled = false;
            }
            // State changes land only on the tile, and frameIndex restarts so the new sequence is
            // indexed from its start.
            if (this.state != this.nextState) {
                this.state = this.nextState;
                this.frameIndex = 0;
            }
            this.defaultFacing = this.defaultDir;
            this.facing = this.nextFacing;
            this.speedCopy = this.speed;
        }
        // Uses speedCopy, the divisor latched at the last tile, so stepSize stays constant across
        // one tile.
        this.stepSize = (byte) (Camera.tileWidth / this.speedCopy);
        switch (this.category) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            switch (this.state) {
            case 0:
                applyAnimation(this.category, this.state, this.frameIndex, this.facing);
                // Only facing 1 (right) draws unflipped; every other facing draws flipped.
                this.flipped = (this.facing != 1);
                // Idle advances every update, so each of its two frames shows for 3 updates.
                if (++this.frameIndex == this.frameSeq.length)
                    this.frameIndex = 0;
                this.signaled = false;
                break;
            case 1:
                applyAnimation(this.category, this.state, this.frameIndex, this.facing);
                this.flipped = (this.facing != 1);
                // defaultFacing 1 gives dx 1, 3 gives dx -1, 2 gives dy 1 and 0 gives dy -1.
                this.dx = (this.defaultFacing == 1) ? (byte) 1 : ((this.defaultFacing == 3) ? (byte) -1 : (byte) 0);
                this.dy = (this.defaultFacing == 2) ? (byte) 1 : ((this.defaultFacing == 0) ? (byte) -1 : (byte) 0);
                // On the tile, the next tile is claimed before any pixel moves. If it is blocked,
                // moved is false and the actor walks in place.
                if (this.atTile) {
                    tryMove(this.dx * Camera.tileWidth, this.dy * Camera.tileWidth);
                    if (this.cooldown > 0)
                        this.cooldown--;
                }
                if (this.moved) {
                    this.x += this.dx * this.stepSize;
                    this.y += this.dy * this.stepSize;
                }
                // The walk frame changes once every frameDelay updates.
                if (++this.frameCounter >= this.frameDelay) {
                    this.frameCounter = 0;
                    if (++this.frameIndex == this.frameSeq.length)
                        this.frameIndex = 0;
                }
                break;
            case 2:
                applyAnimation(this.category, this.state, this.frameIndex, this.facing);
                // The jump lasts four updates with y offsets -5, -10, -5 and 0, then returns to
                // idle and releases the owner of a pending state.
                byte[] bobSteps = { -5, -10, -5, 0 };
                this.bobOffset = bobSteps[this.frameIndex];
                if (++this.frameIndex == bobSteps.length) {
                    this.frameIndex = 0;
                    setNextState(0);
                    if (this.hasPending) {
                        releaseOwner();
                        this.hasPending = false;
                    }
                }
                this.flipped = (this.facing != 1);
                this.signaled = false;
                break;
            case 3:
                // Two frames, each held for 3 updates.
                this.frameSeq = new byte[] { 0, 0, 0, 1, 1, 1 };
                this.frame = this.frameSeq[this.frameIndex % this.frameSeq.length];
                this.flipped = (this.facing != 1);
                if (++this.frameIndex == this.frameSeq.length)
                    this.frameIndex = 0;
                this.signaled = false;
                break;
            case 4:
                this.frame = 0;
                this.flipped = (this.facing != 1);
                break;
            }
            resetOffsets(this.objectId, this.frame);
            // Centres the frame on the tile: with x 32, width 16 and frameWidth 24, drawX is 32 +
            // 8 - 12 = 28.
            this.drawX = (short) (this.x + this.width / 2 - this.offsets[this.flipped ? 0 : 1]);
            this.drawY = (short) (this.y - 3 + this.bobOffset + this.offsets[2]);
            processQueuedAction();
            break;
        case 5:
            switch (this.state) {
            case 0:
                // Model idle uses kind 6 for up, kind 5 for down and kind 7 for both sides, with
                // the alt flag marking right.
                switch (this.facing) {
                case 0:
                    updateFrameValues((byte) 6, false);
                    break;
                case 1:
                    updateFrameValues((byte) 7, true);
                    break;
                case 2:
                    updateFrameValues((byte) 5, false);
                    break;
                case 3:
                    updateFrameValues((byte) 7, false);
                    break;
                }
                this.signaled = false;
                // The frame moves on once its hold count is used up; the index wraps at the length
                // of table 5.
                this.repeatCount--;
                if (this.repeatCount <= 0)
                    this.frameIndex++;
                if (this.frameIndex == ((ActorTable.spriteMoves[this.modelId] == null) ? 0 : (ActorTable.spriteMoves[this.modelId][5]).length)) {
                    this.frameIndex = 0;
                    this.repeatCount = 0;
                }
                break;
            case 1:
                // The wrap check comes before reading, so frameIndex is valid when
                // updateFrameValues runs.
                if (this.frameIndex == ((ActorTable.spriteMoves[this.modelId] == null) ? 0 : (ActorTable.spriteMoves[this.modelId][8]).length)) {
                    this.frameIndex = 0;
                    this.repeatCount = 0;
                }
                switch (this.facing) {
                case 0:
                    updateFrameValues((byte) 9, false);
                    break;
                case 1:
                    updateFrameValues((byte) 10, true);
                    break;
                case 2:
                    updateFrameValues((byte) 8, false);
                    break;
                case 3:
                    updateFrameValues((byte) 10, false);
                    break;
                }
                this.dx = (this.defaultFacing == 1) ? (byte) 1 : ((this.defaultFacing == 3) ? (byte) -1 : (byte) 0);
                this.dy = (this.defaultFacing == 2) ? (byte) 1 : ((this.defaultFacing == 0) ? (byte) -1 : (byte) 0);
                if (this.atTile) {
                    tryMove(this.dx * Camera.tileWidth, this.dy * Camera.tileWidth);
                    if (this.cooldown > 0)
                        this.cooldown--;
                }
                // Models step their pixels only when frameCounter is 0, once per frameDelay
                // updates, so they cover a tile more slowly than categories 0 to 4 at the same
                // speed.
                if (this.moved && this.frameCounter == 0) {
                    this.x += this.dx * this.stepSize;
                    this.y += this.dy * this.stepSize;
                }
                if (++this.frameCounter >= this.frameDelay) {
                    this.frameCounter = 0;
                    // The hold count is decremented only when frameCounter rolls over, so each
                    // frame lasts its count times frameDelay updates.
                    this.repeatCount--;
                    if (this.repeatCount <= 0)
                        this.frameIndex++;
                }
                break;
            // Model jump: uses the idle kinds with the same four bob offsets, then returns to
            // idle.
            case 2:
                switch (this.facing) {
                case 0:
                    updateFrameValues((byte) 6, false);
                    break;
                case 1:
                    updateFrameValues((byte) 7, true);
                    break;
                case 2:
                    updateFrameValues((byte) 5, false);
                    break;
                case 3:
                    updateFrameValues((byte) 7, false);
                    break;
                }
                byte[] bobSteps = { -5, -10, -5, 0 };
                this.bobOffset = bobSteps[this.frameIndex];
                if (++this.frameIndex == bobSteps.length) {
                    this.frameIndex = 0;
                    setNextState(0);
                    if (this.hasPending) {
                        releaseOwner();
                        this.hasPending = false;
                    }
                }
                this.signaled = false;
                break;
            case 3:
                // Facing 3 uses kind 3 without alt; every other facing uses it with alt.
                switch (this.facing) {
                case 1:
                    updateFrameValues((byte) 3, true);
                    break;
                case 3:
                    updateFrameValues((byte) 3, false);
                    break;
                default:
                    updateFrameValues((byte) 3, true);
                    break;
                }
                this.signaled = false;
                this.repeatCount--;
                if (this.repeatCount <= 0)
                    this.frameIndex++;
                if (this.frameIndex == ((ActorTable.spriteMoves[this.modelId] == null) ? 0 : (ActorTable.spriteMoves[this.modelId][5]).length)) {
                    this.frameIndex = 0;
                    this.repeatCount = 0;
                }
                break;
            case 4:
                switch (this.facing) {
                case 1:
                    updateFrameValues((byte) 4, true);
                    break;
                case 3:
                    updateFrameValues((byte) 4, false);
                    break;
                default:
                    updateFrameValues((byte) 4, true);
                    break;
                }
                this.signaled = false;
                this.repeatCount--;
                if (this.repeatCount <= 0)
                    this.frameIndex++;
                if (this.frameIndex == ((ActorTable.spriteMoves[this.modelId] == null) ? 0 : (ActorTable.spriteMoves[this.modelId][5]).length)) {
                    this.frameIndex = 0;
                    this.repeatCount = 0;
                }
                break;
            // State 14 is the one setIdleState requests for mode 0.
            case 14:
                switch (this.facing) {
                case 1:
                    updateFrameValues((byte) 14, true);
                    break;
                case 3:
                    updateFrameValues((byte) 14, false);
                    break;
                default:
                    updateFrameValues((byte) 14, true);
                    break;
                }
                this.signaled = false;
                this.repeatCount--;
                if (this.repeatCount <= 0)
                    this.frameIndex++;
                if (this.frameIndex == ((ActorTable.spriteMoves[this.modelId] == null) ? 0 : (ActorTable.spriteMoves[this.modelId][14]).length)) {
                    this.frameIndex = 0;
                    this.repeatCount = 0;
                }
                break;
            // State 15 is the startAction walk for models. It animates with kind 10, with alt set
            // only while moving left.
            case 15:
                updateFrameValues((byte) 10, (this.defaultFacing == 3));
                this.dx = (this.defaultFacing == 1) ? (byte) 1 : ((this.defaultFacing == 3) ? (byte) -1 : (byte) 0);
                this.dy = (this.defaultFacing == 2) ? (byte) 1 : ((this.defaultFacing == 0) ? (byte) -1 : (byte) 0);
                this.signaled = false;
                this.repeatCount--;
                if (this.repeatCount <= 0)
                    this.frameIndex++;
                if (this.frameIndex == ((ActorTable.spriteMoves[this.modelId] == null) ? 0 : (ActorTable.spriteMoves[this.modelId][10]).length)) {
                    this.frameIndex = 0;
                    this.repeatCount = 0;
                }
                if (this.atTile) {
                    tryMove(this.dx * Camera.tileWidth, this.dy * Camera.tileWidth);
                    if (this.cooldown > 0)
                        this.cooldown--;
                }
                if (this.moved && this.frameCounter == 0) {
                    this.x += this.dx * this.stepSize;
                    this.y += this.dy * this.stepSize;
                }
                break;
            // Kind 19 is used for up and down and kind 20 for the sides; after one pass through
            // table 20 the actor returns to idle and releases a pending owner.
            case 16:
                switch (this.facing) {
                case 0:
                    updateFrameValues((byte) 19, false);
                    break;
                case 1:
                    updateFrameValues((byte) 20, true);
                    break;
                case 2:
                    updateFrameValues((byte) 19, false);
                    break;
                case 3:
                    updateFrameValues((byte) 20, false);
                    break;
                }
                this.signaled = false;
                this.repeatCount--;
                if (this.repeatCount <= 0)
                    this.frameIndex++;
                if (this.frameIndex == ((ActorTable.spriteMoves[this.modelId] == null) ? 0 : (ActorTable.spriteMoves[this.modelId][20]).length)) {
                    this.frameIndex = 0;
                    this.repeatCount = 0;
                    setNextState(0);
                    if (this.hasPending) {
                        releaseOwner();
                        this.hasPending = false;
                    }
                }
                break;
            default:
                // Any other state is used directly as the table kind, and the frame advances every
                // update.
                updateFrameValues(this.state, false);
                if (++this.frameIndex >= ((ActorTable.spriteMoves[this.modelId] == null) ? 0 : (ActorTable.spriteMoves[this.modelId][this.state]).length)) {
                    switch (this.state) {
                    case 13:
                        // State 13 stays on its last frame instead of looping; the length comes
                        // from table 5 when table 13 is null.
                        this.frameIndex = ((ActorTable.spriteMoves[this.modelId] == null) ? 0 : ((ActorTable.spriteMoves[this.modelId][this.state] == null) ? (ActorTable.spriteMoves[this.modelId][5]).length : (ActorTable.spriteMoves[this.modelId][this.state]).length)) - 1;
                        break;
                    default:
                        this.frameIndex = 0;
                    }
                    // A pending owner is released each time the sequence completes.
                    if (this.hasPending) {
                        releaseOwner();
                        this.hasPending = false;
                    }
                }
                break;
            }
            this.drawX += this.x;
            this.drawY += this.y;
            processQueuedAction();
            break;
        }
    }

    /**
     * Chooses frameSeq and frame for categories 0 to 4. In category 0 the frame is a sheet cell: 0
     * to 3 for down, 4 to 7 for the sides and 8 to 11 for up. For example, walking right at index
     * 2 gives frame 7, which is column 3 of row 1.
     */
    public void applyAnimation(int kind, int state, int index, int dir) {
        switch (kind) {
            case 0:
                switch (state) {
                case STATE_IDLE:
                    switch (dir) {
                        case DIR_UP:
                          this.frameSeq = new byte[]{8, 8, 8, 9, 9, 9};
                          break;
                          case DIR_RIGHT:
                          case DIR_LEFT:
                          this.frameSeq = new byte[]{4, 4, 4, 5, 5, 5};
                          break;
                          case DIR_DOWN:
                          this.frameSeq = new byte[]{0, 0, 0, 1, 1, 1};
                          break;
                        }
                      // The index is taken modulo the length so it stays in range if the facing
                      // changes mid-cycle.
                      this.frame = this.frameSeq[index % this.frameSeq.length];
                      break;
                case STATE_WALK:
                    switch (dir) {
                        case 0:
                          // Walk cycles alternate between two stride frames, with the standing
                          // frame in between.
                          this.frameSeq = new byte[]{10, 9, 11, 9};
                          break;
                        case 1:
                        case 3:
                          this.frameSeq = new byte[]{6, 5, 7, 5};
                          break;
                        case 2:
                          this.frameSeq = new byte[]{2, 1, 3, 1};
                          break;
                        }
                      this.frame = this.frameSeq[index % this.frameSeq.length];
                      break;
                case STATE_JUMP:
                    // The jump shows the first idle frame of the current facing, with no sequence.
                    switch (this.facing) {
                        case 0:
                          this.frame = 8;
                          break;
                        case 1:
                        case 3:
                          this.frame = 4;
                          break;
                        case 2:
                          this.frame = 0;
                          break;
                        }
                      break;
                }
                break;
        case 1:
            switch (state) {
            case STATE_IDLE:
                this.frameSeq = new byte[] { 0, 0, 0, 1, 1, 1 };
                this.frame = this.frameSeq[index % this.frameSeq.length];
                break;
            case STATE_WALK:
                this.frameSeq = new byte[] { 0 };
                this.frame = 0;
                break;
            case STATE_JUMP:
                this.frame = 0;
                break;
            }
                break;
            case 2:
            case 4:
            case 5:
            case 6:
                switch (state) {
                case STATE_IDLE:
                case STATE_WALK:
                    this.frameSeq = new byte[] { 0 };
                    this.frame = 0;
                    break;
                case STATE_JUMP:
                    this.frame = 0;
                    break;
                }
                break;
                case 3:
                switch (state) {
                case STATE_IDLE:
                case STATE_WALK:
                    this.frameSeq = new byte[] { 0 };
                    // Category 3 shows frame 0 while visible and frame 1 otherwise.
                    this.frame = (byte) (this.visible ? 0 : 1);
                    break;
                case STATE_JUMP:
                    this.frame = (byte) (this.visible ? 0 : 1);
                    break;
                }
                default:
                }
    }

    /**
     * Every kind gets the same offsets: both anchors are half the frame width, the vertical offset
     * is 0 and the ring width is 18.
     */
    public void resetOffsets(int kind, int unused) {
        switch (kind) {
        default:
            this.offsets[0] = this.offsets[1] = (short) (this.frameWidth / 2);
            this.offsets[2] = 0;
            this.offsets[3] = 18;
            break;
        }
    }

    /**
     * Resolves a scripted action before update runs, so requests made here are applied at the same
     * tile.
     */
    public void tick() {
        if (this.interacting) {
            // The walk ends only on a tile boundary after cooldown reaches 0; the final facing
            // becomes the movement direction.
            if (this.cooldown == 0 && this.x == this.tileX && this.y == this.tileY + 1) {
                setNextState(0);
                this.interacting = false;
                this.defaultDir = this.facing;
                releaseOwner();
            }
        }
        else if (this.moveToTarget) {
            // The x axis is closed first, then y. Only exact equality ends the move, so the target
            // must lie on the positions the actor steps through.
            if (this.x < this.targetX) {
                setFacing(1);
            } else if (this.x > this.targetX) {
                setFacing(3);
            } else if (this.y < this.targetY) {
                setFacing(2);
            } else if (this.y > this.targetY) {
                setFacing(0);
            } else {
                setNextState(0);
                this.moveToTarget = false;
                releaseOwner();
            }
        }
        update();
    }

    /**
     * Queues the ring, the sprite and any effects for drawing, using y + depthOffset as the depth
     * key.
     */
    public void draw() {
        if (!this.visible || this.imageId == -1)
            return;
        switch (this.category) {
        case 0:
            // In state 3, objectIds 6 and 8 draw from their own images using fixed 23- and
            // 21-pixel-wide frames; other objectIds draw nothing for the body.
            if (this.state == 3) {
                switch (this.objectId) {
                case 6:
                    GameWorld.drawRing(this.x + this.width / 2, this.y - 3, this.offsets[3], 8, 0, this.depthOffset, (this.frame % 4 == 0));
                    SpriteResources.drawImageRegion(310, this.drawX, this.drawY, this.frame * 23, 0, 23, 28, 36, this.flipped ? (byte) 0 : (byte) 1, this.y + this.depthOffset);
                    break;
                case 8:
                    GameWorld.drawRing(this.x + this.width / 2, this.y - 3, this.offsets[3], 8, 0, this.depthOffset, (this.frame % 4 == 0));
                    SpriteResources.drawImageRegion(64, this.drawX, this.drawY, this.frame * 21, 0, 21, 18, 36, this.flipped ? (byte) 0 : (byte) 1, this.y + this.depthOffset);
                    break;
                }
            }
            else {
                GameWorld.drawRing(this.x + this.width / 2, this.y - 3, this.offsets[3], 8, 0, this.depthOffset, (this.frame % 4 == 0));
                // Cell column is frame % 4 and row is frame / 4; frame 6 reads column 2, row 1.
                SpriteResources.drawImageRegion(this.imageId, this.drawX, this.drawY, this.frame % 4 * this.frameWidth, this.frame / 4 * this.frameHeight, this.frameWidth, this.frameHeight, 36, this.flipped ? (byte) 0 : (byte) 1, this.y + this.depthOffset);
            }
            break;
        case 1:
            // objectId 32 is drawn 15 pixels further left and its ring 4 pixels left; objectId 40
            // gets no ring.
            int shift = 0;
            if (this.objectId == 32)
                shift = 15;
            if (this.objectId != 40) {
                if (this.objectId == 32) {
                    GameWorld.drawRing(this.x + this.width / 2 - 4, this.y - 3, this.offsets[3], 8, 0, this.depthOffset, (this.frame % 4 == 0));
                }
                else {
                    GameWorld.drawRing(this.x + this.width / 2, this.y - 3, this.offsets[3], 8, 0, this.depthOffset, (this.frame % 4 == 0));
                }
            }
            SpriteResources.drawImageRegion(this.imageId, this.drawX - shift, this.drawY, this.frame * this.frameWidth, 0, this.frameWidth, this.frameHeight, 36, this.flipped ? (byte) 0 : (byte) 1, this.y + this.depthOffset);
            break;
        case 2:
        case 4:
            if (this.objectId != 52 && this.objectId != 45)
                GameWorld.drawRing(this.x + this.width / 2, this.y - 3, this.offsets[3], 8, 0, this.depthOffset, ((GameMIDlet.frameCount % 6 / 3) == 0));
            shift = 0;
            if (this.objectId == 45)
                shift = -30;
            SpriteResources.drawImage(this.imageId, this.drawX, this.drawY, 36, this.flipped ? (byte) 0 : (byte) 1, this.y + this.depthOffset + shift);
            break;
        case 3:
            SpriteResources.drawImageRegion(this.imageId, this.drawX, this.drawY, this.frame * this.frameWidth, 0, this.frameWidth, this.frameHeight, 36, this.flipped ? (byte) 0 : (byte) 1, this.y + this.depthOffset);
            // The flash frame cycles 0, 1, 2 with frameCount.
            drawBoxFlash(this.drawX + 9, this.drawY, GameMIDlet.frameCount % 3, this.y + this.depthOffset, this.visible);
            break;
        case 5:
            GameWorld.drawRing(this.x + 8, this.y - 4, 16, 8, 0, 30, ((GameMIDlet.frameCount % 6 / 3) == 0));
            SpriteResources.enqueueFrame(this.imageId, ActorTable.spriteFrames[this.modelId], ActorTable.spriteRects[this.modelId], this.x + this.offsetX + 8, this.y + this.offsetY - 4, this.frame, (this.flip != 0), this.y + this.depthOffset);
            break;
        }
        // Shown only while bombsLocked is set and input is enabled, and only for npcIndex 0 and 1.
        if (this.game.bombsLocked && (this.npcIndex == 0 || this.npcIndex == 1) && Config.inputEnabled) {
            byte offsetIndex = pathCycle[GameMIDlet.frameCount % pathCycle.length];
            if (offsetIndex >= 0)
                drawMagicEffect(this.x + this.width / 2, this.y, offsetIndex, this.y + 50);
        }
        // Any running effect is drawn 40 pixels above y and advances one frame per draw.
        drawEffect(this.x, this.y - 40, this.y + this.depthOffset);
    }

    /**
     * idx selects the rectangle and its offsets: x is moved left by column 0 and y down by column
     * 3.
     */
    public static void drawBoxFlash(int sx, int sy, int idx, int z, boolean show) {
        if (!show)
            return;
        SpriteResources.enqueueImageBytes(66, sx - boxFlashOffsets[idx][0], sy + boxFlashOffsets[idx][3], boxFlashRects[idx], 36, (byte) 0, z);
    }

    /**
     * idx comes from pathCycle, which only yields 0 to 3.
     */
    public void drawMagicEffect(int sx, int sy, int idx, int z) {
        if (!this.visible)
            return;
        SpriteResources.enqueueImageBytes(222, sx - magicEffOffsets[idx][0], sy + magicEffOffsets[idx][3], magicEffRects[idx], 36, (byte) 0, z);
    }

    /**
     * An index past the table is ignored. The new divisor waits for the next tile because update
     * copies it into speedCopy only there.
     */
    public void setSpeed(int index) {
        if (index >= speedTable.length)
            return;
        this.speed = speedTable[index];
    }

    /**
     * Takes effect on the next update, because frameDelay is read every time.
     */
    public void setFrequency(int index) {
        if (index >= frequencyTable.length)
            return;
        this.frameDelay = frequencyTable[index];
    }

    /**
     * Arrow keys and 2/4/6/8 start a walk in that direction; they are ignored during any script
     * action, pending state or disabled input.
     */
    public void handleKey(int key) {
        if (this.moveToTarget || this.hasPending || this.interacting)
            return;
        if (!Config.inputEnabled) return;
        switch (key) {
        case GameCanvas.keyRight:
        case GameCanvas.key6:
            setNextState(STATE_WALK);
            setFacing(1);
            // Clears signaled so the stop check does not end the walk just requested.
            resetInput();
            break;
        case GameCanvas.keyLeft:
        case GameCanvas.key4:
            setNextState(STATE_WALK);
            setFacing(3);
            resetInput();
            break;
        case GameCanvas.keyDown:
        case GameCanvas.key8:
            setNextState(STATE_WALK);
            setFacing(2);
            resetInput();
            break;
        case GameCanvas.keyUp:
        case GameCanvas.key2:
            setNextState(STATE_WALK);
            setFacing(0);
            resetInput();
            break;
        }
    }

    /**
     * Restarts the idle animation so the walk starts from a clean index.
     */
    public void resetInput() {
        this.signaled = false;
        if (this.state == STATE_IDLE)
            this.frameIndex = 0;
    }

    public void onKeyPressed(int key) {
        if (!Config.inputEnabled) return;
        // Only a key equal to GameCanvas.lastKey sets the flag.
        if (GameCanvas.lastKey == key)
            this.signaled = true;
    }

    /**
     * Only records the request; update applies it when the actor is on its tile.
     */
    public void setNextState(int state) {
        this.nextState = (byte)state;
    }

    /**
     * Sets both the movement direction and the sprite facing request; both are applied at the next
     * tile.
     */
    public void setFacing(int facing) {
        this.defaultDir = this.nextFacing = (byte)facing;
    }

    /**
     * Starts walking, and tick steers toward the pixel target on each frame until it is reached.
     */
    public void moveTo(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        setNextState(STATE_WALK);
        this.moveToTarget = true;
    }

    /**
     * Starts a walk (state 1, or state 15 for a model) of ticks tiles, reversed if turnAround is
     * set; tick ends it and resumes the owner.
     */
    public void startAction(boolean turnAround, int ticks) {
        // Only the movement direction is reversed, so the sprite keeps its facing. A defaultFacing
        // of 1 becomes 3.
        if (turnAround)
            this.defaultDir = (byte) ((this.defaultFacing + 2) % 4);
        // Each tile reached decrements this count, and tick ends the action once it hits 0 on a
        // tile.
        this.cooldown = ticks;
        setNextState(STATE_WALK);
        if (this.category == 5 || this.category == 6)
            setNextState(15);
        this.interacting = true;
    }

    /**
     * update releases the owner only when the sequence completes in state 2, state 16 or the model
     * default branch; other states never end it.
     */
    public void setPendingState(int state) {
        this.hasPending = true;
        setNextState(state);
    }

    /**
     * Snaps the position, every direction field and the tile together, so the actor is on its tile
     * at the next update and requests apply at once.
     */
    public void setPosition(int nx, int ny, int dir) {
        this.visible = true;
        this.x = (short)nx;
        this.y = (short)ny;
        byte dirByte = (byte)dir;
        this.defaultFacing = defaultDir = facing = nextFacing = dirByte;
        resetPosition();
    }

    public void hide() {
        this.visible = false;
    }

    /**
     * Claims the neighbouring tile before the pixels move, so other actors see it as occupied for
     * the whole step. It needs view.canMoveTo and no NPC at that tile.
     */
    public void tryMove(int dx, int dy) {
        if (this.game.view.canMoveTo(this.tileX + dx, this.tileY + dy) && this.game.findNpcAt(this.tileX + dx, this.tileY + dy) == -1) {
            this.tileX += dx;
            this.tileY += dy;
            this.moved = true;
        }
        else {
            this.moved = false;
        }
    }
    /**
     * -1 means no effect is playing.
     */
    int effectId = -1;
    int effectFrame;
    static byte[][] shadowTable = { { 0, 0, 21, 23 }, { 21, 0, 26, 23 }, { 47, 0, 21, 23 } };
    /**
     * Nine effect frames: each of the first three columns is held for 2 draws and the last for 3.
     */
    static byte[] effectFrames = { 0, 0, 1, 1, 2, 2, 3, 3, 3 };
    static byte[] unusedTable = { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    /**
     * Nudges the effect 1 pixel down on frames 1 and 3.
     */
    static byte[] effectOffsets = { 0, 1, 0, 1, 0, 0, 0, 0, 0 };
    /**
     * Indexed by effectId, so valid ids are 0 to 7.
     */
    static short[] effectImageIds = { 187, 188, 189, 190, 191, 192, 193, 194 };

    /**
     * Restarts from frame 0 even if another effect was playing.
     */
    public void startEffect(int effectId) {
        this.effectId = effectId;
        this.effectFrame = 0;
    }

    public void drawEffect(int ex, int ey, int ez) {
        if (this.effectId == -1)
            return;
        // The source column is 21 * effectFrames[effectFrame]; frame 4 reads column 2 at x 42.
        SpriteResources.drawImageRegion(effectImageIds[this.effectId], ex, ey + effectOffsets[this.effectFrame], 21 * effectFrames[this.effectFrame], 0, 21, 23, 36, (byte) 0, ez);
        // After the ninth draw the effect clears and the owner resumes.
        if (++this.effectFrame >= effectFrames.length) {
            this.effectFrame = 0;
            this.effectId = -1;
            releaseOwner();
        }
    }
    /**
     * Script to resume when the current action ends; null when none is waiting.
     */
    ScriptRunner owner;
    String ownerTag;

    /**
     * Only one owner is held, so a second call replaces the first without resuming it.
     */
    public void setOwner(ScriptRunner owner, String ownerTag) {
        this.owner = owner;
        this.ownerTag = ownerTag;
    }

    /**
     * Resumes the owner at its label once; later calls do nothing until setOwner is called again.
     */
    public void releaseOwner() {
        if (this.owner != null) {
            this.owner.gotoLabel(this.ownerTag);
            this.owner = null;
            this.ownerTag = null;
        }
    }
}
