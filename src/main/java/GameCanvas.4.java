import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Hashtable cache = new Hashtable(20);
	public static int instanceCount;
	public int posX;
	public int posY;
	public int depth;
	public int offsetX;
	public int offsetY;
	public int palette;
	public byte[] data;
	public int animation;
	public int frame;
	public int frameTime;
	public int flags;
	public Object[] frames;
	public int frameCount;
	public short[] bounds = new short[24];
	public int[] frameIds;
	public static GameCanvas mainCanvas;
	public static byte[] packBuffer;
	public static GameCanvas activeCanvas;
	public static int queuedSound = -1;
	public static int keyRepeatDelay = -1;
	public static int keyCode;
	public static int keyTime;
	public static int[] fileOffsets;
	public static byte[][] packData = new byte[9][];
	public static short[][] packIndex = new short[9][];
	public static int randomSeed = (int) System.currentTimeMillis();
	public static boolean soundEnabled;
	public static Sound[] sounds;
	public static int currentSound = -1;
	public static long soundStartTime;
	public static int keysPressed;
	public static int keysReleased;
	public static int keysRepeated;
	public static int keysHeld;
	public static int keysPrevious;
	public static volatile boolean running;
	public volatile boolean threadActive;
	public static int frameCounter;
	public static boolean interruptPending = false;
	public static boolean repaintAll = false;
	public static Graphics graphics;
	public Thread gameThread = null;
	public static long lastFrameTime = -1L;
	public static int[] stateStack = new int[8];
	public static int stateTop;
	public static boolean quitRequested = false;
	public static boolean redrawBelow;
	public static boolean resumed;
	public static String storyText;
	public static String storyTextBackup;
	public static boolean loadingGame = false;
	public static short[] directionFrames = {8, 6, 4, 9, 7, 5};
	public static String[] menuTexts;
	public static String[] characterNames = new String[9];
	public static String[] dayNames;
	public static String[] interactionNames;
	public static byte[] interactionCosts;
	public static byte[] favoriteStats;
	public static String[] statNames;
	public static byte[][] characterStatValues;
	public static byte[] modeStartValues;
	public static byte[] interactionData;
	public static byte[] actorAnimations;
	public static byte[] targetAnimations;
	public static String[] mainMenuItems;
	public static String[] modeNames;
	public static String[] locationLabels;
	public static int[] characterFrameIds;
	public static byte[] characterPackIds;
	public static byte[] paletteData;
	public static boolean soundAnswered;
	public static int sceneIndex;
	public static String soundPrompt;
	public static String[] yesNoOptions;
	public static boolean needsRedraw;
	public static GameCanvas statIcons;
	public static GameCanvas characterIcons;
	public static GameCanvas newIndicator;
	public static GameCanvas arrowSprite;
	public static int menuTicks;
	public static int menuPage;
	public static boolean extrasVisited;
	public static boolean menuLoaded;
	public static boolean cheatsUnlocked = false;
	public static int cheatProgress;
	public static int[] cheatSequence = {2048, 4, 16, 64, 256, 1024};
	public static boolean extrasOpened = false;
	public static GameCanvas[] characterSprites;
	public static int selectPhase;
	public static Object[] outerCharacterFrames = null;
	public static Object[] innerCharacterFrames = null;
	public static byte[] activityUses;
	public static short[] activityDurations;
	public static short[] activityCosts;
	public static int textPage;
	public static int textX;
	public static int textPageCount;
	public static int textAnchor;
	public static int textY;
	public static int textGroup;
	public static int textTitle;
	public static short currentTask;
	public static boolean objectiveCompleted;
	public static int objectiveScroll;
	public static int objectiveScrollMax;
	public static boolean objectivesShown;
	public static final int[] profileLineX = {54, 54, 10, 10};
	public static final int[] profileLineWidth = {66, 66, 110, 110};
	public static int profileCharacter;
	public static String profileText;
	public static int profileScroll;
	public static int profileScrollMax;
	public static boolean portraitLoaded;
	public static Image splashImage;
	public static GameCanvas scrollArrows;
	public static boolean timePaused;
	public static GameCanvas hudSprite;
	public static boolean hudDirty;
	public static boolean actionActive;
	public static boolean timerReset;
	public static int viewX;
	public static int viewY;
	public static int viewWidth = 128;
	public static int viewHeight = 128;
	public static int timeAccumulator;
	public static boolean gameStarted;
	public static boolean minigamePlayed;
	public static boolean storageAvailable;
	public static boolean freeActivity;
	public static boolean dialogFinished;
	public static boolean resetProgress;
	public static int minigameDifficulty;
	public static int minigameState;
	public static int minigameResult;
	public static int minigameTimer;
	public static int minigameStep;
	public static int targetLocation;
	public static int loadStep;
	public static int loadPhase;
	public static int spawnX;
	public static int spawnY;
	public static int loadingTotal;
	public static int loadingCount;
	public static int loadingBonus;
	public static boolean showResult;
	public static boolean actionAllowed;
	public static boolean actionDone;
	public static boolean actionChecked;
	public static boolean clearMessage;
	public static byte currentActivity;
	public static short actionTimer;
	public static GameCanvas actionSprite;
	public static int actionEndTime;
	public static String actionMessage;
	public static boolean actionFinished;
	public static byte[] activitySleepValues;
	public static int wakeTime;
	public static boolean tooLate;
	public static byte[] pendingStatChanges;
	public static byte[] pendingFriendshipChanges;
	public static short pendingMoneyChange;
	public static byte[] paletteIndices;
	public static byte[] actionTarget;
	public static boolean eventPending;
	public static int eventDialog;
	public static boolean advanceDialog = false;
	public static int targetCharacter;
	public static int dialogTimer;
	public static byte[][] interactionCounts = new byte[7][6];
	public static int dialogLineStart;
	public static int dialogLineEnd;
	public static short dialogHistoryCount;
	public static byte[] interactionOptions;
	public static GameCanvas[] interactionIcons;
	public static int actorIndex;
	public static int partnerIndex;
	public static int interactionPhase;
	public static int selectedInteraction;
	public static int interactionEndTime;
	public static int maxedCharacter;
	public static byte[] menuIds;
	public static int pauseMenuPage;
	public static String[] menuLabels;
	public static boolean hideSidebars;
	public static int portraitToLoad;
	public static int spawnStep;
	public static int spawnCount;
	public static byte[] spawnQueue = new byte[7];
	public static boolean spawnMirrored;
	public static int minigameType;

	// Runs one phase of the state at the given stack index: 0 update, 1 paint, 2 enter, 3 exit, 4 resume.
	private static void updateState(int index, int phase) {
		if (index > 0 && index <= stateTop) {
			stateSwitch: switch (stateStack[index]) {
				case 0:
					handleIntroScreen(phase, index);
					return;
				case 1:
					if (phase == 0) {
						if (index == stateTop) {
							if (!menuLoaded) {
								pushState(65);
							} else {
								if (playMenuMusic) {
									playSound(0, true);
									playMenuMusic = false;
								}
								menuTicks++;
								// menuHorizontal is set only for this input call. It applies to
								// the sound row on page 0 and to locked modes on page 1, and it is
								// cleared again right after handleMenuInput.
								if (menuIds[menuCursor[index]] == 3 && menuPage == 0 || menuPage == 1 && modeUnlocked[menuIds[menuCursor[index]]] != 1) {
									menuHorizontal = true;
								}
								// Only a result of -1 (leave the mode page) and a selected row (0
								// or above) are acted on here. Other negative results change
								// nothing.
								int selection = handleMenuInput(menuIds.length, index, 262148, 2097408, 8);
								if (menuPage == 1) {
									selection = handleModeMenu(true, selection, index);
								}
								menuHorizontal = false;
								if (selection == -1) {
									if (menuPage == 1) {
										// Leaving the mode page rebuilds page 0. On page 0, item 0
										// is listed only when a save exists and item 8 only when
										// cheats are unlocked. Example: with no save and no cheats
										// the page holds 7 entries with ids 1..7.
										menuPage = 0;
										// Rebuild the entries of the current menu page
										if (menuPage == 0) {
											boolean hasSave = hasSavedGame();
											int count = 9;
											if (!hasSave) {
												count--;
											}
											if (!cheatsUnlocked) {
												count--;
											}
											menuIds = new byte[count];
											menuLabels = new String[count];
											int slot = 0;
											for (int item = 0; item < 9; item++) {
												if (item != 0 && item != 8 || item == 0 && hasSave || item == 8 && cheatsUnlocked) {
													menuIds[slot] = (byte) item;
													menuLabels[slot] = mainMenuItems[item];
													slot++;
												}
											}
										} else {
											menuIds = new byte[4];
											menuLabels = new String[4];
											for (int item = 0; item < 4; item++) {
												menuIds[item] = (byte) item;
												if (modeUnlocked[item] == 1) {
													menuLabels[item] = modeNames[item];
												} else {
													menuLabels[item] = getText(0, 87);
												}
											}
										}
										// The list length may have changed, so the cursor and the
										// scroll return to the first row before the next paint.
										menuCursor[stateTop] = 0;
										menuScroll = 0;
										needsRedraw = true;
										playMenuMusic = true;
									}
								} else if (selection >= 0) {
									menuAction: switch (menuPage) {
										case 0:
											switch (menuIds[selection]) {
												case 0:
													gameMode = -1;
													loadedFromSave = false;
													storyStart = 0;
													setRootState(41);
													break menuAction;
												case 1:
													gameMode = -1;
													loadedFromSave = false;
													for (int slot = 0; slot < interactionStreak.length; slot++) {
														interactionStreak[slot] = 0;
													}
													// An existing save needs confirmation (58) before a
													// new game replaces it.
													if (hasSavedGame()) {
														confirmNewGame = true;
														pushState(58);
														break menuAction;
													}
													setRootState(40);
													break menuAction;
												case 2:
													{
														menuPage = 1;
														if (menuPage == 0) {
															boolean hasSave = hasSavedGame();
															int count = 9;
															if (!hasSave) {
																count--;
															}
															if (!cheatsUnlocked) {
																count--;
															}
															menuIds = new byte[count];
															menuLabels = new String[count];
															int slot = 0;
															for (int item = 0; item < 9; item++) {
																if (item != 0 && item != 8 || item == 0 && hasSave
																		|| item == 8 && cheatsUnlocked) {
																	menuIds[slot] = (byte) item;
																	menuLabels[slot] = mainMenuItems[item];
																	slot++;
																}
															}
														} else {
															menuIds = new byte[4];
															menuLabels = new String[4];
															for (int item = 0; item < 4; item++) {
																menuIds[item] = (byte) item;
																if (modeUnlocked[item] == 1) {
																	menuLabels[item] = modeNames[item];
																} else {
																	menuLabels[item] = getText(0, 87);
																}
															}
														}
														menuCursor[stateTop] = 0;
														menuScroll = 0;
														needsRedraw = true;
														handleModeMenu(false, 0, index);
														break menuAction;
													}
												case 3:
													soundEnabled = !soundEnabled;
													if (soundEnabled) {
														playSound(0, true);
													} else {
														stopSound();
													}
													needsRedraw = true;
													break menuAction;
												case 4:
													extrasVisited = true;
													extrasOpened = true;
													pushState(66);
													break menuAction;
												case 5:
													pushState(4);
													break menuAction;
												case 6:
													pushState(5);
													break menuAction;
												case 7:
													confirmQuit = true;
													pushState(58);
													break menuAction;
												case 8:
													pushState(77);
													break menuAction;
												default:
													break menuAction;
											}
										case 1:
											{
												byte mode = menuIds[selection];
												// Locked modes cannot be started.
												if (modeUnlocked[mode] == 1) {
													gameMode = mode;
													pushState(64);
												}
												break;
											}
										default:
											break;
									}
								}
							}
							// Cheat entry: each press must match the next entry of cheatSequence.
							// Any other press resets progress to 0 without being checked against
							// entry 0. Example: pressing 2048 and then 2048 again leaves progress
							// at 0, not 1. All 6 entries in a row unlock the cheats.
							if (!cheatsUnlocked) {
								// A press counts when any of its bits match the expected entry. It
								// is tested before the reset branch, so a matching press is never
								// treated as a wrong one.
								if ((keysPressed & cheatSequence[cheatProgress]) != 0) {
									cheatProgress++;
									if (cheatProgress >= cheatSequence.length) {
										cheatsUnlocked = true;
										needsRedraw = true;
										playSound(3, true);
										// The menu is rebuilt on the page already shown, so page 0
										// gains item 8 straight away. The cursor returns to the
										// top because the entries have shifted.
										menuPage = menuPage;
										if (menuPage == 0) {
											boolean hasSave = hasSavedGame();
											int count = 9;
											if (!hasSave) {
												count--;
											}
											if (!cheatsUnlocked) {
												count--;
											}
											menuIds = new byte[count];
											menuLabels = new String[count];
											int slot = 0;
											for (int item = 0; item < 9; item++) {
												if (item != 0 && item != 8 || item == 0 && hasSave || item == 8 && cheatsUnlocked) {
													menuIds[slot] = (byte) item;
													menuLabels[slot] = mainMenuItems[item];
													slot++;
												}
											}
										} else {
											menuIds = new byte[4];
											menuLabels = new String[4];
											for (int item = 0; item < 4; item++) {
												menuIds[item] = (byte) item;
												if (modeUnlocked[item] == 1) {
													menuLabels[item] = modeNames[item];
												} else {
													menuLabels[item] = getText(0, 87);
												}
											}
										}
										menuCursor[stateTop] = 0;
										menuScroll = 0;
										needsRedraw = true;
									}
								} else if (keysPressed != 0) {
									cheatProgress = 0;
								}
							}
							// With cheats unlocked, key bit 0x400 on the mode page unlocks all 4
							// modes. Page 1 is then rebuilt so the real mode names replace the
							// locked label.
							if (cheatsUnlocked && menuPage == 1 && (keysPressed & 0x400) != 0) {
								for (int mode = 0; mode < 4; mode++) {
									modeUnlocked[mode] = 1;
								}
								menuPage = 1;
								if (menuPage == 0) {
									boolean hasSave = hasSavedGame();
									int count = 9;
									if (!hasSave) {
										count--;
									}
									if (!cheatsUnlocked) {
										count--;
									}
									menuIds = new byte[count];
									menuLabels = new String[count];
									int slot = 0;
									for (int item = 0; item < 9; item++) {
										if (item != 0 && item != 8 || item == 0 && hasSave || item == 8 && cheatsUnlocked) {
											menuIds[slot] = (byte) item;
											menuLabels[slot] = mainMenuItems[item];
											slot++;
										}
									}
								} else {
									menuIds = new byte[4];
									menuLabels = new String[4];
									for (int item = 0; item < 4; item++) {
										menuIds[item] = (byte) item;
										if (modeUnlocked[item] == 1) {
											menuLabels[item] = modeNames[item];
										} else {
											menuLabels[item] = getText(0, 87);
										}
									}
								}
								menuCursor[stateTop] = 0;
								menuScroll = 0;
								needsRedraw = true;
								handleModeMenu(false, 0, index);
								return;
							}
						}
						break;
					}
					if (phase == 4) {
						needsRedraw = true;
						if (playMenuMusic) {
							playSound(0, true);
							playMenuMusic = false;
							return;
						}
						break;
					}
					if (phase == 1) {
						if (index == stateTop) {
							// A mode page with nothing unlocked shows a message instead of the
							// list, and no select soft key.
							int hasUnlocked = 0;
							if (menuPage == 1) {
								for (int mode = 0; mode < 4; mode++) {
									if (modeUnlocked[mode] == 1) {
										hasUnlocked = 1;
										break;
									}
								}
							}
							int rowY = 41;
							// At most 8 rows are shown, starting at menuScroll. Example: 9 items
							// with scroll 1 show rows 1..8.
							int min = Math.min(menuScroll + 8, menuIds.length);
							// A full repaint happens only when flagged. Otherwise just the badge
							// and the cursor column are redrawn.
							if (needsRedraw || screenInvalidated || layoutChanged) {
								if (needsRedraw) {
									graphics.setColor(16777215);
									graphics.fillRect(0, 0, 128, 128);
									graphics.setColor(0);
									graphics.fillRect(0, 0, 50, 36);
									logoSprite.setPosition(0, 0);
									drawFrame(logoSprite.frames, graphics, 1, 0, 0, 0, 0);
								}
								drawGradient(0, 24, 39, 128, 2, 10540791, -131584);
								graphics.setColor(545965);
								graphics.fillRect(27, 39, 101, 89);
								if (menuPage == 1 && hasUnlocked == 0) {
									mainFont.drawWrappedText(graphics, getText(0, 88), 77, 83, 101, 39, 10, 3);
								} else {
									for (int row = menuScroll; row < min; row++) {
										String label = menuLabels[row];
										byte itemId = menuIds[row];
										if (menuPage == 0 && itemId == 3) {
											String[] args;
											(args = new String[1])[0] = getText(0, soundEnabled ? 52 : 53);
											label = formatText(label, args);
										}
										if (menuCursor[index] == row) {
											if (menuPage == 0 && itemId == 4) {
												graphics.setColor(14548992);
											} else {
												graphics.setColor(15818778);
											}
											graphics.fillRect(27, rowY, 101, 11);
										}
										GameCanvas font = mainFont;
										if (menuPage == 1 && modeUnlocked[itemId] == 0) {
											font = dimFont;
										}
										if (menuPage == 0 && itemId == 4) {
											if (menuCursor[index] == row) {
												font = mainFont;
											} else {
												font = accentFont;
											}
										}
										font.drawText(graphics, label, 32, rowY + 5 - 1, 0, 6);
										rowY += 10;
									}
									if (menuScroll > 0) {
										arrowSprite.setAnimation(5);
										arrowSprite.setPosition(77, 41);
										arrowSprite.setFlag(4, true);
										arrowSprite.draw(graphics);
										arrowSprite.setFlag(4, false);
									}
									if (min < menuIds.length) {
										arrowSprite.setAnimation(5);
										arrowSprite.setPosition(77, 129);
										arrowSprite.setFlag(7, true);
										arrowSprite.draw(graphics);
										arrowSprite.setFlag(7, false);
									}
								}
								if (cheatsUnlocked) {
									mainFont.drawText(graphics, getText(0, 66), 25, 2, 0, 1);
								}
							}
							needsRedraw = false;
							int badgeY = 41;
							if (menuPage == 0) {
								for (int row = menuScroll; row < min; row++) {
									String label = menuLabels[row];
									byte itemId;
									// The "new" badge blinks on the extras row until it is
									// visited, 4 frames on and 4 off. In the off frames it is
									// painted over in the row colour. The loop stops after drawing
									// because only this row carries a badge.
									if ((itemId = menuIds[row]) == 4 && !extrasVisited) {
										int labelWidth = mainFont.getTextWidth(label, 0, label.length());
										if ((frameCounter & 7) < 4) {
											newIndicator.setAnimation(0);
											newIndicator.setPosition(32 + labelWidth + 2, badgeY + 5 + 1 + 0);
											newIndicator.draw(graphics);
											break;
										}
										graphics.setColor(545965);
										if (menuCursor[index] == row) {
											graphics.setColor(14548992);
										}
										graphics.fillRect(32 + labelWidth + 2, badgeY + 5 + 1 - 4 + 0, 17, 6);
									}
									badgeY += 10;
								}
							}
							if (menuPage == 1 && hasUnlocked == 0) {
								graphics.setColor(545965);
								graphics.fillRect(27, 108, 101, 14);
								if ((frameCounter & 7) < 4) {
									mainFont.drawText(graphics, getText(0, 51), 77, 118, 0, 33);
								}
							} else {
								// The cursor row is 41 + (cursor - scroll) * 10. Example: cursor 3
								// with scroll 1 gives y 61.
								int cursorY = 41 + (menuCursor[index] - menuScroll) * 10;
								graphics.setColor(16777215);
								graphics.fillRect(0, cursorY, 24, 11);
								int cursorX;
								// The arrow bobs 0..3 px over the first half of an 8-frame cycle
								// and back over the second. Example: frame 5 gives x 17.
								if ((frameCounter & 7) < 4) {
									cursorX = 14 + (frameCounter & 3);
								} else {
									cursorX = 14 + (4 - (frameCounter & 3));
								}
								arrowSprite.setAnimation(0);
								arrowSprite.setPosition(cursorX, cursorY + 5);
								arrowSprite.draw(graphics);
							}
							if (index == stateTop) {
								switch (menuPage) {
									case 0:
										drawSoftKeys(-1, 2, -1);
										break;
									case 1:
										if (hasUnlocked != 0) {
											drawSoftKeys(0, 2, -1);
										}
										break;
									default:
										break;
								}
								return;
							}
						}
						break;
					}
					// Entering always shows page 0. menuLoaded is cleared so the loader state 65
					// runs first, and cheat progress starts over.
					if (phase == 2) {
						menuTicks = 0;
						menuPage = 0;
						if (menuPage == 0) {
							boolean hasSave = hasSavedGame();
							int count = 9;
							if (!hasSave) {
								count--;
							}
							if (!cheatsUnlocked) {
								count--;
							}
							menuIds = new byte[count];
							menuLabels = new String[count];
							int slot = 0;
							for (int item = 0; item < 9; item++) {
								if (item != 0 && item != 8 || item == 0 && hasSave || item == 8 && cheatsUnlocked) {
									menuIds[slot] = (byte) item;
									menuLabels[slot] = mainMenuItems[item];
									slot++;
								}
							}
						} else {
							menuIds = new byte[4];
							menuLabels = new String[4];
							for (int item = 0; item < 4; item++) {
								menuIds[item] = (byte) item;
								if (modeUnlocked[item] == 1) {
									menuLabels[item] = modeNames[item];
								} else {
									menuLabels[item] = getText(0, 87);
								}
							}
						}
						menuCursor[stateTop] = 0;
						menuScroll = 0;
						needsRedraw = true;
						menuCursor[index] = 0;
						menuScroll = 0;
						needsRedraw = true;
						menuLoaded = false;
						cheatProgress = 0;
						resetKeys();
						return;
					}
					// The badge sprite is released on exit only if extras were never opened.
					if (phase == 3 && !extrasOpened && newIndicator != null) {
						newIndicator.release();
						newIndicator = null;
						return;
					}
					break;
				case 4:
				case 5:
					if (phase == 0) {
						// The version screen (5) keeps the state below updating; the help screen
						// (4) does not.
						if (stateStack[index] == 5) {
							updateState(index - 1, 0);
						}
						if (index == stateTop) {
							if ((keysPressed & 0x40004) != 0) {
								if (textPage > 0) {
									textPage--;
									needsRedraw = true;
									return;
								}
								break;
							}
							if ((keysPressed & 0x200100) != 0) {
								if (textPage < textPageCount - 1) {
									textPage++;
									needsRedraw = true;
									return;
								}
								break;
							}
							if ((keysPressed & 0x4000) != 0) {
								// Leaving sets playMenuMusic so the menu restarts its music when
								// it resumes.
								playMenuMusic = true;
								popState();
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						if (needsRedraw) {
							drawTitle(getText(0, textTitle), true);
							String text = getText(textGroup, 0 + textPage);
							// Page 0 of the version screen fills in the MIDlet-Version application
							// property.
							if (textPage == 0 && stateStack[index] == 5) {
								String[] args;
								(args = new String[1])[0] = ((MIDlet) GloftOC.instance).getAppProperty("MIDlet-Version");
								text = formatText(text, args);
							}
							mainFont.drawWrappedText(graphics, text, textX, 70, 95, 0, textY, textAnchor);
							if (textPage > 0) {
								arrowSprite.setAnimation(8);
								arrowSprite.setPosition(77, 28);
								arrowSprite.draw(graphics);
							}
							if (textPage < textPageCount - 1) {
								arrowSprite.setAnimation(7);
								arrowSprite.setPosition(77, 109);
								arrowSprite.draw(graphics);
							}
							drawSoftKeys(0, -1, 0);
							needsRedraw = false;
							return;
						}
						break;
					}
					if (phase == 2) {
						textPage = 0;
						textAnchor = 2;
						// The version screen has 14 pages from text group 3 and centres the text.
						// Help has 9 pages from group 4.
						if (stateStack[index] == 5) {
							textX = 77;
							textPageCount = 14;
							textGroup = 3;
							textTitle = 17;
							textAnchor |= 1;
							textY = 0;
						} else {
							textX = 32;
							textPageCount = 9;
							textGroup = 4;
							textTitle = 18;
							textY = 0;
						}
						needsRedraw = true;
						return;
					}
					if (phase == 3) {
						return;
					}
					break;
				case 6:
					if (phase == 0) {
						// A pending interrupt opens the pause state unless pause (27) or loading
						// (10) is already on top. The flag is cleared either way, so one interrupt
						// never opens two pause screens.
						if (interruptPending) {
							if (stateStack[stateTop] != 27 && stateStack[stateTop] != 10) {
								pushState(27);
							}
							interruptPending = false;
							return;
						}
						// Game time moves one step each time the accumulator drops below 0 after
						// losing 100 per update. The accumulator is then refilled by 1500, so
						// steps follow every 15 updates. Example: starting at 1500, the first step
						// comes on update 16 and leaves 1400.
						if (!timePaused) {
							timeAccumulator -= 100;
							// timerReset forces a step on this very update. The remainder is taken
							// modulo 1500 and 1500 is added, leaving 1500..2999. Example: 700
							// after the decrement becomes 2200.
							if (timeAccumulator < 0 || timerReset) {
								if (timeAccumulator < 0) {
									timeAccumulator += 1500;
								} else {
									timeAccumulator %= 1500;
									timeAccumulator += 1500;
								}
								setGameTime(gameTime + 1);
							}
							timerReset = false;
						}
						// This state only owns the clock. Whenever it is the top state it pushes
						// the game screen (9), which then runs above it.
						if (index == stateTop) {
							pushState(9);
							return;
						}
						break;
					}
					if (phase == 1) {
						if (splashImage != null) {
							graphics.drawImage(splashImage, 0, 0, 20);
							return;
						}
						break;
					}
					if (phase == 2) {
						targetLocation = currentLocation;
						openPack(10, false);
						scrollArrows = createSprite(0);
						hudSprite = createSprite(2);
						closePack();
						hudSprite.setPosition(106, 128);
						hudSprite.setAnimation(0);
						scrollArrows.setAnimation(0);
						viewX = 0;
						viewY = 0;
						viewWidth = 128;
						viewHeight = 128;
						pendingMusic = -1;
						return;
					}
					if (phase == 3) {
						unloadScene();
						setScene(0);
						setSceneLocked(true);
						return;
					}
					break;
				case 9:
					handleGameScreen(phase, index);
					return;
				case 10:
					if (phase == 0) {
						if (index == stateTop) {
							switch (loadPhase) {
								case 0:
									stopSound();
									loadPhase++;
									break;
								case 1:
									// Chunks load one per update until loadNextChunk reports
									// completion. Saved progress is then read, and the state pops
									// on the next check.
									if (loadNextChunk()) {
										if (storageAvailable) {
											loadProgress();
										}
										loadPhase++;
									}
									loadStep++;
									break;
								default:
									break;
							}
							System.gc();
							if (loadPhase == 2) {
								popState();
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						// Total steps are loadingTotal (34 on entry), plus 6, 5 or 3 for modes 0,
						// 1 and 3. Both values are offset by 6. Example: mode 0 gives a step of
						// loadStep + 6 out of 46.
						int total = loadingTotal;
						if (gameMode == 0) {
							total += 6;
						}
						if (gameMode == 1) {
							total += 5;
						}
						if (gameMode == 3) {
							total += 3;
						}
						drawLoadingScreen(loadStep + 6, total + 6);
						return;
					}
					if (phase == 2) {
						unloadScene();
						loadPhase = 0;
						loadStep = 0;
						loadingCount = 0;
						loadingTotal = 34;
						loadingBonus = 0;
						beginLoading();
						return;
					}
					if (phase == 3) {
						locationReady = true;
						// The player faces one way on the left half of the screen (x below 64) and
						// the other way on the right half.
						if (actorX[0] < 64) {
							actors[0].setAnimation(0);
						} else {
							actors[0].setAnimation(2);
						}
						actors[0].setPosition(actorX[0], actorY[0]);
						// Only story mode (-1) ends the loading overlay here.
						if (gameMode == -1) {
							endLoading();
						}
						loadingGame = false;
						initLevel();
						resetKeys();
						return;
					}
					break;
				case 11:
					handleCharacterLoadScreen(phase, index);
					return;
				case 12:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop) {
							spawnStep++;
							// Step 1 only lets one frame pass. From step 2 onwards, each step
							// spawns spawnQueue[step - 2]. The state pops at step spawnCount + 1.
							// Example: with spawnCount 2, entry 0 spawns at step 2 and entry 1 at
							// step 3, then the state pops. With spawnCount 0 it pops at step 1
							// without spawning.
							if (spawnStep >= 2) {
								byte actor = spawnQueue[spawnStep - 2];
								int slot;
								// Without a free actor slot the queued actor is skipped and the
								// sequence still advances.
								if ((slot = findFreeActorSlot()) >= 0) {
									setActorMode(actor, 1);
									assignActor(actor, slot);
									// During a dialog the spawned actor is placed at the spawn
									// point with its target set to the same spot, so the dialog's
									// walking loop does not move it.
									if (dialogActive) {
										actorTargetX[actor] = actorX[actor] = spawnX;
										actorTargetY[actor] = actorY[actor] = spawnY;
									}
									actors[actor].setFlag(65536, spawnMirrored);
								}
							}
							if (spawnStep == spawnCount + 2 - 1) {
								// The queue is replaced on completion, so spawnCount and
								// spawnQueue always start empty for the next spawn run.
								spawnCount = 0;
								spawnQueue = new byte[7];
								popState();
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						updateState(index - 1, 1);
						if (index == stateTop) {
							drawBusyScreen();
							return;
						}
						break;
					}
					if (phase == 2) {
						spawnStep = 0;
						needsRedraw = true;
						beginOverlay();
						return;
					}
					if (phase == 3) {
						endOverlay();
						advanceDialog = true;
						lastFrameTime = -1L;
						resetKeys();
						return;
					}
					break;
				case 14:
					handleScreen14(phase, index);
					return;
				case 15:
					handleScreen15(phase, index);
					return;
				case 16:
					handleScreen16(phase);
					return;
				case 17:
					handleScreen17(phase, index);
					return;
				case 20:
					handleScreen20(phase, index);
					return;
				case 21:
					handleScreen21(phase, index);
					return;
				case 22:
					handleScreen22(phase, index);
					return;
				case 23:
					handleScreen23(phase, index);
					return;
				case 25:
					if (phase == 0) {
						updateState(index - 1, 0);
						setActionMode(true);
						if (index == stateTop) {
							if ((keysPressed & 0x4000) != 0) {
								pushState(27);
								return;
							}
							if (actionTarget == null) {
								int target;
								prepareAction(target = pickActionTarget());
							}
							// An event dialog plays before the action. Dialog id 188 and negative
							// ids mean there is none. If the player declines the event, the action
							// state closes.
							if (eventPending) {
								if (!dialogFinished) {
									if (eventDialog >= 0 && eventDialog != 188) {
										actors[0].setAnimation(3);
										dialogId = eventDialog;
										pushState(51);
										return;
									}
									break;
								}
								dialogFinished = false;
								eventPending = false;
								if (!eventAccepted) {
									popState();
									return;
								}
							}
							// While an allowed action is running, game time moves 3 per update
							// until actionEndTime.
							if (!actionFinished && actionAllowed && !actionDone && gameTime < actionEndTime) {
								setGameTime(gameTime + 3);
							}
							if (!actionFinished) {
								timePaused = true;
								// Affordability is checked once per entry. activityCosts are added
								// to money, so a cost is negative. Example: money 20 with cost -30
								// gives -10, which refuses the activity. A refusal also unlocks
								// location 2.
								if (!actionChecked) {
									if (ignoreCost) {
										actionAllowed = true;
									} else if (money + activityCosts[currentActivity] < 0) {
										actionMessage = getText(0, 32);
										actionFinished = true;
										showResult = true;
										actionAllowed = false;
									} else {
										actionAllowed = true;
									}
									actionChecked = true;
									if (!actionAllowed) {
										locationsUnlocked[2] = 1;
									}
								}
								if (actionAllowed && !actionDone) {
									switch (currentActivity) {
										case 0:
											{
												int character = targetCharacter;
												if (characterEvents[character] >= 0) {
													if (characterMusic[character] >= 0) {
														pendingMusic = characterMusic[character];
													}
													if (characterEvents[character] >= 0 && characterEvents[character] != 188) {
														actors[0].setAnimation(3);
														dialogId = characterEvents[character];
														pushState(51);
													}
												} else {
													pushState(26);
												}
												actionFinished = true;
												break;
											}
										case 3:
											replaceState(56);
											actionFinished = true;
											break;
										case 9:
										case 11:
										case 12:
										case 13:
										case 17:
											// Minigame activities push their minigame when
											// starting. When they finish, they either cost time
											// or, when freeActivity is set, use up one of the
											// activity's free uses.
											if (!isActionStarting()) {
												if (storageAvailable) {
													finishAction();
													if (!freeActivity) {
														setGameTime(gameTime + activityDurations[currentActivity]);
													} else {
														activityUses[currentActivity]--;
													}
													if (currentActivity == 12) {
														lastVisitTime[actionTarget[2]] = gameTime;
													}
												}
												break;
											}
											minigameState = -1;
											minigameResult = -1;
											minigameDifficulty = 0;
											minigameStarted = false;
											freeActivity = false;
											// Activities 13 and 17 use state 21, activity 9 uses
											// state 22, and activities 11 and 12 use state 23.
											if (currentActivity == 17 || currentActivity == 13) {
												pushState(21);
											}
											if (currentActivity == 9) {
												pushState(22);
											}
											if (currentActivity != 12 && currentActivity != 11) {
												break;
											}
											pushState(23);
											break;
										case 14:
										case 15:
											{
												int hour;
												// Sleeping is only possible from hour 21 up to, but
												// not including, hour 8. Example: hour 20 sets
												// tooLate and shows dialog 190.
												if ((hour = hourOfDay) < 21 && hour >= 8) {
													tooLate = true;
													actionFinished = true;
													showResult = true;
													break;
												}
												// Actors in state 1 are cleared of targets and
												// hidden before the sleep state starts.
												for (int n = 0; n < actorCount; n++) {
													int actor = actorOrder[n];
													if (actorStates[actor] == 1) {
														actorTargets[actor] = -1;
														setActorVisible(actor, 2, false);
														setActorMode(actor, 2);
													}
												}
												pushState(68);
												break;
											}
										default:
											if (!isActionStarting()) {
												if (gameTime >= actionEndTime) {
													finishAction();
												}
												break;
											}
											// Start sound: activity 7 plays 10, activities 4, 5, 6
											// and 8 play 8, and all others play 9.
											if (currentActivity == 7) {
												playSound(10, true);
												break;
											}
											if (currentActivity != 4 && currentActivity != 5 && currentActivity != 6 && currentActivity != 8) {
												playSound(9, true);
												break;
											}
											playSound(8, true);
											break;
									}
								}
							} else if (clearMessage) {
								actionMessage = "";
								clearMessage = false;
							} else if (!showResult) {
								popState();
							}
							if (showResult) {
								if (tooLate) {
									actors[0].setAnimation(3);
									dialogId = 190;
									pushState(51);
									showResult = false;
									return;
								}
								if (!actionAllowed) {
									// A centred 100x50 popup sits at x 14, y 39.
									popupWidth = 100;
									popupHeight = 50;
									popupX = 64 - (popupWidth >> 1);
									popupY = 64 - (popupHeight >> 1);
									popupText = actionMessage;
									pushState(50);
									showResult = false;
									return;
								}
								if (currentActivity != 14 && currentActivity != 15) {
									// Minigame activities show stat changes only after the
									// minigame was actually played.
									if (currentActivity != 11 && currentActivity != 17 && currentActivity != 12 && currentActivity != 9 && currentActivity != 13 || minigamePlayed) {
										if (resultPhase == 0) {
											setStatChanges(pendingStatChanges, pendingFriendshipChanges, pendingMoneyChange);
											pushState(49);
											showResult = false;
											return;
										}
										break;
									}
									showResult = false;
									return;
								}
								showResult = false;
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						updateState(index - 1, 1);
						if (index == stateTop && currentActivity != 14 && currentActivity != 15) {
							drawSoftKeys(3, -1, -1);
							return;
						}
						break;
					}
					if (phase == 2) {
						actionFinished = false;
						actionChecked = false;
						actionDone = false;
						clearMessage = false;
						actionTimer = 80;
						actionEndTime = 0;
						actionMessage = "";
						actionActive = true;
						hudDirty = true;
						tooLate = false;
						eventPending = false;
						return;
					}
					if (phase == 3) {
						actorStates[0] = 0;
						timePaused = false;
						actors[0].setFlag(65536, false);
						setActionMode(false);
						actionSprite = null;
						actionActive = false;
						// Exit stamps actionEndTime with the current time and sets timerReset, so
						// the clock state advances once on its next update.
						actionEndTime = gameTime;
						timerReset = true;
						pendingStatChanges = null;
						pendingFriendshipChanges = null;
						actionTarget = null;
						return;
					}
					break;
				case 26:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop) {
							if (minigameRequested) {
								minigameRequested = false;
								freeActivity = false;
								pushState(20);
								return;
							}
							// The pause key is honoured only after the option menu. While the menu
							// is up, its own back handling closes the state.
							if (interactionPhase != 0 && ((keysPressed & 0x4000) != 0 || interruptPending)) {
								pushState(27);
								return;
							}
							switch (interactionPhase) {
								case 0:
									{
										int selection;
										if ((selection = handleMenuInput(interactionOptions.length, index, 262148, 2097408, -1)) == -1) {
											popState();
										} else if (selection == -2) {
											selectedInteraction = interactionOptions[menuCursor[index]];
											int step = 0;
											int savedKeys = keysPressed;
											// On a cursor move onto a locked option, the cursor
											// keeps stepping until it reaches an option that can
											// be chosen. If no key in mask 0x3c0154 is held, bits
											// 0x300140 are added so the repeated calls keep
											// moving. keysPressed is restored afterwards, and the
											// loop relies on at least one option being selectable.
											if ((keysPressed & 0x3c0154) == 0) {
												keysPressed |= 0x300140;
											}
											// Skip over options that cannot be chosen
											while (isInteractionLocked(selectedInteraction)) {
												handleMenuInput(interactionOptions.length, index, 262148, 2097408, -1);
												selectedInteraction = interactionOptions[menuCursor[index]];
											}
											keysPressed = savedKeys;
										} else if (selection >= 0) {
											selectedInteraction = interactionOptions[selection];
											// The interaction ends activityDurations[0] after now.
											// The character's last visit is stamped with that end
											// time, not with the current time.
											interactionEndTime = gameTime + activityDurations[0];
											lastVisitTime[targetCharacter] = interactionEndTime;
											// A gift (interaction 3) is allowed once per character
											// per day; interactionCounts is cleared when a new day
											// starts. An open objective of type 0 for this
											// character is completed by the gift on the spot,
											// without the minigame.
											if (selectedInteraction == 3) {
												int canGift = 1;
												if (interactionCounts[targetCharacter][3] != 0) {
													canGift = 0;
												} else if (objectives != null) {
													for (int objective = 0; objective < objectives[chapter].length; objective++) {
														if (!objectiveDone[objective] && objectives[chapter][objective][0] == 0 && objectives[chapter][objective][1] == targetCharacter) {
															interactionCounts[targetCharacter][3]++;
															objectiveCompleted = true;
															objectiveDone[objective] = true;
															byte[] friendshipDelta;
															(friendshipDelta = new byte[7])[targetCharacter] = getInteractionResult(targetCharacter, 3);
															setGameTime(interactionEndTime);
															if (friendshipDelta[targetCharacter] != 0) {
																resultSoundEnabled = false;
																setStatChanges(null, friendshipDelta, -interactionCosts[selectedInteraction]);
																replaceState(49);
																return;
															}
															popState();
															return;
														}
													}
												}
												// The first gift of the day starts the gift
												// minigame. That minigame is pushed on the next
												// update through minigameRequested.
												if (canGift != 0) {
													minigameState = -1;
													minigameResult = -1;
													minigameDifficulty = 0;
													minigameRequested = true;
													minigameStarted = false;
													minigameType = 0;
													return;
												}
												// A repeated gift skips the minigame and goes
												// straight to the animation, and it is counted in
												// phase 2.
												interactionCounted = true;
											}
											// The pair is centred on the partner's x. The default
											// gap is 24 px; interaction 2 uses 15, and interaction
											// 1 uses 11 or 15 depending on actor flag 16. Both
											// actors are then kept within x 15..113. Example:
											// centre 20 with gap 24 gives a left actor at 8, which
											// is clamped to 15, and the right actor moves to 39.
											int centerX = actorX[partnerIndex];
											int centerY = actorY[partnerIndex];
											actors[actorIndex].setAnimation(actorAnimations[selectedInteraction]);
											actors[partnerIndex].setAnimation(targetAnimations[selectedInteraction]);
											actorY[actorIndex] = centerY;
											int leftActor;
											int rightActor;
											if (actorX[actorIndex] - actorX[partnerIndex] > 0) {
												leftActor = partnerIndex;
												rightActor = actorIndex;
											} else {
												leftActor = actorIndex;
												rightActor = partnerIndex;
											}
											int gap = 24;
											if (selectedInteraction == 2) {
												gap = 15;
												actorY[partnerIndex] += 3;
											}
											if (selectedInteraction == 1) {
												if (hasActorFlag(partnerIndex, 16)) {
													gap = 11;
												} else {
													gap = 15;
												}
												actorY[partnerIndex] += 3;
												// Interaction 1 links the two actors as partners.
												// The links are cleared again in phase 1, once the
												// actor's animation has finished.
												actorPartner[partnerIndex] = actorIndex;
												actorPartner[actorIndex] = partnerIndex;
											}
											// Flag 1 is off on the left actor and on for the right
											// actor, so the two face each other.
											actors[leftActor].setFlag(1, false);
											actors[rightActor].setFlag(1, true);
											actorX[rightActor] = centerX + (gap >> 1);
											actorX[leftActor] = centerX - (gap >> 1);
											if (actorX[leftActor] < 15) {
												actorX[leftActor] = 15;
												actorX[rightActor] = 15 + gap;
											}
											if (actorX[rightActor] > 113) {
												actorX[rightActor] = 113;
												actorX[leftActor] = 113 - gap;
											}
											// Search for free tiles for both actors, shifting sideways and then up/down
											int rowShift = 1;
											int leftX = actorX[leftActor];
											int leftY = actorY[leftActor];
											int rightX = actorX[rightActor];
											int rightY = actorY[rightActor];
											int placed = 0;
											int direction = 1;
											while (placed == 0) {
												// A tile value carries the row in the bits above 8
												// and the column in the low 8 bits. Both parts are
												// range-checked against mapRows and mapColumns
												// before tileMap is read.
												int leftTile = toTile(leftX, leftY);
												int rightTile = toTile(rightX, rightY);
												placed = 1;
												// A tile in row 0 or 1, or in column 0 or 1, never
												// counts as a valid spot, even when it is free.
												if (leftTile >> 8 <= 1 || (leftTile & 0xff) <= 1 || rightTile >> 8 <= 1
														|| (rightTile & 0xff) <= 1) {
													placed = 0;
												}
												// A neighbour outside the map reads as -1, so it
												// never blocks. Only tile values above 0 block
												// placement.
												while ((leftTile >> 8 >= 0 && leftTile >> 8 < mapRows && (leftTile & 0xff) >= 0
														&& (leftTile & 0xff) < mapColumns ? tileMap[leftTile >> 8][leftTile & 0xff][0]
														: (byte) -1) > 0 || (rightTile >> 8 >= 0 && rightTile >> 8 < mapRows
														&& (rightTile & 0xff) >= 0 && (rightTile & 0xff) < mapColumns
														? tileMap[rightTile >> 8][rightTile & 0xff][0] : (byte) -1) > 0
														|| ((leftTile >> 8) + 1 * direction >= 0 && (leftTile >> 8) + 1 * direction < mapRows
														&& (leftTile & 0xff) >= 0 && (leftTile & 0xff) < mapColumns
														? tileMap[(leftTile >> 8) + 1 * direction][leftTile & 0xff][0] : (byte) -1) > 0
														|| ((rightTile >> 8) + 1 * direction >= 0 && (rightTile >> 8) + 1 * direction < mapRows
														&& (rightTile & 0xff) >= 0 && (rightTile & 0xff) < mapColumns
														? tileMap[(rightTile >> 8) + 1 * direction][rightTile & 0xff][0] : (byte) -1) > 0
														|| (leftTile >> 8 >= 0 && leftTile >> 8 < mapRows && (leftTile & 0xff) + 1 >= 0
														&& (leftTile & 0xff) + 1 < mapColumns
														? tileMap[leftTile >> 8][(leftTile & 0xff) + 1][0] : (byte) -1) > 0
														|| (rightTile >> 8 >= 0 && rightTile >> 8 < mapRows && (rightTile & 0xff) + 1 >= 0
														&& (rightTile & 0xff) + 1 < mapColumns
														? tileMap[rightTile >> 8][(rightTile & 0xff) + 1][0] : (byte) -1) > 0
														|| ((leftTile >> 8) + 1 * direction >= 0 && (leftTile >> 8) + 1 * direction < mapRows
														&& (leftTile & 0xff) + 1 >= 0 && (leftTile & 0xff) + 1 < mapColumns
														? tileMap[(leftTile >> 8) + 1 * direction][(leftTile & 0xff) + 1][0] : (byte) -1) > 0
														|| ((rightTile >> 8) + 1 * direction >= 0 && (rightTile >> 8) + 1 * direction < mapRows
														&& (rightTile & 0xff) + 1 >= 0 && (rightTile & 0xff) + 1 < mapColumns
														? tileMap[(rightTile >> 8) + 1 * direction][(rightTile & 0xff) + 1][0] : (byte) -1) > 0
														|| (leftTile >> 8 >= 0 && leftTile >> 8 < mapRows
														&& (leftTile & 0xff) - 1 >= 0 && (leftTile & 0xff) - 1 < mapColumns
														? tileMap[leftTile >> 8][(leftTile & 0xff) - 1][0] : (byte) -1) > 0
														|| (rightTile >> 8 >= 0 && rightTile >> 8 < mapRows && (rightTile & 0xff) - 1 >= 0
														&& (rightTile & 0xff) - 1 < mapColumns
														? tileMap[rightTile >> 8][(rightTile & 0xff) - 1][0] : (byte) -1) > 0
														|| ((leftTile >> 8) + 1 * direction >= 0 && (leftTile >> 8) + 1 * direction < mapRows
														&& (leftTile & 0xff) - 1 >= 0 && (leftTile & 0xff) - 1 < mapColumns
														? tileMap[(leftTile >> 8) + 1 * direction][(leftTile & 0xff) - 1][0] : (byte) -1) > 0
														|| ((rightTile >> 8) + 1 * direction >= 0 && (rightTile >> 8) + 1 * direction < mapRows
														&& (rightTile & 0xff) - 1 >= 0 && (rightTile & 0xff) - 1 < mapColumns
														? tileMap[(rightTile >> 8) + 1 * direction][(rightTile & 0xff) - 1][0] : (byte) -1) > 0) {
													leftX += direction * 16;
													// The right actor must stay at x 113 or less.
													// Pushing past that edge ends this pass unplaced
													// rather than wrapping.
													if ((rightX += direction * 16) > 113) {
														placed = 0;
														break;
													}
													leftTile = toTile(leftX, leftY);
													rightTile = toTile(rightX, rightY);
													if (leftTile >> 8 <= 1 || (leftTile & 0xff) <= 1 || rightTile >> 8 <= 1
															|| (rightTile & 0xff) <= 1) {
														placed = 0;
														break;
													}
												}
												// The direction flips after every pass. The
												// positions are reset only when the flip brings it
												// back to +1, so the -1 pass continues from where
												// the +1 pass stopped.
												direction *= -1;
												if (placed == 0 && direction == 1) {
													leftX = actorX[leftActor];
													rightX = actorX[rightActor];
													leftY = actorY[leftActor];
													rightY = actorY[rightActor];
													// rowShift runs 1, 0, then -1. The offset (2 *
													// rowShift - 1) * 8 gives +8 and then -8. Reaching
													// -1 means the original row and both shifted rows
													// have all failed.
													if (rowShift < 0) {
														break;
													}
													leftY += (2 * rowShift - 1) * 8;
													rightY += (2 * rowShift - 1) * 8;
													rowShift--;
												}
											}
											// When no spot was found the actors keep the clamped
											// side-by-side positions computed above. Depth and
											// sorting are then left as they were.
											if (placed != 0) {
												actorX[leftActor] = leftX;
												actorY[leftActor] = leftY;
												actorX[rightActor] = rightX;
												actorY[rightActor] = rightY;
												// Depth is taken 2 px below the actor's y and
												// lowered by one, so the pair draws consistently
												// with the sort order.
												actors[leftActor].depth = getDepth(actorX[leftActor], 2 + actorY[leftActor]) - 1;
												actors[rightActor].depth = getDepth(actorX[rightActor], 2 + actorY[rightActor]) - 1;
												sortActors();
												refreshActors();
											}
											interactionPhase = 1;
										}
										if (cheatsUnlocked && (keysPressed & 0x400) != 0) {
											byte[] friendshipDelta;
											(friendshipDelta = new byte[7])[targetCharacter] = 25;
											setStatChanges(null, friendshipDelta, 0);
											replaceState(49);
										}
										break;
									}
								case 1:
									if (actors[actorIndex].isAnimationDone()) {
										actorPartner[partnerIndex] = -1;
										actorPartner[actorIndex] = -1;
										actors[actorIndex].setAnimation(12);
										if (getInteractionResult(targetCharacter, selectedInteraction) >= 0) {
											playSound(4, true);
											actors[partnerIndex].setAnimation(27);
										} else {
											playSound(5, true);
											actors[partnerIndex].setAnimation(28);
										}
										interactionPhase = 2;
										updateRelations();
									}
									break;
								case 2:
									if (actors[partnerIndex].isAnimationDone()) {
										byte[] friendshipDelta;
										(friendshipDelta = new byte[7])[targetCharacter] = getInteractionResult(targetCharacter, selectedInteraction);
										int total = 0;
										for (int kind = 0; kind < 6; kind++) {
											total += interactionCounts[targetCharacter][kind];
										}
										// Five or more interactions of any kind in one day mark
										// the character. The result screen then follows with
										// dialog 191.
										if (total >= 5) {
											maxedCharacter = targetCharacter;
										}
										if (selectedInteraction == 5) {
											interactionStreak[targetCharacter] = 0;
										}
										if (selectedInteraction != 3 || interactionCounted) {
											interactionCounts[targetCharacter][selectedInteraction]++;
										}
										setGameTime(interactionEndTime);
										// A gift with no friendship effect closes the interaction.
										// If the character was already gifted today, the action
										// below is closed as well and dialog 193 is shown.
										if (selectedInteraction == 3 && friendshipDelta[targetCharacter] == 0) {
											popState();
											if (interactionCounts[targetCharacter][3] != 0) {
												popState();
												actors[0].setAnimation(3);
												dialogId = 193;
												pushState(51);
											}
											break;
										}
										setStatChanges(null, friendshipDelta, -interactionCosts[selectedInteraction]);
										replaceState(49);
									}
									break;
								default:
									break;
							}
							// Game time advances by 1 per update until the interaction's end time,
							// whatever phase the interaction is in.
							if (gameTime < interactionEndTime) {
								setGameTime(gameTime + 1);
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						updateState(index - 1, 1);
						// When a state sits above this one, the clip is limited to what it leaves
						// visible: the top 50 px over minigame 20, otherwise the full screen.
						if (index != stateTop) {
							if (stateStack[stateTop] == 20) {
								graphics.setClip(0, 0, 128, 50);
							} else {
								graphics.setClip(0, 0, 128, 128);
							}
							clipChanged = true;
						}
						if (interactionPhase == 0) {
							// Window height is 15 px per option, plus 2, plus 17 for the title.
							// Example: 4 options give 79 px and a top of 25.
							int height = interactionOptions.length * 15 + 2 + 17;
							int top = 64 - (height >> 1);
							drawWindow(12, top, 105, height,
									new StringBuffer().append(characterNames[targetCharacter]).append(" (").append(getText(0, 19)).append(" ")
									.append(friendship[targetCharacter]).append(")").toString());
							int rowY = top + 1 + 17;
							for (int option = 0; option < interactionOptions.length; option++) {
								byte interaction = interactionOptions[option];
								if (option == menuCursor[index]) {
									graphics.setColor(15818778);
									graphics.fillRect(13, rowY, 103, 15);
									interactionIcons[option].animate();
								} else {
									interactionIcons[option].frame = 0;
								}
								interactionIcons[option].setPosition(20 + (((int[]) interactionIcons[option].frames[0])[3] - ((int[]) interactionIcons[option].frames[0])[1] >> 1),
										rowY + 7);
								interactionIcons[option].draw(graphics);
								int textX = 20 + (((int[]) interactionIcons[option].frames[0])[3] - ((int[]) interactionIcons[option].frames[0])[1] + 4);
								String label = interactionNames[interaction];
								if (interactionCosts[interaction] > 0) {
									label = new StringBuffer().append(label).append(" ($").append(interactionCosts[interaction]).append(")")
											.toString();
								}
								GameCanvas font = mainFont;
								if (isInteractionLocked(interaction)) {
									font = dimFont;
								}
								font.drawText(graphics, label, textX, rowY + 7, 0, 2);
								rowY += 15;
							}
							drawSoftKeys(0, 2, -1);
							return;
						}
						if (index == stateTop) {
							drawSoftKeys(3, -1, -1);
							return;
						}
						break;
					}
					if (phase == 2) {
						int count = 0;
						for (int interaction = 0; interaction < 6; interaction++) {
							if (isInteractionAvailable(interaction)) {
								count++;
							}
						}
						interactionOptions = new byte[count];
						interactionIcons = new GameCanvas[count];
						keyRepeatDelay = 10;
						int slot = 0;
						for (int interaction = 0; interaction < 6; interaction++) {
							if (isInteractionAvailable(interaction)) {
								interactionOptions[slot] = (byte) interaction;
								interactionIcons[slot] = createSprite(3);
								interactionIcons[slot].setAnimation(interaction);
								slot++;
							}
						}
						menuCursor[index] = 0;
						// The cursor starts on the gift option when it is offered, and on the
						// first option otherwise.
						for (int option = 0; option < interactionOptions.length; option++) {
							if (interactionOptions[option] == 3) {
								menuCursor[index] = option;
								break;
							}
						}
						interactionPhase = 0;
						actorIndex = 0;
						partnerIndex = targetCharacter;
						lockActor(actorIndex);
						lockActor(partnerIndex);
						beginOverlay();
						resetKeys();
						return;
					}
					if (phase == 3) {
						interactionOptions = null;
						interactionIcons = null;
						unlockActor(actorIndex);
						restoreActorPose(actorIndex);
						unlockActor(partnerIndex);
						restoreActorPose(partnerIndex);
						actorIndex = -1;
						partnerIndex = -1;
						endOverlay();
						return;
					}
					if (phase == 4) {
						beginOverlay();
						return;
					}
					break;
				case 27:
					if (phase == 0) {
						if (index == stateTop) {
							updateState(index - 1, 0);
							// The sound row takes left and right keys for toggling.
							if (pauseMenuPage == 0 && menuIds[menuCursor[index]] == 4) {
								menuHorizontal = true;
							}
							int selection = handleMenuInput(menuIds.length, index, 262148, 2097408, -1);
							menuHorizontal = false;
							// A selection is ignored when the list is empty, as on the map page
							// with no characters.
							if (selection != -1 && (selection < 0 || menuIds.length != 0)) {
								if (selection >= 0) {
									pauseAction: switch (pauseMenuPage) {
										case 0:
										case 3:
											switch (menuIds[selection]) {
												case 0:
													popState();
													break pauseAction;
												case 1:
													break;
												case 2:
													pushState(31);
													break pauseAction;
												case 3:
													if (!mapDisabled) {
														buildPauseMenu(2);
													}
													break pauseAction;
												case 4:
													soundEnabled = !soundEnabled;
													if (soundEnabled) {
														playSound(2, false);
													} else {
														stopSound();
													}
													needsRedraw = true;
													// Toggling sound over minigames 20, 21, 22 or 24
													// needs the screen below repainted.
													if (stateStack[stateTop - 1] != 20 && stateStack[stateTop - 1] != 22 && stateStack[stateTop - 1] != 21
															&& stateStack[stateTop - 1] != 24) {
														break pauseAction;
													}
													redrawBelow = true;
													break pauseAction;
												case 5:
													pushState(4);
													break pauseAction;
												case 6:
													confirmFromPause = true;
													pushState(58);
													playMenuMusic = true;
													break pauseAction;
												case 7:
													confirmFromPause = true;
													confirmQuit = true;
													pushState(58);
													break pauseAction;
												// Restart pops the pause screen and restarts
												// whichever minigame is then on top.
												case 8:
													stopSound();
													popState();
													if (stateStack[stateTop] == 22) {
														restartScreen22();
														break pauseAction;
													}
													if (stateStack[stateTop] == 21) {
														restartScreen21();
														break pauseAction;
													}
													if (stateStack[stateTop] == 20) {
														restartScreen20();
														break pauseAction;
													}
													if (stateStack[stateTop] == 23) {
														restartScreen23();
														break pauseAction;
													}
													break;
												case 9:
													buildPauseMenu(3);
													break pauseAction;
												case 10:
													buildPauseMenu(4);
													break pauseAction;
												case 11:
													buildPauseMenu(5);
													break pauseAction;
												case 12:
													buildPauseMenu(1);
													break pauseAction;
												case 14:
													for (int location = 0; location < 6; location++) {
														locationsUnlocked[location] = 1;
													}
													break pauseAction;
												case 15:
													setGameTime(gameTime + 60);
													needsRedraw = true;
													break pauseAction;
												case 16:
													saveProgress();
													if (chapter - 1 >= 0) {
														loadChapter(chapter - 1);
														if (chapter == 2) {
															objectiveDone[0] = true;
														}
													}
													break pauseAction;
												case 17:
													popState();
													if (playerCharacter == 1) {
														actors[0].setAnimation(3);
														dialogId = 53;
														pushState(51);
														return;
													}
													if (playerCharacter == 4) {
														actors[0].setAnimation(3);
														dialogId = 64;
														pushState(51);
														return;
													}
													if (playerCharacter == 2) {
														actors[0].setAnimation(3);
														dialogId = 74;
														pushState(51);
														return;
													}
													if (playerCharacter == 3) {
														actors[0].setAnimation(3);
														dialogId = 83;
														pushState(51);
														return;
													}
													break stateSwitch;
												case 18:
													if (objectives != null) {
														for (int objective = 0; objective < objectives[chapter].length; objective++) {
															if (!objectiveDone[objective]) {
																completeObjective(objective);
															}
														}
													}
													if (eventMode == 1) {
														// Moves the event so it starts 60 after now and
														// shifts its deadline by the same amount. Example:
														// now 600 and event 500 give a shift of 160, so the
														// event moves to 660.
														int shift = gameTime + 60 - eventTime;
														eventTime += shift;
														eventDeadline += shift;
													}
													saveProgress();
													return;
												default:
													break pauseAction;
											}
											// Reached by item 1, and by item 8 when no minigame
											// lies below.
											pushState(32);
											break;
										case 2:
											{
												byte character;
												int location = getCharacterLocation(character = menuIds[selection]);
												dialogCharacter = character;
												dialogArgs = new String[4];
												dialogArgs[0] = String.valueOf(character);
												dialogArgs[1] = locationLabels[location];
												dialogArgs[2] = getLocationName(location);
												dialogArgs[3] = String.valueOf(character);
												if (location == 1) {
													if (playerCharacter != 3 && playerCharacter != 2) {
														if (character == 2) {
															dialogArgs[2] = getText(0, 73);
														}
													} else {
														dialogArgs[2] = getText(0, 74);
													}
												}
												popState();
												actors[0].setAnimation(3);
												dialogId = 189;
												pushState(51);
												break;
											}
										case 4:
											// The minigame id packs type and difficulty in threes.
											// Example: id 7 gives type 2, difficulty 1.
											minigameType = menuIds[selection] / 3;
											minigameDifficulty = menuIds[selection] % 3;
											minigameRequested = true;
											minigameState = -1;
											minigameResult = -1;
											popState();
											break;
										default:
											break;
									}
								}
							} else {
								// Back from page 0 closes the pause screen, pages 1, 4 and 5
								// return to page 3, and pages 2 and 3 return to page 0.
								switch (pauseMenuPage) {
									case 0:
										popState();
										break;
									case 1:
									case 4:
									case 5:
										buildPauseMenu(3);
										break;
									case 2:
									case 3:
										buildPauseMenu(0);
										break;
									default:
										break;
								}
							}
							adjustKeys: switch (pauseMenuPage) {
								case 1:
									// Held keys adjust values while the cursor stays put:
									// friendship by 1 on page 1, money by 10 for item 13 on page
									// 3, stats by 1 on page 5.
									if ((keysRepeated & 0x80010) != 0) {
										setFriendship(menuIds[menuCursor[index]], friendship[menuIds[menuCursor[index]]] - 1);
										needsRedraw = true;
									}
									if ((keysRepeated & 0x100040) != 0) {
										setFriendship(menuIds[menuCursor[index]], friendship[menuIds[menuCursor[index]]] + 1);
										needsRedraw = true;
									}
									break;
								case 3:
									switch (menuIds[menuCursor[index]]) {
										case 13:
											if ((keysRepeated & 0x80010) != 0) {
												setMoney(money - 10);
												needsRedraw = true;
											}
											if ((keysRepeated & 0x100040) != 0) {
												setMoney(money + 10);
												needsRedraw = true;
											}
											break adjustKeys;
										default:
											break adjustKeys;
									}
								case 5:
									if ((keysRepeated & 0x80010) != 0) {
										setStat(menuCursor[index], stats[menuCursor[index]] - 1);
										needsRedraw = true;
									}
									if ((keysRepeated & 0x100040) != 0) {
										setStat(menuCursor[index], stats[menuCursor[index]] + 1);
										needsRedraw = true;
									}
									break;
								default:
									break;
							}
							return;
						}
						break;
					}
					if (phase == 1) {
						if (needsRedraw) {
							updateState(index - 1, 1);
							graphics.setClip(0, 0, 128, 128);
							graphics.setColor(16777215);
							graphics.fillRect(5, 2, 118, 113);
							graphics.setColor(1338067);
							graphics.fillRect(102, 3, 20, 111);
							if (!hideSidebars) {
								int iconY = 12;
								for (int stat = 0; stat < 4; stat++) {
									statIcons.setAnimation(0 + stat);
									statIcons.setPosition(112, iconY);
									statIcons.draw(graphics);
									mainFont.drawText(graphics, new StringBuffer().append("").append(stats[stat]).toString(), 113, iconY + 6,
											0, 1);
									iconY += 21;
								}
								statIcons.setAnimation(4);
								statIcons.setPosition(112, iconY);
								statIcons.draw(graphics);
								mainFont.drawText(graphics, new StringBuffer().append("").append(money).toString(), 113, iconY + 6, 0, 1);
							}
							graphics.setColor(1338067);
							graphics.fillRect(6, 3, 20, 111);
							if (!hideSidebars) {
								int iconY = 11;
								for (int character = 0; character < 6; character++) {
									// The player's own character is skipped; friendship is read at
									// 1 + index.
									if (1 + character != playerCharacter) {
										characterIcons.setAnimation(character);
										characterIcons.setPosition(16, iconY);
										characterIcons.draw(graphics);
										mainFont.drawText(graphics, new StringBuffer().append("").append(friendship[1 + character]).toString(), 17,
												iconY + 7, 0, 1);
										iconY += 22;
									}
								}
							}
							graphics.setColor(2065407);
							graphics.fillRect(27, 3, 74, 11);
							mainFont.drawText(graphics, getText(0, 38), 64, 7, 0, 3);
							graphics.setColor(0);
							graphics.fillRect(6, 115, 117, 1);
							graphics.fillRect(123, 3, 1, 113);
							drawSoftKeys(0, 2, 0);
							needsRedraw = false;
						}
						graphics.setColor(545965);
						graphics.fillRect(27, 16, 74, 98);
						int rowY = 20;
						for (int item = 0; item < menuIds.length; item++) {
							if (menuCursor[index] == item) {
								graphics.setColor(15818778);
								graphics.fillRect(30, rowY, 68, 11);
							}
							String label = menuLabels[item];
							if (menuIds[item] == 4) {
								String[] args;
								(args = new String[1])[0] = getText(0, soundEnabled ? 52 : 53);
								label = formatText(label, args);
							}
							if (mapDisabled && menuIds[item] == 3) {
								dimFont.drawText(graphics, label, 32, rowY + 5 - 1, 0, 2);
							} else {
								mainFont.drawText(graphics, label, 32, rowY + 5 - 1, 0, 2);
							}
							rowY += 10;
						}
						if (menuIds.length == 0 && pauseMenuPage == 2) {
							mainFont.drawWrappedText(graphics, getText(0, 75), 64, 20, 64, 0, 0, 1);
							return;
						}
						break;
					}
					if (phase == 2) {
						beginOverlay();
						stopSound();
						redrawBelow = true;
						hudDirty = true;
						needsRedraw = true;
						// Sidebars are shown only when pausing over states 9, 8, 25 or 26.
						hideSidebars = stateStack[stateTop - 1] != 9 && stateStack[stateTop - 1] != 8 && stateStack[stateTop - 1] != 25 && stateStack[stateTop - 1] != 26;
						buildPauseMenu(0);
						resetKeys();
						return;
					}
					if (phase == 3) {
						menuIds = null;
						menuLabels = null;
						hideSidebars = false;
						mapDisabled = false;
						endOverlay();
						return;
					}
					if (phase == 4) {
						needsRedraw = true;
						resumed = true;
						beginOverlay();
						hudDirty = true;
						redrawBelow = true;
						return;
					}
					break;
				case 31:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop && ((keysPressed & 0x4000) != 0 || (keysPressed & 0x400020) != 0)) {
							popState();
							return;
						}
						break;
					}
					if (phase == 1) {
						drawTitle(getText(0, 12), false);
						int textTop = 27;
						if (currentTask != -1) {
							graphics.setColor(15818778);
							graphics.fillRect(27, 27, 101, 28);
							// eventTime counts minutes: 10080 is a week and 1440 a day, so this
							// picks the weekday name. Example: 3000 gives day 2.
							String when = new StringBuffer().append(dayNames[eventTime % 10080 / 1440]).append(" ").append(formatTime(eventTime))
									.toString();
							mainFont.drawText(graphics, when, 36, 32, 0, 0);
							mainFont.drawText(graphics, getLocationName(taskLocations[currentTaskIndex][1]), 36, 44, 0, 0);
							textTop += 29;
							graphics.setColor(545965);
							graphics.fillRect(27, 56, 101, 58);
							String description = getText(7, taskTable[currentTaskIndex][0]);
							mainFont.drawWrappedText(graphics, description, 36, 61, 83, 0, 0, 0);
							textTop += 48;
						} else {
							graphics.setColor(545965);
							graphics.fillRect(27, 27, 101, 87);
						}
						if (currentTask == -1) {
							mainFont.drawWrappedText(graphics, getText(0, 27), 36, textTop + 5, 83, 0, 0, 0);
						}
						drawSoftKeys(0, -1, 0);
						return;
					}
					if (phase == 2) {
						// A task is shown only while taskState is 2..5.
						if (taskState >= 2 && taskState < 6) {
							currentTask = 0;
						} else {
							currentTask = -1;
						}
						beginOverlay();
						resetKeys();
						return;
					}
					if (phase == 3) {
						currentTask = -1;
						endOverlay();
						return;
					}
					if (phase == 4) {
						beginOverlay();
						return;
					}
					break;
				case 32:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop) {
							if (objectiveScrollMax > 0) {
								if ((keysRepeated & 0x40004) != 0) {
									objectiveScroll -= 3;
									if (objectiveScroll < 0) {
										objectiveScroll = 0;
									}
									needsRedraw = true;
								} else if ((keysRepeated & 0x200100) != 0) {
									objectiveScroll += 3;
									if (objectiveScroll > objectiveScrollMax) {
										objectiveScroll = objectiveScrollMax;
									}
									needsRedraw = true;
								}
							}
							// Confirming after the list was drawn opens state 70 when objectives
							// are enabled and the chapter has some. Otherwise it simply closes.
							if (objectivesShown && (keysPressed & 0x404020) != 0) {
								if (objectivesEnabled() && chapterObjectives[chapter].length > 0) {
									pushState(70);
									return;
								}
								popState();
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						if (!needsRedraw && !repaintAll) {
							break;
						}
						drawTitle(getText(0, 13), true);
						byte chapterIndex = chapter;
						int length = chapterObjectives[chapterIndex].length;
						// Each objective is measured before it is drawn, so its highlight can be
						// painted underneath the text. Block height is 9 px per extra line, plus
						// 12, plus a value from the font's first frame.
						int lineY = 42 - objectiveScroll;
						graphics.setClip(0, 36, 128, 69);
						for (int objective = 0; objective < length; objective++) {
							String text = getText(7, chapterObjectives[chapterIndex][objective]);
							int blockHeight = 9 * (mainFont.drawWrappedText(graphics, text, 33, lineY, 83, 0, 9, 65536) - 1) + 12
									+ ((int[]) mainFont.frames[0])[10];
							int blockTop = lineY - 6;
							if (objective < objectiveDone.length && objectiveDone[objective]) {
								graphics.setColor(16777215);
								graphics.fillRect(0, blockTop, 24, blockHeight);
								graphics.setColor(15818778);
								graphics.fillRect(27, blockTop, 101, blockHeight);
								arrowSprite.setAnimation(1);
								arrowSprite.setPosition(9, blockTop + (blockHeight >> 1));
								arrowSprite.draw(graphics);
							}
							mainFont.drawWrappedText(graphics, text, 33, lineY, 83, 0, 9, 0);
							lineY = blockTop + blockHeight + 16;
						}
						graphics.setClip(0, 0, 128, 128);
						if (length == 0) {
							mainFont.drawText(graphics, getText(0, 64), 33, 42, 0, 0);
						}
						if (objectiveScrollMax > 0) {
							if (objectiveScroll > 0) {
								drawFrame(scrollArrows.frames, graphics, 2, 77, 28, 0, 0);
							}
							if (objectiveScroll < objectiveScrollMax) {
								drawFrame(scrollArrows.frames, graphics, 1, 77, 112, 0, 0);
							}
						}
						if (stateStack[stateTop] == 70) {
							drawSoftKeys(-1, 2, 0);
						} else {
							drawSoftKeys(0, -1, 0);
						}
						objectivesShown = true;
						needsRedraw = false;
						return;
					}
					if (phase == 2) {
						objectivesShown = false;
						objectiveScroll = 0;
						int length = chapterObjectives[chapter].length;
						// Starting at -70 makes the scroll limit equal to the total block height
						// minus 70. Example: two blocks of height 30 each add 40, giving a limit
						// of 10. A negative result is clamped to 0.
						objectiveScrollMax = -70;
						for (int objective = 0; objective < length; objective++) {
							String text = getText(7, chapterObjectives[chapter][objective]);
							int blockHeight = 9 * (mainFont.drawWrappedText(graphics, text, 33, objectiveScrollMax, 83, 0, 9, 65536) - 1) + 12 + ((int[]) mainFont.frames[0])[10];
							int blockTop;
							objectiveScrollMax = (blockTop = objectiveScrollMax - 6) + blockHeight + 16;
						}
						if (objectiveScrollMax < 0) {
							objectiveScrollMax = 0;
						}
						beginOverlay();
						if (objectiveCompleted) {
							playSound(3, true);
						}
						needsRedraw = true;
						resetKeys();
						return;
					}
					if (phase == 3) {
						endOverlay();
						objectiveCompleted = false;
						objectivesShown = false;
						return;
					}
					if (phase == 4) {
						needsRedraw = true;
						beginOverlay();
						return;
					}
					break;
				case 34:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop) {
							// The portrait is loaded by state 69 on the first update, and
							// portraitLoaded then stops this from repeating.
							if (!portraitLoaded) {
								pushState(69);
								return;
							}
							if (profileScrollMax > 0) {
								if ((keysRepeated & 0x40004) != 0) {
									profileScroll -= 12;
									if (profileScroll < 0) {
										profileScroll = 0;
									}
									needsRedraw = true;
								} else if ((keysRepeated & 0x200100) != 0) {
									profileScroll += 12;
									if (profileScroll > profileScrollMax) {
										profileScroll = profileScrollMax;
									}
									needsRedraw = true;
								}
							}
							if ((keysPressed & 0x4000) == 0 && (keysPressed & 0x400020) == 0) {
								break;
							}
							popState();
							return;
						}
						break;
					}
					if (phase == 1) {
						if (index == stateTop) {
							if (needsRedraw) {
								graphics.setColor(16777215);
								graphics.fillRect(0, 0, 128, 128);
								graphics.setColor(545965);
								graphics.fillRect(0, 0, 128, 17);
								mainFont.drawText(graphics, getText(0, 82), 64, 4, 0, 1);
								String clock = formatTime(gameTime);
								mainFont.drawText(graphics, clock, 127, 8, 0, 8);
								graphics.setColor(9288956);
								graphics.fillRect(6, 23, 116, 88);
								graphics.setColor(545965);
								graphics.fillRect(5, 23, 1, 88);
								graphics.fillRect(122, 23, 1, 88);
								graphics.fillRect(5, 22, 118, 1);
								graphics.fillRect(5, 111, 118, 1);
								if (profileScrollMax > 0) {
									if (profileScroll < profileScrollMax) {
										drawFrame(scrollArrows.frames, graphics, 1, 64, 117, 0, 0);
									}
									if (profileScroll > 0) {
										drawFrame(scrollArrows.frames, graphics, 2, 64, 17, 0, 0);
									}
								}
								graphics.setClip(6, 23, 116, 88);
								graphics.setColor(7050970);
								graphics.fillRect(10, 27 - profileScroll, 40, 46);
								GameCanvas portrait;
								if ((portrait = portraits[profileCharacter]) != null) {
									portrait.setFlag(1, false);
									portrait.setPosition(10, 73 - profileScroll);
									portrait.draw(graphics);
								}
								dimFont.drawText(graphics, getText(0, 84), 54, 27 - profileScroll, 0, 0);
								graphics.setColor(0);
								graphics.fillRect(54, 51 - profileScroll, 64, 1);
								dimFont.drawText(graphics,
										new StringBuffer().append(getText(0, 86)).append(" ").append(characterNames[profileCharacter]).toString(),
										54, 39 - profileScroll, 0, 0);
								dimFont.drawShapedText(graphics, profileText, profileLineX, 55 - profileScroll, profileLineWidth, 0, 10, 0);
								graphics.setClip(0, 0, 128, 128);
								needsRedraw = false;
							}
							drawSoftKeys(0, -1, 545965);
							return;
						}
						break;
					}
					if (phase == 2) {
						profileScroll = 0;
						int lineCount;
						int textHeight;
						// Scroll limit = (lines - 1) * 10 + font frame value - 1 - 56 + 6.
						// Example: 10 lines give 39 plus the font value.
						profileScrollMax = (textHeight = ((lineCount = dimFont.drawShapedText(null, profileText, profileLineX, 55, profileLineWidth, 0, 10, 65536)) - 1) * 10
								+ ((int[]) dimFont.frames[0])[10] - 1) - 56 + 6;
						portraitLoaded = false;
						needsRedraw = true;
						beginOverlay();
						resetKeys();
						return;
					}
					if (phase == 3) {
						profileText = null;
						setSceneLocked(false);
						endOverlay();
						return;
					}
					if (phase == 4) {
						needsRedraw = true;
						beginOverlay();
						return;
					}
					break;
				case 39:
					if (phase == 0) {
						if (index == stateTop) {
							characterSprites[menuCursor[index]].animate();
							switch (selectPhase) {
								case 0:
									{
										int selection;
										// A result of -1 returns to the main menu. A selection
										// starts the confirm animation, and the game starts once
										// that animation ends.
										if ((selection = handleMenuInput(menuIds.length, index, 524304, 1048640, -1)) == -1) {
											replaceState(1);
											break;
										}
										if (selection >= 0) {
											playerCharacter = menuIds[selection];
											selectPhase = 1;
											characterSprites[menuCursor[index]].setAnimation(27);
											characterSprites[menuCursor[index]].setFlag(1, true);
										}
										break;
									}
								case 1:
									if (characterSprites[menuCursor[index]].isAnimationDone()) {
										minigameRequested = false;
										storyStart = -1;
										loadingGame = true;
										storyText = storyTextBackup = new StringBuffer().append(getText(0, 78))
												.append(playerCharacter == 1 ? getText(0, 80) : getText(0, 79)).append(getText(0, 81))
												.toString();
										setRootState(41);
									}
									break;
								default:
									break;
							}
							return;
						}
						break;
					}
					if (phase == 1) {
						byte character = menuIds[menuCursor[index]];
						if (needsRedraw || screenInvalidated || layoutChanged) {
							graphics.setColor(16777215);
							graphics.fillRect(0, 0, 128, 128);
							drawTitleBar(0, 0);
							dimFont.drawWrappedText(graphics, getText(0, 37), 126, 24, 76, 24, 10, 40);
							graphics.setColor(545965);
							graphics.fillRect(0, 43, 77, 73);
							int iconY = 50;
							for (int stat = 0; stat < 4; stat++) {
								statIcons.setAnimation(stat);
								statIcons.setPosition(8, iconY);
								statIcons.draw(graphics);
								iconY += 18;
							}
							int labelY = 45;
							for (int stat = 0; stat < 4; stat++) {
								mainFont.drawText(graphics, statNames[stat], 21, labelY, 0, 0);
								// favoriteStats holds two entries per character, at character * 2
								// and character * 2 + 1.
								if (favoriteStats[(character << 1) + 0] == stat || favoriteStats[(character << 1) + 1] == stat) {
									int labelWidth = mainFont.getTextWidth(statNames[stat], 0, statNames[stat].length());
									arrowSprite.setAnimation(4);
									arrowSprite.setFlag(1, false);
									arrowSprite.setPosition(21 + labelWidth + 5, labelY + 3);
									arrowSprite.draw(graphics);
								}
								labelY += 18;
							}
							int valueY = 52;
							for (int stat = 0; stat < 4; stat++) {
								// characterStatValues is indexed by id - 1 because character ids
								// start at 1.
								mainFont.drawText(graphics, new StringBuffer().append("").append(characterStatValues[character - 1][stat]).toString(), 26, valueY, 0,
										0);
								valueY += 18;
							}
							graphics.setColor(2065407);
							graphics.fillRect(0, 27, 128, 13);
							mainFont.drawText(graphics, characterNames[character], 64, 32, 0, 3);
							arrowSprite.setAnimation(5);
							arrowSprite.setPosition(16, 30);
							arrowSprite.draw(graphics);
							arrowSprite.setAnimation(6);
							arrowSprite.setPosition(112, 30);
							arrowSprite.draw(graphics);
							drawSoftKeys(0, 2, 0);
							arrowSprite.setAnimation(4);
							arrowSprite.setFlag(1, false);
							arrowSprite.setPosition(29, 118);
							arrowSprite.draw(graphics);
							mainFont.drawText(graphics, getText(0, 36), 41, 118, 0, 0);
							needsRedraw = false;
						}
						if (selectPhase == 1) {
							drawSoftKeys(-1, -1, 0);
						}
						graphics.setColor(2065407);
						graphics.fillRect(78, 43, 50, 73);
						characterSprites[menuCursor[index]].setPosition(106, 43 + (73 + getFrameHeight(characterSprites[0].frames) >> 1) - 3);
						characterSprites[menuCursor[index]].draw(graphics);
						return;
					}
					if (phase == 2) {
						needsRedraw = true;
						menuCursor[index] = 0;
						selectPhase = 0;
						for (int slot = 0; slot < characterSprites.length; slot++) {
							characterSprites[slot].setAnimation(3);
						}
						break;
					}
					if (phase == 3) {
						for (int slot = 0; slot < characterSprites.length; slot++) {
							if (characterSprites[slot] != null) {
								characterSprites[slot].release();
								characterSprites[slot] = null;
							}
						}
						menuIds = null;
						return;
					}
					break;
				case 40:
					if (phase == 0) {
						// Load phases 1..4 each build one selection sprite. Characters 1 and 4
						// share one frame set and 2 and 3 share the other. Each frame set is
						// loaded and recoloured only once, for the two palette indices of its
						// characters.
						if (loadPhase >= 1 && loadPhase <= 4) {
							int slot = loadPhase - 1;
							characterSprites[slot] = newSprite();
							if (menuIds[slot] != 1 && menuIds[slot] != 4) {
								if (innerCharacterFrames == null) {
									openPack(characterPackIds[menuIds[slot]], true);
									innerCharacterFrames = loadFrames();
									applyPalette(innerCharacterFrames, characterFrameIds[menuIds[slot]], true, 1 << paletteIndices[1] | 1 << paletteIndices[2], paletteData);
									closePack();
								}
								characterSprites[slot].frames = innerCharacterFrames;
							} else {
								if (outerCharacterFrames == null) {
									openPack(characterPackIds[menuIds[slot]], true);
									outerCharacterFrames = loadFrames();
									applyPalette(outerCharacterFrames, characterFrameIds[menuIds[slot]], true, 1 << paletteIndices[0] | 1 << paletteIndices[3], paletteData);
									closePack();
								}
								characterSprites[slot].frames = outerCharacterFrames;
							}
							// Character ids start at 1, so the palette index is read at id - 1.
							characterSprites[slot].palette = paletteIndices[menuIds[slot] - 1];
						} else if (loadPhase == 10) {
							setRootState(39);
						}
						System.gc();
						loadPhase++;
						return;
					}
					if (phase == 1) {
						drawLoadingScreen(loadPhase, 10);
						return;
					}
					if (phase == 2) {
						loadPhase = 0;
						menuIds = new byte[]{1, 4, 2, 3};
						characterSprites = new GameCanvas[menuIds.length];
						beginLoading();
						return;
					}
					if (phase == 3) {
						outerCharacterFrames = null;
						innerCharacterFrames = null;
						endLoading();
						resetKeys();
						return;
					}
					break;
				case 41:
					if (phase == 0) {
						// One start step per update so the loading screen can repaint between
						// them. Step 5 hands over to the clock state 6.
						switch (startPhase) {
							case 0:
								stopSound();
								setSceneLocked(true);
								startPhase++;
								break;
							case 1:
								if (resetProgress) {
									saveProgress();
								}
								interactionCounts = new byte[7][6];
								startPhase++;
								break;
							case 2:
								setGameTime(1920);
								startNewDay();
								startPhase++;
								break;
							case 3:
								hudDirty = true;
								startPhase++;
								break;
							case 4:
								// Non-story modes pick a random player character from ids 1..4.
								if (gameMode >= 0) {
									playerCharacter = randomRange(1, 4);
								}
								if (storyStart != -1) {
									startStory();
								} else {
									gameStarted = false;
									resetWorld();
									placeCharacters();
									currentLocation = homeLocation;
								}
								if (objectivesEnabled() && chapterObjectives[chapter].length > 0) {
									chapterObjectives[chapter] = new int[0];
								}
								modeValue = 0;
								switch (gameMode) {
									case 0:
										modeValue = modeStartValues[playerCharacter - 1];
										break;
									case 1:
										currentLocation = 5;
										break;
									case 3:
										currentLocation = 0;
										break;
									default:
										break;
								}
								startPhase++;
								break;
							case 5:
								replaceState(6);
								break;
							default:
								break;
						}
						return;
					}
					if (phase == 1) {
						drawLoadingScreen(startPhase, 46);
						return;
					}
					if (phase == 2) {
						startPhase = 0;
						needsRedraw = true;
						beginLoading();
						loadingGame = true;
						return;
					}
					if (phase == 3) {
						resetKeys();
						return;
					}
					break;
				case 42:
					if (phase == 0) {
						if (index == stateTop) {
							// Once answered, the next update replaces this state with the title
							// (74).
							if (soundAnswered) {
								replaceState(74);
								return;
							}
							int selection;
							if ((selection = handleMenuInput(menuOptions.length, index, 262148, 2097408, -1)) >= 0) {
								soundEnabled = selection == 0;
								soundAnswered = true;
								return;
							}
						}
						break;
					}
					if (phase == 4) {
						needsRedraw = true;
						return;
					}
					if (phase == 1) {
						graphics.setClip(0, 0, 128, 128);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 128, 128);
						if (soundAnswered) {
							drawLoadingDots(mainFont, frameCounter, 64, 64, 0, 1);
							return;
						}
						drawQuestionBox(13);
						drawSoftKeys(-1, 2, -1);
						return;
					}
					if (phase == 2) {
						soundPrompt = getText(0, 2);
						// The cursor shows the current setting. Sound then stays off until the
						// player answers, and option 0 turns it on.
						menuCursor[index] = soundEnabled ? 0 : 1;
						soundAnswered = false;
						needsRedraw = true;
						menuQuestion = soundPrompt;
						menuOptions = yesNoOptions;
						soundEnabled = false;
						return;
					}
					if (phase == 3) {
						menuQuestion = null;
						menuOptions = null;
						soundPrompt = null;
						return;
					}
					break;
				case 49:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop) {
							switch (resultPhase) {
								case 1:
									// resultTimer is decremented once per update, after this
									// switch. A value of 2 therefore means roughly 3 updates pass
									// before the next step.
									if (resultTimer < 0) {
										resultPhase = 2;
										resultTimer = 2;
									}
									break;
								case 2:
									if (resultTimer < 0) {
										// Applies at most one non-zero change per call, in the
										// order of resultOrder, and skips rows whose change is 0.
										// When every row is already 0, settled stays 1 and the
										// screen moves on to the closing phase with a 15-update
										// timeout.
										int settled = 1;
										int row = 0;
										// Apply the next pending change, one per step
										while (true) {
											if (row < resultOrder.length) {
												if (resultOrder[row] == -1) {
													if (moneyChange == 0) {
														row++;
														continue;
													}
													if (moneyChange > 0) {
														playSound(8, true);
													}
													setMoney(money + moneyChange);
													moneyChange = 0;
													settled = 0;
												} else if (resultOrder[row] < 4) {
													byte stat = resultOrder[row];
													if (statChanges[stat] == 0) {
														row++;
														continue;
													}
													setStat(stat, stats[stat] + statChanges[stat]);
													statChanges[stat] = 0;
													settled = 0;
												} else {
													int character = resultOrder[row] - 4;
													if (friendshipChanges[character] == 0) {
														row++;
														continue;
													}
													setFriendship(character, friendship[character] + friendshipChanges[character]);
													friendshipChanges[character] = 0;
													settled = 0;
												}
											}
											if (settled != 0) {
												resultPhase = 3;
												resultTimer = 15;
												break;
											}
											// Another change was applied, so the next one waits
											// another 2-count delay.
											resultTimer = 2;
											break;
										}
									}
									break;
								case 3:
									if ((keysPressed & 0x404020) == 0 && resultTimer >= 0) {
										break;
									}
									popState();
									// A level-up dialog takes priority. maxedCharacter is left set
									// in that case, so its dialog appears after a later result
									// screen.
									if (levelUpCharacter >= 0) {
										int stat = getFavoriteStat(levelUpCharacter);
										dialogArgs = new String[2];
										dialogArgs[0] = statNames[stat];
										dialogArgs[1] = characterNames[levelUpCharacter];
										dialogCharacter = levelUpCharacter;
										actors[0].setAnimation(3);
										dialogId = 184;
										pushState(51);
										levelUpCharacter = -1;
										break;
									}
									if (maxedCharacter >= 0) {
										dialogCharacter = maxedCharacter;
										actors[0].setAnimation(3);
										dialogId = 191;
										pushState(51);
										maxedCharacter = -1;
									}
									break;
								default:
									break;
							}
							resultTimer--;
							// A confirm key during phases 1 or 2 applies every remaining stat,
							// friendship and money change at once and jumps straight to phase 3.
							if (resultPhase != 1 && resultPhase != 2 || (keysPressed & 0x404020) == 0) {
								break;
							}
							resultPhase = 3;
							resultTimer = 15;
							if (statChanges != null) {
								for (int stat = 0; stat < 4; stat++) {
									setStat(stat, stats[stat] + statChanges[stat]);
									statChanges[stat] = 0;
								}
							}
							if (friendshipChanges != null) {
								for (int character = 0; character < 7; character++) {
									setFriendship(character, friendship[character] + friendshipChanges[character]);
									friendshipChanges[character] = 0;
								}
							}
							setMoney(money + moneyChange);
							moneyChange = 0;
							return;
						}
						break;
					}
					if (phase == 1) {
						updateState(index - 1, 1);
						int height = resultCount * 19 + 17;
						int rowIndex = 0;
						// (128 - height) >> 1 centres the window vertically. Example: 3 rows give
						// height 74 and top 27.
						int rowY = 128 - height >> 1;
						drawWindow(3, rowY, 122, height, resultTitle);
						rowY += 26;
						for (int row = 0; row < resultOrder.length; row++) {
							int iconX = 7 + (((int[]) statIcons.frames[0])[3] - ((int[]) statIcons.frames[0])[1] >> 1);
							if (resultOrder[row] == -1) {
								short level = getMoneyChangeLevel(moneyChange);
								drawChangeRow(iconX, rowY, statIcons, 4, getText(0, 23), moneyChange, resultPositive[row], money, level);
							} else if (resultOrder[row] < 4) {
								byte stat = resultOrder[row];
								byte level = getStatChangeLevel(statChanges[stat], stat);
								drawChangeRow(iconX, rowY, statIcons, stat, statNames[stat], statChanges[stat], resultPositive[row], stats[stat], level);
							} else {
								int character = resultOrder[row] - 4;
								byte level = getFriendshipChangeLevel(friendshipChanges[character], character);
								drawChangeRow(iconX, rowY, characterIcons, character - 1,
										new StringBuffer().append(characterNames[character]).append(" ").append(getText(0, 19)).toString(),
										friendshipChanges[character], resultPositive[row], friendship[character], level);
							}
							rowY += 19;
						}
						drawSoftKeys(0, -1, -1);
						return;
					}
					if (phase == 2) {
						resultPhase = 1;
						resultTimer = 2;
						beginOverlay();
						resultCount = 0;
						if (statChanges != null) {
							for (int stat = 0; stat < statChanges.length; stat++) {
								if (statChanges[stat] != 0) {
									resultCount++;
								}
							}
						}
						if (friendshipChanges != null) {
							for (int character = 0; character < friendshipChanges.length; character++) {
								if (friendshipChanges[character] != 0) {
									resultCount++;
								}
							}
						}
						if (moneyChange != 0) {
							resultCount++;
						}
						resultOrder = new byte[resultCount];
						resultPositive = new boolean[resultCount];
						// Gains are listed first, then losses
						int slot = 0;
						if (statChanges != null) {
							for (int stat = 0; stat < statChanges.length; stat++) {
								if (statChanges[stat] > 0) {
									resultOrder[slot] = (byte) stat;
									resultPositive[slot] = true;
									slot++;
								}
							}
						}
						if (friendshipChanges != null) {
							for (int character = 0; character < friendshipChanges.length; character++) {
								if (friendshipChanges[character] > 0) {
									resultOrder[slot] = (byte) (4 + character);
									resultPositive[slot] = true;
									slot++;
								}
							}
						}
						if (moneyChange > 0) {
							resultOrder[slot] = -1;
							resultPositive[slot] = true;
							slot++;
						}
						if (statChanges != null) {
							for (int stat = 0; stat < statChanges.length; stat++) {
								if (statChanges[stat] < 0) {
									resultOrder[slot] = (byte) stat;
									resultPositive[slot] = false;
									slot++;
								}
							}
						}
						if (friendshipChanges != null) {
							for (int character = 0; character < friendshipChanges.length; character++) {
								if (friendshipChanges[character] < 0) {
									resultOrder[slot] = (byte) (4 + character);
									resultPositive[slot] = false;
									slot++;
								}
							}
						}
						// This is the last possible slot, so slot is not advanced.
						if (moneyChange < 0) {
							resultOrder[slot] = -1;
							resultPositive[slot] = false;
						}
						resetKeys();
						return;
					}
					if (phase == 3) {
						resultPhase = 0;
						statChanges = null;
						friendshipChanges = null;
						resultOrder = null;
						resultPositive = null;
						// Result sound is re-enabled on exit, because the gift path in state 26
						// turns it off before pushing this screen.
						resultSoundEnabled = true;
						endOverlay();
						return;
					}
					if (phase == 4) {
						beginOverlay();
						return;
					}
					break;
				case 50:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop && (keysPressed & 0x4000) != 0) {
							popState();
							return;
						}
						break;
					}
					if (phase == 1) {
						updateState(index - 1, 1);
						drawPanel(popupX, popupY, popupWidth, popupHeight);
						mainFont.drawWrappedText(graphics, popupText, popupX + (popupWidth >> 1), popupY + (popupHeight >> 1), popupWidth - 6, popupHeight, 0, 3);
						drawSoftKeys(0, -1, -1);
						return;
					}
					if (phase == 2) {
						beginOverlay();
						resetKeys();
						return;
					}
					if (phase == 3) {
						endOverlay();
						popupText = null;
						return;
					}
					if (phase == 4) {
						beginOverlay();
						return;
					}
					break;
				case 51:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop) {
							if (!dialogActive) {
								popState();
								return;
							}
							if (dialogSkipAll) {
								// Skip-all prepares every remaining line. prepareLine may push a
								// state, so the loop stops as soon as this state is no longer on
								// top.
								for (int line = dialogLine + 1; line < dialogLines.length; line++) {
									dialogLines[line] = prepareLine(dialogLines[line]);
									if (index != stateTop) {
										return;
									}
								}
								break;
							}
							if (!dialogReady) {
								pushState(52);
								return;
							}
							if (firstLinePending) {
								dialogLines[0] = prepareLine(dialogLines[0]);
								firstLinePending = false;
							}
							// Walk every actor one step towards its target position
							for (int actor = 0; actor < 7; actor++) {
								if (actors[actor] != null && (actorX[actor] != actorTargetX[actor] || actorY[actor] != actorTargetY[actor])) {
									if (Math.abs(actorX[actor] - actorTargetX[actor]) < actorSpeed[actor]) {
										actorX[actor] = actorTargetX[actor];
									}
									if (Math.abs(actorY[actor] - actorTargetY[actor]) < actorSpeed[actor]) {
										actorY[actor] = actorTargetY[actor];
									}
									int stepX;
									if (actorX[actor] > actorTargetX[actor]) {
										stepX = -actorSpeed[actor];
									} else if (actorX[actor] < actorTargetX[actor]) {
										stepX = actorSpeed[actor];
									} else {
										stepX = 0;
									}
									int stepY;
									if (actorY[actor] > actorTargetY[actor]) {
										stepY = -actorSpeed[actor];
									} else if (actorY[actor] < actorTargetY[actor]) {
										stepY = actorSpeed[actor];
									} else {
										stepY = 0;
									}
									actorX[actor] += stepX;
									actorY[actor] += stepY;
									actors[actor].setPosition(actorX[actor], actorY[actor]);
									// On arrival, any queued animation is played once and the
									// queue entry is cleared to -1.
									if (actorX[actor] == actorTargetX[actor] && actorY[actor] == actorTargetY[actor]) {
										if (actorPendingAnimation[actor] >= 0) {
											actors[actor].setAnimation(actorPendingAnimation[actor]);
										}
										actorPendingAnimation[actor] = -1;
									} else {
										int walkAnimation = -1;
										if (stepX > 0) {
											if (stepY < 0) {
												walkAnimation = 9;
											} else if (stepY > 0) {
												walkAnimation = 8;
											} else {
												walkAnimation = 4;
											}
										} else if (stepX < 0) {
											if (stepY < 0) {
												walkAnimation = 10;
											} else if (stepY > 0) {
												walkAnimation = 11;
											} else {
												walkAnimation = 6;
											}
										} else if (stepY > 0) {
											walkAnimation = 7;
										} else if (stepY < 0) {
											walkAnimation = 5;
										}
										if (actors[actor].animation != walkAnimation) {
											actors[actor].setAnimation(walkAnimation);
											actors[actor].setFlag(1, false);
										}
									}
								}
							}
							if (dialogQuestion) {
								int selection;
								// Back or option 1 declines the question and ends the action.
								// Option 0 accepts. Any other result waits.
								if ((selection = handleMenuInput(menuOptions.length, index, 262148, 2097408, -1)) == -1 || selection == 1) {
									eventAccepted = false;
									actionFinished = true;
									popState();
									return;
								}
								if (selection != 0) {
									break;
								}
								eventAccepted = true;
								dialogQuestion = false;
								advanceDialog = true;
								// Accepting the current task's dialog starts the task: its state
								// becomes 7 and game time jumps by the task's duration.
								if (dialogId == taskTable[currentTaskIndex][2]) {
									taskState = 7;
									int duration = taskTable[currentTaskIndex][4];
									taskStartTime = gameTime;
									setGameTime(gameTime + duration);
								}
							}
							// dialogTimer starts at 100 and loses 100 per update, so a line can be
							// advanced on the very next update.
							dialogTimer -= 100;
							if (dialogTimer <= 0) {
								if (dialogAutoTicks > 0) {
									dialogAutoTicks--;
								}
								if (dialogAutoTicks == 0 || advanceDialog || (keysPressed & 0x408020) != 0) {
									if ((keysPressed & 0x408020) != 0) {
										playSound(2, true);
									}
									dialogAutoTicks = -1;
									advanceDialog = false;
									if (dialogLine == dialogLines.length - 1) {
										actionFinished = true;
										popState();
										quitRequested = false;
									} else {
										// The history holds at most 10 starts. Once it is full the
										// count stays at 9, so each new entry overwrites the last
										// slot.
										dialogHistory[dialogHistoryCount++] = (short) dialogLineStart;
										if (dialogHistoryCount == 10) {
											dialogHistoryCount--;
										}
										dialogLineStart = dialogLineEnd;
										dialogLine++;
										dialogLines[dialogLine] = prepareLine(dialogLines[dialogLine]);
										dialogTimer = 100;
										dialogDirty = true;
										viewY = 0;
										viewHeight = 128;
									}
									needsRedraw = true;
								}
							}
							if ((keysPressed & 0x4000) != 0) {
								dialogSkipAll = true;
							}
							updateActors();
							return;
						}
						break;
					}
					if (phase == 1) {
						updateState(index - 1, 1);
						if (index == stateTop) {
							if (!dialogReady) {
								return;
							}
							// dialogDirty is forced true here, so the dialog box is redrawn on
							// every paint.
							dialogDirty = true;
							if (fadeActive || dialogDirty) {
								String line = dialogLines[dialogLine];
								graphics.setClip(0, 0, 128, 128);
								if (line.length() > 0) {
									dialogDirty = false;
									graphics.setColor(16777215);
									graphics.fillRect(dialogBoxX, 74, dialogBoxWidth, 42);
									graphics.setColor(0);
									graphics.drawRect(dialogBoxX, 74, dialogBoxWidth - 1, 42);
									dialogLineEnd = dimFont.drawWrappedText(graphics, line, dialogTextX, 76, dialogTextWidth, 0, 10, 0);
									if (dialogPortrait != null) {
										dialogPortrait.draw(graphics);
									}
								}
								if (dialogQuestion) {
									drawSoftKeys(0, 2, -1);
								} else {
									drawSoftKeys(1, 2, -1);
								}
							}
							if (dialogQuestion) {
								drawQuestionBox(13);
							}
						}
						drawScene(graphics);
						return;
					}
					if (phase == 2) {
						dialogSkipAll = false;
						dialogQuestion = false;
						dialogHistoryCount = 0;
						dialogLineStart = 0;
						dialogTimer = 100;
						dialogLine = 0;
						dialogActive = true;
						advanceDialog = false;
						dialogHistory = new short[10];
						beginOverlay();
						for (int actor = 0; actor < 7; actor++) {
							actorInDialog[actor] = true;
							actorTargetX[actor] = actorX[actor];
							actorTargetY[actor] = actorY[actor];
							actorSpeed[actor] = 1;
						}
						dialogPortrait = null;
						for (int actor = 0; actor < 7; actor++) {
							if (actor != 0 && actors[actor] != null) {
								faceActor(actor, 0);
								faceActor(0, actor);
							}
							if (actors[actor] != null) {
								lockActor(actor);
							}
						}
						String text;
						// A "[L" prefix links to a further text entry
						if ((text = getText(7, dialogId)).indexOf("[L") > -1) {
							int parseInt = Integer.parseInt(text.substring(2, 5));
							text = new StringBuffer().append(text.substring(6)).append(getText(7, parseInt)).toString();
						}
						if (eventMode == 1) {
							// Every "%t" is replaced with the formatted event time; the search
							// restarts on the rebuilt string each time.
							for (int indexOf = text.indexOf("%t"); indexOf > -1; indexOf = (text = new StringBuffer()
									.append(text.substring(0, indexOf)).append(formatTime(eventTime))
									.append(text.substring(indexOf + "%t".length())).toString()).indexOf("%t")) {}
						}
						if (dialogArgs != null) {
							text = formatText(text, dialogArgs);
						}
						portraitQueueCount = 0;
						actorQueueCount = 0;
						keepActors = false;
						int length = text.length();
						// Collect the actors and portraits that the dialog's tags need
						scan: for (int position = 0; position < length; position++) {
							char charAt;
							if ((charAt = text.charAt(position)) == '[') {
								switch (text.charAt(position + 1)) {
									case 'K':
										keepActors = true;
										break;
									case 'N':
										{
											int actor = text.charAt(position + 2) - 48;
											if (actors[actor] == null) {
												actorQueue[actorQueueCount++] = (byte) actor;
											}
											break;
										}
									case 'P':
										{
											char charAt1;
											if ((charAt1 = text.charAt(position + 2)) != 'C') {
												int portraitId;
												if (charAt1 == 'V') {
													portraitId = dialogCharacter;
												} else if ((portraitId = charAt1 - 48) == 0) {
													portraitId = playerCharacter;
												}
												if (portraits[portraitId] == null) {
													int unique = 1;
													for (int queued = 0; queued < portraitQueueCount; queued++) {
														if (portraitQueue[queued] == portraitId) {
															unique = 0;
															break;
														}
													}
													// A portrait is queued once even if several tags ask
													// for it.
													if (unique != 0) {
														portraitQueue[portraitQueueCount++] = (byte) portraitId;
													}
												}
											}
											break;
										}
									case 'l':
										{
											int location;
											if ((location = text.charAt(position + 2) - 48) != currentLocation) {
												break scan;
											}
											break;
										}
									default:
										break;
								}
							}
						}
						dialogReady = false;
						setDialogText(text);
						resetKeys();
						return;
					}
					if (phase == 3) {
						menuQuestion = null;
						menuOptions = null;
						dialogLines = null;
						dialogPortrait = null;
						dialogHistory = null;
						dialogArgs = null;
						endOverlay();
						for (int actor = 0; actor < 7; actor++) {
							actorInDialog[actor] = false;
							unlockActor(actor);
							restoreActorPose(actor);
							// With keepActors set, scheduled actors that belong to another
							// location are hidden again once the dialog ends.
							if (actor != 0 && keepActors && isActorScheduled(actor) && !isActorAtLocation(actor, currentLocation)) {
								setActorVisible(actor, 2, false);
							}
						}
						setSceneLocked(false);
						dialogFinished = true;
						// dialogActive stays true when the target location has a non-zero flag, so
						// the dialog can continue there.
						if (locationFlags[targetLocation] == 0) {
							dialogActive = false;
						}
						fadeActive = false;
						return;
					}
					if (phase == 4) {
						beginOverlay();
						return;
					}
					break;
				case 52:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop) {
							switch (prepPhase) {
								case 0:
									if (keepActors) {
										for (int actor = 0; actor < 7; actor++) {
											if (hasActorFlag(actor, 2) && actor != 0 && !isActorScheduled(actor)) {
												setActorMode(actor, 2);
											}
										}
									}
									System.gc();
									prepPhase++;
									break;
								case 1:
									// Portraits load one per visit to state 11, last queued first.
									// This phase repeats until the queue is empty.
									if (portraitQueueCount > 0) {
										portraitToLoad = portraitQueue[portraitQueueCount - 1];
										portraitQueueCount--;
										pushState(11);
										break;
									}
									prepPhase++;
									break;
								case 2:
									if (actorQueueCount > 0) {
										for (int queued = 0; queued < actorQueueCount; queued++) {
											addActor(actorQueue[queued]);
										}
										actorQueueCount = 0;
										spawnMirrored = true;
										pushState(12);
									}
									prepPhase++;
									break;
								case 3:
									layoutDialog();
									dialogReady = true;
									firstLinePending = true;
									popState();
									break;
								default:
									break;
							}
							return;
						}
						break;
					}
					if (phase == 1) {
						updateState(index - 1, 1);
						if (index == stateTop) {
							drawBusyScreen();
							return;
						}
						break;
					}
					if (phase == 2) {
						prepPhase = 0;
						return;
					}
					if (phase == 3) {
						resetKeys();
						return;
					}
					if (phase == 4) {
						beginOverlay();
						return;
					}
					break;
				case 56:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop) {
							int selection;
							if ((selection = handleMenuInput(menuOptions.length, index, 262148, 2097408, -1)) == -1) {
								popState();
								return;
							}
							if (selection >= 0) {
								popState();
								// The extra last option, offered only to character 4 at location
								// 5, starts the ending instead of travelling.
								if (currentLocation == 5 && playerCharacter == 4 && selection == travelOptionCount) {
									prepareEnding();
									startCutscene(15, 1, 0);
									triggerEvent(0, 3);
									return;
								}
								// Selections map back to locations by counting the unlocked
								// locations other than the current one. Example: current 1 and
								// unlocked 0, 2, 4 give options [0, 2, 4], so selection 1 is
								// location 2.
								travelOptionCount = 0;
								for (int location = 0; location < 6; location++) {
									if (currentLocation != location && locationsUnlocked[location] == 1) {
										if (travelOptionCount == selection) {
											if (currentLocation != location) {
												targetLocation = location;
												locationReady = false;
												locationEntered = false;
												return;
											}
											break;
										}
										travelOptionCount++;
									}
								}
							}
						}
						break;
					}
					if (phase == 1) {
						updateState(index - 1, 1);
						drawQuestionBox(13);
						drawSoftKeys(0, 2, -1);
						return;
					}
					if (phase == 2) {
						menuCursor[index] = 0;
						menuQuestion = getText(0, 30);
						String prefix = new StringBuffer().append(getText(0, 31)).append(" ").toString();
						travelOptionCount = 0;
						for (int location = 0; location < 6; location++) {
							if (currentLocation != location && locationsUnlocked[location] == 1) {
								travelOptionCount++;
							}
						}
						if (currentLocation == 5 && playerCharacter == 4) {
							menuOptions = new String[travelOptionCount + 1];
							menuOptions[travelOptionCount] = new StringBuffer().append(prefix).append(menuTexts[14]).toString();
						} else {
							menuOptions = new String[travelOptionCount];
						}
						travelOptionCount = 0;
						for (int location = 0; location < 6; location++) {
							if (currentLocation != location && locationsUnlocked[location] == 1) {
								menuOptions[travelOptionCount++] = getLocationName(location);
							}
						}
						beginOverlay();
						resetKeys();
						return;
					}
					if (phase == 3) {
						menuQuestion = null;
						menuOptions = null;
						// Leaving travel marks the action finished, so the action state below can
						// close.
						actionFinished = true;
						endOverlay();
						return;
					}
					if (phase == 4) {
						beginOverlay();
						return;
					}
					break;
				case 58:
					if (phase == 0) {
						if (index == stateTop) {
							int selection;
							if ((selection = handleMenuInput(menuOptions.length, index, 262148, 2097408, -1)) == -1) {
								popState();
								return;
							}
							if (selection == 0) {
								// Yes from the pause menu resets progress and returns to the menu,
								// unless quitting.
								if (confirmFromPause) {
									resetProgress = true;
									if (!confirmQuit) {
										setRootState(1);
									}
								}
								if (confirmQuit) {
									quitRequested = true;
									// Clearing running ends the main loop.
									running = false;
									return;
								}
								if (confirmNewGame) {
									setRootState(40);
									return;
								}
								break;
							}
							if (selection == 1) {
								popState();
								if (stateStack[stateTop] == 1) {
									playMenuMusic = true;
									return;
								}
							}
						}
						break;
					}
					if (phase == 4) {
						needsRedraw = true;
						return;
					}
					if (phase == 1) {
						graphics.setClip(0, 0, 128, 128);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 128, 128);
						drawQuestionBox(13);
						drawSoftKeys(0, 2, -1);
						return;
					}
					if (phase == 2) {
						if (confirmNewGame) {
							confirmQuestion = getText(0, 5);
						} else if (confirmQuit) {
							confirmQuestion = getText(0, 28);
						} else {
							confirmQuestion = getText(0, 29);
						}
						// The cursor defaults to option 1, so an accidental confirm picks the
						// second answer.
						menuCursor[index] = 1;
						needsRedraw = true;
						menuQuestion = confirmQuestion;
						menuOptions = yesNoOptions;
						return;
					}
					if (phase == 3) {
						menuQuestion = null;
						menuOptions = null;
						confirmQuestion = null;
						confirmFromPause = false;
						confirmNewGame = false;
						confirmQuit = false;
						return;
					}
					break;
				case 64:
					handleScreen64(phase, index);
					return;
				case 65:
					if (phase == 0) {
						updateState(index - 1, 0);
						// Phase 9 reads progress and rebuilds page 0 so item 0 reflects the save.
						// Phase 11 loads the "new" badge, and phase 12 pops.
						if (loadPhase == 9) {
							if (storageAvailable || resetProgress) {
								loadProgress();
							}
							if (resetProgress) {
								saveProgress();
							}
							if (menuPage == 0) {
								menuPage = 0;
								if (menuPage == 0) {
									boolean hasSave = hasSavedGame();
									int count = 9;
									if (!hasSave) {
										count--;
									}
									if (!cheatsUnlocked) {
										count--;
									}
									menuIds = new byte[count];
									menuLabels = new String[count];
									int slot = 0;
									for (int item = 0; item < 9; item++) {
										if (item != 0 && item != 8 || item == 0 && hasSave || item == 8 && cheatsUnlocked) {
											menuIds[slot] = (byte) item;
											menuLabels[slot] = mainMenuItems[item];
											slot++;
										}
									}
								} else {
									menuIds = new byte[4];
									menuLabels = new String[4];
									for (int item = 0; item < 4; item++) {
										menuIds[item] = (byte) item;
										if (modeUnlocked[item] == 1) {
											menuLabels[item] = modeNames[item];
										} else {
											menuLabels[item] = getText(0, 87);
										}
									}
								}
								menuCursor[stateTop] = 0;
								menuScroll = 0;
								needsRedraw = true;
							}
						}
						if (loadPhase == 11) {
							openPack(10, true);
							newIndicator = createSprite(6);
							closePack();
						}
						if (loadPhase == 12) {
							popState();
						}
						loadPhase++;
						return;
					}
					if (phase == 1) {
						drawLoadingScreen(loadPhase, 12);
						return;
					}
					if (phase == 2) {
						beginLoading();
						loadPhase = 0;
						return;
					}
					if (phase == 3) {
						endLoading();
						resetKeys();
						menuLoaded = true;
						playMenuMusic = true;
						// The menu sees menuLoaded set and plays its music on the next update.
						return;
					}
					break;
				case 66:
					handleScreen66(phase, index);
					return;
				case 68:
					if (phase == 0) {
						// While the screen is dark (phase 2) the state below is neither updated
						// nor painted.
						if (sleepPhase != 2) {
							updateState(index - 1, 0);
						}
						if (index == stateTop) {
							switch (sleepPhase) {
								case 0:
									if (sleepTimer >= 3) {
										setSleepPhase(1);
									}
									break;
								case 1:
									if (sleepTimer >= 10) {
										setSleepPhase(2);
									}
									break;
								case 2:
									if (sleepTimer == 1) {
										setGameTime(wakeTime);
										finishAction();
										actors[0].depth = getDepth(actorX[0], 2 + actorY[0]) - 1;
										sortActors();
										refreshActors();
									}
									setSleepPhase(3);
									break;
								case 3:
									if (!fadeActive) {
										popState();
									}
									break;
								default:
									break;
							}
							updateActors();
							sleepTimer++;
							return;
						}
						break;
					}
					if (phase == 1) {
						if (sleepPhase != 2) {
							updateState(index - 1, 1);
						}
						if (index == stateTop) {
							drawScene(graphics);
							if (sleepPhase == 2) {
								drawLoadingDots(mainFont, sleepTimer, 64, 64, 0, 1);
								return;
							}
						}
						break;
					}
					if (phase == 2) {
						beginOverlay();
						resetKeys();
						setSleepPhase(0);
						// Activity 14 uses variant 2 for character 3 and 1 for the others; other
						// activities pass -1.
						int variant = -1;
						if (currentActivity == 14) {
							if (playerCharacter == 3) {
								variant = 2;
							} else {
								variant = 1;
							}
						}
						startSleep(variant, activitySleepValues[currentActivity]);
						return;
					}
					if (phase == 3) {
						endOverlay();
						fadeActive = false;
						lastFrameTime = -1L;
						actionMessage = "";
						nightEventShown = false;
						dayEventShown = false;
						// Waking starts a new day: gift and interaction counts are cleared,
						// progress is saved and stamina is set to 40.
						dayCount++;
						startNewDay();
						interactionCounts = new byte[7][6];
						saveProgress();
						staminaLevel = 40;
						return;
					}
					if (phase == 4) {
						beginOverlay();
						return;
					}
					break;
				case 69:
					if (phase == 0) {
						updateState(index - 1, 0);
						// The portrait loads on the second update, so the busy screen is drawn
						// once first.
						if (loadPhase == 1) {
							stopSound();
							openPack(8, false);
							loadPortrait(profileCharacter);
							closePack();
							popState();
						}
						loadPhase++;
						return;
					}
					if (phase == 1) {
						drawBusyScreen();
						return;
					}
					if (phase == 2) {
						loadPhase = 0;
						return;
					}
					if (phase == 3) {
						portraitLoaded = true;
						resetKeys();
						return;
					}
					break;
				case 70:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop) {
							mascotSprite.animate();
							if ((keysPressed & 0x408020) != 0) {
								// Pops both this state and the objectives screen under it.
								popState();
								popState();
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						graphics.setColor(16777215);
						graphics.fillRect(14, 34, 100, 16);
						graphics.setColor(545965);
						graphics.fillRect(14, 50, 100, 44);
						graphics.setColor(16777215);
						graphics.fillRect(14, 33, 100, 1);
						graphics.fillRect(14, 94, 100, 1);
						graphics.fillRect(13, 33, 1, 62);
						graphics.fillRect(114, 33, 1, 62);
						graphics.setColor(0);
						graphics.fillRect(115, 36, 2, 61);
						graphics.fillRect(16, 95, 100, 2);
						dimFont.drawText(graphics, getText(0, 63), 64, 42, 0, 3);
						mascotSprite.draw(graphics);
						drawSoftKeys(-1, 2, 0);
						return;
					}
					if (phase == 2) {
						beginOverlay();
						mascotSprite = newSprite();
						mascotSprite.frames = actors[0].frames;
						mascotSprite.palette = actors[0].palette;
						mascotSprite.setAnimation(27);
						mascotSprite.setPosition(64, 91);
						resetKeys();
						return;
					}
					if (phase == 3) {
						mascotSprite = null;
						// The chapter's objectives are emptied on exit, so this screen cannot
						// appear again for the chapter.
						chapterObjectives[chapter] = new int[0];
						endOverlay();
						return;
					}
					if (phase == 4) {
						beginOverlay();
						// stateTop is lowered for a moment so the objectives screen below paints
						// as if it were on top, and then it is restored.
						stateTop--;
						updateState(index - 1, 1);
						stateTop++;
						return;
					}
					break;
				case 73:
					if (phase == 0) {
						if (index == stateTop) {
							int selection;
							if ((selection = handleMenuInput(menuOptions.length, index, 262148, 2097408, -1)) == 0) {
								storyStart = 0;
								resetProgress = true;
								setRootState(41);
								return;
							}
							if (selection == 1) {
								resetProgress = true;
								setRootState(1);
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						if (index == stateTop) {
							graphics.setColor(0);
							graphics.fillRect(0, 0, 128, 128);
							drawQuestionBox(13);
							drawSoftKeys(-1, 2, -1);
							return;
						}
						break;
					}
					if (phase == 2) {
						menuCursor[index] = 0;
						menuQuestion = getText(0, 65);
						menuOptions = yesNoOptions;
						beginOverlay();
						resetKeys();
						return;
					}
					if (phase == 3) {
						menuQuestion = null;
						menuOptions = null;
						endOverlay();
						return;
					}
					if (phase == 4) {
						beginOverlay();
						return;
					}
					break;
				case 74:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop && (keysPressed & 0x400020) != 0) {
							playSound(2, false);
							replaceState(1);
							// The title goes to the menu with its loader (65) on top, so menu
							// assets are ready before the menu runs.
							pushState(65);
							return;
						}
						break;
					}
					if (phase == 1) {
						if (index == stateTop) {
							graphics.setColor(2162688);
							graphics.fillRect(0, 0, 128, 54);
							graphics.setColor(16737536);
							graphics.fillRect(0, 74, 128, 54);
							logoSprite.setPosition(64, 64);
							logoSprite.draw(graphics);
							if ((frameCounter & 0xf) < 8) {
								mainFont.drawText(graphics, getText(0, 6), 64, 96, 0, 1);
								return;
							}
						}
						break;
					}
					if (phase == 2) {
						playSound(0, true);
						return;
					}
					if (phase == 3) {
						return;
					}
					break;
				case 75:
					if (phase == 0) {
						updateState(index - 1, 0);
						if (index == stateTop) {
							int selection;
							if ((selection = handleMenuInput(menuOptions.length, index, 262148, 2097408, -1)) == 0) {
								switch (gameMode) {
									case 0:
										finishMode0();
										break;
									case 1:
										finishMode1();
										break;
									case 2:
										finishMode2();
										break;
									case 3:
										finishMode3();
										break;
									default:
										break;
								}
								popState();
								// Finishing a mode plays sound 6 unless minigame 23 is now on top.
								if (stateStack[stateTop] != 23) {
									playSound(6, true);
									return;
								}
								break;
							}
							if (selection == 1) {
								setRootState(1);
								playMenuMusic = true;
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						redrawBelow = true;
						updateState(index - 1, 1);
						drawQuestionBox(13);
						drawSoftKeys(-1, 2, 0);
						return;
					}
					if (phase == 2) {
						menuCursor[index] = 0;
						menuQuestion = getText(0, 76);
						menuOptions = yesNoOptions;
						resetKeys();
						return;
					}
					if (phase == 3) {
						menuQuestion = null;
						menuOptions = null;
					}
					break;
				case 76:
					handleScreen76(phase, index);
					return;
				case 77:
					handleScreen77(phase, index);
					return;
				default:
					break;
			}
			return;
		}
	}
}
