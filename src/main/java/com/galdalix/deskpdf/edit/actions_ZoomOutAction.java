/*
 * Zooms the current edit component's scene out one step, and does nothing when no edit component
 * is found.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_ZoomOutAction extends DocEditComponentActionListener {

	public actions_ZoomOutAction(DataObject context) {
		super(context);
	}

	public void actionPerformed(ActionEvent ev) {
		LOGGER.log(LoggingHandler.DEBUG, "In actions_ZoomOutAction");
		DocEditComponent dec = getDocEditComponent();
		if (null != dec)
		    dec.getScene().zoomOut();
	}
}
