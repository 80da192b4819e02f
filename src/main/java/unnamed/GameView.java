package unnamed;

/**
 * Marks the game's full-screen canvases.
 */
public interface GameView {
}
