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

public final class GameCanvas extends FullCanvas {

    // =============================================================================
    // Fields
    // =============================================================================

    public long connectTime;
    public long lastGameTime;
    public long clientTick;
    public boolean paused;
    private boolean busy = false;
    private static int debugLevel = 0;
    long[][] musicLoopRanges = { { 0L, 120000000L }, { 130003766L, 187000000L } };
    int musicRangeIndex = 0;

    private String serverAddress = "203.0.113.10";

    private static int viewWidth = 96;
    private static int viewHeight = 96;
    private static int fullHeight;
    private static int cellSize = 16;
    public boolean connected = false;
    private int hoverIndex = -1;
    private int hoverIndex2 = -1;

    private static int bannerWidth = 150;
    private static int rowHeight = 24;
    private static int bannerHeight = 32;
    private int mouseX;
    private int selfId;
    public int screen;
    public int subState;
    public int cursorState;
    private int scrollX;
    private int scrollY;

    private Image bufferImage;
    private Image backImage;
    private Graphics bufferGraphics;
    private Graphics backGraphics;
    private Graphics gfx;
    private boolean imagesLoaded;
    private Image backImage2;
    private Image backgroundImage2;
    private Image arrowImage;
    private Image menuImage;
    private Image iconImage;
    private Image avatarImage;

    private byte pendingCommand = -1;
    private byte pendingSubcommand = -1;

    private Image cursorImage;

    private Image[] enemyImages = new Image[128];
    private byte[][] tileMap;
    private String worldName = null;
    private String opponentName = null;
    private int travelWorldId;

    private int cellsX;
    private int cellsY;
    private int mapWidth;
    private int mapHeight;

    private boolean loggedIn = false;
    private boolean awaitingWorld = false;
    private ListState player = null;

    private int cameraX;
    private int clipX;
    private int clipX2;
    private int clipW;
    private int cameraY;
    private int clipY;
    private int clipY2;
    private int clipH;

    private int hitCount;
    private int frameIndex;
    private int mouseCount;
    private boolean busy2;
    private int actionTimer;
    private int animFrame;

    private byte[] packet;
    private int levelStep;
    private Hashtable cachedPages;
    private Hashtable mapObjects;

    private String loginName = null;
    private String loginPassword = null;

    private int menuIndex;
    private long lastRequestTime;
    private boolean closing;

    private long gameStartTime;
    private long lastPingTime;
    private long frameDelta;
    private long lastActionTime;
    private long lastDebugTime;
    private int countdownMs = -1;

    private String errorMessage = null;
    private int errorCode = -1;
    private int errorDetail = -1;

    private static char[] digitBuffer = new char[4];

    private boolean highlightMode = false;
    private boolean autoAttack = false;
    private byte[] byteBuffer;
    int frame = 0;
    private String activeWorld = null;
    private Image backgroundImage;
    private char[] chatText;

    private int selectedId = -1;
    private int chatPrevTarget = -1;
    private Component barTop = null;
    private Component barBottom = null;
    private graphics.TextPanel headerSprite = null;
    private graphics.TextPanel chatInput = null;
    private graphics.TextArea chatArea = null;
    private ThemedTextArea chatField = null;
    private ThemedTextArea usernameField = null;
    private ThemedTextArea passwordField = null;
    private graphics.TextArea buttonPlay = null;
    private graphics.TextArea buttonOptions = null;
    private graphics.TextArea areaLabel = null;
    private graphics.TextArea actionPanel = null;
    private graphics.TextArea buttonNext = null;
    private graphics.TextArea buttonPrev = null;
    private graphics.TextArea buttonAttack = null;
    private graphics.TextArea buttonDefend = null;
    private graphics.TextArea buttonBuild = null;
    private graphics.TextArea statusLabel = null;
    private graphics.TextArea modeLabel = null;
    private graphics.TextArea infoLabel = null;
    private graphics.TextArea helpLabel = null;
    private graphics.TextPanel chatMenu = null;
    private graphics.TextPanel menuPanel = null;
    private graphics.TextArea deathScreen = null;
    private graphics.TextPanel charNamePanel = null;
    private ThemedTextArea charNameField = null;
    private graphics.TextPanel leftArrowSprite = null;
    private graphics.TextPanel dropDialog = null;
    private ThemedTextArea priceField = null;
    private graphics.TextArea goldIcon = null;
    private ThemedTextArea dropField = null;
    private graphics.TextArea cancelButton = null;
    private Component dialogPanel = null;
    private graphics.TileMap charList = null;
    private graphics.TextPanel listView;
    private graphics.BitmapFont font;
    private Image fontImage = null;

