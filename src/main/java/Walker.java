import java.util.Vector;

import javax.microedition.lcdui.Image;

final class Walker extends GridSprite
{
  int[] leftFrames;
  int[] rightFrames;
  int[] upFrames;
  int[] downFrames;
  int[] deathFrames;
  int[] leftTurnFrames;
  int[] rightTurnFrames;

  /** turning speed */
  private int turnSpeed = speed;

  /** set the speed affected by turning animations */
  public final void setTurnSpeed (int s) { turnSpeed = s; }

  /** whether we are currently facing right or not */
  final boolean isFacingRight ()
  {
    // Tests the requested mode, so a pending turn to the right already counts as facing right.
    boolean f=false;
    if (mode == 2 || mode == 7)
      f = true;
    return f;
  }

  /** whether we are currently facing left or not */
  final boolean isFacingLeft ()
  {
    boolean f=false;
    if (mode == 1 || mode == 6)
      f = true;
    return f;
  }

  public Walker(Image image, int tileWidth, int tileHeight)
  {
    super (image, tileWidth, tileHeight);

    // create the frame number sequences

    // possible frame sequences
    int cols = image.getWidth () / tileWidth;
    int rows = image.getHeight () / tileHeight;

    // default collection of frames,
    // single row of fames..
    int[] c = new int[cols];
    for (int i = 0; i < cols; i++) c[i] = i;
    // ...for the left frames
    leftFrames = c;

    // Frame indices run row by row through the image. A row the image lacks reuses the previous
    // sequence. With 4 columns and 2 rows, left is 0-3, and right, down, up, death and both turns
    // all share 4-7.
    if (rows > 1) {
      // ...on a second row for the right frames..
      c = new int[cols];
      for (int i = 0; i < cols; i++) c[i] = i + cols;
    }
    rightFrames = c;
    setFrameSequence (rightFrames);

    if (rows > 2) {
      // ...a third row for downwards frames..
      c = new int[cols];
      for (int i = 0; i < cols; i++) c[i] = i + 2 * cols;
    }
    downFrames = c;

    if (rows > 3) {
      // ...a fourth row for upwards frames..
      c = new int[cols];
      for (int i = 0; i < cols; i++) c[i] = i + 3 * cols;
    }
    upFrames = c;

    if (rows > 4) {
      // ...a fifth row for death frames..
      c = new int[cols];
      for (int i = 0; i < cols; i++) c[i] = i + 4 * cols;
    }
    deathFrames = c;

    if (rows > 5) {
      // ...a sixth row for the left turning frames..
      c = new int[cols];
      for (int i = 0; i < cols; i++) c[i] = i + 5 * cols;
    }
    leftTurnFrames = c;

    if (rows > 6) {
      // ...a seventh row for the right turning frames..
      c = new int[cols];
      for (int i = 0; i < cols; i++) c[i] = i + 6 * cols;
    }
    rightTurnFrames = c;
  }

  /**
  * Sprite state: an intermediate state between a requested state
  * and an actual state.
  */
  public final int getCurrentState ()
  {
    // Gives the displayed state, falling back to the requested mode while state is 0.
    return
	(state != 0)
	    ? state
	    : mode;
  }

  /** whether we are dead or alive */
  public final boolean isDying ()
  {
    return (mode == 5);
  }

  /** trigger our death sequence */
  public final void startDeath ()
  {
    if (mode != 5) {
      setFrameSequence (deathFrames);
      mode = 5;
    }
  }

  /** whether our death sequence has finished */
  public final boolean isDead ()
  {
    return animationDone;
  }

  /**
   * Check for a collision with any of the objects in the given collection.
   * @param	rivals
   *    All the opponent sprites we have to check collisions with.
   */
  final Creature findCollision(Vector rivals)
  {
    Creature foe = null;
    // Stops at the first hit in vector order. Every element is cast to Creature.
    for (int i = 0; foe == null && i < rivals.size (); i++) {
      Creature f = (Creature) rivals.elementAt (i);
      if (collidesWith (f, true)) foe = f;
    }
    return foe;
  }

