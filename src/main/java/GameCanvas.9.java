import com.nokia.mid.ui.FullCanvas;

import graphics.BitmapFont;
import graphics.TileMap;
import graphics.TextPanel;
import graphics.TextArea;
import graphics.WidgetKit;
import graphics.Component;
import graphics.ThemedTextArea;
import net.NetworkManager;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends FullCanvas {
    public long connectTime;
    public boolean paused;
    private static int debugLevel = 0;
    private static int viewWidth = 96;
    private static int viewHeight = 96;
    private static int fullHeight;
    private static int cellSize = 16;
    private static int rowHeight = 32;
    private int mouseX;
    private int selfId;
    public int screen;
    public int subState;
    private Graphics bufferGraphics;
    private Graphics backGraphics;
    private Image arrowImage;
    private Image avatarImage;
    private int mapWidth;
    private int mapHeight;
    private ListState player = null;
    private int cameraX;
    private int cameraY;
    private int hitCount;
    private int frameIndex;
    private boolean busy2;
    private Hashtable cachedPages;
    private boolean closing;
    private long lastActionTime;
    private boolean autoAttack = false;
    private byte[] byteBuffer;
    private char[] chatText;
    private int selectedId = -1;
    private Component barTop = null;
    private Component barBottom = null;
    private TextPanel headerSprite = null;
    private TextPanel chatInput = null;
    private TextArea chatArea = null;
    private ThemedTextArea chatField = null;
    private ThemedTextArea usernameField = null;
    private ThemedTextArea passwordField = null;
    private TextArea messageBar = null;
    private TextArea targetLabel = null;
    private TextArea areaLabel = null;
    private TextArea counterLabel = null;
    private TextArea infoLabel = null;
    private TextArea goldLabel = null;
    private TextArea statusLabel = null;
    private TextArea usernameLabel = null;
    private TextArea passwordLabel = null;
    private TextArea gameSelectKey = null;
    private TextArea gameMenuKey = null;
    private TextArea menuSelectKey = null;
    private TextArea menuCloseKey = null;
    private TextPanel chatMenu = null;
    private TextPanel menuPanel = null;
    private TextArea deathScreen = null;
    private TextPanel charNamePanel = null;
    private ThemedTextArea charNameField = null;
    private TextPanel leftArrowSprite = null;
    private TextPanel dropDialog = null;
    private ThemedTextArea priceField = null;
    private TextArea goldIcon = null;
    private ThemedTextArea dropField = null;
    private TextArea cancelButton = null;
    private Component dialogPanel = null;
    private TileMap charList = null;
    private TextPanel listView;
    private BitmapFont font;
    private Image fontImage = null;
    private byte difficulty;
    private byte lastTileY;
    private ListState[] nearbyPlayers = new ListState[16];
    private int nearbyIndex;
    private Entity nearbyCurrent = null;
    private int[] cellScores = new int[16];
    private static boolean fastMode = true;
    private boolean dirty = false;
    private int listGap;
    private int drawX;
    TextPanel actionMenu = null;
    TextPanel arrowDown = null;
    private TextArea okButton = null;
    private TextArea yesButton = null;
    private TextArea noButton = null;
    private TextArea bytesLabel = null;
    private boolean actionPending;
    TextArea messageBox = null;
    int pendingState;
    int nextState = 89;
    private TextArea overlayText = null;
    private TextPanel mapSprite = null;
    private TextArea minimapButton = null;
    private TextArea cornerButton = null;
    private Component listPanel;
    private boolean soundAvailable = false;
    private boolean musicOn = true;
    private TextArea creditsLabel = null;
    private TextArea backgroundCanvas = null;
    private long actionCooldown = 0L;
    private int fadeX = 0;
    private int fadeY = 0;
    private TextArea actionBar = null;
    private TextArea[] actionButtons = new TextArea[3];
    private TextPanel actionPanel = null;
    TextPanel questBook = null;
    TileMap questList = null;
    TileMap messageList = null;
    TextArea questDetails = null;
    TextArea questStatus = null;

    // Network Send Routines
    private void sendLogout() {
        WidgetKit.clearList(questList);
        // The first byte holds the number of bytes used in the message. This one is 4 bytes: the
        // length byte plus three letters.
        byteBuffer[0] = 4;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'q';
        byteBuffer[3] = 'g';
        NetworkManager.send(byteBuffer);
    }

    private void sendTarget(int id) {
        // The length is 8: a 4-byte header followed by the 4-byte id that writeInt places at
        // offset 4.
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'q';
        byteBuffer[3] = 'l';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    /**
     * Drops every trace of a departed entity: its cached page, the current selection or target,
     * and its rows in charList. When the removed target was the player's current one, another
     * nearby player is picked, or the screen is left.
     */
    private void removePlayer(int id) {
        // cachedPages is keyed by the id's decimal string, so the key must be built the same way
        // wherever entries are added.
        cachedPages.remove(new StringBuffer().append("").append(id).toString());
        if (id == selectedId
                && (subState == 81
                || subState == 82)) {
            selectedId = -1;
            chatText = null;
        } else if (id != selfId
                && (subState == 80
                || subState == 12
                || subState == 29
                || subState == 30)) {
            // This bounds check guards the array read. nearbyIndex may be anything here, for
            // example -1 when nothing is selected.
            if (nearbyIndex >= 0
                    && nearbyIndex < nearbyPlayers.length) {
                nearbyCurrent = nearbyPlayers[nearbyIndex];
                if (nearbyCurrent != null
                        && nearbyCurrent.id == id) {
                    nearbyPlayers[nearbyIndex] = null;
                    // Find another player.
                    nearbyIndex = 0;
                    if (collectNearbyUnits(true, 0, true) > 0
                            && nearbyPlayers[nearbyIndex] != null) {
                        WidgetKit.replaceText(targetLabel,
                                new StringBuffer().append(nearbyPlayers[nearbyIndex].name).append(" (L.").append(nearbyPlayers[nearbyIndex].level).append(")").toString());
                    } else if (subState == 29
                            || subState == 30) {
                        resetToMainMenu();
                    } else {
                        showDialog("No one in range.", screen, 0);
                    }
                    // Restarts the action timer from the connection clock, so the new target does
                    // not take over a pending action's timing.
                    lastActionTime = connectTime;
                }
            }
        } else if (id == selfId) {
            autoAttack = false;
            busy2 = false;
        }
        // Removes only the rows whose score slot holds this id and whose image index is 0. Rows
        // for the same id with another image stay in the list.
        for (int i = 0; i < charList.children.size(); i++) {
            if (cellScores[i] == id
                    && WidgetKit.getListImageIndex(charList, i) == 0) {
                WidgetKit.removeListItem(charList, i);
            }
        }
    }

    // Networking Utility Methods
    // Big-endian values; the top bit carries the sign.
    public static final int readShort(byte hi, byte low) {
        int ret = (hi & 0x7f) << 8 | (low & 0xFF);
        if ((hi & 0x80) == 0x80) {
            ret -= 32768;
        }
        return ret;
    }

    /**
     * 32-bit version of readShort. The sign bit is dropped from the first byte and
     * Integer.MIN_VALUE is added back, so 0x80 0x00 0x00 0x00 reads as -2147483648.
     */
    public static final int readInt(byte i1, byte i2, byte i3, byte i4) {
        int ret = (i1 & 0x7f) << 24 | (i2 & 0xFF) << 16 | (i3 & 0xFF) << 8 | (i4 & 0xFF);
        if ((i1 & 0x80) == 0x80) {
            // This is Integer.MIN_VALUE, written as a sum so the literal stays in int range.
            ret += (-2147483647 - 1);
        }
        return ret;
    }

    /**
     * Writes v big-endian into arr[pos..pos+1]. The high byte is masked to 7 bits and the sign bit
     * is set separately, mirroring readShort. For example, -1 gives 0x7F | 0x80 = 0xFF, then 0xFF.
     * Bits above 16 are lost, so values outside the short range do not round-trip.
     */
    public static final void writeShort(int v, byte[] arr, int pos) {
        arr[pos] = (byte) (v >> 8 & 0x7f);
        arr[pos + 1] = (byte) (v & 0xff);
        if (v < 0) {
            arr[pos] |= 0x80;
        }
    }

    /**
     * Writes v big-endian into arr[pos..pos+3], the inverse of readInt. The caller must leave four
     * bytes free after pos.
     */
    public static final void writeInt(int v, byte[] arr, int pos) {
        arr[pos] = (byte) (v >> 24 & 0x7f);
        arr[pos + 1] = (byte) (v >> 16 & 0xff);
        arr[pos + 2] = (byte) (v >> 8 & 0xff);
        arr[pos + 3] = (byte) (v & 0xff);
        if (v < 0) {
            arr[pos] |= 0x80;
        }
    }

    /**
     * Runs once while actionPending is true. Later calls return at once, and nothing in this
     * method clears the flag again.
     */
    private void handleStatus(byte flags) {
        if (actionPending) {
            return;
        }
        actionPending = true;
        // Bit 5 (value 32) of the flags starts a 5-second cooldown and places the fade effect. The
        // fade position is the tile position converted to pixels (24 per tile) minus the camera,
        // plus a small offset inside the tile.
        if ((flags & 32) == 32) {
            busy2 = false;
            closing = false;
            actionCooldown = 5000L;
            fadeX = difficulty * 24 - cameraX + 9;
            // The extra 20 is the height of the top bar; the map view starts at y = 20.
            fadeY = lastTileY * 24 - cameraY + 6 + 20;
        }
        sendPosition();
    }

    /**
     * Centres the camera on the target pixel position, but clamps the camera to the map
     * (mapWidth*24 by mapHeight*24 pixels). hitCount and frameIndex end up as the target's offset
     * inside the view. For example, with viewWidth 96 the half offset is 38. A target at x = 10
     * gives cameraX -28, which clamps to 0, and hitCount becomes 38 - 28 = 10.
     */
    private void centerView(int targetX, int targetY) {
        int halfWidthOffset = viewWidth / 2 - 10;
        int halfHeightOffset = viewHeight / 2 - 10;
        cameraX = targetX - halfWidthOffset;
        hitCount = halfWidthOffset;
        // The right and bottom edges are clamped before the left and top ones. On a map narrower
        // than the view, the second clamp wins and the camera sits at 0.
        if (cameraX + viewWidth > mapWidth * 24) {
            int delta = cameraX + viewWidth - mapWidth * 24;
            cameraX -= delta;
            hitCount += delta;
        }
        if (cameraX < 0) {
            hitCount += cameraX;
            // The offset is floored at 0, so a target left of the map edge is drawn at the view
            // edge.
            if (hitCount < 0) {
                hitCount = 0;
            }
            cameraX = 0;
        }
        cameraY = targetY - halfHeightOffset;
        frameIndex = halfHeightOffset;
        if (cameraY + viewHeight > mapHeight * 24) {
            int delta = cameraY + viewHeight - mapHeight * 24;
            cameraY -= delta;
            frameIndex += delta;
        }
        if (cameraY < 0) {
            frameIndex += cameraY;
            if (frameIndex < 0) {
                frameIndex = 0;
            }
            cameraY = 0;
        }
        // Converts the offset into a screen y below the 20-pixel top bar. The 20 is taken off
        // again when the player's map position is stored.
        frameIndex += 20;
        if (player != null) {
            // These values are cast to short, so map pixel coordinates above 32767 would wrap.
            player.screenX = (short) (cameraX + hitCount);
            player.screenY = (short) (cameraY + frameIndex - 20);
        }
    }

    // Building and initializing screens.
    private void buildScreen() {
        // Screen 0 builds every shared widget once. Cases 11 and 17 then adjust or add to them, so
        // they depend on screen 0 having run first.
        switch (screen) {
            case 0: {
                try {
                    // If loading fails, the error is only logged, and fontImage stays null when it
                    // is passed to BitmapFont.
                    fontImage = Image.createImage("/chatfont.png");
                } catch (IOException ex) {
                    if (debugLevel > 0) {
                        System.out.println("error loading image");
                    }
                }
                font = new BitmapFont(fontImage, 72, 5, 6, 26);
                font.mapDefaultChars(true);
                WidgetKit.setFieldBounds(0, 0, viewWidth, fullHeight);
                WidgetKit.initKeyTable();
                WidgetKit.setDefaultColors(0xCCCCCC, 0xCCCCCC, 0x80, 0x80);

                // Soft-key labels sit just under the map area: the 20-pixel top bar, plus the view
                // height, plus 1.
                int textHeight = 20 + viewHeight + 1;
                okButton = WidgetKit.createStaticText(1, textHeight, " OK ", font, false);
                yesButton = WidgetKit.createStaticText(1, textHeight, " YES ", font, false);
                noButton = WidgetKit.createStaticText(1, textHeight, " NO ", font, false);

                WidgetKit.setPadding((Component) okButton, 2, 2);
                WidgetKit.setPadding((Component) yesButton, 2, 2);
                WidgetKit.setPadding((Component) noButton, 2, 2);

                // Right-aligns the label with a 1-pixel margin. The same pattern is used for the
                // other right-hand soft keys.
                noButton.x = viewWidth - noButton.width - 1;

                menuSelectKey = WidgetKit.createStaticText(1, textHeight, "Select", font, false);
                menuCloseKey = WidgetKit.createStaticText(1, textHeight, "Close", font, false);

                WidgetKit.setPadding((Component) menuSelectKey, 2, 2);
                WidgetKit.setPadding((Component) menuCloseKey, 2, 2);

                menuCloseKey.x = viewWidth - menuCloseKey.width - 1;

                gameSelectKey = WidgetKit.createStaticText(1, textHeight, "Select", font, false);
                gameMenuKey = WidgetKit.createStaticText(1, textHeight, "Game", font, false);

                WidgetKit.setPadding((Component) gameSelectKey, 2, 2);
                WidgetKit.setPadding((Component) gameMenuKey, 2, 2);
                gameMenuKey.x = viewWidth - gameMenuKey.width - 1;

                // Each setDefaultColors call comes before the group of widgets it is meant for, so
                // moving widget creation across these calls changes how those widgets are
                // coloured.
                WidgetKit.setDefaultColors(0xCC9900, 0xFFCC00, 0x0000, 0xCC6600);
                barTop = WidgetKit.createBar(0, 0, 96, 5);
                WidgetKit.setColors(barTop, 0x009900, 0x00FF00, 0x0000, 0x0000);
                WidgetKit.setPadding(barTop, 1, 1);
                WidgetKit.setPosition(barTop, 0, 20);
                WidgetKit.centerHorizontally(barTop, 0, viewWidth);

                barBottom = WidgetKit.createBar(0, 0, 96, 5);
                WidgetKit.setColors(barBottom, 0x009900, 0x00FF00, 0x0000, 0x0000);
                WidgetKit.setPadding(barBottom, 1, 1);
                // The second bar sits 20 pixels below the bottom edge of the first, so barTop must
                // be positioned before this line.
                WidgetKit.setPosition(barBottom, 0, barTop.y + barTop.height + 20);
                WidgetKit.centerHorizontally(barBottom, 0, viewWidth);

                headerSprite = WidgetKit.createMenu(0, 0, 96, 96, 5);
                WidgetKit.setPadding((Component) headerSprite, 1, 2);
                WidgetKit.setMenuTitle(headerSprite, "LOGIN", font, 0);
                WidgetKit.setColors(headerSprite, 0x999999, 0x999999, 0x666666, 0x666666);

                usernameLabel = WidgetKit.createAutoText(13, 5, "Username", font, true);
                passwordLabel = WidgetKit.createAutoText(13, 34, "Password", font, true);
                passwordLabel.autoScroll = true;
                backgroundCanvas = WidgetKit.createAutoText(0, 0, "http://www.games.example", font, true);
                backgroundCanvas.autoScroll = true;
                WidgetKit.centerHorizontally(backgroundCanvas, 0, viewWidth);
                usernameField = WidgetKit.createInputField(13, 13, 64, font.cellHeight + 8, 10, font, 0xCCCCCC);
                WidgetKit.setPadding((Component) usernameField, 2, 2);
                usernameField.posY = 0x800000;
                passwordField = WidgetKit.createInputField(13, 42, 64, font.cellHeight + 8, 10, font, 0xCCCCCC);
                passwordField.posY = 0x800000;
                WidgetKit.setPadding((Component) passwordField, 2, 2);
                passwordField.editable = true;

                WidgetKit.setMenuItem(headerSprite, usernameLabel, 0);
                WidgetKit.setMenuItem(headerSprite, usernameField, 1);
                WidgetKit.setMenuItem(headerSprite, passwordLabel, 2);
                WidgetKit.setMenuItem(headerSprite, passwordField, 3);
                WidgetKit.setMenuSelection(headerSprite, 1);
                WidgetKit.centerInArea(headerSprite, 0, 0, viewWidth, fullHeight);

                // First use of listGap is the absolute difference between 15 and the font cell
                // height; for example, a cell height of 6 gives a gap of 9. It is overwritten a
                // few lines later.
                if (15 > font.cellHeight) {
                    listGap = 15 - font.cellHeight;
                } else {
                    listGap = font.cellHeight - 15;
                }
                charList = WidgetKit.createList(0, 0, 96, 82, listGap, 2, 16, font);
                charList.drawable = true;
                charList.focusable = false;
                WidgetKit.setColors(charList, 0x99CC, 0x99CC, 0x0000, 0x66CC);
                listView = WidgetKit.createMenu(0, 0, charList.width + 6, charList.height + 15 + 2 * font.cellHeight, 1);
                WidgetKit.setPadding((Component) listView, 1, 2);
                WidgetKit.setColors(listView, 0x999999, 0x999999, 0x666666, 0x666666);
                // listGap is reused here to hold the y just below the list plus 2, replacing the
                // gap value.
                listGap = charList.y + charList.height + 2;
                WidgetKit.setMenuItem(listView, charList, 0);
                WidgetKit.setMenuTitle(listView, "Select a Server", font, 0);
                WidgetKit.fitMenuSize(listView, true, true);
                WidgetKit.centerInArea(listView, 0, 0, viewWidth, fullHeight);
                WidgetKit.setMenuSelection(listView, 0);

                targetLabel = WidgetKit.createTextBox(0, 20, viewWidth, font.cellHeight + 4, "Player: ", 30, font, false);
                WidgetKit.setPadding((Component) targetLabel, 1, 1);
                WidgetKit.setColors(targetLabel, 0x0000, 0xCCCCCC, 0x333399, 0x333399);

                areaLabel = WidgetKit.createTextBox(0, 20 + viewHeight - (font.cellHeight + 4),
                        viewWidth, font.cellHeight + 4, "Peaceful Area", 15, font, false);
                WidgetKit.setPadding((Component) areaLabel, 1, 1);
                WidgetKit.setColors(areaLabel, 0x0000, 0x0000, 0x6600, 0x6600);

                messageBox = WidgetKit.createTextBox(0, 0, 118, 63, null, 128, font, false);
                WidgetKit.setPadding((Component) messageBox, 1, 3);
                WidgetKit.setColors(messageBox, 0x666666, 0x666666, 0x3300, 0x3300);
                WidgetKit.centerHorizontally(messageBox, 0, viewWidth);

                deathScreen = WidgetKit.createAutoText(0, 0, "Really Exit?", font, false);
                WidgetKit.setPadding((Component) deathScreen, 1, 10);
                WidgetKit.setColors(deathScreen, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);

                bytesLabel = WidgetKit.createAutoText(0, 0, "bytes:0000000000", font, false);
                WidgetKit.setPadding((Component) bytesLabel, 1, 1);
                // Places the label above the bottom strip of height cellSize. The panels that
                // follow use the same formula.
                WidgetKit.setPosition((Component) bytesLabel, 0, fullHeight - cellSize - bytesLabel.height);
                statusLabel = WidgetKit.createAutoText(0, 0, "Please Wait..", font, false);
                WidgetKit.setPadding((Component) statusLabel, 1, 2);
                WidgetKit.centerInArea(statusLabel, 0, 0, viewWidth, fullHeight);
                statusLabel.autoScroll = true;

                charNamePanel = WidgetKit.createMenu(0, 0, 96, 36, 1);
                WidgetKit.setPadding((Component) charNamePanel, 1, 5);
                WidgetKit.setColors(charNamePanel, 0x999999, 0x999999, 0x666666, 0x666666);

                charNameField = WidgetKit.createInputField(0, 0, 92, font.cellHeight + 4, 10, font, 0xCCCCCC);
                charNameField.posY = 0x800000;
                WidgetKit.setMenuTitle(charNamePanel, "Character name", font, 0);
                WidgetKit.setMenuItem(charNamePanel, charNameField, 0);
                WidgetKit.setMenuSelection(charNamePanel, 0);
                WidgetKit.fitMenuSize(charNamePanel, false, true);
                WidgetKit.centerInArea(charNamePanel, 0, 0, viewWidth, fullHeight);

                WidgetKit.setDefaultColors(0, 0xCC6600, 0x000000, 0xCC6600);
                actionMenu = WidgetKit.createSoftKeyBar(0, 0, 1, 2, 4, 8, font);
                WidgetKit.setColors(actionMenu, 0xFFCC00, 0xFFCC00, 0x0000, 0x0000);
                WidgetKit.setPosition((Component) actionMenu, 0, fullHeight - cellSize - actionMenu.height);

                arrowDown = WidgetKit.createSoftKeyBar(0, 0, 1, 2, 4, 7, font);
                WidgetKit.setColors(arrowDown, 0xFFCC00, 0xFFCC00, 0x0000, 0x0000);

                WidgetKit.setDefaultColors(0xCC9900, 0xFFCC00, 0x000000, 0xCC6600);

                leftArrowSprite = WidgetKit.createMenu(0, 0, 96, 50, 4);
                WidgetKit.setPadding((Component) leftArrowSprite, 1, 6);
                WidgetKit.setColors(leftArrowSprite, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);

                goldIcon = WidgetKit.createAutoText(2, 12, "Units:", font, true);
                priceField = WidgetKit.createInputField(0, goldIcon.y + goldIcon.height + 2, 92, font.cellHeight + 4, 3, font, 0xCCCCCC);
                priceField.posY = 0x660000;
                priceField.clipped = true;

                WidgetKit.setMenuTitle(leftArrowSprite, "Set item for sale", font, 0);
                WidgetKit.setMenuItem(leftArrowSprite, goldIcon, 0);
                WidgetKit.setMenuItem(leftArrowSprite, priceField, 1);
                WidgetKit.fitMenuSize(leftArrowSprite, true, true);
                WidgetKit.centerInArea(leftArrowSprite, 0, 0, viewWidth, fullHeight);

                dropDialog = WidgetKit.createMenu(0, 0, 96, 50, 3);
                WidgetKit.setPadding((Component) dropDialog, 1, 6);
                WidgetKit.setColors(dropDialog, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);
                WidgetKit.setMenuTitle(dropDialog, "Drop item", font, 0);
                cancelButton = WidgetKit.createAutoText(2, 12, "Units:", font, true);
                dropField = WidgetKit.createInputField(0, cancelButton.y + cancelButton.height + 6, 50, font.cellHeight + 8, 3, font, 0xCCCCCC);
                dropField.posY = 0x660000;
                dropField.clipped = true;
                WidgetKit.setPadding((Component) dropField, 2, 2);
                dialogPanel = WidgetKit.createNestedPanel(dropField.x + dropField.width + 7,
                        dropField.y,
                        dropField.height,
                        dropField.height,
                        null);
                WidgetKit.setColors(dialogPanel, -1, 0xFFFFFF, -1, -1);
                dialogPanel.focusable = false;
                dialogPanel.drawable = false;
                WidgetKit.setMenuItem(dropDialog, cancelButton, 0);
                WidgetKit.setMenuItem(dropDialog, dropField, 1);
                WidgetKit.setMenuItem(dropDialog, dialogPanel, 2);
                WidgetKit.fitMenuSize(dropDialog, true, true);
                WidgetKit.centerInArea(dropDialog, 0, 0, viewWidth, fullHeight);

                questList = WidgetKit.createList(0, 0, viewWidth - 6, 94, 10, 12, 10, font);
                questList.drawable = true;
                questList.focusable = false;

                messageList = WidgetKit.createList(0, 3, viewWidth - 6, 22, 2, 4, 1, font);
                messageList.drawable = false;
                messageList.focusable = false;
                WidgetKit.setColors(messageList, 0xFFCC00, 0xFFCC00, 0x404040, 0x404040);

                questDetails = WidgetKit.createTextBox(0, messageList.height + 2, viewWidth - 6,
                        84 - (2 * (font.cellHeight + 4) + font.cellHeight) - 6, "--", 100, font, false);
                WidgetKit.setColors(questDetails, 0xFFCC00, 0xFFCC00, 0x500000, 0x500000);
                WidgetKit.setPadding((Component) questDetails, 1, 3);
                questStatus = WidgetKit.createTextBox(0, questDetails.y + questDetails.height - 1,
                        viewWidth - 6, 2 * font.cellHeight + 4, "--", 36, font, false);
                questStatus.autoScroll = true;
                questStatus.centered = true;
                WidgetKit.setColors(questStatus, 0xFFCC00, 0xFFCC00, 0x404040, 0x404040);

                questBook = WidgetKit.createMenu(0, 0, viewWidth, 100 + font.cellHeight + 3, 4);
                WidgetKit.setColors(questBook, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
                WidgetKit.setPadding((Component) questBook, 1, 2);
                WidgetKit.setMenuTitle(questBook, "Quest book", font, 0);
                WidgetKit.setMenuItem(questBook, questList, 0);
                WidgetKit.setMenuItem(questBook, messageList, 1);
                WidgetKit.setMenuItem(questBook, questDetails, 2);
                WidgetKit.setMenuItem(questBook, questStatus, 3);
                WidgetKit.setPosition((Component) questBook, 0, fullHeight - cellSize - questBook.height);

                // Must run after questBook and the other panels above exist, since it may show one
                // of them.
                showStateMenu(false, false);

                WidgetKit.setDefaultColors(0, 0x707070, 0x50, 0x707070);
                menuPanel = WidgetKit.createSoftKeyBar(0, 0, 2, 2, 9, 4, font);
                WidgetKit.setColors(menuPanel, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
                WidgetKit.setMenuItemText(menuPanel, "Sound options..", 0, false, true);
                WidgetKit.setMenuItemText(menuPanel, "Network Traffic", 1, false, true);
                WidgetKit.setMenuItemText(menuPanel, "View credits", 2, false, true);
                WidgetKit.setMenuItemText(menuPanel, "Exit Game", 3, false, true);

                // Without sound, the sound item is removed and selection starts on the next item,
                // so the cursor never rests on a missing entry.
                if (!soundAvailable) {
                    WidgetKit.removeMenuItem(menuPanel, 0, false, true);
                    WidgetKit.setMenuSelection(menuPanel, 1);
                } else {
                    WidgetKit.setMenuSelection(menuPanel, 0);
                }
                WidgetKit.centerInArea(menuPanel, 0, 0, viewWidth, fullHeight);

                WidgetKit.setDefaultColors(0xA0A0A0, 0xCCCCCC, 0x50, 0x707070);
                mapSprite = WidgetKit.createMenu(0, 0, 103, 48, 2);

                WidgetKit.setColors(mapSprite, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
                WidgetKit.setPadding((Component) mapSprite, 1, 2);
                WidgetKit.setMenuTitle(mapSprite, "Sound options", font, 0);
                if (musicOn) {
                    minimapButton = WidgetKit.createStaticText(4, 3, "Music:  ON", font, false);
                } else {
                    minimapButton = WidgetKit.createStaticText(4, 3, "Music:  OFF", font, false);
                }
                cornerButton = WidgetKit.createStaticText(4, 19, "Volume:   ", font, false);
                WidgetKit.setMenuItem(mapSprite, minimapButton, 0);
                WidgetKit.setMenuItem(mapSprite, cornerButton, 1);
                WidgetKit.setMenuSelection(mapSprite, 0);
                // Set before centring, so the centring uses these bounds rather than the default
                // ones.
                mapSprite.boundsRight = -200;
                mapSprite.boundsBottom = -200;
                WidgetKit.centerInArea(mapSprite, 0, 0, viewWidth, fullHeight);

                // Volume bar inside the sound options panel
                listPanel = WidgetKit.createBar(mapSprite.x + 64, mapSprite.y + 31, 30, 10);
                WidgetKit.setColors(listPanel, 0x9900, 0xFF00, 0, 0);

                creditsLabel = WidgetKit.createTextBox(0, 0, 128, 58,
                        "\n\nloading credits...\n\n\nplease wait", 128, font, false);
                WidgetKit.setPadding((Component) creditsLabel, 1, 4);
                creditsLabel.autoScroll = true;
                WidgetKit.centerInArea(creditsLabel, 0, 0, viewWidth, fullHeight);

                passwordLabel = WidgetKit.createAutoText(13, 34, "Password", font, true);
                passwordLabel.autoScroll = true;
                backgroundCanvas = WidgetKit.createAutoText(0, 0, "http://www.games.example", font, true);
                backgroundCanvas.autoScroll = true;
                WidgetKit.centerHorizontally(backgroundCanvas, 0, viewWidth);

                // Set last, after every widget on this screen has been placed.
                Component.UNSET_POSITION = -6;

            }
            break;
            case 11: {
                switch (subState) {
                    case 0: {
                        WidgetKit.clearList(charList);
                        // dirty makes the list resize and the image grid run only on the first
                        // visit. Repeating them would grow the list by another 12×48 pixels and 8
                        // rows each time.
                        if (!dirty) {
                            WidgetKit.resizeList(charList, charList.width + 12, charList.height + 48, charList.rows + 8, charList.selectedIndex);
                            WidgetKit.initListImages(charList, 4, 20, 20);
                        }
                        WidgetKit.removeMenuItem(actionMenu, 2, false, true);
                        WidgetKit.removeMenuItem(actionMenu, 3, false, true);

                        // drawX selects the column in avatarImage. Each image index is a
                        // 20-pixel-tall band at y = 0, 20, 40 or 60, and this screen uses column
                        // 100 while class selection uses 60.
                        drawX = 100;
                        WidgetKit.setListImage(charList, 0, avatarImage, drawX, 0);
                        WidgetKit.setListImage(charList, 1, avatarImage, drawX, 20);
                        WidgetKit.setListImage(charList, 2, avatarImage, drawX, 40);
                        WidgetKit.setListImage(charList, 3, avatarImage, drawX, 60);
                        if (!dirty) {
                            WidgetKit.fitMenuSize(listView, true, true);
                            WidgetKit.centerInArea(listView, 0, 0, viewWidth, fullHeight);
                        }
                        WidgetKit.setMenuTitle(listView, "Select character", font, 0);

                        dirty = true;
                    }
                    break;
                    case 71: {
                        WidgetKit.clearList(charList);

                        drawX = 60;
                        WidgetKit.setListImage(charList, 0, avatarImage, drawX, 0);
                        WidgetKit.setListImage(charList, 1, avatarImage, drawX, 20);
                        WidgetKit.setListImage(charList, 2, avatarImage, drawX, 40);
                        WidgetKit.setListImage(charList, 3, avatarImage, drawX, 60);
                        WidgetKit.setMenuTitle(listView, "Select class", font, 0);

                        // Each entry's image index matches its position, so row n shows band n of
                        // the current column.
                        WidgetKit.addItem(charList, "Human", null);
                        WidgetKit.setListImageIndex(charList, 0, 0);
                        WidgetKit.addItem(charList, "Elf", null);
                        WidgetKit.setListImageIndex(charList, 1, 1);
                        WidgetKit.addItem(charList, "Dwarf", null);
                        WidgetKit.setListImageIndex(charList, 2, 2);
                        WidgetKit.addItem(charList, "Orc", null);
                        WidgetKit.setListImageIndex(charList, 3, 3);
                    }
                    break;
                }
            }
            break;
            case 17: {
                // fastMode is static and is cleared here, so this block runs once per process,
                // even if the screen is rebuilt.
                if (fastMode) {
                    fastMode = false;
                    // The login widgets are no longer needed in game. Releasing them before
                    // System.gc() frees their memory before the in-game widgets are allocated.
                    headerSprite = null;
                    usernameField = null;
                    passwordField = null;

                    System.gc();

                    setStatusText("Action");
                    setModeText("Game");

                    WidgetKit.setDefaultColors(0x999999, 0xFFCC00, 0x993333, 0xCC6600);
                    // Right-aligns a two-digit counter, leaving room for the padding needed to
                    // make the row 16 pixels tall. For example, with cellWidth 5 and cellHeight 6,
                    // x = 96 - 10 - 4 - 6 = 76.
                    counterLabel = WidgetKit.createStaticText(viewWidth - font.cellWidth * 2 - 4 - (16 - font.cellHeight - 4),
                            0, "00", font, false);
                    WidgetKit.setPadding((Component) counterLabel, 2, (16 - font.cellHeight - 4) / 2);

                    WidgetKit.setColors(counterLabel, 0x999999, 0x999999, 0x0000, 0x0000);
                    infoLabel = WidgetKit.createTextBox(viewWidth - font.cellWidth * 8 - 2 - counterLabel.width,
                            0, font.cellWidth * 8 + 2, font.cellHeight + 2, "X:000000", 8, font, false);
                    WidgetKit.setPadding((Component) infoLabel, 1, 0);

                    WidgetKit.setColors(infoLabel, 0x994800, 0x994800, -1, -1);
                    goldLabel = WidgetKit.createTextBox(viewWidth - font.cellWidth * 8 - 2 - counterLabel.width,
                            infoLabel.y + infoLabel.height,
                            font.cellWidth * 8 + 2, font.cellHeight + 2, "G:000000", 8, font, false);
                    WidgetKit.setPadding((Component) goldLabel, 1, 0);
                    WidgetKit.setColors(goldLabel, 0x994800, 0x994800, -1, -1);

                    WidgetKit.setDefaultColors(0x000000, 0xCC6600, 0x000000, 0xCC6600);
                    chatMenu = WidgetKit.createSoftKeyBar(0, 0, 2, 1, 4, 3, font);
                    WidgetKit.setColors(chatMenu, 0xFFCC00, 0xFFCC00, 0x0000, 0x0000);
                    WidgetKit.setMenuItemText(chatMenu, "Talk to player ..", 0, false, true);
                    WidgetKit.setMenuItemText(chatMenu, "Talk to all", 1, false, true);
                    WidgetKit.setMenuItemText(chatMenu, "Messages", 2, false, true);
                    WidgetKit.setMenuSelection(chatMenu, 0);

                    WidgetKit.setDefaultColors(0xCC9900, 0xFFCC00, 0x000000, 0xCC6600);
                    chatInput = WidgetKit.createMenu(0, 0, viewWidth, 40, 2);
                    WidgetKit.setPadding((Component) chatInput, 1, 1);
                    WidgetKit.setColors(chatInput, 0xCCCCCC, 0xCCCCCC, 0x0000, 0x0000);
                    chatArea = WidgetKit.createTextBox(0, 0, chatInput.width - 4,
                            font.cellHeight * 3 + 4, null, 256, font, true);
                    chatArea.posY = 0x660000;
                    chatArea.focusable = false;
                    WidgetKit.setPadding((Component) chatArea, 1, 1);
                    chatField = WidgetKit.createInputField(0, chatArea.y + chatArea.height + 1,
                            chatInput.width - 4, font.cellHeight + 4, rowHeight, font, 0xCCCCCC);
                    chatField.posY = 0x800000;
                    // For example, rowHeight 32 at cellWidth 5 needs 160 pixels, but only 88 are
                    // available, so the panel grows upward by one line and its bottom edge stays
                    // put.
                    if (rowHeight * font.cellWidth > chatInput.width - 8) {
                        // Grow the panel upward by one line if the longest message won't fit
                        chatInput.height += font.cellHeight;
                        chatInput.y -= font.cellHeight;
                        chatField.height += font.cellHeight;
                        WidgetKit.updateTextLayout(chatField, font);
                    }

                    WidgetKit.setMenuItem(chatInput, chatArea, 0);
                    WidgetKit.setMenuItem(chatInput, chatField, 1);
                    WidgetKit.setMenuSelection(chatInput, 1);
                    WidgetKit.fitMenuSize(chatInput, true, true);
                    WidgetKit.setPosition((Component) chatInput, 0, fullHeight - cellSize - chatInput.height);

                    WidgetKit.initListImages(charList, 2, 15, 15);
                    WidgetKit.setListImage(charList, 0, arrowImage, 16, 16);
                    WidgetKit.setListImage(charList, 1, arrowImage, 0, 16);
                    WidgetKit.setMenuTitle(listView, "Messages", font, 0);
                    WidgetKit.fitMenuSize(listView, true, true);
                    messageBar = WidgetKit.createTextBox(0, 20 + viewHeight - 16, viewWidth,
                            16, null, 68, font, false);
                    WidgetKit.setColors(messageBar, 0xCCCCCC, 0xCCCCCC, 0x4800, 0x4800);
                    messageBar.autoScroll = true;
                    messageBar.centered = true;

                    overlayText = WidgetKit.createTextBox(4, 66, viewWidth, 2 * font.cellHeight,
                            null, 48, font, false);
                    WidgetKit.setPadding((Component) overlayText, 0, 0);
                    WidgetKit.setColors(overlayText, -1, -1, -1, -1);

                    WidgetKit.clearInput(charNameField);

                    actionPanel = WidgetKit.createMenu(0, 0, viewWidth, 73, 3);
                    WidgetKit.setPadding((Component) actionPanel, 1, 1);
                    WidgetKit.setColors(actionPanel, 0xCCCCCC, 0xCCCCCC, 0x0000, 0x0000);
                    WidgetKit.setPosition((Component) actionPanel, 0, fullHeight - cellSize - actionPanel.height);

                    // Narrow screens get a 36-pixel box instead of 30, leaving room for more
                    // wrapped lines. Either way it sits 4 pixels above the action panel.
                    if (viewWidth < 176) {
                        actionBar = WidgetKit.createTextBox(0, actionPanel.y - 36 - 4, viewWidth, 36, null, 96, font, false);
                    } else {
                        actionBar = WidgetKit.createTextBox(0, actionPanel.y - 30 - 4, viewWidth, 30, null, 96, font, false);
                    }
                    actionBar.centered = true;
                    WidgetKit.setPadding((Component) actionBar, 1, 2);
                    WidgetKit.setColors(actionBar, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);

                    // Buttons are built bottom-up and stored in reverse order. With a panel height
                    // of 73, index 2 is at y = 46, index 1 at y = 23 and index 0 at y = 0, so menu
                    // index 0 is the top button.
                    for (int i = 0; i < 3; i++) {
                        actionButtons[2 - i] =
                                WidgetKit.createTextBox(0, actionPanel.height - (i + 1) * 23 - 4, viewWidth - 4,
                                23, null, 64, font, false);
                        actionButtons[2 - i].centered = true;
                        WidgetKit.setColors(actionButtons[2 - i], -1, -1, 0x404040, 0xCC6600);
                        WidgetKit.setPadding((Component) actionButtons[2 - i], 1, 2);
                        WidgetKit.setMenuItem(actionPanel, actionButtons[2 - i], 2 - i);
                    }
                    WidgetKit.setMenuSelection(actionPanel, 0);
                }

                // Runs on every entry to screen 17, unlike the one-time setup above.
                WidgetKit.clearList(charList);
                WidgetKit.replaceText(targetLabel, "Target: ");
            }
            break;
        }

        // Reports free heap after each build when debugging is on, to track the cost of each
        // screen's widgets.
        if (debugLevel > 0) {
            System.out.println(new StringBuffer().append("Memory: ").append(Runtime.getRuntime().freeMemory()).append(" bytes").toString());
        }
    }
}
