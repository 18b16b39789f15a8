/*
 * Shows a blocking dialog and keeps what the user chose or typed for getResult. The first
 * constructor shows a JOptionPane with the given option buttons, and getResult returns the chosen
 * option as text, or an empty string when the pane holds no value. The second builds a modal
 * window with a label, a 30-column text field and an OK button that also answers Enter. In that
 * case getResult returns the field's text. Both constructors show the dialog themselves, so the
 * result can be read once the constructor returns.
 */
package com.galdalix.docq;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class PromptDialog {

	private JOptionPane pane;
	private JTextField textField;
	private JButton doneButton;
	private JDialog dialog = null;

	public PromptDialog(Frame parent, String title, String prompt, String[] options) {

		pane = new JOptionPane(prompt);
		pane.setOptions(options);
		dialog = pane.createDialog(parent, title);
		dialog.setResizable(false);
		dialog.show();
	}

	public PromptDialog(Frame parent, String title, String prompt) {
		dialog = new JDialog();
		dialog.setLocationRelativeTo(null);

		textField = new JTextField(30);
		JPanel contents = new JPanel();
		contents.setLayout(new BorderLayout(10, 10));
		JButton button = new JButton("OK");
		button.setHorizontalAlignment(SwingConstants.CENTER);
		button.setSize(30, 20);
		ActionListener al = new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};
		button.addActionListener(al);

		JLabel lprompt = new JLabel(prompt, SwingConstants.CENTER);

		contents.add(lprompt, BorderLayout.NORTH);
		contents.add(textField, BorderLayout.CENTER);
		JPanel but = new JPanel();
		but.setLayout(new FlowLayout(FlowLayout.CENTER));
		but.add(button);
		contents.add(but, BorderLayout.SOUTH);

		dialog.setTitle(title);
		dialog.add(contents);
		dialog.getRootPane().setDefaultButton(button);
		dialog.setSize(275, 120);
		dialog.setModal(true);
		dialog.show();
	}

	public String getResult() {
		// Only the text-field constructor sets textField, so its presence decides which result
		// applies.
		if (textField != null) {
			return textField.getText();
		}
		if(pane.getValue() != null) {
			return pane.getValue().toString();
		} else
		return "";
	}

}
