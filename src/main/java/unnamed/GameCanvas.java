/*
 * A full-screen canvas that tracks keypad input, paints the current screen through an offscreen
 * buffer, loads images and text into shared static arrays, wraps text to pixel widths and saves
 * settings in a record store. Key presses and releases change the bitmask inputState, but releases
 * wait in keyQueue until takeKeyState runs. updateKeyEdges, called once per frame, turns that
 * state into current, previous, pressed-edge and released-edge masks, and the static query helpers
 * read those masks. paint draws GameScreen2 into the buffer, adds the soft keys and copies the
 * buffer to the screen. loadFonts must run before loadText or wrapText, because wrapping measures
 * characters with fonts[fontIndex]. Any record access must come after openRecords and before
 * closeRecords.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import project.XMIDlet;

/**
 * Text, images, fonts, key masks and the record-store handle are static and shared by every
 * instance; only the soft-key commands, the release queue and the offscreen buffer belong to one
 * instance.
 */
public class GameCanvas extends Canvas implements GameView {
	/**
	 * toggleSound, resumeGame and resetAndRestart call this directly, so it must be assigned
	 * before any of them runs.
	 */
	public MidiPlayer2 engine;

	/**
	 * toggleSound flips this between 0 and 1, and saveGame stores it as decimal text in record 2.
	 */
	int soundOn;

	private Command leftCommand = null;

	private Command rightCommand = null;

	/**
	 * One bit per key: bits 0 to 9 are keys 0 to 9, bit 10 is star, bit 11 is pound, bits 12 to 16
	 * are the left, up, right, down and fire game actions, bit 17 is key code -6, and bit 18 is
	 * key codes -7 and -11.
	 */
	private static int inputState;

	/**
	 * Index 0 holds this frame's mask, 1 last frame's, 2 the bits newly set and 3 the bits newly
	 * cleared.
	 */
	private static int[] keyStates = new int[4];

	/**
	 * Key codes whose release is still pending; 0 marks a free slot.
	 */
	private int[] keyQueue = new int[20];

	private Graphics offscreenGraphics = null;

	private Image offscreenImage = null;

	/**
	 * saveGame stores this as a single byte in record 1.
	 */
	static int languageIndex = 0;

	static int canvasWidth, canvasHeight;

	static int unusedCounter = 0;

	static boolean loaded;

	private static SectionFile textLoader = null;

	/**
	 * A null slot means the image is not loaded yet; loadImageSet and loadImageAt fill only the
	 * null slots, and clearImages and clearImage set them back to null.
	 */
	public static Image[] buttonImages = new Image[40],
			hudImages = new Image[11], menuImages = new Image[13],
			iconImages = new Image[7], bannerImages = new Image[14],
			spriteImages = new Image[20], backgroundImages = new Image[9],
			overlayImages = new Image[2];

	public static Image splashImage;

	static String[] gameText, commands;

	static String[] helpTopics, helpText, extraText, aboutText, monkeyNames;

	/**
	 * Each entry holds the wrapped lines for one name/description pair read from the "monkeys"
	 * section.
	 */
	static String[][] monkeyLines, monkeyDescriptions;

	static String[] cutsceneProfiles, hints;

	private static String[] novicePairs;

	static String[][] noviceEntitlements, noviceDescriptions;

	private static String[] proPairs;

	static String[][] proEntitlements, proDescriptions;

	static String[] miscText;

	static int sceneCounter = 0;

	static int musicTrack = 0;

	static int unusedFlag = 0;

	public static BitmapFont[] fonts;

	/**
	 * fontNames, fontSpacing and fontData match by index, and loadFonts builds one font from each
	 * index.
	 */
	private static String[] fontNames = { "font_s", "font_l" };

	public static int fontIndex;

	private static int[] fontSpacing = { 1, -1 };

	private static byte[][][] fontData = { { null, { -40, -82, 50, 0, 0, 0 } },
			{ null } };

	/**
	 * A single handle shared by all record helpers; openRecords sets it and closeRecords closes
	 * it.
	 */
	private static RecordStore recordStore = null;

	static boolean debugMode = false;

	static final int WHITE = makeRgb(255, 255, 255);

	private static String recordStoreName = "ape";

	/**
	 * How many keys of each hidden sequence have matched so far.
	 */
	private static int[] sequenceProgress = new int[8];

	// Hidden key sequences typed on the keypad.
	private static int[][] keySequences = {
			{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM1 },
			{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM2 },
			{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM3 },
			{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM4 },
			{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM5 },
			{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM6 },
			{ Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM7 },
			{ Canvas.KEY_NUM2, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_STAR } };

	/**
	 * The clip saved by saveClip; restoreClip and intersectClip read it, not the clip currently
	 * set on the Graphics.
	 */
	private static int clipX, clipY, clipWidth, clipHeight;

	/**
	 * Set when a sequence completes; a set entry stops that sequence from matching again.
	 */
	static boolean[] sequenceDone = new boolean[8];

	static int frameDelay = 34;

	public GameCanvas() {
		super();
		this.setFullScreenMode(true);
		this.resetKeyState();
	}

