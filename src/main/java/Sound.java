public final class Sound {
    public static void load(int index, int loops) { }
    public static void setVolume(int percent) { }
    public static void play(int id) { }
    public static void pause() { }
    public static void resume() { }
    public static void release() { }
}
