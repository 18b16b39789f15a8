/*
 * Builds a menu of the documents in the editor mode that have pages. Choosing one inserts pages
 * from it into the selected editor document through actions_InsertFromExistingFile.insertPages.
 * One dynamic item serves as both menu and popup presenter, and each presenter request builds a
 * fresh JMenu, so the list matches what is open at that moment. Each item carries the source file
 * path as its action command, and one shared listener finds the source by that path.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.openide.awt.DynamicMenuContent;
import org.openide.util.actions.Presenter;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class actions_InsertFromDocument implements LayerPopupMenu.MenuProvider,
        Presenter.Popup, Presenter.Menu {

    private UpdatingMenu updatingMenu = new UpdatingMenu();

    @Override
    public JMenuItem getPopupPresenter() {
        return updatingMenu;
    }

    @Override
    public JMenuItem getMenuPresenter() {
        return updatingMenu;
    }

    /**
     * Menu item whose presenters are rebuilt dynamically as a submenu of the open documents.
     */
    private class UpdatingMenu extends JMenuItem implements DynamicMenuContent {

        @Override
        public JComponent[] getMenuPresenters() {
            return new JComponent[]{getMenu()};
        }

        /**
         * Old items are discarded; a new menu is built from the current windows.
         */
        @Override
        public JComponent[] synchMenuPresenters(JComponent[] items) {
            return getMenuPresenters();
        }
    }

    private ImageIcon menuIcon = new ImageIcon(getClass().getResource("/resources/page_add.png"));

    @Override
    public JMenu getMenu() {
        return updateMenu(new JMenu("Copy/Move Pages from Open Document"));
    }

    private JMenu updateMenu(JMenu menu) {
        menu.setIcon(menuIcon);
        // The selected editor window is the target and here only decides whether the menu is
        // enabled. That document itself still appears in the list when it has pages.
        TopComponent targetTc = WindowManager.getDefault().findMode("editor").getSelectedTopComponent();
        for (TopComponent tc : WindowManager.getDefault().findMode("editor").getTopComponents()) {
            if (tc instanceof DocEditComponent) {
                PDFDataObject tcData = ((DocEditComponent) tc).getDataObject();
                if (!tcData.hasNoPages()) {
                    JMenuItem item = new JMenuItem(tc.getDisplayName(),
                            new ImageIcon(getClass().getResource("/resources/deskpdf.png")));
                    item.setActionCommand(tcData.getFilePath());
                    item.addActionListener(actionListener);
                    menu.add(item);
                }
            }
        }
        // Enabled only when the selected editor window is a document component and at least one
        // document with pages was listed.
        menu.setEnabled((targetTc != null &&
                targetTc instanceof DocEditComponent &&
                menu.getMenuComponentCount() != 0));
        return menu;
    }
    private ActionListener actionListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent ee) {
            DocEditComponentActionListener.LOGGER.log(LoggingHandler.DEBUG, "In actions_InsertFromDocument");
            DocEditComponent targetTc = (DocEditComponent) WindowManager.getDefault().findMode("editor").getSelectedTopComponent();
            assert targetTc != null : "null targetTC in InsertFromDocument";
            for (TopComponent tc : WindowManager.getDefault().findMode("editor").getTopComponents()) {
                // Each open document component whose path matches triggers its own insertion,
                // always with isCopyOnly false and isPDFToAddInViewer true.
                if (tc instanceof DocEditComponent &&
                        ee.getActionCommand().equals(((DocEditComponent) tc).getDataObject().getFilePath())) {
                    DocEditComponent sourceTc = (DocEditComponent) tc;
                    PDFDataObject sourcePdfData = sourceTc.getDataObject();
                    PDFDataObject targetPdfData = targetTc.getDataObject();
                    actions_InsertFromExistingFile.insertPages(sourcePdfData,
                            targetPdfData,
                            sourceTc, targetTc,
                            false, true, false);
                }
            }
        }
    };
    private static actions_InsertFromDocument INSTANCE = null;

    /**
     * Lazily creates one shared instance, so its menu item and listener are reused by every caller
     * of create.
     */
    public static actions_InsertFromDocument create() {
        if (INSTANCE == null) {
            INSTANCE = new actions_InsertFromDocument();
        }
        return INSTANCE;
    }

}
