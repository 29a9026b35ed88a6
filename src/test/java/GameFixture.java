import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the drush MIDlet headless in MicroEmulator before each test, with an empty record
 * store, and drives the GameScreen that it makes current.
 */
public abstract class GameFixture {
    static final int INTRO = 0, MENU = 1, GAME = 2, HELP = 3, ABOUT = 4, OPTIONS = 5,
	LEVEL_SELECT = 6, GAME_SELECT = 7, CONGRATULATIONS = 8;
    static final int YELLOW = 0xfaea02;

    interface Check {
	boolean ok() throws Exception;
    }

    MIDlet midlet;
    GameScreen game;
    LevelScreen engine;

    @Before
    public void startMidlet() throws Exception {
	MIDlet before = MIDletBridge.getCurrentMIDlet();
	Headless.main(new String[] {"--appclassloader", "system", "drush"});
	waitFor(new Check() {
	    public boolean ok() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return m != before && m instanceof drush
		    && Display.getDisplay(m).getCurrent() instanceof GameScreen;
	    }
	}, 10000);
	midlet = MIDletBridge.getCurrentMIDlet();
	game = (GameScreen) Display.getDisplay(midlet).getCurrent();
	engine = (LevelScreen) get(game, "engine");
    }

    @After
    public void stopGame() throws Exception {
	// stops a running game thread, as losing the display does
	if (game != null) {
	    game.hideNotify();
	}
    }

    /** Starts the game anew over the record store, as the MIDlet's start does. */
    void restart(byte[] options) throws Exception {
	RecordStore rs = RecordStore.openRecordStore("bdOptions", true);
	rs.addRecord(options, 0, options.length);
	rs.closeRecordStore();
	game = new GameScreen((drush) midlet);
	Display.getDisplay(midlet).setCurrent(game);
	engine = (LevelScreen) get(game, "engine");
    }

    void press(int gameAction) {
	game.keyPressed(game.getKeyCode(gameAction));
    }

    void press(int gameAction, int times) {
	for (int i = 0; i < times; i++) {
	    press(gameAction);
	}
    }

    int screen() throws Exception {
	return intOf(game, "screen");
    }

    /** From the title: any key, then the menu item chosen with fire. */
    void choose(int item) {
	game.keyPressed(Canvas.KEY_NUM1);
	press(Canvas.DOWN, item);
	press(Canvas.FIRE);
    }

    /** From the title: new game at the given difficulty; returns once level 1 runs. */
    void newGame(int difficulty) throws Exception {
	choose(0);
	press(Canvas.UP, 2);
	press(Canvas.DOWN, difficulty);
	press(Canvas.FIRE);
	waitFor(new Check() {
	    public boolean ok() throws Exception {
		return get(game, "thread") != null && engine.levelRunning
		    && get(engine, "tileMap") != null;
	    }
	}, 5000);
	Thread.sleep(300);
    }

    /** The right soft key in play: back to the menu, the game thread ends. */
    void pause() throws Exception {
	game.keyPressed(-7);
	waitFor(new Check() {
	    public boolean ok() throws Exception {
		return get(game, "thread") == null;
	    }
	}, 5000);
    }

    /** Holds each direction of the path (L, R, U, D) on the stopped engine until the
     * player stands on the next tile. */
    void walk(String path) throws Exception {
	GridSprite player = (GridSprite) get(engine, "player");
	for (int i = 0; i < path.length(); i++) {
	    int x = player.getX();
	    int y = player.getY();
	    for (int frame = 0; frame < 60; frame++) {
		switch (path.charAt(i)) {
		case 'L':
		    engine.moveLeft();
		    break;
		case 'R':
		    engine.moveRight();
		    break;
		case 'U':
		    engine.moveUp();
		    break;
		case 'D':
		    engine.moveDown();
		    break;
		}
		engine.update();
		if (player.isAligned() && (player.getX() != x || player.getY() != y)) {
		    break;
		}
	    }
	}
    }

    void tick(int frames) {
	for (int i = 0; i < frames; i++) {
	    engine.update();
	}
    }

    /** The player's tile as "x,y". */
    String playerTile() throws Exception {
	GridSprite player = (GridSprite) get(engine, "player");
	return (player.getX() / 28) + "," + (player.getY() / 28);
    }

    int cell(int x, int y) throws Exception {
	return ((javax.microedition.lcdui.game.TiledLayer) get(engine, "tileMap")).getCell(x, y);
    }

    /** Paints the current screen and returns its colours, row by row. */
    int[] shot() {
	Image img = Image.createImage(game.getWidth(), game.getHeight());
	game.paint(img.getGraphics());
	int[] rgb = new int[game.getWidth() * game.getHeight()];
	img.getRGB(rgb, 0, game.getWidth(), 0, 0, game.getWidth(), game.getHeight());
	for (int i = 0; i < rgb.length; i++) {
	    rgb[i] &= 0xffffff;
	}
	return rgb;
    }

    int pixel(int x, int y) {
	return shot()[y * game.getWidth() + x];
    }

    /** The colour of a resource image at x, y. */
    static int colourAt(String image, int x, int y) throws Exception {
	int[] rgb = new int[1];
	Image.createImage(image).getRGB(rgb, 0, 1, x, y, 1, 1);
	return rgb[0] & 0xffffff;
    }

    static int centreOf(String image) throws Exception {
	Image img = Image.createImage(image);
	return colourAt(image, img.getWidth() / 2, img.getHeight() / 2);
    }

    /** Whether the colour shows anywhere in the rows from top to bottom. */
    boolean showsInRows(int colour, int top, int bottom) {
	int[] rgb = shot();
	for (int i = top * game.getWidth(); i < bottom * game.getWidth(); i++) {
	    if (rgb[i] == colour) {
		return true;
	    }
	}
	return false;
    }

    static void waitFor(Check check, long millis) throws Exception {
	long end = System.currentTimeMillis() + millis;
	while (!check.ok()) {
	    if (System.currentTimeMillis() > end) {
		throw new AssertionError("timed out");
	    }
	    Thread.sleep(20);
	}
    }

    static Object get(Object o, String name) throws Exception {
	Class c = o.getClass();
	while (true) {
	    try {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	    } catch (NoSuchFieldException e) {
		c = c.getSuperclass();
	    }
	}
    }

    static int intOf(Object o, String name) throws Exception {
	return ((Integer) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
	Field f = o.getClass().getDeclaredField(name);
	f.setAccessible(true);
	f.set(o, value);
    }
}
