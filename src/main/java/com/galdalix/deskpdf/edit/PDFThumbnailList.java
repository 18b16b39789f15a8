/*
 * Keeps a list of page thumbnails in step with the pages of a PDF document and lets drag-and-drop
 * move or copy pages within or between documents. Outside a transfer (peer is null), add and
 * remove change the document at once. Between onStartTransfer and onEndTransfer they only record
 * work in nodesToRemove and nodesToAdd. onEndTransfer then copies added pages from the peer
 * document, deletes removed pages and inserts the copies. Each thumbnail holds a one-based page
 * number, and renumberPages resets it to list position plus one after changes. The busy flag is
 * set during document edits, and assertions require it to be clear when an edit begins.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.dnd.DelegateListModel;
import com.galdalix.deskpdf.dnd.Thumbnail;
import com.galdalix.deskpdf.dnd.ThumbnailManager;
import com.galdalix.deskpdf.dnd.ThumbnailsList;
import com.galdalix.deskpdf.dnd.model.IList;
import com.galdalix.deskpdf.dnd.model.ITransferDelegate;
import com.galdalix.deskpdf.dnd.model.ITransferManager;
import com.galdalix.deskpdf.undo.ISimpleUndoableEdit;

import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDPageNode;
import de.intarsys.pdf.pd.PDPageTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Serves as the list model, the transfer manager and its own transfer delegate, so getManager
 * returns this object.
 */
public class PDFThumbnailList implements IList<Thumbnail>, ITransferManager<Thumbnail>, ITransferDelegate<Thumbnail> {
    /**
     * The list is filled at once from the support's page count, so support must be usable before
     * the constructor returns.
     */
    public PDFThumbnailList(ThumbnailsList thumbnailsList, PDFDataObject.ThumbnailSupport support) {
        this.thumbnailsList = thumbnailsList;
        this.support = support;
        reloadThumbnails();
    }

    /**
     * Only the rendering of the thumbnail at this index is invalidated; the thumbnail stays in the
     * list.
     */
    public final void invalidate(int index) {
        PDFThumbnail pt = (PDFThumbnail) list.get(index).getThumbnail();
        pt.invalidate();
    }

    /**
     * Clearing the list after invalidating lets reloadThumbnails rebuild it from empty.
     */
    public final void invalidate() {
        for (Thumbnail t: list) {
            PDFThumbnail pt = (PDFThumbnail) t.getThumbnail();
            pt.invalidate();
        }
        list.clear();
    }

    /**
     * Disposes each thumbnail's rendering object and sets the transfer lists, peer, support and
     * thumbnailsList to null, so methods that read those fields cannot run afterwards.
     */
    public final void dispose() {
        nodesToAdd.clear();
        nodesToAdd = null;
        nodesToRemove.clear();
        nodesToRemove = null;
        peer = null;
        
        for (Thumbnail t: list) {
            PDFThumbnail pt = (PDFThumbnail) t.getThumbnail();
            pt.dispose();
        }
        list.clear();
        support = null;
        thumbnailsList = null;
    }

    public final boolean isBusy() {
        return busy;
    }

    public final int getMaxThumbnailWidth() {
        return PDFDataObject.PAGE_THUMBNAIL_WIDTH;
    }

    /**
     * Builds one thumbnail per page, numbered from 1; for a 3-page document the thumbnails for
     * pages 1, 2 and 3 sit at indexes 0, 1 and 2, and a document with no pages leaves the list
     * empty.
     */
    public final void reloadThumbnails() {
        invalidate();
        for (int i = 1; i <= support.getPageCount(); i++) {
            list.add(createThumbnail(i));
        }
    }

