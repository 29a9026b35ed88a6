import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of a running level, with the game thread as GameScreen starts it. */
public class PlayTest extends GameFixture {
    /** Waits until the engine runs a map of the given width. */
    void waitForMap(final int columns, long millis) throws Exception {
	waitFor(new Check() {
	    public boolean ok() throws Exception {
		return ((TiledLayer) get(engine, "tileMap")).getColumns() == columns
		    && engine.levelRunning;
	    }
	}, millis);
	// the game thread places the sprites
	Thread.sleep(300);
    }

    void waitForLives(final int lives) throws Exception {
	waitFor(new Check() {
	    public boolean ok() {
		return engine.lives == lives;
	    }
	}, 6000);
    }

    @Test
    public void newGameStartsLevelOneWithThreeLivesAndItsTime() throws Exception {
	newGame(2);
	assertEquals(GAME, screen());
	assertEquals(3, engine.lives);
	assertEquals(1, engine.levelNumber);
	assertTrue(engine.timeLeft <= 60 && engine.timeLeft >= 58);
	// the play screen shows the map: a wall tile, the first of the sheet, in the corner
	assertEquals(colourAt("/tiles.png", 2, 2), pixel(2, 2));
    }

    @Test
    public void completingALevelUnlocksAndStartsTheNext() throws Exception {
	newGame(1);
	pause();
	walk("RRRDDLLLDDRRRRRUUDDD");
	assertEquals(4, intOf(engine, "diamondsTaken"));
	assertEquals(2, engine.getState());
	game.keyPressed(-7);
	waitForMap(10, 8000);
	assertEquals(2, intOf(game, "currentLevel"));
	assertEquals(2, intOf(game, "maxLevel"));
	assertEquals(3, engine.lives);
    }

    @Test
    public void touchingAnEnemyCostsALifeAndRestartsTheLevel() throws Exception {
	newGame(1);
	pause();
	engine.startLevel(60, "/t_enemy");
	game.keyPressed(-7);
	waitForMap(8, 10000);
	assertEquals(2, engine.lives);
	assertEquals("1,1", playerTile());
    }

    @Test
    public void losingTheLastLifeReturnsToTheMenu() throws Exception {
	newGame(1);
	pause();
	engine.setLives(1);
	engine.startLevel(60, "/t_enemy");
	game.keyPressed(-7);
	waitFor(new Check() {
	    public boolean ok() throws Exception {
		return screen() == MENU && get(game, "thread") == null;
	    }
	}, 8000);
	assertEquals(0, engine.lives);
	// nothing to resume: no soft key label, and the key does nothing
	assertEquals(YELLOW, pixel(170, 214));
	game.keyPressed(-7);
	assertEquals(MENU, screen());
    }

    @Test
    public void bonusGivesALifeUpToSixMoreTimeOrFrozenEnemies() throws Exception {
	// seen: [life from 5, life at 6, time, freeze]
	boolean[] seen = new boolean[4];
	for (int i = 0; i < 200 && !(seen[0] && seen[1] && seen[2] && seen[3]); i++) {
	    int lives = 5 + i % 2;
	    engine.setLives(lives);
	    engine.startLevel(60, "/t_bonus");
	    Vector effects = (Vector) get(engine, "effects");
	    effects.removeAllElements();
	    walk("R");
	    assertEquals(LevelScreen.TILE_SPACE, cell(2, 1));
	    // the effect image rises from the bonus
	    assertEquals(1, effects.size());
	    Walker enemy = (Walker) ((Vector) get(engine, "enemies")).elementAt(0);
	    boolean time = intOf(engine, "timeLimit") == 80;
	    boolean freeze = intOf(enemy, "pause") > 0;
	    assertTrue(!(time && freeze));
	    if (time || freeze) {
		assertEquals(lives, engine.lives);
	    }
	    else {
		assertEquals(6, engine.lives);
		seen[lives - 5] = true;
	    }
	    seen[2] |= time;
	    seen[3] |= freeze;
	}
	assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
    }

