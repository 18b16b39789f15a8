/*
 * Dialog that turns an image file into a named quick stamp. The constructor builds a QuickStamp of
 * the given size from the file. As the user types a name, it is checked live against the saved
 * QuickStamps collection. Every edit of the name field runs updateControls, which enables Save
 * only for a non-blank name and previews either the new stamp or the saved stamp that already has
 * that name. save() confirms any name clash, names the stamp and adds it to the collection;
 * callers read getCreatedQuickStamp() once the dialog is hidden.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.swingapp.widget.TitleAreaDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.util.OS;
import org.openide.windows.WindowManager;

public class SaveQuickStampDialog extends TitleAreaDialog {

	public SaveQuickStampDialog(final String imageFilename, final Dimension bounds) {
		super((JFrame)WindowManager.getDefault().getMainWindow(),null);		
		current = new QuickStamp(bounds);
		current.importFile(imageFilename);
		// Picks a 48-pixel-wide icon of the main window for the headline. If several match, the
		// last one wins; if none match, appIcon stays null and the headline shows no icon.
		List<Image> images = ((JFrame)getParent()).getIconImages();
		for (Image image:images) {
			int w = image.getWidth(null);
			if (w == 48) {
				appIcon = new ImageIcon(image);
			}
		}
		// current and stamps are assigned before create(...) so that they are ready for
		// createDialogArea, whose final populate() call reads both.
		stamps  = new QuickStamps();
		create("Save Signature");
		if (OS.isMacOSX()) {
            setSize(new java.awt.Dimension(430, 320));
        } else {
            setSize(new java.awt.Dimension(380, 300));
        }        
        setLocationRelativeTo(null);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
			public final void windowClosing(java.awt.event.WindowEvent we) {
				bye();
            }
            @Override
			public final void windowClosed(java.awt.event.WindowEvent we) {
				bye();
            }
			private void bye() {
            }
        });
	}
	public final QuickStamp getCreatedQuickStamp() {
		return current;
	}
	@Override
	protected final void createDialogArea(JPanel parent) {
		final JPanel head = new JPanel();
		parent.add(head);
		head.setLayout(new VerticalLayout(25));
		headline.setIcon(appIcon);
		headline.setBorder(new javax.swing.border.CompoundBorder(BorderFactory.createEtchedBorder(), new javax.swing.border.EmptyBorder(1,30,1,1)));
		updateHeadline();
		head.add(headline);	
		JPanel bottom = new JPanel();
		bottom.setLayout(new BorderLayout(20,20));
		parent.add(bottom);

		JPanel namePanel = new JPanel();
		bottom.add(namePanel,BorderLayout.NORTH);
		namePanel.setLayout(new BorderLayout(5,10));
        JLabel l = createLabel("&Name:");
        namePanel.add(l,BorderLayout.WEST);
        namePanel.add(name,BorderLayout.CENTER);
        // Any insert, remove or attribute change re-runs updateControls, so the Save button and
        // the preview always follow the trimmed name.
        name.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public final void insertUpdate(DocumentEvent e) {updateControls();}
			@Override
			public final void removeUpdate(DocumentEvent e) {updateControls();}
			@Override
			public final void changedUpdate(DocumentEvent e) {updateControls();}					
		});

        bottom.add(quickStampPanel,BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		bottom.add(buttons,BorderLayout.SOUTH);
		buttons.setLayout(new FlowLayout(FlowLayout.CENTER,10,0));
		
        JButton b = createButton(buttons,"&Save");
        saveButton = b;
        // Enter triggers Save as the root pane's default button; save() also returns early on a
        // blank name.
        this.getRootPane().setDefaultButton(b);
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
                save();
            }
        });
        b = createButton(buttons,"&Cancel");
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
            }
        });
        // populate() has to come after saveButton is assigned, because updateControls enables or
        // disables that button.
        populate();
	}

	private final void updateHeadline() {
		ModuleLifecycle.getAppName();
		String supp = "<p>&nbsp;</p>";
		String text = "<html><body><h3>&nbsp;&nbsp;Save Stamp</h3><p>&nbsp;&nbsp;&nbsp;Choose a name for this Stamp, then press <b>[Save]</b>.";
			text += supp + "</body></html>";
		headline.setText(text);
	}
	private JLabel headline = new JLabel();	
	private JTextField name = new JTextField();
	private JButton saveButton;
	private QuickStampCellRenderer quickStampPanel = new QuickStampCellRenderer();
	private ImageIcon appIcon;
	private QuickStamp current;
	private QuickStamps stamps;
	
	private final void populate() {
		updateControls();
	}
	private void save() {
		String proposed = name.getText().trim();
		if (proposed.isEmpty()) {
			return;
		}
		// Names are compared trimmed and case-insensitively, so "Boss" clashes with a saved
		// "boss". Declining the confirmation leaves the dialog open and the stamp unnamed.
		boolean exists = false;
		for (int i=0;!exists && i<stamps.size();i++) {
			QuickStamp stamp = stamps.get(i);
			exists = proposed.equalsIgnoreCase(stamp.getName());
			if (exists) {
				int result = JOptionPane.showConfirmDialog(
					this,
					"Are you sure you want to replace the current " + proposed + "?",
					"Confirm Replacement",
					JOptionPane.YES_NO_OPTION);
				if (result != JOptionPane.YES_OPTION) {
					return;
				}
				break;
			}
		}
		// This is the only place in this dialog that names current; SelectQuickStampDialog checks
		// that name for null to tell whether a save happened.
		current.setName(proposed);
		stamps.add(current);
		setVisible(false);
	}
	private void updateControls() {
		String proposed = name.getText().trim();
		saveButton.setEnabled(! proposed.isEmpty());
		// A blank name previews the new stamp with a prompt and stops before any clash check.
		if (proposed.isEmpty()) {
			quickStampPanel.setStamp(current,"<html><body><h3>Enter a unique name for this stamp.</h3></body></html>");
			return;
		}
		boolean exists = false;
		for (int i=0;!exists && i<stamps.size();i++) {
			QuickStamp stamp = stamps.get(i);
			exists = proposed.equalsIgnoreCase(stamp.getName());
			// On a clash the preview shows the saved stamp rather than the new one, under a red
			// warning; Save stays enabled so the user can still choose to replace it.
			if (exists) {
				quickStampPanel.setStamp(stamp,"<html><body><h3><font color=\"red\">A stamp with that name already exists.</font></h3></body></html>");
				return;
			}
		}
		// With no clash, the new stamp is previewed with its proposed name in green.
		quickStampPanel.setStamp(current,"<html><body><h3><font color=\"green\">" + proposed + "</font></h3></body></html>");
	}

}
