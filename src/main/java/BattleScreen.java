/**
 * 战斗画面类。战斗状态机的核心。
 */
public class BattleScreen {
    // ========= 常量：阵营 =========
    static final byte SIDE_ENEMY = 0;
    /**
     * setupUnits passes the literal 1 as the side for party slots, which equals this value.
     * pickTargets and pickGroupTargets only ever test against SIDE_ENEMY, so any side other than 0
     * is treated as the party.
     */
    static final byte SIDE_PLAYER = 1;

    // ========= 常量：效果类型ID =========
    protected static final byte EFFECT_NONE = 0;
    /**
     * applyStatusEffect handles EFFECT_DEATH by setting hp to 0 rather than a timer. Every other
     * non-zero id it applies is used directly as a row index into the target's statusTimers, so
     * each such id must stay below that array's length.
     */
    protected static final byte EFFECT_DEATH = 1;
    /**
     * When poison lands, applyStatusEffect stores a tenth of the target's baseHp in the second
     * column of this timer row. For example, baseHp 250 stores 25.
     */
    protected static final byte EFFECT_POISON = 2;
    protected static final byte EFFECT_STUN = 3;
    protected static final byte EFFECT_FREEZE = 4;
    protected static final byte EFFECT_SLEEP = 5;
    /**
     * applyStatusEffect has an explicit case that does nothing for this id, so an action carrying
     * it never sets a timer or plays the hit or resist animation.
     */
    protected static final byte EFFECT_SILENCE = 6;
    /**
     * Blind is the one status applied even to a unit that reports immunity. Each successful
     * application also raises the second timer column from 0 to 1, 2 and then 3, where it stays.
     */
    protected static final byte EFFECT_BLIND = 7;
    protected static final byte EFFECT_WEAKEN = 8;
    protected static final byte EFFECT_STRENGTHEN = 9;
    protected static final byte EFFECT_SHIELD = 10;
    protected static final byte EFFECT_REVIVE = 11;
    protected static final byte EFFECT_DRAIN = 12;

    // ---------- 战斗状态机 ----------
    static int battleState;        // 当前战斗状态
    /**
     * setState writes only this field, and updateBattle copies it into battleState at the start of
     * the next tick. A state change made during a tick therefore takes effect one tick later, and
     * the last setState call in a tick wins.
     */
    static int pendingState;       // 下一状态
    /**
     * Set by setActionTarget to the state that opened target selection (4, 5 or 6). The right soft
     * key in state 7 returns to it.
     */
    static int previousState;      // 选择目标前的状态
    /**
     * Reset to 0 by setState and showMessage. It counts the 20-tick pause in state 2 and the
     * message box slide-in in drawMessageBox, which stops counting at 30. handleKey in state 10
     * ignores keys until it reaches 3.
     */
    static int stateTimer;         // 状态持续计数器
    // ---------- 战斗配置 ----------
    static boolean canFlee;        // 是否允许逃跑
    /**
     * Chooses between the two defeat branches in updateBattle. When true, the game-over track
     * plays. When false, GameCanvas is switched to stateBattleScreen at once.
     */
    static boolean hasNextStage;
    // ---------- 行动顺序/当前单位 ----------
    /**
     * 行动顺序表：[x][0]=速度，[x][1]=单位编号（小于10为enemyUnits下标，≥10为playerUnits下标加10）。 按速度降序排列。
     */
    short[][] turnOrder;

    /**
     * 行动轮次索引，指向turnOrder中当前单位。
     */
    int turnIndex;
    /**
     * Copied from Camera.battleBg by setupUnits. drawTerrainIcon draws an image only for values 0
     * to 4 and nothing for any other value.
     */
    static int terrainType;
    // ---------- 单位数据 ----------
    static PlayerCharacter[] enemyUnits = new PlayerCharacter[3];
    /**
     * Both arrays hold three entries, so a side can never have more than three units. setupUnits
     * nulls every entry before refilling.
     */
    static PlayerCharacter[] playerUnits = new PlayerCharacter[3];
    /**
     * Number of filled entries in each array. The loops here stop at these counts rather than the
     * array length, except drawBattleFrame, which scans the whole playerUnits array and skips
     * nulls.
     */
    static int enemyCount, playerCount;
    /**
     * 为true时，SIDE_ENEMY 阵营单位造成的伤害被置为 0。
     */
    static boolean disableDamage;
    /**
     * Set by startUnitAction. While it is true, state 1 returns immediately, so once that scripted
     * action finishes and endUnitTurn moves to state 1, the machine stops advancing. It also skips
     * the per-unit update loop until setupUnits clears the flag.
     */
    static boolean battleEnded;
    /**
     * Written by the constructor so that the static startUnitAction can reach the instance's
     * action fields and init methods.
     */
    static BattleScreen instance;
    // ========= 常量：槽位坐标 =========
    public static final short[][] slotPositions = {{51 - 16, 190 - 30},
            {81 - 16, 225 - 30}, {51 - 16, 260 - 30}, {221 - 16, 190 - 30},
            {191 - 16, 225 - 30}, {221 - 16, 260 - 30}};
    /**
     * Two further positions between the enemy and party columns, using the same 16 and 30 offsets
     * as slotPositions, which gives x values 80 and 160 at y 195.
     */
    public static final short[][] summonSlots = {{96 - 16, 225 - 30},
            {176 - 16, 225 - 30}};
    /**
     * Evaluates to 10. Decoding in updateBattle compares ids against this value, so it must stay
     * above the largest enemy index.
     */
    public static final int PLAYER_ID_OFFSET = 8 + 1 + 1;
    /**
     * 战斗结果：0=继续，1=胜利，-1=失败。
     */
    static int battleResult = 1;
    // ---------- 战斗用临时变量 ----------
    /**
     * 当前行动单位
     */
    static PlayerCharacter activeUnit;
    /**
     * Index of activeUnit within its own side's array, decoded in state 1. setActionTarget uses it
     * as the TARGET_SINGLE cursor, and drawBattleFrame uses it to pick which card to highlight.
     */
    int activeIndex;
    /**
     * When true, updateBattle skips Config.updateBattleEvents and drawBattleFrame skips the HUD
     * header window. The outline passes, cards and menu are still drawn.
     */
    static boolean hideHud;
    /**
     * Either 0 or -2, written by updateShake. It is added to the y position of everything draw
     * shakes.
     */
    static int shakeOffset;
    /**
     * Set when a party unit enters state 4 and cleared by endUnitTurn. drawBattleFrame highlights
     * the card at activeIndex only while it is true.
     */
    boolean showTargetCursor;
    int[] colorPalette = {262030, 14984152, 13894403, 16636552, 9168123, 6810233};
    /**
     * 当前选中的菜单项。
     */
    int selectedMenu;
    byte[] flags;
    /**
     * Target modes 0 to 4 are named here. selectTargets, setActionTarget, getTargetsForMode and
     * draw also handle the unnamed values 5 to 8. selectTargets maps the modes as follows:
     * TARGET_SINGLE is the actor itself, TARGET_PAIR one random living opponent, TARGET_TRIPLE
     * every living opponent, TARGET_ALL one random living unit of the actor's own side, and 5
     * every living unit of that side.
     */
    public static final int TARGET_NONE = 0;
    public static final int TARGET_SINGLE = 1;
    public static final int TARGET_PAIR = 2;
    public static final int TARGET_TRIPLE = 3;
    public static final int TARGET_ALL = 4;
    // ---------- 动作相关字段 ----------
    PlayerCharacter actor;
    /**
     * Set by initAttack, initSkill and initItem. initEscape and initDefend leave it holding the
     * previous action's targets, which their animation scripts do not read.
     */
    PlayerCharacter[] targets;
    /**
     * Holds one of the MENU_ constants. handleKey in state 7 reads it to decide whether to build
     * an attack, a skill or an item use. updateAnim reads it to pick the attack animation and the
     * counter roll.
     */
    int actionType;
    /**
     * Holds the skill index for skills but the item type for items, because initItem stores the
     * item type here. applyDamage case 4 reads GameWorld.itemDefs with this value.
     */
    int skillId;
    /**
     * Selects the animation script in updateAnim. Modes 0 and 1 run per target in sequence, 2, 3
     * and 4 hit all targets together, 5 runs showDeathEffect and 6 runs setDefendAnim. initDefend
     * yields 5 and initEscape yields 6.
     */
    int actionMode;
    /**
     * Selects the damage formula in applyDamage. Value 1 is attack against defence, 2 is
     * level-based, 3 is fixed or stat-based, and 4 is an item. Any other value does nothing.
     */
    int hitCount;
    /**
     * Number of damage applications per target in modes 0 and 2, placed 6 frames apart. It also
     * lengthens those scripts by 6 frames per repeat.
     */
    int repeatCount;
    /**
     * In formula 1 it is a percentage of the attacker's attack, so the 100 set by initAttack uses
     * attack unchanged. In formula 2 it is multiplied by the attacker's level.
     */
    int power;
    int flatDamage;
    int elementType;
    int effectId;
    /**
     * 效果数值数组。
     */
    byte[] effectValues = new byte[4];
    /**
     * statusType and statusDuration describe the status applied after damage, and statusPower is
     * its percent chance. damageDealt is a quarter of the last damage. targetStat is the status
     * row that clearStatus removes. hitChance is the percent roll passed to takeDamage in formula
     * 1.
     */
    int statusType, statusDuration, damageDealt, targetStat, hitChance, statusPower;
    String actionName;

    /**
     * Set by initSkill for skills 29, 32, 34 and 44. When the action ends, updateAnim sets the
     * actor's statusTimers row 5 to 2 and clears this flag.
     */
    boolean hasSpecialAnim = false;
    boolean aliveFlag = false;

    // ========= 常量：动作阶段 =========
    public static final byte PHASE_IDLE = 0;
    public static final byte PHASE_MOVE = 1;
    public static final byte PHASE_ATTACK = 2;
    public static final byte PHASE_HIT = 3;
    public static final byte PHASE_SKILL = 4;
    public static final byte PHASE_ITEM = 5;
    public static final byte PHASE_DEFEND = 6;
    // ---------- 动画帧 ----------
    static int totalFrames;
    /**
     * Frame index of the running action, raised by one at the end of each updateAnim tick. Being a
     * byte, it can hold values only up to 127, so every checkpoint and every totalFrames a script
     * uses must stay below that.
     */
    static byte frameCounter;
    /**
     * Index into targets for the per-target scripts in modes 0 and 1. tickActionFrame advances it,
     * and it never passes the last target.
     */
    static int currentTarget;
    /**
     * Frames per target in modes 0 and 1. Target n's checkpoints start at n times this value. For
     * example, a plain attack with repeatCount 1 gets 31, so the second target starts at frame 31.
     */
    int frameOffset;
    /**
     * Rolled on frame 0 of a plain attack from skill 8. While true, mode 0 uses the longer
     * 36-frame timing and adds a second strike with its own status roll.
     */
    boolean isCounterAttack = false;

    // ========= 常量：动作类型 =========
    public static final byte MENU_ATTACK = 0;
    /**
     * These are the values stored in actionType. They are not the positions of the six-entry menu
     * in handleKey, where 3 defends, 4 opens the shop and 5 escapes.
     */
    public static final byte MENU_SKILL = 1;
    public static final byte MENU_ITEM = 2;
    public static final byte MENU_ESCAPE = 3;
    public static final byte MENU_DEFEND = 4;
    // ---------- 目标/菜单/滚动 ----------
    int targetIndex;
    /**
     * The target mode passed to setActionTarget. In state 7, draw, nextTarget, prevTarget and
     * getTargetsForMode all branch on it.
     */
    int targetingMode;
    /**
     * First visible row of the skill or item list. handleKey keeps cursorIndex within scrollTop to
     * scrollTop + 5.
     */
    int scrollTop;
    /**
     * Selected row in the skill or item list. In state 7 it still selects the skill or bag entry
     * to use.
     */
    int cursorIndex;
    /**
     * handleKey and both list panels use the literal 6 for the same visible row count.
     */
    public static final int VISIBLE_ROWS = 6;
    /**
     * Lines shown by drawMessageBox in states 10 and 11. It is set only through showMessage, which
     * also restarts the slide-in.
     */
    static String[] messageLines;
    /**
     * ===== 规则常量 =====
     */
    public static final int MAX_LEVEL = 99;
    /**
     * 经验等级上限：达到该等级的单位不再获得经验。
     */
    public static int expLevelLimit = 31;
    public static int expLevelLimitDefault = 7;
    /**
     * 动作结束后要跳转标签的脚本。
     */
    static ScriptRunner pendingCallback;
    /**
     * pendingCallback 要跳转的标签名称。
     */
    static String pendingMessage;

