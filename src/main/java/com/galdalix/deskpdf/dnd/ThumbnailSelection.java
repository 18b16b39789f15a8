/*
 * Pairs a thumbnail list model with an array of selected indexes; the array is stored and returned
 * as the same reference, not copied.
 */
package com.galdalix.deskpdf.dnd;

public class ThumbnailSelection
{
   public final DelegateListModel<Thumbnail> getList()
   {
      return list;
   }
   
   public final int[] getSelection()
   {
      return selection;
   }
   
   public ThumbnailSelection(DelegateListModel<Thumbnail> list, int[] selection)
   {
      this.list = list;
      this.selection = selection;
   }
   
   private DelegateListModel<Thumbnail> list;
   private int[] selection;
}
