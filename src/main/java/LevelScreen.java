import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.control.VolumeControl;

//
// Movement states passed to requestState(): 1 left, 2 right, 3 up, 4 down,
// 6 and 7 push left and right.
//
final class LevelScreen
{
  //{{{  static constants
  static final byte TILE_SPACE = 5;
  
  static final byte TILE_GOAL = 16;
  static final byte TILE_DIAMOND = 9;
  
  static final byte TILE_HERO = 25;
  static final byte TILE_ENEMY = 26;
  static final byte TILE_ENEMY2 = 28;
  static final byte TILE_CRATE = 27;
  
  static final byte TILE_BONUS = 15;
  
  static final byte MAXLIVES = 6;
  //}}}
  
  //{{{  static variables
  private static Random random = new Random();
  //}}}
  
  //{{{  instance variables to hold images and sounds
  private Image lifeIcon = null;
  private Image clockIcon = null;
  private Image diamondIcon = null;
  private Image lifeEffect = null;
  private Image timeEffect = null;
  private Image freezeEffect = null;
  private Image digitFont = null;
  private Image scrollIcon = null;
  private Image levelIcon = null;
  private javax.microedition.media.Player enemyDeathSound = null;
  private javax.microedition.media.Player pickupSound = null;
  private javax.microedition.media.Player playerDeathSound = null;
  private javax.microedition.media.Player diamondSound = null;
  private javax.microedition.media.Player winSound = null;
  
  private boolean scrolling = false;
  private int scrollX = 0;
  private int scrollY = 0;
  private int viewWidth = 0;
  private int viewHeight = 0;
  private int mapWidth = 0;
  private int mapHeight = 0;
  
  int playerSpeed = 4;
  int slowEnemySpeed = 1;
  int fastEnemySpeed = 2;
  int crateSpeed = 2;
  
  private int volume = 0;
  private boolean vibrationEnabled = false;
  
  int levelNumber = 0;
  int lives = 0;
  boolean levelRunning = false;
  private int timeLimit = 0;
  int timeLeft = 0;
  private boolean levelComplete = false;
  private int diamondsTaken = 0;
  private int totalDiamonds = 0;
  private long startTime = 0;
  //}}}
  
  //{{{  instance variables that hold game state
  private Walker player = null;
  private Vector enemies = new Vector();
  private Vector crates = new Vector();
  private Vector effects = new Vector();
  private TiledLayer tileMap = null;
  private LayerManager layerManager = null;
  private int goalTile = 0;
  private int goalFrame = 0;
  private int diamondFrames [] = new int [30];
  private int diamondTiles [] = new int [30];
  Display display;
  //}}}
  
  
  //{{{  setVibrationEnabled() method
  public final void setVibrationEnabled (boolean enabled)
  {
    // A 300 ms buzz confirms that vibration was switched on.
    vibrationEnabled = enabled;
    if (enabled)
      display.vibrate (300);
  }
  //}}}
  
  //{{{  setVolume() method
  public final void setVolume (int level)
  {
    volume = level;
    String vcname = "VolumeControl";
    VolumeControl volc;
    // Controls are looked up by name. A player without a VolumeControl is left unchanged.
    if (enemyDeathSound != null)
      if ((volc = (VolumeControl) enemyDeathSound.getControl (vcname)) != null)
        volc.setLevel (level);
    if (pickupSound != null)
      if ((volc = (VolumeControl) pickupSound.getControl (vcname)) != null)
        volc.setLevel (level);
    if (playerDeathSound != null)
      if ((volc = (VolumeControl) playerDeathSound.getControl (vcname)) != null)
        volc.setLevel (level);
    if (diamondSound != null)
      if ((volc = (VolumeControl) diamondSound.getControl (vcname)) != null)
        volc.setLevel (level);
    if (winSound != null)
      if ((volc = (VolumeControl) winSound.getControl (vcname)) != null)
        volc.setLevel (level);
  }
  //}}}
  
  //{{{  drawNumber() method
  private void drawNumber (Graphics page, String num, int left, int top)
  {
    int spy = 10;
    int spx = 8;
    for (int i = 0; i < num.length (); i ++)
      {
        // Glyphs are 8 px wide in one strip, with '0'..'9' at cells 0..9 and '/' at cell 10.
        // Example: '7' is read from x 56 and '/' from x 80.
        int digit = num.charAt (i);
        switch (digit)
          {
            case '/':
              digit = 10;
              break;
            default:
              digit -= '0';
          }
        page.drawRegion (digitFont, digit * spx, 0, spx, spy, 0, left, top, Graphics.TOP | Graphics.LEFT);
        left += spx;
      }
  }
  //}}}
  
