/*
 * Connects scanning to the PDF editor windows. It reports whether an editor is open, shows the
 * scanner dialog and passes status text to it, and then merges a finished scan into the visible
 * editor or opens the scan as a file. Editors are found by walking the top components of the
 * editor window mode. The scanner dialog is held in a field only while it is shown, so status
 * updates reach only a dialog that is showing.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.activation.IActivationDelegate;
import com.galdalix.activation.model.Activation;
import com.galdalix.cli.DeskCLIHandler;
import com.galdalix.deskpdf.license.LicenseManager;
import com.galdalix.deskpdf.preferences.ScannerDialog;
import com.galdalix.studiostub.IPDFEditBridge;
import com.galdalix.studiostub.IScannerCallback;
import com.galdalix.studiostub.IScannerDialog;

import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.tools.locator.FileLocator;

import java.io.IOException;

import javax.swing.JFrame;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class MyPDFEditBridge implements IPDFEditBridge {

    public MyPDFEditBridge() {
    }

    /**
     * True when at least one document editor in the editor mode is both visible and opened, using
     * the same search that picks the insert target.
     */
    @Override
    public final boolean hasOpenPDF() {
        return getCurrentDocEditComponent() != null;
    }

    /**
     * Inserts the scanned document's pages into the current editor. It opens the scan as its own
     * document when no editor is open, the scan cannot be looked up, or the insert asks for a new
     * one.
     */
    @Override
    public final void onInsertScannedImageFiles(PDDocument doc) {
        // Decides at the end whether the scan file is opened through the command-line file opener.
        // It stays false when the source fails to initialize, and in that case nothing is inserted
        // or opened.
        boolean
                createNew = false;
        DocEditComponent
                targetDec = getCurrentDocEditComponent();
        if (targetDec != null) {
            PDFDataObject
                    target = targetDec.getDataObject(),
                    src = null;
            try {
                // The scan's locator must be a FileLocator. Its canonical file is mapped to a file
                // object, then to its data object, which is cast to PDFDataObject.
                FileObject
                        fo = FileUtil.toFileObject(((FileLocator) doc.getLocator()).getCanonicalFile());
                src = (PDFDataObject) DataObject.find(fo);
            } catch (IOException e) {
                e.printStackTrace();
                // On a lookup failure, nothing is inserted; the scan is opened as its own document.
                DeskCLIHandler.INSTANCE.getFileOpener().open(((FileLocator) doc.getLocator()).getCanonicalFile(), true);
                return;
            }
            if (src.initialize()) {
                // Only the CreateNewDocument result reopens the scan; any other result leaves the
                // pages inserted into the target and opens nothing.
                createNew
                        = actions_InsertFromExistingFile.EResult.CreateNewDocument == actions_InsertFromExistingFile.insertPages(src, target, null, targetDec, true, false, true);
                if (createNew) {
                    // Closes the source data object before the same file is reopened below as its
                    // own document.
                    src.close();
                }
            }
        } else {
            createNew = true;
        }
        if (createNew) {
            FileLocator
                    fl = (FileLocator) doc.getLocator();
            DeskCLIHandler.INSTANCE.getFileOpener().open(fl.getCanonicalFile(), true);
        }
    }

    @Override
    public final void wantScan(IScannerCallback callback) {
        // The dialog is parented to the main window and gets both preference sets from the license
        // manager plus the caller's callback.
        ScannerDialog
                dlg = new ScannerDialog((JFrame) WindowManager.getDefault().getMainWindow(), LicenseManager.getPreferences(), LicenseManager.getEditorPreferences(), callback);
        try {
            // The field is set only while setVisible runs, and the finally block clears it when
            // that call returns or throws. Status sent after that point is dropped by
            // onScanStatus.
            this.scannerDialog = dlg;
            dlg.setVisible(true);
        } finally {
            this.scannerDialog = null;
        }
    }

    @Override
    public void onScanStatus(String status) {
        // Status that arrives while no dialog is being shown is ignored rather than queued.
        if (this.scannerDialog != null) {
            this.scannerDialog.setStatus(status);
        }
    }

    /**
     * Matches by reference identity of the data object, not equals, and returns null when no
     * editor holds it.
     */
    private DocEditComponent findDocEditComponentByDataObject(DataObject dataObject) {
        for (TopComponent tc : WindowManager.getDefault().findMode("editor").getTopComponents()) {
            if (tc instanceof DocEditComponent) {
                DocEditComponent
                        dec = (DocEditComponent) tc;
                PDFDataObject
                        tcData = dec.getDataObject();
                if (tcData == dataObject) {
                    return dec;
                }
            }
        }
        return null;
    }

    private DocEditComponent getCurrentDocEditComponent() {
        // Returns the first visible, opened editor in the order the mode lists its top components,
        // or null when there is none.
        for (TopComponent tc : WindowManager.getDefault().findMode("editor").getTopComponents()) {
            if (tc instanceof DocEditComponent && tc.isVisible() && tc.isOpened()) {
                return (DocEditComponent) tc;
            }
        }
        return null;
    }

    private IActivationDelegate activationDelegate = new MyActivationDelegate();
    private IScannerDialog scannerDialog;

    /**
     * Answers activation queries from the license manager. The code, machine ID and expiry come
     * straight from it, and activated is reported whenever the activation model is not in trial.
     */
    private static class MyActivationDelegate implements IActivationDelegate {

        @Override
        public final String getActivationCode() {
            return LicenseManager.getActivationCode();
        }

        @Override
        public final String getMachineID() {
            return LicenseManager.getMID().getMID();
        }

        @Override
        public final boolean isActivated() {
            return !Activation.isInTrial();
        }

        @Override
        public final boolean isTrialExpired() {
            return LicenseManager.isExpired();
        }
    }
}
