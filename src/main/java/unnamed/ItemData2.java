package unnamed;

public final class ItemData2 {
   public String title;
   public String description;
   public int roleId;
   public int index;
   public int attackBonus;
   public int requiredLevel;
   public int iconIndex;
   public int amount;
   public int cost;

   /**
    * Reads fields 0 to 6 in this fixed order. index and amount are not set here.
    */
   public final void load(PackedData data) {
      this.title = data.getString(0);
      this.roleId = data.getInt(1);
      this.attackBonus = data.getInt(2);
      this.requiredLevel = data.getInt(3);
      this.cost = data.getInt(4);
      this.iconIndex = data.getInt(5);
      this.description = data.getString(6);
   }
}
