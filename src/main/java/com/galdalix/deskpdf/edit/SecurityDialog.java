/*
 * Swing dialog that shows and edits the permission bits of the SecurityLevel held by the
 * PDFDataObject passed to runDialog. Each click runs its handler. The handler writes bits through
 * setPermissionFlag when the security role allows it, and for some boxes only when the document is
 * also encrypted, then calls refreshGUI. refreshGUI rereads the flags and sets every box's checked
 * and enabled state, along with the text of the SecurityChange button. That text is also the
 * button's mode: SecurityChangeActionPerformed branches on whichever constant refreshGUI last
 * wrote. runDialog has to bind the document before any handler runs, because every handler and
 * refreshGUI read m_pdfData.
 */
package com.galdalix.deskpdf.edit;

import de.intarsys.pdf.crypt.PermissionFlags;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

import org.openide.util.NbBundle;

/**
 * Dialog that shows a document's permission flags as four groups of checkboxes and lets the user
 * change them only when the document is encrypted and the security role is 1. The checkboxes never
 * hold state of their own: every handler writes to the flags and then calls refreshGUI, which
 * redraws every box from those flags.
 */
public final class SecurityDialog extends JDialog {

    /**
     * Builds the components and sets up keyboard use. Escape hides the dialog from anywhere in the
     * window, and Enter fires Close as the root pane's default button. Until runDialog binds a
     * document and calls refreshGUI, the boxes keep their builder defaults and SecurityChange
     * shows its bundle text.
     */
    public SecurityDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Escape only hides the dialog, just as the Close button does, so the dialog and its
        // components remain and runDialog can show it again. Closing from the title bar is
        // different, because initComponents sets the default close operation to dispose.
        getRootPane().registerKeyboardAction(new   ActionListener(){
            public void actionPerformed(ActionEvent evt){
                SecurityDialog.this.setVisible(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Requests initial focus for Close; refreshGUI repeats this request after every redraw.
        SecurityClose.requestFocusInWindow();
        getRootPane().setDefaultButton(SecurityClose);
        // A null argument centres the dialog on the screen rather than over the parent. This runs
        // after pack, so the centring uses the packed size.
        this.setLocationRelativeTo(null);
    }


    /**
     * Builder-generated setup. It creates four titled groups of checkboxes (printing, copying,
     * commenting, changing), a title and level label, and two buttons, and routes each component's
     * action to its private handler. All visible text comes from the NbBundle keys named here, so
     * wording changes belong in the bundle; SecurityChange's text is later replaced by refreshGUI.
     */
    private void initComponents() { //GEN-BEGIN:initComponents
        PrintingPanel = new JPanel();
        PrintingDisabledBox = new JCheckBox();
        PrintingLowBox = new JCheckBox();
        PrintingHighBox = new JCheckBox();
        CopyingPanel = new JPanel();
        CopyingDisabledBox = new JCheckBox();
        CopyingAccessibleBox = new JCheckBox();
        CopyingEnabledBox = new JCheckBox();
        CommentingPanel = new JPanel();
        CommentingDisabledBox = new JCheckBox();
        CommentingFormFillBox = new JCheckBox();
        CommentingEnabledBox = new JCheckBox();
        ChangingPanel = new JPanel();
        ChangingDisabledBox = new JCheckBox();
        ChangingAssemblyBox = new JCheckBox();
        ChangingDocBox = new JCheckBox();
        ChangingFormsBox = new JCheckBox();
        SecurityChange = new JButton();
        SecurityClose = new JButton();
        SecurityLevelTitle = new JLabel();
        SecurityLevelLabel = new JLabel();

        // Closing from the title bar disposes the window, whereas Escape and the Close button only
        // hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        // Each group panel gets a titled border in a 12-point Dialog font; style value 1 is
        // Font.BOLD.
        PrintingPanel.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.PrintingPanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 12)));
        PrintingPanel.setPreferredSize(new Dimension(500, 100));
        PrintingDisabledBox.setFont(PrintingDisabledBox.getFont());
        PrintingDisabledBox.setForeground(new Color(32, 32, 32));
        PrintingDisabledBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.PrintingDisabledBox.text_1"));
        PrintingDisabledBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PrintingDisabledBoxActionPerformed(evt);
            }
        });

        PrintingLowBox.setFont(PrintingLowBox.getFont());
        PrintingLowBox.setForeground(new Color(32, 32, 32));
        PrintingLowBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.PrintingLowBox.text"));
        PrintingLowBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PrintingLowBoxActionPerformed(evt);
            }
        });

        PrintingHighBox.setFont(PrintingHighBox.getFont());
        PrintingHighBox.setForeground(new Color(32, 32, 32));
        PrintingHighBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.PrintingHighBox.text"));
        PrintingHighBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PrintingHighBoxActionPerformed(evt);
            }
        });

        // The three printing boxes are stacked and left-aligned in the order disabled, low, high.
        // The trailing gap lets the panel stretch to the width of the main layout.
        GroupLayout PrintingPanelLayout = new GroupLayout(PrintingPanel);
        PrintingPanel.setLayout(PrintingPanelLayout);
        PrintingPanelLayout.setHorizontalGroup(
            PrintingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(PrintingPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(PrintingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(PrintingHighBox)
                    .addComponent(PrintingDisabledBox)
                    .addComponent(PrintingLowBox))
                .addContainerGap(146, Short.MAX_VALUE))
        );
        PrintingPanelLayout.setVerticalGroup(
            PrintingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(PrintingPanelLayout.createSequentialGroup()
                .addComponent(PrintingDisabledBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(PrintingLowBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(PrintingHighBox)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        CopyingPanel.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.CopyingPanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 12)));
        CopyingPanel.setMinimumSize(new Dimension(50, 50));
        CopyingDisabledBox.setFont(CopyingDisabledBox.getFont());
        CopyingDisabledBox.setForeground(new Color(32, 32, 32));
        CopyingDisabledBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.CopyingDisabledBox.text"));
        CopyingDisabledBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CopyingDisabledBoxActionPerformed(evt);
            }
        });

        CopyingAccessibleBox.setFont(CopyingAccessibleBox.getFont());
        CopyingAccessibleBox.setForeground(new Color(32, 32, 32));
        CopyingAccessibleBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.CopyingAccessibleBox.text"));
        CopyingAccessibleBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CopyingAccessibleBoxActionPerformed(evt);
            }
        });

        CopyingEnabledBox.setFont(CopyingEnabledBox.getFont());
        CopyingEnabledBox.setForeground(new Color(32, 32, 32));
        CopyingEnabledBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.CopyingEnabledBox.text"));
        CopyingEnabledBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CopyingEnabledBoxActionPerformed(evt);
            }
        });

        GroupLayout CopyingPanelLayout = new GroupLayout(CopyingPanel);
        CopyingPanel.setLayout(CopyingPanelLayout);
        // The copying enabled box sits 12 pixels to the right of the other two copying boxes.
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
                .addContainerGap(99, Short.MAX_VALUE))
        );
        CopyingPanelLayout.setVerticalGroup(
            CopyingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(CopyingPanelLayout.createSequentialGroup()
                .addComponent(CopyingDisabledBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(CopyingAccessibleBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(CopyingEnabledBox)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        CommentingPanel.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.CommentingPanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 12)));
        CommentingDisabledBox.setFont(CommentingDisabledBox.getFont());
        CommentingDisabledBox.setForeground(new Color(32, 32, 32));
        CommentingDisabledBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.CommentingDisabledBox.text"));
        CommentingDisabledBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CommentingDisabledBoxActionPerformed(evt);
            }
        });

        CommentingFormFillBox.setFont(CommentingFormFillBox.getFont());
        CommentingFormFillBox.setForeground(new Color(32, 32, 32));
        CommentingFormFillBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.CommentingFormFillBox.text"));
        CommentingFormFillBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CommentingFormFillBoxActionPerformed(evt);
            }
        });

        CommentingEnabledBox.setFont(CommentingEnabledBox.getFont());
        CommentingEnabledBox.setForeground(new Color(32, 32, 32));
        CommentingEnabledBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.CommentingEnabledBox.text"));
        CommentingEnabledBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CommentingEnabledBoxActionPerformed(evt);
            }
        });

        GroupLayout CommentingPanelLayout = new GroupLayout(CommentingPanel);
        CommentingPanel.setLayout(CommentingPanelLayout);
        // The commenting enabled box is likewise indented 12 pixels from the disabled and
        // form-fill boxes.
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
                .addContainerGap(111, Short.MAX_VALUE))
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
        ChangingPanel.setBorder(BorderFactory.createTitledBorder(null, NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.ChangingPanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 12)));
        ChangingDisabledBox.setFont(ChangingDisabledBox.getFont());
        ChangingDisabledBox.setForeground(new Color(32, 32, 32));
        ChangingDisabledBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.ChangingDisabledBox.text"));
        ChangingDisabledBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ChangingDisabledBoxActionPerformed(evt);
            }
        });

        ChangingAssemblyBox.setFont(ChangingAssemblyBox.getFont());
        ChangingAssemblyBox.setForeground(new Color(32, 32, 32));
        ChangingAssemblyBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.ChangingAssemblyBox.text"));
        ChangingAssemblyBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ChangingAssemblyBoxActionPerformed(evt);
            }
        });

        ChangingDocBox.setFont(ChangingDocBox.getFont());
        ChangingDocBox.setForeground(new Color(32, 32, 32));
        ChangingDocBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.ChangingDocBox.text"));
        ChangingDocBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ChangingDocBoxActionPerformed(evt);
            }
        });

        ChangingFormsBox.setFont(ChangingFormsBox.getFont());
        ChangingFormsBox.setForeground(new Color(32, 32, 32));
        ChangingFormsBox.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.ChangingFormsBox.text"));
        ChangingFormsBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ChangingFormsBoxActionPerformed(evt);
            }
        });

        GroupLayout ChangingPanelLayout = new GroupLayout(ChangingPanel);
        ChangingPanel.setLayout(ChangingPanelLayout);
        // ChangingDocBox is indented 12 pixels and ChangingFormsBox 24 pixels, through two nested
        // 12-pixel gaps. This matches refreshGUI, which checks the forms box only when the modify
        // bit is also set.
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
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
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
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        SecurityChange.setFont(SecurityChange.getFont());
        SecurityChange.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.SecurityChange.text"));
        SecurityChange.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SecurityChangeActionPerformed(evt);
            }
        });

        SecurityClose.setFont(SecurityClose.getFont());

        SecurityClose.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.SecurityClose.text"));
        // Close has a preferred size of 110 by 29 pixels, and the main layout adds it at its
        // preferred size so it keeps that width.
        SecurityClose.setPreferredSize(new Dimension(110, 29));
        SecurityClose.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        SecurityClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SecurityCloseActionPerformed(evt);
            }
        });

        SecurityLevelTitle.setFont(SecurityLevelTitle.getFont().deriveFont(SecurityLevelTitle.getFont().getStyle() | Font.BOLD));
        SecurityLevelTitle.setForeground(new Color(32, 32, 32));
        SecurityLevelTitle.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.SecurityLevelTitle.text"));
        SecurityLevelLabel.setText(NbBundle.getMessage(SecurityDialog.class, "SecurityDialog.SecurityLevelLabel.text"));
        // The content pane holds the title and level label on top, the four group panels at full
        // width below them, and a trailing-aligned row with SecurityChange and Close. The printing
        // panel is given a preferred width of 460, which sets the overall width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(SecurityChange)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(SecurityClose, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(SecurityLevelTitle, GroupLayout.PREFERRED_SIZE, 360, GroupLayout.PREFERRED_SIZE)
                    .addComponent(SecurityLevelLabel)
                    .addComponent(PrintingPanel, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                    .addComponent(CopyingPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(CommentingPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(ChangingPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The printing panel is pinned to a height of 117, while the other panels use their
        // preferred heights. An unrelated-size gap separates the header from the panels, and the
        // two buttons share a baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(SecurityLevelTitle)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(SecurityLevelLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(PrintingPanel, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(CopyingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(CommentingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ChangingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(SecurityClose, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(SecurityChange))
                .addContainerGap())
        );
        // Sizes the dialog, which is not resizable, to the preferred sizes computed by the layout.
        pack();
    } //GEN-END:initComponents


	// Permission bits as defined by the PDF standard:
	// 4 = print, 8 = modify, 16 = copy, 32 = annotations and form fields,
	// 256 = fill in forms, 512 = extract for accessibility, 1024 = assemble,
	// 2048 = high quality print.

	private void PrintingDisabledBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_PrintingDisabledBoxActionPerformed

		// Only the owner role may change flags. For any other role the click is undone when
		// refreshGUI redraws the box from the unchanged flags. This handler tests the role alone,
		// not isEncrypted, and clears only the print bit; the high-quality bit keeps its value.
		if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Print, false);
		}
		refreshGUI();
	} //GEN-LAST:event_PrintingDisabledBoxActionPerformed


	private void PrintingLowBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_PrintingLowBoxActionPerformed

		// Also guarded by the role alone.
		if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			// Low quality means the print bit set and the high-quality bit clear, which is exactly
			// the pair refreshGUI tests before checking PrintingLowBox.
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Print, true);
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_PrintHighQuality, false);
		}
		refreshGUI();
	} //GEN-LAST:event_PrintingLowBoxActionPerformed


	private void PrintingHighBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_PrintingHighBoxActionPerformed

		if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			// Sets only the high-quality bit; the basic print bit keeps its current value.
			// refreshGUI checks PrintingHighBox from the high-quality bit alone.
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_PrintHighQuality, true);
		}
		refreshGUI();
	} //GEN-LAST:event_PrintingHighBoxActionPerformed


	private void CopyingDisabledBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_CopyingDisabledBoxActionPerformed

		if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			// Clears the extract bit. CopyingDisabledBox shows that bit inverted and
			// CopyingAccessibleBox shows it directly, so after refreshGUI exactly one of the two
			// is checked.
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Extract, false);
		}
		refreshGUI();
	} //GEN-LAST:event_CopyingDisabledBoxActionPerformed


	private void CopyingAccessibleBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_CopyingAccessibleBoxActionPerformed

		if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			// Sets the extract bit, so the next refresh unchecks Disabled and checks Accessible.
			// The separate copy bit is left alone.
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Extract, true);
		}
		refreshGUI();
	} //GEN-LAST:event_CopyingAccessibleBoxActionPerformed


	private void CopyingEnabledBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_CopyingEnabledBoxActionPerformed

		// Requires encryption as well as the owner role. Swing toggles the box before the action
		// fires, so isSelected already gives the requested state and the copy bit follows it. If
		// the guard fails, refreshGUI puts the old check back from the flags.
		if (m_pdfData.getSecurityLevel().isEncrypted() && m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Copy, CopyingEnabledBox.isSelected());
		}
		refreshGUI();
	} //GEN-LAST:event_CopyingEnabledBoxActionPerformed


	private void CommentingDisabledBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_CommentingDisabledBoxActionPerformed

		if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			// Works like the copying pair: CommentingDisabledBox and CommentingFormFillBox both
			// read the fill-form bit, one inverted, so exactly one is checked after the refresh.
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_FillForm, false);
		}
		refreshGUI();
	} //GEN-LAST:event_CommentingDisabledBoxActionPerformed


	private void CommentingFormFillBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_CommentingFormFillBoxActionPerformed

		if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			// Sets the fill-form bit; the annotation bit behind CommentingEnabledBox is untouched.
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_FillForm, true);
		}
		refreshGUI();
	} //GEN-LAST:event_CommentingFormFillBoxActionPerformed


	private void CommentingEnabledBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_CommentingEnabledBoxActionPerformed

		// The annotation bit set here is also half of the condition for ChangingFormsBox. For
		// example, with the modify bit set, unchecking this box also unchecks ChangingFormsBox on
		// the next refresh.
		if (m_pdfData.getSecurityLevel().isEncrypted() && m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_ModifyAnnotation,
					CommentingEnabledBox.isSelected());
		}
		refreshGUI();
	} //GEN-LAST:event_CommentingEnabledBoxActionPerformed


	private void ChangingDisabledBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_ChangingDisabledBoxActionPerformed

		if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			// Clears the assemble bit, which both ChangingDisabledBox (inverted) and
			// ChangingAssemblyBox read.
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Assemble, false);
		}
		refreshGUI();
	} //GEN-LAST:event_ChangingDisabledBoxActionPerformed


	private void ChangingAssemblyBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_ChangingAssemblyBoxActionPerformed

		if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			// Sets the assemble bit, so the refresh swaps the check from Disabled to Assembly.
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Assemble, true);
		}
		refreshGUI();
	} //GEN-LAST:event_ChangingAssemblyBoxActionPerformed


	private void ChangingDocBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_ChangingDocBoxActionPerformed

		// The modify bit follows the box's new state. ChangingFormsBox also needs this bit, so
		// clearing it unchecks forms on refresh but leaves the annotation bit, and
		// CommentingEnabledBox, as they were.
		if (m_pdfData.getSecurityLevel().isEncrypted() && m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Modify, ChangingDocBox.isSelected());
		}
		refreshGUI();
	} //GEN-LAST:event_ChangingDocBoxActionPerformed


	private void ChangingFormsBoxActionPerformed(ActionEvent evt) { //GEN-FIRST:event_ChangingFormsBoxActionPerformed

		if (m_pdfData.getSecurityLevel().isEncrypted() && m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
			// Checking forms editing sets the annotation bit, and also the modify bit when
			// document changes are off, because refreshGUI checks this box only when both bits are
			// set. Example: both bits clear, click, both set; the refresh then checks
			// ChangingDocBox, ChangingFormsBox and CommentingEnabledBox.
			if (ChangingFormsBox.isSelected()) {
				m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_ModifyAnnotation, true);
				// ChangingDocBox still shows the modify bit as refreshGUI last drew it, so here it
				// serves as a reading of that flag.
				if (!ChangingDocBox.isSelected()) {
					m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_Modify, true);
				}
			}
			else {
				// Unchecking clears only the annotation bit and leaves the modify bit as it was.
				// The refresh then keeps ChangingDocBox checked and unchecks CommentingEnabledBox.
				m_pdfData.getSecurityLevel().setPermissionFlag(SecurityLevel.Bit_ModifyAnnotation, false);
			}
		}
		refreshGUI();
	} //GEN-LAST:event_ChangingFormsBoxActionPerformed


	private void SecurityChangeActionPerformed(ActionEvent evt) { //GEN-FIRST:event_SecurityChangeActionPerformed

		// The button text is its mode, written by refreshGUI. It reads Remove Security for an
		// owner of an encrypted document, Change Settings for an encrypted document with any other
		// role, and Add Security for an unencrypted one. The match uses equals, so the padding
		// spaces in the constants count. Before the first refresh the text is the bundle string,
		// which reaches the last branch unless it equals one of the constants.
		if (SecurityChange.getText().equals(CHANGE_SETTINGS)) {
			// Hands this dialog and the document to PasswordDialog's owner challenge. The refresh
			// below picks up whatever role results; if it is now the owner role, every box unlocks
			// and the button offers removal.
			PasswordDialog.runOwnerRoleChallenge(this, m_pdfData);
		}
		else if (SecurityChange.getText().equals(ADD_SECURITY)) {
			// Opens a modal password prompt owned by this dialog. runDialog returns the entry and
			// isOK reports whether it was confirmed, so a cancelled prompt changes nothing.
			PasswordDialog pdlg = new PasswordDialog(this, true);
			pdlg.setMessage("Please enter the document's new owner password:");
			String password = pdlg.runDialog();
			if (pdlg.isOK()) {
				m_pdfData.getSecurityLevel().addSecurity(password, "");
			}
		}
		else if (SecurityChange.getText().equals(REMOVE_SECURITY)) {
			// The role is read again from m_pdfData when the button is clicked, rather than
			// relying on the button text alone.
			if (m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
				m_pdfData.getSecurityLevel().removeSecurity();
			}
		}
		else {
			// this should never be reached:
			assert false : "ran out of cases for SecurityChange";
		}
		// Redraws after every branch so the boxes and button text match the new encryption state
		// and role. For example, if isEncrypted reports false after removeSecurity, the button
		// reads Add Security.
		refreshGUI();
	} //GEN-LAST:event_SecurityChangeActionPerformed


	private void SecurityCloseActionPerformed(ActionEvent evt) { //GEN-FIRST:event_SecurityCloseActionPerformed

		// Hides rather than disposes, matching Escape, so a later runDialog can reuse the same
		// dialog.
		setVisible(false);
	} //GEN-LAST:event_SecurityCloseActionPerformed


    /**
     * Standalone launcher. It builds the dialog on the event dispatch thread with a new frame as
     * parent and ends the JVM when the window is closed from its title bar. It never calls
     * runDialog, so m_pdfData stays null and the boxes show builder defaults.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                SecurityDialog dialog = new SecurityDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }


    /**
     * Assigns the flag only when it differs from the current value.
     */
    public void setReadOnly(boolean readOnly_b) {
		if (m_readOnly_b != readOnly_b) {
			m_readOnly_b = readOnly_b;
			
		}
	}
	
    
	/**
	 * The only method that sets checked and enabled states and the button text, so handlers can
	 * change bits without touching any box. Every call reads the SecurityLevel and its flags again
	 * from m_pdfData.
	 */
	private void refreshGUI() {
		
		SecurityLevel securityLevel = m_pdfData.getSecurityLevel();
		PermissionFlags permissionFlags = securityLevel.getPermissionFlags();
		
		// The level label shows the SecurityLevel's m_label field directly.
		SecurityLevelLabel.setText(securityLevel.m_label);
		
		// Derives three printing boxes from two bits. With print on and high quality off, only Low
		// is checked. With print on and high quality on, only High is checked. With both off, only
		// Disabled is checked.
		PrintingDisabledBox.setSelected(! permissionFlags.mayPrint());
		PrintingLowBox.setSelected(permissionFlags.mayPrint() && ! permissionFlags.mayPrintHighQuality());
		PrintingHighBox.setSelected(permissionFlags.mayPrintHighQuality());

		// Disabled and Accessible are exact complements of the extract bit. Enabled reads the
		// separate copy bit, so it can be checked alongside either of them.
		CopyingDisabledBox.setSelected(! permissionFlags.mayExtract());
		CopyingAccessibleBox.setSelected(permissionFlags.mayExtract());
		CopyingEnabledBox.setSelected(permissionFlags.mayCopy());

		// The same pattern applies to commenting: a complementary pair on the fill-form bit, plus
		// a separate box on the annotation bit.
		CommentingDisabledBox.setSelected(! permissionFlags.mayFillForm());
		CommentingFormFillBox.setSelected(permissionFlags.mayFillForm());
		CommentingEnabledBox.setSelected(permissionFlags.mayModifyAnnotation());

		// The same pairing applies to assemble. ChangingFormsBox needs both the modify and
		// annotation bits, so it can be unchecked while CommentingEnabledBox is checked.
		ChangingDisabledBox.setSelected(! permissionFlags.mayAssemble());
		ChangingAssemblyBox.setSelected(permissionFlags.mayAssemble());
		ChangingDocBox.setSelected(permissionFlags.mayModify());
		ChangingFormsBox.setSelected(permissionFlags.mayModify() && permissionFlags.mayModifyAnnotation());
		
		// Everything is editable only for the owner role on an encrypted document, which matches
		// the combined guard in the copy, comment, document and forms handlers.
		if (securityLevel.isEncrypted() && m_pdfData.getSecurityRole() == PDFDataObject.SECURITY_ROLE_OWNER) {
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
			// Otherwise each box is enabled exactly when it is checked, so unchecked options are
			// greyed out. A click on an enabled box still reaches its handler, and the following
			// refresh redraws that box from whatever the flags then hold.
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
	
			// An encrypted document with a non-owner role gets Change Settings, which leads to the
			// owner challenge. An unencrypted document gets Add Security whatever the role.
			if (securityLevel.isEncrypted()) {
				SecurityChange.setText(CHANGE_SETTINGS);
			}
			else {
				SecurityChange.setText(ADD_SECURITY);
			}
		}

		// Returns focus to Close after every redraw, so Enter or Space acts on Close rather than
		// on the last clicked box.
		SecurityClose.requestFocusInWindow();
	}


	/**
	 * The entry point for callers: binds the document, draws its state, then shows the dialog. If
	 * the dialog was built modal, setVisible blocks until Close or Escape hides it. Flags are
	 * written into the document's SecurityLevel as each box is clicked, and the dialog keeps no
	 * copy to restore.
	 */
	public void runDialog(PDFDataObject pdfData) {
	
		// Must come before refreshGUI and before any user click, since both read this field.
		m_pdfData = pdfData;

		refreshGUI();
		setVisible(true);
	}


