import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One thing on the stage: the player, an enemy, a shot, an effect, an item or a select panel.
 * posX/posY are pixels with posY the bottom pixel row (the feet); fixedX/fixedY are the same
 * point in fixed point (pixels × 64), and the velocities are fixed units per tick. facing is 2
 * (right) or 6 (left, drawn mirrored). type is the template index and layer the group the actor
 * was added to. frames[action] lists frame ids, frame indexes that list, and frameImageIds[id]
 * names the images of imageSet that a frame draws.
 */
public final class Actor {
    public int type, layer, action, frame, facing = 2, posX, posY, fixedX, fixedY, velX, velY, extraVelY, life;
    public byte drawOrder;
    public boolean visible = true;
    public int[] flags = new int[5], props = new int[2], stats = new int[2];
    public Actor rider;
    public BoxSet box;
    public ImageSet imageSet;
    public short[][] frames;
    public short[][] frameImageIds;

    /**
     * A new actor of this template: the same type, layer, draw order, images, frames and boxes,
     * facing right, at rest at 0, 0 with action 0 and cleared counters.
     */
    public Actor copy() {
        Actor actor = new Actor();
        actor.type = this.type;
        actor.layer = this.layer;
        actor.drawOrder = this.drawOrder;
        actor.visible = this.visible;
        actor.imageSet = this.imageSet;
        actor.frames = this.frames;
        actor.frameImageIds = this.frameImageIds;
        actor.box = this.box.copyFor(actor);
        return actor;
    }

    public void setAction(int action, int frame) {
        this.action = action;
        this.frame = frame;
    }

    /**
     * Steps to the next frame of the action. At the last frame it stays there and returns true.
     */
    public boolean nextFrame() {
        if (this.frame >= this.frames[this.action].length - 1) {
            return true;
        }
        this.frame++;
        return false;
    }

    /** Steps to the next frame, and from the last back to the first. */
    public void loopFrame() {
        this.frame = this.frame >= this.frames[this.action].length - 1 ? 0 : this.frame + 1;
    }

    /** Steps to the next frame and stops at the last. */
    public void holdFrame() {
        if (this.frame < this.frames[this.action].length - 1) {
            this.frame++;
        }
    }

    /**
     * Mirrors the actor (transform 2 is Sprite.TRANS_MIRROR, the only one used): facing 2 becomes
     * 6 and 6 becomes 2. Its boxes mirror with it (see BoxSet.offsetX).
     */
    public void turn(int transform) {
        if (transform == Sprite.TRANS_MIRROR) {
            this.facing = this.facing == 2 ? 6 : 2;
        }
    }

    /** Puts the actor at fixed point x, y. */
    public void setFixedPos(int x, int y) {
        this.fixedX = x;
        this.fixedY = y;
        this.posX = x >> 6;
        this.posY = y >> 6;
    }

    /** Puts the actor at pixel x, y. */
    public void setPos(int x, int y) {
        setFixedPos(x << 6, y << 6);
    }

    /**
     * Puts the actor at fixed point x, y and sets all its velocities to speed (the callers pass 0:
     * a fresh start at rest).
     */
    public void place(int x, int y, int speed) {
        setFixedPos(x, y);
        this.velX = speed;
        this.velY = speed;
        this.extraVelY = speed;
    }

    /** Moves by one tick of velocity (velY plus extraVelY down), through everything. */
    public void move() {
        setFixedPos(this.fixedX + this.velX, this.fixedY + this.velY + this.extraVelY);
    }

    /** The image ids that the current frame draws. */
    private short[] currentImages() {
        return this.frameImageIds[this.frames[this.action][this.frame]];
    }

    /** Width of the current frame's first image, 0 when the frame draws none. */
    public int getWidth() {
        short[] ids = currentImages();
        return ids.length == 0 ? 0 : this.imageSet.getImageWidth(ids[0]);
    }

    /** Height of the current frame's first image, 0 when the frame draws none. */
    public int getHeight() {
        short[] ids = currentImages();
        return ids.length == 0 ? 0 : this.imageSet.getImageHeight(ids[0]);
    }

    /**
     * Draws the current frame's images one over the other, each placed inside the rectangle by
     * the Graphics anchor after the Sprite transform (used for the select panels).
     */
    public void draw(Graphics g, int x, int y, int w, int h, int transform, int anchor) {
        short[] ids = currentImages();
        for (int i = 0; i < ids.length; i++) {
            DataUtil.drawImageRegion(g, this.imageSet.images[ids[i]], x, y, w, h, transform, anchor);
        }
    }

    /**
     * Draws the current frame's images centred on x with their bottom row on y (the screen point
     * of posX, posY), mirrored when facing left.
     */
    void drawAt(Graphics g, int x, int y) {
        short[] ids = currentImages();
        for (int i = 0; i < ids.length; i++) {
            Image image = this.imageSet.images[ids[i]];
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    this.facing == 6 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y + 1,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
