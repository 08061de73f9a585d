package unnamed;

public final class ObjectDef {
    // Load object definition from packed data
    public final void load(PackedData data) {
        name = data.getString(0);
        kind = (byte) data.getInt(1);
        // Flags are true for any nonzero stored value.
        solid = data.hasValue(2);
        layer = (byte) data.getInt(3);
        hp = data.getInt(7);
        desc = data.getString(8);
        price = data.getInt(9);
        visible = data.hasValue(10);
        attack = data.getInt(11);
        defense = data.getInt(12);
        speed = data.getInt(13);
        range = data.getInt(14);
        level = data.getInt(15);
    }

    public boolean visible;
    public boolean solid;
    public byte kind;
    public byte layer;
    public String name;
    public String desc;
    public int typeId;
    public int hp;
    public int speed;
    public int range;
    public int price;
    public int attack;
    public int defense;
    public int level;
}
