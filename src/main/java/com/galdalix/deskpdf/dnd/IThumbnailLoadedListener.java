package com.galdalix.deskpdf.dnd;

/**
 * ThumbnailManager calls this on the Swing event thread after a thumbnail's load finishes.
 */
public interface IThumbnailLoadedListener
{
   void onThumbnailLoaded(IThumbnail thumbnail);
}
