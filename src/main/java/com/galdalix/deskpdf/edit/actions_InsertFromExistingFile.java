/*
 * Inserts pages from one PDF into the current document. actionPerformed lets the user open a
 * source file, initializes it unless it is already open in a viewer, and calls insertPages.
 * insertPages shows the insertion dialog, turns its choices into a target position, and records a
 * DocAssembly on the target's undo manager.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.openide.loaders.DataObject;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class actions_InsertFromExistingFile
        extends DocEditComponentActionListener {

    public actions_InsertFromExistingFile(DataObject context) {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_InsertFromExistingFile");
        PDFDataObject sourcePdfData = actions_OpenAction.openPdfData();
        // When openPdfData returns null, no source was opened, so nothing happens.
        if (sourcePdfData != null) {
            boolean isPdfToAddInViewer = false;
            // A source already open in a document component is matched by file path and is not
            // initialized again. The flag is also passed on to DocAssembly.
            for (TopComponent openedTC : TopComponent.getRegistry().getOpened()) {
                if ((openedTC instanceof DocEditComponent) &&
                        sourcePdfData.getFilePath().equals(((DocEditComponent) openedTC).getDataObject().getFilePath())) {
                    isPdfToAddInViewer = true;
                    break;
                }
            }
            if (!isPdfToAddInViewer) {
                if (!sourcePdfData.initialize()) {
                    return;
                }
            }
            System.out.println("opened PDF, pages: " + sourcePdfData.getPageCount());
            insertPages(sourcePdfData, pdfData,
                    null,
                    getDocEditComponent(),
                    true, isPdfToAddInViewer, false);
        }
    }

    public enum EResult {

        OK, Canceled, CreateNewDocument
    };

    static public EResult insertPages(PDFDataObject sourcePdfData,
            PDFDataObject targetPdfData,
            DocEditComponent sourceTc,
            DocEditComponent targetTc,
            boolean isCopyOnly,
            boolean isPDFToAddInViewer,
            boolean fromScanner) {

        InsertFromExistingFileDialog dialog =
                new InsertFromExistingFileDialog(
                WindowManager.getDefault().getMainWindow(),
                true, sourcePdfData,
                isCopyOnly, fromScanner);
        dialog.pack();
        dialog.setVisible(true);

        // Anything other than OK with a non-empty page range returns Canceled before the target
        // changes.
        if (!dialog.isOk || dialog.rangePages == null || dialog.rangePages.isEmpty()) {
            return EResult.Canceled;
        }
        // Pages are copied when the caller forces copy-only or the user picked copy in the dialog.
        boolean dialogIsCopy = ((dialog.isCopyOnly) || (dialog.isCopy));
        List<Integer> dialogRangePages = new ArrayList<Integer>(dialog.rangePages);
        boolean dialogBeforeCurrent = dialog.beforeCurrentRadio.isSelected();
        boolean dialogAfterLast = dialog.afterLastRadio.isSelected();
        boolean dialogBeforeFirst = dialog.beforeFirstRadio.isSelected();
        boolean dialogCreateNewDocument = dialog.createNewDocumentRadio.isSelected();

        if (dialogCreateNewDocument) {
            return EResult.CreateNewDocument;
        }

        // The position starts from the scene's current page. Before-current subtracts one,
        // after-last uses the target's page count, before-first uses 0, and any other choice keeps
        // the current page. With current page 4 on a 10-page target, before-current gives 3 and
        // after-last gives 10, and the scene then shows targetPageNumber + 1.
        int targetPageNumber = targetTc.getScene().getCurrentPage();
        if (dialogBeforeCurrent) {
            --targetPageNumber;
        } else if (dialogAfterLast) {
            targetPageNumber = targetPdfData.getPageCount();
        } else if (dialogBeforeFirst) {
            targetPageNumber = 0;
        }

        targetTc.getUndoManager().add(targetTc, new DocAssembly(dialogIsCopy,
                sourcePdfData, targetPdfData,
                dialogRangePages, targetPageNumber, isPDFToAddInViewer), false);
        targetTc.getScene().setCurrentPage(targetPageNumber + 1);

        return EResult.OK;
    }

}
