package unnamed;

public final class ItemData {
    public String description;
    public int range;
    public int agility;
    public int magic;
    public int speed;
    public int power;
    public int defense;
    public int typeId;
    public int cost;
    public int minValue;
    public int maxValue;
    public int rarity;
    public String label;

    /**
     * Field indices are fixed: 0 label, 1-2 min/max, 3 cost, 4 speed, 5 power, 6 defense, 7
     * agility, 8 magic, 9 description, 10 range; typeId and rarity are not read here.
     */
    public final void read(final PackedData packedData) {
        label = packedData.getString(0);
        minValue = packedData.getInt(1);
        maxValue = packedData.getInt(2);
        speed = packedData.getInt(4);
        power = packedData.getInt(5);
        cost = packedData.getInt(3);
        range = packedData.getInt(10);
        defense = packedData.getInt(6);
        agility = packedData.getInt(7);
        magic = packedData.getInt(8);
        description = packedData.getString(9);
    }
}
