import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Hashtable cache;
	public int depth;
	public int frameIndex;
	public int dirtyCount;
	public int lives;
	public int offsetX;
	public int offsetY;
	public int flags;
	public Object[] frames;
	public int frameCount;
	public short[] clipRect = new short[24];
	public int[] bounds;
	public static int lastKey;
	public static int timer;
	public static int cacheKey;
	public static short[][] spriteFrames;
	public static Sound[] sounds;
	public static int keyState;
	public static int keyState2;
	public volatile boolean painting;
	public static int blinkCounter;
	public static boolean interruptPending = false;
	public static boolean paused2 = false;
	public static Graphics graphics;
	public static int[] screenStack;
	public static int stackTop;
	public static boolean inGame;
	public static int currentItem;
	public static int pendingScreen;
	public static boolean allowSkip = false;
	public static int scrollOffset;
	public static int menuIndex;
	public static boolean mainViewActive;
	public static boolean gameWon;
	public static boolean gameLost;
	public static boolean locked;
	public static int difficulty;
	public static int leftTarget;
	public static int rightTarget;
	public static int stageStep;
	public static final int[] laneX;
	public static final byte[] laneDelays;
	public static final byte[] notesPerRound;
	public static final byte[] minSpawnGap;
	public static final byte[] maxSpawnGap;
	public static final byte[] minSpawnDelay;
	public static final byte[] maxSpawnDelay;
	public static GameCanvas leftBoard;
	public static GameCanvas mainBoard;
	public static GameCanvas rightBoard;
	public static int scrollTimer;
	public static int laneIndex;
	public static int catcherX;
	public static boolean bonusDone;
	public static boolean gameReady;
	public static byte spawnDelay;
	public static byte[] laneSpawnTimers = new byte[3];
	public static byte[] laneTimers = new byte[3];
	public static int[][] hitOffsets = new int[3][4];
	public static int[][] noteY = new int[3][4];
	public static byte[][] laneNotes = new byte[3][4];
	public static byte[] pendingNotes = new byte[3];
	public static byte[] targetNotes;
	public static int remaining;
	public static boolean extendedLayout;
	public static boolean sidebarDirty;
	public static int noteCount;
	public static int spawnCooldown;
	public static int state;
	public static int scrollIndex;
	public static int[] listY;
	public static int[] listSpeed;
	public static boolean chainFlag;
	public static int nextScene;
	public static GameCanvas font;
	public static boolean finishFlag;
	public static GameCanvas[] actionSprites;
	public static int[] unitX;
	public static int[] unitY;

	static {
		cache = new Hashtable(20);
		lastKey = -1;
		spriteFrames = new short[9][];
		screenStack = new int[8];
		// The lanes sit 20 px apart. The 10 px catcher step and the 5 px lane match in the catch
		// test rely on this spacing.
		laneX = new int[] { 10,
							 30,
							 50 };
		// Each lane has a different start delay, so the lanes do not begin spawning together.
		laneDelays = new byte[] { (byte)10,
								   (byte)15,
								   (byte)20 };
		notesPerRound = new byte[] { (byte)4,
									  (byte)5 };
		minSpawnGap = new byte[] { (byte)0,
									(byte)3 };
		maxSpawnGap = new byte[] { (byte)6,
									(byte)12 };
		minSpawnDelay = new byte[] { (byte)3,
									  (byte)0 };
		maxSpawnDelay = new byte[] { (byte)15,
									  (byte)9 };
	}

	/**
	 * endLevel moves to state 4. actionSprites[0] plays sequence 0 on a win and 26 on a loss.
	 */
	private static void endLevel() {
		if (GameCanvas.state == 0) {
			GameCanvas.locked = true;
		}
		GameCanvas.state = 4;
		if (GameCanvas.bonusDone) {
			GameCanvas.gameWon = true;
			GameCanvas.actionSprites[0].setSequence(0);
			return;
		}
		GameCanvas.gameLost = true;
		GameCanvas.actionSprites[0].setSequence(26);
	}

	private static void resetLevel() {
		GameCanvas.gameWon = false;
		GameCanvas.gameLost = false;
		// The delay starts at maxSpawnDelay, raised to at least minSpawnDelay: 15 for difficulty 0
		// and 9 for difficulty 1.
		GameCanvas.spawnDelay = (byte)Math.max(Math.min((int)GameCanvas.maxSpawnDelay[GameCanvas.difficulty], (int)GameCanvas.maxSpawnDelay[GameCanvas.difficulty]), (int)GameCanvas.minSpawnDelay[GameCanvas.difficulty]);
		// difficulty indexes the two-entry tables, so it must be 0 or 1. This gives 4 or 5
		// targets.
		GameCanvas.noteCount = GameCanvas.notesPerRound[GameCanvas.difficulty];
		GameCanvas.targetNotes = new byte[GameCanvas.noteCount];
		GameCanvas.listY = new int[GameCanvas.noteCount];
		GameCanvas.listSpeed = new int[GameCanvas.noteCount];
		// The slide-in starts with the last entry, and state 0 releases one more entry every 2
		// ticks.
		GameCanvas.scrollIndex = GameCanvas.noteCount - 1;
		for (int i = 0; i < GameCanvas.noteCount; ++i) {
			GameCanvas.targetNotes[i] = (byte)nextRandom(0, 11);
			GameCanvas.listY[i] = -20;
		}
		for (int k = 0; k < 3; ++k) {
			GameCanvas.laneSpawnTimers[k] = GameCanvas.spawnDelay;
			GameCanvas.laneTimers[k] = GameCanvas.laneDelays[k];
			// -1 marks an empty pending or lane slot.
			GameCanvas.pendingNotes[k] = -1;
			for (int j = 0; j < 4; ++j) {
				GameCanvas.laneNotes[k][j] = -1;
			}
		}
		for (int k = 0; k < 3; ++k) {
			for (int j = 0; j < 4; ++j) {
				GameCanvas.hitOffsets[k][j] = 0;
				GameCanvas.noteY[k][j] = 0;
			}
		}
		GameCanvas.bonusDone = false;
		GameCanvas.laneIndex = 1;
		GameCanvas.catcherX = GameCanvas.laneX[GameCanvas.laneIndex];
		// Two misses end the round. The same count sets how many icons the lives row draws.
		GameCanvas.remaining = 2;
		GameCanvas.extendedLayout = true;
		GameCanvas.sidebarDirty = true;
		GameCanvas.spawnCooldown = nextRandom(GameCanvas.minSpawnGap[GameCanvas.difficulty], GameCanvas.maxSpawnGap[GameCanvas.difficulty]);
		for (int i = 0; i < 7; ++i) {
			if (i != 0 && GameCanvas.actionSprites[i] != null) {
				GameCanvas.actionSprites[i].setFlag(65536, true);
			}
		}
		saveUnitState(0);
		GameCanvas.unitX[0] = 98;
		GameCanvas.unitY[0] = 99;
		GameCanvas.actionSprites[0].setSequence(19);
		GameCanvas.state = 0;
		GameCanvas.scrollTimer = 0;
	}

	// n selects the phase: 0 update, 1 paint, 2 enter, 3 leave, 4 resume; n2 is the screen's stack position
	private static void updateState2(final int n, final int n2) {
		if (n == 0) {
			boolean interrupted;
			// An interrupt opens screen 27 unless 27 or 10 is already on top. The rest of this
			// frame's update is dropped.
			if (GameCanvas.interruptPending) {
				if (GameCanvas.screenStack[GameCanvas.stackTop] != 27 && GameCanvas.screenStack[GameCanvas.stackTop] != 10) {
					pushState(27);
				}
				GameCanvas.interruptPending = false;
				interrupted = true;
			}
			else {
				interrupted = false;
			}
			if (interrupted) {
				return;
			}
			// A screen that is not on top still gets one update passed down while paused2 and
			// gameReady are set, and then paused2 is cleared.
			if (n2 != GameCanvas.stackTop && GameCanvas.paused2 && GameCanvas.gameReady) {
				dispatchEvent(n2 - 1, 0);
				GameCanvas.paused2 = false;
			}
			if (n2 != GameCanvas.stackTop) {
				GameCanvas.sidebarDirty = true;
				return;
			}
			// The screen below is updated before this one.
			dispatchEvent(n2 - 1, 0);
			if (!GameCanvas.gameReady) {
				pushState(15);
				return;
			}
			GameCanvas.mainBoard.advanceFrame();
			switch (GameCanvas.state) {
				case 0: {
					// slide the target list in from the top
					for (int n5 = GameCanvas.scrollIndex; n5 < GameCanvas.noteCount; ++n5) {
						final int[] listSpeed2 = GameCanvas.listSpeed;
						final int n3 = n5;
						listSpeed2[n3] += 3;
						final int[] listY2 = GameCanvas.listY;
						final int n4 = n5;
						listY2[n4] += GameCanvas.listSpeed[n5];
						// Each entry accelerates by 3 per tick until it reaches its slot at 12 +
						// 20*index, so entry 2 stops at 52. State 1 begins when entry 0, the last
						// one released, lands.
						if (GameCanvas.listY[n5] >= 12 + n5 * 20) {
							GameCanvas.listY[n5] = 12 + n5 * 20;
							if (n5 == 0) {
								GameCanvas.state = 1;
							}
							else {
								GameCanvas.sidebarDirty = true;
							}
						}
					}
					if (GameCanvas.scrollIndex > 0) {
						++GameCanvas.scrollTimer;
						if (GameCanvas.scrollTimer >= 2) {
							--GameCanvas.scrollIndex;
							GameCanvas.scrollTimer = 0;
						}
					}
					// A key press snaps every entry to its slot and starts play at once.
					if ((GameCanvas.keyState & 0x400020) != 0x0) {
						int n6 = 12;
						for (int j = 0; j < GameCanvas.noteCount; ++j) {
							GameCanvas.listY[j] = n6;
							n6 += 20;
						}
						GameCanvas.state = 2;
						GameCanvas.sidebarDirty = true;
						break;
					}
					break;
				}
				case 1: {
					if ((GameCanvas.keyState & 0x400020) != 0x0) {
						GameCanvas.state = 2;
						GameCanvas.sidebarDirty = true;
						break;
					}
					break;
				}
				case 2: {
					boolean b = true;
					for (int k = 0; k < 3; ++k) {
						// 100 is a parked value. Each lane alternates between laneTimers counting
						// down to a spawn and laneSpawnTimers counting down to the drop, and the
						// idle timer is held at 100.
						if (GameCanvas.laneTimers[k] >= 100) {
							b = false;
							break;
						}
					}
					// keep the three lanes from spawning at the same moment
					if (b) {
						// Lane 0 is delayed by 5 when it is within 4 ticks of both other lanes.
						// This only happens when no lane is parked.
						final int b2 = GameCanvas.laneTimers[0] - GameCanvas.laneTimers[1];
						if (Math.abs(b2) < 4 && Math.abs(GameCanvas.laneTimers[0] - GameCanvas.laneTimers[2]) < 4) {
							final byte[] laneTimers = GameCanvas.laneTimers;
							final int n7 = 0;
							laneTimers[n7] += 5;
						}
					}
					for (int l = 0; l < 3; ++l) {
						if (GameCanvas.laneTimers[l] < 100) {
							--GameCanvas.laneTimers[l];
							int n8 = 0;
							for (int n9 = 0; n9 < 3; ++n9) {
								if (GameCanvas.laneTimers[n9] < 5 && GameCanvas.laneTimers[n9] >= 0) {
									++n8;
								}
							}
							// n8 counts the lanes whose timer is in 0..4. A lane may not fire
							// while all three are that close.
							if (GameCanvas.laneTimers[l] < 0 && n8 < 3) {
								// After spawnCooldown decoys, the next pending note is drawn from
								// the target list and the cooldown is re-rolled.
								if (GameCanvas.spawnCooldown <= 0) {
									final int nextRandom = nextRandom(0, GameCanvas.noteCount - 1);
									GameCanvas.pendingNotes[l] = GameCanvas.targetNotes[nextRandom];
									GameCanvas.spawnCooldown = nextRandom(GameCanvas.minSpawnGap[GameCanvas.difficulty], GameCanvas.maxSpawnGap[GameCanvas.difficulty]);
								}
								else {
									int nextRandom2 = nextRandom(0, 11);
									// This loop ends because targetNotes holds at most 5 of the 12
									// note values (0..11), so wrapping with % 12 always reaches a
									// free value.
									while (containsNote(nextRandom2)) {
										nextRandom2 = (nextRandom2 + 1) % 12;
									}
									GameCanvas.pendingNotes[l] = (byte)nextRandom2;
									--GameCanvas.spawnCooldown;
								}
								GameCanvas.laneSpawnTimers[l] = GameCanvas.spawnDelay;
								GameCanvas.laneTimers[l] = 100;
							}
						}
						if (GameCanvas.laneSpawnTimers[l] < 100) {
							--GameCanvas.laneSpawnTimers[l];
							if (GameCanvas.laneSpawnTimers[l] < 0) {
								GameCanvas.laneTimers[l] = GameCanvas.laneDelays[l];
								GameCanvas.laneSpawnTimers[l] = 100;
								// Each lane keeps 4 slots. The oldest note, in slot 3, is dropped,
								// and the new note enters slot 0 at y=15 with zero speed.
								for (int n10 = 3; n10 > 0; --n10) {
									GameCanvas.hitOffsets[l][n10] = GameCanvas.hitOffsets[l][n10 - 1];
									GameCanvas.noteY[l][n10] = GameCanvas.noteY[l][n10 - 1];
									GameCanvas.laneNotes[l][n10] = GameCanvas.laneNotes[l][n10 - 1];
								}
								GameCanvas.laneNotes[l][0] = GameCanvas.pendingNotes[l];
								GameCanvas.hitOffsets[l][0] = 0;
								GameCanvas.noteY[l][0] = 15;
							}
						}
					}
					// Notes fall under gravity: speed grows by 2 each tick and y grows by the
					// speed, so a note starting at y=15 sits at 15+k(k+1) after k ticks. Only k=9
					// (y=105) falls inside the 102..116 catch window; k=8 gives 87 and k=10 gives
					// 125, so each note has exactly one tick to be caught.
					for (int n11 = 0; n11 < 3; ++n11) {
						for (int n12 = 0; n12 < 4; ++n12) {
							GameCanvas.hitOffsets[n11][n12] += 2;
							final int[] array = GameCanvas.noteY[n11];
							final int n13 = n12;
							array[n13] += GameCanvas.hitOffsets[n11][n12];
							// a falling note reaches the catcher in its lane
							if (Math.abs(GameCanvas.catcherX - GameCanvas.laneX[n11]) < 5 && GameCanvas.noteY[n11][n12] >= 102 && GameCanvas.noteY[n11][n12] <= 116) {
								final byte b3 = GameCanvas.laneNotes[n11][n12];
								boolean b4 = false;
								// Removes the first match by shifting each later entry back one.
								// The list ends at the first -1, which is tested before the
								// comparison, so an empty slot (-1) never counts as a catch.
								// Example: [3,7,9,1] catching 7 gives [3,9,1,-1] with noteCount 3.
								for (int n14 = 0; n14 < GameCanvas.targetNotes.length; ++n14) {
									if (b4) {
										GameCanvas.targetNotes[n14 - 1] = GameCanvas.targetNotes[n14];
									}
									if (GameCanvas.targetNotes[n14] == -1) {
										break;
									}
									if (!b4 && GameCanvas.targetNotes[n14] == b3) {
										b4 = true;
										// Catching a target shortens spawnDelay by 3, clamped to
										// the difficulty's range. For difficulty 0 the delay goes
										// 15, 12, 9 and stops at 3.
										GameCanvas.spawnDelay = (byte)Math.max(Math.min(GameCanvas.spawnDelay - 3, (int)GameCanvas.maxSpawnDelay[GameCanvas.difficulty]), (int)GameCanvas.minSpawnDelay[GameCanvas.difficulty]);
										--GameCanvas.noteCount;
										GameCanvas.sidebarDirty = true;
										GameCanvas.mainBoard.setSequence(1);
									}
								}
								if (b4) {
									// noteCount has already been lowered, so this writes the new
									// -1 terminator right after the last kept entry.
									GameCanvas.targetNotes[GameCanvas.noteCount] = -1;
								}
								if (!b4) {
									// Any other catch lengthens the delay by 3 within the same
									// range. A real note (>= 0) also costs one of remaining, and
									// while some remain the target list is re-rolled to full
									// length. That fits because the array was sized to
									// notesPerRound.
									GameCanvas.spawnDelay = (byte)Math.max(Math.min(GameCanvas.spawnDelay + 3, (int)GameCanvas.maxSpawnDelay[GameCanvas.difficulty]), (int)GameCanvas.minSpawnDelay[GameCanvas.difficulty]);
									if (b3 >= 0) {
										--GameCanvas.remaining;
										if (GameCanvas.remaining > 0) {
											GameCanvas.noteCount = GameCanvas.notesPerRound[GameCanvas.difficulty];
											for (int n15 = 0; n15 < GameCanvas.noteCount; ++n15) {
												GameCanvas.targetNotes[n15] = (byte)nextRandom(0, 11);
											}
										}
										GameCanvas.extendedLayout = true;
										GameCanvas.sidebarDirty = true;
										GameCanvas.mainBoard.setSequence(2);
									}
								}
							}
							// Slots run newest first, so once one slot is past 116 the older slots
							// behind it are lower still. They are left as they are and are not
							// drawn again.
							if (GameCanvas.noteY[n11][n12] > 116) {
								break;
							}
						}
					}
					if ((GameCanvas.keyState & 0x80010) != 0x0) {
						if (GameCanvas.laneIndex > 0) {
							--GameCanvas.laneIndex;
						}
					}
					else if ((GameCanvas.keyState & 0x100040) != 0x0 && GameCanvas.laneIndex < 2) {
						++GameCanvas.laneIndex;
					}
					// A skip goes straight to the won result and bypasses the animation wait in
					// state 3.
					if (GameCanvas.allowSkip && (GameCanvas.keyState2 & 0x400) != 0x0) {
						GameCanvas.bonusDone = true;
						GameCanvas.state = 4;
					}
					// The catcher moves 10 px per tick. The lanes are 20 px apart at multiples of
					// 10, so it stops exactly on a lane after two ticks.
					if (GameCanvas.catcherX < GameCanvas.laneX[GameCanvas.laneIndex]) {
						GameCanvas.catcherX += 10;
					}
					else if (GameCanvas.catcherX > GameCanvas.laneX[GameCanvas.laneIndex]) {
						GameCanvas.catcherX -= 10;
					}
					// The round is won when every target is caught and lost when remaining runs
					// out. State 3 then waits for mainBoard's animation to finish before calling
					// endLevel.
					if (GameCanvas.noteCount <= 0) {
						GameCanvas.bonusDone = true;
						GameCanvas.state = 3;
					}
					else if (GameCanvas.remaining <= 0) {
						GameCanvas.bonusDone = false;
						GameCanvas.state = 3;
					}
					if (GameCanvas.mainBoard.isLastFrame()) {
						GameCanvas.mainBoard.setSequence(0);
						break;
					}
					break;
				}
				case 3: {
					if (GameCanvas.mainBoard.isLastFrame()) {
						endLevel();
						break;
					}
					break;
				}
				case 4: {
					processPending();
					if ((GameCanvas.keyState & 0x408020) != 0x0) {
						// The result is recorded first. A won round then goes to leftTarget and a
						// lost one to rightTarget via screen 51, unless the target is negative or
						// 188.
						markTask(1, GameCanvas.bonusDone);
						if (GameCanvas.finishFlag) {
							GameCanvas.sidebarDirty = true;
							pushState(75);
							break;
						}
						if (GameCanvas.bonusDone) {
							popState();
							if (GameCanvas.leftTarget >= 0 && GameCanvas.leftTarget != 188) {
								GameCanvas.actionSprites[0].setSequence(3);
								GameCanvas.nextScene = GameCanvas.leftTarget;
								pushState(51);
								break;
							}
							break;
						}
						else {
							popState();
							if (GameCanvas.rightTarget >= 0 && GameCanvas.rightTarget != 188) {
								GameCanvas.actionSprites[0].setSequence(3);
								GameCanvas.nextScene = GameCanvas.rightTarget;
								pushState(51);
								break;
							}
							break;
						}
					}
					break;
				}
			}
			// Key bit 0x4000 opens screen 27 in every state except the result.
			if (GameCanvas.state != 4 && (GameCanvas.keyState & 0x4000) != 0x0) {
				pushState(27);
				return;
			}
		}
		else if (n == 1) {
			dispatchEvent(n2 - 1, 1);
			if (GameCanvas.gameReady) {
				if (GameCanvas.state != 1 && GameCanvas.state != 0) {
					GameCanvas.graphics.setColor(2065407);
					GameCanvas.graphics.fillRect(1, 1, 62, 20);
					GameCanvas.graphics.setColor(545965);
					GameCanvas.graphics.fillRect(1, 23, 62, 92);
				}
				else {
					GameCanvas.graphics.setColor(545965);
					GameCanvas.graphics.fillRect(1, 1, 62, 114);
				}
				GameCanvas.graphics.setColor(545965);
				// The sidebar is repainted only while sidebarDirty is set, and the flag is cleared
				// once the list is drawn. Any change to the list must set it.
				if (GameCanvas.sidebarDirty) {
					GameCanvas.graphics.fillRect(64, 1, 19, 114);
				}
				GameCanvas.graphics.setColor(16777215);
				GameCanvas.graphics.fillRect(0, 0, 83, 1);
				GameCanvas.graphics.fillRect(1, 115, 83, 1);
				if (GameCanvas.state != 1 && GameCanvas.state != 0) {
					GameCanvas.graphics.fillRect(1, 21, 62, 2);
				}
				GameCanvas.graphics.fillRect(0, 0, 1, 117);
				GameCanvas.graphics.fillRect(83, 0, 1, 115);
				GameCanvas.graphics.fillRect(63, 0, 2, 115);
				GameCanvas.graphics.fillRect(62, 115, 22, 1);
				// The lives row is drawn at x=90, 102, ... only when this flag is set, and the
				// flag is then cleared. Any change to remaining must also set extendedLayout.
				if (GameCanvas.extendedLayout) {
					int n16 = 90;
					for (int n17 = 0; n17 < GameCanvas.remaining; ++n17) {
						GameCanvas.rightBoard.setOrigin(n16, 103);
						GameCanvas.rightBoard.drawResource(GameCanvas.graphics);
						n16 += 12;
					}
					GameCanvas.extendedLayout = false;
				}
				if (GameCanvas.sidebarDirty) {
					for (int n18 = 0; n18 < GameCanvas.noteCount; ++n18) {
						GameCanvas.leftBoard.setSequence(GameCanvas.targetNotes[n18]);
						GameCanvas.leftBoard.setOrigin(73, GameCanvas.listY[n18]);
						GameCanvas.leftBoard.drawResource(GameCanvas.graphics);
					}
					GameCanvas.sidebarDirty = false;
				}
				switch (GameCanvas.state) {
					case 0:
					case 1: {
						GameCanvas.font.drawTextBounded(GameCanvas.graphics, readString(0, 39), 32, 47, 60, 0, 0, 3);
						if ((GameCanvas.blinkCounter & 0x3) < 2) {
							GameCanvas.font.drawTextBounded(GameCanvas.graphics, readString(0, 50), 32, 112, 60, 0, 0, 33);
							break;
						}
						break;
					}
					case 2: {
						GameCanvas.graphics.fillRect(21, 23, 1, 92);
						GameCanvas.graphics.fillRect(42, 23, 1, 92);
						for (int n19 = 0; n19 < 3; ++n19) {
							// A pending note is shown in the header at y=10 while its lane waits
							// for the drop, that is while laneTimers is parked at 100.
							if (GameCanvas.pendingNotes[n19] >= 0 && GameCanvas.pendingNotes[n19] > -1 && GameCanvas.laneTimers[n19] >= 100) {
								GameCanvas.leftBoard.setSequence(GameCanvas.pendingNotes[n19]);
								GameCanvas.leftBoard.setOrigin(GameCanvas.laneX[n19], 10);
								GameCanvas.leftBoard.drawResource(GameCanvas.graphics);
							}
						}
						for (int n20 = 0; n20 < 3; ++n20) {
							// Drawing stops at the first slot below y=109, which matches the
							// newest-first order.
							for (int n21 = 0; n21 < 4 && GameCanvas.noteY[n20][n21] <= 109; ++n21) {
								if (GameCanvas.laneNotes[n20][n21] > -1) {
									GameCanvas.leftBoard.setSequence(GameCanvas.laneNotes[n20][n21]);
									GameCanvas.leftBoard.setOrigin(GameCanvas.laneX[n20], GameCanvas.noteY[n20][n21]);
									GameCanvas.leftBoard.drawResource(GameCanvas.graphics);
								}
							}
						}
						GameCanvas.mainBoard.setOrigin(GameCanvas.catcherX + GameCanvas.laneIndex, 109);
						GameCanvas.mainBoard.drawResource(GameCanvas.graphics);
						break;
					}
					case 3: {
						GameCanvas.mainBoard.setOrigin(GameCanvas.catcherX, 109);
						GameCanvas.mainBoard.drawResource(GameCanvas.graphics);
						break;
					}
					case 4: {
						final String s = GameCanvas.bonusDone ? readString(0, 43) : readString(0, 44);
						GameCanvas.font.drawText(GameCanvas.graphics, s, 32, 67, 0, 3);
						break;
					}
				}
			}
			if (n2 == GameCanvas.stackTop) {
				switch (GameCanvas.state) {
					case 4: {
						GameCanvas.sidebarDirty = true;
						drawButtons(-1, 2, 0);
						break;
					}
					case 0:
					case 1:
					case 2:
					case 3: {
						drawButtons(3, -1, 0);
						break;
					}
				}
				return;
			}
		}
		else if (n == 2) {
			// resetLevel runs before enterState and gameReady is cleared, so the first update
			// pushes screen 15.
			resetLevel();
			GameCanvas.gameReady = false;
			enterState();
			GameCanvas.mainViewActive = false;
		}
		else if (n == 3) {
			// Boards are set to null after release, so a second leave skips them.
			if (GameCanvas.leftBoard != null) {
				GameCanvas.leftBoard.release();
				GameCanvas.leftBoard = null;
			}
			if (GameCanvas.mainBoard != null) {
				GameCanvas.mainBoard.release();
				GameCanvas.mainBoard = null;
			}
			if (GameCanvas.rightBoard != null) {
				GameCanvas.rightBoard.release();
				GameCanvas.rightBoard = null;
			}
			exitState();
			GameCanvas.mainViewActive = true;
			GameCanvas.targetNotes = null;
			GameCanvas.listY = null;
			GameCanvas.listSpeed = null;
			// This undoes resetLevel: unit 0 is restored from saveUnitState and flag 65536 is
			// cleared on sprites 1..6.
			restoreUnitState(0);
			clearVelocity(0);
			for (int n22 = 0; n22 < 7; ++n22) {
				if (n22 != 0) {
					if (GameCanvas.actionSprites[n22] != null) {
						GameCanvas.actionSprites[n22].setFlag(65536, false);
					}
				}
			}
		}
		else if (n == 4) {
			enterState();
			GameCanvas.mainViewActive = false;
			// On resume, the lives row and the sidebar are redrawn in full.
			GameCanvas.extendedLayout = true;
			GameCanvas.sidebarDirty = true;
			GameCanvas.inGame = true;
		}
	}

	private static boolean containsNote(final int n) {
		for (int i = 0; i < GameCanvas.targetNotes.length; ++i) {
			if (GameCanvas.targetNotes[i] == n) {
				return true;
			}
		}
		return false;
	}

	private static void advanceStage(final int n) {
		if (n == 0) {
			// stageStep counts update calls. The update that sees 3 sets chainFlag and pops the
			// screen, and phase 2 resets the count.
			if (GameCanvas.stageStep != 1 && GameCanvas.stageStep == 3) {
				GameCanvas.chainFlag = true;
				popState();
			}
			++GameCanvas.stageStep;
		}
		else if (n == 1) {
			renderStage(GameCanvas.stageStep, 3);
		}
		else if (n == 2) {
			GameCanvas.stageStep = 0;
			closeStage();
		}
		else if (n == 3) {
			unloadStage();
			resumeGame();
		}
	}

}
