package unnamed;

public final class Skill {
   public int id;
   public String name;
   public int requiredLevel;
   public int ownerId;
   public int damage;
   public int mpCost;
   public int guard;
   public int heal;
   public int iconIndex;
   public String description;
   public int kind;
   public String animFile;
   public int scope;
   public int offsetX1;
   public int offsetY1;
   public int offsetX2;
   public int offsetY2;
   public int[] hitFrames;
   public int count;

   /**
    * Fields are read by column index. Column 7 is skipped and scope comes from 17, after the
    * hit frame list in 16. id and count are not set here. BattleScreen places the effect with
    * offsetX1/offsetY1 on one hero or on all enemies, and with offsetX2/offsetY2 on all heroes or
    * on one enemy.
    */
   public final void readFrom(PackedData data) {
      this.name = data.getString(0);
      this.requiredLevel = data.getInt(1);
      this.ownerId = data.getInt(2);
      this.damage = data.getInt(3);
      this.mpCost = data.getInt(4);
      this.guard = data.getInt(5);
      this.heal = data.getInt(6);
      this.iconIndex = data.getInt(8);
      this.description = data.getString(9);
      this.kind = data.getInt(10);
      this.animFile = data.getString(11);
      this.scope = data.getInt(17);
      this.offsetX1 = data.getInt(12);
      this.offsetY1 = data.getInt(13);
      this.offsetX2 = data.getInt(14);
      this.offsetY2 = data.getInt(15);
      this.hitFrames = data.getIntArray(16);
   }
}
