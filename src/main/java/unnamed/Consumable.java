package unnamed;

public final class Consumable {
   public int index;
   public String title;
   public int startX;
   public int startY;
   public int width;
   public int height;
   public String imagePath;
   public int reserved;

   /**
    * Column 2 is skipped. index and reserved are not set here.
    */
   public final void readFrom(PackedData data) {
      this.title = data.getString(0);
      this.startX = data.getInt(1);
      this.startY = data.getInt(3);
      this.width = data.getInt(4);
      this.height = data.getInt(5);
      this.imagePath = data.getString(6);
   }
}
