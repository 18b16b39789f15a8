/*
 * Copies or moves pages between two PDF documents, or within one, as an undoable edit whose page
 * work runs on a SwingWorker while a progress dialog is shown. redo() collects the source pages,
 * deletes them for a move, then deep copies them through a map that keeps other pages and
 * unrelated form fields out of the copy. It inserts the result as one page tree after the target
 * page and hangs any copied form field roots under a new intermediate field in the target
 * AcroForm. undo() deletes that inserted range from the target and, for a move, reinserts the
 * saved source pages. Both share the static IN_ASSEMBLY flag and the progressDialog field, and
 * undo reads targetPageNumberPostAssy and sourcePages, which only redo sets, so undo needs a prior
 * redo.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.dnd.model.Interval;
import com.galdalix.deskpdf.undo.DefaultSimpleUndoable;
import com.galdalix.swingapp.widget.UndecoratedProgressDialog;

import de.intarsys.pdf.cos.COSDictionary;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSNull;
import de.intarsys.pdf.cos.COSObject;
import de.intarsys.pdf.cos.COSString;
import de.intarsys.pdf.pd.PDAFIntermediateNode;
import de.intarsys.pdf.pd.PDAcroForm;
import de.intarsys.pdf.pd.PDAcroFormField;
import de.intarsys.pdf.pd.PDAcroFormNode;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDPageNode;
import de.intarsys.pdf.pd.PDPageTree;
import de.intarsys.pdf.pd.PDResources;
import de.intarsys.pdf.pd.PDWidgetAnnotation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.openide.windows.WindowManager;

final class DocAssembly extends DefaultSimpleUndoable {

    // true while a copy/move (or its undo) is running
    public static boolean IN_ASSEMBLY;
    
    boolean                  isCopy;                     // isMove == !isCopy

    private IPDFDataObject        sourcePdfData;
    private IPDFDataObject        targetPdfData;

    private PageScene        sourcePageScene;
    private PageScene        targetPageScene;

    /**
     * 1-based page numbers in the caller's order; undo also uses the list's size as the number of
     * pages to delete from the target.
     */
    private List<Integer>    sourcePageNumbers;

    /**
     * Filled by the redo worker, one entry per requested page with its original number; undo of a
     * move reinserts exactly these page objects, so this stays null until redo has run.
     */
    private List<PDFPageNumber>  sourcePages;
    
    Integer                  targetPageNumber;
    /**
     * After redo this is the 1-based page the new pages follow, which undo uses directly as the
     * 0-based index of the first inserted page.
     */
    Integer                  targetPageNumberPostAssy;
    private boolean          noop;
    
    private boolean          isPDFToAddInViewer;

    /**
     * Created on the calling thread right after the worker starts; each worker polls for it, and
     * done() hides it and sets it back to null.
     */
    UndecoratedProgressDialog progressDialog;

    /**
     * Copies or moves pages from the source document to the target document.
     * Source and target may be the same document.
     *  
     * @param isCopyIn true to copy the pages, false to move them
     * @param sourcePdfDataIn the document the pages come from
     * @param targetPdfDataIn the document the pages go to
     * @param sourcePageNumbersIn the 1-based numbers of the source pages
     * @param targetPageNumberIn the page after which the pages are inserted
     * @param isPDFToAddInViewer false if the source document is to be closed when this is finalized
     */
    public DocAssembly(final boolean isCopyIn,
            final IPDFDataObject sourcePdfDataIn, 
            final IPDFDataObject targetPdfDataIn,
            final List<Integer>  sourcePageNumbersIn,
            final Integer   targetPageNumberIn,
            final boolean   isPDFToAddInViewer) {
        super(isCopyIn ? "Copy Pages" : "Move Pages");
        this.isCopy                  = isCopyIn;
        this.isPDFToAddInViewer      = isPDFToAddInViewer;
        this.sourcePdfData           = sourcePdfDataIn;
        this.targetPdfData           = targetPdfDataIn;
        this.sourcePageNumbers       = sourcePageNumbersIn;
        this.targetPageNumber        = targetPageNumberIn;
        // adjusted as necessary after copying/moving pages in redo()
        this.targetPageNumberPostAssy= targetPageNumber;
        // Decided once from the constructor arguments; a same-document move that would not change
        // page order reports itself as a no-op.
        this.noop                    = testNOOP(isCopyIn, sourcePdfDataIn, targetPdfDataIn, sourcePageNumbersIn, targetPageNumberIn);

        // For a same-document edit the target scene covers both, so the source scene is only
        // looked up for a distinct document.
        if (sourcePdfData != targetPdfData) {
            DocEditComponent sourceDec = sourcePdfData.getDocEditComponent();
            if (null != sourceDec) {
                this.sourcePageScene     = sourceDec.getScene();
            }
        }

        DocEditComponent targetDec  = targetPdfData.getDocEditComponent();
        if (null != targetDec) {
            this.targetPageScene     = targetDec.getScene();
        }
        
    }

    @Override
    public final void redo() {
        // A copy only changes the target, while a move also deletes from the source, so only a
        // move needs the source to be open.
        if (targetPdfData.isClosing() || (!isCopy && sourcePdfData.isClosing())) {
            System.out.println("ERROR: trying to redo an operation but one or both of the PDFs are closed");
            return;
        }
        
        if (sourcePdfData != targetPdfData) {
            // When source and target are the same object the target check below covers both.
            if 
            (sourcePdfData.applySecurity() != PDFDataObject.SetRoleToOwnerResult.SUCCESS) {
                return;
            }
        }
        if (targetPdfData.applySecurity() != PDFDataObject.SetRoleToOwnerResult.SUCCESS) {
            return;
        }

        SwingWorker redoWorker = new SwingWorker<Integer, Integer>() {
            @Override
            protected Integer doInBackground() throws Exception {
                assert !SwingUtilities.isEventDispatchThread();
                try {
                    // wait for the progress dialog to be initialized
                    for (int i=0; progressDialog == null && i<10; ++i)
                    Thread.sleep(100);
                    
                    int pageCount = 0;
                    // Each page counts twice, once when collected and once when inserted, so the
                    // bar reaches 100 at the end: with 3 pages the total is 6, giving 50 after the
                    // first loop and 100 after the second. With no pages neither loop calls
                    // setProgress, so the zero total is never divided by.
                    int pagesFinishCount = 2*sourcePageNumbers.size();
                    PDDocument sourcePdDoc = sourcePdfData.pdGetDoc();
                    PDDocument targetPdDoc = targetPdfData.pdGetDoc();
                    
                    assert null != targetPdDoc : "null PDDocuments in DocAssembly";
                    
                    PDPageTree targetPageTree = targetPdDoc.getPageTree();
                    
                    // All pages are resolved against the unchanged tree before anything is
                    // deleted, so earlier deletions cannot shift later page numbers.
                    HashSet<PDPage> sourcePagesToDelete = new HashSet<PDPage>();
                    PDPageTree sourcePageTree = sourcePdDoc.getPageTree();
                    sourcePages = new ArrayList<PDFPageNumber>(sourcePageNumbers.size());
                    for (Integer pageNumber : sourcePageNumbers) {
                        assert 0 < pageNumber && pageNumber <= sourcePdfData.getPageCount() : "pageIndex out of bounds";
                        // Page numbers are 1-based, the page tree index is 0-based.
                        PDPage page = sourcePageTree.getPageAt(pageNumber-1);
                        sourcePages.add(new PDFPageNumber(page, pageNumber));
                        if (!isCopy) {
                            sourcePagesToDelete.add(page);
                        }
                        ++pageCount;
                        setProgress(100 * pageCount / pagesFinishCount);
                    }

                    // on a move within the same document, the target shifts down by
                    // each moved page that lies before it
                    targetPageNumberPostAssy = targetPageNumber;
                    // Example: moving pages 2 and 5 to after page 6 in one document lowers the
                    // target twice to 4, and after the two deletions the old page 6 is indeed page
                    // 4.
                    if (!isCopy && sourcePdfData == targetPdfData) {
                        for (PDFPageNumber sourcePage : sourcePages) {
                            if (sourcePage.getPageNumber() <= targetPageNumber) { // pages up to the target lie before the insertion point
                                targetPageNumberPostAssy = targetPageNumberPostAssy-1;
                            }
                        }
                    }
                    // Deletion comes before insertion; for a same-document move the very same page
                    // objects are reinserted below, so they must leave the tree first.
                    if (!isCopy) {
                        sourcePdfData.deletePages(sourcePagesToDelete);
                    }

                    // setup the copy map: every object mapped to NULL is left out of the deep copy,
                    // i.e. all pages not being copied and all acro fields not on the copied pages
                    Map objectMap = new HashMap();
                    final HashSet<PDAcroFormField> rootFields = new HashSet<PDAcroFormField>();
                    // Only a same-document move reuses the original page objects; a copy needs new
                    // objects, and a cross-document move needs objects belonging to the target.
                    boolean isDeepCopy = (isCopy || sourcePdfData != targetPdfData);
                    if (isDeepCopy) {
                        // Every source page is first marked NULL and the selected ones are then
                        // unmarked, so the deep copy follows the selected pages but stops at any
                        // reference to another page.
                        PDPage page = sourcePdfData.pdGetDoc().getPageTree().getFirstPage();
                        while (page != null) {
	                        objectMap.put(page.cosGetObject().getIndirectObject(), COSNull.NULL);
	                        page = page.getNextPage();
                        }
                        for (PDFPageNumber sourcePage : sourcePages) {
                            objectMap.remove(sourcePage.getPage().cosGetObject().getIndirectObject());
                        }
                        PDAcroForm acroForm = sourcePdfData.pdGetDoc().getAcroForm();
                        if (acroForm != null) {
                            // The /Parent repair must run before widgets are walked, because
                            // removeFieldsFromMap climbs the field tree through getParent.
                            for (Object f : acroForm.getFields()) {
                                if (f instanceof PDAcroFormField) {
                                	addParentToKids((PDAcroFormField) f);
                                	addFieldsToMap((PDAcroFormField) f, objectMap);
                                }
                            }
                            // Only widget annotations link to fields; unmarking each widget's
                            // field and all its ancestors lets the copy follow exactly those field
                            // chains, and the top of each chain is collected as a root.
                            for (PDFPageNumber sourcePage : sourcePages) {
                                PDAnnotation annot = sourcePage.getPage().getFirstAnnotation();
                                while (annot != null) {
                               	 	if (annot.isWidgetAnnotation()) {
	                                    PDWidgetAnnotation widgetAnnot = (PDWidgetAnnotation) annot;
	                                    removeFieldsFromMap(widgetAnnot.getAcroFormField(), objectMap, rootFields);
                               	 	}
                                    annot = sourcePage.getPage().getNextAnnotation(annot);
                                }
                            }
                        }
                    }

                    // populate the new page tree
                    PDPageTree newTree = (PDPageTree) PDPageTree.META.createNew();
                    for (PDFPageNumber sourcePage : sourcePages) {
                        PDPage newPage = sourcePage.getPage();
                        newPage.invalidateCaches();
                        if (isDeepCopy) {
                            newPage = copy(sourcePage, objectMap);
                        }
                        newTree.addNode(newPage);    
                        ++pageCount;
                        setProgress(100 * pageCount / pagesFinishCount);
                    }
                    
                    // Must use the adjusted number, because for a same-document move the pages
                    // before the target have just been deleted.
                    targetPdfData.insertNodeAfter(targetPageNumberPostAssy, newTree);
                    
                    // add any required acrofield data to the targetPdfData
                    if (isDeepCopy && !rootFields.isEmpty()) {
                        PDAcroForm sourceAF = sourcePdfData.pdGetDoc().getAcroForm();
                        PDAcroForm targetAF = targetPdfData.pdGetDoc().getAcroForm();

                        if (targetAF == null) {
                            targetAF = (PDAcroForm) PDAcroForm.META.createNew();
                            targetPdfData.pdGetDoc().setAcroForm(targetAF);
                        }
                        // Wrapping the copied roots under one new intermediate node gives their
                        // dotted full names a common prefix instead of adding them beside the
                        // target's own root fields.
                        PDAFIntermediateNode newAFTree = (PDAFIntermediateNode) PDAFIntermediateNode.META.createNew();
                        for (PDAcroFormField rootField : rootFields) {
                            // Each root was unmarked before copying, so it is present now only
                            // because the deep copy reached it through a widget's /Parent chain
                            // and recorded its copy under the source key, which is what get()
                            // returns.
                            if (objectMap.containsKey(rootField.cosGetObject().getIndirectObject())) {
                                PDAcroFormField targetField = (PDAcroFormField) PDAcroFormField.META.createFromCos((COSObject)objectMap.get(rootField.cosGetObject().getIndirectObject()));
                                newAFTree.addField(targetField);
                                // parent is set AFTER the node is added to newAFTree
                                targetField.cosGetDict().put(PDAcroFormField.DK_Parent, newAFTree.cosGetObject());
                            } else {
                                assert false : "expected to find source PDAcroFormField in objectMap but didn't";
                            }
                        }
                        // nextInt() may be negative, so the name can start with a minus sign.
                        newAFTree.setLocalName(String.valueOf(new Random().nextInt()));
                        
                        targetAF.addField(newAFTree);

                        // copy /DA, /Q, and /DR if not already there
                        DocAssembly.copyMissing(targetAF, sourceAF, objectMap);
                        
                        targetAF.invalidateCaches();
                    }
                    
                    targetPageTree.invalidateCaches();
                    
                    objectMap.clear();
                    objectMap = null;
                    sourcePagesToDelete.clear();
                } catch (Throwable ex) {
                    System.out.println("EXCEPTION in DocAssembly redo(): " + ex.getMessage());
                    ex.printStackTrace();
                }
                return 1;
            } // doInBackground()
            
            // done() runs on the event dispatch thread after doInBackground finishes, whether or
            // not it threw.
            @Override
            protected void done() {
                // reload and notify the source too when it is a different document
                if (sourcePdfData != targetPdfData) {
                    sourcePdfData.reloadNativePages();
                    sourcePdfData.sendDocPagesUpdatedEvent();
                }
                targetPdfData.reloadNativePages();
                IN_ASSEMBLY = false;
                targetPdfData.sendDocPagesUpdatedEvent();
                if (progressDialog != null) {
                    progressDialog.setVisible(false);
                    progressDialog = null;
                }
            }
        };

        // Progress events arrive on the event dispatch thread; the null check covers events before
        // the dialog exists or after done() has dropped it.
        redoWorker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (("progress".equals(evt.getPropertyName()))) {
                    if (progressDialog != null) {
                        progressDialog.getProgressBar().setValue((Integer)evt.getNewValue());
                    }
                }
            }
        });
        
        // Selections are cleared before the pages change so no quick properties dialog stays open
        // on pages being removed or replaced.
        hideQuickProperties();
        
        IN_ASSEMBLY = true;
        // The worker starts before the dialog is created; its doInBackground polls progressDialog
        // up to 10 times at 100 ms, about one second, before doing any work.
        redoWorker.execute();
        
        progressDialog = new UndecoratedProgressDialog( WindowManager.getDefault().getMainWindow(), true);
        progressDialog.getProgressBar().setMinimum(0);
        progressDialog.getProgressBar().setMaximum(100);
        progressDialog.setVisible(true);
        
    }

    // recursive routine to walk all fields and add missing PDAcroFormField.DK_Parent keys,
	// for forms whose kids lack a Parent entry
    public static void addParentToKids(PDAcroFormField field) {
        // Works depth first: each kid without a /Parent gets this field as parent, then the same
        // is done for the kid's own kids. A failure on one kid is ignored and its subtree is still
        // visited.
        for (Object f : field.getKids()) {
            if (f instanceof PDAcroFormField) {
            	try { 
            		COSDictionary dict = ((PDAcroFormField) f).cosGetDict();
            		if (!dict.containsKey(PDAcroFormField.DK_Parent)) {
            			dict.put(PDAcroFormField.DK_Parent, field.cosGetObject());
            		}
            	} catch (Throwable ex) {
            		// do nothing
            	}
	           	addParentToKids((PDAcroFormField) f);
            }
        }
    }
    
    /**
     * Climbs from a widget's field to its root, unmarking each field on the way. Example: for a
     * field c with parent b under root a, c, b and a are unmarked and a is added to rootFields;
     * the HashSet keeps a root that several widgets share only once.
     */
    public static void removeFieldsFromMap(PDAcroFormField field, Map objectMap, HashSet<PDAcroFormField> rootFields) {
        objectMap.remove(field.cosGetObject().getIndirectObject());
        if (field.getParent() == null) {
            rootFields.add(field);
        } else {
            removeFieldsFromMap(field.getParent(), objectMap, rootFields);
        }
    }
    
    /**
     * Marks the given field and its whole subtree as excluded from the deep copy.
     */
    public static void addFieldsToMap(PDAcroFormField field, Map objectMap) {
        objectMap.put(field.cosGetObject().getIndirectObject(), COSNull.NULL);
        for (Object f : field.getKids()) {
            if (f instanceof PDAcroFormField) {
                addFieldsToMap((PDAcroFormField) f, objectMap);
            }
        }
    }
    
    @Override
    public final void undo() {
        // Same guards as redo, since undo of a move reinserts into the source.
        if (targetPdfData.isClosing() || (!isCopy && sourcePdfData.isClosing())) {
            System.out.println("ERROR: trying to undo an operation but one or both of the PDFs are closed");
            return;
        }
        if (sourcePdfData != targetPdfData) {
            if 
            (sourcePdfData.applySecurity() != PDFDataObject.SetRoleToOwnerResult.SUCCESS) {
                return;
            }
        }
	     if (targetPdfData.applySecurity() != PDFDataObject.SetRoleToOwnerResult.SUCCESS) {
	         return;
	     }
        
        SwingWorker undoWorker = new SwingWorker<Integer, Integer>() {

            @Override
            protected Integer doInBackground() throws Exception {
                assert !SwingUtilities.isEventDispatchThread();
                // An interrupted wait is ignored and the work goes ahead.
                try { 
                    // wait for the progress dialog to be initialized
                    for (int i=0; progressDialog == null && i<10; ++i)
                    Thread.sleep(100);
                
                } catch(Exception ex) {
                }
                
                int pageCount      = 0;
                // Two steps, deleting from the target and restoring the source, so progress goes
                // to 50 and then 100.
                int pagesFinish    = 2;    

                // delete pages from targetPdfData
                PDDocument targetPdDoc = targetPdfData.pdGetDoc();
                PDPageTree targetPageTree = targetPdDoc.getPageTree();
                // Example: with the adjusted number 4 and 2 pages, indices 4 and 5, the 1-based
                // pages 5 and 6, are exactly the pages redo inserted after page 4.
                int targetPageIndex1 = targetPageNumberPostAssy;
                int targetPageIndex2 = targetPageIndex1+sourcePageNumbers.size()-1;
                Set<PDPage> targetPages = new HashSet<PDPage>();
                for (int i=targetPageIndex1; i<=targetPageIndex2; ++i) {
                    targetPages.add(targetPageTree.getPageAt(i));
                }
                targetPdfData.deletePages(targetPages);
                targetPages.clear();
                ++pageCount;
                setProgress(100 * pageCount / pagesFinish);

                // insert pages back into sourcePdfData
                if (!isCopy) {
                    // Reinserts the original page objects saved by redo together with their
                    // numbers; a copy never changed the source, so nothing is restored there.
                    sourcePdfData.insertPages(sourcePages);
                }
                ++pageCount;
                setProgress(100 * pageCount / pagesFinish);
                
                Thread.sleep(100);
                
                return 1;
            }
            
            @Override
            protected void done() {
                // reload and notify the source too when it is a different document
                if (sourcePdfData != targetPdfData) {
                    sourcePdfData.reloadNativePages();
                    sourcePdfData.sendDocPagesUpdatedEvent();
                }
                targetPdfData.reloadNativePages();
                IN_ASSEMBLY = false;
                targetPdfData.sendDocPagesUpdatedEvent();
                if (progressDialog != null) {
                    progressDialog.setVisible(false);
                    progressDialog = null;
                }
                // This work has no catch of its own, so get() rethrows any exception from
                // doInBackground, which is printed only after the reload and dialog cleanup above.
                try {
                    get();
                } catch (Exception ex) {
                    System.out.println("EXCEPTION in DocAssembly undo(): " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        };
        undoWorker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (("progress".equals(evt.getPropertyName()))) {
                    if (progressDialog != null) {
                        progressDialog.getProgressBar().setValue((Integer)evt.getNewValue());
                    }
                }
            }
        });
        
        hideQuickProperties();
        
        IN_ASSEMBLY = true;
        undoWorker.execute();

        progressDialog = new UndecoratedProgressDialog( WindowManager.getDefault().getMainWindow(), true);
        progressDialog.getProgressBar().setMinimum(0);
        progressDialog.getProgressBar().setMaximum(100);
        progressDialog.setVisible(true);
    }

    @Override
    public boolean isNOOP() {
        return noop;
    }

    /**
     * Deep copies a page using the given map, so that objects mapped to NULL
     * (other pages, unrelated form fields) are not pulled into the copy.
     * @param sourcePage the page to copy
     * @param objectMap the copy map
     * @return the copied page
     */
    private static PDPage copy(PDFPageNumber sourcePage, Map objectMap) {

        // copyDeep with the map skips objects marked NULL and reuses any object already copied for
        // an earlier page, so shared resources are copied once per redo.
        PDPage newPage = (PDPage) PDPage.META.createFromCos(sourcePage.getPage().
                                                    cosGetObject().copyDeep(objectMap));
        
        // MediaBox, CropBox and Rotate may be inherited from the page tree, which is not
        // copied; use cosHasField to check only the page's own entries and set
        // missing ones locally on the copy
        
        if (!newPage.cosHasField(PDPage.DK_MediaBox) && (null != sourcePage.getMediaBox())) {
            newPage.setMediaBox(sourcePage.getMediaBox().copy());
        }
        if (!newPage.cosHasField(PDPage.DK_CropBox) && (null != sourcePage.getCropBox())) {
            newPage.setCropBox(sourcePage.getCropBox().copy());
        }
        // Rotate is set without a null check because an int is always available from the source.
        if (!newPage.cosHasField(PDPageNode.DK_Rotate)) {
            newPage.setRotate(sourcePage.getRotate());
        }
        
        return newPage;
    }

    private static void copyMissing(PDAcroForm targetAF, PDAcroForm sourceAF, Map objectMap) {
        // NeedAppearances is only ever raised on the target, never cleared.
        if (sourceAF.getNeedAppearances()) {
            targetAF.setNeedAppearances(true);
        }
        if (sourceAF.cosGetDict().containsKey(PDAcroFormNode.DK_DA)
                && !targetAF.cosGetDict().containsKey(PDAcroFormNode.DK_DA)) {
            COSString sourceDA = (COSString) sourceAF.cosGetDict().get(PDAcroFormNode.DK_DA);
            // A fresh COSString is built from the value, so the target does not share the source's
            // string object.
            targetAF.cosGetDict().put(PDAcroFormNode.DK_DA, COSString.create(sourceDA.stringValue()));
        }
        if (sourceAF.cosGetDict().containsKey(PDAcroFormNode.DK_Q)
                && !targetAF.cosGetDict().containsKey(PDAcroFormNode.DK_Q)) {
            targetAF.setQuadding(sourceAF.getQuadding());
        }

        // Merge the source DR dictionaries into the target DR: entries missing in the
        // target are added, existing target entries are kept.
        PDResources sourceDR = sourceAF.getDefaultResources();
        if (sourceDR != null) {
            PDResources targetDR = targetAF.getDefaultResources();
            if (null == targetDR) {
                targetDR = (PDResources) PDResources.META.createNew();
                targetAF.setDefaultResources(targetDR);
            }
            Set sourceKeys = sourceDR.cosGetDict().keySet();
            Iterator keyIter = sourceKeys.iterator();
            while (keyIter.hasNext()) {
                COSDictionary targetDict;
                COSName key = (COSName) keyIter.next();
                if (targetDR.cosGetDict().containsKey(key)) {
                    // asDictionary() yields null for a non-dictionary entry, which the assertion
                    // and the null check below catch.
                    targetDict = (COSDictionary)targetDR.cosGetDict().get(key).asDictionary();
                } else {
                    targetDict = COSDictionary.create();
                    targetDR.cosGetDict().put(key, targetDict);
                }
                assert targetDict != null : "null targetDict in AcroForm DR";
                if (null != targetDict) {
                    COSDictionary sourceDict = (COSDictionary)sourceDR.cosGetDict().get(key).asDictionary();
                    // Copying through the same map reuses fonts and other objects already copied
                    // with the pages, and addIfAbsent keeps any entry the target already has under
                    // the same name.
                    sourceDict = (COSDictionary) sourceDict.copyDeep(objectMap);
                    targetDict.addIfAbsent(sourceDict);
                }
            }
        }
        
    }

    /**
     * Closes the source document unless it is shown in the viewer and
     * releases the references held.
     * 
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        // A source opened only for this edit is closed once the edit itself is garbage collected.
        if (!this.isPDFToAddInViewer) {
            System.err.println("Closing external PDF document");   
            this.sourcePdfData.close();
        }
        // sourcePages is only set by redo, so this assumes redo has run at least once.
        sourcePages.clear();
        sourcePages = null;
        sourcePageNumbers.clear();
        sourcePageNumbers = null;
        sourcePdfData  = null;
        targetPdfData  = null;
        super.finalize();
    }

    private void hideQuickProperties() {
        // clear selections so quick properties dialogs are hidden
        if (sourcePageScene != null) {
            // An empty selection is what hides any open quick properties dialog for that scene.
            sourcePageScene.select(Collections.EMPTY_SET);
        }
        if (targetPageScene != null) {
            targetPageScene.select(Collections.EMPTY_SET);
        }
    }

    /**
     * Only a same-document move can be a no-op; the sorted pages are grouped into runs of
     * consecutive 0-based indices. A repeated number equal to a run's start is skipped.
     */
    private boolean testNOOP(final boolean isCopyIn,
            final IPDFDataObject sourcePdfDataIn, 
            final IPDFDataObject targetPdfDataIn, 
            final List<Integer>  sourcePageNumbersIn,
            final Integer   targetPageNumberIn) {
        List<Integer> spages = new ArrayList<Integer>(sourcePageNumbersIn);
        Collections.sort(spages);
        if ((sourcePdfDataIn == targetPdfDataIn) && !isCopyIn) {
            List<Interval> intervals = new ArrayList<Interval>();
            int start = -1;
            int end = -1;
            int count = 0;
            for (int i=0; i<spages.size(); ++i) {
                int pageBase0 = spages.get(i)-1;
                if (start == -1) {
                    // first of a series
                    end = pageBase0;
                    start = pageBase0;
                } else if (pageBase0 == end+1) {
                    // increasing series
                    ++end;
                } else if (pageBase0 != start) {
                    // series is ended: save the completed interval
                    Interval iv = new Interval(start, end);
                    intervals.add(iv);
                    count += iv.getCount();
                    // start a new series
                    end = pageBase0;
                    start = pageBase0;
                }
            }
            // Closes the last open run, if any page was given.
            if (start != -1) {
                Interval iv = new Interval(start, end);
                intervals.add(iv);
                count += iv.getCount();
            }
            // Example: moving pages 3 and 4 gives the run 2–3, so targets 2, 3 and 4 (after page
            // 2, inside the block, or after page 4) leave the order unchanged and return true.
            if ((intervals.size() == 1)
                    && ((intervals.get(0).getStart() <= targetPageNumberIn)
                            && (targetPageNumberIn <= intervals.get(0).getEnd()+1))) {
                    return true;
            }
        }
        return false;
    }

}
