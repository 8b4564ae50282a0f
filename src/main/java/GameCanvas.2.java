import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static final int FLIPPED_H = 1;
	private static final int FLIPPED_V = 2;
	private static final int CLIP = 4;

	public static int frameCounter;
	public static InputStream rm = null;

	// Карта символов
	public static byte[] charMap;

	public int colorIndex; // индекс палитры
	public int offsetX;
	public int offsetY;
	public byte[] extraData;
	public int flags; // состояние анимации

	public static int currentIndex = -1;
	public int cursorX;
	public int cursorY;

	public int cursorX2; // индекс последовательности
	public int frameIndex; // индекс кадра последовательности

	public Object[] frames;

	public short[] clipRect = new short[24];
	public byte clipCount;

	public int dirtyCount;
	public static GameCanvas instance;
	public int depth;
	public GameCanvas next;
	public static Hashtable cache = new Hashtable(20);

	public int cacheKey;
	// x1, x2, y1, y2
	public int[] bounds;
	public boolean dirty = false;

	// Разбор ресурса: спрайты, части, последовательности, анимации, палитры и картинки
	private static void loadResource(Object[] frames, int resourceId, boolean mirrored,
			int paletteMask, byte[] skippedSequences) {
		int[] info = (int[]) frames[0];
		// Границы: x1, y1, x2, y2
		info[4] = Integer.MIN_VALUE;
		info[3] = Integer.MIN_VALUE;
		info[2] = Integer.MAX_VALUE;
		info[1] = Integer.MAX_VALUE;
		info[9] = 0;
		info[10] = 0;
		info[13] = 0;
		info[11] = -1;
		info[12] = -1;
		frameCounter++;
		info[5] = 1; // счётчик ссылок
		info[6] = resourceId;
		info[7] = currentIndex;

		byte[] data = readResource(resourceId);
		short[] header = (short[]) frames[2];
		int pos = 8;
		// Число спрайтов
		header[0] = (short) ((data[6] & 0xff) + ((data[7] & 0xff) << 8));
		if (header[0] > 0) {
			frames[3] = new byte[header[0] << 1];
			System.arraycopy(data, 8, (byte[]) frames[3], 0, ((byte[]) frames[3]).length);
			pos = 8 + ((byte[]) frames[3]).length;
		}
		frames[9] = new byte[header[0]];

		// Части: спрайт, смещение x, смещение y, трансформация
		short partCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		if (partCount > 0) {
			// Parts are stored as four planes of partCount bytes: sprite index, x offset, y
			// offset, transform. header[2..4] hold the plane starts, so 10 parts put x offsets at
			// 10, y at 20 and transforms at 30.
			frames[5] = new byte[partCount << 2];
			header[2] = partCount;
			header[3] = (short) (partCount << 1);
			header[4] = (short) (partCount * 3);
			System.arraycopy(data, pos, (byte[]) frames[5], 0, ((byte[]) frames[5]).length);
			pos += ((byte[]) frames[5]).length;
			byte[] parts = (byte[]) frames[5];
			for (int p = 0; p < partCount; p++) {
				int sprite = parts[p] & 0xff;
				byte offX = parts[p + header[2]];
				byte offY = parts[p + header[3]];
				if (!((boolean[]) frames[1])[0] || !mirrored) {
					((byte[]) frames[9])[sprite] |= 1 << parts[p + header[4]];
				}
				if (mirrored) {
					((byte[]) frames[9])[sprite] |= 1 << (parts[p + header[4]] ^ 1);
				}
				int w = ((byte[]) frames[3])[(sprite << 1) + 0] & 0xff;
				int h = ((byte[]) frames[3])[(sprite << 1) + 1] & 0xff;
				if (offX < info[1])
					info[1] = offX;
				if (offY < info[2])
					info[2] = offY;
				if (offX + w > info[3])
					info[3] = offX + w;
				if (offY + h > info[4])
					info[4] = offY + h;
			}
		}

		// Начала последовательностей в списке частей
		short seqCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		if (seqCount > 0) {
			// The extra trailing entry equals the item count, so the length of entry s is always
			// start[s+1] - start[s], the last one included.
			frames[4] = new short[seqCount + 1];
			for (int s = 0; s < seqCount; s++) {
				((short[]) frames[4])[s] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			}
			((short[]) frames[4])[seqCount] = partCount;
		}

		// Кадры анимаций
		short frameCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		if (frameCount > 0) {
			header[5] = frameCount;
			header[6] = (short) (frameCount << 1);
			header[7] = (short) (frameCount * 3);
			header[8] = (short) (frameCount << 2);
			// Frames are five planes of frameCount bytes. Plane 0 is the sequence index, header[5]
			// starts the duration plane and header[8] the transform plane; 6 frames give plane
			// starts 0, 6, 12, 18, 24.
			frames[7] = new byte[frameCount * 5];
			System.arraycopy(data, pos, (byte[]) frames[7], 0, ((byte[]) frames[7]).length);
			pos += ((byte[]) frames[7]).length;
		}

		// Начала анимаций в списке кадров
		short animCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		if (animCount > 0) {
			frames[6] = new short[animCount + 1];
			for (int a = 0; a < animCount; a++) {
				((short[]) frames[6])[a] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			}
			((short[]) frames[6])[animCount] = frameCount;
		}
		// Two bytes are skipped unread.
		pos++;
		pos++;

		// Палитры: 4-битный RGB переводится в ARGB
		info[0] = data[pos++] & 0xff;
		int colorCount = data[pos++] & 0xff;
		frames[10] = new int[info[0]][];
		for (int pal = 0; pal < info[0]; pal++) {
			if ((paletteMask & 1 << pal) != 0) {
				((int[][]) frames[10])[pal] = new int[colorCount];
				for (int c = 0; c < colorCount; c++) {
					short rgb = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
					((int[][]) frames[10])[pal][c] = ((rgb & 0xf00) >> 8) * 17 << 16
							| ((rgb & 0xf0) >> 4) * 17 << 8 | (rgb & 0xf) * 17 | 0xff000000;
				}
			} else {
				// Unselected palettes are still stepped over, two bytes per colour, so pos stays
				// aligned; their slots stay null.
				pos += 2 * colorCount;
			}
		}
		header[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

		// Спрайты, нужные анимациям, которых нет в списке пропускаемых
		boolean[] needed = new boolean[header[0]];
		if (skippedSequences != null) {
			for (int a = 0; a < (short) (((short[]) frames[6]).length - 1); a++) {
				boolean skipped = false;
				for (int s = 0; s < skippedSequences.length; s++) {
					if (skippedSequences[s] == a) {
						skipped = true;
						break;
					}
				}
				if (!skipped) {
					for (int f = 0; f < ((short[]) frames[6])[a + 1] - ((short[]) frames[6])[a]; f++) {
						int frame = ((short[]) frames[6])[a] + f;
						int seq = ((byte[]) frames[7])[frame] & 0xff;
						for (int p = 0; p < (((short[]) frames[4])[seq + 1] & 0xff)
								- (((short[]) frames[4])[seq] & 0xff); p++) {
							int part = ((short[]) frames[4])[seq] + p;
							needed[((byte[]) frames[5])[part] & 0xff] = true;
						}
					}
				}
			}
		}

		// Картинки спрайтов для каждой выбранной палитры
		if (header[0] > 0) {
			// Images are indexed [palette][sprite]. Empty, skipped or unselected entries stay
			// null, and drawPart then draws nothing.
			frames[8] = new Image[info[0]][header[0]];
			for (int sprite = 0; sprite < header[0]; sprite++) {
				// Each sprite block is a 16-bit pixel count followed by one palette-index byte per
				// pixel. A count of 0 means no image. Pixels are skipped even when no image is
				// built.
				short size = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				if (size != 0) {
					if (skippedSequences == null || needed[sprite]) {
						int w = ((byte[]) frames[3])[(sprite << 1) + 0] & 0xff;
						int h = ((byte[]) frames[3])[(sprite << 1) + 1] & 0xff;
						for (int pal = 0; pal < info[0]; pal++) {
							if ((paletteMask & 1 << pal) != 0) {
								int[] pixels = new int[size];
								for (int px = 0; px < size; px++) {
									// Пурпурный цвет считается прозрачным
									if (((int[][]) frames[10])[pal][data[pos + px]] == 0xFFFF00FF) {
										pixels[px] = 0;
									} else {
										pixels[px] = ((int[][]) frames[10])[pal][data[pos + px]];
									}
								}
								((Image[][]) frames[8])[pal][sprite] = Image.createRGBImage(pixels, w, h, true);
							}
						}
					}
					pos += size;
				}
			}
			frames[9] = null;
			// frames[9] is needed only while loading, so it is dropped here.
			System.gc();
		}
	}

	private static void drawSequence(Object[] frames, Graphics g, int seqIndex, int x, int y,
			int flags, int depth) {
		int count = ((short[]) frames[4])[seqIndex + 1] - ((short[]) frames[4])[seqIndex];
		for (int i = 0; i < count; i++) {
			drawPart(frames, g, seqIndex, i, x, y, flags, depth);
		}
	}

	private static void drawPart(Object[] frames, Graphics g, int seqIndex, int frameIndex, int x,
			int y, int flags, int depth) {

		int base = ((short[]) frames[4])[seqIndex] + frameIndex;

		int transform = ((byte[]) frames[5])[base + ((short[]) frames[2])[4]] & 0xff;

		int sprite_index = ((byte[]) frames[5])[base] & 0xff;

		// A horizontal flip mirrors the offset around x and subtracts the width: x 100, offset 3,
		// width 10 gives 87.
		int drawX = ((flags & FLIPPED_H) == FLIPPED_H) ? x - (((byte[]) frames[5])[base
				+ ((short[]) frames[2])[2]] + (((byte[]) frames[3])[(sprite_index << 1) + 0] & 0xff))
				: x + ((byte[]) frames[5])[base + ((short[]) frames[2])[2]];
		int drawY = ((flags & FLIPPED_V) == FLIPPED_V) ? y - (((byte[]) frames[5])[base
				+ ((short[]) frames[2])[3]] + (((byte[]) frames[3])[(sprite_index << 1) + 1] & 0xff))
				: y + ((byte[]) frames[5])[base + ((short[]) frames[2])[3]];

		// Parts whose combined transform has bit 4 set are not drawn.
		if ((((transform ^ flags) & 0x07) & CLIP) != 0)
			return;

		// Object[], Int Sprite Index
		Image image = ((Image[][]) frames[8])[((int[]) frames[0])[8]][sprite_index];
		if (image == null)
			return;
		int w = ((byte[]) frames[3])[(sprite_index << 1) + 0] & 0xff;
		int h = ((byte[]) frames[3])[(sprite_index << 1) + 1] & 0xff;
		int TRANS = 0;
		transform = (transform ^ flags) & 0x07;
		if ((transform & FLIPPED_H) != 0 && (transform & FLIPPED_V) != 0 && (transform & CLIP) != 0) {
			TRANS = Sprite.TRANS_ROT270;
		} else if ((transform & FLIPPED_H) != 0 && (transform & FLIPPED_V) != 0) {
			TRANS = Sprite.TRANS_ROT180;
		} else if ((transform & FLIPPED_H) != 0 && (transform & CLIP) != 0) {
			TRANS = Sprite.TRANS_MIRROR_ROT90;
		} else if ((transform & FLIPPED_H) != 0) {
			TRANS = Sprite.TRANS_MIRROR;
		} else if ((transform & FLIPPED_V) != 0) {
			TRANS = Sprite.TRANS_MIRROR_ROT180;
		} else if ((transform & CLIP) != 0) {
			TRANS = Sprite.TRANS_ROT90;
		}
		// Callers pass depth 0 as the anchor, which MIDP treats as TOP | LEFT.
		g.drawRegion(image, 0, 0, w, h, TRANS, drawX, drawY, depth);
	}

	private static int getBoundsHeight(Object[] frames) {
		return ((int[]) frames[0])[4] - ((int[]) frames[0])[2];
	}

	/**
	 * Position, depth, palette, animation and clip coordinates are reset; flags, clipCount and
	 * dirtyCount keep their values.
	 */
	private static GameCanvas reset(GameCanvas gl) {
		gl.cursorX = 0;
		gl.cursorY = 0;
		gl.depth = 0;
		gl.colorIndex = 0;
		gl.cursorX2 = 0;
		gl.frameIndex = 0;
		gl.clipRect = new short[24];
		gl.dirty = false;
		return gl;
	}

	private static GameCanvas create() {
		GameCanvas gl;
		reset(gl = new GameCanvas());
		return gl;
	}

	private static GameCanvas createFromKey(int key) {
		GameCanvas gl;
		reset(gl = new GameCanvas());
		gl.cacheKey = key;
		gl.frames = getCachedArray(key);
		return gl;
	}

	private void setFlag(int mask, boolean enabled) {
		if (enabled)
			flags |= mask;
		else
			flags &= ~mask;
	}

	private boolean hasFlag(int mask) {
		return (flags & mask) == mask;
	}

	private void release() {
		if (frames != null) {
			// info[5] counts references. The cache entry, keyed (currentIndex << 8) | resourceId,
			// is removed only when the count reaches zero.
			if (--(((int[]) frames[0])[5]) == 0)
				cache.remove(new Integer((((int[]) frames[0])[7] << 8)
						| ((int[]) frames[0])[6]));
			frames = null;
		}
	}

	private void drawResource(Graphics g) {
		if (frames != null) {
			short x1, y1, x2, y2;
			boolean oldClip = false;
			int gclx = g.getClipX();
			int gcly = g.getClipY();
			int gclw = g.getClipWidth();
			int gclh = g.getClipHeight();

			// With no stored rectangles, the current clip is used for this call only and cleared
			// again afterwards. Otherwise every stored rectangle is permanently intersected with
			// the current clip.
			if (clipCount == 0) {
				clipCount = 1;
				clipRect[0] = (short) gclx;
				clipRect[1] = (short) gcly;
				clipRect[2] = (short) (gclx + gclw);
				clipRect[3] = (short) (gcly + gclh);
				oldClip = true;
			} else {
				for (int i = 0; i < clipCount; i++) {
					clipRect[(i << 2) + 0] = (short) Math.max(gclx,
							clipRect[(i << 2) + 0]);
					clipRect[(i << 2) + 1] = (short) Math.max(gcly,
							clipRect[(i << 2) + 1]);
					clipRect[(i << 2) + 2] = (short) Math.min(gclx + gclw,
							clipRect[(i << 2) + 2]);
					clipRect[(i << 2) + 3] = (short) Math.min(gcly + gclh,
							clipRect[(i << 2) + 3]);
				}
			}

			for (int i = 0; i < clipCount; i++) {
				x1 = clipRect[(i << 2) + 0];
				y1 = clipRect[(i << 2) + 1];
				x2 = clipRect[(i << 2) + 2];
				y2 = clipRect[(i << 2) + 3];
				g.setClip(x1, y1, x2 - x1, y2 - y1);

				((int[]) frames[0])[8] = colorIndex;

				int flags = this.flags;

				int base = ((short[]) frames[6])[cursorX2] + frameIndex;

				int seq_i = ((byte[]) frames[7])[base] & 0xff;

				int trans = ((byte[]) frames[7])[base
						+ ((short[]) frames[2])[8]];
				// The frame's transform plane is XORed with the object's own flip flags.
				flags ^= trans;

				drawSequence(frames, g, seq_i, cursorX, cursorY, flags, 0);
			}
			// Restores the caller's clip after the per-rectangle clipping.
			g.setClip(gclx, gcly, gclw, gclh);
			if (oldClip) {
				clipCount = 0;
			}
		}
	}

	private void advanceFrame() {
		if (frames != null) {
			int duration = ((short[]) frames[6])[cursorX2 + 1]
					- ((short[]) frames[6])[cursorX2];

			// A frame is shown for duration + 1 ticks. With duration 0 it stays until flag bit 20
			// is set, and then it advances on every tick; the index wraps to 0 after the last
			// frame.
			int trans = ((byte[]) frames[7])[((short[]) frames[6])[cursorX2]
					+ frameIndex + ((short[]) frames[2])[5]] & 0xff;

			dirtyCount++;
			if ((trans > 0 || hasFlag(1 << 20)) && dirtyCount > trans) {
				frameIndex++;
					if (duration <= frameIndex)
						frameIndex = 0;

				dirtyCount = 0;
			}
		}
	}

	private void setOrigin(int x, int y) {
		cursorX = x;
		cursorY = y;
	}

	private void moveBy(int dx, int dy) {
		cursorX += dx;
		cursorY += dy;
	}

	private void setSequence(int index) {
		if (cursorX2 == index)
			return;
		cursorX2 = index;
		frameIndex = 0;
	}

	private void resetAnimation() {
		frameIndex = 0;
		dirtyCount = 0;
	}

	private boolean isLastFrame() {
		int duration = ((short[]) frames[6])[cursorX2 + 1]
				- ((short[]) frames[6])[cursorX2];
		if (frameIndex == duration - 1)
			return true;
		return false;
	}

	/**
	 * Returns one reused array in the order x1, x2, y1, y2. A flip mirrors the box around the
	 * cursor: x range [x - x2, x - x1].
	 */
	private int[] getBounds() {
		int x1, y1, x2, y2;
		if (bounds == null)
			bounds = new int[4];
		x1 = ((int[]) frames[0])[1] + cursorX;
		y1 = ((int[]) frames[0])[2] + cursorY;
		x2 = ((int[]) frames[0])[3] + cursorX;
		y2 = ((int[]) frames[0])[4] + cursorY;
		if (hasFlag(FLIPPED_H)) {
			x1 = cursorX - (((int[]) frames[0])[3]);
			x2 = cursorX - (((int[]) frames[0])[1]);
		}
		if (hasFlag(FLIPPED_V)) {
			y1 = cursorY - (((int[]) frames[0])[4]);
			y2 = cursorY - (((int[]) frames[0])[2]);
		}
		bounds[0] = x1;
		bounds[1] = x2;
		bounds[2] = y1;
		bounds[3] = y2;
		return bounds;
	}

	private static void clearDrawList() {
		instance = null;
	}

	// Depth кадре, добавляет в отсортированный список кадры
	private void insertIntoDrawList() {
		// Flag bit 16 keeps the object out of the list. The list is kept in ascending depth with
		// instance as its head.
		if (hasFlag(1 << 16))
			return;

		GameCanvas gl = instance;
		GameCanvas p = null;

		if (gl == null) {
			next = null;
			instance = this;
			return;
		}

		if (gl.next == null) {
			if (depth > gl.depth) {
				next = null;
				gl.next = this;
				return;
			} else {
				next = gl;
				instance = this;
				return;
			}
		}

		// In the general case, an object with equal depth is placed after the existing ones.
		while (gl != null && depth >= gl.depth) {
			p = gl;
			gl = gl.next;
		}

		next = gl;
		if (p == null) {
			instance = this;
			return;
		}
		p.next = this;
	}

	private void drawText(Graphics g, String text, int x, int y, int indexFrom,
			int indexIn) {
		int flags = indexIn;

		drawTextLayout(g, text, x, y + ((int[]) frames[0])[10], indexFrom,
				flags);
	}

	// Вывод строки шрифтом из ресурса; коды 0x01 и 0x02 берут следующий символ как аргумент
	private void drawTextLayout(Graphics g, String text, final int x, int y,
			int indexFrom, final int indexIn) {

		int startX = x;

		((int[]) frames[0])[8] = colorIndex;
		// 0x3B covers HCENTER, VCENTER, RIGHT, TOP and BOTTOM. Only these anchors need the
		// measured width in info[9].
		if ((indexIn & 0x3B) != 0) {
			// Размер строки в пикселях
			((int[]) frames[0])[9] = 0;
			int countChar = 0;

			int textIndexStart = ((int[]) frames[0])[11] >= 0 ? ((int[]) frames[0])[11]
					: 0;
			int textIndexEnd = ((int[]) frames[0])[12] >= 0 ? ((int[]) frames[0])[12]
					: text.length();

			for (int textIndex = textIndexStart; textIndex < textIndexEnd; textIndex++) {
				int cId = text.charAt(textIndex) & 0xff;
				if (cId == 0x20) {
					// Space advances by its own width info[15] plus the letter spacing info[14].
					countChar += ((int[]) frames[0])[15] + ((int[]) frames[0])[14];
				} else if (cId == 0x0A) {
					if (countChar > ((int[]) frames[0])[9])
						((int[]) frames[0])[9] = countChar;
					countChar = 0;
				} else {
					int simb;
					if (cId < 0x20) {
						if (cId == 0x01) {
							textIndex++;
							continue;
						}
						if (cId != 0x02)
							continue;
						// Прямой индекс глифа
						simb = text.charAt(++textIndex) & 0xff;
					} else {
						simb = charMap[cId & 0xff] & 0xff;
					}
					// Sequence 0 holds one part per glyph; an out-of-range index falls back to
					// glyph 0.
					if (simb >= (((short[]) frames[4])[1] & 0xff)
							- (((short[]) frames[4])[0] & 0xff))
						simb = 0;
					int sprite = (((byte[]) frames[5])[simb] & 0xff) << 1;
					// Glyph advance is sprite width minus the glyph's x offset plus the letter
					// spacing.
					countChar += (((byte[]) frames[3])[sprite] & 0xff)
							- ((byte[]) frames[5])[simb + ((short[]) frames[2])[2]]
							+ ((int[]) frames[0])[14];
				}
			}
			if (countChar > ((int[]) frames[0])[9])
				((int[]) frames[0])[9] = countChar;
			if (((int[]) frames[0])[9] > 0)
				((int[]) frames[0])[9] -= ((byte[]) frames[5])[((short[]) frames[2])[2]];

			if ((indexIn & Graphics.RIGHT) != 0) {
				startX -= ((int[]) frames[0])[9];
			} else if ((indexIn & Graphics.HCENTER) != 0) {
				startX -= ((int[]) frames[0])[9] >> 1;
			}

			if ((indexIn & Graphics.BOTTOM) != 0) {
				y -= ((int[]) frames[0])[10];
			} else if ((indexIn & Graphics.VCENTER) != 0) {
				y -= ((int[]) frames[0])[10] >> 1;
			}
		}

		int textIndexStart = ((int[]) frames[0])[11] >= 0 ? ((int[]) frames[0])[11]
				: 0;
		int textIndexEnd = ((int[]) frames[0])[12] >= 0 ? ((int[]) frames[0])[12]
				: text.length();

		for (int textIndex = textIndexStart; textIndex < textIndexEnd; textIndex++) {
			char cId = text.charAt(textIndex);
			if (cId == 0x20) {
				startX += ((int[]) frames[0])[15] + ((int[]) frames[0])[14];
			} else if (cId == 0x0A) {
				startX = x;
				// A line break advances by info[13] plus the height of sprite 0.
				y += ((int[]) frames[0])[13] + (((byte[]) frames[3])[1] & 0xff);
			} else {
				int simb;
				if (cId < 0x20) {
					if (cId == 0x01) {
						// Аргумент кода 0x01 при выводе не используется
						text.charAt(++textIndex);
						continue;
					}
					if (cId != 0x02)
						continue;
					// Прямой индекс глифа
					simb = (byte) text.charAt(++textIndex) & 0xff;
					if (simb == 0xFF)
						simb = 0;
				} else {
					simb = charMap[cId & 0xff] & 0xff;
					if (simb >= (((short[]) frames[4])[1] & 0xff)
							- (((short[]) frames[4])[0] & 0xff))
						simb = 0;
				}
				int sprite = (((byte[]) frames[5])[simb] & 0xff) << 1;
				drawPart(frames, g, 0, simb, startX, y, 0, 0);
				startX += (((byte[]) frames[3])[sprite] & 0xff)
						- ((byte[]) frames[5])[simb
								+ ((short[]) frames[2])[2]]
						+ ((int[]) frames[0])[14];
			}
		}
	}

}
