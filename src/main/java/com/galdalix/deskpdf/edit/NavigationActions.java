/*
 * Hands a data object to the document-edit listener base so the listener can be registered for
 * navigation events; its handler performs no navigation.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class NavigationActions extends DocEditComponentActionListener {

    NavigationActions(DataObject context) {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // no navigation commands are handled here
        event.getActionCommand();
    }
}
