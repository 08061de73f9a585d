/*
 * Holds one record's stats, reward and drop values, filled from a PackedData record by readFrom,
 * plus flags and counters that other code sets. readFrom only reads keys into fields, so it can
 * refill an existing object while the other fields keep their values.
 */
package unnamed;

public final class RecordData {
    public int gold;
    public int maxHp;
    public int attack;
    public int defense;
    public int[] skillIds;
    public String animPath;
    public int[] hitFrames;
    public int itemDrop;
    public int itemDropRate;
    public int weaponDrop;
    public int weaponDropRate;
    public int hp;
    public int equipDrop;
    public int equipDropRate;
    public int exp;
    public byte actionType;
    public boolean acted;
    public boolean dead;
    public boolean damageDone;
    public int damage;
    public int damageShown;
    public int hitCount;
    public boolean removed;

    /**
     * Fills the fields from numbered keys of d. The maxHp, actionType, acted, dead, damageDone,
     * damage, damageShown, hitCount and removed fields are not set here.
     */
    public final void readFrom(PackedData d) {
        gold = d.getInt(1);
        attack = d.getInt(2);
        defense = d.getInt(3);
        // Keys are not in field order: skillIds comes from key 14 and hitFrames from key 13, hp
        // uses key 9, and maxHp has no key.
        skillIds = d.getIntArray(14);
        animPath = d.getString(4);
        itemDrop = d.getInt(5);
        itemDropRate = d.getInt(6);
        weaponDrop = d.getInt(7);
        weaponDropRate = d.getInt(8);
        hp = d.getInt(9);
        equipDrop = d.getInt(10);
        equipDropRate = d.getInt(11);
        exp = d.getInt(12);
        hitFrames = d.getIntArray(13);
    }
}
