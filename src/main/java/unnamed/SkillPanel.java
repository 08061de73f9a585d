/*
 * Runs the inventory page as a three-state screen: an item list with a scrolling cursor, a
 * use/discard menu, and a role picker that applies the chosen item. update() reads the input flags
 * and moves between states, changing GameState's item list and role stats. advance() refreshes the
 * cached item text and steps the sliding role animation and the sparkle animations. paint() draws
 * the current state. All three share the cursor, offset and flag fields, and a role slide started
 * in update() runs in advance() with input paused until it ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 物品面板
public final class SkillPanel {
  /**
   * Owner of the page: its pageActive flag gates all input here, and it supplies the hint fields,
   * images, blink offset and text layout used by paint.
   */
  public Cutscene game;
  /**
   * Index of the item on the top visible row; up, down and removal all keep selectedIndex equal to
   * scrollOffset plus selectedRow.
   */
  public short scrollOffset;
  public byte selectedIndex;
  /**
   * Row of the cursor inside the visible window, from 0 to visibleRows - 1.
   */
  public byte selectedRow;
  /**
   * Refreshed from the item list size on each advance(), so update() works with the count from the
   * last advance.
   */
  public int itemCount;
  /**
   * Name of the selected item, drawn over its row in highlight color; null makes advance() reload
   * it from the current selection.
   */
  public String heading;
  /**
   * Number of list rows shown; it stays 0 until start() sets it to 4.
   */
  private int visibleRows;
  private GameEngine input = GameEngine.getInstance();
  private GameState party = GameState.getInstance();
  /**
   * Text of the selected item, with its wrapped form in wrappedLines; advance() rebuilds both
   * whenever they are null.
   */
  private String description;
  private char[][] wrappedLines;
  /**
   * Labels are indexed by the codes stored in actionOptions, not by menu position.
   */
  public String[] actionNames = { "使用", "丢弃", "不能操作" };
  /**
   * Option codes in menu order; confirming in state 1 dispatches on the code, 0 for use and 1 for
   * discard.
   */
  public byte[] actionOptions;
  /**
   * Cursor into actionOptions, wrapping at both ends.
   */
  public byte actionIndex;
  // 0: 物品列表, 1: 操作菜单, 2: 选择人物
  private byte state;
  private byte actionChoice;
  /**
   * Per-role draw offsets indexed by role index, not by draw slot; at rest role 0 sits at (30,
   * 30), role 1 at (60, 0) and role 2 at (0, 0).
   */
  public int[] offsetX = { 30, 60, 0 };
  public int[] offsetY = { 30, 0, 0 };
  /**
   * Target x values for role 0 in advance(): 30 at rest, 60 after a shift right and 0 after a
   * shift left.
   */
  public final int[] restOffsets = { 30, 60, 0 };
  /**
   * Set while the roles are turned away from rest; the opposite press sets returning, and
   * advance() clears both once role 0 is back at its rest x.
   */
  public boolean shiftedLeft;
  public boolean shiftedRight;
  public boolean returning;
  /**
   * False while the roles slide; paint draws stat bars and the sparkle only when it is true.
   */
  public boolean settled = true;
  /**
   * Draw order in paint: slot k draws roles[slotOrder[k]], so later slots cover earlier ones; the
   * single sparkle also uses the offset of slotOrder[0].
   */
  public int[] slotOrder = { 0, 1, 2 };
  /**
   * Animation index per role, passed to each role's advance and draw; advance() sets values 4 to 7
   * during a slide and 0 at rest.
   */
  public int[] slotFrames = { 0, 0, 0 };
  /**
   * Role that a single-target item is applied to and whose bars are shown.
   */
  private byte focusIndex;
  /**
   * Set once the effect is applied; the item leaves the list only on the next confirm, and until
   * then other input in state 2 is ignored.
   */
  private boolean applied;
  /**
   * Cleared during a slide; the direction arrows are drawn only when true.
   */
  public boolean stationary = true;
  /**
   * Sparkle animations, one per affected role; advance() releases each and nulls its slot once it
   * reaches its last frame.
   */
  public SpriteAnimation[] animators;
  public SpriteAnimation tigerAnimation;
  /**
   * Pixels moved per frame during a slide; with 3, the 30-pixel move of role 0 takes 10 frames.
   */
  public int moveStep = 3;

  /**
   * Stores the owner only; visibleRows stays 0 and the tiger stays unloaded until start() runs.
   */
  public SkillPanel(Cutscene game){this.game = game;}
  
  public final void start() { loadTigerAnimation(); visibleRows = 4; }

  /**
   * Kind 4 items can only be used when party.autoSaveOn is set, so the tiger is loaded only then;
   * the kind 4 paths check it for null.
   */
  private void loadTigerAnimation() {
    if (party.autoSaveOn)
      tigerAnimation = new SpriteAnimation("/role/tiger.ani", "/role/");
  }

  /**
   * Handles one round of input for the current state, then drops the cached text on any key and
   * clears the flags; with the page inactive only that clearing runs.
   */
  public final void update() {
    if (game.pageActive) {
      switch (state) {
        case 0: 
          // Back closes the page and resets cursor and cached text; the same call still goes on to
          // test the other flags.
          if (input.testFlag(262144)) { 
            game.pageActive = false; 
            scrollOffset = 0; 
            selectedIndex = 0; 
            selectedRow = 0; 
            description = null; 
            wrappedLines = null; 
          }
          // Moving up from item 0 wraps to the last item. When all items fit, the row equals the
          // index; otherwise the window scrolls so the last item is on the bottom row, e.g. 6
          // items and 4 rows give scrollOffset 2 and selectedRow 3.
          if (input.testFlag(4096) || input.testFlag(4)) {
            if (selectedIndex > 0) {
              selectedIndex--;
              if (selectedRow > 0) { selectedRow--; } else {
                selectedRow = 0;
                if (scrollOffset > 0) scrollOffset--;
              }
            } else if (itemCount < visibleRows) {
              selectedIndex = (byte)(itemCount - 1); scrollOffset = 0; selectedRow = (byte)(itemCount - 1);
            } else {
              selectedIndex = (byte)(itemCount - 1); scrollOffset = (byte)(itemCount - 1 - (visibleRows - 1)); selectedRow = (byte)(visibleRows - 1);
            }
          }
          // Moving down steps the row until the bottom row, then scrolls the window; past the last
          // item the cursor wraps to the top with no scroll.
          if (input.testFlag(8192) || input.testFlag(256)) {
            if (selectedIndex < itemCount - 1) {
              selectedIndex++;
              if (selectedRow < visibleRows - 1) selectedRow++;
              else {
                selectedRow = (byte)(visibleRows - 1);
                // With the cursor on the bottom row and not on the last item, both tests hold, so
                // the window always scrolls by one here.
                if (selectedIndex > visibleRows - 1 && scrollOffset < itemCount - visibleRows) scrollOffset++;
              }
            } else { 
              selectedIndex = 0; 
              scrollOffset = 0; 
              selectedRow = 0; 
            }
          }
          // Confirm opens the use/discard menu, except for kind 3 items, which only show a hint,
          // and kind 4 items, which also need party.autoSaveOn.
          if (input.testFlag(65536) || input.testFlag(32) || input.testFlag(32768) || input.testFlag(64)) {
            if (((ObjectDef)party.itemList.elementAt(selectedIndex)).kind == 3) { 
              game.showingHint = true; 
              game.hintText = "不能使用"; 
            } else if (((ObjectDef)party.itemList.elementAt(selectedIndex)).kind == 4) { 
              if (!party.autoSaveOn) { 
                game.showingHint = true; 
                game.hintText = "不能使用"; 
              } else { 
                state = 1; 
                actionOptions = new byte[2]; 
                actionOptions[0] = 0; 
                actionOptions[1] = 1; 
              }
            } else {
              state = 1; 
              actionOptions = new byte[2]; 
              actionOptions[0] = 0; 
              actionOptions[1] = 1;
            }
          }
          break;
        case 1: 
          // Back returns to the list with the menu cursor reset; up and down wrap over the
          // options.
          if (input.testFlag(262144) || input.testFlag(16384) || input.testFlag(16)) { 
            state = 0; 
            actionIndex = 0; 
          }
          if (input.testFlag(4096) || input.testFlag(4)) {
            if (actionIndex > 0) actionIndex--; 
            else actionIndex = (byte)(actionOptions.length - 1);
          }
          if (input.testFlag(8192) || input.testFlag(256)) {
            if (actionIndex < actionOptions.length - 1) actionIndex++; 
            else actionIndex = 0;
          }
          // Use goes on to role selection; discard removes one unit at once and returns to the
          // list.
          if (input.testFlag(65536) || input.testFlag(32)) {
            actionChoice = actionOptions[actionIndex];
            switch (actionChoice) {
              case 0: 
                // "Use" moves to role selection. For single-target items (scope 0) with more than
                // one role, slot 0 is lowered by 30 so the focused role stands apart. Kind 4 items
                // keep their offsets, because that state shows the tiger instead of the roles.
                state = 2;
                if (((ObjectDef)party.itemList.elementAt(selectedIndex)).kind != 4) {
                  if (((ObjectDef)party.itemList.elementAt(selectedIndex)).scope == 0) {
                    if (GameState.roles.length > 1) { offsetY[0] = 30; offsetY[1] = 0; offsetY[2] = 0; }
                    else { offsetY[0] = 0; offsetY[1] = 0; offsetY[2] = 0; }
                  } else { offsetY[0] = 0; offsetY[1] = 0; offsetY[2] = 0; }
                }
                actionIndex = 0; 
                break;
              case 1:
                removeSelectedItem(); 
                actionIndex = 0; 
                state = 0; 
                break;
            }
          }
          break;
        case 2:
          // After the effect has been applied only confirm is handled: it consumes one unit,
          // returns to the list and restores the rest layout.
          if (applied) {
            if (input.testFlag(65536) || input.testFlag(32)) { 
              removeSelectedItem(); 
              applied = false; 
              state = 0; 
              resetOffsets(); 
            }
            break;
          }
          // Back returns to the use/discard menu and restores the rest layout.
          if (input.testFlag(262144)) {
            state = 1; 
            resetOffsets();
          }
          // Confirm builds the sparkles and applies the effect; applied then keeps later updates
          // from applying it again.
          if (input.testFlag(65536) || input.testFlag(32)) {
            // Scope 1 items affect every role at once and get one sparkle animation per role.
            // Other items affect one target: the tiger's energy for kind 4, or else the focused
            // role.
            if (((ObjectDef)GameState.getInstance().itemList.elementAt(selectedIndex)).scope == 1) {
              animators = new SpriteAnimation[GameState.roles.length];
              for (int i = 0; i < GameState.roles.length; i++) { 
                animators[i] = new SpriteAnimation("/role/pika.ani", "/role/"); 
                applyItemEffect(GameState.roles[i]); 
              }
            } else {
              animators = new SpriteAnimation[1];
              animators[0] = new SpriteAnimation("/role/pika.ani", "/role/");
              if (((ObjectDef)GameState.getInstance().itemList.elementAt(selectedIndex)).kind == 4) {
                party.addEnergy(((ObjectDef)GameState.getInstance().itemList.elementAt(selectedIndex)).mpRestore);
              } else { 
                applyItemEffect(GameState.roles[focusIndex]); 
              }
            }
            applied = true;
          }
          // Left and right only rotate the roles for items whose scope is not 1.
          if (((ObjectDef)party.itemList.elementAt(selectedIndex)).scope != 1) {
            if (input.testFlag(16384) || input.testFlag(16)) {
              if (GameState.roles.length > 1) {
                // A press from a shifted position starts the return: focus goes back to role 0,
                // returning is set, and input pauses until advance() ends the slide.
                if (shiftedRight) {
                  if (GameState.roles.length > 2) { slotOrder[0] = 1; slotOrder[1] = 2; slotOrder[2] = 0; }
                  focusIndex = 0; 
                  returning = true; 
                  input.paused = true; 
                  settled = false; 
                } else {
                  // With three roles a left shift focuses role 2 and draws it last; with two roles
                  // it focuses role 1.
                  if (GameState.roles.length > 2) { slotOrder[0] = 2; slotOrder[1] = 1; slotOrder[2] = 0; focusIndex = 2; } 
                  else { focusIndex = 1; }
                  shiftedLeft = true; 
                  input.paused = true; 
                  settled = false; 
                }
              }
            }
            if (input.testFlag(32768) || input.testFlag(64)) {
              if (GameState.roles.length > 1) {
                if (shiftedLeft) {
                  if (GameState.roles.length > 2) { slotOrder[0] = 2; slotOrder[1] = 0; slotOrder[2] = 1; }
                  focusIndex = 0; 
                  returning = true; 
                  input.paused = true; 
                  settled = false; 
                } else {
                  // A right shift from rest needs three roles; with two, right only undoes a left
                  // shift.
                  if (GameState.roles.length > 2) {
                    slotOrder[0] = 1; slotOrder[1] = 0; slotOrder[2] = 2; focusIndex = 1;
                    shiftedRight = true; 
                    input.paused = true; 
                    settled = false; 
                  }
                }
              }
            }
          }
          break;
      }
    }
    // Any key press drops the cached name and text, so the next advance() reloads them for the
    // item now selected.
    if (input.hasKeyFlag()) { 
      wrappedLines = null; 
      description = null; 
      heading = null; 
    }
    GameEngine.clearFlags();
  }

  /**
   * Per-frame step: refreshes the count and cached text, animates the tiger or the role slide in
   * state 2, and steps the sparkles.
   */
  public final void advance() {
    if (!game.pageActive) { heading = null; description = null; wrappedLines = null; }
    itemCount = GameState.getInstance().itemList.size();
    if (itemCount > 0) {
      // Name and text load only when null, so they change only after update() drops them; an empty
      // list closes the page instead.
      if (heading == null) heading = ((ObjectDef)GameState.getInstance().itemList.elementAt(selectedIndex)).name;
      if (description == null) description = ((ObjectDef)GameState.getInstance().itemList.elementAt(selectedIndex)).desc;
    } else { game.pageActive = false; }
    // Wrapping runs once per new description and only while the page is active; paint draws the
    // result in state 0.
    if (game.pageActive && wrappedLines == null && description != null) {
      game.textLayout.reset(); 
      wrappedLines = game.textLayout.wrapColored(description, 7);
    }
    switch (state) {
      case 2:
        // Kind 4 items show the tiger instead of the roles, so no slide is animated for them.
        if (((ObjectDef)party.itemList.elementAt(selectedIndex)).kind == 4) {
          if (party.autoSaveOn && tigerAnimation != null) tigerAnimation.advance(0);
          break;
        }
        for (int i = 0; i < GameState.roles.length; i++) 
          GameState.roles[i].animation.advance(slotFrames[i]);
        // A right slide moves role 0 by (+3, -3), role 1 by (-6, 0) and role 2 by (+3, +3) each
        // frame until role 0's x reaches 60; from rest, 10 frames take (30,30), (60,0), (0,0) to
        // (60,0), (0,0), (30,30). The return runs the same steps backwards until x is 30.
        if (shiftedRight) {
          if (returning) {
            if (offsetX[0] > restOffsets[0]) {
              stationary = false;
              offsetX[0] -= moveStep; offsetY[0] += moveStep; slotFrames[0] = 4;
              offsetX[1] += moveStep * 2; offsetY[1] = 0; slotFrames[1] = 7;
              offsetX[2] -= moveStep; offsetY[2] -= moveStep; slotFrames[2] = 5;
            } else {
              // Reaching rest clears the shift flags, zeroes the animation indices and unpauses
              // input.
              stationary = true; for (int i = 0; i < slotFrames.length; i++) slotFrames[i] = 0; returning = false; 
              shiftedRight = false; GameEngine.getInstance().paused = false; settled = true;
            }
          } else {
            if (offsetX[0] < restOffsets[1]) {
              stationary = false;
              offsetX[0] += moveStep; offsetY[0] -= moveStep; slotFrames[0] = 5;
              offsetX[1] -= moveStep * 2; offsetY[1] = 0; slotFrames[1] = 6;
              offsetX[2] += moveStep; offsetY[2] += moveStep; slotFrames[2] = 4;
            } else {
              // Ending an outward slide keeps shiftedRight set, so this branch runs each later
              // frame and only re-zeroes the indices until the opposite press starts the return.
              stationary = true; for (int i = 0; i < slotFrames.length; i++) slotFrames[i] = 0;
              GameEngine.getInstance().paused = false; settled = true;
            }
          }
        }
        // A left slide moves role 0 by (-3, -3), role 1 by (-3, +3) and role 2 by (+6, 0) until
        // role 0's x reaches 0, taking (30,30), (60,0), (0,0) to (0,0), (30,30), (60,0) in 10
        // frames; the return reverses it to x 30.
        if (shiftedLeft) {
          if (returning) {
            if (offsetX[0] < restOffsets[0]) {
              stationary = false;
              offsetX[0] += moveStep; offsetY[0] += moveStep; slotFrames[0] = 4;
              offsetX[1] += moveStep; offsetY[1] -= moveStep; slotFrames[1] = 5;
              offsetX[2] -= 2 * moveStep; offsetY[2] = 0; slotFrames[2] = 6;
            } else {
              stationary = true; for (int i = 0; i < slotFrames.length; i++) slotFrames[i] = 0; returning = false; shiftedLeft = false;
              GameEngine.getInstance().paused = false; settled = true;
            }
          } else {
            if (offsetX[0] > restOffsets[2]) {
              stationary = false;
              offsetX[0] -= moveStep; offsetY[0] -= moveStep; slotFrames[0] = 5;
              offsetX[1] -= moveStep; offsetY[1] += moveStep; slotFrames[1] = 4;
              offsetX[2] += 2 * moveStep; offsetY[2] = 0; slotFrames[2] = 7;
            } else {
              stationary = true; for (int i = 0; i < slotFrames.length; i++) slotFrames[i] = 0;
              GameEngine.getInstance().paused = false; settled = true;
            }
          }
        }
        break;
    }
    // Each sparkle advances until its last frame, then is released and its slot nulled so paint
    // stops drawing it.
    if (animators != null) {
      for (int i = 0; i < animators.length; i++) {
        if (animators[i] != null) {
          if (!animators[i].isLastFrame(0)) animators[i].advance(0);
          else { animators[i].release(); animators[i] = null; }
        }
      }
    }
  }

  /**
   * Draws the description box and strip shared by all states, then the view for the current state;
   * x and y shift most shapes, while centered texts and the menu use fixed x positions.
   */
  public final void paint(Graphics g, int x, int y) {
    // 底部说明框
    g.setColor(5133803);
    g.fillRoundRect(x + 5, y + 112, 145, 45, 6, 6);
    g.setColor(16771588);
    g.drawRoundRect(x + 5, y + 112, 145, 45, 6, 6);
    g.drawRoundRect(x + 5 - 1, y + 112 - 1, 147, 47, 6, 6);
    g.setColor(2296148);
    g.drawLine(x + 1, y + 159, x + 154, y + 159);
    g.setColor(9672959);
    g.drawLine(x + 1, y + 159 + 1, x + 154, y + 159 + 1);
    g.setColor(16777215);
    g.drawLine(x + 1, y + 159 + 2, x + 154, y + 159 + 2);
    g.setColor(9672959);
    g.drawLine(x + 1, y + 159 + 3, x + 154, y + 159 + 3);
    g.setColor(5133803);
    g.fillRect(x + 1, y + 159 + 4, 154, 3);
    g.fillRect(x + 3, y + 159 + 7, 150, 5);
    
    switch (state) {
      case 0:
        // 物品列表
        for (int row = 0; row < visibleRows; row++) {
          g.setColor(13817087);
          g.fillRoundRect(x + 5, y + 15 + row * 23, 21, 21, 3, 3);
          g.drawRoundRect(x + 5, y + 15 + row * 23, 21, 21, 3, 3);
          g.setColor(5133803);
          g.fillRoundRect(x + 30, y + 15 + row * 23, 120, 20, 3, 3);
          g.setColor(13817087);
          g.drawRoundRect(x + 30, y + 15 + row * 23, 120, 20, 3, 3);
        }
        // Only an active page shows the cursor frame and the blinking arrows above and below the
        // list.
        if (game.pageActive) {
          g.setColor(16771588);
          g.drawRoundRect(x + 5, y + 15 + selectedRow * 23, 21, 21, 3, 3);
          g.drawRoundRect(x + 5 + 1, y + 15 + selectedRow * 23 + 1, 19, 19, 3, 3);
          ResourceUtil.drawImageRegion(g, game.arrowImage, 0, 0, game.arrowImage.getWidth(), game.arrowImage.getHeight(), 5, 120, y + 15 - 3 - game.getBlinkOffset(), 33);
          ResourceUtil.drawImageRegion(g, game.arrowImage, 0, 0, game.arrowImage.getWidth(), game.arrowImage.getHeight(), 6, 120, y + 15 + visibleRows * 23 + 3 + game.getBlinkOffset(), 33);
        }
        // Names start 3 pixels inside the row boxes; drawItemList puts each icon 26 pixels to the
        // left, inside the square frame.
        drawItemList(g, x + 30 + 3, y + 15 + 2, 23, visibleRows);
        
        // Wrapped text exists only while the page is active; otherwise the box shows a prompt.
        if (game.pageActive) {
          if (wrappedLines != null)
            game.textLayout.drawAnimated(g, wrappedLines, x + 5, y + 112 + 1, 20, 2);
        } else {
          g.setColor(16777215);
          g.drawString("请选择", 120, y + 112 + 10 + GameFonts.textOffsetY, 17);
        }
        break;
        
      // Draws the selected item's icon in its row and the use/discard menu box to its right.
      case 1:
        g.setColor(13817087);
        g.fillRoundRect(x + 5, y + 15 + selectedRow * 23, 21, 21, 3, 3);
        g.setColor(16771588);
        g.drawRoundRect(x + 5, y + 15 + selectedRow * 23, 21, 21, 3, 3);
        g.drawRoundRect(x + 5 + 1, y + 15 + selectedRow * 23 + 1, 19, 19, 3, 3);
        // Item icons are 18x18 cells in one strip, chosen by the item's iconIndex field.
        ResourceUtil.drawImageRegion(g, game.itemIcons, ((ObjectDef)GameState.getInstance().itemList.elementAt(selectedIndex)).iconIndex * 18, 0, 18, 18, 0, x + 5 + 2, y + 15 + 2 + selectedRow * 23, 20);
        
        g.setColor(5133803);
        g.fillRoundRect(85, y + 15, 70, 84, 6, 6);
        g.setColor(16771588);
        g.drawRoundRect(85, y + 15, 70, 84, 6, 6);
        g.drawRoundRect(86, y + 15 + 1, 68, 82, 6, 6);
        
        if (actionOptions != null) {
          g.setColor(2630042);
          // The highlight and labels are centered in the 84-pixel box: shift binds looser than
          // minus, so with two options (84 - 46) >> 1 = 19 pixels sit above the first 23-pixel
          // row.
          g.fillRoundRect(87, y + 15 + (84 - 23 * actionOptions.length >> 1) + actionIndex * 23, 66, 23, 6, 6);
          g.setColor(13817087);
          g.drawRoundRect(87, y + 15 + (84 - 23 * actionOptions.length >> 1) + actionIndex * 23, 66, 23, 6, 6);
          g.setColor(16777215);
          
          for (int option = 0; option < actionOptions.length; option++)
            g.drawString(actionNames[actionOptions[option]], 120, 2 + y + 15 + (84 - 23 * actionOptions.length >> 1) + option * 23 + GameFonts.textOffsetY, 17);
        }
        
        g.setColor(16777215);
        g.drawString("请选择", 120, y + 112 + 10 + GameFonts.textOffsetY, 17);
        break;
        
      // Draws the selection panel, then either the tiger with the energy bar or the roles with
      // their bars.
      case 2:
        g.setColor(2630042);
        g.fillRoundRect(x + 5 + 15, y + 15 + 10, 115, 69, 6, 6);
        g.setColor(16771588);
        g.drawRoundRect(x + 5 + 15, y + 15 + 10, 115, 69, 6, 6);
        g.drawRoundRect(x + 5 + 16, y + 15 + 11, 113, 67, 6, 6);
        
        if (((ObjectDef)party.itemList.elementAt(selectedIndex)).kind == 4) {
          if (party.autoSaveOn && tigerAnimation != null) {
            tigerAnimation.draw(g, 0, 120, y + 15 + 60, false);
            // The energy bar and sparkle wait until no slide is running.
            if (settled) {
              drawBar(g, x + 90, y + 70, 36);
              if (animators != null && animators[0] != null)
                animators[0].draw(g, 0, x + 5 + 43 + offsetX[slotOrder[0]], y + 15 + 46 + offsetY[slotOrder[0]] - 3, false);
            }
          }
        } else {
          // Each role is drawn at its own offset in slotOrder order, with its own animation index.
          for (int slot = 0; slot < GameState.roles.length; slot++)
            GameState.roles[slotOrder[slot]].animation.draw(g, slotFrames[slotOrder[slot]], x + 5 + 43 + offsetX[slotOrder[slot]], y + 15 + 46 + offsetY[slotOrder[slot]] - 3, false);
          
          // Arrows show only at rest: the one left of center unless shifted left, the one right of
          // center unless shifted right, so from a shifted position only the way back is shown.
          if (stationary) {
            if (shiftedRight || !shiftedRight && !shiftedLeft)
              ResourceUtil.drawImage(g, game.arrowImage, 105 - game.getBlinkOffset(), y + 15 + 76 - 30, 24);
            if (shiftedLeft || !shiftedRight && !shiftedLeft)
              ResourceUtil.drawImageRegion(g, game.arrowImage, 0, 0, game.arrowImage.getWidth(), game.arrowImage.getHeight(), 2, 135 + game.getBlinkOffset(), y + 15 + 76 - 30, 20);
          }
          
          // Scope 0 shows bars for the focused role only; other scopes with several roles show
          // narrower 25-pixel bars under each role's x, and a single role gets the wide bars.
          if (((ObjectDef)party.itemList.elementAt(selectedIndex)).scope == 0) {
            if (settled) {
              drawStatBars(g, GameState.roles[focusIndex], x + 90, y + 70, 36);
              if (animators != null && animators[0] != null)
                animators[0].draw(g, 0, x + 5 + 43 + offsetX[slotOrder[0]], y + 15 + 46 + offsetY[slotOrder[0]] - 3, false);
            }
          } else if (GameState.roles.length > 1) {
            for (int slot = 0; slot < GameState.roles.length; slot++) {
              if (animators != null && animators[slot] != null)
                animators[slot].draw(g, 0, x + 5 + 43 + offsetX[slotOrder[slot]], y + 15 + 46 + offsetY[slotOrder[slot]] - 3, false);
              drawStatBars(g, GameState.roles[slot], x + 5 + 18 + offsetX[slotOrder[slot]], y + 70, 25);
            }
          } else {
            if (animators != null && animators[0] != null)
              animators[0].draw(g, 0, x + 5 + 43 + offsetX[slotOrder[0]], y + 15 + 46 + offsetY[slotOrder[0]] - 3, false);
            drawStatBars(g, GameState.roles[0], x + 90, y + 70, 36);
          }
        }
        
        // Prompts for a role, or says the item was taken once it has been applied.
        g.setColor(16777215);
        String label;
        if (applied) label = "已经服用";
        else label = "请选择人物";
        
        g.drawString(label, 120, y + 112 + 10 + GameFonts.textOffsetY, 17);
        break;
    }
  }

  /**
   * Restores the rest positions, clears the shift flags and focuses role 0; slotOrder and
   * slotFrames keep their values.
   */
  private void resetOffsets() {
    offsetX[0] = 30; 
    offsetX[1] = 60; 
    offsetX[2] = 0; 
    offsetY[0] = 30; 
    offsetY[1] = 0; 
    offsetY[2] = 0; 
    shiftedLeft = false; 
    shiftedRight = false; 
    returning = false;
    focusIndex = 0;
  }

  /**
   * Draws name, icon and count for items from scrollOffset, at most maxRows of them, then redraws
   * the heading over the cursor row in highlight color; an empty list shows a placeholder on the
   * second row.
   */
  private void drawItemList(Graphics g, int x, int y, int lineHeight, int maxRows) {
    if (itemCount > 0) {
      Image image = game.itemIcons;
      g.setColor(6750207);
      int index = scrollOffset;
      int row = 0;
      
      while (index < itemCount) {
        int iconIndex = ((ObjectDef)GameState.getInstance().itemList.elementAt(index)).iconIndex;
        String itemName = ((ObjectDef)GameState.getInstance().itemList.elementAt(index)).name;
        int count = ((ObjectDef)GameState.getInstance().itemList.elementAt(index)).count;
        
        // The loop runs to the end of the list but draws only the rows inside the window.
        if (index < scrollOffset + maxRows && row < maxRows) {
          g.drawString(itemName, x, y + row * lineHeight + GameFonts.textOffsetY, 20);
          ResourceUtil.drawImageRegion(g, image, iconIndex * 18, 0, 18, 18, 0, x - 26, y + row * lineHeight, 20);
          ResourceUtil.drawNumber(g, count, x + 110, y + 3 + row * lineHeight + 3, game.numberImage, game.digitWidth, game.digitHeight, 24);
        }
        
        index++;
        row++;
      }
      
      // heading is the selected item's name, so this recolors the cursor row; it relies on
      // advance() having loaded it.
      g.setColor(16763904);
      g.drawString(heading, x, y + selectedRow * lineHeight + GameFonts.textOffsetY, 20);
    } else {
      g.setColor(16763904);
      g.drawString("（空）", 120, y + lineHeight + GameFonts.textOffsetY, 17);
    }
  }

  /**
   * Applies the selected item's bonuses to one actor; for scope 1 items update() calls it once per
   * role.
   */
  private void applyItemEffect(Actor actor) {
    int hp = actor.hp; 
    // The item's bonus is added to hp and mp and then capped at the role's totals, so
    // using an item never raises a value beyond its maximum.
    hp += GameState.itemHpRestore((ObjectDef)GameState.getInstance().itemList.elementAt(selectedIndex), actor);
    actor.hp = hp;
    if (actor.hp > party.maxHp(actor)) actor.hp = party.maxHp(actor);
    int mp = actor.mp; 
    mp += GameState.itemMpRestore((ObjectDef)GameState.getInstance().itemList.elementAt(selectedIndex), actor);
    actor.mp = mp;
    if (actor.mp > party.maxMp(actor)) actor.mp = party.maxMp(actor);
  }

  private void removeSelectedItem() {
    // The count field is the stack count. A stack of more than one is decremented; the last
    // unit removes the entry.
    if (((ObjectDef)GameState.getInstance().itemList.elementAt(selectedIndex)).count > 1) {
      ((ObjectDef)GameState.getInstance().itemList.elementAt(selectedIndex)).count--;
    } else {
      // Removing the last unit deletes the entry; an emptied list closes the page.
      GameState.getInstance().itemList.removeElementAt(selectedIndex);
      if (GameState.getInstance().itemList.size() == 0) { game.pageActive = false; state = 0; }
      if (selectedIndex > 0) {
        // After a removal the cursor steps back one item. The scroll also steps back unless the
        // cursor is still in the first page and off the top row, where the row moves instead and
        // the scroll is restored.
        selectedIndex--; scrollOffset--;
        // Example: removing item 5 with scrollOffset 2 and row 3 leaves index 4, scrollOffset 1
        // and row 3; removing item 2 on row 2 with scrollOffset 0 leaves index 1, row 1 and
        // scrollOffset 0.
        if (selectedIndex < visibleRows - 1 && selectedRow > 0) { selectedRow--; scrollOffset++; }
      } else { selectedIndex = 0; }
    }
  }

  /**
   * Draws hp and mp as black tracks with the hp and mp icons clipped to the filled part; the mp
   * bar sits 10 pixels lower.
   */
  private void drawStatBars(Graphics g, Actor actor, int x, int y, int width) {
    g.setColor(0);
    g.fillRect(x, y, width, game.hpIcon.getHeight());
    
    int hpWidth;
    // Fill width is the value scaled to the track in integer math, e.g. hp 50 of 120 on a 36-pixel
    // track gives 15 pixels.
    if (actor.hp == party.maxHp(actor)) hpWidth = width;
    else hpWidth = actor.hp * width / party.maxHp(actor);
    
    g.setClip(x, y, hpWidth, game.hpIcon.getHeight());
    ResourceUtil.drawImage(g, game.hpIcon, x, y, 20);
    // Resets the clip to a 240 by 320 area so later drawing is not cut to the bar.
    g.setClip(0, 0, 240, 320);
    
    g.setColor(0);
    g.fillRect(x, y + 10, width, game.mpIcon.getHeight());
    
    int mpWidth;
    if (actor.mp == party.maxMp(actor)) mpWidth = width;
    else mpWidth = actor.mp * width / party.maxMp(actor);
    
    g.setClip(x, y + 10, mpWidth, game.hpIcon.getHeight());
    ResourceUtil.drawImage(g, game.mpIcon, x, y + 10, 20);
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Draws the party's energy like drawStatBars, using the hp icon as fill, e.g. 40 of 80 on 36
   * pixels fills 18, then draws cell 10 of the number strip at the center with energy and maximum
   * on either side above it.
   */
  private void drawBar(Graphics g, int x, int y, int width) {
    g.setColor(0);
    g.fillRect(x, y, width, game.hpIcon.getHeight());
    
    int fillWidth;
    if (party.energy == party.maxEnergy) fillWidth = width;
    else fillWidth = party.energy * width / party.maxEnergy;
    
    g.setClip(x, y, fillWidth, game.hpIcon.getHeight());
    ResourceUtil.drawImage(g, game.hpIcon, x, y, 20);
    g.setClip(0, 0, 240, 320);
    ResourceUtil.drawImageRegion(g, game.numberImage, 10 * game.digitWidth, 0, game.digitWidth, game.digitHeight, 0, x + (width >> 1), y, 33);
    ResourceUtil.drawNumber(g, party.energy, x + (width >> 1) - 3, y - 7, game.numberImage, game.digitWidth, game.digitHeight, 8);
    ResourceUtil.drawNumber(g, party.maxEnergy, x + (width >> 1) + 3, y - 7, game.numberImage, game.digitWidth, game.digitHeight, 4);
  }
}