    /**
     * Each construction replaces the static instance that startUnitAction uses. The unit arrays
     * and the state machine fields are static, so every instance shares them.
     */
    public BattleScreen() {
        instance = this;
    }

    /**
     * 添加一个 enemyUnits 单位
     */
    public void addEnemyUnit(int classId) {
        // At three units the call is ignored, because the array has no fourth entry.
        if (enemyCount >= 3)
            return;
        enemyUnits[enemyCount] = new PlayerCharacter(classId);
        // Only the second and third added units get a setSlot call here, to slots 0 and 1. The
        // first added unit gets none.
        switch (enemyCount) {
            case 1:
                enemyUnits[enemyCount].setSlot(SIDE_ENEMY, 0);
                break;
            case 2:
                enemyUnits[enemyCount].setSlot(SIDE_ENEMY, 1);
                break;
        }
        // The new unit starts with acted set. resetTurnFlags clears it at the next round start.
        enemyUnits[enemyCount].acted = true;
        enemyUnits[enemyCount].reset(true);
        enemyCount++;
    }

    /**
     * Resets every battle flag and fills both sides. Party numbers 0 to 7 reuse the shared
     * GameWorld.heroes objects, so their status timers are cleared here and changes made in battle
     * persist on those heroes; other numbers build fresh units.
     */
    public void setupUnits(byte[] enemyClassIds, byte[] lineupIds) {
        // Every battle flag is reset here, because these fields are static and would otherwise
        // carry over from the previous battle.
        disableDamage = false;
        shakeOffset = 0;
        terrainType = Camera.battleBg;
        battleEnded = false;
        // State 0 makes the next updateBattle tick build the turn order and start the first round.
        battleState = 0;
        pendingState = 0;
        battleResult = 0;
        for (int i = 0; i < enemyUnits.length; i++)
            enemyUnits[i] = null;
        for (int i = 0; i < playerUnits.length; i++)
            playerUnits[i] = null;
        // Precondition: each array holds at most three ids, the size of enemyUnits and
        // playerUnits, or the filling loops below run past the arrays.
        enemyCount = enemyClassIds.length;
        playerCount = lineupIds.length;
        for (int i = 0; i < enemyCount; i++) {
            enemyUnits[i] = new PlayerCharacter(enemyClassIds[i]);
            enemyUnits[i].reset(true);
        }
        for (int j = 0; j < playerCount; j++) {
            if (lineupIds[j] >= 0 && lineupIds[j] < 8) {
                playerUnits[j] = GameWorld.heroes[lineupIds[j]];
                // Both columns of every timer row are zeroed, so neither a timer's count nor
                // stored values such as the poison amount survive into the new battle.
                for (int i = 0; i < GameWorld.heroes[lineupIds[j]].statusTimers.length; i++) {
                    GameWorld.heroes[lineupIds[j]].statusTimers[i][0] = 0;
                    GameWorld.heroes[lineupIds[j]].statusTimers[i][1] = 0;
                }
            } else {
                playerUnits[j] = new PlayerCharacter(lineupIds[j]);
            }
            // reset(true) runs for reused heroes as well as newly built units.
            playerUnits[j].reset(true);
        }
        // Slots 0 to 2 are on the enemy half of slotPositions. Layout keeps a single unit in the
        // centre slot 1 and puts a pair on slots 0 and 2.
        switch (enemyCount) {
            case 1:
                enemyUnits[0].setSlot(SIDE_ENEMY, 1);
                break;
            case 2:
                enemyUnits[0].setSlot(SIDE_ENEMY, 0);
                enemyUnits[1].setSlot(SIDE_ENEMY, 2);
                break;
            case 3:
                enemyUnits[0].setSlot(SIDE_ENEMY, 1);
                enemyUnits[1].setSlot(SIDE_ENEMY, 0);
                enemyUnits[2].setSlot(SIDE_ENEMY, 2);
                break;
        }
        // Party slots 3 to 5 follow the same pattern with 4 in the centre.
        switch (playerCount) {
            case 1:
                // The first argument is the side, written as the literal 1, which equals
                // SIDE_PLAYER.
                playerUnits[0].setSlot(1, 4);
                break;
            case 2:
                playerUnits[0].setSlot(1, 3);
                playerUnits[1].setSlot(1, 5);
                break;
            case 3:
                playerUnits[0].setSlot(1, 4);
                playerUnits[1].setSlot(1, 3);
                playerUnits[2].setSlot(1, 5);
                break;
        }
    }

    /**
     * Builds turnOrder from every unit and sorts it by speed, highest first, with an insertion
     * sort. Enemy units get ids 0..enemyCount-1 and player units get PLAYER_ID_OFFSET plus their
     * index, so for example party member 2 is stored as 12.
     */
    public void buildTurnOrder() {
        // One row per unit. The array is rebuilt at every round start, so speed changes made
        // during a round only affect the order of the next round.
        turnOrder = new short[(enemyCount + playerCount)][2];
        short[] temp = new short[2];
        for (int i = 0; i < enemyCount; i++) {
            // Speeds are narrowed to short for storage, and the sort compares these stored values.
            turnOrder[i][0] = (short) enemyUnits[i].getSpeed();
            turnOrder[i][1] = (short) i;
        }
        for (int i = 0; i < playerCount; i++) {
            turnOrder[i + enemyCount][0] = (short) playerUnits[i].getSpeed();
            turnOrder[i + enemyCount][1] = (short) (i + PLAYER_ID_OFFSET);
        }

        // Insertion sort that shifts only when the new speed is strictly greater, so units with
        // equal speed keep their insertion order and enemies win speed ties against the party.
        for (int i = 1; i < turnOrder.length; i++) {
            // Only a row faster than its left neighbour is moved, so rows already in order cost
            // one comparison. For example, [(5, 0), (8, 10)] moves the party unit with speed 8
            // ahead to give [(8, 10), (5, 0)].
            if (turnOrder[i][0] > turnOrder[i - 1][0]) {
                temp[0] = turnOrder[i][0];
                temp[1] = turnOrder[i][1];
                int j = i - 1;
                // The do-while shifts at least once, because the check above already proved the
                // left neighbour is slower. It then keeps shifting while the saved speed is
                // strictly greater than the next row to the left.
                do {
                    turnOrder[j + 1][0] = turnOrder[j][0];
                    turnOrder[j + 1][1] = turnOrder[j][1];
                } while (--j >= 0 && temp[0] > turnOrder[j][0]);
                turnOrder[j + 1][0] = temp[0];
                turnOrder[j + 1][1] = temp[1];
            }
        }
    }

    /**
     * 设置战斗状态
     *
     * @param state 目标战斗状态
     */
    public static void setState(int state) {
        // stateTimer restarts for the new state even though battleState changes only on the next
        // updateBattle tick.
        stateTimer = 0;
        pendingState = state;
    }

    /**
     * Starts a round. turnIndex returns to the front, acted and guard are cleared, and every
     * positive status or effect count drops by one, so a timer set to 2 reaches 0 after two round
     * starts.
     */
    public void resetTurnFlags() {
        // 回合开始初始化
        turnIndex = 0;
        for (int i = 0; i < enemyCount; i++) {
            enemyUnits[i].acted = false;
            enemyUnits[i].guard = false;
            for (int j = 0; j < enemyUnits[i].statusTimers.length; j++) {
                // Counts of 0 or below are left as they are, so a timer never goes negative here.
                if (enemyUnits[i].statusTimers[j][0] > 0)
                    enemyUnits[i].statusTimers[j][0]--;
            }

            for (int j = 0; j < enemyUnits[i].effectSlots.length; j++) {
                if (enemyUnits[i].effectSlots[j][0] > 0)
                    enemyUnits[i].effectSlots[j][0]--;
            }
        }
        for (int i = 0; i < playerCount; i++) {
            playerUnits[i].acted = false;
            playerUnits[i].guard = false;
            for (int j = 0; j < playerUnits[i].statusTimers.length; j++) {
                if (playerUnits[i].statusTimers[j][0] > 0)
                    playerUnits[i].statusTimers[j][0]--;
            }
            for (int j = 0; j < playerUnits[i].effectSlots.length; j++) {
                if (playerUnits[i].effectSlots[j][0] > 0)
                    playerUnits[i].effectSlots[j][0]--;
            }
        }
    }

    /**
     * Runs only for enemy units, from state 3. A unit that can attack and cast uses a random skill
     * when randomBetween(0, 100) gives below 50, unless it has no skills or the drawn skill has
     * actionMode 6, which handleKey also refuses for the party; otherwise it attacks a random
     * living opponent. A unit that cannot attack casts a random skill if it can, otherwise it
     * defends.
     */
    public void chooseEnemyAction() {
        // ===== AI行动选择 =====
        if (activeUnit.canAttack) {
            if (activeUnit.canCast) {
                if (activeUnit.skills != null
                        && ScriptRunner.randomBetween(0, 100) < 50) {
                    byte skillId = activeUnit.skills[ScriptRunner
                            .randomBetween(0, activeUnit.skills.length)];
                    // A drawn skill whose actionMode is 6 is replaced by a plain attack on a
                    // random living opponent.
                    if (GameWorld.skillDefs[skillId].actionMode != 6)
                        initSkill(activeUnit,
                                selectTargets(GameWorld.skillDefs[skillId].targetMode), skillId);
                    else
                        initAttack(activeUnit,
                                selectTargets(TARGET_PAIR));
                } else
                    initAttack(activeUnit,
                            selectTargets(TARGET_PAIR));
            } else
                initAttack(activeUnit,
                        selectTargets(TARGET_PAIR));
        } else {
            // This branch casts whatever skill it draws, without the actionMode 6 check used
            // above.
            if (activeUnit.canCast && activeUnit.skills != null) {
                byte skillId = activeUnit.skills[ScriptRunner
                        .randomBetween(0, activeUnit.skills.length)];
                initSkill(activeUnit,
                        selectTargets(GameWorld.skillDefs[skillId].targetMode), skillId);
            } else
                initDefend(activeUnit);
        }
    }

    /**
     * Sets battleResult to -1 when no unit in playerUnits has hp above 0, to 1 when no enemy unit
     * has, and leaves 0 otherwise. The party check comes first, so a simultaneous wipe gives -1.
     */
    public void updateBattleResult() {
        // The result is recomputed from scratch on every call, so a revived side turns it back to
        // 0.
        battleResult = 0;
        boolean enemyAllDead = true;
        boolean playerAllDead = true;

        for (int i = 0; i < enemyCount; i++) {
            if (enemyUnits[i].hp > 0) {
                enemyAllDead = false;
                break;
            }
        }
        for (int i = 0; i < playerCount; i++) {
            if (playerUnits[i].hp > 0) {
                playerAllDead = false;
                break;
            }
        }

        if (playerAllDead)
            battleResult = -1;
        else if (enemyAllDead)
            battleResult = 1;
    }

    /**
     * Static, so it works from activeUnit. Precondition: activeUnit must be set before any mode
     * that looks at its side. Modes 6 and 7 call pickGroupTargets on the actor's own side, and 8
     * returns every living unit. Any other mode returns null.
     */
    public static PlayerCharacter[] selectTargets(
            final int targetMode) {
        switch (targetMode) {
            case TARGET_SINGLE:
                // The actor itself is the only target.
                return new PlayerCharacter[]{activeUnit};
            case TARGET_PAIR:
                return pickTargets(true, false);
            case TARGET_TRIPLE:
                return pickTargets(true, true);
            case TARGET_ALL:
                return pickTargets(false, false);
            case 5:
                return pickTargets(false, true);
            case 6:
                return pickGroupTargets(false, false);
            case 7:
                return pickGroupTargets(false, true);
            case 8:
                return aliveUnits();
            // Unknown modes return null. The animation scripts index the targets array, so they
            // need one of the handled modes.
            default:
                return null;
        }
    }

