/**
 * Equipment item record built on BaseRecord: its slot, wearer class and level, short stat bonuses,
 * a skill-chance byte and a status type with power, plus named mode, state and priority codes.
 */
public class EquipDef extends BaseRecord {
	byte slot;
	byte wearerClass;
	byte skillChanceBonus;
	short attackBonus;
	short defenseBonus;
	short speedBonus;
	short accuracyBonus;
	short flatBonus;
	short maxHpBonus;
	short maxMpBonus;
	byte statusType;
	byte level;
	byte statusPower;
	public static final byte MODE_NONE = 0;
	public static final byte MODE_ONE = 1;
	public static final byte MODE_TWO = 2;
	public static final byte MODE_THREE = 3;
	public static final byte STATE_NONE = 0;
	public static final byte STATE_ONE = 1;
	public static final byte STATE_TWO = 2;
	public static final byte PRIORITY_HIGH = 2;
	public static final byte PRIORITY_MID = 2;
}
