/**
 * Battle actor built from the ActorTable row for one class: base stats, sprite tables, equipment,
 * effectSlots, status effects and the animation state machine. Per-frame update() advances animation;
 * draw() renders from the results.
 */
public class PlayerCharacter {

    /**
     * Numeric animation states. The update methods switch on these raw values, and setState is
     * called with the POSE_* constants, which share the same number space.
     */
    public static final byte STATE_IDLE    = 0;
    public static final byte STATE_WALK    = 1;
    public static final byte STATE_HIT     = 2;
    public static final byte STATE_ATTACK  = 3;
    public static final byte STATE_CAST    = 4;
    public static final byte STATE_DEAD    = 5;
    public static final byte STATE_VICTORY = 6;
    public static final byte STATE_SKILL   = 7;
    public static final byte STATE_SPECIAL = 8;
    /**
     * Values passed to setState by the animation and damage code. For example, POSE_2 is requested
     * when a hit animation ends with hp at 0 or below, and POSE_0 returns the actor to its idle
     * loop.
     */
    public static final byte POSE_0        = 0;
    public static final byte POSE_2        = 2;
    public static final byte POSE_3        = 3;
    public static final byte POSE_4        = 4;
    public static final byte POSE_5        = 5;
    public static final byte POSE_6        = 6;
    public static final byte POSE_7        = 7;
    public static final byte POSE_8        = 8;
    public static final byte POSE_9        = 9;
    public static final byte POSE_10       = 10;

    /**
     * currentState is the state being animated and nextState is the requested one. setState writes
     * only nextState; update() copies it into currentState at the start of the next tick and
     * restarts animFrame.
     */
    public byte currentState;
    public byte nextState;

    /**
     * Taken from BattleScreen.slotPositions in setSlot. They are the base point for the shadow
     * ring, sprite, effect overlays and the floating numbers queued by the damage and recovery
     * methods.
     */
    public int  posX, posY;
    public int  unitIndex;
    public int  unitTag;
    /**
     * Frame index that draw() renders. Any negative value makes draw() return before drawing
     * anything; updateHitAnim state 2 uses -1 for this.
     */
    public int  frameValue;
    /**
     * Index into the current motion's frame list or shift array. The table-driven states advance
     * it when frameTimer runs out; updateMoveAnim advances it once per call.
     */
    public int  animFrame;
    /**
     * Holds the hard-coded frame list that updateMoveAnim reads for states 0, 3 and 9.
     */
    public byte[] frameBytes;

    /** Whether facing left. */
    boolean facingLeft;

    /**
     * Recomputed from scratch by applyStatusEffects. They start true so a new actor can act before
     * any status pass has run.
     */
    boolean canAttack  = true;
    boolean canAct     = true;
    boolean canCast    = true;
    /** Pending status damage. */
    int     pendingDamage;
    /**
     * When set, takeDamage halves guardable damage and chooses state 4 instead of 5 or 6.
     */
    boolean guard;
    /** Frame table index. */
    short   charIndex;

    /**
     * Motion indexes into the second level of ActorTable.fighterMoves. The animation code passes
     * the same numbers to loadFrame as literals.
     */
    public static final byte MOTION_0      = 0x00;
    public static final byte MOTION_1      = 0x01;
    public static final byte MOTION_2      = 0x02;
    public static final byte MOTION_3      = 0x03;
    public static final byte MOTION_4      = 0x04;
    public static final byte MOTION_5      = 0x05;
    public static final byte MOTION_6      = 0x06;

    /**
     * spriteOffsetX and spriteOffsetY are the negated frame-table anchors set by loadFrame and
     * added to the sprite position in draw(). frameTimer counts the ticks left on the current
     * frame.
     */
    byte spriteOffsetX;
    byte spriteOffsetY;
    byte frameTimer = 0;
    byte extraByte;
    /**
     * spriteFrames holds per-part source rectangles {x, y, w, h} indexed by the part byte of
     * layoutTable entries. The constructor sets both only for charId below 40, and draw() skips
     * the sprite while either is null.
     */
    byte[][] spriteFrames;
    byte[][] layoutTable;
    byte[][] altFrames;
    /**
     * Copied from ActorTable columns 7 and 8 at construction.
     */
    int  expGain;
    int  goldGain;
    /**
     * levelUp subtracts expToNextLevel from exp and keeps the surplus, then recomputes
     * expToNextLevel for the new level.
     */
    int  exp;
    int  expToNextLevel;
    int  classId;
    String name;
    short  imageId;
    /**
     * initialLevel comes from column 0 of the stats row, while level comes from column 1.
     */
    int  initialLevel;
    /**
     * Width of the shadow ring drawn under the actor. The constructor overrides the default with
     * 30; the substitute sprite in draw() uses a fixed 20 instead.
     */
    int  shadowWidth = 20;
    int  level;
    int  hp;
    int  baseHp;
    int  mp;
    int  baseMp;
    int  baseAttack;
    int  defense;
    /** Speed stat. */
    int  speed;
    /**
     * Base percentage for the dodge roll in takeDamage, read through getSkillChance.
     */
    int  skillChance;
    int  accuracy;
    /**
     * Starting value that getFlatBonus adds equipment bonuses to.
     */
    int  flatBonus;
    /**
     * Row of the ActorTable image, sprite and move tables. Below 8 the actor uses updateAttackAnim
     * and gets experience tracking; below 40 it gets sprite tables.
     */
    int  charId;
    /**
     * Known skill ids, or null when there are none. learnSkill and forgetSkill replace the array
     * rather than resizing it, so an empty list is stored as null.
     */
    byte[] skills;
    /** Equipment slot IDs, -1 = empty. */
    short[] equipIds = new short[4];

    /**
     * Row indexes into effectSlots, whose rows are {active count, amount}. getAttack reads row 0,
     * getDefense row 1, getSpeed row 2 and getSkillChance row 3, each only while the count is
     * above 0.
     */
    public static final byte BUFF_ATTACK = 0;
    public static final byte BUFF_DEFENSE = 1;
    public static final byte BUFF_SPEED   = 2;
    public static final byte BUFF_SKILL   = 3;
    /** Buff effects: [attack, defense, speed, skillChance]. */
    byte[][]  effectSlots = new byte[4][2];

    /**
     * Row indexes into statusTimers. Only rows 2 to 5 and 7 are acted on in this class.
     */
    public static final byte STATUS_0 = 0;
    public static final byte STATUS_1 = 1;
    public static final byte STATUS_2 = 2;
    public static final byte STATUS_3 = 3;
    /**
     * Eight rows of {remaining count, value}, where a count above 0 means the status is active.
     * Row 2's value is damage for applyPendingDamage, row 3 blocks acting, rows 4 and 5 block
     * casting, and row 7's value multiplies attack and picks the orbit overlay.
     */
    short[][]   statusTimers = new short[8][2];

    public static final byte ANIM_2 = 2;
    public static final byte ANIM_3 = 3;
    public static final byte ANIM_4 = 4;
    public static final byte ANIM_5 = 5;
    public static final byte ANIM_7 = 7;
    public static final byte ANIM_8 = 8;
    public static final byte ANIM_9 = 9;
    public static final byte ANIM_10 = 10;

    /**
     * setSlot sets all of these: side 0 turns facingLeft on, slotIndex picks the position, and
     * loaded is cleared.
     */
    public int side, slotIndex;
    public boolean loaded;
    boolean acted;
    int drawMode;
    /**
     * Per-tick displacement added to the draw position. update() zeroes both before dispatching,
     * so only the active state's shift for this tick applies.
     */
    int shiftX, shiftY;

