/*
 * Holds one consumable item's stats. readFrom fills title and description from string columns 0
 * and 6, and defense bonus, required level, price and icon index from integer columns 1, 3, 4 and
 * 5.
 */
package unnamed;

public final class Consumable {
   public int index;
   public String title;
   public int defenseBonus;
   public int requiredLevel;
   public int price;
   public int iconIndex;
   public String description;
   public int amount;

   /**
    * Column 2 is skipped. index and amount are not set here.
    */
   public final void readFrom(PackedData data) {
      this.title = data.getString(0);
      this.defenseBonus = data.getInt(1);
      this.requiredLevel = data.getInt(3);
      this.price = data.getInt(4);
      this.iconIndex = data.getInt(5);
      this.description = data.getString(6);
   }
}
