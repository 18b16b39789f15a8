/*
 * Button for picking an image file on behalf of a properties dialog; it shows the chosen file as
 * its label. A click sets the dialog's force-visible flag and then, on a later event-queue turn,
 * either forwards a double-click to the dialog's stamp widget, when the active tool is the
 * tools_EasySign instance, or opens the shared image chooser. The flag is cleared afterwards.
 * Every setFile call passes the button's data object to the dialog through onFileSelected.
 */
package com.galdalix.deskpdf.edit.properties;

import com.galdalix.deskpdf.edit.DocToolGroup;
import com.galdalix.deskpdf.edit.annotations.QuickStamps;
import com.galdalix.deskpdf.edit.annotations.StampAnnot;
import com.galdalix.deskpdf.edit.tools_EasySign;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public final class FileButton extends JButton {

    /**
     * A single chooser shared by every button, which is why selectFile resets its filter, title
     * and modes before each use.
     */
    public final static JFileChooser CHOOSER = new JFileChooser(System.getProperty("user.home"));
    public final static FileFilter IMAGE_FILE_FILTER = new FileFilter() {
        @Override public final boolean accept(File f) {
	    String lowerCase = f.getName().toLowerCase();
	    return f.isDirectory() || lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg") || //NON-NLS
	    lowerCase.endsWith(".png") || lowerCase.endsWith(".gif") || //NON-NLS
	    lowerCase.endsWith(".tif") || lowerCase.endsWith(".tiff"); //NON-NLS
        }
	
        @Override public final String getDescription() { return "Image Files"; } //NON-NLS
    };
    
    public FileButton(QuickPropertiesDialog dialog, Object data) {
	// Runs while dialog is still null, so the label becomes "Select..." without notifying any
	// dialog.
	setFile(null);
	this.dialog = dialog;
	this.data = data;
	addActionListener(new ActionListener() {
	    @Override public void actionPerformed(ActionEvent ae) {
		selectFile();
	    }
	});
    }
    
    public void setFile(File file) {
	this.file = file;
	if (file==null) {
	    setText("Select...");
	}
	else {
	    QuickStamps qs = new QuickStamps();
	    boolean ok = false;
	    // Labels the button with the name of the first quick stamp that recognizes the file name;
	    // if no stamp matches, the plain file name is used.
	    for (int i=0; !ok && i<qs.size(); i++) {
		if (qs.get(i).isStamp(file.getName())) {
		    setText(qs.get(i).getName());
		    ok = true;
		}
	    }
	    if (!ok) {
		setText(file.getName());
	    }
	}
	if (dialog!=null) {
	    dialog.onFileSelected(data);
	}
    }
    public File getFile() { return file; }

    private void selectFile() {
	dialog.setForceVisible(true);
	SwingUtilities.invokeLater(new Runnable() {
	    @Override public final void run() {
		// Stamp widgets under the EasySign tool handle their own picking, so the file chooser is
		// skipped.
		if (dialog.getWidget() instanceof StampAnnot && DocToolGroup.getActiveTool() == tools_EasySign.getInstance()) {
		    StampAnnot sa = (StampAnnot) dialog.getWidget();
		    sa.onDoubleClick();
		} else {
		    CHOOSER.setFileFilter(IMAGE_FILE_FILTER);
		    CHOOSER.setDialogTitle("Select Image File");
		    CHOOSER.setMultiSelectionEnabled(false);
		    CHOOSER.setFileSelectionMode(JFileChooser.FILES_ONLY);
		    if (CHOOSER.showOpenDialog(FileButton.this) == JFileChooser.APPROVE_OPTION) {
			setFile(CHOOSER.getSelectedFile());
		    }
		}
		dialog.setForceVisible(false);
	    }
	});
    }
    
    private QuickPropertiesDialog dialog;
    private File file;
    private Object data;
}
