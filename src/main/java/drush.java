/*
 * Runs the game as a MIDlet: the first start builds one GameScreen, every start (including a
 * resume) makes it current, and quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class drush extends MIDlet {
    private GameScreen screen = null;

    public void startApp() {
	// a resume shows the same screen
	if (screen == null) {
	    screen = new GameScreen(this);
	}
	Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    final void quit() {
	destroyApp(true);
	notifyDestroyed();
    }
}
