import com.nokia.mid.ui.FullCanvas;

import data.KeyValueStore;
import graphics.BitmapFont;
import graphics.MenuList;
import graphics.TextArea;
import graphics.TextPanel;
import graphics.TileMap;
import graphics.WidgetKit;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import net.NetworkManager;
import sound.MidiPlayer;

public final class GameCanvas extends FullCanvas {

    public long lastFrameTime;

    public long lastPingTime;

    public boolean running;

    private static int debugLevel = 0;

    private static int viewWidth = 96, viewHeight = 96, fullHeight, cellSize = 16;

    public boolean loaded = false;

    private int hoverIndex = -1, hoverIndex2 = -1;

    private static int panelWidth = 150;

    private static int rowHeight = 24, slotWidth = 32;

    private int mouseX;

    private int selfId;

    public int screen, subState, cursorState;

    private int scrollX, scrollY;

    private Image cursorImage, frameImage, screenBuffer, backImage2;

    private byte pendingCommand = -1, pendingSubcommand = -1;

    private Image bufferImage;

    private byte[][] tileMap;

    private int cellsX, cellsY, mapWidth, mapHeight;

    private ListState player = null;

    private Hashtable cachedPages;

    private Hashtable mapObjects;

    private String loginName = null;

    private String loginPassword = null;

    private byte[] byteBuffer;

    int frameCounter = 0;

    private String activeWorld = null;

    private TileMap mapView = null;

    private MenuList charList = null;

    private TextPanel listView;

    private BitmapFont font;

    private GridState[] inventory, equipped;

    private byte difficulty, lastTileY;

    private String gameName = null;

    private static boolean collisionEnabled = false;

    int[] keyStates = new int[16];

    private int healthBonus, manaBonus, attackBonus, attackPoints, defensePoints;

    private int magicBonus, damageBonus, healthBonus2, manaBonus2;

    TextPanel infoPanel = null;

    TextPanel chatPanel = null;

    private boolean hasSelection = true;

    String statusText = null;

    private boolean actionPending;

    char[] headerText = "1. PLAYERNAME  000000\n\n".toCharArray();

    TextArea textArea = null;

    int[] statValues = new int[7];

    int attributeCursor;

    GridState selectedItem = null;

    boolean forceWorldReload;

    private KeyValueStore dataStore;

    private int soundVolume = 30;

    private boolean hasCredits = false;

    private boolean musicOn = true;

    private byte creditsPage = 0;

    private MidiPlayer soundPlayer;

    private int netRetries = 10;

    private byte[] netHeader = new byte[2];

    private boolean firstLogin = true;

    private void drawLoginMenu() {
        WidgetKit.setListBounds(charList, charList.originX,
                charList.originY - 48, charList.rows, charList.selectedIndex);
        WidgetKit.setListColors(charList, 0xCC9900, 0xFFCC00, 0x0,
                0xCC6600);
        WidgetKit.clearList(charList);
        WidgetKit.addItem(charList, "Login", null);
        WidgetKit.addItem(charList, "Register", null);
        WidgetKit.fitMenuSize(listView, true, true);
        WidgetKit.setMenuBounds(listView, 0, 0, viewWidth, fullHeight);
        WidgetKit.setMenuTitle(listView, "Select an option",
                font, 0x0);
    }

