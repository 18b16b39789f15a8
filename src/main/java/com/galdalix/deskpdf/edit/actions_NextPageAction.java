/*
 * Logs, then advances the document component's scene to the next page. When there is no component,
 * the action does nothing.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_NextPageAction
        extends DocEditComponentActionListener {

    public actions_NextPageAction(DataObject context) {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_NextPageAction");
        DocEditComponent dec = getDocEditComponent();
        if (dec != null) {
            dec.getScene().pageNext();
        }
    }
}
