package com.galdalix.deskpdf.edit.properties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * A combo box that renders line widths.
 */
public final class LineWidthComboBox extends WideComboBox
{
  /**
   * Creates a new LineWidthComboBox.
   */
  public LineWidthComboBox()
  {
    super();
    // Editable, so typed text arrives as a String and is matched against entries in
    // setSelectedItem.
    this.setEditable(true);
    this.setRenderer(new ComboBoxRenderer(100, 24));
    List<LineWidthEntry> list = new ArrayList<LineWidthEntry>();
    for (int i = 1; i <= 10; i++)
      list.add(new LineWidthEntry(i));
    this.setModel(new DefaultComboBoxModel<>(list.toArray(new LineWidthEntry[0])));
  }
  
  /**
  * Presents a string version of the entry that appears in the combo list or selected.
  */
  private static class LineWidthEntry
  {
    /**
    * The line width in pixels.
    */
    int width;
    
    @Override
    public final String toString()
    {
      return Integer.toString(width);
    }
    
    /**
    * Create a new LineWidthEntry.
    */
    LineWidthEntry(int width)
    {
      this.width = width;
    }
  }

  /**
  * Set the color the lines are drawn with.
  */
  public final void setColor(Color color)
  {
    // The color is only read at paint time, so rows show it on their next repaint.
    this.color = color;
  }
  
  @Override
  public final void setSelectedItem(Object anObject)
  {
    // The editor shows the text even when no entry matches; a String matching no entry's text,
    // such as "2.5", leaves the model selection unchanged.
    editor.setItem(anObject.toString());
    if (anObject instanceof LineWidthEntry)
      super.setSelectedItem(anObject);
    else if (anObject instanceof String)
    {
      DefaultComboBoxModel<?> model = (DefaultComboBoxModel<?>)this.getModel();
      for (int i = 0; i < model.getSize(); i++)
      {
        if (anObject.equals(model.getElementAt(i).toString()))
        {
          super.setSelectedItem(model.getElementAt(i));
          break;
        }
      }
    }
  }
  
  /**
  * The color used to draw the lines.
  */
  private Color color = Color.black;
  
  /**
   * Renders line width samples on a line width combo box.
   */
  private class ComboBoxRenderer extends JPanel implements ListCellRenderer
  {
    
    /**
    * The LineWidthEntry to paint.
    */
    private LineWidthEntry entry;
    
    /**
     * Width of the thumbnail.
     */
    private int width;

    /**
     * Height of the thumbnail.
     */
    private int height;

    /**
     * Create a new thumbnail renderer.
     * @param width Width of the thumbnail.
     * @param height Height of the thumbnail.
     */
    ComboBoxRenderer(int width, int height)
    {
      this.setOpaque(true);
      this.width = width;
      this.height = height;
    }

    @Override
    public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      // One renderer panel is shared by every row; each call reconfigures it, and paintComponent
      // draws whichever entry was set last.
      LineWidthEntry entry = (LineWidthEntry)value;
      if (isSelected)
      {
        this.setBackground(list.getSelectionBackground());
        this.setForeground(list.getSelectionForeground());
      }
      else
        this.setBackground(Color.white);
      this.entry = entry;

      return this;
    }

    @Override
    public Dimension getPreferredSize()
    {
      return new Dimension(width, height);
    }

    @Override
    protected final void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      Graphics2D g2d = (Graphics2D)g;
      g2d.setColor(color);
      int thickness = entry.width;
      // Centers the bar vertically: with height 24 and a width of 4, y = 10.
      int y = (this.height - thickness) >> 1;
      // The bar starts at x = 34, leaving room for the "Npx" label drawn at x = 4 on baseline 17.
      g2d.fillRect(34, y, this.width - 34, thickness);
      
      String text = thickness + "px";
      g2d.setFont(this.getFont());
      g2d.drawChars(text.toCharArray(), 0, text.length(), 4, 17);
    }
  }
}
