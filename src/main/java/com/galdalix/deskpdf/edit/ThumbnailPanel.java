/*
 * Shows a document's pages as a scrolling list of thumbnails and keeps the list's selection in
 * step with a 1-based current page. Selection changes are broadcast to registered listeners as
 * events whose ID is the page number. Events from the thumbnail support reload the list, restore
 * the selection, or delete a page as an undoable move. The locked flag silences broadcasts from
 * the selection listener while reload rebuilds the list, and reload then sends one corrected page
 * itself.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.dnd.DelegateListModel;
import com.galdalix.deskpdf.dnd.SwingDragImages;
import com.galdalix.deskpdf.dnd.Thumbnail;
import com.galdalix.deskpdf.dnd.ThumbnailsList;
import com.galdalix.deskpdf.dnd.model.DndUndoableTransferResultUndoable;
import com.galdalix.deskpdf.dnd.model.ITransferManager;
import com.galdalix.deskpdf.dnd.model.IUndoableTransferResult;
import com.galdalix.deskpdf.undo.DefaultSimpleUndoableEdit;
import com.galdalix.deskpdf.undo.IUndoRedoManagerManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class ThumbnailPanel extends JPanel {

  private IUndoRedoManagerManager manager;
  private ThumbnailsList list;
  private PDFDataObject.ThumbnailSupport support;

  ThumbnailPanel(final IUndoRedoManagerManager manager, final PDFDataObject.ThumbnailSupport support) {

    SwingDragImages.INIT();

    this.manager = manager;
    this.support = support;

    support.addListener( new MyNotifierListener() );

    setLayout(new BorderLayout());

    list = new ThumbnailsList(this.manager);

    // The list model wraps the PDFThumbnailList. getPDFThumbnailList later unwraps it with casts
    // that rely on this exact model.
    final DelegateListModel<Thumbnail> listModel = new DelegateListModel<Thumbnail>(new PDFThumbnailList(list, this.support));
    list.setModel(listModel);
    listModel.setSelectionModel(list.getSelectionModel());

    list.addListSelectionListener(new ListSelectionListener() {
      public final @Override void valueChanged(final ListSelectionEvent lse) {
        onSelectionChanged();
      }});
    final JScrollPane sp = new JScrollPane(list);
    add(sp, BorderLayout.CENTER);
  }

  final void addListener(final Notifier.Listener listener) {
    notifier.addListener(listener);
  }

  final int getMaxThumbnailWidth() {
    // Adds a fixed 16 pixels to the widest thumbnail width.
    return getPDFThumbnailList().getMaxThumbnailWidth() + 16;
  }

  final void setCurrentPage(final int pageNumber) {
    // Ignores the page already current and any number outside 1 to the page count.
    // setSelectedIndex fires the selection listener synchronously, so onSelectionChanged already
    // stores the page and broadcasts it unless a reload holds the lock.
    if (pageNumber != currentPage && pageNumber >= 1 && pageNumber <= support.getPageCount() ) {
      list.setSelectedIndex(pageNumber - 1);
      list.ensureIndexIsVisible(pageNumber - 1);
      currentPage = pageNumber;
    }
  }

  final void onEditModeChanged() {
    // Dragging is allowed in every mode except Reader, and in Reader only during the editor trial.
    list.setDragEnabled(ModuleLifecycle.getCurrentMode() != ModuleLifecycle.Mode.Reader || ModuleLifecycle.isInEditorTrialMode());
  }

  final void release() {
    getPDFThumbnailList().invalidate();
  }

  /**
   * After dispose the fields are null, so no other method may be called on this panel.
   */
  final void dispose() {
    getPDFThumbnailList().dispose();
    notifier.clear();
    notifier = null;
    support = null;
    list = null;
    manager = null;
    removeAll();
  }

  private Notifier notifier = new Notifier();
  private int currentPage = -1;

  private PDFThumbnailList getPDFThumbnailList() {
    final DelegateListModel<Thumbnail> listModel = (DelegateListModel<Thumbnail>)list.getModel();
    return (PDFThumbnailList)listModel.getList();
  }

  private class MyNotifierListener implements Notifier.Listener { public final void actionPerformed(final ActionEvent e) {
    if (e.getID() == PDFDataObject.ThumbnailSupport.PAGE_UPDATED_EVENT) {
      final int sel = list.getSelectedIndex();
      reload();
      // Restores the selection index that was current before the reload.
      list.setSelectedIndex(sel);
    } else
    if (e.getID() == PDFDataObject.ThumbnailSupport.DOC_PAGES_UPDATED_EVENT) {
      reload();

    } else
    if (e.getID() == PDFDataObject.ThumbnailSupport.DELETE_CURRENT_PAGE) {
      // delete page: the action command holds the 1-based page number
      final int page = Integer.parseInt(e.getActionCommand());
      // Out-of-range numbers are ignored. The page is moved out of the list model at its 0-based
      // index. The transfer result is wrapped in an undoable edit named Delete Page and registered
      // with the undo manager, so the deletion can be undone.
      if (page >= 1 && page <= support.getPageCount()) {
        final DelegateListModel listModel = (DelegateListModel)list.getModel();
        final IUndoableTransferResult result = listModel.transfer(
          new int[] { page - 1 },
          listModel,
          -1,
          ITransferManager.ETransferType.MOVE);
          final DndUndoableTransferResultUndoable u = new DndUndoableTransferResultUndoable(result, manager, "Delete Page");
          manager.add(this, new DefaultSimpleUndoableEdit(u));
      }

    }
  }}

  private void onSelectionChanged() {
    // getSelectedIndex returns -1 when nothing is selected, so page 0 means no selection and is
    // ignored.
    int page = list.getSelectedIndex() + 1;
    if (page == 0) return;
    if (page != currentPage) {
      currentPage = page;
      if (!locked) broadcastCurrentPageChange(page);
    }
  }

  private void broadcastCurrentPageChange(final int page) {
    // The event's ID field carries the page number itself, alongside a fixed command string.
    notifier.actionPerformed(new ActionEvent(
      this,
      page,
      "setCurrentPage"));
  }

  private boolean locked = false;

  private void reload() {
    // Guards against reentry, so selection events fired during the reload see locked and do not
    // broadcast. The finally block resets the flag on every exit, including the early return while
    // the thumbnail list is busy.
    if (locked) return;
    locked = true;
    try {
      final PDFThumbnailList tlist = getPDFThumbnailList();
      if (tlist.isBusy()) return;
      final DelegateListModel<Thumbnail> listModel = (DelegateListModel<Thumbnail>)list.getModel();
      tlist.reloadThumbnails();
      // toggle the orientation twice to force a relayout
      list.setLayoutOrientation(list.getLayoutOrientation() == JList.VERTICAL ? JList.HORIZONTAL_WRAP : JList.VERTICAL);
      list.setLayoutOrientation(list.getLayoutOrientation() == JList.VERTICAL ? JList.HORIZONTAL_WRAP : JList.VERTICAL);

      // After the reload one page is broadcast, clamped to the new page count: with page 10
      // current and 8 pages left, page 8 is sent.
      final int newPageCount = support.getPageCount();
      if (currentPage < 1) {
        // nothing selected yet: there is no page to broadcast
      } else if (newPageCount >= currentPage) {
        broadcastCurrentPageChange(currentPage);
      } else {
        broadcastCurrentPageChange(newPageCount);
      }
      list.repaint();
    } finally {
      locked = false;
    }
  }
}
