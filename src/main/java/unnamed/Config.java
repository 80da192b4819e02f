package unnamed;

/**
 * The "do not save" flag read by GameCanvas.saveGame and ScriptTable.saveState; nothing sets it.
 */
final class Config {

	static boolean enabled;
}
