/*
 * Shows the scene's view in a JScrollPane whose own vertical bar is never displayed, with a
 * separate JScrollBar laid out to its right acting as the visible vertical bar. Two change
 * listeners keep the two bar models equal: changes in the hidden bar's model, such as a new view
 * size or a viewport move, are copied to the visible bar, and user changes on the visible bar are
 * copied back. In FIT_PAGE mode a single unit step on the visible bar turns the page instead of
 * scrolling. The mouse wheel zooms with Ctrl (Cmd on macOS) and otherwise steps the visible bar or
 * turns pages. prevScrollBarValue and valueIsAdjusting carry state from one listener call to the
 * next.
 */
package com.galdalix.deskpdf.edit;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BoundedRangeModel;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.Utilities;

final class DocScrollPane extends JPanel {

    /**
     * Zero-inset border for the visible bar when the horizontal bar can never appear; the scroll
     * pane uses it too.
     */
    private static final EmptyBorder vOnlyBorder = new EmptyBorder(0, 0, 0, 0);
    /**
     * Adds a 17-pixel bottom inset to the visible bar, applied while the pane may show its
     * horizontal bar (see showHorizontalScroll).
     */
    private static final EmptyBorder vBothBorder = new EmptyBorder(0, 0, 17, 0);

    private final PageScene scene;

