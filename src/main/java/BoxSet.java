/**
 * An actor's four boxes (0 body and map collision, 1 where it is hit, 2 where it hits, 3 a spare
 * point), each an offset from the actor's posX/posY and a size in pixels, as they are when the
 * actor faces right; facing left mirrors them round posX. kinds[i] says whether box i takes part
 * in hits: kinds 2, 3, 6 and 7 do, any other kind does not (see TileMap.overlaps).
 */
public final class BoxSet {
    public byte[] kinds;
    /** Offsets and sizes when facing right, shared by all copies of a template. */
    short[] left, top, widths, heights;
    /** The actor whose facing mirrors the boxes. */
    Actor owner;

    BoxSet(Actor owner, byte[] kinds, short[] left, short[] top, short[] widths, short[] heights) {
        this.owner = owner;
        this.kinds = kinds;
        this.left = left;
        this.top = top;
        this.widths = widths;
        this.heights = heights;
    }

    /** The same boxes for another actor. */
    BoxSet copyFor(Actor actor) {
        return new BoxSet(actor, this.kinds, this.left, this.top, this.widths, this.heights);
    }

    /** Left edge of box i minus posX; facing left mirrors the box round posX. */
    public int offsetX(int i) {
        return this.owner.facing == 6 ? -(this.left[i] + this.widths[i]) : this.left[i];
    }

    /** Top edge of box i minus posY. */
    public int offsetY(int i) {
        return this.top[i];
    }

    public int width(int i) {
        return this.widths[i];
    }

    public int height(int i) {
        return this.heights[i];
    }
}
