import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A stage: the actor templates, the tile map, its command list, the groups of live actors and the
 * camera. The data comes from /stage.pak (entry 0 the templates, entry id + 1 stage id, both
 * UTF-8 text described in src/main/paks/stage/README.md) and the images from /actor.pak.
 * Groups: 1 dialog, 2 items, 3 player, 4 snow shots, 5 enemies, 6 enemy shots, 7 trigger zones,
 * 8 trails, 9 effects (0 stays empty).
 */
public final class TileMap {
    /** Tile code bits: 1 can be stood on from above, 2 solid from every side. */
    private static final int FLOOR = 1, SOLID = 2;

    public Actor[] templates;
    public Actor[][] groups = new Actor[10][0];
    public Camera camera;
    public int tileW, tileH, cols, rows, mapWidth, mapHeight;
    /** Tile codes row by row, and the colour of each code (0 is the background). */
    private byte[] tiles;
    private int[] colors = new int[4];
    private short[][] commands = new short[0][];
    private boolean[] spawned = new boolean[0];

    /**
     * Loads stage id, and the templates on the first call, raising DataUtil.loadProgress from
     * `from` to `to`. Returns the stage's commands {template, column, row, facing code, value}.
     */
    public short[][] loadCommands(int id, int from, int to) {
        DataUtil.loadProgress = from;
        if (this.templates == null) {
            loadTemplates(from, (from + to) >> 1);
        }
        String[] lines = DataUtil.split(DataUtil.loadText("/stage.pak", id + 1), '\n');
        short[][] list = new short[0][];
        int row = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            if (w.length == 0) {
                continue;
            }
            switch (w[0].charAt(0)) {
                case 'S':
                    this.cols = Integer.parseInt(w[1]);
                    this.rows = Integer.parseInt(w[2]);
                    this.tileW = Integer.parseInt(w[3]);
                    this.tileH = Integer.parseInt(w[4]);
                    this.mapWidth = this.cols * this.tileW;
                    this.mapHeight = this.rows * this.tileH;
                    this.tiles = new byte[this.cols * this.rows];
                    break;
                case 'C':
                    this.colors[0] = Integer.parseInt(w[1], 16);
                    this.colors[1] = Integer.parseInt(w[2], 16);
                    this.colors[2] = this.colors[3] = Integer.parseInt(w[3], 16);
                    break;
                case 'M':
                    for (int c = 0; c < this.cols; c++) {
                        char ch = w[1].charAt(c);
                        this.tiles[row * this.cols + c] = (byte) (ch == '-' ? FLOOR : ch == '#' ? FLOOR | SOLID : 0);
                    }
                    row++;
                    break;
                case 'P':
                    short[] command = new short[5];
                    for (int k = 0; k < 5; k++) {
                        command[k] = Short.parseShort(w[k + 1]);
                    }
                    list = DataUtil.resize(list, list.length, 1);
                    list[list.length - 1] = command;
                    break;
            }
        }
        if (this.camera != null) {
            initBounds();
            this.camera.moveTo(0, 0);
        }
        DataUtil.loadProgress = to;
        return list;
    }

    /**
     * Reads the templates (stage.pak entry 0) and their images (actor.pak). Lines: "T index group
     * drawOrder : images", "L template" (copy its boxes, frames and actions), "B kind x y w h"
     * (boxes 0..3 in turn), "F frames" (each word one frame: image ids joined by '+', '-' for
     * none), "A action[-last] : frame ids" (id*n repeats an id n times).
     */
    private void loadTemplates(int from, int to) {
        String[] lines = DataUtil.split(DataUtil.loadText("/stage.pak", 0), '\n');
        DataUtil.openPak("/actor.pak");
        Image[] loaded = new Image[0];
        this.templates = new Actor[0];
        Actor t = null;
        short[][] frameList = null, actions = null;
        short[][] boxes = null;
        int frameCount = 0, boxCount = 0;
        boolean copied = false;
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            if (w.length == 0) {
                continue;
            }
            char kind = w[0].charAt(0);
            if (kind == 'T' && t != null) {
                finish(t, frameList, frameCount, actions, boxes);
            }
            switch (kind) {
                case 'T':
                    t = new Actor();
                    t.type = Integer.parseInt(w[1]);
                    t.layer = Integer.parseInt(w[2]);
                    t.drawOrder = Byte.parseByte(w[3]);
                    t.imageSet = new ImageSet();
                    for (int k = 5; k < w.length; k++) {
                        int entry = Integer.parseInt(w[k]);
                        if (entry >= loaded.length) {
                            Image[] more = new Image[entry + 1];
                            System.arraycopy(loaded, 0, more, 0, loaded.length);
                            loaded = more;
                        }
                        if (loaded[entry] == null) {
                            loaded[entry] = DataUtil.loadImage(entry);
                        }
                        t.imageSet.add(loaded[entry]);
                    }
                    if (t.type >= this.templates.length) {
                        Actor[] more = new Actor[t.type + 1];
                        System.arraycopy(this.templates, 0, more, 0, this.templates.length);
                        this.templates = more;
                    }
                    this.templates[t.type] = t;
                    frameList = new short[0][];
                    actions = new short[32][];
                    boxes = new short[4][5];
                    frameCount = boxCount = 0;
                    copied = false;
                    DataUtil.loadProgress = from + (to - from) * t.type / 41;
                    break;
                case 'L':
                    Actor source = this.templates[Integer.parseInt(w[1])];
                    frameList = source.frameImageIds;
                    frameCount = frameList.length;
                    System.arraycopy(source.frames, 0, actions, 0, source.frames.length);
                    for (int k = 0; k < 4; k++) {
                        boxes[k] = new short[] { source.box.kinds[k], source.box.left[k], source.box.top[k],
                                source.box.widths[k], source.box.heights[k] };
                    }
                    copied = true;
                    break;
                case 'B':
                    for (int k = 0; k < 5; k++) {
                        boxes[boxCount][k] = Short.parseShort(w[k + 1]);
                    }
                    boxCount++;
                    break;
                case 'F':
                    if (copied) {
                        // F lines after an L line replace the copied frames.
                        frameList = new short[0][];
                        frameCount = 0;
                        copied = false;
                    }
                    for (int k = 1; k < w.length; k++) {
                        if (frameCount == frameList.length) {
                            short[][] more = new short[frameCount + 16][];
                            System.arraycopy(frameList, 0, more, 0, frameCount);
                            frameList = more;
                        }
                        String[] ids = w[k].equals("-") ? new String[0] : DataUtil.split(w[k], '+');
                        frameList[frameCount] = new short[ids.length];
                        for (int m = 0; m < ids.length; m++) {
                            frameList[frameCount][m] = Short.parseShort(ids[m]);
                        }
                        frameCount++;
                    }
                    break;
                case 'A':
                    int dash = w[1].indexOf('-');
                    int first = Integer.parseInt(dash < 0 ? w[1] : w[1].substring(0, dash));
                    int lastAction = dash < 0 ? first : Integer.parseInt(w[1].substring(dash + 1));
                    short[] ids = new short[0];
                    for (int k = 3; k < w.length; k++) {
                        int star = w[k].indexOf('*');
                        short id = Short.parseShort(star < 0 ? w[k] : w[k].substring(0, star));
                        int n = star < 0 ? 1 : Integer.parseInt(w[k].substring(star + 1));
                        short[] more = new short[ids.length + n];
                        System.arraycopy(ids, 0, more, 0, ids.length);
                        for (int m = ids.length; m < more.length; m++) {
                            more[m] = id;
                        }
                        ids = more;
                    }
                    for (int a = first; a <= lastAction; a++) {
                        actions[a] = ids;
                    }
                    break;
            }
        }
        finish(t, frameList, frameCount, actions, boxes);
        DataUtil.closePak();
    }

    /** Gives the template its frames and actions, trimmed to their length, and its boxes. */
    private static void finish(Actor t, short[][] frameList, int frameCount, short[][] actions, short[][] boxes) {
        t.frameImageIds = new short[frameCount][];
        System.arraycopy(frameList, 0, t.frameImageIds, 0, frameCount);
        int last = actions.length - 1;
        while (actions[last] == null) {
            last--;
        }
        t.frames = new short[last + 1][];
        System.arraycopy(actions, 0, t.frames, 0, last + 1);
        t.box = new BoxSet(t, new byte[] { (byte) boxes[0][0], (byte) boxes[1][0], (byte) boxes[2][0], (byte) boxes[3][0] },
                column(boxes, 1), column(boxes, 2), column(boxes, 3), column(boxes, 4));
    }

    private static short[] column(short[][] rows, int k) {
        return new short[] { rows[0][k], rows[1][k], rows[2][k], rows[3][k] };
    }

    /** The words of a line, split at spaces; none for a blank line or a '#' comment. */
    private static String[] words(String line) {
        if (line.length() == 0 || line.charAt(0) == '#') {
            return new String[0];
        }
        String[] parts = DataUtil.split(line, ' ');
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                parts[n++] = parts[i];
            }
        }
        String[] w = new String[n];
        System.arraycopy(parts, 0, w, 0, n);
        return w;
    }

    /** Keeps the command list for commandsIn, ordered by element key (2: by row, top first). */
    public void prepare(short[][] list, int key) {
        this.commands = new short[list.length][];
        for (int i = 0; i < list.length; i++) {
            int j = i;
            while (j > 0 && this.commands[j - 1][key] > list[i][key]) {
                this.commands[j] = this.commands[j - 1];
                j--;
            }
            this.commands[j] = list[i];
        }
        this.spawned = new boolean[list.length];
    }

    /**
     * The commands not handed out before whose tile centre lies in the pixel rectangle; each
     * command is handed out only once.
     */
    public short[][] commandsIn(int x, int y, int w, int h) {
        short[][] found = new short[0][];
        for (int i = 0; i < this.commands.length; i++) {
            int px = this.commands[i][1] * this.tileW + (this.tileW >> 1);
            int py = this.commands[i][2] * this.tileH + (this.tileH >> 1);
            if (!this.spawned[i] && px >= x && px < x + w && py >= y && py < y + h) {
                this.spawned[i] = true;
                found = DataUtil.resize(found, found.length, 1);
                found[found.length - 1] = this.commands[i];
            }
        }
        return found;
    }

    public void initCamera() {
        this.camera = new Camera();
        initBounds();
    }

    private void initBounds() {
        this.camera.mapWidth = this.mapWidth;
        this.camera.mapHeight = this.mapHeight;
    }

    /** Appends the actor to the group, which becomes its layer. */
    public void add(int group, Actor actor) {
        Actor[] old = this.groups[group];
        Actor[] more = new Actor[old.length + 1];
        System.arraycopy(old, 0, more, 0, old.length);
        more[old.length] = actor;
        this.groups[group] = more;
        actor.layer = group;
    }

    /** Removes the actor from the group; nothing happens when it is not there. */
    public void remove(int group, Actor actor) {
        for (int i = this.groups[group].length - 1; i >= 0; i--) {
            if (this.groups[group][i] == actor) {
                removeAt(group, i);
                return;
            }
        }
    }

    public void removeAt(int group, int index) {
        Actor[] old = this.groups[group];
        Actor[] less = new Actor[old.length - 1];
        System.arraycopy(old, 0, less, 0, index);
        System.arraycopy(old, index + 1, less, index, less.length - index);
        this.groups[group] = less;
    }

    /** Removes the actor from the group it was added to. */
    public void removeActor(Actor actor) {
        remove(actor.layer, actor);
    }

    /** Empties every group. */
    public void reset() {
        for (int i = 0; i < this.groups.length; i++) {
            this.groups[i] = new Actor[0];
        }
    }

    public int tileAt(int col, int row) {
        return this.tiles[row * this.cols + col];
    }

    /** The cell of a pixel, rounding down also left of or above the map. */
    private static int cell(int pixel, int size) {
        return pixel >= 0 ? pixel / size : (pixel + 1) / size - 1;
    }

    /** The tile codes of row r from pixel left to right joined; outside the map is empty. */
    private int rowCodes(int r, int left, int right) {
        int codes = 0;
        if (r >= 0 && r < this.rows) {
            for (int c = Math.max(0, cell(left, this.tileW)); c <= Math.min(this.cols - 1, cell(right, this.tileW)); c++) {
                codes |= this.tiles[r * this.cols + c];
            }
        }
        return codes;
    }

    private int columnCodes(int c, int top, int bottom) {
        int codes = 0;
        if (c >= 0 && c < this.cols) {
            for (int r = Math.max(0, cell(top, this.tileH)); r <= Math.min(this.rows - 1, cell(bottom, this.tileH)); r++) {
                codes |= this.tiles[r * this.cols + c];
            }
        }
        return codes;
    }

    /** moveBy by one tick of the actor's velocity (velY plus extraVelY down). */
    public int move(Actor actor, Actor[] others, boolean flag) {
        return moveBy(actor, others, flag, actor.velX, actor.velY + actor.extraVelY);
    }

    /**
     * Moves the actor by dx, dy fixed units, first across and then up or down, stopping box 0 at
     * the tiles. Solid tiles stop it from every side; floor tiles only stop it falling onto their
     * top, so it jumps up through them and drops through them once its feet are inside. Returns
     * contact bits: 0x1 landed on a solid tile, 0x8 landed on a floor tile (0x39 is any ground),
     * 0x2 blocked on the left, 0x4 blocked on the right, 0x40 head against a solid tile. Landing or
     * a head stop clears velY and extraVelY. Every caller passes null and false for others and
     * flag, which are not used.
     */
    public int moveBy(Actor actor, Actor[] others, boolean flag, int dx, int dy) {
        BoxSet box = actor.box;
        int contact = 0;
        int fx = actor.fixedX + dx;
        int top = actor.posY + box.offsetY(0);
        int left = actor.posX + box.offsetX(0);
        int newLeft = (fx >> 6) + box.offsetX(0);
        if (dx > 0) {
            for (int c = cell(left + box.width(0) - 1, this.tileW) + 1; c <= cell(newLeft + box.width(0) - 1, this.tileW); c++) {
                if ((columnCodes(c, top, actor.posY) & SOLID) != 0) {
                    fx = (c * this.tileW - box.width(0) - box.offsetX(0)) << 6;
                    contact |= 0x4;
                    break;
                }
            }
        } else if (dx < 0) {
            for (int c = cell(left, this.tileW) - 1; c >= cell(newLeft, this.tileW); c--) {
                if ((columnCodes(c, top, actor.posY) & SOLID) != 0) {
                    fx = ((c + 1) * this.tileW - box.offsetX(0)) << 6;
                    contact |= 0x2;
                    break;
                }
            }
        }
        actor.setFixedPos(fx, actor.fixedY);
        int fy = actor.fixedY + dy;
        left = actor.posX + box.offsetX(0);
        int right = left + box.width(0) - 1;
        int feet = actor.posY;
        if (dy > 0) {
            for (int r = cell(feet, this.tileH); r <= cell(fy >> 6, this.tileH); r++) {
                int codes = rowCodes(r, left, right);
                if ((codes & SOLID) != 0 || ((codes & FLOOR) != 0 && feet < r * this.tileH)) {
                    fy = (r * this.tileH - 1) << 6;
                    actor.velY = actor.extraVelY = 0;
                    contact |= (codes & SOLID) != 0 ? 0x1 : 0x8;
                    break;
                }
            }
        } else if (dy < 0) {
            for (int r = cell(top, this.tileH) - 1; r >= cell((fy >> 6) + box.offsetY(0), this.tileH); r--) {
                if ((rowCodes(r, left, right) & SOLID) != 0) {
                    fy = ((r + 1) * this.tileH - box.offsetY(0)) << 6;
                    actor.velY = actor.extraVelY = 0;
                    contact |= 0x40;
                    break;
                }
            }
        }
        actor.setFixedPos(actor.fixedX, fy);
        return contact;
    }

    /**
     * Indexes (ascending, at most max of them, -1 for no limit) of the group's actors, the actor
     * itself left out, whose box otherBox overlaps the actor's box. Actors that are not visible
     * count only when includeHidden is set; checkKinds is passed on to overlaps.
     */
    public byte[] findHits(Actor actor, int box, Actor[] group, int otherBox, int max, boolean includeHidden, boolean checkKinds) {
        byte[] hits = new byte[group.length];
        int n = 0;
        for (int i = 0; i < group.length && n != max; i++) {
            Actor other = group[i];
            if (other != actor && (includeHidden || other.visible) && overlaps(actor, box, other, otherBox, checkKinds)) {
                hits[n++] = (byte) i;
            }
        }
        byte[] found = new byte[n];
        System.arraycopy(hits, 0, found, 0, n);
        return found;
    }

    /**
     * Whether box boxA of a and box boxB of b overlap (empty boxes never do). With checkKinds set
     * both boxes must also be of a kind that takes part in hits: 2, 3, 6 or 7.
     */
    public static boolean overlaps(Actor a, int boxA, Actor b, int boxB, boolean checkKinds) {
        if (checkKinds && (!takesPart(a.box.kinds[boxA]) || !takesPart(b.box.kinds[boxB]))) {
            return false;
        }
        int ax = a.posX + a.box.offsetX(boxA), ay = a.posY + a.box.offsetY(boxA);
        int bx = b.posX + b.box.offsetX(boxB), by = b.posY + b.box.offsetY(boxB);
        return ax < bx + b.box.width(boxB) && bx < ax + a.box.width(boxA)
                && ay < by + b.box.height(boxB) && by < ay + a.box.height(boxA);
    }

    private static boolean takesPart(int kind) {
        return kind == 2 || kind == 3 || kind == 6 || kind == 7;
    }

    /**
     * Paints the view: one step of the camera's shake, the background, each tile with the colour
     * of its code, then the visible actors near the view, lowest drawOrder first.
     */
    public void paint(Graphics g) {
        Camera c = this.camera;
        c.step();
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(c.screenX, c.screenY, c.width, c.height);
        int ox = c.screenX - c.x, oy = c.screenY - c.y;
        g.setColor(this.colors[0]);
        g.fillRect(c.screenX, c.screenY, c.width, c.height);
        int lastRow = Math.min(this.rows - 1, cell(c.y + c.height - 1, this.tileH));
        int lastCol = Math.min(this.cols - 1, cell(c.x + c.width - 1, this.tileW));
        for (int r = Math.max(0, cell(c.y, this.tileH)); r <= lastRow; r++) {
            for (int col = Math.max(0, cell(c.x, this.tileW)); col <= lastCol; col++) {
                int code = this.tiles[r * this.cols + col];
                if (code != 0) {
                    g.setColor(this.colors[code]);
                    g.fillRect(ox + col * this.tileW, oy + r * this.tileH, this.tileW, this.tileH);
                }
            }
        }
        int n = 0;
        Actor[] order = new Actor[16];
        for (int i = 0; i < this.groups.length; i++) {
            for (int k = 0; k < this.groups[i].length; k++) {
                Actor a = this.groups[i][k];
                if (a.visible && a.posX >= c.x - 64 && a.posX < c.x + c.width + 64 && a.posY >= c.y
                        && a.posY < c.y + c.height + 64) {
                    if (n == order.length) {
                        Actor[] more = new Actor[n + 16];
                        System.arraycopy(order, 0, more, 0, n);
                        order = more;
                    }
                    int j = n++;
                    while (j > 0 && order[j - 1].drawOrder > a.drawOrder) {
                        order[j] = order[j - 1];
                        j--;
                    }
                    order[j] = a;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            order[i].drawAt(g, ox + order[i].posX, oy + order[i].posY);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
