/*
 * Moves the current edit component's scene back one page, and does nothing when no edit component
 * is found.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_PreviousPageAction extends DocEditComponentActionListener {

    public actions_PreviousPageAction(DataObject context) {
        super(context);
    }

    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_PreviousPageAction");
        DocEditComponent dec = getDocEditComponent();
        if (null != dec)
            dec.getScene().pagePrevious();
    }
}
