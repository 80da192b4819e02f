package unnamed;

/**
 * Stand-in for the menu type of the outside licence screen; only a parameter type of checkAccess.
 */
interface Menu {
}