    /**
     * Deep-copies the page's COS object through map, and onEndTransfer passes the same map for
     * every page in one batch. MediaBox, CropBox and Rotate may be inherited from parent nodes in
     * a PDF page tree, so when the copy has none of its own it gets the values read from the
     * source page, which keeps its geometry once it sits in another tree.
     */
    private static PDPage copyPage(PDPage src, HashMap map, boolean removeAnnotations) {
        PDPage newPage = (PDPage) PDPage.META.createFromCos(src.cosGetObject().copyDeep(map));
        if (!newPage.cosHasField(de.intarsys.pdf.pd.PDPage.DK_MediaBox)) {
            if (src.getMediaBox() != null) {
                newPage.setMediaBox(src.getMediaBox().copy());
            }
        }
        if (!newPage.cosHasField(de.intarsys.pdf.pd.PDPage.DK_CropBox)) {
            if (src.getCropBox() != null) {
                newPage.setCropBox(src.getCropBox().copy());
            }
        }
        if (!newPage.cosHasField(PDPageNode.DK_Rotate)) {
            newPage.setRotate(src.getRotate());
        }
        if (removeAnnotations) {
            if (newPage.getAnnotations() != null) {
                // The annotations are copied into a separate list first because removeAnnotation
                // changes the page's own annotation collection while it is being walked.
                Collection<PDAnnotation> annots = new LinkedList();
                annots.addAll(newPage.getAnnotations());
                for (PDAnnotation annot : annots) {
                    newPage.removeAnnotation(annot);
                }
            }
        }
        return newPage;
    }

    /**
     * Converts zero-based list indexes to one-based page numbers, so {0, 2} becomes [1, 3]. It
     * returns a DocAssembly edit from this document to the target's; the target must be a
     * PDFThumbnailList because of the cast.
     */
    public final ISimpleUndoableEdit transfer(boolean copy, ITransferDelegate<Thumbnail> target, int[] indexes, int targetPage) {
        List<Integer> iindexes = new ArrayList<Integer>(indexes.length);
        for (int i = 0; i < indexes.length; i++) {
            iindexes.add(indexes[i] + 1);
        }
        return new DocAssembly(copy, support.getDataObject(), ((PDFThumbnailList) target).support.getDataObject(), iindexes, targetPage, true);
    }

    public final ITransferManager<Thumbnail> getManager() {
        return this;
    }

    public final int size() {
        return list.size();
    }

    public final Thumbnail get(int index) {
        return list.get(index);
    }

    public final boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * The read-only view keeps callers from removing through the iterator, which would skip the
     * document update done by remove.
     */
    public final Iterator<Thumbnail> iterator() {
        return Collections.unmodifiableList(list).iterator();
    }

    public final Thumbnail[] toArray(Thumbnail[] store) {
        return list.toArray(store);
    }

    public final boolean contains(Thumbnail elem) {
        return list.contains(elem);
    }

    public final int indexOf(Thumbnail elem) {
        return list.indexOf(elem);
    }

    public final int lastIndexOf(Thumbnail elem) {
        return list.lastIndexOf(elem);
    }

    /**
     * Outside a transfer this appends a page to the document at once. Inside a transfer it is
     * allowed only between onBeforeAdd and onAfterAdd; otherwise it throws IllegalStateException.
     * There it only records the thumbnail.
     */
    public final void add(Thumbnail obj) {
        if (peer == null) {
            addNodeImmediate(-1, obj);
        } else {
            // transfer
            if (!inAdd) {
                throw new IllegalStateException("Adding only supported in the context of block " + "transfer add operation.");
            }
            nodesToAdd.add(obj);
        }
    }

    public final void add(int index, Thumbnail obj) {
        if (peer == null) {
            addNodeImmediate(index, obj);
        } else {
            // transfer
            if (!inAdd) {
                throw new IllegalStateException("Adding only supported in the context of block " + "transfer add operation.");
            }
            // Every indexed add in one transfer must target the same index. Each one goes to the
            // front of nodesToAdd, so adds arriving as A, B, C are recorded as C, B, A.
            if (addIndex == -1) {
                addIndex = index;
            } else if (addIndex != index) {
                throw new IllegalArgumentException("Block transfer add operations must insert to same index.");
            }
            nodesToAdd.add(0, obj);
        }
    }

    /**
     * Outside a transfer this deletes page index+1 from the document at once, then drops the
     * thumbnail and renumbers. Inside a transfer it records the index and drops the thumbnail
     * without renumbering, so the other thumbnails keep their old page numbers until
     * onEndTransfer.
     */
    public final void remove(int index) {
        if (peer == null) {
            assert !busy : "Bad state";
            busy = true;

            try {
                Set<PDPage> pagesToRemove = new HashSet();

                PDFDataObject myDO = (PDFDataObject) support.getDataObject();
                pagesToRemove.add(myDO.getPage(index + 1).getPage());

                myDO.deletePages(pagesToRemove);

                myDO.sendDocPagesUpdatedEvent();
            } finally {
                busy = false;
            }
        } else { // we're in transfer
            nodesToRemove.add(index);

            PDFThumbnail thumbnail = (PDFThumbnail)list.get(index).getThumbnail();

            // cache the page as we're going to be removing it since it is being moved
            thumbnail.cachePage();
        }

        list.remove(index);
        if (peer == null) {
            renumberPages();
        }
    }

