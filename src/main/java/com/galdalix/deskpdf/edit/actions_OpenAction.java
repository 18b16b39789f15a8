/*
 * Lets the user pick a PDF file with a platform-specific dialog and opens it as a PDFDataObject.
 * On Mac it uses an AWT FileDialog, on Windows an XFileDialog, and elsewhere a Swing JFileChooser.
 * The Mac dialog and the Swing chooser are static and created lazily on first use, so every call
 * shares them; the Windows dialog is built and disposed on each call. actionPerformed queues work
 * on the EDT, which calls openPdfData and then opens the result through its OpenCookie.
 * openPdfData turns the chosen path into a FileObject and then a DataObject, and returns null on
 * cancel, on a caught exception, or when the file is not a PDFDataObject.
 */
package com.galdalix.deskpdf.edit;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import net.tomahawk.ExtensionsFilter;
import net.tomahawk.XFileDialog;

import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.Utilities;
import org.openide.windows.WindowManager;

public final class actions_OpenAction implements ActionListener {

    /**
     * Mac-only dialog shared by all instances. getFileDialog creates it on first use.
     */
    private static FileDialog fileDialog = null;

    /**
     * Builds the dialog with the main window as parent, in load mode, with a name filter that
     * matches ".pdf" case-insensitively, so "Report.PDF" is accepted and "notes.txt" is not.
     */
    private static FileDialog getFileDialog()
    {
        if (null == fileDialog) {
            fileDialog = new FileDialog(WindowManager.getDefault().getMainWindow(), "Open PDF Document", FileDialog.LOAD);
            fileDialog.setFilenameFilter(new FilenameFilter(){
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".pdf");}
            });
        }
        return fileDialog;
    }

    /**
     * Shared by all instances and created lazily by getFileChooser. This is the chooser for
     * platforms that are neither Mac nor Windows.
     */
    private static JFileChooser fileChooser = null;

    /**
     * Configures single selection and removes the accept-all filter, so the PDF filter is the only
     * one. That filter also passes directories, otherwise the user could not navigate into
     * folders.
     */
    private static JFileChooser getFileChooser()
    {
        if (null == fileChooser) {
            fileChooser = new JFileChooser();
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setAcceptAllFileFilterUsed(false);

            fileChooser.setFileFilter(new FileFilter() {

                   public boolean accept(File f) {
                       return f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf");
                   }

                   public String getDescription() {
                       return "PDF Files";
                   }
                });
        }
        return fileChooser;
    }

    // Set as the chooser's selected file before showing it, so no
    // default filename is preselected.
    private static File emptyFile = new File("");

    public actions_OpenAction() {
    }

    public void actionPerformed(ActionEvent e) {
        // Deferred to the EDT because openPdfData asserts it runs there and shows modal dialogs.
        SwingUtilities.invokeLater(new Runnable () {
            public final void run ()
            {
                DocEditComponentActionListener.LOGGER.log(LoggingHandler.DEBUG, "In actions_OpenAction");
                PDFDataObject pdfData = openPdfData();
                if (null != pdfData) {
                    // A PDFDataObject without an OpenCookie is only logged, and nothing is opened.
                    OpenCookie openCookie = (OpenCookie) pdfData.getCookie(OpenCookie.class);
                    if (null != openCookie) {
                        openCookie.open();
                    } else {
                        DocEditComponentActionListener.LOGGER.log(LoggingHandler.DEBUG, "actions_OpenAction: no OpenCookie found for given DataObject");
                    }
                }
            }
        });
    }

    // *** MUST BE CALLED ON EDT ***
    public static PDFDataObject openPdfData()
    {
        // Checked only when assertions are enabled. Otherwise a call off the EDT goes ahead with
        // no error.
        assert SwingUtilities.isEventDispatchThread() : "openPdfData not on EDT";
        FileObject fileObj = null;
        String directory = "";
        try {
            if (Utilities.isMac()) {
                // Clears the name left from the previous use of the shared dialog.
                // setVisible(true) then blocks until the modal dialog closes, and getFile is null
                // if the user cancelled.
                getFileDialog().setFile("");
                getFileDialog().setVisible(true);
                if (null != getFileDialog().getFile()) {
                    // If FileUtil finds no FileObject for the path, fileObj stays null and the
                    // method takes the cancelled branch below.
                    fileObj = FileUtil.toFileObject(
                            new File(getFileDialog().getDirectory(), getFileDialog().getFile()));
                    directory = getFileDialog().getDirectory();
                }
            } else if (Utilities.isWindows()) {
                XFileDialog dlg = new XFileDialog(WindowManager.getDefault().getMainWindow());
                dlg.setTitle("Open File");
                ArrayList<String> filterStrings = new ArrayList<String>();
                filterStrings.add("pdf");
                ExtensionsFilter eFilter = new ExtensionsFilter("PDF Files", filterStrings);
                dlg.addFilters(new ExtensionsFilter[] { eFilter });

                String file = dlg.getFile();
                String dir = dlg.getDirectory();
                // Both the name and the directory must be non-null, and the combined path must be
                // an existing regular file. A cancelled dialog or a directory therefore leaves
                // fileObj null.
                if (file != null && dir != null) {
                    File selectedFile = new File(dir, file);
                    if (null != selectedFile && selectedFile.isFile()) {
                        fileObj = FileUtil.toFileObject(selectedFile);
                        directory = dir;
                    }
                }
                // Disposed on every call, since this dialog is created fresh each time rather than
                // cached.
                dlg.dispose();
            } else {
                getFileChooser().setSelectedFile(emptyFile);
                int result =
                    getFileChooser().showOpenDialog(WindowManager.getDefault().getMainWindow());
                // Keeps the size the user left the chooser at, so the next showing reuses it.
                getFileChooser().setPreferredSize(getFileChooser().getSize());

                if (result == JFileChooser.APPROVE_OPTION) {
                    fileObj = FileUtil.toFileObject(getFileChooser().getSelectedFile());
                    // getCanonicalPath can throw an IOException, which the catch below handles.
                    // fileObj was already set on the line before, so the selection is still used.
                    directory = getFileChooser().getCurrentDirectory().getCanonicalPath();
                }
            }
        } catch (Exception ee) {
            DocEditComponentActionListener.LOGGER.log(LoggingHandler.DEBUG, "Exception trying to use an open file dialog: " + ee.getMessage());
        }

        if (null != fileObj) {
            DocEditComponentActionListener.LOGGER.log(LoggingHandler.DEBUG, "actions_OpenAction: selected file" + fileObj);
            try {
                // DataObject.find throws if no loader recognises the file, and the catch returns
                // null. A recognised file is returned only when its loader produced a
                // PDFDataObject; any other DataObject type gives null.
                DataObject dataObj = DataObject.find(fileObj);
                if (null != dataObj) {
                    if (dataObj instanceof PDFDataObject) {
                        return (PDFDataObject) dataObj;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception ee) {
                DocEditComponentActionListener.LOGGER.log(LoggingHandler.DEBUG, "Exception trying to open file: " + ee.getMessage());
                return null;
            }
        } else {
            DocEditComponentActionListener.LOGGER.log(LoggingHandler.DEBUG, "actions_OpenAction: action cancelled");
            return null;
        }
    }
}
