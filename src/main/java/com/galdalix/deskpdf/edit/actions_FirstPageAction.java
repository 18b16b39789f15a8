/*
 * Logs, then moves the document component's scene to its first page. When getDocEditComponent
 * returns null, the action does nothing.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_FirstPageAction
        extends DocEditComponentActionListener {

    public actions_FirstPageAction(DataObject context) {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_FirstPageAction");
        DocEditComponent dec = getDocEditComponent();
        if (dec != null) {
            dec.getScene().pageFirst();
        }
    }
}
