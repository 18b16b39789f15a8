package com.galdalix.deskpdf.edit;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Left side of a DocEditComponent's split pane: holds that document's tabs panel (thumbnails,
 * bookmarks, search, properties) and is its direct parent. Opening and closing the pane moves the
 * split pane's divider; when closed only the tab button strip stays visible.
 */
public final class TabPaneTopComponent extends JPanel {

    private final PDFTabsTopComponent tabs;
    private String activeTab = PDFTabsTopComponent.DEFAULT_TAB;

    public TabPaneTopComponent(PDFTabsTopComponent tabs) {
        super(new BorderLayout());
        this.tabs = tabs;
        add(tabs, BorderLayout.CENTER);
    }

    /** A tab button was clicked: clicking the shown tab again closes the pane, any other opens it. */
    public void clickSetActiveTab(String tab) {
        if (isPaneOpen() && tab.equals(activeTab)) {
            setPaneOpen(false);
        } else {
            setActiveTab(tab);
            setPaneOpen(true);
        }
    }

    public void setActiveTab(String tab) {
        activeTab = tab;
    }

    public void setPaneOpen(boolean open) {
        if (getParent() instanceof JSplitPane) {
            ((JSplitPane) getParent()).setDividerLocation(open ? DocEditComponent.DIVIDER_OPEN_LOCATION : DocEditComponent.DIVIDER_CLOSED_LOCATION);
        }
    }

    /** Open unless the divider sits at the button strip (closed here, or dragged there by hand). */
    private boolean isPaneOpen() {
        return !(getParent() instanceof JSplitPane)
                || ((JSplitPane) getParent()).getDividerLocation() > DocEditComponent.DIVIDER_CLOSED_LOCATION;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        tabs.onEditModeChanged(); // a test drive may have begun or ended since the panel was built
    }
}
