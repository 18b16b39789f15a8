package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.license.LicenseManager;

import javax.swing.SwingUtilities;

/**
 * Singleton reached through INSTANCE; the constructor is private.
 */
public class TrialExpired {

    public static final TrialExpired INSTANCE = new TrialExpired();

    /**
     * True means the license has expired. The follow-up is queued on the event thread and runs
     * after this returns.
     */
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
    }
}
