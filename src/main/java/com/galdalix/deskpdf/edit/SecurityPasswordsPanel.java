/*
 * Shows and edits the security role and the user and owner passwords of one PDF document inside a
 * properties dialog. Each edit follows one path: a combo or button handler compares the widget
 * with the document's SecurityLevel or role, runs the change inside an
 * IReaderAllowedChangeOperation passed to the PDFDataObject's execute, and then calls refreshGUI.
 * The only exception is a cancelled password prompt from a change button, which returns without
 * refreshing. refreshGUI rebuilds every widget from the document, so the document holds the state,
 * not the widgets, and a cancelled or refused change puts the widget back where it was. The panel
 * also refreshes when it is built and each time it is shown.
 */
package com.galdalix.deskpdf.edit;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.border.TitledBorder;

import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

/**
 * Security panel for defining the passwords.
 */
final class SecurityPasswordsPanel
    extends JPanel
{
    /**
     * Indexes into SecurityRoleCombo's model: 0 is the "User" item and 1 is the "Owner" item. They
     * are compared only with the combo index, and refreshGUI translates PDFDataObject's own role
     * constants into these indexes.
     */
    private static final int SECURITY_ROLE_USER = 0;
    private static final int SECURITY_ROLE_OWNER = 1;
    
    /**
     * Indexes into both password combos' models: 0 is the "None" item and 1 is the "Present" item.
     */
    private static final int PASSWORD_ABSENT = 0;
    private static final int PASSWORD_PRESENT = 1;

    /**
     * Widgets created by initComponents. The constructor calls it before refreshGUI or any
     * listener can touch these fields.
     */
    private JButton ChangeOwnerPasswordButton;
    private JButton ChangeUserPasswordButton;
    private JComboBox OwnerPasswordCombo;
    private JLabel OwnerPasswordLabel;
    private JTextPane PasswordsDescription;
    private JPanel PasswordsPanel;
    private JComboBox SecurityRoleCombo;
    private JTextPane SecurityRoleDescription;
    private JLabel SecurityRoleLabel;
    private JPanel SecurityRolePanel;
    private JComboBox UserPasswordCombo;
    private JLabel UserPasswordLabel;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;

    /**
     * Parent of every PasswordDialog this panel opens.
     */
    private PropertiesDialog m_parentDialog;

    /**
     * Document whose role and SecurityLevel are read on every refresh and changed only through
     * execute.
     */
    private PDFDataObject m_pdfData;

    /**
     * m_pdfData must be set before the final refreshGUI reads it, so the widgets start out
     * matching the document's role and passwords.
     */
    public SecurityPasswordsPanel(PropertiesDialog parentDialog, PDFDataObject pdfData)
    {
        m_parentDialog = parentDialog;
        m_pdfData = pdfData;

        initComponents();

        // Only componentShown does any work; the other three callbacks are empty because the
        // interface requires them.
        addComponentListener(new ComponentListener()
         {
             @Override
             public void componentHidden(ComponentEvent ee)
             {
             }

             @Override
             public void componentMoved(ComponentEvent ee)
             {
             }

             @Override
             public void componentResized(ComponentEvent ee)
             {
             }

             @Override
             public void componentShown(ComponentEvent ee)
             {
                 // Re-reads the document each time the panel becomes visible, so changes made
                 // while it was hidden appear.
                 refreshGUI();
             }
         });

        refreshGUI();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        PasswordsPanel = new JPanel();
        UserPasswordLabel = new JLabel();
        OwnerPasswordLabel = new JLabel();
        UserPasswordCombo = new JComboBox<>();
        OwnerPasswordCombo = new JComboBox<>();
        jScrollPane2 = new JScrollPane();
        PasswordsDescription = new JTextPane();
        ChangeUserPasswordButton = new JButton();
        ChangeOwnerPasswordButton = new JButton();
        SecurityRolePanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        SecurityRoleDescription = new JTextPane();
        SecurityRoleLabel = new JLabel();
        SecurityRoleCombo = new JComboBox<>();

        // Font style 1 is Font.BOLD, so each group title is bold 12-point Dialog.
        PasswordsPanel.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(SecurityPasswordsPanel.class, "SecurityPasswordsPanel.PasswordsPanel.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 12)));
        
        // Keeps the label's current style and adds bold to it.
        UserPasswordLabel.setFont(UserPasswordLabel.getFont().deriveFont(UserPasswordLabel.getFont().getStyle() | Font.BOLD));
        UserPasswordLabel.setText(NbBundle.getMessage(SecurityPasswordsPanel.class, "SecurityPasswordsPanel.UserPasswordLabel.text"));

        OwnerPasswordLabel.setFont(OwnerPasswordLabel.getFont().deriveFont(OwnerPasswordLabel.getFont().getStyle() | Font.BOLD));
        OwnerPasswordLabel.setText(NbBundle.getMessage(SecurityPasswordsPanel.class, "SecurityPasswordsPanel.OwnerPasswordLabel.text"));

        UserPasswordCombo.setFont(UserPasswordCombo.getFont());
        // The item order must match PASSWORD_ABSENT (0) and PASSWORD_PRESENT (1), because the
        // handlers and refreshGUI work by index.
        UserPasswordCombo.setModel(new DefaultComboBoxModel<>(new String[]{"None - Document has No User Password", "Present - Must be Entered to Open Document"}));
        UserPasswordCombo.addActionListener(new ActionListener()
                                            {
                                                @Override
                                                public void actionPerformed(ActionEvent evt)
                                                {
                                                    UserPasswordComboActionPerformed(evt);
                                                }
                                            });

        OwnerPasswordCombo.setFont(OwnerPasswordCombo.getFont());
        // Same index order as the user combo: "None" at 0 and "Present" at 1.
        OwnerPasswordCombo.setModel(new DefaultComboBoxModel<>(new String[]{"None - Document has No Owner Password", "Present - Enter it to Override or Change Security Settings"}));
        OwnerPasswordCombo.addActionListener(new ActionListener()
                                             {
                                                 @Override
                                                public void actionPerformed(ActionEvent evt)
                                                {
                                                    OwnerPasswordComboActionPerformed(evt);
                                                }
                                            });
        
        // Read-only, unfocusable explanatory text, wrapped in a scroll pane so the layout can size
        // it.
        PasswordsDescription.setEditable(false);
        PasswordsDescription.setFont(PasswordsDescription.getFont());
        PasswordsDescription.setForeground(new Color(30, 30, 100));
        PasswordsDescription.setText(NbBundle.getMessage(SecurityPasswordsPanel.class, "SecurityPasswordsPanel.PasswordsDescription.text"));
        PasswordsDescription.setFocusable(false);
        jScrollPane2.setViewportView(PasswordsDescription);

        ChangeUserPasswordButton.setFont(ChangeUserPasswordButton.getFont());
        ChangeUserPasswordButton.setText(NbBundle.getMessage(SecurityPasswordsPanel.class, "SecurityPasswordsPanel.ChangeUserPasswordButton.text"));
        ChangeUserPasswordButton.addActionListener(new ActionListener()
                                                   {
                                                       @Override
                                                        public void actionPerformed(ActionEvent evt)
                                                    {
                                                        ChangeUserPasswordButtonActionPerformed(evt);
                                                    }
                                                });

        ChangeOwnerPasswordButton.setFont(ChangeOwnerPasswordButton.getFont());
        ChangeOwnerPasswordButton.setText(NbBundle.getMessage(SecurityPasswordsPanel.class, "SecurityPasswordsPanel.ChangeOwnerPasswordButton.text"));
        ChangeOwnerPasswordButton.addActionListener(new ActionListener()
                                                    {
                                                        @Override
                                                        public void actionPerformed(ActionEvent evt)
                                                    {
                                                        ChangeOwnerPasswordButtonActionPerformed(evt);
                                                    }
                                                });

        // Across the width, the description spans the panel with a preferred width of 727 pixels
        // and can grow without limit. Each password row places its label, its combo at preferred
        // size and its button side by side. The owner row is listed first here, but the vertical
        // group below decides which row sits on top.
        GroupLayout PasswordsPanelLayout = new GroupLayout(PasswordsPanel);
        PasswordsPanel.setLayout(PasswordsPanelLayout);
        PasswordsPanelLayout.setHorizontalGroup(PasswordsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(PasswordsPanelLayout.createSequentialGroup().addContainerGap()
                        .addGroup(PasswordsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(jScrollPane2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 727, Short.MAX_VALUE)
                                .addGroup(GroupLayout.Alignment.LEADING, PasswordsPanelLayout.createSequentialGroup() // Owner
                                        .addComponent(OwnerPasswordLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(OwnerPasswordCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(ChangeOwnerPasswordButton))
                                .addGroup(GroupLayout.Alignment.LEADING, PasswordsPanelLayout.createSequentialGroup() // User
                                        .addComponent(UserPasswordLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(UserPasswordCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(ChangeUserPasswordButton)))
                        .addContainerGap()));
        // From top to bottom: the description, an 18-pixel gap, the user row, then the owner row.
        // Each row is aligned on the text baseline.
        PasswordsPanelLayout.setVerticalGroup(PasswordsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, PasswordsPanelLayout.createSequentialGroup()
                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18)
                        .addGroup(PasswordsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(UserPasswordLabel)
                                .addComponent(UserPasswordCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(ChangeUserPasswordButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(PasswordsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(OwnerPasswordLabel)
                                .addComponent(OwnerPasswordCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(ChangeOwnerPasswordButton)).addContainerGap()));

        SecurityRolePanel.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(SecurityPasswordsPanel.class, "SecurityPasswordsPanel.SecurityRolePanel.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 12)));

        SecurityRoleDescription.setEditable(false);
        SecurityRoleDescription.setFont(SecurityRoleDescription.getFont());
        SecurityRoleDescription.setForeground(new Color(30, 30, 100));
        SecurityRoleDescription.setText(NbBundle.getMessage(SecurityPasswordsPanel.class, "SecurityPasswordsPanel.SecurityRoleDescription.text"));
        SecurityRoleDescription.setFocusable(false);
        jScrollPane1.setViewportView(SecurityRoleDescription);

        SecurityRoleLabel.setFont(SecurityRoleLabel.getFont().deriveFont(SecurityRoleLabel.getFont().getStyle() | Font.BOLD));
        SecurityRoleLabel.setText(NbBundle.getMessage(SecurityPasswordsPanel.class, "SecurityPasswordsPanel.SecurityRoleLabel.text"));

        SecurityRoleCombo.setFont(SecurityRoleCombo.getFont());
        // The item order must match SECURITY_ROLE_USER (0) and SECURITY_ROLE_OWNER (1).
        SecurityRoleCombo.setModel(new DefaultComboBoxModel<>(new String[]{"User - Limited Document Access", "Owner - Unlimited Document Access"}));
        SecurityRoleCombo.addActionListener(new ActionListener()
                                            {
                                                @Override
                                                public void actionPerformed(ActionEvent evt)
                                                {
                                                    SecurityRoleComboActionPerformed(evt);
                                                }
                                            });

        GroupLayout SecurityRolePanelLayout = new GroupLayout(SecurityRolePanel);
        SecurityRolePanel.setLayout(SecurityRolePanelLayout);
        SecurityRolePanelLayout.setHorizontalGroup(SecurityRolePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(SecurityRolePanelLayout.createSequentialGroup().addContainerGap()
                        .addGroup(SecurityRolePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 727, Short.MAX_VALUE)
                                .addGroup(SecurityRolePanelLayout.createSequentialGroup()
                                        .addComponent(SecurityRoleLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(SecurityRoleCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap()));
        SecurityRolePanelLayout.setVerticalGroup(SecurityRolePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(SecurityRolePanelLayout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18)
                        .addGroup(SecurityRolePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(SecurityRoleLabel).addComponent(SecurityRoleCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // The role group sits above the passwords group. Both stretch to the panel's width and
        // keep their preferred heights, and any extra height is left as space at the bottom.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(SecurityRolePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(PasswordsPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addContainerGap()
                        .addComponent(SecurityRolePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(PasswordsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

    }

    /**
     * Acts only when the combo disagrees with the document. Choosing None while a user password
     * exists clears it, and choosing Present while none exists asks for a new one. A selection
     * that already matches the document changes nothing beyond the final refresh.
     */
    private void UserPasswordComboActionPerformed(ActionEvent evt)
    {
        final SecurityLevel securityLevel = m_pdfData.getSecurityLevel();

        if (securityLevel.userPasswordPresent() && UserPasswordCombo.getSelectedIndex() == PASSWORD_ABSENT)
        {
            // The change is handed to execute as an operation instead of being applied directly to
            // the SecurityLevel captured above.
            m_pdfData.execute(new IReaderAllowedChangeOperation() {
                @Override
                public final void perform()
                {
                    // Clears with an empty string. If no owner password remains either,
                    // removeSecurity is called, because neither password would be left.
                    securityLevel.setUserPassword("");
                    if (!securityLevel.ownerPasswordPresent())
                    {
                        securityLevel.removeSecurity();
                    }
                }
            });
        }
        else if (!securityLevel.userPasswordPresent() && UserPasswordCombo.getSelectedIndex() == PASSWORD_PRESENT)
        {
            m_pdfData.execute(new IReaderAllowedChangeOperation() {
                @Override
                public final void perform()
                {
                    // If the dialog is cancelled, nothing changes, and the refresh below sets the
                    // combo back to None because the document still has no user password.
                    PasswordDialog passwordDialog = new PasswordDialog(m_parentDialog, true);

                    passwordDialog.setMessage("Enter the new user password for this document:");
                    String password = passwordDialog.runDialog();

                    if (passwordDialog.isOK())
                    {
                        // An already encrypted document simply gains the user password. An
                        // unencrypted one goes through addSecurity, with the new password in the
                        // second position and an empty string in the first, the mirror of the
                        // owner handler.
                        if (securityLevel.isEncrypted())
                        {
                            securityLevel.setUserPassword(password);
                        }
                        else
                        {
                            securityLevel.addSecurity("", password);
                        }
                    }
                }
            });
        }

        // Always refreshes, so the combo shows the document's real state even when neither branch
        // ran.
        refreshGUI();
    }

    /**
     * Mirror of UserPasswordComboActionPerformed for the owner password. None clears it, and
     * removes security when no user password is left. Present asks for a password and either sets
     * it or creates security with it in the first position.
     */
    private void OwnerPasswordComboActionPerformed(ActionEvent evt)
    {
        final SecurityLevel securityLevel = m_pdfData.getSecurityLevel();

        if (securityLevel.ownerPasswordPresent() && OwnerPasswordCombo.getSelectedIndex() == PASSWORD_ABSENT)
        {
            m_pdfData.execute(new IReaderAllowedChangeOperation() {
                @Override
                public final void perform()
                {
                    securityLevel.setOwnerPassword("");
                    if (!securityLevel.userPasswordPresent())
                    {
                        securityLevel.removeSecurity();
                    }
                }
            });
        }
        else if (!securityLevel.ownerPasswordPresent() && OwnerPasswordCombo.getSelectedIndex() == PASSWORD_PRESENT)
        {
            m_pdfData.execute(new IReaderAllowedChangeOperation() {
                @Override
                public final void perform()
                {
                    PasswordDialog passwordDialog = new PasswordDialog(m_parentDialog, true);

                    passwordDialog.setMessage("Enter the new owner password for this document:");
                    String password = passwordDialog.runDialog();

                    if (passwordDialog.isOK())
                    {
                        if (securityLevel.isEncrypted())
                        {
                            securityLevel.setOwnerPassword(password);
                        }
                        else
                        {
                            securityLevel.addSecurity(password, "");
                        }
                    }
                }
            });
        }

        refreshGUI();
    }

    /**
     * Asks for a replacement user password and repeats the prompt while a non-empty entry equals
     * the current owner password. Cancelling at any prompt returns with no change and no refresh.
     * The same dialog object is reused for every attempt.
     */
    private void ChangeUserPasswordButtonActionPerformed(ActionEvent evt)
    {

        String password;
        final PasswordDialog passwordDialog = new PasswordDialog(m_parentDialog, true);

        passwordDialog.setMessage("Enter the new user password for this document:");

        do
        {
            password = passwordDialog.runDialog();

            if (!passwordDialog.isOK())
            {
                return;
            }

            // An empty entry skips this check. Example: if the owner password is "abc", typing
            // "abc" shows this message and the loop prompts again, while typing "abd" ends the
            // loop.
            if (!password.isEmpty() && password.equals(m_pdfData.getSecurityLevel().getOwnerPassword()))
            {
                JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(),
                                              "The User password you entered matches the Owner password.\n" +
                                              "These password cannot match. Please enter a different User password.");
            }
        }
        while (!password.isEmpty() && password.equals(m_pdfData.getSecurityLevel().getOwnerPassword()));

        // Copied into a final local because the anonymous operation below can capture only
        // effectively final variables, and password is reassigned inside the loop.
        final String finalPassword = password;
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            @Override
            public final void perform()
            {
                m_pdfData.getSecurityLevel().setUserPassword(finalPassword);
            }
        });

        refreshGUI();
    }

    /**
     * Same loop as ChangeUserPasswordButtonActionPerformed with the roles swapped: a non-empty
     * owner password equal to the current user password is refused and asked for again.
     */
    private void ChangeOwnerPasswordButtonActionPerformed(ActionEvent evt)
    {

        String password;
        final PasswordDialog passwordDialog = new PasswordDialog(m_parentDialog, true);

        passwordDialog.setMessage("Enter the new owner password for this document:");

        do
        {
            password = passwordDialog.runDialog();

            if (!passwordDialog.isOK())
            {
                return;
            }

            if (!password.isEmpty() && password.equals(m_pdfData.getSecurityLevel().getUserPassword()))
            {
                JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(),
                                              "The Owner password you entered matches the User password.\n" +
                                              "These password cannot match. Please enter a different Owner password.");
            }
        }
        while (!password.isEmpty() && password.equals(m_pdfData.getSecurityLevel().getUserPassword()));

        final String finalPassword = password;
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            @Override
            public final void perform()
            {
                m_pdfData.getSecurityLevel().setOwnerPassword(finalPassword);
            }
        });

        refreshGUI();
    }

    /**
     * Both the role check and the change run inside execute. Moving from User to Owner goes
     * through setRoleToOwner, while moving back to User sets the role directly. A selection equal
     * to the current role does nothing.
     */
    private void SecurityRoleComboActionPerformed(ActionEvent evt)
    {

        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            @Override
            public final void perform()
            {
                // PDFDataObject's role constants are compared with this panel's combo indexes,
                // which are separate values.
                if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_USER &&
                    SecurityRoleCombo.getSelectedIndex() == SECURITY_ROLE_OWNER)
                {
                    m_pdfData.setRoleToOwner();
                }
                else if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER &&
                         SecurityRoleCombo.getSelectedIndex() == SECURITY_ROLE_USER)
                {
                    m_pdfData.setSecurityRole(PDFDataObject.SECURITY_ROLE_USER);
                }
            }
        });
        // If the role did not actually change, this refresh puts the combo back on the document's
        // current role.
        refreshGUI();
    }

    /**
     * Refresh the security panel GUI.
     */
    public void refreshGUI()
    {
        // Rebuilds every widget from the document. The password combos can be used only in the
        // Owner role, and a change button is enabled only when its password exists as well. For
        // example, a document in the User role with a user password shows Present, with both the
        // combo and the button disabled.
        final boolean roleOwner_b = m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER;

        if (roleOwner_b)
        {
            SecurityRoleCombo.setSelectedIndex(SECURITY_ROLE_OWNER);
        }
        else
        {
            SecurityRoleCombo.setSelectedIndex(SECURITY_ROLE_USER);
        }
        
        final SecurityLevel securityLevel = m_pdfData.getSecurityLevel();

        // Passwords-related
        if (securityLevel.userPasswordPresent())
        {
          UserPasswordCombo.setSelectedIndex(PASSWORD_PRESENT);
          ChangeUserPasswordButton.setEnabled(roleOwner_b);
        }
        else
        {
          UserPasswordCombo.setSelectedIndex(PASSWORD_ABSENT);
          ChangeUserPasswordButton.setEnabled(false);
        }
        UserPasswordCombo.setEnabled(roleOwner_b);

        if (securityLevel.ownerPasswordPresent())
        {
          OwnerPasswordCombo.setSelectedIndex(PASSWORD_PRESENT);
          ChangeOwnerPasswordButton.setEnabled(roleOwner_b);
        }
        else
        {
            OwnerPasswordCombo.setSelectedIndex(PASSWORD_ABSENT);
            ChangeOwnerPasswordButton.setEnabled(false);
        }
        OwnerPasswordCombo.setEnabled(roleOwner_b);
    }

}
