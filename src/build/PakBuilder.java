import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Builds the game's paks. Each manifest SRC/name.txt becomes OUT/name.pak:
 * [int count][count x int entryLength][entry bytes], big-endian. A manifest line is one entry:
 * "png W H RRGGBB" (solid-colour placeholder), "text path" (UTF-8 file under SRC, copied as is) or
 * "wav MILLIS HZ" (8 kHz 8-bit mono PCM tone). Blank lines and lines starting with # are skipped.
 * Usage: java src/build/PakBuilder.java SRC OUT
 */
public class PakBuilder {
    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        File[] manifests = src.listFiles((dir, name) -> name.endsWith(".txt"));
        Arrays.sort(manifests);
        for (File manifest : manifests) {
            List<byte[]> entries = new ArrayList<>();
            int lineNo = 0;
            for (String line : Files.readAllLines(manifest.toPath())) {
                lineNo++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+");
                switch (f[0]) {
                    case "png":
                        entries.add(png(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3], 16)));
                        break;
                    case "text":
                        entries.add(Files.readAllBytes(new File(src, f[1]).toPath()));
                        break;
                    case "wav":
                        entries.add(wav(Integer.parseInt(f[1]), Integer.parseInt(f[2])));
                        break;
                    default:
                        throw new IOException(manifest + ":" + lineNo + ": unknown entry kind " + f[0]);
                }
            }
            String name = manifest.getName().replaceAll("\\.txt$", ".pak");
            try (DataOutputStream pak = new DataOutputStream(new FileOutputStream(new File(out, name)))) {
                pak.writeInt(entries.size());
                for (byte[] e : entries) {
                    pak.writeInt(e.length);
                }
                for (byte[] e : entries) {
                    pak.write(e);
                }
            }
        }
    }

    /** A w x h PNG filled with one opaque colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A square-wave tone: RIFF/WAVE, PCM, 1 channel, 8000 Hz, 8 bits. */
    static byte[] wav(int millis, int hz) throws IOException {
        int samples = 8000 * millis / 1000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("RIFF");
        d.writeInt(Integer.reverseBytes(36 + samples));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            d.write((i * hz * 2 / 8000) % 2 == 0 ? 0xA0 : 0x60);
        }
        return bytes.toByteArray();
    }
}
