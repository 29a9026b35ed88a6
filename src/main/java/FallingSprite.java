/*
 * A one-frame sprite that fall() moves one pixel toward the top per call while counting calls;
 * isExpired turns true after lifetime+1 calls.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class FallingSprite extends Sprite {
    private int ticks = 0;
    private int lifetime;

    public FallingSprite(Image image, int lifetime) {
	super(image, image.getWidth(), image.getHeight());
	this.lifetime = lifetime;
    }

    public final boolean isExpired() {
	if (ticks > lifetime) {
	    return true;
	}
	return false;
    }
	
    public final void fall() {
	move(0, -1);
	ticks++;
    }
}
