/*
 * Captures pages from a named TWAIN source through Morena and wraps each as a PageImage, reporting
 * progress through the bridge's status callback. The source is picked by matching toString against
 * the given name, set to colour at 100 dpi, and read one image at a time until it reports no more
 * pages, an abort or an error. Morena is closed afterwards in every case.
 */
package com.galdalix.deskpdf.scan;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.galdalix.studiostub.IPDFEditBridge;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class Scanner {

    private static final boolean TESTING = false;

    public PageImage[] acquire(IPDFEditBridge dialog, String ssource) {

        List<PageImage> images = new ArrayList<PageImage>();

        try {
            dialog.onScanStatus("Waiting for page(s)...");

            TwainSource source = null;

            // Returns null only when no source name matches; after that any exception is printed
            // and the pages gathered so far are still returned, so a partial scan yields a shorter
            // array.
            TwainSource[] sources = TwainManager.listSources();

            for (TwainSource ts : sources) {
                if (ts.toString().equals(ssource)) {
                    source = ts;
                    break;
                }
            }

            if (source == null) {
                dialog.onScanStatus("Scan failed.");
                return null;
            }

            source.setColorMode();

            source.setResolution(100.0);

            while (true) {
                MorenaImage morenaImage = new MorenaImage(source);
                int imageStatus = morenaImage.getStatus();
                // 3: image complete
                if (imageStatus == 3) {
                    int w = morenaImage.getWidth();
                    int h = morenaImage.getHeight();
                    // A zero-height image ends the loop with a failure status, keeping the pages
                    // already captured.
                    if (h == 0) {
                    	dialog.onScanStatus("Scan failed.");
                    	break;
                    }
                    int d = morenaImage.getPixelSize();
                    Image image = Toolkit.getDefaultToolkit().createImage(morenaImage);

                    // Each PageImage writes the page to a temporary PNG during construction; an
                    // exception there ends the loop through the outer catch.
                    images.add(new PageImage(image, morenaImage.getWidth(), morenaImage.getHeight(), morenaImage.getPixelSize()));

                    dialog.onScanStatus("Page image size: " + w + " x " + h + " (" + d + " bits)");

                    // keep scanning while the source has more pages
                    if (!TwainSource.class.isInstance(source) || !source.hasMoreImages())
                        break;
                }
                // 4: aborted
                else if (imageStatus == 4) {
                	dialog.onScanStatus("Scan aborted.");
                	break;
                }
                else {
                	// 1: error
                	if (imageStatus == 1)
                		dialog.onScanStatus("Scan failed.");
                	break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                Morena.close();
            }
            catch (Exception eek) {}
        }

        return images.toArray(new PageImage[0]);
    }


    private PageImage[] testPages() {
        try {
            File f = new File("C:/Program Files/TWAIN Working Group/TWAIN 2.1 App Sample/FROM_SCANNER_000001N.bmp");
            BufferedImage img = ImageIO.read(f);

            return new PageImage[] {
                        new PageImage(img, img.getWidth(), img.getHeight(), 300)
            };
        }
        catch (Exception e) {
            return null;
        }
    }
}