  //{{{  LevelScreen() constructor
  //***************************************************************************
  public LevelScreen (Display display, int viewW, int viewH)
  {
    this.display = display;
    viewWidth = viewW;
    viewHeight = viewH;
    
    InputStream enemyDeathStream = getClass ().getResourceAsStream ("/2.mid");
    InputStream pickupStream = getClass ().getResourceAsStream ("/4.mid");
    InputStream playerDeathStream = getClass ().getResourceAsStream ("/3.mid");
    InputStream diamondStream = getClass ().getResourceAsStream ("/1.mid");
    InputStream winSoundStream = getClass ().getResourceAsStream ("/5.mid");
    // If one player cannot be created, the rest stay null. setVolume() and the play calls tolerate
    // that.
    try
      {
        String mtype = "audio/midi";
        enemyDeathSound = javax.microedition.media.Manager.createPlayer (enemyDeathStream, mtype);
        enemyDeathSound.prefetch ();
        
        pickupSound = javax.microedition.media.Manager.createPlayer (pickupStream, mtype);
        pickupSound.prefetch ();
        playerDeathSound = javax.microedition.media.Manager.createPlayer (playerDeathStream, mtype);
        playerDeathSound.prefetch ();
        diamondSound = javax.microedition.media.Manager.createPlayer (diamondStream, mtype);
        diamondSound.prefetch ();
        winSound = javax.microedition.media.Manager.createPlayer (winSoundStream, mtype);
        winSound.prefetch ();
      }
    catch (Exception ex)
      {
      }
      
    //{{{  Load image resources
    try
      {
        lifeIcon = Image.createImage ("/i_1.png");
        clockIcon = Image.createImage ("/i_3.png");
        diamondIcon = Image.createImage ("/i_2.png");
        lifeEffect = Image.createImage ("/sl.png");
        timeEffect = Image.createImage ("/st.png");
        freezeEffect = Image.createImage ("/sf.png");
        digitFont = Image.createImage ("/font_num.png");
        scrollIcon = Image.createImage ("/expl.png");
        levelIcon = Image.createImage ("/le.png");
      }
    catch (IOException ex)
      {
        System.out.println ("nemogy zagruzit");
      }
    //}}}
  }
  //}}}
  
  //{{{  setLives() method
  public final void setLives (int l)
  {
    lives = l;
  }
  //}}}
  
