/*
 * Runs the game's whole interface on one full-screen canvas: key handlers switch among intro,
 * menu, options, help, about, level select, difficulty select, game and congratulations screens,
 * and paint draws the current one. Choosing a difficulty, or resuming from the menu, starts a
 * thread in run(), which plays levels through the LevelScreen engine and draws into the off-screen
 * buffer about every 150 ms. The screen field is shared by the synchronized key handlers and that
 * thread, which reads it under the same lock and clears thread when it ends. Settings and the
 * highest unlocked level persist as three record-store bytes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

final class GameScreen extends GameCanvas implements Runnable {
    private static final int SCREEN_INTRO = 0;
    private static final int SCREEN_MENU = 1;
    private static final int SCREEN_GAME = 2;
    private static final int SCREEN_HELP = 3;
    private static final int SCREEN_ABOUT = 4;
    private static final int SCREEN_OPTIONS = 5;
    private static final int SCREEN_GAME_SELECT = 7;
    private static final int SCREEN_LEVEL_SELECT = 6;
    private static final int SCREEN_CONGRATULATIONS = 8;
    private drush midlet;
    /**
     * Set while a game loop runs; starting a game and resuming both refuse to create another
     * thread until run() sets this back to null.
     */
    private volatile Thread thread = null;
    private TextPanel helpScreen;
    private LevelScreen engine = null;
    private int levelCount;
    /**
     * Three time limits per level, one per difficulty, at index 3*(level-1)+difficulty; level 2 on
     * difficulty 1 uses index 4.
     */
    private int[] levelTimes;
    private int screen = SCREEN_INTRO;
    /**
     * Highest level offered in level select, stored with the options; run() raises it as levels
     * are completed, never beyond levelCount.
     */
    private int maxLevel;
    private int currentLevel;
    private int menuIndex = 0;
    private int optionIndex = 0;
    /**
     * Highlighted row among the at most six visible ones; scrollOffset counts the levels scrolled
     * above row 0, so the chosen level is levelCursor+scrollOffset+1.
     */
    private int levelCursor = 0;
    private int difficulty = 1;
    private int scrollOffset = 0;
    boolean paused = false;
    private Image logo = null;
    private Image titleImage = null;
    private Image panelImage = null;
    private Image buttonImage = null;
    private Image buttonLitImage = null;
    private Image numberLitImage = null;
    private Image numberImage = null;
    private Image optionLitImage = null;
    private Image optionImage = null;
    private Image gameOverImage = null;
    private Image deathImage = null;
    private Image levelDoneImage = null;
    private Image trappedImage = null;
    private Image timeUpImage = null;
    /**
     * Bit 0x1 turns vibration on and bit 0x2 turns sounds on; volume runs from 0 to 100.
     */
    private int optionFlags;
    private int volume;
    /**
     * Low-time beeps start once timeLeft drops below this; each beep lowers it by one, and every
     * fresh level start resets it to 11.
     */
    private int alarmCount = 11;
    private TextPanel congratsScreen = null;
    
    public GameScreen(drush midlet) {
	// Passing false keeps key events flowing to keyPressed and keyRepeated.
	super(false);
	setFullScreenMode(true);
	this.midlet = midlet;
	loadLevels();
	loadOptions();

	// An image that fails to load leaves itself and every image after it in this list null; the
	// failure is only printed.
	try {
	    logo = Image.createImage("/e.png");
	    gameOverImage = Image.createImage("/gameover.png");
	    deathImage = Image.createImage("/death.png");
	    levelDoneImage = Image.createImage("/nele.png");
	    trappedImage = Image.createImage("/trapped.png");
	    timeUpImage = Image.createImage("/timeup.png");
	    titleImage = Image.createImage("/l1c.png");
	    panelImage = Image.createImage("/panel.png");
	    buttonImage = Image.createImage("/menu_st2.png");
	    buttonLitImage = Image.createImage("/menu_lt2.png");
	    numberImage = Image.createImage("/num_st.png");
	    numberLitImage = Image.createImage("/num_lt.png");
	    optionImage = Image.createImage("/opt_st.png");
	    optionLitImage = Image.createImage("/opt_lt.png");
	} catch (IOException e) {
	    System.out.println("Cannot open resource");
	}
	// Built after loadOptions, so the saved volume and vibration flag reach the engine at once.
	engine = new LevelScreen(Display.getDisplay(midlet), getWidth(), getHeight());
	engine.setVolume(soundVolume());
	engine.setVibrationEnabled((optionFlags & 0x1) == 0x1);

	helpScreen = new TextPanel("/h.txt", getWidth(), getHeight());
}

    /**
     * Reads one line a byte at a time: leading CR and LF bytes are skipped, and the line ends at
     * the next CR or LF, which is consumed but not kept. Each byte becomes one char, so only
     * single-byte text reads correctly. At end of stream it returns an empty string.
     */
    private String readLine(DataInputStream is) throws IOException {
	StringBuffer s = new StringBuffer(3);
	byte b;

	if (is.available() > 0) {
	    b = is.readByte();
	    while (is.available() > 0 && (b == '\r' || b == '\n')) {
		b = is.readByte();
	    }
	    if (b != '\r' && b != '\n') {
		s.append((char) b);
	    }
	    if (is.available() > 0) {
		b = is.readByte();
	    }
	    while (is.available() > 0 && b != '\r' && b != '\n') {
		s.append((char) b);
		b = is.readByte();
	    }
	    // The loop above exits without appending the byte it just read when the stream runs out,
	    // so that last byte is added here unless it is a line break.
	    if (is.available() == 0 && b != '\r' && b != '\n') {
		s.append((char) b);
	    }
	}

	return s.toString();
    }

    /**
     * Reads flags, volume and maxLevel from the three bytes of record 1, each masked to 0..255. An
     * empty store yields defaults with vibration and sounds both on; any exception yields defaults
     * with sounds only.
     */
    private void loadOptions() {
	RecordStore rs = null;
	byte[] optionBytes;
	
	try {
	    rs = RecordStore.openRecordStore("bdOptions", true);
	    // Record 1 is the id the record store gives the first record added to it, which is what
	    // saveOptions adds.
	    if (rs.getNumRecords() > 0) {
		optionBytes = rs.getRecord(1);
		optionFlags = optionBytes[0] & 0xff;
		volume = optionBytes[1] & 0xff;
		maxLevel = optionBytes[2] & 0xff;
	    }
	    else {
		System.out.println("Load defaults");
		// defaults
		optionFlags = 0x3;
		volume = 80;
		maxLevel = 1;
	    }
	} catch (Exception e) {
	    // defaults
	    System.out.println("ex:Load defaults");
	    optionFlags = 0x2;
	    volume = 80;
	    maxLevel = 1;
	} finally {
	    // If opening failed, rs is still null, so this close throws and the empty catch absorbs
	    // it.
	    try {
		rs.closeRecordStore();
	    } catch (Exception e) {
	    }
	}
    }

    // the volume sounds play at: none while the sounds option is off
    private int soundVolume() {
	return (optionFlags & 0x2) == 0x2 ? volume : 0;
    }

    /**
     * Writes the settings as three bytes, adding record 1 on the first save and overwriting it
     * afterwards; a volume of 0..100 fits a byte, and loadOptions reads each byte back with &
     * 0xff.
     */
    private void saveOptions() {
	byte[] optionBytes = new byte[3];
	RecordStore rs = null;
	
	optionBytes[0] = (byte)optionFlags;
	optionBytes[1] = (byte)volume;
	optionBytes[2] = (byte)maxLevel;
	try {
	    rs = RecordStore.openRecordStore("bdOptions", true);
	    if (rs.getNumRecords() == 0) {
		rs.addRecord(optionBytes, 0, 3);
	    }
	    else {
		rs.setRecord(1, optionBytes, 0, 3);
	    }
	    rs.closeRecordStore();
	} catch (Exception e) {
	    System.out.println("Cant save options");
	}
    }

    /**
     * The levels resource holds, one number per line, a level count and then three time limits for
     * each level in difficulty order; lines starting with ';' are skipped wherever they appear.
     */
    private void loadLevels() {
	DataInputStream dis = null;
	InputStream is = null;
	String line;

	try {
	    is = getClass().getResourceAsStream("/levels");
	    dis = new DataInputStream(is);
	    line = readLine(dis);
	    while (line.charAt(0) == ';') {
		line = readLine(dis);
	    }
	    levelCount = Integer.parseInt(line);
	    levelTimes = new int[3 * levelCount];
	    for (int i = 0; i < 3 * levelCount; i++) {
		line = readLine(dis);
		while (line.charAt(0) == ';') {
		    line = readLine(dis);
		}
		levelTimes[i] = Integer.parseInt(line);

	    }
	} catch (IOException e) {
	} finally {
	    try {
		dis.close();
	    } catch (IOException e) {
	    }
	}
    }
    
    /**
     * A held key repeats the full press handling, so scrolling, volume changes and moves continue
     * while it is down.
     */
    protected final synchronized void keyRepeated(int keyCode) {
	keyPressed(keyCode);
    }

    protected final synchronized void keyPressed(int code) {
        int action;
	
	// getGameAction can throw for a code the device does not know; such codes, and codes mapped to
	// no action (0), are used raw as the action.
	try {
	    action = getGameAction(code);
	} catch (Exception e) {
	    action = code;
	}
	if (action == 0) {
	    action = code;
	}

	switch (screen) {
	case SCREEN_INTRO:
	    screen = SCREEN_MENU;
	    repaint();
	    break;
	case SCREEN_MENU:
	    // soft key resumes a paused game, once its last loop has ended
	    if (code == -7 && paused && thread == null) {
		System.gc();
		thread = new Thread(this);
		screen = SCREEN_GAME;
		thread.start();
		return;
	    }
	    switch (action) {
	    case UP:
		menuIndex--;
		if (menuIndex < 0) {
		    menuIndex = 0;
		}
		repaint();	    
		break;
	    case DOWN:
		menuIndex++;
		// Six menu entries, 0 to 5; the cursor stops at either end instead of wrapping.
		if (menuIndex > 5) {
		    menuIndex = 5;
		}
		repaint();	    
		break;
	    case FIRE:
		switch (menuIndex) {
		case 0: // new game
		    currentLevel = 1;	    
		    screen = SCREEN_GAME_SELECT;
		    repaint();	    
		    break;
		case 1: // select level
		    screen = SCREEN_LEVEL_SELECT;
		    repaint();	    
		    break;
		case 2: // options
		    screen = SCREEN_OPTIONS;
		    repaint();	    
		    break;
		case 3: // help
		    screen = SCREEN_HELP;
		    helpScreen.scrollToTop();
		    repaint();	    
		    break;
		case 4: // about
		    screen = SCREEN_ABOUT;
		    repaint();	    
		    break;
		case 5: // quit
		    // Saving before quitting keeps the settings and the unlocked level count.
		    saveOptions();
		    midlet.quit();
		    break;
		}
		break;
	    }	    
	    break;
	case SCREEN_GAME:
	    // Raw codes and game actions are checked one after the other, so one press can hit a case
	    // in each switch.
	    switch (code) {
	    case -7: // soft key: back to menu
		// Leaving SCREEN_GAME makes run() exit after its current frame and clear thread; saveTime
		// together with paused lets the next run() continue this level through restoreTime instead
		// of restarting it.
		screen = SCREEN_MENU;
		engine.saveTime();
		paused = true;
		repaint();
		break;
	    case -6: // other soft key
		engine.toggleScrolling();
		break;
	    case KEY_POUND:
		saveOptions();
		midlet.quit();
		break;
	    }
	    switch (action) {
	    case LEFT:
		engine.moveLeft();
		break;
	    case RIGHT:
		engine.moveRight();
		break;
	    case UP:
		engine.moveUp();
		break;
	    case DOWN:
		engine.moveDown();
		break;
	    }
	    break;
	case SCREEN_HELP:
	    switch (action) {
	    case UP:
		helpScreen.scrollUp();
		break;
	    case DOWN:
		helpScreen.scrollDown();
		break;
	    // Any key other than up or down leaves help for the menu.
	    default:
		screen = SCREEN_MENU;
	    }
	    repaint();
	    break;
	case SCREEN_ABOUT:
	    screen = SCREEN_INTRO;
	    repaint();
	    break;
	case SCREEN_CONGRATULATIONS:
	    switch (action) {
	    case UP:
		congratsScreen.scrollUp();
		break;
	    case DOWN:
		congratsScreen.scrollDown();
		break;
	    default:
		screen = SCREEN_INTRO;
	    }
	    repaint();
	    break;
	case SCREEN_OPTIONS:
	    switch (action) {
	    case LEFT:
	    case RIGHT:		
		// Left and right act only on row 2, the volume, stepping it by one within 0..100; a held
		// key keeps stepping.
		if (optionIndex == 2) {
		    if (action == LEFT) {
			volume--;
		    }
		    else {
			volume++;
		    }
		    if (volume < 0) {
			volume = 0;
		    }
		    if (volume > 100) {
			volume = 100;
		    }
		    engine.setVolume(soundVolume());
		    repaint();	
		}
		break;
	    case UP:
		optionIndex--;
		if (optionIndex < 0) {
		    optionIndex = 0;
		}
		repaint();	    
		break;
	    case DOWN:
		optionIndex++;
		if (optionIndex > 3) {
		    optionIndex = 3;
		}
		repaint();	    
		break;
	    case FIRE:
		switch (optionIndex) {
		case 0: // back
		    screen = SCREEN_MENU;
		    repaint();	    
		    break;
		case 1: // vibra
		    // XOR flips just the vibration bit and leaves the sounds bit alone.
		    optionFlags ^= 0x1;
		    
		    engine.setVibrationEnabled((optionFlags & 0x1) == 0x1);
		    repaint();	
		    break;
		case 2: // vol
		    break;
		case 3: // sounds
		    optionFlags ^= 0x2;
		    engine.setVolume(soundVolume());
		    repaint();
		    break;
		}
		break;
	    }	    
	    break;
	case SCREEN_LEVEL_SELECT:
	    switch (action) {
	    // Moving above row 0 scrolls the list up one level instead, stopping at offset 0.
	    case UP:
		levelCursor--;
		if (levelCursor < 0) {
		    scrollOffset--;
		    levelCursor = 0;
		    if (scrollOffset < 0) {
			scrollOffset = 0;
		    }
		}
		repaint();
		break;
	    // Moving down is capped at the last unlocked level; past row 5 the cursor stays on row 5
	    // and the list scrolls, and a scroll that would show beyond maxLevel is undone. With
	    // maxLevel 8 the offset reaches 2, putting level 8 on row 5.
	    case DOWN:
		levelCursor++;
		if (levelCursor + 1 > maxLevel) {
		    levelCursor = maxLevel - 1;
		}
		else {
		    if (levelCursor > 5) {
			levelCursor = 5;
			scrollOffset++;
			if (scrollOffset + levelCursor > maxLevel - 1) {
			    scrollOffset--;
			}
		    }
		}
		repaint();
		break;
	    case FIRE:
		// Turns the visible row back into a level number; row 3 at offset 2 gives level 6.
		currentLevel = levelCursor + scrollOffset + 1;
		screen = SCREEN_GAME_SELECT;
		repaint();
		break;
	    }
	    break;
	case SCREEN_GAME_SELECT:
	    switch (action) {
	    case UP:
		difficulty--;
		if (difficulty < 0) {
		    difficulty = 0;
		}
		repaint();
		break;
	    case DOWN:
		difficulty++;
		if (difficulty > 2) {
		    difficulty = 2;
		}
		repaint();	    
		break;
	    case FIRE:
		// the last game's loop must end before another starts
		if (thread != null) {
		    break;
		}
		System.gc();
		engine.setLives(3);
		// Clearing paused makes run() load the chosen level fresh instead of restoring a saved
		// time.
		paused = false;
		thread = new Thread(this);
		screen = SCREEN_GAME;
		thread.start();
		break;
	    }
	    break;
	}
    }

    /**
     * Hiding the canvas mid-game pauses it the same way the back soft key does, so run() exits and
     * the menu can resume the level.
     */
    protected final synchronized void hideNotify() {
	if (screen == SCREEN_GAME) {
	    screen = SCREEN_MENU;
	    engine.saveTime();
	    paused = true;
	}
    }

    /**
     * Draws a string from a strip of 12x13 glyphs, taking digit d at x=d*12 and '/' at x=120 and
     * moving 12 px right per character; "37" uses the glyphs at 36 and 84.
     */
    private void drawNumber(Image img, Graphics g, String s, int x, int y) {
	int c;
	int idx;
	
	for (int i = 0; i < s.length(); i++) {
	    c = s.charAt(i);
	    switch (c) {
	    case '/':
		idx = 10;
		break;
	    default:
		idx = c - '0';
	    }
	    g.drawRegion(img, idx * 12, 0, 12, 13, 
			0, x, y, Graphics.TOP | Graphics.LEFT);
	    x += 12;
	}
    }
    
    public final void paint(Graphics g) {
	switch (screen) {
	case SCREEN_GAME:
	    // the host shows the off-screen buffer through paint()
	    super.paint(g);
	    break;
	case SCREEN_INTRO:
	    int x;
	    int y;
	    
	    g.setColor(0xfaea02);
	    g.fillRect(0, 0, getWidth(), getHeight());

	    // Shifting right by one halves the spare space, which centres the image; the same idiom
	    // centres items throughout paint.
	    x = (getWidth() - titleImage.getWidth()) >> 1;
	    y = (getHeight() - titleImage.getHeight()) >> 1;
	    g.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
	    
	    break;
	case SCREEN_MENU:
	    // draw background
	    g.setColor(0xfaea02);
	    g.fillRect(0, 0, getWidth(), getHeight());
	
	    // The soft-key label in the bottom-right corner is drawn only while a game is paused,
	    // matching the resume check in keyPressed.
	    if (paused) {
		// soft key label
		g.drawRegion(buttonImage, 0, 113, 40, 15,
			     0, getWidth(), getHeight(), 
			     Graphics.BOTTOM | Graphics.RIGHT);
	    }
	    
	    // The six 20-px menu rows form a 120-px block centred vertically, and the panel is drawn
	    // at y=12 only when it fits above that block.
	    x = (getWidth() - panelImage.getWidth()) >> 1;
	    y = (getHeight() - 120) >> 1;
	    if (y > 12 + panelImage.getHeight()) {
		g.drawImage(panelImage, x, 12, Graphics.TOP | Graphics.LEFT);
	    }
	    for (int i = 0; i < 6; i++) {
		if (menuIndex == i) {
		    drawMenuItem(buttonLitImage, g, y, i);
		}
		else {
		    drawMenuItem(buttonImage, g, y, i);
		}
		y += 20;
	    }
	    break;
	case SCREEN_ABOUT:
	    Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	    g.setFont(f);
	    g.setColor(0x7c7c7c);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    int y2 = 0;
	    x = 0;
	    y = f.getHeight();
	    g.setColor(0x0090);
	    
	    String aboutStr = "Mobile Diamond Rush v1.0";
	    g.drawString(aboutStr, (getWidth() - f.stringWidth(aboutStr)) >> 1, 10, Graphics.TOP | Graphics.LEFT);
	    y2 += f.getHeight();
	    aboutStr = "(c) Example Studio";
	    g.drawString(aboutStr, (getWidth() - f.stringWidth(aboutStr)) >> 1, y2+10, Graphics.TOP | Graphics.LEFT);
	    y2 += f.getHeight();
	    aboutStr = "code: John Smith";
	    g.drawString(aboutStr, (getWidth() - f.stringWidth(aboutStr)) >> 1, y2+10, Graphics.TOP | Graphics.LEFT);
	    y2 += f.getHeight();
	    aboutStr = "gfx: Jane Doe";
	    g.drawString(aboutStr, (getWidth() - f.stringWidth(aboutStr)) >> 1, y2+10, Graphics.TOP | Graphics.LEFT);
	    y2 += f.getHeight();
	    aboutStr = "";
	    g.drawString(aboutStr, (getWidth() - f.stringWidth(aboutStr)) >> 1, y2+10, Graphics.TOP | Graphics.LEFT);
	    y2 += f.getHeight();
	    aboutStr = "";
	    g.drawString(aboutStr, (getWidth() - f.stringWidth(aboutStr)) >> 1, y2+10, Graphics.TOP | Graphics.LEFT);
	    y2 += f.getHeight();	    
	    // Centres the logo in the space under the text: that space starts at y2+10, and half the
	    // leftover height is added.
	    y = (y2 + 10) + ((getHeight() - (y2 + 10) - logo.getHeight()) >> 1);
	    g.drawImage(logo, (getWidth() - logo.getWidth()) >> 1, y, Graphics.TOP | Graphics.LEFT);
	    break;
	case SCREEN_OPTIONS:
	    g.setColor(0xfaea02);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    // Centres a row made of a label and 28 px for its value; label i comes from the 14-px
	    // strip at y=1+(i+6)*14, so vibration uses y=85.
	    x = (getWidth() - buttonImage.getWidth() - 28) >> 1;
	    y = (getHeight() - 80) >> 1;

	    if (optionIndex == 0) {
		// draw back button
		g.drawRegion(buttonLitImage, 0, 113, 40, 14, 0, x, y, Graphics.TOP | Graphics.LEFT);	    
	    }
	    else {
		// draw back button
		g.drawRegion(buttonImage,  0, 113, 40, 14, 0, x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    y += 20;

	    for (int i = 0; i < 3; i++) {
		if (optionIndex == i + 1) {
		    g.drawRegion(buttonLitImage, 0, 1+(i+6)*14, buttonImage.getWidth(), 14, 0, 
			      x, y, Graphics.TOP | Graphics.LEFT);
		}
		else {
		    g.drawRegion(buttonImage, 0, 1+(i+6)*14, buttonImage.getWidth(), 14, 0, 
			      x, y, Graphics.TOP | Graphics.LEFT);
		}
		y += 20;
	    }
	    x = buttonImage.getWidth() + ((getWidth() - buttonImage.getWidth() - 28) >> 1);
	    // The value column starts right after the labels and sits one pixel lower than them.
	    y = ((getHeight() - 80) >> 1) + 21;
	    Image img = optionImage;

	    // vibration        
	    if (optionIndex == 1) {
		img = optionLitImage;
	    }			
	    // Strip y=43 is drawn when the flag is set and y=57 when it is clear; a volume of 0 also
	    // uses y=57 instead of digits.
	    if ((optionFlags & 0x1) == 0x1) {
		g.drawRegion(img, 0, 43, optionImage.getWidth(), 14, 0, 
			     x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    else {
		g.drawRegion(img, 0, 57, optionImage.getWidth(), 14, 0, 
			     x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    y += 20;

	    // volume
	    img = optionImage;
	    if (optionIndex == 2) {
		img = optionLitImage;
	    }
	    if (volume == 0) {
		g.drawRegion(img, 0, 57, optionImage.getWidth(), 14, 0, 
			     x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    else {
		Image numImg = numberImage;
		if (optionIndex == 2) {
		    numImg = numberLitImage;
		}
		drawNumber(numImg, g, Integer.toString(volume), 
			   x, y);
	    }
	    y += 20;

	    // sounds
	    img = optionImage;
	    if (optionIndex == 3) {
		img = optionLitImage;
	    }
	    if ((optionFlags & 0x2) == 0x2) {
		g.drawRegion(img, 0, 43, optionImage.getWidth(), 14, 0, 
			     x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    else {       
		g.drawRegion(img, 0, 57, optionImage.getWidth(), 14, 0, 
			     x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    
	    break;
	case SCREEN_GAME_SELECT:
	    g.setColor(0xfaea02);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    // Three 20-px difficulty rows centred as a 60-px block; strip i stands for the difficulty
	    // with the same index.
	    y = (getHeight() - 60) >> 1;

	    for (int i = 0; i < 3; i++) {
		if (difficulty == i) {
		    drawMenuItem(optionLitImage, g, y, i);
		}
		else {       
		    drawMenuItem(optionImage, g, y, i);
		}
		y += 20;
	    }
	    break;
	case SCREEN_LEVEL_SELECT:
	   
	    g.setColor(0xfaea02);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    x = (getWidth() - optionImage.getWidth() - 24) >> 1;
	    // The block is 160 px tall: an arrow row, up to six level rows and another arrow row, 20
	    // px each.
	    y = (getHeight() - 160) >> 1;
	    // The glyph at x=120 turned by transform 5 (Sprite.TRANS_ROT90) marks levels hidden above;
	    // the one drawn below with transform 6 (TRANS_ROT270) marks levels hidden beneath.
	    if (scrollOffset > 0) {
		g.drawRegion(numberImage, 120, 0, 12, 13,
			     5,
			     (getWidth() - 12) >> 1, 
			     y, 
			     Graphics.TOP | Graphics.LEFT);
	    }
	    y += 20;
	    // Shows min(6, maxLevel) rows, numbered from scrollOffset+1.
	    for (int i = 1; i <= Math.min(6,maxLevel); i++) {
		if (i-1 == levelCursor) {
		    g.drawRegion(optionLitImage,
				 0, 1+5*14, optionLitImage.getWidth(), 14,
				 0,
				 x, y, 
				 Graphics.TOP | Graphics.LEFT);
		    drawNumber(numberLitImage, g, Integer.toString(i+scrollOffset), 
			       x + optionImage.getWidth(), y);
		}
		else {
		    g.drawRegion(optionImage,
				 0, 1+5*14, optionImage.getWidth(), 14,
				 0,
				 x, y, 
				 Graphics.TOP | Graphics.LEFT);
		    drawNumber(numberImage, g, Integer.toString(i+scrollOffset), 
			       x + optionImage.getWidth(), y);
		}
		y += 20;
	    } 
	    if ((6 + scrollOffset) < maxLevel) {
		// more levels below
		g.drawRegion(numberImage, 120, 0, 12, 13,
			     6,
			     (getWidth() - 12) >> 1, 
			     y, 
			     Graphics.TOP | Graphics.LEFT);	    
	    }
	    
	    break;
	case SCREEN_HELP:
	    g.setColor(0xfaea02);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    g.setColor(0);
	    helpScreen.paint(g);
	    break;
	case SCREEN_CONGRATULATIONS:
	    drawCongratulations(g);
	    break;
	}
    }

    final void drawCongratulations(Graphics g) {
	g.setColor(0xfaea02);
	g.fillRect(0, 0, getWidth(), getHeight());
	// Built on the first paint and kept, so the text and the buildCode() result are assembled only
	// once.
	if (congratsScreen == null) {
	    congratsScreen = new TextPanel(getWidth(), getHeight());
	    congratsScreen.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	    congratsScreen.tokenizeText("<c:8000>Congratulations!<br>"+
					"You managed to collect all the diamonds "+
					"hidden in this underground world. "+
					"As a prize for your diligence you get the secret code:<br>"+
					"<c:800000>"+buildCode()+
					"<br><c:8000>for the winter version of<br>"+
					"Mobile Diamond Rush<br>"+
					"at www.studio.example");
	    congratsScreen.alignment = 2;
	    congratsScreen.rewrap();
	}
	congratsScreen.paint(g);
    }

    final String buildCode() {
	String c = "";
	String encoded = "";
	int ch;

	// Each char of c becomes the low byte of its code XORed with 0x2d plus its index, so index 3
	// uses 0x30.
	for (int i = 0; i < c.length(); i++) {
	    ch = (byte)c.charAt(i) & 0xff;
	    ch = (byte)(ch ^ (0x2d + i));
	    encoded += (char)ch;
	}

	return encoded;
    }
    
    /**
     * Draws entry n as the 14-px strip at y=1+n*14 in the image, centred across the screen; n=2
     * reads from y=29.
     */
    private void drawMenuItem(Image img, Graphics g, int y, int menuIndex) {
	int x = (getWidth() - img.getWidth()) >> 1;

    	g.drawRegion(img, 0, 1+menuIndex*14, img.getWidth(), 14, 0, 
		     x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Game loop for its own thread: each outer pass resumes, restarts or advances a level, and the
     * inner loop runs frames of about 150 ms until an outcome has been shown for 20 frames or the
     * screen leaves SCREEN_GAME. It stops when lives reach 0, the last level is passed or play is
     * paused, then hands over to the next screen and clears thread.
     */
    public final void run() {
	int nextScreen = SCREEN_MENU;
	Graphics g = getGraphics();
	int screen;
	// The key handlers change screen on another thread, so it is copied under the same lock here,
	// before each level and after each frame.
	synchronized (this) {
	    screen = this.screen;
	}

	// engine state: 0 = running, 1 and 4 cost a life, 2 = level completed
	int state = 0;
	while (engine.lives > 0 && screen == SCREEN_GAME) {
	    int modeCounter = 0;
	    // overlay shown: 0 = none, 1..5 select the image drawn below
	    int mode = 0;
	    // state keeps the last outcome of the previous pass; 2 means that level was completed, so
	    // play moves on and the next level unlocks. With levelCount 10, finishing level 10 sets
	    // maxLevel to 10, and the check below leads to congratulations.
	    if (state == 2) {
		currentLevel++;
		if (currentLevel > maxLevel) {
		    maxLevel = Math.min(currentLevel, levelCount);
		}
	    }
	    if (currentLevel > levelCount) {
		nextScreen = SCREEN_CONGRATULATIONS;
		break;
	    }
	    // A paused game continues its level with the saved time; otherwise the level is loaded
	    // from "/level"+n with its time limit, so after a lost life the same level starts over.
	    if (paused) {
		engine.restoreTime();
		paused = false;
	    }
	    else {
		engine.startLevel(levelTimes[3 * (currentLevel - 1) + difficulty], 
			      "/level" + currentLevel);
		alarmCount = 11;
	    }
	    engine.levelNumber = currentLevel;
	    // The counter falls only while the engine reports an outcome, so a level plays until one
	    // occurs and its overlay then shows for 20 frames, about 3 s.
	    modeCounter = 20;
	    synchronized (this) {
		screen = this.screen;
	    }

	    while (modeCounter > 0 && screen == SCREEN_GAME) {
		if ((state = engine.getState()) == 0) {
		    // If the trapped state clears, the overlay is dropped and the countdown is rearmed.
		    if (mode == 3) {
			mode = 0;
			modeCounter = 20;
		    }
		}
		else {
 		    // Outcomes are acted on only at the first counted frame, so a life is taken once; with
 		    // no lives left the game-over image replaces the others.
 		    if (modeCounter == 20) {
			switch (state) {
			case 1:
			    engine.lives--;
			    mode = 4;
			    break;
			case 2:
			    mode = 1;
			    break;
			case 3:
			    mode = 3;
			    break;
			case 4:
			    engine.lives--;
			    mode = 5;
			    break;
			}
			if (engine.lives == 0) {
			    mode = 2;
			}
		    }
		    modeCounter--;
		}

		long t = System.currentTimeMillis();

		engine.paintLevel(g);
		try {
		    // Level art is painted before update and the HUD after it; an exception in update is
		    // printed and the frame goes on.
		    engine.update();   
		} catch (Exception e) {
		    e.printStackTrace();
		    System.out.println("blyxa");
		}
		engine.paintHud(g);
		
		// Beeps only in frames with no outcome counting down. Each beep lowers the threshold, so
		// with alarmCount 11 the first beep comes at timeLeft 10 and the next once timeLeft is
		// below 10; the last two thresholds use MIDI note 69 instead of 89. The threshold falls
		// even when sounds are off.
		if (engine.timeLeft < alarmCount && modeCounter == 20) {
		    try {
			if (soundVolume() > 0 && alarmCount <= 2) {
			    Manager.playTone(69, 100, volume);
			}
			else if (soundVolume() > 0) {
			    Manager.playTone(89, 100, volume);
			}
		    } catch (MediaException e) {
			System.out.println("");
		    }
		    alarmCount--;
		}
		    
		int x;
		int y;
		switch (mode) {
		case 1:
		    x = (getWidth() - levelDoneImage.getWidth()) >> 1;
		    y = (getHeight() - levelDoneImage.getHeight()) >> 1;

		    g.drawImage(levelDoneImage, x, y, Graphics.TOP | Graphics.LEFT);

		    break;
		case 2:
		    x = (getWidth() - gameOverImage.getWidth()) >> 1;
		    y = (getHeight() - gameOverImage.getHeight()) >> 1;

		    g.drawImage(gameOverImage, x, y, Graphics.TOP | Graphics.LEFT);
		    break;
		case 3:
		    x = (getWidth() - trappedImage.getWidth()) >> 1;
		    y = (getHeight() - trappedImage.getHeight()) >> 1;

		    g.drawImage(trappedImage, x, y, Graphics.TOP | Graphics.LEFT);
		    break;
		case 4:
		    x = (getWidth() - deathImage.getWidth()) >> 1;
		    y = (getHeight() - deathImage.getHeight()) >> 1;

		    g.drawImage(deathImage, x, y, Graphics.TOP | Graphics.LEFT);
		    break;
		case 5:
		    x = (getWidth() - timeUpImage.getWidth()) >> 1;
		    y = (getHeight() - timeUpImage.getHeight()) >> 1;
		    g.drawImage(timeUpImage, x, y, Graphics.TOP | Graphics.LEFT);
		    break;
		}
		flushGraphics();

		long diff;
		// Pads each frame to 150 ms but always sleeps at least 10 ms, so a 145-ms frame still
		// sleeps 10.
		if ((diff = 150 - (System.currentTimeMillis() - t)) < 10) {
		    diff = 10;
		}
		try {
		    Thread.sleep(diff);
		} catch (InterruptedException e) {
		    System.out.println("");
		}

		synchronized (this) {
		    screen = this.screen;
		}
	    }
	    // A trapped overlay that ran its full 20 frames costs a life here.
	    if (mode == 3) {
		engine.lives--;
	    }
	}

	// end
	synchronized (this) {
	    // The next screen is set and thread cleared under one lock, so a key handler can start or
	    // resume a game only after this loop is done.
	    this.screen = nextScreen;
	    thread = null;
	}
	// Draws the new screen into the off-screen buffer and shows it at once, then asks for a normal
	// repaint as well.
	paint(g);
	flushGraphics();
	repaint();
    }
}
