/*
 * Swing helpers: a right-click Cut/Copy/Paste menu for text components, and a private adapter that
 * runs an IWork as an IRunnableWithProgress so a progress monitor drives it unit by unit.
 */
package com.galdalix.swingapp.widget;

import com.galdalix.swingapp.util.IUnitOfWork;
import com.galdalix.swingapp.util.IWork;

import java.awt.Event;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

public class WidgetUtil {

	public static void addContextMenu(final JTextComponent tc){
        tc.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
            	// Focus comes first because the DefaultEditorKit actions, invoked from a menu
            	// item, act on the focused text component.
            	tc.requestFocus();
            	
                if (SwingUtilities.isRightMouseButton(evt)) {
                	// A new menu is built on every right click, with mnemonics C, O and P and
                	// accelerators Ctrl+X, Ctrl+C and Ctrl+V.
                	JPopupMenu menu = new JPopupMenu();
                	JMenuItem mi = new JMenuItem(new DefaultEditorKit.CutAction());
                	
                	mi.setText("Cut");
                	mi.setMnemonic(KeyEvent.VK_C);
                	mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
                	menu.add(mi);
                	
                	mi = new JMenuItem(new DefaultEditorKit.CopyAction());
                	mi.setText("Copy");
                	mi.setMnemonic(KeyEvent.VK_O);
                	mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
                	menu.add(mi);
                	
                	
                	mi = new JMenuItem(new DefaultEditorKit.PasteAction());
                	mi.setText("Paste");
                	mi.setMnemonic(KeyEvent.VK_P);
                	mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK));
                	menu.add(mi);
                	
                	// Converted into tc's coordinates so the menu opens at the click.
                	Point pt = SwingUtilities.convertPoint(
                			evt.getComponent(), evt.getPoint(), tc);
                	
                	menu.show(tc, pt.x, pt.y);
                }
            }                
        });
	}
	
	// PRIVATES
	
	private static class MyRunnableWithProgress implements IRunnableWithProgress {
		
		public final void run(IProgressMonitor monitor) 
			throws InvocationTargetException, InterruptedException{
			
			final int totalUnits = (work.getTotalUnits() == IWork.INDETERMINATE ? 
					IProgressMonitor.UNKNOWN : work.getTotalUnits());
					
			// IWork.INDETERMINATE and IProgressMonitor.UNKNOWN are both -1, so an unknown total
			// puts the monitor in animated mode.
			monitor.beginTask(work.getName(), work.getTotalUnits());
			Iterator itr = work.start();
			// Cancellation is checked before each unit, so a running unit always finishes; each
			// unit then advances the monitor by the fixed step, so ten units with step 1 fill a
			// bar of maximum 10.
			while(!monitor.isCanceled() && itr.hasNext()){
				IUnitOfWork uow = (IUnitOfWork) itr.next();				
				monitor.subTask(uow.getSubtaskName());
				uow.run();
				monitor.worked(step);
			}
			monitor.done();
			
			// STOPPED means the loop ended through cancellation; COMPLETED means the units ran
			// out.
			if(monitor.isCanceled()) work.setState(IWork.STOPPED, null);
			else work.setState(IWork.COMPLETED, null);
		}
		
		MyRunnableWithProgress(IWork work, int step) {
			this.work = work;
			this.step = step;
		}
		
		private IWork work;
		private int step;
	}
}
