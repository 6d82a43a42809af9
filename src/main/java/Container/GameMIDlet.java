/*
 * Entry point the phone starts: the constructor stores the MIDlet in a static field for
 * getInstance, startApp builds and starts the GameScreen, setDisplayable shows a screen and quit
 * ends the MIDlet.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

// The MIDlet that the phone starts: it creates the game screen and runs its thread
public final class GameMIDlet extends MIDlet
{
   private static GameMIDlet instance = null;
   private GameScreen gameScreen = null;

   public GameMIDlet()
   {
      instance = this;
   }

   public static GameMIDlet getInstance()
   {
      return instance;
   }

   public final void setDisplayable(final Displayable displayable)
   {
      Display.getDisplay(this).setCurrent(displayable);
   }

   public final void quit()
   {
      notifyDestroyed();
   }

   protected final void startApp()
   {
      // The platform may call startApp again after a pause, so the null check creates and starts
      // the game only once.
      if(gameScreen == null)
      {
         gameScreen = new GameScreen(this);
         gameScreen.start();
      }
   }

   protected final void pauseApp() {}

   protected final void destroyApp(final boolean unconditional) {}
}
