/*
 * Fills an item definition from one PackedData record, reading each field from a fixed slot:
 * integers come straight from the slot, strings are looked up through it in the record's string
 * table, and flags are true when the slot is nonzero.
 */
package unnamed;

public final class ObjectDef {
    // Load object definition from packed data
    public final void load(PackedData data) {
        name = data.getString(0);
        // The cast to byte wraps slot values outside -128..127, as it does for scope.
        kind = (byte) data.getInt(1);
        usableInBattle = data.hasValue(2);
        scope = (byte) data.getInt(3);
        iconIndex = data.getInt(7);
        desc = data.getString(8);
        price = data.getInt(9);
        inStartInventory = data.hasValue(10);
        count = data.getInt(11);
        mpRestore = data.getInt(12);
        hpRestore = data.getInt(13);
        mpRestorePercent = data.getInt(14);
        hpRestorePercent = data.getInt(15);
    }

    public boolean inStartInventory;
    public boolean usableInBattle;
    public byte kind;
    public byte scope;
    public String name;
    public String desc;
    public int typeId;
    public int iconIndex;
    public int hpRestore;
    public int mpRestorePercent;
    public int price;
    public int count;
    public int mpRestore;
    public int hpRestorePercent;
}