  //{{{  startLevel() method
  public final void startLevel (int seconds, String mapFilename)
  {
    //
    // This function is used to reinitialize the game variables at the start of
    // the level.
    //
    
    levelComplete = false;
    
    timeLimit = seconds;
    timeLeft = timeLimit;
    
    diamondsTaken = 0;
    totalDiamonds = 0;
    
    scrolling = false;
    levelRunning = true;
    goalFrame = 17;
    
    //
    // Reset the game objects
    //
    layerManager = null;
    player = null;
    crates.removeAllElements ();
    enemies.removeAllElements ();
    
    //
    // Build the initial level
    //
    Image playerImage = null;
    try
      {
        playerImage = Image.createImage ("/03.png");
      }
    catch (IOException ex)
      {
        System.out.println ("nemogy zagruzit");
      }
    // The player must exist before loadMap(), because the hero tile case positions it.
    player = new Walker (playerImage, 28, 28);
    layerManager = new LayerManager ();
    loadMap (mapFilename);
    // LayerManager draws earlier-appended layers on top. Crates are therefore topmost, then
    // enemies, then the player, with the tile map at the bottom.
    for (int i = 0; i < crates.size (); ++i)
      layerManager.append ((Creature) crates.elementAt (i));
    for (int i = 0; i < enemies.size (); ++i)
      layerManager.append ((Walker) enemies.elementAt (i));
    layerManager.append (player);
    layerManager.append (tileMap);
    //
    // Run the garbage collector to ensure available resources for the new level
    // Note: this call does not guarantee that GC will be run.
    //
    System.gc ();
    //
    // Get the starting time of the level
    //
    startTime = System.currentTimeMillis ();
  }
  //}}}
  
  
  //{{{  loadMap() method
  //***************************************************************************
  //
  // Load a binary representation of the level
  //
  //***************************************************************************
  final void loadMap (String mapFilename)
  {
    //
    // Object to load the level file into, until TiledLayer memory is created
    //
    DataInputStream in = null;
    InputStream map;
    //
    // Images to hold the game graphics
    //
    Image enemyImage = null;
    Image fastEnemyImage = null;
    Image crateImage = null;
    Image source = null;
    //
    // Load tile images
    //
    try
      {
        enemyImage = Image.createImage ("/04.png");
        fastEnemyImage = Image.createImage ("/05.png");
        crateImage = Image.createImage ("/02.png");
        source = Image.createImage ("/tiles.png");
      }
    catch (IOException ex)
      {
        System.out.println ("Vse syki");
      }
      
    Walker enemy = null;
    Creature crate = null;
    try
      {
        map = getClass ().getResourceAsStream (mapFilename);
        //
        // Load the level.
        //
        in = new DataInputStream (map);
        //
        // Get level dimensions
        //
        mapWidth = in.readByte () & 0xff;
        // Masking reads the byte as 0..255 instead of a negative value.
        mapHeight = in.readByte () & 0xff;
        //
        // Load the layout into a new tiled layer.
        //
        tileMap = new TiledLayer (
                  mapWidth, mapHeight,
                  source, 28, 28);
        //
        // Create a tile which holds a single tile in an animated tile.
        // The actual tile images are selected later.
        //
        goalTile = tileMap.createAnimatedTile (TILE_GOAL);
        tileMap.setAnimatedTile (goalTile, TILE_GOAL);
        //
        // Load the cells
        //
        byte data;
        for (int row = 0; row < mapHeight; row++)
          {
            for (int col = 0; col < mapWidth; col++)
              {
                switch (data = in.readByte ())
                  {
                    case TILE_HERO:
                      player.setPosition (col, row);
                      player.setSpeed (playerSpeed);
                      player.setTurnSpeed (playerSpeed);
                      tileMap.setCell (col, row, TILE_SPACE);
                      break;
                    case TILE_ENEMY:
                      enemy = new Walker (enemyImage, 28, 28);
                      enemy.setSpeed (slowEnemySpeed);
                      enemy.setTurnSpeed (slowEnemySpeed);
                      enemy.setPosition (col, row);
                      enemies.addElement (enemy);
                      tileMap.setCell (col, row, TILE_SPACE);
                      break;
                    case TILE_ENEMY2:
                      enemy = new Walker (fastEnemyImage, 28, 28);
                      enemy.setSpeed (fastEnemySpeed);
                      enemy.setTurnSpeed (fastEnemySpeed);
                      enemy.setPosition (col, row);
                      enemies.addElement (enemy);
                      tileMap.setCell (col, row, TILE_SPACE);
                      break;
                      
                      
                    case TILE_CRATE:
                      crate = new Creature (crateImage, 28, 28);
                      crate.setSpeed (crateSpeed);
                      crate.setPosition (col, row);
                      crates.addElement (crate);
                      tileMap.setCell (col, row, TILE_SPACE);
                      break;
                    case TILE_GOAL:
                    
                      tileMap.setCell (col, row, goalTile);
                      break;
                      
                    case TILE_DIAMOND:
                      // The diamond arrays hold 30 entries, so a map may contain at most 30
                      // diamond tiles.
                      diamondTiles[totalDiamonds] = tileMap.createAnimatedTile (TILE_DIAMOND);
                      // nextInt() can be negative, so the remainder is -3..3. Folding 3 into 2
                      // leaves -3..2, and adding TILE_DIAMOND + 3 gives start frames 9..14. That
                      // is the same range update() cycles through, so each diamond starts at a
                      // random point in its loop.
                      int frame = random.nextInt () % 4;
                      if (frame == 3)
                        frame = 2;
                      diamondFrames[totalDiamonds] = TILE_DIAMOND + frame + 3;
                      tileMap.setAnimatedTile (diamondTiles[totalDiamonds], diamondFrames[totalDiamonds]);
                      tileMap.setCell (col, row, diamondTiles[totalDiamonds]);
                      ++totalDiamonds;
                      break;
                    default:
                      //
                      // Write the tile index to the level cell.
                      //
                      tileMap.setCell (col, row, data & 0xff);
                  }
              }
          }
      }
    catch (IOException ex)
      {
      }
    finally
      {
        try
          {
            in.close ();
          }
        catch (IOException ex)
          {
          }
      }
  }
  //}}}
  
  private void clampScroll()
  {
    //
    // Clamp the scroll offset to valid values
    //
    if (scrollX < 0)
      scrollX = 0;
    if (scrollY < 0)
      scrollY = 0;
    // The upper clamp runs after the lower one. For a map narrower or shorter than the view, the
    // offset therefore ends up negative rather than 0.
    if (scrollX >= tileMap.getWidth () - viewWidth)
      scrollX = tileMap.getWidth () - viewWidth;
    if (scrollY >= tileMap.getHeight () - viewHeight)
      scrollY = tileMap.getHeight () - viewHeight;
  }
  
  public final void toggleScrolling()
  {
    scrolling = !scrolling;
    if (scrolling)
      {
        //
        // Center the scroll window on the player.
        //
        scrollX = player.getX () - viewWidth / 2 + 14;
        scrollY = player.getY () - viewHeight / 2 + 14;
        clampScroll ();
      }
  }
  
