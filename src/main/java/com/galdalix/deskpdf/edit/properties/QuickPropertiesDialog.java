/*
 * Builds a floating row of labelled editors for one annotation widget, one editor per
 * QuickPropertyDescriptor, and moves values both ways between those editors and the descriptors'
 * properties. The constructor adds exactly one entry to components for each descriptor, in the
 * same order, so a single index links a descriptor to its editor. update() copies property values
 * into the editors while the inherited updating flag is set, so the item listeners ignore the
 * events this causes; transferToNode copies one edited value back. Link destinations bypass the
 * properties: setDestination writes the text field into the widget's node and updateDestination
 * reads it back.
 */
package com.galdalix.deskpdf.edit.properties;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;
import com.galdalix.deskpdf.edit.annotations.LinkAnnot;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A floating dialog that appears over the PDF viewing area that can be used to quickly
 * change annotation properties. Not all properties are handled by this dialog.
 */
public class QuickPropertiesDialog extends FloatingPropertiesDialog
{
  
  /**
  * Direction of a transfer between the node and the dialog fields.
  */
  public enum Direction
  {
    NODE_TO_DIALOG_FIELDS,
    DIALOG_FIELDS_TO_NODE
  }

  /**
  * The context-sensitive descriptions of the properties.
  */
  private List<QuickPropertyDescriptor> descriptors;

  /**
  * List of components corresponding to the descriptors (e.g. color combo box, button, etc.).
  */
  private List<JComponent> components = new ArrayList<JComponent>();

  /**
  * The properties above are pulled from this widget.
  */
  private BaseWidget widget;

  /**
  * Used for updating the color of the line width's combo.
  */
  private LineWidthComboBox lineWidthComboBox;

  /**
  * The destination type combo box in the dialog.
  */
  private DestinationTypeComboBox destinationTypeComboBox;

  /**
  * The destination text field in the dialog.
  */
  private DestinationTextField destinationTypeTextField;

