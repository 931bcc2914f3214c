/*
 * Holds a growable array of images and draws one by index, plainly, with a transform, or as a
 * region.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
	 * Each call copies the old array into a new one that is one slot longer, so the images field
	 * refers to a new array after every add.
	 */
	public final void add(Image image) {
		Image[] old = this.images;
		int length = old.length;
		this.images = new Image[length + 1];
		System.arraycopy(old, 0, this.images, 0, length);
		this.images[length] = image;
	}

	public final void drawAt(Graphics g, int index, int x, int y) {
		g.drawImage(this.images[index], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawTransformed(Graphics g, int index, int x, int y, int transform) {
		DataUtil.drawImage(g, this.images[index], x, y, transform);
	}

	public final void drawRegion(Graphics g, int index, int x, int y, int w,
			int h, int transform, int anchor) {
		DataUtil.drawImageRegion(g, this.images[index], x, y, w, h, transform, anchor);
	}
}
