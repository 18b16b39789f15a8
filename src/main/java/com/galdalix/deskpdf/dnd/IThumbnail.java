/*
 * Thumbnail source giving sizes, image and description plus loaded, loading and selected flags;
 * ThumbnailManager calls load on a worker thread.
 */
package com.galdalix.deskpdf.dnd;

import java.awt.Dimension;

public interface IThumbnail
{
   Dimension getSize();
   Dimension getBorderSize();
   IThumbnailImage getImage();
   String getDescription();
   boolean isLoaded();
   boolean isLoading();
   void setLoading(boolean loading);
   boolean isSelected();
   void setSelected(boolean selected);
   void load();
   void invalidate();
}
