package com.galdalix.deskpdf.edit;

import com.galdalix.cli.IFileOpener;

import java.io.File;

import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.Exceptions;

/**
 * Opens files handed over by the command line (or the scan bridge) in the editor.
 */
public final class DeskCLIOpener implements IFileOpener {

    /**
     * Set while a file is opened from here: true asks PDFDataObject to prompt for Save As right
     * after the document opens.
     */
    public static final ThreadLocal<Boolean> OPEN_SAVE_AS_ON_DOC_OPEN = new ThreadLocal<Boolean>();

    @Override
    public void open(File f, boolean promptForPath) {
        OPEN_SAVE_AS_ON_DOC_OPEN.set(promptForPath);
        try {
            FileObject fo = FileUtil.toFileObject(FileUtil.normalizeFile(f));
            if (fo == null) {
                return;
            }
            OpenCookie oc = DataObject.find(fo).getLookup().lookup(OpenCookie.class);
            if (oc != null) {
                oc.open();
            }
        } catch (DataObjectNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } finally {
            OPEN_SAVE_AS_ON_DOC_OPEN.remove();
        }
    }
}
