// Stand-in for the Morena scanned image (SK.gnome.morena, commercial, native, not on Maven Central):
// an ImageProducer of one drawn Letter-size page at 100 dpi (850 x 1100, 24 bits), status 3
// (ImageConsumer.STATICIMAGEDONE, "image complete").
package SK.gnome.morena;

import SK.gnome.twain.TwainSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public class MorenaImage implements ImageProducer {

	private final BufferedImage page;
	private final ImageProducer producer;

	/**
	 * This stub draws a fixed 850 by 1100 page instead of acquiring one from the source, whose
	 * name is only printed on it.
	 */
	public MorenaImage(TwainSource source) throws Exception {
		page = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 850, 1100);
		g.setColor(Color.BLUE);
		g.drawRect(85, 110, 680, 880);
		g.drawString("Scanned page (" + source + ")", 100, 150);
		g.dispose();
		producer = page.getSource();
	}

	public int getStatus() {
		return ImageConsumer.STATICIMAGEDONE;
	}

	public int getWidth() {
		return page.getWidth();
	}

	public int getHeight() {
		return page.getHeight();
	}

	public int getPixelSize() {
		return 24;
	}

	public void addConsumer(ImageConsumer ic) {
		producer.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return producer.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		producer.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		producer.startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		producer.requestTopDownLeftRightResend(ic);
	}
}
