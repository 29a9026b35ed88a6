/*
 * Checks that the option record of flags, volume and highest unlocked level is read at start and
 * written on quit. Also checks that the engine's volume follows both the volume setting and the
 * sounds switch: it is zero while sounds are off and takes the setting's value while they are on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest extends GameFixture {
    @Test
    public void theSoundsSwitchSilencesTheEngine() throws Exception {
	// saved with sounds off
	restart(new byte[] {1, 80, 1});
	assertEquals(0, intOf(engine, "volume"));
	choose(2);
	press(Canvas.DOWN, 3);
	press(Canvas.FIRE);
	assertEquals(80, intOf(engine, "volume"));
	press(Canvas.FIRE);
	assertEquals(0, intOf(engine, "volume"));
	press(Canvas.UP);
	// With sounds off, raising the volume changes only the setting; the engine gets 80 + 5 = 85
	// once sounds are switched back on.
	press(Canvas.RIGHT, 5);
	assertEquals(0, intOf(engine, "volume"));
	press(Canvas.DOWN);
	press(Canvas.FIRE);
	assertEquals(85, intOf(engine, "volume"));
    }

    @Test
    public void optionsWrittenOnQuitAreReadAtTheNextStart() throws Exception {
	// an empty store gives the defaults
	assertEquals(0x3, intOf(game, "optionFlags"));
	assertEquals(80, intOf(game, "volume"));
	assertEquals(1, intOf(game, "maxLevel"));
	set(game, "maxLevel", Integer.valueOf(4));
	choose(2);
	press(Canvas.DOWN);
	press(Canvas.FIRE);
	press(Canvas.DOWN);
	// Three presses left take the volume from 80 to 77, the second byte saved.
	press(Canvas.LEFT, 3);
	press(Canvas.DOWN, 4);
	press(Canvas.FIRE);
	press(Canvas.UP, 4);
	press(Canvas.FIRE);
	press(Canvas.DOWN, 5);
	press(Canvas.FIRE);
	RecordStore rs = RecordStore.openRecordStore("bdOptions", false);
	byte[] saved = rs.getRecord(1);
	rs.closeRecordStore();
	assertArrayEquals(new byte[] {0, 77, 4}, saved);

	// A fresh MIDlet is started, then the game is rebuilt over the saved bytes.
	startMidlet();
	restart(saved);
	assertEquals(0, intOf(game, "optionFlags"));
	assertEquals(77, intOf(game, "volume"));
	assertEquals(4, intOf(game, "maxLevel"));
	// Flags 0 leave sounds off, so the engine stays silent despite a volume of 77.
	assertEquals(0, intOf(engine, "volume"));
    }
}
