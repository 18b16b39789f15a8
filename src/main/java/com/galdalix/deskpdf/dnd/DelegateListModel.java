/*
 * Swing list model over an IList that fires ListDataEvents for removals and transfers and carries
 * out drag-and-drop transfers between two such models with undo and redo. transfer takes one of
 * two paths. When both lists are ITransferDelegate and there is a drop site, the source delegate
 * does the work and its edit is wrapped as the result. Otherwise the model groups the sorted
 * indexes into runs, brackets the work with the ITransferManager callbacks of both lists, removes
 * moved rows back to front and inserts into the target. MyUndoableTransferResult keeps the items,
 * original indexes and destinations, so undo can take the rows out of the target and put them
 * back, and redo runs transfer again.
 */
package com.galdalix.deskpdf.dnd;

import com.galdalix.deskpdf.dnd.model.IList;
import com.galdalix.deskpdf.dnd.model.ITransferDelegate;
import com.galdalix.deskpdf.dnd.model.ITransferManager;
import com.galdalix.deskpdf.dnd.model.ITransferManager.ETransferType;
import com.galdalix.deskpdf.dnd.model.IUndoableTransferResult;
import com.galdalix.deskpdf.dnd.model.Interval;
import com.galdalix.deskpdf.undo.ISimpleUndoableEdit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ListSelectionModel;

public class DelegateListModel<T> extends AbstractListModel
{
   public final IList<T> getList()
   {
      return list;
   }
   
   public int getSize()
   {
      return list.size();
   }
   
   public T getElementAt(int index)
   {
      return list.get(index);
   }
   
   public int size()
   {
      return list.size();
   }
   
   public boolean isEmpty()
   {
      return list.isEmpty();
   }
   
   public boolean contains(T elem)
   {
      return list.contains(elem);
   }
   
   public int indexOf(T elem)
   {
      return list.indexOf(elem);
   }
   
   public int lastIndexOf(T elem)
   {
      return list.lastIndexOf(elem);
   }
   
   public void invalidate(int index)
   {
      // Fires a one-row change so views repaint that row without structural updates.
      fireContentsChanged(this, index, index);
   }
   
   public boolean remove(T obj)
   {
      // The index is taken before removal because afterwards the element may no longer be found at
      // that place; no event is fired when it was absent.
      int index = indexOf(obj);
      boolean rv = list.remove(obj);
      if (index >= 0)
      {
         fireIntervalRemoved(this, index, index);
      }
      return rv;
   }
   
   public String toString()
   {
      return list.toString();
   }
   
   public T get(int index)
   {
      return list.get(index);
   }
   
   public T remove(int index)
   {
      // The element is read first so it can be returned after removal.
      T rv = list.get(index);
      list.remove(index);
      fireIntervalRemoved(this, index, index);
      return rv;
   }
   
   /**
    * Both ends are inclusive; fromIndex equal to toIndex removes one row.
    */
   public void removeRange(int fromIndex, int toIndex)
   {
      if (fromIndex > toIndex)
      {
         throw new IllegalArgumentException("fromIndex must be <= toIndex");
      }
      // Removing from the top down keeps the lower indexes valid, e.g. 2..4 removes rows 4, 3,
      // then 2, followed by one event for the whole range.
      for (int i = toIndex; i >= fromIndex; --i)
      {
         list.remove(i);
      }
      fireIntervalRemoved(this, fromIndex, toIndex);
   }
   
   public final void setSelectionModel(ListSelectionModel selectionModel)
   {
      this.selectionModel = selectionModel;
   }
   
