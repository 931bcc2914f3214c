public final class BoxSet {
    public byte[] kinds;
    public int offsetX(int i) { return 0; }
    public int offsetY(int i) { return 0; }
    public int width(int i) { return 0; }
    public int height(int i) { return 0; }
}
