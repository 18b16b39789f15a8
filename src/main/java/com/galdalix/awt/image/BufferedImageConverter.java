package com.galdalix.awt.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

/**
 * Turns any AWT image, such as a Toolkit image made from an ImageProducer, into a BufferedImage.
 */
public class BufferedImageConverter {

	/**
	 * Waits until the image is fully produced, then draws it into a new RGB BufferedImage (a
	 * scanned page has no alpha). A BufferedImage is returned as it is. The observer may be null.
	 */
	public static BufferedImage createBufferedImage(Image image, ImageObserver observer) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		// ImageIcon loads the image through a MediaTracker and returns when loading has ended.
		image = new ImageIcon(image).getImage();
		BufferedImage result = new BufferedImage(image.getWidth(observer), image.getHeight(observer),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, 0, 0, observer);
		g.dispose();
		return result;
	}
}
