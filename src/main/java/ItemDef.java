/**
 * A data record extending BaseRecord, with fifteen short fields and no methods. Its public byte
 * constants form three groups of codes: STATE_ from 0 to 8, DIR_ from 0 to 2 and ANIM_ from 0 to
 * 6. The class itself never reads its fields or constants, so their meaning rests on the code that
 * uses them.
 */
public class ItemDef extends BaseRecord {
    short usable;
    short actionCode;
    short mode;
    short hpPercent;
    short hpBonus;
    short mpBonus;
    short attackBonus;
    short defenseBonus;
    short speedBonus;
    short mpPercent;
    short consumeFlag;
    short targetStat;
    short skillId;
    short baseHpBonus;
    short baseMpBonus;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_ATTACK = 2;
    public static final byte STATE_HURT = 3;
    public static final byte STATE_DEAD = 4;
    public static final byte STATE_JUMP = 5;
    public static final byte STATE_CAST = 6;
    public static final byte STATE_RUN = 7;
    public static final byte STATE_GUARD = 8;
    public static final byte DIR_DOWN = 0;
    public static final byte DIR_LEFT = 1;
    public static final byte DIR_UP = 2;
    public static final byte ANIM_STAND = 0;
    public static final byte ANIM_WALK1 = 1;
    public static final byte ANIM_WALK2 = 2;
    public static final byte ANIM_HIT = 3;
    public static final byte ANIM_DIE = 4;
    public static final byte ANIM_SKILL = 5;
    public static final byte ANIM_VICTORY = 6;
}
