/**
 * Holds a sprite's position, frame, mirror flag and velocity; the empty constructor leaves all
 * fields zero or false.
 */
public final class Sprite {
    int posX;
    int posY;
    int frame;
    boolean mirrored;
    
    int velocityX;
    int velocityY;
    
    public Sprite() {
    }
    
    public Sprite(int x, int y, int frame, boolean mirrored) {
        this.posX = x;
        this.posY = y;
        this.frame = frame;
        this.mirrored = mirrored;
    }
}
