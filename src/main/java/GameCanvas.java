import com.nokia.mid.ui.FullCanvas;
import data.KeyValueStore;
import graphics.Component;
import graphics.ThemedTextArea;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import sound.MediaSupport;
import sound.MidiPlayer;
import graphics.BitmapFont;
import graphics.TextArea;
import graphics.TextPanel;
import graphics.WidgetKit;
import java.util.Enumeration;
import net.NetworkManager;

/**
 * Main game screen canvas. Many int fields are reused as scratch values by the draw methods
 * (drawX2, drawY2, cursorY, centerX, contentTop, maxEnergy), so their names do not describe what
 * they hold inside a given method.
 *
 * Full-screen canvas that routes every key press through a two-level state: cursorState picks an
 * overlay (0 means none), then screen and subState pick the active form or in-game menu.
 */
public final class GameCanvas extends FullCanvas {

    // =============================================================================
    // Fields
    // =============================================================================
    /**
     * Game clock in ms, set by the MIDlet's loop before each frame; lastGameTime holds the value of
     * the frame before.
     */
    public long gameTime;
    public long lastGameTime;
    public long clientTick;
    public boolean repaintPending;
    /** When set, every received message calls updateByteCounter(). */
    private boolean showByteCounter = false;
    /**
     * Debug logging level.
     */
    private static int debugLevel = 0;
    long[][] musicLoopRanges = { { 0L, 120000000L }, { 130003766L, 187000000L } };
    int musicRangeIndex = 0;
    // Misc Game Variables
    /**
     * Server address for game connection.
     */
    private String serverAddress = "203.0.113.10";
    /**
     * Width of the game screen in pixels
     */
    private static int viewWidth = 96;
    /** Height of the map view, between the top bar and the bottom bar. */
    private static int viewHeight = 96;
    /**
     * Height of the game screen in pixels
     */
    private static int fullHeight;
    /** Height of the bottom bar, and of the strip of the same image at the top. */
    private static int barHeight = 16;
    /** Set when the user leaves the game; the MIDlet's loop then shuts down. */
    public boolean exitRequested = false;
    /**
     * When a notice is shown, savedScreen and savedSubState save the screen and subState to return
     * to; -1 means nothing is saved.
     */
    // pantalla a restaurar al cerrar un aviso
    private int savedScreen = -1;
    // subestado a restaurar al cerrar un aviso
    private int savedSubState = -1;
    /** Width of the six slots of the game menu's toolbar. */
    private static int toolbarWidth = 150;
    /** Longest text said to all; maxMessageLength is the longest message to one player. */
    private static int maxSpeechLength = 24;
    private static int maxMessageLength = 32;
    /** Database id of the logged-in user. */
    private int userId;
    // id of the controlled player
    // World Related Variables
    // Id of the player's own character
    /** Database id of the player's own character. */
    private int selfId;
    // Current screen
    /** Active menu screen. */
    public int screen;
    // Substate
    /** Active sub state of screen. */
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
    // Send graphical objects here
    /**
     * Active graphics context for current paint frame.
     */
    private Graphics gfx;
    private boolean showBufferImage;
    /*-------------------------------------------------------------------------*/
    // Screen/keyboard
    /**
     * The intro image, then the world's first tile sheet; tileSheet2 is the second.
     */
    private Image tileSheet;
    private Image tileSheet2;
    /**
     * In-game sprite sheet.
     */
    private Image ingameImage;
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
    private byte loadedSheetId = -1;
    private byte loadedSheet2Id = -1;
    private Image swapImage;
    /** Enemy Images. */
    private Image[] enemyImages = new Image[128];
    // Map tiles' layers
    /** Map tile data. */
    private byte[][] tileMap;
    /** World name. */
    private String worldName = null;
    /** Address of the server of the world. */
    private String worldServer = null;
    /** Destination world database ID. */
    private int travelWorldId;
    private int sheetId;
    private int sheet2Id;
    // Map width in tiles
    /** Active map tiles width. */
    private int mapWidth;
    // Map height in tiles
    private int mapHeight;
    /** Set when the world's map is to be asked for once the join reply comes. */
    private boolean travelPending = false;
    /** Wait for world server reply. */
    private boolean awaitingWorld = false;
    // Character picked on the character screen
    /** The player's own character. */
    private ListState player = null;
    // camera position
    // Canvas Related Variables
    private int cameraX;
    private int clipX;
    private int clipX2;
    private int clipW;
    private int cameraY;
    private int clipY;
    private int clipY2;
    private int clipH;
    // player position on screen
    private int playerScreenX;
    private int playerScreenY;
    private int walkDirection;
    private boolean walking;
    private int walkStep;
    private int animFrame;
    private byte[] packet;
    /** Number of map rows received. */
    private int mapRowCount;
    /** Characters on the map by database id. */
    private Hashtable units;
    // map objects from the server
    /** Other map objects by database id. */
    private Hashtable mapObjects;
    /** Login user name. */
    /**
     * Resolved login username after validation.
     */
    private String loginName = null;
    /** Login password. */
    /**
     * Resolved login password after validation.
     */
    private String loginPassword = null;
    private int characterClass;
    private boolean syncPending;
    private long lastPingTime;
    private long frameDelta;
    private long lastScanTime;
    private long lastDebugTime;
    private int countdownMs = -1;
    // View Control variables
    private String errorMessage = null;
    private int errorScreen = -1;
    private int errorSubState = -1;
    /** Type code of the awaited message. */
    private static char[] awaitedType = new char[4];
    // Highlights the target arrow and shows the cursor icon
    private boolean blinkOn = false;
    /** Game keys are handled only while set: from the first sync of the player's own unit on. */
    private boolean inputEnabled = false;
    private byte[] byteBuffer;
    /** Packets handled in the current frame. */
    int packetCount = 0;
    /** Name of world on which login successful. */
    private String activeWorld = null;
    /**
     * Item sprites.
     */
    private Image itemImage;
    /** Name of the chat partner. */
    private char[] chatPartnerName;
    /** Selected object id. */
    private int selectedId = -1;
    private int sellerId = -1;
    private Component barTop = null;
    private Component barBottom = null;
    private graphics.TextPanel loginForm = null;
    private graphics.TextPanel chatInput = null;
    // User chat related variables
    /** Chat text area. */
    private graphics.TextArea chatArea = null;
    private ThemedTextArea chatField = null;
    /**
     * Username input text field.
     */
    private ThemedTextArea usernameField = null;
    /**
     * Password input text field.
     */
    private ThemedTextArea passwordField = null;
    /**
     * Bar at the bottom of the map view that shows a message for a while.
     */
    private graphics.TextArea messageBar = null;
    // Shows the currently picked target
    private graphics.TextArea targetLabel = null;
    private graphics.TextArea areaLabel = null;
    /** Level digits. */
    private graphics.TextArea levelCounter = null;
    /** Experience digits. */
    private graphics.TextArea experienceLabel = null;
    /** Gold digits. */
    private graphics.TextArea goldLabel = null;
    private graphics.TextArea waitMessage = null;
    private graphics.TextArea usernameLabel = null;
    private graphics.TextArea passwordLabel = null;
    private graphics.TextArea leftKeyLabel = null;
    private graphics.TextArea rightKeyLabel = null;
    private graphics.TextArea menuLeftKeyLabel = null;
    private graphics.TextArea menuRightKeyLabel = null;
    private graphics.TextPanel chatMenu = null;
    private graphics.TextPanel optionsMenu = null;
    /**
     * Text area for dialogs and messages.
     */
    private graphics.TextArea dialogText = null;
    private graphics.TextPanel charNamePanel = null;
    private ThemedTextArea charNameField = null;
    private graphics.TextPanel salePanel = null;
    private graphics.TextPanel dropDialog = null;
    private ThemedTextArea saleAmountField = null;
    private graphics.TextArea saleUnitsLabel = null;
    private ThemedTextArea dropField = null;
    private graphics.TextArea dropUnitsLabel = null;
    private Component dropArrow = null;
    /** The list in listView: servers, Login and Register, characters, classes or messages. */
    private graphics.TileMap menuList = null;
    private graphics.TextPanel listView;
    /**
     * Current active bitmap font.
     */
    private graphics.BitmapFont font;
    private Image fontImage = null;
    // inventario básico
    /** Bag selected index-ID. */
    private int bagSelectedIndex;
    // inventario básico
    private int toolbarSlot;
    // Total items in inventory
    // inventario básico
    /** Inventory items counter. */
    private int itemCount;
    private int lastGameAction;
    /**
     * Direction the item info lines scroll in: down while set.
     */
    private boolean infoScrollDown = true;
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Character buffer for password input.
     */
    private char[] passwordChars = null;
    /** Text buffer 2. */
    private char[] messageChars = null;
    // Squared distances of nearbyPlayers
    int[] nearbyDistances = new int[16];
    // Reference to enemy object
    private ListState currentUnit = null;
    private GridState currentItem = null;
    private ListState hoverUnit = null;
    private int lineLength;
    private int lastSpace;
    private int charIndex;
    private int charCount;
    /** Temp value holder. */
    private int drawX;
    /** Temp value holder. */
    private int drawY;
    private int centerX;
    private int centerY;
    private int textY;
    private int lineY;
    private int lineX;
    private int slotX;
    private int deltaX;
    private int deltaY;
    private int dotX;
    private int dotY;
    private boolean leftKeyVisible = false;
    private boolean rightKeyVisible = true;
    private boolean menuLeftKeyVisible = false;
    private boolean menuRightKeyVisible = true;
    // Maximum health of the player
    /*-------------------------------------------------------------------------*/
    // Character Information variables
    /** The player's stats with the equipment worn, from maximum health to damage. */
    private int totalHealth;
    // Maximum mana of the player
    private int totalMana;
    private int totalAttack;
    private int totalDefense;
    /**
     * Points compared with an item's first requirement.
     */
    private int totalSkill;
    /**
     * Points compared with an item's second requirement.
     */
    private int totalMagic;
    private int totalDamage;
    private int totalHealthFill;
    private int totalManaFill;
    /** Number of recently killed characters. */
    private int fadingUnitCount;
    /** Last killed characters. */
    private ListState[] fadingUnits = new ListState[5];
    // menú principal
    // para abrir el menú de opciones con la tecla derecha
    private boolean optionsKeyActive = true;
    /**
     * Action menu panel.
     */
    graphics.TextPanel actionMenu = null;
    /**
     * Item and character menu panel.
     */
    graphics.TextPanel itemMenu = null;
    private graphics.TextArea okLabel = null;
    private graphics.TextArea yesLabel = null;
    private graphics.TextArea noLabel = null;
    /**
     * Bytes received, for the network traffic.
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
    private boolean ownsSession = true;
    /**
     * Current dialog text (stored for recalculation).
     */
    String currentDialogText = null;
    /** Waiting for action send confirmation. */
    private boolean actionPending;
    // Character stats display buffers
    private char[] unitsLabel = "units 000".toCharArray();
    private char[] priceLabel = "price 000000".toCharArray();
    private char[] reqSkillLabel = "req. skill  000".toCharArray();
    private char[] reqMagicLabel = "req. magic  000".toCharArray();
    private char[] unitsLeftLabel = "units left  000".toCharArray();
    private char[] attackRateLabel = "attackrate  000".toCharArray();
    private char[] rangeLabel = "range       000".toCharArray();
    /**
     * These labels are fixed-width char buffers; writeNumber overwrites the digits in place from
     * column 12 to 16, so the text layout must keep its length.
     */
    /** Health text. */
    private char[] healthLabel = "health     +000.0".toCharArray();
    /** Mana text. */
    private char[] manaLabel = "mana       +000.0".toCharArray();
    /** Damage text. */
    private char[] damageLabel = "damage     +000.0".toCharArray();
    /** Attack text. */
    private char[] attackLabel = "attack     +000.0".toCharArray();
    /** Defense text. */
    private char[] defenseLabel = "defense    +000.0".toCharArray();
    /** Skill text. */
    private char[] skillLabel = "skill      +000.0".toCharArray();
    /** Magic text. */
    private char[] magicLabel = "magic      +000.0".toCharArray();
    private char[] healthFillLabel = "healthfill +000".toCharArray();
    private char[] manaFillLabel = "manafill   +000".toCharArray();
    /** Level text. */
    private char[] levelLabel = "Level  00".toCharArray();
    /**
     * The point count occupies columns 18 to 20, so only three digits fit.
     */
    /** Attribute text. */
    private char[] attributeLabel = "Attribute points  000".toCharArray();
    private char[][] classNames = { "Human".toCharArray(), "Elf".toCharArray(), "Dwarf".toCharArray(), "Orc".toCharArray(), "Wizard".toCharArray() };
    private char[] classLabel = "Class ".toCharArray();
    /**
     * One line of the ranking; the width of its digit field limits how large a shown value can be.
     */
    char[] rankingLine = "1. PLAYERNAME  000000\n\n".toCharArray();
    graphics.TextArea rankingText = null;
    int[] statValues = new int[7];
    int attributeCursor;
    /**
     * Scratch buffer for formatted digits.
     */
    private char[] numberChars = new char[16];
    /**
     * Padding characters copied before the digits.
     */
    private char[] spaces = new char[16];
    private char[][] lineTexts = null;
    // mercado
    /** Selected inventory item. */
    GridState selectedItem = null;
    int infoHeight;
    int boxWidth = 89;
    int descriptionHeight;
    private graphics.TextArea descriptionText = null;
    // Items offered in the shop
    /**
     * The shop list has a fixed size of 22 entries; it is cleared before each purchase request.
     */
    private GridState[] shopItems = new GridState[22];
    int shopSelectedIndex = 0;
    /** Experience gained within the current level. */
    int progressValue;
    /** Experience needed for the current level. */
    int progressMax;
    /** Force reloading new playfield. */
    boolean forceWorldReload;
    /** Simple object database */
    private KeyValueStore dataStore;
    private int trackIndex = 0;
    private long soundDuration = -1L;
    private graphics.TextPanel soundMenu = null;
    private graphics.TextArea musicLabel = null;
    private graphics.TextArea volumeLabel = null;
    private Component volumeBar;
    private int soundVolume = 30;
    private boolean soundSupported = false;
    private boolean musicOn = true;
    /** Text to credits screen. */
    private graphics.TextArea creditsLabel = null;
    /** Credits visible currently. */
    private byte creditsPage = 0;
    private graphics.TextArea loadingLabel = null;
    private int soundIndex = 0;
    private long soundStartTime;
    private ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[3];
    private MidiPlayer soundPlayer;
    private int[] musicTracks = { 0, 1, 2 };
    /** Timer added after confirm action. */
    private long actionCooldown = 0L;
    private int fadeX = 0;
    private int fadeY = 0;
    /** Image ids used by the current world. */
    private byte[] enemyImageIds = null;
    private int enemyImageCount;
    private int enemyImageIndex;
    private int sheetLoadStep = 10;
    private byte[] sheetsToLoad = new byte[2];
    /**
     * When set, the off-screen images are not created.
     */
    private boolean doubleBuffered = false;
    private boolean chatFromMenu;
    private boolean firstLogin = true;
    /** Talk text. */
    private graphics.TextArea talkText = null;
    /** Talk choice texts. */
    private graphics.TextArea[] talkChoices = new graphics.TextArea[3];
    /** Talk choice values. */
    private int[] choiceIds = new int[3];
    /** Talk choice menu. */
    private graphics.TextPanel talkMenu = null;
    /** Number of talk choices. */
    private int choiceCount;
    /** Position of the received talk choice. */
    private int dialogOptionIndex;
    graphics.TextPanel questBook = null;
    /** Quest list, item data holds the quest id. */
    graphics.TileMap questList = null;
    /** Quest detail list. */
    graphics.TileMap questDetailList = null;
    /** Quest text. */
    graphics.TextArea questText = null;
    /** Quest location. */
    graphics.TextArea questLocation = null;
    /**
     * Total size of the image being downloaded.
     */
    private int downloadSize;
    /**
     * Bytes of the image being downloaded.
     */
    private byte[] downloadBytes;
    /**
     * Bytes of the image received so far.
     */
    private int downloadReceived;
    /** Set while connecting to the start server, which lists the game servers. */
    private boolean startServer = false;
    private int areaState = 0;
    private long[] phaseDurations = { 2000, 150, 120, 120, 120, 100 };
    private long phaseStart;
    private int phaseIndex = 0;
    /**
     * FIFO cache for downloaded images.
     */
    private Hashtable imageCache = new Hashtable();
    /**
     * Keys tracking insertion order for FIFO eviction.
     */
    private Vector imageCacheKeys = new Vector();
    /**
     * Key for the packet XOR mask.
     */
    private int xorKey;
    private Image backgroundBuffer = null;
    private final String SERVER_HOST = "203.0.113.10";
    private final int TOP_HEADER_HEIGHT = 20;
    // inventario básico
    private int shopItemCount;
    /** Inventory items. */
    private GridState[] inventory;
    private GridState[] equipped;
    /**
     * Set when the view is narrower than 176 pixels.
     */
    private boolean narrowView = false;
    private int gridScrollX = 0;
    /**
     * Time of the last step of the item info scroll.
     */
    private long infoScrollTime = 0;
    /**
     * How far the item info lines are scrolled, in pixels.
     */
    private int infoScrollOffset = 0;
    /** Scratch text. */
    private String scratchText = null;
    private int colIndex;
    private int panelWidth;
    /** Temp value holder. */
    private int panelX;
    private int bestIndex;
    private int cursorY;
    private int clipWidth;
    private int contentTop;
    private int gridCount;
    private int selectedX;
    private boolean canAttack;
    private boolean clickedRight;
    static final int TEXT_HEIGHT = 8;
    private final int arrowSize = 8;
    private long lastSyncTime;
    private long lastMoveTime;
    // Enables event tile triggers
    /**
     * Cleared on disconnect; while set, connect() does nothing.
     */
    private static boolean networkActive = false;
    /**
     * While set, connect() does nothing.
     */
    private static boolean connectFailed = false;
    // Other players in view
    // interacción básica
    private ListState[] nearbyPlayers = new ListState[16];
    // Currently selected enemy anywhere on the map
    private int nearbyIndex;
    // detect of player moves
    private int prevX;
    private int bubbleX;
    private int bubbleY;
    // Connection related
    private boolean isOnline = false;
    private int connectDelayFrames = 0;
    private long targetMessageTime;
    /**
     * Time left to show the message bar, set by showMessageBar.
     */
    private long messageTimer;
    // Area message display timer
    private long areaTimer;
    /**
     * Set by showMessageBar when the message bar is painted over the menus.
     */
    private boolean messageOnTop = false;
    /**
     * Time left until the next attack; each attack starts it at attackDelay.
     */
    private long attackTimer;
    private boolean targetInRange = false;
    private String errorLeftKey = null;
    private String errorRightKey = null;
    /**
     * Set while a yes/no question is shown.
     */
    private boolean confirming = false;
    /**
     * Set when a dialog is shown.
     */
    private boolean dialogShown = false;
    private byte eventTileX; // Column of the last triggered event tile
    private byte eventTileY; // Row of the last triggered event tile
    private GridState hoverOther = null; // Item picked up nearby
    private int drawX2;
    private int drawY2;
    private int halfWidth; // health bar width
    private int maxEnergy;
    private long currentTime;
    private long lastKeepAliveTime; // Time of the last keep-alive
    /**
     * attackDelay defaults to 1400 ms when no weapon is equipped; with a weapon it becomes 3800 -
     * speed * 400, so speed 3 gives 2600 ms.
     */
    private long attackDelay = 1400L;
    private static final int LIMIT_PROLONG = 35000;
    /**
     * Username characters read from the input field.
     */
    private char[] nameBuffer = null;
    /** Text string. */
    private String previousLabel = null;
    private static boolean loginBlocked = false;
    /** Character list accepts new entries. */
    private static boolean characterListOpen = false;
    private int bubbleW, bubbleH;
    private int scanIndex;
    /**
     * Default action index of the item menu.
     */
    private int bestValue;
    private int candidateValue;
    private boolean clickedDown;
    private boolean exitPrompt = false;
    /** Sender ids of the chat lines. */
    private int[] messageSenders = new int[16];
    /** On first player sync after login. */
    private boolean firstPlayerSync = true;
    /** Text buffer 3. */
    private char[] chatPrefixChars = null;
    /** Last character object. */
    private ListState lastUnit = null;
    /** Last game object. */
    private GridState lastOther = null;
    /** Current nearby game object. */
    private Effect nearbyCurrent = null;
    /**
     * Current byte index in packet processing.
     */
    private int byteIndex;
    /** Temp value holder. */
    private int countA;
    /** Temp value holder. */
    private int countB;
    /** Temp value holder. */
    private int countC;
    /** Temp value holder. */
    private int countD;
    /** Temp value holder. */
    private int countF;
    /** Temp value holder. */
    private boolean clickedUp;
    private String gameName = null;
    private static boolean firstGameScreen = true;
    private boolean characterListBuilt = false;
    private int listGap;



    // =============================================================================
    // SOUND HANDLING
    // =============================================================================

