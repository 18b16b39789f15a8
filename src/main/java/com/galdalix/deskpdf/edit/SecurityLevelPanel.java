/*
 * Shows and edits the permission flags of a PDF document's security level as four titled groups of
 * check boxes (printing, copying, commenting, changing), plus one action button. refreshGUI is the
 * single path from data to screen. It reads the PermissionFlags of m_pdfData's security level,
 * sets every box's checked state, decides which boxes are enabled from the encryption state and
 * security role, and picks the button text. Each box handler wraps its flag change in an operation
 * handed to m_pdfData.execute, applies it only in the owner role, and ends with refreshGUI, so the
 * boxes are rebuilt from the flags rather than left as the click set them. The button handler
 * dispatches on its own current text, which refreshGUI last set.
 */
package com.galdalix.deskpdf.edit;

import de.intarsys.pdf.crypt.PermissionFlags;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.border.TitledBorder;

import org.openide.util.NbBundle;

/**
 * Package-private panel hosted by a JDialog. All document state lives in m_pdfData; the panel's
 * own fields hold widgets, the owner dialog and a read-only flag.
 */
final class SecurityLevelPanel extends javax.swing.JPanel  {

    /**
     * Owner dialog handed to the password dialogs that the action button starts.
     */
    private JDialog m_parentDialog = null;
    /**
     * Changing group: Disabled and Assembly are opposite views of the assemble flag, Doc mirrors
     * the modify flag, and Forms is checked only when both the modify and annotation flags are
     * set.
     */
    private JCheckBox ChangingAssemblyBox;
    private JCheckBox ChangingDisabledBox;
    private JCheckBox ChangingDocBox;
    private JCheckBox ChangingFormsBox;
    private JPanel ChangingPanel;
    /**
     * Commenting group: Disabled and FormFill are opposite views of the fill-form flag; Enabled
     * mirrors the annotation flag, the same flag the changing group's Forms box reads.
     */
    private JCheckBox CommentingDisabledBox;
    private JCheckBox CommentingEnabledBox;
    private JCheckBox CommentingFormFillBox;
    private JPanel CommentingPanel;
    /**
     * Copying group: Disabled and Accessible are opposite views of the extract flag; Enabled
     * mirrors the copy flag on its own.
     */
    private JCheckBox CopyingAccessibleBox;
    private JCheckBox CopyingDisabledBox;
    private JCheckBox CopyingEnabledBox;
    private JPanel CopyingPanel;
    /**
     * Printing group: three boxes drawn from two flags, print and high-quality print; refreshGUI
     * holds the mapping.
     */
    private JCheckBox PrintingDisabledBox;
    private JCheckBox PrintingHighBox;
    private JCheckBox PrintingLowBox;
    private JPanel PrintingPanel;
    /**
     * Single action button whose text, set by refreshGUI, selects what a click does.
     */
    private JButton SecurityChange;
    /**
     * Shows the security level's m_label text, replaced on every refresh.
     */
    private JLabel SecurityLevelLabel;
    private JLabel SecurityLevelTitle;
    /** Creates new form SecurityLevelPanel */
    public SecurityLevelPanel(JDialog parentDialog, PDFDataObject pdfData)  {
        
        // Both references are stored before initComponents and refreshGUI run, because refreshGUI
        // reads m_pdfData at once; a null data object fails at that first refresh.
        m_parentDialog = parentDialog;
        m_pdfData = pdfData;
        
        // Widgets must exist before the listener and the refresh below touch them.
        initComponents();
        
        // Only componentShown acts. It re-reads the flags each time the panel becomes visible, so
        // changes made through m_pdfData while the panel was hidden show up.
        addComponentListener(new ComponentListener()  {
            
            public void componentHidden(ComponentEvent ee) {}
            
            public void componentMoved(ComponentEvent ee) {}
            
            public void componentResized(ComponentEvent ee) {}
            
            public void componentShown(ComponentEvent ee) {
                
                refreshGUI();
            }
            
        });
        
        // Initial fill replaces the bundle text on the label and button with live values and sets
        // every box's checked and enabled state.
        refreshGUI();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Setup runs in three stages: create all widgets, then style each one and wire its
        // listener to a private handler, then lay out each group with its own GroupLayout before
        // the outer layout places the groups.
        ChangingPanel = new JPanel();
        ChangingDisabledBox = new JCheckBox();
        ChangingAssemblyBox = new JCheckBox();
        ChangingDocBox = new JCheckBox();
        ChangingFormsBox = new JCheckBox();
        SecurityChange = new JButton();
        CopyingPanel = new JPanel();
        CopyingDisabledBox = new JCheckBox();
        CopyingAccessibleBox = new JCheckBox();
        CopyingEnabledBox = new JCheckBox();
        PrintingPanel = new JPanel();
        PrintingDisabledBox = new JCheckBox();
        PrintingLowBox = new JCheckBox();
        PrintingHighBox = new JCheckBox();
        CommentingPanel = new JPanel();
        CommentingDisabledBox = new JCheckBox();
        CommentingFormFillBox = new JCheckBox();
        CommentingEnabledBox = new JCheckBox();
        SecurityLevelTitle = new JLabel();
        SecurityLevelLabel = new JLabel();

        // Titled border in bold 12-point Dialog (style 1 is Font.BOLD); position 0 is
        // TitledBorder.DEFAULT_POSITION. Titles and box texts come from the NbBundle resources
        // looked up through this class.
        ChangingPanel.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.ChangingPanel.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, 0, new Font("Dialog", 1, 12)));
        ChangingDisabledBox.setFont(ChangingDisabledBox.getFont());
        // Dark grey text (RGB 32, 32, 32), repeated on every box so all groups look alike.
        ChangingDisabledBox.setForeground(new Color(32, 32, 32));
        ChangingDisabledBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.ChangingDisabledBox.text"));
        // Each listener only forwards to a named handler; the handler does its work inside
        // m_pdfData.execute.
        ChangingDisabledBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                ChangingDisabledBoxActionPerformed(evt);
            }
        });

        ChangingAssemblyBox.setFont(ChangingAssemblyBox.getFont());
        ChangingAssemblyBox.setForeground(new Color(32, 32, 32));
        ChangingAssemblyBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.ChangingAssemblyBox.text"));
        ChangingAssemblyBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                ChangingAssemblyBoxActionPerformed(evt);
            }
        });

        ChangingDocBox.setFont(ChangingDocBox.getFont());
        ChangingDocBox.setForeground(new Color(32, 32, 32));
        ChangingDocBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.ChangingDocBox.text"));
        ChangingDocBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                ChangingDocBoxActionPerformed(evt);
            }
        });

        ChangingFormsBox.setFont(ChangingFormsBox.getFont());
        ChangingFormsBox.setForeground(new Color(32, 32, 32));
        ChangingFormsBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.ChangingFormsBox.text"));
        ChangingFormsBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                ChangingFormsBoxActionPerformed(evt);
            }
        });

        GroupLayout ChangingPanelLayout = new GroupLayout(ChangingPanel);
        ChangingPanel.setLayout(ChangingPanelLayout);
        // Horizontal nesting shows dependence by indent: Disabled and Assembly sit at the left
        // edge, Doc 12 pixels in, and Forms 24 pixels in through two 12-pixel gaps. This matches
        // that Forms also needs the modify flag that Doc shows.
        ChangingPanelLayout.setHorizontalGroup(
            ChangingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(ChangingPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(ChangingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(ChangingDisabledBox)
                    .addComponent(ChangingAssemblyBox)
                    .addGroup(ChangingPanelLayout.createSequentialGroup()
                        .addGap(12, 12, 12)
                        .addGroup(ChangingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(ChangingPanelLayout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addComponent(ChangingFormsBox))
                            .addComponent(ChangingDocBox))))
                .addContainerGap(-1, Short.MAX_VALUE))
        );
        // Vertically the four boxes stack in one column with related-component gaps; the trailing
        // container gap may grow without limit, so extra height collects below the last box.
        ChangingPanelLayout.setVerticalGroup(
            ChangingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(ChangingPanelLayout.createSequentialGroup()
                .addComponent(ChangingDisabledBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ChangingAssemblyBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ChangingDocBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ChangingFormsBox)
                .addContainerGap(-1, Short.MAX_VALUE))
        );
        // The bundle text is shown only until the constructor's refreshGUI call sets one of the
        // three button texts that SecurityChangeActionPerformed compares against.
        SecurityChange.setFont(SecurityChange.getFont());
        SecurityChange.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.SecurityChange.text"));
        SecurityChange.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SecurityChangeActionPerformed(evt);
            }
        });

        CopyingPanel.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.CopyingPanel.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, 0, new Font("Dialog", 1, 12)));
        CopyingPanel.setMinimumSize(new Dimension(50, 50));
        CopyingDisabledBox.setFont(CopyingDisabledBox.getFont());
        CopyingDisabledBox.setForeground(new Color(32, 32, 32));
        CopyingDisabledBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.CopyingDisabledBox.text"));
        CopyingDisabledBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                CopyingDisabledBoxActionPerformed(evt);
            }
        });

        CopyingAccessibleBox.setFont(CopyingAccessibleBox.getFont());
        CopyingAccessibleBox.setForeground(new Color(32, 32, 32));
        CopyingAccessibleBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.CopyingAccessibleBox.text"));
        CopyingAccessibleBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                CopyingAccessibleBoxActionPerformed(evt);
            }
        });

        CopyingEnabledBox.setFont(CopyingEnabledBox.getFont());
        CopyingEnabledBox.setForeground(new Color(32, 32, 32));
        CopyingEnabledBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.CopyingEnabledBox.text"));
        CopyingEnabledBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                CopyingEnabledBoxActionPerformed(evt);
            }
        });

        GroupLayout CopyingPanelLayout = new GroupLayout(CopyingPanel);
        CopyingPanel.setLayout(CopyingPanelLayout);
        // Copying Enabled is indented 12 pixels under Disabled and Accessible.
        CopyingPanelLayout.setHorizontalGroup(
            CopyingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(CopyingPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(CopyingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(CopyingDisabledBox)
                    .addGroup(CopyingPanelLayout.createSequentialGroup()
                        .addGap(12, 12, 12)
                        .addComponent(CopyingEnabledBox))
                    .addComponent(CopyingAccessibleBox))
                .addContainerGap(-1, Short.MAX_VALUE))
        );
        CopyingPanelLayout.setVerticalGroup(
            CopyingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(CopyingPanelLayout.createSequentialGroup()
                .addComponent(CopyingDisabledBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(CopyingAccessibleBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(CopyingEnabledBox)
                .addContainerGap(-1, Short.MAX_VALUE))
        );
        PrintingPanel.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.PrintingPanel.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, 0, new Font("Dialog", 1, 12)));
        // Preferred size 500 by 100, but the outer layout pins the width at 324 and gives the
        // height a preferred 137.
        PrintingPanel.setPreferredSize(new Dimension(500, 100));
        PrintingDisabledBox.setFont(PrintingDisabledBox.getFont());
        PrintingDisabledBox.setForeground(new Color(32, 32, 32));
        PrintingDisabledBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.PrintingDisabledBox.text"));
        PrintingDisabledBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                PrintingDisabledBoxActionPerformed(evt);
            }
        });

        PrintingLowBox.setFont(PrintingLowBox.getFont());
        PrintingLowBox.setForeground(new Color(32, 32, 32));
        PrintingLowBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.PrintingLowBox.text"));
        PrintingLowBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                PrintingLowBoxActionPerformed(evt);
            }
        });

        PrintingHighBox.setFont(PrintingHighBox.getFont());
        PrintingHighBox.setForeground(new Color(32, 32, 32));
        PrintingHighBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.PrintingHighBox.text"));
        PrintingHighBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                PrintingHighBoxActionPerformed(evt);
            }
        });

        GroupLayout PrintingPanelLayout = new GroupLayout(PrintingPanel);
        PrintingPanel.setLayout(PrintingPanelLayout);
        // All three printing boxes share one left edge.
        PrintingPanelLayout.setHorizontalGroup(
            PrintingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(PrintingPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(PrintingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(PrintingHighBox)
                    .addComponent(PrintingDisabledBox)
                    .addComponent(PrintingLowBox))
                .addContainerGap(-1, Short.MAX_VALUE))
        );
        // The 38-pixel trailing gap keeps room below the high-quality box and can grow without
        // limit.
        PrintingPanelLayout.setVerticalGroup(
            PrintingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(PrintingPanelLayout.createSequentialGroup()
                .addComponent(PrintingDisabledBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(PrintingLowBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(PrintingHighBox)
                .addContainerGap(38, Short.MAX_VALUE))
        );
        CommentingPanel.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.CommentingPanel.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, 0, new Font("Dialog", 1, 12)));
        CommentingDisabledBox.setFont(CommentingDisabledBox.getFont());
        CommentingDisabledBox.setForeground(new Color(32, 32, 32));
        CommentingDisabledBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.CommentingDisabledBox.text"));
        CommentingDisabledBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                CommentingDisabledBoxActionPerformed(evt);
            }
        });

        CommentingFormFillBox.setFont(CommentingFormFillBox.getFont());
        CommentingFormFillBox.setForeground(new Color(32, 32, 32));
        CommentingFormFillBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.CommentingFormFillBox.text"));
        CommentingFormFillBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                CommentingFormFillBoxActionPerformed(evt);
            }
        });

        CommentingEnabledBox.setFont(CommentingEnabledBox.getFont());
        CommentingEnabledBox.setForeground(new Color(32, 32, 32));
        CommentingEnabledBox.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.CommentingEnabledBox.text"));
        CommentingEnabledBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                CommentingEnabledBoxActionPerformed(evt);
            }
        });

        GroupLayout CommentingPanelLayout = new GroupLayout(CommentingPanel);
        CommentingPanel.setLayout(CommentingPanelLayout);
        // Commenting Enabled is indented 12 pixels; a trailing gap of at least 64 pixels pads the
        // right side of the group.
        CommentingPanelLayout.setHorizontalGroup(
            CommentingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(CommentingPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(CommentingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(CommentingDisabledBox)
                    .addComponent(CommentingFormFillBox)
                    .addGroup(CommentingPanelLayout.createSequentialGroup()
                        .addGap(12, 12, 12)
                        .addComponent(CommentingEnabledBox)))
                .addContainerGap(64, Short.MAX_VALUE))
        );
        CommentingPanelLayout.setVerticalGroup(
            CommentingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(CommentingPanelLayout.createSequentialGroup()
                .addComponent(CommentingDisabledBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(CommentingFormFillBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(CommentingEnabledBox)
                .addContainerGap())
        );
        // Adds bold to the label's default font style, keeping its family and size.
        SecurityLevelTitle.setFont(SecurityLevelTitle.getFont().deriveFont(SecurityLevelTitle.getFont().getStyle() | Font.BOLD));
        SecurityLevelTitle.setForeground(new Color(32, 32, 32));
        SecurityLevelTitle.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.SecurityLevelTitle.text"));
        SecurityLevelLabel.setFont(SecurityLevelLabel.getFont());
        SecurityLevelLabel.setText(NbBundle.getMessage(SecurityLevelPanel.class, "SecurityLevelPanel.SecurityLevelLabel.text"));
        // The outer layout stacks title, label, then printing beside changing, then copying beside
        // commenting, then the button. The inner parallel group is created with resizable false,
        // so it stays at its preferred width instead of stretching with the panel.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Title width is pinned at 360 pixels. The changing and copying panels are pinned at their
        // preferred widths, while commenting may stretch to fill its row.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(SecurityLevelLabel)
                        .addComponent(SecurityLevelTitle, GroupLayout.PREFERRED_SIZE, 360, GroupLayout.PREFERRED_SIZE)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(PrintingPanel, GroupLayout.PREFERRED_SIZE, 324, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(ChangingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(CopyingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(CommentingPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addComponent(SecurityChange))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Printing and changing share one row. The printing panel starts at 137 pixels high and
        // both may grow; copying and commenting stay at preferred height, and the trailing gap
        // takes any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(SecurityLevelTitle)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(SecurityLevelLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(PrintingPanel, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)
                    .addComponent(ChangingPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(CopyingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(CommentingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(SecurityChange)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    // Permission changes are only applied to an encrypted document in the owner role (1)
    private void ChangingDisabledBoxActionPerformed(ActionEvent evt) {
        // Clears the assemble flag whatever the box's new checked state. Example: clicking an
        // already checked Disabled box makes Swing uncheck it, the flag is set false again, and
        // the refresh checks Disabled once more.
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                // The role guard is the only condition here; outside the owner role no flag
                // changes.
                if(m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Assemble, false);
                }
                
                // Refresh runs even when the guard skips the change, which undoes the toggle Swing
                // already made on the clicked box.
                refreshGUI();
            }
        });
    }

    private void ChangingAssemblyBoxActionPerformed(ActionEvent evt) {
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                if(m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    // Sets the assemble flag to true regardless of the click. Disabled and
                    // Assembly are opposite views of this one flag, so together they act as a
                    // two-way choice.
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Assemble, true);
                }
                
                refreshGUI();
            }
        });
    }

    private void ChangingDocBoxActionPerformed(ActionEvent evt) {
                    
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                // Unlike the fixed-value handlers, Doc copies the box's new checked state into the
                // modify flag, so each click toggles it. The guard also requires the document to
                // be encrypted.
                if(m_pdfData.getSecurityLevel().isEncrypted() && m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Modify, ChangingDocBox.isSelected());
                }
                
                refreshGUI();
            }
        });
    }

    private void ChangingFormsBoxActionPerformed(ActionEvent evt) {
                    
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                if(m_pdfData.getSecurityLevel().isEncrypted() && m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    // Checking Forms turns on annotation and, if Doc is unchecked, modify too,
                    // because refreshGUI checks Forms only when both flags are set. Example: with
                    // modify and annotation both false, a click sets both true, and the refresh
                    // checks Doc, Forms and Commenting Enabled.
                    if(ChangingFormsBox.isSelected()) {
                        
                        m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_ModifyAnnotation, true);
                        
                        // Doc's checked state was last set by refreshGUI from mayModify, so here
                        // it stands for the current modify flag.
                        if(!ChangingDocBox.isSelected()) {
                            
                            m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Modify, true);
                        }
                    }
                    else {
                        
                        // Unchecking Forms clears only annotation. Modify stays on, so Doc stays
                        // checked while Forms and Commenting Enabled clear.
                        m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_ModifyAnnotation, false);
                    }
                }
                
                refreshGUI();
            }
        });
    }

    private void SecurityChangeActionPerformed(ActionEvent evt) {
        
        // Dispatch compares against the exact constant strings, surrounding spaces included, so
        // the texts refreshGUI sets and these tests must stay in step.
        if (SecurityChange.getText().equals(CHANGE_SETTINGS)) {
            
            // Shown for an encrypted document outside the owner role. The owner challenge gets the
            // owner dialog and the data object, and any resulting change appears in the refresh at
            // the end.
            PasswordDialog.runOwnerRoleChallenge(m_parentDialog, m_pdfData);
        }
        else if (SecurityChange.getText().equals(ADD_SECURITY)) {
            
            // Shown for an unencrypted document: asks for a new owner password.
            final PasswordDialog passwordDialog = new PasswordDialog(m_parentDialog, true);
            passwordDialog.setMessage("Please enter the document's new owner password:");
            
            // The password is captured before isOK is read, and it is final so the anonymous
            // operation below can use it.
            final String password = passwordDialog.runDialog();
            
            // When the dialog is not confirmed the document is left unchanged; the refresh below
            // still runs.
            if (passwordDialog.isOK()) {
                
                m_pdfData.execute(new IReaderAllowedChangeOperation() {
                    
                    @Override
                    public final void perform() {
                        
                        m_pdfData.getSecurityLevel().addSecurity(password, "");
                    }
                });
            }
        }
        else if (SecurityChange.getText().equals(REMOVE_SECURITY)) {
            
            m_pdfData.execute(new IReaderAllowedChangeOperation() {
                
                @Override
                public final void perform() {
                    
                    // The owner-role guard repeats, inside the operation, part of the condition
                    // under which refreshGUI showed this text.
                    if(m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                        
                        m_pdfData.getSecurityLevel().removeSecurity();
                    }
                }
            });
        }
        else {
            // Reached only if the button text matches none of the three constants; with assertions
            // disabled the click just refreshes.
            assert false : "ran out of cases for SecurityChange";
        }
        
        // Refresh follows every branch, so the button text and box states track the encryption
        // state and role after the change. This call sits outside execute, unlike the box
        // handlers.
        refreshGUI();
    }
    
    private void CopyingDisabledBoxActionPerformed(ActionEvent evt) {
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                // Copying Disabled and Accessible work as a pair on the extract flag: this one
                // clears it and the next sets it, each ignoring the box's new checked state.
                if(m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Extract, false);
                }
                
                refreshGUI();
            }
        });
    }

    private void CopyingAccessibleBoxActionPerformed(ActionEvent evt) {
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                // Same role-only guard as the other paired handlers; the refresh restores the box
                // if nothing changed.
                if(m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Extract, true);
                }
                
                refreshGUI();
            }
        });
    }

    private void CopyingEnabledBoxActionPerformed(ActionEvent evt) {
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                // Enabled toggles the copy flag from the box's new checked state. The copy flag is
                // separate from the extract flag, so Accessible and Enabled can both be checked.
                if(m_pdfData.getSecurityLevel().isEncrypted() && m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Copy, CopyingEnabledBox.isSelected());
                }
                
                refreshGUI();
            }
        });
    }

    private void PrintingDisabledBoxActionPerformed(ActionEvent evt) {
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                if(m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    // Only the print flag is cleared; the high-quality flag is left as it was.
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Print, false);
                }
                
                refreshGUI();
            }
        });
    }

    private void PrintingLowBoxActionPerformed(ActionEvent evt) {
        
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                if(m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    // Low means print on and high quality off, so both flags are written. Example:
                    // print true and high true (only High checked) become print true and high
                    // false, and the refresh checks Low alone.
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Print, true);
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_PrintHighQuality, false);
                }
                
                refreshGUI();
            }
        });
    }

    private void PrintingHighBoxActionPerformed(ActionEvent evt) {
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                if(m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    // Sets only the high-quality flag; the print flag is not touched here, so the
                    // result shown depends on what the print flag already held.
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_PrintHighQuality, true);
                }
                    
                refreshGUI();
            }
        });
    }

    private void CommentingDisabledBoxActionPerformed(ActionEvent evt) {
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                if(m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    // Commenting Disabled and FormFill are a pair on the fill-form flag: this one
                    // clears it and FormFill sets it, each regardless of the click.
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_FillForm, false);
                }
                
                refreshGUI();
            }
        });
    }

    private void CommentingFormFillBoxActionPerformed(ActionEvent evt) {
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                if(m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_FillForm, true);
                }
                
                refreshGUI();
            }
        });
    }

    private void CommentingEnabledBoxActionPerformed(ActionEvent evt) {
        m_pdfData.execute(new IReaderAllowedChangeOperation() {
            
            @Override
            public final void perform() {
                
                if(m_pdfData.getSecurityLevel().isEncrypted() && m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
                    
                    // Enabled copies its new checked state into the annotation flag, which Forms
                    // in the changing group also reads. Example: with modify and annotation true
                    // (Forms checked), unchecking Enabled clears annotation, and the refresh
                    // unchecks Forms.
                    m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_ModifyAnnotation, CommentingEnabledBox.isSelected());
                }
                
                refreshGUI();
            }
        });
    }
    
    /**
     * Source of the security level and role read by every handler and by refreshGUI; set once in
     * the constructor.
     */
    private PDFDataObject m_pdfData = null;
    /**
     * Button texts double as dispatch keys in SecurityChangeActionPerformed, so editing one string
     * changes both what is shown and what is matched.
     */
    private static final String CHANGE_SETTINGS = " Change Settings... ";
    private static final String ADD_SECURITY = " Add Security... ";
    private static final String REMOVE_SECURITY = " Remove Security ";
    
    /**
     * Written by setReadOnly.
     */
    private boolean m_readOnly_b = false;
    
    public void setReadOnly(boolean readOnly)  {
        
        if (m_readOnly_b != readOnly)  {
            m_readOnly_b = readOnly;
        }
    }
    
    private void refreshGUI() {
        
        // Fetches the security level once per refresh; every box state below comes from its flags.
        SecurityLevel securityLevel = m_pdfData.getSecurityLevel();
        
        PermissionFlags permissionFlags = securityLevel.getPermissionFlags();
        
        // The label shows the level's m_label field directly.
        SecurityLevelLabel.setText(securityLevel.m_label);
        
        // Printing boxes come from two flags. Example: print true and high false checks Low only;
        // print true and high true checks High only; print false checks Disabled, plus High if the
        // high-quality flag reports true.
        PrintingDisabledBox.setSelected(!permissionFlags.mayPrint());
        PrintingLowBox.setSelected(permissionFlags.mayPrint() && !permissionFlags.mayPrintHighQuality());
        PrintingHighBox.setSelected(permissionFlags.mayPrintHighQuality());
        // Disabled and Accessible are opposite views of the extract flag, so exactly one of them
        // is checked; Enabled follows the copy flag alone.
        CopyingDisabledBox.setSelected(!permissionFlags.mayExtract());
        CopyingAccessibleBox.setSelected(permissionFlags.mayExtract());
        CopyingEnabledBox.setSelected(permissionFlags.mayCopy());
        // Same pattern for commenting: Disabled and FormFill split on the fill-form flag, and
        // Enabled follows the annotation flag.
        CommentingDisabledBox.setSelected(!permissionFlags.mayFillForm());
        CommentingFormFillBox.setSelected(permissionFlags.mayFillForm());
        CommentingEnabledBox.setSelected(permissionFlags.mayModifyAnnotation());
        // Doc follows modify alone, while Forms needs both modify and annotation, so a checked
        // Forms box always comes with a checked Doc box.
        ChangingDisabledBox.setSelected(!permissionFlags.mayAssemble());
        ChangingAssemblyBox.setSelected(permissionFlags.mayAssemble());
        ChangingDocBox.setSelected(permissionFlags.mayModify());
        ChangingFormsBox.setSelected(permissionFlags.mayModify() && permissionFlags.mayModifyAnnotation());
        
        // Full editing needs both conditions: every box is enabled and the button offers removal.
        if(securityLevel.isEncrypted() && m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
            
            PrintingDisabledBox.setEnabled(true);
            PrintingLowBox.setEnabled(true);
            PrintingHighBox.setEnabled(true);
            CopyingDisabledBox.setEnabled(true);
            CopyingAccessibleBox.setEnabled(true);
            CopyingEnabledBox.setEnabled(true);
            CommentingDisabledBox.setEnabled(true);
            CommentingFormFillBox.setEnabled(true);
            CommentingEnabledBox.setEnabled(true);
            ChangingDisabledBox.setEnabled(true);
            ChangingAssemblyBox.setEnabled(true);
            ChangingDocBox.setEnabled(true);
            ChangingFormsBox.setEnabled(true);
            
            SecurityChange.setText(REMOVE_SECURITY);
        }
        else {
            
            // Outside the owner role, or for an unencrypted document, checked boxes stay enabled
            // and unchecked ones are greyed out. This shows the current permissions clearly.
            // Clicking a checked box runs its handler, which changes no flag, and the refresh then
            // checks the box again.
            PrintingDisabledBox.setEnabled(PrintingDisabledBox.isSelected());
            PrintingLowBox.setEnabled(PrintingLowBox.isSelected());
            PrintingHighBox.setEnabled(PrintingHighBox.isSelected());
            CopyingDisabledBox.setEnabled(CopyingDisabledBox.isSelected());
            CopyingAccessibleBox.setEnabled(CopyingAccessibleBox.isSelected());
            CopyingEnabledBox.setEnabled(CopyingEnabledBox.isSelected());
            CommentingDisabledBox.setEnabled(CommentingDisabledBox.isSelected());
            CommentingFormFillBox.setEnabled(CommentingFormFillBox.isSelected());
            CommentingEnabledBox.setEnabled(CommentingEnabledBox.isSelected());
            ChangingDisabledBox.setEnabled(ChangingDisabledBox.isSelected());
            ChangingAssemblyBox.setEnabled(ChangingAssemblyBox.isSelected());
            ChangingDocBox.setEnabled(ChangingDocBox.isSelected());
            ChangingFormsBox.setEnabled(ChangingFormsBox.isSelected());
            
            // Encrypted but outside the owner role, the button offers the owner challenge; an
            // unencrypted document offers adding security.
            if(securityLevel.isEncrypted()) {
                
                SecurityChange.setText(CHANGE_SETTINGS);
            }
            else {
                
                SecurityChange.setText(ADD_SECURITY);
            }
        }
    }
}
