import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.ui.FullCanvas;

import graphics.WidgetKit;
import graphics.ThemedTextArea;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game canvas that extends FullCanvas. This part holds the menu builders, the dialog and
 * message helpers, login validation, the number and timer writers, and the image download.
 */
public final class GameCanvas
        extends FullCanvas {

    /**
     * Time value copied into the timer by resetTimer.
     */
    public long connectTime;

    public long lastUpdate;

    public boolean ready;

    /**
     * Width of the game screen in pixels
     */
    private static int viewWidth = 96;

    /**
     * Height of the game screen in pixels
     */
    private static int fullHeight;

    /**
     * Debug logging level.
     */
    private static int debugLevel = 0;

    /**
     * Server address for game connection.
     */
    private String serverAddress = "203.0.113.10";

    private int hoverIndex = -1;

    private int hoverIndex2 = -1;
    public int screen;

    /**
     * Current game screen/view state.
     */
    public int subState;

    /**
     * Current cursor state for input handling.
     */
    public int cursorState;

    /**
     * Horizontal offset that centres the view on the screen.
     */
    private int scrollX;

    /**
     * Vertical offset that centres the view on the screen.
     */
    private int scrollY;

    /**
     * Double-buffered image for rendering.
     */
    private Image bufferImage;
    /**
     * Second off-screen image.
     */
    private Image backImage;

    /**
     * Graphics context for buffer image.
     */
    private Graphics bufferGraphics;

    /**
     * Graphics context for back image.
     */
    private Graphics backGraphics;

    /**
     * Active graphics context for current paint frame.
     */
    private Graphics gfx;

    private boolean imagesLoaded;

    /**
     * Intro image.
     */
    private Image backImage2;
    private Image backgroundImage2;

    /**
     * In-game sprite sheet.
     */
    private Image arrowImage;
    /**
     * Menu button graphics.
     */
    private Image menuImage;
    /**
     * Quest graphics.
     */
    private Image iconImage;
    /**
     * Player avatar sprites.
     */
    private Image avatarImage;

    /**
     * Resolved login username after validation.
     */
    private String loginName = null;
    /**
     * Resolved login password after validation.
     */
    private String loginPassword = null;

    /**
     * Item sprites.
     */
    private Image backgroundImage;

    /**
     * Username input text field.
     */
    private ThemedTextArea usernameField = null;
    /**
     * Password input text field.
     */
    private ThemedTextArea passwordField = null;

    /**
     * Text area showing the progress status.
     */
    private graphics.TextArea buttonPlay = null;
    /**
     * Text area for dialogs and messages.
     */
    private graphics.TextArea deathScreen = null;

    /**
     * Current active bitmap font.
     */
    private graphics.BitmapFont font;
    /**
     * Set when the view is narrower than 176 pixels.
     */
    private boolean gameOver = false;

    /**
     * Timestamp set when the timer is reset.
     */
    private long fpsTimer = 0;

    /**
     * Flag for first frame initialization.
     */
    private boolean firstTick = true;

    /**
     * Message counter.
     */
    private int messageCount = 0;

    /**
     * Username characters read from the input field.
     */
    private char[] nameBuffer = null;
    /**
     * Character buffer for password input.
     */
    private char[] passwordChars = null;

    /**
     * Cleared on disconnect; while set, connect() does nothing.
     */
    private static boolean collisionEnabled = false;

    /**
     * While set, connect() does nothing.
     */
    private static boolean connectFailed = false;

    /**
     * Loop index used by hasInvalidChars.
     */
    private int bubbleH;
    /**
     * Default action index of the item menu.
     */
    private int bestValue;

    /**
     * Current byte index in packet processing.
     */
    private int byteIndex;

    /**
     * Timestamp passed to setProgress.
     */
    private long lastSpawn;

    /**
     * Progress flag set by setProgress.
     */
    private boolean paintedOnce = false;

    /**
     * Points compared with an item's first requirement.
     */
    private int defensePoints;

    /**
     * Points compared with an item's second requirement.
     */
    private int magicBonus;

    /**
     * Set when a text is shown.
     */
    private boolean confirming = false;

    /**
     * Set when a dialog is shown.
     */
    private boolean dialogDirty = false;

    /**
     * Action menu panel.
     */
    graphics.TextPanel actionMenu = null;
    /**
     * Item and character menu panel.
     */
    graphics.TextPanel arrowDown = null;

    /**
     * Bytes read during download.
     */
    private long bytesRead;
    /**
     * Base byte count offset.
     */
    private long bytesBase;
    /**
     * Byte counter display area.
     */
    private graphics.TextArea bytesLabel = null;

    /**
     * Current dialog text (stored for recalculation).
     */
    String currentDialogText = null;

    /**
     * Scratch buffer for formatted digits.
     */
    private char[] blankLine = new char[16];
    /**
     * Padding characters copied before the digits.
     */
    private char[] blankLineCopy = new char[16];

    int dialogY;

    int buyCount = 0;

    /**
     * When set, the off-screen images are not created.
     */
    private boolean cacheInitialized = false;

    /**
     * Total size of the image being downloaded.
     */
    private int boardWidth;
    /**
     * Bytes of the image being downloaded.
     */
    private byte[] boardCells;
    /**
     * Bytes of the image received so far.
     */
    private int boardHeight;

    /**
     * FIFO cache for downloaded images.
     */
    private Hashtable imageCache = new Hashtable<>();
    /**
     * Keys tracking insertion order for FIFO eviction.
     */
    private Vector imageCacheKeys = new Vector<>();

    /**
     * Key for the packet XOR mask.
     */
    private int checksum;

    /**
     * Fills the action menu for the given menu type.
     *
     * @param menuIndex new menu state
     */
    private void showMainMenu(int menuIndex) {
        WidgetKit.setDefaultColors(0x000000, 0xCC6600, 0x000000, 0xCC6600);
        WidgetKit.clearMenuItems(actionMenu, false, true);

        switch (menuIndex) {
            case 0:
                WidgetKit.setMenuItemText(actionMenu, "Select", 0, false, true);
                WidgetKit.setMenuItemText(actionMenu, "Create New", 1, false, true);
                break;
            case 1:
                WidgetKit.setMenuItemText(actionMenu, "Show", 0, false, true);
                WidgetKit.setMenuItemText(actionMenu, "Delete", 1, false, true);
                break;
            case 2:
                WidgetKit.setMenuItemText(actionMenu, "Show info ..", 0, false, true);
                WidgetKit.setMenuItemText(actionMenu, "Delete quest", 1, false, true);
                break;
        }
    }

    /**
     * Fills the item or character menu for the given menu type.
     *
     * @param menuIndex menu type
     */
    private void showSubMenu(int menuIndex) {
        WidgetKit.setDefaultColors(0x000000, 0xCC6600, 0x000000, 0xCC6600);
        WidgetKit.clearMenuItems(arrowDown, false, false);

        switch (menuIndex) {
            case 0:
                WidgetKit.setMenuItemText(arrowDown, "Use", 0, false, false);
                WidgetKit.setMenuItemText(arrowDown, "Equip", 1, false, false);
                WidgetKit.setMenuItemText(arrowDown, "UnEquip", 2, false, false);
                WidgetKit.setMenuItemText(arrowDown, "Sale Offer..", 3, false, false);
                WidgetKit.setMenuItemText(arrowDown, "Cancel Sale", 4, false, false);
                WidgetKit.setMenuItemText(arrowDown, "Drop", 5, false, false);
                WidgetKit.setMenuItemText(arrowDown, "Sort Inv.", 6, false, false);
                break;

            case 1:
                WidgetKit.setMenuItemText(arrowDown, "Character Stats", 0, false, false);
                WidgetKit.setMenuItemText(arrowDown, "Edit Details", 1, false, false);
                WidgetKit.centerInArea(arrowDown, 0, 0, viewWidth, fullHeight);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the context action menu for the selected item. Returns true if at least one action is
     * available.
     *
     * @param item selected grid item
     * @return true if the menu has items
     */
    private boolean buildItemMenu(GridState item) {
        if (item == null) {
            return false;
        }

        bestValue = -1;
        boolean hasItems = false;

        // Drop option: shown when saleState > -2
        if (item.saleState > -2) {
            WidgetKit.setMenuItemText(arrowDown, null, 5, false, false);
            bestValue = 5;
            hasItems = true;
        } else {
            WidgetKit.removeMenuItem(arrowDown, 5, false, false);
        }

        if (item.kind == 0) {
            WidgetKit.removeMenuItem(arrowDown, 2, false, false);

            // Use option: equipState > 0, or equipState == -1 with both requirements met
            if (item.equipState > 0 || (item.equipState == -1 && (item.defenseReq * 10 <= defensePoints) && (item.magicReq * 10 <= magicBonus))) {
                WidgetKit.setMenuItemText(arrowDown, null, 0, false, false);
                WidgetKit.removeMenuItem(arrowDown, 1, false, false);
                bestValue = 0;
                hasItems = true;
            } // Equip option: equipState == -2 with both requirements met
            else if (item.equipState == -2 && (item.defenseReq * 10 <= defensePoints) && (item.magicReq * 10 <= magicBonus)) {
                WidgetKit.removeMenuItem(arrowDown, 0, false, false);
                WidgetKit.setMenuItemText(arrowDown, null, 1, false, false);
                bestValue = 1;
                hasItems = true;
            } // Neither use nor equip
            else {
                WidgetKit.removeMenuItem(arrowDown, 0, false, false);
                WidgetKit.removeMenuItem(arrowDown, 1, false, false);
            }
        } // Otherwise only UnEquip
        else {
            WidgetKit.removeMenuItem(arrowDown, 0, false, false);
            WidgetKit.removeMenuItem(arrowDown, 1, false, false);

            WidgetKit.setMenuItemText(arrowDown, null, 2, false, false);
            bestValue = 2;
            hasItems = true;
        }

        // Sale logic (Item 3: sale offer, Item 4: cancel sale)
        if (item.saleState < 0) {
            WidgetKit.removeMenuItem(arrowDown, 3, false, false);
            WidgetKit.removeMenuItem(arrowDown, 4, false, false);
        } else if (item.onSale == 0) {
            WidgetKit.setMenuItemText(arrowDown, null, 3, false, false);
            WidgetKit.removeMenuItem(arrowDown, 4, false, false);
            if (bestValue == -1) {
                bestValue = 3;
            }
            hasItems = true;
        } else {
            WidgetKit.removeMenuItem(arrowDown, 3, false, false);
            WidgetKit.setMenuItemText(arrowDown, null, 4, false, false);
            if (bestValue == -1) {
                bestValue = 4;
            }
            hasItems = true;
        }

        // Sort inventory (always available)
        WidgetKit.setMenuItemText(arrowDown, null, 6, false, false);

        // The selection is moved only when some action set a default index.
        if (bestValue != -1) {
            WidgetKit.setMenuSelection(arrowDown, bestValue);
        }

        return hasItems;
    }

    /**
     * Load Images: loadImages() Loads game images based on current screen state.
     *
     * <p>Image Loading by Screen: Screen 0: Loads intro.png Screen 1: Releases the intro image
     * Screen 9: Clears screen Screen 11: Loads players.png Screen 17: Loads items.png, ingame.png,
     * menu.png, and quest.png
     */
    private void loadImages() {

        // The off-screen images and centring offsets are set up once, on the first call; later
        // calls only load the images for the current screen.
        if (bufferImage == null) {
            scrollX = (((FullCn) this).getWidth() - viewWidth) / 2;
            scrollY = (((FullCn) this).getHeight() - fullHeight) / 2;

            if (!cacheInitialized) {
                bufferImage = Image.createImage(viewWidth, fullHeight);
                bufferGraphics = bufferImage.getGraphics();
                gfx = bufferGraphics;

                backImage = Image.createImage(viewWidth, fullHeight);
                backGraphics = backImage.getGraphics();
            }

            // gameOver is only ever set here, never cleared.
            if (viewWidth < 176) {
                gameOver = true;
            }
        }

        System.gc();

        try {
            switch (screen) {

                // Dropping the intro image and collecting frees its memory before the larger game
                // images load.
                case 1:
                    backImage2 = null;
                    System.gc();
                    break;

                case 9:
                    clearScreen();
                    break;

                case 17:
                    // Each game image is loaded only if it is not yet present, so returning to
                    // screen 17 reuses them.
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/items.png");
                    }
                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/ingame.png");
                    }
                    if (menuImage == null) {
                        menuImage = Image.createImage("/menu.png");
                    }
                    if (iconImage == null) {
                        iconImage = Image.createImage("/quest.png");
                    }
                    buildBackground();
                    break;

                case 0:
                    backImage2 = Image.createImage("/intro.png");
                    break;
                case 11:
                    avatarImage = Image.createImage("/players.png");
                    break;

            }
        } catch (IOException ex) {
            if (debugLevel > 0) {
                System.out.println(ex);
            }
        }

        if (debugLevel > 0) {
            System.out.println(new StringBuffer().append("Memory: ")
                    .append(Runtime.getRuntime().freeMemory()).append(" bytes")
                    .toString());
        }
    }

    /**
     * Connects to the game server.
     */
    private synchronized void connect() {
        // No connection attempt is made while either flag is set.
        if (!collisionEnabled && !connectFailed) {
            if (debugLevel > 0) {
                System.out.println(new StringBuffer().append(
                        "connecting to: ").append(serverAddress).toString());
            }

            net.NetworkManager.connect(serverAddress, 2);
        }
    }

    /**
     * Disconnects from the game server.
     */
    public final void disconnect() {
        if (net.NetworkManager.isConnected()) {
            net.NetworkManager.disconnect();
        }
        // The flag is cleared even when no connection was open.
        collisionEnabled = false;
    }

    /**
     * displayDialog: Shows a dialog message.
     *
     * @param message is the dialog message text
     * @param p2 value stored in hoverIndex
     * @param p3 value stored in hoverIndex2
     */
    private void showDialog(String message, int p2, int p3) {

        // When a dialog is already showing, its text is saved before being replaced.
        if (subState == 50) {

            currentDialogText = new String(deathScreen.text);
        }
        // Set dialog text
        WidgetKit.setText(deathScreen, message, false);
        WidgetKit.centerInArea(deathScreen, 0, 0, viewWidth, fullHeight);

        // Change state: subState = dialog type (50)
        subState = 50; // Dialog type identifier

        // Store dialog parameters
        hoverIndex = p2;
        hoverIndex2 = p3;

        // Mark dialog as dirty to trigger redraw
        dialogDirty = true;
    }

    /**
     * showTextDisplay: Display text to the canvas
     *
     * @param text Text to display.
     */
    private void showText(String text) {
        // Set text of the dialog area
        WidgetKit.setText(deathScreen, text, false);
        WidgetKit.centerInArea(deathScreen, 0, 0, viewWidth, fullHeight);

        confirming = true;
    }

    /**
     * Shows a message in the dialog area, widening the area's height when the text is wider than
     * the view.
     *
     * @param text message text
     */
    private void appendMessage(String text) {
        // Messages are ignored while cursorState is 5; otherwise cursorState becomes 1.
        if (cursorState != 5) {

            if (text == null) {
                text = "-UNKNOWN MESSAGE-";
            }

            cursorState = 1;
            WidgetKit.setText(deathScreen, text, false);

            // When the laid-out text is wider than the view, the width is capped and two lines of
            // height are added, then the text is laid out again with the new size.
            if (deathScreen.paddingTop > viewWidth) {
                deathScreen.paddingTop = viewWidth;
                deathScreen.paddingRight = deathScreen.paddingRight + 2 * font.cellHeight;

                WidgetKit.clearText(deathScreen);
                WidgetKit.updateTextLayout(deathScreen, font);
                WidgetKit.replaceText(deathScreen, text);
            }
            WidgetKit.centerInArea(deathScreen, 0, 0, viewWidth, fullHeight);
        }
    }

    /**
     * setProgress: Sets progress display and status flags.
     *
     * @param statusMessage is the status message to display
     * @param baseStamp is the timestamp stored in lastSpawn
     * @param flag controls paintedOnce (1 = true, other = false)
     */
    private void setProgress(String statusMessage, long baseStamp, byte flag) {
        // Update progress display with status message
        WidgetKit.replaceText(buttonPlay, statusMessage);

        // Store timestamp
        lastSpawn = baseStamp;

        // Control paintedOnce flag based on parameter
        if (flag == 1) {
            paintedOnce = true;
        } else {
            paintedOnce = false;
        }
    }

    /**
     * Validates login input: validateLogin() Validates username and password input fields before
     * allowing login submission.
     *
     * <p>Validation Rules: Username must be at least 4 characters long Username cannot contain
     * invalid characters (only a-z, A-Z, 0-9, underscore allowed) Password must be at least 4
     * characters long Password cannot contain invalid characters (only a-z, A-Z, 0-9, underscore
     * allowed) Username and password are trimmed before the final length check.
     *
     * <p>If validation fails, displays error dialog with appropriate message.
     *
     * @return true if both username and password are valid, false otherwise
     * @see #showDialog
     */
    public final boolean validateLogin() {
        // Reset login credentials
        loginName = null;
        loginPassword = null;
        boolean valid = true;

        // Get text from input fields
        nameBuffer = WidgetKit.getInputText(usernameField);
        passwordChars = WidgetKit.getInputText(passwordField);

        // Validate username length
        if (nameBuffer == null || nameBuffer.length < 4) {
            showDialog("Username too short\nMin. 4 characters", -1,
                    -1);
            valid = false;
        } // Validate username characters
        else if (hasInvalidChars(nameBuffer)) {
            showDialog("Username contains invalid characters", -1,
                    -1);
            valid = false;
        } // Validate password length
        else if (passwordChars == null || passwordChars.length < 4) {
            showDialog("Password too short\nMin. 4 characters", -1,
                    -1);
            valid = false;
        } // Validate password characters
        else if (hasInvalidChars(passwordChars)) {
            showDialog("Password contains invalid characters", -1,
                    -1);
            valid = false;
        }

        // If both are valid, store trimmed credentials
        if (valid) {
            // The checks before this ran on untrimmed buffers, so padding with spaces could pass
            // them; the lengths are checked again after trimming.
            loginName = new String(nameBuffer);
            loginName = loginName.trim();
            loginPassword = new String(passwordChars);
            loginPassword = loginPassword.trim();

            // Additional validation on trimmed values
            if (loginName.length() < 4) {
                showDialog("Username too short\nMin. 4 characters", -1,
                        -1);
                valid = false;
            } else if (loginPassword.length() < 4) {
                showDialog("Password too short\nMin. 4 characters", -1,
                        -1);
                valid = false;
            }

            // Clear temporary buffers
            nameBuffer = null;
            passwordChars = null;
            return valid;
        } else {
            return false;
        }
    }

    /**
     * Checks a character array for characters other than a-z, A-Z, 0-9 and underscore.
     *
     * @param chars input characters
     * @return true if the array is null or holds an invalid character
     */
    private boolean hasInvalidChars(char[] chars) {
        if (chars == null) {
            return true;
        }
        String trimmed = new String(chars);

        // A name that is only spaces counts as having no invalid characters; the length checks in
        // validateLogin turn it away instead.
        if ((trimmed = trimmed.trim()) == null || trimmed.length() == 0) {
            return false;
        }

        chars = trimmed.toCharArray();
        bubbleH = 0;

        while (bubbleH < chars.length) {
            if ((chars[bubbleH] < 'a' || chars[bubbleH] > 'z')
                    && (chars[bubbleH] < 'A' || chars[bubbleH] > 'Z')
                    && (chars[bubbleH] < '0' || chars[bubbleH] > '9')
                    && chars[bubbleH] != '_') {
                return true;
            }
            ++bubbleH;
        }
        return false;
    }

    /**
     * Resets the client tick timer and message counter.
     */
    private void resetTimer() {
        fpsTimer = connectTime;
        firstTick = true;
        messageCount = 0;
    }

    /**
     * Writes right-aligned integers into the provided buffer.
     *
     * @param buffer destination buffer
     * @param value numeric value
     * @param startIndex start index
     * @param endIndex end index
     */
    private void writeDigits(char[] buffer, int value, int startIndex, int endIndex) {
        // Every position from endIndex down to startIndex is written, so leading zeros fill the
        // field and higher digits that do not fit are lost; e.g. 1234 in 3 places becomes "234".
        for (int idx = endIndex; idx >= startIndex; --idx) {
            // Adding 48 turns a digit 0 to 9 into its ASCII character. A negative value gives
            // characters below '0'.
            buffer[idx] = (char) (value % 10 + 48);
            value /= 10;
        }
    }

    /**
     * Formats a number using padded blank-line formatting.
     *
     * @param buffer destination buffer
     * @param value numeric value
     * @param startIndex start index
     * @param endIndex end index
     * @param includeDecimal true to render one decimal place
     */
    private void writeNumber(char[] buffer, int value, int startIndex, int endIndex, boolean includeDecimal) {
        int width = endIndex - startIndex + 1;
        int offset = width - 1;
        int digitCount = 1;

        if (includeDecimal) {
            // With a decimal, the last digit goes after a point; e.g. value 123 in a 5-wide field
            // becomes "12.3", so the digit count starts at 3 for digit, point and the first digit
            // before it.
            blankLine[offset--] = (char) (value % 10 + 48);
            blankLine[offset--] = '.';
            value /= 10;
            digitCount = 3;
        }

        // Digits are built from the right end of the scratch buffer, and the loop stops at the
        // first zero quotient, so value 0 still writes one "0".
        while (offset >= 0) {
            blankLine[offset--] = (char) (value % 10 + 48);
            value /= 10;

            if (value == 0) {
                break;
            }
            ++digitCount;
        }

        // The used digits are copied to the left of the field and padding fills the rest on the
        // right; e.g. width 5 with "42" gives "42" followed by 3 padding characters.
        int padWidth = width - digitCount;
        if (padWidth > 0) {
            System.arraycopy(blankLineCopy, 0, buffer, endIndex - padWidth + 1, padWidth);
        }

        if (digitCount > 0) {
            System.arraycopy(blankLine, padWidth, buffer, startIndex, digitCount);
        }
    }

    /**
     * Writes a long value as a right-aligned digit string.
     *
     * @param buffer destination buffer
     * @param value numeric value
     * @param startIndex start index
     * @param endIndex end index
     */
    private void writeLong(char[] buffer, long value, int startIndex, int endIndex) {
        for (int idx = endIndex; idx >= startIndex; --idx) {
            // Same zero-padded right-to-left writing as writeDigits, using long arithmetic for
            // large byte totals.
            buffer[idx] = (char) (int) (value % 10L + 48L);
            value /= 10L;
        }
    }

    /**
     * Writes the total byte count into the byte counter label.
     *
     * @see net.NetworkManager#getBytesSent
     */
    private void drawTimeStamp() {
        // Digits go to positions 6 to 15 of the label text
        writeLong(bytesLabel.text, bytesRead + bytesBase + net.NetworkManager.getBytesSent(), 6, 15);
    }

    /**
     * Fetches or reuses a cached image over the network.
     *
     * @param assetPath asset path or identifier
     * @param useMemo not used
     * @return loaded image
     * @see #readShort
     */
    private Image downloadImage(String assetPath, boolean useMemo) {
        byte[] packet = null;
        Image result = null;

        if (!imageCache.containsKey(assetPath)) {
            // Send request to server
            sendNameRequest(assetPath);

            do {
                // Receive data packet
                packet = net.NetworkManager.receive();

                if (packet != null) {
                    // Check for different packet types
                    if (packet[1] == 'a') {
                        if (packet[2] == 'i' && packet[3] == 'l') {
                            // Update bytes read
                            bytesRead += packet[0];

                            // Read total size
                            boardWidth = readShort(packet[4], packet[5]);

                            // Allocate image buffer
                            boardCells = boardWidth > 0 ? new byte[boardWidth] : null;
                            boardHeight = 0;
                        }
                    } else if (packet[0] == 0 && packet[3] == 'a' && packet[4] == 'c'
                            && packet[5] == 'i') {
                        // The chunk length field counts the 6 header bytes, so a field of 106
                        // means 100 payload bytes copied from offset 6. A chunk is dropped unless
                        // it fits both the packet and the space left in the buffer.
                        int dataSize = readShort(packet[1], packet[2]) - 6;

                        if (boardCells != null && dataSize >= 0
                                && dataSize <= packet.length - 6
                                && dataSize <= boardCells.length - boardHeight) {
                            // Copy chunk data
                            System.arraycopy(packet, 6, boardCells, boardHeight, dataSize);
                            boardHeight += dataSize;

                            // Create image when complete
                            if (boardHeight + 1 >= boardWidth) {
                                result = Image.createImage(boardCells, 0, boardWidth);
                            }

                            bytesRead += 6L + dataSize;
                        }
                    } else {
                        // Handle other packet types
                        handlePacket(packet);
                    }
                }

                // Sleep to prevent busy waiting
                try {
                    Thread.sleep(15L);
                } catch (Exception e) {
                }
            } while (result == null);

            // The cache is checked again before the insert so a key is never stored twice in the
            // order list.
            if (!imageCache.containsKey(assetPath)) {
                // Add to front of list
                imageCacheKeys.insertElementAt(assetPath, 0);

                // Add to hash table
                imageCache.put(assetPath, result);

                // If too many images, remove oldest
                if (imageCache.size() > 14) {
                    // Get last key
                    String lastKey = (String) imageCacheKeys.lastElement();

                    // Remove from list
                    imageCacheKeys.removeElement(lastKey);

                    // Remove from hash table
                    imageCache.remove(lastKey);
                }
            }
        } else {
            // A cached image is returned without any network traffic.
            result = (Image) imageCache.get(assetPath);
        }

        return result;
    }

    /**
     * Decrypts a packet payload in place using the server checksum.
     *
     * @param packet packet bytes
     */
    private void applyXorMask(byte[] packet) {
        byteIndex = 0;
        while (byteIndex < packet.length) {
            // XOR with high byte of checksum
            packet[byteIndex] ^= checksum >> 8;

            // Move to next byte
            byteIndex++;

            // If we still have bytes, XOR with low byte of checksum
            if (byteIndex < packet.length) {
                packet[byteIndex] ^= checksum;
            }
            byteIndex++;
        }
    }

}