    private synchronized void loadSound(int index, int trackId) {
        if (!MediaSupport.isMediaSupported() || index >= musicTracks.length) return;

        if (soundPlayer == null) {
            soundPlayer = new MidiPlayer();
        }

        // A slot already holding this track with a loaded stream is left as is, so repeated calls
        // do not reload the resource.
        if (musicTracks[index] == trackId && soundStreams[index] != null) return;

        InputStream stream = null;
        // The track id is recorded before the range check, so an id above 2 still marks the slot
        // as taken even though nothing is loaded for it.
        musicTracks[index] = trackId;

        // Only the resources sound0 to sound2 are read; higher ids leave the slot's stream
        // unchanged.
        if (trackId > 2) return;

        try {
            stream = this.getClass().getResourceAsStream("sound" + trackId + ".mid");
            // The old stream is dropped and a collection requested before reading, so two copies
            // of the MIDI data are not held at once.
            soundStreams[index] = null;
            textBuffer = new StringBuffer();
            System.gc();

            int b;
            while ((b = stream.read()) != -1) {
                // Each byte is stored as one char and turned back into bytes below, so the round
                // trip depends on the platform's default encoding mapping those chars straight
                // back to the same bytes.
                textBuffer.append((char) b);
            }

            soundStreams[index] = new ByteArrayInputStream(textBuffer.toString().getBytes());
            soundPlayer.loadMidi(soundStreams[index]);
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Returns false and turns off both music flags when media is unsupported or the index is past
     * the track table. Otherwise it plays looped at the current volume and records the event index
     * and duration.
     */
    private synchronized boolean playSound(int index, long duration) {
        if (!MediaSupport.isMediaSupported() || index >= musicTracks.length) {
            soundSupported = false;
            musicOn = false;
            return false;
        }

        // The player is created only in loadSound, so loadSound must have run before this call.
        soundPlayer.playLooped(-1, soundVolume);
        trackIndex = index;
        soundDuration = duration;
        return true;
    }

    // Widget helper methods
    private void setLeftKeyText(String text) {
        if (text != null) {
            graphics.WidgetKit.setLabelText(leftKeyLabel, text, false);
            leftKeyVisible = true;
        } else {
            leftKeyVisible = false;
        }
    }

    private void setRightKeyText(String text) {
        if (text != null) {
            graphics.WidgetKit.setLabelText(rightKeyLabel, text, true);
            if (text.equals("Game")) {
                optionsKeyActive = true;
            } else {
                optionsKeyActive = false;
            }
            rightKeyVisible = true;
        } else {
            rightKeyVisible = false;
            optionsKeyActive = false;
        }
    }

    private void setMenuLeftKeyText(String text) {
        if (text != null) {
            graphics.WidgetKit.setLabelText(menuLeftKeyLabel, text, false);
            menuLeftKeyVisible = true;
        } else {
            menuLeftKeyVisible = false;
        }
    }

    private void setMenuRightKeyText(String text) {
        if (text != null) {
            graphics.WidgetKit.setLabelText(menuRightKeyLabel, text, true);
            menuRightKeyVisible = true;
        } else {
            menuRightKeyVisible = false;
        }
    }

    private void drawSoftKeys() {
        if (leftKeyVisible) {
            graphics.WidgetKit.paintComponent(gfx, leftKeyLabel, true);
        }
        if (rightKeyVisible) {
            graphics.WidgetKit.paintComponent(gfx, rightKeyLabel, true);
        }
    }

    private void drawBottomBar() {
        if (itemImage == null) return;
        graphics.WidgetKit.saveGraphicsState(gfx);
        gfx.setClip(0, TOP_HEADER_HEIGHT + viewHeight, viewWidth, barHeight);
        gfx.drawImage(backgroundBuffer, 0, TOP_HEADER_HEIGHT + viewHeight, Graphics.TOP | Graphics.LEFT);
        graphics.WidgetKit.restoreGraphicsState(gfx);
    }

    // =============================================================================
    // GAME LOGIC HELPERS
    // =============================================================================

    // Counts a timer down by the frame time; -1 means it never runs out.
    private long adjustTimer(long value, long fallback) {
        // -1 marks a timer that never expires and is returned unchanged. Zero stays at zero.
        if (value == -1L) return value;
        if (value > 0L) {
            value -= frameDelta;
            // A timer that overshoots takes the fallback instead of going negative. For example,
            // 30 minus a frame delta of 50 gives -20, which becomes the fallback.
            if (value < 0L) value = fallback;
        }
        return value;
    }

    /**
     * Counts down the unit's timers and draws its blinking effect and status marks. Returns -1
     * when the caller should skip drawing the unit body this frame, and 1 otherwise.
     */
    private int updateUnit(ListState unit) {
        unit.statusTime = adjustTimer(unit.statusTime, 0L);
        unit.projectileTime = adjustTimer(unit.projectileTime, 0L);
        unit.effectTime = adjustTimer(unit.effectTime, 0L);

        // A running effect timer or one set to -1 (endless) keeps the effect blinking. The blink
        // flips every 100 ms.
        if (unit.effectTime > 0L || unit.effectTime == -1L) {
            unit.effectBlinkTime = adjustTimer(unit.effectBlinkTime, 0L);
            if (unit.effectBlinkTime == 0L) {
                unit.effectBlinkTime = 100L;
                unit.effectBlinkOn = !unit.effectBlinkOn;
            }
            if (unit.effectBlinkOn) {
                switch (unit.effectType) {
                    case 5:
                        // Half the unit's width in pixels, since units are size times 5 pixels
                        // wide. For example, size 4 gives a 20 px sprite and an offset of 10, so
                        // the 9 px mark lands at its centre.
                        lineY = unit.size * 5 / 2;
                        drawX = unit.posX + lineY - cameraX - 4;
                        drawY = unit.posY - cameraY - 12 + TOP_HEADER_HEIGHT;
                        gfx.setClip(drawX, drawY, 9, 7);
                        gfx.drawImage(ingameImage, drawX - 32, drawY - 16, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
        }

        if (unit.statusTime > 0L || unit.statusTime == -1L) {
            unit.statusBlinkTime = adjustTimer(unit.statusBlinkTime, 0L);
            if (unit.statusBlinkTime == 0L) {
                unit.statusBlinkTime = 100L;
                unit.statusBlinkOn = !unit.statusBlinkOn;
            }
            if (unit.statusBlinkOn) {
                switch (unit.statusType) {
                    case 0:
                        drawX = unit.posX - cameraX - 1;
                        drawY = unit.posY - cameraY - 1 + TOP_HEADER_HEIGHT;
                        lineY = unit.size * 5 + 1;
                        gfx.setClip(drawX, drawY, lineY + 1, lineY + 1);
                        gfx.setColor(255, 0, 0);
                        gfx.drawRect(drawX, drawY, lineY, lineY);
                        break;
                    case 1:
                        drawPlayerHealthBar(unit, gameTime);
                        break;
                    case 2:
                        // The effect arrow for type 5 is drawn in the same spot, so this status
                        // arrow is skipped while that effect is running.
                        if ((unit.effectTime > 0L || unit.effectTime == -1L) && unit.effectType == 5) break;
                        lineY = unit.size * 5 / 2;
                        drawX = unit.posX + lineY - cameraX - 4;
                        drawY = unit.posY - cameraY - 12 + TOP_HEADER_HEIGHT;
                        gfx.setClip(drawX, drawY, 9, 7);
                        gfx.drawImage(ingameImage, drawX - 32, drawY, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        lineY = unit.size * 5 / 2;
                        drawX = unit.posX + lineY - cameraX - 6;
                        drawY = unit.posY + lineY - cameraY - 6 + TOP_HEADER_HEIGHT;
                        gfx.setClip(drawX, drawY, 12, 12);
                        gfx.drawImage(ingameImage, drawX - 40, drawY, Graphics.TOP | Graphics.LEFT);
                        unit.projectileTime = 0L;
                        // Status 3 replaces the unit body with a 12 px mark centred on the unit
                        // and clears its projectile timer.
                        return -1;
                }
            } else if (unit.statusType == 1) {
                return -1;
            }
            return 1;
        } else if (unit.statusType == 3) {
            unit.projectileTime = 0L;
            return -1;
        }
        return 1;
    }

    private void drawAimLine(ListState unit) {
        gfx.setColor(255, 32, 0);
        drawX = unit.posX - cameraX + unit.size * 5 / 2;
        drawY = unit.posY - cameraY + TOP_HEADER_HEIGHT + unit.size * 5 / 2;
        centerX = player.posX - cameraX + player.size * 5 / 2;
        centerY = player.posY - cameraY + TOP_HEADER_HEIGHT + player.size * 5 / 2;
        gfx.setClip(0, 0, viewWidth, viewHeight + TOP_HEADER_HEIGHT);

        deltaX = drawX - centerX;
        deltaY = drawY - centerY;
        // The remaining projectile time is used as a fraction of 450 ms. The dot moves from the
        // player toward the unit as the time runs down. For example, 225 ms left on a 40 px gap
        // puts the dot 20 px from the unit.
        long remaining = unit.projectileTime * 450L / 450L;
        dotX = (int)(remaining * deltaX / 450L);
        dotY = (int)(remaining * deltaY / 450L);
        dotX = drawX - dotX;
        dotY = drawY - dotY;
        gfx.fillRect(dotX - 1, dotY - 1, 3, 3);
        gfx.setColor(255, 255, 255);
        gfx.fillRect(dotX, dotY, 1, 1);
    }

    /**
     * Breaks speech into lines of at most 16 characters in place, changing the last space before
     * the limit into a newline. A word running over the limit with no earlier space is left
     * unbroken.
     */
    private void wrapText(Effect effect) {
        if (effect == null || effect.speech == null) return;
        lineLength = 0;
        lastSpace = -1;
        for (charIndex = 0; charIndex < effect.speech.length; charIndex++) {
            lineLength++;
            if (effect.speech[charIndex] == ' ') lastSpace = lineLength;
            if (lineLength == 16 || effect.speech[charIndex] == '\n') {
                if (effect.speech[charIndex] != ' ' && effect.speech[charIndex] != '\n' &&
                    effect.speech.length > charIndex + 1 &&
                    effect.speech[charIndex + 1] != ' ' && effect.speech[charIndex + 1] != '\n' &&
                    lastSpace > 0) {
                    // The line length restarts at the count of characters after the space that was
                    // replaced, so those characters go on to the next line.
                    lineLength -= lastSpace;
                    effect.speech[charIndex - lineLength] = '\n';
                } else {
                    lineLength = 0;
                }
                lastSpace = -1;
            }
        }
    }

    private void drawSpeechBubble(Effect effect, boolean showName) {
        if (effect == null) return;
        // An expired bubble drops its text, so later frames return early without drawing it.
        if (effect.speechTime <= 0L || effect.speech == null) {
            effect.speech = null;
            return;
        }

        effect.speechTime -= frameDelta;
        charCount = effect.speech.length;
        if (charCount > 16) charCount = 16;
        drawX = effect.posX - cameraX + 10;
        drawY = effect.posY - cameraY + 10 + TOP_HEADER_HEIGHT;
        textY = effect.posY - 2 * font.cellHeight;
        // Bubbles whose anchor lies outside the view, or whose text would start above y 8, are not
        // drawn this frame. The speech timer has already been counted down before this check.
        if (drawX < 0 || drawY < TOP_HEADER_HEIGHT || drawX > viewWidth || drawY > fullHeight || textY < 8) return;

        centerX = charCount * font.cellWidth / 2;
        centerY = effect.posX + effect.size * 5 / 2 - centerX;
        lineX = drawX + centerX;
        // The bubble is shifted sideways to keep its text inside the view width.
        if (lineX > viewWidth) {
            centerY -= lineX - viewWidth;
        } else if (lineX < 2 * centerX) {
            centerY += 2 * centerX - lineX;
        }

        lineY = textY - cameraY + TOP_HEADER_HEIGHT;
        lineX = centerY - cameraX;

        if (showName) {
            font.drawString(gfx, new StringBuffer().append(effect.name).append(":").toString(), lineX, lineY - font.cellHeight - 3);
        }

        deltaY = 0;
        for (charCount = 0; charCount < effect.speech.length; charCount++) {
            deltaY++;
            // Starts a new line after 16 characters or after a newline. This matches the width
            // used by wrapText.
            if (charCount > 0 && (deltaY == 17 || effect.speech[charCount - 1] == '\n')) {
                lineY += font.cellHeight;
                lineX = centerY - cameraX;
                // this character is the first of the new line
                deltaY = 1;
            }
            if (lineY > TOP_HEADER_HEIGHT - font.cellHeight && lineY < TOP_HEADER_HEIGHT + viewHeight + font.cellHeight &&
                lineX > -font.cellWidth && lineX < viewWidth + font.cellWidth) {
                font.drawChar(gfx, effect.speech[charCount], lineX, lineY);
            }
            lineX += font.cellWidth;
        }
    }

    private void drawUnit(ListState unit) {
        // The image slot is indexed before the null check on unit, so a null unit fails here
        // rather than at the next line.
        if (unit.image > -1 && enemyImages[unit.image] == null) return;
        // The unit with the player's own id is never drawn here.
        if (unit == null || unit.id == selfId) return;
        if (updateUnit(unit) == -1) return;

        clipX2 = unit.posX - cameraX;
        clipY2 = unit.posY - cameraY + TOP_HEADER_HEIGHT;
        if (clipX2 + unit.size * 5 < 0 || clipY2 + unit.size * 5 < TOP_HEADER_HEIGHT || clipX2 >= viewWidth || clipY2 >= viewHeight + TOP_HEADER_HEIGHT) return;

        clipW = unit.size * 5;
        // The clip is cut to the visible part of the view: width and height are trimmed at the
        // right and bottom edges, then at the left and at the top of the view (y 20).
        if (viewWidth - clipX2 < unit.size * 5) clipW = viewWidth - clipX2;
        clipH = unit.size * 5;
        if (viewHeight + TOP_HEADER_HEIGHT - clipY2 < unit.size * 5) clipH = viewHeight + TOP_HEADER_HEIGHT - clipY2;
        clipX = clipX2;
        if (clipX < 0) {
            clipW += clipX2;
            clipX = 0;
        }
        clipY = clipY2;
        if (clipY < TOP_HEADER_HEIGHT) {
            clipH += clipY2 - TOP_HEADER_HEIGHT;
            clipY = TOP_HEADER_HEIGHT;
        }
        gfx.setClip(clipX, clipY, clipW, clipH);
        if (unit.image > -1) {
            // Sprite sheets hold two frame columns per direction, each size times 5 pixels wide.
            // The frame's image is moved left so that only that frame falls inside the clip.
            gfx.drawImage(enemyImages[unit.image], clipX2 - unit.iconColumn * 5 - 2 * (unit.size * 5) * unit.direction - unit.size * 5 * unit.animationFrame, clipY2 - unit.iconRow * 5, Graphics.TOP | Graphics.LEFT);
        } else {
            gfx.drawImage(avatarImage, clipX2 - unit.iconColumn * 5 - 2 * (unit.size * 5) * unit.direction - unit.size * 5 * unit.animationFrame, clipY2 - unit.iconRow * 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws each fading unit. A unit whose status 1 has run out switches to status 3 for 10 s,
     * held steady with no blinking. Any other unit whose timer is up is removed by shifting the
     * rest down.
     */
    private void removeDeadUnits() {
        for (dotX = 0; dotX < fadingUnitCount; dotX++) {
            currentUnit = fadingUnits[dotX];
            drawUnit(currentUnit);
            if (currentUnit.statusTime <= 0L) {
                if (currentUnit.statusType == 1) {
                    currentUnit.statusTime = 10000L;
                    currentUnit.statusType = 3;
                    currentUnit.statusBlinkTime = -1L;
                    currentUnit.statusBlinkOn = true;
                } else {
                    for (dotY = dotX; dotY < fadingUnitCount - 1; dotY++) {
                        fadingUnits[dotY] = fadingUnits[dotY + 1];
                    }
                    fadingUnits[fadingUnitCount - 1] = null;
                    fadingUnitCount--;
                    // The index steps back so the unit moved into this slot is still checked.
                    dotX--;
                }
            }
        }
        currentUnit = null;
    }

    /**
     * Built once at the first call, from 16 px tiles of ingameImage. Edge tiles are trimmed when
     * the view size is not a multiple of 16.
     */
    private void buildBackground() {
        if (backgroundBuffer == null) {
            backgroundBuffer = Image.createImage(viewWidth, barHeight);
            Graphics offscreen = backgroundBuffer.getGraphics();
            for (centerY = 0; centerY < barHeight; centerY += 16) {
                if (barHeight - centerY >= 16) drawX = 16; else drawX = barHeight - centerY;
                for (textY = 0; textY < viewWidth; textY += 16) {
                    if (viewWidth - textY >= 16) drawY = 16; else drawY = viewWidth - textY;
                    offscreen.setClip(textY, centerY, drawY, drawX);
                    offscreen.drawImage(ingameImage, textY - 16, centerY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void drawBackground() {
        if (itemImage == null) return;
        graphics.WidgetKit.saveGraphicsState(gfx);
        gfx.setClip(0, 0, viewWidth, barHeight);
        gfx.drawImage(backgroundBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.WidgetKit.restoreGraphicsState(gfx);
    }

    private void drawToolbar() {
        if (menuImage == null || ingameImage == null) return;

        deltaY = TOP_HEADER_HEIGHT + viewHeight - 26;
        dotX = 0;
        // Scrolls the toolbar left in whole 25 px slots until the active slot is visible. For
        // example, with a view 96 wide and slot 4 active, (125-96)/25+1 = 2 slots, an offset of
        // -50.
        if ((toolbarSlot + 1) * 25 > viewWidth) {
            dotY = (((toolbarSlot + 1) * 25 - viewWidth) / 25 + 1) * 25;
            dotX -= dotY;
        }

        for (deltaX = 0; deltaX < 6; deltaX++) {
            slotX = 25 * deltaX + dotX;
            gfx.setClip(slotX, deltaY, 25, 26);
            // The active slot uses the highlighted frame, 25 px to the left in the sheet, and its
            // icon sits 1 px further in.
            if (deltaX == toolbarSlot) {
                gfx.drawImage(ingameImage, slotX - 25, deltaY - 32, Graphics.TOP | Graphics.LEFT);
                slotX += 4;
                lineX = deltaY + 4;
            } else {
                gfx.drawImage(ingameImage, slotX, deltaY - 32, Graphics.TOP | Graphics.LEFT);
                slotX += 3;
                lineX = deltaY + 3;
            }
            gfx.setClip(slotX, lineX, 19, 19);
            gfx.drawImage(menuImage, slotX - deltaX * 19, lineX, Graphics.TOP | Graphics.LEFT);
        }

        dotY = deltaY + 10;
        // Scroll arrows are shown only in highlight mode, and only on a side where slots are
        // hidden.
        if (dotX != 0 && blinkOn) {
            gfx.setClip(0, dotY, 5, 7);
            gfx.drawImage(ingameImage, -51, dotY, Graphics.TOP | Graphics.LEFT);
        }
        if (toolbarWidth + dotX > viewWidth && blinkOn) {
            gfx.setClip(viewWidth - 5, dotY, 5, 7);
            gfx.drawImage(ingameImage, viewWidth - 60, dotY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void updateInfoText() {
        if (player != null) {
            // The level and attribute labels are filled as plain numbers. The stat labels are
            // written as signed values, and the character before each number is then set to a
            // space.
            writeNumber(levelLabel, player.level, 7, 8, false);
            writeNumber(attributeLabel, player.points, 18, 20, false);
            writeNumber(healthLabel, totalHealth, 12, 16, true);
            healthLabel[11] = ' ';
            writeNumber(manaLabel, totalMana, 12, 16, true);
            manaLabel[11] = ' ';
            writeNumber(damageLabel, totalDamage, 12, 16, true);
            damageLabel[11] = ' ';
            writeNumber(attackLabel, totalAttack, 12, 16, true);
            attackLabel[11] = ' ';
            writeNumber(defenseLabel, totalDefense, 12, 16, true);
            defenseLabel[11] = ' ';
            writeNumber(skillLabel, totalSkill, 12, 16, true);
            skillLabel[11] = ' ';
            writeNumber(magicLabel, totalMagic, 12, 16, true);
            magicLabel[11] = ' ';
        }
    }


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
        font.drawString(gfx, player.name, 3, cursorY);
        cursorY += 12;
        gfx.setClip(7, cursorY, 20, 20);
        gfx.drawImage(avatarImage, 7 - player.iconColumn * 5 - 80, cursorY - player.iconRow * 5, Graphics.TOP | Graphics.LEFT);
        font.drawChars(gfx, classLabel, 33, cursorY);
        font.drawChars(gfx, classNames[player.image], 66, cursorY);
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
        if (player.points > 0) {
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
            lineTexts[bestIndex] = null;
        }
        WidgetKit.setText(descriptionText, item.description);
        // More than one wrapped description line needs the taller 30-px header instead of 24.
        if (descriptionText.rows > 1) {
            descriptionHeight = 30;
        } else {
            descriptionHeight = 24;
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
        if (item.magicReq > 0) {
            writeNumber(reqMagicLabel, item.magicReq, 12, 14, false);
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
        // item.count == -2 selects the bonus stat lines. A positive count or -1 selects the restore
        // lines instead, and 0 shows neither.
        if (item.count == -2) {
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
                    // the digits of the absolute value from 12 to 14.
                    healthFillLabel[11] = '+';
                } else {
                    healthFillLabel[11] = '-';
                }
                writeNumber(healthFillLabel, Math.abs(item.healthFill), 12, 14, false);
                lineTexts[bestIndex++] = healthFillLabel;
                infoHeight += TEXT_HEIGHT;
            }
            if (item.manaFill != 0) {
                if (item.manaFill > 0) {
                    manaFillLabel[11] = '+';
                } else {
                    manaFillLabel[11] = '-';
                }
                writeNumber(manaFillLabel, Math.abs(item.manaFill), 12, 14, false);
                lineTexts[bestIndex++] = manaFillLabel;
                infoHeight += TEXT_HEIGHT;
            }
        } else if (item.count > 0 || item.count == -1) {
            if (inBag && item.count > 0) {
                writeNumber(unitsLeftLabel, item.count, 12, 14, false);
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
            writeNumber(unitsLabel, item.saleQuantity, 6, 8, false);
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
        if (itemImage == null) {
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
            deltaY = shopSelectedIndex;
            gridCount = shopItemCount;
        }
        WidgetKit.saveGraphicsState(gfx);
        panelWidth = 176;
        panelX = 100 - panelWidth;
        drawY = 0;
        if (narrowView) {
            // Keep the selected cell within the visible part of the grid
            selectedX = (deltaY % 11 + 1) * 16;
            if (selectedX > viewWidth + gridScrollX) {
                gridScrollX = selectedX - viewWidth;
            } else if (selectedX - 16 - gridScrollX < 0) {
                gridScrollX = selectedX - 16;
            }
        }
        for (drawX = 0; drawX < 2; drawX++) {
            for (colIndex = 0; colIndex < 11; colIndex++) {
                // Index 0..21 matches the 22-slot inventory array; items must have at least 22
                // entries.
                drawY = drawX * 11 + colIndex;
                gfx.setClip(colIndex * 16 - gridScrollX, drawX * 16 + offsetY, 16, 16);
                currentItem = items[drawY];
                drawSlotBackground(currentItem, drawX, colIndex, offsetY, drawY == deltaY, clickedRight);
                // Slots at or past gridCount are drawn as empty even if they still hold an item.
                if (currentItem != null && drawY < gridCount) {
                    gfx.setClip(colIndex * 16 + 1 - gridScrollX, drawX * 16 + 1 + offsetY, 15, 15);
                    gfx.drawImage(itemImage, colIndex * 16 + 1 - currentItem.iconColumn * 5 - gridScrollX, drawX * 16 + 1 + offsetY - currentItem.iconRow * 5, Graphics.TOP | Graphics.LEFT);
                    if (clickedRight && currentItem.price > 0 && (drawY != deltaY || !blinkOn)) {
                        gfx.setClip(colIndex * 16 - gridScrollX, drawX * 16 + offsetY, TEXT_HEIGHT, TEXT_HEIGHT);
                        gfx.drawImage(ingameImage, colIndex * 16 - arrowSize * 4 - gridScrollX, drawX * 16 + offsetY - TEXT_HEIGHT, Graphics.TOP | Graphics.LEFT);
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
                    gfx.setClip(colIndex * 16 - gridScrollX, drawX * 16 + offsetY, 16, 16);
                    if (blinkOn) {
                        gfx.setColor(255, 204, 0);
                    } else {
                        gfx.setColor(255, 255, 255);
                    }
                    gfx.drawRect(colIndex * 16 - gridScrollX, drawX * 16 + offsetY, 15, 15);
                }
            }
            currentItem = null;
            WidgetKit.restoreGraphicsState(gfx);
        }
        if (narrowView && blinkOn) {
            if (gridScrollX > 0) {
                gfx.setClip(1, offsetY + 16 - 3, arrowSize - 3, arrowSize - 1);
                gfx.drawImage(ingameImage, -50, offsetY + 16 - 3, Graphics.TOP | Graphics.LEFT);
            }
            // The right arrow appears only while some of the 176-px grid still lies past the right
            // edge.
            if (panelWidth - gridScrollX > viewWidth) {
                gfx.setClip(viewWidth - 6, offsetY + 16 - 3, arrowSize - 3, arrowSize - 1);
                gfx.drawImage(ingameImage, viewWidth - 61, offsetY + 16 - 3, Graphics.TOP | Graphics.LEFT);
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
                this.centerX = this.viewHeight + TOP_HEADER_HEIGHT - (3 - this.drawX) * 16;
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
                    this.gfx.drawImage(this.itemImage, this.clipWidth + 1 - this.currentItem.iconColumn * 5, this.centerX + 1 - this.currentItem.iconRow * 5, Graphics.TOP | Graphics.LEFT);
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
            if (item.equipState != 0) {
                if (!selected) {
                    gfx.setColor(0, 160, 80);
                } else {
                    gfx.setColor(0, 240, 100);
                }
                gfx.fillRect(col * 16 - gridScrollX, row * 16 + offsetY, 16, 16);
                return;
            }
            // This tests currentItem, not item; callers pass currentItem, so both refer to the
            // same object.
            if (item.count != -2 && currentItem.count != 0) {
                if (!selected) {
                    gfx.setColor(0, 80, 160);
                } else {
                    gfx.setColor(0, 160, 255);
                }
                gfx.fillRect(col * 16 - gridScrollX, row * 16 + offsetY, 16, 16);
                return;
            }
            if (!selected) {
                if (showIcon) {
                    gfx.drawImage(ingameImage, col * 16 - gridScrollX, row * 16 + offsetY, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                gfx.setColor(0, 0, 0);
                gfx.fillRect(col * 16 - gridScrollX, row * 16 + offsetY, 16, 16);
                gfx.setColor(128, 128, 128);
                gfx.drawRect(col * 16 - gridScrollX, row * 16 + offsetY, 15, 15);
                return;
            }
            gfx.setColor(160, 0, 0);
            gfx.fillRect(col * 16 - gridScrollX, row * 16 + offsetY, 16, 16);
            return;
        }
        if (!selected) {
            if (showIcon) {
                gfx.drawImage(ingameImage, col * 16 - gridScrollX, row * 16 + offsetY, Graphics.TOP | Graphics.LEFT);
                return;
            }
            gfx.setColor(0, 0, 0);
            gfx.fillRect(col * 16 - gridScrollX, row * 16 + offsetY, 16, 16);
            gfx.setColor(128, 128, 128);
            gfx.drawRect(col * 16 - gridScrollX, row * 16 + offsetY, 15, 15);
            return;
        }
        gfx.setColor(120, 0, 0);
        gfx.fillRect(col * 16 - gridScrollX, row * 16 + offsetY, 16, 16);
    }

    private void drawInfoPanel(GridState item, int x, int y, boolean compact) {
        gfx.setClip(0, 52, viewWidth, descriptionHeight);
        gfx.setColor(0, 0, 80);
        gfx.fillRect(0, 52, viewWidth, descriptionHeight);
        gfx.setColor(255, 204, 0);
        gfx.drawRect(0, 52, viewWidth - 1, descriptionHeight - 1);
        font.drawString(gfx, item.name, 4, 56);
        WidgetKit.paintText(gfx, descriptionText);
        gfx.setClip(2, descriptionText.y - 3, viewWidth - 4, 1);
        gfx.setColor(80, 80, 80);
        gfx.drawLine(2, descriptionText.y - 3, viewWidth - 2, descriptionText.y - 3);
        int rowY = y + descriptionHeight;
        if (infoHeight > 0) {
            centerX = infoScrollOffset;
            // Every 1.5 s, step the stat lines up or down when they don't fit on screen
            if (gameTime > infoScrollTime + 1500L) {
                // A positive value means the stat block fits below the panel, so scrolling stops
                // and infoScrollTime is set to Long.MAX_VALUE so this check never fires again for
                // this panel.
                centerX = viewHeight - 32 - descriptionHeight - infoHeight;
                if (centerX > 0) {
                    centerX = 0;
                    infoScrollTime = Long.MAX_VALUE;
                } else {
                    // Round the overflow up to whole text rows: an overflow of 20 px gives
                    // (20/8+1)*8 = 24, so the scroll limit is 24 px.
                    centerX = (-centerX / TEXT_HEIGHT + 1) * TEXT_HEIGHT;
                    infoScrollTime = gameTime;
                    // Bounce between 0 and the limit in 8-pixel steps. Reaching either end
                    // reverses infoScrollDown, and the step is taken in the new direction at
                    // once.
                    if (infoScrollOffset <= 0) {
                        infoScrollDown = true;
                        centerX = TEXT_HEIGHT;
                    } else if (infoScrollOffset >= centerX) {
                        infoScrollDown = false;
                        centerX = infoScrollOffset - TEXT_HEIGHT;
                    } else {
                        if (infoScrollDown) {
                            centerX = infoScrollOffset + TEXT_HEIGHT;
                        } else {
                            centerX = infoScrollOffset - TEXT_HEIGHT;
                        }
                    }
                    infoScrollOffset = centerX;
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
                    // The skill requirement is compared against totalSkill scaled by 10, so a
                    // requirement of 5 needs totalSkill of at least 50 to avoid the red
                    // highlight.
                    if (totalSkill < item.requiredSkill * 10) {
                        drawRowHighlight(x, lineY, false);
                    }
                    font.drawChars(gfx, lineTexts[3], x, lineY);
                }
                lineY += TEXT_HEIGHT;
                canAttack = true;
            }
            if (lineTexts[4] != null) {
                if (lineY >= contentTop) {
                    if (totalMagic < item.magicReq * 10) {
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
        viewHeight = 208 - barHeight - TOP_HEADER_HEIGHT;
        fullHeight = 208;
        // isDoubleBuffered decides whether paint draws straight into the supplied Graphics or
        // composes offscreen and blits.
        doubleBuffered = isDoubleBuffered();
        byteBuffer = new byte[128];
        units = new Hashtable();
        mapObjects = new Hashtable();
        cameraX = 0;
        cameraY = 0;
        walkStep = 3;
        inventory = new GridState[22];
        equipped = new GridState[7];
        // There are 16 slots, but each row is replaced by a reference to a label array and never
        // written into.
        lineTexts = new char[16][15];
        infoHeight = 34;
        for (int i = 0; i < 16; i++) {
            numberChars[i] = ' ';
        }
        System.arraycopy(numberChars, 0, spaces, 0, numberChars.length);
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
                scratchText = dataStore.get("soundvolume");
                if (scratchText != null) {
                    deltaY = Integer.parseInt(scratchText);
                    // Only multiples of 10 from 0 to 100, or -1, are accepted. Anything else,
                    // including text that is not a number, keeps the default of 30.
                    if (deltaY >= 0 && deltaY <= 100 && deltaY % 10 == 0) {
                        soundVolume = deltaY;
                    } else if (deltaY == -1) {
                        soundVolume = deltaY;
                    }
                }
                scratchText = dataStore.get("sound");
                if (scratchText != null) {
                    if (scratchText.equals("ON")) {
                        musicOn = true;
                    } else if (scratchText.equals("OFF")) {
                        musicOn = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        xorKey = computeXorKey();
    }

    // Builds a fixed 16-bit mask: bits are set while the toggle is on, and the toggle
    // flips after every set bit and at the listed bit positions.
    private int computeXorKey() {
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
        viewHeight = getHeight() - barHeight - TOP_HEADER_HEIGHT;
        fullHeight = getHeight();
        screen = 0;
        subState = 0;
        soundSupported = MediaSupport.isMediaSupported();
        if (soundSupported) {
            soundPlayer = new MidiPlayer();
            // Only sound 0 is loaded. If it cannot be played, both music and media support are
            // turned off for the session.
            for (int i = 0; i < 1; i++) {
                loadSound(i, i);
            }
            if (musicOn && !playSound(0, -1L)) {
                musicOn = false;
                soundSupported = false;
            }
        } else {
            musicOn = false;
        }
        loadImages();
        buildScreen();
    }

    public final void paint(Graphics g) {
        // The repaintPending flag acts as a one-shot repaint request and is cleared before drawing.
        // Without double buffering, the frame is composed first and then copied to the screen.
        if (repaintPending) {
            repaintPending = false;
            if (doubleBuffered) {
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
            if (showBufferImage) {
                g.drawImage(bufferImage, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(backImage, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


  /**
   * Runs one frame: advances all timers by the time elapsed since the last game time, drains
   * network packets, paints the current screen into the current buffer, then swaps buffers. It is
   * synchronized so a frame is never interleaved with other synchronized calls on this canvas.
   */
  public final synchronized void update() {
    // Screen 20 only flags the connection and skips all timing, input and painting for this frame.
    if (this.screen == 20) {
      this.exitRequested = true;
      return;
    }

    // Every countdown below is reduced by this same delta, so all timers move together with
    // gameTime rather than with the wall clock read on the next line.
    this.frameDelta = this.gameTime - this.lastGameTime;
    this.clientTick = System.currentTimeMillis();

    // restart the music at the start of the loop range once it has played past its end
    if ((this.soundSupported) && (this.musicOn) && (this.soundPlayer.player.getMediaTime() > this.musicLoopRanges[this.musicRangeIndex][1])) {
      try {
        this.soundPlayer.player.stop();
        this.soundPlayer.player.setMediaTime(this.musicLoopRanges[this.musicRangeIndex][0]);
        this.soundPlayer.player.start();
      }
      catch (Exception e) {
        System.out.println(e.toString());
      }
    }

    // soundIndex goes up by one for every 60 seconds of gameTime.
    if (this.gameTime - this.soundStartTime > 60000L) {
      this.soundStartTime = this.gameTime;
      this.soundIndex += 1;
    }

    // countdownMs uses -1 for "off". A positive value counts down, is clamped at 0, fires the
    // stored dialog and texts exactly once, and is then set back to -1.
    if (this.countdownMs > 0) {
      this.countdownMs = ((int)(this.countdownMs - this.frameDelta));
      if (this.countdownMs < 0) {
        this.countdownMs = 0;
      }
      if (this.countdownMs == 0) {
        showDialog(this.errorMessage, this.errorScreen, this.errorSubState);
        setLeftKeyText(this.errorLeftKey);
        setRightKeyText(this.errorRightKey);
        this.countdownMs = -1;
        this.dataStore.put("host", SERVER_HOST);
      }
    }

    // soundDuration uses -1 for "off". When it runs out during subState 30 it is re-armed to 12
    // seconds; in any other state it switches off.
    if ((this.musicOn) && (this.soundSupported) && (this.soundDuration > -1L)) {
      this.soundDuration -= this.frameDelta;
      if (this.soundDuration < 0L) {
        if (this.subState == 30)
          this.soundDuration = 12000L;
        else {
          this.soundDuration = -1L;
        }
      }
    }

    if (this.actionCooldown > 0L) {
      this.actionCooldown -= this.frameDelta;
    }

    // When targetMessageTime runs out in one of the targeting states (12, 29, 30, 80), the options
    // label goes back to the selected target as "name - L.level". If nearbyIndex is out of range or
    // points at an empty slot, the label is cleared instead of being read.
    if (this.targetMessageTime > 0L) {
      this.targetMessageTime -= this.frameDelta;
      if ((this.targetMessageTime <= 0L) && ((this.subState == 29) || (this.subState == 30) || (this.subState == 12) || (this.subState == 80))) {
        if ((this.nearbyIndex < 0) || (this.nearbyIndex > this.nearbyPlayers.length - 1) || (this.nearbyPlayers[this.nearbyIndex] == null))
          WidgetKit.clearText(this.targetLabel);
        else {
          WidgetKit.setText(this.targetLabel, new StringBuffer().append(this.nearbyPlayers[this.nearbyIndex].name).append(" - L.").append(this.nearbyPlayers[this.nearbyIndex].level).toString());
        }
      }
    }

    if (this.areaTimer > 0L) {
      this.areaTimer -= this.frameDelta;
    }

    if (this.messageTimer > 0L) {
      this.messageTimer -= this.frameDelta;
    }

    if (this.attackTimer > 0L) {
      this.attackTimer -= this.frameDelta;
    }

    // This block runs about every 500 ms. Toggling blinkOn here makes the peaceful-area
    // marker blink with a full period of about one second.
    if (this.gameTime - this.lastDebugTime > 500L) {
      if ((networkActive) && (this.isOnline) && (this.screen != 20)) {
        checkConnection();
      }
      if (debugLevel > 2) {
        System.out.println(new StringBuffer().append("Memory: ").append(Runtime.getRuntime().freeMemory()).append(" bytes").toString());
      }
      if ((debugLevel > 3) && (this.player != null)) {
        System.out.println(new StringBuffer().append("playerx: ").append(this.cameraX + this.playerScreenX).append("playery: ").append(this.cameraY + this.playerScreenY - TOP_HEADER_HEIGHT).append("(").append(this.player.posX).append(", ").append(this.player.posY).append(")").toString());
      }

      this.lastDebugTime = this.gameTime;
      this.blinkOn = (!this.blinkOn);
    }

    // The tile effect cycles through six phases lasting 2000, 150, 120, 120, 120 and 100 ms, so
    // one full cycle takes 2610 ms. Phase 0 draws no effect, which gives a long pause between
    // short flashes.
    this.phaseStart += this.frameDelta;
    if (this.phaseStart > this.phaseDurations[this.phaseIndex]) {
      this.phaseStart = 0L;
      this.phaseIndex += 1;
      if (this.phaseIndex > 5) {
        this.phaseIndex = 0;
      }
    }
    // Loading and entering the world advance one step per frame, so the progress panels are
    // repainted between steps.
    if (this.screen == 15) {
      loadGraphics();
    } else if (this.screen == 16) {
      enterWorld();
    }

    // At most 8 queued packets are handled per frame. A burst of traffic therefore spreads over
    // several frames instead of stalling painting.
    this.packetCount = 0;
    if (networkActive) {
      do {
        this.packet = NetworkManager.receive();
        if (this.packet != null)
          handlePacket(this.packet);
        this.packetCount += 1;
      } while ((this.packet != null) && (this.packetCount < 8));
    }
    clearScreen();
    switch (this.screen)
    {
    case 0:
      if (this.tileSheet != null) {
        this.gfx.drawImage(this.tileSheet, viewWidth / 2 - this.tileSheet.getWidth() / 2, fullHeight / 2 - this.tileSheet.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
      }

      if (this.subState == 1) {
        WidgetKit.paintComponent(this.gfx, this.rightKeyLabel, true);
      }

      break;
    case 1:
      if (this.subState == 0)
        WidgetKit.paintComponent(this.gfx, this.listView, true);
      break;
    case 2:
      // The connection attempt starts only on the 30th frame in this state; until then the wait
      // message is painted.
      if (this.connectDelayFrames == 30) {
        connect();
        this.screen = 3;
      } else {
        WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
      }

      this.connectDelayFrames += 1;
      break;
    case 3:
      WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
      // Screen 3 reaches screen 5 (version check) on success. On failure the stored host is reset
      // to the default address before the failure dialog is shown.
      switch (NetworkManager.getConnectState()) {
      case -1:
        connectFailed = true;

        this.dataStore.put("host", SERVER_HOST);
        this.serverAddress = SERVER_HOST;
        showConnectFailure();
        break;
      case 1:
        networkActive = true;
        this.isOnline = true;

        this.dataStore.put("host", this.serverAddress);

        this.screen = 5;
        this.connectDelayFrames = 0;
        break;
      default:
        break;
      }

      break;
    case 4:
      WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
      // Screen 4 is the reconnect path. On success it logs in again with the remembered
      // credentials; on failure it leaves through screen 24 with an exit dialog.
      switch (NetworkManager.getConnectState()) {
      case -1:
        connectFailed = true;

        this.dataStore.put("host", SERVER_HOST);
        this.serverAddress = SERVER_HOST;
        this.screen = 24;
        this.leftKeyVisible = false;
        setRightKeyText("Exit");
        showDialog("Server connection failed.\nExit.", 20, 0);
        this.isOnline = false;
        break;
      case 1:
        networkActive = true;
        this.isOnline = true;

        this.dataStore.put("host", this.serverAddress);

        this.screen = 10;
        login(this.loginName, this.loginPassword);
        break;
      default:
        break;
      }

      break;
    case 5:
      // Before each request, setErrorInfo arms the timeout message and texts that are shown if no
      // reply arrives in time.
      if (this.startServer) {
        WidgetKit.clearList(this.menuList);
        this.screen = 6;
        setLeftKeyText("Connect");
        setErrorInfo('s', 'g', 's', '\000', 60, 0, 1, "Connection failed!\nNetwork timeout.", "Select", "Exit");

        requestServerList();
      }
      else {
        showWaitMessage("Checking version..");
        this.screen = 8;
        setErrorInfo('s', 'g', 'i', '\000', 60, 20, 0, "Connection failed!\nNetwork timeout.", "Select", "Exit");

        sendGameName();
      }

      break;
    case 6:
      if (this.subState == 0) {
        WidgetKit.paintComponent(this.gfx, this.listView, true);
      }
      break;
    case 8:
      if (this.subState == 0) {
        WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
      }
      break;
    case 9:
      WidgetKit.paintComponent(this.gfx, this.loginForm, true);
      break;
    case 10:
      WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
      break;
    case 11:
      switch (this.subState)
      {
      case 0:
        WidgetKit.paintComponent(this.gfx, this.listView, true);
        break;
      case 70:
        WidgetKit.paintComponent(this.gfx, this.listView, true);
        WidgetKit.paintComponent(this.gfx, this.actionMenu, true);
        break;
      case 71:
        WidgetKit.paintComponent(this.gfx, this.listView, true);
        break;
      case 72:
        WidgetKit.paintComponent(this.gfx, this.charNamePanel, true);
        break;
      case 73:
        WidgetKit.paintComponent(this.gfx, this.charNamePanel, true);
        break;
      case 74:
        WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
        break;
      default:
        break;
      }

      break;
    case 12:
      WidgetKit.paintComponent(this.gfx, this.loginForm, true);
      if (this.passwordField.focused)
        WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
      break;
    case 13:
      WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
      break;
    case 15:
      drawLoadingScreen();
      break;
    case 16:
      drawLoadingScreen();
      break;
    case 17:
      if (this.gameTime - this.lastMoveTime > 100L) {
        this.lastMoveTime = this.gameTime;
        updateMovement();
        if ((this.syncPending) && (this.gameTime - this.lastSyncTime > 300L) && (this.mapRowCount == 0))
        {
          if (networkActive) {
            sendPlayerState();
          }
          this.lastSyncTime = this.gameTime;
          this.syncPending = false;
        }

      }
      // Every 25 seconds, and only while inputEnabled is on and the player has stamina left, this
      // request is sent.
      if ((this.gameTime - this.lastPingTime > 25000L) && (this.inputEnabled) && (this.player.stamina > 0))
      {
        sendTopPlayers();

        this.lastPingTime = this.gameTime;
      }
      WidgetKit.saveGraphicsState(this.gfx);
      // Without these images, or in subState 55, the world is not drawn; subState 55 only gets the
      // message painted after the switch.
      if ((this.gfx == null) || (this.tileSheet == null) || (this.avatarImage == null) || (this.itemImage == null) || (this.subState == 55))
      {
        break;
      }

      // Tiles are 24 px square and the map view starts 20 px below the top of the screen. For
      // example, cameraY = 30 gives clipY = -6 + 20 = 14 and a first tile row of 1, so that row
      // starts 6 px above the view.
      this.clipY = (-(this.cameraY % 24) + TOP_HEADER_HEIGHT);
      this.drawY = 0;
      this.panelWidth = (this.cameraX / 24);
      this.panelX = (this.cameraY / 24);
      this.drawX = (-(this.cameraX % 24));
      // Rows and columns stop at the view edge or at the map edge, whichever comes first, so the
      // tileMap index never goes past mapWidth or mapHeight.
      while ((this.clipY < viewHeight + TOP_HEADER_HEIGHT) && (this.panelX + this.drawY < this.mapHeight))
      {
        this.clipX = this.drawX;
        this.colIndex = 0;
        while ((this.clipX < viewWidth) && (this.panelWidth + this.colIndex < this.mapWidth))
        {
          // The clip is narrowed to the part of the tile that lies inside the view. This keeps a
          // partly visible edge tile from drawing over the status area above y = 20.
          this.clipX2 = this.clipX;
          if (this.clipX2 < 0)
            this.clipX2 = 0;
          this.clipW = 24;
          if (viewWidth - this.clipX < 24)
            this.clipW = (viewWidth - this.clipX);
          this.clipY2 = this.clipY;
          if (this.clipY2 < TOP_HEADER_HEIGHT)
            this.clipY2 = TOP_HEADER_HEIGHT;
          this.clipH = 24;
          if (viewHeight + TOP_HEADER_HEIGHT - this.clipY < 24)
            this.clipH = (viewHeight + TOP_HEADER_HEIGHT - this.clipY);
          this.gfx.setClip(this.clipX2, this.clipY2, this.clipW, this.clipH);

          this.bubbleX = (this.panelWidth + this.colIndex);
          this.bubbleY = (this.panelX + this.drawY);
          // low 4 bits pick the tile, bit 0x80 selects the second tile set
          this.prevX = (this.tileMap[this.bubbleX][this.bubbleY] & 0xF);
          if (((this.tileMap[this.bubbleX][this.bubbleY] & 0x80) == 128) && (this.tileSheet2 != null)) {
            // The tile sheet has 4 tiles per row. Shifting the sheet puts the chosen tile under
            // the clip; for example, tile 6 is column 2, row 1, so the sheet is drawn at clipX -
            // 48, clipY - 24.
            this.gfx.drawImage(this.tileSheet2, this.clipX - 24 * (this.prevX % 4), this.clipY - 24 * (this.prevX / 4), Graphics.TOP | Graphics.LEFT);
          }

          else
          {
            this.gfx.drawImage(this.tileSheet, this.clipX - 24 * (this.prevX % 4), this.clipY - 24 * (this.prevX / 4), Graphics.TOP | Graphics.LEFT);
          }

          // bit 0x40 marks a tile with an animated effect in its centre
          if ((this.tileMap[this.bubbleX][this.bubbleY] & 0x40) == 64) {
            // The effect is anchored 2 px up and left of the tile centre (offset 12).
            this.clipX2 = (this.clipX + 12 - 2);
            this.clipY2 = (this.clipY + 12 - 2);
            if ((this.clipX2 < viewWidth) && (this.clipY2 < TOP_HEADER_HEIGHT + viewHeight))
              switch (this.phaseIndex) {
              case 1:
                this.gfx.setClip(this.clipX2, this.clipY2, 3, 3);
                this.gfx.drawImage(this.ingameImage, this.clipX2 - 42, this.clipY2 - 23, Graphics.TOP | Graphics.LEFT);
                break;
              case 2:
                this.gfx.setClip(this.clipX2 - 2, this.clipY2 - 2, 5, 5);
                this.gfx.drawImage(this.ingameImage, this.clipX2 - 2 - 44, this.clipY2 - 2 - 25, Graphics.TOP | Graphics.LEFT);
                break;
              case 3:
                this.gfx.setClip(this.clipX2, this.clipY2, 7, 7);
                this.gfx.drawImage(this.ingameImage, this.clipX2 - 42, this.clipY2 - 23, Graphics.TOP | Graphics.LEFT);
                break;
              case 4:
                this.gfx.setClip(this.clipX2, this.clipY2 - 7, 5, 5);
                this.gfx.drawImage(this.ingameImage, this.clipX2 - 44, this.clipY2 - 7 - 25, Graphics.TOP | Graphics.LEFT);
                this.gfx.setClip(this.clipX2, this.clipY2, 3, 3);
                this.gfx.drawImage(this.ingameImage, this.clipX2 - 42, this.clipY2 - 23, Graphics.TOP | Graphics.LEFT);
                break;
              case 5:
                this.gfx.setClip(this.clipX2, this.clipY2, 3, 3);
                this.gfx.drawImage(this.ingameImage, this.clipX2 - 42, this.clipY2 - 23, Graphics.TOP | Graphics.LEFT);
                break;
              default:
                break;
              }

          }

          this.clipX += 24;
          this.colIndex += 1;
        }

        this.drawY += 1;
        this.clipY += 24;
      }

      // Entries are removed from units before it is enumerated below.
      removeDeadUnits();
      this.units.elements();

      Enumeration enumeration1 = this.mapObjects.elements();
      while (enumeration1.hasMoreElements())
      {
        this.currentItem = ((GridState)enumeration1.nextElement());
        if (this.currentItem != null)
        {
          // Map objects occupy 15 x 15 px. They are drawn only when some part overlaps the view,
          // and the clip is trimmed at the right and bottom edges and at 0.
          this.clipX2 = (this.currentItem.posX - this.cameraX);
          this.clipY2 = (this.currentItem.posY - this.cameraY + TOP_HEADER_HEIGHT);
          if ((this.clipX2 + 15 >= 0) && (this.clipY2 + 15 >= TOP_HEADER_HEIGHT) && (this.clipX2 < viewWidth) && (this.clipY2 < viewHeight + TOP_HEADER_HEIGHT))
          {
            this.clipW = 15;
            if (viewWidth - this.clipX2 < 15)
              this.clipW = (viewWidth - this.clipX2);
            this.clipH = 15;
            if (viewHeight + TOP_HEADER_HEIGHT - this.clipY2 < 15)
              this.clipH = (viewHeight + TOP_HEADER_HEIGHT - this.clipY2);
            this.clipX = this.clipX2;
            if (this.clipX < 0) {
              this.clipW += this.clipX2;
              this.clipX = 0;
            }
            this.clipY = this.clipY2;
            if (this.clipY < 0) {
              this.clipH += this.clipY2;
              this.clipY = 0;
            }

            this.gfx.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            // The object's offsetX and offsetY select its cell in the sheet, 5 px per unit.
            this.gfx.drawImage(this.itemImage, this.clipX2 - this.currentItem.iconColumn * 5, this.clipY2 - this.currentItem.iconRow * 5, Graphics.TOP | Graphics.LEFT);
          }
        }

      }

      Enumeration enumeration2 = this.units.elements();
      while (enumeration2.hasMoreElements())
      {
        this.currentUnit = ((ListState)enumeration2.nextElement());
        // The own unit is skipped here and drawn last, so it appears above all other units.
        if ((this.currentUnit != null) && (this.currentUnit.id != this.selfId))
        {
          drawUnit(this.currentUnit);
          if (this.currentUnit.projectileTime > 0L) {
            drawAimLine(this.currentUnit);
          }
          drawSpeechBubble(this.currentUnit, this.currentUnit.showName);
        }
      }
      this.currentUnit = null;

      if (this.player != null) {
        if (updateUnit(this.player) != -1) {
          // The avatar cell is 20 x 20 px. walkDirection steps 40 px through the sheet and
          // animFrame steps 20 px, so each walkDirection value covers two animation frames.
          this.gfx.setClip(this.playerScreenX, this.playerScreenY, 20, 20);
          if (this.avatarImage != null) {
            this.gfx.drawImage(this.avatarImage, this.playerScreenX - this.player.iconColumn * 5 - 40 * this.walkDirection - 20 * this.animFrame, this.playerScreenY - this.player.iconRow * 5, Graphics.TOP | Graphics.LEFT);
          }

          drawPlayerHealthBar(this.player, this.gameTime);
        }

        drawSpeechBubble(this.player, true);
      }

      // The area name shows while areaTimer runs; after that, peaceful areas keep a small blinking
      // "P" marker in the bottom-right corner.
      if (this.areaTimer > 0L) {
        WidgetKit.paintComponent(this.gfx, this.areaLabel, true);
      }
      else if (this.areaState == 1)
      {
        this.gfx.setClip(viewWidth - (this.font.cellWidth + 5), viewHeight + TOP_HEADER_HEIGHT - (this.font.cellHeight + 5), this.font.cellWidth + 5, this.font.cellHeight + 5);
        if (this.blinkOn)
          this.gfx.setColor(0, 102, 0);
        else {
          this.gfx.setColor(0, 144, 0);
        }
        this.gfx.fillRect(viewWidth - (this.font.cellWidth + 5), viewHeight + TOP_HEADER_HEIGHT - (this.font.cellHeight + 5), this.font.cellWidth + 5, this.font.cellHeight + 5);
        this.gfx.setColor(0, 0, 0);
        this.gfx.drawRect(viewWidth - (this.font.cellWidth + 5), viewHeight + TOP_HEADER_HEIGHT - (this.font.cellHeight + 5), this.font.cellWidth + 4, this.font.cellHeight + 4);
        this.font.drawChar(this.gfx, 'P', viewWidth - (this.font.cellWidth + 5) + 3, viewHeight + TOP_HEADER_HEIGHT - (this.font.cellHeight + 5) + 3);
      }

      // messageOnTop decides whether the message box is painted under the menus or, further below,
      // on top of them.
      if ((this.messageTimer > 0L) && (!this.messageOnTop)) {
        WidgetKit.paintComponent(this.gfx, this.messageBar, false);
      }

      if ((this.subState == 12) || (this.subState == 80) || (this.subState == 29) || (this.subState == 30))
      {
        // In subState 30 the attack goes ahead only while the target is within 28 on screen;
        // otherwise the state is left and "Target too far away." is shown for 3 seconds.
        if (this.subState == 30) {
          this.currentUnit = this.nearbyPlayers[this.nearbyIndex];
          if ((this.currentUnit != null) && (isInRangeAndClear(this.currentUnit, this.equipped[0]))) {
            this.targetInRange = true;
          }
          else {
            this.targetInRange = false;
          }
          if ((this.nearbyIndex >= 0) && (isOnScreen(this.nearbyPlayers[this.nearbyIndex], 28)))
          {
            drawCooldownBar();
          }
          else
          {
            this.targetMessageTime = 3000L;
            WidgetKit.setText(this.targetLabel, "Target too far away.");
            resetToMainMenu();
          }

        }

        drawTarget();
        WidgetKit.paintComponent(this.gfx, this.targetLabel, true);
      } else if (this.targetMessageTime > 0L) {
        WidgetKit.paintComponent(this.gfx, this.targetLabel, true);
      }

      // The bar fills in proportion to progressValue / progressMax. For example, 50 of 100 on a 96
      // px view gives a fill 47 px wide; progressMax of 0 hides the bar and avoids dividing by
      // zero.
      if ((this.progressMax > 0) && (this.progressValue <= this.progressMax)) {
        this.gfx.setClip(0, 16, viewWidth, 4);
        this.gfx.setColor(0, 0, 0);
        this.gfx.fillRect(0, 16, viewWidth, 4);
        this.gfx.setColor(153, 153, 255);
        this.gfx.fillRect(1, 17, this.progressValue * (viewWidth - 1) / this.progressMax, 2);
      }
      drawStatusBars();

      WidgetKit.restoreGraphicsState(this.gfx);

      switch (this.subState) {
      case 9:
        drawToolbar();
        WidgetKit.paintComponent(this.gfx, this.targetLabel, true);
        break;
      case 10:
        drawItemGrid(TOP_HEADER_HEIGHT, this.inventory, true, true);
        break;
      case 11:
        drawItemGrid(TOP_HEADER_HEIGHT, this.inventory, false, true);
        WidgetKit.paintComponent(this.gfx, this.itemMenu, false);
        break;
      case 12:
        // In the targeting states the nearby-unit list is rebuilt at most every 4 seconds.
        if (this.gameTime - this.lastScanTime > 4000L) {
          collectNearbyUnits(false, 28, false);
          this.lastScanTime = this.gameTime;
        }
        break;
      case 13:
        WidgetKit.paintComponent(this.gfx, this.chatInput, true);
        break;
      case 14:
        WidgetKit.paintComponent(this.gfx, this.chatInput, true);
        break;
      case 15:
        if (this.chatFromMenu)
          drawToolbar();
        WidgetKit.paintComponent(this.gfx, this.chatMenu, false);
        break;
      case 20:
        WidgetKit.paintComponent(this.gfx, this.talkMenu, true);
        WidgetKit.paintComponent(this.gfx, this.talkText, true);
        drawProgressBar();
        break;
      case 21:
        WidgetKit.paintComponent(this.gfx, this.talkMenu, true);
        WidgetKit.paintComponent(this.gfx, this.talkText, true);
        drawProgressBar();
        break;
      case 23:
        WidgetKit.paintComponent(this.gfx, this.questBook, true);
        break;
      case 24:
        WidgetKit.paintComponent(this.gfx, this.questBook, true);
        WidgetKit.paintComponent(this.gfx, this.actionMenu, true);
        break;
      case 25:
        WidgetKit.paintComponent(this.gfx, this.questBook, true);
        WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
        break;
      case 26:
        WidgetKit.paintComponent(this.gfx, this.questBook, true);
        break;
      case 28:
        WidgetKit.paintComponent(this.gfx, this.questBook, true);
        WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
        break;
      case 29:
        if (this.gameTime - this.lastScanTime > 4000L) {
          collectNearbyUnits(false, 28, false);
          this.lastScanTime = this.gameTime;
        }
        break;
      case 32:
        WidgetKit.paintComponent(this.gfx, this.listView, true);
        break;
      case 33:
        WidgetKit.paintComponent(this.gfx, this.listView, true);
        WidgetKit.paintComponent(this.gfx, this.actionMenu, true);
        break;
      case 77:
        drawCharacterPanel();
        break;
      case 80:
        if (this.gameTime - this.lastScanTime > 4000L) {
          collectNearbyUnits(false, 28, false);
          this.lastScanTime = this.gameTime;
        }
        break;
      case 81:
        drawItemGrid(TOP_HEADER_HEIGHT, this.shopItems, true, false);
        break;
      case 82:
        WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
        break;
      case 90:
        drawItemGrid(TOP_HEADER_HEIGHT, this.inventory, false, true);
        WidgetKit.paintComponent(this.gfx, this.salePanel, false);
        break;
      case 94:
        drawItemGrid(TOP_HEADER_HEIGHT, this.inventory, false, true);
        WidgetKit.paintComponent(this.gfx, this.dropDialog, false);
        break;
      default:
        break;
      }

      if ((this.messageTimer > 0L) && (this.messageOnTop)) {
        WidgetKit.paintComponent(this.gfx, this.messageBar, false);
      }

      drawBottomBar();

      if (this.actionCooldown > 0L) {
        this.gfx.setClip(this.fadeX, this.fadeY, 6, 11);
        this.gfx.drawImage(this.ingameImage, this.fadeX - 41, this.fadeY - 12, Graphics.TOP | Graphics.LEFT);
      }
      break;
    case 25:
      sendRevive();
      showWaitMessage("Reviving..");
      this.screen = 26;
      break;
    case 26:
      WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
      break;
    default:
      break;
    }
    if (this.subState == 55) {
      WidgetKit.paintComponent(this.gfx, this.waitMessage, true);
    }
    // Texts are skipped while a dialog, a confirmation or a cursor overlay is painted on top.
    if ((this.screen != 0) && (this.screen != 20) && (!this.dialogShown) && (!this.confirming) && (this.cursorState == 0))
    {
      drawSoftKeys();
    }
    if ((this.dialogShown) && (this.cursorState == 0)) {
      WidgetKit.paintComponent(this.gfx, this.dialogText, true);
      WidgetKit.paintComponent(this.gfx, this.okLabel, true);
    } else if ((this.confirming) && (this.cursorState == 0)) {
      WidgetKit.paintComponent(this.gfx, this.dialogText, true);
      WidgetKit.paintComponent(this.gfx, this.yesLabel, true);
      WidgetKit.paintComponent(this.gfx, this.noLabel, true);
    }
    // Overlays are painted last. canAttack records whether the current overlay also shows the info
    // and help labels.
    if (this.cursorState != 0) {
      this.canAttack = false;
      switch (this.cursorState) {
      case 1:
        WidgetKit.paintComponent(this.gfx, this.dialogText, true);
        WidgetKit.paintComponent(this.gfx, this.okLabel, true);
        break;
      case 2:
        WidgetKit.paintComponent(this.gfx, this.optionsMenu, true);
        this.canAttack = true;
        break;
      case 3:
        WidgetKit.paintComponent(this.gfx, this.soundMenu, true);
        WidgetKit.paintProgressBar(this.gfx, this.volumeBar, this.soundVolume, 100);
        this.canAttack = true;
        break;
      case 4:
        WidgetKit.paintComponent(this.gfx, this.creditsLabel, true);
        this.canAttack = true;
        break;
      case 5:
        WidgetKit.paintComponent(this.gfx, this.dialogText, true);
        this.canAttack = true;
        break;
      default:
        break;
      }

      if (this.canAttack) {
        if (this.menuLeftKeyVisible) {
          WidgetKit.paintComponent(this.gfx, this.menuLeftKeyLabel, true);
        }
        if (this.menuRightKeyVisible) {
          WidgetKit.paintComponent(this.gfx, this.menuRightKeyLabel, true);
        }
      }

    }

    if (this.showByteCounter) {
      WidgetKit.paintComponent(this.gfx, this.bytesLabel, true);
    }

    // alternate the drawing target between the two buffers
    if (!this.doubleBuffered) {
      this.showBufferImage = (!this.showBufferImage);
      if (this.showBufferImage) {
        this.gfx = this.backGraphics;
        return;
      }
      this.gfx = this.bufferGraphics;
    }
  }

  /**
   * Loads one image per call. sheetLoadStep 0 and 1 load the two background sheets; then
   * enemyImageIndex walks through the enemy ids up to enemyImageCount; after that the join request
   * is sent and the state moves to screen 16.
   */
  private void loadGraphics()
  {
    if (this.sheetLoadStep < 2) {
      // A negative header id means that background is not loaded.
      if ((this.sheetLoadStep == 0) && (this.sheetsToLoad[0] >= 0))
      {
        this.tileSheet = downloadImage(new StringBuffer().append("back").append(this.sheetsToLoad[0]).append(".png").toString(), true);
      }
      else {
        if (this.sheetsToLoad[1] >= 0) {
          this.tileSheet2 = downloadImage(new StringBuffer().append("back").append(this.sheetsToLoad[1]).append(".png").toString(), true);
        }
      }
      this.sheetLoadStep += 1;
      if (this.sheetLoadStep < 2) {
        WidgetKit.setLabelText(this.loadingLabel, "Loading background gfx 1", false);
        WidgetKit.centerHorizontally(this.loadingLabel, 0, viewWidth);
      }
      else {
        WidgetKit.setLabelText(this.loadingLabel, "Loading enemy gfx 0", false);
        WidgetKit.centerHorizontally(this.loadingLabel, 0, viewWidth);
      }
    }
    else {
      if (this.enemyImageIndex < this.enemyImageCount) {
        // Negative enemy ids are skipped, and an image already in the cache is not downloaded
        // again.
        if ((this.enemyImageIds[this.enemyImageIndex] >= 0) && (this.enemyImages[this.enemyImageIds[this.enemyImageIndex]] == null)) {
          this.enemyImages[this.enemyImageIds[this.enemyImageIndex]] = downloadImage(new StringBuffer().append("enemy").append(this.enemyImageIds[this.enemyImageIndex]).append(".png").toString(), true);
        }

        this.enemyImageIndex += 1;
        if (this.enemyImageIndex < this.enemyImageCount) {
          WidgetKit.setLabelText(this.loadingLabel, new StringBuffer().append("Loading enemy gfx ").append(this.enemyImageIndex).toString(), false);
          WidgetKit.centerHorizontally(this.loadingLabel, 0, viewWidth);
        }
        else {
          WidgetKit.setLabelText(this.loadingLabel, "All gfx loaded", false);
          WidgetKit.centerHorizontally(this.loadingLabel, 0, viewWidth);
        }
      } else {
        this.screen = 16;
        this.subState = 0;
        if ((this.worldName != null) && (!this.worldName.equals(""))) {
          sendJoinGame(this.worldName);
        }
      }
    }
  }

  /**
   * Waits until mapRowCount has reached mapHeight, meaning all map rows have arrived, before
   * switching to the game screen.
   */
  private void enterWorld()
  {
    if ((this.awaitingWorld) && (this.mapRowCount == this.mapHeight))
    {
      this.inputEnabled = false;
      this.screen = 17;
      loadImages();

      buildScreen();
      sendEnterWorld();

      // The point checked is the centre of the 20 px player cell in map coordinates; subtracting
      // 20 removes the status bar offset.
      if (isPeacefulArea(this.cameraX + this.playerScreenX + 10, this.cameraY + this.playerScreenY - TOP_HEADER_HEIGHT + 10))
      {
        this.areaState = 1;
        WidgetKit.setText(this.areaLabel, "Peaceful Area");
        // The label colours are green for peaceful areas and red for fighting areas, shown for 10
        // seconds.
        WidgetKit.setColors(this.areaLabel, 0, 0, 26112, 26112);
        this.areaTimer = 10000L;
      }
      else
      {
        this.areaState = 2;
        WidgetKit.setText(this.areaLabel, "Fighting Area");
        WidgetKit.setColors(this.areaLabel, 0, 0, 6684672, 6684672);
        this.areaTimer = 10000L;
      }

      this.mapRowCount = 0;
      this.awaitingWorld = false;
    }
  }

  /**
   * Shows the failure message that matches the current path, closes the network, and moves to
   * screen 7.
   */
  private void showConnectFailure()
  {
    if (this.startServer) {
      showDialog("Connection to start server failed!\nNetworking could not be started.\n\nPlease try again.", 0, 1);
    }
    else
    {
      showDialog("Connection to selected server failed!\nNetworking could not be started.\n\nPlease try again.", 0, 1);
    }

    setLeftKeyText("Select");
    disconnect();
    connectFailed = false;
    this.screen = 7;
    this.connectDelayFrames = 0;
  }

  private void drawLoadingScreen() {
    if (this.gfx != null) {
      WidgetKit.paintComponent(this.gfx, this.usernameLabel, true);
      WidgetKit.paintProgressBar(this.gfx, this.barTop, this.mapRowCount, this.mapHeight);
      // Two progress bars are drawn: map rows received, and images loaded. The second bar's total
      // is the enemy count plus the 2 background sheets.
      WidgetKit.paintProgressBar(this.gfx, this.barBottom, this.enemyImageIndex + this.sheetLoadStep, this.enemyImageCount + 2);
      WidgetKit.paintComponent(this.gfx, this.passwordLabel, true);
      WidgetKit.paintComponent(this.gfx, this.loadingLabel, true);
      WidgetKit.paintComponent(this.gfx, this.rankingText, true);
    }
  }


    private void checkConnection() {
        // Detect connection failure or timeouts
        if (!NetworkManager.isReady()) {
            // Failed to connect
            screen = 24;
            leftKeyVisible = false;
            setRightKeyText("Exit");
            showDialog("Server connection failed.\nExit.", 20, 0);
            isOnline = false;
        } else {
            currentTime = System.currentTimeMillis();
            // A server silence longer than 60 seconds ends the session. The keep-alive below
            // starts at LIMIT_PROLONG (35 s), so several keep-alives are attempted before this
            // timeout is reached.
            if (currentTime - NetworkManager.getLastReceivedTime() > 60000) {
                screen = 24;
                setRightKeyText("Exit");
                showDialog("Server connection timed out.\nExit.", 20, 0);
                isOnline = false;
                connectDelayFrames = 0;
                connectFailed = false;
            } else {
                // Keep the connection alive if necessary
                if (currentTime - NetworkManager.getLastReceivedTime() > LIMIT_PROLONG
                        || (currentTime - NetworkManager.getLastSentTime() > LIMIT_PROLONG)) {
                    // Sends at most one keep-alive every 5 seconds while either direction has been
                    // quiet for more than 35 seconds. lastKeepAliveTime records when the last one
                    // went out.
                    if (currentTime - lastKeepAliveTime > 5000) {
                        sendKeepAlive();
                        lastKeepAliveTime = currentTime;
                    }
                }
            }
        }
    }

    private void drawCursorIcon() {
        if (ingameImage == null) {
            return;
        }
        gfx.setClip(0, 0, 16, 16);
        gfx.drawImage(ingameImage, 0, -16, Graphics.LEFT | Graphics.TOP);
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
        drawY2 = currentUnit.posY - cameraY + TOP_HEADER_HEIGHT;
        // Offscreen test. The visible area spans x 0..viewWidth and y 20..viewHeight+20, and a
        // unit is size*5 pixels square. A 2-pixel margin counts a unit that is barely visible as
        // offscreen.
        if (drawY2 >= (viewHeight + TOP_HEADER_HEIGHT - 2) || drawY2 + currentUnit.size * 5 <= 22 || drawX2 >= (viewWidth - 2) || drawX2 + currentUnit.size * 5 <= 2) {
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
            if (viewHeight + TOP_HEADER_HEIGHT - drawY2 < 9) {
                drawY2 = viewHeight + TOP_HEADER_HEIGHT - 9;
                deltaX = 2;
            } else if (drawY2 < (33 + targetLabel.height)) {
                drawY2 = 33 + targetLabel.height;
                deltaX = 0;
            }
            if (blinkOn) {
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
                if (isInRangeAndClear(currentUnit, equipped[0])) {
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
                    drawY2 = currentUnit.posY - cameraY - 8 + TOP_HEADER_HEIGHT;
                    gfx.setClip(drawX2, drawY2, 10, 6);
                    // The icon sheet is drawn shifted so that only the 10x6 region at sheet offset
                    // (32,23) shows through the clip.
                    gfx.drawImage(ingameImage, drawX2 - 32, drawY2 - 23, Graphics.LEFT | Graphics.TOP);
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
        WidgetKit.paintComponent(gfx, levelCounter, true);
        WidgetKit.paintComponent(gfx, experienceLabel, true);
        WidgetKit.paintComponent(gfx, goldLabel, true);
        // Status area
        drawX2 = 19;
        drawY2 = experienceLabel.x - drawX2 - 3;
        if (drawY2 > 11) {
            // Don't show bars if the area is small
            if (drawY2 > 50) {
                // Limit bar length
                drawY2 = 50;
            }
            // The bar length is scaled to the space left before experienceLabel and capped at 50
            // pixels. For example, health 30 of 60 on a 40-pixel bar gives 20 pixels, clamped in
            // case health exceeds the maximum. totalHealth or totalMana being 0 would throw here.
            halfWidth = player.health * drawY2 / totalHealth;
            if (halfWidth > drawY2) {
                halfWidth = drawY2;
            }
            cursorY = player.mana * drawY2 / totalMana;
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
        if (menuList.items.size() > 0 && blinkOn) {
            drawCursorIcon();
        }
        gfx.setClip(0, 0, 16, 15);
        gfx.drawRect(0, 0, 15, 14);
    }

    private void drawProgressBar() {
        WidgetKit.paintComponent(gfx, targetLabel, true);
        drawY2 = (talkMenu.y - 4);
        // Uses the index+1 of choiceCount as a proportion of the view width. It stays 0 when there
        // are no slots or the index is past the end.
        if ((dialogOptionIndex < choiceCount) && (choiceCount > 0)) {
            cursorY = ((dialogOptionIndex + 1) * viewWidth) / choiceCount;
        } else {
            cursorY = 0;
        }
        gfx.setColor(0, 0, 0);
        gfx.setClip(0, drawY2, viewWidth, 4);
        gfx.fillRect(0, drawY2, viewWidth, 4);
        gfx.setColor(64, 64, 64);
        gfx.fillRect(1, drawY2 + 1, cursorY - 2, 2);
    }

    private void updateMovement() {
        if (actionCooldown <= 0) {
            if (walking && player != null) {
                // Alternates the walk frame between 0 and 1 on each moving update.
                animFrame = (animFrame + 1) % 2;
                // Keeps the old world position so the code below can tell whether the player
                // actually moved and crossed an area border.
                prevX = (cameraX + playerScreenX);
                panelWidth = (cameraY + playerScreenY);
                // Move the player on screen near the edges, otherwise scroll the camera
                if (walkDirection == 0) { //Move Up
                    // World y is cameraY + playerScreenY - 20, because the screen has a 20-pixel
                    // top bar. The player stays on screen until within 70 pixels of the edge, and
                    // then the camera scrolls. At the map edge the player moves on screen again,
                    // clamped to the screen edge.
                    if (isWalkable(cameraX + playerScreenX, (cameraY + playerScreenY) - TOP_HEADER_HEIGHT - walkStep)) {
                        if (playerScreenY - walkStep >= 70) {
                            playerScreenY -= walkStep;
                        } else {
                            if (cameraY >= 0 + walkStep) {
                                cameraY -= walkStep;
                            } else {
                                if (playerScreenY - walkStep >= TOP_HEADER_HEIGHT) {
                                    playerScreenY -= walkStep;
                                } else {
                                    playerScreenY = TOP_HEADER_HEIGHT;
                                }
                            }
                        }
                    }
                } else if (walkDirection == 2) { //Move Down
                    if (isWalkable(cameraX + playerScreenX, (cameraY + playerScreenY) - TOP_HEADER_HEIGHT + walkStep)) {
                        if ((playerScreenY + walkStep) <= (viewHeight + TOP_HEADER_HEIGHT) - 70) {
                            playerScreenY += walkStep;
                        } else {
                            // Camera scrolling stops when the view would reach the map's bottom
                            // edge (24-pixel tiles).
                            if ((cameraY + viewHeight) + walkStep < (mapHeight * 24)) {
                                cameraY += walkStep;
                            } else {
                                if ((playerScreenY + walkStep) < (viewHeight + TOP_HEADER_HEIGHT) - 20) {
                                    playerScreenY += walkStep;
                                } else {
                                    playerScreenY = (viewHeight + TOP_HEADER_HEIGHT) - 20 - 1;
                                }
                            }
                        }
                    }
                } else if (walkDirection == 3) { //Move Left
                    if (isWalkable((cameraX + playerScreenX) - walkStep, (cameraY + playerScreenY) - TOP_HEADER_HEIGHT)) {
                        if (playerScreenX - walkStep >= 50) {
                            playerScreenX -= walkStep;
                        } else {
                            if (cameraX >= 0 + walkStep) {
                                cameraX -= walkStep;
                            } else {
                                if (playerScreenX - walkStep >= 0) {
                                    playerScreenX -= walkStep;
                                } else {
                                    playerScreenX = 0;
                                }
                            }
                        }
                    }
                } else if (walkDirection == 1) { //Move Right
                    if (isWalkable((cameraX + playerScreenX) + walkStep, (cameraY + playerScreenY) - TOP_HEADER_HEIGHT)) {
                        if (playerScreenX + walkStep < (viewWidth) - 70) {
                            playerScreenX += walkStep;
                        } else {
                            if ((cameraX + viewWidth) + walkStep < (mapWidth * 24)) {
                                cameraX += walkStep;
                            } else {
                                if (playerScreenX + walkStep < (viewWidth) - 20) {
                                    playerScreenX += walkStep;
                                } else {
                                    playerScreenX = (viewWidth) - 20 - 1;
                                }
                            }
                        }
                    }
                }
                // An area message is shown only when the player crosses between peaceful and
                // fighting tiles. The check uses the point 10 pixels into the 20-pixel player box.
                if (cameraX + playerScreenX != prevX || cameraY + playerScreenY != panelWidth) {
                    syncPending = true;
                    if (isPeacefulArea(cameraX + playerScreenX + 10,
                            (cameraY + playerScreenY) - TOP_HEADER_HEIGHT + 10)) {
                        areaState = 1;
                        if (!isPeacefulArea(prevX + 10,
                                (panelWidth) - TOP_HEADER_HEIGHT + 10)) {
                            areaTimer = 10000;
                            WidgetKit.setText(areaLabel, "Peaceful Area");
                            WidgetKit.setColors(areaLabel, 0, 0, 26112, 26112);
                        }
                    } else {
                        if (isPeacefulArea((prevX) + 10,
                                (panelWidth) - TOP_HEADER_HEIGHT + 10)) {
                            areaState = 2;
                            areaTimer = 10000;
                            WidgetKit.setText(areaLabel, "Fighting Area");
                            WidgetKit.setColors(areaLabel, 0, 0, 6684672, 6684672);
                        }
                    }
                }
            }
        }
        // Runs even during the action cooldown, so the player's position always matches the camera
        // and screen offsets.
        if (player != null) {
            player.direction = walkDirection;
            player.posX = cameraX + playerScreenX;
            player.posY = (cameraY + playerScreenY) - TOP_HEADER_HEIGHT;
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
        int blocked = 0;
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
        if (networkActive && !actionPending) {
            if ((flags1 & 0x40) == 64) {
                eventTileX = (byte) col1;
                eventTileY = (byte) row1;
                triggerEventTile(flags1);
            }
            if ((flags2 & 0x40) == 64) {
                eventTileX = (byte) col2;
                eventTileY = (byte) row1;
                triggerEventTile(flags2);
            }
            if ((flags3 & 0x40) == 64) {
                eventTileX = (byte) col1;
                eventTileY = (byte) row2;
                triggerEventTile(flags3);
            }
            if ((flags4 & 0x40) == 64) {
                eventTileX = (byte) col2;
                eventTileY = (byte) row2;
                triggerEventTile(flags4);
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

    private void dropItem(int slot, int amount) {
        if (inventory[slot] != null) {
            sendDropItem(inventory[slot].id, cameraX + playerScreenX,
                    (cameraY + playerScreenY) - TOP_HEADER_HEIGHT, amount);
            reduceItemCount(slot, amount, false, false);
            selectedItem = null;
        }
    }

    private void useItem(int slot) {
        // A count of -1 marks an item that can be used without limit, and its count is never
        // reduced.
        if (inventory[slot] != null && (inventory[slot].count > 0 || inventory[slot].count == -1) && inventory[slot].actionId > 0 && inventory[slot].actionId < 1024) {
            sendUseItem(inventory[slot].actionId, inventory[slot].id, 0);
            if (inventory[slot].count != -1) {
                reduceItemCount(slot, 1, false, false);
            }
            selectedItem = null;
        }
    }

    /**
     * Subtracts amount from the count, never going below 0. A count that is already negative is
     * reset to 0. amount == -1 forces removal. A removed item is unequipped first, and later items
     * shift up so inventory stays packed within itemCount.
     */
    private boolean reduceItemCount(int slot, int amount, boolean notifyUnequip, boolean notifyCancel) {
        boolean removed = false;
        if (amount > 0) {
            if (inventory[slot].count > 0) {
                inventory[slot].count -= amount;
                if (inventory[slot].count < 0) {
                    inventory[slot].count = 0;
                }
            } else if (inventory[slot].count < 0) {
                inventory[slot].count = 0;
            }
        }
        if (inventory[slot].count == 0 || amount == -1) {
            // Remove the item
            if (inventory[slot].equipState > 0) {
                unequipItem(inventory[slot], notifyUnequip, true);
            }
            inventory[slot] = null;
            removed = true;
        } else {
            // Calls cancelSale only for a partly used stack, one whose count is below its initial
            // count.
            if (inventory[slot].count > 0 && inventory[slot].saleQuantity > inventory[slot].count) {
                cancelSale(slot, notifyCancel);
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
            if (shopItemCount < 22) {
                shopItems[shopItemCount] = item;
                shopItemCount++;
                return shopItemCount - 1;
            }
        }
        return -1;
    }

    private void takeItem(GridState item) {
        // When the bag is full, only type 14 items are sent as a normal take request. Other items
        // get the other toggle request.
        if ((item.type != 14) && itemCount >= 22) {
            sendTakeItem(item.id, true);
            return;
        }
        sendTakeItem(item.id, false);
        targetMessageTime = 1000;
        WidgetKit.setText(targetLabel, "Taking item...");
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
                    && inventory[index].attackBonus == item.attackBonus
                    && inventory[index].defenseBonus == item.defenseBonus
                    && inventory[index].healthBonus == item.healthBonus
                    && inventory[index].manaBonus == item.manaBonus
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
        if (index < 0 || index >= shopItems.length) {
            return;
        }
        if (shopItems[index] != null) {
            if (player.gold >= shopItems[index].price) {
                // A purchase with a full bag is allowed only when the item stacks onto an existing
                // entry. findStackIndex only runs when the bag is full.
                if ((itemCount != 22 || findStackIndex(shopItems[index]) != -1)) {
                    sendBuyItem(shopItems[index].id, sellerId, shopItems[index].price, shopItems[index].saleQuantity);
                    // Gold is deducted locally as soon as the request is sent.
                    player.gold -= shopItems[index].price;
                    writeDigits(goldLabel.text, player.gold, 2, 7);
                    // Remove item from buy list
                    shopItems[index] = null;
                    for (int shift = index; shift < shopItemCount - 1; shift++) {
                        shopItems[shift] = shopItems[shift + 1];
                    }
                    if (shopItemCount != 0) {
                        shopItems[shopItemCount - 1] = null;
                    }
                    shopItemCount--;
                    // Moves the shop scroll position back when the list shrinks below 3 entries or
                    // the last row is removed.
                    if ((shopItemCount < 3 || shopSelectedIndex == shopItemCount) && shopSelectedIndex > 0) {
                        shopSelectedIndex--;
                    }
                } else {
                    // Inventory full
                    this.showMessage("Inventory full!");
                }
            } else {
                // Need more money
                this.showMessage("You don't have enough\ngold!");
            }
        }
    }

    private void drawCooldownBar() {
        //Draw cooldown attack bar
        cursorY = fullHeight - barHeight - 29;
        gfx.setClip(1, cursorY - 1, 7, 28);
        if (targetInRange) {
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
            drawY2 = unit.posY - cameraY - 8 + TOP_HEADER_HEIGHT;
            gfx.setClip(drawX2, drawY2, 10, 6);
            gfx.drawImage(ingameImage, drawX2 - 32, drawY2 - 23, Graphics.LEFT | Graphics.TOP);
        } else {

            // Other units use world coordinates minus the camera. The controlled player uses its
            // screen offsets and the local maximums instead.
            if (unit.id != selfId) {
                drawX2 = unit.posX - cameraX;
                drawY2 = unit.posY - cameraY + TOP_HEADER_HEIGHT;
                contentTop = unit.maxHealth;
                maxEnergy = unit.maxMana;
            } else {
                drawX2 = playerScreenX;
                drawY2 = playerScreenY;
                contentTop = totalHealth;
                maxEnergy = totalMana;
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



	// -6: tecla programable izquierda, -7: tecla programable derecha
	protected final synchronized void keyPressed(int keyCode) {
		// If getGameAction throws for a key code it does not know, the action becomes 0, so only
		// the raw keyCode checks can still match.
		try {
			lastGameAction = getGameAction(keyCode);
		}
		catch (Exception e) {
			lastGameAction = 0;
		}

		if (cursorState == 0) {
			// The exit confirmation takes priority over all other input. The left soft key
			// confirms and jumps to screen 20; the right soft key cancels.
			if (exitPrompt) {
				// Exit menú
				if (keyCode == -6) {
					screen = 20;
					exitRequested = true;
					confirming = false;
					exitPrompt = false;
				}
				else if (keyCode == -7) {
					confirming = false;
					exitPrompt = false;
				}
				return;
			}
			// An open user notice takes every key. Only select or the left soft key closes it, and
			// the method returns even for other keys.
			if (subState == 50) {
				// Notificación de usuario
				if ((lastGameAction == FIRE) || (keyCode == -6)) {
					// If the saved subState is also 50, another notice follows, so the current
					// text is shown again as a wait message.
					if (savedSubState == 50) {
						showWaitMessage(currentDialogText);
					}
					currentDialogText = null;
					// A notice opened during game play that saved screen 17 with subState 0
					// returns to the main game menu and does not just restore the state.
					if ((screen == 17) && (savedScreen == 17) && (savedSubState == 0)) {
						resetToMainMenu();
					}
					else {
						if (savedScreen != -1) {
							screen = savedScreen;
							savedScreen = -1;
						}
						if (savedSubState != -1) {
							subState = savedSubState;
							savedSubState = -1;
						}
						else {
							// When no subState was saved, the handler falls back to 0, the base
							// state of the screen.
							subState = 0;
						}
					}
					dialogShown = false;
				}
				return;
			}
			// The right soft key opens the options menu from any screen where optionsKeyActive holds. This
			// runs before the per-screen switch, so those screens never see -7.
			if (optionsKeyActive && (keyCode == -7)) {
				// Mostrar menú de opciones
				cursorState = 2;
				// Without sound support the cursor starts on entry 1, the traffic stats, because
				// entry 0 is the sound settings.
				if (!soundSupported) {
					WidgetKit.setMenuSelection(optionsMenu, 1);
				}
				else {
					WidgetKit.setMenuSelection(optionsMenu, 0);
				}
				setMenuLeftKeyText("Select");
				setMenuRightKeyText("Close");
				return;
			}
			switch (screen) {
				case 0:
					// Click splash screen -> Cargar cliente en último servidor
					if ((keyCode != -6) && (keyCode != -7) && (lastGameAction != FIRE)) {
						return;
					}
					// An open connection is dropped first so the reconnect starts from a clean
					// state.
					if (networkActive) {
						disconnect();
					}
					screen = 2;
					subState = 0;
					startServer = true;

                    showWaitMessage("Connecting..\n\nPlease be patient.");

                    loadImages();
                    return;
				case 1:
					// Menú de inicio offline
					WidgetKit.handleKey(listView, lastGameAction, keyCode);
					if ((lastGameAction != FIRE) && (keyCode != -6)) {
						return;
					}
					// LOGIN
					bubbleW = WidgetKit.getListSelection(menuList);
					// List entry 0 is Login; any other entry is treated as Register.
					if (bubbleW == 0) {
						if (loginName != null) {
							WidgetKit.setText(usernameField, loginName);
						}
						if (loginPassword != null) {
							WidgetKit.setText(passwordField, loginPassword);
						}
						WidgetKit.setMenuTitle(loginForm, "LOGIN", font, 0);
	                    setLeftKeyText("Login");
	                    passwordField.masked = true;
						screen = 9;
					}
					// REGISTRAR
					else {
						WidgetKit.clearText(usernameField);
						WidgetKit.clearText(passwordField);
						WidgetKit.setMenuTitle(loginForm, "REGISTER", font, 0);
	                    setLeftKeyText("Register");
	                    // In register mode the password is shown as typed; the wait message is
	                    // placed under the password field.
	                    passwordField.masked = false;
						screen = 12;
						showWaitMessage("Remember your\npassword well!\nIt cannot be\nrecovered!");

	                    waitMessage.centerRows = false;
	                    waitMessage.x = passwordField.x;
	                    waitMessage.y = (passwordField.y + passwordField.height);
					}
					return;
				case 6:
					// Menú servidores
					WidgetKit.handleKey(listView, lastGameAction, keyCode);
					// A server is picked only when the list is not empty. Picking the current
					// server keeps the connection; picking another one disconnects first and then
					// reconnects to the new address.
					if (((lastGameAction == FIRE) || (keyCode == -6)) && (menuList.items.size() > 0)) {
						previousLabel = (String) WidgetKit.getSelectedData(menuList);
						if (previousLabel != null) {
							if (previousLabel.equals(serverAddress)) {
								startServer = false;
								screen = 5;
							}
							else {
								disconnect();
								serverAddress = previousLabel;
								screen = 2;
								startServer = false;
								showWaitMessage("Connecting to game\nserver..\n\nPlease be patient.");
							}
							return;
						}
					}
					break;
				case 9:
					// Form de login
					if (subState != 0) {
						return;
					}
					WidgetKit.handleKey(loginForm, lastGameAction, keyCode);
					if (keyCode == -6) {
						// A failed validation returns early only while login is blocked; otherwise
						// the key falls through to the end of the switch.
						if (!validateLogin()) {
							if (loginBlocked) {
								return;
							}
						}
						else {
							login(loginName, loginPassword);
							showWaitMessage("Logging in..");
							screen = 10;
							leftKeyVisible = false;
							return;
						}
					}
					break;
				case 11:
					// Lista de personajes
					switch (subState) {
						case 0:
							WidgetKit.handleKey(listView, lastGameAction, keyCode);
							// Select starts the game with the chosen character; the left soft key
							// opens the character options (subState 70).
							if (lastGameAction == FIRE) {
								selectCharacter();
								return;
							}
							if (keyCode == -6) {
								subState = 70;
								WidgetKit.setMenuSelection(actionMenu, 0);
								setLeftKeyText("Select");
								setRightKeyText("Back");
								return;
							}
							break;
						case 70: // opciones del personaje
							if (keyCode == -7) {
								subState = 0;
								setLeftKeyText("Options");
								setRightKeyText("Game");
								return;
							}
							switch (WidgetKit.pressMenuItem(actionMenu, lastGameAction, keyCode)) {
								case 0:
									selectCharacter();
									break;
								case 1:
									showWaitMessage("Checking permission..");
									screen = 10;
									leftKeyVisible = false;
									// userId is passed as the id for the permission check. The
									// wait screen (10) stays up until a reply clears it.
									requestCreatePermission(userId);
									break;
								case 2:
									characterListOpen = false;
									subState = 73;
									setLeftKeyText("Rename");
									setRightKeyText("Cancel");
									// The name field is pre-filled with the current list text so
									// the player edits the old name.
									WidgetKit.replaceChars(charNameField, WidgetKit.getSelectedText(menuList));
									break;
								case 3:
									showConfirm("Really Delete?");
									subState = 75;
									buildScreen();
									break;
								default:
									break;
							}
							return;
						case 71: // elegir clase del nuevo personaje
							WidgetKit.handleKey(listView, lastGameAction, keyCode);
							if ((keyCode != -6) && (lastGameAction != FIRE)) {
								if (keyCode == -7) {
									characterClass = 0;
									subState = 0;
									setLeftKeyText("Options");
									setRightKeyText("Game");
									buildScreen();
									characterListOpen = true;
									// The list is restored to character mode with a fixed
									// highlight colour before it is reloaded; the same reset is
									// used on every return path from 71 to 73.
									menuList.focusFillColor = 13395456;
									requestCharacterList(userId);
									return;
								}
								break;
							}
							// The class index is narrowed to a byte, so list positions above 127
							// would wrap around.
							characterClass = (byte) WidgetKit.getListSelection(menuList);
							subState = 72;
							WidgetKit.clearInput(charNameField);
							return;
						case 72: // nombre del nuevo personaje
							WidgetKit.handleKey(charNamePanel, lastGameAction, keyCode);
							if (keyCode == -6) {
								nameBuffer = WidgetKit.getInputText(charNameField);
								// An empty or missing name opens a notice that returns to this
								// same subState, so the player can retype it.
								if ((nameBuffer != null) && (nameBuffer.length > 0)) {
									sendCreateCharacter(nameBuffer, characterClass);
									characterClass = 0;
									subState = 0;
									setLeftKeyText("Options");
									setRightKeyText("Game");
									buildScreen();
									characterListOpen = true;
									menuList.focusFillColor = 13395456;
									requestCharacterList(userId);
								}
								else {
									showDialog("Character name empty", screen, subState);
								}
								// The shared buffer is cleared after each use so a later state
								// never reads a stale name.
								nameBuffer = null;
								return;
							}
							if (keyCode == -7) {
								characterClass = 0;
								subState = 0;
								setLeftKeyText("Options");
								setRightKeyText("Game");
								buildScreen();
								characterListOpen = true;
								menuList.focusFillColor = 13395456;
								requestCharacterList(userId);
								return;
							}
							break;
						case 73: // renombrar personaje
							WidgetKit.handleKey(charNamePanel, lastGameAction, keyCode);
							if (keyCode == -6) {
								nameBuffer = WidgetKit.getInputText(charNameField);
								if ((nameBuffer != null) && (nameBuffer.length > 0)) {
									hoverUnit = (ListState) WidgetKit.getSelectedData(menuList);
									if (hoverUnit != null) {
										bubbleH = hoverUnit.id;
										sendRename(bubbleH, nameBuffer);
										// The local name and list row are updated at once, without
										// waiting for the server to confirm the rename.
										hoverUnit.name = new String(nameBuffer);
										subState = 0;
										setLeftKeyText("Options");
										setRightKeyText("Game");
										characterListOpen = true;
										menuList.focusFillColor = 13395456;
										WidgetKit.setItemText(menuList, nameBuffer, WidgetKit.getListSelection(menuList));
										hoverUnit = null;
									}
									else {
										// If no character is selected, the notice returns to the
										// options menu (70), not to the rename field.
										showDialog("Unknown error", screen, 70);
										setLeftKeyText("Select");
										WidgetKit.setMenuSelection(actionMenu, 0);
									}
								}
								else {
									showDialog("Character name empty", screen, subState);
								}
								nameBuffer = null;
								return;
							}
							if (keyCode == -7) {
								subState = 0;
								setLeftKeyText("Options");
								setRightKeyText("Game");
								buildScreen();
								characterListOpen = true;
								menuList.focusFillColor = 13395456;
								requestCharacterList(userId);
								return;
							}
							break;
						case 75: // confirmar borrado del personaje
							// The selected id is read again at confirm time, because the list may
							// have changed while the prompt was open.
							if (keyCode == -6) {
								if (menuList.items.size() > 0) {
									hoverUnit = (ListState) WidgetKit.getSelectedData(menuList);
									if (hoverUnit != null) {
										bubbleW = hoverUnit.id;
										characterListOpen = false;
										showWaitMessage("Deleting character..");
										subState = 74;
										leftKeyVisible = false;
										sendDeleteCharacter(bubbleW);
										hoverUnit = null;
									}
									else {
										subState = 0;
									}
								}
								else {
									subState = 0;
								}
								// leftKeyVisible is set to true after the branch above has set it to
								// false, so that ordering decides the final flag.
								confirming = false;
								leftKeyVisible = true;
								setLeftKeyText("Options");
								setRightKeyText("Game");
								return;
							}
							if (keyCode == -7) {
								subState = 0;
								confirming = false;
								leftKeyVisible = true;
								setLeftKeyText("Options");
								setRightKeyText("Game");
							}
							break;
						default:
							break;
					}
					break;
				case 12:
					// Form interno "Registrar área de usuario"
					if (subState != 0) {
						return;
					}
					WidgetKit.handleKey(loginForm, lastGameAction, keyCode);
					if ((keyCode == -6) && validateLogin()) {
						login(loginName, loginPassword);

						screen = 13;
						showWaitMessage("registering..");

	                    waitMessage.centerRows = true;
	                    leftKeyVisible = false;
						return;
					}
					break;
				case 17:
					// Modo de juego
					if (player == null) {
						inputEnabled = false;
					}
					if (!inputEnabled) {
						return;
					}
					// Game input is only handled while mapRowCount is 0.
					if (mapRowCount == 0) {
						switch (subState) {
							case 0:
								// Controles para movimiento y acción básicos
								if (keyCode == -6) {
									// Display menú principal
									subState = 9;
									setLeftKeyText("Select");
									setRightKeyText("Back");
									toolbarSlot = 0;
									WidgetKit.setText(targetLabel, "Fight (shortcut: 1)");
								}
								else if (!startWalking(lastGameAction)) {
									if (lastGameAction == FIRE) {
										interactNearest();
									}
									else {
										switch (keyCode) {
											case KEY_NUM1: // tecla 1: luchar
												handleMenuAction(0);
												break;
											case KEY_NUM3: // tecla 3: abrir inventario
												handleMenuAction(1);
												break;
											case KEY_NUM7: // tecla 7: abrir estadísticas del jugador
												handleMenuAction(2);
												break;
											case KEY_NUM9: // tecla 9: hablar
												chatFromMenu = false;
												handleMenuAction(3);
												break;
											// Keys 0, * and # are reserved and do nothing.
											case KEY_NUM0:
											case KEY_STAR:
											case KEY_POUND:
												break;
										}
									}
								}
								break;
							case 9: {
								// The old slot is kept so the help label is only rewritten when
								// the selection really moves.
								bubbleW = toolbarSlot;
								if (keyCode == -7) {
									resetToMainMenu();
								}
								else if ((keyCode == -6) || (lastGameAction == FIRE)) {
									if (toolbarSlot == 3) {
										chatFromMenu = true;
									}
									handleMenuAction(toolbarSlot);
								}
								else if ((lastGameAction == LEFT) || (lastGameAction == UP)) {
									// The six menu slots wrap around both ways: up from 0 goes to
									// 5, and down from 5 goes to 0.
									toolbarSlot--;
									if (toolbarSlot < 0) {
										toolbarSlot = 5;
									}
								}
								else if ((lastGameAction == RIGHT) || (lastGameAction == DOWN)) {
									toolbarSlot = ((toolbarSlot + 1) % 6);
								}
								// The subState check skips the relabel when handleMenuAction has
								// already left the menu.
								if ((bubbleW != toolbarSlot) && (subState == 9)) {
									switch (toolbarSlot) {
										case 0:
											WidgetKit.setText(targetLabel, "Fight (shortcut: 1)");
											break;
										case 1:
											WidgetKit.setText(targetLabel, "Inventory (shortcut: 3)");
											break;
										case 2:
											WidgetKit.setText(targetLabel, "Character (shortcut: 7)");
											break;
										case 3:
											WidgetKit.setText(targetLabel, "Talk (shortcut: 9)");
											break;
										case 4:
											WidgetKit.setText(targetLabel, "Trade");
											break;
										case 5:
											WidgetKit.setText(targetLabel, "Quests");
											break;
									}
								}
								break;
							}
							case 10: // inventario
								// The item grid is 11 columns wide with 16-pixel cells. Index 13,
								// for example, is column 2, row 1, at x 32 and y 20 + 2*16 = 52.
								bubbleH = bagSelectedIndex;
								if (!moveGridCursor(lastGameAction, true)) {
									if ((lastGameAction == FIRE) || (keyCode == -6)) {
										if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null)) {
											if (buildItemMenu(inventory[bagSelectedIndex])) {
												subState = 11;
												setRightKeyText("Back");

												// Calcular posición en pixels del inventario
												bubbleH = ((bagSelectedIndex % 11) * 16);
												// If the popup would run past the right edge, it is
												// shifted left so its right side lines up with the
												// cell.
												if ((bubbleH + itemMenu.width) > viewWidth) {
													bubbleH -= ((itemMenu.width - 16));
												}

												WidgetKit.setPosition(itemMenu, bubbleH, TOP_HEADER_HEIGHT + ((bagSelectedIndex / 11 + 1) * 16));
											}
										}
									}
									else if (keyCode == -7) {
										bagSelectedIndex = 0;
										selectedItem = null;
										resetToMainMenu();
									}
								}
								break;
							case 11: // detalles del ítem
								bubbleW = WidgetKit.pressMenuItem(itemMenu, lastGameAction, keyCode);
								clickedDown = false;
								if ((lastGameAction == FIRE) || (keyCode == -6)) {
									switch (bubbleW) {
										case 0: // usar
											useItem(bagSelectedIndex);
											clickedDown = true;
											break;
										case 1: // equipar
											// The bounds and null checks are repeated because the
											// slot can be emptied by network updates while the
											// popup is open.
											if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null) && !equipItem(inventory[bagSelectedIndex], true, true)) {
												showMessage("Item could not\nbe equipped!");
											}
											clickedDown = true;
											break;
										case 2: // quitar equipamiento
											if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null)) {
												unequipItem(inventory[bagSelectedIndex], true, true);
											}
											clickedDown = true;
											break;
										case 3: // ponerlo en venta
											if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null)) {
												hoverOther = inventory[bagSelectedIndex];
												subState = 90;
												WidgetKit.clearInput(saleAmountField);
												// quantity > 0 marks a stackable item. The suggested
												// sale amount is the previous sale quantity if it is
												// still valid, otherwise the whole stack, capped at
												// 999.
												if (hoverOther.count > 0) {
													// Cantidad editable para ítem apilable
													if (hoverOther.count > 1) {
														saleAmountField.enabled = true;
													}
													// Cargar la cantidad previamente ajustada para el ítem seleccionado
													if ((hoverOther.saleQuantity <= hoverOther.count) && (hoverOther.saleQuantity > 0)) {
														WidgetKit.replaceChars(saleAmountField, intToChars(hoverOther.saleQuantity));
													}
													// de lo contrario, proponer la cantidad total
													else if (hoverOther.count < 999) {
														WidgetKit.replaceChars(saleAmountField, intToChars(hoverOther.count));
													}
													else {
														WidgetKit.replaceChars(saleAmountField, intToChars(999));
													}
												}
												else {
													// Ítem individual
													WidgetKit.replaceChars(saleAmountField, intToChars(1));
													saleAmountField.enabled = false;
												}
												WidgetKit.moveCursorToLineEnd(saleAmountField);
												WidgetKit.setMenuSelection(salePanel, 1);
												WidgetKit.setMenuTitle(salePanel, "Set item for sale", font, 0);
												WidgetKit.center(salePanel, 0, 0, viewWidth, fullHeight);
												setLeftKeyText("OK");
												setRightKeyText("CANCEL");
												// The popup moves to subState 90 without returning
												// to the grid, so clickedDown stays false here.
												hoverOther = null;
											}
											break;
										case 4: // soltar este ítem
											cancelSale(bagSelectedIndex, true);
											clickedDown = true;
											break;
										case 5: // descartar "x" cantidad
											// A quantity of -4 marks items that cannot be dropped.
											// Stacks of more than one ask for an amount (subState
											// 94); a single item is dropped at once.
											if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null) && (inventory[bagSelectedIndex].count != -4)) {
												if (inventory[bagSelectedIndex].count > 1) {
													subState = 94;
													if (inventory[bagSelectedIndex].count < 999) {
														WidgetKit.replaceChars(dropField, intToChars(inventory[bagSelectedIndex].count));
													}
													else {
														WidgetKit.replaceChars(dropField, intToChars(999));
													}
													setLeftKeyText("DROP");
													setRightKeyText("CANCEL");
												}
												else {
													dropItem(bagSelectedIndex, 1);
													clickedDown = true;
												}
											}
											break;
										case 6: // ordenar por valor
											// Selection sort by value quality*4 + level, highest
											// first. It only touches the first itemCount slots,
											// which must all be non-null.
											bubbleH = 0;
											while (bubbleH < (itemCount - 1)) {
												bestValue = (inventory[bubbleH].quality * 4) + (inventory[bubbleH].level);
												bestIndex = bubbleH;
												scanIndex = bubbleH + 1;
												while (scanIndex < itemCount) {
													candidateValue = (inventory[scanIndex].quality * 4) + (inventory[scanIndex].level);
													if (candidateValue > bestValue) {
														bestValue = candidateValue;
														bestIndex = scanIndex;
													}
													scanIndex++;
												}
												if (bestIndex != bubbleH) {
													hoverOther = inventory[bubbleH];
													inventory[bubbleH] = inventory[bestIndex];
													inventory[bestIndex] = hoverOther;
												}
												bubbleH++;
											}
											clickedDown = true;
											break;
									}
								}
								else if (keyCode == -7) {
									clickedDown = true;
								}
								if (clickedDown) {
									subState = 10;
									resetInfoScroll();

									setLeftKeyText("Select");
									setRightKeyText("Close");
								}
								break;
							case 12: // elegir con quién hablar
								cycleNearbyUnit(lastGameAction, keyCode, 12, 13);
								if (subState == 13) {
									// Only units of type 1 get a direct chat session. For any
									// other type, the Send and Back labels are set up for the
									// message field.
									if ((nearbyPlayers[nearbyIndex] != null) && (nearbyPlayers[nearbyIndex].type == 1)) {
										selectedId = nearbyPlayers[nearbyIndex].id;
										chatPartnerName = nearbyPlayers[nearbyIndex].name.toCharArray();
										talkTo(nearbyPlayers[nearbyIndex].id, 0);
										WidgetKit.replaceChars(targetLabel, chatPartnerName);
										targetMessageTime = 0;
									}
									else {
										setLeftKeyText("Send");
										setRightKeyText("Back");
									}
								}
								break;
							case 13: // escribir mensaje
								if (keyCode == -6) {
									// The message is echoed into the local chat log as "name:
									// text" before it is sent. The input is read twice, once for
									// the log and once for sending.
									if (chatField.textLength > 0) {
										WidgetKit.appendText(chatArea, player.name + ": ");
										nameBuffer = WidgetKit.getInputText(chatField);
										if ((nameBuffer != null) && (nameBuffer.length > 0)) {
											WidgetKit.appendChars(chatArea, nameBuffer);
										}
										WidgetKit.appendText(chatArea, "\n");
										sendTextTo(WidgetKit.getInputText(chatField), selectedId);
										WidgetKit.clearInput(chatField);
									}
								}
								else if (keyCode == -7) {
									resetToMainMenu();
									resetInput();
								}
								else {
									WidgetKit.handleMenuKey(chatInput, lastGameAction, keyCode);
								}
								break;
							case 14: // texto de chat propio
								if (keyCode == -6) {
									player.speech = WidgetKit.getInputText(chatField);
									if ((player.speech != null) && (player.speech.length > 0)) {
										// Text is only sent while networkActive holds; the
										// speech bubble shows locally for 6500 ms in either case.
										if (networkActive) {
											sendText(player.speech);
										}
										player.speechTime = 6500;
									}
									wrapText(player);
									moveInputToPanel();
									resetToMainMenu();
								}
								else if (keyCode == -7) {
									moveInputToPanel();
									resetToMainMenu();
								}
								else {
									WidgetKit.handleMenuKey(chatInput, lastGameAction, keyCode);
								}
								break;
							case 15: // invocar un nuevo mensaje o ver mensajes anteriores
								bubbleW = WidgetKit.pressMenuItem(chatMenu, lastGameAction, keyCode);
								if (keyCode == -7) {
									// chatFromMenu records whether chat was opened from the menu
									// (go back to slot menu 9) or by the shortcut (go back to the
									// game view).
									if (chatFromMenu) {
										subState = 9;
									}
									else {
										resetToMainMenu();
										chatFromMenu = true;
									}
								}
								else if ((keyCode == -6) || (lastGameAction == FIRE)) {
									switch (bubbleW) {
										case 0:
											if (collectNearbyUnits(true, 0, true) == 0) {
												if (chatFromMenu) {
													subState = 9;
												}
												else {
													resetToMainMenu();
													chatFromMenu = true;
												}
												showMessage("No one in range.");
											}
											else {
												subState = 12;
											}
											// The scan time is stored so that nearby-unit results
											// can age out.
											lastScanTime = gameTime;
											break;
										case 1:
											// talk to all goes without the chat area, which moveInputToPanel puts back on leaving
											moveInputBack();
											resetInput();
											subState = 14;
											setLeftKeyText("Send");
											setRightKeyText("Back");
											break;
										case 2:
											if (menuList.items.size() > 0) {
												subState = 32;
												fillActionMenu(1);
												setLeftKeyText("Options");
												setRightKeyText("Close");
											}
											else {
												if (chatFromMenu) {
													subState = 9;
												}
												else {
													resetToMainMenu();
													chatFromMenu = true;
												}
												showMessage("No new messages.");
											}
											break;
									}
								}
								break;
							case 20: // mostrar mensaje
								if (keyCode == -7) {
									resetToMainMenu();
								}
								break;
							case 21: // mostrar menú de diálogo
								if (keyCode == -7) {
									resetToMainMenu();
								}
								else {
									WidgetKit.handleMenuKey(talkMenu, lastGameAction, keyCode);
									if ((keyCode == -6) || (lastGameAction == FIRE)) {
										bubbleH = WidgetKit.getMenuSelection(talkMenu);
										// Each menu row maps through choiceIds to a dialog
										// option id; a negative id closes the dialog.
										if (bubbleH >= 0) {
											scanIndex = choiceIds[bubbleH];
											if (scanIndex > -1) {
												talkTo(selectedId, scanIndex);
											}
											else {
												resetToMainMenu();
											}
										}
									}
								}
								break;
							case 23: { // Questbook: lista de misiones
								WidgetKit.handleListKey(questList, lastGameAction, keyCode);
								if (lastGameAction == FIRE) {
									Integer value;
									// The quest entry's data is an Integer id; a null selection,
									// such as an empty list, is ignored.
									if ((value = (Integer) WidgetKit.getSelectedData(questList)) != null) {
										requestQuestDetails(value.intValue());
										showWaitMessage("Looking up\nquestbook entry ..");

										subState = 25;
										leftKeyVisible = false;
										setRightKeyText("Cancel");
									}
								}
								else if (keyCode == -6) {
									subState = 24;
									fillActionMenu(2);
									WidgetKit.setMenuSelection(actionMenu, 0);
									setLeftKeyText("Select");
									setRightKeyText("Back");
								}
								else if (keyCode == -7) {
									resetToMainMenu();
									WidgetKit.setListSelection(questList, 0);
								}
								break;
							}
							case 24: // Questbook: opciones de la misión seleccionada
								WidgetKit.handleMenuKey(actionMenu, lastGameAction, keyCode);
								if ((keyCode == -6) || (lastGameAction == FIRE)) {
									switch (WidgetKit.pressMenuItem(actionMenu, lastGameAction, keyCode)) {
										case 0: // leer
											Integer value;
											if ((value = (Integer) WidgetKit.getSelectedData(questList)) != null) {
												requestQuestDetails(value.intValue());
												showWaitMessage("Looking up\nquestbook entry ..");

												subState = 25;
												leftKeyVisible = false;
												setRightKeyText("Cancel");
											}
											break;
										case 1: // borrar
											if ((value = (Integer) WidgetKit.getSelectedData(questList)) != null) {
												showConfirm("Delete Quest?");
												subState = 27;
											}
											break;
									}
								}
								else if (keyCode == -7) {
									showQuestBook(false, true);
								}
								break;
							case 25: // Leyendo una misión seleccionada
								if (keyCode == -7) {
									resetToMainMenu();
									WidgetKit.setListSelection(questList, 0);
								}
								break;
							case 26:
								if (keyCode == -7) {
									showQuestBook(false, true);
								}
								break;
							case 27: // Confirmar borrado de la misión
								if (keyCode == -6) {
									Integer value;
									if ((value = (Integer) WidgetKit.getSelectedData(questList)) != null) {
										sendDeleteQuest(value.intValue());
									}
									confirming = false;
									leftKeyVisible = false;
									setRightKeyText("Cancel");

									showWaitMessage("Deleting quest ..");

									subState = 28;
								}
								else if (keyCode == -7) {
									confirming = false;
									showQuestBook(false, true);
								}
								break;
							case 28: // Borrando misión seleccionada
								if (keyCode == -7) {
									resetToMainMenu();
									WidgetKit.setListSelection(questList, 0);
								}
								break;
							case 29: // Atacar: elegir objetivo
								cycleNearbyUnit(lastGameAction, keyCode, 29, 30);
								if (subState == 30) {
									// The peaceful-area test uses the centre of the player, offset
									// by size * 5 / 2 pixels from its position.
									if (isPeacefulArea(player.posX + ((player.size * 5) / 2), player.posY + ((player.size * 5) / 2))) {
										showMessage("Cannot fight in\npeaceful area!");
										subState = 29;
									}
									else {
										setLeftKeyText("Attack");
										setRightKeyText("Back");
									}
								}
								break;
							case 30: // Atacar al objetivo elegido
								// If the target leaves the screen margin, the attack mode ends and
								// the message stays visible for 3000 ms.
								if ((nearbyIndex < 0) || ! isOnScreen(nearbyPlayers[nearbyIndex], 28)) {
									targetMessageTime = 3000;
									WidgetKit.setText(targetLabel, "Target too far away.");
									resetToMainMenu();
								}
								else if ((lastGameAction == FIRE) || (keyCode == -6)) {
									hoverUnit = nearbyPlayers[nearbyIndex];
									// When the target is out of range, blocked, or the attack
									// cooldown is still running, the key falls back to the normal
									// nearest-unit interaction.
									if ((hoverUnit == null) || !isInRangeAndClear(hoverUnit, equipped[0]) || (attackTimer > 0)) {
										interactNearest();
									}
									else {
										if (equipped[0] != null) {
											attackDelay = (3800 - (equipped[0].attackRate * 400));
										}
										else {
											attackDelay = 1400;
										}
										attackTimer = attackDelay;
										sendAttack(hoverUnit.id);

										// These timers start the local hit flash and health bar
										// right away, without waiting for the server.
										hoverUnit.projectileTime = 450;
										hoverUnit.statusTime = 1500;
										hoverUnit.statusBlinkTime = 450;
										hoverUnit.statusBlinkOn = true;
										hoverUnit.statusType = 0;

									}
									hoverUnit = null;
								}
								else if (keyCode == -7) {
									setLeftKeyText("Sel. Target");
									setRightKeyText("Back");
									if (collectNearbyUnits(false, 0, true) == 0) {
										showDialog("No one in range.", screen, 0);
									}
									else {
										subState = 29;
									}
									lastScanTime = gameTime;
								}
								else {
									startWalking(lastGameAction);
								}
								break;
							case 32: // Lista de mensajes recibidos
								WidgetKit.handleListKey(menuList, lastGameAction, keyCode);
								if (lastGameAction == FIRE) {
									readMessage();
								}
								else if (keyCode == -6) {
									subState = 33;
									WidgetKit.setMenuSelection(actionMenu, 0);
									setLeftKeyText("Select");
									setRightKeyText("Back");
								}
								else if (keyCode == -7) {
									resetToMainMenu();
									WidgetKit.setListSelection(menuList, 0);
								}
								break;
							case 33: // Opciones del mensaje
								WidgetKit.handleMenuKey(actionMenu, lastGameAction, keyCode);
								if ((keyCode == -6) || (lastGameAction == FIRE)) {
									switch (WidgetKit.pressMenuItem(actionMenu, lastGameAction, keyCode)) {
										case 0:
											readMessage();
											break;
										case 1:
											int choice = WidgetKit.getListSelection(menuList);
											removeMessageRow(choice);
											subState = 32;
											setLeftKeyText("Options");
											setRightKeyText("Close");
											break;
									}
								}
								else if (keyCode == -7) {
									subState = 32;
									setLeftKeyText("Options");
									setRightKeyText("Close");
								}
								break;
							case 77: // repartir puntos de atributo
								if ((lastGameAction == FIRE) || (keyCode == -6)) {
									// Stats only change while points remain; at 0 the key is
									// ignored.
									if ((player == null) || (player.points <= 0)) {
										break;
									}
									switch (attributeCursor) {
										case 0:
											player.health += statValues[0];
											totalHealth += statValues[0];
											writeNumber(healthLabel, totalHealth, 12, 16, true);
											break;
										case 1:
											player.mana += statValues[1];
											totalMana += statValues[1];
											writeNumber(manaLabel, totalMana, 12, 16, true);
											break;
										case 2:
											player.damage += statValues[2];
											totalDamage += statValues[2];
											writeNumber(damageLabel, totalDamage, 12, 16, true);
											break;
										case 3:
											player.attack += statValues[3];
											totalAttack += statValues[3];
											writeNumber(attackLabel, totalAttack, 12, 16, true);
											break;
										case 4:
											// The defense and skill rows add to totalDefense and
											// totalSkill. Those fields are the running bonus
											// totals for these rows.
											player.defense += statValues[4];
											totalDefense += statValues[4];
											writeNumber(defenseLabel, totalDefense, 12, 16, true);
											break;
										case 5:
											player.skill += statValues[5];
											totalSkill += statValues[5];
											writeNumber(skillLabel, totalSkill, 12, 16, true);
											break;
										case 6:
											player.magic += statValues[6];
											totalMagic += statValues[6];
											writeNumber(magicLabel, totalMagic, 12, 16, true);
											break;
										default:
											return;
									}
									player.points--;
									if (player.points == 0) {
										leftKeyVisible = false;
									}
									writeNumber(attributeLabel, player.points, 18, 20, false);
									// el servidor numera el daño en último lugar
									bubbleH = attributeCursor;
									if (bubbleH == 2) {
										bubbleH = 6;
									}
									else if (bubbleH > 2) {
										bubbleH--;
									}
									sendAttributeIncrease(bubbleH);
								}
								else if (lastGameAction == DOWN) {
									attributeCursor = ((attributeCursor + 1) % 7);
								}
								else if (lastGameAction == UP) {
									attributeCursor--;
									if (attributeCursor < 0) {
										attributeCursor = 6;
									}
								}
								else if (keyCode == -7) {
									resetToMainMenu();
								}
								break;
							case 80: // iniciar compra
								cycleNearbyUnit(lastGameAction, keyCode, 80, 81);
								if (subState == 81) {
									// Vaciar la lista de la tienda
									for (int s = 0; s < shopItems.length; s++) {
										shopItems[s] = null;
									}
									shopSelectedIndex = 0;
									shopItemCount = 0;
									resetInfoScroll();

									setLeftKeyText("Buy");
									setRightKeyText("Close");
									sellerId = selectedId;
									selectedId = 0;
									requestWares(sellerId);
								}
								break;
							case 81:
								bubbleH = shopSelectedIndex;
								if (!moveGridCursor(lastGameAction, false)) {
									if ((lastGameAction == FIRE) || (keyCode == -6)) {
										buyShopItem(shopSelectedIndex);
									}
									else if (keyCode == -7) {
										shopSelectedIndex = 0;
										resetToMainMenu();
									}
								}
								break;
							case 90:
								if (!WidgetKit.handleKey(salePanel, lastGameAction, keyCode)) {
									clickedDown = false;
									if ((lastGameAction == FIRE) || (keyCode == -6)) {
										if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null)) {
											int amount;
											// An amount of 0 (or unreadable input) is rejected.
											// Stackable items must not go above their stack size;
											// single items (quantity <= 0) accept any non-zero
											// amount.
											if (((amount = charsToInt(WidgetKit.getInputText(saleAmountField))) != 0) && ((inventory[bagSelectedIndex].count <= 0) || (amount <= inventory[bagSelectedIndex].count))) {
												inventory[bagSelectedIndex].price = 1;
												inventory[bagSelectedIndex].saleQuantity = amount;
												sendSaleOffer(inventory[bagSelectedIndex].id, amount);
												clickedDown = true;
											}
											else {
												showMessage("Invalid amount!\nMin.: 1\nMax.: " + inventory[bagSelectedIndex].count);
											}
										}
										else {
											showMessage("Could not set for sale.\nItem was removed!");
											clickedDown = true;
										}
									}
									else if (keyCode == -7) {
										clickedDown = true;
									}
									if (clickedDown) {
										setLeftKeyText("Select");
										setRightKeyText("Close");
										subState = 10;
										resetInfoScroll();
									}
								}
								break;
							case 94:
								clickedDown = false;
								// Up raises the drop amount to the next multiple of 5, by 5 below
								// 50 and by 10 from 50. At the maximum it wraps to 5. For example,
								// 47 goes to 52 and then to 50; 50 goes to 60. Up and down do
								// nothing once a network update has emptied the slot.
								if ((lastGameAction == UP) && (inventory[bagSelectedIndex] != null)) {
									bestIndex = charsToInt(WidgetKit.getInputText(dropField));
									if ((bestIndex == inventory[bagSelectedIndex].count) || (bestIndex == 999)) {
										bestIndex = 5;
									}
									else {
										if (bestIndex >= 50) {
											bestIndex += 10;
										}
										else {
											bestIndex += 5;
										}
										if ((bestIndex % 5) != 0) {
											bestIndex -= (bestIndex % 5);
										}
									}
									// Any result outside 1..quantity is set to the whole stack,
									// and the value is never above 999, the field's limit.
									if ((bestIndex > (inventory[bagSelectedIndex].count)) || (bestIndex < 1)) {
										bestIndex = inventory[bagSelectedIndex].count;
									}
									if (bestIndex > 999) {
										bestIndex = 999;
									}
									nameBuffer = intToChars(bestIndex);
									WidgetKit.replaceChars(dropField, nameBuffer);
									nameBuffer = null;
								}
								else if ((lastGameAction == DOWN) && (inventory[bagSelectedIndex] != null)) {
									bestIndex = charsToInt(WidgetKit.getInputText(dropField));
									// Down lowers the amount by 5 below 60 and by 10 from 60, then
									// rounds up to a multiple of 5. Values 6 to 9 go to 5; exactly
									// 10 goes to 5 as well, and 5 wraps to the full stack.
									if (((bestIndex - 5) < 5) && ((bestIndex - 5) > 0)) {
										bestIndex = 5;
									}
									else if ((bestIndex - 5) == 0) {
										bestIndex = inventory[bagSelectedIndex].count;
									}
									else {
										if (bestIndex >= 60) {
											bestIndex -= 10;
										}
										else {
											bestIndex -= 5;
										}
										if ((bestIndex % 5) != 0) {
											bestIndex += (5 - (bestIndex % 5));
										}
									}
									if ((bestIndex < 1) || (bestIndex > (inventory[bagSelectedIndex].count))) {
										bestIndex = inventory[bagSelectedIndex].count;
									}
									if (bestIndex > 999) {
										bestIndex = 999;
									}
									nameBuffer = intToChars(bestIndex);
									WidgetKit.replaceChars(dropField, nameBuffer);
									nameBuffer = null;
								}
								else if ((lastGameAction == FIRE) || (keyCode == -6)) {
									if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null)) {
										int amount = charsToInt(WidgetKit.getInputText(dropField));
										dropItem(bagSelectedIndex, amount);
										clickedDown = true;
									}
									else {
										showMessage("Could not drop item.\nItem was removed.");
										clickedDown = true;
									}
								}
								else if (keyCode == -7) {
									clickedDown = true;
								}
								if (clickedDown) {
									setLeftKeyText("Select");
									setRightKeyText("Close");
									subState = 10;
									resetInfoScroll();
								}
								break;
						}
						return;
					}
			}
		}
		else {
			switch (cursorState) {
				case 1:
					// Cerrar aviso
					if ((lastGameAction == FIRE) || (keyCode == -6)) {
						cursorState = 0;
					}
					break;
				case 2:
					// Menú de opciones
					bubbleW = WidgetKit.pressMenuItem(optionsMenu, lastGameAction, keyCode);
					if ((keyCode == -6) || (lastGameAction == FIRE)) {
						switch (bubbleW) {
							case 0: // Ajustes de sonido
								cursorState = 3;
								WidgetKit.setMenuSelection(soundMenu, 0);
								menuLeftKeyVisible = false;
								break;
							case 1: // Estadísticas de tráfico
								// The total traffic shown is bytes received plus a base offset
								// plus bytes sent, divided by 1000 for KB.
								showMessage("Total Network Traffic:\n\n" + ((bytesRead + bytesBase + NetworkManager.getBytesSent()) / 1000) + " KB");
								break;
							case 2: // Créditos
								cursorState = 4;
								creditsPage = 0;
								// With networkActive the credits are requested from the server
								// page by page; otherwise fixed text is shown.
								if (networkActive) {
									requestCredits();
									setMenuLeftKeyText("More");
								}
								else {
									WidgetKit.setText(creditsLabel, "Fantasy Worlds: Rhynn\n\nby Example Studio\n\n(c) 2000-2005\n\nhttp://studio.example");
									menuLeftKeyVisible = false;
								}
								break;
							case 3: // Salir
								showConfirm("Really Exit?");
								// The exit prompt is handled at the top of the cursorState 0
								// branch, so the overlay is closed here.
								exitPrompt = true;
								cursorState = 0;
								break;
							default:
								break;
						}
					}
					else if (keyCode == -7) {
						cursorState = 0;
					}
					break;
				case 3:
					// Ajuste de sonido
					WidgetKit.handleMenuKey(soundMenu, lastGameAction, keyCode);
					// Sound settings only react when a player exists and sound is supported.
					if ((soundPlayer != null) && soundSupported) {
						bubbleW = WidgetKit.getMenuSelection(soundMenu);
						if (((keyCode == -6) || (lastGameAction == FIRE)) && (bubbleW == 0)) {
							if (musicOn) {
								WidgetKit.setLabelText(musicLabel, "Music:  OFF", false);
								if (soundPlayer != null) {
									soundPlayer.stopPlayback();
									musicOn = false;
								}
							}
							else {
								WidgetKit.setLabelText(musicLabel, "Music:  ON", false);
								musicOn = true;
								playSound(0, -1L);
							}
						}
						else if (keyCode == -7) {
							cursorState = 2;
							menuLeftKeyVisible = true;
						}
						else if (bubbleW == 1) {
							// Volume changes in steps of 10 and stays within 0 to 100; it only
							// changes while trackIndex points to a valid track.
							if ((lastGameAction == LEFT) && (soundVolume >= 10) && (trackIndex >= 0) && (trackIndex < musicTracks.length)) {
								soundVolume -= 10;
								if (soundPlayer != null) {
									soundPlayer.setVolume(soundVolume);
								}
							}
							else if ((lastGameAction == RIGHT) && (soundVolume <= 90) && (trackIndex >= 0) && (trackIndex < musicTracks.length)) {
								soundVolume += 10;
								if (soundPlayer != null) {
									soundPlayer.setVolume(soundVolume);
								}
							}
						}
					}
					break;
				case 4:
					// Mostrar créditos
					if (keyCode == -7) {
						cursorState = 2;
						setMenuLeftKeyText("Select");
						WidgetKit.setText(creditsLabel, "\n\nloading credits...\n\n\nplease wait");
				    } else if (((keyCode == -6) || (lastGameAction == FIRE)) && networkActive) {
				    	requestCredits();
				    }
					break;
				case 5:
					// Cerrar aviso y continuar
					if ((lastGameAction == FIRE) || (keyCode == -6)) {
						cursorState = 0;
						// Closing this notice on screen 24 moves on to screen 25; the menu's right key
						// label, hidden by the death notice, shows again.
						if(screen == 24) {
							screen = 25;
							subState = 0;
						}
						menuRightKeyVisible = true;
					}
					break;
			}
		}
	}


  // Clears the action slots, shows a wait message and sends the request.
	private void talkTo(int npcId, final int choiceId)
	{
		this.leftKeyVisible = false;

		this.setRightKeyText("Cancel");
    WidgetKit.setText(this.talkText, "... Please wait ...");

    // All three action slots are cleared, along with the chosen option, before the request is
    // sent, so a late key press cannot act on an old choice.
    for (int ii=0; ii < 3; ii++) {
      graphics.WidgetKit.clearText(this.talkChoices[ii]);
      graphics.WidgetKit.setMenuSelection(this.talkMenu, -1);
  		this.talkChoices[ii].focusable = false;
  		this.talkChoices[ii].itemId = -1;
      this.choiceIds[ii]    = 0;
    }
		this.choiceCount = -1;
		this.dialogOptionIndex = -1;

		this.subState = 20;

		this.sendTalk(npcId, choiceId);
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
  private void handleMenuAction(int slot)
  {
    switch  (slot) {
      case  -1: /* Do nothing */ return;
      case  0: // Select a target
        this.setLeftKeyText("Sel. Target");
        setRightKeyText("Back");
        if  (this.collectNearbyUnits(true, 0, true) == 0) {
    	    this.showDialog("No one in range.", this.screen, 0);
    	  } else {
            this.subState             = 29;
    	  }
        this.lastScanTime = gameTime;
       break;
      case  1:
        this.setLeftKeyText("Select");
        setRightKeyText("Close");
        this.subState         = 10;
        this.resetInfoScroll();
        this.selectedItem           = null;
        this.fillItemMenu(0);
        return;
      case  2:
    	  if (player == null) break;

       if (player.points > 0)
       {
         this.setLeftKeyText("Add Point");
       } else
       {
      	 this.leftKeyVisible = false;
       }
       this.setRightKeyText("Back");
       this.updateInfoText();
       this.subState         = 77;
       return;
     case  3:
       graphics.WidgetKit.setMenuSelection(this.chatMenu,  0);
       graphics.WidgetKit.center(this.chatMenu, 0, 0, viewWidth,  fullHeight);
       this.subState = 15;
    	  if (!chatFromMenu)
    	 {
         this.setLeftKeyText("Select");
         setRightKeyText("Back");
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
       if (this.questList.items.size() > 0) {
        this.showQuestBook(false, true);
      } else this.showMessage("There are currently\nno active quests.");
      return;
    }

  }

/*-------------------------------------------------------------------------*/
  private void readMessage()
  {
    if  (this.menuList.items.size() > 0) {
      final int  index  = WidgetKit.getListSelection(this.menuList);
      // messageSenders maps a list position to a character id. The id is used as a string key into
      // units.
      this.selectedId   = this.messageSenders[index];
      this.hoverUnit    = (ListState) this.units.get(""+ this.selectedId);
      this.chatPartnerName     = (this.hoverUnit != null) ?
        this.hoverUnit.name.toCharArray() : null;

     this.hoverUnit = null;
      // A list image index of 1 opens the chat entry with that row's data. The row is then removed
      // from menuList in every case.
      if  (WidgetKit.getListImageIndex(this.menuList, index) == 1) {
        this.chatField.maxChars = maxMessageLength;
        this.subState             = 13;
        WidgetKit.replaceChars(this.chatArea,
          (char[]) WidgetKit.getSelectedData(this.menuList));
        this.setLeftKeyText("Send");
        this.setRightKeyText("Back");
      }
      this.removeMessageRow(index);
    } else if  (this.subState == 33) {
      this.subState             = 32;
      this.setLeftKeyText("Options");
      this.setRightKeyText("Close");
    }
  }

  // Removes a row of menuList; the sender slots after it move down with the rows.
  private void removeMessageRow(final int index)
  {
    WidgetKit.removeListItem(this.menuList, index);
    System.arraycopy(this.messageSenders, index + 1, this.messageSenders, index, this.messageSenders.length - index - 1);
  }

  private void selectCharacter()
  {
    if  ((this.menuList.items.size() > 0) && (WidgetKit.getSelectedData(this.menuList) != null)) {
      this.screen       = 10;
      this.showWaitMessage("Selecting character..");
      // Start game logic
      this.leftKeyVisible = false;
      player       = (ListState)WidgetKit.getSelectedData(menuList);

      this.walkDirection        = 2;
      this.player.direction        = 2;
	  // set last stats
      	totalHealth  = player.maxHealth;
        totalMana  = player.maxMana;
		totalAttack  = player.attack;
		totalDefense  = player.defense;
		totalSkill  = player.skill;
		totalMagic  = player.magic;
		totalDamage  = player.damage;
		totalHealthFill  = player.healthRegen;
		totalManaFill  = player.manaRegen;
      characterListOpen        = false;
      this.characterClass          = player.image;
      this.selfId         = player.id;

      this.sendSelectCharacter(this.selfId);
    } else {
      this.showDialog("No character selected", 11,  0);
      if  (this.subState == 70) {
        this.setLeftKeyText("Options");
      }
    }
  }

/*-------------------------------------------------------------------------*/
  private boolean startWalking(int gameAction)
  {
    // A mode is changed only while actionCooldown is 0 or less. When the cooldown is still
    // running, true is returned and nothing changes.
    if  (this.actionCooldown <= 0) {
      switch  (gameAction) {
        case  UP:
          // syncPending is set only when the mode actually changes. Pressing the current mode again
          // leaves syncPending as it was.
          if  (this.walkDirection != 0) this.syncPending = true;
          this.walkDirection         = 0;
          this.walking = true;
          break;
        case  LEFT:
          if  (this.walkDirection != 3) this.syncPending = true;
          this.walkDirection         = 3;
          this.walking = true;
          break;
        case  RIGHT:
          if  (this.walkDirection != 1) this.syncPending = true;
          this.walkDirection         = 1;
          this.walking = true;
          break;
        case  DOWN:
          if  (this.walkDirection != 2) this.syncPending = true;
          this.walkDirection         = 2;
          this.walking = true;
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
		final int gameAction, final int keyCode,
		final int state, final int confirmState)
	{
		final int oldIndex  = this.nearbyIndex;

		// FIRE or key code -6 confirms the target. Any other input moves the cursor, and key code
		// -7 instead goes back to the main menu.
		if  ((gameAction != FIRE) && (keyCode != -6)) {
			switch  (gameAction) {
				case  UP    : this.nearbyIndex++; break;
				case  LEFT    : this.nearbyIndex--; break;
				case  RIGHT    : this.nearbyIndex++; break;
				case  DOWN    : this.nearbyIndex--; break;
				default :
					if  (keyCode == -7) {
						this.resetToMainMenu();
						this.nearbyIndex = 0;
					}
					break;
			}
		} else {
			this.subState     = confirmState;
			if  ((this.nearbyIndex >= 0) &&
			   	 (this.nearbyIndex < this.nearbyPlayers.length)) {
				this.hoverUnit	= this.nearbyPlayers[this.nearbyIndex];
				if  (this.hoverUnit != null) {
					this.selectedId = this.hoverUnit.id;
					this.chatPartnerName   = this.hoverUnit.name.toCharArray();
				}
				this.hoverUnit     = null;
			}
		}

    // Going below zero wraps to the last filled slot. Going past the end, or onto a null slot,
    // wraps to the first filled slot. If no slot is filled, the index ends at 0.
    if  (this.nearbyIndex < 0) {
      this.nearbyIndex  = this.nearbyPlayers.length - 1;
      while ((this.nearbyIndex > 0) && (this.nearbyPlayers[this.nearbyIndex] == null)) this.nearbyIndex--;
    } else if  ((this.nearbyIndex >= this.nearbyPlayers.length) ||
                (this.nearbyPlayers[this.nearbyIndex] == null)) {
      this.nearbyIndex  = 0;
      while  ((this.nearbyIndex < this.nearbyPlayers.length) &&
              (this.nearbyPlayers[this.nearbyIndex] == null))
			this.nearbyIndex  += 1;
      if  (this.nearbyIndex == this.nearbyPlayers.length) this.nearbyIndex = 0;
		}

		if  (oldIndex != this.nearbyIndex) {
			if  ((this.nearbyPlayers[this.nearbyIndex] != null) &&
                    (this.subState == state)) {
        graphics.WidgetKit.setText(this.targetLabel, this.nearbyPlayers[this.nearbyIndex].name +
        " (L." + this.nearbyPlayers[this.nearbyIndex].level + ")");
			}
		}
	}

/*-------------------------------------------------------------------------*/
	private boolean isOnScreen(final Effect unit, int margin)
	{
		if ((unit != null) &&
			((unit.posX + (unit.size  * 5)) > (this.cameraX - margin)) &&
			 (unit.posX < (this.cameraX + viewWidth + margin)) &&
			((unit.posY + (unit.size * 5)) > (this.cameraY - margin)) &&
			 (unit.posY < (this.cameraY + viewHeight + margin)) ) {
			 return true;
		}

		return false;
	}

/*-------------------------------------------------------------------------*/
	// Moves a cursor over a grid of two rows of 11 cells.
	private boolean moveGridCursor(final int gameAction, final boolean inBag)
	{
		int index;

		if  (inBag) {
			index = this.bagSelectedIndex;
		} else {
			index = this.shopSelectedIndex;
		}

    boolean result = true;

		switch  (gameAction) {
    	case  UP:
        // The grid is 2 rows of 11 cells (indices 0..21). Up and down move by 11, and left and
        // right stop at 0 and 21 rather than wrapping.
        if  (index > 10) index -= 11;
        break;
    	case  LEFT:
        if  (index > 0) index--;
        break;
    	case  RIGHT:
        if  (index < 21) index++;
        break;
    	case  DOWN:
        if  (index < 11) index += 11;
        break;
    	default      :
        result  = false;
    }

		if  (inBag) {
			this.bagSelectedIndex = index;
		} else this.shopSelectedIndex = index;
    this.resetInfoScroll();

		return  result;
	}

/*-------------------------------------------------------------------------*/
	private void resetInput()
	{
		graphics.WidgetKit.clearText(this.chatArea);
		graphics.WidgetKit.clearInput(this.chatField);
		graphics.WidgetKit.setMenuSelection(this.chatInput, 1);
    this.chatPartnerName = null;
    this.selectedId = -1;
	}

/*-------------------------------------------------------------------------*/
	private void moveInputToPanel()
	{
		// chatInput is grown upward by chatArea's height plus 1 to make room for chatArea.
		// moveInputBack takes back the same amount, so the two calls must stay in pairs.
		this.chatInput.height  += (this.chatArea.height + 1);
    this.chatInput.y -= (this.chatArea.height + 1);
    this.chatField.maxChars = maxMessageLength;
    graphics.WidgetKit.clearInput(this.chatField);
    WidgetKit.setMenuItem(this.chatInput, this.chatArea, 0);
    this.resetInput();
	}

/*-------------------------------------------------------------------------*/
	private void moveInputBack()
	{
    this.chatInput.height  -= (this.chatArea.height + 1);
    this.chatInput.y += (this.chatArea.height + 1);
    this.chatField.maxChars = maxSpeechLength;
    WidgetKit.setMenuItem(this.chatInput, null, 0);
	}

/*-------------------------------------------------------------------------*/
	private void showQuestBook(final boolean details, final boolean switchState)
	{
	 // Position menu
		if  (switchState) {
		 if  (details) {
       this.subState               = 26;
       this.leftKeyVisible           = false;
       this.setRightKeyText("Back");
		 } else {
       this.subState               = 23;
       WidgetKit.setListSelection(this.questList, 0);
       this.setLeftKeyText("Options");
       this.setRightKeyText("Close");
		 }
		}

		// Show/Hide state screen
		boolean show = !details;
		// Child 0 of questBook is shown when details is false, and every other child is shown when
		// details is true.
		for (int ii=0; ii < this.questBook.children.length; ii++) {
			this.questBook.children[ii].visible         = show;
			if  (ii == 0) show = !show;
		}
	}

/*-------------------------------------------------------------------------*/
  private void showCharacterRanking()
  {
    graphics.WidgetKit.clearText(this.rankingText);
    graphics.WidgetKit.setLabelText(this.passwordLabel,  "Top 5 characters:", false);
    this.passwordLabel.y  =
      (this.barTop.y +  this.barTop.height + 42);
    graphics.WidgetKit.centerHorizontally(this.passwordLabel,  0, viewWidth);
		this.rankingText.y = this.passwordLabel.y + this.passwordLabel.height + 10;

    if  ((this.worldName != null) && (this.worldName.length() > 0)) {
    		graphics.WidgetKit.setLabelText(this.usernameLabel,
    		  "Loading "+this.worldName, false);
    } else graphics.WidgetKit.setLabelText(this.usernameLabel, "Entering world..", false);

    this.usernameLabel.y  =
      (this.barTop.y - font.cellHeight - 2);
    graphics.WidgetKit.centerHorizontally(this.usernameLabel, 0, viewWidth);

    this.requestRanking(0, 5);
  }

/*-------------------------------------------------------------------------*/
	private synchronized int collectNearbyUnits(
		final boolean update, final int innerRange, final boolean log)
	{
		if  (this.player == null) return  0;

		int cellIndex  = 0;
		final int rangeL = this.cameraX  - innerRange;
		final int rangeU = this.cameraY  - innerRange;
		final int rangeR = this.cameraX + viewWidth  + innerRange;
		final int rangeD = this.cameraY + viewHeight + innerRange;
		// The pointer picked before the refresh is kept so the selection can follow the same unit
		// after the buffer is refilled and sorted.
		final ListState oldPointer   = this.nearbyPlayers[this.nearbyIndex];

		this.nearbyIndex    = 0;
    final Enumeration candidates  = this.units.elements();

		// At most nearbyPlayers.length (16) units are gathered; any further cached entries are
		// skipped for this pass.
		while  (candidates.hasMoreElements() && (cellIndex < this.nearbyPlayers.length)) {

			// Load targets
			final ListState unit  = (ListState) candidates.nextElement();
			if  (unit == null) continue;
			// The player's own entry in units is left out, so it can never be chosen as a
			// target.
			if  (unit.id == this.selfId) continue;

      // Check if a player is nearby
      final int unitRight   = unit.posX + (unit.size * 5);
			final int unitDown    = unit.posY + (unit.size * 5);
			// The 3-unit margin means a unit must reach at least 3 units into the widened view
			// rectangle to count as nearby.
			if  ((unitRight < 3 + rangeL) || (unit.posX > (rangeR - 3)) ||
              (unitDown < 3 + rangeU) || (unit.posY > (rangeD - 3))) {
				continue;
			}

      // Add player to buffer
			this.nearbyPlayers[cellIndex] = unit;
			if  (!log && (this.nearbyPlayers[cellIndex] != null) &&
				(this.nearbyPlayers[cellIndex] == oldPointer)) {
				this.nearbyIndex = cellIndex;
			}

			final int ix  = this.player.posX + (this.player.size * 5) / 2;
			final int iy  = this.player.posY + (this.player.size * 5) / 2;

			// Sort by distance to myself.
			final int vv   = unit.posX + (unit.size * 5) / 2;
			final int vw   = unit.posY + (unit.size * 5) / 2;
			// The squared distance is stored with no square root. It is only used for ordering,
			// where the square keeps the same order.
			this.nearbyDistances[cellIndex] = ((ix - vv) * (ix - vv)) +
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
			graphics.WidgetKit.clearText(this.targetLabel);
		} else {
			if ((log || (this.nearbyPlayers[this.nearbyIndex] != oldPointer))) {
				graphics.WidgetKit.setText(this.targetLabel, this.nearbyPlayers[this.nearbyIndex].name + " (L." + this.nearbyPlayers[this.nearbyIndex].level + ")");
			}
		}

		return  result;
	}

/*-------------------------------------------------------------------------*/
	private void sortNearbyByDistance(int ii)
	{
		// This is a bubble sort over the first ii entries. nearbyDistances and nearbyPlayers are swapped
		// together so each distance stays with its unit.
		while  (--ii >= 0) {
      for (int jj=0;jj < ii; jj++) {
			if  (this.nearbyDistances[jj] > this.nearbyDistances[jj + 1]) {
				// Swap positions
				int oldKey  = this.nearbyDistances[jj];
				this.nearbyDistances[jj]   = this.nearbyDistances[jj + 1];
				this.nearbyDistances[jj + 1] = oldKey;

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
		this.walking     = false;
		this.syncPending   = false;
		this.subState    = 0;
    this.cursorState    = 0;
		this.setLeftKeyText("Action");
		this.setRightKeyText("Game");
	}

/*-------------------------------------------------------------------------*/
  private void showWaitMessage(final String text)
	{
		graphics.WidgetKit.setLabelText(this.waitMessage, text, true);
    graphics.WidgetKit.center(this.waitMessage, 0, 0, viewWidth,  fullHeight);
	}

/*-------------------------------------------------------------------------*/
  protected final void keyReleased(int keyCode)
  {
    this.walking   = false;
  }

/*-------------------------------------------------------------------------*/
  protected final void keyRepeated(int keyCode)
  {
  }

/*-------------------------------------------------------------------------*/
  private void setErrorInfo(
    char num0, char num1, char num2, char num3,
    int timeout, int returnScreen, int returnSubState,
    String message, String leftKey, String rightKey)
  {
    awaitedType[0]  = num0;
    awaitedType[1]  = num1;
    awaitedType[2]  = num2;
    awaitedType[3]  = num3;
    // A null message falls back to the network timeout text.
    if (message == null) {
      this.errorMessage = "Network timeout!";
    } else this.errorMessage  = message;
    this.errorSubState  = returnSubState;
    this.errorScreen    = returnScreen;
    this.errorLeftKey   = leftKey;
    this.errorRightKey  = rightKey;
    // The timeout is given in seconds and stored in milliseconds, e.g. 30 becomes 30000.
    this.countdownMs  = timeout * 1000;
  }


	/**
	 * Processes one incoming server message; bytes 1 to 3 hold its type code.
	 */
	private boolean handlePacket(byte[] packet) {
		if (packet != null) {
			bytesRead += packet[0];
			if (showByteCounter) {
				updateByteCounter();
			}
			if (debugLevel >= 2) {
				System.out.println("Message " + ((char) packet[1]) + ((char) packet[2]) + ((char) packet[3]));
			}
			if (countdownMs > 0) { // Stop the countdown once the awaited message arrives
				clickedUp = true;
				for (byteIndex = 0; byteIndex < 4; byteIndex++) {
					if (awaitedType[byteIndex] != 0 && awaitedType[byteIndex] != (char) packet[byteIndex + 1]) {
						clickedUp = false;
						break;
					}
				}
				if (clickedUp) {
					countdownMs = -1;
				}
			}
			if (packet[1] == 's') {
				if (packet[2] == 'g' && packet[3] == 's') {
					if (screen == 6) {
						byteIndex = packet[4];
						countA = packet[5];
						countB = packet[6];
						countC = packet[7];
						if (byteIndex < 0) {
							byteIndex += 256;
						}
						if (countA < 0) {
							countA += 256;
						}
						if (countB < 0) {
							countB += 256;
						}
						if (countC < 0) {
							countC += 256;
						}
						scratchText = byteIndex + "." + countA + "." + countB + "." + countC;
						WidgetKit.addItem(menuList, readString(packet, 9, packet[8]), scratchText);
						scratchText = null;
					}
				} else if (packet[2] == 'g' && packet[3] == 'i') {
					int patch = 0;
					byte major = packet[8];
					int minor;
					if ((minor = packet[9] / 10) == 0) {
						minor = packet[9] % 10;
					} else {
						patch = packet[9] % 10;
					}
					if (major < 1 || major == 1 && (minor < 2 || minor == 2 && patch <= 0)) {
						if (debugLevel > 0) {
							System.out.println("Using version: " + packet[8] + "." + packet[9] + " OK.");
						}
						screen = 1;
						drawLoginMenu();
						setLeftKeyText("Select");
					} else {
						if (debugLevel > 0) {
							System.out.println("Error: Server requires client version: " + packet[8] + "." + packet[9]);
						}
						reset();
						disconnect();
						showDialog("Server requires version:\n1.2.0\n\nGet new version at:\nwww.mobile-rpg.example", 0, 1);
						connectFailed = false;
						connectDelayFrames = 0;
					}
				} else {
					if (packet[2] == 'l' && packet[3] == 'g') {
						sendJoinGame("FantasyWorlds");
						return true;
					} else if (packet[2] == 'l' && packet[3] == 'f') {
						screen = 9;
						leftKeyVisible = true;
						return true;
					} else if (packet[2] == 'l' && packet[3] == 'o') {
						selfId = 0;
						userId = 0;
						if (screen != 12 && screen != 9 && screen != 1) {
							isOnline = false;
							networkActive = false;
							screen = 24;
							showDialog("Server disconnected.\nLogin again.\nExit.", 20, 0);
						}
						return true;
					}
				}
				return false;
			} else if (packet[1] == 'g') {
				if (packet[2] == 'j' && packet[3] == 'o') {
					if (activeWorld == null) {
						activeWorld = "FantasyWorlds";
						if (screen == 13) {
							sendRegister(loginName, loginPassword);
						} else {
							gameLogin(loginName, loginPassword);
						}
					} else if (travelPending) {
						if (debugLevel >= 2) {
							System.out.println("requesting: " + travelWorldId);
						}
						requestMapRows(travelWorldId);
						awaitingWorld = true;
						screen = 16;
						subState = 0;
						activeWorld = worldName;
						travelPending = false;
					}
					return true;
				} else if (packet[2] == 'l' && packet[3] == 'g') {
					if (activeWorld != null) {
						showCharacterRanking();
						screen = 15;
					}
				}
				return false;
			} else if (packet[1] == 'a') {
				if (packet[2] == 'p' && packet[3] == 'd') {
					// One row of the tile map
					mapRowCount++;
					int offset = packet[4] * mapWidth;
					if (packet[4] >= 0 && mapWidth <= tileMap.length && 5 + mapWidth <= packet.length) {
						for (int n = 0; n < mapWidth; n++) {
							if (packet[4] < tileMap[n].length) {
								tileMap[(n + offset) % mapWidth][(n + offset) / mapWidth] = packet[5 + n];
							}
						}
					}
					return true;
				} else if (packet[2] == 'p' && packet[3] == 'c' && packet[4] == 'i' && (subState == 55 || screen == 10 || forceWorldReload)) {
					units.clear();
					mapObjects.clear();
					units.put(selfId + "", player);
					int page;
					if ((page = readShort(packet[5], packet[6])) != travelWorldId || forceWorldReload) {
						forceWorldReload = false;
						travelWorldId = page;
						if (packet[0] > 15) {
							worldName = readString(packet, 16, packet[15]);
							worldServer = readString(packet, 17 + worldName.length(), 16 + worldName.length() < packet.length ? packet[16 + worldName.length()] : 0);
						}
						if (!serverAddress.equals(worldServer)) {
							// The world runs on another server
							forceWorldReload = true;
							reset();
							disconnect();
							serverAddress = worldServer;
							connect();
							screen = 4;
						} else {
							walking = false;
							syncPending = false;
							if (worldName == null || worldName.equals("")) {
								showDialog("Cannot load playfield.", 20, 0);
							} else {
								travelPending = true;
								showWaitMessage("Travelling to\nworld..");
								screen = 10;
								subState = 0;
								if (player != null && units != null) {
									units.clear();
									units.put(selfId + "", player);
									if (mapObjects != null) {
										mapObjects.clear();
									}
								}
								if (activeWorld == null || activeWorld.equals("FantasyWorlds")) {
									showCharacterRanking();
									screen = 15;
								} else {
									sendGetList();
								}
								panelX = worldName.length() + worldServer.length();
								byteIndex = 18 + panelX;
								countA = 17 + panelX < packet.length ? byteIndex + packet[17 + panelX] - 1 : byteIndex - 1;
								if (countA >= packet.length) {
									countA = packet.length - 1;
								}
								enemyImageIndex = 0;
								enemyImageCount = 0;
								if (countA >= byteIndex) {
									enemyImageCount = countA - byteIndex + 1;
									enemyImageIds = new byte[enemyImageCount];
									System.arraycopy(packet, byteIndex, enemyImageIds, 0, enemyImageCount);
									enemyImageIndex = 0;
									clickedUp = false;
									// Drop the enemy images the new world does not use
									for (byteIndex = 0; byteIndex < enemyImages.length; byteIndex++) {
										clickedUp = false;
										for (countA = 0; countA < enemyImageIds.length && !clickedUp; countA++) {
											if (byteIndex == enemyImageIds[countA]) {
												clickedUp = true;
											}
										}
										if (!clickedUp) {
											enemyImages[byteIndex] = null;
										}
									}
									System.gc();
								}
							}
							prepareMap(packet[7], packet[8], packet[9], packet[10]);
							WidgetKit.setLabelText(loadingLabel, "Loading background gfx 0", false);
							WidgetKit.centerHorizontally(loadingLabel, 0, viewWidth);
							loadingLabel.y = barBottom.y - 8;
							centerView(readShort(packet[11], packet[12]), readShort(packet[13], packet[14]));
						}
					} else {
						centerView(readShort(packet[11], packet[12]), readShort(packet[13], packet[14]));
						walking = false;
						syncPending = false;
						sendEnterWorld();
					}
					return true;
				}
				return false;
			} else if (packet[1] == 'f') {
				if (packet[2] == 'l' && packet[3] == 'g') {
					if (loginName != null && loginPassword != null) {
						dataStore.put("clientname", loginName.trim());
						dataStore.put("clientpass", loginPassword.trim());
					}
					userId = readInt(packet[4], packet[5], packet[6], packet[7]);
					if (debugLevel >= 2) {
						System.out.println("FW login granted, user DB_ID: " + userId);
					}
					if (!forceWorldReload) {
						screen = 11;
						connectDelayFrames = 0;
						subState = 0;
						setLeftKeyText("Options");
						fillActionMenu(0);
						characterListOpen = true;
						loadImages();
						buildScreen();
						requestCharacterList(userId);
					} else {
						screen = 10;
						sendSelectCharacter(selfId);
					}
					return true;
				} else if (packet[2] == 'l' && packet[3] == 'd') {
					screen = 1;
					setLeftKeyText("Select");
					selfId = 0;
					activeWorld = null;
					sendGetList();
					if (packet[4] >= -1) {
						showDialog("Login failed.", 1, 0);
						leftKeyVisible = true;
					} else if (packet[4] == -2) {
						showDialog("Your account has expired!\nSee www.mobile-rpg.example\nFor information on\nhow to reactivate\nyour account.", 1, 0);
						leftKeyVisible = true;
					}
					return true;
				} else if (packet[2] == 'l' && packet[3] == 'l') {
					selfId = 0;
					userId = 0;
					screen = 24;
					showDialog("Someone else has logged in with your username.\nExit.", 20, 0);
					ownsSession = false;
					return true;
				} else if (packet[2] == 'r' && packet[3] == 's') {
					gameLogin(loginName, loginPassword);
					showWaitMessage("User registered.\nLogging in..");
					screen = 10;
					leftKeyVisible = false;
					return true;
				} else if (packet[2] == 'r' && packet[3] == 'f') {
					screen = 1;
					setLeftKeyText("Select");
					selfId = 0;
					activeWorld = null;
					sendGetList();
					showDialog("User name already taken.", 1, 0);
					return true;
				} else if (packet[2] == 'c' && packet[3] == 'f') {
					if (screen == 10) {
						byteIndex = packet[4];
						showDialog("Action failed.\nMax. characters: " + byteIndex, 11, 0);
						setLeftKeyText("Options");
						setRightKeyText("Game");
					}
					return true;
				} else if (packet[2] == 'c' && packet[3] == 'o') {
					menuList.focusFillColor = 10027008;
					screen = 11;
					subState = 71;
					setLeftKeyText("Select");
					setRightKeyText("Cancel");
					characterListOpen = false;
					buildScreen();
					return true;
				} else if (packet[2] == 'c' && packet[3] == 'a') {
					if (!characterListOpen) {
						return true; // discard packet
					}
					// One entry of the character list
					lastUnit = new ListState();
					lastUnit.id = readInt(packet[4], packet[5], packet[6], packet[7]);
					lastUnit.image = packet[8];
					lastUnit.posX = readShort(packet[11], packet[12]);
					lastUnit.posY = readShort(packet[13], packet[14]);
					lastUnit.iconColumn = packet[15];
					lastUnit.iconRow = packet[16];
					lastUnit.health = readShort(packet[17], packet[18]);
					lastUnit.maxHealth = readShort(packet[19], packet[20]);
					lastUnit.healthRegen = packet[21];
					lastUnit.mana = readShort(packet[22], packet[23]);
					lastUnit.maxMana = readShort(packet[24], packet[25]);
					lastUnit.manaRegen = packet[26];
					lastUnit.attack = readShort(packet[27], packet[28]);
					lastUnit.defense = readShort(packet[29], packet[30]);
					lastUnit.skill = readShort(packet[31], packet[32]);
					lastUnit.magic = readShort(packet[33], packet[34]);
					lastUnit.damage = readShort(packet[35], packet[36]);
					lastUnit.gold = readInt(packet[37], packet[38], packet[39], packet[40]);
					lastUnit.level = packet[41];
					lastUnit.points = readShort(packet[42], packet[43]);
					lastUnit.experience = readInt(packet[44], packet[45], packet[46], packet[47]);
					lastUnit.name = readString(packet, 50, packet[48]);
					lastUnit.description = readString(packet, 50 + packet[48], packet[49]);
					lastUnit.type = 0;
					lastUnit.state = 0;
					lastUnit.size = 4;
					if (menuList.items.size() == 0) {
						WidgetKit.setMenuItemText(actionMenu, "Rename", 2, false, true);
						WidgetKit.setMenuItemText(actionMenu, "Delete", 3, false, true);
					}
					WidgetKit.addItem(menuList, lastUnit.name, lastUnit);
					WidgetKit.setListImageIndex(menuList, menuList.items.size() - 1, lastUnit.image);
					lastUnit = null;
					return true;
				} else if (packet[2] == 'c' && packet[3] == 'd') {
					// End of the character list
					if (subState == 74) {
						subState = 0;
						leftKeyVisible = true;
						buildScreen();
						characterListOpen = true;
						requestCharacterList(userId);
						return true;
					}
				} else if (packet[2] == 'm' && packet[3] == 'a') {
					statValues[0] = packet[4];
					statValues[1] = packet[5];
					statValues[2] = packet[10];
					statValues[3] = packet[6];
					statValues[4] = packet[7];
					statValues[5] = packet[8];
					statValues[6] = packet[9];
				} else if (packet[2] == 'u' && packet[3] == 'o') {
					return true;
				} else if (packet[2] == 'h' && packet[3] == 'l') {
					// One line of the highscore list
					for (int nA = 0; nA < 10; nA++) {
						if (nA < packet[11] && 12 + nA < packet.length) {
							rankingLine[3 + nA] = (char) packet[12 + nA];
						} else {
							rankingLine[3 + nA] = ' ';
						}
					}
					writeDigits(rankingLine, packet[6], 0, 0);
					int value = readInt(packet[7], packet[8], packet[9], packet[10]);
					writeNumber(rankingLine, value, 15, 20, false);
					WidgetKit.appendChars(rankingText, rankingLine);
					return true;
				} else if (packet[2] == 'a' && packet[3] == 'o') {
					// Add an object to the map: types below 2 are characters
					int databaseId, typeId;
					typeId = packet[8];
					databaseId = readInt(packet[4], packet[5], packet[6], packet[7]);
					if (typeId < 2) {
						if (databaseId == selfId) {
							walkStep = 3;
							player.posX = readShort(packet[18], packet[19]);
							player.posY = readShort(packet[20], packet[21]);
							centerView(player.posX, player.posY);
							walkDirection = player.direction;
							player.name.toLowerCase().toCharArray();
							inputEnabled = true;
							units.put(player.id + "", player);
							if (firstPlayerSync) {
								requestInventory(selfId);
								requestQuestBook();
								requestServerList();
								firstPlayerSync = false;
							}
							resetToMainMenu();
							writeDigits(levelCounter.text, player.level, 0, 1);
							writeDigits(experienceLabel.text, player.experience, 2, 7);
							writeDigits(goldLabel.text, player.gold, 2, 7);
							progressMax = (player.level + 1) * (player.level + 2) * 100 / 2 - player.level * (player.level + 1) * 100 / 2;
							progressValue = player.experience - player.level * (player.level + 1) * 100 / 2;
						} else if (subState != 55) {
							lastUnit = new ListState();
							lastUnit.id = readInt(packet[4], packet[5], packet[6], packet[7]);
							lastUnit.type = packet[8];
							lastUnit.image = packet[9];
							lastUnit.model = readInt(packet[10], packet[11], packet[12], packet[13]);
							lastUnit.state = packet[14];
							lastUnit.iconColumn = packet[15];
							lastUnit.iconRow = packet[16];
							lastUnit.size = packet[17];
							lastUnit.posX = readShort(packet[18], packet[19]);
							lastUnit.posY = readShort(packet[20], packet[21]);
							lastUnit.level = packet[22];
							lastUnit.name = readString(packet, 25, packet[23]);
							lastUnit.description = readString(packet, 25 + packet[23], packet[24]);
							lastUnit.direction = 2;
							if (units.containsKey(lastUnit.id + "")) {
								units.remove(lastUnit.id + "");
							}
							units.put(lastUnit.id + "", lastUnit);
						}
						lastUnit = null;
					} else if (subState != 55) {
						lastOther = new GridState();
						lastOther.id = readInt(packet[4], packet[5], packet[6], packet[7]);
						lastOther.type = packet[8];
						lastOther.image = packet[9];
						lastOther.model = readInt(packet[10], packet[11], packet[12], packet[13]);
						lastOther.state = packet[14];
						lastOther.iconColumn = packet[15];
						lastOther.iconRow = packet[16];
						lastOther.size = packet[17];
						lastOther.posX = readShort(packet[18], packet[19]);
						lastOther.posY = readShort(packet[20], packet[21]);
						lastOther.name = readString(packet, 25, packet[23]);
						lastOther.description = readString(packet, 25 + packet[23], packet[24]);
						if (mapObjects.containsKey("" + lastOther.id)) {
							mapObjects.remove("" + lastOther.id);
						}
						mapObjects.put("" + lastOther.id, lastOther);
						lastOther = null;
					}
					return true;
				} else if (packet[2] == 'r' && packet[3] == 'o') {
					// Remove an object from the map
					if (packet[8] < 2) {
						removeUnit(readInt(packet[4], packet[5], packet[6], packet[7]));
					} else {
						lastOther = (GridState) mapObjects.get(readInt(packet[4], packet[5], packet[6], packet[7]) + "");
						mapObjects.remove(readInt(packet[4], packet[5], packet[6], packet[7]) + "");
					}
					return true;
				} else if (packet[2] == 'm' && packet[3] == 'o') {
					// Move a character
					int objectId = readInt(packet[4], packet[5], packet[6], packet[7]);
					lastUnit = (ListState) units.get("" + objectId);
					if (lastUnit != null) {
						lastUnit.posX = (short) readShort(packet[9], packet[10]);
						lastUnit.posY = (short) readShort(packet[11], packet[12]);
						lastUnit.direction = packet[8];
						lastUnit.animationFrame = (byte) ((lastUnit.animationFrame + 1) % 2);
						if (lastUnit == player) {
							centerView(player.posX, player.posY);
							walking = false;
						}
					} else if (subState != 55) {
						// Unknown object
						requestObject(objectId);
					}
					lastUnit = null;
					return true;
				} else if (packet[2] == 'a' && packet[3] == 'i') {
					// Add or replace an inventory item
					int itemId = readInt(packet[4], packet[5], packet[6], packet[7]);
					int existingIndex = -1;
					for (byteIndex = 0; byteIndex < itemCount; byteIndex++) {
						if (inventory[byteIndex] != null && inventory[byteIndex].id == itemId) {
							unequipItem(inventory[byteIndex], false, false);
							existingIndex = byteIndex;
							break;
						}
					}
					if (itemCount < 22 || existingIndex > -1) {
						lastOther = new GridState();
						parseItem(lastOther, packet);
						if (packet[50] > 0) {
							equipItem(lastOther, false, false);
						}
						lastOther.equipState = packet[50];
						if (existingIndex > -1) {
							selectedItem = null;
							inventory[existingIndex] = lastOther;
						} else {
							addToInventory(lastOther, true);
						}
						if (screen == 17 && existingIndex == -1) {
							showMessageBar("Added item: " + lastOther.name, 3000L, packet[51]);
						}
						lastOther = null;
					}
					return true;
				} else if (packet[2] == 'a' && packet[3] == 'f') {
					if ((packet[8] & 1) == 1 && subState == 0) {
						if ((packet[8] & 2) == 2) {
							showMessage("Can't take quest item.");
						} else {
							showMessage("Inventory full!");
						}
					}
					if (debugLevel >= 2) {
						System.out.println("add item failed.");
					}
					return true;
				} else if (packet[2] == 'c' && packet[3] == 'i') {
					// Item used up or sold
					int objectId, gold;
					objectId = readInt(packet[4], packet[5], packet[6], packet[7]);
					gold = readInt(packet[8], packet[9], packet[10], packet[11]);
					int removedCount = readShort(packet[12], packet[13]);
					if (gold > 0) {
						player.gold += gold;
						if (player.gold > 999999) {
							player.gold = 999999;
						}
						writeDigits(goldLabel.text, player.gold, 2, 7);
					}
					clickedUp = false;
					for (int n = 0; n < itemCount; n++) {
						if (inventory[n] != null && inventory[n].id == objectId) {
							if (n == bagSelectedIndex && ((subState == 90 || subState == 94) && removedCount == 0 || subState == 11)) {
								int previousSubState = subState;
								subState = 10;
								resetInfoScroll();
								setLeftKeyText("Select");
								setRightKeyText("Close");
								if (previousSubState != 11) {
									showMessage("Item was removed!");
								}
							}
							int amount;
							if ((amount = inventory[n].count) < 0) {
								amount = 1;
							}
							int remaining;
							if ((remaining = amount - removedCount) <= 0) {
								remaining = -1;
							}
							if (gold > 0) {
								showMessageBar("Item was bought:\n" + inventory[n].name + "(" + gold + " G)", 5000L, (byte) 0);
								if (removedCount > 0) {
									inventory[n].price = 0;
									inventory[n].saleQuantity = 0;
								}
							}
							reduceItemCount(n, remaining, false, false);
							break;
						}
					}
					return true;
				} else if (packet[2] == 'h' && packet[3] == 'p') {
					// Health of a character changed by an attack
					int attackerId, victimId;
					Effect attacker;
					Effect victim;
					attackerId = readInt(packet[4], packet[5], packet[6], packet[7]);
					victimId = readInt(packet[8], packet[9], packet[10], packet[11]);
					attacker = (ListState) units.get(attackerId + "");
					if ((victim = (ListState) units.get(victimId + "")) != null) {
						int damage = readShort(packet[12], packet[13]);
						victim.health = readShort(packet[14], packet[15]);
						victim.maxHealth = readShort(packet[16], packet[17]);
						if (victim.id == player.id) {
							if (attacker == null) {
								requestObject(attackerId);
							} else {
								attacker.effectTime = 900L;
								attacker.effectBlinkTime = 100L;
								attacker.effectBlinkOn = true;
								attacker.effectType = 5;
							}
						}
						victim.statusTime = 1800L;
						victim.statusBlinkTime = 100L;
						victim.statusBlinkOn = true;
						if (damage > 0) {
							victim.statusType = 1;
						} else {
							victim.statusType = 2;
						}
					}
					return true;
				} else if (packet[2] == 'c' && packet[3] == 'k') {
					// A character was killed
					lastUnit = (ListState) units.get("" + (readInt(packet[4], packet[5], packet[6], packet[7])));
					if (lastUnit != null) {
						lastUnit.effectType = -1;
						if (lastUnit.id != player.id) {
							removeUnit(lastUnit.id);
							lastUnit.health = 0;
							lastUnit.statusTime = 600L;
							lastUnit.statusBlinkTime = 16L;
							lastUnit.statusBlinkOn = true;
							lastUnit.statusType = 1;
							if (fadingUnitCount < 5) {
								fadingUnitCount++;
							}
							for (byteIndex = fadingUnitCount - 1; byteIndex > 0; byteIndex--) {
								fadingUnits[byteIndex] = fadingUnits[byteIndex - 1];
							}
							fadingUnits[0] = lastUnit;
							lastUnit = null;
						} else { // the player died
							inputEnabled = false;
							walking = false;
							player.health = 0;
							screen = 24;
							cursorState = 5;
							WidgetKit.setLabelText(dialogText, "You died", false);
							WidgetKit.center(dialogText, 0, 0, viewWidth, fullHeight);
							setMenuLeftKeyText("REVIVE");
							menuRightKeyVisible = false;
						}
					}
				} else if (packet[2] == 'p' && packet[3] == 'r') {
					// Player revived
					screen = 17;
					resetToMainMenu();
					units.clear();
					mapObjects.clear();
					resetEquipment(false);
					player.experience = readInt(packet[4], packet[5], packet[6], packet[7]);
					progressMax = 0;
					progressValue = 0;
					player.health = readShort(packet[8], packet[9]);
					player.mana = readShort(packet[10], packet[11]);
					firstPlayerSync = true;
					writeDigits(experienceLabel.text, player.experience, 2, 7);
					writeDigits(goldLabel.text, player.gold, 2, 7);
					sendEnterWorld();
				} else if (packet[2] == 't' && packet[3] == 's') { // Chat
					int databaseId;
					databaseId = readInt(packet[4], packet[5], packet[6], packet[7]);
					if (subState == 13 && selectedId == databaseId) {
						// Talking with the selected character
						if (chatPartnerName == null) {
							lastUnit = (ListState) units.get("" + selectedId);
							if (lastUnit != null && lastUnit.name != null) {
								chatPartnerName = lastUnit.name.toCharArray();
							} else {
								chatPartnerName = "UNKNOWN".toCharArray();
							}
							lastUnit = null;
						}
						messageChars = new char[Math.max(packet[12], 0) + 3];
						for (int nA = 0; nA < packet[12] && 13 + nA < packet.length; nA++) {
							messageChars[nA + 2] = (char) packet[13 + nA];
						}
						if (chatPartnerName != null) {
							WidgetKit.appendChars(chatArea, chatPartnerName);
						}
						messageChars[0] = ':';
						messageChars[1] = ' ';
						messageChars[messageChars.length - 1] = '\n';
						WidgetKit.appendChars(chatArea, messageChars);
						messageChars = null;
					} else if (menuList.items.size() < 16) {
						lastUnit = (ListState) units.get("" + databaseId);
						if (lastUnit != null && lastUnit.name != null) {
							chatPrefixChars = new StringBuffer().append(lastUnit.name).append(": ").toString().toCharArray();
							scratchText = lastUnit.name;
						} else {
							chatPrefixChars = "UNKNOWN: ".toCharArray();
							scratchText = "UNKNOWN";
						}
						messageSenders[menuList.items.size()] = databaseId;
						int length = chatPrefixChars.length;
						int textLength = Math.max(0, Math.min(packet[12], packet.length - 13));
						messageChars = new char[length + textLength + 1];
						System.arraycopy(chatPrefixChars, 0, messageChars, 0, length);
						for (int nA = 0; nA < textLength; nA++) {
							messageChars[length + nA] = (char) packet[13 + nA];
						}
						messageChars[messageChars.length - 1] = '\n';
						WidgetKit.addItem(menuList, scratchText, messageChars);
						WidgetKit.setListImageIndex(menuList, menuList.items.size() - 1, 1);
						messageChars = null;
						chatPrefixChars = null;
						lastUnit = null;
						scratchText = null;
					}
					return true;
				} else if (packet[2] == 't' && packet[3] == 'a') {
					// Speech bubble of a map object
					nearbyCurrent = null;
					nearbyCurrent = findObject(readInt(packet[4], packet[5], packet[6], packet[7]));
					if (nearbyCurrent != null) {
						if (packet[8] == 0) {
							nearbyCurrent.showName = false;
						} else {
							nearbyCurrent.showName = true;
						}
						int speechLength = Math.max(0, Math.min(packet[9], packet.length - 10));
						nearbyCurrent.speech = new char[speechLength];
						for (int nY = 0; nY < speechLength; nY++) {
							nearbyCurrent.speech[nY] = (char) packet[10 + nY];
						}
						wrapText(nearbyCurrent);
						nearbyCurrent.speechTime = 6500L;
						nearbyCurrent = null;
					}
					return true;
				} else if (packet[2] == 'o' && packet[3] == 'f' || packet[2] == 'i' && packet[3] == 'c') {
					// Set the amount of an inventory item; "of" also reports a failed sale offer
					byteIndex = readInt(packet[4], packet[5], packet[6], packet[7]);
					countA = readShort(packet[8], packet[9]);
					for (countB = 0; countB < itemCount; countB++) {
						if (inventory[countB] != null) {
							if (inventory[countB].id == byteIndex) {
								if (packet[2] == 'o') {
									cancelSale(countB, false);
									showMessage("Sale offer failed!\n");
								}
								inventory[countB].count = countA;
								selectedItem = null;
								break;
							}
						}
					}
					return true;
				} else if (packet[2] == 'u' && packet[3] == 'i' && packet[4] == 'c') {
					// Increase the amount of an inventory item
					byteIndex = readInt(packet[5], packet[6], packet[7], packet[8]);
					countA = readShort(packet[9], packet[10]);
					for (countB = 0; countB < itemCount; countB++) {
						if (inventory[countB] != null) {
							if (inventory[countB].id == byteIndex) {
								inventory[countB].count += countA;
								selectedItem = null;
								if (screen == 17 && countA > 0) {
									showMessageBar("+" + countA + " units: " + inventory[countB].name, 3000L, (byte) 0);
								}
								break;
							}
						}
					}
					return true;
				} else if (packet[2] == 'b' && packet[3] == 'l') {
					// Item of another character's sale list
					if (subState == 81) {
						lastOther = new GridState();
						parseItem(lastOther, packet);
						addToInventory(lastOther, false);
						lastOther = null;
					}
					return true;
				} else if (packet[2] == 'l' && packet[3] == 'e') {
					if (subState == 81 && shopItemCount == 0) {
						resetToMainMenu();
						showMessage("Character has no item\nfor sale");
					}
				} else if (packet[2] == 'b' && packet[3] == 's') {
					// Result of buying an item
					int received = readInt(packet[5], packet[6], packet[7], packet[8]);
					if (received > 0) {
						player.gold += received;
						if (player.gold > 999999) {
							player.gold = 999999;
						}
						writeDigits(goldLabel.text, player.gold, 2, 7);
						showMessageBar("You received gold: +" + received, 4000L, (byte) 0);
					}
					if (packet[4] == 1 || packet[4] == 3) {
						showMessage("Buying item failed.\nYour gold was returned.");
					} else if (packet[4] == 2) {
						showMessage("Buying item failed.\nSeller not available\nYour gold was returned.");
						if (subState == 81) {
							resetToMainMenu();
						}
					}
				} else if (packet[2] == 'p' && packet[3] == 'i') {
					// Experience, health and mana gained
					byteIndex = readShort(packet[4], packet[5]);
					player.experience += byteIndex;
					player.health += readShort(packet[6], packet[7]);
					player.mana += readShort(packet[8], packet[9]);
					progressValue += byteIndex;
					writeDigits(experienceLabel.text, player.experience, 2, 7);
					if (byteIndex > 1) {
						showMessageBar("Received experience: +" + byteIndex, 4000L, packet[10]);
					}
					return true;
				} else if (packet[2] == 'i' && packet[3] == 'l') {
					// Levels and attribute points gained
					player.points += packet[5];
					if (packet[4] > 0) {
						player.level += packet[4];
						writeDigits(levelCounter.text, player.level, 0, 1);
						progressMax = (player.level + 1) * (player.level + 2) * 100 / 2 - player.level * (player.level + 1) * 100 / 2;
						progressValue = player.experience - player.level * (player.level + 1) * 100 / 2;
						showMessageBar("New character level: " + player.level + "\nAttributepoints: " + player.points + " (+" + packet[5] + ")", 6000L, packet[6]);
					} else {
						showMessageBar("\nReceived attributepoints: " + player.points + " (+" + packet[5] + ")", 6000L, packet[6]);
					}
					if (subState == 77) {
						writeNumber(levelLabel, player.level, 7, 8, false);
						writeNumber(attributeLabel, player.points, 18, 20, false);
						if (player.points > 0) {
							setLeftKeyText("Add Point");
						} else {
							leftKeyVisible = false;
						}
					}
					return true;
				} else if (packet[2] == 'i' && packet[3] == 'a') {
					// Attribute increased, value in tenths
					switch (packet[4]) {
					case 6: // Damage
						player.damage += packet[5];
						totalDamage += packet[5];
						writeNumber(damageLabel, totalDamage, 12, 16, true);
						showMessageBar("Increased damage: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 5: // Magic
						player.magic += packet[5];
						totalMagic += packet[5];
						writeNumber(magicLabel, totalMagic, 12, 16, true);
						showMessageBar("Increased magic: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 4: // Skill
						player.skill += packet[5];
						totalSkill += packet[5];
						writeNumber(skillLabel, totalSkill, 12, 16, true);
						showMessageBar("Increased skill: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 3: // Defense
						player.defense += packet[5];
						totalDefense += packet[5];
						writeNumber(defenseLabel, totalDefense, 12, 16, true);
						showMessageBar("Increased defense: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 2: // Attack
						player.attack += packet[5];
						totalAttack += packet[5];
						writeNumber(attackLabel, totalAttack, 12, 16, true);
						showMessageBar("Increased attack: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 1: // Mana
						player.maxMana += packet[5];
						totalMana += packet[5];
						writeNumber(manaLabel, totalMana, 12, 16, true);
						showMessageBar("Increased max. mana: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 0: // Health
						player.maxHealth += packet[5];
						totalHealth += packet[5];
						writeNumber(healthLabel, totalHealth, 12, 16, true);
						showMessageBar("Increased max. health: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					}
				} else if (packet[2] == 'u' && packet[3] == 'g') {
					// Gold changed
					byteIndex = readInt(packet[4], packet[5], packet[6], packet[7]);
					if (byteIndex != 0) {
						player.gold += byteIndex;
						if (player.gold > 999999) {
							player.gold = 999999;
						} else if (player.gold < 0) {
							player.gold = 0;
						}
						writeDigits(goldLabel.text, player.gold, 2, 7);
						if (byteIndex > 0) {
							showMessageBar("You received gold: +" + byteIndex + " G", 4000L, packet[8]);
						} else {
							showMessageBar("Gold was removed: " + byteIndex + " G", 4000L, packet[8]);
						}
					}
					return true;
				} else if (packet[2] == 't' && packet[3] == 't') {
					// Action response
					switch (readShort(packet[4], packet[5])) {
					case 8:
						walking = false;
						syncPending = false;
						break;
					case 10: // cast mass heal
						showMessageBar("You casted 'mass heal'!", 4000L, (byte) 0);
						break;
					case 11: // cast mass attack
						showMessageBar("You casted 'mass attack'!", 4000L, (byte) 0);
						break;
					case 12: // cast heal
						showMessageBar("You casted 'heal' on yourself!", 4000L, (byte) 0);
						break;
					case 500:
						showMessageBar("You have pressed a button.", 4000L, (byte) 0);
						break;
					case 501:
						showMessage("You received maximum\nhealth from a shrine.");
						break;
					case 502:
						showMessage("You received maximum\nmana from a shrine.");
						break;
					case 512:
						showWaitMessage("Entering portal..");
						subState = 55;
						leftKeyVisible = false;
						walking = false;
						syncPending = false;
						break;
					}
					actionCooldown = 0L;
					actionPending = false;
				} else if (packet[2] == 'c' && packet[3] == 'm') {
					scratchText = readString(packet, 5, packet[4]);
					showMessage(scratchText);
					scratchText = null;
					return true;
				} else if (packet[2] == 's' && packet[3] == 'c') {
					creditsPage = packet[4];
					scratchText = readString(packet, 6, packet[5]);
					WidgetKit.setText(creditsLabel, scratchText);
					return true;
				} else if (packet[2] == 'b' && packet[3] == 'p') {
					String text = readString(packet, 5, packet[4]);
					WidgetKit.setText(talkText, text);
				} else if (packet[2] == 'c' && packet[3] == 'p') { // Talk choice
					if (subState == 20 || subState == 21) {
						choiceCount = packet[4]; // Num. of choices
						if (choiceCount < 0) {
							choiceCount = 0;
						} else if (choiceCount > talkChoices.length) {
							choiceCount = talkChoices.length;
						}
						dialogOptionIndex = packet[5]; // Position of choice
					}
					if (dialogOptionIndex >= 0 && dialogOptionIndex < talkChoices.length) {
						choiceIds[dialogOptionIndex] = readInt(packet[6], packet[7], packet[8], packet[9]);
						String text = readString(packet, 11, packet[10]);
						if (choiceIds[dialogOptionIndex] >= -1) {
							talkChoices[dialogOptionIndex].focusable = true;
							talkChoices[dialogOptionIndex].fillColor = 0x404040;
						} else {
							// A value below -1 is the negated level the quest requires
							talkChoices[dialogOptionIndex].focusable = false;
							talkChoices[dialogOptionIndex].fillColor = 0x800000;
							text = new String("Quest requires level " + (-choiceIds[dialogOptionIndex]) + ":\n   ").concat(text);
						}
						WidgetKit.setText(talkChoices[dialogOptionIndex], text);
						if (subState != 21) {
							subState = 21;
							setLeftKeyText("Select");
							setRightKeyText("Quit");
							WidgetKit.setMenuSelection(talkMenu, 0);
						}
					}
				} else if (packet[2] == 'd' && packet[3] == 'f') { // Talk refused
					subState = 21;
					choiceCount = 1;
					dialogOptionIndex = 0;
					WidgetKit.setText(talkText, "Cannot talk now.");
					WidgetKit.setText(talkChoices[dialogOptionIndex], "Bye.");
					talkChoices[dialogOptionIndex].focusable = true;
					talkChoices[dialogOptionIndex].fillColor = 0x404040;
					choiceIds[dialogOptionIndex] = -1; // end talk
					setLeftKeyText("Select");
					setRightKeyText("Quit");
					WidgetKit.setMenuSelection(talkMenu, 0);
				} else if (packet[2] == 'q' && packet[3] == 'o') { // Add quest
					byteIndex = readInt(packet[4], packet[5], packet[6], packet[7]);
					scratchText = readString(packet, 10, packet[9]);
					if (scratchText != null) {
						WidgetKit.addItem(questList, scratchText, new Integer(byteIndex));
						if (packet[8] == 1) {
							showMessage("A new quest was\nadded to your\n quest book!");
						}
					}
					scratchText = null;
				} else if (packet[2] == 'q' && packet[3] == 'f') { // Add quest failed
					showMessage("Could not activate\nnew quest!\nMaximum 10 quests\nmay be active");
				} else if (packet[2] == 'q' && packet[3] == 'd') { // Quest details
					if (subState == 25) {
						Integer entryId;
						messageChars = null;
						byteIndex = readInt(packet[4], packet[5], packet[6], packet[7]);
						countA = packet[8];
						if (countA < 0) {
							countA = -countA;
						}
						countB = readInt(packet[9], packet[10], packet[11], packet[12]);
						countC = readInt(packet[13], packet[14], packet[15], packet[16]);
						for (countD = 0; countD < questList.items.size(); countD++) {
							if ((entryId = (Integer) WidgetKit.getItemData(questList, countD)) != null && entryId.intValue() == byteIndex) {
								messageChars = WidgetKit.getItemText(questList, countD);
								break;
							}
						}
						if (messageChars != null) {
							WidgetKit.clearList(questDetailList);
							int listWidth = 18;
							WidgetKit.initListImages(questDetailList, 1, listWidth, listWidth);
							// Icon position in the icon image
							switch (countA) {
							default: drawX = listWidth;
								drawY = listWidth; break;
							case 11: drawX = listWidth * 1;
								drawY = 0; break;
							case 12: drawX = listWidth * 2;
								drawY = 0; break;
							case 13: drawX = listWidth * 3;
								drawY = 0; break;
							case 10: drawX = listWidth * 0;
								drawY = 0; break;
							case 14: drawX = listWidth * 0;
								drawY = listWidth * 1; break;
							case 15: drawX = listWidth * 1;
								drawY = listWidth * 1; break;
							case 20: drawX = listWidth * 2;
								drawY = listWidth * 1; break;
							case 21: drawX = listWidth * 3;
								drawY = listWidth * 1; break;
							}
							WidgetKit.setListImage(questDetailList, 0, iconImage, drawX, drawY);
							WidgetKit.addItem(questDetailList, messageChars, null);
							WidgetKit.setListImageIndex(questDetailList, 0, 0);
							// Each section mark in the text is replaced by a number, the last one by countC
							scratchText = readString(packet, 19, packet[17]);
							countD = scratchText.indexOf("\u00a7");
							if (countD != -1) {
								countF = scratchText.indexOf("\u00a7", countD + 1);
								if (countF != -1) {
									previousLabel = scratchText.substring(0, countD).concat(countB + scratchText.substring(countD + 1, countF)).concat(countC + scratchText.substring(countF + 1, scratchText.length()));
								} else {
									previousLabel = scratchText.substring(0, countD).concat(countC + scratchText.substring(countD + 1, scratchText.length()));
								}
							} else {
								previousLabel = scratchText;
							}
							WidgetKit.setText(questText, previousLabel);
							scratchText = readString(packet, 19 + packet[17], packet[18]);
							WidgetKit.setText(questLocation, "Loc.: " + scratchText);
							showQuestBook(true, true);
						}
						messageChars = null;
						scratchText = null;
						previousLabel = null;
						return false;
					}
				} else if (packet[2] == 'q' && packet[3] == 'u') { // Quest book updated
					showMessage("Your questbook has\nbeen updated!");
				} else if (packet[2] == 'q' && packet[3] == 'l') { // Delete quest
					if (packet[8] == 1 || packet[8] == 0) {
						Integer entryId;
						byteIndex = readInt(packet[4], packet[5], packet[6], packet[7]);
						for (countB = 0; countB < questList.items.size(); countB++) {
							if ((entryId = (Integer) WidgetKit.getItemData(questList, countB)) != null && entryId.intValue() == byteIndex) {
								messageChars = WidgetKit.getItemText(questList, countB);
								if (packet[8] == 1) {
									showMessage("Quest deleted!\n" + new String(messageChars));
									WidgetKit.removeListItem(questList, countB);
									break;
								}
								showMessage("You have to fulfill the quest!\n" + new String(messageChars));
								break;
							}
							messageChars = null;
						}
					} else {
						showMessage("Couldn't delete quest.");
					}
					if (subState == 28) {
						showQuestBook(false, true);
					}
				} else if (packet[2] == 'q' && packet[3] == 'c') { // Quest solved
					Integer entryId;
					byteIndex = readInt(packet[4], packet[5], packet[6], packet[7]);
					for (countB = 0; countB < questList.items.size(); countB++) {
						if ((entryId = (Integer) WidgetKit.getItemData(questList, countB)) != null && entryId.intValue() == byteIndex) {
							messageChars = WidgetKit.getItemText(questList, countB);
							showMessage("Quest solved!\n" + new String(messageChars));
							WidgetKit.removeListItem(questList, countB);
							return false;
						}
						messageChars = null;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Reads a string of the given length at the given offset, limited to the bytes of the packet.
	 */
	private static String readString(byte[] packet, int offset, int length) {
		if (offset < 0 || length < 0 || offset > packet.length) {
			return "";
		}
		if (length > packet.length - offset) {
			length = packet.length - offset;
		}
		return new String(packet, offset, length);
	}


    private void drawLoginMenu() {
        WidgetKit.setListBounds(menuList, menuList.width,
                menuList.height - 48, menuList.itemSpacing, menuList.textIndent);
        WidgetKit.setColors(menuList, 0xCC9900, 0xFFCC00, 0x0,
                0xCC6600);
        WidgetKit.clearList(menuList);
        WidgetKit.addItem(menuList, "Login", null);
        WidgetKit.addItem(menuList, "Register", null);
        WidgetKit.fitMenuSize(listView, true, true);
        WidgetKit.center(listView, 0, 0, viewWidth, fullHeight);
        WidgetKit.setMenuTitle(listView, "Select an option",
                font, 0x0);
    }

    private void parseItem(GridState gi, byte[] data) {
        gi.id = readInt(data[4], data[5], data[6], data[7]);
        gi.type = data[8];
        gi.actionId = data[9];
        gi.count = readInt(data[10], data[11], data[12], data[13]);
        gi.level = data[14];
        gi.quality = data[15];
        gi.healthRestore = readShort(data[16], data[17]);
        gi.healthBonus = readShort(data[18], data[19]);
        gi.healthFill = data[20];
        gi.manaRestore = readShort(data[21], data[22]);
        gi.manaBonus = readShort(data[23], data[24]);
        gi.manaFill = data[25];
        gi.attackBonus = readShort(data[26], data[27]);
        gi.defenseBonus = readShort(data[28], data[29]);
        gi.skillBonus = readShort(data[30], data[31]);
        gi.magicBonus = readShort(data[32], data[33]);
        gi.damageBonus = readShort(data[34], data[35]);
        gi.price = readInt(data[36], data[37], data[38], data[39]);
        gi.range = readShort(data[40], data[41]);
        gi.saleQuantity = readShort(data[42], data[43]);
        gi.attackRate = data[44];
        gi.requiredSkill = readShort(data[45], data[46]);
        gi.magicReq = readShort(data[47], data[48]);
        gi.durability = data[49];
        if ((data[2] == 'a') && (data[3] == 'i')
                && textFits(data, 54, data[52], data[53])) {
            gi.name = new String(data, 54, data[52]);
            gi.description = new String(data, 54 + gi.name.length(), data[53]);
        } else if ((data[2] == 'b') && (data[3] == 'l')
                && textFits(data, 52, data[50], data[51])) {
            gi.name = new String(data, 52, data[50]);
            gi.description = new String(data, 52 + gi.name.length(), data[51]);
        } else {
            gi.name = "UNKNOWN";
            gi.description = "-";
        }
    }

    private static boolean textFits(byte[] data, int offset, int nameLen, int descLen) {
        return (nameLen >= 0) && (descLen >= 0)
                && (offset + nameLen + descLen <= data.length);
    }

    private void resetEquipment(boolean notifyServer) {
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] != null) {
                equipped[i].equipState = 0;
                equipped[i] = null;
            }
        }
        // Start again from the player's own stats
        if (player != null) {
            totalHealth = player.maxHealth;
            totalMana = player.maxMana;
            totalAttack = player.attack;
            totalDefense = player.defense;
            totalSkill = player.skill;
            totalMagic = player.magic;
            totalDamage = player.damage;
            totalHealthFill = player.healthRegen;
            totalManaFill = player.manaRegen;
            if (player.health > totalHealth) {player.health = totalHealth;}
            if (player.mana > totalMana) {player.mana = totalMana;}
        }
        if (notifyServer) {sendUnequipAll();}
    }

    private boolean equipItem(GridState item, boolean notifyServer, boolean checkRequirements) {
        if ((item== null) || (item.equipState>0)) {return(false);}
        int slot = 0;
        if ((item.type==2) || (item.type==3)) {slot = 0;} else {slot = item.type - 3;}
        if ((slot>=0) && (slot<equipped.length)) {
            if ((checkRequirements) && (canEquip(item, slot)==false)) {return(false);}
            if (equipped[slot] != null) {
                // Take off the old piece
                totalHealth = totalHealth - equipped[slot].healthBonus;
                totalMana = totalMana - equipped[slot].manaBonus;
                totalAttack = totalAttack - equipped[slot].attackBonus;
                totalDefense = totalDefense - equipped[slot].defenseBonus;
                totalSkill = totalSkill - equipped[slot].skillBonus;
                totalMagic = totalMagic - equipped[slot].magicBonus;
                totalDamage = totalDamage - equipped[slot].damageBonus;
                totalHealthFill = totalHealthFill - equipped[slot].healthFill;
                totalManaFill = totalManaFill - equipped[slot].manaFill;
                equipped[slot].equipState = 0;
                if (checkRequirements) {unequipUnwearable();}
            }
            equipped[slot] = item;
            // Do the calculations...
            totalHealth = totalHealth + equipped[slot].healthBonus;
            totalMana = totalMana + equipped[slot].manaBonus;
            totalAttack = totalAttack + equipped[slot].attackBonus;
            totalDefense = totalDefense + equipped[slot].defenseBonus;
            totalSkill = totalSkill + equipped[slot].skillBonus;
            totalMagic = totalMagic + equipped[slot].magicBonus;
            totalDamage = totalDamage + equipped[slot].damageBonus;
            totalHealthFill = totalHealthFill + equipped[slot].healthFill;
            totalManaFill = totalManaFill + equipped[slot].manaFill;
            equipped[slot].equipState = 1;
            if (checkRequirements) {unequipUnwearable();}
            if (player.health > totalHealth) {player.health = totalHealth;}
            if (player.mana > totalMana) {player.mana = totalMana;}
            // Ok, let the server know as well
            if (notifyServer) {sendEquip(item.id);}
            return(true);
        }
        return(false);
    }

    private boolean unequipItem(GridState item, boolean notifyServer, boolean checkRequirements) {
        if ((item== null) || (item.equipState<=0)) {return(false);}
        int slot = 0; boolean overweight = false;
        if ((item.type==2) || (item.type==3)) {slot = 0;} else {slot = item.type - 3;}
        if ((slot>=0) && (slot<equipped.length)) {
            if (equipped[slot] != null) {
                // Take off the old piece
                totalHealth = totalHealth - equipped[slot].healthBonus;
                totalMana = totalMana - equipped[slot].manaBonus;
                totalAttack = totalAttack - equipped[slot].attackBonus;
                totalDefense = totalDefense - equipped[slot].defenseBonus;
                totalSkill = totalSkill - equipped[slot].skillBonus;
                totalMagic = totalMagic - equipped[slot].magicBonus;
                totalDamage = totalDamage - equipped[slot].damageBonus;
                totalHealthFill = totalHealthFill - equipped[slot].healthFill;
                totalManaFill = totalManaFill - equipped[slot].manaFill;
                equipped[slot].equipState = 0;
                if ((equipped[slot].skillBonus>0) || (equipped[slot].magicBonus>0)) {overweight = true;}
                equipped[slot] = null;
                if (player.health > totalHealth) {player.health = totalHealth;}
                if (player.mana > totalMana) {player.mana = totalMana;}
                if (overweight) {unequipUnwearable();}
            }
            if (subState == 77) {updateInfoText();}
            if (notifyServer) {sendUnequip(item.id);}
            return(true);
        }
        return(false);
    }

    private void unequipUnwearable() {
        for (int i = 0; i < equipped.length; i++) {
            if ((equipped[i] != null) && (equipped[i].equipState>0) &&
            ((equipped[i].requiredSkill * 10 > totalSkill) ||
            (equipped[i].magicReq * 10 > totalMagic))) {
                unequipItem(equipped[i], false, true);
            }
        }
    }

    private boolean canEquip(GridState item, int slot) {
        // Work on copies of defense/magic and of the equipped pieces
        int canDef = totalSkill; int canMag = totalMagic;
        GridState[] equippedCopy = new GridState[equipped.length];
        System.arraycopy(equipped, 0, equippedCopy, 0, equipped.length);

        if (equippedCopy[slot] != null) {
            canDef = canDef - equippedCopy[slot].skillBonus;
            canMag = canMag - equippedCopy[slot].magicBonus;
        }
        equippedCopy[slot] = item; // Calculate based on the new item
        // Other pieces can only become unwearable if defense or magic drops
        canDef = canDef + item.skillBonus; canMag = canMag + item.magicBonus;
        // The new piece itself must be wearable with the stats it leaves
        if ((item.requiredSkill * 10 > canDef) || (item.magicReq * 10 > canMag)) {return(false);}
        if ((canDef < totalSkill) || (canMag < totalMagic)) {
            boolean notDone = true;
            while (notDone) {
                notDone = false;
                for (int i=0; i<equippedCopy.length; i++) {
                    if ((equippedCopy[i]==null) || ((equippedCopy[i].requiredSkill * 10 <= canDef) &&
                    (equippedCopy[i].magicReq * 10 <= canMag))) {} else {
                        if (i==slot) {return(false);} else {
                            canDef = canDef - equippedCopy[i].skillBonus;
                            canMag = canMag - equippedCopy[i].magicBonus;
                            equippedCopy[i] = null;
                            notDone = true;
                        }
                    }
                }
            }
        }
        return(true);
    }

    private Effect findObject(long id) {
        Effect page;
        if ((page = (Effect) units.get(""+id)) == null) {
            page = (Effect) mapObjects.get(""+id);
        }
        return (page);
    }

    public final void saveSettings() {
        if (networkActive) {reset();}
        disconnect();
        if (soundPlayer != null) {soundPlayer.stopPlayback();}
        if (soundSupported) {
            try {
                dataStore.put("soundvolume", soundVolume+"");
                if (musicOn) {dataStore.put("sound", "ON");} else {
                    dataStore.put("sound", "OFF");
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    private void cancelSale(int slot, boolean notifyServer) {
        if ((slot>=0) && (slot<inventory.length) && (inventory[slot] != null)) {
            inventory[slot].saleQuantity = 0;
            inventory[slot].price = 0;
            if (notifyServer) {sendCancelSale(inventory[slot].id);}
        }
    }

    private void prepareMap(byte sheetId, byte sheet2Id, byte mapSizeX,
            byte mapSizeY) {
        if ((this.sheetId != sheetId) || (this.sheet2Id != sheet2Id) ||
        (tileSheet == null)) {
            this.sheetId = sheetId;
            this.sheet2Id = sheet2Id;
            sheetsToLoad[0] = -1;
            sheetsToLoad[1] = -1;
            sheetLoadStep = 0;
            try {
                // Reuse a cached image by swapping, or drop it and mark it in sheetsToLoad to be
                // loaded
                if (sheetId != loadedSheetId) {
                    if (sheetId == loadedSheet2Id) {
                        swapImage = tileSheet2;
                        tileSheet2 = tileSheet;
                        tileSheet = swapImage;
                        swapImage = null;
                        loadedSheet2Id = loadedSheetId;
                    } else {
                        if (sheet2Id == loadedSheetId) {
                            swapImage = tileSheet2;
                            tileSheet2 = tileSheet;
                            tileSheet = swapImage;
                            swapImage = null;
                            loadedSheet2Id = loadedSheetId;
                        }
                        tileSheet = null;
                        sheetsToLoad[0] = sheetId;
                        System.gc();
                    }
                }
                loadedSheetId = sheetId;
                if (sheet2Id>=0) {
                    if (sheet2Id != loadedSheet2Id) {
                        if (sheet2Id == loadedSheetId) {
                            tileSheet2 = tileSheet;
                        } else {
                            tileSheet2 = null;
                            sheetsToLoad[1] = sheet2Id;
                            System.gc();
                        }
                    }
                    loadedSheet2Id = sheet2Id;
                }
            } catch (Exception e) {
                if (debugLevel >= 0)
                    System.out.println(e);
            }
        }
        if ((mapSizeX >= 0) && (mapSizeY >= 0) &&
        ((mapSizeX != this.mapWidth) || (mapSizeY != this.mapHeight))) {
            this.mapWidth = mapSizeX;
            this.mapHeight = mapSizeY;
            tileMap = null;
            System.gc();
            tileMap = new byte[mapSizeX][mapSizeY];
            System.gc();
        }
    }

    // Outgoing messages: total length first, then a three-letter command code
    private void requestImage(String info) {
        byteBuffer[0] = (byte) (5 + info.length());
        byteBuffer[1] = 'a';
        byteBuffer[2] = 'i';
        byteBuffer[3] = 's';
        byteBuffer[4] = (byte) info.length();
        System.arraycopy(info.getBytes(), 0, byteBuffer, 5, info.length());
        NetworkManager.send(byteBuffer);
    }

    public final void login(String username, String password) {
        loginName = username;
        loginPassword = password;

        sendSessionLogin("UNKNOWN", "UNKNOWN");
    }

    public final void gameLogin(String username, String password) {
                sendLogin(username, password);
        }

    public final void reset() {
        if (networkActive) {
            sendLogout();
            if (!forceWorldReload) {
                selfId = 0;
                if (player != null) {
                    player.state = 0;
                }
            }
            activeWorld = null;
        }
    }

    private void requestObject(int id) {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'g';
        byteBuffer[3] = 'o';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendLogin(String username, String password) {
        byteBuffer[0] = (byte) (6 + username.length() + password.length());
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'l';
        byteBuffer[3] = 'p';
        byteBuffer[4] = (byte) username.length();
        byteBuffer[5] = (byte) password.length();
        byte[] data = username.getBytes();
        applyXorMask(data);
        System.arraycopy(data, 0, byteBuffer, 6, username.length());
        data = password.getBytes();
        applyXorMask(data);
        System.arraycopy(data, 0, byteBuffer, 6 + username.length(),
                password.length());
        NetworkManager.send(byteBuffer);
    }

    private void requestServerList() {
        byteBuffer[0] = 4;
        byteBuffer[1] = 's';
        byteBuffer[2] = 'g';
        byteBuffer[3] = 's';
        NetworkManager.send(byteBuffer);
    }

    private void sendGameName() {
        gameName = "FantasyWorlds";
        byteBuffer[0] = (byte) (5 + gameName.length());
        byteBuffer[1] = 's';
        byteBuffer[2] = 'g';
        byteBuffer[3] = 'g';
        byteBuffer[4] = (byte) gameName.length();
        System.arraycopy("FantasyWorlds".getBytes(), 0, byteBuffer, 5,
                gameName.length());
        NetworkManager.send(byteBuffer);
        gameName = null;
    }

    private void requestInventory(int id) {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'r';
        byteBuffer[3] = 'i';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void requestCharacterList(int id) {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'c';
        byteBuffer[3] = 'g';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendSelectCharacter(int characterId) {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'c';
        byteBuffer[3] = 'c';
        writeInt(characterId, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void requestCreatePermission(int id) {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'c';
        byteBuffer[3] = 'p';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendCreateCharacter(char[] name, int classIndex) {
        if (name == null)
            return;
        byteBuffer[0] = (byte) (10 + name.length);
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'c';
        byteBuffer[3] = 'n';
        writeInt(userId, byteBuffer, 4);
        byteBuffer[8] = (byte) classIndex;
        byteBuffer[9] = (byte) name.length;
        for (int i = 0; i < name.length; i++) {
            byteBuffer[10 + i] = (byte) name[i];
        }
        NetworkManager.send(byteBuffer);
    }

    private void sendRename(int id, char[] name) {
        if (name == null)
            return;
        byteBuffer[0] = (byte) (9 + name.length);
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'c';
        byteBuffer[3] = 'r';
        writeInt(id, byteBuffer, 4);
        byteBuffer[8] = (byte) name.length;
        for (int i = 0; i < name.length; i++) {
            byteBuffer[9 + i] = (byte) name[i];
        }
        NetworkManager.send(byteBuffer);
    }

    private void sendDeleteCharacter(int id) {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'c';
        byteBuffer[3] = 'd';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendSessionLogin(String user, String hash) {
        try {
            byteBuffer[0] = (byte) (6 + user.length() + hash.length());
            byteBuffer[1] = 's';
            byteBuffer[2] = 'l';
            byteBuffer[3] = 'i';
            byteBuffer[4] = (byte) user.length();
            byteBuffer[5 + user.length()] = (byte) hash.length();
            System.arraycopy(user.getBytes(), 0, byteBuffer, 5, user.length());
            System.arraycopy(hash.getBytes(), 0, byteBuffer,
                    5 + (user.length() + 1), hash.length());
            NetworkManager.send(byteBuffer);
        } catch (Exception e) {
            if (debugLevel > 0)
                System.out.println(e);
        }
    }

    private void sendJoinGame(String mapName) {
        try {
            byteBuffer[0] = (byte) (7 + mapName.length());
            byteBuffer[1] = 'g';
            byteBuffer[2] = 'j';
            byteBuffer[3] = 'g';
            byteBuffer[4] = 0;
            byteBuffer[5] = 0;
            byteBuffer[6] = (byte) mapName.length();
            System.arraycopy(mapName.getBytes(), 0, byteBuffer, 7,
                    mapName.length());
            NetworkManager.send(byteBuffer);
        } catch (Exception e) {
        }
    }

    private void sendGetList() {
        try {
            byteBuffer[0] = 4;
            byteBuffer[1] = 'g';
            byteBuffer[2] = 'l';
            byteBuffer[3] = 'g';
            NetworkManager.send(byteBuffer);
        } catch (Exception e) {
        }
    }

    private void sendRegister(String username, String password) {
        try {
            byteBuffer[0] = (byte) (6 + username.length() + password.length());
            byteBuffer[1] = 'f';
            byteBuffer[2] = 'r';
            byteBuffer[3] = 'p';
            byteBuffer[4] = (byte) username.length();
            byteBuffer[5] = (byte) password.length();
            System.arraycopy(username.getBytes(), 0, byteBuffer, 6, username.length());
            System
                    .arraycopy(password.getBytes(), 0, byteBuffer, 6 + username.length(),
                            password.length());
            NetworkManager.send(byteBuffer);
        } catch (Exception e) {
        }
    }

    private void sendLogout() {
        try {
            if (ownsSession) {
                byteBuffer[0] = 8;
                writeInt(userId, byteBuffer, 4);
            } else {
                byteBuffer[0] = 4;
            }
            byteBuffer[1] = 's';
            byteBuffer[2] = 'l';
            byteBuffer[3] = 'o';
            NetworkManager.send(byteBuffer);
        } catch (Exception e) {
        }
    }

    private void sendEnterWorld() {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'a';
        byteBuffer[3] = 'm';
        writeInt(selfId, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
        if (firstLogin == true) {
            firstLogin = false;
        }
    }

    private void requestMapRows(int worldId) {
        byteBuffer[0] = 6;
        byteBuffer[1] = 'a';
        byteBuffer[2] = 'p';
        byteBuffer[3] = 'r';
        byteBuffer[4] = (byte) (worldId / 256);
        byteBuffer[5] = (byte) (worldId % 256);
        NetworkManager.send(byteBuffer);
    }

    private void sendPlayerState() {
        if ((player == null) || (actionPending))
            return;
        byteBuffer[0] = 13;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'm';
        byteBuffer[3] = 'o';
        writeInt(selfId, byteBuffer, 4);
        byteBuffer[8] = (byte) player.direction;
        writeShort(player.posX, byteBuffer, 9);
        writeShort(player.posY, byteBuffer, 11);
        NetworkManager.send(byteBuffer);
    }

    private void sendUseItem(int actionId, int itemId, int value) {
        byteBuffer[0] = 17;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'r';
        byteBuffer[3] = 't';
        byteBuffer[4] = 'i';
        writeInt(actionId, byteBuffer, 5);
        writeInt(itemId, byteBuffer, 9);
        writeInt(value, byteBuffer, 13);
        NetworkManager.send(byteBuffer);
    }

    private void sendEventTile() {
        byteBuffer[0] = 7;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'r';
        byteBuffer[3] = 't';
        byteBuffer[4] = 'p';
        byteBuffer[5] = eventTileX;
        byteBuffer[6] = eventTileY;
        NetworkManager.send(byteBuffer);
    }

    private void sendTextTo(char[] content, int id) {
        if ((content == null) || (content.length <= 0))
            return;
        byteBuffer[0] = (byte) (13 + content.length);
        byteBuffer[1] = 'f';
        byteBuffer[2] = 't';
        byteBuffer[3] = 's';
        writeInt(selfId, byteBuffer, 4);
        writeInt(id, byteBuffer, 8);
        byteBuffer[12] = (byte) content.length;
        for (int i = 0; i < content.length; i++) {
            byteBuffer[13 + i] = (byte) content[i];
        }
        NetworkManager.send(byteBuffer);
    }

    private void sendText(char[] content) {
        if ((content == null) || (content.length <= 0))
            return;
        byteBuffer[0] = (byte) (10 + content.length);
        byteBuffer[1] = 'f';
        byteBuffer[2] = 't';
        byteBuffer[3] = 'a';
        writeInt(selfId, byteBuffer, 4);
        byteBuffer[8] = 1;
        byteBuffer[9] = (byte) content.length;
        for (int i = 0; i < content.length; i++) {
            byteBuffer[10 + i] = (byte) content[i];
        }
        NetworkManager.send(byteBuffer);
    }

    private void sendDropItem(int id, int x, int y, int amount) {
        byteBuffer[0] = 14;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'd';
        byteBuffer[3] = 'i';
        writeInt(id, byteBuffer, 4);
        writeShort(x, byteBuffer, 8);
        writeShort(y, byteBuffer, 10);
        writeShort(amount, byteBuffer, 12);
        NetworkManager.send(byteBuffer);
    }

    private void sendTakeItem(int id, boolean bagFull) {
        byteBuffer[0] = 9;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 't';
        byteBuffer[3] = 'i';
        if (bagFull) {
            byteBuffer[4] = 1;
        } else {
            byteBuffer[4] = 0;
        }
        writeInt(id, byteBuffer, 5);
        NetworkManager.send(byteBuffer);
    }

    private void sendAttack(int id) {
        byteBuffer[0] = 12;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'a';
        byteBuffer[3] = 'p';
        writeInt(selfId, byteBuffer, 4);
        writeInt(id, byteBuffer, 8);
        NetworkManager.send(byteBuffer);
    }

    private void sendKeepAlive() {
        byteBuffer[0] = 4;
        byteBuffer[1] = 's';
        byteBuffer[2] = 'p';
        byteBuffer[3] = 'i';
        NetworkManager.send(byteBuffer);
    }

    private void requestRanking(int kind, int count) {
        byteBuffer[0] = 6;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'h';
        byteBuffer[3] = 'r';
        byteBuffer[4] = (byte) kind;
        byteBuffer[5] = (byte) count;
        NetworkManager.send(byteBuffer);
    }

    private void sendTopPlayers() {
        byteBuffer[0] = 4;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 't';
        byteBuffer[3] = 'p';
        NetworkManager.send(byteBuffer);
    }

    private void sendEquip(int itemId) {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'q';
        byteBuffer[3] = 'a';
        writeInt(itemId, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendUnequip(int itemId) {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'q';
        byteBuffer[3] = 'r';
        writeInt(itemId, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendUnequipAll() {
        byteBuffer[0] = 4;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'q';
        byteBuffer[3] = 'c';
        NetworkManager.send(byteBuffer);
    }

    private void sendCancelSale(int itemId) {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'o';
        byteBuffer[3] = 'c';
        writeInt(itemId, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendSaleOffer(int id, int count) {
        byteBuffer[0] = 16;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'i';
        byteBuffer[3] = 'o';
        writeInt(selfId, byteBuffer, 4);
        writeInt(id, byteBuffer, 8);
        writeInt(count, byteBuffer, 12);
        NetworkManager.send(byteBuffer);
    }

    private void requestWares(int id) {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'b';
        byteBuffer[3] = 'r';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendBuyItem(int itemId, int sellerId, int price, int quantity) {
        byteBuffer[0] = 20;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'b';
        byteBuffer[3] = 'o';
        writeInt(itemId, byteBuffer, 4);
        writeInt(sellerId, byteBuffer, 8);
        writeInt(price, byteBuffer, 12);
        writeInt(quantity, byteBuffer, 16);
        NetworkManager.send(byteBuffer);
    }

    private void sendAttributeIncrease(int attribute) {
        byteBuffer[0] = 6;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'i';
        byteBuffer[3] = 'a';
        byteBuffer[4] = (byte) attribute;
        // statValues follows the menu's order of the stats, spot the server's
        byteBuffer[5] = (byte) statValues[attributeCursor];
        NetworkManager.send(byteBuffer);
    }

    private void sendRevive() {
        byteBuffer[0] = 4;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'r';
        byteBuffer[3] = 'r';
        NetworkManager.send(byteBuffer);
    }

    private void requestCredits() {
        byteBuffer[0] = 5;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'g';
        byteBuffer[3] = 'c';
        byteBuffer[4] = creditsPage;
        NetworkManager.send(byteBuffer);
    }

    private void sendTalk(int npcId, int choiceId) {
        byteBuffer[0] = 12;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'd';
        byteBuffer[3] = 'g';
        writeInt(npcId, byteBuffer, 4);
        writeInt(choiceId, byteBuffer, 8);
        NetworkManager.send(byteBuffer);
    }

    private void requestQuestDetails(int id) {
        byteBuffer[0] = 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'q';
        byteBuffer[3] = 'd';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }


    // Network Send Routines
    private void requestQuestBook() {
        WidgetKit.clearList(questList);
        // The first byte holds the number of bytes used in the message. This one is 4 bytes: the
        // length byte plus three letters.
        byteBuffer[0] = 4;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'q';
        byteBuffer[3] = 'g';
        NetworkManager.send(byteBuffer);
    }

    private void sendDeleteQuest(int id) {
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
     * and its rows in menuList. When the removed target was the player's current one, another
     * nearby player is picked, or the screen is left.
     */
    private void removeUnit(int id) {
        // units is keyed by the id's decimal string, so the key must be built the same way
        // wherever entries are added.
        units.remove(new StringBuffer().append("").append(id).toString());
        if (id == selectedId
                && (subState == 81
                || subState == 82)) {
            selectedId = -1;
            chatPartnerName = null;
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
                        WidgetKit.setText(targetLabel,
                                new StringBuffer().append(nearbyPlayers[nearbyIndex].name).append(" (L.").append(nearbyPlayers[nearbyIndex].level).append(")").toString());
                    } else if (subState == 29
                            || subState == 30) {
                        resetToMainMenu();
                    } else {
                        showDialog("No one in range.", screen, 0);
                    }
                    // Restarts the action timer from the connection clock, so the new target does
                    // not take over a pending action's timing.
                    lastScanTime = gameTime;
                }
            }
        } else if (id == selfId) {
            inputEnabled = false;
            walking = false;
        }
        // Removes only the rows whose sender slot holds this id and whose image index is 0. Rows
        // for the same id with another image stay in the list. The row that moves into place is
        // checked next.
        for (int i = 0; i < menuList.items.size(); i++) {
            if (messageSenders[i] == id
                    && WidgetKit.getListImageIndex(menuList, i) == 0) {
                removeMessageRow(i);
                i--;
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
    private void triggerEventTile(byte flags) {
        if (actionPending) {
            return;
        }
        actionPending = true;
        // Bit 5 (value 32) of the flags starts a 5-second cooldown and places the fade effect. The
        // fade position is the tile position converted to pixels (24 per tile) minus the camera,
        // plus a small offset inside the tile.
        if ((flags & 32) == 32) {
            walking = false;
            syncPending = false;
            actionCooldown = 5000L;
            fadeX = eventTileX * 24 - cameraX + 9;
            // The extra 20 is the height of the top bar; the map view starts at y = 20.
            fadeY = eventTileY * 24 - cameraY + 6 + TOP_HEADER_HEIGHT;
        }
        sendEventTile();
    }

    /**
     * Centres the camera on the target pixel position, but clamps the camera to the map
     * (mapWidth*24 by mapHeight*24 pixels). playerScreenX and playerScreenY end up as the target's
     * offset inside the view. For example, with viewWidth 96 the half offset is 38. A target at
     * x = 10 gives cameraX -28, which clamps to 0, and playerScreenX becomes 38 - 28 = 10.
     */
    private void centerView(int targetX, int targetY) {
        int halfWidthOffset = viewWidth / 2 - 10;
        int halfHeightOffset = viewHeight / 2 - 10;
        cameraX = targetX - halfWidthOffset;
        playerScreenX = halfWidthOffset;
        // The right and bottom edges are clamped before the left and top ones. On a map narrower
        // than the view, the second clamp wins and the camera sits at 0.
        if (cameraX + viewWidth > mapWidth * 24) {
            int delta = cameraX + viewWidth - mapWidth * 24;
            cameraX -= delta;
            playerScreenX += delta;
        }
        if (cameraX < 0) {
            playerScreenX += cameraX;
            // The offset is floored at 0, so a target left of the map edge is drawn at the view
            // edge.
            if (playerScreenX < 0) {
                playerScreenX = 0;
            }
            cameraX = 0;
        }
        cameraY = targetY - halfHeightOffset;
        playerScreenY = halfHeightOffset;
        if (cameraY + viewHeight > mapHeight * 24) {
            int delta = cameraY + viewHeight - mapHeight * 24;
            cameraY -= delta;
            playerScreenY += delta;
        }
        if (cameraY < 0) {
            playerScreenY += cameraY;
            if (playerScreenY < 0) {
                playerScreenY = 0;
            }
            cameraY = 0;
        }
        // Converts the offset into a screen y below the 20-pixel top bar. The 20 is taken off
        // again when the player's map position is stored.
        playerScreenY += TOP_HEADER_HEIGHT;
        if (player != null) {
            // These values are cast to short, so map pixel coordinates above 32767 would wrap.
            player.posX = (short) (cameraX + playerScreenX);
            player.posY = (short) (cameraY + playerScreenY - TOP_HEADER_HEIGHT);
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
                WidgetKit.setScreenBounds(0, 0, viewWidth, fullHeight);
                WidgetKit.initKeyTable();
                WidgetKit.setDefaultColors(0xCCCCCC, 0xCCCCCC, 0x80, 0x80);

                // Soft-key labels sit just under the map area: the 20-pixel top bar, plus the view
                // height, plus 1.
                int textHeight = TOP_HEADER_HEIGHT + viewHeight + 1;
                okLabel = WidgetKit.createLabel(1, textHeight, " OK ", font, false);
                yesLabel = WidgetKit.createLabel(1, textHeight, " YES ", font, false);
                noLabel = WidgetKit.createLabel(1, textHeight, " NO ", font, false);

                WidgetKit.setPadding(okLabel, 2, 2);
                WidgetKit.setPadding(yesLabel, 2, 2);
                WidgetKit.setPadding(noLabel, 2, 2);

                // Right-aligns the label with a 1-pixel margin. The same pattern is used for the
                // other right-hand soft keys.
                noLabel.x = viewWidth - noLabel.width - 1;

                menuLeftKeyLabel = WidgetKit.createLabel(1, textHeight, "Select", font, false);
                menuRightKeyLabel = WidgetKit.createLabel(1, textHeight, "Close", font, false);

                WidgetKit.setPadding(menuLeftKeyLabel, 2, 2);
                WidgetKit.setPadding(menuRightKeyLabel, 2, 2);

                menuRightKeyLabel.x = viewWidth - menuRightKeyLabel.width - 1;

                leftKeyLabel = WidgetKit.createLabel(1, textHeight, "Select", font, false);
                rightKeyLabel = WidgetKit.createLabel(1, textHeight, "Game", font, false);

                WidgetKit.setPadding(leftKeyLabel, 2, 2);
                WidgetKit.setPadding(rightKeyLabel, 2, 2);
                rightKeyLabel.x = viewWidth - rightKeyLabel.width - 1;

                // Each setDefaultColors call comes before the group of widgets it is meant for, so
                // moving widget creation across these calls changes how those widgets are
                // coloured.
                WidgetKit.setDefaultColors(0xCC9900, 0xFFCC00, 0x0000, 0xCC6600);
                barTop = WidgetKit.createContainer(0, 0, 96, 5);
                WidgetKit.setColors(barTop, 0x009900, 0x00FF00, 0x0000, 0x0000);
                WidgetKit.setPadding(barTop, 1, 1);
                WidgetKit.setPosition(barTop, 0, 20);
                WidgetKit.centerHorizontally(barTop, 0, viewWidth);

                barBottom = WidgetKit.createContainer(0, 0, 96, 5);
                WidgetKit.setColors(barBottom, 0x009900, 0x00FF00, 0x0000, 0x0000);
                WidgetKit.setPadding(barBottom, 1, 1);
                // The second bar sits 20 pixels below the bottom edge of the first, so barTop must
                // be positioned before this line.
                WidgetKit.setPosition(barBottom, 0, barTop.y + barTop.height + 20);
                WidgetKit.centerHorizontally(barBottom, 0, viewWidth);

                loginForm = WidgetKit.createMenu(0, 0, 96, 96, 5);
                WidgetKit.setPadding(loginForm, 1, 2);
                WidgetKit.setMenuTitle(loginForm, "LOGIN", font, 0);
                WidgetKit.setColors(loginForm, 0x999999, 0x999999, 0x666666, 0x666666);

                usernameLabel = WidgetKit.createBorderlessLabel(13, 5, "Username", font, true);
                passwordLabel = WidgetKit.createBorderlessLabel(13, 34, "Password", font, true);
                passwordLabel.centerRows = true;
                loadingLabel = WidgetKit.createBorderlessLabel(0, 0, "http://www.games.example", font, true);
                loadingLabel.centerRows = true;
                WidgetKit.centerHorizontally(loadingLabel, 0, viewWidth);
                usernameField = WidgetKit.createInputField(13, 13, 64, font.cellHeight + 8, 10, font, 0xCCCCCC);
                WidgetKit.setPadding(usernameField, 2, 2);
                usernameField.focusFillColor = 0x800000;
                passwordField = WidgetKit.createInputField(13, 42, 64, font.cellHeight + 8, 10, font, 0xCCCCCC);
                passwordField.focusFillColor = 0x800000;
                WidgetKit.setPadding(passwordField, 2, 2);
                passwordField.masked = true;

                WidgetKit.setMenuItem(loginForm, usernameLabel, 0);
                WidgetKit.setMenuItem(loginForm, usernameField, 1);
                WidgetKit.setMenuItem(loginForm, passwordLabel, 2);
                WidgetKit.setMenuItem(loginForm, passwordField, 3);
                WidgetKit.setMenuSelection(loginForm, 1);
                WidgetKit.center(loginForm, 0, 0, viewWidth, fullHeight);

                // First use of listGap is the absolute difference between 15 and the font cell
                // height; for example, a cell height of 6 gives a gap of 9. It is overwritten a
                // few lines later.
                if (15 > font.cellHeight) {
                    listGap = 15 - font.cellHeight;
                } else {
                    listGap = font.cellHeight - 15;
                }
                menuList = WidgetKit.createList(0, 0, 96, 82, listGap, 2, 16, font);
                menuList.enabled = true;
                menuList.focusable = false;
                WidgetKit.setColors(menuList, 0x99CC, 0x99CC, 0x0000, 0x66CC);
                listView = WidgetKit.createMenu(0, 0, menuList.width + 6, menuList.height + 15 + 2 * font.cellHeight, 1);
                WidgetKit.setPadding(listView, 1, 2);
                WidgetKit.setColors(listView, 0x999999, 0x999999, 0x666666, 0x666666);
                // listGap is reused here to hold the y just below the list plus 2, replacing the
                // gap value.
                listGap = menuList.y + menuList.height + 2;
                WidgetKit.setMenuItem(listView, menuList, 0);
                WidgetKit.setMenuTitle(listView, "Select a Server", font, 0);
                WidgetKit.fitMenuSize(listView, true, true);
                WidgetKit.center(listView, 0, 0, viewWidth, fullHeight);
                WidgetKit.setMenuSelection(listView, 0);

                targetLabel = WidgetKit.createTextBox(0, TOP_HEADER_HEIGHT, viewWidth, font.cellHeight + 4, "Player: ", 30, font, false);
                WidgetKit.setPadding(targetLabel, 1, 1);
                WidgetKit.setColors(targetLabel, 0x0000, 0xCCCCCC, 0x333399, 0x333399);

                areaLabel = WidgetKit.createTextBox(0, TOP_HEADER_HEIGHT + viewHeight - (font.cellHeight + 4),
                        viewWidth, font.cellHeight + 4, "Peaceful Area", 15, font, false);
                WidgetKit.setPadding(areaLabel, 1, 1);
                WidgetKit.setColors(areaLabel, 0x0000, 0x0000, 0x6600, 0x6600);

                rankingText = WidgetKit.createTextBox(0, 0, 118, 63, null, 128, font, false);
                WidgetKit.setPadding(rankingText, 1, 3);
                WidgetKit.setColors(rankingText, 0x666666, 0x666666, 0x3300, 0x3300);
                WidgetKit.centerHorizontally(rankingText, 0, viewWidth);

                dialogText = WidgetKit.createBorderlessLabel(0, 0, "Really Exit?", font, false);
                WidgetKit.setPadding(dialogText, 1, 10);
                WidgetKit.setColors(dialogText, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);

                bytesLabel = WidgetKit.createBorderlessLabel(0, 0, "bytes:0000000000", font, false);
                WidgetKit.setPadding(bytesLabel, 1, 1);
                // Places the label above the bottom strip of height barHeight. The panels that
                // follow use the same formula.
                WidgetKit.setPosition(bytesLabel, 0, fullHeight - barHeight - bytesLabel.height);
                waitMessage = WidgetKit.createBorderlessLabel(0, 0, "Please Wait..", font, false);
                WidgetKit.setPadding(waitMessage, 1, 2);
                WidgetKit.center(waitMessage, 0, 0, viewWidth, fullHeight);
                waitMessage.centerRows = true;

                charNamePanel = WidgetKit.createMenu(0, 0, 96, 36, 1);
                WidgetKit.setPadding(charNamePanel, 1, 5);
                WidgetKit.setColors(charNamePanel, 0x999999, 0x999999, 0x666666, 0x666666);

                charNameField = WidgetKit.createInputField(0, 0, 92, font.cellHeight + 4, 10, font, 0xCCCCCC);
                charNameField.focusFillColor = 0x800000;
                WidgetKit.setMenuTitle(charNamePanel, "Character name", font, 0);
                WidgetKit.setMenuItem(charNamePanel, charNameField, 0);
                WidgetKit.setMenuSelection(charNamePanel, 0);
                WidgetKit.fitMenuSize(charNamePanel, false, true);
                WidgetKit.center(charNamePanel, 0, 0, viewWidth, fullHeight);

                WidgetKit.setDefaultColors(0, 0xCC6600, 0x000000, 0xCC6600);
                actionMenu = WidgetKit.createNestedPanel(0, 0, 1, 2, 4, 8, font);
                WidgetKit.setColors(actionMenu, 0xFFCC00, 0xFFCC00, 0x0000, 0x0000);
                WidgetKit.setPosition(actionMenu, 0, fullHeight - barHeight - actionMenu.height);

                itemMenu = WidgetKit.createNestedPanel(0, 0, 1, 2, 4, 7, font);
                WidgetKit.setColors(itemMenu, 0xFFCC00, 0xFFCC00, 0x0000, 0x0000);

                WidgetKit.setDefaultColors(0xCC9900, 0xFFCC00, 0x000000, 0xCC6600);

                salePanel = WidgetKit.createMenu(0, 0, 96, 50, 4);
                WidgetKit.setPadding(salePanel, 1, 6);
                WidgetKit.setColors(salePanel, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);

                saleUnitsLabel = WidgetKit.createBorderlessLabel(2, 12, "Units:", font, true);
                saleAmountField = WidgetKit.createInputField(0, saleUnitsLabel.y + saleUnitsLabel.height + 2, 92, font.cellHeight + 4, 3, font, 0xCCCCCC);
                saleAmountField.focusFillColor = 0x660000;
                saleAmountField.digitsOnly = true;

                WidgetKit.setMenuTitle(salePanel, "Set item for sale", font, 0);
                WidgetKit.setMenuItem(salePanel, saleUnitsLabel, 0);
                WidgetKit.setMenuItem(salePanel, saleAmountField, 1);
                WidgetKit.fitMenuSize(salePanel, true, true);
                WidgetKit.center(salePanel, 0, 0, viewWidth, fullHeight);

                dropDialog = WidgetKit.createMenu(0, 0, 96, 50, 3);
                WidgetKit.setPadding(dropDialog, 1, 6);
                WidgetKit.setColors(dropDialog, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);
                WidgetKit.setMenuTitle(dropDialog, "Drop item", font, 0);
                dropUnitsLabel = WidgetKit.createBorderlessLabel(2, 12, "Units:", font, true);
                dropField = WidgetKit.createInputField(0, dropUnitsLabel.y + dropUnitsLabel.height + 6, 50, font.cellHeight + 8, 3, font, 0xCCCCCC);
                dropField.focusFillColor = 0x660000;
                dropField.digitsOnly = true;
                WidgetKit.setPadding(dropField, 2, 2);
                dropArrow = WidgetKit.createScrollArrow(dropField.x + dropField.width + 7,
                        dropField.y,
                        dropField.height,
                        dropField.height,
                        null);
                WidgetKit.setColors(dropArrow, -1, 0xFFFFFF, -1, -1);
                dropArrow.focusable = false;
                dropArrow.enabled = false;
                WidgetKit.setMenuItem(dropDialog, dropUnitsLabel, 0);
                WidgetKit.setMenuItem(dropDialog, dropField, 1);
                WidgetKit.setMenuItem(dropDialog, dropArrow, 2);
                WidgetKit.fitMenuSize(dropDialog, true, true);
                WidgetKit.center(dropDialog, 0, 0, viewWidth, fullHeight);

                questList = WidgetKit.createList(0, 0, viewWidth - 6, 94, 10, 12, 10, font);
                questList.enabled = true;
                questList.focusable = false;

                questDetailList = WidgetKit.createList(0, 3, viewWidth - 6, 22, 2, 4, 1, font);
                questDetailList.enabled = false;
                questDetailList.focusable = false;
                WidgetKit.setColors(questDetailList, 0xFFCC00, 0xFFCC00, 0x404040, 0x404040);

                questText = WidgetKit.createTextBox(0, questDetailList.height + 2, viewWidth - 6,
                        84 - (2 * (font.cellHeight + 4) + font.cellHeight) - 6, "--", 100, font, false);
                WidgetKit.setColors(questText, 0xFFCC00, 0xFFCC00, 0x500000, 0x500000);
                WidgetKit.setPadding(questText, 1, 3);
                questLocation = WidgetKit.createTextBox(0, questText.y + questText.height - 1,
                        viewWidth - 6, 2 * font.cellHeight + 4, "--", 36, font, false);
                questLocation.centerRows = true;
                questLocation.centerVertically = true;
                WidgetKit.setColors(questLocation, 0xFFCC00, 0xFFCC00, 0x404040, 0x404040);

                questBook = WidgetKit.createMenu(0, 0, viewWidth, 100 + font.cellHeight + 3, 4);
                WidgetKit.setColors(questBook, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
                WidgetKit.setPadding(questBook, 1, 2);
                WidgetKit.setMenuTitle(questBook, "Quest book", font, 0);
                WidgetKit.setMenuItem(questBook, questList, 0);
                WidgetKit.setMenuItem(questBook, questDetailList, 1);
                WidgetKit.setMenuItem(questBook, questText, 2);
                WidgetKit.setMenuItem(questBook, questLocation, 3);
                WidgetKit.setPosition(questBook, 0, fullHeight - barHeight - questBook.height);

                // Must run after questBook and the other panels above exist, since it may show one
                // of them.
                showQuestBook(false, false);

                WidgetKit.setDefaultColors(0, 0x707070, 0x50, 0x707070);
                optionsMenu = WidgetKit.createNestedPanel(0, 0, 2, 2, 9, 4, font);
                WidgetKit.setColors(optionsMenu, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
                WidgetKit.setMenuItemText(optionsMenu, "Sound options..", 0, false, true);
                WidgetKit.setMenuItemText(optionsMenu, "Network Traffic", 1, false, true);
                WidgetKit.setMenuItemText(optionsMenu, "View credits", 2, false, true);
                WidgetKit.setMenuItemText(optionsMenu, "Exit Game", 3, false, true);

                // Without sound, the sound item is removed and selection starts on the next item,
                // so the cursor never rests on a missing entry.
                if (!soundSupported) {
                    WidgetKit.removeMenuItem(optionsMenu, 0, false, true);
                    WidgetKit.setMenuSelection(optionsMenu, 1);
                } else {
                    WidgetKit.setMenuSelection(optionsMenu, 0);
                }
                WidgetKit.center(optionsMenu, 0, 0, viewWidth, fullHeight);

                WidgetKit.setDefaultColors(0xA0A0A0, 0xCCCCCC, 0x50, 0x707070);
                soundMenu = WidgetKit.createMenu(0, 0, 103, 48, 2);

                WidgetKit.setColors(soundMenu, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
                WidgetKit.setPadding(soundMenu, 1, 2);
                WidgetKit.setMenuTitle(soundMenu, "Sound options", font, 0);
                if (musicOn) {
                    musicLabel = WidgetKit.createLabel(4, 3, "Music:  ON", font, false);
                } else {
                    musicLabel = WidgetKit.createLabel(4, 3, "Music:  OFF", font, false);
                }
                volumeLabel = WidgetKit.createLabel(4, 19, "Volume:   ", font, false);
                WidgetKit.setMenuItem(soundMenu, musicLabel, 0);
                WidgetKit.setMenuItem(soundMenu, volumeLabel, 1);
                WidgetKit.setMenuSelection(soundMenu, 0);
                // Set before centring, so the centring uses these bounds rather than the default
                // ones.
                soundMenu.nextAction2 = -200;
                soundMenu.previousAction2 = -200;
                WidgetKit.center(soundMenu, 0, 0, viewWidth, fullHeight);

                // Volume bar inside the sound options panel
                volumeBar = WidgetKit.createContainer(soundMenu.x + 64, soundMenu.y + 31, 30, 10);
                WidgetKit.setColors(volumeBar, 0x9900, 0xFF00, 0, 0);

                creditsLabel = WidgetKit.createTextBox(0, 0, 128, 58,
                        "\n\nloading credits...\n\n\nplease wait", 128, font, false);
                WidgetKit.setPadding(creditsLabel, 1, 4);
                creditsLabel.centerRows = true;
                WidgetKit.center(creditsLabel, 0, 0, viewWidth, fullHeight);

                passwordLabel = WidgetKit.createBorderlessLabel(13, 34, "Password", font, true);
                passwordLabel.centerRows = true;
                loadingLabel = WidgetKit.createBorderlessLabel(0, 0, "http://www.games.example", font, true);
                loadingLabel.centerRows = true;
                WidgetKit.centerHorizontally(loadingLabel, 0, viewWidth);

                // Set last, after every widget on this screen has been placed.
                Component.selectKeyCode = -6;

            }
            break;
            case 11: {
                switch (subState) {
                    case 0: {
                        WidgetKit.clearList(menuList);
                        // dirty makes the list resize and the image grid run only on the first
                        // visit. Repeating them would grow the list by another 12×48 pixels and 8
                        // rows each time.
                        if (!characterListBuilt) {
                            WidgetKit.setListBounds(menuList, menuList.width + 12, menuList.height + 48, menuList.itemSpacing + 8, menuList.textIndent);
                            WidgetKit.initListImages(menuList, 4, 20, 20);
                        }
                        WidgetKit.removeMenuItem(actionMenu, 2, false, true);
                        WidgetKit.removeMenuItem(actionMenu, 3, false, true);

                        // drawX selects the column in avatarImage. Each image index is a
                        // 20-pixel-tall band at y = 0, 20, 40 or 60, and this screen uses column
                        // 100 while class selection uses 60.
                        drawX = 100;
                        WidgetKit.setListImage(menuList, 0, avatarImage, drawX, 0);
                        WidgetKit.setListImage(menuList, 1, avatarImage, drawX, 20);
                        WidgetKit.setListImage(menuList, 2, avatarImage, drawX, 40);
                        WidgetKit.setListImage(menuList, 3, avatarImage, drawX, 60);
                        if (!characterListBuilt) {
                            WidgetKit.fitMenuSize(listView, true, true);
                            WidgetKit.center(listView, 0, 0, viewWidth, fullHeight);
                        }
                        WidgetKit.setMenuTitle(listView, "Select character", font, 0);

                        characterListBuilt = true;
                    }
                    break;
                    case 71: {
                        WidgetKit.clearList(menuList);

                        drawX = 60;
                        WidgetKit.setListImage(menuList, 0, avatarImage, drawX, 0);
                        WidgetKit.setListImage(menuList, 1, avatarImage, drawX, 20);
                        WidgetKit.setListImage(menuList, 2, avatarImage, drawX, 40);
                        WidgetKit.setListImage(menuList, 3, avatarImage, drawX, 60);
                        WidgetKit.setMenuTitle(listView, "Select class", font, 0);

                        // Each entry's image index matches its position, so row n shows band n of
                        // the current column.
                        WidgetKit.addItem(menuList, "Human", null);
                        WidgetKit.setListImageIndex(menuList, 0, 0);
                        WidgetKit.addItem(menuList, "Elf", null);
                        WidgetKit.setListImageIndex(menuList, 1, 1);
                        WidgetKit.addItem(menuList, "Dwarf", null);
                        WidgetKit.setListImageIndex(menuList, 2, 2);
                        WidgetKit.addItem(menuList, "Orc", null);
                        WidgetKit.setListImageIndex(menuList, 3, 3);
                    }
                    break;
                }
            }
            break;
            case 17: {
                // firstGameScreen is static and is cleared here, so this block runs once per
                // process, even if the screen is rebuilt.
                if (firstGameScreen) {
                    firstGameScreen = false;
                    // The login widgets are no longer needed in game. Releasing them before
                    // System.gc() frees their memory before the in-game widgets are allocated.
                    loginForm = null;
                    usernameField = null;
                    passwordField = null;

                    System.gc();

                    setLeftKeyText("Action");
                    setRightKeyText("Game");

                    WidgetKit.setDefaultColors(0x999999, 0xFFCC00, 0x993333, 0xCC6600);
                    // Right-aligns a two-digit counter, leaving room for the padding needed to
                    // make the row 16 pixels tall. For example, with cellWidth 5 and cellHeight 6,
                    // x = 96 - 10 - 4 - 6 = 76.
                    levelCounter = WidgetKit.createLabel(viewWidth - font.cellWidth * 2 - 4 - (16 - font.cellHeight - 4),
                            0, "00", font, false);
                    WidgetKit.setPadding(levelCounter, 2, (16 - font.cellHeight - 4) / 2);

                    WidgetKit.setColors(levelCounter, 0x999999, 0x999999, 0x0000, 0x0000);
                    experienceLabel = WidgetKit.createTextBox(viewWidth - font.cellWidth * 8 - 2 - levelCounter.width,
                            0, font.cellWidth * 8 + 2, font.cellHeight + 2, "X:000000", 8, font, false);
                    WidgetKit.setPadding(experienceLabel, 1, 0);

                    WidgetKit.setColors(experienceLabel, 0x994800, 0x994800, -1, -1);
                    goldLabel = WidgetKit.createTextBox(viewWidth - font.cellWidth * 8 - 2 - levelCounter.width,
                            experienceLabel.y + experienceLabel.height,
                            font.cellWidth * 8 + 2, font.cellHeight + 2, "G:000000", 8, font, false);
                    WidgetKit.setPadding(goldLabel, 1, 0);
                    WidgetKit.setColors(goldLabel, 0x994800, 0x994800, -1, -1);

                    WidgetKit.setDefaultColors(0x000000, 0xCC6600, 0x000000, 0xCC6600);
                    chatMenu = WidgetKit.createNestedPanel(0, 0, 2, 1, 4, 3, font);
                    WidgetKit.setColors(chatMenu, 0xFFCC00, 0xFFCC00, 0x0000, 0x0000);
                    WidgetKit.setMenuItemText(chatMenu, "Talk to player ..", 0, false, true);
                    WidgetKit.setMenuItemText(chatMenu, "Talk to all", 1, false, true);
                    WidgetKit.setMenuItemText(chatMenu, "Messages", 2, false, true);
                    WidgetKit.setMenuSelection(chatMenu, 0);

                    WidgetKit.setDefaultColors(0xCC9900, 0xFFCC00, 0x000000, 0xCC6600);
                    chatInput = WidgetKit.createMenu(0, 0, viewWidth, 40, 2);
                    WidgetKit.setPadding(chatInput, 1, 1);
                    WidgetKit.setColors(chatInput, 0xCCCCCC, 0xCCCCCC, 0x0000, 0x0000);
                    chatArea = WidgetKit.createTextBox(0, 0, chatInput.width - 4,
                            font.cellHeight * 3 + 4, null, 256, font, true);
                    chatArea.focusFillColor = 0x660000;
                    chatArea.focusable = false;
                    WidgetKit.setPadding(chatArea, 1, 1);
                    chatField = WidgetKit.createInputField(0, chatArea.y + chatArea.height + 1,
                            chatInput.width - 4, font.cellHeight + 4, maxMessageLength, font, 0xCCCCCC);
                    chatField.focusFillColor = 0x800000;
                    // For example, maxMessageLength 32 at cellWidth 5 needs 160 pixels, but only 88
                    // are available, so the panel grows upward by one line and its bottom edge
                    // stays put.
                    if (maxMessageLength * font.cellWidth > chatInput.width - 8) {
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
                    WidgetKit.setPosition(chatInput, 0, fullHeight - barHeight - chatInput.height);

                    WidgetKit.initListImages(menuList, 2, 15, 15);
                    WidgetKit.setListImage(menuList, 0, ingameImage, 16, 16);
                    WidgetKit.setListImage(menuList, 1, ingameImage, 0, 16);
                    WidgetKit.setMenuTitle(listView, "Messages", font, 0);
                    WidgetKit.fitMenuSize(listView, true, true);
                    messageBar = WidgetKit.createTextBox(0, TOP_HEADER_HEIGHT + viewHeight - 16, viewWidth,
                            16, null, 68, font, false);
                    WidgetKit.setColors(messageBar, 0xCCCCCC, 0xCCCCCC, 0x4800, 0x4800);
                    messageBar.centerRows = true;
                    messageBar.centerVertically = true;

                    descriptionText = WidgetKit.createTextBox(4, 66, viewWidth, 2 * font.cellHeight,
                            null, 48, font, false);
                    WidgetKit.setPadding(descriptionText, 0, 0);
                    WidgetKit.setColors(descriptionText, -1, -1, -1, -1);

                    WidgetKit.clearInput(charNameField);

                    talkMenu = WidgetKit.createMenu(0, 0, viewWidth, 73, 3);
                    WidgetKit.setPadding(talkMenu, 1, 1);
                    WidgetKit.setColors(talkMenu, 0xCCCCCC, 0xCCCCCC, 0x0000, 0x0000);
                    WidgetKit.setPosition(talkMenu, 0, fullHeight - barHeight - talkMenu.height);

                    // Narrow screens get a 36-pixel box instead of 30, leaving room for more
                    // wrapped lines. Either way it sits 4 pixels above the action panel.
                    if (viewWidth < 176) {
                        talkText = WidgetKit.createTextBox(0, talkMenu.y - 36 - 4, viewWidth, 36, null, 96, font, false);
                    } else {
                        talkText = WidgetKit.createTextBox(0, talkMenu.y - 30 - 4, viewWidth, 30, null, 96, font, false);
                    }
                    talkText.centerVertically = true;
                    WidgetKit.setPadding(talkText, 1, 2);
                    WidgetKit.setColors(talkText, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);

                    // Buttons are built bottom-up and stored in reverse order. With a panel height
                    // of 73, index 2 is at y = 46, index 1 at y = 23 and index 0 at y = 0, so menu
                    // index 0 is the top button.
                    for (int i = 0; i < 3; i++) {
                        talkChoices[2 - i] =
                                WidgetKit.createTextBox(0, talkMenu.height - (i + 1) * 23 - 4, viewWidth - 4,
                                23, null, 64, font, false);
                        talkChoices[2 - i].centerVertically = true;
                        WidgetKit.setColors(talkChoices[2 - i], -1, -1, 0x404040, 0xCC6600);
                        WidgetKit.setPadding(talkChoices[2 - i], 1, 2);
                        WidgetKit.setMenuItem(talkMenu, talkChoices[2 - i], 2 - i);
                    }
                    WidgetKit.setMenuSelection(talkMenu, 0);
                }

                // Runs on every entry to screen 17, unlike the one-time setup above.
                WidgetKit.clearList(menuList);
                WidgetKit.setText(targetLabel, "Target: ");
            }
            break;
        }

        // Reports free heap after each build when debugging is on, to track the cost of each
        // screen's widgets.
        if (debugLevel > 0) {
            System.out.println(new StringBuffer().append("Memory: ").append(Runtime.getRuntime().freeMemory()).append(" bytes").toString());
        }
    }


    /**
     * Fills the action menu for the given menu type.
     *
     * @param menuIndex new menu state
     */
    private void fillActionMenu(int menuIndex) {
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
    private void fillItemMenu(int menuIndex) {
        WidgetKit.setDefaultColors(0x000000, 0xCC6600, 0x000000, 0xCC6600);
        WidgetKit.clearMenuItems(itemMenu, false, false);

        switch (menuIndex) {
            case 0:
                WidgetKit.setMenuItemText(itemMenu, "Use", 0, false, false);
                WidgetKit.setMenuItemText(itemMenu, "Equip", 1, false, false);
                WidgetKit.setMenuItemText(itemMenu, "UnEquip", 2, false, false);
                WidgetKit.setMenuItemText(itemMenu, "Sale Offer..", 3, false, false);
                WidgetKit.setMenuItemText(itemMenu, "Cancel Sale", 4, false, false);
                WidgetKit.setMenuItemText(itemMenu, "Drop", 5, false, false);
                WidgetKit.setMenuItemText(itemMenu, "Sort Inv.", 6, false, false);
                break;

            case 1:
                WidgetKit.setMenuItemText(itemMenu, "Character Stats", 0, false, false);
                WidgetKit.setMenuItemText(itemMenu, "Edit Details", 1, false, false);
                WidgetKit.center(itemMenu, 0, 0, viewWidth, fullHeight);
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

        // Drop option: shown when price > -2
        if (item.price > -2) {
            WidgetKit.setMenuItemText(itemMenu, null, 5, false, false);
            bestValue = 5;
            hasItems = true;
        } else {
            WidgetKit.removeMenuItem(itemMenu, 5, false, false);
        }

        if (item.equipState == 0) {
            WidgetKit.removeMenuItem(itemMenu, 2, false, false);

            // Use option: count > 0, or count == -1 with both requirements met
            if (item.count > 0 || (item.count == -1 && (item.requiredSkill * 10 <= totalSkill) && (item.magicReq * 10 <= totalMagic))) {
                WidgetKit.setMenuItemText(itemMenu, null, 0, false, false);
                WidgetKit.removeMenuItem(itemMenu, 1, false, false);
                bestValue = 0;
                hasItems = true;
            } // Equip option: count == -2 with both requirements met
            else if (item.count == -2 && (item.requiredSkill * 10 <= totalSkill) && (item.magicReq * 10 <= totalMagic)) {
                WidgetKit.removeMenuItem(itemMenu, 0, false, false);
                WidgetKit.setMenuItemText(itemMenu, null, 1, false, false);
                bestValue = 1;
                hasItems = true;
            } // Neither use nor equip
            else {
                WidgetKit.removeMenuItem(itemMenu, 0, false, false);
                WidgetKit.removeMenuItem(itemMenu, 1, false, false);
            }
        } // Otherwise only UnEquip
        else {
            WidgetKit.removeMenuItem(itemMenu, 0, false, false);
            WidgetKit.removeMenuItem(itemMenu, 1, false, false);

            WidgetKit.setMenuItemText(itemMenu, null, 2, false, false);
            bestValue = 2;
            hasItems = true;
        }

        // Sale logic (Item 3: sale offer, Item 4: cancel sale)
        if (item.price < 0) {
            WidgetKit.removeMenuItem(itemMenu, 3, false, false);
            WidgetKit.removeMenuItem(itemMenu, 4, false, false);
        } else if (item.saleQuantity == 0) {
            WidgetKit.setMenuItemText(itemMenu, null, 3, false, false);
            WidgetKit.removeMenuItem(itemMenu, 4, false, false);
            if (bestValue == -1) {
                bestValue = 3;
            }
            hasItems = true;
        } else {
            WidgetKit.removeMenuItem(itemMenu, 3, false, false);
            WidgetKit.setMenuItemText(itemMenu, null, 4, false, false);
            if (bestValue == -1) {
                bestValue = 4;
            }
            hasItems = true;
        }

        // Sort inventory (always available)
        WidgetKit.setMenuItemText(itemMenu, null, 6, false, false);

        // The selection is moved only when some action set a default index.
        if (bestValue != -1) {
            WidgetKit.setMenuSelection(itemMenu, bestValue);
        }

        return hasItems;
    }

    /**
     * Loads game images based on current screen state.
     *
     * <p>Image Loading by Screen: Screen 0: Loads intro.png Screen 1: Releases the intro image
     * Screen 9: Clears screen Screen 11: Loads players.png Screen 17: Loads items.png, ingame.png,
     * menu.png, and quest.png
     */
    private void loadImages() {

        // The off-screen images and centring offsets are set up once, on the first call; later
        // calls only load the images for the current screen.
        if (bufferImage == null) {
            scrollX = (getWidth() - viewWidth) / 2;
            scrollY = (getHeight() - fullHeight) / 2;

            if (!doubleBuffered) {
                bufferImage = Image.createImage(viewWidth, fullHeight);
                bufferGraphics = bufferImage.getGraphics();
                gfx = bufferGraphics;

                backImage = Image.createImage(viewWidth, fullHeight);
                backGraphics = backImage.getGraphics();
            }

            // narrowView is only ever set here, never cleared.
            if (viewWidth < 176) {
                narrowView = true;
            }
        }

        System.gc();

        try {
            switch (screen) {

                // Dropping the intro image and collecting frees its memory before the larger game
                // images load.
                case 1:
                    tileSheet = null;
                    System.gc();
                    break;

                case 9:
                    clearScreen();
                    break;

                case 17:
                    // Each game image is loaded only if it is not yet present, so returning to
                    // screen 17 reuses them.
                    if (itemImage == null) {
                        itemImage = Image.createImage("/items.png");
                    }
                    if (ingameImage == null) {
                        ingameImage = Image.createImage("/ingame.png");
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
                    tileSheet = Image.createImage("/intro.png");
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
        if (!networkActive && !connectFailed) {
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
        networkActive = false;
    }

    /**
     * Shows a dialog message.
     *
     * @param message is the dialog message text
     * @param returnScreen value stored in savedScreen
     * @param returnSubState value stored in savedSubState
     */
    private void showDialog(String message, int returnScreen, int returnSubState) {

        // When a dialog is already showing, its text is saved before being replaced.
        if (subState == 50) {

            currentDialogText = new String(dialogText.text);
        }
        // Set dialog text
        WidgetKit.setLabelText(dialogText, message, false);
        WidgetKit.center(dialogText, 0, 0, viewWidth, fullHeight);

        // Change state: subState = dialog type (50)
        subState = 50; // Dialog type identifier

        // Store dialog parameters
        savedScreen = returnScreen;
        savedSubState = returnSubState;

        // Mark dialog as dirty to trigger redraw
        dialogShown = true;
    }

    /**
     * Shows a yes/no question in the dialog area.
     *
     * @param text Text to display.
     */
    private void showConfirm(String text) {
        // Set text of the dialog area
        WidgetKit.setLabelText(dialogText, text, false);
        WidgetKit.center(dialogText, 0, 0, viewWidth, fullHeight);

        confirming = true;
    }

    /**
     * Shows a message in the dialog area, widening the area's height when the text is wider than
     * the view.
     *
     * @param text message text
     */
    private void showMessage(String text) {
        // Messages are ignored while cursorState is 5; otherwise cursorState becomes 1.
        if (cursorState != 5) {

            if (text == null) {
                text = "-UNKNOWN MESSAGE-";
            }

            cursorState = 1;
            WidgetKit.setLabelText(dialogText, text, false);

            // When the laid-out text is wider than the view, the width is capped and two lines of
            // height are added, then the text is laid out again with the new size.
            if (dialogText.width > viewWidth) {
                dialogText.width = viewWidth;
                dialogText.height = dialogText.height + 2 * font.cellHeight;

                WidgetKit.clearText(dialogText);
                WidgetKit.updateTextLayout(dialogText, font);
                WidgetKit.setText(dialogText, text);
            }
            WidgetKit.center(dialogText, 0, 0, viewWidth, fullHeight);
        }
    }

    /**
     * Shows a message in the message bar for a while.
     *
     * @param text is the message to display
     * @param duration is how long it shows, in ms, stored in messageTimer
     * @param onTop controls messageOnTop (1 = true, other = false)
     */
    private void showMessageBar(String text, long duration, byte onTop) {
        // Show the message in the message bar
        WidgetKit.setText(messageBar, text);

        // Store how long it shows
        messageTimer = duration;

        // Control messageOnTop flag based on parameter
        if (onTop == 1) {
            messageOnTop = true;
        } else {
            messageOnTop = false;
        }
    }

    /**
     * Validates username and password input fields before allowing login submission.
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
    private void resetInfoScroll() {
        infoScrollTime = gameTime;
        infoScrollDown = true;
        infoScrollOffset = 0;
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
            numberChars[offset--] = (char) (value % 10 + 48);
            numberChars[offset--] = '.';
            value /= 10;
            digitCount = 3;
        }

        // Digits are built from the right end of the scratch buffer, and the loop stops at the
        // first zero quotient, so value 0 still writes one "0".
        while (offset >= 0) {
            numberChars[offset--] = (char) (value % 10 + 48);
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
            System.arraycopy(spaces, 0, buffer, endIndex - padWidth + 1, padWidth);
        }

        if (digitCount > 0) {
            System.arraycopy(numberChars, padWidth, buffer, startIndex, digitCount);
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
            buffer[idx] = (char) (value % 10L + 48L);
            value /= 10L;
        }
    }

    /**
     * Writes the total byte count into the byte counter label.
     *
     * @see net.NetworkManager#getBytesSent
     */
    private void updateByteCounter() {
        // Digits go to positions 6 to 15 of the label text
        writeLong(bytesLabel.text, bytesRead + bytesBase + net.NetworkManager.getBytesSent(), 6, 15);
    }

    /**
     * Fetches or reuses a cached image over the network.
     *
     * @param assetPath asset path or identifier
     * @param useMemo not used
     * @return loaded image, or null when the server announces a size of 0 or the connection fails
     * @see #readShort
     */
    private Image downloadImage(String assetPath, boolean useMemo) {
        byte[] packet = null;
        Image result = null;

        if (!imageCache.containsKey(assetPath)) {
            // Send request to server
            requestImage(assetPath);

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
                            downloadSize = readShort(packet[4], packet[5]);

                            // Allocate image buffer
                            downloadBytes = downloadSize > 0 ? new byte[downloadSize] : null;
                            downloadReceived = 0;

                            // A total size of 0 announces no image
                            if (downloadBytes == null) {
                                break;
                            }
                        }
                    } else if (packet[0] == 0 && packet[3] == 'a' && packet[4] == 'c'
                            && packet[5] == 'i') {
                        // The chunk length field counts the 6 header bytes, so a field of 106
                        // means 100 payload bytes copied from offset 6. A chunk is dropped unless
                        // it fits both the packet and the space left in the buffer.
                        int dataSize = readShort(packet[1], packet[2]) - 6;

                        if (downloadBytes != null && dataSize >= 0
                                && dataSize <= packet.length - 6
                                && dataSize <= downloadBytes.length - downloadReceived) {
                            // Copy chunk data
                            System.arraycopy(packet, 6, downloadBytes, downloadReceived, dataSize);
                            downloadReceived += dataSize;

                            // Create image when complete
                            if (downloadReceived >= downloadSize) {
                                result = Image.createImage(downloadBytes, 0, downloadSize);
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
            } while (result == null && net.NetworkManager.isReady());

            // The cache is checked again before the insert so a key is never stored twice in the
            // order list. Nothing is stored when no image came, for a lost connection or a size
            // of 0.
            if (result != null && !imageCache.containsKey(assetPath)) {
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
     * Decrypts a packet payload in place using xorKey.
     *
     * @param packet packet bytes
     */
    private void applyXorMask(byte[] packet) {
        byteIndex = 0;
        while (byteIndex < packet.length) {
            // XOR with high byte of xorKey
            packet[byteIndex] ^= xorKey >> 8;

            // Move to next byte
            byteIndex++;

            // If we still have bytes, XOR with low byte of xorKey
            if (byteIndex < packet.length) {
                packet[byteIndex] ^= xorKey;
            }
            byteIndex++;
        }
    }
}
