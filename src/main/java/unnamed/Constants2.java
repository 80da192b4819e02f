package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor of a level: the player (category 0), a monkey, a door (kind 14), the level bonus
 * (kind 15) or another placed sprite. GameScreen2 keeps all actors in its sprites list.
 */
public final class Constants2 {

    /**
     * Size of GameScreen2's count per category; every category must stay below it.
     */
    public static final int categoryCount = 16;
    /**
     * Kind and category of monkeys.
     */
    public static final int monkeyType = 2;
    /**
     * Added to a start state, it makes the actor face left.
     */
    public static final byte flippedState = 16;
    public static final int stateOpen = 2;
    public static final int stateSpecial = 3;
    public static boolean showDebug;

    // Pixels the player moves per frame while a direction is held
    private static final int walkStep = 6;
    // Hit points of a new life, as a new slot starts with
    private static final int fullHealth = 5;
    // Frames between the last hit point lost and the life lost
    private static final int dyingTime = 20;
    // bookImages slot of the caught monkey's picture, or -1
    private static int portraitIndex = -1;

    public int x;
    /**
     * Ground row; the actor is drawn elevation * 24 pixels higher.
     */
    public int y;
    public int elevation;
    public int health;
    public int kind;
    public int category;
    public boolean alive = true;
    public Sprite2 spawn;
    public byte[] monkeyData;
    public boolean hasBonusItem;

    private TileMap3 level;
    private int state;
    /**
     * GameScreen2's direction codes: 0 up, 1 down, 2 left, 3 right.
     */
    private int facing;
    private boolean eventsChecked;
    // Walking monkeys: current path node and walking direction along it
    private MapNode node;
    private boolean forward = true;
    // Where the actor was first placed; the player starts again there after a hit
    private int respawnX = -1;
    private int respawnY;
    private int dyingFrames;

    public Constants2(int kind, TileMap3 level) {
        this.kind = kind;
        this.category = kind;
        this.level = level;
    }