    /**
     * Rows of orbitABox are source rectangles {x, y, w, h}. drawEffectA subtracts column 0 of
     * orbitAOffset from x (column 1 when flipped) and adds column 3 to y.
     */
    static byte[][] orbitABox = {{0, 0, 19, 49}, {19, 0, 19, 49}, {38, 0, 19, 49}, {57, 0, 19, 49}, {76, 0, 19, 49}};
    static byte[][] orbitAOffset = {{10, 9, 48, 1}, {10, 9, 47, 1}, {10, 9, 43, 1}, {10, 9, 48, 1}, {10, 9, 47, 1}};
    /**
     * Persistent frame counter for drawEffectA. It advances on each draw call, not in update().
     */
    int orbitAFrame;
    /**
     * The same layout as the orbitA tables, used by drawEffectC.
     */
    static byte[][] orbitBBox = {{0, 0, 9, 16}, {9, 0, 9, 16}, {18, 0, 11, 16}, {29, 0, 11, 16}};
    static byte[][] orbitBOffset = {{0, 9, 16, 0}, {-1, 10, 16, 0}, {0, 11, 16, 0}, {-1, 12, 16, 0}};
    int orbitBFrame;
    /**
     * The same layout again, used by drawEffectD. Its rectangles are stacked vertically in the
     * source image rather than side by side.
     */
    static byte[][] orbitCBox = {{0, 0, 35, 19}, {0, 20, 34, 18}, {0, 39, 35, 18}};
    static byte[][] orbitCOffset = {{18, 17, 19, 0}, {18, 16, 19, -1}, {18, 17, 19, -1}};
    int orbitCFrame;
    /**
     * Persistent frame counters for drawOrbitA, drawOrbitB and drawOrbitC. Each advances once per
     * draw call and wraps at its frame count.
     */
    int ringFrameA;
    int ringFrameB;
    int ringFrameC;
    /**
     * Mirror flag from the frame table XOR the facing request, written by loadFrame and
     * drawSprite. draw() mirrors the normal sprite when it is non-zero.
     */
    byte flipFlag;

    /**
     * Copies the base stats for classIndex out of ActorTable, then uses charId from stats column 9
     * to pick the image and sprite tables. hp and mp are filled only after baseHp and baseMp are
     * set, because getMaxHp and getMaxMp read them.
     */
    public PlayerCharacter(int classIndex) {
        classId = classIndex;
        name = ActorTable.propNames[classIndex];
        level = ActorTable.propStats[classIndex][1];
        baseHp = ActorTable.propValues[classIndex][0];
        baseMp = ActorTable.propValues[classIndex][1];
        baseAttack = ActorTable.propStats[classIndex][2];
        defense = ActorTable.propStats[classIndex][3];
        speed = ActorTable.propStats[classIndex][4];
        skillChance = ActorTable.propStats[classIndex][5];
        accuracy = ActorTable.propStats[classIndex][6];
        expGain = ActorTable.propStats[classIndex][7];
        goldGain = ActorTable.propStats[classIndex][8];
        initialLevel = ActorTable.propStats[classIndex][0];
        charId = ActorTable.propStats[classIndex][9];
        // The row is copied into a new array, so learnSkill and forgetSkill on this actor leave
        // the shared ActorTable row unchanged.
        if (ActorTable.propFlags[classIndex] == null) {
            skills = null;
        } else {
            skills = new byte[ActorTable.propFlags[classIndex].length];
            System.arraycopy(ActorTable.propFlags[classIndex], 0, skills, 0, ActorTable.propFlags[classIndex].length);
        }
        imageId = ActorTable.images[charId];
        shadowWidth = 30;
        // For charId 40 or above the sprite tables stay null and charIndex keeps its default 0.
        if (charId < 40) {
            spriteFrames = ActorTable.fighterRects[charId];
            layoutTable = ActorTable.fighterFrames[charId];
            charIndex = (short) charId;
        }

        // Only charId below 8 gets experience tracking. expForLevel(0, 0) = (1 * 40 + 0) * 2 = 80
        // to reach the next level.
        if (charId < 8) {
            exp = 0;
            expToNextLevel = expForLevel(0, 0);
        }
        hp = getMaxHp();
        mp = getMaxMp();
        // Marks all four equipment slots empty, which the stat getters and isImmune skip.
        for (int i = 0; i < equipIds.length; i++) {
            equipIds[i] = -1;
        }
    }

    /**
     * Clears active counts of all status effects and effectSlots, but keeps their stored amounts. A full
     * reset also returns the animation to state 0.
     */
    public void reset(boolean full) {
        for (int i = 0; i < statusTimers.length; i++) {
            statusTimers[i][0] = 0;
        }
        for (int i = 0; i < effectSlots.length; i++) {
            effectSlots[i][0] = 0;
        }
        pendingDamage = 0;
        if (full) {
            animFrame = 0;
            currentState = 0;
            nextState = 0;
        }
    }

    /**
     * Requests a state change and restarts the frame counter. Entering state 2 also clears
     * statuses and effectSlots, but not the animation state itself.
     */
    public void setState(byte nextState) {
        // update() restarts animFrame again when it commits the new state. Resetting it here as
        // well keeps the current state's next tick from running at the old index.
        animFrame = 0;
        this.nextState = nextState;
        // State 2 is the state chosen when a hit animation ends with hp at 0 or below.
        if (nextState == 2) {
            reset(false);
        }
    }

    /**
     * Places the actor on a battle slot. A stage of 0 faces it left, and any other stage faces it
     * right.
     */
    public void setSlot(int stage, int slotIndex) {
        side = stage;
        this.slotIndex = slotIndex;
        facingLeft = stage == 0;
        posX = BattleScreen.slotPositions[slotIndex][0];
        posY = BattleScreen.slotPositions[slotIndex][1];
        loaded = false;
    }

