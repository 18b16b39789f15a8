package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_RotatePageCounterClockwise extends DocEditComponentActionListener {

    public actions_RotatePageCounterClockwise(DataObject context) {
        super(context);
    }

    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_RotatePageCounterClockwise");
        // Skipped when pdfData or the current edit component is null. The counter-clockwise
        // rotation goes through that component's scene.
        if (null != pdfData && null != getDocEditComponent()) {
            pdfData.setPageRotationCounterClockwise(getDocEditComponent().getScene());
        }
    }
}
