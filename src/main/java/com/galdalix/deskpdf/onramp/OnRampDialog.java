/*
 * Builds a modal login dialog that collects a user ID, password and document title, with two
 * checkboxes that write their state to a shared preferences store as soon as they are clicked. The
 * constructor lays out every widget at fixed pixel positions and wires one listener, SymAction, to
 * the buttons and checkboxes. A caller makes the dialog visible, which blocks until OK, Cancel or
 * the close box hides it, then reads getUID, getPWD and getDocTitle. Cancel and close overwrite
 * the ID and password with "x", while OK leaves the typed values in place. When the password is
 * cached, the field holds a placeholder that getPWD turns back into "".
 */
package com.galdalix.deskpdf.onramp;

import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.license.LicenseManager;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Login dialog asking for user ID, password and document title.
 */
public class OnRampDialog extends javax.swing.JDialog {

	/**
	 * Prefix for the preference keys ".lCache" and ".oViewer" written by toggleCache and
	 * toggleLaunch.
	 */
	public static final String PREF_KEY = "org.galdalix.docq";
	/**
	 * Preferences store taken from LicenseManager in the constructor; both toggle methods write to
	 * it.
	 */
	private AppPreferences prefs;
	// CONSTRUCTOR 
	
    public OnRampDialog(java.awt.Frame parent, String userName, Boolean lCache, Boolean lAuto, String docTitle, Boolean showTask) {
        // showTask true gives TOOLKIT_MODAL, false gives APPLICATION_MODAL; showTask, lCache and
        // lAuto are unboxed here and below, so none may be null, and userName must not be null
        // because its length is read.
        super(parent, "DocQ OnRamp", showTask ? Dialog.ModalityType.TOOLKIT_MODAL : Dialog.ModalityType.APPLICATION_MODAL);
        setIconImage(new ImageIcon(getClass().getResource("/resources/OnRamp24.png")).getImage());        
        prefs = LicenseManager.getPreferences();

        setTitle("DocQ OnRamp");
		setLocationRelativeTo(null);
        // With a null layout every component needs setBounds, so any new widget must be given
        // explicit coordinates.
        getContentPane().setLayout(null);
        setSize(580,320);
        setVisible(false);
        JLabel1.setText("User ID:");
        getContentPane().add(JLabel1);
        JLabel1.setBounds(42,22,48,24);
        JLabel2.setText("Password:");
        getContentPane().add(JLabel2);
        JLabel2.setBounds(42,60,72,24);
        _uid.setText(userName);
        getContentPane().add(_uid);
        _uid.setMargin(new Insets(0,3,0,3));
        _uid.setBounds(102,22,200,24);
        // The sign-up link appears only when lCache is true and no user name was passed in; a
        // click opens a fixed web page in the default browser, and an IOException is swallowed, so
        // a failed launch shows nothing.
        if (lCache && (userName.length() == 0)){
        	JLabelAcct.setText("<html><font color='blue'>Don't have an account?  <u>Get one, its FREE and easy!</u></font></html>");
        	getContentPane().add(JLabelAcct);
        	JLabelAcct.setBounds(70,120,275,24);
        	JLabelAcct.addMouseListener(new MouseAdapter() {
        	    @Override
				public void mouseReleased(MouseEvent e) {
            	try {
					Desktop.getDesktop().browse(URI.create("https://signup.example/reg/pricing"));
				} catch (IOException eek) {}
            }});
        }
        getContentPane().add(_title);
        _title.setMargin(new Insets(0,3,0,3));
        _title.setBounds(80,165,275,24);
        _title.setText(docTitle);
        JLabel3.setText("Doc Title:");
        getContentPane().add(JLabel3);
        JLabel3.setBounds(24,165,102,24);
        _ok.setText("OK");
        getContentPane().add(_ok);
        _ok.setBounds(60,244,84,24);
        getContentPane().add(_pwd);
        _pwd.setMargin(new Insets(0,3,0,3));
        _pwd.setBounds(102,60,200,24);
        _cachepwd.setBounds(102,90,120,24);
        _cachepwd.setText(" Remember Login");
        getContentPane().add(_cachepwd);
        _cancel.setText("Cancel");
        getContentPane().add(_cancel);
        _cancel.setBounds(264,244,84,24);
        _autolaunch.setBounds(80,193,120,24);
        _autolaunch.setText(" Open in DocQ");
        getContentPane().add(_autolaunch);
        _autolaunch.setSelected(lAuto);
        // lCache false marks the login as remembered: the password field gets the placeholder, is
        // locked, and "Remember Login" starts checked, so getPWD returns "" unless the box is
        // unticked and a password typed.
        if (!lCache){
        	_pwd.setText("bogusvalue");
        	_pwd.disable();
        	_cachepwd.setSelected(true); 
        } else {
        	_cachepwd.setSelected(false); 
        }
        // Pressing Enter anywhere in the dialog fires OK.
        getRootPane().setDefaultButton(_ok);
        // Focus is steered only for a known user: to the title when the password field already has
        // text, such as the placeholder, otherwise to the password field.
        if (userName.length() > 0){
	        addWindowListener(new WindowAdapter() {
	            @Override
				public void windowOpened(WindowEvent e) {
	            	if (_pwd.getText().length() > 0){
	            		_title.requestFocus();
	            	} else {
	            		_pwd.requestFocus();
	            	}
	            }
	        });
	    }
        
        // The side image sits at x=388 and is 192 wide, filling the right edge of the 580-wide
        // window.
        URL bgUrl = getClass().getResource("/resources/onramp_side.png");
        ImageIcon imgIco = new ImageIcon(bgUrl);
        JLabel imgLbl = new JLabel(imgIco);
        imgLbl.setPreferredSize(new Dimension(192,296));
    	getContentPane().add(imgLbl);
    	imgLbl.setBounds(388,-1,192,296);

        SymAction lSymAction = new SymAction();
        _ok.addActionListener(lSymAction);
        _cancel.addActionListener(lSymAction);
        _cachepwd.addActionListener(lSymAction);
        _autolaunch.addActionListener(lSymAction);
    }
    