    public DocScrollPane(PageScene scene) {
        initComponents();

        this.scene = scene;

        // Every change to the viewport's vertical range reaches the hidden bar's model, so this
        // listener mirrors each one into jScrollBar1.
        jScrollPane1.getVerticalScrollBar().getModel().addChangeListener(new DefaultScrollChangeListener());

        jScrollPane1.setBorder(vOnlyBorder);
        // These increments belong to the hidden bar; the visible bar's increments come from
        // setBlockIncrement.
        jScrollPane1.getVerticalScrollBar().setUnitIncrement(100);
        jScrollPane1.getVerticalScrollBar().setBlockIncrement(1000);
        jScrollPane1.setWheelScrollingEnabled(true);

        jScrollBar1.setBorder(vBothBorder);
        // Feeds user moves on the visible bar back to the viewport and, in FIT_PAGE mode, turns
        // pages.
        jScrollBar1.getModel().addChangeListener(new CustomScrollChangeListener());

        // now set the actual scene view to the jScrollPane1:
        setViewportView(scene.getView());

        // Ctrl/Cmd + wheel zooms; otherwise the wheel scrolls or turns pages:
        scene.getView().addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Each event changes the zoom by 0.1 whatever the rotation size: rotation below
                // zero raises the factor (1.0 to 1.1), above zero lowers it (1.0 to 0.9), anchored
                // at the pointer's scene position.
                if ((Utilities.isMac() && e.isMetaDown()) || (!Utilities.isMac() && e.isControlDown())) {
                    DocScrollPane.this.scene.fitNone();
                    DocScrollPane.this.scene.setZoomAndPosition(DocScrollPane.this.scene.getZoomFactor() - 0.1 * (e.getWheelRotation() < 0 ? -1 : 1), DocScrollPane.this.scene.convertViewToScene(e.getPoint()), 0);
                } else {
                    // In FIT_PAGE mode fitNone is called first, so the step below is handled under
                    // the resulting view mode rather than FIT_PAGE.
                    if (DocScrollPane.this.scene.getViewMode() == PageScene.ViewMode.FIT_PAGE) {
                        DocScrollPane.this.scene.fitNone();
                    }
                    // Unit-scroll events move the visible bar by one unit per event in the wheel's
                    // direction, ignoring the rotation amount; block-scroll events turn pages, and
                    // zero rotation does nothing.
                    if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                        scrollNextUnit(e.getWheelRotation() < 0 ? -1 : 1);
                    } else if (0 < e.getWheelRotation()) {
                        DocScrollPane.this.scene.pageNext();
                    } else if (e.getWheelRotation() < 0) {
                        DocScrollPane.this.scene.pagePrevious();
                    }
                }
            }
        });

        // Baseline for the first unit-step comparison in CustomScrollChangeListener.
        prevScrollBarValue = jScrollBar1.getValue();
    }

    public void setViewportView(Component view) {
        jScrollPane1.setViewportView(view);
    }

    /**
     * The visible bar's unit increment is a tenth of the block, e.g. 1000 gives 100; integer
     * division makes values under 10 give 0.
     */
    public void setBlockIncrement(int value) {
        jScrollBar1.setBlockIncrement(value);
        jScrollBar1.setUnitIncrement(value / 10);
    }

    /**
     * Positive multiUnits moves down and negative moves up; JScrollBar.setValue clamps the result
     * to the model's range, so stepping past either end stops at that end.
     */
    public synchronized void scrollNextUnit(int multiUnits) {
        jScrollBar1.setValue(jScrollBar1.getValue() + multiUnits * jScrollBar1.getUnitIncrement());
    }

    public synchronized void scrollNextUnit() {
        jScrollBar1.setValue(jScrollBar1.getValue() + jScrollBar1.getUnitIncrement());
    }

    /**
     * Subtracts multiUnits unit increments; JScrollBar.setValue clamps the result the same way.
     */
    public synchronized void scrollPreviousUnit(int multiUnits) {
        jScrollBar1.setValue(jScrollBar1.getValue() - multiUnits * jScrollBar1.getUnitIncrement());
    }

    public synchronized void scrollPreviousUnit() {
        jScrollBar1.setValue(jScrollBar1.getValue() - jScrollBar1.getUnitIncrement());
    }

    /**
     * Fires on any change to the hidden bar's model, including the ones syncDefaultBar makes.
     */
    private class DefaultScrollChangeListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            DocScrollPane.this.syncCustomBar();
        }
    }

    /**
     * Set while the visible bar is dragged and cleared after the first non-adjusting change, which
     * marks that change as the end of a drag.
     */
    private boolean valueIsAdjusting = false;
    /**
     * Visible bar value after the last handled change; compared with the new value to detect a
     * single unit step.
     */
    private int prevScrollBarValue = 0;

    private class CustomScrollChangeListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            // The user is still dragging the scroll bar: remember the position and wait.
            if (jScrollBar1.getValueIsAdjusting()) {
                valueIsAdjusting = true;
                prevScrollBarValue = jScrollBar1.getValue();
                return;
            }

            int currentValue = jScrollBar1.getValue();

            // true when the value moved by exactly one unit increment
            boolean isUnitIncrement = jScrollBar1.getUnitIncrement(1) == (currentValue < prevScrollBarValue ? prevScrollBarValue - currentValue : currentValue - prevScrollBarValue);

            // Three cases. Not after a drag and not a single unit step, e.g. a block click or a
            // copy from the hidden bar: only copy the value to the viewport. In FIT_PAGE mode a
            // unit step turns the page, e.g. with unit 100 a move from 500 to 400 calls
            // pagePrevious, while the end of a drag copies the value, picks the page at that
            // position and refits it. Otherwise copy and update the current page.
            if (!valueIsAdjusting && (!isUnitIncrement)) {
                DocScrollPane.this.syncDefaultBar();
            } else if (DocScrollPane.this.scene.getViewMode() == PageScene.ViewMode.FIT_PAGE) {
                if (isUnitIncrement) {
                    if (currentValue < prevScrollBarValue) {
                        DocScrollPane.this.scene.pagePrevious();
                    } else {
                        DocScrollPane.this.scene.pageNext();
                    }
                } else {
                    DocScrollPane.this.syncDefaultBar();
                    DocScrollPane.this.scene.setCurrentPageByPosition();
                    DocScrollPane.this.scene.fitPage();
                }
            } else {
                DocScrollPane.this.syncDefaultBar();
                DocScrollPane.this.scene.setCurrentPageByPosition();
            }
            // Reads the bar again after the calls above, so the baseline is the value the bar
            // holds now.
            prevScrollBarValue = jScrollBar1.getValue();
            valueIsAdjusting = false;
        }
    }

    /**
     * Pairs the horizontal bar policy with the visible bar's bottom inset: 17 pixels when the
     * horizontal bar may appear, 0 when it never does.
     */
    public void showHorizontalScroll(boolean show) {
        if (show) {
            jScrollPane1.setHorizontalScrollBarPolicy(jScrollPane1.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            jScrollBar1.setBorder(vBothBorder);
        } else {
            jScrollPane1.setHorizontalScrollBarPolicy(jScrollPane1.HORIZONTAL_SCROLLBAR_NEVER);
            jScrollBar1.setBorder(vOnlyBorder);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // The scroll pane's own vertical bar is set never to appear; jScrollBar1 stands in for it.
        jScrollBar1 = new JScrollBar();
        jScrollPane1 = new JScrollPane(null, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        GroupLayout layout = new javax.swing.GroupLayout(this);
        layout.setAutoCreateContainerGaps(false);
        this.setLayout(layout);
        // The pane takes all spare width and the bar keeps its preferred width at the right; both
        // fill the height.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE)
                .addComponent(jScrollBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollBar1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
    }// </editor-fold>
    private JScrollBar jScrollBar1;
    private JScrollPane jScrollPane1;

    /**
     * Passes isAdjusting false, so CustomScrollChangeListener treats the copy as a finished
     * change; the echo written back holds the same values, and a default model fires no event for
     * unchanged values, which ends the exchange.
     */
    private synchronized void syncCustomBar() {
        BoundedRangeModel br = jScrollPane1.getVerticalScrollBar().getModel();
        jScrollBar1.getModel().setRangeProperties(br.getValue(), br.getExtent(), br.getMinimum(), br.getMaximum(), false);
    }

    /**
     * Copies the visible bar's range into the hidden bar, which scrolls the viewport.
     */
    private synchronized void syncDefaultBar() {
        BoundedRangeModel br = jScrollBar1.getModel();
        jScrollPane1.getVerticalScrollBar().getModel().setRangeProperties(br.getValue(), br.getExtent(), br.getMinimum(), br.getMaximum(), false);
    }

}
