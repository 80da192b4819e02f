package project;

/**
 * Hands the MIDlet life cycle to the game's two hooks: start2() on every start or resume, tick() on
 * exit. Both hooks call notifyDestroyed themselves when they end the application.
 */
public abstract class BaseMidlet extends XMIDlet
{
  public abstract void start2();

  public abstract void tick();

  protected void startApp()
  {
    start2();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    tick();
  }
}
