/*
 * Swing dialog that lets the user pick one stamp password operation (set, remove, change or
 * forgot) and type the old and new passwords that operation needs. The constructor builds the
 * form, then wireUpActions attaches listeners and preselects an operation from the password hash
 * read once at construction. Each radio click runs updateControls, which enables the fields that
 * operation uses. Each edit runs onPasswordTextChanged, which decides whether OK is enabled.
 * Closing through OK records the chosen operation in returnStatus, and the results are read
 * through getReturnStatus, getOldPassword and getPassword.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.common.util.Util;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import static javax.swing.GroupLayout.Alignment.BASELINE;
import static javax.swing.GroupLayout.Alignment.LEADING;
import static javax.swing.GroupLayout.Alignment.TRAILING;
import static javax.swing.GroupLayout.DEFAULT_SIZE;
import static javax.swing.GroupLayout.PREFERRED_SIZE;
import static javax.swing.LayoutStyle.ComponentPlacement.RELATED;
import static javax.swing.LayoutStyle.ComponentPlacement.UNRELATED;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class QuickStampPasswordDialog extends JDialog 
{
    /**
     * Operation chosen by the user; doClose maps the selected radio button to one of these values
     * when OK is pressed.
     */
    public enum PasswordOperation { SET, REMOVE, CHANGE, FORGOT };
    private JButton cancelButton;
    private JRadioButton changePassword;
    private JRadioButton forgotPassword;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JPasswordField newPassword;
    private JPasswordField newPassword2;
    private JButton okButton;
    private JPasswordField oldPassword;
    private ButtonGroup passwordButtonGroup;
    private JRadioButton removePassword;
    private JRadioButton setPassword;
    
    /**
     * getPassword returns null instead of the typed text when the trimmed new password equals this
     * literal.
     */
    private static final String RANDOM_UUID = "a1ef02bbdd91e5eb";
    /**
     * Codes passed to doClose; only RET_OK records an operation, and any other code leaves
     * returnStatus untouched.
     */
    private static final int RET_CANCEL = 0;
    private static final int RET_OK = 1;
    
    /**
     * Read once when the dialog is built; updateControls decides from it which operations are
     * offered, while onPasswordTextChanged asks QuickStamp for the current hash on every edit.
     */
    private String currentPasswordHash = QuickStamp.getCurrentPasswordHash();
    /**
     * Stays null unless OK closes the dialog with a radio button selected, so Cancel, Escape and
     * the window close box all leave it null.
     */
    private PasswordOperation returnStatus;
    
    public QuickStampPasswordDialog(Frame parent, boolean modal) 
    {
        super(parent, "Signatures Password", modal);
        initComponents();
        wireUpActions();
        setLocationRelativeTo(null);
        
        // Escape is bound on the root pane for the whole focus tree of the window, so it cancels
        // whichever field has focus, going through doClose exactly like the Cancel button.
        String cancelName = "cancel";
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancelName, new AbstractAction()
        {
            public final void actionPerformed(ActionEvent e) 
            {
                doClose(RET_CANCEL);
            }
        });
    }
   
    /**
     * Trimmed, so leading or trailing spaces never count; onPasswordTextChanged hashes this same
     * value to compare it with the stored hash.
     */
    public final String getOldPassword()
    {
        return new String(oldPassword.getPassword()).trim();
    }
    
    /**
     * Reads only the first new-password field; the second one only feeds the match check. An empty
     * field gives an empty string, not null; null comes back only for the special literal.
     */
    public final String getPassword() 
    {
        String pwd = new String(newPassword.getPassword()).trim();
        if (pwd.equals(RANDOM_UUID)) pwd = null;
        return pwd;
    }

    /**
     * A null result means no operation was confirmed with OK.
     */
    public final PasswordOperation getReturnStatus()  
    {
        return this.returnStatus;
    }    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        passwordButtonGroup = new ButtonGroup();
        setPassword = new JRadioButton();
        removePassword = new JRadioButton();
        changePassword = new JRadioButton();
        forgotPassword = new JRadioButton();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        oldPassword = new JPasswordField();
        newPassword = new JPasswordField();
        newPassword2 = new JPasswordField();

        // The window close box disposes the dialog without passing through doClose, which leaves
        // returnStatus null just as Cancel does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Putting all four radios in one ButtonGroup keeps at most one operation selected;
        // Mnemonics takes both the label and its mnemonic key from the bundle text.
        passwordButtonGroup.add(setPassword);
        Mnemonics.setLocalizedText(setPassword, NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.setPassword.text")); // NOI18N

        passwordButtonGroup.add(removePassword);
        Mnemonics.setLocalizedText(removePassword, NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.removePassword.text")); // NOI18N

        passwordButtonGroup.add(changePassword);
        Mnemonics.setLocalizedText(changePassword, NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.changePassword.text")); // NOI18N

        passwordButtonGroup.add(forgotPassword);
        Mnemonics.setLocalizedText(forgotPassword, NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.forgotPassword.text")); // NOI18N

        // Style 1 is Font.BOLD; per the vertical layout these two labels head the radio list and
        // the password rows.
        jLabel1.setFont(new Font("Tahoma", 1, 11));
        jLabel1.setText(NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.jLabel1.text")); // NOI18N

        jLabel2.setFont(new Font("Tahoma", 1, 11));
        jLabel2.setText(NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.jLabel2.text")); // NOI18N

        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.jLabel3.text")); // NOI18N

        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.jLabel4.text")); // NOI18N

        Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.jLabel5.text")); // NOI18N

        okButton.setText(NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.okButton.text")); // NOI18N

        cancelButton.setText(NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.cancelButton.text")); // NOI18N

        // The bundle supplies starting text for all three password fields; wireUpActions later
        // blanks the two new-password fields but leaves this one as loaded.
        oldPassword.setText(NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.oldPassword.text")); // NOI18N

        newPassword.setText(NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.newPassword.text")); // NOI18N

        newPassword2.setText(NbBundle.getMessage(QuickStampPasswordDialog.class, "QuickStampPasswordDialog.newPassword2.text")); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally three blocks share one column: the OK and Cancel pair pushed right by a
        // stretchable gap, a label column beside a field column whose fields share one width with
        // a 169-pixel preference, and the left-aligned radio list.
        layout.setHorizontalGroup(
            layout.createParallelGroup(LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(LEADING)
                    .addGroup(TRAILING, layout.createSequentialGroup()
                        .addGap(0, 149, Short.MAX_VALUE)
                        .addComponent(okButton)
                        .addPreferredGap(RELATED)
                        .addComponent(cancelButton))
                    .addGroup(TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(LEADING)
                            .addComponent(jLabel3)
                            .addComponent(jLabel5)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2)
                            .addComponent(jLabel4))
                        .addPreferredGap(RELATED, DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(LEADING, false)
                            .addComponent(oldPassword)
                            .addComponent(newPassword)
                            .addComponent(newPassword2, DEFAULT_SIZE, 169, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(LEADING)
                            .addComponent(setPassword)
                            .addComponent(removePassword)
                            .addComponent(changePassword)
                            .addComponent(forgotPassword))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width, whichever label is longer.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

        // Vertically the order is heading, the four radios, second heading, then the old, new and
        // repeated password rows with each label baseline-aligned to its field, and the buttons
        // last below a preferred 15-pixel gap that grows to absorb extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(UNRELATED)
                .addComponent(setPassword)
                .addPreferredGap(UNRELATED)
                .addComponent(removePassword)
                .addPreferredGap(UNRELATED)
                .addComponent(changePassword)
                .addPreferredGap(UNRELATED)
                .addComponent(forgotPassword)
                .addPreferredGap(UNRELATED)
                .addComponent(jLabel2)
                .addPreferredGap(RELATED)
                .addGroup(layout.createParallelGroup(BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(oldPassword, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE))
                .addPreferredGap(UNRELATED)
                .addGroup(layout.createParallelGroup(BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(newPassword, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE))
                .addPreferredGap(UNRELATED)
                .addGroup(layout.createParallelGroup(BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(newPassword2, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE))
                .addPreferredGap(RELATED, 15, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        // pack sizes the dialog to the preferred sizes of this layout; the constructor then
        // centres it on the screen.
        pack();
    }// </editor-fold>

    private void okButtonActionPerformed(ActionEvent evt)
    {
        doClose(RET_OK);
    }

    private void cancelButtonActionPerformed(ActionEvent evt)
    {
        doClose(RET_CANCEL);
    }

    /**
     * For RET_OK the radios are checked in the order SET, CHANGE, REMOVE, FORGOT and the first
     * selected one is recorded; with none selected returnStatus stays null. When the dialog is
     * modal, hiding it returns control to the code blocked in setVisible(true).
     */
    private void doClose(int retStatus) 
    {
        if (retStatus == RET_OK)
        {
            if (setPassword.isSelected())
                this.returnStatus = QuickStampPasswordDialog.PasswordOperation.SET;
            else if (changePassword.isSelected())
                this.returnStatus = QuickStampPasswordDialog.PasswordOperation.CHANGE;
            else if (removePassword.isSelected())
                this.returnStatus = QuickStampPasswordDialog.PasswordOperation.REMOVE;
            else if (forgotPassword.isSelected())
                this.returnStatus = QuickStampPasswordDialog.PasswordOperation.FORGOT;
        }
        
        setVisible(false);
        dispose();
    }
    
    private void wireUpActions() 
    {
        // Blanked before the document listener is attached, so this reset fires no check; the full
        // check runs once at the end through updateControls.
        newPassword.setText("");
        newPassword2.setText("");

        // One listener serves all three fields, so any insert, removal or attribute change
        // re-evaluates whether OK is enabled.
        DocumentListener dl = new DocumentListener() 
        {
            public final void insertUpdate(DocumentEvent e) 
            {
                onPasswordTextChanged();
            }
            public final void removeUpdate(DocumentEvent e) 
            {
                onPasswordTextChanged();
            }
            public final void changedUpdate(DocumentEvent e)
            {
                onPasswordTextChanged();
            }
        };

        oldPassword.getDocument().addDocumentListener(dl);
        newPassword.getDocument().addDocumentListener(dl);
        newPassword2.getDocument().addDocumentListener(dl);

        // Radio clicks fire this listener, which sets the field enablement for the newly chosen
        // operation.
        ActionListener al = new ActionListener() 
        {
            public final void actionPerformed(ActionEvent e) 
            {
                updateControls();
            }
        };

        setPassword.addActionListener(al);
        removePassword.addActionListener(al);
        changePassword.addActionListener(al);
        forgotPassword.addActionListener(al);

        okButton.addActionListener(new java.awt.event.ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.addActionListener(new java.awt.event.ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                cancelButtonActionPerformed(evt);
            }
        });

        // Preselects the operation that fits the stored state: SET when no password hash exists,
        // otherwise REMOVE. setSelected fires no ActionEvent, so the explicit updateControls call
        // below brings the fields and OK in line.
        if (this.currentPasswordHash == null)
            setPassword.setSelected(true);
        else
            removePassword.setSelected(true);

        updateControls();
    }

    /**
     * OK is enabled only when both new-password fields hold identical text; two empty fields count
     * as a match. When the old-password field is enabled (REMOVE and CHANGE), its hash must also
     * equal the stored hash. The text is compared and hashed trimmed, as the getters return it.
     */
    private void onPasswordTextChanged()
    {
        boolean okEnabled = new String(newPassword.getPassword()).trim().equals(new String(newPassword2.getPassword()).trim());
        if (okEnabled && oldPassword.isEnabled())
            okEnabled = Util.safeEquals(QuickStamp.hash(getOldPassword()), QuickStamp.getCurrentPasswordHash());

        this.okButton.setEnabled(okEnabled);
    }
    
    /**
     * With no stored hash only SET stays enabled; with one, SET is disabled. Disabled radios are
     * not re-enabled here, and the hash field it reads is not reassigned in this class.
     */
    private void updateControls() 
    {
        boolean oldPasswordEnabled = false;
        boolean newPasswordEnabled = false;

        if (this.currentPasswordHash == null)
        {
            changePassword.setEnabled(false);
            forgotPassword.setEnabled(false);
            removePassword.setEnabled(false);
        }
        else 
        {
            setPassword.setEnabled(false);
        }

        // Field enablement per operation: SET uses only the new fields, REMOVE only the old one,
        // CHANGE all three, FORGOT none; with no radio selected all three stay disabled.
        if (setPassword.isSelected()) 
        {
            oldPasswordEnabled = false;
            newPasswordEnabled = true;
        }
        else if (removePassword.isSelected()) 
        {
            oldPasswordEnabled = true;
            newPasswordEnabled = false;
        }
        else if (changePassword.isSelected()) 
        {
            oldPasswordEnabled = true;
            newPasswordEnabled = true;
        }
        else if (forgotPassword.isSelected())
        {
            oldPasswordEnabled = false;
            newPasswordEnabled = false;
        }

        oldPassword.setEnabled(oldPasswordEnabled);
        newPassword.setEnabled(newPasswordEnabled);
        newPassword2.setEnabled(newPasswordEnabled);

        // OK is recomputed because enabling the old field adds the hash check; for example,
        // switching from SET to REMOVE with both new fields empty keeps them matching but now also
        // requires the hash of the old password to equal the stored one.
        onPasswordTextChanged();
    }
}