  //{{{  paintLevel()
  //***************************************************************************
  //
  // Paint the map and the player
  //
  //***************************************************************************
  public final void paintLevel (Graphics g)
  {
    //
    // Center the view on the player or scroll view
    //
    int viewX, viewY;
    if (scrolling)
      {
        viewX = scrollX;
        viewY = scrollY;
      }
    else
      {
        viewX = player.getX () -
                viewWidth / 2 + 14;
        viewY = player.getY () -
                viewHeight / 2 + 14;
      }
    //
    // Prevent view from scrolling out of map
    //
    if (viewX < 0)
      {
        viewX = 0;
      }
    if (viewY < 0)
      {
        viewY = 0;
      }
    // Same ordering as clampScroll(): a map smaller than the view yields a negative origin.
    if (viewX >= tileMap.getWidth () - viewWidth)
      {
        viewX = tileMap.getWidth () - viewWidth;
      }
    if (viewY >= tileMap.getHeight () - viewHeight)
      {
        viewY = tileMap.getHeight () - viewHeight;
      }
    //
    // Set the view window such that the player will be in the middle as much
    // as possible
    //
    layerManager.setViewWindow (viewX, viewY, viewWidth, viewHeight);
    //
    // Paint the tiled layer and the player on the screen
    //
    layerManager.paint (g, 0, 0);
    //
    // Paint any falling sprites
    //
    FallingSprite fs;
    for (int i = 0; i < effects.size (); ++i)
      {
        fs = (FallingSprite) effects.elementAt (i);
        //
        // Temporarily position the sprite onscreen
        //
        fs.move (-viewX, -viewY);
        fs.paint (g);
        //
        // Restore the sprites location.
        //
        fs.move (viewX, viewY);
      }
  }
  //}}}
  
  
  
  //{{{  isStuck() method
  public final boolean isStuck()
  {
    //
    // The player is stuck if he can move neither up nor down, and cannot get
    // past the walls or crates on his left and right.
    //
    int MOVE_TEST_WIDTH = 0;
    int MOVE_TEST_HEIGHT = 1;
    int AROUND_TEST_WIDTH = 1;
    int AROUND_TEST_HEIGHT = 0;
    //
    // First check if down and/or up movement is possible
    //
    boolean canMoveDown = isPassable (player, MOVE_TEST_WIDTH, MOVE_TEST_HEIGHT) &&
                          isCrateFree (player, MOVE_TEST_WIDTH, MOVE_TEST_HEIGHT);
    // Up is tested only when down is closed.
    boolean canMoveUp = !canMoveDown &&
                        isPassable (player, MOVE_TEST_WIDTH, -MOVE_TEST_HEIGHT) &&
                        isCrateFree (player, MOVE_TEST_WIDTH, -MOVE_TEST_HEIGHT);
                        
    if (!canMoveDown && !canMoveUp)                 // checks out so far
      {
        //
        // Check if right and/or left movement is possible
        //
        boolean canMoveRight = isPassable (player, AROUND_TEST_WIDTH, AROUND_TEST_HEIGHT);
        Creature crate = findCrate (player, AROUND_TEST_WIDTH, AROUND_TEST_HEIGHT);
        if (canMoveRight && crate != null)
          {
            //
            // A crate that cannot be pushed blocks the way right.
            //
            if (!isTileAt (crate, AROUND_TEST_WIDTH, AROUND_TEST_HEIGHT, TILE_SPACE) ||
                !isCellFree (crate, AROUND_TEST_WIDTH, AROUND_TEST_HEIGHT))
              canMoveRight = false;
          }
        if (!canMoveRight)                          // checks out so far
          {
            //
            // Now check if left movement is possible
            //
            if ((crate = findCrate (player, -AROUND_TEST_WIDTH, AROUND_TEST_HEIGHT)) != null)
              {
                //
                // Crate is in the way and cannot be pushed left
                //
                if (!isTileAt (crate, -AROUND_TEST_WIDTH, AROUND_TEST_HEIGHT, TILE_SPACE) ||
                    !isCellFree (crate, -AROUND_TEST_WIDTH, AROUND_TEST_HEIGHT))
                  return true;
              }
            // If a pushable crate was found on the left, this still checks the tile itself, so a
            // non-wall cell under the crate means the player is not stuck.
            if (!isPassable (player, -AROUND_TEST_WIDTH, AROUND_TEST_HEIGHT))         // a wall
              return true;
          }
      }
    return false;
  }
  //}}}
  
  //{{{  getState()
  /**
   * 0 - level still running
   * 1 - player is dead
   * 2 - player completed level
   * 3 - player trapped
   * 4 - time out
  */
  public final int getState()
  {
    // Timeout wins over death, and death wins over completion.
    if (timeLeft < 0)
      return 4;
    if (!levelRunning)
      return 1;
    if (player.isAligned ())
      {
        // With all diamonds collected, the player must also stand on the goal. Otherwise the stuck
        // test still applies.
        if (diamondsTaken == totalDiamonds)
          {
            if (tileMap.getCell (player.tileXCeil (),
                                 player.tileYCeil ()) == goalTile)
              {
                levelComplete = true;
                return 2;
              }
            else if (isStuck ())
              return 3;
          }
        //
        // Check for impossibility
        // (Only check if player is aligned)
        //
        else if (isStuck ())
          return 3;
      }
    return 0;
  }
  //}}}
  
