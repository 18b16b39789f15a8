package com.galdalix.deskpdf.edit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.openide.awt.UndoRedo;
import org.openide.util.Lookup;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Side window beside the editor area that shows the tabs panel (thumbnails, bookmarks, search,
 * properties) of the active document. It follows the activated DocEditComponent and is the direct
 * parent of that document's PDFTabsTopComponent. When the pane is closed only the tab button strip
 * stays visible.
 */
@TopComponent.Description(preferredID = "TabPaneTopComponent", persistenceType = TopComponent.PERSISTENCE_NEVER)
@TopComponent.Registration(mode = "explorer", position = 1, openAtStartup = true)
public final class TabPaneTopComponent extends TopComponent {

    private DocEditComponent dec;
    private PDFTabsTopComponent tabs;
    private String activeTab = PDFTabsTopComponent.DEFAULT_TAB;
    private boolean paneOpen = true;
    private final DocLookup lookup = new DocLookup();

    public TabPaneTopComponent() {
        setName("Pages");
        setLayout(null);
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);
        putClientProperty("netbeans.winsys.tc.undocking_disabled", Boolean.TRUE);
        putClientProperty("netbeans.winsys.tc.maximization_disabled", Boolean.TRUE);
        // while this pane is active, context actions and tools still see the document shown here
        associateLookup(lookup);
    }

    /** A tab button was clicked: clicking the shown tab again closes the pane, any other opens it. */
    public void clickSetActiveTab(String tab) {
        if (paneOpen && tab.equals(activeTab)) {
            setPaneOpen(false);
        } else {
            setActiveTab(tab);
            setPaneOpen(true);
        }
    }

    /** Remembers the shown tab, which is also shown for the next document activated. */
    public void setActiveTab(String tab) {
        activeTab = tab;
    }

    public void setPaneOpen(boolean open) {
        paneOpen = open;
        if (open) {
            requestVisible();
        }
        revalidate();
        repaint();
    }

    @Override
    public void doLayout() {
        if (tabs != null) {
            int width = paneOpen ? getWidth() : Math.min(getWidth(), DocEditComponent.DIVIDER_CLOSED_LOCATION);
            tabs.setBounds(0, 0, width, getHeight());
        }
    }

    @Override
    public UndoRedo getUndoRedo() {
        // page deletes and drags in the thumbnails go to the document's undo stack
        return dec != null ? dec.getUndoRedo() : super.getUndoRedo();
    }

    @Override
    protected void componentOpened() {
        TopComponent.getRegistry().addPropertyChangeListener(registryListener);
        followEditor();
    }

    @Override
    protected void componentClosed() {
        TopComponent.getRegistry().removePropertyChangeListener(registryListener);
        follow(null);
    }

    private final PropertyChangeListener registryListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (TopComponent.Registry.PROP_ACTIVATED.equals(evt.getPropertyName())) {
                if (evt.getNewValue() instanceof DocEditComponent) {
                    follow((DocEditComponent) evt.getNewValue());
                }
            } else if (TopComponent.Registry.PROP_TC_CLOSED.equals(evt.getPropertyName())) {
                if (evt.getNewValue() == dec) {
                    follow(null);
                    followEditor();
                }
            }
        }
    };

    /** Shows the document that is activated, else the one selected in the editor area. */
    private void followEditor() {
        TopComponent tc = TopComponent.getRegistry().getActivated();
        if (!(tc instanceof DocEditComponent)) {
            Mode editor = WindowManager.getDefault().findMode("editor");
            tc = editor != null ? editor.getSelectedTopComponent() : null;
        }
        if (tc instanceof DocEditComponent && !((DocEditComponent) tc).isClosing()) {
            follow((DocEditComponent) tc);
        }
    }

    private void follow(DocEditComponent newDec) {
        if (newDec == dec) {
            return;
        }
        if (tabs != null) {
            remove(tabs);
        }
        dec = newDec;
        tabs = newDec != null ? newDec.getPdfTabs() : null;
        if (tabs != null) {
            add(tabs);
            tabs.setTab(activeTab);
            tabs.onEditModeChanged(); // a test drive may have begun or ended since the panel was built
        }
        lookup.show(newDec != null ? newDec.getLookup() : Lookup.EMPTY);
        revalidate();
        repaint();
    }

    private static final class DocLookup extends ProxyLookup {

        void show(Lookup lkp) {
            setLookups(lkp);
        }
    }
}
