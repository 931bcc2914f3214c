import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Append-only image list kept as an exact-length array. It starts empty, so indexing before any
 * add throws.
 */
public final class ImageSet {
	public Image[] images;

	public ImageSet() {
		this.clear();
	}

	public final int getImageWidth(int index) {
		return this.images[index].getWidth();
	}

	public final int getImageHeight(int index) {
		return this.images[index].getHeight();
	}

	public final void clear() {
		this.images = new Image[0];
	}

	/**
	 * Each add copies the whole array into a new one a slot longer.
	 */
	public final void add(Image image) {
		int length;
		Image[] old = this.images;
		length = this.images.length;
		this.images = new Image[length + 1];
		System.arraycopy(old, 0, this.images, 0, length);
		this.images[length] = image;
	}

	public final void drawAt(Graphics g, int index, int x, int y) {
		// 0x14 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(this.images[index], x, y, 0x14);
	}

	public final void drawSized(Graphics g, int index, int x, int y, int mode) {
		DataUtil.drawImage(g, this.images[index], x, y, mode);
	}

	public final void drawRegion(Graphics g, int index, int x, int y, int w,
			int h, int a, int b) {
		DataUtil.drawImageRegion(g, this.images[index], x, y, w, h, a, b);
	}
}
