/*
 * Loads thumbnails on a single background thread, most recently requested first. isLoaded returns
 * true for a loaded thumbnail. Otherwise, the first time it is called, it marks the thumbnail as
 * loading, puts it at the front of a shared deque and submits a task. Each task takes whatever is
 * at the front when it runs, not necessarily the thumbnail that submitted it. The task trims the
 * deque to ten entries and clears the loading flag of dropped unloaded ones, so a later paint
 * queues them again. After load, the flag is cleared and the listener is told on the Swing event
 * thread.
 */
package com.galdalix.deskpdf.dnd;

import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public class ThumbnailManager
{
   public final boolean isLoaded(IThumbnail thumbnail, final IThumbnailLoadedListener listener)
   {
      if (thumbnail.isLoaded())
      {
         return true;
      }
      else
      {
         if (!thumbnail.isLoading())
         {
            // Setting the flag before queueing stops repeated paints from submitting more tasks
            // while this one waits.
            thumbnail.setLoading(true);
            
            // Add the current thumbnail at the front of the queue
            synchronized (thumbnails)
            {
               // Removing first keeps each thumbnail in the deque only once.
               thumbnails.remove(thumbnail);
               thumbnails.addFirst(thumbnail);
            }
            
            executor.submit(new Runnable()
                            {
                               public final void run()
                               {
                                  IThumbnail next = null;
                                  synchronized (thumbnails)
                                  {
                                     next = thumbnails.pollFirst();
                                     if (next == null)
                                     {
                                        // Trimming can leave fewer entries than submitted tasks,
                                        // so later tasks may find the deque empty and simply
                                        // return.
                                        return;
                                     }
                                     
                                     // Trim the queue if necessary
                                     while (thumbnails.size() > 10)
                                     {
                                        IThumbnail thumbnail = thumbnails.removeLast();
                                        if (!thumbnail.isLoaded())
                                        {
                                           if (thumbnail.isLoading())
                                           {
                                              thumbnail.setLoading(false);
                                           }
                                        }
                                     }
                                  }
                                  
                                  // Loading runs outside the lock so paint calls can keep queueing
                                  // while it works.
                                  next.load();
                                  
                                  // Call on the UI thread - just a post!!!
                                  final IThumbnail fnext = next;
                                  SwingUtilities.invokeLater(new Runnable()
                                  {
                                     public final void run()
                                     {
                                        fnext.setLoading(false);
                                        listener.onThumbnailLoaded(fnext);
                                     }
                                  });
                               }
                            });
         }
         // Also returned while a load is already queued or running.
         return false;
      }
   }
   
   public final void shutDown()
   {
      // Asks the executor to stop, waits up to one second, then interrupts the tasks and waits one
      // more second; if this thread is interrupted, the pool is stopped at once and the interrupt
      // flag is set again.
      executor.shutdown();
      try 
      {
         if (!executor.awaitTermination(1, TimeUnit.SECONDS)) 
         {
            executor.shutdownNow();
             if (!executor.awaitTermination(1, TimeUnit.SECONDS))
             System.err.println("Pool did not terminate");
            }
      } catch (InterruptedException ie) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
      }
      
   }
   
   /**
    * One thread, so loads never overlap and run in the order tasks are taken.
    */
   private ExecutorService executor = Executors.newSingleThreadExecutor();         

   /**
    * Guarded by its own monitor because the painting thread and the worker both change it.
    */
   private final Deque<IThumbnail> thumbnails = new LinkedList<>();
}
