/*
 * Color picker combo box whose list holds fixed named colors followed by a "Custom..." entry that
 * opens a color chooser. It keeps the selection in its own selectedIndex field, and
 * getSelectedColor maps that index back to a Color. A plain panel serves as the editor and shows
 * the chosen color as its background; setEditorBackground and setSelectedItem keep that panel in
 * step with the selection. The renderer draws each row as a swatch and a name. Selecting the
 * custom entry opens showColorChooser through an item listener, and a confirmed color is kept in
 * currentCustomColor.
 */
package com.galdalix.deskpdf.edit.properties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public final class ColorComboBox extends WideComboBox {
    
    private final static String OTHER = "Custom..."; //NON-NLS
    
    /**
     * Pairs a display name with a color; Transparent and Custom... carry a null color.
     */
    private static class ColorEntry {
	
	@Override
	public final String toString() {
	    return String.format("[%s,%s]", name, color);
	}
	
	ColorEntry(String name, Color color) {
	    this.name = name;
	    this.color = color;
	}
	
	String name;
	Color  color;
    }
    
    private final static ColorEntry BLACK_ENTRY = new ColorEntry("Black", Color.BLACK);
    private final static ColorEntry OTHER_ENTRY = new ColorEntry("Custom...", null); //NON-NLS
    /**
     * Order is display order, and OTHER_ENTRY must stay last because setSelectedItem selects index
     * getItemCount()-1 for any color not listed here.
     */
    private final static ColorEntry DEFAULT_COLOR_ENTRIES[] =
    {
	new ColorEntry("Transparent", null),
	BLACK_ENTRY,
	new ColorEntry("Red", Color.RED),
	new ColorEntry("Yellow", Color.YELLOW),
	new ColorEntry("Green", new Color(0, 128, 0)),
	new ColorEntry("Blue", Color.BLUE),
	new ColorEntry("Gray", Color.GRAY),
	new ColorEntry("Light Gray", Color.LIGHT_GRAY),
	new ColorEntry("White", Color.WHITE),
	new ColorEntry("Pink", Color.PINK),
	new ColorEntry("Orange", Color.ORANGE),
	new ColorEntry("Light Green", Color.GREEN),
	new ColorEntry("Magenta", Color.MAGENTA),
	new ColorEntry("Cyan", Color.CYAN),
	OTHER_ENTRY
    };
    
    /**
     * Shows the selection as the editor panel's background instead of as text, and getItem answers
     * with the combo's selected entry.
     */
    private class ColorComboBoxEditor implements ComboBoxEditor {
	
	@Override
	public final void addActionListener(ActionListener l) {
	    listenerList.add(ActionListener.class, l);
	}
	@Override public final Component getEditorComponent() { return editor; }
	@Override public final Object getItem() { return getSelectedItem(); }
	@Override public final void removeActionListener(ActionListener l) { listenerList.remove(ActionListener.class, l); }
	@Override public final void selectAll() {}
	
	@Override
	public final void setItem(Object anObject) {
	    // Any item that is not a ColorEntry is treated as a Color and painted directly.
	    if (anObject instanceof ColorEntry) {
		ColorEntry colorEntry = (ColorEntry)anObject;
		setEditorBackground(colorEntry);
	    } else {
		Color color = (Color)anObject;
		editor.setBackground(color);
	    }
	}
	
	/**
	 * Creates the panel held in the outer class's editor field and paints it with the initial
	 * entry.
	 */
	ColorComboBoxEditor(ColorEntry initialColor) {
	    editor = new JPanel();
	    setEditorBackground(initialColor);
	}
	
	private EventListenerList listenerList = new EventListenerList();
    }
    
    private class ComboBoxRenderer extends JPanel implements ListCellRenderer {
	
	@Override
	protected final void paintComponent(Graphics g) {
	    super.paintComponent(g);
	    Graphics2D g2 = (Graphics2D)g;
	    // The highlight is painted by hand over the whole fixed cell size.
	    if (selected) {
		g2.setColor(selectionBackgroundColor);
		g2.fillRect(0,  0, width, height);
	    }
	    // The black outline is 16 by 16 at (4,4), with a 15 by 15 fill inside it; null-color
	    // entries get no swatch.
	    if (color!=null) {
		g2.setColor(Color.BLACK);
		g2.drawRect(4, 4, 16, 16);
		g2.setColor(color);
		g2.fillRect(5, 5, 15, 15);
	    }
	    g2.setFont(getFont());
	    g2.setColor(Color.BLACK);
	    g2.drawChars(text.toCharArray(), 0,  text.length(), 25,  17);
	}
	
	@Override
	public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	    ColorEntry colorEntry = (ColorEntry)value;
	    if (isSelected) {
		setBackground(list.getSelectionBackground());
		setForeground(list.getSelectionForeground());
	    } else {
		setBackground(Color.WHITE);
	    }
	    text = colorEntry.name;
	    // Custom... is drawn with its name only, whatever color the entry holds.
	    if (colorEntry.name.equals("Custom...")) {
		color = null;
	    } else {
		color = colorEntry.color;
	    }
	    selected = isSelected;
	    selectionBackgroundColor = list.getSelectionBackground();
	    setOpaque(true);
	    return this;
	}
	
	@Override
	public Dimension getPreferredSize() {
	    return new Dimension(width, height);
	}
	
	ComboBoxRenderer(int w, int h) {
	    setOpaque(true);
	    width = w;
	    height = h;
	}
	
	private String text;
	private Color color;
	private int width;
	private int height;
	private boolean selected;
	private Color selectionBackgroundColor;
    }
    
    /**
     * The editor starts out black, and every renderer cell is fixed at 100 by 24.
     */
    public ColorComboBox() {
	super(DEFAULT_COLOR_ENTRIES);
	setEditable(true);
	setEditor(new ColorComboBoxEditor(BLACK_ENTRY));
	setRenderer(new ComboBoxRenderer(100, 24));
	addItemListener(new ItemListener() {
	    @Override public void itemStateChanged(ItemEvent event) {
		// The chooser opens only when the custom entry becomes selected and isUpdating() reports
		// false.
		if (event.getStateChange() == ItemEvent.SELECTED)
		    if (event.getItem()==OTHER_ENTRY)
			if (!isUpdating())
			    showColorChooser();
	    }
	});
    }
    
    /**
     * For example, Red at index 2 gives Color.RED, Transparent at index 0 gives null, and the last
     * entry gives the current custom color.
     */
    public Color getSelectedColor() {
	if (selectedIndex==-1) {
	    return null;
	}
	DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
	ColorEntry colorEntry = (ColorEntry) model.getElementAt(selectedIndex);
	if (colorEntry==OTHER_ENTRY) {
	    return currentCustomColor;
	}
	return colorEntry.color;
    }

    /**
     * Goes through setSelectedItem so that the base combo and the editor background follow the new
     * index.
     */
    @Override
    public void setSelectedIndex(int anIndex) {
	selectedIndex = anIndex;
	DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
	setSelectedItem(model.getElementAt(anIndex));
    }
    
    @Override
    public int getSelectedIndex() {
	return selectedIndex;
    }
    
    @Override
    public Object getSelectedItem() {
	DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
	if (selectedIndex==-1) {
	    return null;
	} else {
	    return model.getElementAt(selectedIndex);
	}
    }
    
    @Override
    public final void setSelectedItem(Object anObject) {
	DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
	// Null falls back to the first entry, Transparent.
	if (anObject==null) {
	    setSelectedIndex(0);
	}
	if (anObject instanceof Color) {
	    Color color = (Color)anObject;
	    // For example, Color.RED matches index 2, while new Color(10, 20, 30) matches no entry and
	    // falls through to the custom entry.
	    for (int i=0; i<model.getSize(); ++i) {
		ColorEntry colorEntry = (ColorEntry) model.getElementAt(i);
		if (colorEntry.color!=null && colorEntry.color.equals(color)) {
		    setSelectedIndex(i);
		    return;
		}
	    }
	    setSelectedIndex(getItemCount()-1);
	    // Runs after setSelectedIndex has painted the editor with the previous custom color, so
	    // this line replaces that color with the new one.
	    editor.setBackground(currentCustomColor = color);
	} else if (anObject instanceof ColorEntry) {
	    selectedIndex = model.getIndexOf(anObject);
	    super.setSelectedItem(anObject);
	    setEditorBackground((ColorEntry)anObject);
	}
	selectedIndex = getSelectedIndex();
    }
    
    /**
     * Deferred to the event queue. A cancelled dialog or an unchanged color leaves everything as
     * it was. The fired event carries the Color itself, so the constructor's listener, which
     * compares the item against OTHER_ENTRY, does not reopen the chooser.
     */
    private void showColorChooser() {
	SwingUtilities.invokeLater(new Runnable() {
	    @Override public final void run() {
		Color currentBackground = editor.getBackground();
		Color color = JColorChooser.showDialog(editor, "Color Chooser", currentBackground);
		if (color != null) {
		    if (!currentBackground.equals(color)) {
			editor.setBackground(currentCustomColor = color);
			fireItemStateChanged(new ItemEvent(ColorComboBox.this, ItemEvent.ITEM_STATE_CHANGED, currentCustomColor, ItemEvent.SELECTED));
		    }
		}
	    }
	});
    }
    
    private void setEditorBackground(ColorEntry colorEntry) {
	// A null entry or Transparent is shown as white.
	if (colorEntry==null || colorEntry.name.compareTo("Transparent")==0) {
	    editor.setBackground(Color.WHITE);
	} else if (colorEntry.name.equals("Custom...")) {
	    editor.setBackground(currentCustomColor);
	} else {
	    editor.setBackground(colorEntry.color);
	}
    }
    
    private JPanel editor;
    private int selectedIndex;
    private Color currentCustomColor;
}