  /**
   * Creates a new dialog.
   * @param frame The parent frame.
   */
  public QuickPropertiesDialog(JFrame frame, BaseWidget widget, List<QuickPropertyDescriptor> descriptors)
  {
    super(frame);
    this.widget = widget;
    this.descriptors = descriptors;

    // Now that we have the descriptions, create the components.
    JPanel top = new JPanel();
    top.setOpaque(false);
    // Zero rows with descriptors.size() columns gives one column per descriptor, so label i in the
    // top grid sits directly above editor i in the bottom grid; for example, three descriptors
    // give three columns.
    top.setLayout(new GridLayout(0, descriptors.size(), 5, 5));
    JPanel bottom = new JPanel();
    bottom.setLayout(new GridLayout(0, descriptors.size(), 5, 5));
    bottom.setOpaque(false);
    for (int i = 0; i < descriptors.size(); i++)
    {
      final QuickPropertyDescriptor d = descriptors.get(i);
      top.add(label(d.getTitle()));
      // If the type matches no case, comp stays null but is still added to components below, which
      // keeps the descriptor and component indexes aligned.
      JComponent comp = null;
      switch (d.getType())
      {
        case Font:
          bottom.add(bordered(comp = new FontComboBox(BaseAnnotationNode.getFontAliases())));
          break;
        case FontSize:
          bottom.add(bordered(comp = new FontSizeComboBox()));
          break;
        case Color:
          bottom.add(bordered(comp = new ColorComboBox()));
          break;
        case LineWidth:
          // Kept in a field so that transferToNode can recolour the line samples whenever a Color
          // value is written.
          lineWidthComboBox = new LineWidthComboBox();
          comp = lineWidthComboBox;
          bottom.add(bordered(lineWidthComboBox));
          break;
        case DestinationType:
          // The combo entries come from the property's "stringKeys" value, which must be a String
          // array.
          destinationTypeComboBox = new DestinationTypeComboBox((String[])d.getProperty().getValue("stringKeys"));
          comp = destinationTypeComboBox;
          bottom.add(bordered(destinationTypeComboBox));
          break;
        case Destination:
          destinationTypeTextField = new DestinationTextField();
          comp = destinationTypeTextField;
          bottom.add(bordered(destinationTypeTextField));
          destinationTypeTextField.addMouseListener(new MouseAdapter()
          {
                  @Override
            public final void mousePressed(MouseEvent me)
            {
              // Let the text field take keyboard focus.
              QuickPropertiesDialog.this.setFocusable(true);
              QuickPropertiesDialog.this.setFocusableWindowState(true);
              QuickPropertiesDialog.this.requestFocusInWindow();
              QuickPropertiesDialog.this.destinationTypeTextField.requestFocusInWindow();
            }
          });
          // Pressing Enter stores the text under the link's current destination type, not
          // silently, so a page number that is not numeric shows an error message.
          destinationTypeTextField.addActionListener(new ActionListener()
          {
                  @Override
            public final void actionPerformed(ActionEvent ae)
            {
              LinkAnnot link = (LinkAnnot)getWidget();
              setDestination(link.getDestinationType(), false);
            }
          });
          break;
        case File:
          FileButton b = new FileButton(this, i);
          comp = b;
          bottom.add(bordered(b));
          break;
      }
      components.add(comp);
      if (comp instanceof WideComboBox)
      {
        WideComboBox combo = (WideComboBox)comp;
        combo.setDialog(this);
        final int findex = i;
        final JComboBox fcombo = combo;
        // Combo boxes write back to the node on each new selection; other component types are
        // written through onFileSelected or the destination handlers.
        combo.addItemListener(new ItemListener()
        {
          public void itemStateChanged(ItemEvent ie)
          {
            // Selections made by update() arrive here while updating is true and are ignored, so
            // loading values into the dialog never writes them straight back.
            if (updating) return;
            if (ie.getStateChange() == ItemEvent.SELECTED)
            {
              boolean transfer = true;
              if (d.getType() == QuickPropertyDescriptor.Type.Color)
              {
                // When the last entry of a colour combo is selected, the value is written only if
                // the event's item is an actual Color; any other item at that position is not
                // transferred.
                if (fcombo.getSelectedIndex() == fcombo.getItemCount() - 1)
                  transfer = ie.getItem() instanceof Color;
              }
              else if (d.getType() == QuickPropertyDescriptor.Type.DestinationType)
              {
                // The order matters: the text field is first saved silently under the old
                // destination type, then the type is switched, then the field is refilled from the
                // node for the new type. Switching first would store the old text under the new
                // type.
                transfer = false;
                LinkAnnot link = (LinkAnnot)getWidget();
                QuickPropertiesDialog.this.setDestination(link.getDestinationType(), true);
                link.setDestinationType(destinationTypeComboBox.getSelectedIndex());
                updateDestination();
              }
              if (transfer)
                transferToNode(findex);
            }
          }
        });
        combo.addPopupMenuListener(new PopupMenuListener()
        {
          // While a popup list is open the dialog is forced to the selected alpha, because the
          // pointer over the popup can lie outside the dialog bounds that the base class timer
          // checks.
          public final void popupMenuWillBecomeVisible(PopupMenuEvent pme)
          {
            setForceVisible(true);
          }

          public final void popupMenuWillBecomeInvisible(PopupMenuEvent pme)
          {
            setForceVisible(false);
          }

          public final void popupMenuCanceled(PopupMenuEvent pme) { }
        });
      }
    }
    
    // Add the properties panel.
    this.getContentPanel().add(top, BorderLayout.NORTH);
    this.getContentPanel().add(bottom, BorderLayout.CENTER);
    // Each descriptor gets 125 pixels of width; for example, four descriptors give a 500 by 50
    // dialog, and the base class reshapes its rounded corners to match.
    this.setSize(descriptors.size() * 125, 50);

    // Hang on to the last position.
    this.addComponentListener(new ComponentAdapter()
    {
          @Override
      public final void componentMoved(ComponentEvent ce)
      {
        // Each move is cached on the page scene under this widget, so the location can be recalled
        // for it later.
        widget.getPageScene().cacheQuickPropertiesDialogLocation(widget, QuickPropertiesDialog.this.getLocation());
      }
    });

    // Store any destination changes.
    this.addWindowListener(new WindowAdapter() {
            @Override
      public final void windowClosing(WindowEvent we) {
        // Closing the dialog stores any pending destination text silently, with no error message
        // for a bad page number.
        if (QuickPropertiesDialog.this.getWidget() instanceof LinkAnnot) {
          LinkAnnot link = (LinkAnnot) QuickPropertiesDialog.this.getWidget();
          QuickPropertiesDialog.this.setDestination(link.getDestinationType(), true);
        }
      }
    });
  }
  
