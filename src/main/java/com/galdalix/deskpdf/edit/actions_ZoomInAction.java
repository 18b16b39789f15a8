/*
 * Zooms the current edit component's scene in one step, and does nothing when no edit component is
 * found.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_ZoomInAction extends DocEditComponentActionListener {

	public actions_ZoomInAction(DataObject context) {
		super(context);
	}

	public void actionPerformed(ActionEvent ev) {
		LOGGER.log(LoggingHandler.DEBUG, "In actions_ZoomInAction");
		DocEditComponent dec = getDocEditComponent();
		if (null != dec)
		    dec.getScene().zoomIn();
	}
}