    @Test
    public void runningOutOfTimeSoundsTheAlarmAndCostsALife() throws Exception {
	newGame(1);
	pause();
	engine.startLevel(1, "/level1");
	game.keyPressed(-7);
	waitForLives(2);
	assertTrue(intOf(game, "alarmCount") < 11);
	// the level restarts with its full time, and its own alarm
	waitFor(new Check() {
	    public boolean ok() throws Exception {
		return engine.timeLeft > 85 && intOf(game, "alarmCount") == 11;
	    }
	}, 6000);
    }

    @Test
    public void aTrappedPlayerIsShownTheOverlayThenLosesALife() throws Exception {
	newGame(1);
	pause();
	engine.startLevel(60, "/t_trap");
	assertEquals(3, engine.getState());
	game.keyPressed(-7);
	waitFor(new Check() {
	    public boolean ok() throws Exception {
		return pixel(88, 110) == centreOf("/trapped.png");
	    }
	}, 3000);
	waitForLives(2);
	waitForMap(8, 6000);
    }

    @Test
    public void pauseAndResumeKeepTheTimeLeft() throws Exception {
	newGame(1);
	Thread.sleep(1200);
	pause();
	assertEquals(MENU, screen());
	// the right soft key label in the corner while paused
	assertNotEquals(YELLOW, pixel(170, 214));
	int left = engine.timeLeft;
	Thread.sleep(2500);
	game.keyPressed(-7);
	Thread.sleep(400);
	assertEquals(GAME, screen());
	assertTrue(engine.timeLeft >= left - 1);
	game.hideNotify();
	assertEquals(MENU, screen());
	assertTrue(((Boolean) get(game, "paused")).booleanValue());
	// a resume while the game thread still sleeps in its frame starts no second game loop
	int loops = gameLoops();
	game.keyPressed(-7);
	Thread.sleep(400);
	assertTrue(gameLoops() <= loops);
    }

    /** The game loops running in this test run, of this game and of games quit before. */
    static int gameLoops() {
	int loops = 0;
	for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
	    StackTraceElement[] stack = (StackTraceElement[]) i.next();
	    for (int j = 0; j < stack.length; j++) {
		if (stack[j].getClassName().equals("GameScreen") && stack[j].getMethodName().equals("run")) {
		    loops++;
		}
	    }
	}
	return loops;
    }

    @Test
    public void scrollModeMovesTheViewNotThePlayer() throws Exception {
	newGame(1);
	game.keyPressed(-6);
	press(Canvas.RIGHT, 2);
	Thread.sleep(600);
	assertEquals(20, intOf(engine, "scrollX"));
	assertEquals("1,1", playerTile());
	// the indicator in the corner
	assertEquals(colourAt("/expl.png", 2, 2), pixel(2, 2));
	game.keyPressed(-6);
	press(Canvas.RIGHT);
	waitFor(new Check() {
	    public boolean ok() throws Exception {
		return playerTile().equals("2,1");
	    }
	}, 3000);
    }

    @Test
    public void poundQuitsTheGameAndSaves() throws Exception {
	newGame(1);
	game.keyPressed(Canvas.KEY_POUND);
	assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
	RecordStore rs = RecordStore.openRecordStore("bdOptions", false);
	assertEquals(1, rs.getNumRecords());
	rs.closeRecordStore();
	game = null;
    }

    @Test
    public void finishingTheLastLevelShowsTheCongratulations() throws Exception {
	restart(new byte[] {3, 80, 7});
	choose(1);
	press(Canvas.DOWN, 6);
	press(Canvas.FIRE);
	press(Canvas.FIRE);
	waitFor(new Check() {
	    public boolean ok() {
		return engine.levelRunning && engine.levelNumber == 7;
	    }
	}, 5000);
	pause();
	engine.startLevel(60, "/t_exit");
	walk("RRL");
	game.keyPressed(-7);
	waitFor(new Check() {
	    public boolean ok() throws Exception {
		return screen() == CONGRATULATIONS;
	    }
	}, 6000);
	// the display's own paint may still be laying out the text
	waitFor(new Check() {
	    public boolean ok() {
		return showsInRows(0x008000, 0, 20);
	    }
	}, 3000);
	press(Canvas.DOWN);
	assertEquals(CONGRATULATIONS, screen());
	press(Canvas.FIRE);
	assertEquals(INTRO, screen());
    }
}