    /**
     * When opposing is true the list used is the opposing side's, and when false it is the actor's
     * own side. allTargets returns every unit with hp above 0 in slot order.
     */
    public static PlayerCharacter[] pickTargets(
            boolean opposing, boolean allTargets) {
        final PlayerCharacter[] sourceList;
        final int sourceCount;
        if (opposing) {
            if (activeUnit.side == SIDE_ENEMY) {
                sourceList = playerUnits;
                sourceCount = playerCount;
            } else {
                sourceList = enemyUnits;
                sourceCount = enemyCount;
            }
        } else {
            if (activeUnit.side == SIDE_ENEMY) {
                sourceList = enemyUnits;
                sourceCount = enemyCount;
            } else {
                sourceList = playerUnits;
                sourceCount = playerCount;
            }
        }
        // Counts first so the result array has exactly one entry per living unit. With no living
        // unit it returns an empty array.
        if (allTargets) {
            int aliveCount = 0;
            for (int i = 0; i < sourceCount; i++) {
                if (sourceList[i].hp > 0)
                    aliveCount++;
            }
            PlayerCharacter[] result = new PlayerCharacter[aliveCount];
            int idx = 0;
            for (int i = 0; i < sourceCount; i++) {
                if (sourceList[i].hp > 0)
                    result[idx++] = sourceList[i];
            }
            return result;
        }
        int slot;
        // Draws random indices until one lands on a living unit. Precondition: at least one unit
        // in the list has hp above 0, because the loop exits only on a living pick.
        while (true) {
            slot = ScriptRunner.randomBetween(0, sourceCount);
            if (sourceList[slot].hp > 0)
                break;
        }
        return new PlayerCharacter[]{sourceList[slot]};
    }

    /**
     * With wholeSide set, every unit up to sourceCount is returned, dead units included. Otherwise
     * the first dead unit is preferred, which suits revival, and a random unit of any hp is the
     * fallback.
     */
    public static PlayerCharacter[] pickGroupTargets(
            boolean opposing, boolean wholeSide) {

        final PlayerCharacter[] sourceList;
        final int sourceCount;
        if (opposing) {
            if (activeUnit.side == SIDE_ENEMY) {
                sourceList = playerUnits;
                sourceCount = playerCount;
            } else {
                sourceList = enemyUnits;
                sourceCount = enemyCount;
            }
        } else {
            if (activeUnit.side == SIDE_ENEMY) {
                sourceList = enemyUnits;
                sourceCount = enemyCount;
            } else {
                sourceList = playerUnits;
                sourceCount = playerCount;
            }
        }
        if (wholeSide) {
            PlayerCharacter[] result = new PlayerCharacter[sourceCount];
            // Copies the references into a new array, so callers can keep the result without it
            // changing when the side arrays are refilled. The units themselves are shared.
            System.arraycopy(sourceList, 0, result, 0, sourceCount);
            return result;
        }
        // The first unit with hp at or below 0 in slot order wins. Only when every unit is alive
        // does the random pick below run.
        for (int i = 0; i < sourceCount; i++)
            if (sourceList[i].hp <= 0)
                return new PlayerCharacter[]{sourceList[i]};
        return new PlayerCharacter[]{sourceList[ScriptRunner
                .randomBetween(0, sourceCount)]};
    }

    /**
     * Collects every living unit, enemies first then the party, sized exactly by a first counting
     * pass.
     */
    public static PlayerCharacter[] aliveUnits() {
        int total = 0;
        for (int i = 0; i < enemyCount; i++)
            if (enemyUnits[i].hp > 0)
                total++;
        for (int i = 0; i < playerCount; i++)
            if (playerUnits[i].hp > 0)
                total++;
        PlayerCharacter[] result = new PlayerCharacter[total];
        int idx = 0;
        for (int i = 0; i < enemyCount; i++)
            if (enemyUnits[i].hp > 0)
                result[idx++] = enemyUnits[i];
        for (int i = 0; i < playerCount; i++)
            if (playerUnits[i].hp > 0)
                result[idx++] = playerUnits[i];
        return result;
    }

    /**
     * Sums expGain over the enemy units and multiplies by GameWorld.expMultiplier; for example
     * gains 10 and 15 with expMultiplier 2 give 50. The total goes to each living member of
     * playerUnits, the same array that checkLevelUp later examines.
     */
    public int giveExpReward() {
        int totalExp = 0;
        for (int i = 0; i < enemyCount; i++) {
            // Every enemy counts, whatever its hp at the end of the battle.
            totalExp += enemyUnits[i].expGain;
        }
        totalExp *= GameWorld.expMultiplier;
        for (int i = 0; i < playerCount; i++) {
            // Members at 0 hp or below get nothing. Living members each get the full total, which
            // is not split between them.
            if (playerUnits[i].hp <= 0)
                continue;
            playerUnits[i].exp += totalExp;
        }
        return totalExp;
    }

    /**
     * After victory each enemy unit regains flatBonus hp, capped at getMaxHp.
     */
    public void updateHp() {
        for (int i = 0; i < enemyCount; i++) {
            enemyUnits[i].hp = Math.min(
                    enemyUnits[i].getMaxHp(),
                    enemyUnits[i].hp + enemyUnits[i].flatBonus);
        }
    }

