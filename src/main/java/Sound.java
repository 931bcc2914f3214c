import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sounds, one MMAPI player each. Every call into MMAPI is guarded: on a phone or host
 * without audio the sound is simply missing and the game goes on.
 */
public final class Sound {
    private static Player[] players = new Player[0];
    private static int volume = 100;
    // The sound that was playing when pause stopped it, or -1.
    private static int pausedId = -1;
    private static int lastId = -1;

    /**
     * Makes player index from entry index of /sound.pak (a WAV), played loops times per start.
     */
    public static void load(int index, int loops) {
        if (index >= players.length) {
            Player[] grown = new Player[index + 1];
            System.arraycopy(players, 0, grown, 0, players.length);
            players = grown;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(DataUtil.loadPakEntry("/sound.pak", index)), "audio/x-wav");
            player.realize();
            player.prefetch();
            // 1 is MMAPI's default; MicroEmulator starts the clip on any setLoopCount call.
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            players[index] = player;
            applyVolume(player);
        } catch (Throwable e) {
        }
    }

    /**
     * Sets the level, 0 to 100, of every player, also of those loaded later. GameCanvas.on tells
     * showNotify that sound is on and a paused sound may resume.
     */
    public static void setVolume(int percent) {
        volume = percent;
        GameCanvas.on = percent > 0;
        for (int i = players.length - 1; i >= 0; i--) {
            applyVolume(players[i]);
        }
    }

    private static void applyVolume(Player player) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        } catch (Throwable e) {
        }
    }

    /**
     * Plays sound id from its start, unless the volume is 0.
     */
    public static void play(int id) {
        if (volume <= 0) {
            return;
        }
        try {
            players[id].setMediaTime(0);
            players[id].start();
            lastId = id;
        } catch (Throwable e) {
        }
    }

    /**
     * Stops the sound that is playing, so that resume can go on with it.
     */
    public static void pause() {
        try {
            if (lastId >= 0 && players[lastId].getState() == Player.STARTED) {
                players[lastId].stop();
                pausedId = lastId;
            }
        } catch (Throwable e) {
        }
    }

    public static void resume() {
        try {
            if (pausedId >= 0) {
                players[pausedId].start();
            }
        } catch (Throwable e) {
        }
        pausedId = -1;
    }

    public static void release() {
        for (int i = players.length - 1; i >= 0; i--) {
            try {
                players[i].close();
            } catch (Throwable e) {
            }
        }
        players = new Player[0];
        pausedId = -1;
        lastId = -1;
    }
}
