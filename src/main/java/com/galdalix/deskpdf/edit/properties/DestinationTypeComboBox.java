/*
 * Non-editable combo box listing the given type strings in array order, through a new default
 * model set after construction.
 */
package com.galdalix.deskpdf.edit.properties;

import javax.swing.DefaultComboBoxModel;

public final class DestinationTypeComboBox extends WideComboBox {

    public DestinationTypeComboBox(String types[]) {
	setEditable(false);
	DefaultComboBoxModel model = new DefaultComboBoxModel();
	for (int i=0; i<types.length; ++i) {
	    model.addElement(types[i]);
	}
	setModel(model);
    }
}
