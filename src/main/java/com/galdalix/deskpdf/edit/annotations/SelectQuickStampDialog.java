/*
 * Dialog that lists the saved quick stamps and inserts the chosen one into a page. It keeps the
 * StampAnnot, PageScene and Point it was opened with and passes them unchanged to
 * StampAnnot.onInsertQuickStamp when the user presses Select or double-clicks a row. The JList
 * reads straight from a QuickStamps collection through MyListModel. Each change this dialog makes
 * to that collection is followed by a matching model event: a single removal, a removal of all
 * rows, or a reload after a stamp is added through SaveQuickStampDialog. Toolbar buttons add a
 * stamp from an image file, delete the selected one, open a help page, and manage the password of
 * the stamp store.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.properties.FileButton;
import com.galdalix.swingapp.widget.TitleAreaDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.util.OS;
import org.openide.util.Utilities;
import org.openide.windows.WindowManager;

public class SelectQuickStampDialog extends TitleAreaDialog {

	public SelectQuickStampDialog(final StampAnnot annot, final PageScene scene, final Point p) {
		super((JFrame)WindowManager.getDefault().getMainWindow(),null);		
		stamps  = new QuickStamps();
		this.annot = annot;
		this.scene = scene;
		this.point = p;
		// stamps, annot, scene and point are set before create(...) so that the list model and the
		// handlers built in createDialogArea can see them.
		create("Select Signature");
		if (OS.isMacOSX()) {
            setSize(new java.awt.Dimension(400, 400));
        } else {
            setSize(new java.awt.Dimension(300, 400));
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

	@Override
	protected final void createDialogArea(JPanel parent) {
		parent.setBorder(BorderFactory.createEmptyBorder(10,5,10,5));
		helpIcon = new ImageIcon(getClass().getResource("/resources/signature_help.png"),"Help");
		addIcon = new ImageIcon(this.getClass().getResource("/resources/add_it.png"),"New Signature From File");
		removeIcon = new ImageIcon(this.getClass().getResource("/resources/remove_it.png"),"Delete Signature");
		lockIcon = new ImageIcon(this.getClass().getResource("/resources/lock.png"),"Password");
		parent.setLayout(new BorderLayout(10,10));
		JPanel top = new JPanel();
		top.setLayout(new BorderLayout());
		parent.add(top,BorderLayout.NORTH);
		JPanel topButtons = new JPanel();
		topButtons.setLayout(new FlowLayout(FlowLayout.CENTER));
		top.add(topButtons,BorderLayout.EAST);
		JLabel l = createLabel("&Select a Signature:");
		top.add(l,BorderLayout.CENTER);
		parent.add(new JScrollPane(quickStamps),BorderLayout.CENTER);
		// Single selection keeps getSelectedValue and getSelectedIndex on one row, which select,
		// onDeleteSelected and updateControls rely on.
		quickStamps.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		quickStamps.setModel(listModel);
		quickStamps.setCellRenderer(new QuickStampCellRenderer());
		quickStamps.addListSelectionListener(new ListSelectionListener() {
			@Override
			public final void valueChanged(ListSelectionEvent e) {
				updateControls();
			}
		});
		quickStamps.addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent e) {
				// A double-click resolves the row under the pointer, hides the dialog, and then
				// inserts that stamp with the same arguments select() uses.
				if (e.getClickCount() == 2) {
					int index = quickStamps.locationToIndex(e.getPoint());
					QuickStamp q = (QuickStamp) quickStamps.getModel().getElementAt(index);
					if (q != null) {
						setVisible(false);
						StampAnnot.onInsertQuickStamp(annot, q, scene, point);
					}
				}
			}			
		});
		quickStamps.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyPressed(KeyEvent e) {
				// 127 is KeyEvent.VK_DELETE, so pressing Delete in the list acts like the delete
				// toolbar button, including its confirmation.
				if (e.getKeyCode() == 127) {
					onDeleteSelected();
				}
			}
		});
		JPanel buttons = new JPanel();
		parent.add(buttons,BorderLayout.SOUTH);
		buttons.setLayout(new FlowLayout(FlowLayout.CENTER,10,0));
		
        JButton b = createButton(buttons,"&Select");
        selectButton = b;
        this.getRootPane().setDefaultButton(b);
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
                select();
            }
        });
        b = new JButton(helpIcon);
        topButtons.add(b);
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
                onHelp();
            }
        });
        b.setToolTipText("Easy Signature Help");
        b = new JButton(addIcon);
        topButtons.add(b);
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
                onAddStamp();
            }
        });
        b.setToolTipText("Add a Signature");
        b = new JButton(removeIcon);
        topButtons.add(b);
        deleteButton = b;
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
                onDeleteSelected();
            }
        });
        b.setToolTipText("Delete This Signature");
        b = new JButton(lockIcon);
        topButtons.add(b);
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
                onPasswords();
            }
        });
        b.setToolTipText("Password-Protect Signatures");
        b = createButton(buttons,"&Cancel");
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public final void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
            }
        });
        
        // populate runs after selectButton and deleteButton exist, so with nothing selected both
        // buttons start disabled.
        populate();
	}

	private JList quickStamps = new JList();
	private JButton selectButton,deleteButton;
	private QuickStamps stamps;
	private MyListModel listModel = new MyListModel();
	private PageScene scene;
	private StampAnnot annot;
	private Point point;
	private Icon addIcon;
	private Icon removeIcon;
	private Icon helpIcon;
	private Icon lockIcon;
	
	private final void populate() {
		updateControls();
	}
	private void onHelp() {
		try {
			java.awt.Desktop.getDesktop().browse(java.net.URI.create("http://help.example/pdf-editor/adding-your-signature"));
		} catch (IOException e) {}		
	}
	private void onAddStamp() {
		File f = null;
		// Systems other than macOS use the shared Swing chooser from FileButton and reset its
		// filter, title and modes on that shared instance each time. macOS gets the native AWT
		// FileDialog, filtered by image file extension.
		if (! Utilities.isMac()) {
			JFileChooser chooser = FileButton.CHOOSER;
			chooser.setFileFilter(FileButton.IMAGE_FILE_FILTER);
			chooser.setDialogTitle("Select Image File");
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (chooser.showOpenDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
				f = chooser.getSelectedFile();
			}
		} else {
			java.awt.FileDialog fd = new java.awt.FileDialog(WindowManager.getDefault().getMainWindow(),"Select Image File",java.awt.FileDialog.LOAD);
			fd.setFilenameFilter(new java.io.FilenameFilter(){
				@Override
				public boolean accept(File ff, String name) {
					return name.toLowerCase().endsWith(".jpg") ||
						name.toLowerCase().endsWith(".gif") ||
						name.toLowerCase().endsWith(".png") ||
						name.toLowerCase().endsWith(".jpeg") ||
						name.toLowerCase().endsWith(".bmp");
				}				
			});
			fd.setVisible(true);
			// The directory and file name are joined into one path; the isFile check below is what
			// rejects a path that names no existing file.
			f = new File(fd.getDirectory()+"/"+fd.getFile());
		}
		if (f != null && f.isFile()) {
			Dimension size = null;
			// Without an annotation, the stamp takes the image's own pixel size, so a 600x200 PNG
			// gives a 600x200 stamp. With an annotation, it takes the annotation's preferred size.
			// If ImageIO cannot read the file, size stays null and the method returns.
			if (annot == null) {
				try {
					BufferedImage img = javax.imageio.ImageIO.read(f);
					if (img != null) {
						size = new Dimension(img.getWidth(),img.getHeight());
					}
				} catch (IOException e) {}
			} else {
				size = annot.getPreferredSize();
			}
			if (size == null) { return; }
			SaveQuickStampDialog dlg = new SaveQuickStampDialog(f.getAbsolutePath(),size);
			dlg.setVisible(true);
			QuickStamp created = dlg.getCreatedQuickStamp();
			// A non-null name means the save dialog completed. The collection is reloaded from
			// storage and the list is told, then the new stamp is selected and scrolled into view
			// by an exact, case-sensitive name match.
			if (created.getName() != null) {
				stamps.load();
				listModel.reload();
				for (int i=0;i<stamps.size();i++) {
					QuickStamp qs = stamps.get(i);
					if (qs.getName().equals(created.getName())) {
						quickStamps.setSelectedValue(qs, true);
						return;
					}
				}
			}
		}
	}
	private void onDeleteSelected() {
		QuickStamp q = (QuickStamp)quickStamps.getSelectedValue();
		if (q == null) {
			return;
		}
		int result = JOptionPane.showConfirmDialog(
			this,
			"Are you sure you want to delete " + q.getName() + "?",
			"Confirm Delete",
			JOptionPane.YES_NO_OPTION);
		if (result != JOptionPane.YES_OPTION) {
			return;
		}
		// The index is taken before deleting because the removal event needs the row's old
		// position; a stamp not found in the collection (-1) is left untouched.
		int index = stamps.indexOf(q);
		if (index != -1) {
			stamps.delete(q);
			listModel.onDeleted(index);
		}
	}
	private void onPasswords() {
		QuickStampPasswordDialog dlg = new QuickStampPasswordDialog((JFrame)WindowManager.getDefault().getMainWindow(),true);
		dlg.setVisible(true);
		QuickStampPasswordDialog.PasswordOperation op = dlg.getReturnStatus();
		if (op == null) {
			return;
		}
		// The previous cursor is restored in finally, even if a password operation throws.
		java.awt.Cursor old = this.getCursor();
		setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		try {
			String oldPassword = dlg.getOldPassword();
			String newPassword = dlg.getPassword();
			switch (op) {
				// SET and CHANGE share one path: the old password goes to QuickStamp.setPassword
				// before changePassword runs. REMOVE follows the same order but passes null as the
				// new password.
				case SET:
				case CHANGE:
					QuickStamp.setPassword(oldPassword);
					stamps.changePassword(newPassword);
					break;
				case REMOVE:
					QuickStamp.setPassword(oldPassword);
					stamps.changePassword(null);
					break;
				// FORGOT asks again, then deletes every stamp and clears the password; answering
				// No leaves stamps and password as they were.
				case FORGOT:
					int button = JOptionPane.showConfirmDialog(
						(JFrame)WindowManager.getDefault().getMainWindow(),
						"Selecting this option will remove and destroy all current signatures.\nAre you sure you want to do this?",
						"Forgot Password",
						JOptionPane.YES_NO_OPTION);
					if (button == JOptionPane.YES_OPTION) {
						if (stamps.size() > 0) {
							// The count is captured before deleteAll so that the removal event
							// covers rows 0 to size-1 of the old list, for example rows 0..4 for
							// five stamps.
							int size = stamps.size();
							stamps.deleteAll();
							listModel.onDeletedAll(size);
						}
						QuickStamp.setPassword(null);
					}
					break;
				default:
					break;
			}
		} finally {
			setCursor(old);
		}
	}
	private void select() {
		QuickStamp q = (QuickStamp)quickStamps.getSelectedValue();
		if (q != null) {
			setVisible(false);
			StampAnnot.onInsertQuickStamp(annot, q, scene, point);
		}
	}
	private void updateControls() {
		int sel = quickStamps.getSelectedIndex();
		selectButton.setEnabled(sel != -1);
		deleteButton.setEnabled(sel != -1);
	}

	/**
	 * Holds no copy of its own: size and elements are read live from stamps, so the fire methods
	 * only announce changes already made to the collection.
	 */
	private class MyListModel extends AbstractListModel {
		@Override
		public final int getSize() {
			return stamps.size();
		}
		@Override
		public final Object getElementAt(int index) {
			return stamps.get(index);
		}
		final void onDeleted(int index) {
			fireIntervalRemoved(this, index, index);
		}
		final void onDeletedAll(int size) {
			fireIntervalRemoved(this, 0, size-1);
		}
		final void reload() {
			// Announces that rows 0..size-1 may all have changed after the collection was
			// reloaded.
			fireContentsChanged(this, 0, stamps.size()-1);
		}
	}
}
