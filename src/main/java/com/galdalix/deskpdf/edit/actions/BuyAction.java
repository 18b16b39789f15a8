/*
 * Opens the purchase page in the external browser. The query string is built from the license
 * manager's purchase parameters, with one fixed extra parameter appended after them.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.license.LicenseManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import org.openide.awt.HtmlBrowser;

public class BuyAction implements ActionListener 
{
    @Override
    public final void actionPerformed(ActionEvent e) 
    {
        // Any exception from building the URL or launching the browser is caught, and only its
        // message is printed to standard output, so the click never throws.
        try 
        {
            String buyParams = LicenseManager.getPurchaseURLParameters();
            HtmlBrowser.URLDisplayer.getDefault().showURLExternal(
                new URL("http://www.vendor.example/pdf-software/pdf-editor/buy-now?" //$NON-NLS-1$
                    + buyParams + "&bb=1")); //$NON-NLS-1$
        } catch (Exception ee) 
        {
            System.out.println("Exception thrown trying to open URL :" + ee.getMessage());            
        }
    }
}