    /**
     * Every show or hide recentres the dialog on screen first.
     */
    public void setVisible(boolean b) {
        super.setLocationRelativeTo(null);
        super.setVisible(b);
    }

    /**
     * Grows the window once by its decoration insets, so the 580x320 set in the constructor
     * becomes the content area; for example, insets of 30 top and 4 elsewhere give 588x354.
     */
    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension size = getSize();

        super.addNotify();

        // frameSizeAdjusted stops a later addNotify, such as after the peer is recreated, from
        // adding the insets a second time.
        if (frameSizeAdjusted)
            return;
        frameSizeAdjusted = true;

        // Adjust size of frame according to the insets
        Insets insets = getInsets();
        setSize(insets.left + insets.right + size.width, 
        insets.top + insets.bottom + size.height);

    }


    // Used by addNotify
    boolean frameSizeAdjusted = false;

    javax.swing.JLabel JLabel1 = new javax.swing.JLabel();
    javax.swing.JLabel JLabel2 = new javax.swing.JLabel();
    javax.swing.JLabel JLabel3 = new javax.swing.JLabel();
    javax.swing.JLabel JLabel4 = new javax.swing.JLabel();
    javax.swing.JLabel JLabel5 = new javax.swing.JLabel();
    javax.swing.JLabel JLabelAcct = new javax.swing.JLabel();
    JTextField _uid = new JTextField();
    JTextField _title = new JTextField();
    javax.swing.JCheckBox _cachepwd = new javax.swing.JCheckBox();
    javax.swing.JCheckBox _autolaunch = new javax.swing.JCheckBox();
    javax.swing.JButton _ok = new javax.swing.JButton();
    private JPasswordField _pwd = new JPasswordField();

    private JButton _cancel = new JButton();

    /**
     * A single listener that dispatches on which component fired; a component it does not match is
     * ignored.
     */
    class SymAction implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent event) {
            Object object = event.getSource();
            if (object == OnRampDialog.this._ok)
                Ok_actionPerformed(event);
            else if (object == OnRampDialog.this._cancel)
                Cancel_actionPerformed(event);
            else if (object == OnRampDialog.this._cachepwd)
                toggleCache();
            else if (object == OnRampDialog.this._autolaunch)
                toggleLaunch();
        }
    }

    /**
     * Only hides the dialog; the typed values stay in the fields for the getters.
     */
    void Ok_actionPerformed(java.awt.event.ActionEvent event) {
        setVisible(false);
    }
    
    @Override
	protected void processWindowEvent(WindowEvent e) {
		// The default handling runs first; a closing window is then treated like Cancel.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING){
	        _uid.setText("x");
	        _pwd.setText("x");
	        setVisible(false);
		}
    }    

    void Cancel_actionPerformed(java.awt.event.ActionEvent event) {
        // "x" replaces whatever was typed, so a caller reading the getters after a cancel gets "x"
        // rather than real credentials.
        _uid.setText("x");
        _pwd.setText("x");
        setVisible(false);
    }
    
    public String getUID(){
    	return _uid.getText();
    }

    /**
     * Checked stores a blank under ".lCache". It also fills an empty password field with the
     * placeholder, so getPWD yields "" while the field is locked. Unchecked stores "disabled",
     * then clears and unlocks the field.
     */
    public void toggleCache(){
    	if (_cachepwd.isSelected()){
    		// a blank, not "": the encrypter refuses an empty value, and OnRamp reads a blank as empty
    		prefs.set(PREF_KEY+".lCache", " ");
    		if (_pwd.getText().length() == 0){
    			_pwd.setText("bogusvalue");	
    		}
    		_pwd.disable();	
    	} else {
    		prefs.set(PREF_KEY+".lCache", "disabled");
    		// Clearing removes the placeholder, so the next getPWD returns what the user types.
    		_pwd.setText("");	
    		_pwd.enable();
    	}
    }

    /**
     * Stores a blank when the box is ticked and "disabled" when it is not, under ".oViewer".
     */
    public void toggleLaunch(){
    	if (_autolaunch.isSelected()){
    		prefs.set(PREF_KEY+".oViewer", " ");
    	} else {
    		prefs.set(PREF_KEY+".oViewer", "disabled");
    	}
    }

    public String getPWD(){
    	// Any text that starts with the placeholder counts as no password; e.g. "bogusvalue123"
    	// also returns "".
    	if (_pwd.getText().indexOf("bogusvalue") == 0){
    		return "";
    	} else {
    		return _pwd.getText();
    	}
    }

    public String getDocTitle(){
    	return _title.getText();
    }

}
