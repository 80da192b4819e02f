package project;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The running MIDlet, reachable from the game's classes.
 */
public abstract class XMIDlet extends MIDlet
{
  private static XMIDlet instance;

  protected XMIDlet()
  {
    instance = this;
  }

  public static XMIDlet getInstance()
  {
    return instance;
  }

  public static Display getDisplay()
  {
    return Display.getDisplay(instance);
  }

  /**
   * Leaves the application through its exit hook, which stops the game and calls notifyDestroyed.
   */
  public static void exitApp()
  {
    instance.destroyApp(true);
  }

  protected abstract void destroyApp(boolean unconditional);
}
