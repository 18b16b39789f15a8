/*
 * Shows a PDF document's outline as a read-only tree and turns bookmark selection into page
 * navigation. The constructor builds the widgets, listens for selection changes on the
 * ExplorerManager, and then roots the tree in one of two ways: at a BookmarkNode for the outline,
 * or, when the support has no outline, at an empty leaf node with a message label in its place.
 * BookmarkNode and BookmarkChildren build the tree lazily, one node per outline entry. Picking one
 * bookmark resolves its page through the support and fires a setCurrentPage ActionEvent to
 * listeners added through addListener.
 */
package com.galdalix.deskpdf.edit;

import de.intarsys.pdf.pd.PDOutlineItem;
import de.intarsys.pdf.pd.PDOutlineNode;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

final class BookmarkPanel extends JPanel {

    public Lookup getLookup() {
        return assignedLookup;
    }

    /**
     * Carries the setCurrentPage events; callers subscribe through addListener.
     */
    private Notifier notifier = new Notifier();

    public void addListener(final Notifier.Listener ll) {
        notifier.addListener(ll);
    }
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lSpacer2;
    private javax.swing.JLabel messageLabel;
    final Lookup assignedLookup;
    final PDFDataObject.BookmarkSupport support;


    BookmarkPanel(final PDFDataObject.BookmarkSupport aSupport) {
        // initComponents must run first, because the visibility switches below dereference
        // jScrollPane1, messageLabel and lSpacer2, which are null until it creates them.
        initComponents();

        assert aSupport != null : "null BookmarkSupport passed to SearchPanel";
        this.support = aSupport;

        // The lookup follows the explorer manager's selected nodes and exposes this panel's action
        // map, so getLookup hands the surrounding window the current bookmark selection.
        assignedLookup = ExplorerUtils.createLookup(explorerManager, getActionMap());

        explorerManager.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent ee) {
                if (ExplorerManager.PROP_SELECTED_NODES.equals(ee.getPropertyName())) {
                    Node[] nodes = explorerManager.getSelectedNodes();
                    // Only a single selected BookmarkNode navigates. Several nodes, an empty
                    // selection, or the plain AbstractNode root used when there is no outline are
                    // all ignored.
                    if (nodes.length == 1 && nodes[0] instanceof BookmarkNode) {
                        // The page number travels as the ActionEvent id, so a bookmark whose
                        // target is page 5 fires an event with id 5 and command setCurrentPage.
                        int pageNumber = support.getPageNumber(((BookmarkNode) nodes[0]).getKey());

                        if (pageNumber > 0) // -1: no page (the root, or no GoTo target); id -1 means "search text" to listeners
                            notifier.actionPerformed(new ActionEvent(this, pageNumber, "setCurrentPage"));
                    }
                }
            }
        });

        // Without an outline the tree is hidden and the message shown. An empty leaf root keeps
        // the explorer manager rooted, so dispose still has a node to destroy.
        if (aSupport.getOutline() == null) {
            jScrollPane1.setVisible(false);
            messageLabel.setVisible(true);
            lSpacer2.setVisible(true);
            explorerManager.setRootContext(new AbstractNode(Children.LEAF));
        } else {
            jScrollPane1.setVisible(true);
            messageLabel.setVisible(false);
            lSpacer2.setVisible(false);
            explorerManager.setRootContext(new BookmarkNode(aSupport.getOutline()));
        }

    }

    private final class BookmarkNode extends AbstractNode {

        public PDOutlineNode getKey() {
            return m_key;
        }

        public BookmarkNode(PDOutlineNode key) {
            // A key whose getCount() is 0 becomes a leaf with no expand handle; otherwise
            // BookmarkChildren fetches its children only when the tree first needs them.
            super(key.getCount() == 0 ? Children.LEAF : new BookmarkChildren(key));
            m_key = key;

            // The outline root itself is labelled Bookmarks; every other key is cast to
            // PDOutlineItem and shown by its title.
            if (m_key.isOutline()) {
                this.setDisplayName("Bookmarks");
            } else {
                this.setDisplayName(((PDOutlineItem) m_key).getTitle());
            }
        }

        /**
         * Copy, cut, delete and rename are all refused, so the tree cannot alter the document's
         * outline.
         */
        public boolean canCopy() {
            return false;
        }

        public boolean canCut() {
            return false;
        }

        public boolean canDestroy() {
            return false;
        }

        public boolean canRename() {
            return false;
        }

        @Override
        public javax.swing.Action[] getActions(boolean context) {
            return null;
        }
        private PDOutlineNode m_key;
    }


    private final class BookmarkChildren extends Children.Keys<PDOutlineNode> {

        public BookmarkChildren(PDOutlineNode outlineNode) {
            m_outlineNode = outlineNode;
        }

        @Override
        protected void addNotify() {
            super.addNotify();


            // Children are copied into an array in list order and set as keys. createNodes then
            // builds one BookmarkNode per key, which nests its own BookmarkChildren. An empty
            // child list sets no keys.
            if (m_outlineNode.getChildren().size() != 0) {
                PDOutlineNode[] nodeChildren = new PDOutlineNode[m_outlineNode.getChildren().size()];
                int ii = 0;
                for (Object oo : m_outlineNode.getChildren()) {
                    assert oo != null : "outline child node is null";
                    nodeChildren[ii++] = (PDOutlineNode) oo;
                }
                setKeys(nodeChildren);

            }
        }

        @Override
        protected org.openide.nodes.Node[] createNodes(PDOutlineNode key) {
            return new Node[]{
                        new BookmarkNode(key)
                    };
        }
        private PDOutlineNode m_outlineNode = null;
    }


    private void initComponents() {
        setBackground(java.awt.Color.LIGHT_GRAY);
        this.jScrollPane1 = new org.openide.explorer.view.BeanTreeView();
        this.messageLabel = new javax.swing.JLabel();
        this.lSpacer2 = new javax.swing.JLabel();
        setBorder(null);
        this.jScrollPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.jScrollPane1.setViewportBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));

        this.messageLabel.setForeground(java.awt.Color.darkGray);
        this.messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.messageLabel.setText(NbBundle.getMessage(BookmarkPanel.class, "BookmarkPanel.messageLabel.text"));
        this.messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        this.lSpacer2.setText(NbBundle.getMessage(BookmarkPanel.class, "BookmarkPanel.messageSpacer.text"));
        GroupLayout thisLayout = new GroupLayout(this);
        this.setLayout(thisLayout);
        // Horizontally the label and spacer sit 12 pixels in, so 12 + 412 matches the tree's 424
        // preferred width; -1 is GroupLayout.DEFAULT_SIZE.
        thisLayout.setHorizontalGroup(thisLayout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, thisLayout.createSequentialGroup().addGroup(thisLayout.createParallelGroup(Alignment.LEADING).addGroup(thisLayout.createSequentialGroup().addGap(12, 12, 12).addComponent(this.messageLabel, -1, 412, Short.MAX_VALUE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)).addGroup(Alignment.TRAILING, thisLayout.createSequentialGroup().addGroup(thisLayout.createParallelGroup(Alignment.TRAILING).addComponent(this.jScrollPane1, Alignment.LEADING, -1, 424, Short.MAX_VALUE).addGroup(thisLayout.createSequentialGroup().addGap(12, 12, 12).addComponent(this.lSpacer2, -1, 412, Short.MAX_VALUE))).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))).addContainerGap()));
        // Vertically the tree takes the stretching space at the top, followed by the spacer, then
        // the message label held at 17 pixels (-2 is GroupLayout.PREFERRED_SIZE).
        thisLayout.setVerticalGroup(thisLayout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, thisLayout.createSequentialGroup().addComponent(this.jScrollPane1, -1, 278, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.lSpacer2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.messageLabel, -2, 17, -2).addContainerGap()));
    }

    public ExplorerManager getExplorerManager() {
        return explorerManager;
    }
    private transient ExplorerManager explorerManager = new ExplorerManager();
    /**
     * Width hint kept for callers, 400 until setCurrentWidth replaces it.
     */
    int currentWidth = 400;


    /** gets the current width property. @return the current width of the child panel. */
    int getCurrentWidth() {
        return currentWidth;
    }


    /** set the currentWidth 
     */
    void setCurrentWidth(int currentWidth) {
        this.currentWidth = currentWidth;
    }


    public void dispose() {
        // An IOException from destroying the root node is reported through
        // Exceptions.printStackTrace rather than thrown to the caller.
        if (explorerManager.getRootContext() != null) {
            try {
                explorerManager.getRootContext().destroy();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }
} // end class