  //{{{  moveLeft()
  public final synchronized void moveLeft()
  {
    if (levelComplete)
      return;
    if (scrolling)
      {
        scrollX -= 10;
        clampScroll ();
        return;
      }
    if (!player.isFacingLeft ())
      if (isPassable (player, -1, 0))
        {
          Creature crate = null;
          if ((crate = findCrate (player, -1, 0)) != null)
            {
              // The first press only starts walking left. A push happens only when already in
              // state 1, the crate is still, and the cell beyond it is empty space with no crate.
              // The player's turn speed then drops to the crate speed, so both move together.
              if (player.state != 1)
                player.requestState (1);
              else if (crate.active)
                player.requestState (1);
              else if (isTileAt (crate, -1, 0, TILE_SPACE) &&
                       isCellFree (crate, -1, 0))
                {
                  crate.requestState (1);
                  crate.active = true;
                  player.setTurnSpeed (crateSpeed);
                  player.requestState (6);
                }
            }
          else
            player.requestState (1);
        }
  }
  //}}}
  
  //{{{  moveRight()
  public final synchronized void moveRight()
  {
    if (levelComplete)
      return;
    if (scrolling)
      {
        scrollX += 10;
        clampScroll ();
        return;
      }
    if (!player.isFacingRight ())
      if (isPassable (player, 1, 0))
        {
          Creature crate = null;
          if ((crate = findCrate (player, 1, 0)) != null)
            {
              // Mirror of moveLeft(), using state 2 and push state 7.
              if (player.state != 2)
                player.requestState (2);
              else if (crate.active)
                player.requestState (2);
              else if (isTileAt (crate, 1, 0, TILE_SPACE) &&
                       isCellFree (crate, 1, 0))
                {
                  crate.requestState (2);
                  crate.active = true;
                  player.setTurnSpeed (crateSpeed);
                  player.requestState (7);
                }
            }
          else
            player.requestState (2);
        }
  }
  //}}}
  
  //{{{  moveUp()
  public final synchronized void moveUp()
  {
    if (levelComplete)
      return;
    if (scrolling)
      {
        scrollY -= 10;
        clampScroll ();
        return;
      }
    //
    // Only request the move if not already moving up, or if the way up is open
    //
    if (player.state != 3 ||
        (isPassable (player, 0, -1) && isCrateFree (player, 0, -1)))
      player.requestState (3);
  }
  //}}}
  
  //{{{  moveDown()
  public final synchronized void moveDown()
  {
    if (levelComplete)
      return;
    if (scrolling)
      {
        scrollY += 10;
        clampScroll ();
        return;
      }
    if (player.state != 4 ||
        (isPassable (player, 0, 1) && isCrateFree (player, 0, 1)))
      player.requestState (4);
  }
  //}}}
  
  //{{{  findCrate() method
  //***************************************************************************
  //
  // Finds any crate occupying a tile in a specified direction from a sprite.
  //
  //***************************************************************************
  final Creature findCrate (GridSprite g, int xDir, int yDir)
  {
    Creature crate = null;
    int x = g.tileX (xDir);
    int y = g.tileY (yDir);
    //
    // Find a crate occupying x,y
    //
    for (int i = 0; crate == null &&
         i < crates.size (); ++i)
      {
        crate = (Creature) crates.elementAt (i);
        if (x != crate.tileXCeil () ||
            y != crate.tileYCeil ())
          crate = null;
      }
    return crate;
  }
  //}}}
  
  //{{{  isCrateFree() method
  final boolean isCrateFree (GridSprite g, int xDir, int yDir)
  {
    //
    // Check that the input GridSprite g can move into the tile
    //
    boolean canMove = true;
    //
    // We assume that there is at most one crate in a (x,y) tile position.
    //
    Creature crate = findCrate (g, xDir, yDir);
    // Only a stopped crate blocks the cell. A moving one is treated as leaving it.
    if (crate != null)
      {
        //
        // A moving crate will leave the tile; a still one occupies it.
        //
        if (crate.isStopped ())
          canMove = false;
      }
    return canMove;
  }
  //}}}
  
  //{{{  isCellFree() method
  final boolean isCellFree (GridSprite g, int xDir, int yDir)
  {
    //
    // Check that no object occupies a cell.
    //
    if (findCrate (g, xDir, yDir) == null)
      return true;
    else
      return false;
  }
  //}}}
  
  //{{{  isPassable() method
  final boolean isPassable (GridSprite g, int xDir, int yDir)
  {
    int tile = tileMap.getCell (g.tileX (xDir), g.tileY (yDir));
    //
    // Tiles 1 to 4 are walls; true is returned for any other tile
    //
    if (((tile - 1) & ~3) != 0)
      return true;
    return false;
  }
  //}}}
  
  //{{{  isTileAt() method
  final boolean isTileAt (GridSprite g, int xDir, int yDir, int tile)
  {
    int tile2 = tileMap.getCell (g.tileX (xDir), g.tileY (yDir));
    if (tile2 == tile)
      return true;
    return false;
  }
  //}}}
  
  //{{{  canCrateMove() method
  final boolean canCrateMove (Creature crate, int xDir, int yDir)
  {
    // A true result means the crate may move (or is already moving). A still crate is held back
    // only when the player's centre tile is the target. Example: crate at tile (4,3) falling with
    // yDir 1 is held while the player centre is (4,4).
    boolean canMove = crate.active;
    if (!canMove)
      {
        //
        // A still crate may only move if the player is not standing in the
        // tile it would move into.
        //
        int playerx = (player.getX () + 14) / 28;
        int playery = (player.getY () + 14) / 28;
        if (playerx != crate.tileXCeil () + xDir ||
            playery != crate.tileYCeil () + yDir)
          {
            canMove = true;
          }
      }
    return canMove;
  }
  //}}}
  
