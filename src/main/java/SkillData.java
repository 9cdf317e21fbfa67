/**
 * A data holder with two strings and twenty package-private short fields and no methods, so other
 * code assigns its fields directly.
 */
public class SkillData {
    String name;
    String description;
    short castable;
    short targetMode;
    short power;
    short mpCost;
    short hits;
    short accuracyBonus;
    short element;
    short actionMode;
    short repeat;
    short flatDamage;
    short duration;
    short effectId;
    short statusKind;
    short effectVal0;
    short effectVal1;
    short effectVal2;
    short effectVal3;
    short effectValue;
    short targetStat;
    short hpCost;
}
