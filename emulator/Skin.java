/*
 * Renders three PNG variants of a device skin (skin, over, pressed) from the XML's rectangles,
 * differing only in button fill colour. rect reads an element's first nested rectangle, height
 * finds the lowest bottom edge, and label centres one line of text in a box.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Draws the skin images of device.xml (normal, over, pressed) from its own rectangles: the screen,
 * then each button with its name and PC keys. Run at build time: java Skin.java device.xml outDir
 */
public class Skin {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0])).getDocumentElement();
        int[] screen = rect((Element) doc.getElementsByTagName("display").item(0));
        new File(args[1]).mkdirs();
        String[] names = {"skin", "over", "pressed"};
        Color[] fills = {new Color(0x555555), new Color(0x777777), new Color(0xcc8822)};
        for (int n = 0; n < 3; n++) {
            // Width mirrors the screen's left margin on its right side (screen x 10, width 176
            // gives 196); height adds 13 px below the lowest rectangle.
            BufferedImage img = new BufferedImage(screen[0] * 2 + screen[2], height(doc) + 13, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setColor(new Color(0x222222));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setColor(Color.BLACK);
            g.fillRect(screen[0], screen[1], screen[2], screen[3]);
            g.setFont(g.getFont().deriveFont(11f));
            // "*" yields every descendant element in document order, so buttons are picked out by
            // tag suffix below.
            NodeList buttons = doc.getElementsByTagName("*");
            for (int i = 0; i < buttons.getLength(); i++) {
                Element b = (Element) buttons.item(i);
                if (!b.getTagName().endsWith("button")) continue;
                int[] r = rect(b);
                g.setColor(fills[n]);
                g.fillRoundRect(r[0], r[1], r[2], r[3], 10, 10);
                g.setColor(Color.WHITE);
                // Keypad names are dropped whole before the VK_ prefix is stripped, so "VK_UP
                // VK_KP_UP" becomes "UP " and then "UP" after trim.
                String keys = b.getAttribute("key").replaceAll("VK_KP_\\w+", "").replace("VK_", "").replace("ESCAPE", "Esc");
                String code = b.getAttribute("keyCode");
                String name = b.getAttribute("name").replace("ASTERISK", "*").replace("POUND", "#");
                label(g, name + (code.isEmpty() ? "" : " " + code), r, keys.isEmpty() ? 0 : -6);
                label(g, keys.trim().replace(' ', '/'), r, 7);
            }
            ImageIO.write(img, "png", new File(args[1], names[n] + ".png"));
        }
    }

    static void label(Graphics2D g, String s, int[] r, int dy) {
        int w = g.getFontMetrics().stringWidth(s);
        // For box 0,0,40,20 and text 20 px wide, the baseline starts at x 10, y 14 + dy.
        g.drawString(s, r[0] + (r[2] - w) / 2, r[1] + r[3] / 2 + 4 + dy);
    }

    static int height(Element doc) {
        int h = 0;
        NodeList all = doc.getElementsByTagName("rectangle");
        for (int i = 0; i < all.getLength(); i++) {
            // Each rectangle's parent is its owning element, so every display and button counts
            // toward the height.
            int[] r = rect((Element) all.item(i).getParentNode());
            h = Math.max(h, r[1] + r[3]);
        }
        return h;
    }

    static int[] rect(Element e) {
        Element r = (Element) e.getElementsByTagName("rectangle").item(0);
        int[] v = new int[4];
        String[] f = {"x", "y", "width", "height"};
        // Each coordinate must be integer text; anything else makes parseInt throw.
        for (int i = 0; i < 4; i++) v[i] = Integer.parseInt(r.getElementsByTagName(f[i]).item(0).getTextContent().trim());
        return v;
    }
}