  //{{{  updateCrate() method
  private void updateCrate (Creature crate)
  {
    //
    // A crate at rest falls if the tile below is empty, or rolls off another
    // crate to a free side.
    //
    if (crate.isStopped ())
      {
        Creature fcrate = null;
        // A crate with no crate below falls into empty space. Any other tile below brings it to
        // rest.
        if ((fcrate = findCrate (crate, 0, 1)) == null)                      // Check if the tile below is free
          {
            if (isTileAt (crate, 0, 1, TILE_SPACE)) // Check if the tile below is empty
              {
                //
                // Though the tile is empty it may currently occupied by the player and we
                // cannot move into this tile yet.
                //
                if (canCrateMove (crate, 0, 1))
                  {
                    crate.requestState (4);
                    crate.active = true;
                  }
              }
            else
              crate.active = false;
          }
        else                                // There is a crate below
          {
            // Bit 0 means left is open and bit 1 means right is open. A crate on a crate rolls
            // only where both the side and the cell below it are empty space with no crate.
            int canMove = 0;
            //
            // Move left if left and down-left tiles are free (not just a tile, but no crate)
            //
            if (isTileAt (crate, -1, 0, TILE_SPACE) &&
                isCellFree (crate, -1, 0) &&
                isTileAt (crate, -1, 1, TILE_SPACE) &&
                isCellFree (crate, -1, 1))
              if (canCrateMove (crate, -1, 0))
                canMove |= 0x01;        // Free to move left
            //
            // Move right if right and down-right tiles are free
            //
            if (isTileAt (crate, 1, 0, TILE_SPACE) &&
                isCellFree (crate, 1, 0) &&
                isTileAt (crate, 1, 1, TILE_SPACE) &&
                isCellFree (crate, 1, 1))
              if (canCrateMove (crate, 1, 0))
                canMove |= 0x02;        // Free to move right
            //
            // Changing movement direction ...
            //
            switch (canMove)
              {
                case 0:
                  crate.active = false;
                  break;
                case 1:
                  crate.requestState (1);
                  crate.active = true;
                  break;
                case 2:
                  crate.requestState (2);
                  crate.active = true;
                  break;
                case 3:
                  // When both sides are free the direction is random. A result of 0 or below picks
                  // right.
                  if (random.nextInt () > 0)
                    crate.requestState (1);
                  else
                    crate.requestState (2);
                  crate.active = true;
                  break;
              }
          }
      }
    crate.update ();
  }
  //}}}
  
