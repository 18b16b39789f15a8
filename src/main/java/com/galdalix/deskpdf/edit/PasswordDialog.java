/*
 * A modal Swing dialog that asks for a password and returns the text typed. runDialog shows the
 * dialog and blocks until OK, Cancel, Escape or the window close hides it. It then returns the
 * field's contents and clears the field. isOK tells the caller whether OK was the way out.
 * runOwnerRoleChallenge builds on this: it asks for the owner password, checks it with
 * PDFDataObject.authenticateOwner, and on success sets the owner security role.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

import org.openide.windows.WindowManager;

final class PasswordDialog extends javax.swing.JDialog {

    /**
     * Escape hides the dialog without setting m_isOK, so it counts as a cancel. Enter presses OK,
     * because OK is the default button. This must run after initComponents; before that, OKButton
     * is still null.
     */
    private void initLocal() {
        this.getRootPane().registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                PasswordDialog.this.setVisible(false);
            }
        },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        getRootPane().setDefaultButton(OKButton);

        // Passing null centers the dialog on the screen. This works because pack has already given
        // the dialog its size.
        setLocationRelativeTo(null);
    }


    /** Creates new form PasswordDialog */
    public PasswordDialog(java.awt.Frame parent, boolean modal) {
        // The Frame and Dialog constructors differ only in the owner type. runOwnerRoleChallenge
        // uses the Dialog form.
        super(parent, modal);
        initComponents();
        initLocal();
    }

    public PasswordDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
        initLocal();
    }

    private void initComponents() {

        OKButton = new javax.swing.JButton();
        CancelButton = new javax.swing.JButton();
        PasswordLabel = new javax.swing.JLabel();
        PasswordField = new javax.swing.JPasswordField();

        // Closing from the title bar disposes the dialog and leaves m_isOK false, so callers see
        // it as a cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        OKButton.setText(org.openide.util.NbBundle.getMessage(PasswordDialog.class, "PasswordDialog.OKButton.text")); // NOI18N
        OKButton.setPreferredSize(new java.awt.Dimension(110, 29));
        OKButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OKButtonActionPerformed(evt);
            }
        });

        CancelButton.setText(org.openide.util.NbBundle.getMessage(PasswordDialog.class, "PasswordDialog.CancelButton.text")); // NOI18N
        CancelButton.setPreferredSize(new java.awt.Dimension(110, 29));
        CancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CancelButtonActionPerformed(evt);
            }
        });

        PasswordLabel.setText(org.openide.util.NbBundle.getMessage(PasswordDialog.class, "PasswordDialog.PasswordLabel.text")); // NOI18N

        PasswordField.setText(org.openide.util.NbBundle.getMessage(PasswordDialog.class, "PasswordDialog.PasswordField.text")); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(PasswordField, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .addComponent(PasswordLabel, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(OKButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(CancelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(PasswordLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(PasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(CancelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(OKButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        pack();
    }

    /**
     * Cancel only hides the dialog. Hiding lets runDialog's blocking setVisible(true) return with
     * m_isOK still false.
     */
    private void CancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        this.setVisible(false);
    }

    /**
     * The flag is set before hiding, because hiding unblocks runDialog, and its caller reads isOK
     * right after.
     */
    private void OKButtonActionPerformed(java.awt.event.ActionEvent evt) {
        m_isOK = true;
        this.setVisible(false);
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // This entry point previews the dialog by building it on the event dispatch thread with a
        // throwaway JFrame owner.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                PasswordDialog dialog = new PasswordDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Closing the preview window ends the JVM.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Stays false unless OK is pressed, and runDialog resets it at the start of each run. A reused
     * dialog therefore never reports an earlier OK.
     */
    private boolean m_isOK = false;

    public boolean isOK() {
        return m_isOK;
    }

    public String getMessage() {
        return PasswordLabel.getText();
    }

    public void setMessage(String message) {
        PasswordLabel.setText(message);
    }

    /**
     * Works as described only for a modal dialog, since setVisible(true) blocks only then. For a
     * non-modal dialog it returns at once with whatever text is in the field.
     */
    public String runDialog() {
        m_isOK = false;
        this.setVisible(true);
        // The text is returned whether the user pressed OK or cancelled, so callers must check
        // isOK before using it.
        String retVal = new String(PasswordField.getPassword());
        // Clearing the field means a reused dialog opens empty rather than showing the last
        // password.
        PasswordField.setText(null);
        return retVal;
    }

    public static boolean runOwnerRoleChallenge(javax.swing.JDialog parent, PDFDataObject pdfData) {
        boolean retVal = false;
        PasswordDialog passwordDialog = new PasswordDialog(parent, true);
        passwordDialog.setMessage("Please enter the document's owner password:");
        String password = passwordDialog.runDialog();
        // Disposing before the isOK check is fine, because isOK only reads a field and does not
        // touch the window.
        passwordDialog.dispose();
        if (passwordDialog.isOK()) {
            // If the user cancels, nothing happens and the method returns false. On OK with a
            // wrong password, a message box appears and the result is still false. Only a correct
            // password sets SECURITY_ROLE_OWNER and returns true.
            if (pdfData.authenticateOwner(password)) {
                // owner role
                pdfData.setSecurityRole(PDFDataObject.SECURITY_ROLE_OWNER);
                retVal = true;
            } else {
                JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(), "Owner password incorrect. Unable to change your security role to owner.");
            }
        }
        return retVal;
       
    }



    // Variables declaration - do not modify
    private javax.swing.JButton CancelButton;
    private javax.swing.JButton OKButton;
    private javax.swing.JPasswordField PasswordField;
    private javax.swing.JLabel PasswordLabel;
    // End of variables declaration
}