    /**
     * Returns false with no change when the thumbnail is absent; only the first occurrence is
     * removed.
     */
    public final boolean remove(Thumbnail obj) {
        int index = list.indexOf(obj);
        if (index == -1) {
            return false;
        }

        remove(index);
        return true;
    }

//=============================================================================
//
// ITRansferDelegate<Thumbnail> Methods
//
//=============================================================================
    public final void onStartTransfer(DelegateListModel<Thumbnail> peer) {
        // A non-null peer switches add and remove into recording mode until onEndTransfer sets it
        // back to null.
        this.peer = peer;
    }

    public final void onBeforeRemove(List<Thumbnail> list) {
        inRemove = true;
        nodesToRemove.clear();
    }

    public final void onAfterRemove(List<Thumbnail> list) {
        inRemove = false;
    }

    public final void onBeforeAdd(List<Thumbnail> list, boolean copy) {
        inAdd = true;
        // -1 means no target index yet; it stays -1 when only add(obj) is used, and onEndTransfer
        // then appends.
        addIndex = -1;
        nodesToAdd.clear();
    }

    public final void onAfterAdd(List<Thumbnail> list) {
        inAdd = false;
    }

    /**
     * Returns at once if no transfer was started. Otherwise the steps run in order: copy added
     * pages out of the peer document, delete recorded pages, insert the copies and renumber.
     */
    public final void onEndTransfer() {
        if (peer == null) {
            return;
        }

        assert !busy : "Bad state";
        busy = true;
        try {
            PDFDataObject myDO = (PDFDataObject) this.support.getDataObject();
            // The peer's list must be a PDFThumbnailList, since its support gives the document
            // that added pages come from.
            PDFDataObject peerDO = (PDFDataObject)((PDFThumbnailList)peer.getList()).support.getDataObject();
            
            PDDocument myDoc = myDO.pdGetDoc();
            PDDocument peerDoc = peerDO.pdGetDoc();

            PDPageTree myTree = myDoc.getPageTree();
            PDPageTree peerTree = peerDoc.getPageTree();

            PDPageTree newTree = null;

            // All added pages go into one new page tree in nodesToAdd order. Each is looked up in
            // the peer document by the page number its thumbnail still holds, and is copied with
            // annotations removed.
            if (nodesToAdd.size() > 0) {
                newTree = (PDPageTree) PDPageTree.META.createNew();

                HashMap map = new HashMap();
                for (Thumbnail t : nodesToAdd) {
                    PDFThumbnail pt = (PDFThumbnail) t.getThumbnail();

                    PDPage src = peerDO.getPage(pt.getPageNumber()).getPage();

                    boolean removeAnnotations = true;
                    PDPage copy = copyPage(src, map, removeAnnotations);

                    newTree.addNode(copy);
                }
            }
            if (nodesToRemove.size() > 0) {
                int orgDestination = addIndex;

                Set<PDPage> pagesToRemove = new HashSet();

                // All PDPage objects are collected before anything is deleted, and then they are
                // deleted as one set. Deleting one page at a time by number would shift the
                // numbers of the later pages.
                for (Integer ii : nodesToRemove) {
                    int pageIndex = ii.intValue();
                    PDPage page = myDO.getPage(pageIndex + 1).getPage();
                    pagesToRemove.add(page);
                }

                myDO.deletePages(pagesToRemove);

                myDO.sendDocPagesUpdatedEvent();
            }
            // Insert the new nodes after deleting old nodes since addIndex value may not be valid after
            // deleting pages from the document
            if (null != newTree) {
                // With no index, the tree goes after the last remaining page; list.size() already
                // reflects the removals. With 4 thumbnails left and 2 added, the tree goes after
                // page 4 and thumbnails for pages 5 and 6 are appended.
                if (addIndex == -1) {
                    int pageNum = list.size();
                    myDO.insertNodeAfter(pageNum, newTree);

                    for (int i = 1; i <= nodesToAdd.size(); i++) {
                        Thumbnail t = createThumbnail(pageNum + i);
                        list.add(t);
                    }
                } else {
                    // With addIndex 1 and 3 added pages, the tree goes after page 1. Thumbnails
                    // for pages 4, 3 and 2 are each inserted at index 1, which leaves pages 2, 3,
                    // 4 at indexes 1 to 3.
                    int pageNum = addIndex;
                    myDO.insertNodeAfter(pageNum, newTree);

                    for (int i = nodesToAdd.size(); i >= 1; i--) {
                        Thumbnail t = createThumbnail(pageNum + i);
                        list.add(addIndex, t);
                    }
                }

                myDO.sendDocPagesUpdatedEvent();
            }
            
            // Needed because removals during the transfer left stale page numbers on the remaining
            // thumbnails.
            renumberPages();

            nodesToAdd.clear();
            nodesToRemove.clear();
        } finally {
            busy = false;
            // Cleared in finally, so even after a failure later add and remove calls go back to
            // changing the document at once.
            peer = null;
        }
    }

