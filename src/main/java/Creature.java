/*
 * A grid sprite that starts facing a random side on a random animation frame, then on each update
 * moves by its inherited mode and speed, animates, and goes back to waiting once aligned.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

final class Creature extends GridSprite {
    private static Random random = new Random();
    public boolean active = false;
    private int direction;
    
    public Creature(Image image, int frameWidth, int frameHeight) {
	super(image, frameWidth, frameHeight);
	
	int frames;
	// 1 = facing left, 2 = facing right
	if (random.nextInt() > 0) {
	    direction = 2;
	} else {
	    direction = 1;
	}
	
	// nextInt()%4 ranges from -3 to 3; negating gives 0 to 3 frame advances, so -2 becomes 2.
	frames = random.nextInt()%4;
	if (frames < 0) {
	    frames = -frames;
	}
	for (int i=0; i<frames; i++) {
	    nextFrame();
	}
    }
    
    public final int getState() {
	return mode;
    }

    public final void update() {
	switch (mode) {
	case 0: // waiting
	    return;
	case 1: // moving left
	    direction = 1;
	    move(-speed, 0);
	    break;
	case 2: // moving right
	    direction = 2;
	    move(speed, 0);
	    break;
	case 4: // moving down
	    move(0, speed);
	    break;
	}

	if (direction == 1) {
	    nextFrame();
	} else {
	    prevFrame();
	}

	if (isAligned()) {
	    mode = 0;
	}
    }
}
