/*
 * Drives a title menu as a state machine held in screenState: state 0 asks whether to turn music
 * on, state 2 is the menu itself, and the other states show the archive, sound, help or about
 * pages or lead to a scene change, a link or a loop stop. load() reads images and text and picks
 * the menu layout and the first state. update() turns input flags into state changes, reset()
 * performs the side effects of states 3, 8 and 9, and paint() draws the page the current state
 * selects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

public final class MusicOptionScreen implements GameScene {
   private GameState config = GameState.getInstance();
   private GameEngine input = GameEngine.getInstance();
   private Image backImage;
   private Image stripImage;
   private Image addMenuImage;
   private Image smallButtonImage;
   private Image buttonImage;
   private int selectedIndex;
   private String[] aboutLines;
   public ArchiveMenu archiveMenu;
   private byte screenState;
   public Backdrop frame;
   private Image arrowImage;
   private Image bigArrowImage;
   private Image dividerImage;
   public int helpLineChars = 12;
   private String addMenuText;
   private boolean hasAddMenu;
   private String addMenuLink;
   public int revealHeight;
   private boolean pendingExit;
   private String[] helpLines;
   public int helpScroll;
   private int soundIndex;
   /**
    * Codes 0 to 5 pick both the page and a row of the six-row strip image; the -1 entry is drawn
    * from addMenuImage instead.
    */
   public byte[] menuItems;
   private int textTop;

   public final void load() {
      GameState.getInstance().loadSmsRecord();
      this.pendingExit = false;
      this.config.musicSupported = true;
      // loadImages() must run before the layout is chosen, because it is what sets hasAddMenu from
      // the addMenu text.
      this.loadImages();
      if (this.config.musicSupported) {
         if (this.hasAddMenu) {
            this.setMenuItems(0);
         } else {
            this.setMenuItems(1);
         }
         this.config.musicPath = "/music/piantou.mid";
         this.config.musicLoops = -1;
      } else {
         if (this.hasAddMenu) {
            this.setMenuItems(2);
         } else {
            this.setMenuItems(3);
         }
      }

      this.frame = new Backdrop();
      // The music prompt (state 0) is shown only while the engine's shared loading flag is unset;
      // setting the flag here sends later loads straight to the menu (state 2).
      if (this.input.loading) {
         this.screenState = 2;
      } else {
         this.screenState = 0;
         this.input.loading = true;
      }

      this.input.active = true;
      System.gc();
   }

   // -1 marks the optional add-menu entry
   private void setMenuItems(int mode) {
      // Modes 0 and 1 include code 2, the sound page, while modes 2 and 3 leave it out; modes 0
      // and 2 also put the -1 entry third in the list.
      if (mode == 0) {
         this.menuItems = new byte[]{0, 1, -1, 2, 3, 4, 5};
      }

      if (mode == 1) {
         this.menuItems = new byte[]{0, 1, 2, 3, 4, 5};
      }

      if (mode == 2) {
         this.menuItems = new byte[]{0, 1, -1, 3, 4, 5};
      }

      if (mode == 3) {
         this.menuItems = new byte[]{0, 1, 3, 4, 5};
      }
   }

   private void loadImages() {
		this.backImage = ResourceUtil.loadImage("/sys/menuElements/back.ps");
		this.stripImage = ResourceUtil.loadImage("/sys/menuElements/zi_4.ps");
		this.smallButtonImage = ResourceUtil.loadImage("/sys/menuElements/zi_2.ps");
		this.buttonImage = ResourceUtil.loadImage("/sys/menuElements/anniu_1.ps");
		String menuText = ResourceUtil.readTextFile("/sys/m.ps");
		String section = ResourceUtil.substringBetween(menuText, "aboutus", "aboutusend");
		// Splits the "aboutus" section into lines at most 230 pixels wide for paintAbout().
		this.aboutLines = ResourceUtil.splitAndWrap(section, "\r\n", 230);
		this.addMenuText = ResourceUtil.getValueByKey(menuText, "addMenu");
		this.addMenuLink = ResourceUtil.getValueByKey(menuText, "addMenuLink");
		this.arrowImage = ResourceUtil.loadImage("/sys/menuElements/arrow.ps");
		this.bigArrowImage = ResourceUtil.loadImage("/sys/menuElements/bigArrow.ps");
		this.dividerImage = ResourceUtil.loadImage("/sys/menuElements/ditiao.ps");
		section = ResourceUtil.readTextFile("/sys/about.txt");
		section = ResourceUtil.substringBetween(section, "help1:", "help1End");
		// Wrap width is one glyph's width times helpLineChars (12), so each help line holds about
		// twelve full-width characters.
		this.helpLines = ResourceUtil.splitAndWrap(section, "\r\n", ResourceUtil.smallFont.stringWidth("哈") * this.helpLineChars);
		// hasAddMenu is true only for a non-null, non-empty addMenu value, and only then is
		// addMenuImage loaded; code -1 is placed in menuItems only in that case.
		if (this.addMenuText != null && !this.addMenuText.equals("")) {
			this.hasAddMenu = true;
		} else {
			this.hasAddMenu = false;
		}

		if (this.hasAddMenu) {
			this.addMenuImage = ResourceUtil.loadImage("/sys/addmenu.ps");
		}

	}

   public final void update() {
      switch (this.screenState) {
         case 0:
            // Either answer goes to state 1 if pendingExit is set and to state 2 otherwise. Only
            // the first flag stores musicOn as true and starts the track chosen in load().
            if (this.input.testFlag(131072)) {
               this.config.musicOn = true;
               this.input.playSound(this.config.musicPath, this.config.musicLoops);
               if (this.pendingExit) {
                  this.screenState = 1;
               } else {
                  this.screenState = 2;
               }
            } else if (this.input.testFlag(262144)) {
               this.config.musicOn = false;
               if (this.pendingExit) {
                  this.screenState = 1;
               } else {
                  this.screenState = 2;
               }
            }

            GameEngine.clearFlags();
            break;
         case 1:
            break;
         case 2:
            // The first four flags move the selection back and the next four move it forward, both
            // wrapping; e.g. with seven entries, going back from 0 lands on 6. Any move sets
            // revealHeight to 0, so the new title opens again from its middle.
            if (this.input.testFlag(4096) || this.input.testFlag(4) || this.input.testFlag(16384) || this.input.testFlag(16)) {
               this.revealHeight = 0;
               if (this.selectedIndex > 0) {
                  --this.selectedIndex;
               } else {
                  this.selectedIndex = this.menuItems.length - 1;
               }
            }

            if (this.input.testFlag(8192) || this.input.testFlag(256) || this.input.testFlag(32768) || this.input.testFlag(64)) {
               this.revealHeight = 0;
               if (this.selectedIndex < this.menuItems.length - 1) {
                  ++this.selectedIndex;
               } else {
                  this.selectedIndex = 0;
               }
            }

            // Confirm maps the selected code to a state: -1 to 8, 0 to 3, 1 to 4 (after opening a
            // fresh ArchiveMenu), 2 to 5, 3 to 6, 4 to 7 and 5 to 9.
            if (this.input.testFlag(65536) || this.input.testFlag(32)) {
               if (this.menuItems[this.selectedIndex] == -1) {
                  this.screenState = 8;
               } else if (this.menuItems[this.selectedIndex] == 0) {
                  this.screenState = 3;
               } else if (this.menuItems[this.selectedIndex] == 1) {
                  this.archiveMenu = new ArchiveMenu();
                  this.archiveMenu.open((byte)1, 3, true);
                  this.screenState = 4;
               } else if (this.menuItems[this.selectedIndex] == 2) {
                  this.screenState = 5;
               } else if (this.menuItems[this.selectedIndex] == 3) {
                  this.screenState = 6;
               } else if (this.menuItems[this.selectedIndex] == 4) {
                  this.screenState = 7;
               } else if (this.menuItems[this.selectedIndex] == 5) {
                  this.screenState = 9;
               }
            }

            GameEngine.clearFlags();
            break;
         case 3:
            break;
         case 4:
            // Leaving drops the ArchiveMenu, so the next visit builds a new one; otherwise every
            // update is passed on to it, and this case does not clear the flags.
            if (this.input.testFlag(262144)) {
               this.screenState = 2;
               this.archiveMenu = null;
            } else {
               this.archiveMenu.update();
            }
            break;
         case 5:
            if (this.input.testFlag(262144)) {
               this.screenState = 2;
            } else if (this.input.testFlag(131072) || this.input.testFlag(65536) || this.input.testFlag(32) || this.input.testFlag(131072)) {
               if (this.soundIndex == 0) {
                  GameState.getInstance().musicOn = true;
                  this.input.playSound(this.config.musicPath, this.config.musicLoops);
               } else if (this.soundIndex == 1) {
                  GameState.getInstance().musicOn = false;
                  this.input.stopSound();
               }
            } else if (this.input.testFlag(4096) || this.input.testFlag(4)) {
               this.soundIndex = 0;
            } else if (this.input.testFlag(8192) || this.input.testFlag(256)) {
               this.soundIndex = 1;
            }

            GameEngine.clearFlags();
            break;
         case 6:
            // Back is checked first. If an up flag is set, the scroll moves up by 20 while it is
            // above 0, and the down test is skipped.
            if (this.input.testFlag(262144)) {
               this.screenState = 2;
               this.helpScroll = 0;
            } else if (!this.input.testFlag(4096) && !this.input.testFlag(4)) {
               // Scrolls 20 pixels per press down to (helpLines.length - 2) * fontHeight + 3. The
               // scroll goes back to 0 when the page is left, so it reopens at the top.
               if ((this.input.testFlag(8192) || this.input.testFlag(256)) && this.helpScroll < (this.helpLines.length - 2) * ResourceUtil.fontHeight + 3) {
                  // The bound is checked before adding, so the scroll can pass it by up to 19
                  // pixels: if fontHeight were 16 with 10 lines, the limit is 8 * 16 + 3 = 131 and
                  // the scroll stops at 140.
                  this.helpScroll += 20;
               }
            } else if (this.helpScroll > 0) {
               this.helpScroll -= 20;
            }
            break;
         case 7:
            // Case 7 falls through into case 8, which does nothing, so the about page reacts only
            // to the back flag.
            if (this.input.testFlag(262144)) {
               this.screenState = 2;
            }
         case 8:
            break;
         default:
            break;
      }

   }

   public final void reset() {
      switch (this.screenState) {
         case 0:
            break;
         case 1:
            break;
         case 2:
            if (this.hasAddMenu) {
               if (this.config.musicSupported && this.menuItems[this.selectedIndex] == -1) {
                  break;
               }
            } else if (this.config.musicSupported) {
               break;
            }
            break;
         case 3:
            this.config.changeScene((byte)3);
            break;
         case 4:
            break;
         case 5:
            break;
         case 6:
            break;
         case 7:
            break;
         case 8:
            // Case 8 falls through to case 9, so choosing the link entry both requests the URL and
            // runs stopLoop().
            openUrl(this.addMenuLink);
         case 9:
            this.input.stopLoop();
         default:
            break;
      }
   }

   public final void paint(Graphics g) {
      switch (this.screenState) {
         case 0:
            g.setColor(6750207);
            g.drawString("是否开启音乐？", 120, 160 + GameFonts.textOffsetY, 33);
            g.drawString("(关闭音乐，游戏更加流畅)", 120, 170 + GameFonts.textOffsetY, 17);
            g.setColor(16763904);
            String leftLabel;
            String rightLabel;
            // debugFlag swaps which corner shows on and which shows off. The labels are anchored
            // bottom-left at x 2 and bottom-right at x 238.
            if (GameFonts.debugFlag) {
               leftLabel = "关";
               rightLabel = "开";
            } else {
               leftLabel = "开";
               rightLabel = "关";
            }

            g.drawString(leftLabel, 2, 318 + GameFonts.textOffsetY, 36);
            g.drawString(rightLabel, 238, 318 + GameFonts.textOffsetY, 40);
            break;
         case 1:
            break;
         case 2:
            this.paintBackground(g);
            break;
         case 3:
            break;
         case 4:
            // The page title is the strip row of the selected code, one sixth of the strip's
            // height, drawn above a panel whose slots ArchiveMenu draws.
            int width = this.stripImage.getWidth();
            int rowHeight = this.stripImage.getHeight() / 6;
            this.frame.drawPanel(g, 32, 48, 0, 164, 184, false, true);
            ResourceUtil.drawImageRegion(g, this.stripImage, 0, this.menuItems[this.selectedIndex] * rowHeight, width, rowHeight, 0, 120, 30, 17);
            this.archiveMenu.paintSlots(g, 3, 42, 78);
            if (GameFonts.debugFlag) {
               ButtonPanel.getInstance();
               ButtonPanel.drawActionBar(g, true, true, this.input, this.buttonImage, this.smallButtonImage, 1, 4);
            } else {
               ButtonPanel.getInstance();
               ButtonPanel.drawActionBar(g, true, true, this.input, this.buttonImage, this.smallButtonImage, 1, 4);
            }
            break;
         case 5:
            this.frame.drawPanel(g, 32, 48, 0, 164, 184, false, true);
            this.paintSoundToggle(g, this.soundIndex, 42, 78);
            break;
         case 6:
            this.paintHelp(g);
            break;
         case 7:
            this.paintAbout(g);
         case 8:
         default:
            break;
      }

   }

   public final void unload() {
   }

   /**
    * Any exception from platformRequest is printed and swallowed, so reset() goes on to stopLoop()
    * even if the URL cannot be opened.
    */
   private static void openUrl(String url) {
      try {
         Main.getInstance().platformRequest(url);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void paintBackground(Graphics g) {
      int width;

      if (this.backImage != null) {
         ResourceUtil.drawImage(g, this.backImage, 0, 0, 20);
      }

      width = this.stripImage.getWidth();
      int rowHeight = this.stripImage.getHeight() / 6;
      // revealHeight grows by 2 on each paint until it passes half the divider height, and the
      // clip band is centred on the divider. E.g. with a divider 20 pixels high it grows to 12,
      // giving a band from y 276 to 300, so the title opens from its middle.
      if (this.revealHeight <= this.dividerImage.getHeight() / 2) {
         this.revealHeight += 2;
      }

      // Six divider copies are laid side by side from x 0 to form the bar behind the title.
      for(int col = 0; col < 6; ++col) {
         ResourceUtil.drawImage(g, this.dividerImage, col * this.dividerImage.getWidth(), 278, 20);
      }

      g.setClip(0, 278 + this.dividerImage.getHeight() / 2 - this.revealHeight, 240, 2 * this.revealHeight);
      if (this.menuItems[this.selectedIndex] == -1) {
         ResourceUtil.drawImageRegion(g, this.addMenuImage, 0, 0, width, rowHeight, 0, 120, 278, 17);
      } else {
         ResourceUtil.drawImageRegion(g, this.stripImage, 0, this.menuItems[this.selectedIndex] * rowHeight, width, rowHeight, 0, 120, 278, 17);
      }

      // The clip returns to the full 240 x 320 screen before the arrows are drawn; otherwise they
      // would be cut to the title band.
      g.setClip(0, 0, 240, 320);
      // The left arrow is anchored by its top-right corner 3 pixels left of the strip. The right
      // arrow is a transformed copy of the same image, anchored top-left 3 pixels right of the
      // strip. bobOffset() pushes both outward by 2 pixels on every fourth frame.
      ResourceUtil.drawImage(g, this.bigArrowImage, (240 - this.stripImage.getWidth() >> 1) - 3 - bobOffset(), 281, 24);
      ResourceUtil.drawImageRegion(g, this.bigArrowImage, 0, 0, this.bigArrowImage.getWidth(), this.bigArrowImage.getHeight(), 2, (240 + this.stripImage.getWidth() >> 1) + 3 + bobOffset(), 281, 20);
   }

   private void paintAbout(Graphics g) {
      int fontHeight = ResourceUtil.smallFont.getHeight();
      int width = this.stripImage.getWidth();
      int rowHeight = this.stripImage.getHeight() / 6;
      ResourceUtil.drawImageRegion(g, this.stripImage, 0, this.menuItems[this.selectedIndex] * rowHeight, width, rowHeight, 0, 120, 34, 17);
      this.textTop = 80;
      g.setColor(16777215);
      if (this.aboutLines != null) {
         for(int line = 0; line < this.aboutLines.length; ++line) {
            g.drawString(this.aboutLines[line], 5, this.textTop + fontHeight + 9 + fontHeight * line + GameFonts.textOffsetY, 20);
         }
      }

      g.setClip(0, 0, 240, 320);
      if (GameFonts.debugFlag) {
         ButtonPanel.getInstance();
         ButtonPanel.drawActionBar(g, true, false, this.input, this.buttonImage, this.smallButtonImage, 1, 4);
      } else {
         ButtonPanel.getInstance();
         ButtonPanel.drawActionBar(g, false, true, this.input, this.buttonImage, this.smallButtonImage, 1, 4);
      }

   }

   private void paintSoundToggle(Graphics g, int selected, int x, int y) {
      int width = this.stripImage.getWidth();
      int rowHeight = this.stripImage.getHeight() / 6;
      ResourceUtil.drawImageRegion(g, this.stripImage, 0, this.menuItems[this.selectedIndex] * rowHeight, width, rowHeight, 0, 120, 30, 17);
      int row = 0;

      // Two 80 x 22 boxes sit 32 pixels apart, row 0 for on and row 1 for off; the selected one
      // gets a second outline one pixel larger on each side.
      while(row < 2) {
         g.setColor(5133803);
         g.fillRoundRect(x + 37, y + 50 + row * 32, 80, 22, 6, 6);
         g.setColor(13817087);
         g.drawRoundRect(x + 37, y + 50 + row * 32, 80, 22, 6, 6);
         if (row == selected) {
            g.setColor(16771588);
            g.drawRoundRect(x + 37, y + 50 + row * 32, 80, 22, 6, 6);
            g.drawRoundRect(x + 37 - 1, y + 50 + row * 32 - 1, 82, 24, 6, 6);
         }

         ++row;
      }

      // row is reused here as a pixel offset. The label that matches the current musicOn state is
      // drawn in the other colour and shifted 1 pixel right and down.
      if (GameState.getInstance().musicOn) {
         row = 1;
         g.setColor(16763904);
      } else {
         row = 0;
         g.setColor(6750207);
      }

      g.drawString("开启音乐", 120 + row, y + 50 + 0 + 3 + row + GameFonts.textOffsetY, 17);
      if (!GameState.getInstance().musicOn) {
         row = 1;
         g.setColor(16763904);
      } else {
         row = 0;
         g.setColor(6750207);
      }

      g.drawString("关闭音乐", 120 + row, y + 50 + 32 + 3 + row + GameFonts.textOffsetY, 17);
      if (GameFonts.debugFlag) {
         ButtonPanel.getInstance();
         ButtonPanel.drawActionBar(g, true, false, this.input, this.buttonImage, this.smallButtonImage, 1, 4);
      } else {
         ButtonPanel.getInstance();
         ButtonPanel.drawActionBar(g, false, true, this.input, this.buttonImage, this.smallButtonImage, 1, 4);
      }

   }

   private void paintHelp(Graphics g) {
      int lineStep = ResourceUtil.fontHeight + 2;
      int width = this.stripImage.getWidth();
      int rowHeight = this.stripImage.getHeight() / 6;
      // viewHeight is what remains of the 320-pixel screen after the title at y 30, a 15-pixel gap
      // and 25 pixels at the bottom; e.g. a 30-pixel strip row leaves 320 - 100 = 220.
      int viewHeight = 320 - (30 + rowHeight + 15 + 25);
      ResourceUtil.drawImageRegion(g, this.stripImage, 0, this.menuItems[this.selectedIndex] * rowHeight, width, rowHeight, 0, 120, 30, 17);
      // Arrows sit just above and just below the text window, and each moves 2 pixels away from it
      // on every fourth frame.
      ResourceUtil.drawImageRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 5, 120, 30 + rowHeight + 15 - bobOffset(), 33);
      ResourceUtil.drawImageRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6, 120, 30 + rowHeight + 15 + viewHeight + bobOffset(), 17);
      // Text is clipped to the window. Each line is drawn fontHeight + 2 pixels below the previous
      // one and moved up by helpScroll.
      g.setClip(5, 30 + rowHeight + 15, 230, viewHeight);
      g.setColor(255, 204, 0);
      int line = 0;

      while(line < this.helpLines.length) {
         g.drawString(this.helpLines[line], 7, -this.helpScroll + line * lineStep + 30 + rowHeight + 15 + GameFonts.textOffsetY, 20);
         ++line;
      }

      g.setClip(0, 0, 240, 320);
      if (GameFonts.debugFlag) {
         ButtonPanel.getInstance();
         ButtonPanel.drawActionBar(g, true, false, this.input, this.buttonImage, this.smallButtonImage, 1, 4);
      } else {
         ButtonPanel.getInstance();
         ButtonPanel.drawActionBar(g, false, true, this.input, this.buttonImage, this.smallButtonImage, 1, 4);
      }

   }

   // arrows shift by 2 pixels every fourth frame
   private int bobOffset() {
      if (this.input.frameCount % 4 == 0) {
         return 2;
      } else {
         return 0;
      }
   }
}