    private int bagSelectedIndex;
    private int activeSlot;
    private int itemCount;
    private int lastGameAction;
    private GridState[] playerItems;
    private GridState[] tradeItems;

    private boolean repaintAll = true;
    private boolean menuOpen = false;
    private int menuCursor = 0;
    private long menuTime = 0;
    private boolean showHud = true;
    private int hudMode = 0;
    private byte keyCode;
    private byte lastKeyCode;
    private StringBuffer textBuffer = new StringBuffer();
    private char[] nameChars = null;
    private char[] passwordChars = null;
    private char[] messageChars = null;
    private char[] replyChars = null;
    private String pendingText = null;
    private String pendingReply = null;
    private static boolean vibraEnabled = false;
    private static boolean lightsEnabled = false;
    private static boolean fastMode = false;
    private ListState[] visibleUnits = new ListState[16];
    int[] bufferIds = new int[16];
    private int visibleUnitCount;
    private ListState currentUnit = null;
    private GridState currentItem = null;
    private ListState targetUnit = null;
    private GridState targetItem = null;
    private ListState hoverUnit = null;
    private GridState hoverItem = null;
    private Effect currentEffect = null;
    private int[] unitOrder = new int[16];
    private static boolean keyRepeat = false;
    private static boolean autoScroll = true;
    private boolean keyHeld = false;
    private int listTop;
    private int listCount;
    private int lineLength;
    private int lineCount;
    private int lastSpace;
    private int charIndex;
    private int rowIndex;
    private int columnIndex;
    private int tileX;
    private int tileY;
    private int tileCol;
    private int tileRow;
    private int startCol;
    private int startRow;
    private int charCount;
    private int drawX;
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
    private int endCol;
    private int endRow;
    private int barWidth;
    private int barHeight;
    private int barValue;
    private int barMax;
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyFire = false;
    private long keyPressTime;
    private long keyReleaseTime;
    private boolean statusVisible = false;
    private boolean modeVisible = true;
    private boolean infoVisible = false;
    private boolean hintVisible = true;
    private int scrollOffset = 0;
    private boolean scrolling = false;
    private long tickTime;
    private long frameTime;
    private long lastFrameTime;
    private boolean waitingReply = false;
    private int replyCode;
    private long replyTime;
    private long replyTimeout = 1400;
    private boolean timedOut = false;
    private int bonusHealth;
    private int bonusMana;
    private int bonusAttack;
    private int bonusDefense;
    private int bonusSkill;
    private int bonusMagic;
    private int bonusDamage;
    private int bonusHealthFill;
    private int bonusManaFill;
    private int fadingUnitCount;
    private ListState[] fadingUnits = new ListState[5];
    private String chatLine = null;
    private String chatLinePrev = null;
    private boolean modeIsGame = true;
    private boolean menuVisible = false;
    private boolean dialogVisible = false;
    graphics.TextPanel actionMenu = null;
    graphics.TextPanel arrowDown = null;
    private graphics.TextArea iconButton = null;
    private graphics.TextArea toggleButton = null;
    private graphics.TextArea closeButton = null;
    private long bytesRead;
    private long bytesBase;
    private graphics.TextArea bytesLabel = null;
    private boolean hasSelection = true;
    String currentDialogText = null;
    private boolean actionPending;

    // Character stats display buffers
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
    private char[][] classNames = { "Human".toCharArray(), "Elf".toCharArray(), "Dwarf".toCharArray(), "Orc".toCharArray(), "Wizard".toCharArray() };
    private char[] classLabel = "Class ".toCharArray();
    char[] headerText = "1. PLAYERNAME  000000\n\n".toCharArray();
    graphics.TextArea contentPanel = null;
    int[] statValues = new int[7];
    int attributeCursor;
    private char[] blankLine = new char[16];
    private char[] blankLineCopy = new char[16];
    private char[][] lineTexts = (char[][]) null;
    GridState selectedItem = null;
    int infoHeight;
    int boxWidth = 89;
    int dialogY;
    private graphics.TextArea layout = null;
    private GridState[] inventorySlots = new GridState[22];
    int buyCount = 0;
    int itemX;
    int columnCount;
    boolean forceWorldReload;

