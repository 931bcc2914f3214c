/**
 * The view onto the map. x, y is the map pixel at the view's top-left and width, height its size;
 * screenX, screenY is where the view sits on the screen. targetX, targetY is where the camera is
 * aiming: x, y lags behind it while following and swings round it while shaking. While
 * scrollEnabled is false the camera neither follows nor shakes.
 */
public final class Camera {
    public int x, y, width, height, targetX, targetY, screenX, screenY;
    public boolean scrollEnabled = true;
    /** Map size in pixels, set by TileMap; x stays inside it, and y does at the bottom. */
    int mapWidth, mapHeight;
    /** Position without the shake. */
    private int restX, restY;
    private int shakeDir, shakeAmp, shakeTicks, shakeLength;

    /** Where the view sits on the screen. */
    public void setPosition(int x, int y) {
        this.screenX = x;
        this.screenY = y;
    }

    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    private int clampX(int x) {
        return DataUtil.clamp(x, 0, Math.max(0, this.mapWidth - this.width));
    }

    private int clampY(int y) {
        return DataUtil.clamp(y, 0, Math.max(0, this.mapHeight - this.height));
    }

    /** Jumps so that pixel x, y is in the middle of the view, kept inside the map. */
    public void centerOn(int x, int y) {
        moveTo(clampX(x - (this.width >> 1)), clampY(y - (this.height >> 1)));
    }

    /**
     * Aims at pixel x, y in the middle of the view and moves percentX percent of the way there
     * across and percentY percent up or down. The top is left open, so the view can follow the
     * player up out of the map (GameCanvas2 bounds it there itself).
     */
    public void follow(int x, int y, int percentX, int percentY) {
        if (!this.scrollEnabled) {
            return;
        }
        this.targetX = clampX(x - (this.width >> 1));
        this.targetY = Math.min(y - (this.height >> 1), Math.max(0, this.mapHeight - this.height));
        this.restX += (this.targetX - this.restX) * percentX / 100;
        this.restY += (this.targetY - this.restY) * percentY / 100;
        place();
    }

    /** Jumps to map pixel x, y at the top-left. */
    public void moveTo(int x, int y) {
        this.restX = this.targetX = x;
        this.restY = this.targetY = y;
        place();
    }

    /**
     * Starts a shake of ticks swings, amplitude pixels at first and less each tick: across when
     * dir is ±1, up and down when it is ±2, starting on dir's side.
     */
    public void shake(int dir, int amplitude, int ticks) {
        this.shakeDir = dir;
        this.shakeAmp = amplitude;
        this.shakeTicks = this.shakeLength = ticks;
        place();
    }

    /** One tick of the shake; TileMap.paint runs it. */
    void step() {
        if (this.scrollEnabled && this.shakeTicks > 0) {
            this.shakeTicks--;
            place();
        }
    }

    private void place() {
        int swing = 0;
        if (this.shakeTicks > 0) {
            swing = this.shakeAmp * this.shakeTicks / this.shakeLength;
            swing = (this.shakeTicks - this.shakeLength) % 2 == 0 ? swing : -swing;
            swing = this.shakeDir < 0 ? -swing : swing;
        }
        boolean across = this.shakeDir == 1 || this.shakeDir == -1;
        this.x = this.restX + (across ? swing : 0);
        this.y = this.restY + (across ? 0 : swing);
    }
}
