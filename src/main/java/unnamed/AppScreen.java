/*
 * Screen that always passes the fixed id 101 to its base class and hands checkAccess straight on
 * to the base.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class AppScreen extends BaseScreen {

	public AppScreen(int parentId) {
		super(101);
	}
	
	public final boolean checkAccess(MIDlet midlet, Displayable parent, Menu gm) {
		return super.checkAccess(midlet, parent, gm);
	}
}