    /**
     * Reads the shared sprite definitions. Errors are swallowed.
     */
    public static void loadSpriteData() {
        try {
            DataInputStream in = new DataInputStream(DisplayHost.openResource("/sprites.bin"));
            Sprite2.allocateImages(in.readShort());
            Sprite2.readFrameTable(in);
            int n = in.readShort();
            Sprite2.allocateSprites(n);
            for (int id = 0; id < n; id++) {
                Sprite2 d = new Sprite2();
                d.spriteId = id;
                Sprite2.sprites[id] = d;
                d.readFrameData(in);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Its images load on the next Sprite2.refreshImages().
     */
    public static Sprite2 createAnimation(int id, int seq) {
        Sprite2.acquire(id);
        Sprite2 a = new Sprite2(Sprite2.sprites[id]);
        a.activate();
        a.setSequence(seq);
        return a;
    }

    /**
     * Picture of the last caught monkey, or null.
     */
    public static Image getPortrait() {
        if (portraitIndex < 0) {
            return null;
        }
        return GameScreen3.bookImages[portraitIndex];
    }

    public static void restoreResources() {
        if (portraitIndex >= 0) {
            GameScreen3.unloadImage(GameScreen3.bookImages, portraitIndex);
            portraitIndex = -1;
        }
        Sprite2.refreshImages();
    }

    public void setMonkeyData(byte[] data) {
        monkeyData = data;
    }

    public void setState(int s) {
        facing = (s & flippedState) != 0 ? 2 : 3;
        state = s & ~flippedState;
    }

    /**
     * x and y are drawn coordinates; the ground row and elevation come from the map.
     */
    public void placeOnGround(int x, int y) {
        if (respawnX < 0) {
            respawnX = x;
            respawnY = y;
        }
        setPosition(x, level.adjustY(x, y), level.countBlocked(x, y));
    }

    public void setPosition(int x, int y, int elevation) {
        this.x = x;
        this.y = y;
        this.elevation = elevation;
    }

    public boolean isFloating() {
        return false;
    }

    public boolean isFlying() {
        return false;
    }

    public void attachTo(MapNode n) {
        node = n;
    }

    /**
     * direction is GameScreen2's code for the player and -1 for every other actor.
     */
    public void update(int direction) {
        spawn.update();
        if (category == 0) {
            if (!eventsChecked) {
                eventsChecked = true;
                GameScreen2.getInstance().checkLevelEvents();
            }
            if (dyingFrames > 0) {
                if (--dyingFrames == 0) {
                    health = fullHealth;
                    GameScreen2.getInstance().getCurrentSlot().health = (byte) health;
                    placeOnGround(respawnX, respawnY);
                    setState(1);
                    GameScreen2.getInstance().onLifeLost();
                    GameScreen2.getInstance().showLivesBanner();
                }
                return;
            }
            if (direction >= 0 && direction <= 3) {
                facing = direction;
                int nx = x;
                int ny = y - elevation * 24;
                if (direction == 0) {
                    ny -= walkStep;
                } else if (direction == 1) {
                    ny += walkStep;
                } else if (direction == 2) {
                    nx -= walkStep;
                } else {
                    nx += walkStep;
                }
                if (nx >= 0 && ny >= 0 && nx < level.pixelWidth && ny < level.pixelHeight
                        && level.getCollision(nx, ny) != 1
                        && Math.abs(level.countBlocked(nx, ny) - elevation) <= 1) {
                    placeOnGround(nx, ny);
                }
            }
            // Option 2 is the catching gadget
            if (direction == 4 && GameScreen2.getInstance().getSelectedOption() == 2) {
                Constants2 m = GameScreen2.findNearestMonkey(x, y);
                if (m != null && m.alive && m.distanceTo(x, y) <= 24 && Math.abs(m.elevation - elevation) <= 1) {
                    m.alive = false;
                    int p = m.monkeyData[9];
                    if (p < 0 || p > 4) {
                        p = 0;
                    }
                    GameScreen2.getInstance().openResource(GameScreen3.bookImages, p, "/monkeybook.bin");
                    portraitIndex = p;
                    GameScreen2.getInstance().releaseMonkey(m.monkeyData[1]);
                    return;
                }
            }
            for (int i = 0; i < GameScreen2.sprites.size(); i++) {
                Constants2 o = (Constants2) GameScreen2.sprites.elementAt(i);
                if (o != this && o.alive && Math.abs(o.x - x) <= 16 && Math.abs(o.y - y) <= 16
                        && Math.abs(o.elevation - elevation) <= 1) {
                    if (o.kind == 14 && o.state == stateOpen) {
                        GameScreen2.getInstance().completeLevel(o.spawn.speedFactor);
                        return;
                    }
                    // Kind 1 hurts, unless stateSpecial has made it harmless
                    if (o.kind == 1 && o.state != stateSpecial) {
                        placeOnGround(respawnX, respawnY);
                        if (--health <= 0) {
                            dyingFrames = dyingTime;
                        }
                        return;
                    }
                    if (o.kind == 15) {
                        hasBonusItem = true;
                        GameScreen2.getInstance().markLevelBonus();
                        o.alive = false;
                    }
                }
            }
        } else if (node != null) {
            MapNode target = forward ? node.getNext() : node.getPrevious();
            if (target == null) {
                forward = !forward;
            } else {
                int step = GameScreen2.isLateWorld() ? 3 : 2;
                int gy = y - elevation * 24;
                int nx = x + Math.max(-step, Math.min(step, target.x - x));
                int ny = gy + Math.max(-step, Math.min(step, target.y - gy));
                placeOnGround(nx, ny);
                if (nx == target.x && ny == target.y) {
                    node = target;
                }
            }
        }
    }

    public void paint(Graphics g, int offX, int offY) {
        if (alive) {
            spawn.x = x;
            spawn.y = y - elevation * 24;
            // Sprite2 orientation 3 faces left, 1 faces right
            if (facing == 2) {
                spawn.forcedOrientation = 3;
            } else if (facing == 3) {
                spawn.forcedOrientation = 1;
            }
            spawn.paint(g, offX, offY);
            if (showDebug) {
                g.setColor(0xFF0000);
                g.fillRect(offX + spawn.x - 1, offY + spawn.y - 1, 3, 3);
            }
        }
    }

    public boolean isFacing(int d) {
        return facing == d;
    }

    public boolean isRiding() {
        return false;
    }

    public boolean isDying() {
        return dyingFrames > 0;
    }

    /**
     * Direction (0 up, 1 down, 2 left, 3 right) to the nearest open door, or -1 if there is none.
     */
    public int getTileIndex() {
        Constants2 door = null;
        for (int i = 0; i < GameScreen2.sprites.size(); i++) {
            Constants2 o = (Constants2) GameScreen2.sprites.elementAt(i);
            if (o.kind == 14 && o.state == stateOpen && (door == null || o.distanceTo(x, y) < door.distanceTo(x, y))) {
                door = o;
            }
        }
        if (door == null) {
            return -1;
        }
        int dx = door.x - x;
        int dy = door.y - y;
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx < 0 ? 2 : 3;
        }
        return dy < 0 ? 0 : 1;
    }

    public boolean drawsBefore(Constants2 o) {
        return y < o.y;
    }

    public int distanceTo(int x, int y) {
        return Math.abs(this.x - x) + Math.abs(this.y - y);
    }

    public boolean isLinkable() {
        return false;
    }

    public boolean isChained() {
        return false;
    }

    /**
     * With releaseDefinition, the sprite definition of this category is released as well.
     */
    public void destroy(boolean releaseDefinition) {
        alive = false;
        spawn.release();
        if (releaseDefinition) {
            Sprite2.release(category);
        }
    }
}