    private void parseItem(GridState gi, byte[] data) {
        gi.id = readInt(data[4], data[5], data[6], data[7]);
        gi.slot = data[8];
        gi.kind = data[9];
        gi.value = readInt(data[10], data[11], data[12], data[13]);
        gi.level = data[14];
        gi.quality = data[15];
        gi.attackRating = readShort(data[16], data[17]);
        gi.healthBonus = readShort(data[18], data[19]);
        gi.healthBonus2 = data[20];
        gi.staminaBonus = readShort(data[21], data[22]);
        gi.manaBonus = readShort(data[23], data[24]);
        gi.manaBonus2 = data[25];
        gi.attackBonus = readShort(data[26], data[27]);
        gi.attackPoints = readShort(data[28], data[29]);
        gi.defensePoints = readShort(data[30], data[31]);
        gi.magicBonus = readShort(data[32], data[33]);
        gi.damageBonus = readShort(data[34], data[35]);
        gi.extraValue = readInt(data[36], data[37], data[38], data[39]);
        gi.rangeBonus = readShort(data[40], data[41]);
        gi.speed = readShort(data[42], data[43]);
        gi.rarity = data[44];
        gi.strengthReq = readShort(data[45], data[46]);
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

    private void resetEquipment(boolean noteTB) {
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] != null) {
                equipped[i].equipState = 0;
                equipped[i] = null;
            }
        }
        // Start again from the player's own stats
        if (player != null) {
            healthBonus = player.healthBonus;
            manaBonus = player.manaBonus;
            attackBonus = player.attackBonus;
            attackPoints = player.attackPoints;
            defensePoints = player.defensePoints;
            magicBonus = player.magicBonus;
            damageBonus = player.damageBonus;
            healthBonus2 = player.healthBonus2;
            manaBonus2 = player.manaBonus2;
        }
        if (player.health > healthBonus) {player.health = healthBonus;}
        if (player.mana > manaBonus) {player.mana = manaBonus;}
        if (noteTB) {sendQuestCancel();}
    }

    private boolean equipItem(GridState gi, boolean noteTB, boolean largeData) {
        if ((gi== null) || (gi.equipState>0)) {return(false);}
        int slot = 0;
        if ((gi.slot==2) || (gi.slot==3)) {slot = 0;} else {slot = gi.slot - 3;}
        if ((slot>=0) && (slot<equipped.length)) {
            if ((largeData) && (canEquip(gi, slot)==false)) {return(false);}
            if (equipped[slot] != null) {
                // Take off the old piece
                healthBonus = healthBonus - equipped[slot].healthBonus;
                manaBonus = manaBonus - equipped[slot].manaBonus;
                attackBonus = attackBonus - equipped[slot].attackBonus;
                attackPoints = attackPoints - equipped[slot].attackPoints;
                defensePoints = defensePoints - equipped[slot].defensePoints;
                magicBonus = magicBonus - equipped[slot].magicBonus;
                damageBonus = damageBonus - equipped[slot].damageBonus;
                healthBonus2 = healthBonus2 - equipped[slot].healthBonus2;
                manaBonus2 = manaBonus2 - equipped[slot].manaBonus2;
                equipped[slot].equipState = 0;
                if (largeData) {refreshOverweight();}
            }
            equipped[slot] = gi;
            // Do the calculations...
            healthBonus = healthBonus + equipped[slot].healthBonus;
            manaBonus = manaBonus + equipped[slot].manaBonus;
            attackBonus = attackBonus + equipped[slot].attackBonus;
            attackPoints = attackPoints + equipped[slot].attackPoints;
            defensePoints = defensePoints + equipped[slot].defensePoints;
            magicBonus = magicBonus + equipped[slot].magicBonus;
            damageBonus = damageBonus + equipped[slot].damageBonus;
            healthBonus2 = healthBonus2 + equipped[slot].healthBonus2;
            manaBonus2 = manaBonus2 + equipped[slot].manaBonus2;
            equipped[slot].equipState = 1;
            if (largeData) {refreshOverweight();}
            if (player.health > healthBonus) {player.health = healthBonus;}
            if (player.mana > manaBonus) {player.mana = manaBonus;}
            // Ok, let the server know as well
            if (noteTB) {sendQuestAccept(gi.id);}
            return(true);
        }
        return(false);
    }

    private boolean unequipItem(GridState gi, boolean noteTB, boolean largeData) {
        if ((gi== null) || (gi.equipState<=0)) {return(false);}
        int slot = 0; boolean overweight = false;
        if ((gi.slot==2) || (gi.slot==3)) {slot = 0;} else {slot = gi.slot - 3;}
        if ((slot>=0) && (slot<equipped.length)) {
            if (equipped[slot] != null) {
                // Take off the old piece
                healthBonus = healthBonus - equipped[slot].healthBonus;
                manaBonus = manaBonus - equipped[slot].manaBonus;
                attackBonus = attackBonus - equipped[slot].attackBonus;
                attackPoints = attackPoints - equipped[slot].attackPoints;
                defensePoints = defensePoints - equipped[slot].defensePoints;
                magicBonus = magicBonus - equipped[slot].magicBonus;
                damageBonus = damageBonus - equipped[slot].damageBonus;
                healthBonus2 = healthBonus2 - equipped[slot].healthBonus2;
                manaBonus2 = manaBonus2 - equipped[slot].manaBonus2;
                equipped[slot].equipState = 0;
                if ((equipped[slot].defensePoints>0) || (equipped[slot].magicBonus>0)) {overweight = true;}
                equipped[slot] = null;
                if (player.health > healthBonus) {player.health = healthBonus;}
                if (player.mana > manaBonus) {player.mana = manaBonus;}
                if (overweight) {refreshOverweight();}
            }
            if (subState == 77) {updateInfoText();}
            if (noteTB) {sendQuestReject(gi.id);}
            return(true);
        }
        return(false);
    }

    private void refreshOverweight() {
        for (int i = 0; i < equipped.length; i++) {
            if ((equipped[i] != null) && (equipped[i].equipState>0) &&
            ((equipped[i].strengthReq * 10 > defensePoints) ||
            (equipped[i].magicReq * 10 > magicBonus))) {
                unequipItem(equipped[i], false, true);
            }
        }
    }

    private boolean canEquip(GridState gi, int slot) {
        // Work on copies of defense/magic and of the equipped pieces
        int canDef = defensePoints; int canMag = magicBonus;
        GridState[] equippedSpy = new GridState[equipped.length];
        System.arraycopy(equipped, 0, equippedSpy, 0, equipped.length);

        if (equippedSpy[slot] != null) {
            canDef = canDef - equippedSpy[slot].defensePoints;
            canMag = canMag - equippedSpy[slot].magicBonus;
        }
        equippedSpy[slot] = gi; // Calculate based on the new item
        // Other pieces can only become unwearable if defense or magic drops
        canDef = canDef + gi.defensePoints; canMag = canMag + gi.magicBonus;
        if ((canDef < defensePoints) || (canMag < magicBonus)) {
            boolean notDone = true;
            while (notDone) {
                notDone = false;
                for (int i=0; i<equippedSpy.length; i++) {
                    if ((equippedSpy[i]==null) || ((equippedSpy[i].strengthReq * 10 <= canDef) &&
                    (equippedSpy[i].magicReq * 10 <= canMag))) {} else {
                        if (i==slot) {return(false);} else {
                            canDef = canDef - equippedSpy[i].defensePoints;
                            canMag = canMag - equippedSpy[i].magicBonus;
                            equippedSpy[i] = null;
                            notDone = true;
                        }
                    }
                }
            }
        }
        return(true);
    }

    private Effect findPage(long value) {
        Effect page;
        if ((page = (Effect) cachedPages.get(""+value)) == null) {
            page = (Effect) mapObjects.get(""+value);
        }
        return (page);
    }

    public final void saveSettings() {
        if (collisionEnabled) {reset();}
        disconnect();
        if (soundPlayer != null) {soundPlayer.stopPlayback();}
        if (hasCredits) {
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

    private void clearCell(int id, boolean noteTB) {
        if ((id>=0) && (id<inventory.length) && (inventory[id] != null)) {
            inventory[id].speed = 0;
            inventory[id].extraValue = 0;
            if (noteTB) {sendOpenChest(inventory[id].id);}
        }
    }

    private void setViewport(byte cellsX, byte cellsY, byte mapSizeX,
            byte mapSizeY) {
        if ((this.cellsX != cellsX) || (this.cellsY != cellsY) ||
        (screenBuffer == null)) {
            this.cellsX = cellsX;
            this.cellsY = cellsY;
            netHeader[0] = -1;
            netHeader[1] = -1;
            netRetries = 0;
            try {
                // Reuse a cached image by swapping, or drop it and mark it in netHeader to be loaded
                if (cellsX != pendingCommand) {
                    if (cellsX == pendingSubcommand) {
                        bufferImage = backImage2;
                        backImage2 = screenBuffer;
                        screenBuffer = bufferImage;
                        bufferImage = null;
                        pendingSubcommand = pendingCommand;
                    } else {
                        if (cellsY == pendingCommand) {
                            bufferImage = backImage2;
                            backImage2 = screenBuffer;
                            screenBuffer = bufferImage;
                            bufferImage = null;
                            pendingSubcommand = pendingCommand;
                        }
                        screenBuffer = null;
                        netHeader[0] = cellsX;
                        System.gc();
                    }
                }
                pendingCommand = cellsX;
                if (cellsY>=0) {
                    if (cellsY != pendingSubcommand) {
                        if (cellsY == pendingCommand) {
                            backImage2 = screenBuffer;
                        } else {
                            backImage2 = null;
                            netHeader[1] = cellsY;
                            System.gc();
                        }
                    }
                    pendingSubcommand = cellsY;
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
    private void sendNameRequest(String info) {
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

    public final void register(String username, String password) {
                sendCredentials(username, password);
        }

    public final void reset() {
        if (collisionEnabled) {
            sendSaveLog();
            if (!forceWorldReload) {
                selfId = 0;
                if (player != null) {
                    player.state = 0;
                }
            }
            activeWorld = null;
        }
    }

    private void sendOpen(int id) {
        byteBuffer[0] = (byte) 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'g';
        byteBuffer[3] = 'o';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendCredentials(String username, String password) {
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

    private void sendPing() {
        byteBuffer[0] = (byte) 4;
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

    private void sendRequestItem(int id) {
        byteBuffer[0] = (byte) 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'r';
        byteBuffer[3] = 'i';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendCheckGold(int central) {
        byteBuffer[0] = (byte) 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'c';
        byteBuffer[3] = 'g';
        writeInt(central, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendCheckCoin(int central) {
        byteBuffer[0] = (byte) 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'c';
        byteBuffer[3] = 'c';
        writeInt(central, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendCheckPrice(int central) {
        byteBuffer[0] = (byte) 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'c';
        byteBuffer[3] = 'p';
        writeInt(central, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendChatMessage(char[] message, int mode) {
        if (message == null)
            return;
        byteBuffer[0] = (byte) (10 + message.length);
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'c';
        byteBuffer[3] = 'n';
        writeInt(mouseX, byteBuffer, 4);
        byteBuffer[8] = (byte) mode;
        byteBuffer[9] = (byte) message.length;
        for (int i = 0; i < message.length; i++) {
            byteBuffer[10 + i] = (byte) message[i];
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

    private void sendCheckDefault(int id) {
        byteBuffer[0] = (byte) 8;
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
            byteBuffer[0] = (byte) 4;
            byteBuffer[1] = 'g';
            byteBuffer[2] = 'l';
            byteBuffer[3] = 'g';
            NetworkManager.send(byteBuffer);
        } catch (Exception e) {
        }
    }

    private void sendPairRequest(String map, String user) {
        try {
            byteBuffer[0] = (byte) (6 + map.length() + user.length());
            byteBuffer[1] = 'f';
            byteBuffer[2] = 'r';
            byteBuffer[3] = 'p';
            byteBuffer[4] = (byte) map.length();
            byteBuffer[5] = (byte) user.length();
            System.arraycopy(map.getBytes(), 0, byteBuffer, 6, map.length());
            System
                    .arraycopy(user.getBytes(), 0, byteBuffer, 6 + map.length(),
                            user.length());
            NetworkManager.send(byteBuffer);
        } catch (Exception e) {
        }
    }

    private void sendSaveLog() {
        try {
            if (hasSelection) {
                byteBuffer[0] = (byte) 8;
                writeInt(mouseX, byteBuffer, 4);
            } else {
                byteBuffer[0] = (byte) 4;
            }
            byteBuffer[1] = 's';
            byteBuffer[2] = 'l';
            byteBuffer[3] = 'o';
            NetworkManager.send(byteBuffer);
        } catch (Exception e) {
        }
    }

    private void sendFameRequest() {
        byteBuffer[0] = (byte) 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'a';
        byteBuffer[3] = 'm';
        writeInt(selfId, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
        if (firstLogin == true) {
            firstLogin = false;
        }
    }

    private void sendAppear(int cap) {
        byteBuffer[0] = (byte) 6;
        byteBuffer[1] = 'a';
        byteBuffer[2] = 'p';
        byteBuffer[3] = 'r';
        byteBuffer[4] = (byte) (cap / 256);
        byteBuffer[5] = (byte) (cap % 256);
        NetworkManager.send(byteBuffer);
    }

    private void sendPlayerState() {
        if ((player == null) || (actionPending))
            return;
        byteBuffer[0] = (byte) 13;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'm';
        byteBuffer[3] = 'o';
        writeInt(selfId, byteBuffer, 4);
        byteBuffer[8] = (byte) player.facing;
        writeShort(player.posX, byteBuffer, 9);
        writeShort(player.posY, byteBuffer, 11);
        NetworkManager.send(byteBuffer);
    }

    private void sendTrade(int buying, int merchant, int behavior) {
        byteBuffer[0] = 17;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'r';
        byteBuffer[3] = 't';
        byteBuffer[4] = 'i';
        writeInt(buying, byteBuffer, 5);
        writeInt(merchant, byteBuffer, 9);
        writeInt(behavior, byteBuffer, 13);
        NetworkManager.send(byteBuffer);
    }

    private void sendPosition() {
        byteBuffer[0] = (byte) 7;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'r';
        byteBuffer[3] = 't';
        byteBuffer[4] = 'p';
        byteBuffer[5] = difficulty;
        byteBuffer[6] = lastTileY;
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
        byteBuffer[8] = (byte) 1;
        byteBuffer[9] = (byte) content.length;
        for (int i = 0; i < content.length; i++) {
            byteBuffer[10 + i] = (byte) content[i];
        }
        NetworkManager.send(byteBuffer);
    }

    private void sendDialogItem(int id, int select, int action, int quantity) {
        byteBuffer[0] = 14;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'd';
        byteBuffer[3] = 'i';
        writeInt(id, byteBuffer, 4);
        writeShort(select, byteBuffer, 8);
        writeShort(action, byteBuffer, 10);
        writeShort(quantity, byteBuffer, 12);
        NetworkManager.send(byteBuffer);
    }

    private void sendToggle(int id, boolean left) {
        byteBuffer[0] = 9;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 't';
        byteBuffer[3] = 'i';
        if (left) {
            byteBuffer[4] = 1;
        } else {
            byteBuffer[4] = 0;
        }
        writeInt(id, byteBuffer, 5);
        NetworkManager.send(byteBuffer);
    }

    private void sendAttack(int id) {
        byteBuffer[0] = (byte) 12;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'a';
        byteBuffer[3] = 'p';
        writeInt(selfId, byteBuffer, 4);
        writeInt(id, byteBuffer, 8);
        NetworkManager.send(byteBuffer);
    }

    private void sendSpawn() {
        byteBuffer[0] = (byte) 4;
        byteBuffer[1] = 's';
        byteBuffer[2] = 'p';
        byteBuffer[3] = 'i';
        NetworkManager.send(byteBuffer);
    }

    private void sendHeal(int type, int slot) {
        byteBuffer[0] = 6;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'h';
        byteBuffer[3] = 'r';
        byteBuffer[4] = (byte) type;
        byteBuffer[5] = (byte) slot;
        NetworkManager.send(byteBuffer);
    }

    private void sendTopPlayers() {
        byteBuffer[0] = (byte) 4;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 't';
        byteBuffer[3] = 'p';
        NetworkManager.send(byteBuffer);
    }

    private void sendQuestAccept(int worldid) {
        byteBuffer[0] = (byte) 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'q';
        byteBuffer[3] = 'a';
        writeInt(worldid, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendQuestReject(int worldid) {
        byteBuffer[0] = (byte) 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'q';
        byteBuffer[3] = 'r';
        writeInt(worldid, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendQuestCancel() {
        byteBuffer[0] = (byte) 4;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'q';
        byteBuffer[3] = 'c';
        NetworkManager.send(byteBuffer);
    }

    private void sendOpenChest(int worldid) {
        byteBuffer[0] = (byte) 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'o';
        byteBuffer[3] = 'c';
        writeInt(worldid, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendTouchItem(int id, int count) {
        byteBuffer[0] = (byte) 16;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'i';
        byteBuffer[3] = 'o';
        writeInt(selfId, byteBuffer, 4);
        writeInt(id, byteBuffer, 8);
        writeInt(count, byteBuffer, 12);
        NetworkManager.send(byteBuffer);
    }

    private void sendBuyRequest(int id) {
        byteBuffer[0] = (byte) 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'b';
        byteBuffer[3] = 'r';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }

    private void sendBoxOpen(int worldid, int id1, int id2, int id3) {
        byteBuffer[0] = (byte) 20;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'b';
        byteBuffer[3] = 'o';
        writeInt(worldid, byteBuffer, 4);
        writeInt(id1, byteBuffer, 8);
        writeInt(id2, byteBuffer, 12);
        writeInt(id3, byteBuffer, 16);
        NetworkManager.send(byteBuffer);
    }

    private void sendInfo(int spot) {
        byteBuffer[0] = 6;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'i';
        byteBuffer[3] = 'a';
        byteBuffer[4] = (byte) spot;
        byteBuffer[5] = (byte) statValues[spot];
        NetworkManager.send(byteBuffer);
    }

    private void sendRequestRoom() {
        byteBuffer[0] = (byte) 4;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'r';
        byteBuffer[3] = 'r';
        NetworkManager.send(byteBuffer);
    }

    private void sendGetCard() {
        byteBuffer[0] = (byte) 5;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'g';
        byteBuffer[3] = 'c';
        byteBuffer[4] = creditsPage;
        NetworkManager.send(byteBuffer);
    }

    private void sendDropGold(int worldid, int amount) {
        byteBuffer[0] = (byte) 12;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'd';
        byteBuffer[3] = 'g';
        writeInt(worldid, byteBuffer, 4);
        writeInt(amount, byteBuffer, 8);
        NetworkManager.send(byteBuffer);
    }

    private void sendQueue(int id) {
        byteBuffer[0] = (byte) 8;
        byteBuffer[1] = 'f';
        byteBuffer[2] = 'q';
        byteBuffer[3] = 'd';
        writeInt(id, byteBuffer, 4);
        NetworkManager.send(byteBuffer);
    }
}
