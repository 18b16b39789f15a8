/*
 * Logs, prints the event and its command string to standard output, then moves the component's
 * scene to its final page. Nothing moves when there is no component.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_FinalPageAction
        extends DocEditComponentActionListener {

    public actions_FinalPageAction(DataObject context) {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_FinalPageAction");
        System.out.println(ev);
        System.out.println(ev.getActionCommand());
        DocEditComponent dec = getDocEditComponent();
        if (dec != null) {
            dec.getScene().pageFinal();
        }
    }
}