   public IUndoableTransferResult transfer(int indexes[], final DelegateListModel<T> target, int destination, final ITransferManager.ETransferType transferType)
   {
      // A destination of -1 means there is no drop site and always sends the call down the model's
      // own path below.
      if (list instanceof ITransferDelegate
          &&
         target.list instanceof ITransferDelegate
         &&
         destination != -1)
      {
         final ITransferDelegate<Thumbnail> src = (ITransferDelegate<Thumbnail>)list;
         final ITransferDelegate<Thumbnail> dst = (ITransferDelegate<Thumbnail>)target.list;
         
         // The first argument is true for a copy and false for a move.
         final ISimpleUndoableEdit edit = src.transfer(transferType == ETransferType.COPY, dst, indexes, destination);
         
         // a move down within the same list lands below the moved rows' old places
         int first = destination;
         if (this == target && transferType == ETransferType.MOVE) for (int i : indexes) if (i < destination) --first;
         // Example: moving rows 1 and 2 to destination 5 in the same list gives first = 3, so the
         // interval is 3..4.
         final Interval interval = new Interval(first, first+indexes.length-1);
         
         return new IUndoableTransferResult()
         {
            public final Interval getInterval()
            {
               return interval;   
            }
            
            public final void undo()
            {
               edit.undo();
            }
            
            public final void redo()
            {
               edit.redo();
            }
            
            public final boolean isNOOP()
            {
               return edit.isNOOP();
            }
         };
      }
      
      ITransferManager<T> smanager = list.getManager();
      ITransferManager<T> tmanager = target.list.getManager();
            
      // Each manager is told which model is on the other side of the transfer.
      smanager.onStartTransfer(target);
      tmanager.onStartTransfer(this);
      
      // Build the list of intervals involved in this transfer operation
      Arrays.sort(indexes);
      
      // Arrays.sort above reorders the caller's array in place, and the undo result later relies
      // on that ascending order.
      List<Interval> intervals = new ArrayList<>();
      
      int start = -1;
      int end = -1;
      int count = 0;
      // Example: indexes {4, 1, 2, 7} sort to {1, 2, 4, 7} and give intervals [1,2], [4,4] and
      // [7,7], with count 4; a repeat of an interval's start is skipped.
      for (int i=0; i<indexes.length; ++i)
      {
         final int current = indexes[i];
         if (start == -1)
         {
            end = current;
            start = current;
         }
         else if (current == end+1)
         {
            ++end;
         }
         else if (current == start)
         {
            // Duplicate of the interval start; ignored
         }
         else
         {
            Interval iv = new Interval(start, end);
            intervals.add(iv);
            
            count += iv.getCount();
            
            end = start = current;
         }
      }
      // Adds the run still open at the end; an empty index array gives no intervals and a count of
      // 0.
      if (start != -1)
      {
         Interval iv = new Interval(start, end);
         intervals.add(iv);
         
         count += iv.getCount();         
      }
      
      // Moving a single interval onto itself within the same list is a no-op
      if (this == target &&
            transferType == ETransferType.MOVE &&
            destination != -1 &&
            intervals.size() == 1 &&
            intervals.get(0).getStart() <= destination &&
            destination <= intervals.get(0).getEnd() + 1)
      {
         // A single run dropped inside itself or right after it leaves the order as it was, e.g.
         // rows 3..5 dropped at 3 through 6; callers must handle this null result.
         return null;
      }
      
      // Collect a list of the items involved in this transfer operation
      List<T> items = new ArrayList<>(count);
      // Items are gathered in ascending index order, the order in which they will be inserted.
      for (Interval iv: intervals)
      {
         for (int i=iv.getStart(); i<=iv.getEnd(); ++i)
         {
            items.add(list.get(i));
         }
      }
      
      
      // The requested drop index is kept for redo, while destination may shrink below.
      int orgDestination = destination;
      
      // If we are moving then we need to remove the items from the source list
      if (transferType == ETransferType.MOVE)
      {
         smanager.onBeforeRemove(items);
         // Remove each item from the source         
         for (int i=intervals.size()-1; i>=0; --i)
         {
            Interval iv = intervals.get(i);
            for (int j=iv.getEnd(); j>=iv.getStart(); --j)
            {
               list.remove(j);
               
               // Removing an item before the drop site in the same list shifts the drop site down
               if (j < orgDestination && this == target)
               {
                  // Example: moving rows 1 and 2 to destination 5 in the same list ends with
                  // destination 3.
                  --destination;
               }
            }
            
            fireIntervalRemoved(this, iv.getStart(), iv.getEnd());
         }
         // Notify the source that we have removed the specified items
         smanager.onAfterRemove(items);
      }
      
      // Notify the manager that we are at it again (this time for inserting into the target model)
      boolean copy = transferType == ETransferType.COPY;
      tmanager.onBeforeAdd(items, copy);
      
      // With destination -1 nothing is inserted, so a move only deletes the rows from the source.
      if (destination >= 0)
      {
         if (destination == target.list.size())
         {
            // Append to the end of the list
            for (T item : items)
            {
               target.list.add(item);
            }
         }
         else
         {
            // Insert into the middle of the list
            for (int i=items.size()-1; i>=0; --i)
            {
               // Inserting at the same index from the last item to the first leaves the items in
               // their original order.
               target.list.add(destination, items.get(i));
            }
         }
      }

      // Tell the manager that we are done adding the items (i.e. transfer over)
      tmanager.onAfterAdd(items);
      // The target's transfer ends before the source's, and the add event is fired only after
      // both.
      tmanager.onEndTransfer();
      
      smanager.onEndTransfer();
      
      if (destination != -1)
      {
         // The added range spans count rows from the adjusted destination.
         target.fireIntervalAdded(target, destination, destination + count - 1); // Fire interval added for target
      }
      
      // Return an UNDO/REDO transfer result
      return new MyUndoableTransferResult(items, indexes, target, orgDestination, destination, transferType);
   }
   
