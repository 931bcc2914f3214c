public final class Camera {
    public int x, y, width, height, targetX, targetY, screenX, screenY;
    public boolean scrollEnabled = true;
    public void setPosition(int x, int y) { }
    public void setSize(int w, int h) { }
    public void centerOn(int x, int y) { }
    public void follow(int x, int y, int a, int b) { }
    public void moveTo(int x, int y) { }
    public void shake(int a, int b, int c) { }
}
