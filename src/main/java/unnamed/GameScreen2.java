/*
 * Runs the game on its own thread. run shows two splash images while initMenu loads assets and
 * saved slots. It then loops: advanceState applies a requested state, the loop handles keys for
 * currentState, repaints and paces frames to about 60 ms. Menus open through showMenu, which only
 * stores a pending menu; drawSlideIn slides the old panel out, and applyPendingMenu installs the
 * new one and carries out deferred slot saves and deletions. State 120 loads a level step by step,
 * state 130 plays it with subState choosing the phase, and state 160 frees it before returning to
 * a menu.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import project.XMIDlet;

public final class GameScreen2 extends GameScreen3 implements Runnable {

    // Set when the level loses focus, opens the pause menu
    private static boolean levelPaused = false;

    /**
     * run returns once this equals 1, which ends the game thread. The check comes after each
     * frame's input handling and before the repaint.
     */
    static int exitRequested = 0;
    /**
     * State handled by the frame loop and by paintScreen. Examples are 2 for the main menu, 100
     * for the play menu, 120 while loading a level, 130 inside a level and 160 while unloading
     * one.
     */
    private static int currentState = 0;
    /**
     * State requested by input code. advanceState opens the matching menu at the start of the next
     * frame, copies the value to currentState and resets this field to -1, which means no change
     * is pending.
     */
    private static int nextState = 0;
    /**
     * Phase inside state 130: 20 starts the level, 21 is normal play and 22 the pause menu. The
     * other values (19, 23 to 29, 35 to 37) are stories, confirmations, game over and the ending
     * pages.
     */
    private static int subState;
    private static Random random = new Random();
    /**
     * Number of rows in the options menu, used as the bound for menuKind 2. initMenu lowers it by
     * one when only one language exists, so the cursor cannot reach the language row.
     */
    private static int menuItemCount = GameData.optionsMenu.length;
    /**
     * Shared cursor result: the options row, the flat level index in level select, the pause menu
     * row, and at subState 36 the end-of-level choice, where 0 goes to the next level and 1
     * replays.
     */
    private static int itemIndex;
    /**
     * Main menu row, kept so that re-entering state 2 reopens the menu on the same entry.
     */
    private static int menuChoice;
    /**
     * Play menu row, kept so that re-entering state 100 reopens the menu on the same entry.
     */
    private static int actionIndex;
    /**
     * Map of the running level. Load step 2 creates it and unload step 0 disposes of it and sets
     * it to null.
     */
    private static TileMap3 level;
    /**
     * Flat index of the level over all worlds, built by getLevelIndex at load step 2. It indexes
     * per-level tables such as completedLevels, bonusFound and monkeysInLevelsRequired.
     */
    static int currentLevel;
    /**
     * World of the running level, copied from the current slot at load step 2. It picks the level
     * music through worldTracks and the tileset name.
     */
    static int currentWorld;
    /**
     * Monkey spawns in the level, counting ones rescued earlier, while remaining counts only the
     * unrescued ones. The HUD shows totalCollectibles minus remaining, out of totalCollectibles;
     * for example 2 left of 5 shows 3/5.
     */
    private static int totalCollectibles;
    /**
     * Monkeys the level asks for, read from GameData.monkeysInLevelsRequired at load step 7. The
     * level-end checks compare remaining with totalCollectibles minus this value.
     */
    private static int monkeysRequired;
    /**
     * Unrescued monkeys still in the level. It is counted up while spawning and counted down by
     * releaseMonkey; 0 means all are rescued.
     */
    private static int remaining;
    /**
     * Gadget chosen in the level. Load step 9 sets it to 2, and moveSelection cycles it between 2
     * and getMaxOption. The HUD draws icon 5 + (selectedOption - 2).
     */
    private byte selectedOption;
    /**
     * True when the level is entered through completeLevel. Load step 7 then places the player at
     * the kind-14 sprite instead of the spawn point. beginExit clears it.
     */
    private boolean returnFromLevelFlag;
    /**
     * Live sprites of the level kept in drawing order. insertSprite places each new sprite before
     * the first one it draws before; null outside levels.
     */
    public static Vector sprites;
    /**
     * Number of live sprites per category. addSprite and removeSprite keep it matching the sprites
     * vector, and clearSprites zeroes it.
     */
    private static int[] spriteCounts = new int[Constants2.categoryCount];
    /**
     * Sprite of kind 0 created at load step 7. The camera, the HUD and the level-end checks read
     * it.
     */
    public static Constants2 player;
    /**
     * Table loaded from /mb.bin in initMenu. Level loading and the per-level monkey lists query
     * it.
     */
    private TileTable monkeyTable;
    private static byte enumCounter;
    static final int noneValue;
    private static int worldTrack;
    private static int lastWorldTrack;
    /**
     * Track played by startEnding over the ending pages.
     */
    private static int endingTrack;
    private static int jingleTrack;
    // Music track per world
    private static int[] worldTracks;
    /**
     * Music of the running level. It is set from worldTracks when the level starts and is replayed
     * when a story or the pause menu closes; -1 until then.
     */
    private static int levelTrack;
    private static String[] resourceNames;
    /**
     * Start time of the current frame in milliseconds. It times both splash screens (2.5 s each)
     * and the 60 ms frame pacing at the end of the loop.
     */
    private static long frameStartTime;
    // Lives banner slide
    private int slideOffset = 0;
    /**
     * While true, paintScreen draws the lives banner. Each painted frame with slideOffset above 0
     * moves it one step, and stopSlide clears the flag once it leaves the screen.
     */
    private boolean slideActive = false;
    // Loading progress
    private static int stepCounter;
    /**
     * Divisor of the loading bar: 10 when freeing a level (state 160) and 9 after beginExit or
     * completeLevel. With 9, the bar is full at step 9.
     */
    private static int stepCount;
    /**
     * Scratch rectangle filled by layoutMenu with x, y, width, height and header height of the
     * menu panel.
     */
    private static int[] panelRect;
    // Current menu
    private int menuKind;
    /**
     * Title of the shown menu. null means no title panel, and the content then starts at the panel
     * top.
     */
    private String labelText;
    /**
     * Lines of the shown menu, either strings looked up from ids or wrapped text; null for the
     * keyboard and icon grid menus.
     */
    private String[] items;
    /**
     * Selected row or top line of the shown menu. moveCursor keeps it in range according to
     * menuKind, and for scrolling text it is the first visible line.
     */
    private int cursor;
    /**
     * Second cursor used by the monkey list (kind 4) and the book (kind 18) for vertical
     * scrolling. moveSubCursor moves it and clamps it to maxOffset for those kinds.
     */
    private int scrollPos;
    /**
     * Key states of the previous updateScroll call, compared with the new ones to find the frame
     * where a key goes down or up.
     */
    private boolean upHeld;
    private boolean downHeld;
    /**
     * True while an eased scroll is moving. The other direction is ignored until it finishes.
     */
    private boolean scrollingUp;
    private boolean scrollingDown;
    /**
     * Index into easeTable during an eased scroll, and hold counter otherwise. More than 4 held
     * frames switch to steady scrolling.
     */
    private int holdFrames;
    /**
     * Pixels moved so far by the current scroll. Dividing by rowHeight gives the whole rows moved,
     * and getScrollOffset draws the rest as a pixel shift.
     */
    private int scrollRemainder;
    /**
     * Pixels of one eased scroll, two rows, as set by startScroll.
     */
    private int scrollStep;
    private int scrollSpeed;
    private int scrollDelta;
    private int totalItems;
    /**
     * Largest cursor value for scrolling. updateScroll sets it to the lines that do not fit; the
     * monkey list, book and gadget views set it while drawing.
     */
    private int maxOffset;
    /**
     * Font height used as row height by updateScroll, taken from font size 0 when a menu is
     * installed.
     */
    private int rowHeight;
    /**
     * Ticks of idle auto scroll. Every 3 * rowHeight ticks one line scrolls, and holdTime / 3
     * gives the pixel shift in between.
     */
    private int holdTime;
    private int holdStartTime;
    // Menu shown once the slide transition finishes
    private int pendingKind;
    private String pendingTitle;
    private String[] pendingItems;
    private int pendingSelection;
    /**
     * Soft key labels of the pending menu. They go to openMenuBase only when the slide-in ends, so
     * the old labels stay during the transition.
     */
    private String pendingSubtitle;
    private String pendingNote;
    /**
     * How far the panel has slid in, from 0 (hidden) to about 200, the panel width. drawSlideIn
     * draws the panel at x minus (width - slideProgress).
     */
    private int slideProgress = 0;
    /**
     * 0 idle, 1 sliding in, 2 sliding out, 3 sliding out and then swapping in the pending menu.
     * Any nonzero value makes isSlideBusy true, and the loop then clears keys.
     */
    private int slideMode = 0;
    // Easing weights (out of 10000) for scrolling and sliding
    private static final int[] easeTable;
    /**
     * Position in easeTable of the current slide. Only the first nine entries are used; after that
     * each frame moves one pixel.
     */
    private int slideIndex = 0;
    /**
     * Animated banner on the menu screens, advanced every 200 ms in paintScreen. Load step 1
     * releases it and loadNextAsset step 1 creates it again.
     */
    private Sprite2 bannerAnim;
    /**
     * Ten animations for the book entries, created by loadNextAsset step 2 and released at load
     * step 1. Page 0 uses entries from index 0, page 1 from index 5.
     */
    private Sprite2[] frameAnims;
    /**
     * Two soft-key animations. Entry 0 is the sound icon drawn by drawSoundIcon and driven by
     * updateSoundIcon.
     */
    private Sprite2[] menuAnims;
    /**
     * Name typed in state 107, at most six characters from the 40-character grid.
     */
    private String nameBuffer;
    /**
     * Slot being created or edited in the slot states (106 to 113). It can differ from
     * currentSlotIndex until the slot is chosen.
     */
    private int activeSlot;
    /**
     * Deferred save: applyPendingMenu makes pendingSlot current and calls saveProgress when the
     * next menu is installed.
     */
    private boolean pendingSave;
    /**
     * Deferred deletion of activeSlot, carried out by applyPendingMenu once the next menu is
     * installed, so the slot list is not changed while still on screen.
     */
    private boolean pendingDelete;
    /**
     * Slot that becomes current when a deferred save or delete runs; a delete always sets it to 0.
     */
    private int pendingSlot;
    /**
     * Cursor of the slot states, returned by moveCursor. advanceState resets it to 0 for each new
     * state, except 106, which starts at the current slot.
     */
    private int cursorValue;
    /**
     * Style of the story panel, 0 to 3. drawBox uses it to pick the frame pieces, and
     * drawMenuContent uses it to pick the picture under the text.
     */
    private int menuSubtype;
    /**
     * True when the shown story is a monkey fact (type 3). Closing it at subState 24 then runs the
     * level-completion checks.
     */
    private boolean isSpecialMenu;
    /**
     * First wrapped line of each help topic in the combined help text, filled once by
     * buildHelpIndex. Choosing a topic in state 9 scrolls the help to that line.
     */
    static int[] menuIndexOffsets;
    /**
     * Topic row chosen in the help topic list (state 9).
     */
    private int submenuCursor;
    private int submenuIndex;
    /**
     * Gadget shown in the gadget list and the gadget description. 0 to 5 index the gadget
     * pictures; 6 is the locked picture.
     */
    private int gadgetChoice;
    /**
     * Time of the last banner frame step. 0 means not started, and the first paint sets it.
     */
    private long lastDrawTime;
    /**
     * Vector of Requirement objects, one per save slot. saveProgress writes them to record 4 and
     * initMenu reads them back.
     */
    private static Vector saveSlots;
    /**
     * Index of the slot being played. Progress from the level goes to getSlot(currentSlotIndex).
     */
    private static int currentSlotIndex;
    /**
     * Monkey ids of a level, cached by getLevelMonkeys(index, false) and read back with cached
     * true while drawing.
     */
    private byte[] levelMonkeys;
    /**
     * While true, the last slot in saveSlots is a profile being created and slotCount leaves it
     * out, so the slot list and icon checks ignore it until it is saved.
     */
    private boolean hasNewSlot;
    /**
     * State entered after state 160 has freed the level: 101 for level select, 2 for the main
     * menu.
     */
    private int returnState;
    /**
     * Animation sequence of each soft-key animation; entry 0 is 18 to 21 for the sound icon
     * states.
     */
    private int[] buttonFrames;
    /**
     * Book entries unlocked for the current slot, filled on entering state 105. The book page
     * hides the text of locked entries on page 1.
     */
    private boolean[] unlockedFlags = new boolean[10];
    /**
     * Page of the ending: 0 and 1 show the two logo pages, and 2 paints a black screen while
     * advanceLevel runs.
     */
    private int menuAnimFrame = 0;
    /**
     * Set when the app is hidden in a menu state; resumeIfNeeded clears it once the display is
     * back.
     */
    private boolean wasHidden = false;
    /**
     * Screen created last; the constructor sets it so onLifeLost can open a cutscene on it.
     */
    private static GameScreen2 instance;

    static {
        // worldTrack to jingleTrack get 1 to 4, and 0 is noneValue. worldTracks gives worlds 0 to 4
        // worldTrack and world 5 lastWorldTrack.
        enumCounter = 0;
        noneValue = 0;
        worldTrack = ++enumCounter;
        lastWorldTrack = ++enumCounter;
        endingTrack = ++enumCounter;
        jingleTrack = ++enumCounter;
        enumCounter++;
        worldTracks = new int[]{worldTrack, worldTrack, worldTrack, worldTrack, worldTrack, lastWorldTrack};
        // No level music yet; subState 20 sets it when a level starts.
        levelTrack = -1;
        // Resource names handed to MidiPlayer.
        resourceNames = new String[]{"title", "l1", "l5", "j1", "j2", "j3"};
        frameStartTime = 0L;
        int[] colors = {GameScreen3.rgb(255, 255, 255), GameScreen3.rgb(237, 190, 157), GameScreen3.rgb(148, 196, 218),
                GameScreen3.rgb(236, 202, 121), GameScreen3.rgb(182, 255, 222)};
        byte[][] palettes = {null, null, {0, 0, 0, -1, -8, -98, -12, -30, 1, -55, -70, 1, -1, -1, -1},
                {0, 0, 0, 41, -42, -116, 33, -75, -124, 18, -116, 117, -1, -1, -1},
                {0, 0, 0, -5, -20, -58, -17, -50, -124, -50, -91, 123, -1, -1, -1}};
        // Reused by layoutMenu on each call so painting does not allocate.
        panelRect = new int[5];
        easeTable = new int[]{1, 13, 214, 1359, 6826, 1359, 214, 13, 1, 1};
        // Empty until initMenu reads the saved slots or the player creates one.
        saveSlots = new Vector();
    }

    /**
     * Thread body of the game. Each loop pass handles one frame: key edges, state change, input
     * for the current state, repaint and pacing. Exceptions inside the input code are swallowed so
     * one bad frame does not stop the loop.
     */
    public final void run() {
        try {
            // Short pause so the display is up before the first size query and paint.
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        repaintNow();
        screenWidth = getWidth();
        // The game view excludes the bottom bar drawn for the soft keys.
        viewHeight = (screenHeight = getHeight()) - bottomBarHeight;
        frameStartTime = System.currentTimeMillis();
        currentState = 0;
        titleImage = loadImage("/logo1.png");
        // Shows the first logo before initMenu starts, because initMenu loads all menu assets and
        // takes time.
        updateFrame();
        initMenu();
        // Keeps the logo up until 2.5 s after frameStartTime; time spent in initMenu counts
        // towards it.
        while (System.currentTimeMillis() < frameStartTime + 2500L) {
            updateFrame();
        }
        titleImage = loadImage("/sony.png");
        updateFrame();
        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
        frameStartTime = System.currentTimeMillis();
        // The language menu appears only when a saved game exists and several languages are
        // present. Otherwise the texts load now and the sound prompt (state 3) comes next.
        if (loaded && languageCount > 1) {
            nextState = 1;
        } else {
            loadTexts(languageIndex);
            nextState = 3;
        }
        while (System.currentTimeMillis() < frameStartTime + 2500L) {
            updateFrame();
        }
        titleImage = null;
        System.gc();
        frameStartTime = 0L;
        // Applies the state chosen during the splash so the first loop frame already shows its
        // menu.
        advanceState();
        while (true) {
            updateKeyEdges();
            advanceState();
            try {
                resumeIfNeeded();
                // While a panel slides, keys are cleared so input is not acted on during the
                // transition.
                if (isSlideBusy()) {
                    clearKeys();
                }
                if (currentState == 1) {
                    // The language menu cursor is the language index itself; fire or left soft
                    // loads those texts and moves to the sound prompt.
                    languageIndex = moveCursor(upPressed(), downPressed(), true);
                    if (firePressed() || leftSoftPressed()) {
                        loadTexts(languageIndex);
                        nextState = 3;
                    }
                }
                // Sound prompt: fire or left soft turns music on, key 18 turns it off, and the
                // choice is stored in record 2 before the main menu opens.
                if (currentState == 3 && (firePressed() || isKeyClicked(18) || leftSoftPressed())) {
                    if (!firePressed() && !leftSoftPressed()) {
                        soundOn = 0;
                    } else if (soundOn == 0) {
                        soundOn = 1;
                    }
                    try {
                        openRecordStore();
                        writeInt(2, soundOn);
                    } catch (Exception e) {
                    }
                    closeRecordStore();
                    nextState = 2;
                }
                // Exit confirmation: key 17 or fire quits, key 18 returns to the main menu.
                if (currentState == 98) {
                    if (!isKeyClicked(17) && !firePressed()) {
                        if (isKeyClicked(18)) {
                            nextState = 2;
                        }
                    } else {
                        exitGame();
                    }
                }
                if (currentState == 2) {
                    // Main menu rows map through GameData.mainMenu to actions 0 to 5: play, state
                    // 95, options, help, state 8, and exit.
                    menuChoice = moveCursor(upPressed(), downPressed(), true);
                    if (!firePressed() && !leftSoftPressed()) {
                        if (rightSoftPressed()) {
                            nextState = 98;
                        }
                    } else {
                        switch (GameData.mainMenu[menuChoice]) {
                            case 0:
                                // Play goes to the play menu when slots exist, otherwise straight
                                // to name entry for a first slot.
                                if (hasSlots()) {
                                    nextState = 100;
                                    break;
                                }
                                nextState = 107;
                                break;
                            case 1:
                                nextState = 95;
                                break;
                            case 2:
                                nextState = 4;
                                break;
                            case 3:
                                nextState = 7;
                                // Help always opens at its first line.
                                submenuIndex = 0;
                                break;
                            case 4:
                                nextState = 8;
                                break;
                            case 5:
                                XMIDlet.exitApp();
                                break;
                            default:
                                break;
                        }
                    }
                    // Debug key: cycle through the music tracks
                    if (debugFlags[7]) {
                        // Cycles the music through 0, worldTrack, lastWorldTrack and back to 0. The player
                        // is stopped first only while music is on.
                        debugFlags[7] = false;
                        if (musicTrack == 0) {
                            musicTrack = worldTrack;
                        } else if (musicTrack < lastWorldTrack) {
                            musicTrack++;
                        } else {
                            musicTrack = 0;
                        }
                        if (soundOn > 0) {
                            controller.stop();
                        }
                        controller.play(musicTrack);
                    }
                }
                if (currentState == 4) {
                    // Options row under the cursor. Fire, left and right all act on it: id 12
                    // toggles sound, and id 15 steps the language forward or back, wrapping at
                    // either end.
                    itemIndex = moveCursor(upPressed(), downPressed(), true);
                    if (!firePressed() && !leftSoftPressed()) {
                        if (rightPressed()) {
                            if (GameData.optionsMenu[itemIndex] == 12) {
                                toggleSound(true);
                            }
                            if (GameData.optionsMenu[itemIndex] == 15) {
                                if (++languageIndex >= languageCount) {
                                    languageIndex = 0;
                                }
                                loadTexts(languageIndex);
                                // The title and soft keys are set directly, so the menu shows the
                                // new language at once without a slide.
                                labelText = gameStrings[2];
                                openMenuBase(commandLabels[11], commandLabels[2]);
                            }
                        } else if (leftPressed()) {
                            if (GameData.optionsMenu[itemIndex] == 12) {
                                toggleSound(true);
                            }
                            if (GameData.optionsMenu[itemIndex] == 15) {
                                if (--languageIndex < 0) {
                                    languageIndex = languageCount - 1;
                                }
                                loadTexts(languageIndex);
                                labelText = gameStrings[2];
                                openMenuBase(commandLabels[11], commandLabels[2]);
                            }
                        } else if (isKeyClicked(18)) {
                            // Back stores the settings before the main menu opens.
                            saveSettings();
                            nextState = 2;
                        }
                    } else {
                        if (GameData.optionsMenu[itemIndex] == 12) {
                            toggleSound(true);
                        }
                        if (GameData.optionsMenu[itemIndex] == 15) {
                            if (++languageIndex >= languageCount) {
                                languageIndex = 0;
                            }
                            loadTexts(languageIndex);
                            labelText = gameStrings[2];
                            openMenuBase(commandLabels[11], commandLabels[2]);
                        }
                    }
                    // Called every frame so the sound icon animation can step towards the current
                    // soundOn.
                    updateSoundIcon(0, soundOn == 1);
                }
                if (currentState == 7) {
                    // Help text scrolls with held keys; left soft opens the topic list and right
                    // soft returns to the main menu.
                    submenuIndex = updateScroll(isUpHeld(), isDownHeld(), false);
                    if (leftSoftPressed()) {
                        nextState = 9;
                    }
                    if (rightSoftPressed()) {
                        nextState = 2;
                    }
                }
                if (currentState == 9) {
                    submenuCursor = moveCursor(upPressed(), downPressed(), true);
                    if (leftSoftPressed() || firePressed()) {
                        // Jumps the help text to the first line of the chosen topic; state 7
                        // reopens at submenuIndex.
                        submenuIndex = menuIndexOffsets[submenuCursor];
                        nextState = 7;
                    }
                    if (isKeyClicked(18)) {
                        nextState = 7;
                    }
                }
                if (currentState == 95 || currentState == 8) {
                    // States 95 and 8 show scrolling text until key 18.
                    textScroll = updateScroll(isUpHeld(), isDownHeld(), false);
                    if (isKeyClicked(18)) {
                        nextState = 2;
                    }
                }
                if (currentState == 100) {
                    // Play menu rows map through GameData.playMenu to ids 28 to 31 and 98, each
                    // opening one of the play states.
                    actionIndex = moveCursor(upPressed(), downPressed(), true);
                    if (!firePressed() && !leftSoftPressed()) {
                        if (isKeyClicked(18)) {
                            nextState = 2;
                        }
                    } else {
                        if (GameData.playMenu[actionIndex] == 28) {
                            // Slot flag 1 is set when a level first starts (state 130), so only a
                            // slot that never entered a level sees the intro cutscene (state 115)
                            // before level select.
                            if (getSlot(currentSlotIndex).hasFlag((byte) 1)) {
                                nextState = 115;
                            } else {
                                nextState = 101;
                            }
                        }
                        if (GameData.playMenu[actionIndex] == 29) {
                            nextState = 103;
                        }
                        if (GameData.playMenu[actionIndex] == 30) {
                            nextState = 104;
                        }
                        if (GameData.playMenu[actionIndex] == 31) {
                            nextState = 105;
                        }
                        if (GameData.playMenu[actionIndex] == 98) {
                            // Id 98 picks another slot, or creates the first one when none exist.
                            if (hasSlots()) {
                                nextState = 106;
                            } else {
                                nextState = 107;
                                activeSlot = 0;
                            }
                        }
                    }
                }
                if (currentState == 101) {
                    // Left and right move through the flat level list. Worlds rejected by
                    // isPlayableWorld are stepped over in the direction of the key. An index past
                    // the last level maps to world -1, which isPlayableWorld accepts.
                    itemIndex = moveCursor(leftPressed(), rightPressed(), false);
                    // Skip worlds that cannot be selected
                    while (!isPlayableWorld(getWorldForIndex(itemIndex))) {
                        // A rejected world is skipped in the direction of the pressed key: left
                        // keeps stepping back, otherwise forward.
                        if (leftPressed()) {
                            itemIndex = moveCursor(true, false, false);
                            continue;
                        }
                        itemIndex = moveCursor(false, true, false);
                    }
                    if (leftPressed() || rightPressed()) {
                        // Refreshes the cached monkey list for the level now under the cursor.
                        getLevelMonkeys(itemIndex, false);
                    }
                    if (!firePressed() && !leftSoftPressed()) {
                        if (isKeyClicked(18)) {
                            nextState = 100;
                        }
                    } else if (isLevelAvailable(itemIndex)) {
                        setLevelFromIndex(itemIndex);
                        if (0 == itemIndex) {
                            nextState = 116;
                        } else {
                            beginExit();
                        }
                    }
                }
                // State 114 waits for the slide-out started by beginExit, then starts loading.
                if (currentState == 114 && !isSlideBusy()) {
                    nextState = 120;
                }
                if (currentState == 102) {
                    itemIndex = updateScroll(isUpHeld(), isDownHeld(), false);
                    if (!firePressed() && !leftSoftPressed() && isKeyClicked(18)) {
                        nextState = 100;
                    }
                }
                if (currentState == 103) {
                    // Gadget list; index 3 is skipped by moving once more in the same direction.
                    int choice = moveCursor(leftPressed(), rightPressed(), true);
                    if (leftPressed() || rightPressed()) {
                        if (choice == 3) {
                            choice = moveCursor(leftPressed(), rightPressed(), true);
                        }
                        // Frees the picture of the old gadget, then loads the new one and the
                        // locked picture 6 for drawing.
                        unloadImage(gadgetImages, gadgetChoice);
                        gadgetChoice = choice;
                        openResource(gadgetImages, gadgetChoice, "/gadgets.bin");
                        openResource(gadgetImages, 6, "/gadgets.bin");
                        // isUnlockedAt uses cursor, which equals choice here; only unlocked
                        // gadgets get the left soft key.
                        if (isUnlockedAt(cursor)) {
                            openMenuBase(commandLabels[16], commandLabels[2]);
                        } else {
                            openMenuBase(null, commandLabels[2]);
                        }
                    }
                    if (!firePressed() && !leftSoftPressed()) {
                        if (isKeyClicked(18)) {
                            nextState = 100;
                        }
                    } else if (isUnlockedAt(cursor)) {
                        nextState = 117;
                    }
                }
                if (currentState == 117) {
                    updateScroll(isUpHeld(), isDownHeld(), false);
                    if (!firePressed() && !leftSoftPressed() && isKeyClicked(18)) {
                        nextState = 103;
                    }
                }
                if (currentState == 104) {
                    // Monkey list per level: left and right change the level, skipping unplayable
                    // worlds, and reset the list scroll; up and down scroll it.
                    itemIndex = moveCursor(leftPressed(), rightPressed(), true);
                    if (leftPressed() || rightPressed()) {
                        while (!isPlayableWorld(getWorldForIndex(itemIndex))) {
                            itemIndex = moveCursor(leftPressed(), rightPressed(), true);
                        }
                        getLevelMonkeys(itemIndex, false);
                        scrollPos = 0;
                    }
                    moveSubCursor(isUpHeld(), isDownHeld(), false);
                    if (!firePressed() && !leftSoftPressed() && isKeyClicked(18)) {
                        nextState = 100;
                    }
                }
                if (115 == currentState) {
                    // Intro cutscene before level select; fire or left soft continues to state
                    // 101.
                    updateScroll(isUpHeld(), isDownHeld(), false);
                    if (firePressed() || leftSoftPressed()) {
                        nextState = 101;
                    }
                }
                if (116 == currentState) {
                    // Cutscene before the first level; fire or left soft starts loading it.
                    updateScroll(isUpHeld(), isDownHeld(), false);
                    if (firePressed() || leftSoftPressed()) {
                        beginExit();
                    }
                }
                switch (currentState) {
                    case 106:
                        // Slot list: choosing an existing slot opens its actions (111), and the
                        // extra empty row opens name entry for a new slot.
                        cursorValue = moveCursor(upPressed(), downPressed(), true);
                        if (!firePressed() && !leftSoftPressed()) {
                            if (isKeyClicked(18)) {
                                nextState = 100;
                            }
                            break;
                        }
                        activeSlot = cursorValue;
                        if (hasSlot(cursorValue)) {
                            nextState = 111;
                            break;
                        }
                        nextState = 107;
                        break;
                    case 107:
                        // Name entry grid of 40 characters in rows of 10. Up and down move the
                        // wrapping cursor ten single steps, so 3 becomes 13, and 35 going down
                        // passes 39, wraps to 0 and stops at 5.
                        cursorValue = moveCursor(leftPressed(), rightPressed(), true);
                        if (upPressed()) {
                            for (int i = 0; i < 10; i++) {
                                cursorValue = moveCursor(true, false, true);
                            }
                        }
                        if (downPressed()) {
                            for (int i = 0; i < 10; i++) {
                                cursorValue = moveCursor(false, true, true);
                            }
                        }
                        if (firePressed()) {
                            // Names are limited to six characters; the left soft label appears
                            // once there is a character to confirm.
                            if (nameBuffer.length() < 6) {
                                nameBuffer = nameBuffer + "ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".charAt(cursorValue);
                                openMenuBase(commandLabels[1], commandLabels[13]);
                            }
                            break;
                        }
                        if (leftSoftPressed()) {
                            // An empty name cannot be confirmed; a non-empty one is stored in the
                            // slot and the icon choice (108) follows.
                            if (0 < nameBuffer.length()) {
                                getSlot(activeSlot).name = nameBuffer;
                                nextState = 108;
                            }
                            break;
                        }
                        if (isKeyClicked(18) && 0 < nameBuffer.length()) {
                            // Key 18 deletes the last character, and the confirm label is removed
                            // once the name is empty.
                            nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
                            if (nameBuffer.length() <= 0) {
                                openMenuBase(null, commandLabels[13]);
                            }
                        }
                        break;
                    case 108:
                        // Icon grid with rows of 6; up and down move six single steps with wrap.
                        cursorValue = moveCursor(leftPressed(), rightPressed(), true);
                        if (upPressed()) {
                            for (int i = 0; i < 6; i++) {
                                cursorValue = moveCursor(true, false, true);
                            }
                        }
                        if (downPressed()) {
                            for (int i = 0; i < 6; i++) {
                                cursorValue = moveCursor(false, true, true);
                            }
                        }
                        // Icons already used by a counted slot cannot be chosen.
                        if (!firePressed() && !leftSoftPressed() || isColorUsed(cursorValue)) {
                            break;
                        }
                        getSlot(activeSlot).iconIndex = (byte) cursorValue;
                        // A new slot starts with muted 0, so playLevelMusic plays music for it.
                        getSlot(activeSlot).muted = 0;
                        nextState = 110;
                        break;
                    case 110:
                        cursorValue = moveCursor(upPressed(), downPressed(), true);
                        if (!firePressed() && !leftSoftPressed()) {
                            break;
                        }
                        // Row 2 opens help on the setting (113); rows 0 and 1 set the slot setting
                        // and save the new slot on the next menu change.
                        if (2 == cursorValue) {
                            nextState = 113;
                            break;
                        }
                        switch (cursorValue) {
                            case 0:
                                getSlot(activeSlot).setting = 0;
                                break;
                            case 1:
                                getSlot(activeSlot).setting = 1;
                                break;
                            default:
                                break;
                        }
                        pendingSave = true;
                        pendingSlot = activeSlot;
                        nextState = 100;
                        break;
                    case 111:
                        cursorValue = moveCursor(upPressed(), downPressed(), true);
                        // Moving the cursor updates the soft key labels for the row.
                        if (upPressed() || downPressed()) {
                            switch (cursorValue) {
                                case 0:
                                    openMenuBase(commandLabels[1], commandLabels[2]);
                                    break;
                                case 1:
                                    openMenuBase(commandLabels[11], commandLabels[2]);
                                    break;
                                case 2:
                                    openMenuBase(commandLabels[1], commandLabels[2]);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (!firePressed() && !leftSoftPressed()) {
                            // Key 18 saves before leaving, so a setting toggled with row 1 is
                            // kept.
                            if (isKeyClicked(18)) {
                                saveProgress();
                                nextState = 106;
                            }
                            break;
                        }
                        switch (cursorValue) {
                            case 0:
                                // Row 0 plays with this slot: it becomes current and is saved once
                                // the play menu appears.
                                currentSlotIndex = activeSlot;
                                pendingSlot = activeSlot;
                                pendingSave = true;
                                nextState = 100;
                                break;
                            case 1:
                                // Row 1 toggles the setting between 0 and 1 in place.
                                getSlot(activeSlot).setting = 0 == getSlot(activeSlot).setting ? (byte) 1 : (byte) 0;
                                break;
                            case 2:
                                nextState = 112;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 112:
                        cursorValue = moveCursor(upPressed(), downPressed(), true);
                        moveSubCursor(leftPressed(), rightPressed(), true);
                        // Left soft confirms deletion. It goes back to the slot list when other
                        // slots remain, otherwise to the main menu. applyPendingMenu deletes
                        // activeSlot and makes slot 0 current.
                        if (leftSoftPressed()) {
                            if (0 < slotCount() - 1) {
                                nextState = 106;
                            } else {
                                nextState = 2;
                            }
                            pendingDelete = true;
                            pendingSlot = 0;
                            break;
                        }
                        if (isKeyClicked(18)) {
                            nextState = 106;
                        }
                        break;
                    case 113:
                        // Help on the setting scrolls; key 18 returns to the setting choice.
                        cursorValue = updateScroll(isUpHeld(), isDownHeld(), false);
                        if (isKeyClicked(18)) {
                            nextState = 110;
                        }
                        break;
                    default:
                        break;
                }
                if (currentState == 105) {
                    // Book with two pages: left and right switch page and reset the scroll, and up
                    // and down scroll the entries.
                    moveCursor(leftPressed(), rightPressed(), true);
                    if (leftPressed() || rightPressed()) {
                        scrollPos = 0;
                    }
                    moveSubCursor(isUpHeld(), isDownHeld(), false);
                    if (isKeyClicked(18)) {
                        nextState = 100;
                    }
                }
                if (currentState == 120) {
                    // Loading does one step per frame so the progress bar can repaint between
                    // steps; steps 0 to 9 run, then the level starts.
                    loadLevelStep(stepCounter);
                    if (++stepCounter > 9) {
                        nextState = 130;
                    }
                }
                if (160 == currentState) {
                    // Unloading also runs one step per frame. After step 10 it goes to returnState
                    // and restarts the menu music.
                    unloadLevelStep(stepCounter);
                    stepCounter++;
                    if (10 < stepCounter) {
                        nextState = returnState;
                        playTrack(musicTrack);
                    }
                }
                if (currentState == 130) {
                    // The first frame of a level sets the soft keys, starts the world's music and
                    // switches to play.
                    if (subState == 20) {
                        openMenuBase(null, commandLabels[0]);
                        // Level music depends on the world through worldTracks.
                        levelTrack = worldTracks[currentWorld];
                        playLevelMusic(levelTrack);
                        subState = 21;
                    } else if (subState == 21) {
                        // Direction passed to the player: -1 none, 0 up, 1 down, 2 left, 3 right,
                        // 4 and 5 for the action keys checked below. Keys 1 and 3 cycle the gadget
                        // instead.
                        int direction = -1;
                        if (isKeyHit(1)) {
                            clearKeys();
                            moveSelection(true);
                        } else if (isKeyHit(3)) {
                            clearKeys();
                            moveSelection(false);
                        } else if (!isKeyHit(1) && !isKeyHit(3) && !isKeyHit(10) && !isKeyDown(1) && !isKeyDown(3)) {
                            if (isKeyHit(17)) {
                                direction = 5;
                                clearKeys();
                            } else if (isKeyHit(11)) {
                                direction = 5;
                            } else if (!isKeyHit(5) && !isKeyHit(16) && !isKeyHit(9)) {
                                if (isRightHeld()) {
                                    direction = 3;
                                } else if (isLeftHeld()) {
                                    direction = 2;
                                } else if (isDownHeld()) {
                                    direction = 1;
                                } else if (isUpHeld()) {
                                    direction = 0;
                                }
                            } else {
                                direction = 4;
                            }
                        }
                        // Dead sprites are removed and the index is stepped back so the sprite
                        // that moved into their place is not skipped; only the category 0 sprite
                        // receives the direction.
                        for (int i = 0; i < sprites.size(); i++) {
                            Constants2 sprite;
                            if (!(sprite = (Constants2) sprites.elementAt(i)).alive) {
                                removeSprite(i);
                                i--;
                            } else {
                                sprite.update(sprite.category == 0 ? direction : -1);
                            }
                        }
                        // Camera follows the player, looking ahead in the moving direction
                        int cameraX = player.x;
                        int stepX = level.viewWidth / 9;
                        if (player.isFacing(3)) {
                            cameraX += stepX;
                        }
                        if (player.isFacing(2)) {
                            cameraX -= stepX;
                        }
                        // Each elevation unit is 24 pixels. For elevation 2, lift is 48 and the
                        // camera sits at groundY + 2 * 48 / 30 - 8 = groundY - 5 before the
                        // look-ahead. The result is capped at a quarter view below groundY.
                        int lift = player.elevation * 24;
                        int groundY;
                        int cameraY = (groundY = player.y - lift) + player.elevation * lift / 30 - 8;
                        int stepY = level.viewHeight / 9;
                        if (player.isFacing(1)) {
                            cameraY += stepY;
                        }
                        if (player.isFacing(0)) {
                            cameraY -= stepY;
                        }
                        int maxCameraY = groundY + level.viewHeight / 4;
                        if (cameraY > maxCameraY) {
                            cameraY = maxCameraY;
                        }
                        level.scrollTo(cameraX, cameraY);
                        // Key 18 or a lost focus (hideNotify) opens the pause menu at its first
                        // row and stops the lives banner.
                        if (isKeyClicked(18) || levelPaused) {
                            itemIndex = 0;
                            stopSlide();
                            subState = 22;
                            consumeKeyBits();
                            resetSlide();
                            resetSoftKeyAnims();
                            openMenu(gameStrings[25], GameData.pauseMenu, itemIndex, 5, commandLabels[1], commandLabels[2]);
                        }
                        // Debug flags toggle sprite debug drawing, force the special state on the
                        // first kind-1 sprite, mark the bonus, or jump to the ending.
                        if (debugFlags[2]) {
                            debugFlags[2] = false;
                            Constants2.showDebug = !Constants2.showDebug;
                        }
                        if (debugFlags[4]) {
                            debugFlags[4] = false;
                            for (int i = 0; i < sprites.size(); i++) {
                                Constants2 sprite;
                                if ((sprite = (Constants2) sprites.elementAt(i)).kind == 1) {
                                    sprite.setState(Constants2.stateSpecial);
                                    break;
                                }
                            }
                        }
                        if (debugFlags[5]) {
                            debugFlags[5] = false;
                            for (int i = 0; i < sprites.size(); i++) {
                                Constants2 sprite;
                                if ((sprite = (Constants2) sprites.elementAt(i)).kind == 15) {
                                    player.hasBonusItem = true;
                                    markLevelBonus();
                                }
                            }
                        }
                        if (debugFlags[6]) {
                            debugFlags[6] = false;
                            startEnding();
                        }
                    } else if (subState == 27) {
                        // After a story or pause menu has slid out, the cutscene pictures are
                        // freed and sprite resources restored before play resumes.
                        if (!isSlideBusy()) {
                            unloadImage(cutsceneImages, 0);
                            unloadImage(cutsceneImages, 2);
                            unloadImage(cutsceneImages, 1);
                            Constants2.restoreResources();
                            System.gc();
                            subState = 21;
                        }
                    } else if (35 == subState) {
                        // Level-end menu: the chosen row is kept in itemIndex and acted on at
                        // subState 36 once the slide-out ends; progress is saved now.
                        itemIndex = moveCursor(upPressed(), downPressed(), true);
                        if (leftSoftPressed() || firePressed()) {
                            subState = 36;
                            beginSlideOut();
                            saveProgress();
                        }
                    } else if (23 == subState) {
                        itemIndex = updateScroll(isUpHeld(), isDownHeld(), false);
                        // Closing a level-end cutscene opens the level-end menu (35).
                        if (leftSoftPressed() || firePressed()) {
                            subState = 35;
                            openMenuFromId(null, 170, gameStrings[99], 0, 16, commandLabels[1], null);
                        }
                    } else if (25 == subState) {
                        itemIndex = updateScroll(isUpHeld(), isDownHeld(), false);
                        if (leftSoftPressed() || firePressed()) {
                            // On the first level, all monkeys rescued offers the level-end menu,
                            // while exactly the required number rescued goes straight to the next
                            // level (itemIndex 0).
                            if (isFirstLevel()) {
                                if (remaining == 0) {
                                    subState = 35;
                                    openMenuFromId(null, 170, gameStrings[99], 0, 16, commandLabels[1], null);
                                } else if (remaining == totalCollectibles - monkeysRequired) {
                                    itemIndex = 0;
                                    subState = 36;
                                    beginSlideOut();
                                    saveProgress();
                                }
                            } else if (getSlot(currentSlotIndex).level == GameData.levelsPerWorld[currentWorld] - 1) {
                                if (getSlot(currentSlotIndex).deaths == 0) {
                                    if (currentWorld > getSlot(currentSlotIndex).bestWorld) {
                                        getSlot(currentSlotIndex).bestWorld = (byte) currentWorld;
                                        saveProgress();
                                    }
                                }
                                if (remaining == 0) {
                                    switch (currentWorld) {
                                        case 1:
                                            showCutscene(3);
                                            break;
                                        case 2:
                                            showCutscene(4);
                                            break;
                                        case 3:
                                            showCutscene(5);
                                            break;
                                        case 4:
                                            showCutscene(6);
                                            break;
                                        case 5:
                                            showCutscene(7);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    showRandomCutscene();
                                }
                            } else {
                                showRandomCutscene();
                            }
                        }
                    } else if (37 == subState) {
                        updateScroll(isUpHeld(), isDownHeld(), false);
                        // Ending pages: the first key shows page two at once, the second moves
                        // past the last level and saves.
                        if (isKeyHit(17) || isKeyHit(16) || isKeyHit(5)) {
                            clearKeys();
                            switch (menuAnimFrame) {
                                case 0:
                                    openMenuFromId(null, 200, storyTexts[12], 0, 21, commandLabels[1], null);
                                    showMenuImmediately();
                                    menuAnimFrame = 1;
                                    break;
                                case 1:
                                    menuAnimFrame = 2;
                                    advanceLevel();
                                    saveProgress();
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (29 == subState) {
                        updateScroll(isUpHeld(), isDownHeld(), false);
                        if (leftSoftPressed() || firePressed()) {
                            // Game over screen: closing it resumes the level music and gives the
                            // slot three lives again.
                            playLevelMusic(levelTrack);
                            subState = 27;
                            beginSlideOut();
                            getSlot(currentSlotIndex).lives = 3;
                        }
                    } else if (24 == subState) {
                        itemIndex = updateScroll(isUpHeld(), isDownHeld(), false);
                        if (leftSoftPressed() || firePressed()) {
                            if (isSpecialMenu) {
                                // After a monkey fact, the level is done when the player is not
                                // dying and either all monkeys or exactly the required number are
                                // rescued. With 5 monkeys and 3 required, remaining must be 0 or
                                // 2.
                                if (!player.isDying() && (0 == remaining || remaining == totalCollectibles - monkeysRequired)) {
                                    if (isLastLevel()) {
                                        if (getSlot(currentSlotIndex).deaths == 0) {
                                            if (currentWorld > getSlot(currentSlotIndex).bestWorld) {
                                                getSlot(currentSlotIndex).bestWorld = (byte) currentWorld;
                                                saveProgress();
                                            }
                                        }
                                    }
                                    // All rescued on the last level starts the ending; otherwise a
                                    // completion cutscene plays and the next level is unlocked.
                                    if (remaining == 0) {
                                        if (isLastLevel()) {
                                            startEnding();
                                        } else {
                                            showCutscene(9);
                                            subState = 25;
                                            unlockNextLevel();
                                        }
                                    } else if (remaining == totalCollectibles - monkeysRequired) {
                                        if (isFirstLevel()) {
                                            showCutscene(2);
                                            subState = 25;
                                            unlockNextLevel();
                                        } else {
                                            showCutscene(8);
                                            subState = 25;
                                            unlockNextLevel();
                                        }
                                    }
                                } else {
                                    // A hint, or a fact that does not finish the level, simply
                                    // slides out and play resumes.
                                    playLevelMusic(levelTrack);
                                    subState = 27;
                                    beginSlideOut();
                                }
                            } else {
                                playLevelMusic(levelTrack);
                                subState = 27;
                                beginSlideOut();
                            }
                        }
                    } else if (subState == 22) {
                        itemIndex = moveCursor(upPressed(), downPressed(), true);
                        // Pause menu rows map through GameData.pauseMenu: 12 sound, 26 resume, 27
                        // quit, 95 gadget info. Moving the cursor updates the soft key labels.
                        if (upPressed() || downPressed()) {
                            switch (GameData.pauseMenu[itemIndex]) {
                                case 12:
                                    openMenuBase(commandLabels[11], commandLabels[2]);
                                    break;
                                case 26:
                                    openMenuBase(commandLabels[1], commandLabels[2]);
                                    break;
                                case 27:
                                    openMenuBase(commandLabels[1], commandLabels[2]);
                                    break;
                                case 95:
                                    openMenuBase(commandLabels[1], commandLabels[2]);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Right soft resumes play at once.
                        if (rightSoftPressed()) {
                            levelPaused = false;
                            playLevelMusic(levelTrack);
                            subState = 27;
                            beginSlideOut();
                        } else if (leftPressed()) {
                            switch (GameData.pauseMenu[itemIndex]) {
                                case 12:
                                    toggleSound(false);
                                    saveSettings();
                                    break;
                                default:
                                    break;
                            }
                        } else if (rightPressed()) {
                            switch (GameData.pauseMenu[itemIndex]) {
                                case 12:
                                    toggleSound(false);
                                    saveSettings();
                                    break;
                                default:
                                    break;
                            }
                        } else if (firePressed() || leftSoftPressed()) {
                            levelPaused = false;
                            switch (GameData.pauseMenu[itemIndex]) {
                                case 12:
                                    toggleSound(false);
                                    saveSettings();
                                    break;
                                case 26:
                                    playLevelMusic(levelTrack);
                                    subState = 27;
                                    beginSlideOut();
                                    break;
                                case 27:
                                    System.out.println("ccccccccccccccccccccccccc");
                                    subState = 26;
                                    openMenuFromId(gameStrings[27], 170, gameStrings[17], 0, 19, commandLabels[5], commandLabels[6]);
                                    break;
                                case 95:
                                    subState = 19;
                                    // Maps the selected gadget to its description: options 1, 2, 3
                                    // give 0, 1, 2, and options 4, 5 give 4, 5. Riding overrides
                                    // this with description 3.
                                    switch (selectedOption) {
                                        case 1:
                                            gadgetChoice = 0;
                                            break;
                                        case 2:
                                            gadgetChoice = 1;
                                            break;
                                        case 3:
                                            gadgetChoice = 2;
                                            break;
                                        case 4:
                                            gadgetChoice = 4;
                                            break;
                                        case 5:
                                            gadgetChoice = 5;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (player.isRiding()) {
                                        gadgetChoice = 3;
                                    }
                                    showGadget(gadgetChoice, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        updateSoundIcon(0, soundOn == 1);
                    } else if (19 == subState) {
                        updateScroll(isUpHeld(), isDownHeld(), false);
                        // Key 18 leaves the gadget description and reopens the pause menu on the
                        // same row.
                        if (isKeyClicked(18)) {
                            subState = 22;
                            resetSoftKeyAnims();
                            openMenu(gameStrings[25], GameData.pauseMenu, itemIndex, 5, commandLabels[1], commandLabels[2]);
                        }
                    } else if (subState == 26) {
                        // Quit confirmation: key 17 or fire slides out and quits, key 18 returns
                        // to the pause menu.
                        if (!isKeyClicked(17) && !firePressed()) {
                            if (isKeyClicked(18)) {
                                subState = 22;
                                resetSoftKeyAnims();
                                openMenu(gameStrings[25], GameData.pauseMenu, itemIndex, 5, commandLabels[1], commandLabels[2]);
                            }
                        } else {
                            subState = 28;
                            beginSlideOut();
                        }
                    } else if (subState == 28) {
                        // After the slide-out, progress is saved and the level is freed before
                        // level select opens.
                        if (!isSlideBusy()) {
                            saveProgress();
                            startReturnLoad(101);
                        }
                    } else if (subState == 36 && !isSlideBusy()) {
                        // Row 0 moves on to the next level; row 1 re-enters state 130, whose setup
                        // sets subState 20 and restarts the same level. Other values throw, and
                        // the loop's catch ignores the exception.
                        switch (itemIndex) {
                            case 0:
                                advanceLevel();
                                break;
                            case 1:
                                nextState = 130;
                                break;
                            default:
                                throw new RuntimeException("invalid item");
                        }
                    }
                }
            } catch (Exception e) {
            }
            if (exitRequested == 1) {
                return;
            }
            repaintNow();
            long elapsed;
            // Paces frames to 60 ms: with 45 ms spent the thread sleeps 15 ms, and a slower frame
            // only yields.
            if ((elapsed = System.currentTimeMillis() - frameStartTime) < 60) {
                sleepFor(60 - elapsed);
            } else {
                Thread.yield();
            }
            frameStartTime = System.currentTimeMillis();
            // frameTick counts frames for time-based effects such as the blinking exit arrow.
            frameTick++;
        }
    }

    /**
     * Sleeps for the given milliseconds and ignores interruption.
     */
    private static void sleepFor(long amount) {
        try {
            Thread.sleep(amount);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the menu assets, fonts, languages, the monkey table and the saved slots, then creates
     * the music player with resourceNames. run calls it once while the first logo shows.
     */
    private void initMenu() {
        // Progress bar pictures come first, since the loading screens draw them.
        openResource(uiImages, 37, "/menu.bin");
        openResource(uiImages, 38, "/menu.bin");
        openResource(uiImages, 39, "/menu.bin");
        stepCount = 10;
        stepCounter = 0;
        // Runs all ten loadNextAsset steps at once; stepCounter selects the step.
        for (int i = 0; i < stepCount; i++) {
            loadNextAsset();
            stepCounter++;
            if (10 < stepCounter) {
                break;
            }
        }
        openResource(uiImages, "/menu.bin", false);
        loadFonts();
        loadLanguages();
        if (languageCount == 1) {
            menuItemCount--;
        }
        loaded = hasSavedGame();
        monkeyTable = new TileTable("/mb.bin");
        TileTable.resetFlags();
        // With an existing save, the store is given eight records and record 2 is set to sound on
        // before the settings are read below.
        if (loaded) {
            try {
                openRecordStore();
                ensureRecords(8);
                soundOn = 1;
                writeInt(2, soundOn);
                closeRecordStore();
                TileTable.saveFlags();
            } catch (Exception e) {
            }
        }
        try {
            openRecordStore();
            soundOn = readInt(2);
            languageIndex = readByte(1);
            // Slot record layout: byte current slot, byte slot count, then each slot read by
            // Requirement.read with the monkey count. It matches saveProgress. An unreadable
            // record leaves saveSlots as it was.
            loadSlots: {
                byte[] data;
                try {
                    data = readRecord(4);
                } catch (Exception e) {
                    break loadSlots;
                }
                DataInputStream ins = new DataInputStream(new ByteArrayInputStream(data));
                try {
                    currentSlotIndex = ins.readByte();
                    byte slotCount = ins.readByte();
                    // Old slots are dropped only after the header bytes are read.
                    saveSlots.removeAllElements();
                    for (int i = 0; i < slotCount; i++) {
                        addSlot();
                        getSlot(i).read(ins, TileTable.monkeyCount());
                    }
                    // Slots freshly read need no save.
                    pendingSave = false;
                } catch (Exception e) {
                }
            }
            TileTable.restoreFlags();
        } catch (Exception e) {
        }
        closeRecordStore();
        controller = new MidiPlayer(resourceNames);
    }

    /**
     * Opens the menu for nextState and commits the change. When a step throws, nextState is left
     * unchanged and the same change is tried again next frame.
     */
    private void advanceState() {
        if (nextState < 0) {
            return;
        }
        try {
            if (nextState == 1) {
                showMenu(null, languageNames, 0, 0, "OK", null);
            }
            if (nextState == 3) {
                openMenuFromId(gameStrings[12], 170, gameStrings[16], 0, 19, commandLabels[5], commandLabels[6]);
            }
            if (nextState == 98) {
                openMenuFromId(gameStrings[8], 170, gameStrings[18], 0, 19, commandLabels[5], commandLabels[6]);
            }
            if (nextState == 2) {
                // Starts the menu music when the controller reports state 0.
                if (0 == controller.getState()) {
                    playTrack(musicTrack);
                }
                openMenu(gameStrings[97], GameData.mainMenu, menuChoice, 0, commandLabels[1], gameStrings[8]);
            }
            if (nextState == 4) {
                itemIndex = 0;
                resetSoftKeyAnims();
                openMenu(gameStrings[2], GameData.optionsMenu, itemIndex, 2, commandLabels[11], commandLabels[2]);
            }
            if (nextState == 95) {
                textScroll = 0;
                openMenuFromId(gameStrings[1], 170, null, textScroll, 19, commandLabels[10], commandLabels[2]);
            }
            if (nextState == 7) {
                // The help text has to be wrapped and indexed before it can be shown.
                buildHelpIndex();
                showMenu(gameStrings[3], helpTexts, submenuIndex, 15, commandLabels[15], commandLabels[2]);
            }
            if (nextState == 9) {
                showMenu(gameStrings[102], helpTopics, submenuCursor, 0, commandLabels[1], commandLabels[2]);
            }
            if (nextState == 8) {
                spareStrings = aboutText;
                textScroll = 0;
                showMenu(gameStrings[4], spareStrings, textScroll, 20, null, commandLabels[2]);
            }
            if (nextState == 120) {
                // Starts loading from step 0 and clears the menu without a slide, since the panel
                // has already slid out.
                stepCounter = 0;
                resetMenuState();
            }
            if (160 == nextState) {
                // Unloading shows a bar of ten steps and makes sure its three pictures are loaded.
                stepCounter = 0;
                stepCount = 10;
                openResource(uiImages, 37, "/menu.bin");
                openResource(uiImages, 38, "/menu.bin");
                openResource(uiImages, 39, "/menu.bin");
            }
            if (nextState == 100) {
                openMenu(gameStrings[0], GameData.playMenu, actionIndex, 0, commandLabels[1], commandLabels[2]);
            }
            if (nextState == 101) {
                openResource(worldMapImages, "/worldselection.bin", false);
                // Level select opens on the slot's current level, with that level's monkeys cached
                // for the counter.
                itemIndex = getLevelIndex();
                getLevelMonkeys(itemIndex, false);
                openMenu(gameStrings[21], GameData.levelNameIds, itemIndex, 6, commandLabels[1], commandLabels[2]);
            }
            if (115 == nextState) {
                openCutscene(0);
            }
            if (116 == nextState) {
                openCutscene(1);
            }
            if (nextState == 103) {
                String leftLabel = null;
                // The left soft key and the gadget picture appear only for an unlocked gadget;
                // otherwise the locked picture is loaded.
                if (isUnlockedAt(gadgetChoice)) {
                    leftLabel = commandLabels[16];
                    openResource(gadgetImages, gadgetChoice, "/gadgets.bin");
                } else {
                    openResource(gadgetImages, 6, "/gadgets.bin");
                }
                openMenu(gameStrings[29], GameData.gadgetNameIds, gadgetChoice, 3, leftLabel, commandLabels[2]);
            }
            if (nextState == 117) {
                showGadget(gadgetChoice, true);
            }
            if (nextState == 104) {
                itemIndex = 0;
                getLevelMonkeys(itemIndex, false);
                openMenu(gameStrings[30], GameData.levelNameIds, itemIndex, 4, null, commandLabels[2]);
            }
            if (nextState == 105) {
                itemIndex = 0;
                // Each flag is cleared before the lookup, so a failing lookup leaves that entry
                // locked.
                for (int i = 0; i < unlockedFlags.length; i++) {
                    try {
                        unlockedFlags[i] = false;
                        unlockedFlags[i] = getSlot(currentSlotIndex).hasBookEntry(i, monkeyTable);
                    } catch (Exception e) {
                    }
                }
                openMenu(gameStrings[31], GameData.bookMenu, itemIndex, 18, null, commandLabels[2]);
            }
            // Each slot state starts its cursor at row 0 unless it sets another below.
            cursorValue = 0;
            switch (nextState) {
                case 106: {
                    hasNewSlot = false;
                    // Lists the slot names plus an empty row for a new slot while there are fewer
                    // than six; the empty entry stays null and is drawn as the new-slot entry.
                    String[] names = new String[slotCount() + (slotCount() < 6 ? 1 : 0)];
                    for (int i = 0; i < slotCount(); i++) {
                        names[i] = getSlot(i).name;
                    }
                    if (hasSlots()) {
                        cursorValue = currentSlotIndex;
                    }
                    showMenu(gameStrings[32], names, cursorValue, 7, commandLabels[1], commandLabels[2]);
                    break;
                }
                case 107:
                    hasNewSlot = true;
                    // The new slot is appended now but hidden by hasNewSlot until it is saved.
                    addSlot();
                    nameBuffer = "";
                    showMenu(gameStrings[35], (String[]) null, cursorValue, 8, (String) null, commandLabels[13]);
                    break;
                case 108:
                    hasNewSlot = true;
                    showMenu(gameStrings[83], (String[]) null, cursorValue, 9, commandLabels[1], (String) null);
                    break;
                case 110:
                    hasNewSlot = true;
                    openMenuFromId(gameStrings[40], 170, gameStrings[86], cursorValue, 11, commandLabels[1], null);
                    break;
                case 111:
                    hasNewSlot = false;
                    openMenu(gameStrings[98], GameData.slotMenu, cursorValue, 12, commandLabels[1], commandLabels[2]);
                    break;
                case 112:
                    hasNewSlot = false;
                    openMenuFromId(gameStrings[34], 170, gameStrings[87], cursorValue, 13, commandLabels[5], commandLabels[6]);
                    break;
                case 113:
                    hasNewSlot = true;
                    buildHelpIndex();
                    cursorValue = 0;
                    showMenu(gameStrings[3], colorHelpLines, cursorValue, 15, null, commandLabels[2]);
                    break;
                default:
                    break;
            }
            if (nextState == 130) {
                subState = 20;
                // Marks the slot as having entered a level, which skips the intro on later plays.
                getSlot(currentSlotIndex).setFlag((byte) 1);
                saveProgress();
                resetMenuState();
            }
            currentState = nextState;
            nextState = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes all slots to record 4: current slot index, slot count, then each slot with the monkey
     * count. It is the inverse of the reading in initMenu. A failed write closes the store and
     * returns.
     */
    private void saveProgress() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeByte(currentSlotIndex);
            dataOut.writeByte(saveSlots.size());
            for (int i = 0; i < saveSlots.size(); i++) {
                getSlot(i).write(dataOut, TileTable.monkeyCount());
            }
        } catch (Exception e) {
        }
        try {
            openRecordStore();
            writeRecord(4, byteOut.toByteArray());
            closeRecordStore();
            return;
        } catch (Exception e) {
            closeRecordStore();
            return;
        }
    }

    /**
     * Worlds 2, 3 and 4 cannot be selected; every other value, including -1 for an index past the
     * last level, is accepted.
     */
    private static boolean isPlayableWorld(int world) {
        if (world == 2) {
            return false;
        }
        if (world == 3) {
            return false;
        }
        if (world == 4) {
            return false;
        }
        return true;
    }

    /**
     * Starts the move from a menu into a level: the panel slides out in state 114, then loading
     * runs with a bar of nine steps and the player at the normal spawn point.
     */
    private void beginExit() {
        nextState = 114;
        beginSlideOut();
        stepCount = 9;
        returnFromLevelFlag = false;
    }

    /**
     * Moves the player into another level, for example through a kind-14 sprite. When the target
     * level is not marked complete, the level being left is marked complete. The slot then points
     * at the target, is saved, and loading starts with returnFromLevelFlag set.
     */
    public final void completeLevel(int levelIndex) {
        if (getSlot(currentSlotIndex).completedLevels[levelIndex] != 1) {
            getSlot(currentSlotIndex).completedLevels[currentLevel] = 1;
        }
        setLevelFromIndex(levelIndex);
        saveProgress();
        stepCount = 9;
        nextState = 120;
        returnFromLevelFlag = true;
    }

    /**
     * One step of level loading, called once per frame by state 120 with steps 0 to 9. The steps
     * must run in order, since later steps use the map, tileset and sprite data of earlier ones.
     */
    private void loadLevelStep(int step) {
        try {
            if (step == 0) {
                controller.stop();
            }
            if (step == 1) {
                // Frees menu resources to make room for the level: the sprite list, menu pictures,
                // cutscene pictures, the book and banner animations, and every character icon
                // except the slot's own.
                clearSprites();
                unloadImages(gadgetImages);
                unloadImages(backgroundImages);
                unloadImages(bookImages);
                unloadImages(worldMapImages);
                unloadImage(cutsceneImages, 0);
                unloadImage(cutsceneImages, 2);
                unloadImage(cutsceneImages, 1);
                for (int i = 0; i < characterImages.length; i++) {
                    if (i != getSlot(currentSlotIndex).iconIndex) {
                        unloadImage(characterImages, i);
                    }
                }
                unloadImage(uiImages, 0);
                unloadImage(uiImages, 1);
                unloadImage(uiImages, 2);
                unloadImage(uiImages, 3);
                unloadImage(uiImages, 4);
                unloadImage(uiImages, 5);
                unloadImage(uiImages, 6);
                unloadImage(uiImages, 7);
                unloadImage(uiImages, 31);
                unloadImage(uiImages, 32);
                unloadImage(uiImages, 33);
                unloadImage(uiImages, 34);
                bannerAnim.release();
                Sprite2.release(GameData.bannerAnimId);
                bannerAnim = null;
                for (int i = 0; i < frameAnims.length; i++) {
                    frameAnims[i].release();
                    Sprite2.release(GameData.bookAnimBase + i);
                    frameAnims[i] = null;
                }
                frameAnims = null;
                System.gc();
                Sprite2.refreshImages();
                System.gc();
            }
            if (step == 2) {
                // The map is sized to the full screen and loads the slot's level by its flat
                // index.
                level = new TileMap3(screenWidth, screenHeight);
                try {
                    currentWorld = getSlot(currentSlotIndex).world;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                currentLevel = getLevelIndex();
                level.load(currentLevel);
            }
            if (step == 3) {
                TileMap3.loadTileset("/" + GameData.tilesetNames[currentWorld] + ".png");
            }
            if (step == 4) {
                level.build();
            }
            if (step == 5 && Sprite2.sprites == null) {
                Constants2.loadSpriteData();
            }
            if (step == 6) {
                try {
                    level.loadLayer(currentLevel, monkeyTable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (step == 7) {
                try {
                    // Rebuilds the sprite list from the up to 160 spawn entries of the map; an
                    // entry that fails is skipped by the inner catch.
                    totalCollectibles = 0;
                    remaining = 0;
                    sprites = new Vector();
                    int exitX = -1;
                    int exitY = -1;
                    System.out.println("Level.sprites.length :" + TileMap3.sprites.length);
                    for (int i = 0; i < 160; i++) {
                        try {
                            int spawnX = TileMap3.sprites[i].x;
                            int spawnY = TileMap3.sprites[i].y;
                            int kind = TileMap3.sprites[i].spriteId;
                            Constants2 sprite;
                            if (kind == 0) {
                                sprite = new Constants2(kind, level);
                                sprite.health = getSlot(currentSlotIndex).health;
                                sprite.spawn = TileMap3.sprites[i];
                                sprite.setState(1);
                                player = sprite;
                            } else if (kind == Constants2.monkeyType) {
                                // Spawn speedFactor holds the monkey id plus one. Rescued monkeys
                                // still count towards the total but are not spawned.
                                int monkeyId = TileMap3.sprites[i].speedFactor - 1;
                                totalCollectibles++;
                                if (getSlot(currentSlotIndex).rescued[monkeyId] == 1) {
                                    continue;
                                }
                                (sprite = new Constants2(kind, level)).setMonkeyData(TileTable.getMonkeyData(monkeyId));
                                sprite.spawn = TileMap3.sprites[i];
                                byte flipped = 0;
                                if (TileMap3.sprites[i].flags == 1) {
                                    flipped = Constants2.flippedState;
                                }
                                sprite.setState(flipped + 1);
                                remaining++;
                            } else {
                                (sprite = new Constants2(kind, level)).spawn = TileMap3.sprites[i];
                                // Only kind 14 takes this branch. It starts open when its target
                                // level lies ahead of this one or this level is complete,
                                // otherwise closed.
                                if (sprite.kind != 6 && sprite.kind != 3 && sprite.kind == 14) {
                                    int targetLevel;
                                    if ((targetLevel = sprite.spawn.speedFactor) > currentLevel) {
                                        sprite.setState(Constants2.stateOpen);
                                    } else if (getSlot(currentSlotIndex).completedLevels[currentLevel] == 1) {
                                        sprite.setState(Constants2.stateOpen);
                                    } else {
                                        sprite.setState(0);
                                    }
                                    // The position of the last kind-14 sprite becomes the arrival
                                    // point when entering through completeLevel.
                                    if (returnFromLevelFlag) {
                                        exitX = spawnX;
                                        exitY = spawnY;
                                    }
                                } else {
                                    sprite.setState(0);
                                }
                            }
                            // Kind 9 and floating or flying sprites keep their spawn position; the
                            // rest are placed on the ground.
                            if (sprite.kind == 9) {
                                sprite.setPosition(spawnX, spawnY, 0);
                            } else if (!sprite.isFloating() && !sprite.isFlying()) {
                                sprite.placeOnGround(spawnX, spawnY);
                            } else {
                                sprite.setPosition(spawnX, spawnY, 0);
                            }
                            if (sprite.category == Constants2.monkeyType) {
                                System.out.println("176176176176176176");
                                // Walking monkeys snap to the nearest waypoint
                                if (sprite.monkeyData[4] == 1) {
                                    // Waypoints are matched within 3 pixels on the ground line,
                                    // which is y minus 24 per elevation unit.
                                    for (int j = 0; j < MapNode.all.length; j++) {
                                        if (Math.abs(MapNode.all[j].x - sprite.x) < 3
                                                && Math.abs(MapNode.all[j].y - sprite.y + sprite.elevation * 24) < 3) {
                                            sprite.attachTo(MapNode.all[j]);
                                            break;
                                        }
                                    }
                                }
                            }
                            try {
                                addSprite(sprite);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                        }
                    }
                    System.out.println("Level.sprites.length  :" + TileMap3.sprites.length);
                    new StringBuffer().append("77777777  levelID").append(currentLevel)
                            .append("  MONKEYS_IN_LEVELS_REQUIRED[levelID]:").append(GameData.monkeysInLevelsRequired[currentLevel]).toString();
                    monkeysRequired = GameData.monkeysInLevelsRequired[currentLevel];
                    if (returnFromLevelFlag) {
                        // Puts the player just beside the arrival sprite, offset 16 right and 30
                        // down.
                        player.placeOnGround(exitX + 16, exitY + 30);
                    }
                    player.hasBonusItem = getSlot(currentSlotIndex).bonusFound[currentLevel] == 1;
                    // A bonus already found in this level is not spawned again.
                    if (player.hasBonusItem) {
                        removeExitSprite();
                    }
                    // Linking levels the chained sprites first, then the list is reordered for
                    // drawing.
                    linkSprites();
                    removeDuplicates();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (step == 8) {
                Sprite2.refreshImages();
            }
            if (step == 9) {
                // HUD pictures load once from /game.bin and stay loaded until an unload frees
                // them.
                if (hudImages == null) {
                    hudImages = new Image[14];
                }
                if (hudImages[0] == null) {
                    DataInputStream ins = openResource("/game.bin");
                    for (int i = 0; i < hudImages.length; i++) {
                        hudImages[i] = readImage(ins);
                    }
                    closeStream(ins);
                }
                // Each level starts with gadget 2 and no lives banner.
                selectedOption = 2;
                stopSlide();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Checks GameData.levelEvents rows of world, level number counted from 1, hint id and gadget
     * for the slot's current level, and shows the hint of each matching row that passes.
     */
    public final void checkLevelEvents() {
        int[][] events = GameData.levelEvents;
        for (int i = 0; i < events.length; i++) {
            byte world = getSlot(currentSlotIndex).world;
            int levelNumber = getSlot(currentSlotIndex).level + 1;
            int gadget = events[i][3];
            if (world == events[i][0] && levelNumber == events[i][1]) {
                // A gadget row at or below the reached gadget level is skipped. A row with gadget
                // -1 in world 2, 4 or 5 is skipped until that world's flag is set; in other worlds
                // it passes.
                if (gadget <= getMaxOption()) {
                    if (gadget != -1) {
                        continue;
                    }
                    boolean missing;
                    if (world == 2 && !getSlot(currentSlotIndex).hasFlag((byte) 2)) {
                        missing = true;
                    } else if (world == 4 && !getSlot(currentSlotIndex).hasFlag((byte) 4)) {
                        missing = true;
                    } else if (world == 5) {
                        missing = !getSlot(currentSlotIndex).hasFlag((byte) 8);
                    } else {
                        missing = false;
                    }
                    if (missing) {
                        continue;
                    }
                }
                // A gadget above the reached level raises gadgetLevel. With gadgetLevel 3, a row
                // with gadget 4 sets it to 4 and is skipped on later checks.
                if (gadget != -1) {
                    getSlot(currentSlotIndex).gadgetLevel = (byte) gadget;
                } else {
                    if (world == 2) {
                        getSlot(currentSlotIndex).setFlag((byte) 2);
                    }
                    if (world == 4) {
                        getSlot(currentSlotIndex).setFlag((byte) 4);
                    }
                    if (world == 5) {
                        getSlot(currentSlotIndex).setFlag((byte) 8);
                    }
                }
                showHint(events[i][2]);
            }
        }
    }

    /**
     * Highest gadget the player may select: 5 with unlockAll, else the slot's gadgetLevel.
     */
    private byte getMaxOption() {
        if (unlockAll) {
            return 5;
        }
        return getSlot(currentSlotIndex).gadgetLevel;
    }

    /**
     * Gadget chosen in the level, starting at 2 at load step 9.
     */
    public final byte getSelectedOption() {
        return selectedOption;
    }

    /**
     * A gadget is unlocked when its unlock level, taken as a flat index from
     * GameData.gadgetUnlocks, is no later than the furthest level reached by the slot.
     */
    private boolean isUnlockedAt(int index) {
        int required = getLevelIndexFor(GameData.gadgetUnlocks[index][0], GameData.gadgetUnlocks[index][1]);
        byte maxWorld = getSlot(currentSlotIndex).maxWorld;
        if (required <= getLevelIndexFor(maxWorld, getSlot(currentSlotIndex).maxLevel)) {
            return true;
        }
        return false;
    }

    /**
     * Cycles selectedOption by one between 2 and getMaxOption, wrapping. With a maximum of 4,
     * going up from 2 gives 4, and going down from 4 gives 2.
     */
    private void moveSelection(boolean moveUp) {
        int delta = moveUp ? -1 : 1;
        byte maxOption = getMaxOption();
        do {
            selectedOption += delta;
            if (selectedOption < 2) {
                selectedOption = maxOption;
            }
            if (selectedOption > maxOption) {
                selectedOption = 2;
            }
        } while (selectedOption == 0 || selectedOption == 1);
    }

    /**
     * Counts rescued monkeys among the cached list of the level; cached must already hold that
     * level's monkeys.
     */
    private int countFlagged(int levelIndex) {
        byte[] data = getLevelMonkeys(levelIndex, true);
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (isFlagged(data[i])) {
                count++;
            }
        }
        return count;
    }

    /**
     * Records a rescue in the slot, updates the slot and level counters, then shows the monkey's
     * fact as a story.
     */
    public final void releaseMonkey(int monkeyId) {
        getSlot(currentSlotIndex).rescued[monkeyId] = 1;
        getSlot(currentSlotIndex).monkeysLeft--;
        remaining--;
        showMonkeyFact(monkeyId);
    }

    /**
     * Remembers the bonus of the current level in the slot, so load step 7 removes it next time.
     */
    public final void markLevelBonus() {
        getSlot(currentSlotIndex).bonusFound[currentLevel] = 1;
    }

    /**
     * True when the slot has rescued the monkey with this id.
     */
    private boolean isFlagged(int index) {
        if (getSlot(currentSlotIndex).rescued[index] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Adds one banana; reaching a multiple of 100, such as 99 to 100, gives a life.
     */
    public final void addScore() {
        getSlot(currentSlotIndex).bananas++;
        // Every hundred bananas give an extra life
        if (getSlot(currentSlotIndex).bananas % 100 == 0) {
            getSlot(currentSlotIndex).lives++;
        }
    }

    /**
     * Takes a life and counts a death, which blocks the best-world record. At zero lives it opens
     * game over (cutscene 10, subState 29), which restores three lives.
     */
    public final void onLifeLost() {
        getSlot(currentSlotIndex).lives--;
        getSlot(currentSlotIndex).deaths++;
        if (getSlot(currentSlotIndex).lives <= 0) {
            instance.openCutscene(10);
            subState = 29;
        }
    }

    /**
     * True for worlds other than 0 and 1.
     */
    public static boolean isLateWorld() {
        if (currentWorld != 0 && currentWorld != 1) {
            return true;
        }
        return false;
    }

    /**
     * Linear search for the monkey sprite closest by distanceTo; null when the level has no monkey
     * sprite.
     */
    public static Constants2 findNearestMonkey(int x, int y) {
        int nearestDist = Integer.MAX_VALUE;
        Constants2 nearest = null;
        for (int i = 0; i < sprites.size(); i++) {
            Constants2 obj;
            int dist;
            if ((obj = (Constants2) sprites.elementAt(i)).category == Constants2.monkeyType
                    && (dist = obj.distanceTo(x, y)) < nearestDist) {
                nearestDist = dist;
                nearest = obj;
            }
        }
        return nearest;
    }

    /**
     * True only on the first level of world 0, which has its own cutscenes and end rules.
     */
    private static boolean isFirstLevel() {
        if (currentLevel == 0 && currentWorld == 0) {
            return true;
        }
        return false;
    }

    public static boolean isWorldFour() {
        if (currentWorld == 4) {
            return true;
        }
        return false;
    }

    /**
     * True in world 5 below flat level index 23.
     */
    public final boolean isSpecialLevel() {
        if (currentWorld == 5 && currentLevel < 23) {
            return true;
        }
        return false;
    }

    /**
     * Counts the sprite in its category and inserts it in drawing order.
     */
    public static void addSprite(Constants2 obj) {
        spriteCounts[obj.category]++;
        insertSprite(obj);
    }

    // Keeps the sprite list in drawing order
    private static void insertSprite(Constants2 obj) {
        for (int i = 0; i < sprites.size(); i++) {
            if (obj.drawsBefore((Constants2) sprites.elementAt(i))) {
                sprites.insertElementAt(obj, i);
                return;
            }
        }
        sprites.addElement(obj);
    }

    /**
     * Removes by index and lowers the category count to match.
     */
    private static void removeSprite(int index) {
        spriteCounts[((Constants2) sprites.elementAt(index)).category]--;
        sprites.removeElementAt(index);
    }

    /**
     * Empties the list and the counts and drops the vector; null sprites make drawSprites draw
     * nothing.
     */
    private static void clearSprites() {
        if (sprites == null) {
            return;
        }
        sprites.removeAllElements();
        for (int i = 0; i < spriteCounts.length; i++) {
            spriteCounts[i] = 0;
        }
        sprites = null;
    }

    // Re-inserts sprites that are out of drawing order
    private static void removeDuplicates() {
        if (sprites.size() <= 1) {
            return;
        }
        Constants2 prev = (Constants2) sprites.elementAt(0);
        for (int i = 1; i < sprites.size(); i++) {
            Constants2 obj;
            if ((obj = (Constants2) sprites.elementAt(i)).drawsBefore(prev)) {
                sprites.removeElementAt(i);
                insertSprite(obj);
            } else {
                prev = obj;
            }
        }
    }

    /**
     * Each linkable sprite above ground moves chained sprites on the same ground line (y minus 24
     * per elevation unit), at or to its right, to its own y and elevation.
     */
    private static void linkSprites() {
        for (int i = 0; i < sprites.size(); i++) {
            Constants2 obj;
            if ((obj = (Constants2) sprites.elementAt(i)).isLinkable() && obj.elevation > 0) {
                for (int j = 0; j < sprites.size(); j++) {
                    Constants2 other;
                    if (j != i && (other = (Constants2) sprites.elementAt(j)).isChained()
                            && obj.y - obj.elevation * 24 == other.y - other.elevation * 24 && obj.x <= other.x) {
                        other.setPosition(other.x, obj.y, obj.elevation);
                    }
                }
            }
        }
    }

    /**
     * Removes the first kind-15 sprite only.
     */
    private static void removeExitSprite() {
        for (int i = 0; i < sprites.size(); i++) {
            Constants2 obj;
            if ((obj = (Constants2) sprites.elementAt(i)).kind == 15) {
                removeSprite(i);
                return;
            }
        }
    }

    /**
     * Live sprites of one category, kept by addSprite and removeSprite.
     */
    public static int getSpriteCount(int type) {
        return spriteCounts[type];
    }

    /**
     * Paints a frame outside the normal repaint and adds the soft keys where isHudVisible allows,
     * ignoring any painting exception, then calls repaintNow.
     */
    private void updateFrame() {
        try {
            paintScreen((Graphics) null);
            if (isHudVisible()) {
                drawSoftKeys(null);
            }
        } catch (Exception e) {
        }
        repaintNow();
    }

    /**
     * Paints the screen for currentState: the splash image, the tiled menu background and frame
     * with the sliding panel, the loading bar, or the level with sprites and HUD.
     */
    public final void paintScreen(Graphics g) {
        // Anchors follow MIDP Graphics: 20 is top left, 24 top right, 36 bottom left, 40 bottom
        // right, 17 top centre, 33 bottom centre, 3 the centre.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (currentState == 0) {
            g.setColor(WHITE);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (null != titleImage) {
                g.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
            }
        }
        boolean showMenuScreens;
        switch (currentState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 95:
            case 98:
            case 100:
            case 101:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
                showMenuScreens = true;
                break;
            default:
                showMenuScreens = false;
                break;
        }
        if (showMenuScreens) {
            // Menu background
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The left background piece and side strip set where the middle tiles start, and the
            // side strip width also serves as the top offset.
            int leftWidth = backgroundImages[0].getWidth();
            int tileWidth = backgroundImages[1].getWidth();
            int sideWidth;
            int topY = sideWidth = uiImages[4].getWidth();
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int x = leftWidth + sideWidth; x < screenWidth - (leftWidth + sideWidth); x += tileWidth) {
                drawImage(g, backgroundImages[1], x, topY, 20);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            drawImage(g, backgroundImages[0], sideWidth, topY, 20);
            drawImage(g, backgroundImages[2], screenWidth - sideWidth, topY, 24);
            int groundWidth = backgroundImages[3].getWidth();
            int groundHeight = backgroundImages[3].getHeight();
            // Ground and hill pieces are tiled along the bottom edge, the slope tiles run
            // leftwards from the hill edge, and the corner pieces close both ends.
            for (int x = 0; x < screenWidth; x += groundWidth) {
                drawImage(g, backgroundImages[3], x, screenHeight, 36);
            }
            int hillWidth = backgroundImages[5].getWidth();
            drawImage(g, backgroundImages[5], hillWidth, screenHeight - groundHeight, 36);
            for (int x = hillWidth + hillWidth; x < screenWidth; x += groundWidth) {
                drawImage(g, backgroundImages[6], x, screenHeight - groundHeight, 36);
            }
            int edgeWidth = backgroundImages[8].getWidth();
            int slopeWidth = backgroundImages[7].getWidth();
            drawImage(g, backgroundImages[8], hillWidth << 1, screenHeight - groundHeight, 40);
            for (int x = (hillWidth << 1) - edgeWidth; 0 < x; x -= slopeWidth) {
                drawImage(g, backgroundImages[7], x, screenHeight - groundHeight, 40);
            }
            drawImage(g, backgroundImages[9], 0, screenHeight, 36);
            drawImage(g, backgroundImages[10], screenWidth, screenHeight, 40);
            for (int x = 0; x < screenWidth; x += groundWidth) {
                drawImage(g, backgroundImages[4], x, screenHeight, 36);
            }
            // Menu frame
            g.setClip(0, 0, screenWidth, screenHeight);
            int cornerWidth = uiImages[0].getWidth();
            int cornerHeight = uiImages[0].getHeight();
            int sideHeight = uiImages[4].getHeight();
            drawImage(g, uiImages[4], 0, cornerHeight, 20);
            // A second side piece fills the lower edge when one does not reach the bottom.
            if (cornerHeight + sideHeight < screenHeight) {
                drawImage(g, uiImages[4], 0, screenHeight, 36);
            }
            drawImage(g, uiImages[4], screenWidth, cornerHeight, 24);
            if (cornerHeight + sideHeight < screenHeight) {
                drawImage(g, uiImages[4], screenWidth, screenHeight, 40);
            }
            int barWidth = uiImages[3].getWidth();
            for (int x = cornerWidth; x < screenWidth - (cornerWidth - barWidth); x += barWidth) {
                drawImage(g, uiImages[3], x, 0, 20);
            }
            drawImage(g, uiImages[0], 0, 0, 20);
            drawImage(g, uiImages[1], screenWidth / 2, 0, 17);
            drawImage(g, uiImages[2], screenWidth, 0, 24);
            int iconX = screenWidth - 76;
            int iconX2 = screenWidth - 52;
            // The icon at the right of the top bar changes while a slide runs.
            if (0 == slideMode) {
                drawImage(g, uiImages[6], iconX, 0, 20);
            } else {
                drawImage(g, uiImages[7], iconX, 0, 20);
            }
            drawImage(g, uiImages[5], iconX2, 0, 20);
            if (null != bannerAnim) {
                // The banner steps its animation every 200 ms, independent of the frame rate.
                long duration = 200L;
                if (0L == lastDrawTime) {
                    lastDrawTime = System.currentTimeMillis();
                }
                if (duration <= System.currentTimeMillis() - lastDrawTime) {
                    bannerAnim.update();
                    lastDrawTime = System.currentTimeMillis();
                }
                bannerAnim.paint(g, 74, 54);
            }
            // The menu panel is drawn last, over the background, at its slide position.
            drawSlideIn(g);
        }
        if (currentState == 120 && stepCounter <= 9) {
            // Centres the loading block vertically in the view and draws the bar 119 pixels wide.
            int top = 3 + viewHeight / 60;
            setFontSize(0);
            int blockHeight = top + 4 + getLineHeight() + 4;
            int offsetY = 0 + (viewHeight - blockHeight) / 2;
            drawProgressBar(g, (screenWidth - 119) / 2, offsetY + 4, 119, stepCounter, stepCount);
        }
        if (160 == currentState && stepCounter <= 10) {
            drawProgressBar(g, (screenWidth - 119) / 2, 40, 119, stepCounter, stepCount);
        }
        // The level is drawn from the first frame after level start, under any story or menu.
        if (currentState == 130 && subState != 20) {
            level.paint(g);
            drawSprites(g, level.getOffsetX(), level.getOffsetY(), true, -1);
            if (subState == 21) {
                // In-game HUD
                try {
                    setFontSize(0);
                    setFontStyle(0);
                    // Heart positions along an arc, one per point of player health, at most five.
                    int[] heartX = {0, 6, 16, 30, 45};
                    int[] heartY = {30, 20, 11, 5, 1};
                    drawImage(g, hudImages[3], 13, 22);
                    for (int i = 0; i < player.health && i < heartX.length; i++) {
                        drawImage(g, hudImages[2], 5 + heartX[i], 5 + heartY[i]);
                    }
                    short bananas = getSlot(currentSlotIndex).bananas;
                    int counterX = screenWidth - 2 - hudImages[0].getWidth();
                    drawImage(g, hudImages[0], counterX, 3);
                    drawImage(g, hudImages[1], counterX + 5, 8);
                    // A space pads counts below 100 so the text keeps its width.
                    drawText(g, "x" + (bananas < 100 ? " " : "") + bananas, counterX + 51, 6, 17);
                    if (currentState != 120 && nextState != 120 && !player.isRiding()) {
                        int gadgetY = screenHeight - 2 - hudImages[4].getHeight();
                        // Gadgets 2 to 5 use HUD pictures 5 to 8; gadget 3 uses picture 6.
                        int gadgetIcon = 5 + (selectedOption - 2);
                        int iconWidth = hudImages[gadgetIcon].getWidth();
                        int iconHeight = hudImages[gadgetIcon].getHeight();
                        int iconCenterY = gadgetY + 18;
                        int leftKeyY = gadgetY + 3;
                        int rightKeyY = gadgetY + 18;
                        drawImage(g, hudImages[4], 3, gadgetY);
                        drawImage(g, hudImages[gadgetIcon], 33 - iconWidth / 2, iconCenterY - iconHeight / 2);
                        drawText(g, "1", 10, leftKeyY);
                        drawText(g, "3", 57, rightKeyY);
                    }
                    int buttonWidth = hudImages[9].getWidth();
                    int buttonHeight = hudImages[9].getHeight();
                    int buttonX = screenWidth - 2 - buttonWidth;
                    int buttonY = screenHeight - 2 - buttonHeight;
                    if (currentState != 120 && nextState != 120) {
                        drawImage(g, hudImages[9], buttonX, buttonY);
                        drawText(g, commandLabels[0], buttonX + buttonWidth / 2, buttonY + 2, 17);
                    }
                    int badgeWidth = hudImages[13].getWidth();
                    int badgeHeight = hudImages[13].getHeight();
                    // The bonus and exit arrow sit above the monkey badge, two badge heights plus
                    // 12 pixels above the button.
                    int bonusY = buttonY - badgeHeight * 2 - 6;
                    bonusY -= 6;
                    if (player.hasBonusItem) {
                        int bonusWidth = hudImages[11].getWidth();
                        int bonusHeight = hudImages[11].getHeight();
                        int bonusX = screenWidth - 2 - bonusWidth - 2;
                        drawImage(g, hudImages[11], bonusX, bonusY - bonusHeight);
                    }
                    // Blinking arrow towards the exit
                    int exitDirection;
                    // The arrow blinks, shown for 8 frames and hidden for 8. The picture is a
                    // strip of 27-pixel frames, and the clip shows the one arrowFrames picks for
                    // the exit direction.
                    if ((exitDirection = TileMap3.getExitDirection(player.getTileIndex())) != -1 && frameTick / 8 % 2 == 0) {
                        int arrowX = screenWidth - 2 - 27 - 2;
                        int arrowY = bonusY - 4;
                        int[] arrowFrames = {1, 2, 0, 3};
                        g.setClip(arrowX, arrowY, 27, 27);
                        int frameOffset = 27 * arrowFrames[exitDirection];
                        drawImage(g, hudImages[10], arrowX - frameOffset, arrowY);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    int badgeX = screenWidth - badgeWidth;
                    int badgeY = buttonY - 2 - badgeHeight - 2;
                    drawImage(g, hudImages[13], badgeX, badgeY);
                    g.setClip(badgeX + 4 + 2, badgeY + 2, 15, 16);
                    drawImage(g, cutsceneImages[3], badgeX + 4, badgeY);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Shows rescued against total monkeys, for example 3/5.
                    drawText(g, (totalCollectibles - remaining) + "/" + totalCollectibles, badgeX + 33, badgeY + 2, 17);
                    if (slideActive) {
                        int livesX = screenWidth - badgeWidth;
                        // The banner stays in place for the first 40 frames and then moves one
                        // pixel right per frame; at offset 50 it is 10 pixels out. stopSlide ends
                        // it once it leaves the screen.
                        if (slideOffset > 40) {
                            livesX += slideOffset - 40;
                        }
                        int livesY = buttonY - 2 - badgeHeight - 2;
                        drawImage(g, hudImages[13], livesX, livesY);
                        livesY += 2;
                        byte lives = getSlot(currentSlotIndex).lives;
                        drawImage(g, hudImages[12], livesX + 4, livesY);
                        drawText(g, "x" + lives, livesX + 30, livesY, 17);
                        if (slideOffset > 0) {
                            slideOffset++;
                            if (livesX > screenWidth) {
                                stopSlide();
                            }
                        }
                    }
                } catch (Exception e) {
                    return;
                }
            } else {
                drawSlideIn(g);
            }
        }
    }

    /**
     * Draws the sprite list with the camera offset, skipping excludeCategory; -1 draws every
     * category. With resort, the order is repaired first, and an exception ends drawing for the
     * frame.
     */
    public static void drawSprites(Graphics g, int cameraX, int cameraY, boolean resort, int excludeCategory) {
        if (sprites == null) {
            return;
        }
        try {
            if (resort) {
                removeDuplicates();
            }
            for (int i = 0; i < sprites.size(); i++) {
                Constants2 spr;
                if ((spr = (Constants2) sprites.elementAt(i)).category != excludeCategory) {
                    spr.paint(g, cameraX, cameraY);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Starts the lives banner; an offset of 1 makes paintScreen advance it each frame.
     */
    public final void showLivesBanner() {
        slideOffset = 0;
        slideActive = true;
        slideOffset = 1;
    }

    /**
     * Hides the lives banner and resets its position.
     */
    private void stopSlide() {
        slideOffset = 0;
        slideActive = false;
    }

    /**
     * Pauses a running level so it opens the pause menu next frame, and marks menu states as
     * hidden for resumeIfNeeded.
     */
    public final void hideNotify() {
        if (currentState == 130 && subState == 21) {
            levelPaused = true;
        }
        onHide();
        if (currentState != 0 && currentState != 1 && currentState != 130 && currentState != 140
                && currentState != 150 && currentState != 160) {
            wasHidden = true;
        }
    }

    /**
     * Resumes music on return unless the pause menu is open or sound is off.
     */
    public final void showNotify() {
        resumeIfNeeded();
        if (subState == 22) {
            return;
        }
        if (soundOn == 0) {
            return;
        }
        controller.resume();
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
    }

    /**
     * A slot with muted set plays no level music; the pending key bits are consumed then.
     */
    private void playLevelMusic(int track) {
        if (getSlot(currentSlotIndex) != null) {
            if (getSlot(currentSlotIndex).muted != 0) {
                consumeKeyBits();
                return;
            }
        }
        playTrack(track);
    }

    /**
     * soundOn 0 means music is off, so nothing is played.
     */
    private void playTrack(int track) {
        if (soundOn == 0) {
            return;
        }
        controller.play(track);
    }

    /**
     * Clears the shown menu immediately without a slide and removes both soft key labels.
     */
    private void resetMenuState() {
        labelText = null;
        items = null;
        menuKind = 0;
        cursor = 0;
        scrollPos = 0;
        openMenuBase(null, null);
    }

    /**
     * Builds menu rows from string ids; an id outside gameStrings shows the text "null" instead of
     * failing.
     */
    private void openMenu(String menuTitle, int[] menuIndex, int defaultCursor, int menuType, String softKeyA, String softKeyB) {
        String[] menuItems = new String[menuIndex.length];
        for (int i = 0; i < menuIndex.length; i++) {
            try {
                menuItems[i] = gameStrings[menuIndex[i]];
            } catch (Exception e) {
                menuItems[i] = "null";
            }
        }
        showMenu(menuTitle, menuItems, defaultCursor, menuType, softKeyA, softKeyB);
    }

    /**
     * Wraps the text to wrapWidth pixels and shows the lines as the menu items; the first wrapText
     * call's result is discarded.
     */
    private void openMenuFromId(String menuTitle, int wrapWidth, String menuText, int defaultCursor, int menuType, String softKeyA, String softKeyB) {
        setFontSize(0);
        wrapText(wrapWidth, menuText);
        showMenu(menuTitle, wrapText(wrapWidth, menuText), defaultCursor, menuType, softKeyA, softKeyB);
    }

    /**
     * Does not change the screen at once: it stores the menu as pending and clears the soft keys.
     * When no slide is running, a mode 3 slide starts, pushing the old panel out before
     * applyPendingMenu installs the new one.
     */
    private void showMenu(String menuTitle, String[] menuItems, int defaultCursor, int menuType, String softKeyA, String softKeyB) {
        openMenuBase(null, null);
        pendingKind = menuType;
        pendingTitle = menuTitle;
        pendingItems = menuItems;
        pendingSelection = defaultCursor;
        pendingSubtitle = softKeyA;
        pendingNote = softKeyB;
        if (!isSlideBusy()) {
            slideMode = 3;
            slideIndex = 0;
        }
    }

    /**
     * Scrolls a text menu and returns the new cursor. A key press starts an eased two-row scroll,
     * a key held beyond 4 frames scrolls steadily, and 2.5 s without keys start slow auto scroll.
     */
    private int updateScroll(boolean up, boolean down, boolean repeat) {
        if (21 == menuKind) {
            setFontSize(0);
            // The ending text (kind 21) fills the screen under the logo, while other kinds use the
            // panel area from layoutMenu; the gadget view (17) sets maxOffset while drawing.
            int visibleHeight = screenHeight - (bottomBarHeight + logoImages[0].getHeight() + 10 + 7 + 18 + 12);
            maxOffset = (null == items ? 0 : items.length) - visibleHeight / rowHeight;
        } else if (17 != menuKind) {
            layoutMenu(panelRect);
            int visibleHeight = panelRect[3] - (panelRect[4] + 18 + 7);
            maxOffset = Math.max(0, (null == items ? 0 : items.length) - visibleHeight / rowHeight);
        }
        int held = 0;
        if (!scrollingDown) {
            // A new press starts an eased scroll only when there is room to move; releasing resets
            // the hold counter.
            if (upHeld == up && up) {
                if (4 < holdFrames) {
                    held = 1;
                }
            } else if (!scrollingUp || true != up) {
                if (upHeld != up && up) {
                    if (0 < cursor) {
                        startScroll();
                        scrollingUp = true;
                        holdFrames = 0;
                        scrollRemainder = 0;
                    }
                } else if (upHeld != up && !up) {
                    holdFrames = 0;
                }
            }
        }
        upHeld = up;
        if (!scrollingUp) {
            if (downHeld == down && down) {
                if (4 < holdFrames) {
                    held = 1;
                }
            } else if (!scrollingDown || true != down || 0 != held) {
                if (downHeld != down && down) {
                    if (0 < maxOffset) {
                        startScroll();
                        scrollingDown = true;
                        holdFrames = 0;
                        scrollRemainder = 0;
                    }
                } else if (downHeld != down && !down) {
                    holdFrames = 0;
                }
            }
        }
        downHeld = down;
        if (!up && !down) {
            // Idle text slowly scrolls on its own
            if (0 < maxOffset) {
                // Auto scroll adds one tick per frame after the idle delay. With rowHeight 12 a
                // line moves every 36 ticks, and it stops at maxOffset.
                if (2500 < (int) System.currentTimeMillis() - holdStartTime) {
                    holdTime++;
                }
                int shiftCursor = holdTime / 3 / rowHeight;
                for (int i = 0; i < shiftCursor; i++) {
                    moveCursor(false, true, false);
                    holdTime -= rowHeight * 3;
                }
                if (maxOffset <= cursor) {
                    holdTime = 0;
                }
            }
        } else {
            // A key press ends auto scroll: whole lines already passed become cursor moves and the
            // pixel rest carries into the eased scroll.
            int shiftCursor = holdTime / 3 / rowHeight;
            for (int i = 0; i < shiftCursor; i++) {
                moveCursor(false, true, false);
                holdTime -= rowHeight * 3;
            }
            if (scrollingUp) {
                scrollRemainder = scrollRemainder - holdTime / 3 % rowHeight;
            }
            if (scrollingDown) {
                scrollRemainder = scrollRemainder + holdTime / 3 % rowHeight;
            }
            holdStartTime = (int) System.currentTimeMillis();
            holdTime = 0;
        }
        if (held != 0) {
            scrollRemainder += scrollStep;
            scrollDelta = scrollRemainder / rowHeight;
        } else if (scrollingUp || scrollingDown) {
            // With rowHeight 12 the step is 24 pixels and each frame adds at least 1: 1, 1, 1, 3,
            // 16, 3, giving 25 after six frames. That ends the scroll with 25 / 12 = 2 rows moved.
            scrollRemainder += Math.max(1, scrollStep * easeTable[holdFrames++] / 10000);
            scrollDelta = scrollRemainder / rowHeight;
            if (easeTable.length <= holdFrames || scrollStep <= scrollRemainder) {
                holdFrames = 0;
                scrollRemainder = 0;
                for (int i = 0; i < scrollDelta; i++) {
                    moveCursor(scrollingUp, scrollingDown, false);
                }
                scrollingUp = false;
                scrollingDown = false;
            }
        }
        // The scroll never passes maxOffset or goes above the first line; reaching either end
        // moves the remaining rows at once and stops.
        if (scrollingDown && maxOffset <= cursor + scrollDelta) {
            scrollDelta = maxOffset - cursor;
            holdFrames = 0;
            scrollRemainder = 0;
            for (int i = 0; i < scrollDelta; i++) {
                moveCursor(scrollingUp, scrollingDown, false);
            }
            scrollingUp = false;
            scrollingDown = false;
        }
        if (scrollingUp && cursor - scrollDelta <= 0) {
            scrollDelta = cursor;
            holdFrames = 0;
            scrollRemainder = 0;
            for (int i = 0; i < scrollDelta; i++) {
                moveCursor(scrollingUp, scrollingDown, false);
            }
            scrollingUp = false;
            scrollingDown = false;
        }
        return cursor;
    }

    /**
     * Sets one eased scroll to two rows of pixels.
     */
    private void startScroll() {
        scrollSpeed = 2;
        scrollStep = scrollSpeed * rowHeight;
        scrollDelta = 0;
    }

    /**
     * Pixel shift drawn on top of cursor * lineHeight: the eased scroll or auto scroll amount, or
     * 0 once the cursor is past the last full page.
     */
    private int getScrollOffset(int lineHeight) {
        if (scrollingUp) {
            return scrollRemainder;
        }
        if (scrollingDown) {
            if (getTotalHeight(lineHeight) < cursor * lineHeight) {
                return 0;
            }
            return -scrollRemainder;
        }
        if (getTotalHeight(lineHeight) < cursor * lineHeight) {
            return 0;
        }
        return -(holdTime / 3);
    }

    /**
     * Pixel height of all but the last item, used as the scrollbar content size.
     */
    private int getMaxScroll(int lineHeight) {
        return Math.max(0, totalItems - 1) * lineHeight;
    }

    /**
     * Pixel height of the part that does not fit, used as the scrollbar range.
     */
    private int getTotalHeight(int lineHeight) {
        return Math.max(0, maxOffset) * lineHeight;
    }

    /**
     * Scroll position for the scrollbar. Past the end, the cursor is pulled back to maxOffset and
     * the end position is returned.
     */
    private int getScrollRange(int lineHeight) {
        if (getTotalHeight(lineHeight) < cursor * lineHeight - getScrollOffset(lineHeight)) {
            cursor = Math.max(0, maxOffset);
            return getTotalHeight(lineHeight);
        }
        return cursor * lineHeight - getScrollOffset(lineHeight);
    }

    /**
     * Moves scrollPos by one. Only kinds 4 and 18 bound it, wrapping or clamping within 0 to
     * maxOffset - 1.
     */
    private int moveSubCursor(boolean up, boolean down, boolean wrap) {
        if (up) {
            scrollPos--;
        } else if (down) {
            scrollPos++;
        }
        if (4 == menuKind || 18 == menuKind) {
            if (scrollPos < 0) {
                if (wrap) {
                    scrollPos = maxOffset - 1;
                } else {
                    scrollPos = 0;
                }
            }
            if (maxOffset <= scrollPos) {
                if (wrap) {
                    scrollPos = 0;
                } else {
                    scrollPos = maxOffset - 1;
                }
            }
        }
        return scrollPos;
    }

    /**
     * Moves cursor by one and keeps it within the range of menuKind: 40 grid characters, the
     * character icons without the last, 2 or 3 choices, menuItemCount options, or the items. wrap
     * jumps to the other end instead of stopping.
     */
    private int moveCursor(boolean up, boolean down, boolean wrap) {
        if (up) {
            cursor--;
        } else if (down) {
            cursor++;
        }
        if (8 == menuKind) {
            if (cursor < 0) {
                if (wrap) {
                    cursor = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length() - 1;
                } else {
                    cursor = 0;
                }
            }
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length() <= cursor) {
                if (wrap) {
                    cursor = 0;
                } else {
                    cursor = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length() - 1;
                }
            }
        } else if (9 == menuKind) {
            if (cursor < 0) {
                if (wrap) {
                    // The last character icon is left out of the grid; the slot list draws it for
                    // the empty slot row.
                    cursor = characterImages.length - 2;
                } else {
                    cursor = 0;
                }
            }
            if (characterImages.length - 1 <= cursor) {
                if (wrap) {
                    cursor = 0;
                } else {
                    cursor = characterImages.length - 2;
                }
            }
        } else if (10 == menuKind || 16 == menuKind) {
            if (cursor < 0) {
                if (wrap) {
                    cursor = 1;
                } else {
                    cursor = 0;
                }
            }
            if (2 <= cursor) {
                if (wrap) {
                    cursor = 0;
                } else {
                    cursor = 1;
                }
            }
        } else if (11 == menuKind) {
            if (cursor < 0) {
                if (wrap) {
                    cursor = 2;
                } else {
                    cursor = 0;
                }
            }
            if (3 <= cursor) {
                if (wrap) {
                    cursor = 0;
                } else {
                    cursor = 2;
                }
            }
        } else if (2 == menuKind) {
            if (cursor < 0) {
                if (wrap) {
                    cursor = menuItemCount - 1;
                } else {
                    cursor = 0;
                }
            }
            if (menuItemCount <= cursor) {
                if (wrap) {
                    cursor = 0;
                } else {
                    cursor = menuItemCount - 1;
                }
            }
        } else if (6 == menuKind) {
            if (wrap) {
                if (cursor < 0) {
                    cursor = items.length - 1;
                }
                if (items.length <= cursor) {
                    cursor = 0;
                }
            } else {
                if (cursor < 0) {
                    cursor = 0;
                }
                if (items.length <= cursor) {
                    cursor = items.length - 1;
                }
            }
        } else if (null == items) {
            cursor = 0;
        } else if (wrap) {
            if (cursor < 0) {
                cursor = items.length - 1;
            }
            if (items.length <= cursor) {
                cursor = 0;
            }
        } else {
            if (cursor < 0) {
                cursor = 0;
            }
            if (maxOffset < cursor) {
                cursor = maxOffset;
            }
        }
        return cursor;
    }

    /**
     * Draws the body of a menu panel from right-anchored pieces: the right column, then columns
     * stepping left, each with a bottom piece anchored at y + height.
     */
    private static void drawPanelSmall(Graphics g, int x, int y, int width, int height) {
        int topHeight = uiImages[23].getHeight();
        int midHeight = uiImages[22].getHeight();
        drawImage(g, uiImages[23], x + width, y, 24);
        for (int i = topHeight; i < height; i += midHeight) {
            drawImage(g, uiImages[22], x + width, y + i, 24);
        }
        drawImage(g, uiImages[21], x + width, y + height, 40);
        int edgeWidth = uiImages[23].getWidth();
        int tileWidth = uiImages[25].getWidth();
        int tileTop = uiImages[25].getHeight();
        int tileMid = uiImages[24].getHeight();
        for (int j = edgeWidth; j < width; j += tileWidth) {
            drawImage(g, uiImages[25], x + width - j, y, 24);
            for (int i = tileTop; i < height; i += tileMid) {
                drawImage(g, uiImages[24], x + width - j, y + i, 24);
            }
            drawImage(g, uiImages[20], x + width - j, y + height, 40);
        }
    }

    /**
     * Draws a row of edge pieces along y, starting at the right end; the name keyboard uses it
     * under its panel.
     */
    private static void drawArrows(Graphics g, int x, int y, int width) {
        int edgeWidth = uiImages[28].getWidth();
        int tileWidth = uiImages[27].getWidth();
        drawImage(g, uiImages[28], x + width, y, 24);
        for (int j = edgeWidth; j < width; j += tileWidth) {
            drawImage(g, uiImages[27], x + width - j, y, 24);
        }
    }

    // Title panel, always 35 pixels high
    private static void drawPanelLarge(Graphics g, int x, int y, int width, int height) {
        int topHeight = uiImages[17].getHeight();
        int midHeight = uiImages[16].getHeight();
        int bottomHeight = uiImages[15].getHeight();
        drawImage(g, uiImages[17], x + width - 1, y, 24);
        for (int i = topHeight; i < 35 - bottomHeight; i += midHeight) {
            drawImage(g, uiImages[16], x + width, y + i, 24);
        }
        drawImage(g, uiImages[15], x + width, y + 35, 40);
        int edgeWidth = uiImages[17].getWidth();
        int tileWidth = uiImages[19].getWidth();
        int tileTop = uiImages[19].getHeight();
        int tileMid = uiImages[18].getHeight();
        int tileBottom = uiImages[14].getHeight();
        for (int k = edgeWidth; k < width; k += tileWidth) {
            drawImage(g, uiImages[19], x + width - k, y, 24);
            for (int i = tileTop; i < 35 - tileBottom; i += tileMid) {
                drawImage(g, uiImages[18], x + width - k, y + i, 24);
            }
            drawImage(g, uiImages[14], x + width - k, y + 35, 40);
        }
    }

    /**
     * Frames the story text box with the piece set of menuSubtype (0 and 1 share one, 2 and 3
     * another), then adds a 1-pixel right and 3-pixel bottom shadow and an outline.
     */
    private void drawBox(Graphics g, int x, int y, int width, int height) {
        switch (menuSubtype) {
            case 0:
            case 1: {
                int hMid = cutsceneImages[5].getHeight();
                int w = cutsceneImages[5].getWidth();
                int w2 = cutsceneImages[6].getWidth();
                for (int i = 0; i < height; i += hMid) {
                    drawImage(g, cutsceneImages[5], x, y + i, 20);
                    for (int j = w; j < width - w; j += w2) {
                        drawImage(g, cutsceneImages[6], x + j, y + i, 20);
                    }
                    drawImage(g, cutsceneImages[7], x + width, y + i, 24);
                }
                break;
            }
            case 2:
            case 3: {
                int hMid = cutsceneImages[8].getHeight();
                int w = cutsceneImages[9].getWidth();
                int w2 = cutsceneImages[6].getWidth();
                for (int i = 0; i < height; i += hMid) {
                    drawImage(g, cutsceneImages[8], x, y + i, 20);
                    for (int j = w; j < width - w; j += w2) {
                        drawImage(g, cutsceneImages[9], x + j, y + i, 20);
                    }
                    drawImage(g, cutsceneImages[10], x + width, y + i, 24);
                }
                break;
            }
            default:
                break;
        }
        g.setColor(0);
        g.fillRect(x + width + 1, y, 1, height);
        g.fillRect(x, y + height, width + 2, 3);
        g.setColor(16116914);
        g.drawRect(x, y, width, height - 1);
    }

    /**
     * Draws the panel content for menuKind at the given rectangle: title or story header, then the
     * body for the kind. It also sets maxOffset for kinds whose content height is known only here.
     */
    private void drawMenuContent(Graphics g, int x, int y, int width, int height) {
        int headerHeight = 0;
        if (14 == menuKind) {
            // Story panel with the player's statistics
            int panelWidth = width - 120;
            int panelY = y;
            int panelX = x + 120;
            int topHeight = cutsceneImages[14].getHeight();
            int midHeight = cutsceneImages[13].getHeight();
            int bottomHeight = cutsceneImages[12].getHeight();
            drawImage(g, cutsceneImages[14], panelX + panelWidth - 2, panelY, 24);
            for (int j = topHeight; j < 108 - bottomHeight; j += midHeight) {
                drawImage(g, cutsceneImages[13], panelX + panelWidth, panelY + j, 24);
            }
            drawImage(g, cutsceneImages[12], panelX + panelWidth, panelY + 108, 40);
            int edgeWidth = cutsceneImages[14].getWidth();
            int tileWidth = cutsceneImages[16].getWidth();
            int tileTop = cutsceneImages[16].getHeight();
            int tileMid = cutsceneImages[15].getHeight();
            int tileBottom = cutsceneImages[11].getHeight();
            for (int i = edgeWidth; i < panelWidth; i += tileWidth) {
                drawImage(g, cutsceneImages[16], panelX + panelWidth - i, panelY, 24);
                for (int j = tileTop; j < 108 - tileBottom; j += tileMid) {
                    drawImage(g, cutsceneImages[15], panelX + panelWidth - i, panelY + j, 24);
                }
                drawImage(g, cutsceneImages[11], panelX + panelWidth - i, panelY + 108, 40);
            }
            int leftTop = cutsceneImages[17].getHeight();
            int leftMid = cutsceneImages[18].getHeight();
            int leftBottom = cutsceneImages[19].getHeight();
            drawImage(g, cutsceneImages[17], panelX, panelY, 24);
            for (int j = leftTop; j < 108 - leftBottom; j += leftMid) {
                drawImage(g, cutsceneImages[18], panelX, panelY + j, 24);
            }
            drawImage(g, cutsceneImages[19], panelX, panelY + 108, 40);
            drawImage(g, characterImages[getSlot(currentSlotIndex).iconIndex], x + 120, y + 10, 20);
            setFontSize(0);
            drawText(g, getSlot(currentSlotIndex).name, x + 120, y + 33, 20);
            drawImage(g, cutsceneImages[3], x + 120, y + 54, 20);
            setFontSize(0);
            // The rescued count is the table's monkey count minus monkeysLeft; the total shown is
            // the monkey count minus 71 (23 + 24 + 24).
            short monkeyCount = TileTable.monkeyCount();
            String rescued = (monkeyCount - getSlot(currentSlotIndex).monkeysLeft) + "/";
            int total = TileTable.monkeyCount();
            total -= 23;
            total -= 24;
            total -= 24;
            drawText(g, rescued + total, x + 145, y + 54, 20);
            drawImage(g, cutsceneImages[4], x + 120, y + 76, 20);
            setFontSize(0);
            drawText(g, "x" + getSlot(currentSlotIndex).bananas, x + 145, y + 76, 20);
            int boxWidth = width - 90;
            int boxY = y;
            int boxX = x - 4;
            switch (menuSubtype) {
                case 0:
                    drawBox(g, boxX, boxY, boxWidth, 105);
                    drawImage(g, cutsceneImages[0], boxX + boxWidth / 2, boxY + 108 - 4, 33);
                    break;
                case 1:
                    drawBox(g, boxX, boxY, boxWidth, 108);
                    drawImage(g, cutsceneImages[2], boxX + boxWidth / 2, boxY + 108 - 4, 33);
                    break;
                case 2:
                    drawBox(g, boxX, boxY, boxWidth, 108);
                    drawImage(g, cutsceneImages[1], boxX + boxWidth / 2, boxY + 108 - 4, 33);
                    break;
                case 3:
                    drawBox(g, boxX, boxY, boxWidth, 108);
                    drawImage(g, Constants2.getPortrait(), boxX + boxWidth / 2, boxY + 108 - 4, 33);
                    break;
                default:
                    break;
            }
            headerHeight = 108;
        } else if (21 == menuKind) {
            int imageIndex;
            // Page 0 and 1 show their logo above the text; page 2 paints the screen black and
            // draws nothing else.
            switch (menuAnimFrame) {
                case 0:
                    imageIndex = 0;
                    break;
                case 1:
                    imageIndex = 1;
                    break;
                default:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    return;
            }
            drawImage(g, logoImages[imageIndex], screenWidth / 2, 5, 17);
            headerHeight = logoImages[imageIndex].getHeight() + 10;
        } else if (null != labelText) {
            setFontSize(1);
            headerHeight = 35;
            drawPanelLarge(g, x, y, width, 35);
            // With slots, the title shows the slot icon; slot menus (kind 12) show the slot being
            // edited.
            if (hasSlots()) {
                if (12 == menuKind) {
                    drawImage(g, characterImages[getSlot(activeSlot).iconIndex], x + 16, y + 4, 20);
                } else {
                    drawImage(g, characterImages[getSlot(currentSlotIndex).iconIndex], x + 16, y + 4, 20);
                }
                drawText(g, fonts[fontIndex].truncate(labelText, width - 46 - 2), x + 46, y + 5, 20);
            } else {
                drawText(g, fonts[fontIndex].truncate(labelText, width - 16 - 2), x + 16, y + 5, 20);
            }
        }
        if (8 == menuKind) {
            // Name entry keyboard
            drawPanelSmall(g, x, y + headerHeight, width, height - headerHeight);
            drawArrows(g, x, y + height - 1, width);
            setFontSize(0);
            // 40 characters in rows of 10, each cell a tenth of the width and 13 pixels high, with
            // a double rectangle around the cursor cell.
            int gridY = y + 4 + headerHeight;
            for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length(); i++) {
                int cellX = x + 14 + i % 10 * ((width - 14) / 10);
                int cellY = gridY + 9 + i / 10 * 13;
                drawText(g, String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".charAt(i)), cellX, cellY, 3);
                if (i == cursor) {
                    g.setColor(0);
                    g.drawRect(cellX - 7, cellY - 7, 15, 15);
                    g.setColor(16737792);
                    g.drawRect(cellX - 7 - 1, cellY - 7 - 1, 15, 15);
                }
            }
            y += 3;
            // The typed name and a caret line are drawn below the panel.
            drawText(g, nameBuffer, x + 24 - 8, y + height + 14, 5);
            g.setColor(WHITE);
            int caretX = x + 24 - 8 + textWidth(nameBuffer);
            g.drawLine(caretX, y + height + 15, caretX + 8, y + height + 15);
            return;
        }
        if (9 == menuKind) {
            // Icon grid
            drawPanelSmall(g, x, y + headerHeight, width, height - headerHeight);
            // Two rows of six icons 30 pixels apart. Icons used by a slot get a mark, and the
            // cursor frame is drawn even past the last icon.
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 6; col++) {
                    int iconX = x + col * 30 + 6;
                    int iconY = y + row * 30 + 16 + headerHeight;
                    int index;
                    if ((index = col + row * 6) < characterImages.length) {
                        drawImage(g, characterImages[index], iconX, iconY, 20);
                        if (isColorUsed(index)) {
                            drawImage(g, uiImages[33], iconX + 1, iconY + 1, 20);
                        }
                    }
                    if (index == cursor) {
                        drawImage(g, uiImages[32], iconX - 2, iconY - 2, 20);
                    }
                }
            }
            return;
        }
        if (null != items) {
            if (21 != menuKind) {
                drawPanelSmall(g, x, y + headerHeight, width, height - headerHeight);
            }
            setFontSize(0);
            // The slot list uses the icon height plus 5 as row height so icons fit.
            int lineHeight = getFontHeight() + 1 - 1;
            if (7 == menuKind) {
                lineHeight = characterImages[0].getHeight() + 5;
            }
            // Visible rows are what fits below the header; startIndex keeps the cursor on the last
            // visible row. With 4 visible and cursor 6, rows 3 to 6 are shown.
            int visibleCount = Math.min(items.length, (height - (headerHeight + 7 + 18)) / lineHeight);
            int startIndex = Math.max(0, cursor - (visibleCount - 1));
            int lineY = y + 7 + headerHeight;
            int scrollState = 0;
            switch (menuKind) {
                case 0: {
                    for (int i = 0; i < visibleCount; i++) {
                        if (i + startIndex == cursor) {
                            drawImage(g, uiImages[26], x + 24 - 8, lineY + 7, 10);
                            setFontStyle(1);
                        }
                        drawText(g, items[i + startIndex], x + 24, lineY, 20);
                        setFontStyle(0);
                        lineY += lineHeight;
                    }
                    scrollState = drawScrollbar(g, x + width - 12, y + headerHeight + 16, 2, height - headerHeight - 32,
                            cursor * lineHeight, getMaxScroll(lineHeight), getTotalHeight(lineHeight));
                    break;
                }
                case 1:
                case 14:
                case 15:
                case 21: {
                    saveClip(g);
                    clipRect(g, x, y + headerHeight + 7, width, height - headerHeight - 19);
                    // Text rows start cursor lines above the top so the clip shows the scrolled
                    // part; drawing stops below the panel bottom.
                    int rowY = lineY - lineHeight * cursor;
                    setFontStyle(0);
                    for (int i = 0; i < items.length && items.length > i
                            && y + height >= rowY + getScrollOffset(lineHeight); rowY += lineHeight, i++) {
                        if (14 == menuKind) {
                            // Only the first line of a monkey fact or subtype 3 story is bold.
                            if (!isSpecialMenu && 3 != menuSubtype || 0 != i) {
                                setFontStyle(0);
                            } else {
                                setFontStyle(1);
                            }
                        }
                        drawText(g, items[i], x + 5, rowY + getScrollOffset(lineHeight), 20);
                    }
                    scrollState = drawScrollbar(g, x + width - 12, y + headerHeight + 16, 2, height - headerHeight - 32,
                            getScrollRange(lineHeight), getMaxScroll(lineHeight), getTotalHeight(lineHeight));
                    restoreClip(g);
                    break;
                }
                case 2: {
                    int textX;
                    int arrowX = (textX = x + 24) - 8;
                    // Options rows are 23 pixels apart; the language row appears only with several
                    // languages.
                    drawImage(g, uiImages[26], arrowX, lineY + 23 * cursor + 7 + 5, 10);
                    lineY += 5;
                    if (0 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[12], textX, lineY);
                    drawSoundIcon(g, 0, textX + textWidth(gameStrings[12]) + 6, lineY);
                    if (1 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    if (languageCount > 1) {
                        lineY += 23;
                        drawText(g, gameStrings[15] + " " + languageNames[languageIndex], textX, lineY);
                    }
                    setFontStyle(0);
                    break;
                }
                case 3: {
                    if (cursor < gadgetImages.length) {
                        // The gadget picture is centred in a 110-pixel area below three text
                        // lines; a locked gadget shows picture 6.
                        int imageY = y + headerHeight + lineHeight * 3;
                        imageY += 8;
                        if (isUnlockedAt(cursor)) {
                            int drawY = imageY + (110 - gadgetImages[cursor].getHeight()) / 2;
                            drawImage(g, gadgetImages[cursor], x + width / 2, drawY, 17);
                        } else {
                            int drawY = imageY + (110 - gadgetImages[6].getHeight()) / 2;
                            drawImage(g, gadgetImages[6], x + width / 2, drawY, 17);
                        }
                    }
                    for (int i = 0; i < visibleCount; i++) {
                        // Only the cursor row is drawn, as name, a fixed label and the
                        // description, with arrows wide enough for the longest line.
                        if (i + startIndex == cursor) {
                            setFontStyle(1);
                            drawText(g, items[i + startIndex], x + width / 2, lineY, 17);
                            int labelY = lineY + lineHeight;
                            setFontStyle(0);
                            String label = gameStrings[104];
                            drawText(g, label, x + width / 2, labelY, 17);
                            lineY = labelY + lineHeight;
                            String description = gameStrings[GameData.gadgetDescIds[cursor]];
                            drawText(g, description, x + width / 2, lineY, 17);
                            int arrowSpan = Math.max(textWidth(items[i + startIndex]),
                                    Math.max(textWidth(description), textWidth(label))) + 14;
                            drawArrowsPair(g, true, true, x + width / 2, lineY, arrowSpan);
                        }
                    }
                    break;
                }
                case 4: {
                    // Level name and the monkeys of that level
                    for (int i = 0; i < items.length; i++) {
                        if (i != cursor) {
                            continue;
                        }
                        // Shows the world and level name of the selected level with arrows, then
                        // its monkey entries below.
                        String worldName = gameStrings[GameData.worldNameIds[getWorldForIndex(i)]];
                        setFontStyle(1);
                        drawText(g, worldName, x + width / 2, lineY, 17);
                        int nameY = lineY + lineHeight;
                        setFontStyle(0);
                        drawText(g, items[i], x + width / 2, nameY, 17);
                        int arrowSpan = Math.max(textWidth(worldName), textWidth(items[i])) + 14;
                        drawArrowsPair(g, true, true, x + width / 2, nameY, arrowSpan);
                        break;
                    }
                    int entryY = y + headerHeight + 7 + 40;
                    String[][] names = monkeyNames;
                    String[][] descriptions = monkeyDescriptions;
                    byte[] monkeys = getLevelMonkeys(cursor, true);
                    // Each entry takes its text lines or the picture height rounded up to whole
                    // lines, whichever is larger, plus one gap line. A 30-pixel picture with
                    // 12-pixel lines takes 36 pixels.
                    int minEntryHeight = (uiImages[31].getHeight() + (lineHeight - 1)) / lineHeight * lineHeight;
                    int areaHeight = height - headerHeight - 19 - 40;
                    int contentHeight = 0;
                    int scrollY = scrollPos * lineHeight;
                    for (int i = 0; i < monkeys.length; i++) {
                        byte monkey = monkeys[i];
                        int entryHeight = 0;
                        if (isFlagged(monkey)) {
                            entryHeight = (names[monkey].length + descriptions[monkey].length) * lineHeight;
                        }
                        contentHeight += Math.max(entryHeight, minEntryHeight) + lineHeight;
                    }
                    int scrollRange = contentHeight - areaHeight;
                    // maxOffset becomes the lines of overflow rounded up plus one, the bound
                    // moveSubCursor uses for scrollPos.
                    maxOffset = (contentHeight - areaHeight + (lineHeight - 1)) / lineHeight + 1;
                    int offsetY = -(scrollPos * lineHeight);
                    saveClip(g);
                    clipRect(g, x, y + headerHeight + 7 + 40, width, areaHeight);
                    for (int i = 0; i < monkeys.length; i++) {
                        int textX = x + 70;
                        int textY;
                        int iconY = textY = entryY + offsetY;
                        byte monkey = monkeys[i];
                        if (isFlagged(monkey)) {
                            byte[] data;
                            // A negative picture index or one past bookImages falls back to
                            // picture 0.
                            byte picture = (data = TileTable.getMonkeyData(monkey))[9] < 0 ? (byte) 0 : data[9];
                            if (bookImages.length <= picture) {
                                picture = 0;
                            }
                            drawImage(g, bookImages[picture], x + 12, textY, 20);
                            setFontStyle(1);
                            for (int k = 0; k < names[monkey].length; k++) {
                                drawText(g, names[monkey][k], textX, textY, 20);
                                textY += lineHeight;
                            }
                            setFontStyle(0);
                            for (int k = 0; k < descriptions[monkey].length; k++) {
                                drawText(g, descriptions[monkey][k], textX, textY, 20);
                                textY += lineHeight;
                            }
                            entryY += Math.max((names[monkey].length + descriptions[monkey].length) * lineHeight, minEntryHeight) + lineHeight;
                        } else {
                            // An unrescued monkey shows the placeholder picture and one line of
                            // text.
                            drawImage(g, uiImages[31], x + 12, textY, 20);
                            setFontStyle(1);
                            drawText(g, gameStrings[103], textX, iconY, 20);
                            entryY += minEntryHeight + lineHeight;
                        }
                    }
                    scrollState = drawScrollbar(g, x + width - 12, y + headerHeight + 7 + 40, 2, areaHeight, scrollY,
                            contentHeight, scrollRange);
                    restoreClip(g);
                    break;
                }
                case 5: {
                    // The four pause rows are 23 pixels apart: resume, sound, gadget info and
                    // quit.
                    drawImage(g, uiImages[26], x + 24 - 8, lineY + 23 * cursor + 7, 10);
                    if (0 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[26], x + 24, lineY);
                    lineY += 23;
                    if (1 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[12], x + 24, lineY);
                    drawSoundIcon(g, 0, x + 24 + textWidth(gameStrings[12]) + 6, lineY);
                    if (2 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    lineY += 23;
                    drawText(g, gameStrings[95], x + 24, lineY);
                    if (3 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    lineY += 23;
                    drawText(g, gameStrings[27], x + 24, lineY);
                    setFontStyle(0);
                    break;
                }
                case 6: {
                    // World map with the selected level
                    int worldIndex = getWorldForIndex(cursor);
                    // Map pictures 2 onwards belong to worlds 0 onwards; world 0 is centred, and
                    // other worlds are drawn over base picture 0 with a level marker.
                    int mapIndex = worldIndex + 2;
                    if (0 == worldIndex) {
                        drawImage(g, worldMapImages[mapIndex], x + width / 2, y + headerHeight + height / 2, 3);
                    } else {
                        drawImage(g, worldMapImages[0], x + 10, y + 119, 20);
                        drawImage(g, worldMapImages[mapIndex], x + 10, y + worldMapImages[0].getHeight() + 81, 36);
                        // Map positions are scaled by 14/10; a position of 50, 30 lands at 70, 42
                        // from the panel corner. A locked level uses marker picture 8.
                        if (cursor < GameData.mapPositions.length && 1 != mapIndex) {
                            Image marker;
                            if (isLevelAvailable(cursor)) {
                                marker = uiImages[32];
                            } else {
                                marker = worldMapImages[8];
                            }
                            drawImage(g, marker, x + GameData.mapPositions[cursor][0] * 14 / 10,
                                    y + GameData.mapPositions[cursor][1] * 14 / 10, 20);
                        }
                    }
                    for (int i = 0; i < visibleCount; i++) {
                        if (i + startIndex != cursor) {
                            continue;
                        }
                        String title;
                        // An index past the last world (mapIndex 1) uses a separate title; a
                        // locked level shows a placeholder name.
                        if (1 == mapIndex) {
                            title = gameStrings[43];
                        } else {
                            title = gameStrings[GameData.worldNameIds[getWorldForIndex(i + startIndex)]];
                        }
                        setFontStyle(1);
                        drawText(g, title, x + width / 2, lineY, 17);
                        String name;
                        if (isLevelAvailable(cursor)) {
                            name = items[i + startIndex];
                        } else {
                            name = gameStrings[44];
                        }
                        setFontStyle(0);
                        drawText(g, name, x + width / 2, lineY + lineHeight, 17);
                        int arrowSpan = Math.max(textWidth(title), textWidth(name)) + 14;
                        // Left and right arrows are hidden at the first and last level.
                        drawArrowsPair(g, 0 != cursor, items.length - 1 != cursor, x + width / 2, lineY + lineHeight, arrowSpan);
                        break;
                    }
                    int counterY = y;
                    // Shows rescued of total monkeys for the level, or "?" when the level has no
                    // monkey data.
                    if (null != getLevelMonkeys(cursor, true)) {
                        drawImage(g, cutsceneImages[3], x + 169, counterY + 175, 20);
                        setFontSize(0);
                        int total = GameData.monkeyTotals[cursor];
                        drawText(g, countFlagged(cursor) + "/" + total, x + 159, counterY + 182, 24);
                        break;
                    }
                    drawImage(g, cutsceneImages[3], x + 169, counterY + 175, 20);
                    setFontSize(0);
                    drawText(g, "?", x + 159, counterY + 182, 24);
                    break;
                }
                case 7: {
                    lineY += 3;
                    for (int i = 0; i < visibleCount; i++) {
                        if (i + startIndex == cursor) {
                            drawImage(g, uiImages[26], x + 24 - 8, lineY + 8, 10);
                            setFontStyle(1);
                        }
                        // Rows past the stored slots show the empty-slot icon and text.
                        if (hasSlot(i + startIndex)) {
                            drawImage(g, characterImages[getSlot(i + startIndex).iconIndex], x + 24, lineY, 20);
                            drawText(g, getSlot(i + startIndex).name, x + 24 + 30, lineY + 1, 20);
                        } else {
                            drawImage(g, characterImages[12], x + 24, lineY, 20);
                            drawText(g, gameStrings[33], x + 24 + 30, lineY + 1, 20);
                        }
                        lineY += lineHeight;
                        setFontStyle(0);
                    }
                    scrollState = drawScrollbar(g, x + width - 12, y + headerHeight + 16, 2, height - headerHeight - 32,
                            cursor * lineHeight, getMaxScroll(lineHeight), getTotalHeight(lineHeight));
                    break;
                }
                case 10: {
                    // Kinds 10, 11 and 16 draw the wrapped question centred, then two or three
                    // choices with the arrow at the cursor.
                    for (int i = 0; i < visibleCount; i++) {
                        drawText(g, items[i], x + width / 2, lineY, 17);
                        lineY += lineHeight;
                    }
                    drawImage(g, uiImages[26], x + 24 - 8, lineY + lineHeight * cursor + lineHeight / 2 + 1, 10);
                    if (0 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[38], x + 24, lineY);
                    int secondY = lineY + lineHeight;
                    if (1 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[39], x + 24, secondY);
                    setFontStyle(0);
                    break;
                }
                case 11: {
                    for (int i = 0; i < visibleCount; i++) {
                        drawText(g, items[i], x + width / 2, lineY, 17);
                        lineY += lineHeight;
                    }
                    drawImage(g, uiImages[26], x + 24 - 8, lineY + lineHeight * cursor + lineHeight / 2 + 1, 10);
                    if (0 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[41], x + 24, lineY);
                    int secondY = lineY + lineHeight;
                    if (1 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[42], x + 24, secondY);
                    int thirdY = secondY + lineHeight;
                    if (2 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[84], x + 24, thirdY);
                    setFontStyle(0);
                    break;
                }
                case 12: {
                    int textX;
                    int arrowX = (textX = x + 24) - 8;
                    drawImage(g, uiImages[26], arrowX, lineY + lineHeight * cursor + lineHeight / 2 + 1, 10);
                    if (0 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[82], textX, lineY);
                    int secondY = lineY + lineHeight;
                    if (1 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    // The setting row shows the slot's current value as one of the two setting
                    // texts.
                    drawText(g, gameStrings[40] + ": "
                            + (getSlot(activeSlot).isSettingOn() ? gameStrings[41] : gameStrings[42]), textX, secondY);
                    int thirdY = secondY + lineHeight;
                    if (2 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[34], textX, thirdY);
                    setFontStyle(0);
                    break;
                }
                case 13: {
                    // Delete confirmation: the question, then the slot's icon and name in the
                    // larger font.
                    for (int i = 0; i < visibleCount; i++) {
                        drawText(g, items[i + startIndex], x + width / 2, lineY, 17);
                        lineY += lineHeight;
                    }
                    lineY += 5;
                    drawImage(g, characterImages[getSlot(activeSlot).iconIndex], x + 24, lineY, 20);
                    setFontSize(1);
                    drawText(g, getSlot(activeSlot).name, x + 24 + 30, lineY, 20);
                    break;
                }
                case 16: {
                    for (int i = 0; i < visibleCount; i++) {
                        drawText(g, items[i], x + width / 2, lineY, 17);
                        lineY += lineHeight;
                    }
                    drawImage(g, uiImages[26], x + 24 - 8, lineY + lineHeight * cursor + lineHeight / 2 + 1, 10);
                    if (0 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[100], x + 24, lineY);
                    int secondY = lineY + lineHeight;
                    if (1 == cursor) {
                        setFontStyle(1);
                    } else {
                        setFontStyle(0);
                    }
                    drawText(g, gameStrings[101], x + 24, secondY);
                    setFontStyle(0);
                    break;
                }
                case 17: {
                    // Gadget picture with its description
                    setFontStyle(0);
                    Image gadgetImage = null;
                    // Gadget pictures 0 and 3 come from the menu set and the rest from the HUD
                    // set; showGadget loads them.
                    switch (gadgetChoice) {
                        case 0:
                            gadgetImage = uiImages[35];
                            break;
                        case 1:
                            gadgetImage = hudImages[5];
                            break;
                        case 2:
                            gadgetImage = hudImages[6];
                            break;
                        case 3:
                            gadgetImage = uiImages[36];
                            break;
                        case 4:
                            gadgetImage = hudImages[7];
                            break;
                        case 5:
                            gadgetImage = hudImages[8];
                            break;
                        default:
                            break;
                    }
                    lineY += 5;
                    drawImage(g, gadgetImage, x + width / 2, lineY, 17);
                    int areaTop;
                    int rowY = (areaTop = y + headerHeight + 7 + 40) - lineHeight * cursor;
                    int areaHeight = height - headerHeight - 19 - 40;
                    int contentHeight = 0;
                    int scrollY = cursor * lineHeight;
                    for (int i = 0; i < items.length; i++) {
                        contentHeight += lineHeight;
                    }
                    int scrollRange = contentHeight - areaHeight;
                    // The description scrolls in the area below the picture; maxOffset is the
                    // lines that do not fit.
                    maxOffset = Math.max(0, (null == items ? 0 : items.length) - areaHeight / lineHeight);
                    int offsetY = -(scrollPos * lineHeight);
                    saveClip(g);
                    clipRect(g, x, areaTop, width, areaHeight);
                    for (int i = 0; i < items.length; i++) {
                        drawText(g, items[i], x + 5, rowY + offsetY + getScrollOffset(lineHeight), 20);
                        rowY += lineHeight;
                    }
                    scrollState = drawScrollbar(g, x + width - 12, y + headerHeight + 7 + 40, 2, areaHeight, scrollY,
                            contentHeight, scrollRange);
                    restoreClip(g);
                    break;
                }
                case 18: {
                    // Monkey book pages
                    lineY += 2;
                    setFontStyle(1);
                    drawText(g, items[cursor], x + width / 2, lineY, 17);
                    lineY += 8;
                    int arrowSpan = Math.max(textWidth(items[cursor]), textWidth(items[cursor])) + 14;
                    drawArrowsPair(g, true, true, x + width / 2, lineY, arrowSpan);
                    String[][] titles;
                    String[][] texts;
                    int[] entryIds;
                    int showAll;
                    // Page 0 shows every entry with text and an animation only when unlocked; page
                    // 1 shows locked entries with their title and a placeholder line only.
                    if (0 == cursor) {
                        titles = noviceNames;
                        texts = noviceDescriptions;
                        entryIds = Requirement.firstPageIds;
                        showAll = 1;
                    } else {
                        titles = proNames;
                        texts = proDescriptions;
                        entryIds = Requirement.secondPageIds;
                        showAll = 0;
                    }
                    int minEntryHeight = (uiImages[31].getHeight() + (lineHeight - 1)) / lineHeight * lineHeight;
                    int areaHeight = height - headerHeight - 19 - 40;
                    int contentHeight = 0;
                    int scrollY = scrollPos * lineHeight;
                    for (int i = 0; i < entryIds.length; i++) {
                        int entryId = entryIds[i];
                        int entryHeight;
                        if (!unlockedFlags[entryId] && showAll == 0) {
                            entryHeight = (titles[i].length + 1) * lineHeight;
                        } else {
                            entryHeight = (titles[i].length + texts[i].length) * lineHeight;
                        }
                        contentHeight += Math.max(entryHeight, minEntryHeight) + lineHeight;
                    }
                    int scrollRange = contentHeight - areaHeight;
                    maxOffset = (contentHeight - areaHeight + (lineHeight - 1)) / lineHeight + 1;
                    int offsetY = -(scrollPos * lineHeight);
                    saveClip(g);
                    clipRect(g, x, y + headerHeight + 7 + 40, width, areaHeight);
                    int entryY = y + headerHeight + 7 + 40;
                    for (int i = 0; i < entryIds.length; i++) {
                        int iconY = entryY + offsetY;
                        int textX = x + 70;
                        int textY = iconY;
                        int entryId = entryIds[i];
                        if (!unlockedFlags[entryId] && showAll == 0) {
                            drawImage(g, uiImages[31], x + 12, iconY, 20);
                            setFontStyle(1);
                            for (int k = 0; k < titles[i].length; k++) {
                                drawText(g, titles[i][k], textX, textY, 20);
                                textY += lineHeight;
                            }
                            setFontStyle(0);
                            drawText(g, gameStrings[103], textX, textY, 20);
                            entryY += Math.max((1 + titles[i].length) * lineHeight, minEntryHeight) + lineHeight;
                        } else {
                            // Page 1 uses animations from index 5.
                            int animIndex = showAll != 0 ? i : i + 5;
                            if (showAll != 0) {
                                if (unlockedFlags[entryId]) {
                                    drawImage(g, uiImages[34], x + 12, iconY, 20);
                                    frameAnims[animIndex].update();
                                    frameAnims[animIndex].paint(g, x + 12 + GameData.animOffsets[animIndex][0],
                                            iconY + GameData.animOffsets[animIndex][1]);
                                } else {
                                    drawImage(g, uiImages[31], x + 12, iconY, 20);
                                }
                            } else {
                                drawImage(g, uiImages[34], x + 12, iconY, 20);
                                frameAnims[animIndex].update();
                                frameAnims[animIndex].paint(g, x + 12 + GameData.animOffsets[animIndex][0],
                                        iconY + GameData.animOffsets[animIndex][1]);
                            }
                            setFontStyle(1);
                            for (int k = 0; k < titles[i].length; k++) {
                                drawText(g, titles[i][k], textX, textY, 20);
                                textY += lineHeight;
                            }
                            setFontStyle(0);
                            for (int k = 0; k < texts[i].length; k++) {
                                drawText(g, texts[i][k], textX, textY, 20);
                                textY += lineHeight;
                            }
                            entryY += Math.max((titles[i].length + texts[i].length) * lineHeight, minEntryHeight) + lineHeight;
                        }
                    }
                    scrollState = drawScrollbar(g, x + width - 12, y + headerHeight + 7 + 40, 2, areaHeight, scrollY,
                            contentHeight, scrollRange);
                    restoreClip(g);
                    break;
                }
                case 19:
                // Kinds 19 and 20 are scrolling text centred in the panel.
                case 20: {
                    saveClip(g);
                    clipRect(g, x, y + headerHeight + 7, width, height - headerHeight - 19);
                    int rowY = lineY - lineHeight * cursor;
                    setFontStyle(0);
                    for (int i = 0; i < items.length && items.length > i
                            && y + height >= rowY + getScrollOffset(lineHeight); rowY += lineHeight, i++) {
                        if (14 == menuKind) {
                            if (3 == menuSubtype && 0 == i) {
                                setFontStyle(1);
                            } else {
                                setFontStyle(0);
                            }
                        }
                        drawText(g, items[i], x + width / 2 - 5, rowY + getScrollOffset(lineHeight), 17);
                    }
                    scrollState = drawScrollbar(g, x + width - 12, y + headerHeight + 16, 2, height - headerHeight - 32,
                            getScrollRange(lineHeight), getMaxScroll(lineHeight), getTotalHeight(lineHeight));
                    restoreClip(g);
                    break;
                }
                default:
                    break;
            }
            // Scroll hint arrows at the bottom of the screen
            if (0 != scrollState && !isSlideBusy()) {
                g.setClip(0, 0, screenWidth, screenHeight);
                boolean showDown = 1 == scrollState || 2 == scrollState;
                boolean showUp = 3 == scrollState || 2 == scrollState;
                if (showUp && showDown) {
                    drawImage(g, uiImages[13], screenWidth / 2, screenHeight - 3, 33);
                    return;
                }
                if (showUp) {
                    drawImage(g, uiImages[12], screenWidth / 2, screenHeight - 3, 33);
                    return;
                }
                if (showDown) {
                    drawImage(g, uiImages[11], screenWidth / 2, screenHeight - 3, 33);
                }
            }
        }
    }

    /**
     * Left arrow anchored by its right edge, right arrow by its left edge, so both sit just
     * outside span around centerX.
     */
    private static void drawArrowsPair(Graphics g, boolean left, boolean right, int centerX, int y, int span) {
        if (left) {
            drawImage(g, uiImages[29], centerX - span / 2, y, 10);
        }
        if (right) {
            drawImage(g, uiImages[30], centerX + span / 2, y, 6);
        }
    }

    /**
     * Installs the pending menu, resets scrolling and starts the slide-in. It then carries out a
     * deferred save or slot deletion, rebuilding the slot names after a deletion.
     */
    private void applyPendingMenu() {
        scrollingUp = false;
        scrollingDown = false;
        labelText = pendingTitle;
        items = pendingItems;
        menuKind = pendingKind;
        cursor = pendingSelection;
        scrollPos = 0;
        totalItems = null == items ? 0 : items.length;
        // maxOffset starts at the item count until updateScroll or the drawing code computes it.
        maxOffset = totalItems;
        slideMode = 1;
        slideIndex = 0;
        setFontSize(0);
        rowHeight = getFontHeight();
        holdStartTime = (int) System.currentTimeMillis();
        holdTime = 0;
        if (pendingSave) {
            pendingSave = false;
            hasNewSlot = false;
            currentSlotIndex = pendingSlot;
            saveProgress();
        }
        if (pendingDelete) {
            // The deleted slot leaves the vector, slot 0 becomes current, and the slots are saved
            // at once.
            saveSlots.removeElementAt(activeSlot);
            currentSlotIndex = pendingSlot;
            pendingDelete = false;
            pendingSave = false;
            hasNewSlot = false;
            saveProgress();
            if (hasSlots()) {
                String[] names = new String[slotCount() + (slotCount() < 6 ? 1 : 0)];
                for (int i = 0; i < slotCount(); i++) {
                    names[i] = getSlot(i).name;
                }
                items = names;
            }
        }
    }

    /**
     * Slides the current panel out without a replacement.
     */
    private void beginSlideOut() {
        slideMode = 2;
        slideIndex = 0;
    }

    /**
     * Hides the panel at once and stops any slide, so the next showMenu starts from an empty
     * screen.
     */
    private void resetSlide() {
        slideIndex = 0;
        slideProgress = 0;
        slideMode = 0;
    }

    /**
     * Installs the pending menu without a slide, fully shown with its soft keys; the ending uses
     * it.
     */
    private void showMenuImmediately() {
        applyPendingMenu();
        slideProgress = 200;
        openMenuBase(pendingSubtitle, pendingNote);
        slideMode = 0;
    }

    /**
     * True while any slide runs; the frame loop clears keys then.
     */
    private boolean isSlideBusy() {
        if (0 != slideMode) {
            return true;
        }
        return false;
    }

    // Slides the menu panel in (1), out (2) or out and in with the pending menu (3)
    private void drawSlideIn(Graphics g) {
        // Steps follow easeTable scaled to 200: 1, 1, 4, 27, 136, 27, 4, 1, then 1 per frame. A
        // slide-in reaches 200 after seven frames.
        int step = 1;
        switch (slideMode) {
            case 1:
                if (slideIndex < easeTable.length - 1) {
                    step = Math.max(1, 200 * easeTable[slideIndex++] / 10000);
                }
                // A finished slide-in shows the soft keys of the new menu.
                if (200 <= slideProgress) {
                    openMenuBase(pendingSubtitle, pendingNote);
                    slideMode = 0;
                }
                slideProgress += step;
                break;
            case 2:
                if (slideIndex < easeTable.length - 1) {
                    step = Math.max(1, 200 * easeTable[slideIndex++] / 10000);
                }
                if (slideProgress <= 0) {
                    slideMode = 0;
                }
                slideProgress -= step;
                break;
            case 3:
                if (slideIndex < easeTable.length - 1) {
                    step = Math.max(1, 200 * easeTable[slideIndex++] / 10000);
                }
                if (slideProgress <= 0) {
                    // At zero the pending menu is installed, which switches to mode 1 and slides
                    // it back in.
                    applyPendingMenu();
                }
                slideProgress -= step;
                break;
            default:
                break;
        }
        // The ending text is drawn full screen on black instead of in the sliding panel.
        if (21 == menuKind) {
            if (0 < slideProgress) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawMenuContent(g, 0, 0, screenWidth, screenHeight - bottomBarHeight);
                return;
            }
        } else if (0 < slideProgress) {
            int extraHeight = 0;
            if (8 == menuKind) {
                // The name keyboard extends the clip for the edge row drawn below its panel.
                extraHeight = uiImages[28].getHeight() - 1;
            }
            layoutMenu(panelRect);
            g.setClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3] + extraHeight);
            drawMenuContent(g, panelRect[0] - (panelRect[2] - slideProgress), panelRect[1], panelRect[2], panelRect[3]);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // Fills rect with x, y, width, height and header height of the menu panel
    private void layoutMenu(int[] rect) {
        // Default panel position and size, moved to the left edge and higher inside a level; width
        // is always 200.
        int top = 132;
        int panelHeight = 135;
        int left = 12;
        if (currentState == 130) {
            top = 120;
            left = 0;
        }
        switch (menuKind) {
            case 3:
            case 4:
            case 6:
            case 14:
            case 15:
            case 17:
            case 18:
            case 20:
                // Tall kinds use a top of 870, which the clamp below pulls up so the panel sits
                // above the bottom bar. On a 320-pixel screen with a 20-pixel bar, a 200-pixel
                // panel ends at top 100.
                top = 870;
                panelHeight = 200;
                if (menuKind == 6) {
                    panelHeight += 15;
                }
                break;
            case 5:
                panelHeight = 163;
                break;
            case 8:
                panelHeight = 107;
                break;
            default:
                break;
        }
        if (menuKind == 7) {
            panelHeight += 20;
        }
        int headerHeight = 0;
        if (14 == menuKind) {
            headerHeight = 108;
        } else if (null != labelText) {
            headerHeight = 35;
        }
        if (8 == menuKind) {
            if (screenHeight < top + panelHeight + bottomBarHeight + uiImages[27].getHeight()) {
                top = screenHeight - (panelHeight + bottomBarHeight + uiImages[27].getHeight());
            }
        } else if (screenHeight < top + panelHeight + bottomBarHeight) {
            top = screenHeight - (panelHeight + bottomBarHeight);
        }
        rect[0] = left;
        rect[1] = top;
        rect[2] = 200;
        rect[3] = panelHeight;
        rect[4] = headerHeight;
    }

    /**
     * Draws the sound icon animation, stepping it one frame per call.
     */
    private void drawSoundIcon(Graphics g, int unused, int x, int y) {
        y += 4;
        menuAnims[0].update();
        menuAnims[0].paint(g, x, y);
    }

    /**
     * Runs one step of loading menu assets, selected by stepCounter 0 to 9. Steps 0 to 3 create
     * only what is missing, so both initMenu and the unload after a level can use it.
     */
    private void loadNextAsset() {
        switch (stepCounter) {
            case 0:
                if (Sprite2.sprites == null) {
                    Constants2.loadSpriteData();
                    return;
                }
                break;
            case 1:
                if (bannerAnim == null) {
                    bannerAnim = Constants2.createAnimation(GameData.bannerAnimId, 0);
                    return;
                }
                break;
            case 2:
                if (null == frameAnims) {
                    frameAnims = new Sprite2[10];
                    for (int i = 0; i < frameAnims.length; i++) {
                        frameAnims[i] = Constants2.createAnimation(GameData.bookAnimBase + i, 0);
                    }
                    return;
                }
                break;
            case 3:
                if (null == menuAnims) {
                    menuAnims = new Sprite2[2];
                    for (int i = 0; i < menuAnims.length; i++) {
                        menuAnims[i] = Constants2.createAnimation(GameData.softKeyAnimId, 0);
                    }
                    return;
                }
                break;
            case 4:
                Sprite2.refreshImages();
                return;
            case 5:
                openResource(uiImages, "/menu.bin", false);
                return;
            case 6:
                openResource(backgroundImages, "/menu_bg.bin", false);
                return;
            case 7:
                openResource(characterImages, "/icons.bin", false);
                return;
            case 8:
                openResource(bookImages, "/monkeybook.bin", false);
                return;
            case 9:
                openResource(cutsceneImages, "/cutscenes.bin", false);
                break;
            default:
                break;
        }
    }

    /**
     * False during loading and unloading. In a level it is true only for the menu, story and
     * ending substates listed, and in other states true.
     */
    public static boolean isHudVisible() {
        if (currentState != 120 && currentState != 160 && nextState != 120 && nextState != 160) {
            if (currentState == 130) {
                if (subState != 22 && subState != 26 && subState != 23 && subState != 24 && subState != 25
                        && subState != 29 && subState != 35 && subState != 19 && subState != 37) {
                    return false;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * True when at least one counted slot exists; a slot being created is not counted.
     */
    private boolean hasSlots() {
        if (null != saveSlots && slotCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when a counted slot exists at this index.
     */
    private boolean hasSlot(int index) {
        if (null != saveSlots && slotCount() > index) {
            return true;
        }
        return false;
    }

    /**
     * True when a counted slot already uses this icon.
     */
    private boolean isColorUsed(int iconIndex) {
        for (int i = 0; i < slotCount(); i++) {
            if (hasSlot(i) && iconIndex == getSlot(i).iconIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a flat level index into world and level of the current slot by counting through
     * levelsPerWorld. If the first worlds held 5 and 8 levels, index 6 would be world 1, level 1.
     * An index past the end leaves the slot unchanged.
     */
    private void setLevelFromIndex(int levelIndex) {
        int index = 0;
        for (int world = 0; world < GameData.levelsPerWorld.length; world++) {
            for (int levelNumber = 0; levelNumber < GameData.levelsPerWorld[world]; levelNumber++) {
                if (index == levelIndex) {
                    getSlot(currentSlotIndex).world = (byte) world;
                    getSlot(currentSlotIndex).level = (byte) levelNumber;
                    return;
                }
                index++;
            }
        }
    }

    /**
     * World holding a flat level index, or -1 past the last world.
     */
    private static int getWorldForIndex(int levelIndex) {
        int count = 0;
        for (int world = 0; world < GameData.levelsPerWorld.length; world++) {
            count += GameData.levelsPerWorld[world];
            if (levelIndex < count) {
                return world;
            }
        }
        return -1;
    }

    /**
     * Flat index of the slot's world and level: the levels of all earlier worlds plus the level
     * number.
     */
    private int getLevelIndex() {
        int index = 0;
        for (int world = 0; world < getSlot(currentSlotIndex).world; world++) {
            index += GameData.levelsPerWorld[world];
        }
        return index + getSlot(currentSlotIndex).level;
    }

    /**
     * Flat index of the given world and level number, as in getLevelIndex.
     */
    private static int getLevelIndexFor(int world, int levelNumber) {
        int index = 0;
        for (int i = 0; i < world; i++) {
            index += GameData.levelsPerWorld[i];
        }
        return index + levelNumber;
    }

    /**
     * Shows a hint as a story at subState 24; an id outside hintTexts shows hint 0, and text
     * without a prefix uses type 1.
     */
    public final void showHint(int hintId) {
        subState = 24;
        resetSlide();
        if (hintTexts.length <= hintId) {
            hintId = 0;
        }
        String text = hintTexts[hintId];
        int type;
        // The prefix selects the cutscene style
        if (0 == text.indexOf("<PRO>")) {
            type = 0;
            text = text.substring("<PRO>".length());
        } else if (0 == text.indexOf("<NAT>")) {
            type = 1;
            text = text.substring("<NAT>".length());
        } else if (0 == text.indexOf("<SPE>")) {
            type = 2;
            text = text.substring("<SPE>".length());
        } else {
            type = 1;
        }
        showStory(type, text);
    }

    /**
     * Shows two strings of monkeyPairs for the monkey, joined by "|", as a type 3 story; an id
     * without both strings uses monkey 0.
     */
    public final void showMonkeyFact(int monkeyId) {
        if (monkeyPairs.length <= (monkeyId << 1) + 1) {
            monkeyId = 0;
        }
        subState = 24;
        resetSlide();
        showStory(3, monkeyPairs[monkeyId << 1] + "|" + monkeyPairs[(monkeyId << 1) + 1]);
    }

    /**
     * Shows a cutscene picked at random from GameData.randomCutscenes at subState 23.
     */
    private void showRandomCutscene() {
        subState = 23;
        resetSlide();
        int index = Math.abs(random.nextInt()) % GameData.randomCutscenes.length;
        openCutscene(GameData.randomCutscenes[index]);
    }

    /**
     * Shows a given cutscene at subState 23, from which closing leads to the level-end menu.
     */
    private void showCutscene(int cutsceneId) {
        subState = 23;
        resetSlide();
        openCutscene(cutsceneId);
    }

    /**
     * Each cutscene row gives the story style, the text list (0 for storyTexts, 1 for
     * natsumiCutscene) and the text index.
     */
    private void openCutscene(int cutsceneId) {
        String text = "";
        menuSubtype = GameData.cutscenes[cutsceneId][0];
        switch (GameData.cutscenes[cutsceneId][1]) {
            case 0:
                text = storyTexts[GameData.cutscenes[cutsceneId][2]];
                break;
            case 1:
                text = natsumiCutscene[GameData.cutscenes[cutsceneId][2]];
                break;
            default:
                break;
        }
        showStory(GameData.cutscenes[cutsceneId][0], text);
    }

    /**
     * Opens a story panel (kind 14) with the text wrapped to 170 pixels and loads the picture its
     * style needs; style 3 draws the portrait from Constants2.
     */
    private void showStory(int type, String text) {
        isSpecialMenu = type == 3;
        menuSubtype = type;
        // $W and $L are replaced by the world and level names
        String withWorld = BitmapFont.replace("$W", gameStrings[GameData.worldNameIds[currentWorld]], text);
        openMenuFromId(null, 170, BitmapFont.replace("$L", gameStrings[GameData.levelNameIds[currentLevel]], withWorld), 0, 14,
                commandLabels[1], null);
        switch (menuSubtype) {
            case 0:
                openResource(cutsceneImages, 0, "/cutscenes.bin");
                return;
            case 1:
                openResource(cutsceneImages, 2, "/cutscenes.bin");
                return;
            case 2:
                openResource(cutsceneImages, 1, "/cutscenes.bin");
                break;
            default:
                break;
        }
    }

    // Wraps all help texts into one list and remembers where each topic starts
    private void buildHelpIndex() {
        if (null == menuIndexOffsets) {
            submenuIndex = 0;
            submenuCursor = 0;
            StringBuffer allTexts = new StringBuffer();
            int count;
            (menuIndexOffsets = new int[count = helpTexts.length])[0] = 0;
            int index = 0;
            for (int i = 0; i < count; i++) {
                String text = helpTexts[i];
                String[] lines = wrapText(170, text);
                if (3 == i) {
                    // The lines of topic 3 are kept for the setting help shown in state 113.
                    colorHelpLines = lines;
                }
                if (i + 1 < count) {
                    menuIndexOffsets[index + 1] = menuIndexOffsets[index] + lines.length + 1;
                }
                allTexts.append(text);
                if (count - 1 != i) {
                    allTexts.append("||");
                }
                index++;
            }
            helpTexts = wrapText(170, allTexts.toString());
        }
    }

    // Returns 0 without a bar, 1 at the top, 2 in between and 3 at the bottom
    private int drawScrollbar(Graphics g, int x, int y, int barWidth, int height, int position, int contentHeight, int range) {
        if (contentHeight < height) {
            return 0;
        }
        int state;
        if (0 == position) {
            state = 1;
        } else {
            state = 2;
        }
        if (21 == menuKind) {
            g.setColor(8421504);
        } else {
            g.setColor(0);
        }
        g.fillRect(x, y, 2, height);
        int knobY = y;
        if (0 < position && 0 < range) {
            knobY += height * position / range;
        }
        if (y + height - 2 < knobY) {
            knobY = y + height - 2;
            state = 3;
        }
        g.setColor(5101531);
        g.fillRect(x, knobY, 2, 2);
        g.setColor(WHITE);
        g.fillRect(x, knobY, 1, 1);
        return state;
    }

    /**
     * Slot being played, or null when none exists.
     */
    public final Requirement getCurrentSlot() {
        return getSlot(currentSlotIndex);
    }

    /**
     * null when the index is past the stored slots, including the slot being created.
     */
    private static Requirement getSlot(int index) {
        if (null != saveSlots && saveSlots.size() > index) {
            return (Requirement) saveSlots.elementAt(index);
        }
        return null;
    }

    /**
     * Adds a fresh slot sized for the monkey count of the table.
     */
    private void addSlot() {
        saveSlots.addElement(new Requirement(TileTable.monkeyCount()));
    }

    /**
     * Number of stored slots, not counting one still being created.
     */
    private int slotCount() {
        return saveSlots.size() + (hasNewSlot ? -1 : 0);
    }

    /**
     * With cached false, queries the monkey table for the level and caches the result; with cached
     * true, returns the last query. unlockAll turns a missing list into one monkey entry.
     */
    private byte[] getLevelMonkeys(int levelIndex, boolean cached) {
        if (!cached) {
            levelMonkeys = monkeyTable.findMonkeys(levelIndex, level);
        }
        if (levelMonkeys == null && unlockAll) {
            return new byte[]{1};
        }
        return levelMonkeys;
    }

    /**
     * With unlockAll every level is open; otherwise levels up to the furthest one reached by the
     * slot.
     */
    private boolean isLevelAvailable(int levelIndex) {
        if (unlockAll) {
            return true;
        }
        byte maxWorld = getSlot(currentSlotIndex).maxWorld;
        if (levelIndex <= getLevelIndexFor(maxWorld, getSlot(currentSlotIndex).maxLevel)) {
            return true;
        }
        return false;
    }

    /**
     * True when the slot is on the last level of the last world or beyond.
     */
    private boolean isLastLevel() {
        int lastWorld = GameData.levelsPerWorld.length - 1;
        if (lastWorld <= getSlot(currentSlotIndex).world) {
            int lastLevel = GameData.levelsPerWorld[GameData.levelsPerWorld.length - 1] - 1;
            if (lastLevel <= getSlot(currentSlotIndex).level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raises the slot's furthest level to the one after the current level. From the last level of
     * a world it moves to level 0 of the next playable world below 5; on the last level it stays
     * the same. It saves at the end.
     */
    private void unlockNextLevel() {
        int world = getSlot(currentSlotIndex).world;
        int levelNumber = getSlot(currentSlotIndex).level;
        if (!isLastLevel()) {
            if (getSlot(currentSlotIndex).level == GameData.levelsPerWorld[getSlot(currentSlotIndex).world] - 1) {
                world++;
                for (; world < 5 && !isPlayableWorld(world); world++) {
                }
                levelNumber = 0;
            } else {
                levelNumber++;
            }
        }
        // In the same world, the furthest level only grows; a later world replaces both values.
        if (getSlot(currentSlotIndex).maxWorld == world) {
            Requirement slot = getSlot(currentSlotIndex);
            slot.maxLevel = (byte) Math.max(levelNumber, getSlot(currentSlotIndex).maxLevel);
        } else if (getSlot(currentSlotIndex).maxWorld < world) {
            getSlot(currentSlotIndex).maxWorld = (byte) world;
            getSlot(currentSlotIndex).maxLevel = (byte) levelNumber;
        }
        saveProgress();
    }

    /**
     * After the last level, the level is freed and the main menu opens with the slot reset to
     * world 1, level 0. Otherwise the slot steps to the next level, skipping unplayable worlds,
     * and level select opens after the unload.
     */
    private void advanceLevel() {
        if (isLastLevel()) {
            startReturnLoad(2);
            getSlot(currentSlotIndex).world = 1;
            getSlot(currentSlotIndex).level = 0;
            return;
        }
        if (getSlot(currentSlotIndex).level == GameData.levelsPerWorld[getSlot(currentSlotIndex).world] - 1) {
            getSlot(currentSlotIndex).world++;
            while (getSlot(currentSlotIndex).world < 5 && !isPlayableWorld(getSlot(currentSlotIndex).world)) {
                getSlot(currentSlotIndex).world++;
            }
            getSlot(currentSlotIndex).level = 0;
        } else {
            getSlot(currentSlotIndex).level++;
        }
        startReturnLoad(101);
    }

    /**
     * Opens the description of a gadget (kind 17). It loads all six gadget pictures, since
     * drawMenuContent picks one by gadgetChoice.
     */
    private void showGadget(int gadget, boolean unused) {
        String description = null;
        switch (gadget) {
            case 0:
                description = gameStrings[89];
                break;
            case 1:
                description = gameStrings[90];
                break;
            case 2:
                description = gameStrings[91];
                break;
            case 3:
                description = gameStrings[92];
                break;
            case 4:
                description = gameStrings[93];
                break;
            case 5:
                description = gameStrings[94];
                break;
            default:
                break;
        }
        openResource(uiImages, 35, "/menu.bin");
        openResource(hudImages, 5, "/game.bin");
        openResource(hudImages, 6, "/game.bin");
        openResource(uiImages, 36, "/menu.bin");
        openResource(hudImages, 7, "/game.bin");
        openResource(hudImages, 8, "/game.bin");
        openMenuFromId(gameStrings[29], 170, description, 0, 17, null, commandLabels[2]);
    }

    /**
     * One unload step for state 160. Step 0 releases the sprites' resources, the level, the sprite
     * list, the logo and HUD pictures; every step then rebuilds menu assets through loadNextAsset.
     */
    private void unloadLevelStep(int step) {
        if (0 == step) {
            player.destroy(true);
            for (int i = 0; i < sprites.size(); i++) {
                try {
                    Constants2 sprite;
                    if ((sprite = (Constants2) sprites.elementAt(i)).category < Constants2.categoryCount && sprite.category != 0) {
                        sprite.spawn.release();
                        Sprite2.release(sprite.category);
                        Sprite2.refreshImages();
                    }
                } catch (Exception e) {
                }
            }
            level.dispose();
            level = null;
            clearSprites();
            unloadImages(logoImages);
            unloadImages(hudImages);
            System.gc();
        }
        loadNextAsset();
    }

    /**
     * Frees the level through state 160 and then enters the given state.
     */
    private void startReturnLoad(int returnState) {
        this.returnState = returnState;
        nextState = 160;
    }

    /**
     * Sets the sound icon to its resting state for the current setting: 21 when on, 19 when off.
     */
    private void resetSoftKeyAnims() {
        buttonFrames = new int[2];
        buttonFrames[0] = soundOn == 1 ? 21 : 19;
        menuAnims[0].setSequence(buttonFrames[0]);
        menuAnims[1].setSequence(buttonFrames[1]);
    }

    /**
     * True when the animation shows the last frame of that sequence.
     */
    private static boolean isLastFrame(Sprite2 anim, int animation) {
        if (anim.frame == anim.getFrameCount(animation) - 1) {
            return true;
        }
        return false;
    }

    // Animates the sound icon between the on and off states
    private void updateSoundIcon(int unused, boolean soundOn) {
        // Sequence 19 is the idle off state and 21 the idle on state; 20 and 18 play the change
        // towards on and off and rest at the end of the change.
        switch (buttonFrames[0]) {
            case 18:
                if (isLastFrame(menuAnims[0], buttonFrames[0])) {
                    buttonFrames[0] = 19;
                    menuAnims[0].setSequence(buttonFrames[0]);
                    return;
                }
                break;
            case 19:
                if (soundOn) {
                    buttonFrames[0] = 20;
                    menuAnims[0].setSequence(buttonFrames[0]);
                    return;
                }
                break;
            case 20:
                if (isLastFrame(menuAnims[0], buttonFrames[0])) {
                    buttonFrames[0] = 21;
                    menuAnims[0].setSequence(buttonFrames[0]);
                    return;
                }
                break;
            case 21:
                if (!soundOn) {
                    buttonFrames[0] = 18;
                    menuAnims[0].setSequence(buttonFrames[0]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The fill is step * 119 / total pixels, clipped to 115; step 5 of 10 fills 59 pixels, with
     * the end piece drawn just before the fill edge.
     */
    private void drawProgressBar(Graphics g, int x, int y, int unusedWidth, int step, int total) {
        int fillWidth = step * 119 / total;
        openResource(uiImages, 37, "/menu.bin");
        openResource(uiImages, 38, "/menu.bin");
        openResource(uiImages, 39, "/menu.bin");
        drawImage(g, uiImages[37], x, y);
        saveClip(g);
        clipRect(g, x + 2, y + 2, Math.min(fillWidth, 115), uiImages[38].getHeight());
        drawImage(g, uiImages[38], x + 2, y + 2);
        drawImage(g, uiImages[39], x + fillWidth - 3, y + 2);
        restoreClip(g);
    }

    /**
     * Shows the full-screen ending text at once, with its own music (endingTrack). subState 37
     * handles its two pages.
     */
    private void startEnding() {
        // The first page opens full screen at once; showMenuImmediately skips the slide.
        openMenuFromId(null, 200, storyTexts[11], 0, 21, commandLabels[9], null);
        showMenuImmediately();
        menuAnimFrame = 0;
        subState = 37;
        playTrack(endingTrack);
        // Both logo pages load now so page two can show without waiting.
        openResource(logoImages, 0, "/special.bin");
        openResource(logoImages, 1, "/special.bin");
    }

    /**
     * Clears wasHidden once displayState reports a nonzero state again.
     */
    private void resumeIfNeeded() {
        if (wasHidden && 0 != displayState()) {
            wasHidden = false;
            if (soundOn == 0) {
                return;
            }
        }
    }

    /**
     * Screen created last, or null before the constructor runs.
     */
    public static GameScreen2 getInstance() {
        return instance;
    }

    /**
     * Registers the new screen as the shared instance used by getInstance and onLifeLost.
     */
    public GameScreen2() {
        instance = this;
    }
}
