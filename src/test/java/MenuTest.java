/*
 * Drives the title, menu, level select, options, help, about and quit screens by key presses on
 * the GameScreen the fixture starts. Each screen is checked through its private fields, read by
 * reflection, and through pixels of a painted frame. A test begins at the title with an empty
 * record store, unless it restarts over a saved record of flags, volume and highest unlocked
 * level. Pixel checks compare against the yellow backdrop or the centre colour of a resource
 * image, so a layout change alone can make them fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameFixture {
    @Test
    public void startShowsTitleAndAnyKeyOpensMenu() throws Exception {
	assertEquals(INTRO, screen());
	assertEquals(YELLOW, pixel(2, 2));
	// On the title, the centre of l1c.png shows at the middle of the screen.
	assertEquals(centreOf("/l1c.png"), pixel(88, 110));
	game.keyPressed(Canvas.KEY_NUM1);
	assertEquals(MENU, screen());
	// the panel above the items, and no soft key label
	assertNotEquals(YELLOW, pixel(88, 20));
	// The corner at (170, 214) is where a soft key label paints, so yellow there means no label is
	// shown.
	assertEquals(YELLOW, pixel(170, 214));
    }

    @Test
    public void menuMovesLitItemWithinItsSixItems() throws Exception {
	game.keyPressed(Canvas.KEY_NUM1);
	// UP on the first item leaves the index at 0, so the menu clamps rather than wraps.
	press(Canvas.UP);
	assertEquals(0, intOf(game, "menuIndex"));
	press(Canvas.DOWN, 3);
	assertEquals(3, intOf(game, "menuIndex"));
	// items start at y 50, 20 px apart: the light moves from item 3 to item 0
	int item3 = pixel(88, 115);
	int item0 = pixel(88, 55);
	press(Canvas.UP, 3);
	assertNotEquals(item3, pixel(88, 115));
	assertNotEquals(item0, pixel(88, 55));
	// From item 0, seven presses down stop at 5, the last of the six items.
	press(Canvas.DOWN, 7);
	assertEquals(5, intOf(game, "menuIndex"));
	// Up three from 5 lands on item 2, the same item choose(2) opens.
	press(Canvas.UP, 3);
	press(Canvas.FIRE);
	assertEquals(OPTIONS, screen());
    }

    @Test
    public void selectLevelListsUnlockedLevelsSixAtATime() throws Exception {
	// The saved record unlocks seven levels, one more than the list shows at once.
	restart(new byte[] {3, 80, 7});
	choose(1);
	assertEquals(LEVEL_SELECT, screen());
	press(Canvas.DOWN, 5);
	assertEquals(5, intOf(game, "levelCursor"));
	assertEquals(0, intOf(game, "scrollOffset"));
	// more below: the down arrow under the sixth row, none above the first
	assertNotEquals(YELLOW, pixel(88, 174));
	assertEquals(YELLOW, pixel(88, 34));
	// Past the sixth row the cursor stays put and the list scrolls; three presses scroll by only
	// one because level 7 is the last.
	press(Canvas.DOWN, 3);
	assertEquals(5, intOf(game, "levelCursor"));
	assertEquals(1, intOf(game, "scrollOffset"));
	assertEquals(YELLOW, pixel(88, 174));
	assertNotEquals(YELLOW, pixel(88, 34));
	press(Canvas.FIRE);
	// The chosen level is scrollOffset + levelCursor + 1, here 1 + 5 + 1 = 7.
	assertEquals(7, intOf(game, "currentLevel"));
	assertEquals(GAME_SELECT, screen());
	// Difficulty clamps to 0..2 in both directions.
	press(Canvas.DOWN, 3);
	assertEquals(2, intOf(game, "difficulty"));
	press(Canvas.UP, 3);
	assertEquals(0, intOf(game, "difficulty"));
    }

    @Test
    public void selectLevelStaysOnTheOnlyUnlockedLevel() throws Exception {
	// With the default store only level 1 is unlocked, so neither key moves the cursor or the
	// scroll.
	choose(1);
	press(Canvas.DOWN, 2);
	press(Canvas.UP, 2);
	assertEquals(0, intOf(game, "levelCursor"));
	assertEquals(0, intOf(game, "scrollOffset"));
	press(Canvas.FIRE);
	assertEquals(1, intOf(game, "currentLevel"));
    }

    @Test
    public void optionsToggleVibrationAndSetVolumeWithinBounds() throws Exception {
	choose(2);
	press(Canvas.DOWN);
	press(Canvas.FIRE);
	// Fire on the second item clears bit 0x1 of the default flags 0x3, leaving 0x2.
	assertEquals(0x2, intOf(game, "optionFlags"));
	press(Canvas.DOWN);
	// Volume moves by one per press and clamps to 0..100, so 80 plus 25 presses stops at 100.
	press(Canvas.RIGHT, 25);
	assertEquals(100, intOf(game, "volume"));
	press(Canvas.LEFT, 120);
	assertEquals(0, intOf(game, "volume"));
	// The index stops at 3, so there are four option items.
	press(Canvas.DOWN, 3);
	assertEquals(3, intOf(game, "optionIndex"));
	press(Canvas.UP, 4);
	// Fire on the first item leaves options for the menu.
	press(Canvas.FIRE);
	assertEquals(MENU, screen());
    }

    @Test
    public void helpShowsTheTextAndScrolls() throws Exception {
	choose(3);
	assertEquals(HELP, screen());
	TextPanel help = (TextPanel) get(game, "helpScreen");
	assertTrue(help.lineStarts.size() > 10);
	// the first line, "Help", in <c:800000>
	assertTrue(showsInRows(0x800000, 0, 16));
	assertFalse(showsInRows(0x800000, 16, 40));
	press(Canvas.DOWN, 2);
	assertEquals(2, intOf(help, "scrollOffset"));
	press(Canvas.UP);
	assertEquals(1, intOf(help, "scrollOffset"));
	press(Canvas.LEFT);
	assertEquals(MENU, screen());
	// Fire on the menu reopens help, and its scroll is back at 0.
	press(Canvas.FIRE);
	assertEquals(0, intOf(help, "scrollOffset"));
	// a colour tag that ends a justified line colours the word wrapped onto the next
	TextPanel panel = new TextPanel(game.getWidth(), game.getHeight());
	// Forty W's cannot fit on one line beside "a", so the word wraps and the tag's colour must
	// carry over to it.
	panel.tokenizeText("a <c:ff0000>WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
	panel.rewrap();
	Image img = Image.createImage(game.getWidth(), game.getHeight());
	panel.paint(img.getGraphics());
	int[] rgb = new int[game.getWidth() * game.getHeight()];
	img.getRGB(rgb, 0, game.getWidth(), 0, 0, game.getWidth(), game.getHeight());
	boolean red = false;
	for (int i = 0; i < rgb.length; i++) {
	    // the text is smoothed: its black pixels are grey, its red ones redder than green
	    red |= (rgb[i] >> 16 & 0xff) > (rgb[i] >> 8 & 0xff);
	}
	assertTrue(red);
    }

    @Test
    public void aboutShowsTheLogoAndReturnsToTitle() throws Exception {
	choose(4);
	assertEquals(ABOUT, screen());
	// The about screen paints a grey backdrop, not the yellow one.
	assertEquals(0x7c7c7c, pixel(2, 2));
	// the logo below the credits
	assertEquals(centreOf("/e.png"), pixel(88, 160));
	// Any key here goes back to the title, not to the menu.
	game.keyPressed(Canvas.KEY_NUM1);
	assertEquals(INTRO, screen());
    }

    @Test
    public void quitSavesOptionsAndEndsTheMidlet() throws Exception {
	choose(5);
	assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
	RecordStore rs = RecordStore.openRecordStore("bdOptions", false);
	// The first byte is the option flags, saved at their default 0x3.
	assertEquals(3, rs.getRecord(1)[0]);
	rs.closeRecordStore();
	// The MIDlet has ended, so the teardown must not call hideNotify on its screen.
	game = null;
    }

    @Test
    public void levelTableGivesSevenLevelsOfThreeTimes() throws Exception {
	assertEquals(7, intOf(game, "levelCount"));
	int[] times = (int[]) get(game, "levelTimes");
	assertEquals(21, times.length);
	// Each level has three times, one per difficulty and falling as difficulty rises; level 1 gets
	// 120 at difficulty 0 and 60 at difficulty 2.
	assertEquals(120, times[0]);
	assertEquals(60, times[2]);
	// the last number ends the file
	assertEquals(160, times[20]);
	for (int i = 0; i < times.length; i += 3) {
	    assertTrue(times[i] > times[i + 1] && times[i + 1] > times[i + 2]);
	}
	// a table whose last line ends with a newline reads the same
	Method readLine = GameScreen.class.getDeclaredMethod("readLine", DataInputStream.class);
	readLine.setAccessible(true);
	// The newline ends the line and is not returned, so both values read without it.
	DataInputStream in = new DataInputStream(new ByteArrayInputStream("7\n160\n".getBytes()));
	assertEquals("7", readLine.invoke(game, in));
	assertEquals("160", readLine.invoke(game, in));
    }
}
