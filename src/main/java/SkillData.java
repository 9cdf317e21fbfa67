/**
 * Plain record: every stat is a short, limited to -32768 to 32767.
 */
public class SkillData {
    String name;
    String description;
    short hp;
    short mp;
    short attack;
    short defense;
    short speed;
    short agility;
    short intelligence;
    short luck;
    short level;
    short experience;
    short maxHp;
    short maxMp;
    short gold;
    short stamina;
    short wisdom;
    short resistance;
    short evasion;
    short critRate;
    short rank;
    short element;
}
