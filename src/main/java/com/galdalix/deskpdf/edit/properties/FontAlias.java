package com.galdalix.deskpdf.edit.properties;

import java.awt.Font;

/**
 * Aliases a Java Font name to a display alias. See BaseAnnotationNode.getFontAliases()
 * for an example. Basic encapsulation class.
 */
public class FontAlias
{
  /**
  * The alias for the font name (e.g. Helvetica).
  */
  private String alias;

  /**
  * The font corresponding to the name within the Java VM.
  */
  private Font font;
  
  /**
  * Creates a new font alias.
  */
  public FontAlias(String alias, Font font)
  {
    // Stores both values as given; neither is checked for null.
    this.alias = alias;
    this.font = font;
  }
  
  /**
  * Returns the alias for the font name.
  */
  public final String getAlias()
  {
    return alias;
  }
  
  /**
  * Returns the font corresponding to the name within the Java VM.
  */
  public final Font getFont()
  {
    return font;
  }

}
