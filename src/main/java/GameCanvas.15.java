import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Hashtable cache = new Hashtable(20);
	public int cursorX;
	public int cursorY;
	public int depth;
	public int speed;
	public int frameIndex;
	public static int startTime = (int) System.currentTimeMillis();
	public static boolean soundEnabled;
	public static int keyState2;
	public static int keyState;
	public static int secs;
	public static boolean exitRequested = false;
	public static int timeStamp;
	public static String[] optionNames;
	public static byte[] byteBuffer;
	public static byte[][] chunkTable2;
	public static int timer;
	public static GameCanvas instance;
	public static int selectionStart;
	public static boolean busy3;
	public static Object[] units2 = null;
	public static byte[] counters;
	public static boolean stateChanged;
	public static int tickCount;
	public static boolean actionPending;
	public static boolean savePending;
	public static int battleTime;
	public static int turnTime;
	public static int waveTimer;
	public static byte[] extraData = new byte[4];
	public static int tickTimer;
	public static int secondsLeft;
	public static int cameraX;
	public static int cameraY;
	public static int homeX;
	public static int homeY;
	public static byte[][] levelValues = new byte[7][6];
	public static boolean changedFlag;
	public static int bonusCount;
	public static boolean bonusFlag;
	public static int bestScore;
	public static int bedTime;
	public static boolean hintShown;
	public static boolean busy2;
	public static int difficulty;
	public static int activeBattle;
	public static byte[][] pathStarts;
	public static byte[][] pathPoints;
	public static int currentSceneID;
	public static boolean unitsOnPath;
	public static int level;
	public static int savedLevel;
	public static int activeMask;
	public static byte selectedSlot;
	public static byte timedSlot;
	public static byte pendingSlot;
	public static byte slotState;
	public static int experience;
	public static int money;
	public static int reputation;
	public static short[] skillLevels;
	public static short gold;
	public static byte[] partyFlags;
	public static byte[] activeFlags;
	public static byte[] storyFlags;
	public static int[] intTable;
	public static byte[] unlockData;
	public static int playCount;
	public static int[][] spawnTable;
	public static int spawnCount;
	public static int actionOffset;
	public static byte levelCount;
	public static byte startMember;
	public static int[][] eventTriggers;
	public static byte[][][] eventTable;
	public static byte[][] stagePairs;
	public static int[] stageValues;
	public static byte[] stageStartX;
	public static byte[] stageStartY;
	public static byte[][] stageExtras;
	public static byte currentStage;
	public static boolean[] fired;
	public static boolean stageCleared;
	public static int selectedEvent;
	public static boolean allDone;
	public static int fadeHeight;
	public static int fadeProgress;
	public static int fadeTicks;
	public static boolean fadeIn;
	public static boolean fadeActive;
	public static int[] dirDeltas;
	public static GameCanvas[] battleSprites;
	public static int[] unitFlags;
	public static int[] unitX;
	public static int[] unitY;
	public static int[] unitReachedWaypoint;
	public static int[] unitWaypoint;
	public static int[] unitWaitTime;
	public static int[] deltaX;
	public static int[] deltaY;
	public static int[] unitPath;

    /**
     * spawnTable must have room at index spawnCount. Each entry is {i, x, y}.
     */
    private static void addSpawn(int i, int p1x, int p1y) 
	{
		int[] elem = new int[3];
		elem[0] = i;
		elem[1] = p1x;
		elem[2] = p1y;		
		spawnTable[spawnCount] = elem;
		spawnCount++;
	}

	/**
	 * True only when the store exists and record 1 has at least one byte.
	 */
	private static boolean hasSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore("TheOC", false);
			byte[] tmp = rs.getRecord(1);		
			DataInputStream readStream = new DataInputStream(new ByteArrayInputStream(tmp));
			readStream.readByte();
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private static void loadGame() {
		try {		
			// The field order must match saveGame exactly. actionOffset is read first because
			// parseLevel uses it to pick its level chunk.
			RecordStore rs = RecordStore.openRecordStore("TheOC", false);
			byte[] tmp = rs.getRecord(1);		
			rs.closeRecordStore();
			DataInputStream readStream = new DataInputStream(new ByteArrayInputStream(tmp));
			actionOffset = readStream.readByte();
			parseLevel();
			initGame();
			// saveGame writes this int as level, or as savedLevel when a timed slot is active.
			setGameTime(readStream.readInt());
			currentSceneID = readStream.readByte();
			readShortArray(readStream, skillLevels);
			gold = readStream.readShort();		
			readStream.read(storyFlags);
			readStream.read(counters);
			for (int x = 0; x < intTable.length; x++) {
				intTable[x] = readStream.readInt();
			}
			for (int x = 0; x < 7; x++) {
				for (int y = 0; y < 6; y++) {
					levelValues[x][y] = readStream.readByte();
				}
			}
			readStream.read(unlockData);
			activeMask = readStream.readInt();
			selectedSlot = readStream.readByte();
			timedSlot = readStream.readByte();
			pendingSlot = readStream.readByte();
			slotState = readStream.readByte();
			experience = readStream.readInt();
			money = readStream.readInt();
			reputation = readStream.readInt();
			currentStage = readStream.readByte();
			// This rebuilds fired with one entry per event of the saved stage, so the booleans
			// below fill the same count that was written.
			selectLevel(currentStage);
			for (int x = 0; x < fired.length; x++) {
				fired[x] = readStream.readBoolean();
			}
			stageCleared = readStream.readBoolean();
			allDone = readStream.readBoolean();
			bonusCount = readStream.readInt();
			actionPending = readStream.readBoolean();			
			readStream.read(partyFlags);
			bonusFlag = readStream.readBoolean();
			bestScore = readStream.readInt();
			bedTime = readStream.readInt();
			hintShown = readStream.readBoolean();
			busy2 = readStream.readBoolean();
			playCount = readStream.readInt();
			// On any exception the fields already read keep their new values and the rest stay as
			// they were. No error is reported.
			readStream.read(extraData);
		} catch (Exception e) {  }
	}
	
	private static void saveGame() {
		// This is cleared even when a battle skips the save.
		savePending = false;
		if(activeBattle == -1) {
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream(4096);
			DataOutputStream out = new DataOutputStream(bs);
			
			out.writeByte(actionOffset);
			
			// an active timed slot stores its own level instead of the current one
			if(timedSlot != -1 && slotState == 7) {
				if ((activeMask & (1 << timedSlot)) != 0) {
					out.writeInt(savedLevel);
				} else {
					out.writeInt(level);
				}
			} else {
				out.writeInt(level);
			}
			
			out.writeByte(currentSceneID);
			writeShortArray(out, skillLevels);
			
			out.writeShort(gold);
			out.write(storyFlags);
			
			out.write(counters);
			
			for (int x = 0; x < intTable.length; x++) {
				out.writeInt(intTable[x]);
			}			
			
			for (int x = 0; x < 7; x++) {
				for (int y = 0; y < 6; y++) {
					out.write(levelValues[x][y]);
				}
			}
			
			out.write(unlockData);
			
			out.writeInt(activeMask);
			
			out.writeByte(selectedSlot);
			out.writeByte(timedSlot);
			
			byte status = slotState;
			// A pending slot in state 7 whose bit is set in activeMask is stored as state 2. The
			// in-memory slotState stays 7.
			if (pendingSlot >= 0 && status == 7) {
				if ((activeMask & (1 << pendingSlot)) != 0) {
					status = 2;
				}
			}
			out.writeByte(pendingSlot);
			out.writeByte(status);
			
			
			out.writeInt(experience);
			out.writeInt(money);
			out.writeInt(reputation);
			
			out.writeByte(currentStage);
			for (int x = 0; x < fired.length; x++) {
				out.writeBoolean(fired[x]);
			}
			out.writeBoolean(stageCleared);
			out.writeBoolean(allDone);
			
			out.writeInt(bonusCount);
			out.writeBoolean(actionPending);
			out.write(partyFlags);
			out.writeBoolean(bonusFlag);
			out.writeInt(bestScore);
			out.writeInt(bedTime);
			out.writeBoolean(hintShown);
			out.writeBoolean(busy2);
			out.writeInt(playCount);
			out.write(extraData);			
			
			byte [] saveData = bs.toByteArray();
			
			// The store holds one record: id 1 is created on the first save and overwritten after
			// that.
			RecordStore rsa = RecordStore.openRecordStore("TheOC", true);  
			if (rsa.getNumRecords() == 0) {
				rsa.addRecord(saveData, 0, saveData.length);
			} else {
				rsa.setRecord(1, saveData, 0, saveData.length);
			}
			rsa.closeRecordStore();
		} catch(Exception ignore) {  }
		}  
	}
	
	/**
	 * Uses the same field order as saveOptions. If the store is missing, the current options are
	 * left unchanged.
	 */
	private static void loadOptions() {
        try {
			RecordStore rsa = RecordStore.openRecordStore("TheOCOptions", false);
			byte[] tmp = rsa.getRecord(1);		
			rsa.closeRecordStore();
			DataInputStream readStream = new DataInputStream(new ByteArrayInputStream(tmp));
			soundEnabled = readStream.readBoolean();
			difficulty = readStream.readInt();
			readStream.read(activeFlags);
			busy3 = readStream.readBoolean();
		} catch(Exception ignore) {	}  
	}
	
	private static void saveOptions() {
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream(32);
			DataOutputStream out = new DataOutputStream(bs);
			out.writeBoolean(soundEnabled);
			out.writeInt(difficulty);
			out.write(activeFlags);			
			out.writeBoolean(busy3);
			byte [] saveData = bs.toByteArray();		
			RecordStore rsa = RecordStore.openRecordStore("TheOCOptions", true);
			if (rsa.getNumRecords() == 0) {
				rsa.addRecord(saveData, 0, saveData.length);
			} else {
				rsa.setRecord(1, saveData, 0, saveData.length);
			}
			rsa.closeRecordStore();
		} catch(Exception ignore) {  }		
	}

	private static void writeShortArray(DataOutputStream out, short[] array) throws Exception {
		for (int x = 0; x < array.length; x++) {
			out.writeShort(array[x]);
		}
	}
	
	private static void readShortArray(DataInputStream in, short[] array) throws Exception {
		for (int x = 0; x < array.length; x++) {
			array[x] = in.readShort();
		}
	}

	/**
	 * The chunk holds a count byte and a start member byte. Then, per stage: an event count, and
	 * for each event a 4-byte trigger, a type byte and its parameters. After the events come a
	 * pair count with two bytes per pair, a 4-byte value, start x and y bytes, and a counted run
	 * of extra bytes.
	 */
	private static void parseLevel() {
		int pos = 0;
		// This local intTable is the level chunk and hides the static intTable. actionOffset
		// counts from 1.
		byte[] intTable = chunkTable2[actionOffset - 1];
		levelCount = (byte)readU8(intTable, pos++);
		startMember = (byte)readU8(intTable, pos++);
		
		eventTriggers = new int[levelCount][];
		eventTable = new byte[levelCount][][];
		stagePairs = new byte[levelCount][];
		stageValues = new int[levelCount];
		stageStartX = new byte[levelCount];
		stageStartY = new byte[levelCount];
		stageExtras = new byte[levelCount][];
		
		for (int x = 0; x < levelCount; x++) {
			int size = readU8(intTable, pos++);
			eventTriggers[x] = new int[size];
			eventTable[x] = new byte[size][];
			
			for (int y = 0; y < size; y++) {
				eventTriggers[x][y] = readU32(intTable, pos);
				pos += 4;
				byte type = (byte)readU8(intTable, pos++);
				// number of parameter bytes that follow the event type
				int iters = 0;
				switch (type) {
					case 0:
					case 1:
						iters = 1;
						break;
					case 2:
					case 3:
						iters = 2;
						break;
					default: break;
				}
				
				eventTable[x][y] = new byte[1 + iters];
				eventTable[x][y][0] = type;
				
				for (int z = 0; z < iters; z++) {
					eventTable[x][y][z + 1] = (byte)readU8(intTable, pos++);
				}
			}
			
			int mapSize = readU8(intTable, pos++);
			stagePairs[x] = new byte[mapSize * 2];
			
			for (int y = 0; y < stagePairs[x].length; y++) {
				stagePairs[x][y] = (byte)readU8(intTable, pos++);
			}
			
			stageValues[x] = readU32(intTable, pos);
			pos += 4;
			stageStartX[x] = (byte)readU8(intTable, pos++);
			stageStartY[x] = (byte)readU8(intTable, pos++);
			
			size = readU8(intTable, pos++);
			stageExtras[x] = new byte[size];			

			for (int y = 0; y < stageExtras[x].length; y++) {
				stageExtras[x][y] = (byte)readU8(intTable, pos++);
			}
		}
		
		selectLevel(0);

		stageCleared = false;	
		selectedEvent = -1;
		allDone = false;		
		
		// Exactly one of the six party flags ends up set, the one for startMember.
		for(int x = 0; x < 6; ++x)  {
			if(x == startMember) partyFlags[x] = 1;
			else partyFlags[x] = 0;
		}
	}
	
	/**
	 * This is true for a stage with no events.
	 */
	private static boolean allLevelsDone() {
		for (int x = 0; x < fired.length; x++) {
			if (!fired[x]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns 1 when the first pair starting with id ends in id2. Returns 2 when that pair ends in
	 * something else, or when no pair starts with id but some pair ends in id2. Returns 0
	 * otherwise.
	 */
	private static int pairRelation(int id, int id2) {
		int pairCount = stagePairs[currentStage].length / 2;
		boolean thereIs = false;
		for (int x = 0; x < pairCount; x++) {
			if (stagePairs[currentStage][x * 2] == id) {
				if (stagePairs[currentStage][(x * 2) + 1] == id2) {
					return 1;
				} else {
					return 2;
				}
			} else if (stagePairs[currentStage][(x * 2) + 1] == id2) {
				thereIs = true;
			}
		}
		if (thereIs) {
			return 2;
		}
		return 0;
	}
	
	/**
	 * Returns the first element of a pair ending in id2, scanning only the pairs before the first
	 * one that starts with id. Returns -1 if there is none.
	 */
	private static int findPairPartner(int id, int id2) {
		int pairCount = stagePairs[currentStage].length / 2;
		for (int x = 0; x < pairCount; x++) {
			if (stagePairs[currentStage][x * 2] == id) {
				break;
			} else if (stagePairs[currentStage][(x * 2) + 1] == id2) {
				return stagePairs[currentStage][x * 2];
			}
		}
		return -1;
	}
	
	private static void markLevelDone(int id) {
		// The change flags are raised only the first time an event fires.
		if (!fired[id]) {
			changedFlag = true;
			stateChanged = true;
			fired[id] = true;
		}
	}
			
	private static void selectLevel(int id) {
		currentStage = (byte)id;
		// Switching stage clears every fired flag.
		fired = new boolean[eventTable[currentStage].length];
	}
	
	// replaces each '%' in the text with the next entry of overrides
	private static String formatText(String text, String[] overrides) {
		int pos3 = 0;
		for (int x = 0; x < text.length(); x++) {
			if (text.charAt(x) == '%') {
				text = text.substring(0, x) + overrides[pos3] + text.substring(x + 1);
				// This skips past the inserted text, so a '%' inside an override is kept: "a%b"
				// with {"50%"} gives "a50%b". Having more '%' than overrides throws.
				x += overrides[pos3++].length() - 1;
			}
		}
		return text;
	}

	private static void tickFade() {
		if (fadeActive) {
			++fadeTicks;
		}
	}

	private static void drawFade(Graphics g) {
		if (!fadeActive) {
			return;
		}
		g.setClip(0, 0, 128, 128);
		if (fadeIn) {
			//Fade in
			if (fadeProgress >= fadeHeight) {
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				return;
			}
			// With a height of 128 the step is 25, so coverage grows 25, 50, 75, 100, 125 and is
			// then capped at 128.
			fadeProgress += fadeHeight / 5;
			if (fadeProgress > fadeHeight) {
				fadeProgress = fadeHeight;
			}
			// Even rows are drawn from the top and odd rows from the bottom, so the bars close in
			// from both edges.
			for (int i = 0; i < fadeProgress; ++i) {
				if (i % 2 == 0) {
					g.setColor(0);
					g.fillRect(0, i * 1, 128, 1);
				} else {
					g.setColor(0);
					g.fillRect(0, (fadeHeight - i) * 1, 128, 1);
				}
			}
		} else {
			//Make sure we wait a few frames first
			if (fadeTicks < 5) {
				// fadeTicks only advances in tickFade, so the screen stays black for five ticks
				// before the bars open.
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				return;
			}
			int i = 0;
			if (fadeProgress > 0) {
				fadeProgress -= fadeHeight / 5;
				if (fadeProgress < 0) {
					fadeProgress = 0;
				}
				for (i = 0; i < fadeProgress; ++i) {
					if (i % 2 == 0) {
						g.setColor(0);
						g.fillRect(0, i * 1, 128, 1);
					} else {
						g.setColor(0);
						g.fillRect(0, (fadeHeight - i) * 1, 128, 1);
					}
				}
			} else {
				//We're done
				fadeActive = false;
			}
		}
	}
	
	private static void resetFade() {
		fadeHeight = 128;
		fadeTicks = 0;
		// This keeps fadeHeight even. 128 already is even.
		if (fadeHeight % 2 != 0) {
			++fadeHeight;
		}
		if (fadeIn) {
			fadeProgress = 0;
		} else {
			fadeProgress = fadeHeight;
		}
	}

	private static void initUnit(int i, int p1) {
		// Path indexes past the end wrap around: 5 with 4 paths uses path 1.
		if(p1 >= pathPoints.length) p1 %= pathPoints.length;
		unitPath[i] = p1;
		unitWaypoint[i] = 0;
		unitReachedWaypoint[i] = 0;
		
		if(unitsOnPath) {
			unitWaypoint[i] = pathStarts[unitPath[i]][0];
			
			// Each path point is three unsigned bytes: x, y and a wait value.
			unitX[i] = (pathPoints[unitPath[i]][unitWaypoint[i] * 3 + 0] & 0xFF);
			unitY[i] = (pathPoints[unitPath[i]][unitWaypoint[i] * 3 + 1] & 0xFF);			
			
			// The wait byte is scaled by 1000 and counted down by 100 per update, so 3 becomes
			// 3000 and lasts 30 updates.
			unitWaitTime[i] = (pathPoints[unitPath[i]][unitWaypoint[i] * 3 + 2] & 0xFF) * 1000;
			setFlag(i, 0x00000400, false);
		} else {
			unitX[i] = homeX;
			unitY[i] = homeY;
			unitWaitTime[i] = 0;
			// Waypoint -1 together with flag 0x200 makes the next path step start from point 0.
			unitWaypoint[i] = -1;
			setFlag(i, 0x00000200, true);
			setFlag(i, 0x00000400, true);
		}
	}
	
	private static void setFlag(int i, int p1, boolean active) { if(active) {unitFlags[i] |= p1;} else {unitFlags[i] &= ~p1;}}
	/**
	 * True only when every bit of p1 is set.
	 */
	private static boolean hasFlag(int i, int p1) { if((unitFlags[i] & p1) == p1) {return true;} else {return false;}}

	private static void faceTarget(int unit, int enemy) {
		int diffX = unitX[unit] - unitX[enemy];
		battleSprites[unit].setSpriteFlag(1, false);
		
		// A target at the same x gets sequence 2.
		if (diffX < 0) {
			battleSprites[unit].setSequence(0);
		} else {
			battleSprites[unit].setSequence(2);
		}
	}
	
	private static void updateUnit(int i) {
		int xDelta = 0;
		int yDelta = 0;
		if(hasFlag(i, 0x00000020)) {
			moveUnit(i, 0, 0);
			return;
		}
		if (i == 0) {
			// unit 0 follows the left/right and up/down key masks
			if ((keyState2 & 0x80092) != 0) {
				xDelta -= 1;
			} else if ((keyState2 & 0x100248) != 0) {
				xDelta += 1;
			}
			if ((keyState2 & 0x4000e) != 0) {
				yDelta -= 1;
			} else if ((keyState2 & 0x200380) != 0) {
				yDelta += 1;
			}
			
			moveUnit(i, xDelta, yDelta);
			return;
		} else if (hasFlag(i, 0x00000004)) {
			faceTarget(i, 0);
			unitWaitTime[i] = 3000;
			return;
		}
		if (unitPath[i] == -1) {
			return;
		}
		// With flag 0x8 the wait is ignored and the unit keeps moving.
		unitWaitTime[i] -= 100;
		if (unitWaitTime[i] > 0 && !hasFlag(i, 0x00000008)) {
			setIdleFrame(i);
			return;
		}
		if (hasFlag(i, 0x00000040)) {
			int xOff = homeX;
			int yOff = homeY;
			deltaX[i] = xOff - unitX[i];
			deltaY[i] = yOff - unitY[i];
			
			if (deltaX[i] > 0) {
				xDelta += dirDeltas[0];
			} else if (deltaX[i] < 0) {
				xDelta += dirDeltas[4];
			}
			if (deltaY[i] > 0) {
				yDelta += dirDeltas[7];
			} else if (deltaY[i] < 0) {
				yDelta += dirDeltas[3];
			}
			// Home counts as reached within 4 on each axis, which clears flag 0x2.
			if (Math.abs(unitX[i] - xOff) <= 4 && Math.abs(unitY[i] - yOff) <= 4) {
				setFlag(i, 0x00000002, false);
			}
			moveUnit(i, xDelta, yDelta);
			return;
		}
		if (unitReachedWaypoint[i] != unitWaypoint[i] || hasFlag(i, 0x00000200)) {
			if (unitWaypoint[i] < 0) {
				unitWaypoint[i] = 0;
			}
			deltaX[i] = (pathPoints[unitPath[i]][unitWaypoint[i] * 3 + 0] & 0xFF) - unitX[i];
			deltaY[i] = (pathPoints[unitPath[i]][unitWaypoint[i] * 3 + 1] & 0xFF) - unitY[i];
			
			if (deltaX[i] > 0) {
				xDelta += dirDeltas[0];
			} else if (deltaX[i] < 0) {
				xDelta += dirDeltas[4];
			}
			if (deltaY[i] > 0) {
				yDelta += dirDeltas[7];
			} else if (deltaY[i] < 0) {
				yDelta += dirDeltas[3];
			}
			// A waypoint counts as reached within 2 on each axis. Arrival sets a 5000 wait, which
			// is 50 updates.
			if (Math.abs(unitX[i] - (pathPoints[unitPath[i]][unitWaypoint[i] * 3 + 0] & 0xFF)) <= 2 &&
					Math.abs(unitY[i] - (pathPoints[unitPath[i]][unitWaypoint[i] * 3 + 1] & 0xFF)) <= 2) {
				unitWaitTime[i] = 5000;
				unitReachedWaypoint[i] = unitWaypoint[i];
				setFlag(i, 0x00000200, false);
			}
			moveUnit(i, xDelta, yDelta);
			return;
		}
		int size = pathPoints[unitPath[i]].length / 3;
		int nextPoint = 0;
		// From the last point the unit steps back one and from any other point it steps forward,
		// so after reaching the end it alternates between the last two points.
		if (unitWaypoint[i] == size - 1) {
			nextPoint = unitWaypoint[i] - 1;
		} else {
			nextPoint = unitWaypoint[i] + 1;
		}
		// With flag 0x8 the unit walks back toward point 0, then sets flag 0x40 to head home.
		if (!hasFlag(i, 0x00000008)) {
			unitWaypoint[i] = nextPoint;
		} else {
			if (!hasFlag(i, 0x00000040)) {
				if (unitWaypoint[i] == 0) {
					setFlag(i, 0x00000040, true);
				} else {
					unitWaypoint[i]--;
				}
			} else {
				return;
			}
		}
	}
}
