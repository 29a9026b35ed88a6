/*
 * Steps LevelScreen frame by frame on small test maps to check digging, pushing, boulders falling
 * and rolling, crushing, diamonds, the exit and being trapped. Each test loads a map with three
 * lives and a time limit of 60. It then moves the player with walk or advances frames with tick,
 * and reads tile cells, crate positions and the engine state. State 0 is normal play, 1 follows
 * the player's death, 2 follows reaching the open exit and 3 means trapped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

/** The rules of LevelScreen that the jobs rest on, stepped frame by frame on small maps. */
public class RulesTest extends GameFixture {
    /**
     * Lists crates as tile coordinates in the vector's order, at 28 px per tile, so a crate at
     * (56, 28) reads "2,1".
     */
    String crateTiles() throws Exception {
	Vector crates = (Vector) get(engine, "crates");
	StringBuffer s = new StringBuffer();
	for (int i = 0; i < crates.size(); i++) {
	    Creature crate = (Creature) crates.elementAt(i);
	    s.append(crate.getX() / 28).append(',').append(crate.getY() / 28).append(' ');
	}
	return s.toString().trim();
    }

    void start(String map) {
	// Lives are set before loading, so each test compares against a known count.
	engine.setLives(3);
	engine.startLevel(60, map);
    }

    @Test
    public void walkingDigsEarthAndWallsStopThePlayer() throws Exception {
	start("/t_dig");
	// Tile 6 is the earth that walking through turns to space.
	assertEquals(6, cell(2, 1));
	walk("R");
	assertEquals("2,1", playerTile());
	assertEquals(LevelScreen.TILE_SPACE, cell(2, 1));
	// Four more steps right end at 5,1, so a wall stops the player there.
	walk("RRRR");
	assertEquals("5,1", playerTile());
	assertEquals(LevelScreen.TILE_SPACE, cell(4, 1));
    }

    @Test
    public void aBoulderIsPushedOnlyIntoEmptySpace() throws Exception {
	start("/t_push");
	// earth behind the right boulder
	walk("R");
	assertEquals("3,1", playerTile());
	assertEquals("2,1 4,1", crateTiles());
	// empty space behind the left one
	walk("L");
	assertEquals("2,1", playerTile());
	assertEquals("1,1 4,1", crateTiles());
    }

    @Test
    public void bouldersFallIntoSpaceAndRollOffBoulders() throws Exception {
	start("/t_fall");
	tick(60);
	// The order follows the crates vector, not the positions.
	assertEquals("2,3 5,3 4,3", crateTiles());
	assertEquals(0, engine.getState());
    }

    @Test
    public void aFallingBoulderCrushesAnEnemyAndKillsThePlayer() throws Exception {
	start("/t_crush");
	assertEquals(1, ((Vector) get(engine, "enemies")).size());
	tick(80);
	assertEquals(0, ((Vector) get(engine, "enemies")).size());
	// The player's death shows as state 1.
	assertEquals(1, engine.getState());
    }

    @Test
    public void steppingOutFromUnderABoulderIsSafe() throws Exception {
	start("/t_step");
	tick(10);
	assertEquals("2,1", crateTiles());
	walk("R");
	tick(30);
	assertEquals("3,2", playerTile());
	assertEquals("2,2", crateTiles());
	assertEquals(0, engine.getState());
	assertEquals(3, engine.lives);
    }

    @Test
    public void diamondsCountAndTheExitOpensOnlyWhenAllAreTaken() throws Exception {
	start("/t_exit");
	TiledLayer map = (TiledLayer) get(engine, "tileMap");
	int exit = intOf(engine, "goalTile");
	walk("R");
	tick(2);
	assertEquals(0, engine.getState());
	assertEquals(LevelScreen.TILE_GOAL, map.getAnimatedTile(exit));
	walk("R");
	assertEquals(1, intOf(engine, "diamondsTaken"));
	assertEquals(1, intOf(engine, "totalDiamonds"));
	tick(1);
	// Once every diamond is taken, the exit tile animates among frames 17 to 24.
	assertTrue(map.getAnimatedTile(exit) >= 17 && map.getAnimatedTile(exit) <= 24);
	walk("L");
	assertEquals(2, engine.getState());
    }

    @Test
    public void aPlayerIsTrappedOnlyWithNoWayOut() throws Exception {
	start("/t_trap");
	// Being trapped is found as soon as the map loads.
	assertEquals(3, engine.getState());
	// walls above and below, but the left boulder can be pushed
	start("/t_push");
	assertEquals(0, engine.getState());
    }
}
