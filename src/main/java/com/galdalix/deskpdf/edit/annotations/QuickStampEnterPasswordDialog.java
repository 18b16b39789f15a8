/*
 * Builds a small password prompt of a label, a password field and OK and Cancel buttons, with
 * Enter bound to OK and Escape to Cancel. Every button and key path ends in doClose, which records
 * the status, hides the dialog and disposes it. When the dialog is modal, the caller's
 * setVisible(true) returns only after that hide, so the status and password are read afterwards.
 */
package com.galdalix.deskpdf.edit.annotations;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Asks for the password that protects the saved signatures (quick stamps). The caller reads
 * getReturnStatus() (RET_CANCEL = 0, RET_OK = 1) and then getPassword().
 */
public class QuickStampEnterPasswordDialog extends JDialog
{
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    /**
     * Starts as RET_CANCEL, so a close that never reaches doClose, such as the window's close box,
     * still reports cancel.
     */
    private int returnStatus = RET_CANCEL;
    /**
     * The column count of 20 sets the field's preferred width, which pack() then uses to size the
     * dialog.
     */
    private final JPasswordField passwordField = new JPasswordField(20);

    public QuickStampEnterPasswordDialog(Frame parent, boolean modal)
    {
        super(parent, NbBundle.getMessage(QuickStampEnterPasswordDialog.class, "QuickStampEnterPasswordDialog.title"), modal);
        JLabel label = new JLabel();
        Mnemonics.setLocalizedText(label, NbBundle.getMessage(QuickStampEnterPasswordDialog.class, "QuickStampEnterPasswordDialog.jLabel1.text")); // NOI18N
        // Ties the label's mnemonic, parsed from the bundle text by Mnemonics, to the field, so
        // the mnemonic key moves focus into it.
        label.setLabelFor(passwordField);
        JButton okButton = new JButton(NbBundle.getMessage(QuickStampEnterPasswordDialog.class, "QuickStampEnterPasswordDialog.okButton.text")); // NOI18N
        JButton cancelButton = new JButton(NbBundle.getMessage(QuickStampEnterPasswordDialog.class, "QuickStampEnterPasswordDialog.cancelButton.text")); // NOI18N

        JPanel fields = new JPanel(new BorderLayout(0, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        fields.add(label, BorderLayout.NORTH);
        fields.add(passwordField, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // As the root pane's default button, OK fires when Enter is pressed in the password field.
        getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doClose(RET_OK);
            }
        });
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doClose(RET_CANCEL);
            }
        });
        String cancelName = "cancel";
        // The Escape binding is on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it
        // works whichever child holds the focus.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        getRootPane().getActionMap().put(cancelName, new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                doClose(RET_CANCEL);
            }
        });

        // pack() must come first because setLocationRelativeTo centres the dialog using its
        // current size.
        pack();
        setLocationRelativeTo(parent);
    }

    /** RET_OK only when OK or Enter closed the dialog; Cancel, Escape and the close box give RET_CANCEL. */
    public int getReturnStatus()
    {
        return returnStatus;
    }

    /** The typed password with leading and trailing blanks dropped, as QuickStampPasswordDialog does. */
    public String getPassword()
    {
        return new String(passwordField.getPassword()).trim();
    }

    private void doClose(int retStatus)
    {
        returnStatus = retStatus;
        // Hiding is what releases a caller blocked in setVisible(true) on a modal dialog; dispose
        // then frees the window's native resources.
        setVisible(false);
        dispose();
    }
}
