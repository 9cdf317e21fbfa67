/**
 * Equipment record. Stats are shorts, and type, slot, rank, element and effect codes are bytes.
 */
public class EquipDef extends BaseRecord {
	byte tryLevel;
	byte height;
	byte nullFlag;
	short bonusPoints;
	short longTimer;
	short delay;
	short charCount;
	short intCount;
	short extraValue;
	short gotoCount;
	byte newFlag;
	byte level;
	byte flags;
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
