import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class GridSprite extends Sprite
{
    /**
    * The current direction of the sprite; it designates the displayed
    * frames (1 left, 2 right, 3 up, 4 down, 6 turning left, 7 turning right).
    *
    * @see #mode
    */
    int state;

    /**
    * The requested state of the sprite, reached in a later animation
    * frame (0 when stopped, 5 when dying).
    *
    * @see	#state
    * @see		#requestState(int)
    */
    protected int mode;

    /**
    * Whether we just finished an animation sequence (usually
    * the death sequence).
    */
    protected boolean animationDone = false;

    /**
    * The sprite animation speed: distance travelled at each frame.
    */
    protected int speed;

    /**
    * The sprite animation pause: number of iterations without drawing
    * a given sequence of animation frames at a time.
    */
    protected int pause;

    /**
    * The tile width used to update intermediate positions of the
    * sprite on the tile map.
    */
    protected int cellWidth;

    /**
    * The tile height used to update intermediate positions of the
    * sprite on the tile map.
    */
    protected int cellHeight;

    /**
    * Set the sprite position in tile units.
    */
    public final void setPosition (int x, int y)
    {
      // Coordinates here are tile units, while move() and getX() stay in pixels.
      super.setPosition (x * cellWidth, y * cellHeight);
    }

    /**
    * Set the sprite animation pause: number of iterations without drawing
    * a given sequence of animation frames at a time.
    *
    * @see #pause
    */
    public final void setPause(int pause)
    {
      this.pause = pause;
    }

    /**
    * Set the sprite animation speed: distance travelled at each frame.
    *
    * @see #speed
    */
    public final void setSpeed(int speed)
    {
      this.speed = speed;
    }

  public GridSprite(Image image, int tileWidth, int tileHeight)
  {
    super (image, tileWidth, tileHeight);

    cellWidth = tileWidth;
    cellHeight = tileHeight;

    // A new sprite faces right, stands still, and moves 4 pixels per step.
    state = 2;
    mode = 0;
    speed = 4;
    pause = 0;
  }

  /**
   * checks whether the horizontal movement of the sprite can start
   */
  final boolean canStartHorizontal ()
  {
    boolean started = false;
    switch (state) {
		case 1:
		case 2:
		    started = true;
		    break;

		case 6:
		case 7:
		    started = true;
		    break;

		case 4:
	    // checks whether we are aligned
	    if (offsetY () == 0) started = true;
	    break;
    }
    return started;
  }

  /** checks whether the vertical movement of the sprite can start */
  final boolean canStartVertical ()
  {
    boolean started = false;
    switch (state) {
      case 2:
	    // checks whether we are aligned
	    if (offsetX () == 0) started = true;
		break;

      case 3:
      case 4:
	    started = true;
		break;
    }
    return started;
  }

  /**
   * Returns the horizontal index of the tile that contains the sprite or
   * its neighbor depending on its direction.
   * @param	dir
   *    -1 for the left neighbor, 1 for the right one
   */
  final int tileX(int dir)
  {
    int i = getX() / cellWidth;
    switch (dir) {
	case -1:
	    // Between tiles the division already yields the left tile. With cellWidth 16, x = 40 gives
	    // 2 for both the current tile and the left neighbour, while x = 32 gives 2 and 1.
	    if (offsetX () == 0) i--;
	    break;

	case 1:
	    i++;
	    break;
    }
    return i;
  }

  /**
   * Returns the vertical index of the tile that contains the sprite or
   * its neighbor depending on its direction.
   * @param	dir
   *    -1 for the upper neighbor, 1 for the lower one
   */
  final int tileY(int dir)
  {
    int i = getY() / cellHeight;
    switch (dir) {
	case -1:
	    if (offsetY () == 0) i--;
	    break;

	case 1:
	    i++;
	    break;
    }
    return i;
  }

  /**
   * Returns the top vertical index of a tile that strictly contains the sprite.
   */
  final int tileYCeil()
  {
    int i = getY () / cellHeight;

    // beware of going down the stairs, or you'll fall
    if (offsetY () != 0 && mode == 4) i++;

    return i;
  }

  /**
   * returns the bottom horizontal index of a tile that strictly contains the sprite
   */
  final int tileXCeil()
  {
      int i = getX() / cellWidth;

      // While moving right between columns, the right column counts as the one reached.
      if (offsetX () != 0 && mode == 2) i++;

      return i;
  }

  /**
  * Intermediate horizontal offset between the coarser grid and a given sprite.
  */
  final int offsetX ()
  {
    // Java's % keeps the sign of x, so tile arithmetic assumes non-negative positions.
    return getX () % cellWidth;
  }

  /**
  * Intermediate vertical offset between the coarser grid and a given sprite.
  */
  final int offsetY ()
  {
    return getY () % cellHeight;
  }

  /** returns whether the sprite is currently aligned along the vertical and horizontal axes. */
  final boolean isAligned ()
  {
    return (getX () % cellWidth) == 0 && (getY () % cellHeight) == 0;
  }

  /** Return the direction turned left from the given one */
  public final static int turnLeft (int dir)
  {
    int ret = 0;
    switch (dir) {
      case 3:
          ret = 1;
          break;

      case 4:
          ret = 2;
          break;

      case 1:
          // Turns are relative to the heading: heading down (4), the sprite's left is screen right
          // (2). Turning, stopped and dying values give 0.
          ret = 4;
          break;

      case 2:
          ret = 3;
          break;
		}
      return ret;
   }

  /** Return the direction turned right from the given one */
  public final static int turnRight (int dir)
  {
    int ret = 0;
    switch (dir) {
      case 3:
          ret = 2;
          break;

      case 4:
          ret = 1;
          break;

      case 1:
          ret = 3;
          break;

      case 2:
          ret = 4;
          break;
    }
    return ret;
  }

    /**
     * Set the given state for the sprite, and accept it only if possible.
     * This method is used to set up a state to be reached, given
     * the current occcurrence of yet another state.
     */
  public final boolean requestState (int state)
  {
      // ignore state constants if we are dying!

      if (mode == 5) return false;

      boolean ok = false;

      // A stopped or aligned sprite accepts any request, including 0 and 5. Otherwise the request
      // must pass the start checks for its axis.
      if (mode == 0 || isAligned ()) {
          // if no turn is ongoing.
          mode = state;
          ok = true;
      }

      else {
          switch (state) {
          case 1:
          case 2:
          case 6:
          case 7:
              if (canStartHorizontal ()) {
                  mode = state;
                  ok = true;
              }
              break;

          case 3:
          case 4:
              if (canStartVertical ()) {
                  mode = state;
                  ok = true;
              }
              break;
	  }
	}

	// Returns whether mode changed; a refused request leaves mode as it was.
	return ok;
    }

  /** whether we already can change directions or not */
  public final boolean isStopped()
  {
      return (mode == 0);
  }

  /**
  * Check for a collision with any of the objects in the given collection.
  * @param	rivals
  *    A vector of all the opponent sprites we have to check collisions
  *    with; all items must be GridSprite instances.
  */
  public final boolean collidesWithAny(Vector rivals)
  {
    boolean hit = false;
    int i = 0;
    while (!hit && i < rivals.size ()) {
      // Uses pixel-level collision and stops at the first hit; each element must be a GridSprite.
      hit = collidesWith ((GridSprite) rivals.elementAt (i), true);
      i++;
    }
    return hit;
  }

}
