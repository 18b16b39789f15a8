/*
 * Registers a copy-only drop target on the component that accepts only file lists and passes the
 * dropped files to the listener as an array.
 */
package com.galdalix.activation;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Makes a component accept files dragged onto it from the desktop and hands them to a listener.
 */
public class FileDrop {

  /** Receives the files dropped on the component. */
  public interface Listener {
    void filesDropped(File[] files);
  }

  public FileDrop(Component c, final Listener listener) {
    // The DropTarget constructor installs itself on the component and is active from the start, so
    // no reference to it is kept.
    new DropTarget(c, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
      @Override
      public void dragEnter(DropTargetDragEvent e) {
        if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          e.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
          e.rejectDrag();
        }
      }

      @Override
      public void drop(DropTargetDropEvent e) {
        // The drop is checked again because the data offered can differ from what dragEnter saw.
        if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          e.rejectDrop();
          return;
        }
        e.acceptDrop(DnDConstants.ACTION_COPY);
        try {
          List<?> list = (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
          File[] files = list.toArray(new File[0]);
          // The drop is reported as complete before the listener runs, so the drag source is
          // released even if the listener takes a long time.
          e.dropComplete(true);
          listener.filesDropped(files);
        } catch (Exception ex) {
          // When reading the file list fails, the drop is reported as failed and the listener is
          // not called.
          e.dropComplete(false);
        }
      }
    }, true);
  }
}