	/**
	 * Example: last frame 0b0100 and this frame 0b0110 give pressed 0b0010 and released 0, so a
	 * held key shows an edge only on the frame its bit first appears.
	 */
	public final void updateKeyEdges() {
		keyStates[1] = keyStates[0];
		keyStates[0] = this.takeKeyState();
		keyStates[2] = ~keyStates[1] & keyStates[0];
		keyStates[3] = ~keyStates[0] & keyStates[1];
	}

	/**
	 * The state is read before releases are applied, so a key pressed and released between two
	 * frames still counts as held for one frame.
	 */
	public final int takeKeyState() {
		int keyState = inputState;

		// Apply queued releases only after the current state has been read.
		for (int i = 0; i < this.keyQueue.length; i++) {
			if (0 != this.keyQueue[i])
				this.setKeyFlag(keyQueue[i], false);

			this.keyQueue[i] = 0;
		}

		return keyState;
	}

	public static void resetKeyState() {
		inputState = 0;
		keyStates[0] = 0;
		keyStates[1] = 0;
		keyStates[2] = 0;
		keyStates[3] = 0;
	}

	/**
	 * A key that breaks a sequence resets its progress to 0 without counting as that sequence's
	 * first key, so in the keys * * 0 0 * 1 the second star does not start a new match.
	 */
	public void keyPressed(int keyCode) {
		boolean matched;

		// Advance every hidden sequence; a completed one swallows the key.
		for (int i = 0; i < keySequences.length; i++) {
			if (sequenceDone[i]
					|| keyCode != keySequences[i][sequenceProgress[i]]) {
				sequenceProgress[i] = 0;
				continue;
			}

			sequenceProgress[i]++;

			matched = sequenceProgress[i] == keySequences[i].length;

			// The completed key is replaced by 0; any later sequence in this loop then sees 0 and
			// resets, and setKeyFlag finds no bit for 0.
			if (matched) {
				sequenceProgress[i] = 0;
				sequenceDone[i] = true;
				keyCode = 0;
			}
		}

		// Only sequence 3 is cleared again, so it toggles debugMode each time it is typed; the
		// other sequences fire once and then stay done.
		if (sequenceDone[3]) {
			sequenceDone[3] = false;
			debugMode = !debugMode;
		}

		this.setKeyFlag(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		// A release is dropped when all 20 slots are full, and that key's bit then stays set.
		for (int i = 0; i < this.keyQueue.length; i++) {
			if (this.keyQueue[i] != 0)
				continue;

			this.keyQueue[i] = keyCode;
			return;
		}
	}

	private void setKeyFlag(int keyCode, boolean pressed) {
		int gameAction = 0;

		// getGameAction throws for a key code it cannot map; gameAction then stays 0 and only the
		// direct key-code branches can set a bit.
		try {
			gameAction = this.getGameAction(keyCode);
		} catch (Exception e) {
		}

		// Each key owns one bit of the input state; other keys fall back to
		// their game action.
		if (keyCode == Canvas.KEY_NUM1) {
			if (pressed) {
				GameCanvas.inputState |= 2;
			} else
				GameCanvas.inputState &= ~2;

			return;
		} else if (keyCode == Canvas.KEY_NUM3) {
			if (pressed)
				GameCanvas.inputState |= 8;
			else
				GameCanvas.inputState &= ~8;

			return;
		} else if (keyCode == Canvas.KEY_NUM2) {
			if (pressed) {
				GameCanvas.inputState |= 4;
			} else
				GameCanvas.inputState &= ~4;

			return;
		} else if (keyCode == Canvas.KEY_NUM4) {
			if (pressed) {
				GameCanvas.inputState |= 16;
			} else
				GameCanvas.inputState &= ~16;

			return;
		} else if (keyCode == Canvas.KEY_NUM5) {
			if (pressed) {
				GameCanvas.inputState |= 32;
			} else
				GameCanvas.inputState &= ~32;

			return;
		} else if (keyCode == Canvas.KEY_NUM6) {
			if (pressed) {
				GameCanvas.inputState |= 64;
			} else
				GameCanvas.inputState &= ~64;

			return;
		} else if (keyCode == Canvas.KEY_NUM7) {
			if (pressed) {
				GameCanvas.inputState |= 128;
			} else
				GameCanvas.inputState &= ~128;

			return;
		} else if (keyCode == Canvas.KEY_NUM8) {
			if (pressed) {
				GameCanvas.inputState |= 256;
			} else
				GameCanvas.inputState &= ~256;

			return;
		} else if (keyCode == Canvas.KEY_NUM9) {
			if (pressed) {
				GameCanvas.inputState |= 512;
			} else
				GameCanvas.inputState &= ~512;

			return;
		} else if (keyCode == Canvas.KEY_NUM0) {
			if (pressed) {
				GameCanvas.inputState |= 1;
			} else
				GameCanvas.inputState &= ~1;

			return;
		} else if (keyCode == Canvas.KEY_STAR) {
			if (pressed) {
				GameCanvas.inputState |= 1024;
			} else
				GameCanvas.inputState &= ~1024;

			return;
		} else if (keyCode == Canvas.KEY_POUND) {
			if (pressed) {
				GameCanvas.inputState |= 2048;
			} else
				GameCanvas.inputState &= ~2048;

			return;
		} else if (keyCode == -6) {
			if (pressed) {
				GameCanvas.inputState |= 131072;
			} else
				GameCanvas.inputState &= ~131072;

			return;
		} else if (keyCode == -7) {
			if (pressed) {
				GameCanvas.inputState |= 262144;
			} else
				GameCanvas.inputState &= ~262144;

			return;
		} else if (keyCode == -11) {
			if (pressed) {
				GameCanvas.inputState |= 262144;
			} else
				GameCanvas.inputState &= ~262144;

			return;
		}

		// Reached only when the key code matched none of the branches above, so the number keys
		// never set the direction bits here.
		switch (gameAction) {
		case LEFT:
			if (pressed) {
				GameCanvas.inputState |= 4096;
			} else
				GameCanvas.inputState &= ~4096;

			break;
		case RIGHT:
			if (pressed) {
				GameCanvas.inputState |= 16384;
			} else
				GameCanvas.inputState &= ~16384;

			break;
		case UP:
			if (pressed) {
				GameCanvas.inputState |= 8192;
			} else
				GameCanvas.inputState &= ~8192;

			break;
		case DOWN:
			if (pressed) {
				GameCanvas.inputState |= 32768;
			} else
				GameCanvas.inputState &= ~32768;

			break;
		case FIRE:
			if (pressed) {
				GameCanvas.inputState |= 65536;
			} else
				GameCanvas.inputState &= ~65536;

			break;
		}

		return;
	}

	public final void setSoftKeyLabels(String leftText, String rightText) {
		this.setSoftKeyLabel(0, leftText);
		this.setSoftKeyLabel(1, rightText);
	}

	/**
	 * A label that matches the current command keeps the same Command object; a different label
	 * creates a new one. drawSoftKeys reads these commands directly to draw the labels.
	 */
	private void setSoftKeyLabel(int softKey, String label) {
		if (softKey == 0) {
			if (label == null) {
				this.leftCommand = null;
				return;
			}

			if (this.leftCommand == null) {
				this.leftCommand = (new Command(label, Command.OK, 0));
				return;
			}

			if (!this.leftCommand.getLabel().equals(label)) {
				this.removeCommand(this.leftCommand);
				this.leftCommand = (new Command(label, Command.OK, 0));
				return;
			}
		}

		if (softKey == 1) {
			if (label == null) {
				if (this.rightCommand != null) {
					this.removeCommand(this.rightCommand);
				}

				this.rightCommand = null;
				return;
			}

			if (this.rightCommand == null) {
				this.rightCommand = (new Command(label, Command.BACK, 1));
				return;
			}

			if (!this.rightCommand.getLabel().equals(label)) {
				this.removeCommand(this.rightCommand);
				this.rightCommand = (new Command(label, Command.BACK, 1));
				return;
			}
		}
	}

	/**
	 * Reads the newly-pressed mask, so this is true only on the frame the bit went from clear to
	 * set.
	 */
	static boolean isPressed(int keyIndex) {
		if (0 != (keyStates[2] & 1 << keyIndex)) {
			return true;
		}

		return false;
	}

	static boolean isReleased(int keyIndex) {
		if (0 != (keyStates[3] & 1 << keyIndex)) {
			return true;
		}

		return false;
	}

	// Checks whether the key is held and, if so, clears the whole current state.
	static boolean consumeHeld(int keyIndex) {
		boolean b = (0 != (keyStates[0] & 1 << keyIndex));

		if (b) {
			keyStates[0] = 0;
		}

		return b;
	}

	/**
	 * Bit 13 is the up game action and bit 2 is key 2, so either input counts; this reads press
	 * edges, not the held state.
	 */
	final boolean isUpHeld() {
		if (!GameCanvas.isPressed(13) && !GameCanvas.isPressed(2)) {
			return false;
		}

		return true;
	}

	/**
	 * Bit 15 is the down action and bit 8 is key 8.
	 */
	final boolean isDownHeld() {
		if (!GameCanvas.isPressed(15) && !GameCanvas.isPressed(8)) {
			return false;
		}

		return true;
	}

	/**
	 * Bit 12 is the left action and bit 4 is key 4.
	 */
	final boolean isLeftHeld() {
		if (!GameCanvas.isPressed(12) && !GameCanvas.isPressed(4)) {
			return false;
		}

		return true;
	}

	/**
	 * Bit 14 is the right action and bit 6 is key 6.
	 */
	final boolean isRightHeld() {
		if (!GameCanvas.isPressed(14) && !GameCanvas.isPressed(6)) {
			return false;
		}

		return true;
	}

	/**
	 * Bit 16 is fire and bit 5 is key 5.
	 */
	final boolean isSelectHeld() {
		if (!GameCanvas.isPressed(16) && !GameCanvas.isPressed(5)) {
			return false;
		}

		return true;
	}

	/**
	 * If the first bit is held, consumeHeld clears the whole current mask, so the second check
	 * then always fails; otherwise the second bit is checked and cleared on a hit.
	 */
	final boolean isUpTapped() {
		if (!GameCanvas.consumeHeld(13) && !GameCanvas.consumeHeld(2)) {
			return false;
		}

		return true;
	}

	final boolean isDownTapped() {
		if (!GameCanvas.consumeHeld(15) && !GameCanvas.consumeHeld(8)) {
			return false;
		}

		return true;
	}

	final boolean isLeftTapped() {
		if (!GameCanvas.consumeHeld(12) && !GameCanvas.consumeHeld(4)) {
			return false;
		}

		return true;
	}

	final boolean isRightTapped() {
		if (!GameCanvas.consumeHeld(14) && !GameCanvas.consumeHeld(6)) {
			return false;
		}

		return true;
	}

	/**
	 * Bit 17 is set by key code -6, and isExtraTwoHeld reads bit 18, set by -7 and -11.
	 */
	final boolean isExtraOneHeld() {
		return GameCanvas.isPressed(17);
	}

	final boolean isExtraTwoHeld() {
		return GameCanvas.isPressed(18);
	}

	/**
	 * The stream starts with a header int, then holds one length-prefixed image per slot in order.
	 * Slots that are already filled are skipped by length, so only the null slots are decoded. An
	 * exception in the loop ends loading quietly: images read before it stay loaded and the rest
	 * stay null.
	 */
	public final void loadImageSet(Image[] imageSet, String streamName,
			boolean clearExisting) {
		// Return early when every image in the set is already loaded.

		boolean everythingLoaded = true;

		if (imageSet != null) {
			for (int i = 0; i < imageSet.length; i++) {
				if (null == imageSet[i]) {
					everythingLoaded = false;
					break;
				}
			}

			if (everythingLoaded) { // nothing to do
				return;
			}
		}

		int size;
		DataInputStream stream = null;

		try {
			stream = this.openStream(streamName);

			for (int i = 0; i < imageSet.length; i++) {
				size = stream.readInt();

				// Stream names are compared with ==, so these exclusions apply only when callers
				// pass the same string literals.
				if (streamName == "/cutscenes.bin" && (i == 1 || i == 2)
						|| streamName == "/worldselection.bin" && i == 1) {
					// ignore
					stream.skip(size);
				} else if (null == imageSet[i]) {
					byte[] imageData = new byte[size];
					stream.readFully(imageData);
					imageSet[i] = Image.createImage(imageData, 0,
							imageData.length);
				} else {
					stream.skip(size);
				}
			}

		} catch (Exception e) {

		}

		try {
			closeStream(stream);
		} catch (Exception e) {

		}
	}

	/**
	 * Reads and discards the leading header int, so the stream is left at the first chunk's length
	 * field; any failure is rethrown unchecked.
	 */
	public final DataInputStream openStream(String streamName) {
		try {
			DataInputStream stream = new DataInputStream(this.getClass()
					.getResourceAsStream(streamName));
			stream.readInt();
			return stream;
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException> throwUnchecked(t);
		}
	}

	/**
	 * A chunk is a 4-byte length followed by that many bytes of encoded image data.
	 */
	public static Image readImage(DataInputStream stream) {
		try {
			Image image;
			int size = stream.readInt();
			byte[] imageData = new byte[size];
			stream.readFully(imageData);
			image = Image.createImage(imageData, 0, imageData.length);
			return image;
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException> throwUnchecked(t);
		}
	}

	public static void skipChunk(DataInputStream stream) {
		try {
			stream.skipBytes(stream.readInt());
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException> throwUnchecked(t);
		}
	}

	/**
	 * The stream may be null; the garbage collector is asked to run even then, to free decoded
	 * buffers.
	 */
	public static void closeStream(DataInputStream stream) {
		try {
			if (null != stream) {
				stream.close();
			}
			System.gc();
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException> throwUnchecked(t);
		}
	}

	/**
	 * Reaches the chunk at index by skipping the chunks before it, so loading chunk 3 reads and
	 * skips the lengths of chunks 0 to 2 first. A slot that is already filled is left as it is.
	 */
	public final void loadImageAt(Image[] imageArray, int index,
			String streamName) {
		// Indices 2 to 5 of the gadget set are never loaded.
		if (streamName == "/gadgets.bin" && index >= 2 && index <= 5) {
			imageArray[index] = null;
			return;
		}

		if (imageArray != null && imageArray[index] != null) {
			return;
		}

		DataInputStream stream = null;
		try {
			stream = this.openStream(streamName);

			for (int i = 0; i < index; i++) {
				GameCanvas.skipChunk(stream);
			}

			imageArray[index] = readImage(stream);
		} catch (Exception e) {
		}

		try {
			closeStream(stream);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null instead of throwing when the image cannot be created.
	 */
	public static Image loadImage(String imagePath) {
		Image loadedImage = null;

		try {
			loadedImage = Image.createImage(imagePath);
		} catch (Exception exception) {
		}

		return loadedImage;
	}

	public static void clearImages(Image[] imageArray) {
		if (imageArray == null)
			return;

		for (int i = 0; i < imageArray.length; i++) {
			imageArray[i] = null;
		}

		System.gc();
	}

	public static void clearImage(Image[] imageArray, int index) {
		if (imageArray == null)
			return;
		if (index >= imageArray.length)
			return;

		imageArray[index] = null;
		System.gc();
	}

	/**
	 * serviceRepaints blocks until the queued paint has finished, so the screen is up to date when
	 * this returns.
	 */
	public final void repaintNow() {
		this.repaint();
		this.serviceRepaints();
	}

	public void paint(Graphics g) {
		try {
			Graphics bufferGraphics;

			// The buffer is made once, at the canvas size of the first paint, and is reused
			// afterwards.
			if (this.offscreenGraphics == null) {
				offscreenImage = Image.createImage(this.getWidth(), this
						.getHeight());
				this.offscreenGraphics = offscreenImage.getGraphics();
			}

			bufferGraphics = this.offscreenGraphics;

			// Paint the current screen into the buffer
			try {
				// A failure while painting the screen is swallowed, and the buffer is still
				// copied, anchored at TOP|LEFT (20).
				GameScreen2.getInstance().paintScreen(bufferGraphics);

				if (GameScreen2.isHudVisible()) {
					this.drawSoftKeys(bufferGraphics);
				}
			} catch (Throwable e) {

			}

			// Copy the buffer to the screen
			g.drawImage(offscreenImage, 0, 0, 20);

		} catch (Throwable t) {

		}
	}

	/**
	 * Draws nothing until buttonImages[8] is loaded. Labels are measured and drawn with font index
	 * 1 and lowercased.
	 */
	public final void drawSoftKeys(Graphics g) {
		int softKeyHeight;
		int labelWidth;

		if (null == GameCanvas.buttonImages[8]) {
			return;
		}

		// This leaves fontIndex at 1, so later text is drawn lowercased until something calls
		// setLanguage(0).
		GameCanvas.setLanguage(1);

		g.setClip(0, 0, canvasWidth, canvasHeight);
		softKeyHeight = GameCanvas.canvasHeight;

		if (null != this.leftCommand && 0 < this.leftCommand.getLabel().length()) {
			int tileX, tileWidth;

			labelWidth = GameCanvas.getTextWidth(this.leftCommand.getLabel());
			tileWidth = GameCanvas.buttonImages[8].getWidth();

			// Tiles are anchored BOTTOM|RIGHT (40) at labelWidth, then at each step back by
			// tileWidth until x reaches 0. Example: labelWidth 30 and tileWidth 12 draw tiles
			// ending at 30, 18 and 6, so the strip covers x 0 to 30; buttonImages[9] then caps it
			// at x 30, anchored BOTTOM|LEFT (36).
			for (tileX = labelWidth; 0 < tileX; tileX -= tileWidth) {

				GameCanvas.drawImageAt(g, GameCanvas.buttonImages[8],
						tileX, softKeyHeight, 40);
			}

			GameCanvas.drawImageAt(g, GameCanvas.buttonImages[9], labelWidth,
					softKeyHeight, 36);
			GameCanvas.drawStyledText(g, this.leftCommand.getLabel(), 5,
					softKeyHeight, 36);
		}

		if (null != this.rightCommand && 0 < this.rightCommand.getLabel().length()) {
			int xPos, tileX, tileWidth;

			xPos = GameCanvas.canvasWidth - 5;
			labelWidth = GameCanvas.getTextWidth(this.rightCommand.getLabel());
			tileWidth = GameCanvas.buttonImages[8].getWidth();

			// The mirror of the left key: tiles are anchored BOTTOM|LEFT at canvasWidth minus each
			// step, buttonImages[10] caps the strip on its left edge, and the label is
			// right-aligned 5 pixels in from the edge.
			for (tileX = labelWidth; 0 < tileX; tileX -= tileWidth) {
				GameCanvas.drawImageAt(g, GameCanvas.buttonImages[8],
						GameCanvas.canvasWidth - tileX, softKeyHeight, 36);
			}

			GameCanvas.drawImageAt(g, GameCanvas.buttonImages[10],
					GameCanvas.canvasWidth - labelWidth, softKeyHeight, 40);
			GameCanvas.drawStyledText(g, this.rightCommand.getLabel(),
					xPos, softKeyHeight, 40);
		}
	}

	public static void drawText(Graphics g, String s, int x, int y) {
		drawStyledText(g, s, x, y, 20);
	}

	/**
	 * getTextWidth lowercases on the same fontIndex test, so measured widths match what is drawn.
	 */
	public static void drawStyledText(Graphics g, String text, int x, int y,
			int anchor) {
		if (g == null)
			return;
		if (text == null)
			return;

		if (fontIndex == 1) {
			text = text.toLowerCase();
		}

		fonts[fontIndex].drawString(g, text, x, y, anchor);
	}

	public static int getLineHeight() {
		return fonts[fontIndex].getHeight();
	}

	public static void drawImageAt(Graphics g, Image image, int x, int y,
			int anchor) {
		if (g == null)
			return;
		if (image == null)
			return;

		g.drawImage(image, x, y, anchor);
	}

	public static void drawImage(Graphics g, Image image, int x, int y) {
		drawImageAt(g, image, x, y, 20);
	}

	/**
	 * Each channel is masked to 8 bits before shifting, so makeRgb(255, 255, 255) gives 0xFFFFFF
	 * and makeRgb(256, 0, 0) gives 0.
	 */
	public static final int makeRgb(int red, int green, int blue) {
		return ((0xff & red) << 16) + ((0xff & green) << 8) + (0xff & blue);
	}

	public static void setLanguage(int languageId) {
		switch (languageId) {
		case 0:
			fontIndex = 0;
			break;

		case 1:
			fontIndex = 1;
			break;

		default:
			break;
		}
	}

	/**
	 * Any exception stops loading and leaves fonts partly filled.
	 */
	static void loadFonts() {
		try {

			fonts = new BitmapFont[fontNames.length];

			for (int i = 0; i < fonts.length; i++) {
				fonts[i] = new BitmapFont(fontData[i]);
				fonts[i].load("/" + fontNames[i] + ".png", "/" + fontNames[i]
						+ ".bin");
				fonts[i].setSpacing(fontSpacing[i]);
			}

			// Both indices then share the font built from index 0, so the second font loaded is
			// dropped, and setFontMode changes the one shared object whichever index is active.
			fonts[1] = fonts[0];
			fontIndex = 0;
		} catch (Exception e) {
		}

	}

	public static void setFontMode(int mode) {
		if (fonts == null)
			return;

		fonts[fontIndex].setStyle(mode);
	}

	public static int getTextWidth(String s) {
		if (s == null)
			return 0;
		if (fonts == null)
			return 0;

		if (fontIndex == 1) {
			s = s.toLowerCase();
		}

		return fonts[fontIndex].stringWidth(s);
	}

	/**
	 * Returns 0 until loadText has set gameText, even when fonts are loaded.
	 */
	static int getStringLineHeight() {
		if (gameText == null)
			return 0;
		if (fonts == null)
			return 0;

		return fonts[fontIndex].getHeight();
	}

	public final void toggleSound(boolean playAudio) {
		// Example: with soundOn 1, the engine stops and soundOn becomes 0; with soundOn 0 and
		// playAudio true, soundOn becomes 1 and musicTrack plays looped.
		if (this.soundOn > 0)
			this.engine.stop();

		// soundOn alternates between 0 and 1. The engine stops when leaving 1 and plays the
		// musicTrack looped when entering 1 with playAudio set.
		this.soundOn = 1 - this.soundOn;

		if (this.soundOn > 0 && playAudio)
			this.engine.playLooped(GameCanvas.musicTrack);
	}

	public final void saveGame() {
		// When Config.enabled is set, nothing is written.
		if (Config.enabled) {
			return;
		}

		try {
			openRecords();
			writeIntRecord(2, this.soundOn);
			writeByteRecord(1, (byte) languageIndex);

		} catch (Exception ex) {
		}

		closeRecords();
	}

	public final void resumeGame() {
		this.engine.stop();
	}

	public final void resetAndRestart() {
		GameCanvas.resetKeyState();
		this.engine.stop();
	}

	public static void exitApp() {
		GameScreen2.exitRequested = 1;
		XMIDlet.getInstance().notifyDestroyed();
	}

	/**
	 * The file read is the "__en" one whatever languageId is; languageId is only written to record
	 * 1 at the end. An exception anywhere stops loading quietly and leaves the fields set so far.
	 */
	public final void loadText(int languageId) {
		String suffix = "__en";

		try {
			// Parse the text data into memory.
			textLoader = new SectionFile("/text" + suffix + ".txt");

			GameCanvas.setLanguage(0);

			GameCanvas.gameText = textLoader.getLines("game");

			// Drop game text entries 91 to 94.
			for (int i = 91; i <= 94; i++) {
				GameCanvas.gameText[i] = null;
			}

			// Keep only the first three cutscene profiles and entries 9 and 10.
			GameCanvas.cutsceneProfiles = textLoader.getLines("cutscenes_prof");

			for (int i = 3; i < GameCanvas.cutsceneProfiles.length; i++) {
				if (i != 9
						&& i != 10) {
					GameCanvas.cutsceneProfiles[i] = null;
				}
			}

			GameCanvas.hints = textLoader.getLines("hints");

			// Entries come in pairs; wrap each of them into lines.
			GameCanvas.monkeyLines = new String[(GameCanvas.monkeyNames = textLoader
					.getLines("monkeys")).length / 2][];
			GameCanvas.monkeyDescriptions = new String[GameCanvas.monkeyNames.length / 2][];

			for (int i = 0; i < GameCanvas.monkeyNames.length / 2; i++) {
				if (i > 5) {
					break;
				}

				GameCanvas.monkeyLines[i] = this
						.splitText(100,
								GameCanvas.monkeyNames[i << 1]);
				GameCanvas.monkeyDescriptions[i] = this.splitText(
						100,
						GameCanvas.monkeyNames[(i << 1) + 1]);
			}

			// Clears raw entries from index 6 on, so monkeyNames keeps only its first six strings.
			for (int i = 6; i < GameCanvas.monkeyNames.length; i++) {
				GameCanvas.monkeyNames[i] = null;
			}

			for (int i = 6; i < GameCanvas.monkeyLines.length; i++) {
				GameCanvas.monkeyLines[i] = null;
			}

			for (int i = 6; i < GameCanvas.monkeyDescriptions.length; i++) {
				GameCanvas.monkeyDescriptions[i] = null;
			}

			// The novice and pro sections use the same layout of pairs, but every pair is wrapped.
			GameCanvas.noviceEntitlements = new String[(GameCanvas.novicePairs = textLoader
					.getLines("entitlements_novice")).length / 2][];
			GameCanvas.noviceDescriptions = new String[GameCanvas.novicePairs.length / 2][];

			for (int i = 0; i < GameCanvas.novicePairs.length / 2; i++) {
				GameCanvas.noviceEntitlements[i] = this.splitText(
						100,
						GameCanvas.novicePairs[i << 1]);
				GameCanvas.noviceDescriptions[i] = this.splitText(
						100,
						GameCanvas.novicePairs[(i << 1) + 1]);
			}

			GameCanvas.proEntitlements = new String[(GameCanvas.proPairs = textLoader
					.getLines("entitlements_pro")).length / 2][];
			GameCanvas.proDescriptions = new String[GameCanvas.proPairs.length / 2][];

			for (int i = 0; i < GameCanvas.proPairs.length / 2; i++) {
				GameCanvas.proEntitlements[i] = this.splitText(
						100,
						GameCanvas.proPairs[i << 1]);
				GameCanvas.proDescriptions[i] = this.splitText(
						100,
						GameCanvas.proPairs[(i << 1) + 1]);
			}

			GameCanvas.commands = textLoader.getLines("cmd");
			GameCanvas.helpTopics = textLoader.getLines("help_topic");
			GameCanvas.helpText = textLoader.getLines("help");
			GameScreen2.menuIndexOffsets = null;

			// Split the about section into displayable 170 pixel-wide lines.
			GameCanvas.aboutText = GameCanvas.wrapText(170, textLoader.getLines("about"));

			// Free memory we no longer need.
			textLoader.sections.clear();
			textLoader = null;
			System.gc();

			try {
				openRecords();
				GameCanvas.writeByteRecord(1,
						(byte) languageId);
			} catch (Exception e) {

			}

			closeRecords();
		} catch (Exception ex) {
		}
	}

	/**
	 * Wraps one string, which can hold '|' breaks, into lines at most maximumPixels wide.
	 */
	public final String[] splitText(int maximumPixels, String delimited) {
		return wrapText(maximumPixels, new String[] { delimited });
	}

	/**
	 * Each source string is cut at '|' and wherever the running width goes past maximumPixels,
	 * breaking at the last usable space or hyphen. Example, "Hi|Yo": the '|' at position 2 has no
	 * earlier break point, so the line is cut there, "Hi" is stored and scanning resumes at 3; the
	 * end of the string, read as '|', then stores "Yo".
	 */
	private static String[] wrapText(int maximumPixels,
			String[] displayArray) {
		int lastSpace = 0;
		int paragraphStart = 0;
		int pixelWidth = 0;
		int paragraphEnd;
		char currentChar;

		GameCanvas.setLanguage(0);
		Vector lineList = new Vector(displayArray.length << 1);

		// Iterate through strings contained by the arrays
		for (int i = 0; i < displayArray.length; i++) {
			String source = displayArray[i];

			// A '~' anywhere in the source is replaced with the MIDlet-Version application
			// property; if that property is absent, the '~' stays.
			if (source.indexOf(126) != -1) {
				String version;

				version = XMIDlet.getInstance().getAppProperty("MIDlet-Version");

				if (version != null) {
					source = BitmapFont.replace("~", version, source);
				}
			}

			paragraphStart = 0;
			lastSpace = 0;
			pixelWidth = 0;
			paragraphEnd = source.length();

			for (int pos = 0; pos <= paragraphEnd;) {
				boolean addNewline;

				addNewline = false;

				currentChar = 124; // the end of the string acts as a line break

				if (pos < paragraphEnd) {
					currentChar = source.charAt(pos);
				}

				// Remember the last space or hyphen that is not followed by
				// punctuation as a possible break point.
				if (currentChar == ' ' || currentChar == '-') {
					// Only positions before the last two characters count, so a trailing space or
					// hyphen never becomes a break point.
					if (pos < paragraphEnd - 2) {
						if (source.charAt(pos + 1) != ':' &&
								source.charAt(pos + 1) != '?' &&
								source.charAt(pos + 1) != '!') {
							lastSpace = pos;

							if (currentChar == '-') {
								lastSpace++;
							}
						}
					}
				}

				if (currentChar == '|') {
					addNewline = true;
				}
				else {
					// Widths always come from font 0 because setLanguage(0) ran above;
					// fontIndex stays 0 after this returns. Example with 6-pixel characters
					// and spacing 1: each character adds 7, so at maximumPixels 100 the 15th
					// character reaches 105 and forces a break.
					pixelWidth += fonts[fontIndex].charWidth(currentChar) + fontSpacing[fontIndex];

					if (pixelWidth > maximumPixels) {
						addNewline = true;
					}
				}

				// Split the string when we reach the desired string width or a new paragraph.
				if (addNewline) {
					// With no break point since the line began, or at a forced break, the line is
					// cut at the current position, so an over-long word is split in the middle.
					if (lastSpace == paragraphStart || currentChar == '|') {
						lastSpace = pos;
					}

					// Continue from the break point.
					if (lastSpace != paragraphStart) {
						pos = lastSpace;
					}

					// Skip the separator.
					if (currentChar == '|' || currentChar == ' ') {
						pos++;
					}

					// Store the finished line.
					if (paragraphStart <= lastSpace) {
						// Trimming removes the space left at the start of the next line when a
						// line ends at an overflow character rather than a space.
						lineList.addElement(source.substring(paragraphStart, lastSpace).trim());
						paragraphStart = pos;
						lastSpace = pos;
					}
					else {
						paragraphStart = pos + 1;
						lastSpace = pos + 1;
					}

					// Restart the line width count.
					pixelWidth = 0;
				}
				else {
					pos++;
				}
			}
		}

		// Transfer data from the local string list to the final array.
		String[] wrappedText = new String[lineList.size()];

		for (int i = 0; i < wrappedText.length; i++) {
			wrappedText[i] = (String) lineList.elementAt(i);
		}

		return wrappedText;
	}

	/**
	 * Opens the store, creating it if it does not exist.
	 */
	public static void openRecords() {
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException> throwUnchecked(t);
		}
	}

	public static void closeRecords() {
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Writing an id past the end first pads the store with 1-byte records. This relies on record
	 * ids running from 1 upward without gaps, since the padding compares the record count with the
	 * id.
	 */
	public static void writeRecord(int recordId, byte[] data) {
		try {
			if (recordId >= recordStore.getNextRecordID()) {
				GameCanvas.ensureRecords(recordId);
			}

			recordStore.setRecord(recordId, data, 0, data.length);
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException> throwUnchecked(t);
		}
	}

	private static void writeByteRecord(int recordId, byte data) {
		byte[] b;

		b = new byte[1];
		b[0] = data;
		GameCanvas.writeRecord(1, b);
	}

	/**
	 * The value is stored as decimal text, which readIntRecord parses back with Integer.parseInt.
	 */
	public static void writeIntRecord(int recordId, int data) {
		byte[] b;
		int id;

		id = 2;
		b = (Integer.toString(data)).getBytes();
		GameCanvas.writeRecord(2, b);
	}

	public static byte[] readRecord(int recordId) {
		try {
			return recordStore.getRecord(recordId);
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException> throwUnchecked(t);
		}
	}

	public static byte readByteRecord(int recordId) {
		try {
			byte[] b;

			b = recordStore.getRecord(1);
			return b[0];
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException> throwUnchecked(t);
		}
	}

	public static int readIntRecord(int recordId) {
		try {
			byte[] b;

			b = recordStore.getRecord(2);
			return Integer.parseInt((new String(b)));
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException> throwUnchecked(t);
		}
	}

	/**
	 * Adds 1-byte zero records until the count reaches recordId, so the ids up to recordId exist.
	 */
	public static void ensureRecords(int recordId) {
		try {
			while (recordStore.getNumRecords() < recordId)
				recordStore.addRecord((new byte[1]), 0, 1);
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException> throwUnchecked(t);
		}
	}

	/**
	 * Opening with create set makes an empty store if there is none. An empty store, or a record 1
	 * that cannot be read, counts as missing.
	 */
	public static boolean isSaveMissing() {
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);

			if (recordStore == null) {
				return true;
			}
			else {
				if (recordStore.getNumRecords() == 0) {
					GameCanvas.closeRecords();
					return true;
				}
				else {
					recordStore.getRecord(1);
				}
			}
		} catch (Exception ex) {
			GameCanvas.closeRecords();
			return true;
		}

		GameCanvas.closeRecords();
		return false;
	}

	public static void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Intersects the requested rectangle with the saved clip, so saveClip must have run first.
	 * Example: saved 0,0,100,100 and request 80,90,50,50 give a clip of 80,90,20,10. A rectangle
	 * that only touches the edge gives width 0 and still returns true.
	 */
	public static boolean intersectClip(Graphics g, int x, int y,
			int width, int height) {
		int newClipX, newClipY, newClipWidth, newClipHeight;

		newClipX = Math.max(x, clipX);
		newClipY = Math.max(y, clipY);
		newClipWidth = Math.min(x + width, clipX + clipWidth) - newClipX;
		newClipHeight = Math.min(y + height, clipY + clipHeight) - newClipY;

		if (newClipWidth < 0 || newClipHeight < 0) {
			return false;
		}

		g.setClip(newClipX, newClipY, newClipWidth, newClipHeight);
		return true;
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException throwUnchecked(
			Throwable thrown) throws T {
		// Callers write "throw throwUnchecked(t)" so the compiler sees the path end; the cast is
		// unchecked, so the original throwable is rethrown as it is.
		throw (T) thrown;
	}
}
