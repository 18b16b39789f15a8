/*
 * Computes layout rectangles that fit a page into a display area and an image into that page,
 * keeping aspect ratios. result must hold at least two slots: result[0] receives the page
 * rectangle and result[1] the image rectangle.
 */
package com.galdalix.deskpdf.scan;

import com.galdalix.awt.util.GeomUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class UIHelper {

    public static void calculateScaleRectangles(Dimension drect, Dimension dpage, Dimension dimage, int rotation, Rectangle[] result) {

        /*
         * page rect
         */

        double horizontalRatio = (double)drect.width / (double)dpage.width;
        double verticalRatio = (double)drect.height / (double)dpage.height;
        int x;
        int y;
        int pageWidth;
        int pageHeight;

        // The smaller ratio wins, so the page fits both ways: a 600 × 800 page in an 800 × 600
        // area has ratios 1.333 and 0.75, giving width 450, height 600 and x = (800 − 450) / 2 =
        // 175.
        if (horizontalRatio > verticalRatio) {
            // center horizontally
            x = (int)(drect.width - dpage.width * verticalRatio) / 2;
            y = 0;
            pageWidth = (int)(dpage.width * verticalRatio);
            pageHeight = (int)(dpage.height * verticalRatio);
        }
        else {
            // fit to width, anchored at the top
            x = 0;
            y = 0;
            pageWidth = (int)(dpage.width * horizontalRatio);
            pageHeight = (int)(dpage.height * horizontalRatio);
        }

        result[0] = new Rectangle(x, y, pageWidth, pageHeight);

        /*
         * img rect
         */

        int iwidth  = dimage.width;
        int iheight = dimage.height;

        // swap image dimensions for a rotated image
        if (rotation == 90 || rotation == 270) {
            int tmp = iwidth;
            iwidth = iheight;
            iheight = tmp;
        }

        // The image is fitted into the page rectangle by the same smaller-ratio rule, offset by
        // the page's x and y.
        horizontalRatio = (double)pageWidth / (double)iwidth;
        verticalRatio = (double)pageHeight / (double)iheight;

        if (horizontalRatio > verticalRatio) {
            // center horizontally
            result[1] = new Rectangle(
                x + (int)(pageWidth - iwidth * verticalRatio) / 2,
                y,
                (int)(iwidth * verticalRatio),
                (int)(iheight * verticalRatio));
        }
        else {
            // fit to width, anchored at the top
            result[1] = new Rectangle(x, y, (int)(iwidth * horizontalRatio), (int)(iheight * horizontalRatio));
        }


        // For 90 and 270 the fitted rectangle is passed through GeomUtil.transform with a rotation
        // about the centre of drect, taken as half its width and height.
        if (rotation == 90 || rotation == 270) {
            result[1] = GeomUtil.transform(result[1],
                    AffineTransform.getRotateInstance(Math.toRadians(rotation), drect.width >> 1, drect.height >> 1));
        }
    }
}