// Variables declaration - do not modify//GEN-BEGIN:variables
private javax.swing.JCheckBox ChangingAssemblyBox;
private javax.swing.JCheckBox ChangingDisabledBox;
private javax.swing.JCheckBox ChangingDocBox;
private javax.swing.JCheckBox ChangingFormsBox;
private javax.swing.JPanel ChangingPanel;
private javax.swing.JCheckBox CommentingDisabledBox;
private javax.swing.JCheckBox CommentingEnabledBox;
private javax.swing.JCheckBox CommentingFormFillBox;
private javax.swing.JPanel CommentingPanel;
private javax.swing.JCheckBox CopyingAccessibleBox;
private javax.swing.JCheckBox CopyingDisabledBox;
private javax.swing.JCheckBox CopyingEnabledBox;
private javax.swing.JPanel CopyingPanel;
private javax.swing.JCheckBox PrintingDisabledBox;
private javax.swing.JCheckBox PrintingHighBox;
private javax.swing.JCheckBox PrintingLowBox;
private javax.swing.JPanel PrintingPanel;
/**
 * Its text is overwritten by refreshGUI with one of the three constants below and read back as the
 * mode in SecurityChangeActionPerformed.
 */
private javax.swing.JButton SecurityChange;
private javax.swing.JButton SecurityClose;
/**
 * Filled by refreshGUI from the SecurityLevel's m_label.
 */
private javax.swing.JLabel SecurityLevelLabel;
private javax.swing.JLabel SecurityLevelTitle;
// End of variables declaration//GEN-END:variables

	// variables
	private PDFDataObject m_pdfData = null;

	// constants
	private static final String CHANGE_SETTINGS = " Change Settings... ";
	/**
	 * The three button texts are compared with the button's current text using equals, so they
	 * must stay distinct, and the surrounding spaces are part of each match.
	 */
	private static final String ADD_SECURITY = " Add Security... ";
	private static final String REMOVE_SECURITY = " Remove Security ";

	/**
	 * Holds false until setReadOnly assigns it.
	 */
	private boolean m_readOnly_b;

}
