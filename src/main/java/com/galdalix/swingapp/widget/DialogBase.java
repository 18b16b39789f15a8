/*
 * Base JDialog whose constructors default to modal and fix a 350x200 size; invoke shows the dialog
 * and returns the code a subclass stored with setReturnCode. The protected create helpers build a
 * widget, add it to the given panel and apply Util.setText, so '&' in a caption marks the
 * mnemonic.
 */
package com.galdalix.swingapp.widget;

import com.galdalix.swingapp.util.Util;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class DialogBase extends JDialog implements IDialog {

	// ========================
	// LIFECYCLE
	// ========================
	
	public DialogBase(JFrame parent, String dalias) {
		this(parent, dalias, true);
	}
	
	public DialogBase(JFrame parent, String dalias, boolean modal){
		super(parent, modal);
		init(dalias);
	}
	
	public DialogBase(JDialog parent, String dalias) {
		this(parent, dalias, true);
	}
	
	public DialogBase(JDialog parent, String dalias, boolean modal) {
		super(parent, modal);
		init(dalias);
	}
	
	// ========================
	// IDialog
	// ========================
	public int invoke(){
		// Centering before pack works because init already fixed the size, and with the preferred
		// size fixed pack keeps 350x200 unless a subclass changes it. If setReturnCode was never
		// called the result is 0, which matches no IDialog constant.
		setLocationRelativeTo(null);
		pack();
		setVisible(true); // blocks until closed if modal
		return returnCode;
	}

	// ========================
	// IN-WINDOW Components
	// ========================
	
	protected JPanel createGroup(JPanel parent, String title) {
		JPanel panel = new JPanel();
		parent.add(panel);
		TitledBorder border = BorderFactory.createTitledBorder(title);
		panel.setBorder(border);
		return panel;
	}
	
	protected JButton createButton(JPanel p, String text) {
		JButton b = new JButton();
		p.add(b);
		Util.setText(b,text);
		return b;
	}
	
	/**
	 * blpos is handed to add as the layout constraint, such as a BorderLayout position name.
	 */
	protected JButton createButton(JPanel p, String text, String blpos) {
		JButton b = new JButton();
		p.add(b, blpos);
		Util.setText(b,text);
		return b;
	}
	
	protected JCheckBox createCheckBox(JPanel p, String text){
		JCheckBox b = new JCheckBox();
		p.add(b);
		Util.setText(b,text);
		return b;
	}
	
	protected JCheckBox createCheckBox(JPanel p, String text, String blpos) {
		JCheckBox b = new JCheckBox();
		p.add(b, blpos);
		Util.setText(b,text);
		return b;
	}
	
	protected JComboBox createComboBox(JPanel p) {
		JComboBox b = new JComboBox();
		p.add(b);
		return b;
	}
	
	/**
	 * Unlike the other helpers, this one adds the label nowhere; the caller places it.
	 */
	protected JLabel createLabel(String text) {
		JLabel l = new JLabel();
		Util.setText(l,text);
		return l;
	}
	
	protected JLabel createLabel(JPanel p, String text) {
		JLabel l = new JLabel();
		p.add(l);
		Util.setText(l,text);
		return l;
	}
	
	protected JLabel createLabel(JPanel p, String text, String blpos) {
		JLabel l = new JLabel();
		p.add(l, blpos);
		Util.setText(l,text);
		return l;
	}
	
	/**
	 * A GridLayout with zero rows adds rows as needed, so five children in two columns fill three
	 * rows.
	 */
	protected JPanel createIndentedComposite(JPanel parent, int nbColumns) {
		JPanel p = new JPanel();
		parent.add(p);
		p.setLayout(new GridLayout(0,nbColumns));
		return p;
	}
	
	protected final void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
	
	// ========================
	// PRIVATES
	// ========================
	
	private int returnCode;

	private void setIcon(){
	}

	/**
	 * The same Dimension serves as size, minimum and preferred size, so the dialog opens at
	 * 350x200 and cannot be shrunk below it.
	 */
	private void init(String dalias){
		setIcon();
		Dimension size = new Dimension(350,200);
		if(size != null){
			this.setSize(size);
			this.setMinimumSize(size); // prevent shrinking
			this.setPreferredSize(size);
		}
	}
	
}
