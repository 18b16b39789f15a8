/*
 * Menu handler that asks the license manager to show the activation dialog, passing false as its
 * only argument.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.license.LicenseManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ActivateAction implements ActionListener 
{
    @Override
    public final void actionPerformed(ActionEvent e) 
    {
        LicenseManager.showActivationDialog(false);
    }
}
