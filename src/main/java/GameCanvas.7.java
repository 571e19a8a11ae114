import com.nokia.mid.ui.FullCanvas;

import graphics.WidgetKit;
import graphics.Component;
import graphics.ThemedTextArea;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {

	public long time;
	public long lastTime;
	public boolean ready;

	/** When set, every received message calls drawTimeStamp(). */
	private boolean busy = false;

	/** Output debug info: 2 = All, 1 = Normal, 0 = None */
	private static int debugLevel = 0;

	/** Address of the world server. */
	private String serverAddress = "203.0.113.10";

	/** Viewport width. */
	private static int viewWidth = 96;
	/** Viewport height. */
	private static int viewHeight = 96;
	/** Full viewport height. */
	private static int fullHeight;
	/** Map tile size. */
	private static int tileSizePixels = 16;
	/** Connected to World. */
	public boolean connected = false;
	/** ID of selected menu item. */
	private int hoverIndex = -1;
	/** ID of second selected menu item. */
	private int hoverIndex2 = -1;
	/** Bar width for info texts. */
	private static int bannerWidth = 150;
	/** Add each row to menubar. */
	private static int barRowHeight = 24;
	/** Database id of the logged-in user. */
	private int mouseX;
	/** Database id of the player's own character. */
	private int selfId;
	/** Active menu screen. */
	public int screen;
	/** Active sub state of screen. */
	public int subState;
	/** Active selection cursor state. */
	public int cursorState;
	private Image bufferImage;
	private Graphics bufferGraphics;
	private Graphics backGraphics;
	private Graphics gfx;
	private boolean imagesLoaded;
	private Image backImage2;
	private Image backgroundImage2;
	/** Quest icon images. */
	private Image iconImage;
	/** Enemy Images. */
	private Image enemyImages[] = new Image[128];
	/** Map tile data. */
	private byte[][] tileMap;
	/** World name. */
	private String worldName = null;
	/** Address of the server of the world. */
	private String opponentName = null;
	/** Destination world database ID. */
	private int travelWorldId;
	/** Active map tiles width. */
	private int mapWidth;
	/** Performed login to game world. */
	private boolean loggedIn = false;
	/** Wait for world server reply. */
	private boolean awaitingWorld = false;
	/** The player's own character. */
	private ListState player = null;
	private int mouseCount;
	private boolean busy2;
	private int actionTimer;
	/** Number of map rows received. */
	private int mapRowCount;
	/** Characters on the map by database id. */
	private Hashtable cachedPages;
	/** Other map objects by database id. */
	private Hashtable mapObjects;

	/** Login user name. */
	private String loginName = null;
	/** Login password. */
	private String loginPassword = null;
	private boolean closing;
	private int countdownMs = -1;
	/** Type code of the awaited message. */
	private static char[] digitBuffer = new char[4];
	/** Auto attacking state. */
	private boolean autoAttack = false;
	/** Video animation Frame counter. */
	int frame = 0;
	/** Name of world on which login successful. */
	private String activeWorld = null;

	/** Name of the chat partner. */
	private char[] chatText;
	/** Selected object id. */
	private int selectedId = -1;
	private Component barBottom = null;
	/** Chat text area. */
	private graphics.TextArea chatArea = null;
	private ThemedTextArea usernameField = null;
	/** Level digits. */
	private graphics.TextArea actionPanel = null;
	/** Experience digits. */
	private graphics.TextArea buttonNext = null;
	/** Gold digits. */
	private graphics.TextArea buttonPrev = null;
	/** Death screen text. */
	private graphics.TextArea deathScreen = null;
	/** Character list. */
	private graphics.TileMap charList = null;
	/** Bag selected index-ID. */
	private int bagSelectedIndex;
	/** Inventory items counter. */
	private int itemCount;
	private int equipSize;
	/** Inventory items. */
	private GridState[] inventory;
	/** On first player sync after login. */
	private boolean firstPlayerSync = true;
	/** Text buffer 2. */
	private char[] textBuffer = null;
	/** Text buffer 3. */
	private char[] chatPrefixChars = null;
	/** Text buffer 4. */
	private String chatText2 = null;
	/** Text string. */
	private String previousLabel = null;
	private static boolean collisionEnabled = false;
	private static boolean connectFailed = false;
	int[] bufferIds = new int[16];
	/** Last character object. */
	private ListState lastUnit = null;
	/** Last game object. */
	private GridState lastOther = null;
	/** Current nearby game object. */
	private Effect nearbyCurrent = null;
	/** Sender ids of the chat lines. */
	private int[] cellScores = new int[16];
	/** Character list accepts new entries. */
	private static boolean characterListOpen = false;
	/** Temp value holder. */
	private int drawX;
	/** Temp value holder. */
	private int drawY;
	/** Temp value holder. */
	private int panelX;
	/** Temp value holder. */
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

	private boolean isOnline = false;
	private boolean busy3 = false;
	/** Player can revive. */
	private boolean canRevive = true;
	private int animFrame2 = 0;
	/** Health attribute bonus. */
	private int healthBonus;
	/** Mana attribute bonus. */
	private int manaBonus;
	/** Attack attribute bonus. */
	private int attackBonus;
	/** Defense attribute bonus. */
	private int attackPoints;
	/** Skill attribute bonus. */
	private int defensePoints;
	/** Magic attribute bonus. */
	private int magicBonus;
	/** Damage attribute bonus. */
	private int damageBonus;
	/** Number of recently killed characters. */
	private int recentDeadCount;
	/** Last killed characters. */
	private ListState[] queueUnits = new ListState[5];
	/** MenuBar object. */
	graphics.TextPanel actionMenu = null;
	graphics.TextPanel arrowDown = null;
	/** Network traffic. */
	private long bytesRead;
	private boolean hasSelection = true;
	String currentDialogText = null;
	/** Waiting for action send confirmation. */
	private boolean actionPending;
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
	/** Level text. */
	private char[] levelLabel = "Level  00".toCharArray();
	/** Attribute text. */
	private char[] attributeLabel = "Attribute points  000".toCharArray();
	/** Hero text buffer. */
	char[] headerText = "1. PLAYERNAME  000000\n\n".toCharArray();
	graphics.TextArea contentPanel = null;
	int[] statValues = new int[7];
	int attributeCursor;
	/** Selected inventory item. */
	GridState selectedItem = null;
	int infoHeight;
	int boxWidth = 89;
	int dialogY;
	int buyCount = 0;
	/** Experience gained within the current level. */
	int levelProgress;
	/** Experience needed for the current level. */
	int levelStep;
	/** Force reloading new playfield. */
	boolean forceWorldReload;
	/** Simple object database */
	private data.KeyValueStore dataStore;
	/** Text to credits screen. */
	private graphics.TextArea creditsLabel = null;
	/** Credits visible currently. */
	private byte creditsPage = 0;
	private graphics.TextArea backgroundCanvas = null;
	/** Timer added after confirm action. */
	private long actionCooldown = 0L;
	/** Image ids used by the current world. */
	private byte netBuffer[] = null;
	private int netOffset, netLength;
	/** Talk text. */
	private graphics.TextArea actionBar = null;
	/** Talk choice texts. */
	private graphics.TextArea[] actionButtons = new graphics.TextArea[3];
	/** Talk choice values. */
	private int[] choiceSlots = new int[3];
	/** Talk choice menu. */
	private graphics.TextPanel actionPanel2 = null;
	/** Number of talk choices. */
	private int activeSlot2;
	/** Position of the received talk choice. */
	private int dialogOptionIndex;
	graphics.TextPanel boardSprite = null;
	/** Quest list, item data holds the quest id. */
	graphics.TileMap questList = null;
	/** Quest detail list. */
	graphics.TileMap messageList = null;
	/** Quest text. */
	graphics.TextArea boardButton = null;
	/** Quest location. */
	graphics.TextArea boardOverlay = null;

	/**
	 * Processes one incoming server message; bytes 1 to 3 hold its type code.
	 */
	private boolean handlePacket(byte[] packet) {
		if (packet != null) {
			bytesRead += (long) packet[0];
			if (busy) {
				drawTimeStamp();
			}
			if (debugLevel >= 2) {
				System.out.println("Message " + ((char) packet[1]) + ((char) packet[2]) + ((char) packet[3]));
			}
			if (countdownMs > 0) { // Stop the countdown once the awaited message arrives
				clickedUp = true;
				for (byteIndex = 0; byteIndex < 4; byteIndex++) {
					if (digitBuffer[byteIndex] != 0 && digitBuffer[byteIndex] != (char) packet[byteIndex + 1]) {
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
						chatText2 = byteIndex + "." + countA + "." + countB + "." + countC;
						WidgetKit.addItem(charList, readString(packet, 9, packet[8]), chatText2);
						chatText2 = null;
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
					if (1 >= major && 2 >= minor && 0 >= patch) {
						if (debugLevel > 0) {
							System.out.println("Using version: " + packet[8] + "." + packet[9] + " OK.");
						}
						screen = 1;
						drawLoginMenu();
						setStatusText("Select");
					} else {
						if (debugLevel > 0) {
							System.out.println("Error: Server requires client version: " + packet[8] + "." + packet[9]);
						}
						reset();
						disconnect();
						showDialog("Server requires version:\n1.2.0\n\nGet new version at:\nwww.mobile-rpg.example", 0, 1);
						connectFailed = false;
						animFrame2 = 0;
					}
				} else {
					if (packet[2] == 'l' && packet[3] == 'g') {
						sendJoinGame("FantasyWorlds");
						return true;
					} else if (packet[2] == 'l' && packet[3] == 'f') {
						screen = 9;
						busy3 = true;
						return true;
					} else if (packet[2] == 'l' && packet[3] == 'o') {
						selfId = 0;
						mouseX = 0;
						if (screen != 12 && screen != 9 && screen != 1) {
							isOnline = false;
							collisionEnabled = false;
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
							sendPairRequest(loginName, loginPassword);
						} else {
							register(loginName, loginPassword);
						}
					} else if (loggedIn) {
						if (debugLevel >= 2) {
							System.out.println("requesting: " + travelWorldId);
						}
						sendAppear(travelWorldId);
						awaitingWorld = true;
						screen = 16;
						subState = 0;
						activeWorld = worldName;
						loggedIn = false;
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
					cachedPages.clear();
					mapObjects.clear();
					cachedPages.put(selfId + "", player);
					int page;
					if ((page = readShort(packet[5], packet[6])) != travelWorldId || forceWorldReload) {
						forceWorldReload = false;
						travelWorldId = page;
						if (packet[0] > 15) {
							worldName = readString(packet, 16, packet[15]);
							opponentName = readString(packet, 17 + worldName.length(), 16 + worldName.length() < packet.length ? packet[16 + worldName.length()] : 0);
						}
						if (!serverAddress.equals(opponentName)) {
							// The world runs on another server
							forceWorldReload = true;
							reset();
							disconnect();
							serverAddress = opponentName;
							connect();
							screen = 4;
						} else {
							busy2 = false;
							closing = false;
							if (worldName == null || worldName.equals("")) {
								showDialog("Cannot load playfield.", 20, 0);
							} else {
								loggedIn = true;
								showWaitMessage("Travelling to\nworld..");
								screen = 10;
								subState = 0;
								if (player != null && cachedPages != null) {
									cachedPages.clear();
									cachedPages.put(selfId + "", player);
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
								panelX = worldName.length() + opponentName.length();
								byteIndex = 18 + panelX;
								countA = 17 + panelX < packet.length ? byteIndex + packet[17 + panelX] - 1 : byteIndex - 1;
								if (countA >= packet.length) {
									countA = packet.length - 1;
								}
								netOffset = 0;
								netLength = 0;
								if (countA >= byteIndex) {
									netLength = countA - byteIndex + 1;
									netBuffer = new byte[netLength];
									System.arraycopy(packet, byteIndex, netBuffer, 0, netLength);
									netOffset = 0;
									clickedUp = false;
									// Drop the enemy images the new world does not use
									for (byteIndex = 0; byteIndex < enemyImages.length; byteIndex++) {
										clickedUp = false;
										for (countA = 0; countA < netBuffer.length && !clickedUp; countA++) {
											if (byteIndex == netBuffer[countA]) {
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
							setViewport(packet[7], packet[8], packet[9], packet[10]);
							WidgetKit.setText(backgroundCanvas, "Loading background gfx 0", false);
							WidgetKit.scrollToRow(backgroundCanvas, 0, viewWidth);
							backgroundCanvas.paddingLeft = barBottom.paddingLeft - 8;
							centerView(readShort(packet[11], packet[12]), readShort(packet[13], packet[14]));
						}
					} else {
						centerView(readShort(packet[11], packet[12]), readShort(packet[13], packet[14]));
						busy2 = false;
						closing = false;
						sendFameRequest();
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
					mouseX = readInt(packet[4], packet[5], packet[6], packet[7]);
					if (debugLevel >= 2) {
						System.out.println("FW login granted, user DB_ID: " + mouseX);
					}
					if (!forceWorldReload) {
						screen = 11;
						animFrame2 = 0;
						subState = 0;
						setStatusText("Options");
						showMainMenu(0);
						characterListOpen = true;
						prepareScreen();
						buildScreen();
						sendCheckGold(mouseX);
					} else {
						screen = 10;
						sendCheckCoin(selfId);
					}
					return true;
				} else if (packet[2] == 'l' && packet[3] == 'd') {
					screen = 1;
					setStatusText("Select");
					selfId = 0;
					activeWorld = null;
					sendGetList();
					if (packet[4] >= -1) {
						showDialog("Login failed.", 1, 0);
						busy3 = true;
					} else if (packet[4] == -2) {
						showDialog("Your account has expired!\nSee www.mobile-rpg.example\nFor information on\nhow to reactivate\nyour account.", 1, 0);
						busy3 = true;
					}
					return true;
				} else if (packet[2] == 'l' && packet[3] == 'l') {
					selfId = 0;
					mouseX = 0;
					screen = 24;
					showDialog("Someone else has logged in with your username.\nExit.", 20, 0);
					hasSelection = false;
					return true;
				} else if (packet[2] == 'r' && packet[3] == 's') {
					register(loginName, loginPassword);
					showWaitMessage("User registered.\nLogging in..");
					screen = 10;
					busy3 = false;
					return true;
				} else if (packet[2] == 'r' && packet[3] == 'f') {
					screen = 1;
					setStatusText("Select");
					selfId = 0;
					activeWorld = null;
					sendGetList();
					showDialog("User name already taken.", 1, 0);
					return true;
				} else if (packet[2] == 'c' && packet[3] == 'f') {
					if (screen == 10) {
						byteIndex = packet[4];
						showDialog("Action failed.\nMax. characters: " + byteIndex, 11, 0);
						setStatusText("Options");
						setModeText("Game");
					}
					return true;
				} else if (packet[2] == 'c' && packet[3] == 'o') {
					charList.posY = 10027008;
					screen = 11;
					subState = 71;
					setStatusText("Select");
					setModeText("Cancel");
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
					lastUnit.attackImage = packet[15];
					lastUnit.defenseImage = packet[16];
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
					lastUnit.direction = 4;
					if (charList.children.size() == 0) {
						WidgetKit.setMenuItemText(actionMenu, "Rename", 2, false, true);
						WidgetKit.setMenuItemText(actionMenu, "Delete", 3, false, true);
					}
					WidgetKit.addItem(charList, lastUnit.name, lastUnit);
					WidgetKit.setListImageIndex(charList, charList.children.size() - 1, lastUnit.image);
					lastUnit = null;
					return true;
				} else if (packet[2] == 'c' && packet[3] == 'd') {
					// End of the character list
					if (subState == 74) {
						subState = 0;
						busy3 = true;
						buildScreen();
						characterListOpen = true;
						sendCheckGold(mouseX);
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
							headerText[3 + nA] = (char) packet[12 + nA];
						} else {
							headerText[3 + nA] = ' ';
						}
					}
					writeDigits(headerText, packet[6], 0, 0);
					int value = readInt(packet[7], packet[8], packet[9], packet[10]);
					writeNumber(headerText, value, 15, 20, false);
					WidgetKit.appendChars(contentPanel, headerText);
					return true;
				} else if (packet[2] == 'a' && packet[3] == 'o') {
					// Add an object to the map: types below 2 are characters
					int databaseId, typeId;
					typeId = packet[8];
					databaseId = readInt(packet[4], packet[5], packet[6], packet[7]);
					if (typeId < 2) {
						if (databaseId == selfId) {
							actionTimer = 3;
							player.posX = readShort(packet[18], packet[19]);
							player.posY = readShort(packet[20], packet[21]);
							centerView(player.posX, player.posY);
							mouseCount = player.moveState;
							player.name.toLowerCase().toCharArray();
							autoAttack = true;
							cachedPages.put(player.id + "", player);
							if (firstPlayerSync) {
								focusUnit(selfId);
								sendPing();
								firstPlayerSync = false;
							}
							resetToMainMenu();
							writeDigits(actionPanel.chars, player.level, 0, 1);
							writeDigits(buttonNext.chars, player.experience, 2, 7);
							writeDigits(buttonPrev.chars, player.gold, 2, 7);
							levelStep = (player.level + 1) * (player.level + 2) * 100 / 2 - player.level * (player.level + 1) * 100 / 2;
							levelProgress = player.experience - player.level * (player.level + 1) * 100 / 2;
						} else if (subState != 55) {
							lastUnit = new ListState();
							lastUnit.id = readInt(packet[4], packet[5], packet[6], packet[7]);
							lastUnit.type = packet[8];
							lastUnit.image = packet[9];
							lastUnit.model = readInt(packet[10], packet[11], packet[12], packet[13]);
							lastUnit.state = packet[14];
							lastUnit.attackImage = packet[15];
							lastUnit.defenseImage = packet[16];
							lastUnit.direction = packet[17];
							lastUnit.posX = readShort(packet[18], packet[19]);
							lastUnit.posY = readShort(packet[20], packet[21]);
							lastUnit.level = packet[22];
							lastUnit.name = readString(packet, 25, packet[23]);
							lastUnit.description = readString(packet, 25 + packet[23], packet[24]);
							lastUnit.moveState = 2;
							if (cachedPages.containsKey(lastUnit.id + "")) {
								cachedPages.remove(lastUnit.id + "");
							}
							cachedPages.put(lastUnit.id + "", lastUnit);
						}
						lastUnit = null;
					} else if (subState != 55) {
						lastOther = new GridState();
						lastOther.id = readInt(packet[4], packet[5], packet[6], packet[7]);
						lastOther.type = packet[8];
						lastOther.image = packet[9];
						lastOther.model = readInt(packet[10], packet[11], packet[12], packet[13]);
						lastOther.state = packet[14];
						lastOther.attackImage = packet[15];
						lastOther.defenseImage = packet[16];
						lastOther.direction = packet[17];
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
						removePlayer(readInt(packet[4], packet[5], packet[6], packet[7]));
					} else {
						lastOther = (GridState) mapObjects.get(readInt(packet[4], packet[5], packet[6], packet[7]) + "");
						mapObjects.remove(readInt(packet[4], packet[5], packet[6], packet[7]) + "");
					}
					return true;
				} else if (packet[2] == 'm' && packet[3] == 'o') {
					// Move a character
					int objectId = readInt(packet[4], packet[5], packet[6], packet[7]);
					lastUnit = (ListState) cachedPages.get("" + objectId);
					if (lastUnit != null) {
						lastUnit.posX = (short) readShort(packet[9], packet[10]);
						lastUnit.posY = (short) readShort(packet[11], packet[12]);
						lastUnit.moveState = packet[8];
						lastUnit.stepFrame = (byte) ((lastUnit.stepFrame + 1) % 2);
						if (lastUnit == player) {
							centerView(player.posX, player.posY);
							busy2 = false;
						}
					} else if (subState != 55) {
						// Unknown object
						sendOpen(objectId);
					}
					lastUnit = null;
					return true;
				} else if (packet[2] == 'a' && packet[3] == 'i') {
					// Add or replace an inventory item
					int itemId = readInt(packet[4], packet[5], packet[6], packet[7]);
					int radioIndex = -1;
					for (byteIndex = 0; byteIndex < itemCount; byteIndex++) {
						if (inventory[byteIndex] != null && inventory[byteIndex].id == itemId) {
							unequipItem(inventory[byteIndex], false, false);
							radioIndex = byteIndex;
							break;
						}
					}
					if (itemCount < 22 || radioIndex > -1) {
						lastOther = new GridState();
						parseItem(lastOther, packet);
						if (packet[50] > 0) {
							equipItem(lastOther, false, false);
						}
						lastOther.equipSlot = packet[50];
						if (radioIndex > -1) {
							selectedItem = null;
							inventory[radioIndex] = lastOther;
						} else {
							addToInventory(lastOther, true);
						}
						if (screen == 17 && radioIndex == -1) {
							setProgress("Added item: " + lastOther.name, 3000L, packet[51]);
						}
						lastOther = null;
					}
					return true;
				} else if (packet[2] == 'a' && packet[3] == 'f') {
					if ((packet[8] & 1) == 1 && subState == 0) {
						if ((packet[8] & 2) == 2) {
							appendMessage("Can't take quest item.");
						} else {
							appendMessage("Inventory full!");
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
						writeDigits(buttonPrev.chars, player.gold, 2, 7);
					}
					clickedUp = false;
					for (int n = 0; n < itemCount; n++) {
						if (inventory[n] != null && inventory[n].id == objectId) {
							if (n == bagSelectedIndex && ((subState == 90 || subState == 94) && removedCount == 0 || subState == 11)) {
								int previousSubState = subState;
								subState = 10;
								resetTimer();
								setStatusText("Select");
								setModeText("Close");
								if (previousSubState != 11) {
									appendMessage("Item was removed!");
								}
							}
							int amount;
							if ((amount = inventory[n].amount) < 0) {
								amount = 1;
							}
							int remaining;
							if ((remaining = amount - removedCount) <= 0) {
								remaining = -1;
							}
							if (gold > 0) {
								setProgress("Item was bought:\n" + inventory[n].name + "(" + gold + " G)", 5000L, (byte) 0);
								if (removedCount > 0) {
									inventory[n].gold = 0;
									inventory[n].points = 0;
								}
							}
							reduceItemDurability(n, remaining, false, false);
							break;
						}
					}
					return true;
				} else if (packet[2] == 'h' && packet[3] == 'p') {
					// Health of a character changed by an attack
					int attackerId, victimId;
					Effect attacker;
					Effect lastPlayer;
					attackerId = readInt(packet[4], packet[5], packet[6], packet[7]);
					victimId = readInt(packet[8], packet[9], packet[10], packet[11]);
					attacker = (ListState) cachedPages.get(attackerId + "");
					if ((lastPlayer = (ListState) cachedPages.get(victimId + "")) != null) {
						int damage = readShort(packet[12], packet[13]);
						lastPlayer.health = readShort(packet[14], packet[15]);
						lastPlayer.maxHealth = readShort(packet[16], packet[17]);
						if (lastPlayer.id == player.id) {
							if (attacker == null) {
								sendOpen(attackerId);
							} else {
								attacker.attackTimer = 900L;
								attacker.attackFrameTime = 100L;
								attacker.attackLoop = true;
								attacker.attackAnim = 5;
							}
						}
						lastPlayer.hitTimer = 1800L;
						lastPlayer.hitFrameTime = 100L;
						lastPlayer.hitLoop = true;
						if (damage > 0) {
							lastPlayer.hitAnim = 1;
						} else {
							lastPlayer.hitAnim = 2;
						}
					}
					return true;
				} else if (packet[2] == 'c' && packet[3] == 'k') {
					// A character was killed
					lastUnit = (ListState) cachedPages.get("" + (readInt(packet[4], packet[5], packet[6], packet[7])));
					if (lastUnit != null) {
						lastUnit.attackAnim = -1;
						if (lastUnit.id != player.id) {
							removePlayer(lastUnit.id);
							lastUnit.health = 0;
							lastUnit.hitTimer = 600L;
							lastUnit.hitFrameTime = 16L;
							lastUnit.hitLoop = true;
							lastUnit.hitAnim = 1;
							if (recentDeadCount < 5) {
								recentDeadCount++;
							}
							for (byteIndex = recentDeadCount - 1; byteIndex > 0; byteIndex--) {
								queueUnits[byteIndex] = queueUnits[byteIndex - 1];
							}
							queueUnits[0] = lastUnit;
							lastUnit = null;
						} else { // the player died
							autoAttack = false;
							busy2 = false;
							player.health = 0;
							screen = 24;
							cursorState = 5;
							WidgetKit.setText(deathScreen, "You died", false);
							WidgetKit.centerInArea(deathScreen, 0, 0, viewWidth, fullHeight);
							setInfoText("REVIVE");
							canRevive = false;
						}
					}
				} else if (packet[2] == 'p' && packet[3] == 'r') {
					// Player revived
					screen = 17;
					resetToMainMenu();
					cachedPages.clear();
					mapObjects.clear();
					resetEquipped(false);
					player.experience = readInt(packet[4], packet[5], packet[6], packet[7]);
					levelStep = 0;
					levelProgress = 0;
					player.health = readShort(packet[8], packet[9]);
					player.mana = readShort(packet[10], packet[11]);
					firstPlayerSync = true;
					writeDigits(buttonNext.chars, player.experience, 2, 7);
					writeDigits(buttonPrev.chars, player.gold, 2, 7);
					sendFameRequest();
				} else if (packet[2] == 't' && packet[3] == 's') { // Chat
					int databaseId;
					databaseId = readInt(packet[4], packet[5], packet[6], packet[7]);
					if (subState == 13 && selectedId == databaseId) {
						// Talking with the selected character
						if (chatText == null) {
							lastUnit = (ListState) cachedPages.get("" + selectedId);
							if (lastUnit != null && lastUnit.name != null) {
								chatText = lastUnit.name.toCharArray();
							} else {
								chatText = "UNKNOWN".toCharArray();
							}
							lastUnit = null;
						}
						textBuffer = new char[Math.max(packet[12], 0) + 3];
						for (int nA = 0; nA < packet[12] && 13 + nA < packet.length; nA++) {
							textBuffer[nA + 2] = (char) packet[13 + nA];
						}
						if (chatText != null) {
							WidgetKit.appendChars(chatArea, chatText);
						}
						textBuffer[0] = ':';
						textBuffer[1] = ' ';
						textBuffer[textBuffer.length - 1] = '\n';
						WidgetKit.appendChars(chatArea, textBuffer);
						textBuffer = null;
					} else if (charList.children.size() < 16) {
						lastUnit = (ListState) cachedPages.get("" + databaseId);
						if (lastUnit != null && lastUnit.name != null) {
							chatPrefixChars = new StringBuffer().append(lastUnit.name).append(": ").toString().toCharArray();
							chatText2 = lastUnit.name;
						} else {
							chatPrefixChars = "UNKNOWN: ".toCharArray();
							chatText2 = "UNKNOWN";
						}
						cellScores[charList.children.size()] = databaseId;
						int length = chatPrefixChars.length;
						int textLength = Math.max(0, Math.min(packet[12], packet.length - 13));
						textBuffer = new char[length + textLength + 1];
						System.arraycopy(chatPrefixChars, 0, textBuffer, 0, length);
						for (int nA = 0; nA < textLength; nA++) {
							textBuffer[length + nA] = (char) packet[13 + nA];
						}
						textBuffer[textBuffer.length - 1] = '\n';
						WidgetKit.addItem(charList, chatText2, textBuffer);
						WidgetKit.setListImageIndex(charList, charList.children.size() - 1, 1);
						textBuffer = null;
						chatPrefixChars = null;
						lastUnit = null;
						chatText2 = null;
					}
					return true;
				} else if (packet[2] == 't' && packet[3] == 'a') {
					// Speech bubble of a map object
					nearbyCurrent = null;
					nearbyCurrent = findPage((long) readInt(packet[4], packet[5], packet[6], packet[7]));
					if (nearbyCurrent != null) {
						if (packet[8] == 0) {
							nearbyCurrent.speechFlag = false;
						} else {
							nearbyCurrent.speechFlag = true;
						}
						int speechLength = Math.max(0, Math.min(packet[9], packet.length - 10));
						nearbyCurrent.speech = new char[speechLength];
						for (int nY = 0; nY < speechLength; nY++) {
							nearbyCurrent.speech[nY] = (char) packet[10 + nY];
						}
						wrapText(nearbyCurrent);
						nearbyCurrent.speechTimer = 6500L;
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
									clearCell(countB, false);
									appendMessage("Sale offer failed!\n");
								}
								inventory[countB].amount = countA;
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
								inventory[countB].amount += countA;
								selectedItem = null;
								if (screen == 17 && countA > 0) {
									setProgress("+" + countA + " units: " + inventory[countB].name, 3000L, (byte) 0);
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
					if (subState == 81 && equipSize == 0) {
						resetToMainMenu();
						appendMessage("Character has no item\nfor sale");
					}
				} else if (packet[2] == 'b' && packet[3] == 's') {
					// Result of buying an item
					int received = readInt(packet[5], packet[6], packet[7], packet[8]);
					if (received > 0) {
						player.gold += received;
						if (player.gold > 999999) {
							player.gold = 999999;
						}
						writeDigits(buttonPrev.chars, player.gold, 2, 7);
						setProgress("You received gold: +" + received, 4000L, (byte) 0);
					}
					if (packet[4] == 1 || packet[4] == 3) {
						appendMessage("Buying item failed.\nYour gold was returned.");
					} else if (packet[4] == 2) {
						appendMessage("Buying item failed.\nSeller not available\nYour gold was returned.");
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
					levelProgress += byteIndex;
					writeDigits(buttonNext.chars, player.experience, 2, 7);
					if (byteIndex > 1) {
						setProgress("Received experience: +" + byteIndex, 4000L, packet[10]);
					}
					return true;
				} else if (packet[2] == 'i' && packet[3] == 'l') {
					// Levels and attribute points gained
					player.points += packet[5];
					if (packet[4] > 0) {
						player.level += packet[4];
						writeDigits(actionPanel.chars, player.level, 0, 1);
						levelStep = (player.level + 1) * (player.level + 2) * 100 / 2 - player.level * (player.level + 1) * 100 / 2;
						levelProgress = player.experience - player.level * (player.level + 1) * 100 / 2;
						setProgress("New character level: " + player.level + "\nAttributepoints: " + player.points + " (+" + packet[5] + ")", 6000L, packet[6]);
					} else {
						setProgress("\nReceived attributepoints: " + player.points + " (+" + packet[5] + ")", 6000L, packet[6]);
					}
					if (subState == 77) {
						writeNumber(levelLabel, player.level, 7, 8, false);
						writeNumber(attributeLabel, player.points, 18, 20, false);
						if (player.points > 0) {
							setStatusText("Add Point");
						} else {
							busy3 = false;
						}
					}
					return true;
				} else if (packet[2] == 'i' && packet[3] == 'a') {
					// Attribute increased, value in tenths
					switch (packet[4]) {
					case 6: // Damage
						player.damage += packet[5];
						damageBonus += packet[5];
						writeNumber(damageLabel, damageBonus, 12, 16, true);
						setProgress("Increased damage: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 5: // Magic
						player.magic += packet[5];
						magicBonus += packet[5];
						writeNumber(magicLabel, magicBonus, 12, 16, true);
						setProgress("Increased magic: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 4: // Skill
						player.skill += packet[5];
						defensePoints += packet[5];
						writeNumber(skillLabel, defensePoints, 12, 16, true);
						setProgress("Increased skill: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 3: // Defense
						player.defense += packet[5];
						attackPoints += packet[5];
						writeNumber(defenseLabel, attackPoints, 12, 16, true);
						setProgress("Increased defense: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 2: // Attack
						player.attack += packet[5];
						attackBonus += packet[5];
						writeNumber(attackLabel, attackBonus, 12, 16, true);
						setProgress("Increased attack: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 1: // Mana
						player.maxMana += packet[5];
						manaBonus += packet[5];
						writeNumber(manaLabel, manaBonus, 12, 16, true);
						setProgress("Increased max. mana: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
						break;
					case 0: // Health
						player.maxHealth += packet[5];
						healthBonus += packet[5];
						writeNumber(healthLabel, healthBonus, 12, 16, true);
						setProgress("Increased max. health: +" + packet[5] / 10 + "." + packet[5] % 10, 4000L, packet[6]);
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
						writeDigits(buttonPrev.chars, player.gold, 2, 7);
						if (byteIndex > 0) {
							setProgress("You received gold: +" + byteIndex + " G", 4000L, packet[8]);
						} else {
							setProgress("Gold was removed: " + byteIndex + " G", 4000L, packet[8]);
						}
					}
					return true;
				} else if (packet[2] == 't' && packet[3] == 't') {
					// Action response
					switch (readShort(packet[4], packet[5])) {
					case 8:
						busy2 = false;
						closing = false;
						break;
					case 10: // cast mass heal
						setProgress("You casted 'mass heal'!", 4000L, (byte) 0);
						break;
					case 11: // cast mass attack
						setProgress("You casted 'mass attack'!", 4000L, (byte) 0);
						break;
					case 12: // cast heal
						setProgress("You casted 'heal' on yourself!", 4000L, (byte) 0);
						break;
					case 500:
						setProgress("You have pressed a button.", 4000L, (byte) 0);
						break;
					case 501:
						appendMessage("You received maximum\nhealth from a shrine.");
						break;
					case 502:
						appendMessage("You received maximum\nmana from a shrine.");
						break;
					case 512:
						showWaitMessage("Entering portal..");
						subState = 55;
						busy3 = false;
						busy2 = false;
						closing = false;
						break;
					}
					actionCooldown = 0L;
					actionPending = false;
				} else if (packet[2] == 'c' && packet[3] == 'm') {
					chatText2 = readString(packet, 5, packet[4]);
					appendMessage(chatText2);
					chatText2 = null;
					return true;
				} else if (packet[2] == 's' && packet[3] == 'c') {
					creditsPage = packet[4];
					chatText2 = readString(packet, 6, packet[5]);
					WidgetKit.replaceText(creditsLabel, chatText2);
					return true;
				} else if (packet[2] == 'b' && packet[3] == 'p') {
					String text = readString(packet, 5, packet[4]);
					WidgetKit.replaceText(actionBar, text);
				} else if (packet[2] == 'c' && packet[3] == 'p') { // Talk choice
					if (subState == 20 || subState == 21) {
						activeSlot2 = packet[4]; // Num. of choices
						if (activeSlot2 < 0) {
							activeSlot2 = 0;
						} else if (activeSlot2 > actionButtons.length) {
							activeSlot2 = actionButtons.length;
						}
						dialogOptionIndex = packet[5]; // Position of choice
					}
					if (dialogOptionIndex >= 0 && dialogOptionIndex < actionButtons.length) {
						choiceSlots[dialogOptionIndex] = readInt(packet[6], packet[7], packet[8], packet[9]);
						String text = readString(packet, 11, packet[10]);
						if (choiceSlots[dialogOptionIndex] >= -1) {
							actionButtons[dialogOptionIndex].enabled = true;
							actionButtons[dialogOptionIndex].textColor = 0x404040;
						} else {
							// A value below -1 is the negated level the quest requires
							actionButtons[dialogOptionIndex].enabled = false;
							actionButtons[dialogOptionIndex].textColor = 0x800000;
							text = new String("Quest requires level " + (-choiceSlots[dialogOptionIndex]) + ":\n   ").concat(text);
						}
						WidgetKit.replaceText(actionButtons[dialogOptionIndex], text);
						if (subState != 21) {
							subState = 21;
							setStatusText("Select");
							setModeText("Quit");
							WidgetKit.setMenuSelection(actionPanel2, 0);
						}
					}
				} else if (packet[2] == 'd' && packet[3] == 'f') { // Talk refused
					subState = 21;
					activeSlot2 = 1;
					dialogOptionIndex = 0;
					WidgetKit.replaceText(actionBar, "Cannot talk now.");
					WidgetKit.replaceText(actionButtons[dialogOptionIndex], "Bye.");
					actionButtons[dialogOptionIndex].enabled = true;
					actionButtons[dialogOptionIndex].textColor = 0x404040;
					choiceSlots[dialogOptionIndex] = -1; // end talk
					setStatusText("Select");
					setModeText("Quit");
					WidgetKit.setMenuSelection(actionPanel2, 0);
				} else if (packet[2] == 'q' && packet[3] == 'o') { // Add quest
					byteIndex = readInt(packet[4], packet[5], packet[6], packet[7]);
					chatText2 = readString(packet, 10, packet[9]);
					if (chatText2 != null) {
						WidgetKit.addItem(questList, chatText2, new Integer(byteIndex));
						if (packet[8] == 1) {
							appendMessage("A new quest was\nadded to your\n quest book!");
						}
					}
					chatText2 = null;
				} else if (packet[2] == 'q' && packet[3] == 'f') { // Add quest failed
					appendMessage("Could not activate\nnew quest!\nMaximum 10 quests\nmay be active");
				} else if (packet[2] == 'q' && packet[3] == 'd') { // Quest details
					if (subState == 25) {
						Integer entryId;
						textBuffer = null;
						byteIndex = readInt(packet[4], packet[5], packet[6], packet[7]);
						countA = packet[8];
						if (countA < 0) {
							countA = -countA;
						}
						countB = readInt(packet[9], packet[10], packet[11], packet[12]);
						countC = readInt(packet[13], packet[14], packet[15], packet[16]);
						for (countD = 0; countD < questList.children.size(); countD++) {
							if ((entryId = (Integer) WidgetKit.getItemData(questList, countD)) != null && entryId.intValue() == byteIndex) {
								textBuffer = WidgetKit.getItemText(questList, countD);
								break;
							}
						}
						if (textBuffer != null) {
							WidgetKit.clearList(messageList);
							int listWidth = 18;
							WidgetKit.initListImages(messageList, 1, listWidth, listWidth);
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
							WidgetKit.setListImage(messageList, 0, iconImage, drawX, drawY);
							WidgetKit.addItem(messageList, textBuffer, null);
							WidgetKit.setListImageIndex(messageList, 0, 0);
							// Each section mark in the text is replaced by a number, the last one by countC
							chatText2 = readString(packet, 19, packet[17]);
							countD = chatText2.indexOf("\u00a7");
							if (countD != -1) {
								countF = chatText2.indexOf("\u00a7", countD + 1);
								if (countF != -1) {
									previousLabel = chatText2.substring(0, countD).concat(countB + chatText2.substring(countD + 1, countF)).concat(countC + chatText2.substring(countF + 1, chatText2.length()));
								} else {
									previousLabel = chatText2.substring(0, countD).concat(countC + chatText2.substring(countD + 1, chatText2.length()));
								}
							} else {
								previousLabel = chatText2;
							}
							WidgetKit.replaceText(boardButton, previousLabel);
							chatText2 = readString(packet, 19 + packet[17], packet[18]);
							WidgetKit.replaceText(boardOverlay, "Loc.: " + chatText2);
							showStateMenu(true, true);
						}
						textBuffer = null;
						chatText2 = null;
						previousLabel = null;
						return false;
					}
				} else if (packet[2] == 'q' && packet[3] == 'u') { // Quest book updated
					appendMessage("Your questbook has\nbeen updated!");
				} else if (packet[2] == 'q' && packet[3] == 'l') { // Delete quest
					if (packet[8] == 1 || packet[8] == 0) {
						Integer entryId;
						byteIndex = readInt(packet[4], packet[5], packet[6], packet[7]);
						for (countB = 0; countB < questList.children.size(); countB++) {
							if ((entryId = (Integer) WidgetKit.getItemData(questList, countB)) != null && entryId.intValue() == byteIndex) {
								textBuffer = WidgetKit.getItemText(questList, countB);
								if (packet[8] == 1) {
									appendMessage("Quest deleted!\n" + new String(textBuffer));
									WidgetKit.removeListItem(questList, countB);
									break;
								}
								appendMessage("You have to fulfill the quest!\n" + new String(textBuffer));
								break;
							}
							textBuffer = null;
						}
					} else {
						appendMessage("Couldn't delete quest.");
					}
					if (subState == 28) {
						showStateMenu(false, true);
					}
				} else if (packet[2] == 'q' && packet[3] == 'c') { // Quest solved
					Integer entryId;
					byteIndex = readInt(packet[4], packet[5], packet[6], packet[7]);
					for (countB = 0; countB < questList.children.size(); countB++) {
						if ((entryId = (Integer) WidgetKit.getItemData(questList, countB)) != null && entryId.intValue() == byteIndex) {
							textBuffer = WidgetKit.getItemText(questList, countB);
							appendMessage("Quest solved!\n" + new String(textBuffer));
							WidgetKit.removeListItem(questList, countB);
							return false;
						}
						textBuffer = null;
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

}
