package com.galdalix.deskpdf.edit.properties;

import javax.swing.DefaultComboBoxModel;

/**
 * Presents a list of font sizes.
 */
public final class FontSizeComboBox extends WideComboBox
{
  /**
   * Creates a new FontSizeComboBox.
   */
  public FontSizeComboBox()
  {
    super();
    this.setEditable(true);
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    // Offers whole sizes 6 through 32; because the box is editable, other values can be typed.
    for (int i = 6; i <= 32; i++)
      model.addElement(Integer.toString(i));
    this.setModel(model);
  }
}
