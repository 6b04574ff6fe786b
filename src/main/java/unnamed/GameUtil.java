/*
 * Static helpers shared by the game canvas: a small queue of pending screen steps that update()
 * runs one at a time through the owner's handleAction, a cache of images read from an indexed
 * resource file, a paged text list with scroll arrows, multi-tap text entry, clipped image
 * drawing, and single-record save and load. Most state is static, so these helpers act on one
 * global list, queue and image cache. The list expects init before moveSelection or drawArrows,
 * and preloadNext expects loadResources to have set the id list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameUtil {
	/* Stack operations */
	public static boolean hasItems() {
		return stackTop >= 0;
	}

	/* Image operations */
	public static Image[] images = new Image[61];
	
	/**
	 * Out-of-range indices are ignored and an already loaded slot is not read again.
	 */
	public static void loadImage(int imageIndex) {
		if (imageIndex < 0 || imageIndex >= 61)
			return;

		if (images[imageIndex] != null)
			return;
		
		readImage(imageIndex);
	}

	/**
	 * If readResource fails it returns null, createImage then throws, and the slot is left null.
	 */
	private static void readImage(int imageIndex) {
		try {
			byte[] bytes = GameUtil.readResource("/images.bin", imageIndex);
			images[imageIndex] = Image.createImage(bytes, 0, bytes.length);
		} catch (Exception e) {
			images[imageIndex] = null;
		}
	}

	/**
	 * push puts the new step at index 0 and shifts older ones up, while update and draw read
	 * stack[stackTop], so steps run in push order: push(a) then push(b) leaves a at stack[1],
	 * which runs first. The array holds 16 entries.
	 */
	public static void push(int step, int weight) {
		GameUtil.totalWeight += weight;
		stackTop++;

		/* Copy all values back one position */
		for (int i = stackTop - 1; i >= 0; i--)
			stack[i + 1] = stack[i];

		/* Last screen displayed (top of "stack") */
		stack[0] = step;
	}

	public final void draw(Graphics g) {
		GameCanvas.drawOverlay(g, stack[stackTop], GameUtil.progress,
				GameUtil.totalWeight);
	}

	public static boolean useFixedList;

	public static int listLength;

	public static void moveSelection(int scrollDirection) {
		if (GameCanvas.font == null)
			return;

		// frameCounts[0] is compared with page numbers as a page count, and frameCounts[1 +
		// 2*page] gives the first frame of that page; with 3 pages, moving from page 1 to 2 gives
		// 3 > 3 false, so atEnd becomes 1.
		BitmapFont.maxLines = rowHeight;
		if (scrollDirection == 1 && atEnd != 1) {
			GameCanvas.needsRepaint = true;
			pageIndex++;
			frameIndex = frameCounts[1 + (pageIndex) * 2];
			if (frameCounts[0] > pageIndex + 1)
				atEnd = 0;
			else
				atEnd = 1;
		} else if (scrollDirection == -1 && pageIndex > 0) {
			GameCanvas.needsRepaint = true;
			pageIndex--;
			atEnd = 0;
			frameIndex = frameCounts[1 + (pageIndex) * 2];
		}
	}

	public static int atEnd;

	public static void drawArrows(Graphics g) {
		if (listLength < 0 && !useFixedList)
			return;

		if (GameCanvas.font == null)
			return;

		BitmapFont.maxLines = rowHeight;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		/* Display text */
		GameCanvas.font.setAlign(1);

		// The fixed list wraps GameCore.textBuffer again on every draw, so changes to that text
		// show without calling init again.
		if (useFixedList) {
			frameCounts = GameCanvas.font.wrapText(true, GameCore.textBuffer,
					itemWidth, rowHeight, 0);
			GameCanvas.font.drawText(g, originX + (itemWidth >> 1), originY
					+ margin, itemWidth, GameCore.textBuffer, frameIndex);
		} else
			GameCanvas.font.drawIndexed(g, originX + (itemWidth >> 1), originY
					+ margin, itemWidth, listLength, frameIndex);

		GameCanvas.font.restoreAlign();
		// Anchor 0x14 is TOP|LEFT; the down arrow sits under the last text row while pages remain,
		// and the up arrow near the top once past the first page.
		if (atEnd != 1 && images[1] != null)
			g.drawImage(images[1], (GameCanvas.screenWidth - images[1]
					.getWidth()) >> 1, originY + GameCanvas.font.lineHeight
					* rowHeight + margin + (margin >> 1), 0x14);

		if (pageIndex > 0 && images[2] != null)
			g.drawImage(images[2], (GameCanvas.screenWidth - images[2]
					.getWidth()) >> 1, originY + 2, 0x14);
	}

	public static int margin;

	/**
	 * GameCanvas.font must be set before calling, since its line height is read without a null
	 * check.
	 */
	public static void init(boolean fixedList, int initOriginX,
			int initOriginY, int initItemWidth, int initItemHeight, int length) {
		useFixedList = fixedList;

		listLength = length;
		frameIndex = 0;
		pageIndex = 0;
		rowHeight = 0;

		itemWidth = initItemWidth;
		originX = initOriginX;

		areaHeight = initItemHeight;

		margin = 0;
		// The arrow image's height doubled is kept as a margin at top and bottom, so an 8-pixel
		// arrow gives margin 16 and removes 32 pixels from the text area.
		if (images[1] != null) {
			margin = images[1].getHeight() << 1;
			areaHeight -= margin << 1;
		}

		// rowHeight is still 0 here, so this is the number of whole lines that fit: a 168-pixel
		// area with 12-pixel lines gives 14 rows per page.
		rowHeight = (areaHeight / GameCanvas.font.lineHeight - rowHeight);
		originY = initOriginY;
		BitmapFont.maxLines = rowHeight;

		/* Precache list */
		frameCounts = null;

		if (useFixedList)
			frameCounts = GameCanvas.font.wrapText(true, GameCore.textBuffer,
					itemWidth, rowHeight, 0);
		else
			frameCounts = GameCanvas.font.wrapIndexed(true, length, itemWidth,
					rowHeight, 0);

		if (frameCounts[0] > 1)
			atEnd = 0;
		else
			atEnd = 1;

		GameCanvas.needsRepaint = true;	
	}

	/**
	 * Runs once per call on the oldest queued step, calling prepareScreen only when that step
	 * differs from the last one seen.
	 */
	public final void update() {
		if (stackTop < 0)
			return;

		final int topScreen = stack[stackTop];

		/* The top-most screen has changed */
		if (topScreen != lastTop) {
			GameCanvas.prepareScreen(topScreen);

			lastTop = topScreen;
		}

		/* Handle the top-most screen */
		if (owner.handleAction(topScreen)) {
			// Clearing lastTop makes the next queued step get prepareScreen even if it has the
			// same number as the one just finished.
			stackTop--;
			lastTop = -1;

			/* Restore keys */
			if (stackTop < 0) {
				if (GameCanvas.savedKeyA != -1 || GameCanvas.savedKeyB != -1) {
					KeyCanvas.setSoftKey(GameCanvas.savedKeyA, 0);
					KeyCanvas.setSoftKey(GameCanvas.savedKeyB, 1);
					GameCanvas.savedKeyA = -1;
					GameCanvas.savedKeyB = -1;
				}

				stackTop = -1;

				/* Reset the progress */
				progress = -1;

				// With progress at -1, the increment below brings it to 0, so an empty queue
				// starts counting from zero.
				totalWeight = 0;
			}
		}

		/* Step 22 waits for a key and makes no progress */
		else if (topScreen == 22)
			progress--;

		// progress counts update calls for the current queue and is passed with totalWeight to
		// drawOverlay.
		progress++;
	}

	public static short[] resourceIds; // index of resources
	/**
	 * Position in resourceIds of the next image preloadNext will read.
	 */
	public static int loadIndex;

	/* Resource operations */
	public static boolean preloadNext() {
		// Reads at most one image per call and returns false while ids remain, so a caller can
		// spread loading over several frames; negative ids and images already in memory are
		// skipped, and any exception ends loading by returning true.
		if (resourceIds == null)
			return true;
		try {
			if (resourceIds != null
					&& loadIndex < resourceIds.length
					&& resourceIds[loadIndex] >= 0
					&& images[resourceIds[loadIndex]] == null) {
				readImage(resourceIds[loadIndex]);
			}

			loadIndex++;
			if (resourceIds != null && loadIndex < resourceIds.length)
				return false;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Index 0 is never released; every other slot not listed in resources is set to null before a
	 * garbage collection.
	 */
	public static void unloadUnused(short[] resources) {
		for (int i = images.length - 1; i >= 0; i--) {
			// find the i image in resource
			if (i == 0)
				continue;
			boolean save = false;
			for (int j = 0; j < resources.length; j++) {
				if (resources[j] == i)
					save = true;
			}

			// i is not in resource

			if (!save) { // unload i from RAM
				if (images[i] != null) {
					images[i] = null;
				}
			}
		}

		System.gc();
	}

	/**
	 * The given array is kept by reference, so the swaps below reorder the caller's array too.
	 */
	public static void loadResources(short[] resources, boolean pause) {
		unloadUnused(resources);

		resourceIds = resources;
		// Each swap moves a smaller id ahead of a larger one found later in the list.
		if (pause) {
			for (int j = 0; j < resourceIds.length - 1; j++) {

				for (int i = j + 1; i < resourceIds.length; i++) {
					if (resourceIds[j] > resourceIds[i]) {
						short t = resourceIds[j];
						resourceIds[j] = resourceIds[i];
						resourceIds[i] = t;
						break;
					}
				}
			}
		}
		// Restarts preloadNext at the first id of the new list.
		loadIndex = 0;
	}

	/**
	 * Draws the part of img starting at (imgX, imgY), sized imgWidth by imgHeight, at (drawX,
	 * drawY), limited to the current clip, and puts the clip back afterwards; returns false when
	 * nothing overlaps the clip.
	 */
	public static boolean drawClipped(Graphics g, Image img, int drawX,
			int drawY, int imgWidth, int imgHeight, int imgX, int imgY) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipRight = clipX + g.getClipWidth();
		final int clipBottom = clipY + g.getClipHeight();

		int drawWidth = ((drawX + imgWidth) > clipRight) ? (clipRight - drawX)
				: imgWidth;
		int drawHeight = ((drawY + imgHeight) > clipBottom) ? (clipBottom - drawY)
				: imgHeight;

		if ((drawX + imgWidth) < clipX || drawX > clipRight
				|| (drawY + imgHeight) < clipY || drawY > clipBottom)
			return false;

		// Example: clip starts at x 0, drawX -10, width 30, imgX 5 gives width 20, imgX 15 and
		// drawX 0.
		if (drawX < clipX) {
			drawWidth -= (clipX - drawX);
			imgX += (clipX - drawX);
			drawX = clipX;
		}

		if (drawY < clipY) {
			drawHeight -= (clipY - drawY);
			imgY += (clipY - drawY);
			drawY = clipY;
		}

		g.setClip(drawX, drawY, drawWidth, drawHeight);

		// The whole image is offset by the source position so only the chosen region falls inside
		// the narrowed clip.
		g.drawImage(img, drawX - imgX, drawY - imgY, 20);

		g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);

		return true;
	}

	/* Read a list of shorts from a file */
	public static short[] readShorts(final String filePath, final int offset) {
		// Values are little-endian pairs: bytes 0x34, 0x12 give 0x1234; an odd trailing byte is
		// dropped.
		byte[] data = readResource(filePath, offset);
		short[] ret = new short[data.length >> 1];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (short) ((data[(i << 1) + 1] & 0x00FF) << 8 | (data[i << 1] & 0x00FF));
		}

		return ret;
	}

	private static int readInt(InputStream inputstream) throws IOException {
		try {
			return (inputstream.read() & 0xFF) << 24
					| (inputstream.read() & 0xFF) << 16
					| (inputstream.read() & 0xFF) << 8
					| inputstream.read() & 0xFF;

		} catch (Exception e) {
			throw e;
		}

	}

	// for text input
	public static int lastKey = -1;
	public static int repeatIndex = -1;
	public static int repeatTimer = -1;
	public static boolean blinkOn = false;
	private static int tickCount = 0;
	/**
	 * Multi-tap entry, called once per frame: pressing the same digit again within 20 calls
	 * replaces the last character with the next one from that key's string, cycling back to the
	 * start, and a different key or an expired timer appends a new character. Returns true only
	 * when a digit was handled in this call.
	 */
	public static boolean handleTextInput(final StringBuffer inputBuffer,
			final int mode, final int maxLength) {
		
		{
			tickCount++;

			// The cursor blink state flips every 6 calls.
			if (tickCount == 6) {
				tickCount = 0;
				blinkOn = !blinkOn;
			}

			boolean repeat = false;
			if (repeatTimer >= 0) {
				repeatTimer--;

				/* Done counting down */
				if (repeatTimer == 0) {
					lastKey = -1; //reset the key press
					repeatIndex = 0;
				}
			}

			// delete a character when DEL is clicked
			if (KeyCanvas.isKeyPressed(0x400000)) // delete
			{
				// Clearing lastKey after a delete makes the next press start a new character
				// instead of changing the previous one.
				if (inputBuffer.length() >= 1)
					inputBuffer.setLength(inputBuffer.length() - 1);
				
				lastKey = -1;
				GameCanvas.needsRepaint = true;
			}
			// This key only ends the current multi-tap cycle.
			if (KeyCanvas.isKeyPressed(0x800000))
			{
				lastKey = -1;
			}

			int key = KeyCanvas.getPressedDigit();
			if (key >= 0) {

				GameCanvas.needsRepaint = true;
				if (mode != 1) {
					// Mode 1 never repeats and always takes the last character of the key's
					// label.
					repeat = ((key == lastKey));

					repeatTimer = 20; // set up new counter
					lastKey = key;
				}

				// Mode 2 reads each key's characters from strings starting at 0x00B6 in the font,
				// other modes from 0x00AC.
				String keyMap = null;
				if (mode == 2)
					keyMap = GameCanvas.font.getString(0x00B6
							+ key);
				else
					keyMap = GameCanvas.font.getString(0x00AC
							+ key);

				if (mode != 1) {
					if (repeat) {
						repeatIndex++;
						if (repeatIndex >= keyMap.length())
							repeatIndex = 0;
					} // next key
					else {
						repeatIndex = 0;
					}
				} else {
					repeatIndex = keyMap.length() - 1;
				}

				final char c = keyMap.charAt(repeatIndex);

				// A full buffer ignores a new character and clears lastKey, though a repeat press
				// can still change the last one.
				if (repeat && inputBuffer.length() >= 1) {
					inputBuffer.setCharAt(inputBuffer.length() - 1, c);
				} else if (inputBuffer.length() < maxLength) {
					inputBuffer.append(c);
				} else {
					lastKey = -1;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Page table from the font's wrap call; see moveSelection for how it is read.
	 */
	private static int[] frameCounts;

	private static int pageIndex;

	private static int rowHeight;

	public static int originX;

	public static int originY;

	public static int itemWidth;

	public static int areaHeight;

	private static int frameIndex;

	/**
	 * -1 means no step has been prepared yet, forcing prepareScreen on the next update.
	 */
	public static int lastTop = -1;

	/**
	 * Index of the oldest queued step; -1 when the queue is empty.
	 */
	public static int stackTop = -1;

	public static int stack[] = new int[16];

	public static int progress;

	public static int totalWeight;

	static {
		// PNG signature with IHDR and IEND chunk templates, unused
		byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13,
				73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
		byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		new StringBuffer();
		char keyChars[] = { '_', 'A', 'B', 'C', 'D', 'E', 'F', 'G',
				'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
				'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6',
				'7', '8', '9' };
	}

	/**
	 * The file starts with 4 bytes, then one 4-byte big-endian entry per index; after reading
	 * entry index, that many further bytes are skipped, then a length and that many data bytes are
	 * read. Index 2 skips 12 bytes and reads the entry at bytes 12 to 15. Any exception returns
	 * null.
	 */
	public static byte[] readResource(String resFile, int index) {
		InputStream ins = null;
		byte[] postData = null;
		try {
			byte[] buf = new byte[4096];
			ins = GameCanvas.midlet.getClass().getResourceAsStream(resFile);

			int pos = 4 + (index << 2);
			int res = pos;

			while (pos > 0) {
				if (pos < buf.length)
					res = pos;
				else
					res = buf.length;

				int cnt = ins.read(buf, 0, res);
				pos -= cnt;
			}

			int postCount = readInt(ins);

			while (postCount > 0) {
				if (postCount < buf.length)
					res = postCount;
				else
					res = buf.length;

				int cnt = ins.read(buf, 0, res);
				postCount -= cnt;
			}

			int postLen = readInt(ins);
			postData = new byte[postLen];

			int count = postLen;
			int fillLen = 0;
			int cnt = 1;

			// read may return fewer bytes than asked, so this loops until the array is full or the
			// stream ends.
			while (fillLen < count && cnt > 0) {
				cnt = ins.read(postData, fillLen, count - fillLen);
				fillLen += cnt;
			}

		} catch (Exception e) {
			postData = null;
		} finally {

			try {
				if (ins != null) {
					ins.close();
					ins = null;
					System.gc();
				}
			} catch (IOException ex) {
			}
		}
		return postData;

	}

	/**
	 * Opens the store, creating it if absent, and wraps record 1; returns null when the record is
	 * missing or anything fails, and closes the store either way.
	 */
	public static ByteArrayInputStream readRecord(final String storeName) {

		RecordStore rs = null;
		ByteArrayInputStream ret = null;

		boolean read = false;

		try {
			rs = RecordStore.openRecordStore(storeName, true);
			ret = new ByteArrayInputStream(rs.getRecord(1));
		} catch (RecordStoreException e) {
			ret = null;
		} catch (Exception e) {
			ret = null;
		}

		try {
			if (rs != null)
				rs.closeRecordStore();

			if (ret != null)
				read = true;
		} catch (Exception e) {
		}

		if (!read) {
			return null;
		}

		return ret;
	}

	/*
	 * Write data to the record store
	 */
	public static int writeRecord(final String storeName,
			ByteArrayOutputStream os) {

		// Return codes: 0 saved, -1 general failure or an unexpected new record id, -2 failure
		// while adding, -3 store full.
		RecordStore rs = null;
		int ret = 0;

		try {

			rs = RecordStore.openRecordStore(storeName, true);
			rs.setRecord(1, os.toByteArray(), 0, os.size());

		} catch (InvalidRecordIDException e) {

			try {
				// A new store has no record 1, so setRecord throws and the data is added instead,
				// expected to receive id 1.
				if (rs.addRecord(os.toByteArray(), 0, os.size()) == 1) {
				} else {
					ret = -1;
				}
			} catch (RecordStoreFullException es) {

				ret = -3;

			} catch (Exception es) {
				ret = -2;
			}
		} catch (RecordStoreFullException e) {
			ret = -3;
		} catch (Exception e) {
			ret = -1;
		}

		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}

		return ret;
	}

	private GameCanvas owner;

	public GameUtil(GameCanvas owner) {
		this.owner = owner;
	}
}
