/**
 * Equipment record. Stats are shorts, and type, slot, rank, element and effect codes are bytes.
 */
public class EquipDef extends BaseRecord {
	byte type;
	byte slot;
	byte rank;
	short attack;
	short defense;
	short magic;
	short magicDefense;
	short speed;
	byte element;
	short price;
	short durability;
	byte effect;
	byte effectRate;
	byte target;
	public static final byte MODE_NONE = (byte)0;
	public static final byte MODE_ONE = (byte)1;
	public static final byte MODE_TWO = (byte)2;
	public static final byte MODE_THREE = (byte)3;
	public static final byte STATE_NONE = (byte)0;
	public static final byte STATE_ONE = (byte)1;
	public static final byte STATE_TWO = (byte)2;
	/**
	 * Both priority constants hold 2.
	 */
	public static final byte PRIORITY_HIGH = (byte)2;
	public static final byte PRIORITY_MID = (byte)2;
}
