import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's image: one decoded PNG, or a region of another sprite's image, drawn with a MIDP
 * transform (0 none, 2 mirror, 3 rot180, 5 rot90, 6 rot270) and a Graphics anchor.
 */
public final class Sprite {
    private Image image;
    private int regionX;
    private int regionY;
    private int width;
    private int height;
    // bit t is set once transform t has been prepared by load
    private int loaded;

    public Sprite() {
    }

    public Sprite(byte[] data) {
        load(data, 0);
    }

    public Sprite(Sprite source, int x, int y, int width, int height) {
        this.image = source.image;
        // Offsets add to the source's own offsets, so a region of a region stays placed on the one
        // shared image.
        this.regionX = source.regionX + x;
        this.regionY = source.regionY + y;
        this.width = width;
        this.height = height;
        // The image and loaded bits are taken as they are now. Later loads on the source do not
        // reach this sprite.
        this.loaded = source.loaded;
    }

    public boolean isLoaded(int transform) {
        // transform must be 0 to 31 for its bit to fit in the int.
        return (loaded & (1 << transform)) != 0;
    }

    /**
     * Every transform is drawn from the one decoded image, so only the first load needs bytes.
     */
    public boolean needsData(int transform) {
        return image == null;
    }

    public void load(byte[] data, int transform) {
        // Only the first load decodes and sets width and height to the whole image. Later calls
        // ignore data and only set the transform's bit.
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            width = image.getWidth();
            height = image.getHeight();
        }
        loaded |= 1 << transform;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void drawFrame(Graphics g, int x, int y, int anchor, int transform) {
        // Anchor 0 stands for top-left here. Any other value goes to drawRegion unchanged.
        g.drawRegion(image, regionX, regionY, width, height, transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawAt(Graphics g, int x, int y, int anchor) {
        drawFrame(g, x, y, anchor, 0);
    }

    public void drawAt(Graphics g, int x, int y) {
        drawFrame(g, x, y, 0, 0);
    }

    public void draw(Graphics g, int x, int y, int transform) {
        drawFrame(g, x, y, 0, transform);
    }
}
