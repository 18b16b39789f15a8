/*
 * Opens the support site's bug report form in the external browser. A malformed URL or a failed
 * browser launch is caught, and only its message is printed to standard output.
 */
package com.galdalix.deskpdf.edit.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import org.openide.awt.HtmlBrowser;

public final class ReportBugAction implements ActionListener
{    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            HtmlBrowser.URLDisplayer.getDefault().showURLExternal(
                new URL("http://support.vendor.example/index.php?_m=tickets&_a=submit&departmentid=3&step=1") //$NON-NLS-1$
                );
            
        } catch (Exception ee) 
        {
            System.out.println("Exception thrown trying to open URL :" + ee.getMessage());            
        }
    }
}
