/*
 * Stand-in for net.tomahawk.XFileDialog, a Windows-only native file dialog (JNI library, not
 * served by any repository). Only the members the project calls, over the JDK's
 * java.awt.FileDialog: getFile() shows the dialog once and returns the chosen file name, or null.
 */
package net.tomahawk;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class XFileDialog {

    private final FileDialog dialog;
    private final List<ExtensionsFilter> filters = new ArrayList<ExtensionsFilter>();
    private boolean shown = false;

    public XFileDialog(Frame parent) {
        dialog = new FileDialog(parent, "", FileDialog.LOAD);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void addFilters(ExtensionsFilter[] newFilters) {
        for (ExtensionsFilter f : newFilters) {
            filters.add(f);
        }
        dialog.setFilenameFilter(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                for (ExtensionsFilter f : filters) {
                    if (f.accept(name)) {
                        return true;
                    }
                }
                return filters.isEmpty();
            }
        });
    }

    /** Shows the open dialog (once) and returns the chosen file name, null when cancelled. */
    public String getFile() {
        if (!shown) {
            shown = true;
            dialog.setVisible(true);
        }
        return dialog.getFile();
    }

    /** The directory of the chosen file, null when cancelled. */
    public String getDirectory() {
        getFile();
        return dialog.getFile() == null ? null : dialog.getDirectory();
    }

    public void dispose() {
        dialog.dispose();
    }
}
