import javax.microedition.lcdui.Graphics;

public final class TileMap {
    public Actor[] templates;
    public Actor[][] groups;
    public Camera camera;
    public int tileW, tileH, cols, rows, mapWidth, mapHeight;

    public short[][] loadCommands(int id, int from, int to) { return null; }
    public void prepare(short[][] list, int n) { }
    public short[][] commandsIn(int x, int y, int w, int h) { return null; }
    public void initCamera() { camera = new Camera(); }
    public void add(int group, Actor actor) { }
    public void remove(int group, Actor actor) { }
    public void removeAt(int group, int index) { }
    public void removeActor(Actor actor) { }
    public void reset() { }
    public int tileAt(int col, int row) { return 0; }
    public int move(Actor actor, Actor[] others, boolean flag) { return 0; }
    public int moveBy(Actor actor, Actor[] others, boolean flag, int dx, int dy) { return 0; }
    public byte[] findHits(Actor actor, int box, Actor[] group, int otherBox, int max, boolean a, boolean b) { return new byte[0]; }
    public static boolean overlaps(Actor a, int boxA, Actor b, int boxB, boolean flag) { return false; }
    public void paint(Graphics g) { }
}