  /**
  * Move forward a little, taking into account the opponents.
  *
  * @param	rivals
  *    a collection of competitors (opponents) in the given scene
  * @return	true
  *             if any collisions were registered
  */
  public final boolean update(Vector rivals)
  {
    if (animationDone) return false;

    // A stopped walker does not move; it only reports whether it is touched.
    if (mode == 0) {
      // check for collisions with other creatures
      if (findCollision (rivals) != null)
	return true;
      return false;
    }

    else if (mode == 5) {
      // death sequence
      int curf = getFrame ();
      nextFrame ();
      // A lower frame index means the death sequence wrapped around. Step back so the last frame
      // stays shown, and mark the animation done.
      if (curf > getFrame ()) {
	animationDone = true;
	prevFrame ();
      }
      return false;
    }

    boolean clashed = false;

    if (state == mode) {
      // normal creature walking movement

      int incr = speed;
      Creature foe = null; // who is blocking our path?

      // After a slowdown, turnSpeed overrides speed until the next tile boundary.
      if (speed != turnSpeed) incr = turnSpeed;

      switch (state) {
      case 1:
      case 6:
	move (-incr, 0);
	if ((foe = findCollision (rivals)) != null) {
	  // process collision with opponent
	  if (foe.getState () == 1
	      && getX () > foe.getX ()) {
	    // slow down when someone's in front of us
	    move (incr, 0);
	    // The step is undone and a slow turning state is requested. From state 1 the request
	    // passes even between tiles, because canStartHorizontal accepts it.
	    requestState (6);
	    setTurnSpeed (2);
	  }

	  else if (foe.getState () == 4
	      && getX () > foe.getX ()
	      && getY () < foe.getY ()) {
	    // dodge creatures when we step on them
	    move (incr, 0);
	    requestState (6);
	    setTurnSpeed (2);
	  }

	  else {
	    clashed = true;
	  }
	}
	break;

      case 2:
      case 7:
	move (incr, 0);
	if ((foe = findCollision (rivals)) != null) {
	  // process collision with opponent
	  if (foe.getState () == 2
	      && getX () < foe.getX ()) {
	    // slow down when someone's in front of us
	    move (-incr, 0);
	    requestState (7);
	    setTurnSpeed (2);
	  }

	  else if (foe.getState () == 4
	      && getX () < foe.getX ()
	      && getY () < foe.getY ()) {
	    // dodge creatures when we step on them
	    move (-incr, 0);
	    requestState (7);
	    setTurnSpeed (2);
	  }

	  else {
	    clashed = true;
	  }
	}
	break;

      case 4:
	move (0, incr);
	if ((foe = findCollision (rivals)) != null) {
	  // process collision with opponent
	  if (foe.getState () == 4
	      && getY () < foe.getY ()) {	// crawl when someone's under me
	    // A walker below us moving down only holds us back; it does not count as a clash.
	    move (0, -incr);
	  }

	  else {
	    clashed = true;
	  }
	}
	break;

      case 3:
	// Moving up, any contact counts as a clash.
	move (0, -incr);
	if ((foe = findCollision (rivals)) != null) {
	  clashed = true;
	}
	break;

      }

      nextFrame ();

      if (isAligned ()) {
	// On a tile boundary the walk stops, turnSpeed returns to speed, and turning states settle
	// into their plain direction.
	mode = 0;
	turnSpeed = speed;
	switch (state) {
	case 6:
	  state = 1;
	  setFrames (state);
	  break;

	case 7:
	  state = 2;
	  setFrames (state);
	  break;
	}
      }
    }

    else {
      switch (state) {
      case 1:
	switch (mode) {
	case 3:
	case 4:
	  // turn on this tile or a neighboring one
	  state = mode;
	  // Reaching a vertical target on a tile boundary stops the sprite, so the next request starts
	  // aligned.
	  if (isAligned ()) mode = 0;
	  break;
	case 6:
	  state = mode;
	  break;
	default:
	  // Any other target, such as reversing to 2 or 7, first switches to the downward state. The
	  // next update then reaches the target from there.
	  state = 4;
	  break;
	}
	break;

      case 2:
	switch (mode) {
	case 3:
	case 4:
	  // turn on this tile or a neighboring one
	  state = mode;
	  if (isAligned ()) mode = 0;
	  break;
	case 7:
	  state = mode;
	  break;
	default:
	  state = 4;
	  break;
	}
	break;

      case 3:
	if (mode == 1 || mode == 2
	    || mode == 7 || mode == 6) {
	  // turn on this tile or a neighboring one
	  state = mode;
	  if (isAligned ()) mode = 0;
	}

	else {
	  // From a vertical state, any target other than a horizontal one faces right first.
	  state = 2;
	}
	break;

      case 4:
	if (mode == 1 || mode == 2
	    || mode == 7 || mode == 6) {
	  // turn on this tile or a neighboring one
	  state = mode;
	  if (isAligned ()) mode = 0;
	}

	else {
	  state = 2;
	}
	break;

      case 6:
	switch (mode) {
	case 2:
	  state = 4;
	  break;
	}
	break;

      case 7:
	switch (mode) {
	case 1:
	  state = 4;
	  break;
	}
	break;
      }
      setFrames (state);
    }

    return clashed;
  }

