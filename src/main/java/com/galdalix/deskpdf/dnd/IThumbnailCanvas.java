package com.galdalix.deskpdf.dnd;

/**
 * Lets a Thumbnail ask for itself to be repainted once loading finishes.
 */
public interface IThumbnailCanvas
{
   void invalidate(Thumbnail thumbnail);
}
