package unnamed;

public final class ItemData {
    public String description;
    public int spiritBonus;
    public int price;
    public int iconIndex;
    public int hpBonus;
    public int mpBonus;
    public int requiredLevel;
    public int typeId;
    public int magicBonus;
    public int attackBonus;
    public int defenseBonus;
    public int amount;
    public String label;

    /**
     * Field indices are fixed: 0 label, 1 attackBonus, 2 defenseBonus, 3 magicBonus, 4 hpBonus, 5
     * mpBonus, 6 requiredLevel, 7 price, 8 iconIndex, 9 description, 10 spiritBonus; typeId and
     * amount are not read here.
     */
    public final void read(final PackedData packedData) {
        label = packedData.getString(0);
        attackBonus = packedData.getInt(1);
        defenseBonus = packedData.getInt(2);
        hpBonus = packedData.getInt(4);
        mpBonus = packedData.getInt(5);
        magicBonus = packedData.getInt(3);
        spiritBonus = packedData.getInt(10);
        requiredLevel = packedData.getInt(6);
        price = packedData.getInt(7);
        iconIndex = packedData.getInt(8);
        description = packedData.getString(9);
    }
}