  /**
  * Returns the annotation widget tied with the properties dialog.
  */
  public final BaseWidget getWidget()
  {
    return widget;
  }
  
  /**
  * Called when the user has selected a file in the FileChooser dialog.
  */
  public final void onFileSelected(Object index)
  {
    // The index is the descriptor index that was given to the FileButton in the constructor; a
    // null index writes nothing.
    if (index != null)
      transferToNode((Integer)index);
  }

  /**
  * Updates the components with the values from the annotation node.
  */
  public final void update()
  {
    // The flag prevents re-entry, and the finally block clears it even if a step throws.
    if (updating)
      return;
    updating = true;
    try
    {
      assert descriptors.size() == components.size() : "descriptor / component mismatch";
      for (int i = 0; i < descriptors.size(); i++)
      {
        QuickPropertyDescriptor desc = descriptors.get(i);
        try
        {
          Object value = null;
          // A descriptor with no property leaves value null. Each descriptor has its own try
          // block, so a failing cast or lookup is printed and the remaining descriptors are still
          // loaded.
          if (desc.getProperty() != null)
            value = desc.getProperty().getValue();
          switch (desc.getType())
          {
            case Font:
              FontAlias[] aliases = BaseAnnotationNode.getFontAliases();
              FontComboBox cb = (FontComboBox)components.get(i);
              // The property holds an index into the font alias array, and the combo box is
              // selected by that alias's name.
              cb.setSelectedItem(aliases[(Integer)value].getAlias());
              break;
            case FontSize:
              FontSizeComboBox fscb = (FontSizeComboBox)components.get(i);
              // Locale.ROOT guarantees a '.' separator, so the ".0" test works; for example, 12.0
              // formats as "12.0" and becomes "12", matching the combo's whole-number entries,
              // while 10.5 stays "10.5".
              String sval = String.format(java.util.Locale.ROOT, "%.01f", value);
              if (sval.endsWith(".0")) sval = sval.substring(0, sval.length() - 2);
              fscb.setSelectedItem(sval);
              break;
            case Color:
              // A reference comparison; the transparent colour is shown as a null selection.
              if (value == BaseAnnotationNode.TRANSPARENT_COLOR)
                value = null;
              ColorComboBox ccb = (ColorComboBox)components.get(i);
              ccb.setSelectedItem(value);
              break;
            case LineWidth:
              LineWidthComboBox lccb = (LineWidthComboBox)components.get(i);
              sval = String.format(java.util.Locale.ROOT, "%.01f", value);
              if (sval.endsWith(".0")) sval = sval.substring(0, sval.length() - 2);
              // For a String, LineWidthComboBox sets the editor text and selects the entry with
              // the same text; for example, 2.0 becomes "2" and selects entry 2, while "2.5"
              // matches no entry and only sets the editor text.
              lccb.setSelectedItem(sval);
              break;
            case DestinationType:
              DestinationTypeComboBox dtb = (DestinationTypeComboBox)components.get(i);
              dtb.setSelectedIndex((Integer)value);
              break;
            case Destination:
              // The destination text comes from the widget's node rather than from the
              // descriptor's property value.
              updateDestination();
              break;
            case File:
              FileButton b = (FileButton)components.get(i);
              b.setFile((File)value);
              break;
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    finally
    {
      updating = false;
    }
  }
  
  /**
  * Creates a label.
  * @param text The label to use.
  */
  private static JLabel label(String text)
  {
    JLabel l = new JLabel(text);
    l.setForeground(Color.WHITE);
    l.setFont(new Font("Arial", Font.PLAIN, 11));
    return l;
  }
  
  /**
  * Creates a spaced panel with spaces around it so that is can be placed into a grid.
  * @param comp The component to position.
  */
  private static JComponent bordered(JComponent comp)
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    panel.add(comp);
    return panel;
  }

  /**
   * Transfers the changed value from the combo box to the annotation node within the page scene.
   * @param index The index of the corresponding descriptor and component.
   */
  private void transferToNode(int index)
  {
    if (index < 0 || index >= descriptors.size())
      return;
    final QuickPropertyDescriptor desc = descriptors.get(index);
    try
    {
      Object value = null;
      boolean noTransfer = false;
      switch (desc.getType())
      {
        case Font:
          String alias;
          FontComboBox cb = (FontComboBox)components.get(index);
          // This reverses update(): the selected alias name is turned back into its index in the
          // alias array, and value stays null when no alias matches.
          alias = cb.getSelectedFontName();
          FontAlias[] aliases = BaseAnnotationNode.getFontAliases();
          for (int i = 0, l = aliases.length; i < l; i++)
          {
            FontAlias font = aliases[i];
            if (font.getAlias().equals(alias))
            {
              value = i;
              break;
            }
          }
          break;
        case FontSize:
          FontSizeComboBox fscb = (FontSizeComboBox)components.get(index);
          // The combo is editable, so the item may be typed text; text that does not parse, such
          // as "abc", sets noTransfer and leaves the property unchanged.
          String sval = fscb.getSelectedItem().toString();
          try
          {
            value = Float.parseFloat(sval);
          }
          catch (Exception e)
          {
            noTransfer = true;
          }
          break;
        case Color:
          ColorComboBox ccb = (ColorComboBox)components.get(index);
          value = ccb.getSelectedColor();
          break;
        case LineWidth:
          LineWidthComboBox lccb = (LineWidthComboBox)components.get(index);
          sval = lccb.getSelectedItem().toString();
          try
          {
            value = Float.parseFloat(sval);
          }
          catch (Exception e)
          {
            noTransfer = true;
          }
          break;
        case DestinationType:
        // Destinations are written by setDestination straight into the node, not through the
        // descriptor's property.
        case Destination:
          noTransfer = true;
          break;
        case File:
          FileButton b = (FileButton)components.get(index);
          try
          {
            value = b.getFile();
          }
          catch (Exception e)
          {
            noTransfer = true;
          }
          break;
      }
      if (!noTransfer)
      {
        // Outside update(), the widget's node is selected in the page scene before its property is
        // set.
        if (!updating)
          widget.getPageScene().select(Collections.singleton(widget.getNode()));
        desc.getProperty().setValue(value);

        // Update the line color combo.
        if (value instanceof Color && lineWidthComboBox != null)
          lineWidthComboBox.setColor((Color)value);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
  * Updates the destination field within the node.
  */
  private void setDestination(int destinationType, boolean silent)
  {
    LinkAnnot link = (LinkAnnot)this.getWidget();
    BaseAnnotationNode node = widget.getNode();
    String contents = destinationTypeTextField.getText().trim();
    System.out.println(contents);
    switch (destinationType)
    {
      case LinkAnnot.PDF_PAGE_DEST: // page number
        // A page number that does not parse leaves the node unchanged and shows a message unless
        // silent; in both cases the field is then refilled from the node, so it shows the stored
        // page number.
        int val = 0;
        try
        {
          val = Integer.parseInt(contents);
          node.setDestinationPageNumber(val);
        }
        catch (NumberFormatException e)
        {
          if (!silent)
          {
            JOptionPane.showMessageDialog(this, "Please enter a numeric page number.", "Bad Number Format",
                JOptionPane.ERROR_MESSAGE);
          }
        }
        updateDestination();
        break;
      case LinkAnnot.WEB_PAGE_DEST: // URL
        // A URL is stored exactly as entered, after trimming.
        node.setDestinationURL(contents);
        break;
    }
  }

  /**
  * Updates the destination field within the properties panel.
  */
  private void updateDestination()
  {
    LinkAnnot link = (LinkAnnot)this.getWidget();
    BaseAnnotationNode node = widget.getNode();
    String contents = "";
    // For any other destination type the field is cleared to an empty string.
    switch (link.getDestinationType())
    {
      case LinkAnnot.PDF_PAGE_DEST: // page number
        contents = Integer.toString(node.getDestinationPageNumber());
        break;
      case LinkAnnot.WEB_PAGE_DEST: // URL
        contents = node.getDestinationURL();
        break;
    }
    destinationTypeTextField.setText(contents);
  }

}
