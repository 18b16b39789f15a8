/*
 * Swing Icon that paints an IThumbnail, its size taken from the IThumbnail on every call. Each
 * paint asks ThumbnailManager whether the image is loaded; that call also queues the load, and the
 * inner listener asks the canvas to repaint this icon once loading is done. Until then, or when a
 * loaded thumbnail has no image, a shared wait image is drawn, on a white fill while not loaded.
 * Loaded images are centred in the icon's box, and a selected one gets a rounded translucent
 * outline.
 */
package com.galdalix.deskpdf.dnd;

import com.galdalix.deskpdf.edit.LoggingHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.IOException;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

public class Thumbnail implements Icon
{
   public final String getDescription()
   {
      return thumbnail.getDescription();
   }
   
   public final IThumbnail getThumbnail()
   {
      return thumbnail;
   }
   
   public final int getIconWidth()
   {
      return thumbnail.getSize().width;
   }
   
   public final int getIconHeight()
   {
      return thumbnail.getSize().height;
   }
   
   public final void paintIcon(Component c, Graphics g, int x, int y)
   {
      Graphics2D g2 = (Graphics2D)g;
      int width = getIconWidth();
      int height = getIconHeight();

      boolean isLoaded = false;
      Image image = null;
      int imageWidth = 0;
      int imageHeight = 0;
      int sourceHeight = 0;
      int sourceWidth = 0;
      // Besides answering, this call starts a background load the first time it finds the
      // thumbnail unloaded.
      if (manager.isLoaded(thumbnail, listener))
      {
         isLoaded = true;
         if (thumbnail.getImage() != null)
         {
            image = thumbnail.getImage().getThumbnailImage();
            
            // Adjust placement for current scale setting
            imageWidth = thumbnail.getBorderSize().width;
            imageHeight = thumbnail.getBorderSize().height;
            
            sourceHeight = thumbnail.getSize().height;
            sourceWidth = thumbnail.getSize().width;
            
            // Width grows by 4 while x moves back 2, so the centred positions below stay where
            // they were: with width 100, image 80 and x 10, both (20/2)+10 and (24/2)+8 give 20.
            if (thumbnail.isSelected())
            {
               width+=4;
               height+=4;
               x-=2;
               y-=2;
            }
         }
         else
         {
            LOGGER.log(LoggingHandler.DEBUG, "paintIcon: Thumbnail image was  null!");
         }
      }
      // Also covers a loaded thumbnail whose image is null; the wait image is then drawn at its
      // own size.
      if (image == null)
      {
         image = waitImage;
         imageWidth = waitImage.getWidth();
         imageHeight = waitImage.getHeight();
      }
      
      // A background of alpha 0 adds nothing beneath the image's transparent pixels.
      Color transparent = new Color(0,0,0,0);
         
      // Light blue, alpha 195 of 255, so the outline is partly see-through.
      Color scolor = new Color(118,154,216, 195);
      
      // Selected thumbnails get a highlight border; if we are not loaded then we fill the thumb with a white background
      if (thumbnail.isSelected() && isLoaded)
      {
         // GLOW
         int glowW = width + 25;
         int glowH = height + 25;
         g2.setColor(scolor);
         g2.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
         // The outline starts 3 pixels up and left of the image and is 5 pixels larger, e.g. an
         // 80x60 image at (20,20) gets an 85x65 rectangle at (17,17) with 5-pixel corners.
         g2.drawRoundRect((width - imageWidth)/2 + (x-3), (height - imageHeight)/2 + (y-3), imageWidth + 5, imageHeight + 5, 5, 5);
      }
      else if (!isLoaded)
      {
         g.setColor(Color.WHITE);
         g.fillRect(x, y, width, height);
      }      
      
      // If we are scaled, center vertically and horizontally, within destination (x, y, width, height)
      if (imageHeight != sourceHeight && isLoaded)
      {
         // Shifts by half the gap between border size and size, e.g. border height 120 and height
         // 100 move the drawing down 10.
         g.translate(0, (imageHeight - sourceHeight)/2);
      }
      if (imageWidth != sourceWidth && isLoaded)
      {
         g.translate((imageWidth - sourceWidth)/2, 0);
      }
      
      g.drawImage(image,
                  (width - imageWidth)/2 + x,
                  (height - imageHeight)/2 + y,
                  transparent,
                  null); 
      
      // Undoes the shifts above so the Graphics origin is back where the caller left it.
      if (imageHeight != sourceHeight && isLoaded)
      {
         g.translate(0, -((imageHeight - sourceHeight)/2));
      }
      if (imageWidth != sourceWidth && isLoaded)
      {
         g.translate(-((imageWidth - sourceWidth)/2), 0);
      }
      
      image = null;
   }
   
   /**
    * Builds a 3x3 kernel with every weight 0.125, so the nine weights sum to 1.125; pixels past
    * the edge count as zero.
    */
   private static ConvolveOp getBlurFilter()
   {
      float factor = 0.125f;
      
      float[] bKernel = { factor, factor, factor, factor, factor, factor, factor, factor, factor };
      return new ConvolveOp(new Kernel(3, 3, bKernel), ConvolveOp.EDGE_ZERO_FILL, null);
   }
   
   public final String toString()
   {
      return getDescription();
   }
   
   public Thumbnail(IThumbnail thumbnail, IThumbnailCanvas canvas, ThumbnailManager manager)
   {
      this.thumbnail = thumbnail;
      this.canvas = canvas;
      this.manager = manager;
   }
   
   private static final Logger LOGGER = Logger.getLogger("stderr");

   private IThumbnail thumbnail;
   private IThumbnailCanvas canvas;
   private ThumbnailManager manager;
   /**
    * Shared by every instance; read once when the class is loaded.
    */
   private static BufferedImage waitImage;
   
   static
   {
      try
      {
         waitImage =  ImageIO.read(Thumbnail.class.getResource("/resources/wait_image.png"));
      }
      catch (IOException e)
      {
         // A missing or unreadable image stops the class from loading at all.
         throw new ExceptionInInitializerError(e);
      }
   }

   
   private class MyThumbnailLoadedListener implements IThumbnailLoadedListener
   {
      public final void onThumbnailLoaded(IThumbnail thumbnail)
      {
         canvas.invalidate(Thumbnail.this);
      }
   }
   
   /**
    * One listener per icon, handed to the manager on every paint so the finished load repaints
    * this icon.
    */
   private IThumbnailLoadedListener listener = new MyThumbnailLoadedListener();
}
