/*
 * Logs, then asks the document component's scene to fit the whole page. When there is no
 * component, the action does nothing.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_FitPageAction extends DocEditComponentActionListener {

    public actions_FitPageAction(DataObject context) {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_FitPageAction");
        DocEditComponent dec = getDocEditComponent();
        if (dec != null) {
            dec.getScene().fitPage();
        }
    }
}
