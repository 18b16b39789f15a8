/*
 * Opens the online user guide in the external browser. Any exception while building the URL or
 * launching the browser is printed to standard output instead of propagating.
 */
package com.galdalix.deskpdf.edit.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import org.openide.awt.HtmlBrowser;

public final class GuideAction implements ActionListener
{
	@Override
    public void actionPerformed(ActionEvent e)
    {
	    try
	    {
	        HtmlBrowser.URLDisplayer.getDefault().showURLExternal(
                new URL("http://www.vendor.example/pdf-software/pdf-editor/guide")  //$NON-NLS-1$
                );
	        
	    } catch (Exception ee) 
	    {
	        System.out.println("Exception thrown trying to open URL :" + ee.getMessage());            
	    }
	}
}
