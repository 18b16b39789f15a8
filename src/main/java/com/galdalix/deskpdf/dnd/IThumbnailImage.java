package com.galdalix.deskpdf.dnd;

import java.awt.image.BufferedImage;

/**
 * Supplies the rendered image that Thumbnail draws, along with a description.
 */
public interface IThumbnailImage
{
   BufferedImage getThumbnailImage();
   String getDescription();
}
