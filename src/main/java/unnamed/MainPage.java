/*
 * Shows one party member's details inside a Cutscene-owned panel, in two views chosen by view:
 * view 0 draws the portrait, level, stats, equipment slots, money and HP/MP/EXP bars, and view 1
 * draws a scrolling three-row skill list whose selected row can expand into a box with the wrapped
 * description. handleInput reads GameEngine flags to cycle roles, switch views, move the cursor
 * and open or close the detail, and after any key it drops the cached skill strings. update
 * refills those caches from the role at selectedIndex, refreshes itemCount and advances the
 * portrait slide and animation. paint only reads this state, apart from the detail box's growth,
 * and reset must run first because visibleLines starts at 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final public class MainPage {
	public Cutscene owner;

	private GameEngine input;

	private GameState gameData;

	/**
	 * 0 selects the status view and 1 the skill list; handleInput switches it, and update and
	 * paint branch on it.
	 */
	private byte view;

	/**
	 * Index into GameState.roles; handleInput wraps it at both ends, so with four roles stepping
	 * back from 0 gives 3.
	 */
	private byte selectedIndex;

	/**
	 * Index of the first skill shown in the window; handleInput keeps cursor equal to lineStart
	 * plus displayCursor.
	 */
	public short lineStart;

	public byte cursor;

	/**
	 * Row of the cursor inside the window, from 0 to visibleLines-1; paint uses it for the
	 * highlight and the detail box position.
	 */
	public byte displayCursor;

	/**
	 * Refreshed by update only while view is 1, so handleInput's view 1 branch works with the
	 * count from the last update.
	 */
	public int itemCount;

	public String skillName;

	private int visibleLines;

	/**
	 * Set and cleared only by handleInput; paint moves the detail box toward this state over
	 * several frames.
	 */
	private boolean detailOpen;

	public String skillText;
	
	public char[][] skillLines;
	
	/**
	 * Set by paint once the growing box reaches its top limit, and reset with bottomReached
	 * whenever the detail is closed.
	 */
	public boolean topReached;
	
	public boolean bottomReached;

	/**
	 * Pixels the detail box extends above and below the selected row; paint changes them by a
	 * per-row step each frame.
	 */
	public int expandUp = 0;

	public int expandDown;

	public int slideOffset = 20;

	public int slideStep = 2;

	public int portraitAnim = 6;

	public MainPage(Cutscene owner) {
		this.input = GameEngine.getInstance();
		this.gameData = GameState.getInstance();
		this.owner = owner;
	}

	/**
	 * Three rows matches the three 25-pixel row boxes and the maxDisplay of 3 that paint uses for
	 * the skill list.
	 */
	public final void reset() {
		visibleLines = 3;
	}

	public final void update() {
		// The slide ends only when slideOffset lands exactly on 0. Each start offset must therefore be
		// a multiple of slideStep with the same sign: 20 with a step of 2 takes ten frames.
		// portraitAnim then drops to 0.
		if (Math.abs(slideOffset) > 0) {
			slideOffset -= slideStep;
		} else {
			slideOffset = 0;
			portraitAnim = 0;
		}
		
		switch (view) {
		case 1:
			// Read every frame so the count follows whichever role selectedIndex now points at.
			itemCount = GameState.roles[selectedIndex].skills.size();
			if (this.itemCount > 0) {
				if (skillName == null)
					skillName = ((Skill)GameState.roles[this.selectedIndex].skills
							.elementAt(this.cursor)).name;
				// skillName and skillText come from the entry at cursor and stay cached until
				// handleInput clears them. textLayout.reset() runs before wrapColored, which breaks
				// skillText at width 6.
				if (skillText == null)
				{
					skillText = ((Skill)GameState.roles[this.selectedIndex].skills
							.elementAt(this.cursor)).description;
					// skillLines is rebuilt only together with skillText, since handleInput clears
					// all three cached values at once.
					if(skillLines==null) {
					    owner.textLayout.reset();
					    skillLines=owner.textLayout.wrapColored(skillText,6);
					}
				}
			}
			break;
		}

		// The portrait animation advances every frame, with frame 6 or 7 during a slide and 0
		// afterwards.
		advanceAnim(GameState.roles[this.selectedIndex].animation, portraitAnim);
	}

	public final void paint(Graphics graphics, int x, int y) {
		// Every bar uses the HP icon's width as its full length, including the MP and EXP bars.
		int barWidth = owner.hpIcon.getWidth();

		Actor role = GameState.roles[selectedIndex];
		graphics.setColor(0x28219A);
		graphics.fillRoundRect(x + 10, y + 3, 40, 50, 6, 6);
		// The clip keeps the sliding sprite inside the portrait box; with slideOffset 20 the
		// sprite starts 20 pixels right of the box centre x+30 and moves 2 pixels left per frame.
		graphics.setClip(x + 10, y + 3, 39, 49);
		role.animation.draw(graphics, portraitAnim, x + 10 + 20 + slideOffset, y
				+ 3 + 45, 
				false);
		// Restores a full 240 by 320 clip so the rest of the panel isn't cut off.
		graphics.setClip(0, 0, 240, 320);
		// When the page is active both outlines are yellow; otherwise only the outer outline is
		// drawn, in light blue.
		if (owner.pageActive) {
			graphics.setColor(0xFFEA04);
			graphics.drawRoundRect(x + 1 + 10, y + 1 + 3, 39 - 1,
					49 - 1, 6, 6);
		} else {
			graphics.setColor(0x9398FF);
		}
		graphics.drawRoundRect(x + 10, y + 3, 40, 50, 6, 6);
		// iconStrip3 is a strip of ten equal icons. Stat row s shows icon s, and the spirit cell
		// shows icon 9.
		int iconW = owner.iconStrip3.getWidth() / 10;
		int iconH = owner.iconStrip3.getHeight();

		ResourceUtil.drawImage(graphics, owner.iconStrip6, x + 65 + 1,
				y + 23 - 5, 36);
		ResourceUtil.drawNumber(graphics, role.level,x + 125 , y + 3+5 , owner.numberImage,
				owner.digitWidth, owner.digitHeight, 24);

		graphics.setColor(0xAEACE3);

		// Stat rows are iconH+2 apart, each with a boxed icon; rows 0 and 1 place the base value,
		// a 5 by 9 tile cut from closeImage at x+115 and the bonus from gameData around that
		// point.
		for (int s = 0; s < visibleLines; s++) {
			graphics.drawRoundRect(x + 65 - 1, y + 23 + s * (iconH + 2),
					iconW + 2, iconH, 3, 3);
			graphics.fillRoundRect(x + 65 - 1, y + 23 + s * (iconH + 2),
					iconW + 2, iconH, 3, 3);
			ResourceUtil.drawImageRegion(
					graphics,
					owner.iconStrip3,
					s * iconW,
					0,
					iconW,
					iconH,
					0,
					x + 65 + 1,
					y + 23 + s * (iconH + 2), 20);
			if (s == 0 ) {
				ResourceUtil.drawNumber(graphics,role.attackBase,x+115-5,s*(iconH+2)+ y+23+2,owner.numberImage,owner.digitWidth, owner.digitHeight, 24);
				ResourceUtil.drawImageRegion(graphics,owner.closeImage,5,0,5,9,0,
						x + 115
				,s*(iconH+2)+ y+23+2,17);
				ResourceUtil.drawNumber(graphics,gameData.attackBonus(role),x+115+5,s*(iconH+2)+ y+23+2,owner.numberImage,owner.digitWidth, owner.digitHeight, 20);
			}
			if (s == 1) {
				ResourceUtil.drawNumber(graphics,role.defenseBase,x+115-5,s*(iconH+2)+ y+23+2,owner.numberImage,owner.digitWidth, owner.digitHeight, 24);
				ResourceUtil.drawImageRegion(graphics,owner.closeImage,5,0,5,9,0,
						x + 115
				,s*(iconH+2)+ y+23+2,17);
				ResourceUtil.drawNumber(graphics,gameData.defenseBonus(role),x+115+5,s*(iconH+2)+ y+23+2,owner.numberImage,owner.digitWidth, owner.digitHeight, 20);
			}
			// Row 2 holds two cells: total magic at x+100, then a second box at x+112 with icon 9
			// and total spirit at x+145.
			if (s==2){
				ResourceUtil.drawNumber(graphics,gameData.totalMagic(role),x+115-15,s*(iconH+2)+ y+23+2,owner.numberImage,owner.digitWidth, owner.digitHeight, 24);
				graphics.drawRoundRect(x + 115-3, y + 23 + s * (iconH + 2),
						iconW + 2, iconH, 3, 3);
				graphics.fillRoundRect(x + 115-3, y + 23 + s * (iconH + 2),
						iconW + 2, iconH, 3, 3);
				ResourceUtil.drawImageRegion(
						graphics,
						owner.iconStrip3,
						9 * iconW,
						0,
						iconW,
						iconH,
						0,
						x + 115-2,
						y + 23 + s * (iconH + 2), 20);
				ResourceUtil.drawNumber(graphics,gameData.totalSpirit(role),x+115+30,s*(iconH+2)+ y+23+2,owner.numberImage,owner.digitWidth, owner.digitHeight, 24);
			}
		}

		switch (view) {
		case 0:
			if (owner.pageActive) {

				// Two arrows flank the portrait and move outward by the blink offset, the right
				// one drawn with transform value 2.
				ResourceUtil.drawImage(graphics, owner.arrowImage, x + 1 + 10 - 5
						- owner.getBlinkOffset(),
						y + 1 + 3 + 25, 24);
				ResourceUtil.drawImageRegion(graphics, owner.arrowImage,
						0,
						0,
						(owner.arrowImage.getWidth()),
						(owner.arrowImage.getHeight()),
						2,
						x + 1 + 10 + 48 - 5
								+ owner.getBlinkOffset(),
						y + 1 + 3 + 25, 20);
			}

			// Six one-pixel lines in fixed colours form a divider at y+67, followed by a filled
			// 26-pixel band for the slots and money.
			graphics.setColor(0x230954);;
			graphics.drawLine(x+1,y+3+64,x+1+153,y+3+64);
			graphics.setColor(0x9398FF);;
			graphics.drawLine(x+1,y+3+64+1,x+1+153,y+3+64+1);
			graphics.setColor(0xFFFFFF);;
			graphics.drawLine(x+1,y+3+64+2,x+1+153,y+3+64+2);
			graphics.setColor(0x9398FF);;
			graphics.drawLine(x+1,y+3+64+3,x+1+153,y+3+64+3);
			graphics.setColor(0x4E55EB);;
			graphics.drawLine(x+1,y+3+64+4,x+1+153,y+3+64+4);
			graphics.setColor(0xD2D4FF);;
			graphics.drawLine(x+1,y+3+64+5,x+1+153,y+3+64+5);
			graphics.setColor(0x9398FF);
			graphics.fillRect(x+1,y+3+64+6,154,26);
			graphics.setColor(0xD2D4FF);
			// Three 21 by 21 boxes, 25 pixels apart, hold the weapon, equip and accessory icons in
			// that order.
			for (int slot = 0; slot < 3; slot++) {
				graphics
						.fillRoundRect(x + 10 + slot * 25, y + 3 + 64 + 9, 20
								+ 1, 20 + 1, 3, 3);
				graphics.drawRoundRect(x + 10 + slot * 25, y + 3 + 64 + 9,
						20 + 1, 20 + 1, 3, 3);


				// id indexes the role's slot in weapons, equips and accessories, and a
				// null slot leaves the box empty. The icon field (iconIndex) picks an 18-pixel tile.
				if (slot == 0 && gameData.weapons[GameState.roles[this.selectedIndex].id] != null) {
					ResourceUtil
							.drawImageRegion(
									graphics,
									owner.weaponIcons,
									gameData.weapons[GameState.roles[this.selectedIndex].id].iconIndex * 18,
									0, 18, 18, 0, x + 10 + 2 + slot * 25,
									y + 3 + 64 + 9 + 2, 20);
				}
				
				if (slot == 1 && gameData.equips[GameState.roles[this.selectedIndex].id] != null) {
					ResourceUtil
							.drawImageRegion(
									graphics,
									owner.equipIcons,
									gameData.equips[GameState.roles[this.selectedIndex].id].iconIndex * 18,
									0, 18, 18, 0, x + 10 + 2 + slot * 25,
									y + 3 + 64 + 9 + 2, 20);
				}
				
				if (slot == 2 && gameData.accessories[GameState.roles[this.selectedIndex].id] != null) {
					ResourceUtil
							.drawImageRegion(
									graphics,
									owner.accessoryIcons,
									gameData.accessories[GameState.roles[this.selectedIndex].id].iconIndex * 18,
									0, 18, 18, 0, x + 10 + 2 + slot * 25,
									y + 3 + 64 + 9 + 2, 20);
				}
				

			}

			Cutscene.drawHalfImage(graphics, x+10+75+15, y+3+64+20,owner.moneyIcon, 3);
			ResourceUtil.drawNumber(graphics,gameData.money,x + 10+100 , y + 3+64+16 , owner.numberImage,
					owner.digitWidth, owner.digitHeight, 4);

			graphics.setColor(0x230954);;
			graphics.drawLine(x+1,y+3+64+30+2,x+1+153,y+3+64+30+2);
			graphics.setColor(0x9398FF);;
			graphics.drawLine(x+1,y+3+64+30+3,x+1+153,y+3+64+30+3);
			graphics.setColor(0xD2D4FF);;
			graphics.drawLine(x+1,y+3+64+30+4,x+1+153,y+3+64+30+4);
			graphics.setColor(0x9398FF);
			graphics.fillRect(x+1,y+3+64+30+5,154,65);
			graphics.setColor(0x230954);;
			graphics.drawLine(x+1,y+3+64+30+70,x+1+153,y+3+64+30+70);
			// Each bar row takes a double-width label from iconStrip3 starting at icon 3+2*row, so
			// rows 0, 1 and 2 use icons 3-4, 5-6 and 7-8, beside a box with the current value, a 6
			// by 7 tile from numberImage at x 60 and the maximum.
			for (int row = 0; row < 3; row++) {
				graphics.setColor(0xAEACE3);
				graphics.fillRoundRect(x + 10, y + 3 + 64 + 30 + 14 + row*(iconH+7)-2, iconW*2, iconH+4, 3, 3);
				graphics.drawRoundRect(x + 10, y + 3 + 64 + 30 +14+ row*(iconH+7)-2, iconW*2, iconH+4, 3, 3);
				graphics.setColor(0x4E55EB);
				graphics.fillRoundRect(x + 10+iconW*2+5, y + 3 + 64 + 30 + row*(iconH+7) +12, 100, iconH+4, 3, 3);
				graphics.drawRoundRect(x + 10+iconW*2+5, y + 3 + 64 + 30 +row*(iconH+7)+12, 100, iconH+4, 3, 3);
				ResourceUtil.drawImageRegion(graphics,owner.iconStrip3,3*iconW+row*(iconW*2),0,iconW*2,
		                 iconH,0,x+10,y+3+64+30+14+row*(iconH+7),20);
				ResourceUtil.drawImageRegion(graphics,owner.numberImage,60,0,6,7,0,
						x + 10+iconW*2+55
		                  ,y+3+64+30+row*(iconH+7)+15,17);
				
				graphics.setColor(0x000000);
				// A black rectangle one pixel up and left of the bar shows the empty part behind
				// the clipped fill.
				graphics.fillRect(x + 10+iconW*2+19, y + 3 + 64 + 30 +row*(iconH+7)+22-1,barWidth, owner.hpIcon.getHeight());
				if (row == 0) {
					ResourceUtil.drawNumber(graphics,role.hp,x
				+10+iconW*2+50,y+3+64+30+row*(iconH+7)+15,owner.numberImage,owner.digitWidth, owner.digitWidth, 24);
					ResourceUtil.drawNumber(graphics,gameData.maxHp(role),x
				+10+iconW*2+60,y+3+64+30+row*(iconH+7)+15,owner.numberImage,owner.digitWidth, owner.digitWidth, 20);
					
					int width = 0;
					
        			// The bar scales hp into barWidth: with barWidth 40, hp 30 and max 120 the
        			// width is 40*30/120 = 10. Equal values take the full width directly, so when
        			// hp and max are both 0 the division is skipped.
        			if (role.hp == gameData.maxHp(role)) {
        				width = barWidth;
        			} else {
        				width = (barWidth * role.hp) / gameData.maxHp(role);
        			}
        			
        			graphics.setColor(0xFF0000);
        			// Clipping to the computed width lets only the left part of the full-size icon
        			// show, which draws the filled part of the bar.
        			graphics.setClip(x+10+iconW*2+20, y+3+64+30+row*(iconH+7)+22, width, 
        					owner.hpIcon.getHeight());
        			ResourceUtil.drawImage(graphics, owner.hpIcon, x+10+iconW*2+20, y+3+64+30+row*(iconH+7)+22,20);
        			graphics.setClip(0, 0, 240, 320);
					
				}
				if (row == 1) {
					ResourceUtil.drawNumber(graphics,role.mp,x
				+10+iconW*2+50,y+3+64+30+row*(iconH+7)+15,owner.numberImage,owner.digitWidth, owner.digitWidth, 24);
					ResourceUtil.drawNumber(graphics,gameData.maxMp(role),x
				+10+iconW*2+60,y+3+64+30+row*(iconH+7)+15,owner.numberImage,owner.digitWidth, owner.digitWidth, 20);
					
					int width = 0;

        			// Same scaling as the HP bar, measured against maxMp.
        			if (role.mp == gameData.maxMp(role)) {
        				width = barWidth;
        			} else {
        				width = (barWidth * role.mp) / gameData.maxMp(role);
        			}
        			
        			graphics.setColor(0xFF0000);
        			graphics.setClip(x+10+iconW*2+20, y+3+64+30+row*(iconH+7)+22, width, 
        					owner.hpIcon.getHeight());
        			ResourceUtil.drawImage(graphics, owner.mpIcon, x+10+iconW*2+20, y+3+64+30+row*(iconH+7)+22,20);
        			graphics.setClip(0, 0, 240, 320);
					
				}
				if (row == 2) {
					ResourceUtil.drawNumber(graphics,role.exp,x
				+10+iconW*2+50,y+3+64+30+row*(iconH+7)+15,owner.numberImage,owner.digitWidth, owner.digitWidth, 24);
					ResourceUtil.drawNumber(graphics,role.expNext,x
				+10+iconW*2+60,y+3+64+30+row*(iconH+7)+15,owner.numberImage,owner.digitWidth, owner.digitWidth, 20);
					
					int width = 0;

        			// Experience fills against expNext, and the number pair shows exp and expNext
        			// as stored on the role.
        			if (role.exp == role.expNext) {
        				width = barWidth;
        			} else {
        				width = (barWidth * role.exp) / role.expNext;
        			}
        			
        			graphics.setColor(0xFF0000);
        			graphics.setClip(x+10+iconW*2+20, y+3+64+30+row*(iconH+7)+22, width, 
        					owner.hpIcon.getHeight());
        			ResourceUtil.drawImage(graphics, owner.expIcon, x+10+iconW*2+20, y+3+64+30+row*(iconH+7)+22,20);
        			graphics.setClip(0, 0, 240, 320);
					
				}
			}
			break;
		// The skill view reuses the divider, then draws a 90-pixel panel with three 134 by 23 row
		// boxes 25 pixels apart, one per visible line.
		case 1:
			graphics.setColor(0x230954);;
			graphics.drawLine(x+1,y+3+64,x+1+153,y+3+64);
			graphics.setColor(0x9398FF);;
			graphics.drawLine(x+1,y+3+64+1,x+1+153,y+3+64+1);
			graphics.setColor(0xFFFFFF);;
			graphics.drawLine(x+1,y+3+64+2,x+1+153,y+3+64+2);
			graphics.setColor(0x9398FF);;
			graphics.drawLine(x+1,y+3+64+3,x+1+153,y+3+64+3);
			graphics.setColor(0x4E55EB);;
			graphics.drawLine(x+1,y+3+64+4,x+1+153,y+3+64+4);
			graphics.setColor(0xD2D4FF);;
			graphics.drawLine(x+1,y+3+64+5,x+1+153,y+3+64+5);
				graphics.setColor(0x9398FF);
				graphics.fillRect(x + 1,y+3+64+6,154,90);
			graphics.setColor(0x000000);
			graphics.drawLine(x+1,y+3+64+96,x+1+153,y+3+64+96);
			
			for (int row = 0; row < 3; row++) {
					graphics.setColor(0x4E55EB);
				    graphics.fillRoundRect(x +10, y+3+64+15+row*25, 134, 23, 6, 6);
					graphics.setColor(0xD2D4FF);
					graphics.drawRoundRect(x +10, y+3+64+15+row*25, 134, 23, 6, 6);

			}
			// Names start 4 pixels into the boxes and 3 pixels below the first box top, with a
			// 25-pixel row height and three rows.
			this.drawItemList(graphics, x + 14, y + 3 + 64 + 15 + 3, 25, 3, role);

				graphics.setColor(0x4E55EB);
				// The selected row's box grows upward (expandUp) and downward (expandDown) while the detail is open, and shrinks back otherwise
				int frameColor;
				if (this.detailOpen) {
					// Expansion advances here in paint, one step per painted frame. Upward steps
					// of 0, 5 and 10 for rows 0, 1 and 2 bring the box top to the list top in at
					// most five frames: row 2 needs 50 pixels, so five steps of 10. topReached marks
					// the top as reached.
					if(displayCursor*25-expandUp>0){
						if (displayCursor == 0 ) {
							expandUp += 0;
						}
						if (displayCursor == 1 ) {
							expandUp += 5;
						}
						if (displayCursor == 2 ) {
							expandUp += 10;
						}
					}else{
						topReached=true;
						
					}
					// The box bottom stops at the last visible row, (visibleLines-1)*25 = 50 with
					// three lines. Row 0 grows 10 per frame and row 1 grows 5, so both arrive in
					// five frames. Row 2 is already there and sets bottomReached at once.
					if((displayCursor*25+expandDown)<(this.visibleLines-1)*25){
						if (displayCursor == 0 ) {
							expandDown += 10;
						}
						if (displayCursor == 1 ) {
							expandDown += 5;
						}
						if (displayCursor == 2 ) {
							expandDown += 5;
						}
						frameColor = 0xD2D4FF;
					}else{
						frameColor = 0xFFEA04;
						bottomReached=true;
					}
				} else {
					bottomReached=false;
					topReached=false;
					// Collapsing uses the same per-row steps, so expandUp and expandDown return to 0;
					// row 0 never grows upward, so it takes back a box left from row 1 or 2 at 10.
					// A value that drops below zero is clamped to 0 on the next frame.
					if (expandUp > 0) {
						if (displayCursor == 0 ) {
							expandUp -= 10;
						}
						if (displayCursor == 1 ) {
							expandUp -= 5;
						}
						if (displayCursor == 2 ) {
							expandUp -= 10;
						}
					} else {
						expandUp=0;
					}
					if (expandDown>0) {
						if (displayCursor == 0 ) {
							expandDown -= 10;
						}
						if (displayCursor == 1 ) {
							expandDown -= 5;
						}
						if (displayCursor == 2 ) {
							expandDown -= 5;
						}
						
						frameColor = 0xFFEA04;
					} else {
						frameColor = 0xD2D4FF;
						expandDown=0;
					}
					
				}
				{
					// With displayCursor 1 and both limits reached, expandUp and expandDown are
					// 25, so the box starts at row 0's top (offset 15+25-25) and is 23+50 = 73
					// pixels high, covering all three rows, with the skill name on its first line.
					if(expandUp>0||expandDown>0){
						
						graphics.setColor(0x4E55EB);
						graphics.fillRoundRect(x + 10, y+3+64+15+displayCursor*25-expandUp, 134, 23+expandUp+expandDown, 6, 6);
						
						graphics.setColor(frameColor);
						graphics.drawRoundRect(x + 10 -1, y+3+64+15+displayCursor*25-expandUp-1, 136, 23+expandUp+expandDown+2, 6, 6);
						graphics.drawRoundRect(x +10, y+3+64+15+displayCursor*25-expandUp, 134, 23+expandUp+expandDown, 6, 6);
						graphics.setColor(0x66FFFF);
						graphics.drawString(skillName, x+10+4,y+3+64+15+1+displayCursor*25-expandUp+GameFonts.textOffsetY, 20);
						// The wrapped description starts 25 pixels below the name and appears only
						// after the box has finished growing both ways.
						if(skillLines!=null&&bottomReached==true&&topReached==true) {
							owner.textLayout.drawAnimated(graphics, skillLines, x+10+4, y + 3 + 64 + 15 + 1 + displayCursor * 25 - expandUp + GameFonts.textOffsetY+25, 20, 2);
						}
					}

				}
			if(owner.pageActive)
			{
			// The upper indicator shows while entries are scrolled off above; the lower one shows
			// while the cursor is not on the last entry, and the two move with the blink offset in
			// opposite directions.
			if (this.lineStart > 0)
			{
				ResourceUtil.drawImageRegion(graphics,
			      owner.arrowImage,0,0,
			      (owner.arrowImage.getWidth()),(owner.arrowImage.getHeight()),
			      2+3,120,y+3+64+10
							- owner.getBlinkOffset(),20);
			}
			
			if (cursor < this.itemCount - 1) {
				ResourceUtil.drawImageRegion(graphics,
				      owner.arrowImage,0,0,
				      (owner.arrowImage.getWidth()),(owner.arrowImage.getHeight()),
				      3+3,120,y+3+64+15+75+owner.getBlinkOffset()
					  ,20);
			}
			}

			break;

		}
	}

	/**
	 * Draws at most maxDisplay names from lineStart, h pixels apart, then redraws the row at
	 * displayCursor in another colour using skillName, which update cached for the entry at
	 * cursor. For lineStart 2, itemCount 6 and maxDisplay 3 the loop visits entries 2 to 5 but
	 * draws only 2, 3 and 4.
	 */
	private void drawItemList(Graphics graphics, int x, int y, int h,
			int maxDisplay, Actor role) {
		if (this.itemCount > 0) {
			graphics.setColor(0x66FFFF);
			int idx = 0;
			for (int i = this.lineStart; i < this.itemCount; i++, idx++) {
				String msg = ((Skill) role.skills.elementAt(i)).name;
				
				if (i < lineStart + maxDisplay && idx < maxDisplay) {
					graphics.drawString(msg, x, y + idx * h
							+ GameFonts.textOffsetY, 20);
				}
            }
			graphics.setColor(0xFFCC00);
			
			graphics.drawString(this.skillName, x, y + this.displayCursor * h
					+ GameFonts.textOffsetY, 20);
            
		}
	}

	/**
	 * A role with no animation is skipped rather than advanced.
	 */
	private static void advanceAnim(SpriteAnimation anim, int frame) {
		if (anim != null) {
			anim.advance(frame);
		}
	}

	/**
	 * Acts on the flags the engine holds for this call, then calls GameEngine.clearFlags at the
	 * end, whatever the view.
	 */
	public final void handleInput() {
		switch (this.view) {
		case 0:
			// Any of these three flags clears owner.pageActive; in view 1, 0x1000 and 0x0004 step
			// the cursor back instead.
			if ((this.input.testFlag(0x40000) || this.input.testFlag(0x1000) || this.input
					.testFlag(0x0004))) {
				this.owner.pageActive = false;
			}
			// Steps to the previous role, wrapping from 0 to the last, and restarts the slide from
			// +20 with step 2 and portrait frame 6.
			if (((this.input.testFlag(0x20 << 9) || this.input.testFlag(0x10)))) {
				if (this.selectedIndex > 0) {
					this.selectedIndex--;
				} else {
					this.selectedIndex = (byte) (GameState.roles.length - 1);
				}
				portraitAnim = 6;
				slideOffset = 20;
				slideStep = 2;
			}

			// Steps to the next role, wrapping to 0, and slides the other way from -20 with step
			// -2 and frame 7.
			if (((this.input.testFlag(0x20 << 10) || this.input
					.testFlag(0x20 << 1)))) {

				if (this.selectedIndex < GameState.roles.length - 1) {
					this.selectedIndex++;
				} else {
					this.selectedIndex = 0;
				}
				portraitAnim = 7;
				slideOffset = -20;
				slideStep = -2;
			}

			// The switch has already picked case 0, so the skill list branch runs from the next
			// call.
			if (this.input.testFlag(0x20 << 11) || this.input.testFlag(0x20)) {
				this.view = 1;
			}
			break;

		case 1:
			if (this.detailOpen == true) {
				// While the detail is open only 0x40000 is read, so the cursor can't move under an
				// open box.
				if (this.input.testFlag(0x40000)) {
					this.detailOpen = false;

				}
			} else {
				// Leaving the list resets cursor and window, so the next visit, possibly for
				// another role, starts at entry 0.
				if (this.input.testFlag(0x40000)) {
					view = 0;
					cursor = 0;
					lineStart = 0;
					displayCursor = 0;
				}
				if ((this.input.testFlag(0x20 << 11) || this.input.testFlag(0x20))
						&& this.itemCount > 0) {
					// Opening the detail needs at least one entry, because the expanded box draws
					// skillName.
					this.detailOpen = true;
				}
				// Steps back one entry, scrolling lineStart up when already on the window's first
				// row. From entry 0 it wraps to the last: with 7 entries and 3 lines, cursor 6,
				// lineStart 4 and displayCursor 2; with 2 entries, cursor 1, lineStart 0 and
				// displayCursor 1.
				if ((this.input.testFlag(0x1000)) || this.input.testFlag(0x0004)) {
					if (cursor > 0) {
						cursor--;
						if (this.displayCursor > 0) {
							displayCursor--;
						} else {
							displayCursor = 0;
							if (this.lineStart > 0) {
								this.lineStart--;
							}
						}
					} else {
						if(this.itemCount<this.visibleLines){
						   cursor = (byte) (this.itemCount - 1);
						   this.lineStart=0;
						   displayCursor = (byte)(this.itemCount-1);
						}else{
						   cursor = (byte) (this.itemCount - 1);
						   this.lineStart = (byte) (this.itemCount - 1 - (this.visibleLines - 1));
						   displayCursor = (byte)(this.visibleLines-1);
						}
					}
				}
				// Steps forward, keeping displayCursor on the bottom row and scrolling lineStart,
				// never past itemCount-visibleLines. With 5 entries, moving from cursor 2 to 3
				// makes lineStart 1. From the last entry it wraps to entry 0 at the top.
				if ((this.input.testFlag(0x20 << 8))
						|| this.input.testFlag(0x100)) {
					if (cursor < this.itemCount - 1) {
						cursor++;
						if (this.displayCursor < this.visibleLines - 1) {
							this.displayCursor++;
						} else {
							this.displayCursor = (byte)(this.visibleLines-1);
							if (cursor > this.visibleLines - 1) {
								if (this.lineStart < this.itemCount
										- this.visibleLines) {
									this.lineStart++;
								}
							}
						}
					} else {
						cursor = 0;
						this.lineStart=0;
						this.displayCursor=0;
					}
				}
			}
			break;

		default:
			break;
		}
		// After any key the cached name, description and wrapped lines are dropped, so update
		// reloads them for the current cursor and role.
		if(input.hasKeyFlag())
		{
		     this.skillLines = null;
		     this.skillText = null;
		     this.skillName = null;
		}
		GameEngine.clearFlags();
	}

}
