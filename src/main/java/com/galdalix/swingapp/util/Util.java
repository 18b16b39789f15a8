/*
 * Static Swing helpers: null-tolerant rectangle copies, captions with an '&' mnemonic marker,
 * classpath image loading, number parsing from text fields with an error dialog, label-to-widget
 * linking, and running code on the event dispatch thread. Checked failures from image reading and
 * invokeAndWait come back wrapped in DDSwingException.
 */
package com.galdalix.swingapp.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class Util {

	public static final int	MAX_IMAGES	= 100;

	public static	Rectangle copy(Rectangle r){
		if(r == null) return null;
		return new Rectangle(r.x,r.y,r.width,r.height);
	}
	public static	Rectangle2D.Double copy(Rectangle2D.Double r){
		return (r == null ? null : (Rectangle2D.Double)r.clone());
	}
	public static	Rectangle2D.Float copy(Rectangle2D.Float r){
		return (r == null ? null : (Rectangle2D.Float)r.clone());
	}
	
	/**
	 * The character after the first '&' becomes the mnemonic and every '&' is removed, so "&Save"
	 * shows "Save" with mnemonic VK_S; without '&' the key code passed on is -1. Components other
	 * than JLabel and AbstractButton are left unchanged.
	 */
	public static void setText(JComponent c, String text){
		int pos = text.indexOf('&');
		int keycode = -1;
		if(pos != -1){
			text = text.replace("&","");
			keycode = toKeyCode(""+text.charAt(pos));
		}
		if( c instanceof JLabel ){
			JLabel l = (JLabel) c; 
			l.setDisplayedMnemonic(keycode); // case doesn't matter
			l.setText(text);
			
		}else if( c instanceof AbstractButton ){ // JLabel NOT derived from AbstractButton
			AbstractButton b = (AbstractButton) c; 
			b.setMnemonic(keycode);
			b.setText(text);
		}
	}
	
	/**
	 * Only "Esc" and "F1", in any case, match as whole strings; otherwise only the first character
	 * counts, uppercased, so "b" gives VK_B, "7" gives VK_0 + 7 and "F2" gives VK_F. Any other
	 * character gives -1.
	 */
	public static int toKeyCode(String key){
		if(key.equalsIgnoreCase("Esc")) return KeyEvent.VK_ESCAPE;
		if(key.equalsIgnoreCase("F1")) return KeyEvent.VK_F1;
		char ckey = Character.toUpperCase(key.charAt(0));
		int keycode = -1;
		if(ckey >= '0' && ckey <= '9'){
			keycode = KeyEvent.VK_0 + (ckey-'0');
		}else if(ckey >= 'A' && ckey <= 'Z'){
			keycode = KeyEvent.VK_A + (ckey-'A');
		}
		return keycode;
	}
	
	public static synchronized ImageIcon getImageIcon(String location){
		// Class.getResource resolves the path relative to this class's package unless it starts
		// with '/'; a missing resource throws IllegalArgumentException carrying the path.
		URL imageURL = Util.class.getResource(location);
		if(imageURL == null) throw new IllegalArgumentException(location);
		return new ImageIcon(imageURL);
	}
	
	public static synchronized BufferedImage getImageResource(String location){
		BufferedImage rval = null;
		URL imageURL = Util.class.getResource(location);
		if(imageURL == null) throw new IllegalArgumentException(location);
		try{
			rval = ImageIO.read(imageURL);
		}catch(IOException e){
			throw new DDSwingException(e);
		}
		return rval;
	}
	
	public static Frame getParentFrame(JComponent c){
		return JOptionPane.getFrameForComponent(c);
	}
	
	/**
	 * Brings a window to the front by briefly setting it always on top and turning that off again.
	 * @param w The window to bring to front.
	 */
	public static void bringToTop ( Window w )
	{
		w.setAlwaysOnTop ( true );
		w.setAlwaysOnTop ( false ); 
		w.toFront ();
	}
	
	/**
	 * Blank text returns defaultValue. On a parse failure errorText becomes the dialog title, the
	 * whole text is selected and focused for correction, and the NumberFormatException is
	 * rethrown, so callers must still catch it.
	 */
	public static int parseInt(JTextField text, String errorText, int defaultValue){
		int val = defaultValue;
		try{
			String txt = text.getText();
			if(txt.trim().length() == 0) return defaultValue;
			val =  Integer.parseInt(text.getText());
		}catch(NumberFormatException e){
			JOptionPane.showMessageDialog(
					getParentFrame(text),
				             "Invalid Number", 
				             errorText, 
				             JOptionPane.ERROR_MESSAGE);
			text.setSelectionStart(0);
			text.setSelectionEnd(text.getText().length());
			text.requestFocus();
			throw e;
		}
		
		return val;
	}
	
	/** Associate each label to the widget that follows it.
	 */
	public static void computeLabelFors(Container panel){
		doComputeLabelFors(panel, null);
	}
	
	/**
	 * Returns only after r has finished on the event dispatch thread; off that thread, an
	 * exception from r or an interrupt while waiting arrives wrapped in DDSwingException.
	 */
	public static void invokeAndWait(Runnable r){
		try{
			// invokeAndWait Will Cause a dead-lock if current thread is the EDT thread
			if(SwingUtilities.isEventDispatchThread()){
				r.run();
			}else{
				SwingUtilities.invokeAndWait(r);
			}
			
		}catch(InvocationTargetException ex){
			throw new DDSwingException(ex);
		}catch(InterruptedException ex){
			throw new DDSwingException(ex);
		}
	}
	
	// PRIVATES
	
	private Util(){} // non-instanciable
	
	/**
	 * A label is held until the next component that is neither a label, panel nor viewport, which
	 * becomes its labelFor target. A label just before a panel can bind to the first widget inside
	 * it, never to one after it: Name label, text field, Age label, panel holding a spinner links
	 * Name to the field and Age to the spinner.
	 */
	private static void doComputeLabelFors(Container panel, JLabel prevLabel){
		for ( Component c : panel.getComponents()){
			if ( c instanceof JLabel)
				prevLabel = (JLabel) c; // save for next widget
			
			else if ( c instanceof JPanel || c instanceof JViewport){
				doComputeLabelFors((Container) c, prevLabel); // recursive
				prevLabel = null;
				
			}else {
				if (prevLabel != null){
					prevLabel.setLabelFor(c);
					prevLabel = null;
				}
			}
		}
	}
}
