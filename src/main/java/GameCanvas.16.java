import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static Hashtable cache = new Hashtable(20);
	public static int mode;
	public int cursorX;
	public int cursorY;
	public int depth;
	public int speed;
	public int colorIndex;
	public byte keyBuffer[];
	public int frameCounter;
	public Object frames[];
	public short clipRect[] = new short[24];
	public static int tick;
	public static boolean dirty;
	public static int keyState;
	public static int COSTCD;
	public static int lastKey;
	public static boolean paused = false;
	public static boolean exitRequested = false;
	public static long lastFrameTime = -1L;
	public static int screenStack[] = new int[8];
	public static int currentItem;
	public static boolean loading = false;
	public static String mapName;
	public static String statusText;
	public static String[] textLines;
	public static byte[] levelData;
	public static byte[] eventData;
	public static int[] spriteIds;
	public static byte[] unitChunks;
	public static byte[] spriteData;
	public static byte[] attackBonus;
	public static int[] spellTargets;
	public static int boundsLeft;
	public static int boundsTop;
	public static int boundsRight;
	public static int boundsBottom;
	public static int boundsStep;
	public static Object[] loadedObjects = null;
	public static short[] baseStats;
	public static int dayTime;
	public static short summonedMask;
	public static String titleText;
	public static Image cursorImage;
	public static int spellIndex;
	public static byte[] colorIndices;
	public static int activeUnit;
	public static boolean selectionChanged;
	public static boolean actionBlocked;
	public static boolean scriptActive;
	public static int[] updateQueue;
	public static int hpIndex;
	public static byte[][][] cellLayers;
	public static GameCanvas[] itemSprites;
	public static int mapWidth;
	public static int mapHeight;
	public static int groundTypeAt;
	public static boolean autoAssign;
	public static byte[] neighborOffsets;
	public static int actionCount2;
	public static int clock;
	public static byte[][] classSlots;
	public static byte pairCounter;
	public static byte pairIndex;
	public static int playerX;
	public static int spawnParam1;
	public static byte[] directionSpeeds;
	public static GameCanvas[] activeUnits;
	public static int[] axisPos;
	public static int[] ayisPos;
	public static int[] velocityX;
	public static int[] velocityY;
	public static byte[][] chunksP;
	public static boolean[] immobile;
	public static int[] unitSide;
	public static int[] routeTarget;
	public static int[] routeStep;
	public static int[] waitTimer;
	public static int[] maxSpeedX;
	public static int[] maxSpeedY;
	public static int[] nowSlot;
	public static int[] unitX;
	public static int[] x1;
	public static int[] y1;
	public static int[] unitLives3;
	public static int[] savedSequence;
	public static boolean[] stateSaved;
	public static int shopOpen;
	public static boolean isUnitKilled;
	public static int dropCooldown;
	public static int maxHpIndex;
	public static int[] unitState;

	/**
	 * Moves a unit one update along its current input. Unit 0 is the player, who slides around
	 * obstacles; other units move at three quarters speed and give up when blocked.
	 */
	private static void moveUnit(int unit, int speedX, int speedY) {
		if (immobile[unit]) {
			return;
		}
		// A stationary unit already playing sequence 32 or 33 keeps it, so the idle animation is
		// not cut short.
		if (speedX == 0 && speedY == 0) {
			if (activeUnits[unit].frameCounter == 32
					|| activeUnits[unit].frameCounter == 33) {
				return;
			}
		}
		// Sequences 0-3 are standing facings. 4-7 are right, up, left and down, and 8-11 are
		// down-right, up-right, up-left and down-left. With no input the current facing is kept
		// via frameCounter % 4.
		int direction = 0;
		if (speedX == 0) {
			if (speedY == 0) {
				direction = (int) ((activeUnits[unit].frameCounter % 4));
			} else {
				direction = speedY < 0 ? 5 : 7;
			}
		} else if (speedY == 0) {
			direction = speedX < 0 ? 6 : 4;
		} else if (speedX < 0) {
			if (speedY < 0) {
				direction = 10;
			} else {
				direction = 11;
			}
		} else if (speedY < 0) {
			direction = 9;
		} else {
			direction = 8;
		}
		// Velocity and animation are reset only when the direction changes, so a held direction
		// keeps its speed and its walk cycle.
		if (direction != activeUnits[unit].frameCounter) {
			// speed per direction, stored as x/y pairs
			velocityX[unit] = directionSpeeds[direction << 1] << 12;
			velocityY[unit] = directionSpeeds[(direction << 1) + 1] << 12;
			activeUnits[unit].setSequence(direction);
			activeUnits[unit].setAnimFlag(1, false);
		}
		// Velocity is fixed point with 16 fraction bits. A table value of 32 becomes 32 << 12 =
		// 131072, which is 2 pixels per update.
		int distX = velocityX[unit] >> 16;
		int distY = velocityY[unit] >> 16;
		if (unit != 0) {
			// Non-player units move at 3/4 speed, so 2 pixels becomes (2 * 3) >> 2 = 1.
			distX = (distX * 3) >> 2;
			distY = (distY * 3) >> 2;
		}
		if (unit != 0) {
			if (maxSpeedX[unit] < 0) {
				distX = distX < maxSpeedX[unit] ? maxSpeedX[unit] : distX;
			} else {
				distX = distX > maxSpeedX[unit] ? maxSpeedX[unit] : distX;
			}
			if (maxSpeedY[unit] < 0) {
				distY = distY < maxSpeedY[unit] ? maxSpeedY[unit] : distY;
			} else {
				distY = distY > maxSpeedY[unit] ? maxSpeedY[unit] : distY;
			}

		}
		// From here on maxSpeedX/Y hold the position before this move.
		if (unit != 0) {
			maxSpeedX[unit] = axisPos[unit];
			maxSpeedY[unit] = ayisPos[unit];
		}

		// Only an exact 1:1 diagonal uses the diagonal stepper; any other mix is resolved one axis
		// at a time.
		if (distX != 0 && Math.abs(distY) == Math.abs(distX)) {
			stepDiagonal(unit, distX, distY);
		} else {
			stepHorizontal(unit, distX, 0);
			stepVertical(unit, distY, 0);
		}
		// The position did not change, so the unit was blocked. It goes back to standing and waits
		// 2000 before continuing its route.
		if (unit != 0) {
			if (maxSpeedX[unit] == axisPos[unit]
					&& maxSpeedY[unit] == ayisPos[unit]) {
				activeUnits[unit].setSequence(activeUnits[unit].frameCounter % 4);
				if (routeTarget[unit] != routeStep[unit]) {
					waitTimer[unit] = 2000;
				}
			}
		}
	}

	/**
	 * Steps 2 pixels in x for each pixel in y. The y distance is halved first, so a (2,2) request
	 * gives a single (2,1) step.
	 */
	private static void stepDiagonal(int unit, int speedX, int speedY) {
		if (speedX == 0 || speedY == 0) {
			return;
		}
		int currX = axisPos[unit];
		int currY = ayisPos[unit];
		int amX = speedX > 0 ? 2 : -2;
		int amY = speedY > 0 ? 1 : -1;
		if (Math.abs(speedY) > 1) {
			speedY = speedY >> 1;
		}
		while (speedY != 0) {
			// Probes the leading corner on each axis before every step and stops at the first
			// wall.
			if (!isCellFree((speedY < 0 ? currX - 1 + amX : currX + amX),
					(speedY < 0 ? currY - 3 : currY + 2) + amY)
				|| !isCellFree(
						(speedX > 0 ? currX + 5 + amX : currX - 6 + amX),
						(speedX > 0 ? currY + amY : currY + amY))) {
				break;
			}
			if (findBlocker(unit, amX, amY) != -1) {
				break;
			}
			currX += amX;
			currY += amY;
			speedY -= amY;
		}
		axisPos[unit] = currX;
		ayisPos[unit] = currY;
	}

	/**
	 * Moves pixel by pixel until a probe point or another unit blocks. The probes form a box from
	 * x-6 to x+5 and y-3 to y+2. For the player the remaining distance is then redirected to slide
	 * around the obstacle.
	 */
	private static void stepHorizontal(int unit, int speedX, int freeConsecutive) {
		if (speedX == 0) {
			return;
		}
		boolean topFree = true;
		boolean bottomFree = true;
		int blocker = -1;
		int stepX = speedX > 0 ? 1 : -1;
		int currX = axisPos[unit];
		while (speedX != 0) {
			topFree = true;
			bottomFree = isCellFree(currX - 1 + stepX, ayisPos[unit] - 3) ? true
					: false;
			if (bottomFree
					&& (!isCellFree(currX + stepX, ayisPos[unit] + 2) ? false
							: true)) {
				bottomFree = true;
				topFree = isCellFree((speedX < 0 ? currX - 6 : currX + 5)
						+ stepX, speedX < 0 ? ayisPos[unit] : ayisPos[unit]) ? true
						: false;
				if (topFree) {
					blocker = findBlocker(unit, stepX, 0);
					if (blocker == -1) {
						currX += stepX;
						speedX -= stepX;
						continue;
					}
				}
			}
			break;
		}
		// freeConsecutive counts stalled retries. The mutual recursion with stepVertical ends once
		// four attempts in a row make no progress.
		if (currX == axisPos[unit]) {
			freeConsecutive++;
			if (freeConsecutive >= 4) {
				return;
			}
		} else {
			freeConsecutive = 0;
		}
		axisPos[unit] = currX;
		if ((unit == 0) && (speedX != 0)) {
			// When blocked by a unit, the player first sidesteps one pixel away from it on the
			// other axis and then retries the rest of the move.
			if (blocker != -1) {
				int oy = ayisPos[unit] - ayisPos[blocker] < 0 ? -1 : 1;
				stepVertical(unit, oy, 4);
				stepHorizontal(unit, speedX, freeConsecutive);
			} else {
				int tmpStepY = 0;
				if (!topFree) {
					// toCellIndex packs the row above bit 8. Comparing >> 8 tells whether the
					// blocked probe is in the same cell row, which picks the slide direction.
					tmpStepY = toCellIndex((speedX < 0 ? currX - 6 : currX + 5) + stepX,
							(speedX < 0 ? ayisPos[unit] : ayisPos[unit])) >> 8 == 
									toCellIndex(speedX < 0 ? currX - 6 : currX + 5,
											speedX < 0 ? ayisPos[unit]
													: ayisPos[unit]) >> 8 ? (speedX > 0 ? -speedX
											: -speedX) : (speedX > 0 ? speedX : speedX);
				} else if (!bottomFree) {
					tmpStepY = Math.abs(speedX);
				} else {
					tmpStepY = -Math.abs(speedX);
				}
				stepDiagonal(unit, stepX, tmpStepY);
			}
		}
	}

	/**
	 * Vertical counterpart of stepHorizontal, using the same stall counter and slide rules.
	 */
	private static void stepVertical(int unit, int speedY, int freeConsecutive) {
		if (speedY == 0) {
			return;
		}
		boolean topFree = true;
		boolean bottomFree = true;
		int stepY = 0;
		int blocker = -1;
		stepY = speedY > 0 ? 1 : -1;
		int currY = ayisPos[unit];
		while (speedY != 0) {
			bottomFree = isCellFree(axisPos[unit] - 6, currY + stepY);
			boolean rightFree = isCellFree(axisPos[unit] + 5, currY + stepY);
			topFree = isCellFree((speedY < 0 ? axisPos[unit] - 1
					: axisPos[unit]), (speedY < 0 ? currY - 3 : currY + 2)
					+ stepY);
			blocker = findBlocker(unit, 0, stepY);
			if (bottomFree && rightFree && topFree && blocker == -1) {
				currY += stepY;
				speedY -= stepY;
				continue;
			}
			break;
		}
		if (currY == ayisPos[unit]) {
			freeConsecutive++;
			if (freeConsecutive >= 4) {
				return;
			}
		} else {
			freeConsecutive = 0;
		}
		ayisPos[unit] = currY;
		if (unit == 0 && (speedY != 0)) {
			if (blocker != -1) {
				int opx = axisPos[unit] - axisPos[blocker] < 0 ? -1 : 1;
				stepHorizontal(unit, opx, 4);
				stepVertical(unit, speedY, freeConsecutive);
			} else {
				int speX = 0;
				if (!topFree) {
					speX = toCellIndex((speedY < 0 ? axisPos[unit] - 1 : axisPos[unit]),(speedY < 0 ? ayisPos[unit]
													- 3
													: ayisPos[unit] + 2)
													+ stepY) >> 8 == toCellIndex(
															speedY < 0 ? axisPos[unit] - 1
																	: axisPos[unit],
																	speedY < 0 ? ayisPos[unit] - 3
																			: ayisPos[unit] + 2) >> 8 ? (speedY > 0 ? -1 : 1) : (speedY > 0 ? 1 : -1);
				} else if (!bottomFree) {
					speX = 1;
				} else {
					speX = -1;
				}
				// A one-pixel sideways component turns the remaining vertical move into a diagonal
				// slide.
				stepDiagonal(unit, speX, speedY);
			}
		}
	}

	/**
	 * Maps a walking direction to a standing facing. 4, 5, 8 and 9 become 0, and 6, 7, 10 and 11
	 * become 2. Sprites already standing are left alone.
	 */
	private static void setIdleFrame(int unit) {
		if (activeUnits[unit] != null) {
			switch (activeUnits[unit].frameCounter) {
			case 4:
			case 5:
			case 8:
			case 9:
				activeUnits[unit].setSequence(0);
				return;

			case 6:
			case 7:
			case 10:
			case 11:
				activeUnits[unit].setSequence(2);
				return;

			default:
				return;
			}
		} else {
			return;
		}
	}

	private static void saveUnitState(int unit) {
		// Only the first save is kept until restoreUnitState runs. Repeated saves do not overwrite
		// it.
		if (stateSaved[unit] == false) {
			x1[unit] = axisPos[unit];
			y1[unit] = ayisPos[unit];
			if (activeUnits[unit] != null) {
				unitLives3[unit] = activeUnits[unit].lives;
			}
			stateSaved[unit] = true;
		}
	}

	private static void restoreUnitState(int unit) {
		if (stateSaved[unit]) {
			axisPos[unit] = x1[unit];
			ayisPos[unit] = y1[unit];
			if (activeUnits[unit] != null) {
				activeUnits[unit].lives = unitLives3[unit];
			}
			stateSaved[unit] = false;
		}
	}

	private static void clearVelocity(int unit) {
		velocityX[unit] = 0;
		velocityY[unit] = 0;
	}

	// Index of the unit that blocks the given step, or -1.
	private static int findBlocker(int unit, int stepX, int stepY) {
		// The player is checked against units 0-6 present with flag 2, and isClearOf skips itself.
		// Other units are only checked against the player.
		if (unit == 0) {
			for (int other = 0; other < 7; other++) {
				if (hasFlag(other, 2) && !isClearOf(unit, other, stepX, stepY)) {
					return other;
				}
			}
		} else if (!isClearOf(unit, 0, stepX, stepY)) {
			return 0;
		}
		return -1;
	}

	// False when the step brings the unit close to the other one without moving away from it.
	private static boolean isClearOf(int unit, int other, int stepX, int stepY) {
		// Flag 1024 makes the moving unit pass through others.
		if (unit != other && !hasFlag(unit, 1024)) {
			int distX = axisPos[unit] + stepX - axisPos[other];
			int distY = ayisPos[unit] + stepY - ayisPos[other];
			// A zero step on an axis counts as not moving away. Example: after a step of (-1,0)
			// the distance is (10,3). Both axes are inside 12 by 6 and neither moves away, so the
			// unit is blocked.
			int awayX = distX < 0 ? stepX < 0 ? 1 : 0 : stepX > 0 ? 1 : 0;
			int awayY = distY < 0 ? stepY < 0 ? 1 : 0 : stepY > 0 ? 1 : 0;
			if (Math.abs(distX) <= 12 && Math.abs(distY) <= 6 && awayX == 0 && awayY == 0) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Rules are tried in order and the first decisive one wins. Unit 0 is always allowed, and
	 * spawnParam1 and unit 8 never are.
	 */
	private static boolean canOccupy(int unit, int param2) {
		if (unit == 0) {return true;}
		if (unit == spawnParam1 || unit == 8) {return false;}
		if (shopOpen == unit) {return true;}
		if (scriptActive) {return false;}
		int pairRel = 0;
		pairRel = pairRelation(unit, param2);
		if (pairRel == 1) {return true;}
		if (pairRel == 2) {return false;}
		int state = 0;
		// The pair rule applies only within 30 ticks before to 60 ticks after playerX.
		if (pairCounter == 1 && clock >= playerX - 30 && clock < playerX + 60) {
			if (unit == classSlots[pairIndex][0]) {
				if (classSlots[pairIndex][1] == param2) {
					state = 1;
				} else {
					state = 2;
				}
			} else {
				if (classSlots[pairIndex][1] == param2) {state = 2;}
			}
		}
		if (state == 1) {return true;}
		if (state == 2) {return false;}
		int nowSlot = getPathValue(unit, clock);
		int PairUnit = findPairPartner(unit, nowSlot);
		int nextSlot = findMatchingEventOrSelf(unit, nowSlot);
		if (PairUnit != -1) {
			nowSlot = getPathValue(PairUnit, clock);
		} else if (nextSlot != -1) {
			nowSlot = getPathValue(nextSlot, clock);
		}
		// A path value of -2 matches any side.
		if (nowSlot != param2 && nowSlot != -2) {return false;}

		return true;
	}

	private static int getPathValue(int unit, int nowicks) {
		// The clock wraps at 1440 and is split into four quarters of 360. For example, clock 800
		// uses entry 800 / 360 = 2.
		int index = nowicks % 1440 / 360;
		return chunksP[unit][index];
	}

	private static int findReachableSide(int unit) {
		if (hasFlag(unit, 2)) {return unitSide[unit];}
		// Returns the first of the 6 sides the unit may occupy, or -1 if none.
		for (int index = 0; index < 6; index++) {
			if (canOccupy(unit, index)) {return index;}
		}
		return -1;
	}

	private static void removeUnit(int unit) {
		if (activeUnits[unit] != null) {
			activeUnits[unit].release();
			activeUnits[unit] = null;
		}
	}

	/**
	 * Transition 3 leaves the old state and 2 enters the new one. setState skips the exit step.
	 */
	private static void switchState(int unit, int newState) {
		runState(unit, 3);
		unitState[unit] = newState;
		runState(unit, 2);
	}

	private static void setState(int unit, int newState) {
		unitState[unit] = newState;
		runState(unit, 2);
	}

	/**
	 * Transition 0 is the per-update tick, 2 is enter and 3 is exit.
	 */
	private static void runState(int unit, int transition) {
		switch (unitState[unit]) {
		case 0:
			if (transition == 0) {
				updateUnit(unit);
				// The surroundings are rescanned only when the cooldown runs out. Starting from
				// 200, that happens on every third update.
				dropCooldown -= 100;
				if (dropCooldown < 0) {
					int temp3 = toCellIndex(axisPos[unit], ayisPos[unit]);
					int j2 = temp3 >> 8;
					int k2 = temp3 & 0xff;
					int l2 = j2;
					int i3 = k2;
					resetCounters();
					for (int unit2 = 0; unit2 < 7; unit2++) {
						if (unit2 == 0 || !hasFlag(unit2, 2)) {
							continue;
						}
						temp3 = toCellIndex(axisPos[unit2], ayisPos[unit2]);
						int j3 = temp3 >> 8;
						int k3 = temp3 & 0xff;
						// Units within 2 cells on both axes get flag 4 and action 0, unless they
						// pass through others.
						if (!(Math.abs(i3 - k3) <= 2 && Math.abs(l2 - j3) <= 2)) {
							setFlag(unit2, 4, false);
						} else if (!hasFlag(unit2, 1024)) {
							setFlag(unit2, 4, true);
							addAction(0, 0, unit2);
						}
					}

					for (int unit2 = 0; unit2 < neighborOffsets.length; unit2 += 2) {
						int j4 = i3 + neighborOffsets[unit2];
						int k4 = l2 + neighborOffsets[unit2 + 1];
						// neighborOffsets holds (column, row) pairs. Cells outside the map are
						// skipped.
						if (k4 < 0 || k4 >= mapHeight || j4 < 0 || j4 >= mapWidth) {
							continue;
						}
						for (int i5 = 0; i5 < cellLayers[k4][j4].length; i5++) {
							byte byte0 = cellLayers[k4][j4][i5];
							if (byte0 == -1) {
								continue;
							}
							byte[] data = itemSprites[byte0].keyBuffer;
							if (data == null) {
								continue;
							}
							int byte1 = data[0];
							// Type 3 fires only when countPlayerUnitsInShop() is at least 2.
							if (byte1 == 3 && countPlayerUnitsInShop() < 2) {
								continue;
							}
							if (byte1 == 14 || byte1 == 15) {
								// Uses spawnParam1 - 1, so spawnParam1 must be at least 1 when
								// such an item is near.
								if (byte0 != findLayerByTag(spellTargets[spawnParam1 - 1])
										|| groundTypeAt != attackBonus[spawnParam1 - 1]) {
									continue;
								}
							}
							if (byte1 == 11) {
								int id = -1;
								for (int w = 1; w < 7; w++) {
									if (!hasFlag(w, 2)) {
										continue;
									}
									id = w;
									break;
								}

								// If no unit 1-6 has flag 2, type 11 falls through to the plain
								// action below.
								if (id >= 1 && id <= 6) {
									setFlag(id, 4, true);
									addAction(12, 0, id);
									continue;
								}
							}
							addAction(byte1, 1, byte0);
						}

					}

					dropCooldown = 200;
				}
				updateQueue[hpIndex++] = unit;
				if (!isUnitKilled && !actionBlocked
						&& (keyState & 0x408020) != 0
						&& actionCount2 > 0) {
					setState(unit, 3);
				}
				if (!immobile[unit]) {
					// While COSTCD is nonzero the idle timer stays at 15000, so the idle animation
					// never starts.
					if (COSTCD != 0) {
						maxHpIndex = 15000;
						break;
					}
					if (activeUnits[unit].frameCounter != 33
							&& activeUnits[unit].frameCounter != 32) {
						// 15000 at 100 per update gives 150 updates before idling.
						maxHpIndex -= 100;
						if (maxHpIndex <= 0) {
							savedSequence[unit] = activeUnits[unit].frameCounter;
							switch (activeUnits[unit].frameCounter) {
							case 0:
							case 1:
								activeUnits[unit].setSequence(32);
								break;

							case 2:
							case 3:
								activeUnits[unit].setSequence(33);
								break;
							}
						}
					} else if (activeUnits[unit].isLastFrame()) {
						activeUnits[unit].setSequence(savedSequence[unit]);
						maxHpIndex = 15000;
					}
				}
			} else if (transition == 2) {
				setFlag(unit, 2, true);
			} else if (transition == 3) {
				setFlag(unit, 2, false);
			}
			break;

		case 1:
			if (transition == 0) {
				updateUnit(unit);
				if (hasFlag(unit, 512) || hasFlag(unit, 64) || hasFlag(unit, 8)) {
					setFlag(unit, 1024, true);
				} else {
					setFlag(unit, 1024, false);
				}
				if (hasFlag(unit, 8)
						&& clock >= unitX[unit]
								&& screenStack[currentItem] == 9) {
					unitX[unit] = -1;
					setFlag(unit, 2, false);
				}
				if (!hasFlag(unit, 2)) {
					switchState(unit, 2);
					break;
				}
				// A unit that may not stay here gets flag 8 and 5 ticks to leave. The check at 603
				// ends it after that.
				if (!hasFlag(unit, 8) && !canOccupy(unit, groundTypeAt)
						&& (screenStack[currentItem] != 26 || activeUnit != unit)
						&& screenStack[currentItem] != 51
						&& screenStack[currentItem] != 52 && !scriptActive) {
					setFlag(unit, 8, true);
					updateQueue[hpIndex++] = unit;
					setFlag(unit, 1024, true);
					unitX[unit] = clock + 5;
					break;
				}
				updateQueue[hpIndex++] = unit;
			} else if (transition == 2) {
				// The sprite is built lazily. The chunk stays loaded only while the frames are
				// parsed. colorIndices is indexed by unit - 1, so unit 0 must not reach this.
				if (activeUnits[unit] == null) {
					int unit2 = unitChunks[unit];
					loadChunk(unit2, true);
					activeUnits[unit] = create();
					activeUnits[unit].frames = createDefaultArray();
					parseResource(activeUnits[unit].frames,
							spriteIds[unit],
							true, 1 << colorIndices[unit - 1], spriteData);
					activeUnits[unit].colorIndex = colorIndices[unit - 1];
					releaseChunk();
				}
				setFlag(unit, 2, true);
				setFlag(unit, 8, false);
				setFlag(unit, 64, false);
				unitSide[unit] = groundTypeAt;
			} else if (transition == 3) {
				freeSlot(nowSlot[unit]);
				removeUnit(unit);
				setFlag(unit, 512, false);
			}
			break;

		case 2:
			if (transition == 0) {
				if (canOccupy(unit, groundTypeAt)) {
					if (unit == 0) {
						switchState(unit, 0);
						break;
					}
					if (!scriptActive) {
						// At most two slots may be active. A unit waits here until one frees.
						if (countActiveSlots() >= 2) {
							break;
						}
						// The state changes only when allocSlot returns a slot.
						if (autoAssign) {
							int j3 = allocSlot();
							if (j3 >= 0) {
								switchState(unit, 1);
								initUnit(unit, j3);
							}
							break;
						}
						if (!hasFlag(unit, 2048) && screenStack[currentItem] == 9) {
							selectionChanged = true;
							addSelected(unit);
							setFlag(unit, 2048, true);
						}
					}
				} else {
					setFlag(unit, 2048, false);
				}
			} else if (transition == 2) {
				setFlag(unit, 2, false);
				unitX[unit] = -1;
				setFlag(unit, 2048, false);
				setFlag(unit, 512, false);
			} else if (transition == 3) {
				setFlag(unit, 2048, false);
				setFlag(unit, 512, false);
			}
			break;

		case 3:
			if (transition == 0) {
				updateQueue[hpIndex++] = unit;
			} else if (transition == 2) {
				updateUnit(unit);
				pushValue(25);
			}
			break;
		}
	}


}