  /**
     * Move forward a little, without checking for opponents.
     */
    public final void advance()
    {
        if (animationDone) return;

    if (mode == 0) return;
    else if (mode == 5) {
      // death sequence
      int curf = getFrame ();
      nextFrame ();
      if (curf > getFrame ()) {
    animationDone = true;
    prevFrame ();
      }
      return;
    }

    // The pause only counts down while moving and after the death check, so it never delays dying.
    if (pause > 0) {
        pause--;
      return;
    }

    if (state == mode) {
      // normal creature walking movement
      int incr = speed;
      switch (state) {
      case 1:
	move (-incr, 0);
	break;

      case 2:
	move (incr, 0);
	break;

      case 3:
	move (0, -incr);
	break;

      case 4:
	move (0, incr);
	break;

      }
      nextFrame ();

      if (isAligned ()) {
	mode = 0;
	return;
      }
    }

    else {
      switch (state) {
      case 1:
	switch (mode) {
	case 3:
	case 4:
	    // turn on this tile or a neighboring one
	    state = mode;
	    break;
	default:
	    state = 4;
	    break;
	}
	setFrames (state);
	break;

      case 2:
	switch (mode) {
	case 3:
	case 4:
	    // turn on this tile or a neighboring one
	    state = mode;
	    break;
	default:
	    state = 4;
	    break;
	}
	break;

      case 3:
	switch (mode) {
	case 1:
	case 2:
	    state = mode;
	    break;
	default:
	    state = 2;
	    break;
	}
	break;

      case 4:
	switch (mode) {
	case 1:
	case 2:
	    state = mode;
	    break;
	default:
	    state = 2;
	    break;
	}
	break;
      }
      setFrames (state);
    }
  }

  /**
  * Update our walking frames dynamically.
  *
  * @param	state
  *    The new animation direction.
  * @see		#state
  */
  private void setFrames (int state)
  {
    switch (state) {
    case 1:
      setFrameSequence (leftFrames);
      break;

    case 2:
      setFrameSequence (rightFrames);
      break;

    case 3:
      setFrameSequence (upFrames);
      break;

    case 4:
      setFrameSequence (downFrames);
      break;

    case 6:
      setFrameSequence (leftTurnFrames);
      break;

    case 7:
      setFrameSequence (rightTurnFrames);
      break;
    }
  }
}
