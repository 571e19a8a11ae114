import com.nokia.mid.ui.FullCanvas;

import graphics.WidgetKit;
import graphics.StatusBar;
import graphics.ThemedTextArea;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
{
	private static int debugLevel = 0;
	public int screen;
	public int subState;

  private boolean busy = false;
  public int cursorState;

  // Misc Game Variables
	private String serverAddress = "203.0.113.10";

  private static int viewWidth = 96;     
  private static int viewHeight = 96;
  private static int fullHeight;
  private static int rowHeight = 24;
  private static int expandedRowHeight = 32;
                                          
  public long connectTime;
  public long clientTick;
  public boolean paused;
  
	// World Related Variables
  private int selfId;                     // Id of the player's own character
	private ListState player = null;						// Character picked on the character screen
	private byte[][] tileMap;
  private int mapWidth;
  private int mapHeight;
	
	// Canvas Related Variables
  private int cameraX;
  private int cameraY;
  private int mouseCount;
  private boolean busy2;
	private boolean busy3 = false;
  private int menuIndex;
  private boolean closing;
  private long lastActionTime;
  private String worldName = null;
	
	// View Control variables
  private String errorMessage = null;
  private int errorCode = -1;
  private int errorDetail = -1;
  
  private static char[] digitBuffer = new char[4];
  private char[] chatText;
  private int selectedId = -1;
	private String errorTitle = null;
  private String errorDetailText = null;

  // Sprite variables
  graphics.TextPanel menuPanel = null;
  graphics.TextArea rankingText = null;
  graphics.TextPanel boardSprite = null;
  graphics.TileMap questList = null;
  graphics.TileMap messageList = null;
  graphics.TextArea boardButton = null;
  graphics.TextArea boardOverlay = null;

  private graphics.TextArea actionBar = null;
  private graphics.TextArea[] actionButtons = new graphics.TextArea[3];
  private int[] choiceSlots = new int[3];
  private graphics.TextPanel actionPanel2 = null;
  private int activeSlot2;
  private int dialogOptionIndex;
	
  // Clears the action slots, shows a wait message and sends the request.
	private void resetSlotsAndWait(int priority, final int param)
	{
		this.busy3 = false;
		
		this.setModeText("Cancel");
    WidgetKit.replaceText(this.actionBar, "... Please wait ...");
    
    // All three action slots are cleared, along with the chosen option, before the request is
    // sent, so a late key press cannot act on an old choice.
    for (int ii=0; ii < 3; ii++) {
      graphics.WidgetKit.clearText(this.actionButtons[ii]);
      graphics.WidgetKit.setMenuSelection(this.actionPanel2, -1);
  		this.actionButtons[ii].marked = false;
  		this.actionButtons[ii].itemId = -1;
      this.choiceSlots[ii]    = 0;
    }
		this.activeSlot2 = -1;
		this.dialogOptionIndex = -1;
		
		this.subState = 20;
		
		this.sendDropGold(priority, param);
	}	
  
  
/*-------------------------------------------------------------------------*/	
  private char[] intToChars(int  value)
  {
    char[] chars = null;
    int    bytes = 1;

    // Find the number of digits required
    int  temp = value;
    while  ((temp /= 10) != 0) bytes++;
    if  (value < 0) {
      chars  = new char[bytes + 1];
      chars[0]  = '-';
    } else chars  = new char[bytes];
    final int offset = chars.length - bytes;

    // Write each individual number
    while  (bytes > 0) {
      int digit = value % 10;
      // The remainder of a negative number is negative in Java, so the digit is flipped. This
      // keeps Integer.MIN_VALUE right without ever negating the value.
      if  (digit < 0) digit = -digit;
      chars[offset + bytes - 1]  = (char) (digit + '0');
      value            /= 10;
      bytes--;
    }
  
    return  chars;
  }

/*-------------------------------------------------------------------------*/
  private int charsToInt(final char[] chars)
  {
    int result   = 0;
    int negative = 0;

    if  ((chars != null) && (chars.length > 0)) {
      // One leading '+' or '-' is skipped. Any other non-digit char makes the result 0. A value
      // too large for an int overflows with no check.
      if  (chars[0] == '-' || chars[0] == '+') negative  = 1;
        for  (int  ii=negative; ii < chars.length; ii++) {
          if  (chars[ii] >= '0' && chars[ii] <= '9') {
            result   = (result * 10) + ((chars[ii] - '0') % 10);
          } else return  0;
        }

        if  (chars[0] == '-') result *= -1;
    }

    return  result;
  }

/*-------------------------------------------------------------------------*/
	// Make an action based on the menu option selected.
  private void handleMenuAction(int priority)
  {
    switch  (priority) {
      case  -1: /* Do nothing */ return;
      case  0: // Select a target
        this.setStatusText("Sel. Target");
        setModeText("Back");
        if  (this.collectNearbyUnits(true, 0, true) == 0) {
    	    this.showDialog("No one in range.", this.screen, 0);
    	  } else {
            this.subState             = 29;
    	  }
        this.lastActionTime = connectTime;   
       break;
      case  1:
        this.setStatusText("Select");
        setModeText("Close");
        this.subState         = 10;
        this.resetTimer();
        this.selectedItem           = null;
        this.showSubMenu(0);
        return;
      case  2:
    	  if (player == null) break;
    	  
       if (player.statPoints > 0)
       {
         this.setStatusText("Add Point");
       } else 
       {
      	 this.busy3 = false;
       }
       this.setModeText("Back");
       this.updateInfoText();
       this.subState         = 77;
       return;
     case  3:
       graphics.WidgetKit.setMenuSelection(this.contentPanel,  0);
       graphics.WidgetKit.centerPanelInArea(this.contentPanel, 0, 0, viewWidth,  fullHeight);
       this.subState = 15;
    	  if (!detailsVisible) 
    	 {
         this.setStatusText("Select");
         setModeText("Back");
         return;
       }
       break;
     case  4:
       if  (this.collectNearbyUnits(true, 0, true) == 0) {
      	 this.showDialog("No one in range.", this.screen, 0);
      	 return;	  
       }
       this.subState       = 80;
       return;
     case  5: // Quest
       // The quest menu opens only when questList has entries. Otherwise a message says there are
       // no active quests.
       if (this.questList.children.size() > 0) {
        this.showStateMenu(false, true);
      } else this.appendMessage("There are currently\nno active quests.");
      return;
    }

  }

/*-------------------------------------------------------------------------*/
  private void selectCharacter()
  {
    if  (this.charList.children.size() > 0) {
      final int  index  = WidgetKit.getListSelection(this.charList);
      // cellScores maps a list position to a character id. The id is used as a string key into
      // cachedPages.
      this.selectedId   = this.cellScores[index];
      this.hoverUnit    = (ListState) this.cachedPages.get(""+ this.selectedId);
      this.chatText     = (this.hoverUnit != null) ?  
        this.hoverUnit.name.toCharArray() : null;

     this.hoverUnit = null;
      // A list image index of 1 opens the chat entry with that row's data. The row is then removed
      // from charList in every case.
      if  (WidgetKit.getListImageIndex(this.charList, index) == 1) {
        this.chatField.lineHeight = expandedRowHeight;
        this.subState             = 13;
        WidgetKit.replaceChars(this.chatArea,   
          (char[]) WidgetKit.getSelectedData(this.charList));
        this.setStatusText("Send");
        this.setModeText("Back");
      }
      WidgetKit.removeListItem(this.charList, index);
    } else if  (this.subState == 33) {
      this.subState             = 32;
      this.setStatusText("Options");
      this.setModeText("Close");
    }
  }
  
  private void selectCharacterConfirm()
  {
    if  ((this.charList.children.size() > 0) && (WidgetKit.getSelectedData(this.charList) != null)) {
      this.screen       = 10;
      this.showWaitMessage("Selecting character..");
      // Start game logic
      this.busy3 = false;
      player       = (ListState)WidgetKit.getSelectedData(charList);
			
      this.mouseCount        = 2;
      this.player.direction        = 2;
	  // set last stats
      	healthBonus  = player.healthBonus;
        manaBonus  = player.manaBonus;
		attackBonus  = player.attackBonus;
		attackPoints  = player.attackPoints;
		defensePoints  = player.defensePoints;
		magicBonus  = player.magicBonus;
		damageBonus  = player.damageBonus;
		healthBonus2  = player.healthBonus2;
		manaBonus2  = player.manaBonus2;
      characterListOpen        = false;
      this.menuIndex          = player.menuIndex;
      this.selfId         = player.id;
			
      this.sendCheckCoin(this.selfId);
    } else {
      this.showDialog("No character selected", 11,  0);
      if  (this.subState == 70) {
        this.setStatusText("Options");
      }
    }
  }

/*-------------------------------------------------------------------------*/
  private boolean setActionMode(int command)
  {
    // A mode is changed only while actionCooldown is 0 or less. When the cooldown is still
    // running, true is returned and nothing changes.
    if  (this.actionCooldown <= 0) {
      switch  (command) {
        case  1:
          // closing is set only when the mode actually changes. Pressing the current mode again
          // leaves closing as it was.
          if  (this.mouseCount != 0) this.closing = true;
          this.mouseCount         = 0;
          this.busy2 = true;
          break;
        case  2:
          if  (this.mouseCount != 3) this.closing = true;
          this.mouseCount         = 3;
          this.busy2 = true;
          break;
        case  5:
          if  (this.mouseCount != 1) this.closing = true;
          this.mouseCount         = 1;
          this.busy2 = true;
          break;
        case  6:
          if  (this.mouseCount != 2) this.closing = true;
          this.mouseCount         = 2;
          this.busy2 = true;
          break;
        default                  : return  false;
      }
    }
    return  true;
  }
  
/*-------------------------------------------------------------------------*/
	private boolean isInRangeAndClear(final Effect target, final GridState item)
	{
		int x0;
		int y0;
		int x;
		int y;
		boolean result = true;
		
		// Cast from the player's center to the target's center.
    x0 = player.posX + 
      ((player.size * 5) / 2);
    y0 = player.posY + 
      ((player.size * 5) / 2);
    x  = target.posX + 
      ((target.size * 5) / 2);
    y  = target.posY + 
      ((target.size * 5) / 2);

		int dx = x0 - x;
		int dy = y0 - y;

		if  (item != null) {
			// A held item uses its own range. Without one, a fixed reach of 45 units is used.
			// Neither end of the line may lie in a peaceful area.
			result = 
			  ((target != null) && 
			   ((dx * dx + dy * dy) <= (item.range  * item.range))) &&
			   !isPeacefulArea(x, y) && 
         !isPeacefulArea(x0, y0);
    } else result = ((target != null) && 
                     ((dx * dx + dy * dy) <= (45 * 45)) &&
                      !isPeacefulArea(x, y) && 
                      !isPeacefulArea(x0, y0));

		// Walking is only done for a diagonal line; when dx or dy is zero the result rests on the
		// range and peaceful-area checks alone.
		if  ((dx != 0) && (dy != 0)) {
			int tx = 0;
			int ty = 0;
			int rx = 0;
			int ry = 0;
			int sx = 24;
			int sy = 24;
			int remainderY = 0;
			int remainderX = 0;

			if  (dx > 0) sx *= -1;
			if  (dy > 0) sy *= -1;
			
			// Steps are 24 units, one tile, along the longer axis. The shorter axis moves by the
			// slope in hundredths, e.g. dx=-96, dy=-48: 100*dy/dx=50, so sy=50*24/100=12 per step
			// with remainder 0.
			if  ((dx * dx) > (dy * dy)) {
				// The hundredths dropped by the integer division are kept in remainderY and added
				// up each step, so the shorter axis does not drift over a long line.
				remainderY  = ((100 * dy / dx) * sx) % 100;
				sy          = ((100 * dy / dx) * sx) / 100;
			} else if  ((dy * dy) > (dx * dx)) {
				remainderX  = ((100 * dx / dy) * sy) % 100;
				sx          = ((100 * dx / dy) * sy) / 100;
			}
			
			// Step along the line one tile at a time; a blocked or
			// off-map tile breaks the line of sight.
			while  ((tx * tx < dx * dx) && (ty * ty < dy * dy))  {
				rx  += remainderX;
				ry  += remainderY;
        
        // Once the added remainder reaches a whole 100 (positive or negative), one more unit is
        // moved and only the leftover hundredths are kept.
        if  (rx * rx >= 100 * 100) {
          tx += rx / 100;
					rx %= 100;
				}
				if  (ry * ry >= 100 * 100) {
					ty += ry / 100;
					ry %= 100;
				}
				
				tx += sx;
				ty += sy;
        
				// Overshooting the end is clamped to -dx or -dy, because dx and dy run from target
				// to player while the walk runs from the player.
				if  (tx * tx > dx * dx) tx = -dx;
				if  (ty * ty > dy * dy) ty = -dy;
        
				// Coordinates are turned into tile indices at 24 units per tile. Bit 32 of a tile
				// byte marks a cell that blocks the line; leaving the map also counts as blocked.
				final int u  = (x0 + tx) / 24;
				final int vv = (y0 + ty) / 24;
				if  ((u < 0) || (u >= mapWidth) || 
					   (vv < 0) || (vv >= mapHeight) ||
             ((this.tileMap[u][vv] & 32) == 32)) {
					result = false;
					break;
				}
			}
		}
		
		return  result;
	}
	
/*-------------------------------------------------------------------------*/ 
	private void cycleNearbyUnit(
		final int command, final int priority, 
		final int state, final int priority2)
	{
		final int oldIndex  = this.nearbyIndex;
		
		// Command 8 or priority -6 confirms the target. Any other input moves the cursor, and
		// priority -7 instead goes back to the main menu.
		if  ((command != 8) && (priority != -6)) {
			switch  (command) {
				case  1    : this.nearbyIndex++; break;
				case  2    : this.nearbyIndex--; break;
				case  5    : this.nearbyIndex++; break;
				case  6    : this.nearbyIndex--; break;
				default :
					if  (priority == -7) {
						this.resetToMainMenu();
						this.nearbyIndex = 0;
					}
					break;
			}
		} else {
			this.subState     = priority2;
			if  ((this.nearbyIndex >= 0) && 
			   	 (this.nearbyIndex < this.nearbyPlayers.length)) {
				this.hoverUnit	= this.nearbyPlayers[this.nearbyIndex];
				if  (this.hoverUnit != null) {
					this.selectedId = this.hoverUnit.id;
					this.chatText   = this.hoverUnit.name.toCharArray();
				}
				this.hoverUnit     = null;
			}
		}
		
    // Going below zero wraps to the last filled slot. Going past the end, or onto a null slot,
    // wraps to the first filled slot. If no slot is filled, the index ends at the array length.
    if  (this.nearbyIndex < 0) {
      this.nearbyIndex  = this.nearbyPlayers.length - 1;
      while ((this.nearbyIndex > 0) && (this.nearbyPlayers[this.nearbyIndex] == null)) this.nearbyIndex--;
    } else if  ((this.nearbyIndex >= this.nearbyPlayers.length) ||
                (this.nearbyPlayers[this.nearbyIndex] == null)) {
      this.nearbyIndex  = 0;
      while  ((this.nearbyIndex < this.nearbyPlayers.length) && 
              (this.nearbyPlayers[this.nearbyIndex] == null))
			this.nearbyIndex  += 1;
		}

		if  (oldIndex != this.nearbyIndex) {
			// With no slot filled, the index can equal the array length, and this read then fails.
			if  ((this.nearbyPlayers[this.nearbyIndex] != null) &&
                    (this.subState == state)) {
        graphics.WidgetKit.replaceText(this.buttonOptions, this.nearbyPlayers[this.nearbyIndex].name + 
        " (L." + this.nearbyPlayers[this.nearbyIndex].level + ")");
			}
		}
	}
	
/*-------------------------------------------------------------------------*/	
	private boolean isOnScreen(final Effect unit, int stubDetails)
	{
		if ((unit != null) && 
			((unit.posX + (unit.size  * 5)) > (this.cameraX - stubDetails)) &&
			 (unit.posX < (this.cameraX + viewWidth + stubDetails)) && 
			((unit.posY + (unit.size * 5)) > (this.cameraY - stubDetails)) &&
			 (unit.posY < (this.cameraY + viewHeight + stubDetails)) ) {
			 return true;
		}
		
		return false;
	}

/*-------------------------------------------------------------------------*/
	// Moves a cursor over a grid of two rows of 11 cells.
	private boolean scrollListBy(final int command, final boolean stubDetails)
	{
		int index;
		
		if  (stubDetails) {
			index = this.bagSelectedIndex;
			Object placeholder = null;
		} else {
			index = this.gridCursor;
			Object placeholder = null;
		}
    
    boolean result = true;
		
		switch  (command) {
    	case  1:
        // The grid is 2 rows of 11 cells (indices 0..21). Up and down move by 11, and left and
        // right stop at 0 and 21 rather than wrapping.
        if  (index > 10) index -= 11;
        break;
    	case  2:
        if  (index > 0) index--;
        break;
    	case  5:
        if  (index < 21) index++;
        break;
    	case  6:
        if  (index < 11) index += 11;
        break;
    	default      : 
        result  = false;
    }

		if  (stubDetails) {
			this.bagSelectedIndex = index;
		} else this.gridCursor = index;
    this.resetTimer(); 
		
		return  result;
	}

/*-------------------------------------------------------------------------*/	
	private void resetInput()
	{
		graphics.WidgetKit.clearText(this.chatArea);
		graphics.WidgetKit.clearInput(this.chatField);
		graphics.WidgetKit.setMenuSelection(this.chatInput, 1);
    this.chatText = null;
    this.selectedId = -1;
	}

/*-------------------------------------------------------------------------*/
	private void moveInputToPanel()
	{
		// chatInput is grown upward by chatArea's height plus 1 to make room for chatArea.
		// moveInputBack takes back the same amount, so the two calls must stay in pairs.
		this.chatInput.height  += (this.chatArea.height + 1);
    this.chatInput.y -= (this.chatArea.height + 1);
    this.chatField.lineHeight = expandedRowHeight;   
    graphics.WidgetKit.clearInput(this.chatField);
    WidgetKit.setMenuItem(this.chatInput, this.chatArea, 0);
    this.resetInput();
	}
  
/*-------------------------------------------------------------------------*/
	private void moveInputBack()
	{ 
    this.chatInput.height  -= (this.chatArea.height + 1);
    this.chatInput.y += (this.chatArea.height + 1);
    this.chatField.lineHeight = rowHeight;   
    WidgetKit.setMenuItem(this.chatInput, null, 0);
	}

/*-------------------------------------------------------------------------*/
	private void showStateMenu(final boolean hide, final boolean resetCursor)
	{
	 // Position menu
		if  (resetCursor) {
		 if  (hide) {
       this.subState               = 26;
       this.busy3           = false;
       this.setModeText("Back");
		 } else {
       this.subState               = 23;
       WidgetKit.setListSelection(this.questList, 0);
       this.setStatusText("Options");  
       this.setModeText("Close");
		 }
		}
		
		// Show/Hide state screen
		boolean show = !hide;
		// Child 0 of boardSprite is shown when hide is false, and every other child is shown when
		// hide is true.
		for (int ii=0; ii < this.boardSprite.children.length; ii++) {
			this.boardSprite.children[ii].visible         = show;	
			if  (ii == 0) show = !show;
		}
	} 
	
/*-------------------------------------------------------------------------*/
  private void showCharacterRanking()
  {
    graphics.WidgetKit.clearText(this.rankingText);
    graphics.WidgetKit.setText(this.buttonBuild,  "Top 5 characters:", false);
    this.buttonBuild.y  = 
      (this.barTop.y +  this.barTop.height + 42);
    graphics.WidgetKit.centerHorizontally(this.buttonBuild,  0, viewWidth);
		this.rankingText.y = this.buttonBuild.y + this.buttonBuild.height + 10;
		
    if  ((this.worldName != null) && (this.worldName.length() > 0)) {
    		graphics.WidgetKit.setText(this.buttonAttack, 
    		  "Loading "+this.worldName, false);
    } else graphics.WidgetKit.setText(this.buttonAttack, "Entering world..", false);
    
    this.buttonAttack.y  = 
      (this.barTop.y - font.height - 2);
    graphics.WidgetKit.centerHorizontally(this.buttonAttack, 0, viewWidth);
    
    this.sendHeal(0, 5);
  }

/*-------------------------------------------------------------------------*/
	private synchronized int collectNearbyUnits(
		final boolean update, final int innerRange, final boolean log)
	{
		if  (this.player == null) return  0;
		
		int count      = 0;
		int cellIndex  = 0;
		final int rangeL = this.cameraX  - innerRange;
		final int rangeU = this.cameraY  - innerRange;
		final int rangeR = this.cameraX + viewWidth  + innerRange;
		final int rangeD = this.cameraY + viewHeight + innerRange;
		// The pointer picked before the refresh is kept so the selection can follow the same unit
		// after the buffer is refilled and sorted.
		final ListState oldPointer   = this.nearbyPlayers[this.nearbyIndex];
		Object placeholder = null;

		this.nearbyIndex    = 0;
    final Enumeration players  = this.cachedPages.elements();

		// At most nearbyPlayers.length (16) units are gathered; any further cached entries are
		// skipped for this pass.
		while  (players.hasMoreElements() && (cellIndex < this.nearbyPlayers.length)) {

			// Load targets
			final ListState player  = (ListState) players.nextElement();
			if  (player == null) continue;
			// The player's own entry in cachedPages is left out, so it can never be chosen as a
			// target.
			if  (player.id == this.selfId) continue;
      
      // Check if a player is nearby
      final int unitRight   = player.posX + (player.size * 5);
			final int unitDown    = player.posY + (player.size * 5);
			// The 3-unit margin means a unit must reach at least 3 units into the widened view
			// rectangle to count as nearby.
			if  ((unitRight < 3 + rangeL) || (player.posX > (rangeR - 3)) || 
              (unitDown < 3 + rangeU) || (player.posY > (rangeD - 3))) {
				continue;
			}
      
      // Add player to buffer
			this.nearbyPlayers[cellIndex] = player;
			if  (!log && (this.nearbyPlayers[cellIndex] != null) && 
				(this.nearbyPlayers[cellIndex] == oldPointer)) {
				this.nearbyIndex = cellIndex;
			}
			
			final int ix  = this.player.posX + (this.player.size * 5) / 2;
			final int iy  = this.player.posY + (this.player.size * 5) / 2;
			
			// Sort by distance to myself.
			final int vv   = player.posX + (player.size * 5) / 2;
			final int vw   = player.posY + (player.size * 5) / 2;
			// The squared distance is stored with no square root. It is only used for ordering,
			// where the square keeps the same order.
			this.bufferIds[cellIndex] = ((ix - vv) * (ix - vv)) + 
				                 ((iy - vw) * (iy - vw));
				
			cellIndex++;
		}

		this.sortNearbyByDistance(cellIndex);
		// With update set, the selection always goes back to the closest unit, which is index 0
		// after the sort.
		if  (update) this.nearbyIndex = 0;
		int result = cellIndex;
		while  (cellIndex < this.nearbyPlayers.length) this.nearbyPlayers[cellIndex++] = null;		
	
		if  (this.nearbyPlayers[this.nearbyIndex] == null) {
			graphics.WidgetKit.clearText(this.buttonOptions);
		} else {
			if ((log || (this.nearbyPlayers[this.nearbyIndex] != oldPointer))) {
				graphics.WidgetKit.replaceText(this.buttonOptions, this.nearbyPlayers[this.nearbyIndex].name + " (L." + this.nearbyPlayers[this.nearbyIndex].level + ")");
			}
		}
		
		return  result;
	}

/*-------------------------------------------------------------------------*/
	private void sortNearbyByDistance(int ii)
	{
		// This is a bubble sort over the first ii entries. bufferIds and nearbyPlayers are swapped
		// together so each distance stays with its unit.
		while  (--ii >= 0) {	
      for (int jj=0;jj < ii; jj++) {
			if  (this.bufferIds[jj] > this.bufferIds[jj + 1]) { 
				// Swap positions
				int oldKey  = this.bufferIds[jj];
				this.bufferIds[jj]   = this.bufferIds[jj + 1];
				this.bufferIds[jj + 1] = oldKey;
				
				final ListState obj  = this.nearbyPlayers[jj];	
				this.nearbyPlayers[jj]   = this.nearbyPlayers[jj + 1];
				this.nearbyPlayers[jj + 1] = obj;			
				
				// nearbyIndex is moved with each swap so it keeps pointing at the same unit.
				if  (this.nearbyIndex == jj) this.nearbyIndex  = jj + 1;
				else if  (this.nearbyIndex == jj + 1) this.nearbyIndex  = jj;  
			  	}
      	}
		}
	}

/*-------------------------------------------------------------------------*/ 
	private void resetToMainMenu()
	{
		this.busy2     = false;
		this.closing   = false;
		this.subState    = 0;
    this.cursorState    = 0;
		this.setStatusText("Action");
		this.setModeText("Game");
	}
	
/*-------------------------------------------------------------------------*/  
  private void showWaitMessage(final String text)
	{
		graphics.WidgetKit.setText(this.waitMessage, text, true);
    graphics.WidgetKit.centerInArea(this.waitMessage, 0, 0, viewWidth,  fullHeight);
	} 

/*-------------------------------------------------------------------------*/
  protected final void KEYRELEASED(int priority)
  {
    this.busy2   = false;
  }

/*-------------------------------------------------------------------------*/
  protected final void KEYREPEATED(int priority)
  {
  }

/*-------------------------------------------------------------------------*/  
  private void setErrorInfo(
    char num0, char num1, char num2, char num3, 
    int timeout, int code, int detail,
    String message, String header, String hover)
  {
    digitBuffer[0]  = num0;
    digitBuffer[1]  = num1;
    digitBuffer[2]  = num2;
    digitBuffer[3]  = num3;
    // A null message falls back to the network timeout text.
    if (message == null) {
      this.errorMessage = "Network timeout!";
    } else this.errorMessage  = message;
    this.errorDetail  = detail;
    this.errorCode    = code;
    this.errorTitle   = header;
    this.errorDetailText  = hover;
    // The timeout is given in seconds and stored in milliseconds, e.g. 30 becomes 30000.
    this.countdownMs  = timeout * 1000;
  }

/*-------------------------------------------------------------------------*/ 
  // Screen/keyboard
  
  private Image backImage2;
  
  private long actionCooldown = 0L;
	
  int[] bufferIds = new int[16];          // Squared distances of nearbyPlayers
	
  private int bagSelectedIndex;
  int gridCursor = 0;
	private ListState[] nearbyPlayers = new ListState[16];
	private int nearbyIndex;
	
  private int countdownMs = -1;
	
	private ListState hoverUnit = null;

  private int[] cellScores = new int[16];    

  private Hashtable cachedPages;

	private static boolean characterListOpen = false;

  private graphics.BitmapFont font;
																													
  graphics.TextPanel contentPanel         = null;
	GridState selectedItem          = null;

	private boolean detailsVisible;

  private graphics.TextArea waitMessage  = null;
	private graphics.TextArea buttonBuild      = null;
	private graphics.TextArea buttonAttack         = null;
	private StatusBar barTop          = null;
	// User chat related variables
  private graphics.TextArea chatArea          = null;
	private graphics.TextArea buttonOptions     = null;	// Shows the currently picked target
	private graphics.TextPanel chatInput   = null;
	private ThemedTextArea chatField = null;

  private graphics.TileMap charList = null;

 /*-------------------------------------------------------------------------*/
 	// Character Information variables
  private int healthBonus;
  private int manaBonus;
  private int attackBonus;
  private int attackPoints;   
  private int defensePoints;
  private int magicBonus;
  private int damageBonus;

  private int healthBonus2;
  private int manaBonus2;
}
