import com.nokia.mid.ui.FullCanvas;

import graphics.TextArea;
import graphics.TextPanel;
import graphics.TileMap;
import graphics.WidgetKit;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.NetworkManager;

/**
 * Main game screen canvas. Many int fields are reused as scratch values by the draw methods
 * (drawX2, drawY2, cursorY, centerX, contentTop, maxEnergy), so their names do not describe what
 * they hold inside a given method.
 */
public final class GameCanvas extends FullCanvas {

    public long connectTime;

    private void checkConnection() {
        // Detect connection failure or timeouts
        if (!NetworkManager.isReady()) {
            // Failed to connect
            screen = 24;
            busy3 = false;
            setModeText("Exit");
            showDialog("Server connection failed.\nExit.", 20, 0);
            isOnline = false;
        } else {
            currentTime = System.currentTimeMillis();
            // A server silence longer than 60 seconds ends the session. The keep-alive below
            // starts at LIMIT_PROLONG (35 s), so several keep-alives are attempted before this
            // timeout is reached.
            if (currentTime - NetworkManager.getLastReceivedTime() > 60000) {
                screen = 24;
                setModeText("Exit");
                showDialog("Server connection timed out.\nExit.", 20, 0);
                isOnline = false;
                animFrame2 = 0;
                connectFailed = false;
            } else {
                // Keep the connection alive if necessary
                if (currentTime - NetworkManager.getLastReceivedTime() > LIMIT_PROLONG
                        || (currentTime - NetworkManager.getLastSentTime() > LIMIT_PROLONG)) {
                    // Sends at most one keep-alive every 5 seconds while either direction has been
                    // quiet for more than 35 seconds. endMillis records when the last one went
                    // out.
                    if (currentTime - endMillis > 5000) {
                        sendSpawn();
                        endMillis = currentTime;
                    }
                }
            }
        }
    }

    private int selfId; // id of the controlled player

    public int screen;                // Current screen
    public int subState;           // Substate

    private Graphics gfx;                 // Send graphical objects here
    private Image arrowImage;  // Arrow icon

    public long clientTick;
    private byte[][] tileMap;     // Map tiles' layers
    private int mapWidth;          // Map width in tiles
    private int mapHeight;         // Map height in tiles

    private ListState player = null;

    private int cameraX;       // camera position
    private int cameraY;
    private int hitCount;      // player position on screen
    private int frameIndex;
    private int mouseCount;
    private boolean busy2;
    private int actionTimer;
    private int animFrame;
    private Hashtable mapObjects;// map objects from the server

    private boolean closing;

    public boolean paused;

    private static int viewWidth = 96;
    private static int viewHeight = viewWidth;

    private static int fullHeight;

    private static int cellSize = 16;

    private boolean highlightMode = false; // Highlights the target arrow and shows the cursor icon
    int frame = 0;

    private int chatPrevTarget = -1;

    private TextArea buttonOptions = null;
    private TextArea areaLabel = null;
    private TextArea actionPanel = null;
    private TextArea buttonNext = null;
    private TextArea buttonPrev = null;
    private TileMap charList = null;

    private int bagSelectedIndex;
    private int itemCount; // Total items in inventory
    private int equipSize;
    private GridState[] inventory;
    private GridState[] equipped;
    private byte difficulty; // Column of the last triggered event tile
    private byte lastTileY; // Row of the last triggered event tile
    private static boolean collisionEnabled = false; // Enables event tile triggers

    private static boolean connectFailed = false;

    private ListState[] nearbyPlayers = new ListState[16]; // Other players in view
    private int nearbyIndex; // Currently selected enemy anywhere on the map
    private ListState currentUnit = null; // Reference to enemy object
    private GridState hoverOther = null; // Item picked up nearby

    private int prevX; // detect of player moves
    private int panelWidth;
    private int drawX2;
    private int drawY2;
    private int halfWidth; // health bar width
    private int cursorY;
    private int clipWidth;
    private int centerX;
    private int contentTop;
    private int maxEnergy;
    private int deltaX;
    private boolean canAttack;

    // Connection related
    private boolean isOnline = false;
    private long currentTime;
    private long endMillis; // Time of the last keep-alive
    private boolean busy3 = false;
    private int animFrame2 = 0;

    private long cooldown;
    private long areaTimer; // Area message display timer
    private long attackTimer;

