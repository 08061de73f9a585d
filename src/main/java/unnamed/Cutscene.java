/*
 * Runs a four-tab menu whose pages are the status, equipment, items and system page objects, each
 * built with this instance. While no page is open, update moves the highlighted tab, opens a page
 * or closes the menu; once pageActive is set, it passes input to the page in currentPage. tick
 * advances the hint timer and the current page's logic. paint draws the panel, the tab row, the
 * page, any hint and the action bar. All three do nothing while active is false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cutscene {
   private GameEngine keys = GameEngine.getInstance();
   public GameState gameData = GameState.getInstance();
   public boolean pageActive;
   /**
    * Highlighted tab, kept in 0..3 by wrapping at both ends.
    */
   private byte selectedIndex = 0;
   public TextLayout textLayout;
   /**
    * Page that update, tick and paint route to; it copies selectedIndex on every update while no
    * page is open.
    */
   private byte currentPage;
   private Image itemBackground;
   private Image selectedBackground;
   public Image itemStrip;
   public Image barStrip;
   public Image iconStrip3;
   public Image iconStrip6;
   public Image buttonImage;
   public Image numberImage;
   public Image closeImage;
   public Image hpIcon;
   public Image mpIcon;
   public Image expIcon;
   public Image weaponIcons;
   public Image equipIcons;
   public Image itemIcons;
   public Image accessoryIcons;
   public Image moneyIcon;
   public Image arrowImage;
   public String[] menuIconNames;
   public int digitWidth = 6;
   public int digitHeight = 7;
   public Backdrop menuBox;
   public boolean showingHint;
   public String hintText;
   /**
    * Counts ticks while showingHint is set; the hint hides on the tick after the count reaches 10.
    */
   public int hintTimer = 0;
   public boolean active;
   private int panelWidth = 164;
   private int panelHeight = 184;
   private MainPage statusPage;
   private EquipmentMenu equipmentPage;
   private SkillPanel itemsPage;
   private MenuScreen systemPage;

   public Cutscene() {
      this.initPages();
      this.currentPage = 0;
      this.active = true;
   }

   /**
    * Images are loaded before any page is built. Each page is created and given its first call
    * only if its field is still null, while textLayout and menuBox are replaced on every call.
    */
   private void initPages() {
      this.loadImages();
      this.textLayout = new TextLayout();
      this.menuBox = new Backdrop();
      if (this.statusPage == null) {
         this.statusPage = new MainPage(this);
         this.statusPage.reset();
      }

      if (this.equipmentPage == null) {
         this.equipmentPage = new EquipmentMenu(this);
         this.equipmentPage.rebuildLists();
      }

      if (this.itemsPage == null) {
         this.itemsPage = new SkillPanel(this);
         this.itemsPage.start();
      }

      if (this.systemPage == null) {
         this.systemPage = new MenuScreen(this);
         this.systemPage.init();
      }

   }

   private void loadImages() {
      this.itemBackground = ResourceUtil.loadImage("/sys/menuElements/bq_1.ps");
      this.selectedBackground = ResourceUtil.loadImage("/sys/menuElements/bq_2.ps");
      this.itemStrip = ResourceUtil.loadImage("/sys/menuElements/zi_1.ps");
      this.barStrip = ResourceUtil.loadImage("/sys/menuElements/zi_2.ps");
      this.iconStrip3 = ResourceUtil.loadImage("/sys/menuElements/zi_3.ps");
      this.iconStrip6 = ResourceUtil.loadImage("/sys/menuElements/zi_6.ps");
      this.buttonImage = ResourceUtil.loadImage("/sys/menuElements/anniu_1.ps");
      this.numberImage = ResourceUtil.loadImage("/sys/menuElements/number_1.ps");
      GameState.getInstance();
      // Entries 0, 1, 2 and 4 of the returned names are used below, so it must hold at least five.
      this.menuIconNames = GameState.loadIconNames();
      this.closeImage = ResourceUtil.loadImage("/sys/menuElements/fh.ps");
      String iconPath = "/sys/menuElements/";
      this.weaponIcons = ResourceUtil.loadImage(iconPath + this.menuIconNames[0]);
      this.equipIcons = ResourceUtil.loadImage(iconPath + this.menuIconNames[1]);
      this.itemIcons = ResourceUtil.loadImage(iconPath + this.menuIconNames[2]);
      this.accessoryIcons = ResourceUtil.loadImage(iconPath + this.menuIconNames[4]);
      this.hpIcon = ResourceUtil.loadImage("/sys/menuElements/ui_hp.ps");
      this.mpIcon = ResourceUtil.loadImage("/sys/menuElements/ui_mp.ps");
      this.expIcon = ResourceUtil.loadImage("/sys/menuElements/ui_exp.ps");
      this.moneyIcon = ResourceUtil.loadImage("/sys/menuElements/money.ps");
      this.arrowImage = ResourceUtil.loadImage("/sys/menuElements/arrow.ps");
   }

   public final void update() {
      if (this.active) {
         if (this.pageActive) {
            switch (this.currentPage) {
            case 0:
               this.statusPage.handleInput();
               break;
            case 1:
               this.equipmentPage.update();
               break;
            case 2:
               this.itemsPage.update();
               break;
            case 3:
               this.systemPage.handleInput();
               break;
            default:
            }
         } else {
            // This flag closes the menu: it clears gameMenuOpen, sets the battle state to 0 and
            // releases the backdrop images and the back buffer.
            if (this.keys.testFlag(262144)) {
               this.gameData.gameMenuOpen = false;
               this.gameData.mapScreen.state = 0;
               this.menuBox.releaseImages();
               ResourceUtil.releaseBackBuffer();
               GameEngine.clearFlags();
            }

            // Either flag moves the highlight one tab back, wrapping from 0 to 3.
            if (this.keys.testFlag(16384) || this.keys.testFlag(16)) {
               if (selectedIndex > 0) {
                  --selectedIndex;
               } else {
                  selectedIndex = 3;
               }
            }

            // Either flag moves it one tab on, wrapping from 3 to 0.
            if (this.keys.testFlag(32768) || this.keys.testFlag(64)) {
               if (selectedIndex < 3) {
                  ++selectedIndex;
                  System.out.println(new StringBuffer().append("choiceIndex").append(this.selectedIndex).toString());
               } else {
                  selectedIndex = 0;
               }
            }

            // Any of these five flags opens the highlighted page; from then on input goes to that
            // page instead.
            if (this.keys.testFlag(8192) || this.keys.testFlag(65536) || this.keys.testFlag(32) || this.keys.testFlag(256) || this.keys.testFlag(131072)) {
               this.pageActive = true;
            }

            // currentPage follows the highlight in the same call, so the shown page changes as
            // soon as the tab moves.
            this.currentPage = selectedIndex;
            GameEngine.clearFlags();
         }
      }

   }

   /**
    * Unlike update, this runs the current page's logic whether or not that page is open.
    */
   public final void tick() {
      if (this.active) {
         if (this.showingHint) {
            if (this.hintTimer < 10) {
               ++this.hintTimer;
            } else {
               this.showingHint = false;
               this.hintTimer = 0;
            }
         }

         switch (this.currentPage) {
         case 0:
            this.statusPage.update();
            break;
         case 1:
            this.equipmentPage.refresh();
            break;
         case 2:
            this.itemsPage.advance();
            break;
         case 3:
            this.systemPage.updateLogic();
            break;
         default:
         }
      }
   }

   public final void paint(Graphics mainG) {
      if (this.active) {
         int baseX = 42;
         int baseY = 78;
         int itemBgWidth = this.itemBackground.getWidth();
         int stripW = this.itemStrip.getWidth();
         // itemStrip holds 12 label rows of equal height: rows 6 to 9 label the four tabs, and
         // rows 0 to 3 label the highlighted one.
         int stripH = this.itemStrip.getHeight() / 12;
         this.menuBox.drawPanel(mainG, 32, 48, 0, this.panelWidth, this.panelHeight, false, true);

         int i;
         // Tabs sit 35 px apart from x 50 with their bottom at y 72 (anchor 36); each label is
         // centred over its tab with anchor 33, BOTTOM|HCENTER.
         for(i = 0; i < 4; ++i) {
            ResourceUtil.drawImage(mainG, this.itemBackground, 50 + i * 35, 72, 36);
            ResourceUtil.drawImageRegion(mainG, this.itemStrip, 0, (6 + i) * stripH, stripW, stripH, 0, 51 + i * 35 + (itemBgWidth >> 1), 72, 33);
         }

         // The highlighted tab is redrawn one pixel right and its label one pixel lower. Example:
         // selectedIndex 2 and a 30 px wide background put it at x 121 and the label centre at
         // 136.
         ResourceUtil.drawImage(mainG, this.selectedBackground, 51 + this.selectedIndex * 35, 72, 36);
         ResourceUtil.drawImageRegion(mainG, this.itemStrip, 0, this.selectedIndex * stripH, stripW, stripH, 0, 51 + this.selectedIndex * 35 + (itemBgWidth >> 1), 73, 33);
         switch (this.currentPage) {
         case 0:
            this.statusPage.paint(mainG, baseX, baseY);
            break;
         case 1:
            this.equipmentPage.render(mainG, baseX, baseY);
            break;
         case 2:
            this.itemsPage.paint(mainG, baseX, baseY);
            break;
         case 3:
            this.systemPage.render(mainG, baseX, baseY);
         }

         if (this.showingHint) {
            // The hint is centred at 120,160 with anchor 17, TOP|HCENTER, in colours 0xFF0000 and
            // 0xFFFFFF.
            ResourceUtil.drawOutlinedString(mainG, this.hintText, 120, 160, 16711680, 16777215, 17);
         }

         ButtonPanel.getInstance();
         // barStrip is cut into one column of four rows for the two button icons.
         ButtonPanel.drawActionBar(mainG, true, true, this.keys, this.buttonImage, this.barStrip, 1, 4);
      }

   }

   /**
    * Returns 2 when frameCount is a multiple of 4 and 0 otherwise: frame 8 gives 2, frame 9 gives
    * 0.
    */
   public final int getBlinkOffset() {
      return this.keys.frameCount % 4 == 0 ? 2 : 0;
   }

   /**
    * Draws only the right half of image at x, y with the given anchor: a 40 px wide image shows
    * columns 20 to 39, and a 41 px one also shows 20 to 39. A null image draws nothing.
    */
   public static void drawHalfImage(Graphics g, int x, int y, Image image, int anchor) {
      if (image != null) {
         int halfWidth = image.getWidth() / 2;
         int height = image.getHeight();
         ResourceUtil.drawImageRegion(g, image, 1 * halfWidth, 0, halfWidth, height, 0, x, y, anchor);
      }

   }
}