    /**
     * Rebuilds canAttack, canAct, canCast and pendingDamage from the active status rows. It does
     * not count any timer down. pendingDamage must be set here before applyPendingDamage runs.
     */
    public void applyStatusEffects() {
        canAttack = true;
        canAct = true;
        canCast = true;
        pendingDamage = 0;
        // Row 7's stored value is cleared once its count has run out, so a later activation starts
        // from 0.
        if (statusTimers[7][0] == 0) {
            statusTimers[7][1] = 0;
        }
        for (int i = 0; i < statusTimers.length; i++) {
            if (statusTimers[i][0] <= 0) {
                continue;
            }

            switch (i) {
                case 2: // STATUS_2
                    // Row 2's stored value becomes the damage applied by applyPendingDamage.
                    pendingDamage = statusTimers[i][1];
                    break;
                case 3: // STATUS_3
                    canAct = false;
                    canAttack = false;
                    break;
                case 4: // STATUS_4
                    canCast = false;
                    break;
                case 5: // STATUS_5
                    canCast = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Commits nextState, clears the shifts, and dispatches on charId. Below 8 it uses
     * updateAttackAnim with the actor's own facing; otherwise it uses updateHitAnim, which loads
     * frames with the facing inverted. updateMoveAnim is not called from here.
     */
    public void update() {
        shiftX = 0;
        shiftY = 0;
        if (currentState != nextState) {
            currentState = nextState;
            animFrame = 0;
        }
        if (charId < 8) {
            updateAttackAnim();
        } else {
            updateHitAnim();
        }
    }

    /**
     * Reads one byte of fighterMoves[charIndex][motion][animFrame]. From loadFrame, field 0 is the
     * frame index, 1 the mirror bit, 2 the duration in ticks, 3 and 4 the x anchor for normal and
     * flipped, and 5 the y anchor.
     */
    public byte lookupFrameValue(byte  motion, byte field) {
        // A charIndex of -1 prints a console message and yields 0 for every field.
        if (charIndex == -1) {
            System.out.println("有问题！");
            return 0;
        }

        if (ActorTable.fighterMoves[charIndex] == null) {
            return 0;
        } else if (ActorTable.fighterMoves[charIndex][motion] == null) {
            return ActorTable.fighterMoves[charIndex][0][0][field];
        } else {
            return ActorTable.fighterMoves[charIndex][motion][animFrame][field];
        }
    }

    public void loadFrame(byte motion, boolean flip) {
        frameValue = lookupFrameValue(motion, (byte) 0);
        // Flipping toggles the stored mirror bit. A stored 1 with flip requested gives 0, and a
        // stored 0 gives 1.
        flipFlag = (byte) (flip ? lookupFrameValue(motion, (byte) 1) ^ 1 : lookupFrameValue(motion, (byte) 1));
        // The flipped anchor comes from field 4 instead of 3. Both are negated, so a stored anchor
        // of 12 moves the sprite 12 pixels left or up.
        spriteOffsetX = (byte) (lookupFrameValue(motion, flip ? (byte) 4 : (byte) 3) * -1);
        spriteOffsetY = (byte) (lookupFrameValue(motion, (byte) 5) * -1);
        // The duration is reloaded only after the previous one has run out, so each frame lasts
        // its stored number of ticks. The caller decrements after loading.
        if (frameTimer <= 0) {
            frameTimer = lookupFrameValue(motion, (byte) 2);
        }
    }
  
    // Animation driven by the frame table (charId < 8).
    public void updateAttackAnim() {
    // Most states follow one pattern: finish or wrap when animFrame reaches the motion's length,
    // load the frame, count frameTimer down, and step animFrame once it reaches 0. For example, a
    // 3-frame motion with duration 2 advances every second tick and wraps after six ticks.
    switch (currentState) {
        case 0:
        // With no move row for charId the length is taken as 0, so animFrame 0 matches and the
        // loop resets on every tick.
        if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][0].length)) {
            animFrame = 0;
            frameTimer = 0;
        }
        loadFrame((byte)0, facingLeft);
        frameTimer--;
        if( frameTimer <= 0) {
            animFrame++;
        }
        break;
        case 2://POSE_2
        if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][2].length)) {
            animFrame = 0;
            frameTimer = 0;
        }
        loadFrame((byte)2, facingLeft);
        frameTimer--;
        if (frameTimer <= 0) {
            animFrame++;
        }
        break;
        case 3://POSE_3
        // After setState(POSE_0) this tick still loads motion 3, now at animFrame 0, because the
        // new state is committed only on the next update().
        if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][3].length)) {
            animFrame = 0;
            frameTimer = 0;
            setState(POSE_0);
        }
        loadFrame((byte)3, facingLeft);
        frameTimer--;
        if (frameTimer <= 0) {
            animFrame++;
        }
        break;
        case 4://POSE_4
        // State 4 plays motion 0's frames once. It then moves to state 2 if hp is 0 or below, or
        // back to idle otherwise.
        if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][0].length)) {
            animFrame = 0;
            frameTimer = 0;
            if (hp <= 0) {
                setState(POSE_2);
            } else {
                setState(POSE_0);
            }
        }
        loadFrame((byte)0, facingLeft);
        frameTimer--;
        if (frameTimer <= 0) {
            animFrame++;
        }
        break;
        // Unlike the other states, state 5 advances before the length check. The last frame has
        // therefore already been loaded on the tick that finishes the motion.
        case 5:
        loadFrame((byte)5, facingLeft);
        frameTimer--;
        if (frameTimer <= 0) {
            animFrame++;
        }
        if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][5].length)) {
            animFrame = 0;
            frameTimer = 0;
            if (hp <= 0) {
                setState(POSE_2);
            } else {
                setState(POSE_0);
            }
        }
        break;
        case 6://POSE_6
        // State 6 reuses motion 5 and its length, but checks before loading, as the other states
        // do.
        if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][5].length)) {
            animFrame = 0;
            frameTimer = 0;
            if (hp <= 0) {
                setState(POSE_2);
            } else {
                setState(POSE_0);
            }
        }
        loadFrame((byte)5, facingLeft);
        frameTimer--;
        if (frameTimer <= 0) {
            animFrame++;
        }
        break;
        case 7://POSE_7
        // State 7 plays motion 0 once and adds a horizontal step. dodgeShifts is read at the
        // already-advanced animFrame, so animFrame must stay below 8 here.
        if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][0].length)) {
            animFrame = 0;
            frameTimer = 0;
            setState(POSE_0);
        }
        loadFrame((byte)0, facingLeft);
        frameTimer--;
        if (frameTimer <= 0) {
            animFrame++;
        }
        byte[] dodgeShifts = { 7, 14, 0, 21, 14, 7, 0, 0 };
        shiftX = (facingLeft ? -dodgeShifts[animFrame] : dodgeShifts[animFrame]);
        break;
        case 8://POSE_8
        // State 8 steps the actor 7, 14 and then 21 pixels over three ticks. After the third tick
        // it sets battleResult to 1 and switches the canvas to the battle-end state.
        frameValue = 0;
        byte[] exitShifts = { 7, 14, 21 };
        shiftX = (facingLeft ? -exitShifts[animFrame] : exitShifts[animFrame]);
        if (++animFrame >= exitShifts.length) {
            BattleScreen.battleResult = 1;
            GameCanvas.switchState(GameCanvas.stateBattleEnd);
        }
        break;
        case 9://POSE_9
        // State 9 plays motion 9 once and then chains to state 10, which loops motion 10 without
        // leaving it.
        if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][9].length)) {
            animFrame = 0;
            frameTimer = 0;
            setState(POSE_10);
        }
        loadFrame((byte)9, facingLeft);
        frameTimer--;
        if (frameTimer <= 0) {
            animFrame++;
        }
        break;
        case 10://POSE_10
        if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][10].length)) {
            animFrame = 0;
            frameTimer = 0;
        }
        loadFrame((byte)10, facingLeft);
        frameTimer--;
        if (frameTimer <= 0) {
            animFrame++;
        }
        break;
    }
    }

    /**
     * Table-free variant of the animation. Frame lists and shift arrays are hard-coded, and
     * animFrame advances one entry per call with no frameTimer.
     */
    public void updateMoveAnim() {
        switch (currentState) {
            case 0:
                // Idle shows frame 0 for three ticks, then frame 1 for three ticks, and repeats.
                frameBytes = new byte[]{ 0, 0, 0, 1, 1, 1 };
                frameValue = frameBytes[animFrame];
                if (++animFrame >= frameBytes.length) {
                    animFrame = 0;
                }
                break;
            case 2:
                // State 2 holds frame 6 and never advances.
                frameValue = 6;
                break;
            case 3:
                // States 3 and 9 play the same eight-entry list once and then return to idle.
                frameBytes = new byte[]{ 0, 0, 0, 2, 3, 4, 5, 0 };
                frameValue = frameBytes[animFrame];
                if (++animFrame >= frameBytes.length) {
                    setState(POSE_0);
                }
                break;
            case 4:
                frameValue = 0;
                // State 4 holds a 7-pixel shift for four ticks, then picks state 2 or idle by hp.
                shiftX = (facingLeft ? -7 : 7);
                if (++animFrame >= 4) {
                    if (hp <= 0) {
                        setState(POSE_2);
                    } else {
                        setState(POSE_0);
                    }
                }
                break;
            case 5:
                frameValue = 0;
                // State 5 shakes the actor ±2 pixels over five ticks and ends at 0.
                byte[] shakeShifts = { 2, -2, 2, -2, 0 };
                shiftX = (facingLeft ? -shakeShifts[animFrame] : shakeShifts[animFrame]);
                if (++animFrame >= shakeShifts.length) {
                    if (hp <= 0) {
                        setState(POSE_2);
                    } else {
                        setState(POSE_0);
                    }
                }
                break;
            case 6:
                frameValue = 0;
                // Knockback moves the actor out to 21 pixels and back to 0 over twelve ticks, then
                // picks state 2 or idle by hp.
                byte[] knockbackShifts = { 7, 6, 14, 13, 21, 20,        20,      20, 20, 14, 7, 0};
            shiftX = facingLeft ? -knockbackShifts[animFrame] : knockbackShifts[animFrame];
            if (++animFrame >= knockbackShifts.length) {
                if (hp <= 0) {
                    setState(POSE_2);
                } else {
                    setState(POSE_0);
                }
            }
                break;
            case 7:
               frameValue = 0;
                byte[] dodgeShifts = {7, 14, 21, 14, 7, 0};
            shiftX = (facingLeft ? -dodgeShifts[animFrame] : dodgeShifts[animFrame]);
            if (++animFrame >= dodgeShifts.length) {
                setState(POSE_0);
            }
                break;
            case 8:
                    frameValue = 0;
    byte[] exitShifts = {7, 14, 21};
    shiftX = (facingLeft ? -exitShifts[animFrame]: exitShifts[animFrame]);
    if (++animFrame >= exitShifts.length) {
        BattleScreen.battleResult = 1;
        GameCanvas.switchState(GameCanvas.stateBattleEnd);
    }
            break;
            case 9:
    frameBytes = new byte[]{0, 0, 0, 2, 3, 4, 5, 0};
    frameValue = frameBytes[animFrame];
    if (++animFrame >= frameBytes.length) {
        setState(POSE_0);
    }
            break;
        }
    }

    /**
     * Animation for charId 8 and above. Most states reuse motion 0 with the facing inverted and
     * add a shift array on top. Each shift array is read before the length check, so motion 0 must
     * be shorter than the array for each state that uses one.
     */
    public void updateHitAnim() {
        switch (currentState) {
            case 0:
                if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][POSE_0].length)) {
                    animFrame = 0;
                    frameTimer = 0;
                }
                loadFrame((byte)0, !facingLeft);
                frameTimer--;
                if(frameTimer <= 0) {
                    animFrame++;
                }
                break;
            case 2:
                // A frameValue of -1 hides the sprite. The effect is queued on the first tick
                // only, because animFrame is then set to 1 and never advanced here.
                frameValue = -1;
                if (animFrame == 0) {
                    GameWorld.queueAnim(posX, posY, 34, 0);
                    animFrame = 1;
                }
                break;
            case 3:
                byte[] lungeShifts = {0, 0, -5, 0, 0, 0, 0};
                shiftX = (facingLeft ? -lungeShifts[animFrame]: lungeShifts[animFrame]);
                // This state wraps and returns to idle after one pass of motion 0, like state 3 of
                // updateAttackAnim.
                if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][POSE_0].length)) {
                    animFrame = 0;
                    frameTimer = 0;
                    setState(POSE_0);
                }
                loadFrame((byte)0, !facingLeft);
                frameTimer--;
                if (frameTimer <= 0) {
                    animFrame++;
                }
                break;
            case 4:
                shiftX = (facingLeft ? -7 : 7);
                // setState already zeroes animFrame, and the two assignments after it repeat that
                // along with resetting frameTimer, so the next state starts on a fresh frame.
                if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][0].length)) {
                    if (hp <= 0) {
                        setState(POSE_2);
                    } else {
                        setState(POSE_0);
                    }
                    animFrame = 0;
                    frameTimer = 0;
                }
                loadFrame((byte)0, !facingLeft);
                frameTimer--;
                if (frameTimer <= 0) {
                    animFrame++;
                }
                break;
            case 5:
                byte[] shakeShifts = {2, -2, 0, 0, 0};
                shiftX = (facingLeft ? -shakeShifts[animFrame] : shakeShifts[animFrame]);
                if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][POSE_0].length)) {
                    if( hp <= 0 ) {
                        setState( POSE_2);
                    } else {
                        setState(POSE_0);
                    }
                    animFrame = 0;
                    frameTimer = 0;
                }
                loadFrame((byte)0, !facingLeft);
                frameTimer--;
                if (frameTimer <= 0) {
                    animFrame++;
                }
                break;
            case 6:
                byte[] knockbackShifts = {7, 6, 14, 13, 21, 20, 20, 20, 20,     14, 7, 0};
            shiftX = facingLeft ? -knockbackShifts[animFrame] : knockbackShifts[animFrame];
            if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][0].length)) {
                if (hp <= 0) {
                    setState(POSE_2);
                } else {
                    setState(POSE_0)      ;
                }
                animFrame = 0;
                frameTimer = 0;
            }
            loadFrame((byte)0, !facingLeft);
            frameTimer--;
            if (frameTimer <= 0) {
                animFrame++;
            }
                break;
            case 7:
                byte[] dodgeShifts = {7, 14, 21, 14, 7, 0};
            shiftX = (facingLeft ? -dodgeShifts[animFrame] : dodgeShifts[animFrame]);
            if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][0].length)) {
                animFrame = 0;
                frameTimer = 0;
                setState(POSE_0);
            }
            loadFrame((byte)0, !facingLeft);
            frameTimer--;
            if (frameTimer <= 0) {
                animFrame++;
            }
            break;
            case 8:
            byte[] exitShifts = {7, 14, 21};
            shiftX = (facingLeft ? -exitShifts[animFrame] : exitShifts[animFrame]);
            // In this variant, state 8 ends the battle when motion 0 runs out rather than after a
            // fixed three ticks.
            if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][0].length)) {
                animFrame = 0;
                frameTimer = 0;
                BattleScreen.battleResult = 1;
                GameCanvas.switchState(GameCanvas.stateBattleEnd);
            }
            loadFrame((byte)0, !facingLeft);
            frameTimer--;
            if (frameTimer <= 0) {
                animFrame++;
            }
                break;
            case 9:
            // The step array moves the actor up to 5 pixels back for each remaining frame of
            // motion 0, then returns it to idle.
            byte[] stepShifts = {0, 0, -5, -5, -5, -5, -5};
            shiftX = (facingLeft ? -stepShifts[animFrame] : stepShifts[animFrame]);
            if (animFrame == (ActorTable.fighterMoves[charId] == null ? 0 : ActorTable.fighterMoves[charId][0].length)) {
                animFrame = 0;
                frameTimer = 0;
                setState(POSE_0);
            }
            loadFrame((byte)0, !facingLeft);
            frameTimer--;
            if (frameTimer <= 0) {
                animFrame++;
            }
            break;
        }
    }

    /**
     * Does nothing while frameValue is negative. While status row 3 is inactive, or hp is 0 or
     * below, it draws the shadow ring and the actor's own sprite. Otherwise it draws a fixed
     * substitute sprite whose mirror test is inverted. Sprites are queued with posY + clipBottom
     * as their last argument.
     */
    public void draw(int screenX, int screenY, int clipBottom) {
        if (frameValue < 0) {
            return;
        }

        int extraX = 0;
        if (statusTimers[3][0] <= 0 || hp <= 0) {
            // The ring's last argument is true for three ticks out of every six. A frameCount of 7
            // gives 7 % 6 / 3 = 0, which is true; 10 gives 4 / 3 = 1, which is false.
            GameWorld.drawRing(screenX + posX + shiftX + extraX, screenY + posY, shadowWidth, 8, 0, clipBottom, GameMIDlet.frameCount % 6 /3 == 0);
            if (charId < 40 && layoutTable != null && spriteFrames != null) {
                SpriteResources.enqueueFrame(imageId, layoutTable, spriteFrames, screenX + posX + extraX + shiftX +spriteOffsetX, screenY + posY + shiftY + spriteOffsetY, frameValue, flipFlag != 0, posY + clipBottom);
            }

        } else {
            GameWorld.drawRing(screenX + posX + shiftX + extraX, screenY + posY, 20, 8, 0, clipBottom, GameMIDlet.frameCount % 6 /3 == 0);
            SpriteResources.enqueueFrame((short)169, ActorTable.fighterFrames[29], ActorTable.fighterRects[29],  screenX + posX + extraX + shiftX + spriteOffsetX, screenY + posY + shiftY + spriteOffsetY,  frameValue, flipFlag != 1, posY + clipBottom);
        }
        // Overlays use the shifted base point but not the frame anchors, so they follow steps and
        // shakes but not per-frame sprite offsets.
        drawEffects(screenX + posX + shiftX + extraX, screenY + posY, posY + clipBottom);
    }

    /**
     * Draws one overlay for each active status row that has one. For row 7 the stored value picks
     * the orbit variant; values other than 1 to 3 draw nothing.
     */
    public void drawEffects(int x, int y, int clip) {
    	int i = 0;
        for (i = 0; i < statusTimers.length; i++) {
            if (statusTimers[i][0] <= 0) {
                continue;
            }

            switch (i) {
                case 2:
                    drawEffectA(x, y, clip, facingLeft);
                    break;
                case 3:
                    drawEffectB(x - 10, y - 35, clip, true);
                    break;
                case 4:
                    drawEffectC(x + 5, y - 45, clip, false);
                    break;
                case 5:
                    drawEffectD(x, y - 40, clip, facingLeft);
                    break;
                case 7:
                    // Ring effect variant is chosen by the effect's value
                    switch (statusTimers[7][1]) {
                        case 1:
                            drawOrbitA(x, y, clip, facingLeft);
                            break;
                        case 2:
                            drawOrbitB(x, y, clip, facingLeft);
                            break;
                        case 3:
                            drawOrbitC(x, y, clip, facingLeft);
                            break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Cycles five frames; frames maps each counter value to itself. The counter is advanced before
     * use, so the first call shows frame 1.
     */
    public void drawEffectA(int x, int y, int clip, boolean flip) {
        byte[] frames = {0, 1, 2, 3, 4};
        if (++orbitAFrame >= frames.length) {
            orbitAFrame = 0;
        }
        // With counter 2 and no flip, the source rectangle is {38, 0, 19, 49}, drawn at x - 10 and
        // y + 1.
        SpriteResources.enqueueImageBytes(297, x - orbitAOffset[frames[orbitAFrame]][flip ? 1 : 0], y + orbitAOffset[frames[orbitAFrame]][3], orbitABox[frames[orbitAFrame]], 36, flip ? (byte) 1 : 0, clip);
    }

    /**
     * Single-frame overlay that is shifted 18 pixels left when mirrored. drawEffects always passes
     * true for row 3, placing it at x - 28.
     */
    public void drawEffectB(int x, int y, int clip, boolean flip) {
        SpriteResources.drawImage(298, x - (flip ? 18: 0), y, 36, (flip ? (byte)1 : (byte)0), clip);
    }

    /**
     * Four-frame overlay using the orbitB tables. With counter 1 and no flip it draws {9, 0, 9,
     * 16} at x + 1 and y unchanged.
     */
    public void drawEffectC(int x, int y, int clip, boolean flip) {
        byte[] frames = {0, 1, 2, 3};
        if (++orbitBFrame >= frames.length) {
            orbitBFrame = 0;
        }
        SpriteResources.enqueueImageBytes(299, x - orbitBOffset[frames[orbitBFrame]][flip ? 1 : 0], y + orbitBOffset[frames[orbitBFrame]][3], orbitBBox[frames[orbitBFrame]], 36, flip ? (byte) 1 : 0, clip);
    }

    /**
     * Three-frame overlay using the orbitC tables. With counter 1 and flip it draws {0, 20, 34,
     * 18} at x - 16 and y - 1.
     */
    public void drawEffectD(int x, int y, int clip, boolean flip) {
 byte[] frames = {0, 1, 2};
    if (++orbitCFrame >= frames.length) {
        orbitCFrame = 0;
    }
    SpriteResources.enqueueImageBytes(300, x - orbitCOffset[frames[orbitCFrame]][flip ? 1 : 0], y + orbitCOffset[frames[orbitCFrame]][3], orbitCBox[frames[orbitCFrame]], 36, flip ? (byte) 1 : 0, clip);
    }

    /**
     * Eight-frame ring of three sprites. For ball i, offsets hold an x, y pair at i * 2, and parts
     * picks which of the three 11-by-11 rectangles to draw. Frame 0 places them at (x+17, y-29),
     * (x+9, y-34) and (x, y-36).
     */
    public void drawOrbitA(int x, int y, int clip, boolean flip) {
        byte[][] rects = {{22, 0, 11, 11}, {11, 0, 11, 11}, {0, 0, 11, 11}};
        byte[] frames = {0, 1, 2, 3, 4, 5, 6, 7};
        byte[][] parts = {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}};
        short[][] offsets = {{17, -29, 9, -34, 0, -36}, {2, -37, -8, -36, -15, -30}, {-19, -23, -23, -15, -26, -7}, {-26, -14, -25, -4, -20, 4}, {-14, 7, -6, 13, 2, 16},
                             {0, 13, 9, 13, 17, 9}, {21, 7, 25, -1, 27, -10}, {26, -7, 25, -17, 20, -25}};
        if (++ringFrameA >= frames.length) {
            ringFrameA = 0;
        }
        int i = 0;
        for (i = 0; i < parts[frames[ringFrameA]].length; i++) {
            SpriteResources.enqueueImageBytes(316, x + offsets[frames[ringFrameA]][i * 2], y + offsets[frames[ringFrameA]][i * 2 + 1],  rects[parts[frames[ringFrameA]][i]], 36, flip ? (byte) 1 : 0, clip);
        }
    }

    /**
     * The same scheme with six sprites per frame, so each row holds twelve offset values.
     */
    public void drawOrbitB(int x, int y, int clip, boolean flip) {
        byte[][] rects = {{22, 0, 11, 11}, {11, 0, 11, 11}, {0, 0, 11, 11}};
        byte[] frames = {0, 1, 2, 3, 4, 5, 6, 7};
        byte[][] parts = {{0, 1, 2, 0, 1, 2}, {0, 1, 2, 0, 1, 2}, {0, 1, 2, 0, 1, 2}, {0, 1, 2, 0, 1, 2}, {0, 1, 2, 0, 1, 2}, {0, 1, 2, 0, 1, 2}, {0, 1, 2, 0, 1, 2},
                            {0, 1, 2, 0, 1, 2}};
        short[][] offsets = {{17, -29, 9, -34, 0, -36, -14, 7, -6, 12, 2, 16}, {8, -34, -1, -36, -10, -32, -7, 13, 2, 15, 11, 14}, {2, -37, -8, -36, -15, -30, 0, 13, 9, 13, 17, 9},
                             {-7, -33, -16, -29, -21, -21, 10, 12, 19, 7, 24, -1}, {21, 7, 25, -1, 27, -10, -19, -23, -23, -15, -26, -7}, {25, -1, 27, -10, 24, -19, -24, -19, -26, -10, -23, -1},
                             {26, -7, 25, -17, 20, -25, -26, -14, -25, -4, -20, 4}, {25, -16, 20, -25, 14, -32, -22, -4, -16, 4, -8, 10}};
        if (++ringFrameB >= frames.length) {
            ringFrameB = 0;
        }
        int i = 0;
        for (i = 0; i < parts[frames[ringFrameB]].length; i++) {
            SpriteResources.enqueueImageBytes(316, x + offsets[frames[ringFrameB]][i * 2], y + offsets[frames[ringFrameB]][i * 2 + 1],  rects[parts[frames[ringFrameB]][i]], 36, flip ? (byte) 1 : 0, clip);
        }

    }

    /**
     * Four frames of nine sprites each. parts repeats the rectangles in the order 0, 1, 2, 0, 1,
     * 0, 1, 2, 2.
     */
    public void drawOrbitC(int x, int y, int clip, boolean flip) {
        byte[][] rects = {{22, 0, 11, 11}, {11, 0, 11, 11}, {0, 0, 11, 11}};
byte[] frames = {0, 1, 2, 3};
byte[][] parts = {{0, 1, 2, 0, 1, 0, 1, 2, 2}, {0, 1, 2, 0, 1, 0, 1, 2, 2}, {0, 1, 2, 0, 1, 0, 1, 2, 2}, {0, 1, 2, 0, 1, 0, 1, 2, 2}};
short[][] offsets = {{13, -32, 4, -36, -5, -36, -22, -9, -18, 0, 21, 7, 25, -1, -12, 7, 27, -10}, {-2, -38, -12, -34, -19, -27, -16, 5, -8, 11, 25, -3, 27, -13, 1, 15, 23, -22},
                     {-17, -33, -22, -25, -25, -16, -13, 10, -4, 13, 27, -16, 21, -25, 6, 14, 14, -32}, {-18, -26, -23, -17, -24, -7, 2, 15, 12, 13, 21, -24, 15, -33, 20, 6, 5, -37}};
if (++ringFrameC >= frames.length) {
    ringFrameC = 0;
}
int i = 0;
for (i = 0; i < parts[frames[ringFrameC]].length; i++) {
    SpriteResources.enqueueImageBytes(316, x + offsets[frames[ringFrameC]][i * 2], y + offsets[frames[ringFrameC]][i * 2 + 1], rects[parts[frames[ringFrameC]][i]], 36, flip ? (byte) 1 : 0, clip);
}
    }

    /**
     * Draws a frame straight from layoutTable without the render queue, and overwrites flipFlag as
     * it goes. A negative index draws nothing.
     */
    public void drawSprite(int x, int y, int index, int clip) {
        if (index < 0) {
            return;
        }

        // Each layout entry is 5 bytes: part, x, y, mirrored x, flip
        for (int i = 0; i < layoutTable[index].length; i+= 5) {
            // When facing left, each part uses its mirrored x byte and an inverted flip bit. An
            // entry {p, 4, -10, -6, 0} draws part p at x - 6 with the flip bit set.
            flipFlag = (facingLeft ? (byte)(layoutTable[index][i + 4] ^ 1) : layoutTable[index][i + 4]);
            byte part = layoutTable[index][i];
            SpriteResources.drawImageRegion(imageId, x + layoutTable[index][i + (facingLeft ? 3 : 1)], y + layoutTable[index][i + 2],spriteFrames[part][0] ,spriteFrames[part][1], spriteFrames[part][2], spriteFrames[part][3], 36, flipFlag , clip);
        }
    }

    /**
     * Has no effect once hp is 0 or below. A successful dodge roll switches to state 7 and applies
     * no damage. Otherwise guard halves the damage, to at least 1, before a critical doubles it.
     * For example, 15 damage that is guarded and critical becomes 7 × 2 = 14.
     */
    public void takeDamage(int dmg, boolean critical, boolean canDodge, boolean canGuard) {
        if (hp <= 0) {
            return;
        }
        if (canDodge && ScriptRunner.randomBetween(0, 100) < getSkillChance()) {
            setState(POSE_7);
            GameWorld.queueAnim(posX, posY - 40, 38, 0);
        } else {
            if (canGuard && guard && dmg != 0) {
                dmg = Math.max(1, dmg / 2);
            }

            if (critical) {
                dmg *= 2;
            }

            int oldHp = hp;
            // hp is floored at 0. The number shown is the modified damage, which can be more than
            // the hp actually lost.
            hp = Math.max(0, hp - dmg);
            int diff = oldHp - hp;
            GameWorld.queueAnim(posX, posY - 25, 0, 0);
            if (critical) {
                if (guard) {
                    setState(POSE_4);
                } else  {
                    setState(POSE_6);
                }
                GameWorld.queueNumber(315, dmg, posX, posY - 40);
            } else {
                if (guard) {
                    setState(POSE_4);
                } else {
                    setState(POSE_5);
                }
                GameWorld.queueNumber(195, dmg, posX, posY - 40);
            }
            // Any damage that gets through clears the count of status row 4.
            if (statusTimers[4][0] > 0) {
                statusTimers[4][0] = 0;
            }
        }
    }

    /**
     * Subtracts the damage applyStatusEffects stored from status row 2, floors hp at 0 and plays
     * state 5. It runs even when pendingDamage is 0 and shows that 0.
     */
    public void applyPendingDamage() {
        hp = Math.max(0, hp - pendingDamage);
        setState(POSE_5);
        GameWorld.queueNumber(204, pendingDamage, posX, posY - 40);
        if (statusTimers[4][0] > 0) {
            statusTimers[4][0] = 0;
        }
    }

    /**
     * Restores MP first, then HP. Each percentage is taken of the current maximum with integer
     * division, so 10% of a maxMp of 255 gives 25. doubled applies to HP only. Gains are capped at
     * the maximum.
     */
    public void recover(int hpFlat, int hpPercent, int mpFlat, int mpPercent, boolean doubled) {
        int yOffset = 0;

        // MP recovery
        int oldMp = mp;
        int maxMp = getMaxMp();
        mp += mpFlat + mpPercent * maxMp / 100;
        mp = Math.min(maxMp, mp);
        int gainedMp = mp - oldMp;
        if (mpFlat > 0 || mpPercent > 0) {
            GameWorld.queueNumber(234, gainedMp, posX, posY - 40);
            // When an MP number is shown, the HP number is raised 10 pixels so the two do not
            // overlap.
            yOffset -= 10;
        }

        // HP recovery
        int oldHp = hp;
        int maxHp = getMaxHp();
        hp += (hpFlat + hpPercent * maxHp / 100) * (doubled ? 2 : 1);
        hp = Math.min(maxHp, hp);
        int gainedHp = hp - oldHp;
        if (hpFlat > 0 || hpPercent > 0) {
            GameWorld.queueNumber(206, gainedHp, posX, posY - 40 + yOffset);
        }
    }

    /**
     * A skillId of 0 marks a stat item; any other value teaches that skill through
     * GameWorld.learnOrForgetSkill. For stat items the maximums are read before the permanent
     * bonuses change them.
     */
    public void useItem(int itemIndex) {
    	ItemDef item = GameWorld.itemDefs[itemIndex];
        if (item.skillId == 0) {
            short hpBonus = item.hpBonus;
            short hpPercent = item.hpPercent;
            short mpBonus = item.mpBonus;
            short mpPercent = item.mpPercent;
            short baseHpBonus = item.baseHpBonus;
            short baseMpBonus = item.baseMpBonus;
            short speedBonus = item.speedBonus;
            short attackBonus = item.attackBonus;
            short defenseBonus = item.defenseBonus;

            int maxHp = getMaxHp();
            hp += hpBonus + hpPercent * maxHp / 100;
            hp = Math.min(maxHp, hp);

            int maxMp = getMaxMp();
            mp += mpBonus + mpPercent * maxMp / 100;
            mp = Math.min(maxMp, mp);

            baseHp += baseHpBonus;
            baseMp += baseMpBonus;
            speed += speedBonus;
            baseAttack += attackBonus;
            defense += defenseBonus;
            // An mpBonus of exactly 10000 also grants one level and 19999 grants five. Both go
            // through levelUpTo, so the level stops at 99 and hp and mp are refilled.
            if (mpBonus == 10000) {
                levelUpTo(level + 1);
            }
            if (mpBonus == 19999) {
                levelUpTo(level + 5);
            }
            GameCanvas.showMessage(new StringBuffer().append("你使用了一个").append(GameWorld.itemDefs[itemIndex].name).toString(), 0);
        } else {
            GameWorld.learnOrForgetSkill(classId ,item.skillId , true);
            GameCanvas.showMessage(new StringBuffer().append("你学会了").append(GameWorld.skillDefs[item.skillId].name).toString(), 0);
        }
    }

    /**
     * Subtracts the item's effects in reverse, keeping hp and mp between 0 and their maximum. An
     * hpBonus of 19999 removes a full max-HP's worth. Attack and defense bonuses are not subtracted.
     */
    public void unuseItem(int itemIndex) {
        ItemDef item = GameWorld.itemDefs[itemIndex];

            short hpBonus = item.hpBonus;
            short hpPercent = item.hpPercent;
            short mpBonus = item.mpBonus;
            short mpPercent = item.mpPercent;
            short baseHpBonus = item.baseHpBonus;
            short baseMpBonus = item.baseMpBonus;
            short speedBonus = item.speedBonus;
            // The maximum is read before the base bonuses are removed. For example, with hpPercent
            // 20 and maxHp 500, hp drops by 100 plus hpBonus.
            int maxHp = getMaxHp();
            if (hpBonus != 19999) {
                hp -= hpBonus + hpPercent * maxHp / 100;
            } else {
                hp -= maxHp;
            }
            hp = Math.max(0, Math.min(maxHp, hp));

            int maxMp = getMaxMp();
            mp -= mpBonus + mpPercent * maxMp / 100;
            mp = Math.max(0, Math.min(maxMp, mp));

            baseHp -= baseHpBonus;
            baseMp -= baseMpBonus;
            speed -= speedBonus;

            GameCanvas.showMessage(new StringBuffer().append("你使用了一个").append(GameWorld.itemDefs[itemIndex].name).toString(), 0);
        }

        /**
         * Damage is skill.power × attacker.level + skill.flatDamage. For example, power 3 at level
         * 10 with flat 5 gives 35. The result is capped at maxHp, so a negative total heals up to
         * the maximum.
         */
        public void applySkill(PlayerCharacter attacker, int skillId) {
            SkillData skill = GameWorld.skillDefs[skillId];
        int dmg = skill.power * attacker.level + skill.flatDamage;
        hp = Math.min(getMaxHp(), hp - dmg);
    }


    /**
     * Does nothing for a negative target and caps the target at 99. Stats change by growth(capped)
     * − growth(level), which equals the sum of the single-level steps. For class 0 going from
     * level 5 to 8, attack gains (30+120) − (30+75) = 45. A target below the current level lowers
     * the stats and learns nothing.
     */
    public void levelUpTo(int target) {
        if (target < 0) {
            return;
        }

        int capped = Math.min(target, 99);
        baseAttack += attackGrowth(classId, capped) - attackGrowth(classId, level);
        defense += defenseGrowth(classId, capped) - defenseGrowth(classId, level);
        speed += speedGrowth(classId, capped) - speedGrowth(classId, level);
        baseHp += hpGrowth(classId, capped) - hpGrowth(classId, level);
        baseMp += mpGrowth(classId, capped) - mpGrowth(classId, level);
        hp = getMaxHp();
        mp = getMaxMp();
        int lvl =  level;
        // Checks each level from level + 1 to capped and learns any skill for that level that is
        // not already known.
        for (lvl +=1; lvl < capped + 1; lvl++) {
            int skillId = skillAtLevel(classId, lvl);
            if (skillId != -1) {
                int learned = 0;

                if (skills != null) {
                    for (int k = 0; k < skills.length; k++) {
                        if (skillId == skills[k]) {
                        learned = 1;
                    }
                    }
                }
                if (learned == 0) {
                    learnSkill((byte)skillId);
                }
            }
        }
        level = capped;
        expToNextLevel = expForLevel(classId, level);
    }

    /**
     * Gains exactly one level, refills hp and mp, and keeps any surplus exp. For example, exp 100
     * with 80 needed leaves 20. Any skill for the new level is appended without a duplicate check,
     * and its id or -1 is returned.
     */
    public int levelUp() {
        baseAttack += attackGrowth(classId, level + 1) - attackGrowth(classId, level);
        defense += defenseGrowth(classId, level + 1) - defenseGrowth(classId, level);
        speed += speedGrowth(classId, level + 1) - speedGrowth(classId, level);
        baseHp += hpGrowth(classId, level + 1) - hpGrowth(classId, level);
        baseMp += mpGrowth(classId, level + 1) - mpGrowth(classId, level);
        hp = getMaxHp();
        mp = getMaxMp();
        exp = Math.max(0, exp - expToNextLevel);
        level++;
        // At or beyond BattleScreen.expLevelLimit the surplus is discarded.
        if (level >= BattleScreen.expLevelLimit) {
            exp = 0;
        }
        expToNextLevel = expForLevel(classId, level);
        int skillId = skillAtLevel(classId, level);
        if (skillId != -1) {
            learnSkill((byte)skillId);
        }
        return skillId;
    }


    /**
     * The result depends only on lvl. Level 10 needs (11×40 + 55×8) × 2 = 1760, and level 35
     * switches the multiplier to 5, giving (36×40 + 630×8) × 5 = 32400. From 99 up it returns
     * 99999.
     */
    public int expForLevel(int classKey, int lvl) {
        if (lvl < 35) {
            return ((lvl + 1) * 40 + lvl * (lvl + 1) / 2 * 8) * 2 ;
        }
        if (lvl < 99) {
            return ((lvl + 1) * 40 + lvl * (lvl + 1) / 2 * 8) * 5;
        }
        return 99999;
    }

    /**
     * Each growth function returns a cumulative value for lvl; only differences between two levels
     * are used. Classes 0 and 1 share a formula. Any other class returns 0, so level-ups leave
     * that stat unchanged.
     */
    public int attackGrowth(int cls, int lvl) {
        switch (cls) {
            case 0:
                return 30 + 15 * lvl;
            case 1:
                return 30 + 15 * lvl;
            case 2:
                return 26 + 13 * lvl;
            case 3:
                return 28 + 14 * lvl;
            case 4:
                return 26 + 13 * lvl;
            case 5:
                return 28 + 12 * lvl;
            case 6:
                return 16 + 10 * lvl;
            case 7:
                return 32 + 16 * lvl;
            default:
                return 0;
        }
    }

    /**
     * Defense rises by 4 to 6 per level depending on class. Class 3 goes from 16 at level 0 to 22
     * at level 1.
     */
    public int defenseGrowth(int cls, int lvl) {
        switch (cls) {
            case 0:
                return 14 + 5 * lvl;
            case 1:
                return 14 + 5 * lvl;
            case 2:
                return 12 + 5 * lvl;
            case 3:
                return 16 + 6 * lvl;
            case 4:
                return 14 + 6 * lvl;
            case 5:
                return 10 + 4 * lvl;
            case 6:
                return 10 + 4 * lvl;
            case 7:
                return 12 + 5 * lvl;
            default:
                return 0;
        }
    }

    /**
     * Every class gains exactly 1 speed per level; only the base constant differs.
     */
    public int speedGrowth(int cls, int lvl) {
        switch (cls) {
            case 0:
                return 98 + 1 * lvl;
            case 1:
                return 98 + 1 * lvl;
            case 2:
                return 100 + 1 * lvl;
            case 3:
                return 102 + 1 * lvl;
            case 4:
                return 105 + 1 * lvl;
            case 5:
                return 90 + 1 * lvl;
            case 6:
                return 110 + 1 * lvl;
            case 7:
                return 95 + 1 * lvl;
            default:
                return 0;
        }
    }

    /**
     * Class 4 gains 62 max HP per level, for example 252 at level 1 and 314 at level 2.
     */
    public int hpGrowth(int cls, int lvl) {
        switch (cls) {
            case 0:
                return 184 + 60 * lvl;
            case 1:
                return 184 + 60 * lvl;
            case 2:
                return 166 + 56 * lvl;
            case 3:
                return 178 + 58 * lvl;
            case 4:
                return 190 + 62 * lvl;
            case 5:
                return 162 + 55 * lvl;
            case 6:
                return 160 + 53 * lvl;
            case 7:
                return 168 + 56 * lvl;
            default:
                return 0;
        }
    }

    /**
     * Class 5 has the steepest MP growth, at 34 per level.
     */
    public int mpGrowth(int cls, int lvl) {
                switch (cls) {
                    case 0:
                        return 46 + 23 * lvl;
                    case 1:
                        return 46 + 23 * lvl;
                    case 2:
                        return 58 + 29 * lvl;
                    case 3:
                        return 60 + 30 * lvl;
                    case 4:
                        return 40 + 20 * lvl;
                    case 5:
                        return 68 + 34 * lvl;
                    case 6:
                        return 44 + 22 * lvl;
                    case 7:
                        return 64 + 32 * lvl;
                    default:
                return 0;

                }
            }

    // Returns the skill learned at the given level, or -1.
    public int skillAtLevel(int cls, int lvl) {
        byte[][] table = null;
        switch (cls) {
            case 0:
                table = new byte[][]{{25, 1}, {21, 15}, {27, 30}};
                break;
            case 1:
                table = new byte[][]{{45, 0}};
                break;
            case 2:
                table = new byte[][]{{26, 1}, {2, 15}, {27, 30}};
                break;
            case 3:
                table = new byte[][]{{33, 1}, {8, 15}, {19, 30}};
                break;
            case 4:
                table = new byte[][]{{31, 1}, {18, 15}, {30, 30}};
                break;
            case 5:
                table = new byte[][]{{41, 1}, {38, 15}, {40, 30}};
                break;
            case 6:
                table = new byte[][]{{10, 1}, {42, 15}, {43, 30}};
                break;
            case 7:
                table = new byte[][]{{35, 1}, {11, 10}, {20, 25}, {36, 30}};
                break;
        }

        int k = 0;
        for (k=0; k < table.length; k++) {
            if (table[k][1] == lvl) {
                return table[k][0];
            }
        }
        return -1;
    }

    /**
     * Appends the id to a new array one longer than before, without a duplicate check.
     */
    public void learnSkill(byte skillId) {
        if (skills == null) {
            skills = new byte[] { skillId };
        } else {
            byte[] newSkills = new byte[skills.length + 1];
            System.arraycopy(skills, 0, newSkills, 0, skills.length);
            newSkills[skills.length] = skillId;
            skills = newSkills;
        }
    }

    /**
     * Drops every entry equal to skillId into a one-shorter copy. When the only entry is removed
     * the list becomes null. An unknown id leaves the array untouched.
     */
    public void forgetSkill(byte skillId) {
        if (skills == null) {
            return;
        }

        int found = 0;
        for (int i = 0; i < skills.length; i++) {
            if (skillId != skills[i]) {
                continue;
            }
            found = 1;
        }

        if (found != 0) {
            if (skills.length != 1) {
                byte[] newSkills = new byte[skills.length - 1];
                int j = 0;

                for (int k = 0; k < skills.length; k++) {
                    if (skillId != skills[k]) {
                        newSkills[j] = skills[k];
                        j++;
                    }
                }
                skills = newSkills;
            } else {
                skills = null;
            }
        }
    }

    /**
     * This getter and the ones below add the matching bonus of each non-empty slot from
     * GameWorld.equipDefs to the base field.
     */
    public int getFlatBonus() {
        int total = flatBonus;
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] == -1) {
                continue;
            }
            total += GameWorld.equipDefs[equipIds[i]].flatBonus;
        }
        return total;
    }

    public int getAttack() {
        int total = baseAttack;
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] == -1) {
                continue;
            }
            total += GameWorld.equipDefs[equipIds[i]].attackBonus;
        }

        // Both multipliers stack. A base of 100 with a buff value of 1 and a status row 7 value of
        // 2 gives 100 × 2 × 3 = 600.
        if (effectSlots[0][0] > 0) {
            total = total * (1 + effectSlots[0][1]) / 1;
        }

        if (statusTimers[7][0] > 0) {
            total = total * (1 + statusTimers[7][1]) / 1;
        }
        return total;
    }

    public int getAccuracy() {
        int acc = accuracy;
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] == -1) {
                continue;
            }
            acc += GameWorld.equipDefs[equipIds[i]].accuracyBonus;
        }
        if (skills != null) {
            for (int i = 0; i < skills.length; i++) {
                // Only skills 9 and 11 add accuracy, and each copy in the list adds its bonus
                // again.
                if (skills[i] == 9 || skills[i] == 11) {
                    acc += GameWorld.skillDefs[skills[i]].accuracyBonus;
                }
            }
            return acc;
        }
        return acc;
    }

    public int getDefense() {
        int def = defense;
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] == -1) {
                continue;
            }
            def += GameWorld.equipDefs[equipIds[i]].defenseBonus;
        }
        // The defense buff is a percentage. A defense of 80 with +25 gives 80 × 125 / 100 = 100.
        if (effectSlots[1][0] > 0) {
            def = def * (100 + effectSlots[1][1]) / 100;
        }
        return def;
    }

    public int getSpeed() {
        int spd = speed;
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] == -1) {
                continue;
            }
            spd += GameWorld.equipDefs[equipIds[i]].speedBonus;
        }
        if (effectSlots[2][0] > 0) {
            spd = spd * (100 + effectSlots[2][1]) / 100;
        }
        return spd;
    }

    public int getSkillChance() {
        int chance = skillChance;
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] == -1) {
                continue;
            }
            chance += GameWorld.equipDefs[equipIds[i]].skillChanceBonus;
        }
        if (effectSlots[3][0] > 0) {
            // The buff total is capped at 100, but bonuses from skills 9 and 10 are added after
            // the cap, so the result can go above 100.
            chance = Math.min(chance + effectSlots[3][1], 100);
        }

        if (skills != null) {
            for (int i = 0; i < skills.length; i++) {
                if (skills[i] == 9 || skills[i] == 10) {
                    chance += GameWorld.skillDefs[skills[i]].effectValue;
                }
            }
            return chance;
        }
        return chance;
    }

    /**
     * Only the base value and equipment count here; buffs and status effects do not change the
     * maximum.
     */
    public int getMaxHp() {
        int base = baseHp;
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] == -1) {
                continue;
            }
            base += GameWorld.equipDefs[equipIds[i]].maxHpBonus;
        }
        return base;
    }

    public int getMaxMp() {
        int total = baseMp;
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] == -1) {
                continue;
            }
            total += GameWorld.equipDefs[equipIds[i]].maxMpBonus;
        }
        return total;
    }

    /**
     * Returns true as soon as any rule matches: damage is disabled globally, the class is 8 to 27
     * or 46, skill 12 is known, or an equipped item's level equals kind or 6. The && in the class
     * check binds tighter than ||.
     */
    public boolean isImmune(int kind) {
        if (BattleScreen.disableDamage) {
            return true;
        }

        if (classId >= 8 && classId <= 27 || classId == 46) {
            return true;
        }

        if (skills != null) {
            for (int i = 0; i < skills.length; i++) {
                if (skills[i] == 12) {
                    return true;
                }
            }
        }
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] != -1 && (GameWorld.equipDefs[equipIds[i]].level == kind || GameWorld.equipDefs[equipIds[i]].level == 6)) {
                return true;
            }
        }
        return false;
    }
}
