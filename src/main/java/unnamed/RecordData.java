package unnamed;

public final class RecordData {
    public int typeId;
    public int unused;
    public int flags;
    public int speed;
    public int[] ids;
    public String label;
    public int[] drops;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int hp;
    public int power;
    public int cost;
    public int level;
    public byte rank;
    public boolean locked;
    public boolean visible;
    public boolean active;
    public int x;
    public int y;
    public int z;
    public boolean enabled;

    /**
     * Fills the fields from numbered keys of d. The unused, rank, locked, visible, active,
     * position and enabled fields are not set here.
     */
    public final void readFrom(PackedData d) {
        typeId = d.getInt(1);
        flags = d.getInt(2);
        speed = d.getInt(3);
        ids = d.getIntArray(14);
        label = d.getString(4);
        startX = d.getInt(5);
        startY = d.getInt(6);
        endX = d.getInt(7);
        endY = d.getInt(8);
        hp = d.getInt(9);
        power = d.getInt(10);
        cost = d.getInt(11);
        level = d.getInt(12);
        drops = d.getIntArray(13);
    }
}