    /**
     * After an undo, list positions may no longer match the page numbers the thumbnails hold.
     */
    public final void onAfterUndo() {
        // renumber to be sure
        renumberPages();
    }

//=============================================================================
//
// Implementation
//
//=============================================================================
    private static ThumbnailManager manager = new ThumbnailManager();
    private ThumbnailsList thumbnailsList;
    private PDFDataObject.ThumbnailSupport support;

    /**
     * pageNumber is one-based; the static manager is shared by the thumbnails of every list.
     */
    private Thumbnail createThumbnail(int pageNumber) {
        PDFThumbnail thumbnail = new PDFThumbnail(support, pageNumber);
        return new Thumbnail(thumbnail, thumbnailsList, manager);
    }

    /**
     * index -1 means append. pageNum counts the pages before the insertion point, and the page
     * goes after page pageNum. For index 2 it becomes page 3 and its thumbnail goes to list index
     * 2.
     */
    private void addNodeImmediate(int index, Thumbnail t) {
        assert !busy : "Bad state";
        busy = true;
        try {
            PDFDataObject myDO = (PDFDataObject) this.support.getDataObject();
            PDFThumbnail pt = (PDFThumbnail) t.getThumbnail();

            // undo will add the page back using the ThumbnailList which will not have the cached page
            // so if a cached page is present, use it.. mostly used for UNDO situations
            PDPage src = null;
            // A page cached by a transfer remove is reinserted as is and released, so it is used
            // only once.
            if (null != pt.getCachedPage()) {
                src = pt.getCachedPage();

                pt.releaseCachedPage();
            } else {
                src = myDO.getPage(pt.getPageNumber()).getPage();
                // no cached page so copy this page
                HashMap map = new HashMap();

                // DO NOT remove annotations.  Users must deal with annotations when using move operations
                // since annotations are still related to the parent page
                boolean removeAnnotations = false;
                src = copyPage(src, map, removeAnnotations);
            }

            int pageNum = (index == -1 ? list.size() : index);
            myDO.insertNodeAfter(pageNum, src);
            myDO.sendDocPagesUpdatedEvent();

            Thumbnail nt = createThumbnail(pageNum + 1);
            if (index == -1) {
                list.add(nt);
            } else {
                list.add(pageNum, nt);
            }
        } finally {
            busy = false;
        }
    }

    /**
     * After renumberPages, index i holds the thumbnail for page i+1.
     */
    private List<Thumbnail> list = new ArrayList<Thumbnail>();
    private DelegateListModel<Thumbnail> peer;
    private boolean inRemove;
    private boolean busy;
    /**
     * Zero-based list indexes recorded by remove during a transfer, applied in onEndTransfer.
     */
    private List<Integer> nodesToRemove = new ArrayList<Integer>();
    private boolean inAdd;
    private int addIndex;
    private List<Thumbnail> nodesToAdd = new ArrayList<Thumbnail>();

    /**
     * Sets each thumbnail's page number to its position plus one, e.g. the thumbnail at index 0
     * gets page 1.
     */
    private void renumberPages() {
        for (int i = 0; i < list.size(); i++) {
            PDFThumbnail thumbnail = (PDFThumbnail) list.get(i).getThumbnail();
            thumbnail.setPageNumber(i + 1);
        }
    }
}
