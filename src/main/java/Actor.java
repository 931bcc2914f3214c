import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int type, layer, action, frame, facing, posX, posY, fixedX, fixedY, velX, velY, extraVelY, life;
    public byte drawOrder;
    public boolean visible = true;
    public int[] flags = new int[5], props = new int[2], stats = new int[2];
    public Actor rider;
    public BoxSet box;
    public ImageSet imageSet;
    public short[][] frames;
    public short[][] frameImageIds;

    public Actor copy() { return this; }
    public void setAction(int action, int frame) { }
    public boolean nextFrame() { return false; }
    public void loopFrame() { }
    public void holdFrame() { }
    public void turn(int dir) { }
    public void setFixedPos(int x, int y) { }
    public void setPos(int x, int y) { }
    public void place(int x, int y, int z) { }
    public void move() { }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public void draw(Graphics g, int x, int y, int w, int h, int t, int anchor) { }
}
