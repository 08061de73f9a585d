package unnamed;

public final class ItemData2 {
   public String title;
   public String description;
   public int price;
   public int index;
   public int level;
   public int count;
   public int duration;
   public int rarity;
   public int cost;

   /**
    * Reads fields 0 to 6 in this fixed order. index and rarity are not set here.
    */
   public final void load(PackedData data) {
      this.title = data.getString(0);
      this.price = data.getInt(1);
      this.level = data.getInt(2);
      this.count = data.getInt(3);
      this.cost = data.getInt(4);
      this.duration = data.getInt(5);
      this.description = data.getString(6);
   }
}