   public IUndoableTransferResult transfer(int index, DelegateListModel<T> target, int destination, ETransferType transferType)
   {
      // Passing the index twice still gives a single interval, because the repeat of the start is
      // skipped.
      return transfer(new int[]{index, index}, target, destination, transferType);
   }

   public IUndoableTransferResult transfer(int start, int end, DelegateListModel<T> target, int destination, ETransferType transferType)
   {
      // Both ends are inclusive, e.g. 2 and 4 give {2, 3, 4}; end must be at least start - 1.
      int[] indexes = new int[end - start + 1];
      for (int i = 0; i < indexes.length; ++i) indexes[i] = start + i;
      return transfer(indexes, target, destination, transferType);
   }

   /**
    * Result of the model's own transfer path, holding what undo and redo need: the moved items,
    * the sorted source indexes, the target, and both the requested and the adjusted drop index.
    */
   private class MyUndoableTransferResult implements IUndoableTransferResult
   {
      public final Interval getInterval()
      {
         return interval;
      }
      
      public final void undo()
      {
         // First removes the inserted block from the target, last row first, at the adjusted
         // destination where transfer put it.
         if (destination != -1)
         {
            final int start = destination;
            final int end = destination + items.size() - 1;
            for (int i=end; i>=start; --i)
            {
               target.list.remove(i);
            }

            target.fireIntervalRemoved(target, start, end);
         }
         
         if (transferType == ETransferType.MOVE)
         {
            assert indexes.length == items.size() : "Item count mismatch";
            if (selectionModel != null)
            {
               selectionModel.clearSelection();
            }
            // Reinserting in ascending index order puts each item back at its old row, because the
            // rows before it are already restored, e.g. moved rows {1, 3} go back at 1 and then at
            // 3.
            for (int i=0; i<items.size(); ++i)
            {
               list.add(indexes[i], items.get(i));
               fireIntervalAdded(DelegateListModel.this, indexes[i], indexes[i]);
               if (selectionModel != null)
               {
                  selectionModel.addSelectionInterval(indexes[i], indexes[i]);
               }
            }
         }
         
         // Only the source list's manager is told that an undo finished.
         list.getManager().onAfterUndo();
      }
      
      public final void redo()
      {
         @SuppressWarnings("unchecked")
         MyUndoableTransferResult result = (DelegateListModel<T>.MyUndoableTransferResult)transfer(indexes, target, orgDestination, transferType);
         // Takes the items gathered by the new run, which undo will use next.
         items = result.items;
      }
      
      public final boolean isNOOP()
      {
         // A move that changes nothing returns null from transfer instead of a result, so this
         // result always stands for a real change.
         return false;
      }
      
      MyUndoableTransferResult(List<T> items, int indexes[], DelegateListModel<T> target, int orgDestination, int destination, ETransferType transferType)
      {
         this.items = items;
         // The interval is based on the adjusted destination, where the rows actually landed.
         this.interval = new Interval(destination, destination+items.size()-1);
         this.indexes = indexes;
         this.target = target;
         this.orgDestination = orgDestination;
         this.destination = destination;
         this.transferType = transferType;
      }
      
      private List<T> items;
      
      private Interval interval;
      
      private int indexes[];
      private DelegateListModel<T> target;
      /**
       * Drop index as requested, before it was adjusted for rows removed above it.
       */
      private int orgDestination;
      /**
       * Drop index after adjusting for removed rows above it, or -1 when nothing was inserted.
       */
      private int destination;
      private ETransferType transferType;
      
   }
   
   public DelegateListModel(IList<T> delegate)
   {
      this.list = delegate;
   }
   
   private IList<T> list;
   /**
    * Null until setSelectionModel is called; undo checks for null before touching it.
    */
   private ListSelectionModel selectionModel;
}
