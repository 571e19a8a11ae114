import com.nokia.mid.ui.FullCanvas;

import graphics.BitmapFont;
import graphics.TextArea;
import graphics.TextPanel;
import graphics.WidgetKit;
import data.KeyValueStore;
import sound.MediaSupport;
import sound.MidiPlayer;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {

    public long connectTime;
    public long frameTime;
    public boolean paused;
    private static int debugLevel = 0;
    private final String SERVER_HOST = "203.0.113.10";
    private final int TOP_HEADER_HEIGHT = 20;
    private String serverAddress = SERVER_HOST;
    private static int viewWidth = 128 - 32;
    private static int viewHeight = 128 - 32;
    private static int fullHeight = 0;
    private static int cellSize = 16;

    public int screen;
    public int subState;
    private int scrollX;
    private int scrollY;

    private Image bufferImage;
    private Image backImage;
    private Graphics backGraphics;
    private Graphics gfx;
    private boolean imagesLoaded;

    private Image arrowImage;
    private Image avatarImage;
    private ListState player = null;

    private int cameraX;
    private int cameraY;
    private int actionTimer;

    private Hashtable cachedPages;
    private Hashtable mapObjects;
    private String loginName = null;
    private String loginPassword = null;
    private boolean highlightMode = false;

    private byte[] byteBuffer;
    private Image backgroundImage;
    private BitmapFont font;

    private int bagSelectedIndex;
    private int itemCount;
    private int equipSize;
    private GridState[] inventory;
    private GridState[] equipped;
    private boolean gameOver = false;
    private int frameSkip = 0;
    private long fpsTimer = 0;
    private boolean slideDirectionRight = true;
    private int messageCount = 0;
    private String chatText2 = null;
    private GridState currentItem = null;
    private int drawX;
    private int drawY;
    private int colIndex;
    private int panelWidth;
    private int panelX;
    private int bestIndex;
    private int cursorY;
    private int clipWidth;
    private int centerX;
    private int contentTop;
    private int deltaY;
    private int gridCount;
    private int selectedX;
    private boolean canAttack;
    private boolean clickedRight;
    private int defensePoints;
    private int magicBonus;
    static final int TEXT_HEIGHT = 8;
    private final int arrowSize = 8;
    TextPanel arrowDown = null;
    String currentDialogText = null;
    private char[] unitsLabel = "units 000".toCharArray();
    private char[] priceLabel = "price 000000".toCharArray();
    private char[] reqSkillLabel = "req. skill  000".toCharArray();
    private char[] reqMagicLabel = "req. magic  000".toCharArray();
    private char[] unitsLeftLabel = "units left  000".toCharArray();
    private char[] attackRateLabel = "attackrate  000".toCharArray();
    private char[] rangeLabel = "range       000".toCharArray();
    private char[] healthLabel = "health     +000.0".toCharArray();
    private char[] manaLabel = "mana       +000.0".toCharArray();
    private char[] damageLabel = "damage     +000.0".toCharArray();
    private char[] attackLabel = "attack     +000.0".toCharArray();
    private char[] defenseLabel = "defense    +000.0".toCharArray();
    private char[] skillLabel = "skill      +000.0".toCharArray();
    private char[] magicLabel = "magic      +000.0".toCharArray();
    private char[] healthFillLabel = "healthfill +000".toCharArray();
    private char[] manaFillLabel = "manafill   +000".toCharArray();
    private char[] levelLabel = "Level  00".toCharArray();
    private char[] attributeLabel = "Attribute points  000".toCharArray();
    private char[][] classNames = {"Human".toCharArray(),
        "Elf".toCharArray(),
        "Dwarf".toCharArray(),
        "Orc".toCharArray(),
        "Wizard".toCharArray()};
    private char[] classLabel = "Class ".toCharArray();
    char[] headerText = "1. PLAYERNAME  000000\n\n".toCharArray();
    int[] statValues = new int[7];
    int attributeCursor;
    private char[] blankLine = new char[16];
    private char[] blankLineCopy = new char[16];
    private char[][] lineTexts = (char[][]) null;
    GridState selectedItem = null;
    int infoHeight;
    int boxWidth = 89;
    int dialogY;
    private TextArea layout = null;
    int buyCount = 0;
    private KeyValueStore dataStore;
    private int soundVolume = 30;
    private boolean hasCredits = false;
    private boolean musicOn = true;
    private MidiPlayer soundPlayer;
    private boolean cacheInitialized = false;
    private int checksum;

    private synchronized void drawCharacterPanel() {
        if (player == null) {
            return;
        }
        cursorY = TOP_HEADER_HEIGHT;
        gfx.setClip(0, cursorY, 128, 124);
        gfx.setColor(0, 0, 80);
        gfx.fillRect(0, cursorY, 128, 124);
        gfx.setColor(255, 204, 0);
        gfx.drawRect(0, cursorY, 127, 123);
        cursorY += 5;
        font.drawChars(gfx, player.name, 3, cursorY);
        cursorY += 12;
        gfx.setClip(7, cursorY, 20, 20);
        gfx.drawImage(avatarImage, 7 - player.iconColumn * 5 - 80, cursorY - player.iconRow * 5, Graphics.TOP | Graphics.LEFT);
        font.drawChars(gfx, classLabel, 33, cursorY);
        font.drawChars(gfx, classNames[player.characterClass], 66, cursorY);
        cursorY += 10;
        font.drawChars(gfx, levelLabel, 33, cursorY);
        cursorY += 18;
        font.drawChars(gfx, attributeLabel, 3, cursorY);
        cursorY += 15;
        gfx.setColor(80, 80, 80);
        gfx.setClip(3, cursorY - 5, 122, 1);
        gfx.drawLine(2, cursorY - 5, 126, cursorY - 5);
        clipWidth = cursorY + 9 * attributeCursor - 2;
        gfx.setColor(0, 80, 160);
        gfx.setClip(3, clipWidth, 122, 9);
        gfx.fillRect(3, clipWidth, 122, 9);
        if (player.attributePoints > 0) {
            gfx.setClip(92, clipWidth, 9, 9);
            gfx.setColor(0, 160, 0);
            gfx.fillRect(92, clipWidth, 9, 9);
            gfx.setColor(208, 208, 208);
            gfx.drawRect(92, clipWidth, 8, 8);
            font.drawChar(gfx, '+', 95, clipWidth + 2);
            font.drawChar(gfx, (char) (statValues[attributeCursor] / 10 + 48), 105, clipWidth + 2);
            font.drawChar(gfx, '.', 110, clipWidth + 2);
            font.drawChar(gfx, (char) (statValues[attributeCursor] % 10 + 48), 115, clipWidth + 2);
        }
        font.drawChars(gfx, healthLabel, 3, cursorY);
        cursorY += 9;
        font.drawChars(gfx, manaLabel, 3, cursorY);
        cursorY += 9;
        font.drawChars(gfx, damageLabel, 3, cursorY);
        cursorY += 9;
        font.drawChars(gfx, attackLabel, 3, cursorY);
        cursorY += 9;
        font.drawChars(gfx, defenseLabel, 3, cursorY);
        cursorY += 9;
        font.drawChars(gfx, skillLabel, 3, cursorY);
        cursorY += 9;
        font.drawChars(gfx, magicLabel, 3, cursorY);

    }

    private void buildItemInfo(GridState item, boolean inBag) {
        if (item == null) {
            return;
        }
        infoHeight = 0;
        canAttack = false;
        // Clear every slot first, because drawInfoPanel draws any slot that is not null and would
        // otherwise show lines left over from the previous item.
        for (bestIndex = 0; bestIndex < lineTexts.length; bestIndex++) {
            lineTexts[bestIndex] = (char[]) null;
        }
        WidgetKit.scrollForward(layout, item.description);
        // More than one wrapped description line needs the taller 30-px header instead of 24.
        if (layout.selectionEnd > 1) {
            dialogY = 30;
        } else {
            dialogY = 24;
        }
        // Slots 0 to 6 are fixed per field, and slots from 7 upward are filled in order. canAttack
        // records that some fixed row from 2 to 6 is present, which adds a 5-px gap before the
        // stat rows.
        if (item.requiredSkill > 0) {
            writeNumber(reqSkillLabel, item.requiredSkill, 12, 14, false);
            lineTexts[3] = reqSkillLabel;
            infoHeight += TEXT_HEIGHT;
            canAttack = true;
        }
        if (item.requiredMagic > 0) {
            writeNumber(reqMagicLabel, item.requiredMagic, 12, 14, false);
            lineTexts[4] = reqMagicLabel;
            infoHeight += TEXT_HEIGHT;
            canAttack = true;
        }
        if (item.attackRate > 0) {
            writeNumber(attackRateLabel, item.attackRate, 12, 14, false);
            lineTexts[5] = attackRateLabel;
            infoHeight += TEXT_HEIGHT;
            canAttack = true;
        }
        if (item.range > 0 && item.type > 1 && item.type < 4) {
            writeNumber(rangeLabel, item.range, 12, 14, false);
            lineTexts[6] = rangeLabel;
            infoHeight += TEXT_HEIGHT;
            canAttack = true;
        }
        bestIndex = 7;
        // unitsLeft == -2 selects the bonus stat lines. A positive count or -1 selects the restore
        // lines instead, and 0 shows neither.
        if (item.unitsLeft == -2) {
            if (item.healthBonus != 0) {
                setStatLine(item.healthBonus, healthLabel, bestIndex);
                bestIndex++;
                infoHeight += TEXT_HEIGHT;
            }
            if (item.manaBonus != 0) {
                setStatLine(item.manaBonus, manaLabel, bestIndex);
                bestIndex++;
                infoHeight += TEXT_HEIGHT;
            }
            if (item.damageBonus != 0) {
                setStatLine(item.damageBonus, damageLabel, bestIndex);
                bestIndex++;
                infoHeight += TEXT_HEIGHT;
            }
            if (item.attackBonus != 0) {
                setStatLine(item.attackBonus, attackLabel, bestIndex);
                bestIndex++;
                infoHeight += TEXT_HEIGHT;
            }
            if (item.defenseBonus != 0) {
                setStatLine(item.defenseBonus, defenseLabel, bestIndex);
                bestIndex++;
                infoHeight += TEXT_HEIGHT;
            }
            if (item.skillBonus != 0) {
                setStatLine(item.skillBonus, skillLabel, bestIndex);
                bestIndex++;
                infoHeight += TEXT_HEIGHT;
            }
            if (item.magicBonus != 0) {
                setStatLine(item.magicBonus, magicLabel, bestIndex);
                bestIndex++;
                infoHeight += TEXT_HEIGHT;
            }
            if (item.healthFill != 0) {
                if (item.healthFill > 0) {
                    // Position 11 is the sign column of the label template; writeNumber fills
                    // digits from 12 to 14.
                    healthFillLabel[11] = '+';
                } else {
                    healthFillLabel[11] = '-';
                }
                writeNumber(healthFillLabel, item.healthFill, 12, 14, false);
                lineTexts[bestIndex++] = healthFillLabel;
                infoHeight += TEXT_HEIGHT;
            }
            if (item.manaFill != 0) {
                if (item.manaFill > 0) {
                    manaFillLabel[11] = '+';
                } else {
                    manaFillLabel[11] = '-';
                }
                writeNumber(manaFillLabel, item.manaFill, 12, 14, false);
                lineTexts[bestIndex++] = manaFillLabel;
                infoHeight += TEXT_HEIGHT;
            }
        } else if (item.unitsLeft > 0 || item.unitsLeft == -1) {
            if (inBag && item.unitsLeft > 0) {
                writeNumber(unitsLeftLabel, item.unitsLeft, 12, 14, false);
                lineTexts[2] = unitsLeftLabel;
                infoHeight += TEXT_HEIGHT;
                canAttack = true;
            }
            if (item.healthRestore != 0) {
                setStatLine(item.healthRestore, healthLabel, bestIndex);
                bestIndex++;
                infoHeight += TEXT_HEIGHT;
            }
            if (item.manaRestore != 0) {
                setStatLine(item.manaRestore, manaLabel, bestIndex);
                bestIndex++;
                infoHeight += TEXT_HEIGHT;
            }
        }

        if (!inBag) {
            writeNumber(unitsLabel, item.units, 6, 8, false);
            lineTexts[0] = unitsLabel;
            writeNumber(priceLabel, item.price, 6, 11, false);
            lineTexts[1] = priceLabel;
            // Units and price share one 10-px header strip, so only 10 is added, not two text
            // rows.
            infoHeight += 10;
        }
        if (infoHeight > 0) {
            infoHeight += TEXT_HEIGHT / 2;
            if (bestIndex > 7 && canAttack) {
                infoHeight += 5;
            }
        }
        // Any non-empty block is padded to at least six text rows (48 px) so the panel height
        // stays stable.
        if (infoHeight > 0 && infoHeight < TEXT_HEIGHT * 6) {
            infoHeight = TEXT_HEIGHT * 6;
        }
        this.selectedItem = item;
    }

    /**
     * Writes a sign at index 11 and the absolute value from 12 to 16 using the fixed-point flag.
     * This assumes every label has those columns, as the "+000.0" templates do.
     */
    private void setStatLine(int value, char[] chars, int index) {
        if (value >= 0) {
            chars[11] = '+';
        } else {
            chars[11] = '-';
            value *= -1;
        }
        writeNumber(chars, value, 12, 16, true);
        lineTexts[index] = chars;
    }

    private void drawItemGrid(int offsetY, GridState[] items, boolean showInfo, boolean withEquipment) {
        if (backgroundImage == null) {
            return;
        }
        // Identity comparison picks bag mode versus the other grid, and that choice sets which
        // cursor and item count apply.
        if (items == inventory) {
            clickedRight = true;
        } else {
            clickedRight = false;
        }
        if (clickedRight) {
            deltaY = bagSelectedIndex;
            gridCount = itemCount;
        } else {
            deltaY = buyCount;
            gridCount = equipSize;
        }
        WidgetKit.saveGraphicsState(gfx);
        panelWidth = 176;
        panelX = 100 - panelWidth;
        drawY = 0;
        if (gameOver) {
            // Keep the selected cell within the visible part of the grid
            selectedX = (deltaY % 11 + 1) * 16;
            if (selectedX > viewWidth + frameSkip) {
                frameSkip = selectedX - viewWidth;
            } else if (selectedX - 16 - frameSkip < 0) {
                frameSkip = selectedX - 16;
            }
        }
        for (drawX = 0; drawX < 2; drawX++) {
            for (colIndex = 0; colIndex < 11; colIndex++) {
                // Index 0..21 matches the 22-slot inventory array; items must have at least 22
                // entries.
                drawY = drawX * 11 + colIndex;
                gfx.setClip(colIndex * 16 - frameSkip, drawX * 16 + offsetY, 16, 16);
                currentItem = items[drawY];
                drawSlotBackground(currentItem, drawX, colIndex, offsetY, drawY == deltaY, clickedRight);
                // Slots at or past gridCount are drawn as empty even if they still hold an item.
                if (currentItem != null && drawY < gridCount) {
                    gfx.setClip(colIndex * 16 + 1 - frameSkip, drawX * 16 + 1 + offsetY, 15, 15);
                    gfx.drawImage(backgroundImage, colIndex * 16 + 1 - currentItem.iconColumn * 5 - frameSkip, drawX * 16 + 1 + offsetY - currentItem.iconRow * 5, Graphics.TOP | Graphics.LEFT);
                    if (clickedRight && currentItem.price > 0 && (drawY != deltaY || !highlightMode)) {
                        gfx.setClip(colIndex * 16 - frameSkip, drawX * 16 + offsetY, TEXT_HEIGHT, TEXT_HEIGHT);
                        gfx.drawImage(arrowImage, colIndex * 16 - arrowSize * 4 - frameSkip, drawX * 16 + offsetY - TEXT_HEIGHT, Graphics.TOP | Graphics.LEFT);
                    }
                    if (drawY == deltaY) {
                        // The info lines are rebuilt only when the selection changes, because
                        // buildItemInfo reuses the shared label buffers.
                        if (selectedItem != currentItem) {
                            buildItemInfo(currentItem, clickedRight);
                        }
                        if (showInfo) {
                            drawInfoPanel(currentItem, 0, offsetY + 32, clickedRight);
                        }
                    }
                }
                if (drawY == deltaY) {
                    gfx.setClip(colIndex * 16 - frameSkip, drawX * 16 + offsetY, 16, 16);
                    if (highlightMode) {
                        gfx.setColor(255, 204, 0);
                    } else {
                        gfx.setColor(255, 255, 255);
                    }
                    gfx.drawRect(colIndex * 16 - frameSkip, drawX * 16 + offsetY, 15, 15);
                }
            }
            currentItem = null;
            WidgetKit.restoreGraphicsState(gfx);
        }
        if (gameOver && highlightMode) {
            if (frameSkip > 0) {
                gfx.setClip(1, offsetY + 16 - 3, arrowSize - 3, arrowSize - 1);
                gfx.drawImage(arrowImage, -50, offsetY + 16 - 3, Graphics.TOP | Graphics.LEFT);
            }
            // The right arrow appears only while some of the 176-px grid still lies past the right
            // edge.
            if (panelWidth - frameSkip > viewWidth) {
                gfx.setClip(viewWidth - 6, offsetY + 16 - 3, arrowSize - 3, arrowSize - 1);
                gfx.drawImage(arrowImage, viewWidth - 61, offsetY + 16 - 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (withEquipment) {
            drawEquipmentSlots(showInfo);
        }
    }

    /**
     * Draws the 3x2 equipment block at the lower right. Slot order, left to right and top to
     * bottom, maps to equipped indices 3, 5, 0, 2, 6, 4.
     */
    public final void drawEquipmentSlots(boolean refresh) {
        for (this.drawX = 0; this.drawX < 3; ++this.drawX) {
            for (this.colIndex = 0; this.colIndex < 2; ++this.colIndex) {
                this.clipWidth = this.viewWidth - (2 - this.colIndex) * 16;
                this.centerX = this.viewHeight + 20 - (3 - this.drawX) * 16;
                this.currentItem = null;
                switch (this.drawX * 2 + this.colIndex) {
                    case 0: {
                        if (this.equipped[3] != null) {
                            this.currentItem = this.equipped[3];
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.equipped[5] != null) {
                            this.currentItem = this.equipped[5];
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.equipped[0] != null) {
                            this.currentItem = this.equipped[0];
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.equipped[2] != null) {
                            this.currentItem = this.equipped[2];
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (this.equipped[6] != null) {
                            this.currentItem = this.equipped[6];
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.equipped[4] != null) {
                            this.currentItem = this.equipped[4];
                            break;
                        }
                        break;
                    }
                }
                this.gfx.setClip(this.clipWidth, this.centerX, 16, 16);
                // The equipped item that is also the bag cursor's item is drawn highlighted in
                // green.
                if (this.currentItem != null && this.currentItem == this.inventory[this.bagSelectedIndex]) {
                    this.gfx.setColor(0, 240, 100);
                    this.gfx.fillRect(this.clipWidth, this.centerX, 16, 16);
                    this.gfx.setColor(160, 160, 160);
                    this.gfx.drawRect(this.clipWidth, this.centerX, 15, 15);
                } else {
                    this.gfx.setColor(80, 0, 0);
                    this.gfx.fillRect(this.clipWidth, this.centerX, 16, 16);
                    this.gfx.setColor(128, 128, 128);
                    this.gfx.drawRect(this.clipWidth, this.centerX, 15, 15);
                }
                if (this.currentItem != null) {
                    this.gfx.setClip(this.clipWidth + 1, this.centerX + 1, 15, 15);
                    this.gfx.drawImage(this.backgroundImage, this.clipWidth + 1 - this.currentItem.iconColumn * 5, this.centerX + 1 - this.currentItem.iconRow * 5, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * The fill colour depends on the item state. Equipped items are green, items with units left
     * and not -2 are blue, and all others are red when selected, or otherwise an arrow tile or a
     * grey frame.
     */
    private void drawSlotBackground(GridState item, int row, int col, int offsetY, boolean selected, boolean showIcon) {
        if (item != null) {
            if (item.equipFlag != 0) {
                if (!selected) {
                    gfx.setColor(0, 160, 80);
                } else {
                    gfx.setColor(0, 240, 100);
                }
                gfx.fillRect(col * 16 - frameSkip, row * 16 + offsetY, 16, 16);
                return;
            }
            // This tests currentItem, not item; callers pass currentItem, so both refer to the
            // same object.
            if (item.unitsLeft != -2 && currentItem.unitsLeft != 0) {
                if (!selected) {
                    gfx.setColor(0, 80, 160);
                } else {
                    gfx.setColor(0, 160, 255);
                }
                gfx.fillRect(col * 16 - frameSkip, row * 16 + offsetY, 16, 16);
                return;
            }
            if (!selected) {
                if (showIcon) {
                    gfx.drawImage(arrowImage, col * 16 - frameSkip, row * 16 + offsetY, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                gfx.setColor(0, 0, 0);
                gfx.fillRect(col * 16 - frameSkip, row * 16 + offsetY, 16, 16);
                gfx.setColor(128, 128, 128);
                gfx.drawRect(col * 16 - frameSkip, row * 16 + offsetY, 15, 15);
                return;
            }
            gfx.setColor(160, 0, 0);
            gfx.fillRect(col * 16 - frameSkip, row * 16 + offsetY, 16, 16);
            return;
        }
        if (!selected) {
            if (showIcon) {
                gfx.drawImage(arrowImage, col * 16 - frameSkip, row * 16 + offsetY, Graphics.TOP | Graphics.LEFT);
                return;
            }
            gfx.setColor(0, 0, 0);
            gfx.fillRect(col * 16 - frameSkip, row * 16 + offsetY, 16, 16);
            gfx.setColor(128, 128, 128);
            gfx.drawRect(col * 16 - frameSkip, row * 16 + offsetY, 15, 15);
            return;
        }
        gfx.setColor(120, 0, 0);
        gfx.fillRect(col * 16 - frameSkip, row * 16 + offsetY, 16, 16);
    }

    private void drawInfoPanel(GridState item, int x, int y, boolean compact) {
        gfx.setClip(0, 52, viewWidth, dialogY);
        gfx.setColor(0, 0, 80);
        gfx.fillRect(0, 52, viewWidth, dialogY);
        gfx.setColor(255, 204, 0);
        gfx.drawRect(0, 52, viewWidth - 1, dialogY - 1);
        font.drawChars(gfx, item.name, 4, 56);
        WidgetKit.paintText(gfx, layout);
        gfx.setClip(2, layout.textY - 3, viewWidth - 4, 1);
        gfx.setColor(80, 80, 80);
        gfx.drawLine(2, layout.textY - 3, viewWidth - 2, layout.textY - 3);
        int rowY = y + dialogY;
        if (infoHeight > 0) {
            centerX = messageCount;
            // Every 1.5 s, step the stat lines up or down when they don't fit on screen
            if (connectTime > fpsTimer + 1500L) {
                // A positive value means the stat block fits below the panel, so scrolling stops
                // and fpsTimer is set to Long.MAX_VALUE so this check never fires again for this
                // panel.
                centerX = viewHeight - 32 - dialogY - infoHeight;
                if (centerX > 0) {
                    centerX = 0;
                    fpsTimer = Long.MAX_VALUE;
                } else {
                    // Round the overflow up to whole text rows: an overflow of 20 px gives
                    // (20/8+1)*8 = 24, so the scroll limit is 24 px.
                    centerX = (-centerX / TEXT_HEIGHT + 1) * TEXT_HEIGHT;
                    fpsTimer = connectTime;
                    // Bounce between 0 and the limit in 8-pixel steps. Reaching either end
                    // reverses slideDirectionRight, and the step is taken in the new direction at
                    // once.
                    if (messageCount <= 0) {
                        slideDirectionRight = true;
                        centerX = TEXT_HEIGHT;
                    } else if (messageCount >= centerX) {
                        slideDirectionRight = false;
                        centerX = messageCount - TEXT_HEIGHT;
                    } else {
                        if (slideDirectionRight) {
                            centerX = messageCount + TEXT_HEIGHT;
                        } else {
                            centerX = messageCount - TEXT_HEIGHT;
                        }
                    }
                    messageCount = centerX;
                }
            }
            // The box shrinks by the scroll offset, so the box and the scrolled text move up
            // together.
            gfx.setClip(x, rowY - 1, boxWidth, infoHeight + 1 - centerX);
            gfx.setColor(0, 0, 0);
            gfx.fillRect(x, rowY - 1, boxWidth, infoHeight + 1 - centerX);
            gfx.setColor(255, 204, 0);
            gfx.drawRect(x, rowY - 1, boxWidth - 1, infoHeight - centerX);
            if (!compact) {
                gfx.setClip(x, rowY - 1, viewWidth, 11);
                gfx.setColor(0, 0, 80);
                gfx.fillRect(x + 1, rowY - 1, viewWidth - 2, 10);
                gfx.setColor(255, 204, 0);
                gfx.drawRect(x, rowY - 1, viewWidth - 1, 10);
                if (lineTexts[0] != null) {
                    font.drawChars(gfx, lineTexts[0], x + 2, rowY + TEXT_HEIGHT / 4);
                }
                if (lineTexts[1] != null) {
                    if (viewWidth > 140) {
                        font.drawChars(gfx, lineTexts[1], x + TEXT_HEIGHT * 11, rowY + TEXT_HEIGHT / 4);
                    } else {
                        font.drawChars(gfx, lineTexts[1], x + TEXT_HEIGHT * 8 + 3, rowY + TEXT_HEIGHT / 4);
                    }
                }
                rowY += TEXT_HEIGHT + TEXT_HEIGHT / 4;
            }
            rowY += TEXT_HEIGHT / 4;
            x += 2;
            contentTop = rowY;
            // lineY starts above contentTop by the scroll offset, and rows that would land above
            // contentTop are skipped, not clipped. Each skipped row still advances lineY by one
            // TEXT_HEIGHT.
            int lineY = rowY - centerX;
            if (lineTexts[2] != null && compact) {
                if (lineY >= contentTop) {
                    font.drawChars(gfx, lineTexts[2], x, lineY);
                }
                lineY += TEXT_HEIGHT;
                canAttack = true;
            }
            if (lineTexts[3] != null) {
                if (lineY >= contentTop) {
                    // The skill requirement is compared against defensePoints scaled by 10, so a
                    // requirement of 5 needs defensePoints of at least 50 to avoid the red
                    // highlight.
                    if (defensePoints < item.requiredSkill * 10) {
                        drawRowHighlight(x, lineY, false);
                    }
                    font.drawChars(gfx, lineTexts[3], x, lineY);
                }
                lineY += TEXT_HEIGHT;
                canAttack = true;
            }
            if (lineTexts[4] != null) {
                if (lineY >= contentTop) {
                    if (magicBonus < item.requiredMagic * 10) {
                        drawRowHighlight(x, lineY, false);
                    }
                    font.drawChars(gfx, lineTexts[4], x, lineY);
                }
                lineY += TEXT_HEIGHT;
                canAttack = true;
            }
            if (lineTexts[5] != null) {
                if (lineY >= contentTop) {
                    font.drawChars(gfx, lineTexts[5], x, lineY);
                }
                lineY += TEXT_HEIGHT;
                canAttack = true;
            }
            if (lineTexts[6] != null) {
                if (lineY >= contentTop) {
                    font.drawChars(gfx, lineTexts[6], x, lineY);
                }
                lineY += TEXT_HEIGHT;
                canAttack = true;
            }
            if (canAttack) {
                lineY += 5;
            }
            // Stat lines fill slots from 7 upward with no gaps, so the first null ends the list.
            // Index 11 of each line holds the sign written by setStatLine, which chooses green or
            // red.
            for (clipWidth = 7; clipWidth < lineTexts.length && lineTexts[clipWidth] != null; ++clipWidth) {
                if (lineY >= contentTop) {
                    drawRowHighlight(x, lineY, lineTexts[clipWidth][11] == '+');
                    font.drawChars(gfx, lineTexts[clipWidth], x, lineY);
                }
                lineY += TEXT_HEIGHT;
            }
        }
    }

    private void drawRowHighlight(int x, int y, boolean valid) {
        if (!valid) {
            gfx.setColor(128, 0, 0);
        } else {
            gfx.setColor(0, 96, 0);
        }
        // Uses the font's cell height, not TEXT_HEIGHT, so the bar matches the glyphs.
        gfx.setClip(x - 1, y, boxWidth - 2, font.cellHeight);
        gfx.fillRect(x - 1, y, boxWidth - 2, font.cellHeight);
    }

    private void clearScreen() {
        if (gfx != null) {
            gfx.setColor(0, 0, 0);
            gfx.setClip(0, 0, viewWidth, fullHeight);
            gfx.fillRect(0, 0, viewWidth, fullHeight);
        }
    }

    public GameCanvas() {
        if (debugLevel > 0) {
            System.out.println("Total Memory: " + Runtime.getRuntime().totalMemory() + " bytes");
        }
        viewWidth = 176; 
        // These are provisional 176x208 sizes; initGame replaces them with the real canvas size.
        viewHeight = 208 - cellSize - 20;
        fullHeight = 208;
        // isDoubleBuffered decides whether paint draws straight into the supplied Graphics or
        // composes offscreen and blits.
        cacheInitialized = isDoubleBuffered();
        byteBuffer = new byte[128];
        cachedPages = new Hashtable();
        mapObjects = new Hashtable();
        cameraX = 0;
        cameraY = 0;
        actionTimer = 3;
        inventory = new GridState[22]; 
        equipped = new GridState[7]; 
        // There are 16 slots, but each row is replaced by a reference to a label array and never
        // written into.
        lineTexts = new char[16][15];
        infoHeight = 34;
        for (int i = 0; i < 16; i++) {
            blankLine[i] = ' ';
        }
        System.arraycopy(blankLine, 0, blankLineCopy, 0, blankLine.length);
        dataStore = new KeyValueStore("Fantasy Worlds");
        if (dataStore.open()) {
            serverAddress = dataStore.get("host");
            // On first run, store the default host so that later runs read the same value.
            if (serverAddress == null) {
                dataStore.put("host", SERVER_HOST);
                serverAddress = SERVER_HOST;
            }
            loginName = dataStore.get("clientname");
            loginPassword = dataStore.get("clientpass");
            try {
                chatText2 = dataStore.get("soundvolume");
                if (chatText2 != null) {
                    deltaY = Integer.parseInt(chatText2);
                    // Only multiples of 10 from 0 to 100, or -1, are accepted. Anything else,
                    // including text that is not a number, keeps the default of 30.
                    if (deltaY >= 0 && deltaY <= 100 && deltaY % 10 == 0) {
                        soundVolume = deltaY;
                    } else if (deltaY == -1) {
                        soundVolume = deltaY;
                    }
                }
                chatText2 = dataStore.get("sound");
                if (chatText2 != null) {
                    if (chatText2.equals("ON")) {
                        musicOn = true;
                    } else if (chatText2.equals("OFF")) {
                        musicOn = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        checksum = computeChecksum();
    }

    // Builds a fixed 16-bit mask: bits are set while the toggle is on, and the toggle
    // flips after every set bit and at the listed bit positions.
    private int computeChecksum() {
        int result = 0;
        int mask = 1;
        int toggle = 1;
        for (int bitIndex = 0; bitIndex < 16; bitIndex++) {
            // The toggle flips right after each set bit, so two bits are never set in a row unless
            // a listed position flips it back.
            if (toggle != 0) {
                result |= mask;
                toggle = toggle == 0 ? 1 : 0;
            }
            mask <<= 1;
            if (bitIndex == 2 || bitIndex == 3 || bitIndex == 4 || bitIndex == 6 || bitIndex == 9 || bitIndex == 10 || bitIndex == 12 || bitIndex == 14) {
                toggle = toggle == 0 ? 1 : 0;
            }
        }
        return result;
    }

    public final void initGame() {
        viewWidth = getWidth();
        viewHeight = getHeight() - cellSize - 20;
        fullHeight = getHeight();
        screen = 0;
        subState = 0;
        hasCredits = MediaSupport.isMediaSupported();
        if (hasCredits) {
            soundPlayer = new MidiPlayer();
            // Only sound 0 is loaded. If it cannot be played, both music and media support are
            // turned off for the session.
            for (int i = 0; i < 1; i++) {
                loadSound(i, i);
            }
            if (musicOn && !playSound(0, -1L)) {
                musicOn = false;
                hasCredits = false;
            }
        } else {
            musicOn = false;
        }
        loadImages();
        buildScreen();
    }

    public final void paint(Graphics g) {
        // The paused flag acts as a one-shot repaint request and is cleared before drawing.
        // Without double buffering, the frame is composed first and then copied to the screen.
        if (paused) {
            paused = false;
            if (cacheInitialized) {
                gfx = g;
                update();
            } else {
                update();
                drawFrame(g);
            }
        }
    }

    public final synchronized void drawFrame(Graphics g) {
        if (bufferImage != null && backImage != null) {
            // Shows the finished buffer once images are loaded, and the back image until then.
            if (imagesLoaded) {
                g.drawImage(bufferImage, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(backImage, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
