/*
 * Builds an error-report consent dialog whose whole layout and wiring is set up in the
 * constructor. The "include my email" check box drives updateControls(), which enables the email
 * field and the updates opt-in only while that box is ticked. Send, Don't Send, Escape and the
 * window's close button all end the dialog, and only Send sets returnStatus to RET_OK. A caller
 * may preset the address with setEmailAddress(), then shows the dialog, then reads
 * getReturnStatus() and the getters once it is closed.
 */
package com.galdalix.deskpdf.edit;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Asks whether an error report may be sent, with an optional email address for a reply.
 * getReturnStatus() gives RET_OK (1) for Send and RET_CANCEL (0) otherwise.
 */
public class LogConfirmDialog extends JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    private final JTextField emailField = new JTextField(28);
    private final JCheckBox submitEmail = new JCheckBox("Include my email address so I can be contacted about this problem");
    private final JCheckBox allowOptIn = new JCheckBox("Keep me informed about product updates");
    /**
     * Starts as cancel, so a dialog that is never ended through Send reports cancel.
     */
    private int returnStatus = RET_CANCEL;

    public LogConfirmDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(ModuleLifecycle.getAppName());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(new JLabel("<html><body><b>An unexpected error has occurred.</b><br><br>"
                + "Would you like to send an error report so this problem can be fixed?<br>"
                + "The report holds the error details and system information.</body></html>"),
                BorderLayout.NORTH);

        JPanel options = new JPanel(new GridLayout(0, 1, 4, 4));
        JPanel emailRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JLabel emailLabel = new JLabel("Email: ");
        emailLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        emailLabel.setLabelFor(emailField);
        emailRow.add(emailLabel);
        emailRow.add(emailField);
        options.add(submitEmail);
        options.add(emailRow);
        options.add(allowOptIn);
        content.add(options, BorderLayout.CENTER);

        // Each toggle of the email box re-runs the enabling rule, so the field and the opt-in
        // follow the box at once.
        submitEmail.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateControls();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton send = new JButton("Send Report");
        JButton cancel = new JButton("Don't Send");
        buttons.add(send);
        buttons.add(cancel);
        content.add(buttons, BorderLayout.SOUTH);

        send.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doClose(RET_OK);
            }
        });
        ActionListener cancelAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        };
        cancel.addActionListener(cancelAction);
        // Escape anywhere in the window takes the same path as Don't Send, through
        // doClose(RET_CANCEL).
        getRootPane().registerKeyboardAction(cancelAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Enter presses Send, so a dialog confirmed from the keyboard reports RET_OK.
        getRootPane().setDefaultButton(send);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The title-bar close bypasses doClose; DISPOSE_ON_CLOSE disposes the window, and
                // this keeps the status at cancel.
                returnStatus = RET_CANCEL;
            }
        });

        setContentPane(content);
        // Run once before pack() so the starting state, with the email box unticked, shows the
        // field and opt-in disabled.
        updateControls();
        pack();
        setLocationRelativeTo(parent);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * A non-empty address also ticks "include my email".
     */
    public void setEmailAddress(String email) {
        emailField.setText(email == null ? "" : email);
        // Whitespace does not count as an address: "  " stays in the field but leaves the box
        // unticked, while null shows an empty field.
        submitEmail.setSelected(email != null && !email.trim().isEmpty());
        updateControls();
    }

    public String getEmailAddress() {
        return emailField.getText();
    }

    public boolean isSubmitEmail() {
        return submitEmail.isSelected();
    }

    public boolean isAllowOptIn() {
        // A disabled opt-in box can still hold a tick from earlier, so opt-in is granted only
        // while the email box is also ticked.
        return submitEmail.isSelected() && allowOptIn.isSelected();
    }

    private void updateControls() {
        emailField.setEnabled(submitEmail.isSelected());
        allowOptIn.setEnabled(submitEmail.isSelected());
    }

    private void doClose(int status) {
        returnStatus = status;
        // Hiding first lets a modal setVisible(true) in the caller return before the window is
        // disposed.
        setVisible(false);
        dispose();
    }
}
