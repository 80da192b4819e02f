/*
 * Full-screen MIDP canvas that gives the game its key input, drawing helpers, resource loading,
 * text wrapping and stored settings, while GameScreen2 paints each frame. Platform key presses and
 * releases set bits in keyBits, with releases queued until consumeKeyBits. updateKeyEdges, called
 * once per update, snapshots those bits and derives the pressed and released masks that the isKey
 * helpers read. paint hands the frame to GameScreen2 and then overlays the labels of the left and
 * right commands. Images come from packed resources of length-prefixed entries, texts from
 * IniReader sections wrapped to pixel widths with font 0, and settings from fixed records of the
 * "ape" store, which callers open and close around each access.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import project.XMIDlet;

public class GameScreen3 extends Canvas implements GameView {

	static int viewHeight = 0;
	int soundOn;
	public MidiPlayer controller;
	static int screenWidth;
	static int screenHeight;
	static int frameTick;
	static String[] gameStrings;
	static String[] commandLabels;
	static String[] helpTopics;
	static String[] helpTexts;
	static String[] colorHelpLines;
	static String[] aboutText;
	static String[] monkeyPairs;
	static String[][] monkeyNames;
	static String[][] monkeyDescriptions;
	static String[] storyTexts;
	static String[] natsumiCutscene;
	static String[] hintTexts;
	private static String[] noviceEntitlements;
	static String[][] noviceNames;
	static String[][] noviceDescriptions;
	private static String[] proEntitlements;
	static String[][] proNames;
	static String[][] proDescriptions;
	static String[] spareStrings;
	static int textScroll = 0;
	public static Image[] uiImages = new Image[40];
	public static Image[] backgroundImages = new Image[11];
	public static Image[] characterImages = new Image[13];
	public static Image[] gadgetImages = new Image[7];
	public static Image[] hudImages = new Image[14];
	public static Image[] cutsceneImages = new Image[20];
	public static Image[] bookImages = new Image[5];
	public static Image[] worldMapImages = new Image[9];
	public static Image[] logoImages = new Image[2];
	public static Image titleImage;
	static int bottomBarHeight = 34;
	private Command leftCommand = null;
	private Command rightCommand = null;
	/**
	 * Bit mask of held keys: digits 0-9 use bits 0-9, star bit 10, pound 11, left 12, up 13, right
	 * 14, down 15 and fire 16. Key code -6 uses bit 17, and codes -7 and -11 share bit 18.
	 */
	private static int keyBits;
	/**
	 * Index 0 holds the bits of the current update, 1 those of the previous update, 2 the bits
	 * that went down between them and 3 the bits that went up.
	 */
	private static int[] keyStates = new int[4];
	static int musicTrack = 0;
	/**
	 * Key sequences matched one key at a time in keyPressed; the first seven share the prefix
	 * star, 0, 0, star and differ only in the final digit.
	 */
	private static int[][] cheatCodes = new int[][]{new int[]{
		KEY_STAR, KEY_NUM0, KEY_NUM0, KEY_STAR, KEY_NUM1
	}, new int[]{
		KEY_STAR, KEY_NUM0, KEY_NUM0, KEY_STAR, KEY_NUM2
	}, new int[]{
		KEY_STAR, KEY_NUM0, KEY_NUM0, KEY_STAR, KEY_NUM3
	}, new int[]{
		KEY_STAR, KEY_NUM0, KEY_NUM0, KEY_STAR, KEY_NUM4
	}, new int[]{
		KEY_STAR, KEY_NUM0, KEY_NUM0, KEY_STAR, KEY_NUM5
	}, new int[]{
		KEY_STAR, KEY_NUM0, KEY_NUM0, KEY_STAR, KEY_NUM6
	}, new int[]{
		KEY_STAR, KEY_NUM0, KEY_NUM0, KEY_STAR, KEY_NUM7
	}, new int[]{
		KEY_NUM2, KEY_NUM7, KEY_NUM3, KEY_STAR
	}};
	/**
	 * Per sequence, how many of its keys have matched so far; keyPressed resets it to 0 on
	 * completion, so it stays below that sequence's length.
	 */
	private static int[] cheatProgress = new int[cheatCodes.length];
	/**
	 * Set when a sequence completes; while set, that sequence no longer matches, and keyPressed
	 * clears only entry 3 by itself.
	 */
	static boolean[] debugFlags = new boolean[cheatCodes.length];
	/**
	 * Released key codes waiting for consumeKeyBits; 0 marks a free slot.
	 */
	private int[] keyQueue = new int[20];
	static boolean unlockAll = false;
	final static int WHITE = rgb(255, 255, 255);
	public static BitmapFont[] fonts;
	private static String[] fontFileNames = new String[]{"font_s", "font_l"};
	public static int fontIndex;
	/**
	 * Spacing per font index; wrapLines adds it to every character width, and loadFonts applies
	 * entry 0 to the shared font.
	 */
	private static int[] fontSpacing = new int[]{1, -1};
	static int languageCount;
	static String[] languageNames;
	static String[] languageCodes;
	static boolean loaded;
	static int languageIndex = 0;
	private static IniReader textLoader = null;
	/**
	 * Record 1 holds the language byte and record 2 the sound setting as decimal text.
	 */
	private static String recordStoreName = "ape";
	private static RecordStore recordStore = null;
	/**
	 * Clip rectangle captured by saveClip, which clipRect intersects with and restoreClip puts
	 * back.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;

	public GameScreen3() {
		// Full-screen mode gives the canvas the soft-key area, so drawSoftKeys paints the command
		// labels itself.
		setFullScreenMode(true);
		clearKeys();
	}

	/**
	 * Call once per update before testing keys. Example: previous bits 0b0110 and current 0b0011
	 * give pressed bits 0b0001 and released bits 0b0100.
	 */
	public final void updateKeyEdges() {
		keyStates[1] = keyStates[0];
		keyStates[0] = consumeKeyBits();
		keyStates[2] = ~keyStates[1] & keyStates[0];
		keyStates[3] = ~keyStates[0] & keyStates[1];
	}

	/**
	 * Returns the bits before the queued releases are applied, so a key pressed and released
	 * between two updates is still seen as down for one update; the releases then clear their bits
	 * for the next call.
	 */
	public final int consumeKeyBits() {
		int bits = keyBits;
		for (int idx = 0; idx < keyQueue.length; idx++) {
			if (keyQueue[idx] != 0) {
				setKeyState(keyQueue[idx], false);
			}
			keyQueue[idx] = 0;
		}
		return bits;
	}

	public static void clearKeys() {
		keyBits = 0;
		keyStates[0] = 0;
		keyStates[1] = 0;
		keyStates[2] = 0;
		keyStates[3] = 0;
	}

	public void keyPressed(int key) {
		// advance each cheat sequence; a completed sequence swallows the key
		for (int idx = 0; idx < cheatCodes.length; idx++) {
			// A mismatch resets progress to 0 without retrying the key as a first key, so star,
			// star, 0, 0, star, 1 does not complete sequence 0.
			if (!debugFlags[idx] && key == cheatCodes[idx][cheatProgress[idx]]) {
				cheatProgress[idx]++;
				if (cheatProgress[idx] == cheatCodes[idx].length) {
					cheatProgress[idx] = 0;
					debugFlags[idx] = true;
					// The completing key becomes 0, which the later sequences see as a mismatch
					// and setKeyState maps to no bit, so it does not also act as a normal key.
					key = 0;
				}
			} else {
				cheatProgress[idx] = 0;
			}
		}

		// Only sequence 3 is cleared here, so it flips unlockAll each time it is entered. The
		// other flags are not cleared here.
		if (debugFlags[3]) {
			debugFlags[3] = false;
			unlockAll = !unlockAll;
		}

		setKeyState(key, true);
	}

	public final void keyReleased(int key) {
		// When all 20 slots are full the release is dropped, and the key's bit stays set until
		// another release of it is queued.
		for (int idx = 0; idx < keyQueue.length; idx++) {
			if (keyQueue[idx] == 0) {
				keyQueue[idx] = key;
				return;
			}
		}
	}

	/**
	 * Digits, star, pound and the raw codes -6, -7 and -11 are matched by key code first; any
	 * other key falls back to its game action. Setting ORs the bit in, and clearing ANDs with its
	 * complement, e.g. -262145 is ~(1 << 18).
	 */
	private void setKeyState(int key, boolean down) {
		int action = 0;
		try {
			// getGameAction throws for codes that are not valid keys; the action then stays 0 and
			// matches no case.
			action = getGameAction(key);
		} catch (Exception e) {
		}

		switch (key) {
			case -11:
				if (down) {
					keyBits |= 262144;
				} else {
					keyBits &= -262145;
				}
				return;
			case -7:
				if (down) {
					keyBits |= 262144;
				} else {
					keyBits &= -262145;
				}
				return;
			case -6:
				if (down) {
					keyBits |= 131072;
				} else {
					keyBits &= -131073;
				}
				return;
			case KEY_POUND:
				if (down) {
					keyBits |= 2048;
				} else {
					keyBits &= -2049;
				}
				return;
			case KEY_STAR:
				if (down) {
					keyBits |= 1024;
				} else {
					keyBits &= -1025;
				}
				return;
			case KEY_NUM0:
				if (down) {
					keyBits |= 1;
				} else {
					keyBits &= -2;
				}
				return;
			case KEY_NUM1:
				if (down) {
					keyBits |= 2;
				} else {
					keyBits &= -3;
				}
				return;
			case KEY_NUM2:
				if (down) {
					keyBits |= 4;
				} else {
					keyBits &= -5;
				}
				return;
			case KEY_NUM3:
				if (down) {
					keyBits |= 8;
				} else {
					keyBits &= -9;
				}
				return;
			case KEY_NUM4:
				if (down) {
					keyBits |= 16;
				} else {
					keyBits &= -17;
				}
				return;
			case KEY_NUM5:
				if (down) {
					keyBits |= 32;
				} else {
					keyBits &= -33;
				}
				return;
			case KEY_NUM6:
				if (down) {
					keyBits |= 64;
				} else {
					keyBits &= -65;
				}
				return;
			case KEY_NUM7:
				if (down) {
					keyBits |= 128;
				} else {
					keyBits &= -129;
				}
				return;
			case KEY_NUM8:
				if (down) {
					keyBits |= 256;
				} else {
					keyBits &= -257;
				}
				return;
			case KEY_NUM9:
				if (down) {
					keyBits |= 512;
				} else {
					keyBits &= -513;
				}
				return;
			default:
				switch (action) {
					case UP:
						if (down) {
							keyBits |= 8192;
						} else {
							keyBits &= -8193;
						}
						return;
					case LEFT:
						if (down) {
							keyBits |= 4096;
						} else {
							keyBits &= -4097;
						}
						return;
					case RIGHT:
						if (down) {
							keyBits |= 16384;
						} else {
							keyBits &= -16385;
						}
						return;
					case DOWN:
						if (down) {
							keyBits |= 32768;
						} else {
							keyBits &= -32769;
						}
						return;
					case FIRE:
						if (down) {
							keyBits |= 65536;
						} else {
							keyBits &= -65537;
						}
				}
		}
	}

	public final void openMenuBase(String leftLabel, String rightLabel) {
		this.setCommandLabel(0, leftLabel);
		this.setCommandLabel(1, rightLabel);
	}

	/**
	 * A Command is only created when the slot's label changes and is never added to the screen; it
	 * just carries the label that drawSoftKeys paints. Left uses type 4 (OK) at priority 0, right
	 * type 2 (BACK) at priority 1.
	 */
	private void setCommandLabel(int slot, String label) {
		if (slot == 0) {
			if (label == null) {
				this.leftCommand = null;
			} else if (this.leftCommand == null) {
				this.leftCommand = new Command(label, 4, 0);
			} else if (!this.leftCommand.getLabel().equals(label)) {
				this.removeCommand(this.leftCommand);
				this.leftCommand = new Command(label, 4, 0);
			}
		}

		if (slot == 1) {
			if (label == null) {
				if (this.rightCommand != null) {
					this.removeCommand(this.rightCommand);
				}

				this.rightCommand = null;
			} else if (this.rightCommand == null) {
				this.rightCommand = new Command(label, 2, 1);
			} else if (!this.rightCommand.getLabel().equals(label)) {
				this.removeCommand(this.rightCommand);
				this.rightCommand = new Command(label, 2, 1);
			}
		}
	}

	/**
	 * Bit numbers follow keyBits, e.g. isKeyHit(16) means fire went down in this update.
	 */
	static boolean isKeyHit(int bit) {
		return (keyStates[2] & 1 << bit) != 0;
	}

	/**
	 * True when the bit went up between the last two updates.
	 */
	static boolean isKeyClicked(int bit) {
		return (keyStates[3] & 1 << bit) != 0;
	}

	/**
	 * Tests the current bits and then clears all of them, not just this one. A second consume in
	 * the same update returns false. Because keyStates[1] becomes 0 at the next updateKeyEdges, a key
	 * still held is reported as newly pressed again.
	 */
	static boolean isKeyDown(int bit) {
		boolean pressed = (keyStates[0] & 1 << bit) != 0;
		if (pressed) {
			keyStates[0] = 0;
		}

		return pressed;
	}

	/**
	 * Each direction accepts its game action or its keypad digit: bits 12 and 4 for left, 14 and 6
	 * right, 13 and 2 up, 15 and 8 down, 16 and 5 fire.
	 */
	final boolean leftPressed() {
		return this.isKeyHit(12) || this.isKeyHit(4);
	}

	final boolean rightPressed() {
		return this.isKeyHit(14) || this.isKeyHit(6);
	}

	final boolean upPressed() {
		return this.isKeyHit(13) || this.isKeyHit(2);
	}

	final boolean downPressed() {
		return this.isKeyHit(15) || this.isKeyHit(8);
	}

	final boolean firePressed() {
		return this.isKeyHit(16) || this.isKeyHit(5);
	}

	/**
	 * Built on isKeyDown, so a true result clears every current bit; the digit bit is tested only
	 * when the game-action bit is not set.
	 */
	final boolean isLeftHeld() {
		return isKeyDown(12) || isKeyDown(4);
	}

	final boolean isRightHeld() {
		return isKeyDown(14) || isKeyDown(6);
	}

	final boolean isUpHeld() {
		return isKeyDown(13) || isKeyDown(2);
	}

	final boolean isDownHeld() {
		return isKeyDown(15) || isKeyDown(8);
	}

	final boolean leftSoftPressed() {
		return this.isKeyHit(17);
	}

	final boolean rightSoftPressed() {
		return this.isKeyHit(18);
	}

	/**
	 * Loads every still-empty slot from a packed resource and skips slots already filled; returns
	 * at once when no slot is empty. A null array fails at images.length inside the try, so
	 * nothing loads. A read error stops loading and leaves the later slots null.
	 */
	public final void openResource(Image[] images, String resName, boolean unused) {
		if (images != null) {
			boolean allLoaded = true;

			for (int idx = 0; idx < images.length; idx++) {
				if (null == images[idx]) {
					allLoaded = false;
					break;
				}
			}

			if (allLoaded) {
				return;
			}
		}

		DataInputStream stream = null;

		try {
			stream = this.openResource(resName);

			// Each entry is an int byte length followed by that many image bytes, in slot order.
			for (int i = 0; i < images.length; i++) {
				int length = stream.readInt();
				if (null == images[i]) {
					byte[] bs = new byte[length];
					stream.readFully(bs);
					images[i] = Image.createImage(bs, 0, length);
				} else {
					stream.skip(length);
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
	 * Consumes the leading int so the stream sits on the first entry; a missing resource makes
	 * that first read fail, which the callers catch.
	 */
	public final DataInputStream openResource(String resName) throws IOException {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resName));
		stream.readInt();
		return stream;
	}

	public static Image readImage(DataInputStream stream) throws IOException {
		int length = stream.readInt();
		byte[] bs = new byte[length];
		stream.readFully(bs);
		return Image.createImage(bs, 0, length);
	}

	public static void closeStream(DataInputStream stream) throws IOException {
		if (null != stream) {
			stream.close();
		}

	}

	/**
	 * Loads only slot index by skipping the earlier entries through their length prefixes.
	 * Example: index 2 reads and skips two lengths, then decodes the third entry.
	 */
	public final void openResource(Image[] images, int index, String resName) {
		if (images == null || images[index] == null) {
			DataInputStream stream = null;
			try {
				stream = this.openResource(resName);

				for (int skip = 0; skip < index; skip++) {
					stream.skipBytes(stream.readInt());
				}

				images[index] = readImage(stream);
			} catch (Exception e) {
			}

			try {
				closeStream(stream);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null instead of throwing when the image cannot be created.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Clearing the slots lets openResource load them again later.
	 */
	public static void unloadImages(Image[] images) {
		if (images != null) {
			for (int idx = 0; idx < images.length; idx++) {
				images[idx] = null;
			}

			System.gc();
		}
	}

	public static void unloadImage(Image[] images, int index) {
		if (images != null) {
			if (index < images.length) {
				images[index] = null;
				System.gc();
			}
		}
	}

	/**
	 * serviceRepaints blocks until the pending paint has run, so the frame is drawn when this
	 * returns.
	 */
	public final void repaintNow() {
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Exceptions are swallowed, so a frame that fails part way is shown as far as it got.
	 */
	public void paint(Graphics graphics) {
		try {
			GameScreen2.getInstance().paintScreen(graphics);
			if (GameScreen2.isHudVisible()) {
				this.drawSoftKeys(graphics);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws nothing until uiImages[8] is loaded. The left label gets uiImages[8] tiles
	 * right-anchored (40 is BOTTOM|RIGHT) at textWidth, textWidth minus tileWidth and so on while
	 * above 0, then the cap uiImages[9] and the text from x 5, bottom-left (36). Example: 30 px
	 * text and 8 px tiles put tile right edges at 30, 22, 14 and 6. The right label mirrors this
	 * from screenWidth with the cap uiImages[10].
	 */
	public final void drawSoftKeys(Graphics graphics) {
		if (null != uiImages[8]) {
			setFontSize(1);
			// The clip is reset to the whole screen because the labels sit in the bottom strip.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int y = screenHeight;
			if (null != this.leftCommand && 0 < this.leftCommand.getLabel().length()) {
				int x = 0;
				int textWidth = textWidth(this.leftCommand.getLabel()) - x;
				int tileWidth = uiImages[8].getWidth();

				for (int tileWidthCount = textWidth; 0 < tileWidthCount; tileWidthCount -= tileWidth) {
					drawImage(graphics, uiImages[8], x + tileWidthCount, y, 40);
				}

				drawImage(graphics, uiImages[9], x + textWidth, y, 36);
				drawText(graphics, this.leftCommand.getLabel(), x + 5, y, 36);
			}

			if (null != this.rightCommand && 0 < this.rightCommand.getLabel().length()) {
				int leftPadding = 5;
				int rightInset = screenWidth - leftPadding;
				int textWidth = textWidth(this.rightCommand.getLabel());
				int tileWidth = uiImages[8].getWidth();

				for (int tileWidthCount = textWidth; 0 < tileWidthCount; tileWidthCount -= tileWidth) {
					drawImage(graphics, uiImages[8], screenWidth - tileWidthCount, y, 36);
				}

				drawImage(graphics, uiImages[10], screenWidth - textWidth, y, 40);
				drawText(graphics, this.rightCommand.getLabel(), rightInset, y, 40);
			}

		}
	}

	/**
	 * Anchor 20 is TOP|LEFT.
	 */
	public static void drawText(Graphics graphics, String text, int x, int y) {
		drawText(graphics, text, x, y, 20);
	}

	/**
	 * Font 1 draws lowercased text. textWidth lowercases the same way so measured and drawn
	 * widths agree.
	 */
	public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		if (graphics != null && text != null) {
			if (fontIndex == 1) {
				text = text.toLowerCase();
			}

			fonts[fontIndex].drawString(graphics, text, x, y, anchor);
		}
	}

	public static int getFontHeight() {
		return fonts[fontIndex].getHeight();
	}

	public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
		if (graphics != null && image != null) {
			graphics.drawImage(image, x, y, anchor);
		}
	}

	public static void drawImage(Graphics graphics, Image image, int x, int y) {
		drawImage(graphics, image, x, y, 20);
	}

	/**
	 * Each channel is masked to 8 bits, so rgb(255, 128, 0) gives 0xFF8000 and 256 wraps to 0.
	 */
	public static final int rgb(int red, int green, int blue) {
		return ((red & 255) << 16) + ((green & 255) << 8) + (blue & 255);
	}

	/**
	 * Values other than 0 and 1 leave fontIndex unchanged.
	 */
	public static void setFontSize(int size) {
		switch (size) {
			case 0:
				fontIndex = 0;
				break;
			case 1:
				fontIndex = 1;
		}

	}

	/**
	 * Only one font file is read and fonts[1] refers to the same object, so the two sizes differ
	 * only by lowercasing, and setSpacing or setStyle on one applies to both. A failure leaves
	 * fonts without a usable font.
	 */
	static void loadFonts() {
		try {
			fonts = new BitmapFont[fontFileNames.length];
			fonts[0] = new BitmapFont(null);
			fonts[0].load("/" + fontFileNames[0] + ".png", "/" + fontFileNames[0] + ".bin");
			fonts[0].setSpacing(fontSpacing[0]);
			fonts[1] = fonts[0];
			fontIndex = 0;
		} catch (Exception e) {
		}

	}

	public static void setFontStyle(int style) {
		if (fonts == null) {
			return;
		}

		fonts[fontIndex].setStyle(style);
	}

	/**
	 * Returns 0 while text or fonts is null.
	 */
	public static int textWidth(String text) {
		int width = 0;
		if (text != null && fonts != null) {
			if (fontIndex == 1) {
				text = text.toLowerCase();
			}

			width = fonts[fontIndex].stringWidth(text);
		}

		return width;
	}

	/**
	 * Stays 0 until both the texts and the fonts are loaded.
	 */
	static int getLineHeight() {
		int height = 0;
		if (gameStrings != null && fonts != null) {
			height = fonts[fontIndex].getHeight();
		}

		return height;
	}

	/**
	 * soundOn alternates between 0 and 1. Leaving 1 stops the controller, and entering 1 plays
	 * musicTrack once when playAudio is set.
	 */
	public final void toggleSound(boolean playAudio) {
		if (this.soundOn > 0) {
			this.controller.stop();
		}

		this.soundOn = 1 - this.soundOn;
		if (this.soundOn > 0 && playAudio) {
			this.controller.playOnce(musicTrack);
		}

	}

	/**
	 * Sound goes to record 2 and language to record 1; the store is closed even when a write
	 * fails.
	 */
	public final void saveSettings() {
		try {
			openRecordStore();
			writeInt(2, this.soundOn);
			writeByte(1, (byte) languageIndex);
		} catch (Exception e) {
		}

		closeRecordStore();
	}

	public final void stopMusic() {
		this.controller.stop();
	}

	public final void onHide() {
		clearKeys();
		this.controller.stop();
	}

	/**
	 * 1 when the canvas is shown, 0 otherwise.
	 */
	final int displayState() {
		return isShown() ? 1 : 0;
	}

	/**
	 * Stops the music and raises GameScreen2.exitRequested before asking the platform to destroy
	 * the MIDlet.
	 */
	public final void exitGame() {
		this.controller.stop();
		GameScreen2.exitRequested = 1;
		XMIDlet.getInstance().notifyDestroyed();
	}

	/**
	 * Reads the lang section, then drops the reader before building the arrays. Only the first
	 * entry is read: its text up to the first comma becomes languageNames[0] and the rest
	 * languageCodes[0], and it counts only when /text__en.txt can be opened. A first entry without
	 * a comma throws, and the outer catch leaves languageCount as it was.
	 */
	public final void loadLanguages() {
		try {
			textLoader = new IniReader("lang.txt");
		} catch (Exception e) {
			return;
		}

		try {
			String[] entries = textLoader.getLines("lang");
			textLoader.sections.clear();
			textLoader = null;
			System.gc();
			languageNames = new String[entries.length];
			languageCodes = new String[entries.length];
			int count = 0;
			DataInputStream stream = null;
			Vector<String> vector = new Vector<>();

			// The loop runs at most once and is skipped when the first entry is empty, which gives
			// a count of 0.
			for (int n = 0; n < 1 && entries[0].length() != 0; n++) {
				int indexOf = entries[0].indexOf(",");
				languageNames[0] = entries[0].substring(0, indexOf);
				languageCodes[0] = entries[0].substring(indexOf + 1, entries[0].length());

				try {
					stream = new DataInputStream(this.getClass().getResourceAsStream("/text__en.txt"));
					stream.close();
					System.gc();
				} catch (Exception e) {
					continue;
				}

				vector.addElement("en");
				count++;
			}

			languageCount = count;
			// languageCodes is rebuilt from the vector, so it holds "en" when counted and the
			// parsed code is replaced.
			languageCodes = new String[count];
			int k = 0;

			for (Enumeration<String> enumeration = vector.elements(); enumeration.hasMoreElements(); k++) {
				languageCodes[k] = enumeration.nextElement();
			}

			System.gc();
		} catch (Exception e) {
		}

	}

	/**
	 * Always reads /text__en.txt; language is only stored in record 1 afterwards. Sections load in
	 * order, so an exception part way leaves the earlier arrays replaced and the later ones from
	 * the previous load.
	 */
	public final void loadTexts(int language) {
		String suffix = "__en";

		try {
			textLoader = new IniReader("/text" + suffix + ".txt");
			setFontSize(0);
			gameStrings = textLoader.getLines("game");
			storyTexts = textLoader.getLines("cutscenes_prof");
			natsumiCutscene = textLoader.getLines("cutscenes_natsumi");
			hintTexts = textLoader.getLines("hints");
			monkeyPairs = textLoader.getLines("monkeys");
			// Entries come in pairs, name then description, each wrapped to 100 px; an odd last
			// entry is ignored, e.g. 7 entries give 3 pairs.
			monkeyNames = new String[monkeyPairs.length / 2][];
			monkeyDescriptions = new String[monkeyPairs.length / 2][];

			for (int idx = 0; idx < monkeyPairs.length / 2; idx++) {
				monkeyNames[idx] = wrapText(100, monkeyPairs[idx << 1]);
				monkeyDescriptions[idx] = wrapText(100, monkeyPairs[(idx << 1) + 1]);
			}

			noviceEntitlements = textLoader.getLines("entitlements_novice");
			noviceNames = new String[noviceEntitlements.length / 2][];
			noviceDescriptions = new String[noviceEntitlements.length / 2][];

			for (int idx = 0; idx < noviceEntitlements.length / 2; idx++) {
				noviceNames[idx] = wrapText(100, noviceEntitlements[idx << 1]);
				noviceDescriptions[idx] = wrapText(100, noviceEntitlements[(idx << 1) + 1]);
			}

			proEntitlements = textLoader.getLines("entitlements_pro");
			proNames = new String[proEntitlements.length / 2][];
			proDescriptions = new String[proEntitlements.length / 2][];

			for (int idx = 0; idx < proEntitlements.length / 2; idx++) {
				proNames[idx] = wrapText(100, proEntitlements[idx << 1]);
				proDescriptions[idx] = wrapText(100, proEntitlements[(idx << 1) + 1]);
			}

			commandLabels = textLoader.getLines("cmd");
			helpTopics = textLoader.getLines("help_topic");
			helpTexts = textLoader.getLines("help");
			GameScreen2.menuIndexOffsets = null;
			// The about text is wrapped wider, at 170 px.
			aboutText = wrapLines(170, textLoader.getLines("about"));
			// The reader is released before the record store is opened.
			textLoader.sections.clear();
			textLoader = null;
			System.gc();

			try {
				openRecordStore();
				writeByte(1, (byte) language);
			} catch (Exception e) {
			}

			closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Wraps a single string by the same rules as wrapLines.
	 */
	public final String[] wrapText(int maxWidth, String text) {
		String[] lines = new String[]{text};
		return wrapLines(maxWidth, lines);
	}

	// '|' forces a line break; '~' is replaced by the MIDlet version
	private static String[] wrapLines(int maxWidth, String[] lines) {
		// Measurement always uses font 0 and leaves fontIndex at 0 for the caller.
		setFontSize(0);
		Vector<String> vector = new Vector<String>(lines.length << 1);

		for (int k = 0; k < lines.length; k++) {
			String line;
			String appProperty;
			// 126 is '~'; it is kept as it is when the MIDlet-Version property is missing.
			if ((line = lines[k]).indexOf(126) != -1
					&& (appProperty = XMIDlet.getInstance().getAppProperty("MIDlet-Version")) != null) {
				line = BitmapFont.replace("~", appProperty, line);
			}

			int lineStart = 0;
			int breakPos = 0;
			int lineWidth = 0;
			int length = line.length();

			// pos runs one past the end, where c stays '|', so the last segment is always flushed.
			int pos = 0;
			while (pos <= length) {
				boolean breakHere = false;
				char c = '|';
				if (pos < length) {
					c = line.charAt(pos);
				}

				// A space or hyphen is a break candidate unless it is one of the last two
				// characters or is followed by ':', '?' or '!', which keeps such punctuation on
				// the word's line; a hyphen breaks after itself.
				if ((c == ' ' || c == '-') && pos < length - 2 && line.charAt(pos + 1) != ':'
						&& line.charAt(pos + 1) != '?' && line.charAt(pos + 1) != '!') {
					breakPos = pos;
					if (c == '-') {
						breakPos = pos + 1;
					}
				}

				if (c == '|') {
					breakHere = true;
				} else if ((lineWidth += fonts[fontIndex].charWidth(c) + fontSpacing[fontIndex]) > maxWidth) {
					breakHere = true;
				}

				// With no candidate since lineStart, the line is cut at pos, mid-word. Example:
				// width 20 at 7 px per character turns "ab cd" into "ab" and "cd" at the space,
				// and cuts "abcd" into "ab" and "cd".
				if (breakHere) {
					if (breakPos == lineStart || c == '|') {
						breakPos = pos;
					}

					if (breakPos != lineStart) {
						pos = breakPos;
					}

					// The space or '|' at the break is skipped so it begins neither line.
					if (c == '|' || c == ' ') {
						pos++;
					}

					// An empty input line, or a '|' at the end, still adds an empty line.
					if (lineStart <= breakPos) {
						vector.addElement(line.substring(lineStart, breakPos).trim());
						breakPos = pos;
						lineStart = pos;
					} else {
						breakPos = pos + 1;
						lineStart = pos + 1;
					}

					lineWidth = 0;
				} else {
					pos++;
				}
			}
		}

		String[] result = new String[vector.size()];

		for (int i = 0; i < result.length; i++) {
			result[i] = vector.elementAt(i);
		}

		return result;
	}

	/**
	 * Creates the store when it is missing; it stays open in recordStore until closeRecordStore.
	 */
	public static void openRecordStore() throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(recordStoreName, true);
	}

	public static void closeRecordStore() {
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}

	}

	/**
	 * Pads the store with one-byte records so the target ID exists. Example: in a new store, where
	 * IDs start at 1, writing record 2 adds records 1 and 2 and then overwrites 2.
	 */
	public static void writeRecord(int index, byte[] bytes) throws RecordStoreException {
		if (index >= recordStore.getNextRecordID()) {
			ensureRecords(index);
		}

		recordStore.setRecord(index, bytes, 0, bytes.length);
	}

	/**
	 * Writes record 1 whatever index is passed.
	 */
	private static void writeByte(int index, byte value) throws RecordStoreException {
		byte[] bytes = new byte[1];
		bytes[0] = value;
		writeRecord(1, bytes);
	}

	/**
	 * Always writes record 2 as decimal text, which readInt parses back.
	 */
	public static void writeInt(int slot, int value) throws RecordStoreException {
		String text = Integer.toString(value);
		writeRecord(2, text.getBytes());
	}

	public static byte[] readRecord(int index) throws RecordStoreException {
		return recordStore.getRecord(index);
	}

	/**
	 * Reads the first byte of record 1; index is not used.
	 */
	public static byte readByte(int index) throws RecordStoreException {
		return recordStore.getRecord(1)[0];
	}

	/**
	 * Parses record 2 as decimal text; content that is not a number, such as the one-byte padding
	 * from ensureRecords, throws NumberFormatException.
	 */
	public static int readInt(int index) throws RecordStoreException {
		return Integer.parseInt(new String(recordStore.getRecord(2)));
	}

	public static void ensureRecords(int count) throws RecordStoreException {
		while (recordStore.getNumRecords() < count) {
			recordStore.addRecord(new byte[1], 0, 1);
		}

	}

	/**
	 * Returns true when the store is empty or cannot be opened or read, and false only when record
	 * 1 reads; each path closes the store.
	 */
	public static boolean hasSavedGame() {
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore != null && recordStore.getNumRecords() != 0) {
				recordStore.getRecord(1);
			} else {
				if (recordStore != null) {
					closeRecordStore();
				}
				return true;
			}
		} catch (Exception e) {
			closeRecordStore();
			return true;
		}

		closeRecordStore();
		return false;
	}

	/**
	 * Call before clipRect so that it has a clip to intersect with.
	 */
	public static void saveClip(Graphics graphics) {
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
	}

	public static void restoreClip(Graphics graphics) {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Intersects the rectangle with the saved clip, not the current one. Example: saved
	 * 0,0,176,208 and rect 170,10,20,20 give clip 170,10,6,20. An empty result returns false and
	 * leaves the clip unchanged; a result of zero width or height still returns true.
	 */
	public static boolean clipRect(Graphics graphics, int x, int y, int w, int h) {
		int left = Math.max(x, clipX);
		int top = Math.max(y, clipY);
		int right = Math.min(x + w, clipX + clipWidth);
		int bottom = Math.min(y + h, clipY + clipHeight);
		int cw = right - left;
		int ch = bottom - top;
		if (cw >= 0 && ch >= 0) {
			graphics.setClip(left, top, cw, ch);
			return true;
		} else {
			return false;
		}
	}
}
