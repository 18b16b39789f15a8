/*
 * Text field whose font is three points smaller than its initial default font.
 */
package com.galdalix.deskpdf.edit.properties;

import java.awt.Font;

import javax.swing.JTextField;

public final class DestinationTextField extends JTextField {
    
    public DestinationTextField() {
	Font f = getFont();
	setFont(f.deriveFont(f.getSize2D()-3));
    }
}
