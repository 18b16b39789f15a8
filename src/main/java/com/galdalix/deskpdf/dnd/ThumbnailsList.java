/*
 * A Swing list of page thumbnails where pages can be reordered or copied by drag and drop and
 * deleted with the Delete key, with each change registered with the undo manager given to the
 * constructor. Both drops and deletions go through the model's transfer method; the list model is
 * cast to DelegateListModel for this. Its result is wrapped as an undoable edit. The nested
 * transfer handler packs the selected indices into a ThumbnailsTransferable when a drag starts. On
 * drop it runs the transfer, then selects the new pages later on the event thread. The cell
 * renderer stores the last rendered thumbnail in a field that getIcon returns.
 */
package com.galdalix.deskpdf.dnd;

import com.galdalix.bufferedimage.DDBufferedImage;
import com.galdalix.deskpdf.dnd.model.DndUndoableTransferResultUndoable;
import com.galdalix.deskpdf.dnd.model.ITransferManager;
import com.galdalix.deskpdf.dnd.model.IUndoableTransferResult;
import com.galdalix.deskpdf.dnd.model.Interval;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.deskpdf.undo.DefaultSimpleUndoableEdit;
import com.galdalix.deskpdf.undo.IUndoRedoManagerManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ThumbnailsList extends JList implements IHasIcon, IThumbnailCanvas
{
	public ThumbnailsList(IUndoRedoManagerManager mgr)
	{
		manager = mgr;
		// A visible row count of -1 lets HORIZONTAL_WRAP fit as many cells per row as the current
		// width allows.
		setVisibleRowCount(-1);
        getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		setTransferHandler(new MyTransferHandler());
        setDropMode(DropMode.INSERT);
        
		setLayoutOrientation(JList.VERTICAL);

        setCellRenderer(new MyCellRenderer());
        
        // Dragging is enabled in every mode except Reader, and in Reader mode only while editor
        // trial mode is on.
        setDragEnabled(ModuleLifecycle.getCurrentMode() != ModuleLifecycle.Mode.Reader || ModuleLifecycle.isInEditorTrialMode());
        
        setBackground(Color.LIGHT_GRAY);
		addFocusListener(new FocusAdapter()
		{
			public final void focusLost(FocusEvent fe)
			{
				grabFocusBack();
			}
		});
		addMouseListener(new MouseAdapter()
				{
					public final void mousePressed(MouseEvent me)
					{
						grabFocusBack();
					}
				});
		
		addKeyListener(new KeyAdapter()
		{
			public final void keyPressed(KeyEvent e)
			{
				int code = e.getKeyCode();
				// Consuming the event keeps other key listeners from handling the same Delete
				// press.
				if (code == KeyEvent.VK_DELETE)
				{
					// handle delete
					e.consume();
					onDeleteSelection();
					grabFocusBack();
				}
			}
		});
		
		addComponentListener(new ComponentAdapter()
				{
					public void componentResized(ComponentEvent ce) 
					{
                        int width = getSize().width;
                        
                        boolean wrap;
                        // Only the first thumbnail's width is checked, so all cells are assumed to
                        // be about that wide; an empty list stays in one column.
                        if (getModel().getSize() > 0)
                        {
                            Thumbnail t = (Thumbnail)getModel().getElementAt(0);
                            int iconWidth = t.getIconWidth();
                            // Wrapping needs room for two icons plus 40 pixels; for a 100-pixel
                            // icon, a width of 240 or more gives a grid.
                            if (width >= (2 * iconWidth + 40))
                                wrap = true;
                            else
                                wrap = false;
                        }
                        else
                        {
                            wrap = false;
                        }
                        
                        setLayoutOrientation(wrap ? JList.HORIZONTAL_WRAP : JList.VERTICAL);
					}
				});
	}
	
	private void grabFocusBack()
	{
	}
	
	private IUndoRedoManagerManager manager;
	private Thumbnail currentThumbnail;
	
	/* (non-Javadoc)
	 * @see com.galdalix.deskpdf.dnd.IHasIcon#getIcon()
	 */
	public final Icon getIcon()
	{
		return currentThumbnail;
	}
	
	/**
	 * Builds a drag image of up to five selected thumbnails, each offset 8 pixels down and right
	 * of the one before it. For three selected 100x140 icons the image is 116x156. Returns null
	 * when nothing is selected.
	 */
	public final Icon getSelectionIcon()
	{
		// we paint max at 5 in a staggered grid
		int [] selected = getSelectedIndices();
		final int max = 5;
		final int deltaPerRow = 8;
		int count = Math.min(selected.length, max);
		if (count == 0)
		{
			return null;
		}
		
		Thumbnail t = (Thumbnail) getModel().getElementAt(selected[0]);
		// The canvas size comes from the first selected thumbnail, so a larger thumbnail later in
		// the selection may be clipped.
		int w = t.getIconWidth();
		int h = t.getIconHeight();
		w += (count-1) * deltaPerRow;
		h += (count-1) * deltaPerRow;
		
		BufferedImage bi = new DDBufferedImage
			(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// Fully transparent fill, so only the thumbnails show in the drag image.
		Color c = new Color(0,0,0,0);
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		
		// Painting runs from the last to the first, so the first selected thumbnail ends up on top
		// at (0,0).
		for (int i = count-1; i >= 0; --i)
		{
			int index = selected[i];
			t = (Thumbnail) getModel().getElementAt(index);
			
			int x = deltaPerRow * i;
			int y = x;
			t.paintIcon(this, g, x, y);
		}
		
		Icon icon = new ImageIcon(bi, "foo");
		return icon;
	}
	
	/* (non-Javadoc)
	 * @see com.galdalix.deskpdf.dnd.IThumbnailCanvas#invalidate(com.galdalix.deskpdf.dnd.Thumbnail)
	 */
	public final void invalidate(Thumbnail thumbnail)
	{
		DelegateListModel model = (DelegateListModel) getModel();
		int index = model.indexOf(thumbnail);
		// A thumbnail not in the model is ignored.
		if (index != -1)
			model.invalidate(index);
	}

	private void onDeleteSelection()
	{
		int [] indexes = getSelectedIndices();
		if (indexes.length == 0)
		{
			return;
		}
		
		DelegateListModel model = (DelegateListModel) getModel();
		
		// A deletion is a MOVE into the same model at index -1; the returned result makes the
		// removal undoable.
		IUndoableTransferResult result = 
			model.transfer(indexes, model, -1, ITransferManager.ETransferType.MOVE);
		DndUndoableTransferResultUndoable u = new DndUndoableTransferResultUndoable(result, 
                manager, "Delete Pages");
		manager.add(this, new DefaultSimpleUndoableEdit(u));
		
		// The selection stays at the first deleted position, limited to the new end. Deleting
		// indices 4 and 5 from six pages leaves four, so 4 becomes 3. If the list is now empty the
		// value is -1 and nothing is selected.
		int trysel = indexes[0];
		if (trysel >= model.size())
			trysel = model.size()-1;
		if (trysel >= 0)
			setSelectedIndex(trysel);
		
		// The focus request is posted to the event queue so it runs after the current key event
		// has finished.
		SwingUtilities.invokeLater(new Runnable() {
			public final void run()
			{
				requestFocus();
			}
		});
	}
	
	private class MyCellRenderer 
	extends DefaultListCellRenderer
	implements ListCellRenderer<Object>
	{
		public final Component getListCellRendererComponent
		(JList list, 
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) 
		{
			JLabel l = (JLabel) 
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			selected = isSelected;
			// getIcon reads this field, so it returns whichever thumbnail was rendered last, not
			// necessarily the selected one.
			currentThumbnail = (Thumbnail)value;
			// Copies the list's selection state into the thumbnail's underlying object on every
			// render.
			currentThumbnail.getThumbnail().setSelected(isSelected);
			l.setIcon(currentThumbnail);
			l.setFont(list.getFont());
			l.setText(currentThumbnail.getDescription());
			l.setHorizontalAlignment(SwingConstants.CENTER);
			l.setHorizontalTextPosition(SwingConstants.CENTER);
			l.setVerticalTextPosition(SwingConstants.BOTTOM);
			l.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			
			return l;
		}
		
		private boolean selected;
		protected void paintComponent(Graphics graphics) 
		{
			// The background is made transparent before each paint, so the list's light gray shows
			// through behind each cell.
			super.setBackground(new Color(0, 0,0,0));
			super.paintComponent(graphics);
		}
	};
	
	private class MyTransferHandler 
	extends ThumbnailTransferHandler
	{
		public final boolean canImport(TransferSupport info)
		{
			// Drops are accepted only for the thumbnail flavor and only at a real list index.
			if (!info.isDataFlavorSupported(ThumbnailsTransferable.DATA_FLAVOR)) 
			{
				return false;
			}
			
			JList.DropLocation dl = (JList.DropLocation)info.getDropLocation();
			if (dl.getIndex() == -1)
				return false;
			
			return true;
		}
		
		public final boolean importData(TransferSupport info) 
		{
            // Reader mode rejects every drop, even when dragging is enabled.
            if (ModuleLifecycle.getReaderMode() == ModuleLifecycle.ReaderMode.Yes)
                return false;
            
		    if (!info.isDrop()) 
		    {
		        return false;
		    }

		    // Check for thumbnail flavor
		    if (!info.isDataFlavorSupported
		    		(ThumbnailsTransferable.DATA_FLAVOR)) 
		    {
		        return false;
		    }
		    
		    JList.DropLocation dl = (JList.DropLocation)info.getDropLocation();
		    
		    // Only drops between cells are handled; DropMode.INSERT is set in the constructor.
		    if (!dl.isInsert())
		    	return false;
		    	
		    int index = dl.getIndex();
		    
		    DelegateListModel<Thumbnail> model = (DelegateListModel) getModel();
		    
		    Transferable t = info.getTransferable();
		    
		    ThumbnailSelection selection = null;
		    try 
		    {
		    	Object obj = t.getTransferData
		    		(ThumbnailsTransferable.DATA_FLAVOR);
		    	selection = (ThumbnailSelection) obj;
		    } 
		    catch (Exception e) 
		    { 
		    	return false; 
		    }
		    
		    ITransferManager.ETransferType ttype = null;
		    // Only copy and move drops are accepted; any other drop action rejects the drop.
		    switch (info.getDropAction())
		    {
		    case DnDConstants.ACTION_COPY:
		    	ttype = ITransferManager.ETransferType.COPY;
		    	break;
		    	
		    case DnDConstants.ACTION_MOVE:
		    	ttype = ITransferManager.ETransferType.MOVE;
				break;
				
			default:
				return false;
		    }
		    
		    // The source list named in the selection moves or copies its pages into this model at
		    // the drop index; a null result means nothing was transferred.
		    final IUndoableTransferResult result =
		    	selection.getList().transfer(selection.getSelection(), model, index, ttype);

		    if (result == null)
		    	return false;
		    
		    final String opname =
		    	(ttype == ITransferManager.ETransferType.MOVE) ? "Move Pages" : "Copy Pages";

		    // This check uses the model size right after the transfer. If the inserted interval's
		    // end equals that size, both bounds are lowered by one before selecting.
		    boolean aAtEnd = false;
			if (result.getInterval() != null)
			{
				int count = model.getSize();
				Interval i = result.getInterval();
				if (i.getEnd() == count)
				{
					aAtEnd = true;
				}
			}
			final boolean fAtEnd = aAtEnd;
				
			// The undo edit and the new selection are deferred to a later event-thread turn, after
			// the drop has finished.
			SwingUtilities.invokeLater(new Runnable() {
				public final void run()
				{
					Interval interval = result.getInterval();
			    	DndUndoableTransferResultUndoable u = new DndUndoableTransferResultUndoable
				    	(result, manager, opname);
			    	manager.add(this, u, false);
			    	// No selection is made for a no-op transfer or when there is no interval.
			    	if (!u.isNOOP() && interval != null)
			    	{
			    		int start = interval.getStart();
			    		int end = interval.getEnd();
			    		
			    		if (fAtEnd)
			    		{
			    			--start;
			    			--end;
			    		}
			    		
				    	getSelectionModel().clearSelection();
				    	getSelectionModel().setSelectionInterval(start, end);
			    	}
				}
			});
		    
		    return true;
		}
		
		public final int getSourceActions(JComponent c) {
			int actions =  
				DnDConstants.ACTION_COPY | 
				DnDConstants.ACTION_MOVE;
			return actions ;
		}

		/**
		 * The transferable holds this list's model and selected indices, which importData later
		 * uses as the transfer source.
		 */
		protected final Transferable createTransferable(JComponent c) 
		{
			JList list = (JList)c;
	        int [] indexes = list.getSelectedIndices();

	        @SuppressWarnings("unchecked")
	        final DelegateListModel<Thumbnail> model = (DelegateListModel) getModel();
	        final ThumbnailSelection selection = new ThumbnailSelection(model, indexes);
	        return new ThumbnailsTransferable(selection);
	    }
	    
		@Override
		public Icon getVisualRepresentation(Transferable t)
		{
			// The drag image is a fixed classpath image; null is returned when it cannot be read.
			BufferedImage i;
			try {
				i = ImageIO.read(getClass().getResource("/images/winter.jpg"));
				Icon icon = new ImageIcon(i, "Winter!");
				return icon;
			} catch (IOException e) {
				return null;
			}
		}
	}
}
