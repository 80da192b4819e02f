/*
 * Boots the game on the first start2 only: it takes the display, shows a new GameScreen2 and runs
 * it on its own thread. tick asks that screen to exit, and openResource loads through the stored
 * instance, so both need start2 to have run first.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;

import project.BaseMidlet;
import project.XMIDlet;

public final class DisplayHost extends BaseMidlet
{
  private static Display display = null;
  
  private static DisplayHost midlet;
  
  private static GameScreen2 game;
    
  public final void start2()
  {
      if(display != null) return;
      
      display = Display.getDisplay(XMIDlet.getInstance());
      
      midlet = this;
      
      game = new GameScreen2();
    
      display.setCurrent(game);
      
      new Thread(game).start();
  }

  public final void tick()
  {
    game.exitGame();
  }
  
  public static InputStream openResource(String resourcePath)
  {
    return midlet.getClass().getResourceAsStream(resourcePath);
  }
}
