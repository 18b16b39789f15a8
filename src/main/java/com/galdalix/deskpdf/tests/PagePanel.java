package com.galdalix.deskpdf.tests;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;

/**
 * A panel which can paint an image as a page 
 */
public class PagePanel  extends JPanel {
	
	Image image;
	Point imageTranslate;
	Rectangle imageBounds;
	
	/**
	 * Set the image to use for the page
	 * @param newImage
	 */
	public void setImage(Image newImage) {
		image = newImage;
	}
	
	/**
	 * Set the bounds of the image
	 * @param newBounds
	 */
	public void setImageBounds(Rectangle newBounds) {
		imageBounds = newBounds;
	}

	
	/**
	 * Translate the image by the given amount
	 * @param x
	 * @param y
	 */
	public void setImageTranslate(int x, int y){
		imageTranslate = new Point(x,y);
	}
	
	/**
	 * Observes the image to determine when it has loaded properly.
	 */
	private ImageObserver observer = new ImageObserver() {
		
		@Override
		public boolean imageUpdate(Image img, int infoflags, int x, int y,
				int width, int height) {
			System.out.println("INFO: " + infoflags);
			setImage(image);
			// Returning false stops further updates for this image, so updates keep coming until
			// AWT reports an abort or an error.
			return (infoflags & ( ImageObserver.ABORT | ImageObserver.ERROR)) == 0;
		}
	};
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		if(image != null){
			// imageBounds and imageTranslate must both be set before a non-null image is painted.
			// The source window is panel-sized and shifted by the translate: a 400x300 panel with
			// translate (10,20) samples from (10,20) to (410,320).
			g.drawImage(image, 
					imageBounds.x, imageBounds.y, imageBounds.x + imageBounds.width, imageBounds.y + imageBounds.height, 
					// x1, y1, x2, y2
					imageTranslate.x, imageTranslate.y, super.getWidth() + imageTranslate.x, super.getHeight() + imageTranslate.y,
					observer);
			
			System.out.println(" image bounds: " + imageBounds.toString());
		}

	}

}
