import com.nokia.mid.ui.FullCanvas;

import data.KeyValueStore;
import graphics.BitmapFont;
import graphics.Component;
import graphics.TextArea;
import graphics.TextPanel;
import graphics.ThemedTextArea;
import graphics.TileMap;
import graphics.WidgetKit;
import java.util.Enumeration;
import java.util.Hashtable;
import net.NetworkManager;
import sound.MidiPlayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
  private boolean busy = false;
  private static int debugLevel = 0;
  public boolean paused;
  long[][] musicLoopRanges = {
    { 0L, 120000000L },
    { 130003766L, 187000000L } };
  int musicRangeIndex = 0;
  public long connectTime;
  public long lastGameTime;
  public long clientTick;
  private String serverAddress = "203.0.113.10";
  private static int viewWidth = 96;
  private static int viewHeight = 96;
  private static int fullHeight;
  private static int cellSize = 16;

  public boolean connected = false;
  private int hoverIndex = -1;

  private static int rowHeight = 24;
  private static int bannerHeight = 32;
  private int selfId;
  public int screen;

  public int subState;

  public int cursorState;
  private int scrollX;
  private Image bufferImage;
  private Graphics bufferGraphics;
  private Graphics backGraphics;
  private Graphics gfx;
  private boolean useBackBuffer;
  private Image tileImage;
  private Image tileImage2;
  private Image effectImage;
  private Image avatarImage;
  private Image[] enemyImages = new Image[128];
  private byte[][] tileMap;
  private String worldName = null;
  private int mapWidth;
  private int mapHeight;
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
  private int animFrame;
  private byte[] packet;
  private int levelStep;
  private Hashtable units;
  private Hashtable mapObjects;
  private String loginName = null;
  private String loginPassword = null;
  private long lastSyncTime;
  private boolean closing;
  private long lastMoveTime;
  private long lastPingTime;
  private long frameDelta;
  private long lastActionTime;
  private long lastDebugTime;
  private int countdownMs = -1;
  private String errorMessage = null;
  private int errorCode = -1;
  private int errorDetail = -1;
  private boolean highlightMode = false;
  private boolean autoAttack = false;
  int frame = 0;
  private Image backgroundImage;
  private Component barTop = null;
  private Component barBottom = null;
  private TextPanel headerSprite = null;
  private TextPanel chatInput = null;
  private ThemedTextArea passwordField = null;

  private TextArea buttonPlay = null;
  private TextArea buttonOptions = null;
  private TextArea areaLabel = null;
  private TextArea buttonAttack = null;
  private TextArea buttonDefend = null;
  private TextArea buttonBuild = null;
  private TextArea modeLabel = null;
  private TextArea infoLabel = null;
  private TextArea helpLabel = null;
  private TextPanel chatMenu = null;
  private TextPanel menuPanel = null;
  private TextArea deathScreen = null;
  private TextPanel charNamePanel = null;
  private TextPanel leftArrowSprite = null;
  private TextPanel dropDialog = null;
  private TileMap charList = null;

  private TextPanel listView;

  private BitmapFont font;
  private GridState[] inventory;
  private GridState[] equipped;
  private static boolean collisionEnabled = false;

  private static boolean connectFailed = false;
  private ListState[] nearbyPlayers = new ListState[16];
  int[] bufferIds = new int[16];
  private int nearbyIndex;
  private ListState currentUnit = null;

  private GridState currentItem = null;
  private int drawY;
  private int drawX;
  private int colIndex;
  private int prevX;
  private int panelWidth;
  private int panelX;
  private int bubbleX;
  private int bubbleY;
  private boolean canAttack;
  private boolean isOnline = false;
  private boolean busy3 = false;
  private boolean exitPrompt = false;
  private boolean canRevive = true;
  private int animFrame2 = 0;
  private long cooldown;
  private long messageTimer;
  private long areaTimer;
  private boolean paintedOnce = false;
  private long attackTimer;
  private boolean cooldownReady = false;
  private String errorTitle = null;
  private String errorDetailText = null;
  private boolean confirming = false;
  private boolean dialogDirty = false;
  TextPanel actionMenu = null;
  TextPanel arrowDown = null;
  private TextArea iconButton = null;
  private TextArea toggleButton = null;
  private TextArea closeButton = null;
  private TextArea bytesLabel = null;
  String currentDialogText = null;
  TextArea contentPanel = null;
  int[] statValues = new int[7];
  int attributeCursor;
  GridState selectedItem = null;
  int infoHeight;
  int dialogY;
  private GridState[] inventorySlots = new GridState[22];
  int buyCount = 0;
  int progressValue;
  int progressMax;
  private KeyValueStore dataStore;
  private long soundDuration = -1L;
  private TextPanel mapSprite = null;
  private Component listPanel;
  private int soundVolume = 30;

  private boolean soundAvailable = false;
  private boolean musicOn = true;
  private TextArea creditsLabel = null;
  private TextArea backgroundCanvas = null;
  private int soundIndex = 0;
  private long soundStartTime;
  private MidiPlayer soundPlayer;
  private long actionCooldown = 0L;
  private int fadeX = 0;
  private int fadeY = 0;
  private byte[] netBuffer = null;
  private int netOffset;
  private int netLength;
  private int netRetries = 10;
  private byte[] netHeader = new byte[2];
  private boolean singleBuffered = false;
  private boolean detailsVisible;
  private TextArea actionBar = null;
  private TextPanel actionPanel2 = null;
  TextPanel boardSprite = null;
  TileMap boardList = null;
  private boolean boardReady = false;

  private int areaState = 0;

  private long[] phaseDurations = new long[] { 2000L, 150L, 120L, 120L, 120L, 100L };
  private long phaseStart;
  private int phaseIndex = 0;

  /**
   * Runs one frame: advances all timers by the time elapsed since the last game time, drains
   * network packets, paints the current screen into the current buffer, then swaps buffers. It is
   * synchronized so a frame is never interleaved with other synchronized calls on this canvas.
   */
  public final synchronized void update() {
    // Screen 20 only flags the connection and skips all timing, input and painting for this frame.
    if (this.screen == 20) {
      this.connected = true;
      return;
    }

    // Every countdown below is reduced by this same delta, so all timers move together with
    // connectTime rather than with the wall clock read on the next line.
    this.frameDelta = this.connectTime - this.lastGameTime;
    this.clientTick = System.currentTimeMillis();

    // restart the music at the start of the loop range once it has played past its end
    if ((this.soundAvailable) && (this.musicOn) && (this.soundPlayer.player.getMediaTime() > this.musicLoopRanges[this.musicRangeIndex][1])) {
      try {
        this.soundPlayer.player.stop();
        this.soundPlayer.player.setMediaTime(this.musicLoopRanges[this.musicRangeIndex][0]);
        this.soundPlayer.player.start();
      }
      catch (Exception e) {
        System.out.println(e.toString());
      }
    }

    // soundIndex goes up by one for every 60 seconds of connectTime.
    if (this.connectTime - this.soundStartTime > 60000L) {
      this.soundStartTime = this.connectTime;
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
        showDialog(this.errorMessage, this.errorCode, this.errorDetail);
        setStatusText(this.errorTitle);
        setModeText(this.errorDetailText);
        this.countdownMs = -1;
        this.dataStore.put("host", "203.0.113.10");
      }
    }

    // soundDuration uses -1 for "off". When it runs out during subState 30 it is re-armed to 12
    // seconds; in any other state it switches off.
    if ((this.musicOn) && (this.soundAvailable) && (this.soundDuration > -1L)) {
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

    // When the cooldown expires in one of the targeting states (12, 29, 30, 80), the options label
    // goes back to the selected target as "name - L.level". If nearbyIndex is out of range or
    // points at an empty slot, the label is cleared instead of being read.
    if (this.cooldown > 0L) {
      this.cooldown -= this.frameDelta;
      if ((this.cooldown <= 0L) && ((this.subState == 29) || (this.subState == 30) || (this.subState == 12) || (this.subState == 80))) {
        if ((this.nearbyIndex < 0) || (this.nearbyIndex > this.nearbyPlayers.length - 1) || (this.nearbyPlayers[this.nearbyIndex] == null))
          WidgetKit.clearText(this.buttonOptions);
        else {
          WidgetKit.replaceText(this.buttonOptions, new StringBuffer().append(this.nearbyPlayers[this.nearbyIndex].name).append(" - L.").append(this.nearbyPlayers[this.nearbyIndex].level).toString());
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

    // This block runs about every 500 ms. Toggling highlightMode here makes the peaceful-area
    // marker blink with a full period of about one second.
    if (this.connectTime - this.lastDebugTime > 500L) {
      if ((collisionEnabled) && (this.isOnline) && (this.screen != 20)) {
        checkConnection();
      }
      if (debugLevel > 2) {
        System.out.println(new StringBuffer().append("Memory: ").append(Runtime.getRuntime().freeMemory()).append(" bytes").toString());
      }
      if ((debugLevel > 3) && (this.player != null)) {
        System.out.println(new StringBuffer().append("playerx: ").append(this.cameraX + this.hitCount).append("playery: ").append(this.cameraY + this.frameIndex - 20).append("(").append(this.player.posX).append(", ").append(this.player.posY).append(")").toString());
      }

      this.lastDebugTime = this.connectTime;
      this.highlightMode = (!this.highlightMode);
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
    this.frame = 0;
    if (collisionEnabled) {
      do {
        this.packet = NetworkManager.receive();
        if (this.packet != null)
          handlePacket(this.packet);
        this.frame += 1;
      } while ((this.packet != null) && (this.frame < 8));
    }
    clearScreen();
    switch (this.screen)
    {
    case 0:
      if (this.tileImage != null) {
        this.gfx.drawImage(this.tileImage, viewWidth / 2 - this.tileImage.getWidth() / 2, fullHeight / 2 - this.tileImage.getHeight() / 2, 20);
      }

      if (this.subState == 1) {
        WidgetKit.paintComponent(this.gfx, this.modeLabel, true);
      }

      break;
    case 1:
      if (this.subState == 0)
        WidgetKit.paintComponent(this.gfx, this.listView, true);
      break;
    case 2:
      // The connection attempt starts only on the 30th frame in this state; until then the wait
      // message is painted.
      if (this.animFrame2 == 30) {
        connect();
        this.screen = 3;
      } else {
        WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
      }

      this.animFrame2 += 1;
      break;
    case 3:
      WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
      // Screen 3 reaches screen 5 (version check) on success. On failure the stored host is reset
      // to the default address before the failure dialog is shown.
      switch (NetworkManager.getConnectState()) {
      case -1:
        connectFailed = true;

        this.dataStore.put("host", "203.0.113.10");
        this.serverAddress = "203.0.113.10";
        showConnectFailure();
        break;
      case 1:
        collisionEnabled = true;
        this.isOnline = true;

        this.dataStore.put("host", this.serverAddress);

        this.screen = 5;
        this.animFrame2 = 0;
        break;
      default:
        break;
      }

      break;
    case 4:
      WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
      // Screen 4 is the reconnect path. On success it logs in again with the remembered
      // credentials; on failure it leaves through screen 24 with an exit dialog.
      switch (NetworkManager.getConnectState()) {
      case -1:
        connectFailed = true;

        this.dataStore.put("host", "203.0.113.10");
        this.serverAddress = "203.0.113.10";
        this.screen = 24;
        this.busy3 = false;
        setModeText("Exit");
        showDialog("Server connection failed.\nExit.", 20, 0);
        this.isOnline = false;
        break;
      case 1:
        collisionEnabled = true;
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
      if (this.boardReady) {
        WidgetKit.clearList(this.charList);
        this.screen = 6;
        setStatusText("Connect");
        setErrorInfo('s', 'g', 's', '\000', 60, 0, 1, "Connection failed!\nNetwork timeout.", "Select", "Exit");

        sendPing();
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
        WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
      }
      break;
    case 9:
      WidgetKit.paintComponent(this.gfx, this.headerSprite, true);
      break;
    case 10:
      WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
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
        WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
        break;
      default:
        break;
      }

      break;
    case 12:
      WidgetKit.paintComponent(this.gfx, this.headerSprite, true);
      if (this.passwordField.scrollable)
        WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
      break;
    case 13:
      WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
      break;
    case 15:
      drawPanels();
      break;
    case 16:
      drawPanels();
      break;
    case 17:
      if (this.connectTime - this.lastMoveTime > 100L) {
        this.lastMoveTime = this.connectTime;
        updateMovement();
        if ((this.closing) && (this.connectTime - this.lastSyncTime > 300L) && (this.levelStep == 0))
        {
          if (collisionEnabled) {
            sendHeartbeat();
          }
          this.lastSyncTime = this.connectTime;
          this.closing = false;
        }

      }
      // Every 25 seconds, and only while autoAttack is on and the player has stamina left, this
      // request is sent.
      if ((this.connectTime - this.lastPingTime > 25000L) && (this.autoAttack) && (this.player.stamina > 0))
      {
        sendTopPlayers();

        this.lastPingTime = this.connectTime;
      }
      WidgetKit.saveGraphicsState(this.gfx);
      // Without these images, or in subState 55, the world is not drawn; subState 55 only gets the
      // message painted after the switch.
      if ((this.gfx == null) || (this.tileImage == null) || (this.avatarImage == null) || (this.backgroundImage == null) || (this.subState == 55))
      {
        break;
      }

      // Tiles are 24 px square and the map view starts 20 px below the top of the screen. For
      // example, cameraY = 30 gives clipY = -6 + 20 = 14 and a first tile row of 1, so that row
      // starts 6 px above the view.
      this.clipY = (-(this.cameraY % 24) + 20);
      this.drawY = 0;
      this.panelWidth = (this.cameraX / 24);
      this.panelX = (this.cameraY / 24);
      this.drawX = (-(this.cameraX % 24));
      // Rows and columns stop at the view edge or at the map edge, whichever comes first, so the
      // tileMap index never goes past mapWidth or mapHeight.
      while ((this.clipY < viewHeight + 20) && (this.panelX + this.drawY < this.mapHeight))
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
          if (this.clipY2 < 20)
            this.clipY2 = 20;
          this.clipH = 24;
          if (viewHeight + 20 - this.clipY < 24)
            this.clipH = (viewHeight + 20 - this.clipY);
          this.gfx.setClip(this.clipX2, this.clipY2, this.clipW, this.clipH);

          this.bubbleX = (this.panelWidth + this.colIndex);
          this.bubbleY = (this.panelX + this.drawY);
          // low 4 bits pick the tile, bit 0x80 selects the second tile set
          this.prevX = (this.tileMap[this.bubbleX][this.bubbleY] & 0xF);
          if (((this.tileMap[this.bubbleX][this.bubbleY] & 0x80) == 128) && (this.tileImage2 != null)) {
            // The tile sheet has 4 tiles per row. Shifting the sheet puts the chosen tile under
            // the clip; for example, tile 6 is column 2, row 1, so the sheet is drawn at clipX -
            // 48, clipY - 24.
            this.gfx.drawImage(this.tileImage2, this.clipX - 24 * (this.prevX % 4), this.clipY - 24 * (this.prevX / 4), 20);
          }

          else
          {
            this.gfx.drawImage(this.tileImage, this.clipX - 24 * (this.prevX % 4), this.clipY - 24 * (this.prevX / 4), 20);
          }

          // bit 0x40 marks a tile with an animated effect in its centre
          if ((this.tileMap[this.bubbleX][this.bubbleY] & 0x40) == 64) {
            // The effect is anchored 2 px up and left of the tile centre (offset 12).
            this.clipX2 = (this.clipX + 12 - 2);
            this.clipY2 = (this.clipY + 12 - 2);
            if ((this.clipX2 < viewWidth) && (this.clipY2 < 20 + viewHeight))
              switch (this.phaseIndex) {
              case 1:
                this.gfx.setClip(this.clipX2, this.clipY2, 3, 3);
                this.gfx.drawImage(this.effectImage, this.clipX2 - 42, this.clipY2 - 23, 20);
                break;
              case 2:
                this.gfx.setClip(this.clipX2 - 2, this.clipY2 - 2, 5, 5);
                this.gfx.drawImage(this.effectImage, this.clipX2 - 2 - 44, this.clipY2 - 2 - 25, 20);
                break;
              case 3:
                this.gfx.setClip(this.clipX2, this.clipY2, 7, 7);
                this.gfx.drawImage(this.effectImage, this.clipX2 - 42, this.clipY2 - 23, 20);
                break;
              case 4:
                this.gfx.setClip(this.clipX2, this.clipY2 - 7, 5, 5);
                this.gfx.drawImage(this.effectImage, this.clipX2 - 44, this.clipY2 - 7 - 25, 20);
                this.gfx.setClip(this.clipX2, this.clipY2, 3, 3);
                this.gfx.drawImage(this.effectImage, this.clipX2 - 42, this.clipY2 - 23, 20);
                break;
              case 5:
                this.gfx.setClip(this.clipX2, this.clipY2, 3, 3);
                this.gfx.drawImage(this.effectImage, this.clipX2 - 42, this.clipY2 - 23, 20);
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
          this.clipY2 = (this.currentItem.posY - this.cameraY + 20);
          if ((this.clipX2 + 15 >= 0) && (this.clipY2 + 15 >= 20) && (this.clipX2 < viewWidth) && (this.clipY2 < viewHeight + 20))
          {
            this.clipW = 15;
            if (viewWidth - this.clipX2 < 15)
              this.clipW = (viewWidth - this.clipX2);
            this.clipH = 15;
            if (viewHeight + 20 - this.clipY2 < 15)
              this.clipH = (viewHeight + 20 - this.clipY2);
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
            this.gfx.drawImage(this.backgroundImage, this.clipX2 - this.currentItem.offsetX * 5, this.clipY2 - this.currentItem.offsetY * 5, 20);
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
          if (this.currentUnit.aimTimer > 0L) {
            drawAimLine(this.currentUnit);
          }
          drawNameplate(this.currentUnit, this.currentUnit.showName);
        }
      }
      this.currentUnit = null;

      if (this.player != null) {
        if (updateUnit(this.player) != -1) {
          // The avatar cell is 20 x 20 px. mouseCount steps 40 px through the sheet and animFrame
          // steps 20 px, so each mouseCount value covers two animation frames.
          this.gfx.setClip(this.hitCount, this.frameIndex, 20, 20);
          if (this.avatarImage != null) {
            this.gfx.drawImage(this.avatarImage, this.hitCount - this.player.offsetX * 5 - 40 * this.mouseCount - 20 * this.animFrame, this.frameIndex - this.player.offsetY * 5, 20);
          }

          drawPlayerHealthBar(this.player, this.connectTime);
        }

        drawNameplate(this.player, true);
      }

      // The area name shows while areaTimer runs; after that, peaceful areas keep a small blinking
      // "P" marker in the bottom-right corner.
      if (this.areaTimer > 0L) {
        WidgetKit.paintComponent(this.gfx, this.areaLabel, true);
      }
      else if (this.areaState == 1)
      {
        this.gfx.setClip(viewWidth - (this.font.cellWidth + 5), viewHeight + 20 - (this.font.cellHeight + 5), this.font.cellWidth + 5, this.font.cellHeight + 5);
        if (this.highlightMode)
          this.gfx.setColor(0, 102, 0);
        else {
          this.gfx.setColor(0, 144, 0);
        }
        this.gfx.fillRect(viewWidth - (this.font.cellWidth + 5), viewHeight + 20 - (this.font.cellHeight + 5), this.font.cellWidth + 5, this.font.cellHeight + 5);
        this.gfx.setColor(0, 0, 0);
        this.gfx.drawRect(viewWidth - (this.font.cellWidth + 5), viewHeight + 20 - (this.font.cellHeight + 5), this.font.cellWidth + 4, this.font.cellHeight + 4);
        this.font.drawChar(this.gfx, 'P', viewWidth - (this.font.cellWidth + 5) + 3, viewHeight + 20 - (this.font.cellHeight + 5) + 3);
      }

      // paintedOnce decides whether the message box is painted under the menus or, further below,
      // on top of them.
      if ((this.messageTimer > 0L) && (!this.paintedOnce)) {
        WidgetKit.paintComponent(this.gfx, this.buttonPlay, false);
      }

      if ((this.subState == 12) || (this.subState == 80) || (this.subState == 29) || (this.subState == 30))
      {
        // In subState 30 the attack goes ahead only while the target is within 28 on screen;
        // otherwise the state is left and "Target too far away." is shown for 3 seconds.
        if (this.subState == 30) {
          this.currentUnit = this.nearbyPlayers[this.nearbyIndex];
          if ((this.currentUnit != null) && (isInRange(this.currentUnit, this.equipped[0]))) {
            this.cooldownReady = true;
          }
          else {
            this.cooldownReady = false;
          }
          if ((this.nearbyIndex >= 0) && (isOnScreen((Effect)this.nearbyPlayers[this.nearbyIndex], 28)))
          {
            attackTarget();
          }
          else
          {
            this.cooldown = 3000L;
            WidgetKit.replaceText(this.buttonOptions, "Target too far away.");
            resetToMainMenu();
          }

        }

        drawTarget();
        WidgetKit.paintComponent(this.gfx, this.buttonOptions, true);
      } else if (this.cooldown > 0L) {
        WidgetKit.paintComponent(this.gfx, this.buttonOptions, true);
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
        WidgetKit.paintComponent(this.gfx, this.buttonOptions, true);
        break;
      case 10:
        drawItemGrid(20, this.inventory, true, true);
        break;
      case 11:
        drawItemGrid(20, this.inventory, false, true);
        WidgetKit.paintComponent(this.gfx, this.arrowDown, false);
        break;
      case 12:
        // In the targeting states the nearby-unit list is rebuilt at most every 4 seconds.
        if (this.connectTime - this.lastActionTime > 4000L) {
          collectNearbyUnits(false, 28, false);
          this.lastActionTime = this.connectTime;
        }
        break;
      case 13:
        WidgetKit.paintComponent(this.gfx, this.chatInput, true);
        break;
      case 14:
        WidgetKit.paintComponent(this.gfx, this.chatInput, true);
        break;
      case 15:
        if (this.detailsVisible)
          drawToolbar();
        WidgetKit.paintComponent(this.gfx, this.chatMenu, false);
        break;
      case 20:
        WidgetKit.paintComponent(this.gfx, this.actionPanel2, true);
        WidgetKit.paintComponent(this.gfx, this.actionBar, true);
        drawProgressBar();
        break;
      case 21:
        WidgetKit.paintComponent(this.gfx, this.actionPanel2, true);
        WidgetKit.paintComponent(this.gfx, this.actionBar, true);
        drawProgressBar();
        break;
      case 23:
        WidgetKit.paintComponent(this.gfx, this.boardSprite, true);
        break;
      case 24:
        WidgetKit.paintComponent(this.gfx, this.boardSprite, true);
        WidgetKit.paintComponent(this.gfx, this.actionMenu, true);
        break;
      case 25:
        WidgetKit.paintComponent(this.gfx, this.boardSprite, true);
        WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
        break;
      case 26:
        WidgetKit.paintComponent(this.gfx, this.boardSprite, true);
        break;
      case 28:
        WidgetKit.paintComponent(this.gfx, this.boardSprite, true);
        WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
        break;
      case 29:
        if (this.connectTime - this.lastActionTime > 4000L) {
          collectNearbyUnits(false, 28, false);
          this.lastActionTime = this.connectTime;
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
        if (this.connectTime - this.lastActionTime > 4000L) {
          collectNearbyUnits(false, 28, false);
          this.lastActionTime = this.connectTime;
        }
        break;
      case 81:
        drawItemGrid(20, this.inventorySlots, true, false);
        break;
      case 82:
        WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
        break;
      case 90:
        drawItemGrid(20, this.inventory, false, true);
        WidgetKit.paintComponent(this.gfx, this.leftArrowSprite, false);
        break;
      case 94:
        drawItemGrid(20, this.inventory, false, true);
        WidgetKit.paintComponent(this.gfx, this.dropDialog, false);
        break;
      default:
        break;
      }

      if ((this.messageTimer > 0L) && (this.paintedOnce)) {
        WidgetKit.paintComponent(this.gfx, this.buttonPlay, false);
      }

      drawBottomBar();

      if (this.actionCooldown > 0L) {
        this.gfx.setClip(this.fadeX, this.fadeY, 6, 11);
        this.gfx.drawImage(this.effectImage, this.fadeX - 41, this.fadeY - 12, 20);
      }
      break;
    case 25:
      sendRequestRoom();
      showWaitMessage("Reviving..");
      this.screen = 26;
      break;
    case 26:
      WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
      break;
    default:
      break;
    }
    if (this.subState == 55) {
      WidgetKit.paintComponent(this.gfx, this.buttonAttack, true);
    }
    // Texts are skipped while a dialog, a confirmation or a cursor overlay is painted on top.
    if ((this.screen != 0) && (this.screen != 20) && (!this.dialogDirty) && (!this.confirming) && (this.cursorState == 0))
    {
      drawTexts();
    }
    if ((this.dialogDirty) && (this.cursorState == 0)) {
      WidgetKit.paintComponent(this.gfx, this.deathScreen, true);
      WidgetKit.paintComponent(this.gfx, this.iconButton, true);
    } else if ((this.confirming) && (this.cursorState == 0)) {
      WidgetKit.paintComponent(this.gfx, this.deathScreen, true);
      WidgetKit.paintComponent(this.gfx, this.toggleButton, true);
      WidgetKit.paintComponent(this.gfx, this.closeButton, true);
    }
    // Overlays are painted last. canAttack records whether the current overlay also shows the info
    // and help labels.
    if (this.cursorState != 0) {
      this.canAttack = false;
      switch (this.cursorState) {
      case 1:
        WidgetKit.paintComponent(this.gfx, this.deathScreen, true);
        WidgetKit.paintComponent(this.gfx, this.iconButton, true);
        break;
      case 2:
        WidgetKit.paintComponent(this.gfx, this.menuPanel, true);
        this.canAttack = true;
        break;
      case 3:
        WidgetKit.paintComponent(this.gfx, this.mapSprite, true);
        WidgetKit.paintProgressBar(this.gfx, this.listPanel, this.soundVolume, 100);
        this.canAttack = true;
        break;
      case 4:
        WidgetKit.paintComponent(this.gfx, this.creditsLabel, true);
        this.canAttack = true;
        break;
      case 5:
        WidgetKit.paintComponent(this.gfx, this.deathScreen, true);
        this.canAttack = true;
        break;
      default:
        break;
      }

      if (this.canAttack) {
        if (this.exitPrompt) {
          WidgetKit.paintComponent(this.gfx, this.infoLabel, true);
        }
        if (this.canRevive) {
          WidgetKit.paintComponent(this.gfx, this.helpLabel, true);
        }
      }

    }

    if (this.busy) {
      WidgetKit.paintComponent(this.gfx, this.bytesLabel, true);
    }

    // alternate the drawing target between the two buffers
    if (!this.singleBuffered) {
      this.useBackBuffer = (!this.useBackBuffer);
      if (this.useBackBuffer) {
        this.gfx = this.backGraphics;
        return;
      }
      this.gfx = this.bufferGraphics;
    }
  }

  /**
   * Loads one image per call. netRetries 0 and 1 load the two background sheets; then netLength
   * walks through the enemy ids up to netOffset; after that the join request is sent and the state
   * moves to screen 16.
   */
  private void loadGraphics()
  {
    if (this.netRetries < 2) {
      // A negative header id means that background is not loaded.
      if ((this.netRetries == 0) && (this.netHeader[0] >= 0))
      {
        this.tileImage = downloadImage(new StringBuffer().append("back").append(this.netHeader[0]).append(".png").toString(), true);
      }
      else {
        if (this.netHeader[1] >= 0) {
          this.tileImage2 = downloadImage(new StringBuffer().append("back").append(this.netHeader[1]).append(".png").toString(), true);
        }
      }
      this.netRetries += 1;
      if (this.netRetries < 2) {
        WidgetKit.setText(this.backgroundCanvas, "Loading background gfx 1", false);
        WidgetKit.centerHorizontally(this.backgroundCanvas, 0, viewWidth);
      }
      else {
        WidgetKit.setText(this.backgroundCanvas, "Loading enemy gfx 0", false);
        WidgetKit.centerHorizontally(this.backgroundCanvas, 0, viewWidth);
      }
    }
    else {
      if (this.netLength < this.netOffset) {
        // Negative enemy ids are skipped, and an image already in the cache is not downloaded
        // again.
        if ((this.netBuffer[this.netLength] >= 0) && (this.enemyImages[this.netBuffer[this.netLength]] == null)) {
          this.enemyImages[this.netBuffer[this.netLength]] = downloadImage(new StringBuffer().append("enemy").append(this.netBuffer[this.netLength]).append(".png").toString(), true);
        }

        this.netLength += 1;
        if (this.netLength < this.netOffset) {
          WidgetKit.setText(this.backgroundCanvas, new StringBuffer().append("Loading enemy gfx ").append(this.netLength).toString(), false);
          WidgetKit.centerHorizontally(this.backgroundCanvas, 0, viewWidth);
        }
        else {
          WidgetKit.setText(this.backgroundCanvas, "All gfx loaded", false);
          WidgetKit.centerHorizontally(this.backgroundCanvas, 0, viewWidth);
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
   * Waits until levelStep has reached mapHeight, meaning all map rows have arrived, before
   * switching to the game screen.
   */
  private void enterWorld()
  {
    if ((this.awaitingWorld) && (this.levelStep == this.mapHeight))
    {
      this.autoAttack = false;
      this.screen = 17;
      loadImages();

      buildScreen();
      sendFameRequest();

      // The point checked is the centre of the 20 px player cell in map coordinates; subtracting
      // 20 removes the status bar offset.
      if (isPeacefulArea(this.cameraX + this.hitCount + 10, this.cameraY + this.frameIndex - 20 + 10))
      {
        this.areaState = 1;
        WidgetKit.replaceText(this.areaLabel, "Peaceful Area");
        // The label colours are green for peaceful areas and red for fighting areas, shown for 10
        // seconds.
        WidgetKit.setColors(this.areaLabel, 0, 0, 26112, 26112);
        this.areaTimer = 10000L;
      }
      else
      {
        this.areaState = 2;
        WidgetKit.replaceText(this.areaLabel, "Fighting Area");
        WidgetKit.setColors(this.areaLabel, 0, 0, 6684672, 6684672);
        this.areaTimer = 10000L;
      }

      this.levelStep = 0;
      this.awaitingWorld = false;
    }
  }

  /**
   * Shows the failure message that matches the current path, closes the network, and moves to
   * screen 7.
   */
  private void showConnectFailure()
  {
    if (this.boardReady) {
      showDialog("Connection to start server failed!\nNetworking could not be started.\n\nPlease try again.", 0, 1);
    }
    else
    {
      showDialog("Connection to selected server failed!\nNetworking could not be started.\n\nPlease try again.", 0, 1);
    }

    setStatusText("Select");
    disconnect();
    connectFailed = false;
    this.screen = 7;
    this.animFrame2 = 0;
  }

  private void drawPanels() {
    if (this.gfx != null) {
      WidgetKit.paintComponent(this.gfx, this.buttonDefend, true);
      WidgetKit.paintProgressBar(this.gfx, this.barTop, this.levelStep, this.mapHeight);
      // Two progress bars are drawn: map rows received, and images loaded. The second bar's total
      // is the enemy count plus the 2 background sheets.
      WidgetKit.paintProgressBar(this.gfx, this.barBottom, this.netLength + this.netRetries, this.netOffset + 2);
      WidgetKit.paintComponent(this.gfx, this.buttonBuild, true);
      WidgetKit.paintComponent(this.gfx, this.backgroundCanvas, true);
      WidgetKit.paintComponent(this.gfx, this.contentPanel, true);
    }
  }
}