    private KeyValueStore dataStore;
    private int eventIndex = 0;
    private long soundDuration = -1L;
    private graphics.TextPanel mapSprite = null;
    private graphics.TextArea minimapButton = null;
    private graphics.TextArea cornerButton = null;
    private Component listPanel;
    private int soundVolume = 30;
    private boolean hasCredits = false;
    private boolean musicOn = true;
    private graphics.TextArea creditsLabel = null;
    private byte creditsPage = 0;
    private graphics.TextArea backgroundCanvas = null;
    private int soundIndex = 0;
    private long soundStartTime;
    private ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[3];
    private MidiPlayer soundPlayer;
    private int[] musicTracks = { 0, 1, 2 };
    private long actionCooldown = 0L;
    private int fadeX = 0;
    private int fadeY = 0;

    private byte[] netBuffer = null;
    private int netOffset;
    private int netLength;
    private int netRetries = 10;
    private byte[] netHeader = new byte[2];

    private boolean cacheInitialized = false;
    private boolean detailsVisible;

    private boolean firstLogin = true;
    private graphics.TextArea actionBar = null;
    private graphics.TextArea[] actionButtons = new graphics.TextArea[3];
    private int[] choiceSlots = new int[3];
    private graphics.TextPanel actionPanel2 = null;
    private int activeSlot2;
    private int dialogOptionIndex;
    graphics.TextPanel popupPanel = null;
    graphics.TileMap upperGrid = null;
    graphics.TileMap lowerGrid = null;
    graphics.TextArea popupTitle = null;
    graphics.TextArea popupText = null;
    private int boardWidth;
    private byte[] boardCells;
    private int boardHeight;
    private boolean boardReady = false;
    private int areaState = 0;
    private long[] phaseDurations = { 2000, 150, 120, 120, 120, 100 };
    private long phaseStart;
    private int phaseIndex = 0;
    private Hashtable imageCache = new Hashtable();
    private Vector imageCacheKeys = new Vector();
    private int checksum;
    private Image backgroundBuffer = null;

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
            hasCredits = false;
            musicOn = false;
            return false;
        }

        // The player is created only in loadSound, so loadSound must have run before this call.
        soundPlayer.playLooped(-1, soundVolume);
        eventIndex = index;
        soundDuration = duration;
        return true;
    }

    // Widget helper methods
    private void setStatusText(String text) {
        if (text != null) {
            graphics.WidgetKit.applyText(statusLabel, text, false);
            statusVisible = true;
        } else {
            statusVisible = false;
        }
    }

    private void setModeText(String text) {
        if (text != null) {
            graphics.WidgetKit.applyText(modeLabel, text, true);
            if (text.equals("Game")) {
                modeIsGame = true;
            } else {
                modeIsGame = false;
            }
            modeVisible = true;
        } else {
            modeVisible = false;
            modeIsGame = false;
        }
    }

    private void setInfoText(String text) {
        if (text != null) {
            graphics.WidgetKit.applyText(infoLabel, text, false);
            infoVisible = true;
        } else {
            infoVisible = false;
        }
    }

    private void setHintText(String text) {
        if (text != null) {
            graphics.WidgetKit.applyText(helpLabel, text, true);
            hintVisible = true;
        } else {
            hintVisible = false;
        }
    }

    private void drawTexts() {
        if (statusVisible) {
            graphics.WidgetKit.paintText(gfx, statusLabel, true);
        }
        if (modeVisible) {
            graphics.WidgetKit.paintText(gfx, modeLabel, true);
        }
    }

    private void drawBottomBar() {
        if (backgroundImage == null) return;
        graphics.WidgetKit.saveGraphicsState(gfx);
        gfx.setClip(0, 20 + viewHeight, viewWidth, cellSize);
        gfx.drawImage(backgroundBuffer, 0, 20 + viewHeight, 20);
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
                        drawX = unit.x + lineY - cameraX - 4;
                        drawY = unit.y - cameraY - 12 + 20;
                        gfx.setClip(drawX, drawY, 9, 7);
                        gfx.drawImage(arrowImage, drawX - 32, drawY - 16, 20);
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
                        drawX = unit.x - cameraX - 1;
                        drawY = unit.y - cameraY - 1 + 20;
                        lineY = unit.size * 5 + 1;
                        gfx.setClip(drawX, drawY, lineY + 1, lineY + 1);
                        gfx.setColor(255, 0, 0);
                        gfx.drawRect(drawX, drawY, lineY, lineY);
                        break;
                    case 1:
                        drawPlayerHealthBar(unit, connectTime);
                        break;
                    case 2:
                        // The effect arrow for type 5 is drawn in the same spot, so this status
                        // arrow is skipped while that effect is running.
                        if (unit.effectTime > 0L && unit.effectType == 5) break;
                        lineY = unit.size * 5 / 2;
                        drawX = unit.x + lineY - cameraX - 4;
                        drawY = unit.y - cameraY - 12 + 20;
                        gfx.setClip(drawX, drawY, 9, 7);
                        gfx.drawImage(arrowImage, drawX - 32, drawY, 20);
                        break;
                    case 3:
                        lineY = unit.size * 5 / 2;
                        drawX = unit.x + lineY - cameraX - 6;
                        drawY = unit.y + lineY - cameraY - 6 + 20;
                        gfx.setClip(drawX, drawY, 12, 12);
                        gfx.drawImage(arrowImage, drawX - 40, drawY, 20);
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
        drawX = unit.x - cameraX + unit.size * 5 / 2;
        drawY = unit.y - cameraY + 20 + unit.size * 5 / 2;
        centerX = player.x - cameraX + player.size * 5 / 2;
        centerY = player.y - cameraY + 20 + player.size * 5 / 2;
        gfx.setClip(0, 0, viewWidth, viewHeight + 20);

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
        drawX = effect.x - cameraX + 10;
        drawY = effect.y - cameraY + 10 + 20;
        textY = effect.y - 2 * font.cellHeight;
        // Bubbles whose anchor lies outside the view, or whose text would start above y 8, are not
        // drawn this frame. The speech timer has already been counted down before this check.
        if (drawX < 0 || drawY < 20 || drawX > viewWidth || drawY > fullHeight || textY < 8) return;

        centerX = charCount * font.cellWidth / 2;
        centerY = effect.x + effect.size * 5 / 2 - centerX;
        lineX = drawX + centerX;
        // The bubble is shifted sideways to keep its text inside the view width.
        if (lineX > viewWidth) {
            centerY -= lineX - viewWidth;
        } else if (lineX < 2 * centerX) {
            centerY += 2 * centerX - lineX;
        }

        lineY = textY - cameraY + 20;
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
                deltaY = 0;
            }
            if (lineY > 20 - font.cellHeight && lineY < 20 + viewHeight + font.cellHeight &&
                lineX > -font.cellWidth && lineX < viewWidth + font.cellWidth) {
                font.drawChar(gfx, effect.speech[charCount], lineX, lineY);
            }
            lineX += font.cellWidth;
        }
    }

    private void drawUnit(ListState unit) {
        // The image slot is indexed before the null check on unit, so a null unit fails here
        // rather than at the next line.
        if (unit.imageIndex > -1 && enemyImages[unit.imageIndex] == null) return;
        // The unit with the player's own id is never drawn here.
        if (unit == null || unit.id == selfId) return;
        if (updateUnit(unit) == -1) return;

        clipX2 = unit.x - cameraX;
        clipY2 = unit.y - cameraY + 20;
        if (clipX2 + unit.size * 5 < 0 || clipY2 + unit.size * 5 < 20 || clipX2 >= viewWidth || clipY2 >= viewHeight + 20) return;

        clipW = unit.size * 5;
        // The clip is cut to the visible part of the view: width and height are trimmed at the
        // right and bottom edges, then at the left and top.
        if (viewWidth - clipX2 < unit.size * 5) clipW = viewWidth - clipX2;
        clipH = unit.size * 5;
        if (viewHeight + 20 - clipY2 < unit.size * 5) clipH = viewHeight + 20 - clipY2;
        clipX = clipX2;
        if (clipX < 0) {
            clipW += clipX2;
            clipX = 0;
        }
        clipY = clipY2;
        if (clipY < 0) {
            clipH += clipY2;
            clipY = 0;
        }
        gfx.setClip(clipX, clipY, clipW, clipH);
        if (unit.imageIndex > -1) {
            // Sprite sheets hold two frame columns per direction, each size times 5 pixels wide.
            // The frame's image is moved left so that only that frame falls inside the clip.
            gfx.drawImage(enemyImages[unit.imageIndex], clipX2 - unit.spriteColumn * 5 - 2 * (unit.size * 5) * unit.direction - unit.size * 5 * unit.animationFrame, clipY2 - unit.spriteRow * 5, 20);
        } else {
            gfx.drawImage(avatarImage, clipX2 - unit.spriteColumn * 5 - 2 * (unit.size * 5) * unit.direction - unit.size * 5 * unit.animationFrame, clipY2 - unit.spriteRow * 5, 20);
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
     * Built once at the first call, from 16 px tiles of arrowImage. Edge tiles are trimmed when
     * the view size is not a multiple of 16.
     */
    private void buildBackground() {
        if (backgroundBuffer == null) {
            backgroundBuffer = Image.createImage(viewWidth, cellSize);
            Graphics offscreen = backgroundBuffer.getGraphics();
            for (centerY = 0; centerY < cellSize; centerY += 16) {
                if (cellSize - centerY >= 16) drawX = 16; else drawX = cellSize - centerY;
                for (textY = 0; textY < viewWidth; textY += 16) {
                    if (viewWidth - textY >= 16) drawY = 16; else drawY = viewWidth - textY;
                    offscreen.setClip(textY, centerY, drawY, drawX);
                    offscreen.drawImage(arrowImage, textY - 16, centerY, 20);
                }
            }
        }
    }

    private void drawBackground() {
        if (backgroundImage == null) return;
        graphics.WidgetKit.saveGraphicsState(gfx);
        gfx.setClip(0, 0, viewWidth, cellSize);
        gfx.drawImage(backgroundBuffer, 0, 0, 20);
        graphics.WidgetKit.restoreGraphicsState(gfx);
    }

    private void drawToolbar() {
        if (menuImage == null || arrowImage == null) return;

        deltaY = 20 + viewHeight - 26;
        dotX = 0;
        // Scrolls the toolbar left in whole 25 px slots until the active slot is visible. For
        // example, with a view 96 wide and slot 4 active, (125-96)/25+1 = 2 slots, an offset of
        // -50.
        if ((activeSlot + 1) * 25 > viewWidth) {
            dotY = (((activeSlot + 1) * 25 - viewWidth) / 25 + 1) * 25;
            dotX -= dotY;
        }

        for (deltaX = 0; deltaX < 6; deltaX++) {
            slotX = 25 * deltaX + dotX;
            gfx.setClip(slotX, deltaY, 25, 26);
            // The active slot uses the highlighted frame, 25 px to the left in the sheet, and its
            // icon sits 1 px further in.
            if (deltaX == activeSlot) {
                gfx.drawImage(arrowImage, slotX - 25, deltaY - 32, 20);
                slotX += 4;
                lineX = deltaY + 4;
            } else {
                gfx.drawImage(arrowImage, slotX, deltaY - 32, 20);
                slotX += 3;
                lineX = deltaY + 3;
            }
            gfx.setClip(slotX, lineX, 19, 19);
            gfx.drawImage(menuImage, slotX - deltaX * 19, lineX, 20);
        }

        dotY = deltaY + 10;
        // Scroll arrows are shown only in highlight mode, and only on a side where slots are
        // hidden.
        if (dotX != 0 && highlightMode) {
            gfx.setClip(0, dotY, 5, 7);
            gfx.drawImage(arrowImage, -51, dotY, 20);
        }
        if (bannerWidth + dotX > viewWidth && highlightMode) {
            gfx.setClip(viewWidth - 5, dotY, 5, 7);
            gfx.drawImage(arrowImage, viewWidth - 60, dotY, 20);
        }
    }

    private void updateInfoText() {
        if (player != null) {
            // The level and attribute labels are filled as plain numbers. The stat labels are
            // written as signed values, and the character before each number is then set to a
            // space.
            writeNumber(levelLabel, player.level, 7, 8, false);
            writeNumber(attributeLabel, player.attributePoints, 18, 20, false);
            writeNumber(healthLabel, bonusHealth, 12, 16, true);
            healthLabel[11] = ' ';
            writeNumber(manaLabel, bonusMana, 12, 16, true);
            manaLabel[11] = ' ';
            writeNumber(damageLabel, bonusDamage, 12, 16, true);
            damageLabel[11] = ' ';
            writeNumber(attackLabel, bonusAttack, 12, 16, true);
            attackLabel[11] = ' ';
            writeNumber(defenseLabel, bonusDefense, 12, 16, true);
            defenseLabel[11] = ' ';
            writeNumber(skillLabel, bonusSkill, 12, 16, true);
            skillLabel[11] = ' ';
            writeNumber(magicLabel, bonusMagic, 12, 16, true);
            magicLabel[11] = ' ';
        }
    }
}
