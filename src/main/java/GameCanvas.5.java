import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.ui.FullCanvas;

import graphics.BitmapFont;
import graphics.TextArea;
import graphics.TextPanel;
import graphics.ThemedTextArea;
import graphics.TileMap;
import graphics.WidgetKit;

import net.NetworkManager;

import sound.MidiPlayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that routes every key press through a two-level state: cursorState picks an
 * overlay (0 means none), then screen and subState pick the active form or in-game menu.
 */
public final class GameCanvas extends FullCanvas {

	public long connectTime;
	public long clientTick;
	public boolean paused;
	private boolean busy = false;
	private static int debugLevel = 0;
	private String serverAddress = "203.0.113.10";
	private static int screenWidth = 96;
	private static int screenHeight = 96;
	private static int fullHeight;
	private static int tileSize = 16;
	public boolean connected = false;
	
	/**
	 * When a notice is shown, hoverIndex and hoverIndex2 save the screen and subState to return
	 * to; -1 means nothing is saved.
	 */
	private int hoverIndex = -1; // pantalla a restaurar al cerrar un aviso
	private int hoverIndex2 = -1; // subestado a restaurar al cerrar un aviso
	private static int menuItemWidth = 150;
	private static int menuItemHeight = 24;
	private int mouseX;
	public int screen;
	public int subState;
	public int cursorState;
	private Image backImage;
	private Graphics backGraphics;
	private Graphics gfx;
	private Image mapImage, backgroundImage2;
	private byte pendingCommand = -1;
	private ListState player = null;
	private int levelStep;
	private String loginName = null, loginPassword = null;
	private int menuIndex;
	private long lastActionTime;
	private boolean autoAttack = false;
	int frame = 0;
	private char[] chatText;
	private int selectedId = -1;
	private int chatPrevTarget = -1;
	
	private TextPanel headerSprite = null;
	private TextPanel chatInput = null;
	private TextArea chatArea = null;
	private ThemedTextArea chatField = null;
	private ThemedTextArea usernameField = null;
	private ThemedTextArea passwordField = null;
	private TextArea buttonOptions = null;
	private TextArea buttonAttack = null;
	private TextPanel chatMenu = null;
	private TextPanel optionsMenu = null;
	private TextPanel charNamePanel = null;
	private ThemedTextArea charNameField = null;
	private TextPanel menuPanel = null;
	private ThemedTextArea priceField = null;
	private ThemedTextArea dropField = null;
	private TileMap charList = null;
	private TextPanel listView;
	private BitmapFont font;
	
	// inventario básico
	private int bagSelectedIndex, activeSlot, itemCount, equipSize;
	private GridState[] inventory, equipped;
	private char[] nameBuffer = null;
	
	private String previousLabel = null;
	private static boolean loginBlocked = false;
	private static boolean collisionEnabled = false;

	// interacción básica
	private ListState[] nearbyPlayers = new ListState[16];
	int[] bufferIds = new int[16];
	private int nearbyIndex;
	private ListState hoverUnit = null;
	private GridState hoverOther = null;
	private static boolean characterListOpen = false;
	private int bubbleW, bubbleH;
	private int scanIndex, bestValue, bestIndex, candidateValue;
	private boolean clickedDown;
	private boolean busy3 = false;
	private boolean exitPrompt = false;
	private boolean canRevive = true;
	private boolean animating = false;
	private long cooldown;
	private int lastGameAction;
	/**
	 * attackDelay defaults to 1400 ms when no weapon is equipped; with a weapon it becomes 3800 -
	 * speed * 400, so speed 3 gives 2600 ms.
	 */
	private long attackTimer, attackDelay = 1400;
	private int healthBonus, manaBonus, attackBonus, attackPoints, defensePoints, magicBonus, damageBonus;
	
	// menú principal
	private boolean canLeave = true; // para abrir el menú de opciones con la tecla derecha
	
	private boolean confirming = false;
	
	private boolean dialogDirty = false;
	TextPanel actionMenu = null;
	TextPanel arrowDown = null;
	
	
	private long bytesRead, bytesBase;
	String currentDialogText = null;
	/**
	 * These labels are fixed-width char buffers; writeNumber overwrites the digits in place from
	 * column 12 to 16, so the text layout must keep its length.
	 */
	private char[] healthLabel = ("health     +000.0").toCharArray();
	private char[] manaLabel = ("mana       +000.0").toCharArray();
	private char[] damageLabel = ("damage     +000.0").toCharArray();
	private char[] attackLabel = ("attack     +000.0").toCharArray();
	private char[] defenseLabel = ("defense    +000.0").toCharArray();
	private char[] skillLabel = ("skill      +000.0").toCharArray();
	private char[] magicLabel = ("magic      +000.0").toCharArray();
	/**
	 * The point count occupies columns 18 to 20, so only three digits fit.
	 */
	private char[] attributeLabel =  ("Attribute points  000").toCharArray();
	/**
	 * Text buffer for the header; the width of its digit field limits how large a shown value can
	 * be.
	 */
	char[] headerText = ("1. PLAYERNAME  000000\n\n").toCharArray();
	TextArea contentPanel = null;
	int[] statValues = new int[7];
	int attributeCursor;
	
