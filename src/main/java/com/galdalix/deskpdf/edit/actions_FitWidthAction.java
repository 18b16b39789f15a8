/*
 * Logs, then asks the component's scene to fit the page width, passing false. When there is no
 * component, nothing happens.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_FitWidthAction extends DocEditComponentActionListener {

    public actions_FitWidthAction(DataObject context) {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_FitWidthAction");
        DocEditComponent dec = getDocEditComponent();
        if (dec != null) {
            dec.getScene().fitWidth(false);
        }
    }
}