    private long attackDelay = 1400L;

    private boolean cooldownReady = false;
    private int healthBonus; // Maximum health of the player
    private int manaBonus; // Maximum mana of the player
    private boolean actionPending;

    GridState selectedItem = null;

    private static final int LIMIT_PROLONG = 35000;


    int infoHeight;
    int boxWidth = 89;
    int dialogY;
    int buyCount = 0;

    private GridState[] inventorySlots = new GridState[22]; // Items offered in the shop

    int itemX;
    int columnCount;
    boolean forceWorldReload;
    private long actionCooldown = 0;
    private TextPanel actionPanel2 = null;
    private int activeSlot2;
    private int dialogOptionIndex;
    TextPanel boardSprite = null;
    TileMap questList = null;

    private int areaState = 0;

    private void drawCursorIcon() {
        if (arrowImage == null) {
            return;
        }
        gfx.setClip(0, 0, 16, 16);
        gfx.drawImage(arrowImage, 0, -16, Graphics.LEFT | Graphics.TOP);
    }

    private void drawTarget() {
        //Draw enemy
        if (nearbyIndex < 0) {
            return;
        }
        currentUnit = nearbyPlayers[nearbyIndex];
        if (currentUnit == null) {
            // Enemy died or unloaded
            nearbyIndex = 0;
            resetToMainMenu();
            currentUnit = null;
            return;
        }
        WidgetKit.saveGraphicsState(gfx);
        drawX2 = currentUnit.posX - cameraX;
        drawY2 = currentUnit.posY - cameraY + 20;
        // Offscreen test. The visible area spans x 0..viewWidth and y 20..viewHeight+20, and a
        // unit is size*5 pixels square. A 2-pixel margin counts a unit that is barely visible as
        // offscreen.
        if (drawY2 >= (viewHeight + 20 - 2) || drawY2 + currentUnit.size * 5 <= 27 || drawX2 >= (viewWidth - 2) || drawX2 + currentUnit.size * 5 <= 2) {
            // Target is off screen: point an arrow at it from the edge
            drawX2 += currentUnit.size * 5 / 2;
            drawY2 += currentUnit.size * 5 / 2;
            if (viewWidth - drawX2 < 9) {
                drawX2 = viewWidth - 9;
                deltaX = 1;
            } else if (drawX2 < 9) {
                drawX2 = 9;
                deltaX = 3;
            }
            if (viewHeight + 20 - drawY2 < 9) {
                drawY2 = viewHeight + 20 - 9;
                deltaX = 2;
            } else if (drawY2 < (33 + buttonOptions.height)) {
                drawY2 = 33 + buttonOptions.height;
                deltaX = 0;
            }
            if (highlightMode) {
                WidgetKit.drawArrow(gfx, deltaX, drawX2, drawY2, 5, 0xFFCC00);
            } else {
                WidgetKit.drawArrow(gfx, deltaX, drawX2, drawY2, 5, 0xFFFFFF);
            }
        } else {
            // Clip to the visible region
            cursorY = drawX2 - 3;
            if (cursorY < 0) {
                cursorY = 0;
            }
            clipWidth = currentUnit.size * 5 + 6;
            if (((drawX2 - 3) + clipWidth) > viewWidth) {
                clipWidth = viewWidth - drawX2 + 3;
            }
            gfx.setClip(cursorY, drawY2 - 3, clipWidth, currentUnit.size * 5 + 6);
            if (subState == 29) {
                maxEnergy = currentUnit.size * 5;
                centerX = drawX2 + maxEnergy / 2;
                contentTop = drawY2 + maxEnergy / 2;
                gfx.setColor(255, 255, 255);
                gfx.drawLine(centerX - 6, drawY2 - 3, centerX + 5, drawY2 - 3);
                gfx.drawLine(drawX2 - 3, (contentTop) - 6, drawX2 - 3, (contentTop) + 5);
                gfx.drawLine(drawX2 + maxEnergy + 2, (contentTop) - 6, drawX2 + maxEnergy + 2, (contentTop) + 5);
                gfx.drawLine(centerX - 6, drawY2 + maxEnergy + 2, centerX + 5, drawY2 + maxEnergy + 2);
                gfx.drawRect(drawX2 - 2, drawY2 - 2, currentUnit.size * 5 + 3, currentUnit.size * 5 + 3);
            } else if (subState == 30) {
                // Green (in range) clears canAttack and orange sets it, so the peaceful-area mark
                // below is only drawn for a target that is out of range.
                if (isInRange(currentUnit, equipped[0])) {
                    gfx.setColor(0, 255, 128);
                    canAttack = false;
                } else {
                    gfx.setColor(255, 192, 0);
                    canAttack = true;
                }
                // Draws 2-pixel-thick corner brackets, each 7 pixels long, around the unit square
                // at an offset of 3 pixels.
                gfx.drawLine(drawX2 - 3, drawY2 - 3, drawX2 + 3, drawY2 - 3);
                gfx.drawLine(drawX2 - 3, drawY2 - 2, drawX2 + 3, drawY2 - 2);
                gfx.drawLine((drawX2 + currentUnit.size * 5) - 4, drawY2 - 3, (drawX2 + currentUnit.size * 5) + 2, drawY2 - 3);
                gfx.drawLine((drawX2 + currentUnit.size * 5) - 4, drawY2 - 2, (drawX2 + currentUnit.size * 5) + 2, drawY2 - 2);
                gfx.drawLine(drawX2 - 3, drawY2 - 3, drawX2 - 3, drawY2 + 3);
                gfx.drawLine((drawX2) - 2, drawY2 - 3, (drawX2) - 2, drawY2 + 3);
                gfx.drawLine((drawX2 + currentUnit.size * 5) + 2, drawY2 - 3, (drawX2 + currentUnit.size * 5) + 2, drawY2 + 3);
                gfx.drawLine((drawX2 + currentUnit.size * 5) + 1, drawY2 - 3, (drawX2 + currentUnit.size * 5) + 1, drawY2 + 3);
                gfx.drawLine(drawX2 - 3, (drawY2 + currentUnit.size * 5) + 2, drawX2 + 3, (drawY2 + currentUnit.size * 5) + 2);
                gfx.drawLine(drawX2 - 3, (drawY2 + currentUnit.size * 5) + 1, drawX2 + 3, (drawY2 + currentUnit.size * 5) + 1);
                gfx.drawLine((drawX2 + currentUnit.size * 5) - 4, (drawY2 + currentUnit.size * 5) + 2, (drawX2 + currentUnit.size * 5) + 2, (drawY2 + currentUnit.size * 5) + 2);
                gfx.drawLine((drawX2 + currentUnit.size * 5) - 4, (drawY2 + currentUnit.size * 5) + 1, (drawX2 + currentUnit.size * 5) + 2, (drawY2 + currentUnit.size * 5) + 1);
                gfx.drawLine(drawX2 - 3, (drawY2 + currentUnit.size * 5) - 4, drawX2 - 3, (drawY2 + currentUnit.size * 5) + 2);
                gfx.drawLine((drawX2) - 2, (drawY2 + currentUnit.size * 5) - 4, (drawX2) - 2, (drawY2 + currentUnit.size * 5) + 2);
                gfx.drawLine((drawX2 + currentUnit.size * 5) + 2, (drawY2 + currentUnit.size * 5) - 4, (drawX2 + currentUnit.size * 5) + 2, (drawY2 + currentUnit.size * 5) + 2);
                gfx.drawLine((drawX2 + currentUnit.size * 5) + 1, (drawY2 + currentUnit.size * 5) - 4, (drawX2 + currentUnit.size * 5) + 1, (drawY2 + currentUnit.size * 5) + 2);
                // Mark a target standing in a peaceful area
                if (canAttack && (isPeacefulArea(currentUnit.posX + (currentUnit.size * 5 / 2), currentUnit.posY + (currentUnit.size * 5 / 2)))) {
                    centerX = (currentUnit.size * 5) / 2;
                    drawX2 = currentUnit.posX + centerX - cameraX - 5;
                    drawY2 = currentUnit.posY - cameraY - 8 + 20;
                    gfx.setClip(drawX2, drawY2, 10, 6);
                    // The icon sheet is drawn shifted so that only the 10x6 region at sheet offset
                    // (32,23) shows through the clip.
                    gfx.drawImage(arrowImage, drawX2 - 32, drawY2 - 23, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                gfx.setColor(255, 255, 255);
                gfx.drawRect(drawX2 - 2, drawY2 - 2, currentUnit.size * 5 + 3, currentUnit.size * 5 + 3);
                gfx.drawRect(drawX2 - 3, drawY2 - 3, currentUnit.size * 5 + 5, currentUnit.size * 5 + 5);
            }
        }
        WidgetKit.restoreGraphicsState(gfx);
        currentUnit = null;
    }

    private void drawStatusBars() {
        // Mini status bar
        drawBackground();
        // Buttons bar area
        if (player == null) {
            return;
        }
        gfx.setClip(0, 0, viewWidth, 16);
        WidgetKit.paintComponent(gfx, actionPanel, true);
        WidgetKit.paintComponent(gfx, buttonNext, true);
        WidgetKit.paintComponent(gfx, buttonPrev, true);
        // Status area
        drawX2 = 19;
        drawY2 = buttonNext.left - drawX2 - 3;
        if (drawY2 > 11) {
            // Don't show bars if the area is small
            if (drawY2 > 50) {
                // Limit bar length
                drawY2 = 50;
            }
            // The bar length is scaled to the space left before buttonNext and capped at 50
            // pixels. For example, health 30 of 60 on a 40-pixel bar gives 20 pixels, clamped in
            // case health exceeds the maximum. healthBonus or manaBonus being 0 would throw here.
            halfWidth = player.health * drawY2 / healthBonus;
            if (halfWidth > drawY2) {
                halfWidth = drawY2;
            }
            cursorY = player.mana * drawY2 / manaBonus;
            if (cursorY > drawY2) {
                cursorY = drawY2;
            }
            gfx.setColor(0x400000);
            gfx.fillRect(drawX2, 2, drawY2, 5);
            gfx.setColor(0xFF0000);
            gfx.fillRect(drawX2, 2, halfWidth, 5);
            gfx.setColor(0x000040);
            gfx.fillRect(drawX2, 9, drawY2, 5);
            gfx.setColor(0x0000FF);
            gfx.fillRect(drawX2, 9, cursorY, 5);
        }

        //draw main character icon
        gfx.setColor(0x000060);
        gfx.fillRect(0, 0, 17, 15);
        gfx.setColor(0x808080);
        if (charList.children.size() > 0 && highlightMode) {
            drawCursorIcon();
        }
        gfx.setClip(0, 0, 16, 15);
        gfx.drawRect(0, 0, 15, 14);
    }

    private void drawProgressBar() {
        WidgetKit.paintComponent(gfx, buttonOptions, true);
        drawY2 = (actionPanel2.top - 4);
        // Uses the index+1 of activeSlot2 as a proportion of the view width. It stays 0 when there
        // are no slots or the index is past the end.
        if ((dialogOptionIndex < activeSlot2) && (activeSlot2 > 0)) {
            cursorY = ((dialogOptionIndex + 1) * viewWidth) / activeSlot2;
        } else {
            cursorY = 0;
        }
        gfx.setColor(0, 0, 0);
        gfx.setClip(0, drawY2, viewWidth, 4);
        gfx.fillRect(0, drawY2, viewWidth, 4);
        gfx.setColor(64, 64, 64);
        gfx.fillRect(1, drawY2 + 1, viewWidth - 2, 2);
    }

    private void updateMovement() {
        if (actionCooldown <= 0) {
            if (busy2 && player != null) {
                // Alternates the walk frame between 0 and 1 on each moving update.
                animFrame = (animFrame + 1) % 2;
                // Keeps the old world position so the code below can tell whether the player
                // actually moved and crossed an area border.
                prevX = (cameraX + hitCount);
                panelWidth = (cameraY + frameIndex);
                // Move the player on screen near the edges, otherwise scroll the camera
                if (mouseCount == 0) { //Move Up
                    // World y is cameraY + frameIndex - 20, because the screen has a 20-pixel top
                    // bar. The player stays on screen until within 70 pixels of the edge, and then
                    // the camera scrolls. At the map edge the player moves on screen again,
                    // clamped to the screen edge.
                    if (isWalkable(cameraX + hitCount, (cameraY + frameIndex) - 20 - actionTimer)) {
                        if (frameIndex - actionTimer >= 70) {
                            frameIndex -= actionTimer;
                        } else {
                            if (cameraY >= 0 + actionTimer) {
                                cameraY -= actionTimer;
                            } else {
                                if (frameIndex - actionTimer >= 20) {
                                    frameIndex -= actionTimer;
                                } else {
                                    frameIndex = 20;
                                }
                            }
                        }
                    }
                } else if (mouseCount == 2) { //Move Down
                    if (isWalkable(cameraX + hitCount, (cameraY + frameIndex) - 20 + actionTimer)) {
                        if ((frameIndex + actionTimer) <= (viewHeight + 20) - 70) {
                            frameIndex += actionTimer;
                        } else {
                            // Camera scrolling stops when the view would reach the map's bottom
                            // edge (24-pixel tiles).
                            if ((cameraY + viewHeight) + actionTimer < (mapHeight * 24)) {
                                cameraY += actionTimer;
                            } else {
                                if ((frameIndex + actionTimer) < (viewHeight + 20) - 20) {
                                    frameIndex += actionTimer;
                                } else {
                                    frameIndex = (viewHeight + 20) - 20 - 1;
                                }
                            }
                        }
                    }
                } else if (mouseCount == 3) { //Move Left
                    if (isWalkable((cameraX + hitCount) - actionTimer, (cameraY + frameIndex) - 20)) {
                        if (hitCount - actionTimer >= 50) {
                            hitCount -= actionTimer;
                        } else {
                            if (cameraX >= 0 + actionTimer) {
                                cameraX -= actionTimer;
                            } else {
                                if (hitCount - actionTimer >= 0) {
                                    hitCount -= actionTimer;
                                } else {
                                    hitCount = 0;
                                }
                            }
                        }
                    }
                } else if (mouseCount == 1) { //Move Right
                    if (isWalkable((cameraX + hitCount) + actionTimer, (cameraY + frameIndex) - 20)) {
                        if (hitCount + actionTimer < (viewWidth) - 70) {
                            hitCount += actionTimer;
                        } else {
                            if ((cameraX + viewWidth) + actionTimer < (mapWidth * 24)) {
                                cameraX += actionTimer;
                            } else {
                                if (hitCount + actionTimer < (viewWidth) - 20) {
                                    hitCount += actionTimer;
                                } else {
                                    hitCount = (viewWidth) - 20 - 1;
                                }
                            }
                        }
                    }
                }
                // An area message is shown only when the player crosses between peaceful and
                // fighting tiles. The check uses the point 10 pixels into the 20-pixel player box.
                if (cameraX + hitCount != prevX || cameraY + frameIndex != panelWidth) {
                    closing = true;
                    if (isPeacefulArea(cameraX + hitCount + 10,
                            (cameraY + frameIndex) - 20 + 10)) {
                        areaState = 1;
                        if (!isPeacefulArea(prevX + 10,
                                (panelWidth) - 20 + 10)) {
                            areaTimer = 10000;
                            WidgetKit.replaceText(areaLabel, "Peaceful Area");
                            WidgetKit.setColors(areaLabel, 0, 0, 26112, 26112);
                        }
                    } else {
                        if (isPeacefulArea((prevX) + 10,
                                (panelWidth) - 20 + 10)) {
                            areaState = 2;
                            areaTimer = 10000;
                            WidgetKit.replaceText(areaLabel, "Fighting Area");
                            WidgetKit.setColors(areaLabel, 0, 0, 6684672, 6684672);
                        }
                    }
                }
            }
        }
        // Runs even during the action cooldown, so the player's position always matches the camera
        // and screen offsets.
        if (player != null) {
            player.direction = mouseCount;
            player.posX = cameraX + hitCount;
            player.posY = (cameraY + frameIndex) - 20;
        }
    }

    /**
     * Bit 0x10 of a tile byte marks a peaceful tile. There is no bounds check, so callers must
     * pass coordinates inside the map.
     */
    public final boolean isPeacefulArea(int pixelX, int pixelY) {
        if (tileMap == null) {
            return false;
        }
        if (((tileMap[pixelX / 24][(pixelY) / 24]) & 0x10) == 16) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the player's 20x20 box against the four tiles under its corners, inset by 1 pixel. Bit
     * 0x20 blocks movement, and bit 0x40 marks an event tile. Positions outside the map, or no map
     * loaded, are never walkable.
     */
    public final boolean isWalkable(int pixelX, int pixelY) {
        int blocked = 0, encounterChance = 0;
        if (tileMap == null) {
            return false;
        }
        if (pixelX < 0 || pixelX + 20 > mapWidth * 24
                || pixelY < 0 || pixelY + 20 > mapHeight * 24) {
            return false;
        }
        int col1 = (pixelX + 1) / 24;
        int row1 = (pixelY + 1) / 24;
        // For example, pixelX 30 gives columns (31/24)=1 and (48/24)=2, so a box spanning two
        // tiles checks both.
        int col2 = (pixelX - 1 + (20 - 1)) / 24;
        int row2 = (pixelY - 1 + (20 - 1)) / 24;
        byte flags1 = (byte) (tileMap[col1][row1] & 0x70);
        byte flags2 = (byte) (tileMap[col2][row1] & 0x70);
        byte flags3 = (byte) (tileMap[col1][row2] & 0x70);
        byte flags4 = (byte) (tileMap[col2][row2] & 0x70);
        if ((flags1 & 0x20) == 32 || (flags2 & 0x20) == 32
                || (flags3 & 0x20) == 32 || (flags4 & 0x20) == 32) {
            blocked = 1;
        }
        // Event tiles under the player's corners
        if (collisionEnabled && !actionPending) {
            if ((flags1 & 0x40) == 64) {
                difficulty = (byte) col1;
                lastTileY = (byte) row1;
                handleStatus((byte) flags1);
            }
            if ((flags2 & 0x40) == 64) {
                difficulty = (byte) col2;
                lastTileY = (byte) row1;
                handleStatus((byte) flags2);
            }
            if ((flags3 & 0x40) == 64) {
                difficulty = (byte) col1;
                lastTileY = (byte) row2;
                handleStatus((byte) flags3);
            }
            if ((flags4 & 0x40) == 64) {
                difficulty = (byte) col2;
                lastTileY = (byte) row2;
                handleStatus((byte) flags4);
            }
        }
        if (blocked == 0) {
            return true;
        }
        return false;
    }

    private void interactNearest() {
        if (player == null) {
            return;
        }

        int id;
        id = findNearestObject();

        if (id != 0) {
            hoverOther = (GridState) mapObjects.get("" + id);
            if (hoverOther != null) {
                takeItem(hoverOther);
                hoverOther = null;
            }
        }
    }

    private int findNearestObject() {
        // Compares squared distances from the object's centre (+7) to the player's centre (+10).
        // Only objects closer than 32 pixels (32*32 = 1024) count, and -1 means none has been
        // found yet.
        int best = -1; //dist*dist
        GridState candidate;
        GridState nearest = null;
        Enumeration enumeration = mapObjects.elements();
        while (enumeration.hasMoreElements()) {
            candidate = (GridState) enumeration.nextElement();
            int dx = (candidate.posX + 7) - (player.posX + 10);
            int dy = (candidate.posY + 7) - (player.posY + 10);
            if (dx * dx + dy * dy < 1024) {
                if (((dx * dx + dy * dy) < best) || (best == -1)) {
                    nearest = candidate;
                    best = dx * dx + dy * dy;
                }
            }
        }
        if (nearest != null) {
            return nearest.id;
        } else {
            // Returns 0 when nothing is near, so an object id of 0 cannot be picked.
            return 0;
        }
    }

    private void useItemSlot(int slot, int newX) {
        if (inventory[slot] != null) {
            sendDialogItem(inventory[slot].id, cameraX + hitCount,
                    (cameraY + frameIndex) - 20, newX);
            reduceItemDurability(slot, newX, false, false);
            selectedItem = null;
        }
    }

    private void activateSlot(int slot) {
        // A count of -1 marks an item that can be used without limit, and its count is never
        // reduced.
        if (inventory[slot] != null && (inventory[slot].count > 0 || inventory[slot].count == -1) && inventory[slot].actionId > 0 && inventory[slot].actionId < 1024) {
            sendTrade(inventory[slot].actionId, inventory[slot].id, 0);
            if (inventory[slot].count != -1) {
                reduceItemDurability(slot, 1, false, false);
            }
            selectedItem = null;
        }
    }

    /**
     * Subtracts newX from the count, never going below 0. A count that is already negative is
     * reset to 0. newX == -1 forces removal. A removed item is unequipped first, and later items
     * shift up so inventory stays packed within itemCount.
     */
    private boolean reduceItemDurability(int slot, int newX, boolean isEquipped, boolean clear) {
        boolean removed = false;
        if (newX > 0) {
            if (inventory[slot].count > 0) {
                inventory[slot].count -= newX;
                if (inventory[slot].count < 0) {
                    inventory[slot].count = 0;
                }
            } else if (inventory[slot].count < 0) {
                inventory[slot].count = 0;
            }
        }
        if (inventory[slot].count == 0 || newX == -1) {
            // Remove the item
            if (inventory[slot].equipSlot > 0) {
                unequipItem(inventory[slot], isEquipped, true);
            }
            inventory[slot] = null;
            removed = true;
        } else {
            // Calls clearCell only for a partly used stack, one whose count is below its initial
            // count.
            if (inventory[slot].count > 0 && inventory[slot].initialCount > inventory[slot].count) {
                clearCell(slot, clear);
            }
        }
        if (removed) {
            // Close the gap in the inventory
            for (int shift = slot; shift < itemCount - 1; shift++) {
                inventory[shift] = inventory[shift + 1];
            }
            if (itemCount != 0) {
                inventory[itemCount - 1] = null;
            }
            itemCount--;
            // Prevent selecting an index out of range if trimmed from bottom
            if ((slot < bagSelectedIndex || bagSelectedIndex == itemCount) && bagSelectedIndex > 0) {
                bagSelectedIndex--;
            }
        }
        selectedItem = null;
        return removed;
    }

    /*
    * Add item to the inventory or the shop list
    */
    private int addToInventory(GridState item, boolean toBag) {
        // Both lists hold at most 22 entries. Returns the new index, or -1 when the list is full.
        if (toBag) {
            if (itemCount < 22) {
                inventory[itemCount] = item;
                itemCount++;
                return itemCount - 1;
            }
        } else {
            if (equipSize < 22) {
                inventorySlots[equipSize] = item;
                equipSize++;
                return equipSize - 1;
            }
        }
        return -1;
    }

    private void takeItem(GridState item) {
        // When the bag is full, only type 14 items are sent as a normal take request. Other items
        // get the other toggle request.
        if ((item.type != 14) && itemCount >= 22) {
            sendToggle(item.id, true);
            return;
        }
        sendToggle(item.id, false);
        cooldown = 1000;
        WidgetKit.replaceText(buttonOptions, "Taking item...");
    }

    private int findStackIndex(GridState item) {
        // Find an inventory item the given one can be stacked with
        if (item.count <= 0) {
            return -1;
        }
        for (int index = 0; index < itemCount; index++) {
            if (inventory[index] != null
                    && inventory[index].count > 0
                    && inventory[index].actionId == item.actionId
                    && inventory[index].type == item.type
                    && inventory[index].subtype == item.subtype
                    && inventory[index].level == item.level
                    && inventory[index].quality == item.quality
                    && inventory[index].strength == item.strength
                    && inventory[index].dexterity == item.dexterity
                    && inventory[index].intelligence == item.intelligence
                    && inventory[index].vitality == item.vitality
                    && inventory[index].attack == item.attack
                    && inventory[index].defense == item.defense
                    && inventory[index].hpBonus == item.hpBonus
                    && inventory[index].mpBonus == item.mpBonus
                    && inventory[index].minDamage == item.minDamage
                    && inventory[index].maxDamage == item.maxDamage
                    && inventory[index].range == item.range
                    && inventory[index].weight == item.weight
                    && inventory[index].durability == item.durability
                    && inventory[index].requiredLevel == item.requiredLevel
                    && inventory[index].color == item.color
                    && inventory[index].name.equals(item.name)
                    && inventory[index].description.equals(item.description)) {
                return index;
            }
        }
        return -1;
    }

    private void buyShopItem(int index) {
        if (index < 0 || index >= inventorySlots.length) {
            return;
        }
        if (inventorySlots[index] != null) {
            if (player.gold >= inventorySlots[index].price) {
                int stackIndex;
                // A purchase with a full bag is allowed only when the item stacks onto an existing
                // entry. The assignment to stackIndex only happens when the bag is full.
                if ((itemCount != 22 || (stackIndex = findStackIndex(inventorySlots[index])) != -1)) {
                    sendBoxOpen(inventorySlots[index].id, chatPrevTarget, inventorySlots[index].price, inventorySlots[index].initialCount);
                    // Gold is deducted locally as soon as the request is sent.
                    player.gold -= inventorySlots[index].price;
                    showNumber(buttonPrev.label, player.gold, 2, 7);
                    // Remove item from buy list
                    inventorySlots[index] = null;
                    for (int shift = index; shift < equipSize - 1; shift++) {
                        inventorySlots[shift] = inventorySlots[shift + 1];
                    }
                    if (equipSize != 0) {
                        inventorySlots[equipSize - 1] = null;
                    }
                    equipSize--;
                    // Moves the shop scroll position back when the list shrinks below 3 entries or
                    // the last row is removed.
                    if ((equipSize < 3 || buyCount == equipSize) && buyCount > 0) {
                        buyCount--;
                    }
                } else {
                    // Inventory full
                    this.appendMessage("Inventory full!");
                }
            } else {
                // Need more money
                this.appendMessage("You don't have enough\ngold!");
            }
        }
    }

    private void drawCooldownBar() {
        //Draw cooldown attack bar
        cursorY = fullHeight - cellSize - 29;
        gfx.setClip(1, cursorY - 1, 7, 28);
        if (cooldownReady) {
            gfx.setColor(0, 255, 0);
        } else {
            gfx.setColor(255, 192, 0);
        }
        gfx.fillRect(2, cursorY, 6, 26);
        if (attackTimer > 0) {
            // The dark part of the bar is proportional to the remaining attack time. For example,
            // 700 ms left of 1400 covers 13 of the 26 pixels.
            drawX2 = (int) (attackTimer * 26 / attackDelay);
            gfx.setColor(0, 0, 0);
            gfx.fillRect(2, cursorY, 6, drawX2);
            gfx.setColor(0x204000);
        } else {
            gfx.setColor(0, 80, 0);
        }
        gfx.drawRect(1, cursorY - 1, 6, 26);
    }

    /**
     * Draws the health bar above a unit, or the peaceful area mark above the
     * controlled player.
     *
     * @param unit
     * @param time
     */
    private void drawPlayerHealthBar(ListState unit, long time) {
        if (unit == null) {
            return;
        }
        if (unit.id == selfId && (isPeacefulArea(unit.posX + 10, unit.posY + 10))) {
            // draw player mark
            centerX = (unit.size * 5) / 2;
            drawX2 = unit.posX + centerX - cameraX - 5;
            drawY2 = unit.posY - cameraY - 8 + 20;
            gfx.setClip(drawX2, drawY2, 10, 6);
            gfx.drawImage(arrowImage, drawX2 - 32, drawY2 - 23, Graphics.LEFT | Graphics.TOP);
        } else {

            // Other units use world coordinates minus the camera. The controlled player uses its
            // screen offsets and the local maximums instead.
            if (unit.id != selfId) {
                drawX2 = unit.posX - cameraX;
                drawY2 = unit.posY - cameraY + 20;
                contentTop = unit.maxHealth;
                maxEnergy = unit.maxMana;
            } else {
                drawX2 = hitCount;
                drawY2 = frameIndex;
                contentTop = healthBonus;
                maxEnergy = manaBonus;
            }
            // Skipped when there is no room above the unit for the 2-pixel bar.
            if (drawY2 > 3) {
                gfx.setClip(drawX2 + 4, drawY2 - 4, 12, 2);
                // Background of the missing health
                if (unit.health < contentTop) {
                    gfx.setColor(0, 0, 0);
                    gfx.drawLine(drawX2 + 4, drawY2 - 4, 12 + drawX2 + 4, drawY2 - 4);
                    gfx.drawLine(drawX2 + 4, drawY2 - 3, 12 + drawX2 + 4, drawY2 - 3);
                }
                // Red bar
                gfx.setColor(255, 0, 0);
                if (contentTop != 0) {
                    // Draws a 12-pixel bar. For example, health 50 of 100 draws 6 pixels. A
                    // maximum of 0 skips the bar to avoid dividing by zero.
                    gfx.drawLine(drawX2 + 4, drawY2 - 4, (unit.health * 12) / contentTop + drawX2 + 4, drawY2 - 4);
                    gfx.drawLine(drawX2 + 4, drawY2 - 3, (unit.health * 12) / contentTop + drawX2 + 4, drawY2 - 3);
                }
            }
        }

    }
}