  //{{{  updateEnemy() method
  //*************************************************************************
  //
  // Make changes to an enemy for the current frame of animation
  //
  //*************************************************************************
  final void updateEnemy (Walker enemy)
  {
    if (enemy.isStopped ())
      {
        // needDir drops to 0 once a direction is accepted. Five attempts start from a turn
        // relative to the current state and rotate the other way, covering all four states. If
        // none is free, no new state is requested.
        int needDir = 1;        // Begin checking at a 90 degree turn in a random direction
        int state = enemy.getCurrentState ();
        int randDir = 1;
        //
        // Turn random direction (0/1)
        //
        boolean cwdir = random.nextInt () > 0;
        if (cwdir)
          randDir = GridSprite.turnLeft (state);
        else
          randDir = GridSprite.turnRight (state);
        for (int attempt = 0; needDir == 1 && attempt < 5; attempt++)
          {
            //
            // Check each direction
            //
            switch (randDir)
              {
                case 1:
                  if (isTileAt (enemy, -1, 0, TILE_SPACE))
                    {
                      if (isCellFree (enemy, -1, 0))
                        {
                          enemy.requestState (1);
                          needDir = 0;
                        }
                    }
                  break;
                case 2:
                  if (isTileAt (enemy, 1, 0, TILE_SPACE))
                    {
                      if (isCellFree (enemy, 1, 0))
                        {
                          enemy.requestState (2);
                          needDir = 0;
                        }
                    }
                  break;
                case 3:
                  if (isTileAt (enemy, 0, -1, TILE_SPACE))
                    {
                      if (isCellFree (enemy, 0, -1))
                        {
                          enemy.requestState (3);
                          needDir = 0;
                        }
                    }
                  break;
                case 4:
                  if (isTileAt (enemy, 0, 1, TILE_SPACE))
                    {
                      if (isCellFree (enemy, 0, 1))
                        {
                          enemy.requestState (4);
                          needDir = 0;
                        }
                    }
                  break;
              }
            if (cwdir)
              randDir = GridSprite.turnRight (randDir);
            else
              randDir = GridSprite.turnLeft (randDir);
          }
      }
    enemy.advance ();
  }
  //}}}
  
  
  //{{{  update()
  /**
   * Check for and react to collisions between sprites
   * Update the speed of sprites, etc
   */
  //***************************************************************************
  public final synchronized void update ()
  {
    //
    // Check if player collided with a crate
    //
    boolean playerHurt = player.update (crates);
    //
    // Center of player
    //
    int playerx = (player.getX () + 14) / 28;
    int playery = (player.getY () + 14) / 28;
    // Centre tile of the player. Example: x 41 gives (41 + 14) / 28 = 1.
    int cell = tileMap.getCell (playerx, playery);
    //
    // Check if the player needs to know that level is completed
    // (it's on top of goal and all diamonds are taken)
    //
    if (cell == goalTile)
      {
        // Setting levelComplete here makes the move methods ignore further input.
        if (diamondsTaken == totalDiamonds)
          levelComplete = true;
      }
    else
      {
        //
        // Check if player is on top of a diamond.
        //
        boolean noDiamond = true;        // player on empty space
        // Diamond cells hold the animated (negative) indices from diamondTiles, so comparing the
        // cell against them is what identifies a diamond under the player.
        for (int i = 0; noDiamond && i < totalDiamonds; ++i)
          if (cell == diamondTiles[i])
            noDiamond = false;
        //
        // Count the collected diamond
        //
        if (!noDiamond)                  // player hit the diamond
          {
            diamondsTaken++;
            try
              {
                // Sounds play only with volume above 0. Any exception, including one from a player
                // left null when loading failed, is swallowed so that update() carries on.
                if (volume > 0)
                  {
                    if (diamondsTaken == totalDiamonds)
                      winSound.start ();
                    else
                      diamondSound.start ();
                  }
              }
            catch (Exception ex)
              {
              }
          }
        //
        // Clear the obstruction
        //
        tileMap.setCell (playerx, playery, TILE_SPACE);
        //
        // Now check special items
        //
        if (cell == TILE_BONUS)
          {
            try
              {
                if (volume > 0)
                  pickupSound.start ();
              }
            catch (Exception ex)
              {
              }
            // The remainder of a negative nextInt() is -1, so choice is 0, 1 or 2 and all three
            // cases below can be reached. Case 2 comes up about half the time.
            int choice = random.nextInt () % 2 + 1;
            FallingSprite fsp = null;
            switch (choice)
              {
                case 0:
                  //
                  // Player gets an extra life
                  //
                  lives++;
                  // Lives are capped at MAXLIVES (6).
                  if (lives > MAXLIVES)
                    lives = MAXLIVES;
                    
                  fsp = new FallingSprite (lifeEffect, 28);
                  // The effect starts half a tile above the player's tile. Tile (3,2) gives pixel
                  // (84, 42).
                  fsp.setPosition (playerx * 28, playery * 28 - 14);
                  effects.addElement (fsp);
                  break;
                case 1:
                  //
                  // Add 20 seconds
                  //
                  timeLimit += 20;
                  fsp = new FallingSprite (timeEffect, 28);
                  fsp.setPosition (playerx * 28, playery * 28 - 14);
                  effects.addElement (fsp);
                  break;
                case 2:
                  //
                  // Freeze enemies
                  //
                  fsp = new FallingSprite (freezeEffect, 28);
                  fsp.setPosition (playerx * 28, playery * 28 - 14);
                  effects.addElement (fsp);
                  Walker guy = null;
                  for (int i = 0; i < enemies.size (); ++i)
                    {
                      guy = (Walker) enemies.elementAt (i);
                      guy.setPause (2 * 60);
                    }
                  break;
              }
          }
      }
    //
    // Update all falling sprites
    //
    FallingSprite fs;
    for (int i = 0; i < effects.size (); ++i)
      {
        fs = (FallingSprite) effects.elementAt (i);
        fs.fall ();
        if (fs.isExpired ())
          effects.removeElementAt (i--);
      }
    //
    // Update the crates
    //
    Creature crate1 = null;
    boolean bleep = false;
    for (int i = 0; i < crates.size (); ++i)
      {
        // Crates are loaded in row-major order, top row first, so walking the vector backwards
        // updates lower crates first. A crate resting on another then sees the one below already
        // updated in the same frame.
        int j = crates.size () - 1 - i;
        crate1 = (Creature) crates.elementAt (j);
        // The active flag must be read before updateCrate(), so that a crate switching from moving
        // to still can be detected.
        boolean started = crate1.active;
        //
        // Create new state for crate
        //
        updateCrate (crate1);
        //
        // A crate that was moving has come to rest
        //
        if (started && !crate1.active)
          bleep = true;
      }
    //
    // Vibrate when a crate has come to rest
    //
    if (bleep && vibrationEnabled)
      {
        // One 500 ms buzz per frame covers any number of crates coming to rest.
        display.vibrate (500);
      }
    //
    // Make new state for enemy
    //
    for (int i = 0; i < enemies.size (); ++i)
      updateEnemy ((Walker) enemies.elementAt (i));
    //
    // Remove dead enemies and check if an enemy was hit by a crate
    //
    Walker guy = null;
    bleep = false;
    // i advances only when nothing was removed, because removal shifts the next enemy into slot i.
    for (int i = 0; i < enemies.size ();)
      {
        guy = (Walker) enemies.elementAt (i);
        //
        // Check if enemy is ready to be removed
        //
        if (guy.isDead ())
          {
            layerManager.remove (guy);
            enemies.removeElementAt (i);
            continue;
          }
        //
        // Only check if the enemy hasn't started dying.
        //
        if (guy.collidesWithAny (crates) && !guy.isDying ())
          {
            guy.startDeath ();
            bleep = true;
          }
        i++;
      }
    try
      {
        // enemyDeathSound is started here only when an enemy began dying this frame.
        if (bleep)
          if (volume > 0)
            enemyDeathSound.start ();
      }
    catch (Exception ex)
      {
      }
    //
    // Take care of dying player
    //
    if (playerHurt || player.collidesWithAny (enemies))
      {
        // Same guard for the player: the sound and startDeath() happen once per death.
        if (!player.isDying ())
          {
            try
              {
                if (volume > 0)
                  playerDeathSound.start ();
              }
            catch (Exception ex)
              {
              }
            player.startDeath ();
          }
      }
    //
    // Check if player is dead
    //
    if (player.isDead ())
      levelRunning = false;
    //
    // Check desired graphics for tiles
    //
    if (diamondsTaken == totalDiamonds)
      {
        // The goal animates through 17..24 once all diamonds are taken. Until then, only the
        // diamond tiles animate.
        tileMap.setAnimatedTile (goalTile, goalFrame);
        ++goalFrame;
        if (goalFrame > 24)
          goalFrame = 17;
      }
    else
      {
        for (int i = 0; i < totalDiamonds; ++i)
          {
            diamondFrames[i]++;
            // Diamond frames loop 9..14, matching the start range set in loadMap().
            if (diamondFrames[i] > 14)
              diamondFrames[i] = TILE_DIAMOND;
            tileMap.setAnimatedTile (diamondTiles[i], diamondFrames[i]);
          }
      }
  }
  //}}}
  
