/*
 * Schedules one task on the Swing event thread; on macOS only, that task registers a listener on
 * the main frame's root pane that clears the Window.documentFile client property whenever it
 * becomes non-null.
 */
package com.galdalix.deskpdf.edit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.openide.util.Utilities;
import org.openide.windows.WindowManager;

public final class ModuleWarmUp implements Runnable {

    @Override
    public void run() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
           	 	//  on Mac, keep the main window from showing a document file
                final JRootPane rootPane = ((JFrame) WindowManager.getDefault().getMainWindow()).getRootPane();
                if (Utilities.getOperatingSystem() == Utilities.OS_MAC) {
                	rootPane.addPropertyChangeListener(new PropertyChangeListener() {
						public void propertyChange(final PropertyChangeEvent evt) {
							if (evt.getPropertyName().equals("Window.documentFile") && evt.getNewValue() != null) {
								// Clearing the property fires another change with a null new
								// value, which the null check ignores, so the listener does not
								// loop.
								rootPane.putClientProperty("Window.documentFile", null);
							}
						}	                		
                	});
                }
            }
        });
    }
}