	// mercado
	GridState selectedItem = null;
	int vendorId;
	int salePrice;
	/**
	 * The shop list has a fixed size of 22 entries; it is cleared before each purchase request.
	 */
	private GridState[] inventorySlots = new GridState[22];
	int buyCount = 0;
	int itemX;
	int columnCount;
	boolean forceWorldReload;
	private int eventIndex = 0;
	private TextPanel mapSprite = null;
	private TextArea minimapButton = null;
	private int soundVolume = 30;
	private boolean hasCredits = false;
	private boolean musicOn = true;
	private TextArea creditsLabel = null;
	private byte creditsPage = 0;
	private MidiPlayer soundPlayer;
	private int[] musicTracks = { 0, 1, 2 };
	private boolean detailsVisible;
	private int[] choiceSlots = new int[3];
	private TextPanel actionPanel2 = null;
	TextPanel boardSprite = null;
	TileMap questList = null;
	TileMap messageList = null;
	TextArea boardButton = null;
	TextArea boardOverlay = null;
	private boolean boardReady = false;

	
	// -6: tecla programable izquierda, -7: tecla programable derecha
	protected final synchronized void KEYPRESSED(int keyCode) {
		// If getGameAction throws for a key code it does not know, the action becomes 0, so only
		// the raw keyCode checks can still match.
		try {
			lastGameAction = ((FullCn) this).getGameAction(keyCode);
		}
		catch (Exception e) {
			lastGameAction = 0;
		}

		if (cursorState == 0) {
			// The exit confirmation takes priority over all other input. The left soft key
			// confirms and jumps to screen 20; the right soft key cancels.
			if (animating) {
				// Exit menú
				if (keyCode == -6) {
					screen = 20;
					connected = true;
					confirming = false;
					animating = false;
				}
				else if (keyCode == -7) {
					confirming = false;
					animating = false;
				}
				return;
			}
			// An open user notice takes every key. Only select or the left soft key closes it, and
			// the method returns even for other keys.
			if (subState == 50) {
				// Notificación de usuario
				if ((lastGameAction == 8) || (keyCode == -6)) {
					// If the saved subState is also 50, another notice follows, so the current
					// text is shown again as a wait message.
					if (hoverIndex2 == 50) {
						showWaitMessage(currentDialogText);
					}
					currentDialogText = null;
					// A notice opened during game play that saved screen 17 with subState 0
					// returns to the main game menu and does not just restore the state.
					if ((screen == 17) && (hoverIndex == 17) && (hoverIndex2 == 0)) {
						resetToMainMenu();
					}
					else {
						if (hoverIndex != -1) {
							screen = hoverIndex;
							hoverIndex = -1;
						}
						if (hoverIndex2 != -1) {
							subState = hoverIndex2;
							hoverIndex2 = -1;
						}
						else {
							// When no subState was saved, the handler falls back to 0, the base
							// state of the screen.
							subState = 0;
						}
					}
					dialogDirty = false;
				}
				return;
			}
			// The right soft key opens the options menu from any screen where canLeave holds. This
			// runs before the per-screen switch, so those screens never see -7.
			if (canLeave && (keyCode == -7)) {
				// Mostrar menú de opciones
				cursorState = 2;
				// Without sound support the cursor starts on entry 1, the traffic stats, because
				// entry 0 is the sound settings.
				if (!hasCredits) {
					WidgetKit.setMenuSelection(optionsMenu, 1);
				}
				else {
					WidgetKit.setMenuSelection(optionsMenu, 0);
				}
				setInfoText("Select");
				setHintText("Close");
				return;
			}
			switch (screen) {
				case 0:
					// Click splash screen -> Cargar cliente en último servidor
					if ((keyCode != -6) && (keyCode != -7) && (lastGameAction != 8)) {
						return;
					}
					// An open connection is dropped first so the reconnect starts from a clean
					// state.
					if (collisionEnabled) {
						disconnect();
					}
					screen = 2;
					subState = 0;
					boardReady = true;

                    showWaitMessage("Connecting..\n\nPlease be patient.");

                    loadImages();
                    return;
				case 1:
					// Menú de inicio offline
					WidgetKit.handleKey(listView, lastGameAction, keyCode);
					if ((lastGameAction != 8) && (keyCode != -6)) {
						return;
					}
					// LOGIN
					bubbleW = WidgetKit.getListSelection(charList);
					// List entry 0 is Login; any other entry is treated as Register.
					if (bubbleW == 0) {
						if (loginName != null) {
							WidgetKit.replaceText(usernameField, loginName);
						}
						if (loginPassword != null) {
							WidgetKit.replaceText(passwordField, loginPassword);
						}
						WidgetKit.setMenuTitle(headerSprite, "LOGIN", font, 0);
	                    setStatusText("Login");
	                    passwordField.editable = true;
						screen = 9;
					}
					// REGISTRAR
					else {
						WidgetKit.clearText(usernameField);
						WidgetKit.clearText(passwordField);
						WidgetKit.setMenuTitle(headerSprite, "REGISTER", font, 0);
	                    setStatusText("Register");
	                    // In register mode the password field is not editable; the attack button
	                    // is resized to match it.
	                    passwordField.editable = false;
						screen = 12;
						showWaitMessage("Remember your\npassword well!\nIt cannot be\nrecovered!");

	                    buttonAttack.autoScroll = false;
	                    buttonAttack.height = passwordField.height;
	                    buttonAttack.paddingLeft = (passwordField.paddingLeft + passwordField.paddingRight);
					}
					return;
				case 6:
					// Menú servidores
					WidgetKit.handleKey(listView, lastGameAction, keyCode);
					// A server is picked only when the list is not empty. Picking the current
					// server keeps the connection; picking another one disconnects first and then
					// reconnects to the new address.
					if (((lastGameAction == 8) || (keyCode == -6)) && (charList.children.size() > 0)) {
						previousLabel = (String) WidgetKit.getSelectedData(charList);
						if (previousLabel != null) {
							if (previousLabel.equals(serverAddress)) {
								boardReady = false;
								screen = 5;
							}
							else {
								disconnect();
								serverAddress = previousLabel;
								screen = 2;
								boardReady = false;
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
					WidgetKit.handleKey(headerSprite, lastGameAction, keyCode);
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
							busy3 = false;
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
							if (lastGameAction == 8) {
								startGame();
								return;
							}
							if (keyCode == -6) {
								subState = 70;
								WidgetKit.setMenuSelection(actionMenu, 0);
								setStatusText("Select");
								setModeText("Back");
								return;
							}
							break;
						case 70: // opciones del personaje
							if (keyCode == -7) {
								subState = 0;
								setStatusText("Options");
								setModeText("Game");
								return;
							}
							switch (WidgetKit.pressMenuItem(actionMenu, lastGameAction, keyCode)) {
								case 0:
									startGame();
									break;
								case 1:
									showWaitMessage("Checking permission..");
									screen = 10;
									busy3 = false;
									// mouseX is passed as the id for the permission check. The
									// wait screen (10) stays up until a reply clears it.
									checkPermission(mouseX);
									break;
								case 2:
									characterListOpen = false;
									subState = 73;
									setStatusText("Rename");
									setModeText("Cancel");
									// The name field is pre-filled with the current list text so
									// the player edits the old name.
									WidgetKit.replaceChars(charNameField, WidgetKit.getSelectedText(charList));
									break;
								case 3:
									showText("Really Delete?");
									subState = 75;
									resetListState();
									break;
								default:
									break;
							}
							return;
						case 71: // elegir clase del nuevo personaje
							WidgetKit.handleKey(listView, lastGameAction, keyCode);
							if ((keyCode != -6) && (lastGameAction != 8)) {
								if (keyCode == -7) {
									menuIndex = 0;
									subState = 0;
									setStatusText("Options");
									setModeText("Game");
									resetListState();
									characterListOpen = true;
									// The list is restored to character mode with a fixed
									// highlight colour before it is reloaded; the same reset is
									// used on every return path from 71 to 73.
									charList.selectionColor = 13395456;
									refreshCharacterList(mouseX);
									return;
								}
								break;
							}
							// The class index is narrowed to a byte, so list positions above 127
							// would wrap around.
							menuIndex = (byte) WidgetKit.getListSelection(charList);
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
									createCharacter(nameBuffer, menuIndex);
									menuIndex = 0;
									subState = 0;
									setStatusText("Options");
									setModeText("Game");
									resetListState();
									characterListOpen = true;
									charList.selectionColor = 13395456;
									refreshCharacterList(mouseX);
								}
								else {
									showNotice("Character name empty", screen, subState);
								}
								// The shared buffer is cleared after each use so a later state
								// never reads a stale name.
								nameBuffer = null;
								return;
							}
							if (keyCode == -7) {
								menuIndex = 0;
								subState = 0;
								setStatusText("Options");
								setModeText("Game");
								resetListState();
								characterListOpen = true;
								charList.selectionColor = 13395456;
								refreshCharacterList(mouseX);
								return;
							}
							break;
						case 73: // renombrar personaje
							WidgetKit.handleKey(charNamePanel, lastGameAction, keyCode);
							if (keyCode == -6) {
								nameBuffer = WidgetKit.getInputText(charNameField);
								if ((nameBuffer != null) && (nameBuffer.length > 0)) {
									hoverUnit = (ListState) WidgetKit.getSelectedData(charList);
									if (hoverUnit != null) {
										bubbleH = hoverUnit.id;
										renameCharacter(bubbleH, nameBuffer);
										// The local name and list row are updated at once, without
										// waiting for the server to confirm the rename.
										hoverUnit.name = new String(nameBuffer);
										subState = 0;
										setStatusText("Options");
										setModeText("Game");
										characterListOpen = true;
										charList.selectionColor = 13395456;
										WidgetKit.setListItemText(charList, nameBuffer, WidgetKit.getListSelection(charList));
										hoverUnit = null;
									}
									else {
										// If no character is selected, the notice returns to the
										// options menu (70), not to the rename field.
										showNotice("Unknown error", screen, 70);
										setStatusText("Select");
										WidgetKit.setMenuSelection(actionMenu, 0);
									}
								}
								else {
									showNotice("Character name empty", screen, subState);
								}
								nameBuffer = null;
								return;
							}
							if (keyCode == -7) {
								subState = 0;
								setStatusText("Options");
								setModeText("Game");
								resetListState();
								characterListOpen = true;
								charList.selectionColor = 13395456;
								refreshCharacterList(mouseX);
								return;
							}
							break;
						case 75: // confirmar borrado del personaje
							// The selected id is read again at confirm time, because the list may
							// have changed while the prompt was open.
							if (keyCode == -6) {
								if (charList.children.size() > 0) {
									hoverUnit = (ListState) WidgetKit.getSelectedData(charList);
									if (hoverUnit != null) {
										bubbleW = hoverUnit.id;
										characterListOpen = false;
										showWaitMessage("Deleting character..");
										subState = 74;
										busy3 = false;
										deleteCharacter(bubbleW);
										hoverUnit = null;
									}
									else {
										subState = 0;
									}
								}
								else {
									subState = 0;
								}
								// busy3 is set to true after deleteCharacter has set it to false,
								// so that ordering decides the final flag.
								confirming = false;
								busy3 = true;
								setStatusText("Options");
								setModeText("Game");
								return;
							}
							if (keyCode == -7) {
								subState = 0;
								confirming = false;
								busy3 = true;
								setStatusText("Options");
								setModeText("Game");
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
					WidgetKit.handleKey(headerSprite, lastGameAction, keyCode);
					if ((keyCode == -6) && validateLogin()) {
						login(loginName, loginPassword);

						screen = 13;
						showWaitMessage("registering..");

	                    buttonAttack.autoScroll = true;
	                    busy3 = false;
						return;
					}
					break;
				case 17:
					// Modo de juego
					if (player == null) {
						autoAttack = false;
					}
					if (!autoAttack) {
						return;
					}
					// Game input is only handled while levelStep is 0.
					if (levelStep == 0) {
						switch (subState) {
							case 0:
								// Controles para movimiento y acción básicos
								if (keyCode == -6) {
									// Display menú principal
									subState = 9;
									setStatusText("Select");
									setModeText("Back");
									activeSlot = 0;
									WidgetKit.replaceText(buttonOptions, "Fight (shortcut: 1)");
								}
								else if (!setActionMode(lastGameAction)) {
									if (lastGameAction == 8) {
										interactNearest();
									}
									else {
										switch (keyCode) {
											case 49: // tecla 1: luchar
												handleMenuAction(0);
												break;
											case 51: // tecla 3: abrir inventario
												handleMenuAction(1);
												break;
											case 55: // tecla 7: abrir estadísticas del jugador
												handleMenuAction(2);
												break;
											case 57: // tecla 9: hablar
												detailsVisible = false;
												handleMenuAction(3);
												break;
											// Keys 0, * and # are reserved and do nothing.
											case 48:
											case 42:
											case 35:
												break;
										}
									}
								}
								break;
							case 9: {
								// The old slot is kept so the help label is only rewritten when
								// the selection really moves.
								bubbleW = activeSlot;
								if (keyCode == -7) {
									resetToMainMenu();
								}
								else if ((keyCode == -6) || (lastGameAction == 8)) {
									if (activeSlot == 3) {
										detailsVisible = true;
									}
									handleMenuAction(activeSlot);
								}
								else if ((lastGameAction == 2) || (lastGameAction == 1)) {
									// The six menu slots wrap around both ways: up from 0 goes to
									// 5, and down from 5 goes to 0.
									activeSlot--;
									if (activeSlot < 0) {
										activeSlot = 5;
									}
								}
								else if ((lastGameAction == 5) || (lastGameAction == 6)) {
									activeSlot = ((activeSlot + 1) % 6);
								}
								// The subState check skips the relabel when handleMenuAction has
								// already left the menu.
								if ((bubbleW != activeSlot) && (subState == 9)) {
									switch (activeSlot) {
										case 0:
											WidgetKit.replaceText(buttonOptions, "Fight (shortcut: 1)");
											break;
										case 1:
											WidgetKit.replaceText(buttonOptions, "Inventory (shortcut: 3)");
											break;
										case 2:
											WidgetKit.replaceText(buttonOptions, "Character (shortcut: 7)");
											break;
										case 3:
											WidgetKit.replaceText(buttonOptions, "Talk (shortcut: 9)");
											break;
										case 4:
											WidgetKit.replaceText(buttonOptions, "Trade");
											break;
										case 5:
											WidgetKit.replaceText(buttonOptions, "Quests");
											break;
									}
								}
								break;
							}
							case 10: // inventario
								// The item grid is 11 columns wide with 16-pixel cells. Index 13,
								// for example, is column 2, row 1, at x 32 and y 20 + 2*16 = 52.
								bubbleH = bagSelectedIndex;
								if (!scrollListBy(lastGameAction, true)) {
									if ((lastGameAction == 8) || (keyCode == -6)) {
										if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null)) {
											if (buildItemMenu(inventory[bagSelectedIndex])) {
												subState = 11;
												setModeText("Back");

												// Calcular posición en pixels del inventario
												bubbleH = ((bagSelectedIndex % 11) * 16);
												// If the popup would run past the right edge, it is
												// shifted left so its right side lines up with the
												// cell.
												if ((bubbleH + arrowDown.paddingTop) > screenWidth) {
													bubbleH -= ((arrowDown.paddingTop - 16));
												}

												WidgetKit.setPosition(arrowDown, bubbleH, 20 + ((bagSelectedIndex / 11 + 1) * 16));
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
								bubbleW = WidgetKit.pressMenuItem(arrowDown, lastGameAction, keyCode);
								clickedDown = false;
								if ((lastGameAction == 8) || (keyCode == -6)) {
									switch (bubbleW) {
										case 0: // usar
											activateSlot(bagSelectedIndex);
											clickedDown = true;
											break;
										case 1: // equipar
											// The bounds and null checks are repeated because the
											// slot can be emptied by network updates while the
											// popup is open.
											if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null) && !equipItem(inventory[bagSelectedIndex], true, true)) {
												appendMessage("Item could not\nbe equipped!");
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
												WidgetKit.clearInput(priceField);
												// quantity > 0 marks a stackable item. The suggested
												// sale amount is the previous sale quantity if it is
												// still valid, otherwise the whole stack, capped at
												// 999.
												if (hoverOther.quantity > 0) {
													// Cantidad editable para ítem apilable
													if (hoverOther.quantity > 1) {
														priceField.quantityEnabled = true;
													}
													// Cargar la cantidad previamente ajustada para el ítem seleccionado
													if ((hoverOther.saleQuantity <= hoverOther.quantity) && (hoverOther.saleQuantity > 0)) {
														WidgetKit.replaceChars(priceField, intToChars(hoverOther.saleQuantity));
													}
													// de lo contrario, proponer la cantidad total
													else if (hoverOther.quantity < 999) {
														WidgetKit.replaceChars(priceField, intToChars(hoverOther.quantity));
													}
													else {
														WidgetKit.replaceChars(priceField, intToChars(999));
													}
												}
												else {
													// Ítem individual
													WidgetKit.replaceChars(priceField, intToChars(1));
													priceField.quantityEnabled = false;
												}
												WidgetKit.getTextWidth(priceField);
												WidgetKit.setMenuSelection(menuPanel, 1);
												WidgetKit.setMenuTitle(menuPanel, "Set item for sale", font, 0);
												WidgetKit.centerInArea(menuPanel, 0, 0, screenWidth, fullHeight);
												setStatusText("OK");
												setModeText("CANCEL");
												// The popup moves to subState 90 without returning
												// to the grid, so clickedDown stays false here.
												hoverOther = null;
											}
											break;
										case 4: // soltar este ítem
											clearCell(bagSelectedIndex, true);
											clickedDown = true;
											break;
										case 5: // descartar "x" cantidad
											// A quantity of -4 marks items that cannot be dropped.
											// Stacks of more than one ask for an amount (subState
											// 94); a single item is dropped at once.
											if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null) && (inventory[bagSelectedIndex].quantity != -4)) {
												if (inventory[bagSelectedIndex].quantity > 1) {
													subState = 94;
													if (inventory[bagSelectedIndex].quantity < 999) {
														WidgetKit.replaceChars(dropField, intToChars(inventory[bagSelectedIndex].quantity));
													}
													else {
														WidgetKit.replaceChars(dropField, intToChars(999));
													}
													setStatusText("DROP");
													setModeText("CANCEL");
												}
												else {
													useItemSlot(bagSelectedIndex, 1);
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
									resetTimer();

									setStatusText("Select");
									setModeText("Close");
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
										chatText = nearbyPlayers[nearbyIndex].name.toCharArray();
										resetSlotsAndWait(nearbyPlayers[nearbyIndex].id, 0);
										WidgetKit.replaceChars(buttonOptions, chatText);
										cooldown = 0;
									}
									else {
										setStatusText("Send");
										setModeText("Back");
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
									closeChat();
								}
								else {
									WidgetKit.handleMenuKey(chatInput, lastGameAction, keyCode);
								}
								break;
							case 14: // texto de chat propio
								if (keyCode == -6) {
									player.chatText = WidgetKit.getInputText(chatField);
									if ((player.chatText != null) && (player.chatText.length > 0)) {
										// Text is only sent while collisionEnabled holds; the
										// speech bubble shows locally for 6500 ms in either case.
										if (collisionEnabled) {
											sendText(player.chatText);
										}
										player.chatTimer = 6500;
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
									// detailsVisible records whether chat was opened from the menu
									// (go back to slot menu 9) or by the shortcut (go back to the
									// game view).
									if (detailsVisible) {
										subState = 9;
									}
									else {
										resetToMainMenu();
										detailsVisible = true;
									}
								}
								else if ((keyCode == -6) || (lastGameAction == 8)) {
									switch (bubbleW) {
										case 0:
											if (collectNearbyUnits(true, 0, true) == 0) {
												if (detailsVisible) {
													subState = 9;
												}
												else {
													resetToMainMenu();
													detailsVisible = true;
												}
												appendMessage("No one in range.");
											}
											else {
												subState = 12;
											}
											// The scan time is stored so that nearby-unit results
											// can age out.
											lastActionTime = connectTime;
											break;
										case 1:
											resetInput();
											subState = 14;
											setStatusText("Send");
											setModeText("Back");
											break;
										case 2:
											if (charList.children.size() > 0) {
												subState = 32;
												showMainMenu(1);
												setStatusText("Options");
												setModeText("Close");
											}
											else {
												if (detailsVisible) {
													subState = 9;
												}
												else {
													resetToMainMenu();
													detailsVisible = true;
												}
												appendMessage("No new messages.");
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
									WidgetKit.handleMenuKey(actionPanel2, lastGameAction, keyCode);
									if ((keyCode == -6) || (lastGameAction == 8)) {
										bubbleH = WidgetKit.getMenuSelection(actionPanel2);
										// Each menu row maps through choiceSlots to a dialog
										// option id; a negative id closes the dialog.
										if (bubbleH >= 0) {
											scanIndex = choiceSlots[bubbleH];
											if (scanIndex > -1) {
												resetSlotsAndWait(selectedId, scanIndex);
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
								if (lastGameAction == 8) {
									Integer value;
									// The quest entry's data is an Integer id; a null selection,
									// such as an empty list, is ignored.
									if ((value = (Integer) WidgetKit.getSelectedData(questList)) != null) {
										sendQueue(value.intValue());
										showWaitMessage("Looking up\nquestbook entry ..");

										subState = 25;
										busy3 = false;
										setModeText("Cancel");
									}
								}
								else if (keyCode == -6) {
									subState = 24;
									showMainMenu(2);
									WidgetKit.setMenuSelection(actionMenu, 0);
									setStatusText("Select");
									setModeText("Back");
								}
								else if (keyCode == -7) {
									resetToMainMenu();
									WidgetKit.setListSelection(questList, 0);
								}
								break;
							}
							case 24: // Questbook: opciones de la misión seleccionada
								WidgetKit.handleMenuKey(actionMenu, lastGameAction, keyCode);
								if ((keyCode == -6) || (lastGameAction == 8)) {
									Object selected = null;
									switch (WidgetKit.pressMenuItem(actionMenu, lastGameAction, keyCode)) {
										case 0: // leer
											Integer value;
											if ((value = (Integer) WidgetKit.getSelectedData(questList)) != null) {
												sendQueue(value.intValue());
												showWaitMessage("Looking up\nquestbook entry ..");

												subState = 25;
												busy3 = false;
												setModeText("Cancel");
											}
											break;
										case 1: // borrar
											if ((value = (Integer) WidgetKit.getSelectedData(questList)) != null) {
												showText("Delete Quest?");
												subState = 27;
											}
											break;
									}
								}
								else if (keyCode == -7) {
									showStateMenu(false, true);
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
									showStateMenu(false, true);
								}
								break;
							case 27: // Confirmar borrado de la misión
								if (keyCode == -6) {
									Object selected = null;
									Integer value;
									if ((value = (Integer) WidgetKit.getSelectedData(questList)) != null) {
										sendTarget(value.intValue());
									}
									confirming = false;
									busy3 = false;
									setModeText("Cancel");

									showWaitMessage("Deleting quest ..");

									subState = 28;
								}
								else if (keyCode == -7) {
									confirming = false;
									showStateMenu(false, true);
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
										appendMessage("Cannot fight in\npeaceful area!");
										subState = 29;
									}
									else {
										setStatusText("Attack");
										setModeText("Back");
									}
								}
								break;
							case 30: // Atacar al objetivo elegido
								// If the target leaves the screen margin, the attack mode ends and
								// the message stays visible for 3000 ms.
								if ((nearbyIndex < 0) || ! isOnScreen(nearbyPlayers[nearbyIndex], 28)) {
									cooldown = 3000;
									WidgetKit.replaceText(buttonOptions, "Target too far away.");
									resetToMainMenu();
								}
								else if ((lastGameAction == 8) || (keyCode == -6)) {
									hoverUnit = nearbyPlayers[nearbyIndex];
									// When the target is out of range, blocked, or the attack
									// cooldown is still running, the key falls back to the normal
									// nearest-unit interaction.
									if ((hoverUnit == null) || !isInRangeAndClear(hoverUnit, equipped[0]) || (attackTimer > 0)) {
										interactNearest();
									}
									else {
										if (equipped[0] != null) {
											attackDelay = (3800 - (equipped[0].speed * 400));
										}
										else {
											attackDelay = 1400;
										}
										attackTimer = attackDelay;
										sendAttack(hoverUnit.id);

										// These timers start the local hit flash and health bar
										// right away, without waiting for the server.
										hoverUnit.hitTimer = 450;
										hoverUnit.healthBarTimer = 1500;
										hoverUnit.flashTimer = 450;
										hoverUnit.hitVisible = true;
										hoverUnit.hitFrame = 0;

									}
									hoverUnit = null;
								}
								else if (keyCode == -7) {
									setStatusText("Sel. Target");
									setModeText("Back");
									if (collectNearbyUnits(false, 0, true) == 0) {
										showNotice("No one in range.", screen, 0);
									}
									else {
										subState = 29;
									}
									lastActionTime = connectTime;
								}
								else {
									setActionMode(lastGameAction);
								}
								break;
							case 32: // Lista de mensajes recibidos
								WidgetKit.handleListKey(charList, lastGameAction, keyCode);
								if (lastGameAction == 8) {
									selectCharacter();
								}
								else if (keyCode == -6) {
									subState = 33;
									WidgetKit.setMenuSelection(actionMenu, 0);
									setStatusText("Select");
									setModeText("Back");
								}
								else if (keyCode == -7) {
									resetToMainMenu();
									WidgetKit.setListSelection(charList, 0);
								}
								break;
							case 33: // Opciones del mensaje
								WidgetKit.handleMenuKey(actionMenu, lastGameAction, keyCode);
								if ((keyCode == -6) || (lastGameAction == 8)) {
									switch (WidgetKit.pressMenuItem(actionMenu, lastGameAction, keyCode)) {
										case 0:
											selectCharacter();
											break;
										case 1:
											int choice = WidgetKit.getListSelection(charList);
											WidgetKit.removeListItem(charList, choice);
											subState = 32;
											setStatusText("Options");
											setModeText("Close");
											break;
									}
								}
								else if (keyCode == -7) {
									subState = 32;
									setStatusText("Options");
									setModeText("Close");
								}
								break;
							case 77: // repartir puntos de atributo
								if ((lastGameAction == 8) || (keyCode == -6)) {
									// Stats only change while points remain; at 0 the key is
									// ignored.
									if ((player == null) || (player.attributePoints <= 0)) {
										break;
									}
									switch (attributeCursor) {
										case 0:
											player.health += statValues[0];
											healthBonus += statValues[0];
											writeNumber(healthLabel, healthBonus, 12, 16, true);
											break;
										case 1:
											player.mana += statValues[1];
											manaBonus += statValues[1];
											writeNumber(manaLabel, manaBonus, 12, 16, true);
											break;
										case 2:
											player.damage += statValues[2];
											damageBonus += statValues[2];
											writeNumber(damageLabel, damageBonus, 12, 16, true);
											break;
										case 3:
											player.attack += statValues[3];
											attackBonus += statValues[3];
											writeNumber(attackLabel, attackBonus, 12, 16, true);
											break;
										case 4:
											// The defense and skill rows add to attackPoints and
											// defensePoints. Those fields are the running bonus
											// totals for these rows.
											player.defense += statValues[4];
											attackPoints += statValues[4];
											writeNumber(defenseLabel, attackPoints, 12, 16, true);
											break;
										case 5:
											player.skill += statValues[5];
											defensePoints += statValues[5];
											writeNumber(skillLabel, defensePoints, 12, 16, true);
											break;
										case 6:
											player.magic += statValues[6];
											magicBonus += statValues[6];
											writeNumber(magicLabel, magicBonus, 12, 16, true);
											break;
										default:
											return;
									}
									player.attributePoints--;
									if (player.attributePoints == 0) {
										busy3 = false;
									}
									writeNumber(attributeLabel, player.attributePoints, 18, 20, false);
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
								else if (lastGameAction == 6) {
									attributeCursor = ((attributeCursor + 1) % 7);
								}
								else if (lastGameAction == 1) {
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
									for (int s = 0; s < inventorySlots.length; s++) {
										inventorySlots[s] = null;
									}
									buyCount = 0;
									equipSize = 0;
									resetTimer();

									setStatusText("Buy");
									setModeText("Close");
									chatPrevTarget = selectedId;
									selectedId = 0;
									sendBuyRequest(chatPrevTarget);
								}
								break;
							case 81:
								bubbleH = buyCount;
								if (!scrollListBy(lastGameAction, false)) {
									if ((lastGameAction == 8) || (keyCode == -6)) {
										buyShopItem(buyCount);
									}
									else if (keyCode == -7) {
										buyCount = 0;
										resetToMainMenu();
									}
								}
								break;
							case 90:
								if (!WidgetKit.handleKey(menuPanel, lastGameAction, keyCode)) {
									clickedDown = false;
									if ((lastGameAction == 8) || (keyCode == -6)) {
										if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null)) {
											int amount;
											// An amount of 0 (or unreadable input) is rejected.
											// Stackable items must not go above their stack size;
											// single items (quantity <= 0) accept any non-zero
											// amount.
											if (((amount = charsToInt(WidgetKit.getInputText(priceField))) != 0) && ((inventory[bagSelectedIndex].quantity <= 0) || (amount <= inventory[bagSelectedIndex].quantity))) {
												inventory[bagSelectedIndex].saleState = 1;
												inventory[bagSelectedIndex].saleQuantity = amount;
												sendTouchItem(inventory[bagSelectedIndex].id, amount);
												clickedDown = true;
											}
											else {
												appendMessage("Invalid amount!\nMin.: 1\nMax.: " + inventory[bagSelectedIndex].quantity);
											}
										}
										else {
											appendMessage("Could not set for sale.\nItem was removed!");
											clickedDown = true;
										}
									}
									else if (keyCode == -7) {
										clickedDown = true;
									}
									if (clickedDown) {
										setStatusText("Select");
										setModeText("Close");
										subState = 10;
										resetTimer();
									}
								}
								break;
							case 94:
								clickedDown = false;
								// Up raises the drop amount to the next multiple of 5, by 5 below
								// 50 and by 10 from 50. At the maximum it wraps to 5. For example,
								// 47 goes to 52 and then to 50; 50 goes to 60.
								if (lastGameAction == 1) {
									bestIndex = charsToInt(WidgetKit.getInputText(dropField));
									if ((bestIndex == inventory[bagSelectedIndex].quantity) || (bestIndex == 999)) {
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
									if ((bestIndex > (inventory[bagSelectedIndex].quantity)) || (bestIndex < 1)) {
										bestIndex = inventory[bagSelectedIndex].quantity;
									}
									if (bestIndex > 999) {
										bestIndex = 999;
									}
									nameBuffer = intToChars(bestIndex);
									WidgetKit.replaceChars(dropField, nameBuffer);
									nameBuffer = null;
								}
								else if (lastGameAction == 6) {
									bestIndex = charsToInt(WidgetKit.getInputText(dropField));
									// Down lowers the amount by 5 below 60 and by 10 from 60, then
									// rounds up to a multiple of 5. Values 6 to 9 go to 5; exactly
									// 10 goes to 5 as well, and 5 wraps to the full stack.
									if (((bestIndex - 5) < 5) && ((bestIndex - 5) > 0)) {
										bestIndex = 5;
									}
									else if ((bestIndex - 5) == 0) {
										bestIndex = inventory[bagSelectedIndex].quantity;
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
									if ((bestIndex < 1) || (bestIndex > (inventory[bagSelectedIndex].quantity))) {
										bestIndex = inventory[bagSelectedIndex].quantity;
									}
									if (bestIndex > 999) {
										bestIndex = 999;
									}
									nameBuffer = intToChars(bestIndex);
									WidgetKit.replaceChars(dropField, nameBuffer);
									nameBuffer = null;
								}
								else if ((lastGameAction == 8) || (keyCode == -6)) {
									if ((bagSelectedIndex >= 0) && (bagSelectedIndex < inventory.length) && (inventory[bagSelectedIndex] != null)) {
										int amount = charsToInt(WidgetKit.getInputText(dropField));
										useItemSlot(bagSelectedIndex, amount);
										clickedDown = true;
									}
									else {
										appendMessage("Could not drop item.\nItem was removed.");
										clickedDown = true;
									}
								}
								else if (keyCode == -7) {
									clickedDown = true;
								}
								if (clickedDown) {
									setStatusText("Select");
									setModeText("Close");
									subState = 10;
									resetTimer();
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
					if ((lastGameAction == 8) || (keyCode == -6)) {
						cursorState = 0;
					}
					break;
				case 2:
					// Menú de opciones
					bubbleW = WidgetKit.pressMenuItem(optionsMenu, lastGameAction, keyCode);
					if ((keyCode == -6) || (lastGameAction == 8)) {
						switch (bubbleW) {
							case 0: // Ajustes de sonido
								cursorState = 3;
								WidgetKit.setMenuSelection(mapSprite, 0);
								exitPrompt = false;
								break;
							case 1: // Estadísticas de tráfico
								// The total traffic shown is bytes received plus a base offset
								// plus bytes sent, divided by 1000 for KB.
								appendMessage("Total Network Traffic:\n\n" + ((bytesRead + bytesBase + NetworkManager.getBytesSent()) / 1000) + " KB");
								break;
							case 2: // Créditos
								cursorState = 4;
								creditsPage = 0;
								// With collisionEnabled the credits are requested from the server
								// page by page; otherwise fixed text is shown.
								if (collisionEnabled) {
									sendGetCard();
									setInfoText("More");
								}
								else {
									WidgetKit.replaceText(creditsLabel, "Fantasy Worlds: Rhynn\n\nby Example Studio\n\n(c) 2000-2005\n\nhttp://studio.example");
									exitPrompt = false;
								}
								break;
							case 3: // Salir
								showText("Really Exit?");
								// The exit prompt is handled at the top of the cursorState 0
								// branch, so the overlay is closed here.
								animating = true;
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
					WidgetKit.handleMenuKey(mapSprite, lastGameAction, keyCode);
					// Sound settings only react when a player exists and sound is supported.
					if ((soundPlayer != null) && hasCredits) {
						bubbleW = WidgetKit.getMenuSelection(mapSprite);
						if (((keyCode == -6) || (lastGameAction == 8)) && (bubbleW == 0)) {
							if (musicOn) {
								WidgetKit.applyText(minimapButton, "Music:  OFF", false);
								if (soundPlayer != null) {
									soundPlayer.stopPlayback();
									musicOn = false;
								}
							}
							else {
								WidgetKit.applyText(minimapButton, "Music:  ON", false);
								musicOn = true;
								playSound(0, -1L);
							}
						}
						else if (keyCode == -7) {
							cursorState = 2;
							exitPrompt = true;
						}
						else if (bubbleW == 1) {
							// Volume changes in steps of 10 and stays within 0 to 100; it only
							// changes while eventIndex points to a valid track.
							if ((lastGameAction == 2) && (soundVolume >= 10) && (eventIndex >= 0) && (eventIndex < musicTracks.length)) {
								soundVolume -= 10;
								if (soundPlayer != null) {
									soundPlayer.setVolume(soundVolume);
								}
							}
							else if ((lastGameAction == 5) && (soundVolume <= 90) && (eventIndex >= 0) && (eventIndex < musicTracks.length)) {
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
						setInfoText("Select");
						WidgetKit.replaceText(creditsLabel, "\n\nloading credits...\n\n\nplease wait");
				    } else if (((keyCode == -6) || (lastGameAction == 8)) && collisionEnabled) {
				    	sendGetCard();
				    }
					break;
				case 5:
					// Cerrar aviso y continuar
					if ((lastGameAction == 8) || (keyCode == -6)) {
						cursorState = 0;
						// Closing this notice on screen 24 moves on to screen 25; canRevive is
						// then allowed again.
						if(screen == 24) {
							screen = 25;
							subState = 0;
						}
						canRevive = true;
					}
					break;
			}
		}
	}
	
}