    /**
     * Gold is the sum of goldGain, plus level times the power of skill 18 for each unit holding
     * skill 18, all multiplied by GameWorld.goldMultiplier. For example goldGain 30 and one level
     * 5 holder with power 4 gives (30 + 20) × goldMultiplier.
     */
    public int giveGoldReward() {
        int totalGold = 0;
        for (int i = 0; i < enemyCount; i++) {
            totalGold += enemyUnits[i].goldGain;
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemyUnits[i].skills != null) {
                for (int j = 0; j < enemyUnits[i].skills.length; j++) {
                    // Each occurrence of skill 18 in a unit's list adds the bonus again, so a unit
                    // listing it twice counts twice.
                    if (enemyUnits[i].skills[j] == 18) {
                        totalGold += enemyUnits[i].level
                                * GameWorld.skillDefs[18].power;
                    }
                }
            }
        }
        totalGold = totalGold * GameWorld.goldMultiplier;
        GameWorld.gold += totalGold;
        return totalGold;
    }

    /**
     * Runs once per tick. State 0 starts a round, 1 checks for an outcome and picks the next unit,
     * 2 pauses on pending damage, 3 hands the turn to the menu or the AI, and 9 plays the action.
     * States 4 to 8 wait on handleKey, 10 and 11 show the result message, and 12 leaves to the
     * battle-end screen.
     */
    public void updateBattle() {
        if (!hideHud)
            Config.updateBattleEvents();
        // Applies the state requested by setState during the previous tick.
        if (battleState != pendingState)
            battleState = pendingState;
        switch (battleState) {
            case 0:
                // The order is rebuilt before resetTurnFlags sets turnIndex back to 0, so the new
                // round starts at the fastest unit.
                buildTurnOrder();
                resetTurnFlags();
                setState(1);
                break;
            case 1:
                if (battleEnded)
                    return;
                // The outcome is checked before every unit's turn, so a battle ends as soon as one
                // side has no living unit.
                updateBattleResult();
                switch (battleResult) {
                    case 1:
                        setState(10);
                        // Both reward methods run while the message array is built, so experience
                        // and gold are granted exactly once, exp before gold. updateHp runs
                        // afterwards.
                        showMessage(new String[]{"战斗胜利", "经验奖励：" + giveExpReward(),
                                "金钱奖励：" + giveGoldReward()});
                        updateHp();
                        BgmPlayer.play(
                                BgmPlayer.trackVictory,
                                1);
                        return;
                    case -1:
                        // Both defeat branches move to state 11 with the same message. They differ
                        // only in whether the game-over track plays or GameCanvas switches to
                        // stateBattleScreen at once.
                        if (hasNextStage) {
                            setState(11);
                            showMessage(new String[]{"战斗失败！"});
                            BgmPlayer.play(
                                    BgmPlayer.trackGameOver,
                                    1);
                        } else {
                            setState(11);
                            showMessage(new String[]{"战斗失败！"});
                            GameCanvas.switchState(GameCanvas.stateBattleScreen);
                        }
                        return;
                    case 0:
                        // setState only records pendingState, so this 0 is overwritten by the
                        // setState or endUnitTurn call further down whenever a unit is processed.
                        // It takes effect only when turnOrder is null.
                        battleEnded = false;
                        setState(0);
                        break;
                }

                if (turnOrder == null)
                    break;
                // Every unit in the order has had its turn, so the next tick starts a new round.
                if (turnIndex >= turnOrder.length) {
                    setState(0);
                    break;
                }
                // Reads the id of the unit whose turn it is.
                short target = turnOrder[turnIndex][1];
                // Decodes the turnOrder id: ids of at least PLAYER_ID_OFFSET address playerUnits
                // after subtracting it, for example 11 maps to playerUnits[1], and smaller ids
                // address enemyUnits directly.
                activeUnit = (target >= PLAYER_ID_OFFSET) ? playerUnits[(target
                        - PLAYER_ID_OFFSET)]
                        : enemyUnits[target];
                activeIndex = (target >= PLAYER_ID_OFFSET) ? (target
                        - PLAYER_ID_OFFSET) : target;
                // Units at 0 hp or below are skipped without acting, and the next unit is handled
                // on the next tick.
                if (activeUnit.hp <= 0) {
                    endUnitTurn();
                } else {
                    // Status effects apply before the pending-damage check, so a unit can die from
                    // either before it acts.
                    activeUnit.applyStatusEffects();
                    // A unit with pending damage left first shows it for 20 ticks in
                    // state 2 before it can act.
                    if (activeUnit.pendingDamage > 0) {
                        setState(2);
                        activeUnit.applyPendingDamage();
                        break;
                    }
                    setState(3);
                }
                break;
            case 2:
                if (++stateTimer >= 20) {
                    // A unit killed by its pending damage loses its turn instead of acting.
                    if (activeUnit.hp <= 0) {
                        endUnitTurn();
                        return;
                    }
                    setState(3);
                }
                break;
            case 3:
                // canAct false means the unit cannot act this turn, so the turn passes.
                if (activeUnit.canAct) {
                    // The party check uses the raw turnOrder id, the same test as the decoding in
                    // state 1.
                    if (turnOrder[turnIndex][1] >= PLAYER_ID_OFFSET) {
                        // playerUnits 中的单位等待按键操作
                        setState(4);
                        // The card highlight and the first menu entry are reset for each party
                        // unit's turn.
                        showTargetCursor = true;
                        selectedMenu = 0;
                    } else {
                        // The AI builds its action at once, and the animation starts on the next
                        // tick in state 9.
                        chooseEnemyAction();
                        setState(9);
                    }
                } else {
                    endUnitTurn();
                    return;
                }
                break;
            case 9:
                updateAnim();
                break;
            case 12:
                GameCanvas.switchState(GameCanvas.stateBattleEnd);
                break;
        }
        // Units animate every tick in every state. The early returns above in states 1, 2 and 3
        // skip this loop for that tick.
        for (int i = 0; i < enemyCount; i++)
            enemyUnits[i].update();
        for (int i = 0; i < playerCount; i++)
            playerUnits[i].update();
    }

    /**
     * Called from draw, so the shake advances once per drawn frame. A negative shakeTime is never
     * lowered here, so the screen keeps shaking until other code changes it.
     */
    public void updateShake() {
        // 震屏更新
        if (Camera.shakeTime == 0) {
            shakeOffset = 0;
            return;
        }
        if (Camera.shakeTime > 0)
            Camera.shakeTime--;
        // Alternates between 0 and -2 on even and odd frames, which gives a two-pixel vertical
        // jitter.
        shakeOffset = (GameMIDlet.frameCount % 2 == 0) ? 0 : -2;
    }

    /**
     * Draw order: terrain, units, queued animations and numbers, effects, then the panel for the
     * current state and the bottom frame. Everything except effects and the frame is offset by
     * shakeOffset so it shakes.
     */
    public void draw() {
        final int renderX = Camera.cameraX, renderY = Camera.cameraY;
        // The shake is updated before any layer is drawn, so every shaken layer uses the same
        // offset this frame.
        updateShake();
        drawTerrainIcon(renderX, renderY + shakeOffset, 5000);
        for (int i = 0; i < enemyCount; i++)
            enemyUnits[i].draw(renderX, renderY + shakeOffset, 6000);
        for (int i = 0; i < playerCount; i++)
            playerUnits[i].draw(renderX, renderY
                    + shakeOffset, 6000);
        GameWorld.drawAnimQueue(renderX, renderY + shakeOffset,
                6100);
        GameWorld.drawNumberQueue(renderX, renderY
                + shakeOffset, 6100);
        GameWorld.updateEffects(false);
        // Effects use the unshaken position, unlike the units and queues above.
        GameWorld.drawEffects(renderX, renderY, 6000);
        switch (battleState) {
            default:
                break;
            case 5:
                drawSkillPanel();
                break;
            case 6:
                drawItemPanel();
                break;
            case 7:
                // Marker choice follows selectTargets. Modes 1 and 4 mark the party member under
                // the cursor, 2 the enemy under it, 3 every living enemy, 5 every living party
                // member, 6 the party member under the cursor even if dead, 7 every party member
                // including dead ones, and 8 every living unit on both sides.
                switch (targetingMode) {
                    case TARGET_SINGLE:
                    case TARGET_ALL:
                        drawTargetMarkers(renderX, renderY
                                + shakeOffset, false, false, false);
                        break;
                    case TARGET_PAIR:
                        drawTargetMarkers(renderX, renderY
                                + shakeOffset, true, false, false);
                        break;
                    case TARGET_TRIPLE:
                        drawTargetMarkers(renderX, renderY
                                + shakeOffset, true, true, false);
                        break;
                    case 5:
                        drawTargetMarkers(renderX, renderY
                                + shakeOffset, false, true, false);
                        break;
                    case 6:
                        drawTargetMarkers(renderX, renderY
                                + shakeOffset, false, false, true);
                        break;
                    case 7:
                        drawTargetMarkers(renderX, renderY
                                + shakeOffset, false, true, true);
                        break;
                    case 8:
                        drawTargetMarkers(renderX, renderY
                                + shakeOffset, true, true, false);
                        drawTargetMarkers(renderX, renderY
                                + shakeOffset, false, true, false);
                        break;
                }
                break;
            case 8:
                // State 8 only draws the text box. handleKey advances it.
                GameCanvas.drawTextBox(renderX, renderY, 8001);
                break;
            case 9:
                drawActionLabel(renderX + 120, renderY + 5,
                        6000);
                break;
            case 10:
                drawMessageBox(renderX + 120, renderY + 160,
                        7000);
                break;
            case 11:
                drawMessageBox(renderX + 120, renderY + 160,
                        7000);
                break;
        }
        // The bottom frame is drawn below the camera origin and without shakeOffset, so the HUD
        // stays still while the field shakes.
        drawBattleFrame(renderX, renderY + 320, 8000);
    }

    public void drawActionLabel(final int cx, final int y, final int zOrder) {
        // Window 160 wide and 30 high, centred horizontally on cx. The label is centred vertically
        // inside it using the font height.
        GameCanvas.drawWindow(cx - 80, y, 160, 30, zOrder);
        SpriteResources.drawString((byte) 4, actionName,
                cx, y + (30 - GameCanvas.fontHeight) / 2,
                17, 7284483, zOrder);
    }

    /**
     * useEnemies picks the list; drawOneShared marks all units instead of just targetIndex, and
     * drawAll includes dead units. The marker flips between two 9-pixel frames every 3 game
     * frames.
     */
    public void drawTargetMarkers(final int renderX,
                                  final int renderY, final boolean useEnemies,
                                  final boolean drawOneShared, final boolean drawAll) {
        final PlayerCharacter[] units = useEnemies
                ? enemyUnits
                : playerUnits;
        final int count = useEnemies
                ? enemyCount
                : playerCount;
        if (drawOneShared) {
            for (int i = 0; i < count; i++) {
                if (drawAll || units[i].hp > 0) {
                    SpriteResources.drawImageRegion(49, renderX
                            + units[i].posX - 5, renderY
                            + units[i].posY - 40,
                            (GameMIDlet.frameCount % 6 / 3 == 0 ? 0 : 1) * 9, 0,
                            9, 18, 36, (byte) 0, units[i].posY + 6000);
                }
            }
        } else {
            // The single-marker branch needs a valid targetIndex. setActionTarget gives one for
            // modes 1, 2, 4 and 6, and only modes 3, 5, 7 and 8 leave it at -1; those reach the
            // branch above.
            SpriteResources.drawImageRegion(49, renderX + units[targetIndex].posX
                    - 5, renderY + units[targetIndex].posY
                    - 40,
                    (GameMIDlet.frameCount % 6 / 3 == 0 ? 0 : 1) * 9, 0,
                    9, 18, 36, (byte) 0, units[targetIndex].posY + 6000);
            drawUnitInfo(renderX, renderY,
                    units[targetIndex], 6000);
        }
    }

    public void drawUnitInfo(int renderX, int renderY,
                             PlayerCharacter unit, int depth) {
        GameCanvas.drawWindow(renderX, renderY, 240, 36, 6000);
        SpriteResources.drawString((byte) 4, unit.name,
                renderX + 15, renderY + (36 - GameCanvas.fontHeight) / 2,
                20, 7284483, depth);
        // Bar width scales hp to 50 pixels. For example, 30 of 120 hp gives 12. getMaxHp must not
        // return 0.
        final int hpBarW = 50 * unit.hp / unit.getMaxHp();
        SpriteResources.drawImageRegion(205, renderX + 90,
                renderY + 14, 0, 8,
                54, 8,
                20, (byte) 0, 10000);
        SpriteResources.drawImageRegion(205, renderX + 92,
                renderY + 2 + 14, 1, 0,
                hpBarW, 4,
                20, (byte) 0, 10000);
        int iconX = 120 + renderX;
        // Checks the first three effect slots. Icons for active slots are packed left to right 25
        // pixels apart from x 120. The source column is 0 for a positive stored value and 23
        // otherwise, and the row is 11 times the slot index.
        for (int i = 0; i < 3; i++) {
            if (unit.effectSlots[i][0] > 0) {
                SpriteResources.drawImageRegion(67, iconX,
                        renderY + 28,
                        unit.effectSlots[i][1] > 0 ? 0 : 23,
                        11 * i, 23, 11,
                        36, (byte) 0, depth);
                iconX += 25;
            }
        }
    }

    /**
     * Bottom frame with three outline passes, the HUD header, playerUnits cards and, in state 4,
     * the six-entry action menu.
     */
    public void drawBattleFrame(int baseX, int baseY, int layer) {
        SpriteResources.drawShape((byte) 1, baseX - 10, baseY - 82,
                260, 90, true, 20, 8993819, layer);
        SpriteResources.drawShape((byte) 1, baseX - 10, baseY - 82 + 1,
                260, 90, false, 20, 15639910, layer);
        SpriteResources.drawShape((byte) 1, baseX - 10, baseY - 82,
                260, 90, false, 20, 7545856, layer);
        if (!hideHud) {
            GameCanvas.drawWindowAlt(baseX, baseY - 69, 240, 64,
                    layer);
        }
        byte slotSpace = 60;

        for (int i = 0; i < playerUnits.length; i++) {
            // Null entries and units with classId above 8 get no card.
            if (playerUnits[i] == null || playerUnits[i].classId > 8)
                continue;

            // Cards are 60 pixels apart and centred on index 1: index 0 sits at baseX + 34, 1 at +
            // 94 and 2 at + 154.
            GameCanvas.drawCharCard(baseX + 120 - 26 + slotSpace
                            * (i - 1), baseY - 63, layer,
                    playerUnits[i], showTargetCursor
                            && i == activeIndex, false);
        }
        // 行动菜单
        if (battleState == 4) {
            int startX = baseX + 120 - 101;
            final int startY = baseY - 68;

            SpriteResources.drawImage(62, startX, startY, 36, (byte) 0, layer);

            // Six menu icons 28 pixels apart. Only attack (0), skill (1) and escape (5) can be
            // greyed out, from canAttack, canCast and canFlee.
            for (int menuIndex = 0; menuIndex < 6; menuIndex++) {
                // 不可用的菜单项加遮罩
                boolean disabled = false;
                switch (menuIndex) {
                    case 0:
                        disabled = !activeUnit.canAttack;
                        break;
                    case 1:
                        disabled = !activeUnit.canCast;
                        break;
                    case 5:
                        disabled = !canFlee;
                        break;
                }
                if (disabled) {
                    SpriteResources.drawImage(309, startX + 19 + 28 * menuIndex,
                            startY - 1, 36, (byte) 0, layer);
                }

                // 选中框
                if (menuIndex == selectedMenu) {
                    // Two offset outlines in different colours form the selection frame around the
                    // selected icon.
                    SpriteResources.drawCurvedShape((byte) 0, startX + 15 + 28 * menuIndex,
                            startY + 1, 31, 25, 1, 1,
                            false, 36,
                            353455, layer);
                    SpriteResources.drawCurvedShape((byte) 0, startX + 16 + 28 * menuIndex,
                            startY, 29, 23, 1, 1,
                            false, 36,
                            8126463, layer);
                }
            }
        }
    }

    public void drawTerrainIcon(final int iconX,
                                final int iconY, final int zOrder) {
        // Terrain 0 to 3 use images 53 to 56 and terrain 4 uses image 52. Other values draw
        // nothing.
        switch (terrainType) {
            case 0:
                SpriteResources.drawImage(53, iconX, iconY, 20, (byte) 0,
                        zOrder);
                break;
            case 1:
                SpriteResources.drawImage(54, iconX, iconY, 20, (byte) 0,
                        zOrder);
                break;
            case 2:
                SpriteResources.drawImage(55, iconX, iconY, 20, (byte) 0,
                        zOrder);
                break;
            case 3:
                SpriteResources.drawImage(56, iconX, iconY, 20, (byte) 0,
                        zOrder);
                break;
            case 4:
                SpriteResources.drawImage(52, iconX, iconY, 20, (byte) 0,
                        zOrder);
                break;
            default:
                break;
        }
    }


    public void handleKey(int key) {
        // Only states 4, 5, 6, 7, 8, 10 and 11 react to keys. In every other state input is
        // ignored.
        switch (battleState) {
            case 4:
                switch (key) {
                    case GameCanvas.keyFire:
                    case GameCanvas.keyLeftSoft:
                    case GameCanvas.key5:
                        switch (selectedMenu) {
                            case 0:
                                if (activeUnit.canAttack) {
                                    actionType = 0;
                                    // Attacks always use the enemy cursor. setActionTarget puts it
                                    // on the first living enemy.
                                    setActionTarget(TARGET_PAIR);
                                } else {
                                    GameCanvas
                                            .showMessage("无法攻击", 1);
                                }
                                break;
                            case 1:
                                // A unit without skills gets no message, and the key does nothing.
                                if (activeUnit.skills != null) {
                                    if (activeUnit.canCast) {
                                        actionType = 1;
                                        scrollTop = 0;
                                        cursorIndex = 0;
                                        GameCanvas.textScroll = 0;
                                        setState(5);
                                    } else {
                                        GameCanvas
                                                .showMessage("无法使用技能", 1);
                                    }
                                }
                                break;
                            case 2:
                                // The item list opens even with an empty bag. drawItemPanel then
                                // shows the empty placeholder, and confirm keys in state 6 are
                                // ignored.
                                actionType = 2;
                                scrollTop = 0;
                                cursorIndex = 0;
                                GameCanvas.textScroll = 0;
                                setState(6);
                                break;
                            case 3:
                                // Defending needs no target and starts the action on the next
                                // tick.
                                initDefend(activeUnit);
                                setState(9);
                                break;
                            case 4:
                                // Opens the shop with a fixed list of item ids and leaves the
                                // battle state unchanged.
                                GameCanvas.instance.showBattleShop(new short[]{8, 9, 10, 11, 12, 13, 14, 15, 16});
                                break;
                            case 5:
                                if (canFlee) {
                                    initEscape(activeUnit);
                                    setState(9);
                                } else {
                                    GameCanvas
                                            .showMessage("不可逃跑", 1);
                                }
                                break;
                        }
                        break;
                    case GameCanvas.key6:
                    case GameCanvas.keyRight:
                        // Wraps around, so moving right from entry 5 reaches 0 and moving left
                        // from 0 reaches 5.
                        selectedMenu = (selectedMenu + 1) % 6;
                        break;
                    case GameCanvas.key4:
                    case GameCanvas.keyLeft:
                        selectedMenu = (selectedMenu + 6 - 1) % 6;
                        break;
                }
                break;
            case 5:
                switch (key) {
                    case GameCanvas.keyRightSoft:
                        // Backing out of the list costs nothing, because hp and mp are only
                        // deducted when the target is confirmed in state 7.
                        setState(4);
                        scrollTop = 0;
                        break;
                    case GameCanvas.keyLeftSoft:
                    case GameCanvas.keyFire:
                    case GameCanvas.key5:
                        // hp must stay strictly above hpCost while mp only needs to reach mpCost.
                        // For example, hp 10 with hpCost 10 is refused, but mp 10 with mpCost 10
                        // is allowed.
                        SkillData skillDef = GameWorld.skillDefs[activeUnit.skills[cursorIndex]];
                        if (activeUnit.hp <= skillDef.hpCost) {
                            GameCanvas.showMessage("生命值过低", 1);
                        } else if (activeUnit.mp < skillDef.mpCost) {
                            GameCanvas.showMessage("法力不足", 1);
                        } else if (skillDef.actionMode == 6) {
                            GameCanvas
                                    .showMessage("被动技能", 1);
                        } else {
                            setActionTarget(skillDef.targetMode);
                        }
                        break;
                    case GameCanvas.key8:
                    case GameCanvas.keyDown:
                        if (activeUnit.skills != null) {
                            if (cursorIndex < activeUnit.skills.length - 1) {
                                cursorIndex++;
                                // Keeps the cursor in the 6-row window. For example, moving from
                                // row 5 to row 6 with scrollTop 0 scrolls to 1.
                                if (cursorIndex >= scrollTop
                                        + 6)
                                    scrollTop++;
                            }
                            GameCanvas.textScroll = 0;
                        }
                        break;
                    case GameCanvas.key2:
                    case GameCanvas.keyUp:
                        if (activeUnit.skills != null) {
                            if (cursorIndex > 0) {
                                cursorIndex--;
                                if (cursorIndex < scrollTop)
                                    scrollTop--;
                            }
                            GameCanvas.textScroll = 0;
                        }
                        break;
                }
                break;
            case 6:
                switch (key) {
                    case GameCanvas.keyRightSoft:
                        setState(4);
                        scrollTop = 0;
                        break;
                    case GameCanvas.keyLeftSoft:
                    case GameCanvas.keyFire:
                    case GameCanvas.key5:
                        // An empty bag ignores confirm. Otherwise the entry's first element is the
                        // item type used to index itemDefs.
                        if (GameWorld.bagList.size() > 0) {
                            short[] item = (short[]) GameWorld.bagList.elementAt(cursorIndex);
                            if (GameWorld.itemDefs[item[0]].usable == 0) {
                                GameCanvas
                                        .showMessage("无法使用", 1);
                            } else {
                                // The item's actionCode is used directly as the target mode.
                                setActionTarget(GameWorld.itemDefs[item[0]].actionCode);
                            }
                        }
                        break;
                    case GameCanvas.key8:
                    case GameCanvas.keyDown:
                        // With an empty bag the limit is -1, so the cursor stays at 0.
                        if (cursorIndex < GameWorld.bagList.size() - 1) {
                            cursorIndex++;
                            if (cursorIndex >= scrollTop
                                    + 6)
                                scrollTop++;
                        }
                        GameCanvas.textScroll = 0;
                        break;
                    case GameCanvas.key2:
                    case GameCanvas.keyUp:
                        if (cursorIndex > 0) {
                            cursorIndex--;
                            if (cursorIndex < scrollTop)
                                scrollTop--;
                        }
                        GameCanvas.textScroll = 0;
                        break;
                }
                break;
            case 7:
                switch (key) {
                    default:
                        break;
                    case GameCanvas.keyRightSoft:
                        // Returns to the list or menu that opened targeting, without building an
                        // action.
                        setState(previousState);
                        break;
                    case GameCanvas.keyFire:
                    case GameCanvas.keyLeftSoft:
                    case GameCanvas.key5:
                        // The action is built from the current selections. For attacks the target
                        // always comes from enemyUnits[targetIndex], matching the TARGET_PAIR
                        // cursor in setActionTarget.
                        switch (actionType) {
                            case 0:
                                initAttack(activeUnit, new PlayerCharacter[]{enemyUnits[targetIndex]});
                                break;
                            case 1:
                                // skills[cursorIndex] is still the skill chosen in state 5,
                                // because targeting leaves cursorIndex unchanged.
                                initSkill(activeUnit, getTargetsForMode(targetingMode),
                                        activeUnit.skills[cursorIndex]);
                                // Costs are paid after initSkill has copied the skill data, so
                                // they do not change the action being built.
                                activeUnit.hp -= GameWorld.skillDefs[activeUnit.skills[cursorIndex]].hpCost;
                                activeUnit.mp -= GameWorld.skillDefs[activeUnit.skills[cursorIndex]].mpCost;
                                break;
                            case 2:
                                short itemType = ((short[]) GameWorld.bagList.elementAt(cursorIndex))[0];
                                initItem(activeUnit, getTargetsForMode(targetingMode), itemType);
                                // An item with consumeFlag 0 loses one from the bag at once,
                                // before its animation plays.
                                if (GameWorld.itemDefs[itemType].consumeFlag == 0) {
                                    GameWorld.removeItem(GameWorld.bagList, itemType, 1);
                                }
                                break;
                        }
                        // Every confirmed action, whatever its type, starts animating on the next
                        // tick.
                        setState(9);
                        break;
                    case GameCanvas.keyDown:
                    case GameCanvas.key8:
                        targetIndex = nextTarget(targetIndex);
                        break;
                    case GameCanvas.keyUp:
                    case GameCanvas.key2:
                        targetIndex = prevTarget(targetIndex);
                        break;
                }
                break;
            case 8:
                // Any key advances the text box.
                GameCanvas.textAdvance = true;
                break;
            case 10:
                // Keys are ignored until the message box has slid in, because drawMessageBox
                // raises stateTimer to 3 over three drawn frames.
                if (stateTimer < 3)
                    return;
                // Each key press shows at most one cap or level-up message, because checkLevelUp
                // returns true after showing one. The code below runs only once no such message is
                // left.
                if (!checkLevelUp()) {
                    boolean hasCappedEnemy = false;
                    // With expLevelLimit at 99 or above, the scan is skipped and the battle ends
                    // through state 12.
                    if (expLevelLimit < 99) {
                        for (int i = 0; i < playerCount; i++) {
                            if (playerUnits[i].level >= expLevelLimit
                                    && playerUnits[i].classId != 7) {
                                hasCappedEnemy = true;
                            }
                        }
                    }
                    if (hasCappedEnemy) {
                        // When a party unit other than classId 7 is at the limit, dialog choice 20
                        // is applied if Dialog.canBuy accepts flag 20. Otherwise the battle ends
                        // through state 12.
                        if (Dialog
                                .canBuy(GameCanvas.dialog
                                        .flagIndex(20))) {
                            GameCanvas
                                    .applyDialogChoice(20);
                        } else {
                            setState(12);
                        }
                    } else {
                        setState(12);
                    }
                }
                break;
            case 11:
                // Any key after a defeat leaves through state 12.
                setState(12);
                break;
        }
    }

    /**
     * Resolves chosen targets for state 7. Modes 1, 4 and 6 give the playerUnits member under the
     * cursor and mode 2 the enemy one; the group modes ask selectTargets again.
     */
    public PlayerCharacter[] getTargetsForMode(int mode) {
        switch (mode) {
            default:
                return null;
            case 4:
            case TARGET_SINGLE:
            case 6:
                // Modes 1, 4 and 6 read the party cursor, so targetIndex must hold a party index
                // here.
                return new PlayerCharacter[]{playerUnits[targetIndex]};
            case TARGET_PAIR:
                return new PlayerCharacter[]{enemyUnits[targetIndex]};
            case TARGET_TRIPLE:
            case 5:
            case 7:
            case 8:
                // The group modes pick targets again through selectTargets, so mode 8 gives every
                // living unit at the moment of confirmation.
                return selectTargets(mode);
        }
    }

    /**
     * Key releases are ignored in battle.
     */
    public void onKeyRelease(int key) {
    }

    /**
     * Starts a scripted skill for the unit at index on the given side, outside the turn order,
     * with targets picked by selectTargets. Setting battleEnded stops state 1 once the action's
     * animation ends.
     */
    public static void startUnitAction(int side, int index, int skillId) {
        battleEnded = true;
        activeUnit = (side == SIDE_ENEMY)
                ? enemyUnits[index]
                : playerUnits[index];
        instance.initSkill(activeUnit, selectTargets(GameWorld.skillDefs[skillId].targetMode), skillId);
        setState(9);
        // Resets the menu choice, so any later menu visit starts at entry 0.
        instance.selectedMenu = 0;
    }

    /**
     * Builds a plain attack. The status it carries comes from equipment slot 0, then each skill
     * with id below 7, then equipment slots 2 and 3. A later source overwrites an earlier one.
     */
    public void initAttack(PlayerCharacter actor,
                           PlayerCharacter[] targets) {
        actionType = MENU_ATTACK;
        this.actor = actor;
        this.targets = targets;
        // updateAnim selects its script from the actor's initialLevel value.
        actionMode = this.actor.initialLevel;
        // Formula 1, a single strike and 100 percent of attack, with no fixed bonus.
        hitCount = 1;
        repeatCount = 1;
        power = 100;
        flatDamage = 0;
        elementType = EFFECT_NONE;
        effectId = 0;
        for (int i = 0; i < effectValues.length; i++)
            effectValues[i] = 0;
        statusType = EFFECT_NONE;
        statusDuration = 0;
        // 装备附加状态
        if (actor.equipIds[0] != -1) {
            statusType = GameWorld.equipDefs[actor.equipIds[0]].statusType;
            // statusPower is copied even when the equipment carries EFFECT_NONE. It only matters
            // once a status type is set.
            statusPower = GameWorld.equipDefs[actor.equipIds[0]].statusPower;
            if (statusType != EFFECT_NONE)
                statusDuration = 2;
        }
        // 技能附加状态
        if (actor.skills != null) {
            for (int k = 0; k < actor.skills.length; k++) {
                // Every skill below 7 overwrites statusType and statusPower, even with
                // EFFECT_NONE. The duration changes only for a real status. So such a skill can
                // cancel a status taken from equipment slot 0.
                if (actor.skills[k] < 7) {
                    statusType = GameWorld.skillDefs[actor.skills[k]].statusKind;
                    statusPower = GameWorld.skillDefs[actor.skills[k]].effectValue;
                    if (statusType != EFFECT_NONE)
                        statusDuration = GameWorld.skillDefs[actor.skills[k]].duration;
                }
            }
        }
        // 装备附加状态
        if (actor.equipIds[2] != -1) {
            // Slots 2 and 3 override only when they carry a status, so an empty entry keeps what
            // earlier sources set.
            if (GameWorld.equipDefs[actor.equipIds[2]].statusType != EFFECT_NONE) {
                statusType = GameWorld.equipDefs[actor.equipIds[2]].statusType;
                statusPower = GameWorld.equipDefs[actor.equipIds[2]].statusPower;
                if (statusType != EFFECT_NONE)
                    statusDuration = 2;
            }
        }
        // 装备附加状态
        if (actor.equipIds[3] != -1) {
            if (GameWorld.equipDefs[actor.equipIds[3]].statusType != EFFECT_NONE) {
                statusType = GameWorld.equipDefs[actor.equipIds[3]].statusType;
                statusPower = GameWorld.equipDefs[actor.equipIds[3]].statusPower;
                if (statusType != EFFECT_NONE)
                    statusDuration = 2;
            }
        }
        targetStat = 0;
        // Unlike initSkill, the accuracy is not capped at 100 here. The percent roll simply always
        // passes above that.
        hitChance = this.actor.getAccuracy();
        currentTarget = 0;
        frameCounter = 0;
        actionName = "攻击";
    }

    public void initSkill(PlayerCharacter actor,
                          PlayerCharacter[] targets, int skillId) {
        // Every damage, status and animation field is copied from the skill definition, so an
        // enemy cast and a party cast share the same data.
        actionType = MENU_SKILL;
        this.actor = actor;
        this.targets = targets;
        this.skillId = skillId;
        actionMode = GameWorld.skillDefs[skillId].actionMode;
        hitCount = GameWorld.skillDefs[skillId].hits;
        repeatCount = GameWorld.skillDefs[skillId].repeat;
        power = GameWorld.skillDefs[skillId].power;
        flatDamage = GameWorld.skillDefs[skillId].flatDamage;
        elementType = GameWorld.skillDefs[skillId].element;
        effectId = GameWorld.skillDefs[skillId].effectId;
        // The effect values are narrowed to byte, so values outside -128 to 127 wrap.
        effectValues[0] = (byte) GameWorld.skillDefs[skillId].effectVal0;
        effectValues[1] = (byte) GameWorld.skillDefs[skillId].effectVal1;
        effectValues[2] = (byte) GameWorld.skillDefs[skillId].effectVal2;
        effectValues[3] = (byte) GameWorld.skillDefs[skillId].effectVal3;
        statusType = GameWorld.skillDefs[skillId].statusKind;
        // Only these four skill ids set the flag. It stays set until the action finishes in
        // updateAnim.
        if (this.skillId == 29 || this.skillId == 32
                || this.skillId == 44 || this.skillId == 34)
            hasSpecialAnim = true;
        statusPower = GameWorld.skillDefs[skillId].effectValue;
        statusDuration = GameWorld.skillDefs[skillId].duration;
        targetStat = GameWorld.skillDefs[skillId].targetStat;
        hitChance = this.actor.getAccuracy()
                + GameWorld.skillDefs[skillId].accuracyBonus;
        // Accuracy bonuses stop at 100 percent.
        hitChance = Math.min(100, hitChance);
        currentTarget = 0;
        frameCounter = 0;
        actionName = GameWorld.skillDefs[skillId].name;
    }

    public void initItem(PlayerCharacter actor,
                         PlayerCharacter[] targets, int itemType) {
        actionType = MENU_ITEM;
        this.actor = actor;
        this.targets = targets;
        this.skillId = itemType;
        // Items use mode 2, which hits every target at once, and formula 4, which reads itemDefs
        // through skillId. power and flatDamage keep their previous values, which formula 4
        // ignores.
        actionMode = TARGET_PAIR;
        hitCount = 4;
        repeatCount = 1;
        elementType = EFFECT_NONE;
        effectId = 0;
        for (int i = 0; i < effectValues.length; i++)
            effectValues[i] = 0;
        statusType = EFFECT_NONE;
        statusDuration = 0;
        // The item's targetStat lets clearStatus revive or cure before the item's effect lands.
        targetStat = GameWorld.itemDefs[itemType].targetStat;
        currentTarget = 0;
        frameCounter = 0;
        actionName = GameWorld.itemDefs[itemType].name;
    }

    public void initEscape(PlayerCharacter actor) {
        actionType = MENU_ESCAPE;
        this.actor = actor;
        // Evaluates to 6, the mode that plays setDefendAnim for 20 frames. targets and the damage
        // fields keep the previous action's values, and that script reads none of them.
        actionMode = TARGET_PAIR + 4;
        elementType = EFFECT_NONE;
        effectId = 0;
        currentTarget = 0;
        frameCounter = 0;
        actionName = "逃跑";
    }

    public void initDefend(PlayerCharacter actor) {
        actionType = MENU_DEFEND;
        this.actor = actor;
        // Evaluates to 5, the mode that runs showDeathEffect, which sets the actor's guard flag,
        // and lasts 12 frames.
        actionMode = TARGET_PAIR + 3;
        elementType = EFFECT_NONE;
        effectId = 0;
        currentTarget = 0;
        frameCounter = 0;
        actionName = "防御";
    }

    /**
     * 在指定帧把帧计数跳到另一帧。
     */
    public void skipToFrame(int fromFrame, int toFrame) {
        // The jump happens in the same tick, before the checkpoints that follow in updateAnim. For
        // example, mode 2 with no element jumps from frame 1 to 7, and applyAnimation(7, ...) then
        // fires in that same tick.
        if (frameCounter == fromFrame) {
            frameCounter = (byte) toFrame;
        }
    }

    /**
     * 在指定帧切换到下一个目标。
     */
    public void tickActionFrame(int checkpoint) {
        // skillId 44 becomes 0 at the checkpoint, so from the next tick mode 0 uses the ordinary
        // timing and branch. currentTarget stops at the last target, so later checkpoints keep
        // addressing it.
        if (frameCounter == checkpoint) {
            if (skillId == 44) {
                skillId = 0;
            }
            if (currentTarget < targets.length - 1) {
                currentTarget++;
            }
        }
    }

    /**
     * Plays the action by checkpoints. Every tick the current script runs in full, and each helper
     * acts only when frameCounter equals its checkpoint. Per-target scripts shift their
     * checkpoints by currentTarget times frameOffset. Once frameCounter reaches totalFrames, the
     * turn ends and any pending script jump runs.
     */
    public void updateAnim() {
        switch (actionMode) {
            case 0: {
                // The counter roll happens only on frame 0 of a plain attack, once per copy of
                // skill 8. Any success sets the flag.
                if (frameCounter == 0 && actor.skills != null && actionType == MENU_ATTACK) {
                    for (int m = 0; m < actor.skills.length; m++) {
                        if (actor.skills[m] == 8
                                && ScriptRunner.randomBetween(0, 100) < GameWorld.skillDefs[8].effectValue) {
                            isCounterAttack = true;
                        }
                    }
                }
                // A counter, or skill 44, lengthens each target's window by 5 frames. For example,
                // with repeatCount 1 it goes from 31 to 36.
                if (isCounterAttack) {
                    frameOffset = 30 + repeatCount * 6;
                } else {
                    frameOffset = 25 + repeatCount * 6;
                    if (skillId == 44)
                        frameOffset = 30 + repeatCount * 6;
                }
                final int baseFrame = currentTarget * frameOffset;
                // An actor with drawMode 1 is not moved. Others step to 30 pixels in front of the
                // target, to its right for enemy slots 0 to 2 and to its left for party slots.
                if (actor.drawMode != 1) {
                    setUnitPosition(baseFrame + 1, actor, slotPositions[targets[currentTarget].slotIndex][0]
                                    + (targets[currentTarget].slotIndex < 3 ? 30 : -30),
                            slotPositions[targets[currentTarget].slotIndex][1]);
                }
                if (elementType != EFFECT_NONE) {
                    playEffect(baseFrame + 2, actor.posX, actor.posY,
                            elementType, activeUnit.facingLeft ? 1 : 0);
                } else {
                    // With no element animation, the script jumps from frame 2 straight to the
                    // swing at frame 8.
                    skipToFrame(baseFrame + 2, baseFrame + 8);
                }
                if (actionType != MENU_SKILL) {
                    // Attacks and items use animation state 3, and skills use state 9.
                    applyAnimation(baseFrame + 8, actor, (byte) 3);
                } else {
                    applyAnimation(baseFrame + 8, actor, (byte) 9);
                }
                if (effectId != 0) {
                    playEffect(baseFrame + 13, targets[currentTarget].posX,
                            targets[currentTarget].posY, effectId,
                            targets[currentTarget].facingLeft ? 0 : 1);
                }
                // Strikes land at base + 12, + 18 and so on. After the first strike, skill 30
                // replays its effect on every strike, and other skills replay it on even-numbered
                // repeats only.
                for (int r = 0; r < repeatCount; r++) {
                    applyDamage(baseFrame + 12 + r * 6, actor, targets[currentTarget]);
                    if (r > 0) {
                        switch (skillId) {
                            default:
                                if (r % 2 == 0) {
                                    playEffect(baseFrame + 13 + r * 6,
                                            targets[currentTarget].posX,
                                            targets[currentTarget].posY, effectId,
                                            targets[currentTarget].facingLeft ? 0 : 1);
                                }
                                break;
                            case 30:
                                playEffect(baseFrame + 13 + r * 6,
                                        targets[currentTarget].posX,
                                        targets[currentTarget].posY, effectId,
                                        targets[currentTarget].facingLeft ? 0 : 1);
                                break;
                        }
                    }
                }
                // The counter branch adds a second strike. The actor steps to 45 pixels, swings at
                // base + 20, returns to 30, hits again and rolls the status before going home.
                if (isCounterAttack) {
                    setUnitPosition(baseFrame + 14 + repeatCount * 6, actor,
                            slotPositions[targets[currentTarget].slotIndex][0]
                                    + (targets[currentTarget].slotIndex < 3 ? 45 : -45),
                            slotPositions[targets[currentTarget].slotIndex][1]);
                    applyAnimation(baseFrame + 20, actor, (byte) 3);
                    setUnitPosition(baseFrame + 20 + repeatCount * 6, actor,
                            slotPositions[targets[currentTarget].slotIndex][0]
                                    + (targets[currentTarget].slotIndex < 3 ? 30 : -30),
                            slotPositions[targets[currentTarget].slotIndex][1]);
                    applyDamage(baseFrame + 23 + repeatCount * 6, actor,
                            targets[currentTarget]);
                    applyStatusEffect(baseFrame + 24 + repeatCount * 6,
                            targets[currentTarget]);
                    resetUnitPosition(baseFrame + 26 + repeatCount * 6, actor);
                    tickActionFrame(baseFrame + frameOffset);
                    // The flag is cleared when frameCounter reaches frameOffset - 1, the last
                    // frame of the first target's window.
                    if (frameCounter == frameOffset - 1) {
                        isCounterAttack = false;
                        totalFrames = targets.length * frameOffset;
                    }
                    // Recomputed each tick, because frameOffset can change while the action runs.
                    totalFrames = targets.length * frameOffset;
                } else {
                    if (skillId != 44) {
                        applyAnimation(baseFrame + 15 + repeatCount * 6,
                                actor, (byte) 0);
                        applyStatusEffect(baseFrame + 20 + repeatCount * 6,
                                targets[currentTarget]);
                        resetUnitPosition(baseFrame + 22 + repeatCount * 6, actor);
                        tickActionFrame(baseFrame + frameOffset);
                        // The turn ends once frameCounter passes the last target's window of
                        // frameOffset frames.
                        totalFrames = targets.length * frameOffset;
                    } else {
                        // Skill 44 adds effect 8 and two extra hits, 5 frames apart, after the
                        // regular strikes. It moves to the next target at base + 29 + 6 ×
                        // repeatCount, one frame before its window ends.
                        playEffect(baseFrame + 14 + repeatCount * 6,
                                targets[currentTarget].posX,
                                targets[currentTarget].posY, 8,
                                targets[currentTarget].facingLeft ? 0 : 1);
                        applyDamage(baseFrame + 16 + repeatCount * 6, actor,
                                targets[currentTarget]);
                        applyDamage(baseFrame + 21 + repeatCount * 6, actor,
                                targets[currentTarget]);
                        applyAnimation(baseFrame + 23 + repeatCount * 6, actor,
                                (byte) 0);
                        applyStatusEffect(baseFrame + 23 + repeatCount * 6,
                                targets[currentTarget]);
                        resetUnitPosition(baseFrame + 26 + repeatCount * 6, actor);
                        tickActionFrame(baseFrame + 29 + repeatCount * 6);
                        totalFrames = targets.length * frameOffset;
                    }
                }
                break;
            }
            case 1: {
                // A fixed 22-frame window per target with two hits at base + 12 and base + 14. The
                // next target's window starts exactly where tickActionFrame advances
                // currentTarget.
                frameOffset = 22;
                final int baseFrame = currentTarget * frameOffset;
                setUnitPosition(baseFrame + 1, actor, slotPositions[targets[currentTarget].slotIndex][0]
                                + (targets[currentTarget].slotIndex < 3 ? 30 : -30),
                        slotPositions[targets[currentTarget].slotIndex][1]);
                if (elementType != EFFECT_NONE) {
                    playEffect(baseFrame + 2, actor.posX, actor.posY,
                            elementType, activeUnit.facingLeft ? 1 : 0);
                } else {
                    skipToFrame(baseFrame + 2, baseFrame + 8);
                }
                applyAnimation(baseFrame + 9, actor, (byte) 3);
                if (effectId != 0) {
                    playEffect(baseFrame + 11, targets[currentTarget].posX,
                            targets[currentTarget].posY, effectId,
                            targets[currentTarget].facingLeft ? 0 : 1);
                }
                applyDamage(baseFrame + 12, actor, targets[currentTarget]);
                applyDamage(baseFrame + 14, actor, targets[currentTarget]);
                applyStatusEffect(baseFrame + 20, targets[currentTarget]);
                resetUnitPosition(baseFrame + 21, actor);
                tickActionFrame(baseFrame + frameOffset);
                totalFrames = targets.length * frameOffset;
                break;
            }
            // Every target is handled at the same checkpoints in one loop. For each target,
            // clearStatus runs before the damage at frame 13, so a revive (targetStat 1) lifts a
            // downed unit to 1 hp before the heal lands.
            case TARGET_PAIR:
                if (elementType != EFFECT_NONE) {
                    playEffect(1, actor.posX + 0, actor.posY + 0, elementType,
                            activeUnit.facingLeft ? 1 : 0);
                } else {
                    skipToFrame(1, 7);
                }
                applyAnimation(7, actor, (byte) 9);
                for (int g = 0; g < targets.length; g++) {
                    if (effectId != 0) {
                        playEffect(10, targets[g].posX, targets[g].posY, effectId,
                                targets[g].facingLeft ? 0 : 1);
                    }
                    clearStatus(13, targets[g]);
                    for (int ga = 0; ga < repeatCount; ga++) {
                        if (ga > 0) {
                            switch (skillId) {
                                case 30:
                                    playEffect(11 + ga * 6, targets[g].posX,
                                            targets[g].posY, effectId,
                                            targets[g].facingLeft ? 0 : 1);
                                    break;
                                default:
                                    if (ga % 2 == 0) {
                                        playEffect(11 + ga * 6, targets[g].posX,
                                                targets[g].posY, effectId,
                                                targets[g].facingLeft ? 0 : 1);
                                    }
                                    break;
                            }
                        }
                        applyDamage(13 + ga * 6, actor, targets[g]);
                    }
                    // This sits inside the loop but always addresses the actor at the same frame,
                    // so it only sets the idle animation.
                    applyAnimation(10 + repeatCount * 6, actor, (byte) 0);
                    applyEffects(14 + repeatCount * 6, targets[g]);
                    applyStatusEffect(14 + repeatCount * 6, targets[g]);
                }
                // For example, an item with repeatCount 1 plays for 26 frames.
                totalFrames = 20 + repeatCount * 6;
                break;
            // Like mode 2 but with a single hit at frame 11, no per-target effect, and a fixed
            // length of 20 frames.
            case TARGET_TRIPLE:
                if (elementType != EFFECT_NONE) {
                    playEffect(1, actor.posX, actor.posY, elementType,
                            activeUnit.facingLeft ? 1 : 0);
                } else {
                    skipToFrame(1, 7);
                }
                applyAnimation(7, actor, (byte) 9);
                for (int g = 0; g < targets.length; g++) {
                    clearStatus(11, targets[g]);
                    applyDamage(11, actor, targets[g]);
                    applyEffects(17, targets[g]);
                    applyStatusEffect(17, targets[g]);
                }
                totalFrames = 20;
                break;
            case 4:
                if (elementType != EFFECT_NONE) {
                    playEffect(1, actor.posX, actor.posY, elementType,
                            activeUnit.facingLeft ? 1 : 0);
                } else {
                    skipToFrame(1, 7);
                }
                applyAnimation(7, actor, (byte) 9);
                // On frame 7 the effect plays five times. Effects 16 and 17 are placed at the five
                // fixed points, and any other effect plays five times at (0, 0).
                if (effectId != 0 && frameCounter == 7) {
                    int centerX = 0, centerY = 0;
                    int[][] slots = {
                            {170, 195},
                            {140, 160},
                            {185, 160},
                            {160, 230},
                            {205, 230}};
                    for (int i = 0; i < slots.length; i++) {
                        if (effectId == 16 || effectId == 17) {
                            centerX = slots[i][0];
                            centerY = slots[i][1];
                        }
                        playEffect(7, centerX, centerY, effectId, 0);
                    }
                }
                for (int g = 0; g < targets.length; g++) {
                    // Status removal and damage share frame 17, with removal first, and effects
                    // and statuses follow at 23.
                    clearStatus(17, targets[g]);
                    applyDamage(17, actor, targets[g]);
                    applyEffects(23, targets[g]);
                    applyStatusEffect(23, targets[g]);
                }
                totalFrames = 30;
                break;
            case 5:
                showDeathEffect(1);
                totalFrames = 12;
                break;
            case 6:
                setDefendAnim(1, actor);
                totalFrames = 20;
                break;
            default:
                break;
        }
        // The counter is raised after the script has run, so a script with totalFrames n runs its
        // checkpoints 0 to n - 1 once each.
        if (++frameCounter >= totalFrames) {
            totalFrames = 0;
            frameCounter = 0;
            if (hasSpecialAnim) {
                actor.statusTimers[5][0] = 2;
                hasSpecialAnim = false;
            }
            // The turn ends before the pending script jump runs, so that script sees state 1
            // already requested.
            endUnitTurn();
            // 执行动作期间登记的脚本跳转
            flushPendingCallback();
        }
    }

    /// ===== animation helper =====
    void applyAnimation(int checkpoint, PlayerCharacter unit, final byte animType) {
        // Like the other checkpoint helpers, it fires only on the tick where frameCounter equals
        // its checkpoint.
        if (frameCounter == checkpoint) {
            unit.setState(animType);
        }
    }

    /**
     * The position is set directly, with no movement between frames.
     */
    void setUnitPosition(int fromFrame, PlayerCharacter unit,
                         int newX, int newY) {
        if (frameCounter == fromFrame) {
            unit.posX = newX;
            unit.posY = newY;
        }
    }

    void resetUnitPosition(int fromFrame, PlayerCharacter unit) {
        if (frameCounter == fromFrame) {
            // Returns the unit to its home slot from slotPositions and to animation state 0.
            unit.posX = slotPositions[unit.slotIndex][0];
            unit.posY = slotPositions[unit.slotIndex][1];
            unit.setState((byte) 0);
        }
    }

    void setDefendAnim(int checkpoint, PlayerCharacter unit) {
        if (frameCounter == checkpoint) {
            unit.setState((byte) 8);
        }
    }

    /**
     * Sets the actor's guard flag and queues animation 33 at its position, once at the checkpoint.
     */
    void showDeathEffect(int checkpoint) {
        if (frameCounter == checkpoint) {
            actor.guard = true;
            GameWorld.queueAnim(actor.posX, actor.posY,
                    33, 0);
        }
    }

    /**
     * Uses one of the formulas chosen by hitCount. Only formulas 1 to 3 honour disableDamage for
     * enemy attackers, and only they set damageDealt to a quarter of the damage. For example, 30
     * damage sets damageDealt to 7.
     */
    void applyDamage(int action, PlayerCharacter attacker, PlayerCharacter target) {
        int damage = 0;
        if (frameCounter == action) {
            switch (hitCount) {
                default:
                    break;
                case 1: {
                    // For example, attack 50 at power 100 against defence 20 gives 30. The random
                    // factor of 90 to 110 percent then gives 27 to 33. The result is at least 1
                    // even when defence exceeds attack.
                    damage = Math.max(1, (attacker.getAttack() * power / 100
                            - target.getDefense() + flatDamage)
                            * ScriptRunner.randomBetween(90, 110) / 100);
                    if (attacker.side == SIDE_ENEMY && disableDamage) {
                        damage = 0;
                    }
                    // The hit is decided separately by a percent roll against hitChance, and
                    // damage is computed before that roll.
                    target.takeDamage(damage, ScriptRunner.randomBetween(0, 100) < hitChance, true, true);
                    if (attacker.skills != null) {
                        for (int i = 0; i < attacker.skills.length; i++) {
                            // Each copy of skill 13 heals the attacker by 20 percent of the
                            // computed damage, whether or not the hit roll succeeded. For example,
                            // 30 damage heals 6.
                            if (attacker.skills[i] == 13) {
                                attacker.recover(damage * 20 / 100, 0, 0, 0, false);
                            }
                        }
                    }
                    damageDealt = damage / 4;
                    break;
                }
                case 2: {
                    // A negative total heals. For example, power -10 at level 5 restores 50.
                    // Otherwise half the attack is added: power 8, level 5 and attack 40 give 60.
                    damage = power * attacker.level + flatDamage;
                    if (damage < 0) {
                        target.recover(-damage, 0, 0, 0, false);
                    } else {
                        damage += attacker.getAttack() / 2;
                        if (attacker.side == SIDE_ENEMY && disableDamage) {
                            damage = 0;
                        }
                        target.takeDamage(damage, false, false, false);
                    }
                    damageDealt = damage / 4;
                    break;
                }
                case 3: {
                    damage = flatDamage;
                    // Skill 19 deals three times the attacker's mp, and skill 20 three times its
                    // missing hp. For example, max hp 200 and hp 50 give 450.
                    if (skillId == 19)
                        damage = attacker.mp * 3;
                    if (skillId == 20)
                        damage = (attacker.getMaxHp() - attacker.hp) * 3;
                    if (attacker.side == SIDE_ENEMY && disableDamage) {
                        damage = 0;
                    }
                    target.takeDamage(damage, false, false, false);
                    damageDealt = damage / 4;
                    break;
                }
                case 4:
                    // 道具
                    if (GameWorld.itemDefs[skillId].actionCode == 2
                            || GameWorld.itemDefs[skillId].actionCode == 3) {
                        playEffect(10, target.posX,
                                target.posY, 27,
                                target.facingLeft ? 0 : 1);
                        if (GameWorld.itemDefs[skillId].hpBonus != 19999) {
                            target.takeDamage(GameWorld.itemDefs[skillId].hpBonus, false,
                                    false, false);
                        } else {
                            target.takeDamage(target.getMaxHp(), false, false, false);
                        }
                    } else {
                        target.recover(GameWorld.itemDefs[skillId].hpBonus,
                                GameWorld.itemDefs[skillId].hpPercent,
                                GameWorld.itemDefs[skillId].mpBonus,
                                GameWorld.itemDefs[skillId].mpPercent, false);
                    }
                    break;
            }
        }
    }

    void applyStatusEffect(int fromFrame, PlayerCharacter unit) {
        if (frameCounter == fromFrame) {
            // Downed units get no status, so a status roll on an already dead unit does nothing.
            if (unit.hp <= 0)
                return;
            switch (statusType) {
                default:
                    // A roll of randomBetween(0, 100) below statusPower is needed. Both a failed
                    // roll and an immune target play animation 38 above the unit, and a success
                    // plays 39.
                    if (ScriptRunner.randomBetween(0, 100) < statusPower) {
                        if (!unit.isImmune(statusType) || statusType == EFFECT_BLIND) {
                            GameWorld.queueAnim(unit.posX, unit.posY, 39, 0);
                            // Death bypasses the timer table. It sets animation state 2 and hp 0,
                            // which clearStatus with targetStat 1 can later undo.
                            if (statusType == EFFECT_DEATH) {
                                unit.setState((byte) 2);
                                unit.hp = 0;
                            } else {
                                // Reapplying a status restarts its timer at statusDuration rather
                                // than adding to it.
                                unit.statusTimers[statusType][0] = (short) statusDuration;
                                if (statusType == EFFECT_BLIND) {
                                    switch (unit.statusTimers[statusType][1]) {
                                        case 0:
                                            unit.statusTimers[statusType][1] = 1;
                                            break;
                                        case 1:
                                            unit.statusTimers[statusType][1] = 2;
                                            break;
                                        case 2:
                                            unit.statusTimers[statusType][1] = 3;
                                            break;
                                    }
                                }
                                if (statusType == EFFECT_POISON)
                                    unit.statusTimers[statusType][1] = (short) (unit.baseHp / 10);
                            }
                        } else {
                            GameWorld.queueAnim(unit.posX, unit.posY - 40, 38, 0);
                        }
                    } else {
                        GameWorld.queueAnim(unit.posX, unit.posY - 40, 38, 0);
                    }
                    break;
                case EFFECT_NONE:
                    break;
                case EFFECT_SILENCE:
                    break;
            }
        }
    }

    /**
     * targetStat 0 does nothing, 1 revives a downed unit at 1 hp, 6 clears every status timer and
     * every running lowering effect, and any other value clears that status index.
     */
    void clearStatus(int fromFrame, PlayerCharacter unit) {
        if (frameCounter == fromFrame) {
            switch (targetStat) {
                default:
                    unit.statusTimers[targetStat][0] = 0;
                    break;
                case 0:
                    break;
                case 1:
                    // Revival works only on units in animation state 2, the state set by death
                    // here.
                    if (unit.currentState == 2) {
                        unit.setState((byte) 0);
                        unit.hp = 1;
                    }
                    break;
                case 6:
                    for (int i = 0; i < unit.statusTimers.length; i++)
                        unit.statusTimers[i][0] = 0;
                    // Only running effect slots with a negative value are cleared, so positive
                    // effects survive a full cure.
                    for (int i = 0; i < unit.effectSlots.length; i++)
                        if (unit.effectSlots[i][0] > 0
                                && unit.effectSlots[i][1] < 0) {
                            unit.effectSlots[i][0] = 0;
                            unit.effectSlots[i][1] = 0;
                        }
                    break;
            }
        }
    }

    void applyEffects(int fromFrame, PlayerCharacter unit) {
        if (frameCounter == fromFrame) {
            if (unit.hp <= 0)
                return;
            // Each non-zero effect value goes into the effect slot with the same index, with
            // statusDuration as its count. Zero entries leave the slot untouched.
            for (int i = 0; i < effectValues.length; i++) {
                if (effectValues[i] != 0) {
                    unit.effectSlots[i][0] = (byte) statusDuration;
                    unit.effectSlots[i][1] = effectValues[i];
                }
            }
        }
    }

    void playEffect(int fromFrame, int effX, int effY, int effType,
                    int effFlags) {
        // Queues the animation once, at the given frame.
        if (frameCounter == fromFrame) {
            GameWorld.queueAnim(effX, effY, effType, effFlags);
        }
    }

    /**
     * Remembers the calling state for back-out and puts the cursor on a default unit: the actor,
     * the first living enemy or party member, or party member 0. Other modes leave targetIndex
     * at -1 and draw group markers.
     */
    public void setActionTarget(int targetMode) {
        // Saved before the switch to state 7, so the right soft key returns to the menu or list
        // that chose the action.
        previousState = battleState;
        targetingMode = targetMode;
        targetIndex = -1;
        switch (targetingMode) {
            case 1:
                targetIndex = activeIndex;
                break;
            case TARGET_PAIR:
                // If no enemy is alive, targetIndex stays at -1.
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyUnits[i].hp > 0) {
                        targetIndex = i;
                        break;
                    }
                }
                break;
            case 4:
                for (int i = 0; i < playerCount; i++) {
                    if (playerUnits[i].hp > 0) {
                        targetIndex = i;
                        break;
                    }
                }
                break;
            case 6:
                targetIndex = 0;
                break;
        }
        // Targeting begins on the next tick.
        setState(7);
    }

    /**
     * Steps to the previous living unit with wraparound. For example, with three enemies and
     * cursor 0 it tries 2, then 1. If no other unit qualifies, the cursor stays. Mode 6 cycles
     * through every party slot, dead or alive. Group modes keep the cursor.
     */
    public int prevTarget(final int current) {
        switch (targetingMode) {
            case TARGET_PAIR:
                for (int offset = 1; offset < enemyCount; offset++) {
                    int idx = (current + enemyCount - offset) % enemyCount;
                    if (enemyUnits[idx].hp > 0)
                        return idx;
                }
                break;
            case 4:
                for (int offset = 1; offset < playerCount; offset++) {
                    int idx = (current + playerCount - offset) % playerCount;
                    if (playerUnits[idx].hp > 0)
                        return idx;
                }
                break;
            case 6:
                return (current + playerCount - 1) % playerCount;
            default:
                break;
        }
        return current;
    }

    /**
     * Mirrors prevTarget in the other direction. For example, with three enemies and cursor 2 it
     * tries 0, then 1.
     */
    public int nextTarget(final int current) {
        switch (targetingMode) {
            case TARGET_PAIR:
                for (int offset = 1; offset < enemyCount; offset++) {
                    int idx = (current + offset) % enemyCount;
                    if (enemyUnits[idx].hp > 0)
                        return idx;
                }
                break;
            case 4:
                for (int offset = 1; offset < playerCount; offset++) {
                    int idx = (current + offset) % playerCount;
                    if (playerUnits[idx].hp > 0)
                        return idx;
                }
                break;
            case 6:
                return (current + 1) % playerCount;
            default:
                break;
        }
        return current;
    }

    /**
     * State 1 then checks the outcome and picks the unit at the new turnIndex.
     */
    public void endUnitTurn() {
        turnIndex++;
        setState(1);
        showTargetCursor = false;
    }

    /**
     * Lists up to six skills from scrollTop with their mp cost. Skills that are not castable or
     * have actionMode 6 use the second text colour. The description of the skill under the cursor
     * is drawn below the list.
     */
    public void drawSkillPanel() {
        final int originX = Camera.cameraX, originY = Camera.cameraY;
        GameCanvas.drawBackdrop(originX, originY, 10000);
        int panelX = originX + 32;
        int panelY = originY + 58;
        GameCanvas.drawWindow(panelX, panelY,
                176, 180, 10000);
        if (activeUnit.skills != null) {
            int skillCount = activeUnit.skills.length;
            int end = Math.min(scrollTop + 6, skillCount);
            for (int i = scrollTop; i < end; i++) {
                int row = i - scrollTop;
                GameCanvas.drawInset(panelX + 5, panelY + 10 + 26 * row,
                        155, 25, 10000);
                if (i == cursorIndex)
                    GameCanvas.drawHighlight(panelX + 5, panelY + 10 + 26 * row,
                            155, 25, 10000);
                SkillData skill = GameWorld.skillDefs[activeUnit.skills[i]];
                int textColor;
                if (skill.castable != 0 && skill.actionMode != 6) {
                    textColor = 7284483;
                } else {
                    textColor = 16711680;
                }
                SpriteResources.drawString((byte) 4, skill.name,
                        panelX + 15, panelY + 11 + (25 - GameCanvas.fontHeight) / 2 + 26
                                * row,
                        20, textColor, 10000);
                SpriteResources.drawImageRegion(205, panelX + 155,
                        panelY + 11 + (25 - GameCanvas.fontHeight) / 2
                                + 26 * row,
                        65, 0, 11, 10,
                        24,
                        (byte) 0, 10000);
                if (skill.mpCost > 0) {
                    SpriteResources.drawString((byte) 4, "" + skill.mpCost,
                            panelX + 144, panelY + 11
                                    + (25 - GameCanvas.fontHeight) / 2 + 26
                                    * row,
                            24, textColor, 10000);
                }
            }
            GameCanvas.drawScrollBar(panelX + 176 - 10, panelY + 5,
                    156, 6, skillCount,
                    scrollTop, 10000);
        }
        GameCanvas.drawWindow(panelX, panelY + 180, 176, 24, 10000);
        GameCanvas
                .drawScrollText(activeUnit.skills == null ? "空" : GameWorld.skillDefs[activeUnit.skills[cursorIndex]].description, 2,
                        panelX + 10, panelY + 180 + 2, 156,
                        24 - 2, 7284483,
                        10000);
        GameCanvas.drawPageArrows(originX, originY, true, true, 10000);
    }

    /**
     * Same layout as drawSkillPanel, for bag entries. Each entry holds the item type and the count
     * drawn after "X", and unusable items use the second text colour.
     */
    public void drawItemPanel() {
        final int originX = Camera.cameraX, originY = Camera.cameraY;
        GameCanvas.drawBackdrop(originX, originY, 10000);
        int panelX = originX + 32;
        int panelY = originY + 58;
        GameCanvas.drawWindow(panelX, panelY,
                176, 180, 10000);
        int count = GameWorld.bagList.size();
        if (count > 0) {
            int end = Math.min(scrollTop + 6, count);
            for (int i = scrollTop; i < end; i++) {
                int row = i - scrollTop;
                GameCanvas.drawInset(panelX + 5, panelY + 10 + 26 * row,
                        155, 25, 10000);
                if (i == cursorIndex)
                    GameCanvas.drawHighlight(panelX + 5, panelY + 10 + 26 * row,
                            155, 25, 10000);
                short[] entry = (short[]) GameWorld.bagList.elementAt(i);
                int textColor = (GameWorld.itemDefs[entry[0]].usable == 0) ? 16711680
                        : 7284483;
                SpriteResources.drawString((byte) 4, GameWorld.itemDefs[entry[0]].name,
                        panelX + 10, panelY + 10 + (26 - GameCanvas.fontHeight) / 2
                                + 26 * row,
                        20, textColor, 10000);
                SpriteResources.drawString((byte) 4, ("X" + entry[1]),
                        panelX + 10 + 90, panelY + 10
                                + (26 - GameCanvas.fontHeight) / 2 + 26
                                * row,
                        20, textColor, 10000);
            }
            GameCanvas.drawScrollBar(panelX + 176 - 10, panelY + 10,
                    156, 6, count,
                    scrollTop, 10000);
        }
        GameCanvas.drawWindow(panelX, panelY + 180, 176, 26, 10000);
        GameCanvas.drawScrollText(
                (count > 0) ? GameWorld.itemDefs[((short[]) GameWorld.bagList.elementAt(cursorIndex))[0]].description : "空", 2,
                panelX + 10 + 4, panelY + 180 + 2, 176 - 28,
                26 - 6,
                7284483, 10000);
        GameCanvas.drawPageArrows(originX, originY, true, true, 10000);
    }

    /**
     * Resetting stateTimer restarts the slide-in, and in state 10 it makes handleKey wait again
     * before the next key counts.
     */
    static void showMessage(String[] message) {
        stateTimer = 0;
        messageLines = message;
    }

    public void drawMessageBox(int cx, int cy, int zOrder) {
        int boxW = 196;
        int boxH = messageLines.length * 30;
        // The box slides in from the left, 60 pixels per drawn frame. Timer 0 gives an offset of
        // 180, 1 gives 120, 2 gives 60 and 3 or more gives 0.
        cx = cx - Math.max(0, 3 - stateTimer) * 60;
        // The box height grows by 30 per line and is centred vertically on cy.
        cy -= boxH / 2;
        GameCanvas.drawWindow(cx - boxW / 2, cy, boxW, boxH + 10, zOrder);
        for (int i = 0; i < messageLines.length; i++) {
            SpriteResources.drawString((byte) 4,
                    messageLines[i], cx, cy + 5 + 12 - GameCanvas.fontHeight / 2
                            + 30 * i,
                    17, 7284483, zOrder);
        }
        if (stateTimer < 30)
            stateTimer++;
    }

    /**
     * Shows at most one message per call and returns true when it did, so handleKey calls it once
     * per key until it returns false. Units with classId above 7 or already at MAX_LEVEL are
     * skipped.
     */
    public boolean checkLevelUp() {
        for (int i = 0; i < playerCount; i++) {
            if (playerUnits[i].classId > 7 || playerUnits[i].level >= MAX_LEVEL) {
                continue;
            }

            // 达到等级上限的单位不再获得经验
            if (playerUnits[i].level >= expLevelLimit && playerUnits[i].exp > 0 && playerUnits[i].classId != 7) {
                playerUnits[i].exp = 0;
                if (playerUnits[i].level < MAX_LEVEL) {
                    showMessage(new String[]{playerUnits[i].name + " : " + "等级已达上限", "无法获得经验"});
                    return true;
                }
            }

            if (playerUnits[i].exp >= playerUnits[i].expToNextLevel) {
                // levelUp returns the id of a newly learned skill or -1. The message has a second
                // line only when a skill was learned.
                int newSkill = playerUnits[i].levelUp();

                String[] lines = new String[(newSkill == -1 ? 1 : 2)];
                lines[0] = playerUnits[i].name + "升到" + playerUnits[i].level + "级";
                if (lines.length > 1)
                    lines[1] = playerUnits[i].name + "学会"
                            + " " + GameWorld.skillDefs[newSkill].name;
                showMessage(lines);

                return true;
            }
        }
        return false;
    }

    /**
     * Stores a script and label to jump to once the current action's animation ends.
     */
    public static void setPendingCallback(ScriptRunner pendingCallback, String pendingLabel) {
        BattleScreen.pendingCallback = pendingCallback;
        BattleScreen.pendingMessage = pendingLabel;
    }

    public static void flushPendingCallback() {
        // Both fields are cleared after the jump, so a registered jump runs once.
        if (pendingCallback == null) return;
        pendingCallback.gotoLabel(pendingMessage);
        pendingCallback = null;
        pendingMessage = null;
    }
}
