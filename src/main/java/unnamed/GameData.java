package unnamed;

/**
 * Static tables: worlds and levels, menus, cutscenes and sprite definition ids. Text ids index
 * gameStrings; a flat level index counts the levels of all worlds in order.
 */
public final class GameData {

    // Worlds 0 to 5; 25 flat levels in all
    public static final int[] levelsPerWorld = {1, 4, 4, 4, 4, 8};
    public static final String[] tilesetNames = {"tiles0", "tiles1", "tiles2", "tiles3", "tiles4", "tiles5"};
    public static final int[] worldNameIds = {45, 46, 47, 48, 49, 50};
    // One per flat level
    public static final int[] levelNameIds = {
        51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75
    };
    public static final int[] monkeysInLevelsRequired = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    public static final int[] monkeyTotals = {
        1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    // World map marker x, y per flat level, before scaling by 1.4; one row per level of a world
    public static final int[][] mapPositions = {
        {20, 40},
        {20, 40}, {35, 40}, {50, 40}, {65, 40},
        {20, 40}, {35, 40}, {50, 40}, {65, 40},
        {20, 40}, {35, 40}, {50, 40}, {65, 40},
        {20, 40}, {35, 40}, {50, 40}, {65, 40},
        {20, 40}, {35, 40}, {50, 40}, {65, 40}, {80, 40}, {95, 40}, {110, 40}, {125, 40}
    };
    // Rows {world, level counted from 1, hint id, gadget}; gadget -1 is a plain hint
    public static final int[][] levelEvents = {{1, 1, 0, 3}, {1, 2, 1, 4}, {1, 3, 2, 5}};
    // Rows {world, level counted from 0} for gadgets 0 to 5
    public static final int[][] gadgetUnlocks = {{0, 0}, {0, 0}, {1, 0}, {1, 1}, {1, 2}, {1, 3}};
    public static final int[] gadgetNameIds = {76, 77, 78, 79, 80, 81};
    public static final int[] gadgetDescIds = {105, 106, 107, 108, 109, 110};
    // Rows {story type, text source, text index}; the row index is the cutscene id
    public static final int[][] cutscenes = {
        {0, 0, 0}, {0, 0, 1}, {0, 0, 2},
        {0, 0, 3}, {0, 0, 4}, {0, 0, 5}, {0, 0, 6}, {0, 0, 7},
        {1, 1, 0}, {1, 1, 1}, {0, 0, 8},
        {1, 1, 2}, {2, 1, 3}
    };
    // Rows of cutscenes shown at random
    public static final int[] randomCutscenes = {11, 12};
    // Sprite definition ids of the menu animations, after the level kinds 0 to 15
    public static final int bannerAnimId = 16;
    // First of 10 consecutive ids
    public static final int bookAnimBase = 17;
    public static final int softKeyAnimId = 27;
    public static final int[][] animOffsets = {
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };
    // Menu item ids (gameStrings ids)
    public static final int[] mainMenu = {0, 2, 3, 4, 5};
    public static final int[] optionsMenu = {12, 15};
    public static final int[] playMenu = {28, 29, 30, 31, 98};
    public static final int[] pauseMenu = {26, 12, 95, 27};
    public static final int[] slotMenu = {82, 40, 34};
    public static final int[] bookMenu = {111, 112};
}
