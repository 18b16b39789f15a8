/*
 * A single shared checker that reports whether the license trial has expired and, when it has,
 * queues a warning on the Swing event thread. checkTrialExpired returns true at once without
 * waiting for the dialog, so the caller can react while the user later sees a Yes/No prompt.
 * Answering Yes opens the activation dialog.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.deskpdf.license.LicenseManager;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.openide.windows.WindowManager;

public class TrialExpired {

    public static final TrialExpired INSTANCE = new TrialExpired();

    public final boolean checkTrialExpired() {
        if(!LicenseManager.isExpired()) {
            return false;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
                doSomethingTrialExpired();
            }

        });

        return true;
    }

    private TrialExpired() {
    }

    private void doSomethingTrialExpired() {
        int answer = JOptionPane.showConfirmDialog(WindowManager.getDefault().getMainWindow(),
                "Your trial of " + ModuleLifecycle.getAppName() + " has expired.\n"
                + "Documents you save will have a trial watermark.\n\nActivate or purchase now?",
                "Trial Expired", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer == JOptionPane.YES_OPTION) {
            LicenseManager.showActivationDialog(false);
        }
    }
}