  //{{{  formatTime() method
  private String formatTime (int time)
  {
    if (time < 0)
      time = 0;
      
    // Pads to three digits: 7 becomes "007". Four or more digits are left as they are. Negative
    // times were already shown as 000.
    String timestr = "" + time;
    switch (timestr.length ())
      {
        case 1:
          timestr = "00" + timestr;
          break;
        case 2:
          timestr = "0" + timestr;
          break;
        default:
      }
    return timestr;
  }
  //}}}
  
  //{{{  saveTime() method
  final void saveTime()
  {
    //
    // Save a copy of the current time
    //
    timeLimit = timeLeft;
  }
  //}}}
  
  //{{{  restoreTime() method
  final void restoreTime()
  {
    //
    // Restore the previous time
    //
    timeLeft = timeLimit;
    //
    // Get the starting time of the level
    //
    startTime = System.currentTimeMillis ();
  }
  //}}}
  
  
  //{{{  paintHUD()
  //***************************************************************************
  //
  // Paint the currently lives, diamonds taken and time remaining
  //
  //****************************************************************************
  public final void paintHud (Graphics page)
  {
    //
    // Draw a clock icon for the remaining level time
    //
    page.drawImage (clockIcon, 1, viewHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
    
    //
    // Draw number of diamonds taken
    //
    page.drawImage (diamondIcon, viewWidth >> 2, viewHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
    
    //
    // Draw a lifeIcon for each remaining life
    //
    for (int i = 0; i < lives; i++)
      {
        //
        // Draw icons leftward from the right hand side of the screen
        //
        page.drawImage (lifeIcon, viewWidth - 1 - i * lifeIcon.getWidth (),
                        viewHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
      }
    
    //
    // Set a yellow font
    //
    page.setColor (0xffff00);
    //
    // Calculate the new number of seconds left in level
    //
    timeLeft = timeLimit -
               (int) ((System.currentTimeMillis () - startTime) / 1000);
    //
    // Show the time remaining in the level.
    //
    Font bigfont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    page.setFont (bigfont);
    //
    // bottom status info
    //
    drawNumber (page, formatTime (timeLeft),
                1 + clockIcon.getWidth (), viewHeight - 1 - 12);
    //
    // bottom status info part 2
    //
    drawNumber (page, diamondsTaken + "/" + totalDiamonds,
                (viewWidth >> 2) +
                diamondIcon.getWidth (), viewHeight - 1 - 12);
    
    if (scrolling)
      page.drawImage (scrollIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
    int spacex = 8;
    // Leaves room for one or two level digits. Example: level 12 shifts the icon 16 px left of the
    // right edge.
    if (levelNumber > 9)
      spacex += 8;
    page.drawImage (levelIcon, viewWidth - spacex - 5, 0, Graphics.TOP | Graphics.RIGHT);
    drawNumber (page, "" + levelNumber, viewWidth - spacex, 0);
  }
  //}}}
  
}
