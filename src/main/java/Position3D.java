/**
 * Mutable holder for three integer coordinates, all set by the constructor.
 */
public final class Position3D {
    int posX;
    int posY;
    int posZ;

    public Position3D(int x, int y, int z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }
}
