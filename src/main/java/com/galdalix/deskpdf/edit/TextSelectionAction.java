/*
 * Selects a contiguous run of words on one page by dragging. A single left press picks an anchor
 * word, and every drag and the left release pick an end word. All words on that page whose index
 * lies between the two ends become the scene's selection. Both ends use the same nearest-word
 * search, and the fields carry the anchor and the page between events.
 */
package com.galdalix.deskpdf.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.graph.GraphScene;
import org.netbeans.api.visual.widget.Widget;

public class TextSelectionAction extends WidgetAction.LockedAdapter {

    private GraphScene scene;

    public TextSelectionAction(GraphScene graphScene) {
        this.scene = graphScene;
    }

    private Point startPoint;
    private Widget pageLayer;

    /** A word widget of the pressed page: its word layer sits on that page's layer. */
    private boolean isWordOnPage(Widget w) {
        // instanceof is false for null, so scene objects without a widget are skipped too.
        return w instanceof WordWidget && w.getParentWidget() != null && w.getParentWidget().getParentWidget() == pageLayer;
    }

    private Point endPoint;
    private int fi;
    private int li;

    /**
     * Returning a locked state keeps this action as the receiver of the drag and release events
     * that follow.
     */
    @Override public WidgetAction.State mousePressed(Widget widget, WidgetAction.WidgetMouseEvent event) {
        if (isLocked()) {
            return WidgetAction.State.createLocked(widget, this);
        }
        if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 1) {
            // The casts below require the scene to be a PageScene and the pressed widget to be a
            // PageImage.
            startPoint = event.getPoint();
            // words of the other loaded pages share page-local coordinates and indexes: keep to this page
            pageLayer = ((PageScene) scene).getPageLayer(((PageImage) widget).getPageIndex());
            fi = -1;
            li = -1;
            // A word containing the point wins at once. Otherwise the word with the nearest
            // truncated center wins, and only distances below 10000 count. If the page has no
            // words, the index stays 0. For example, with centers 30 and 12 pixels away and
            // neither containing the point, the second word wins.
            double min_dist = 10000.0;
            int min_index = 0;
            for (final Object oo : scene.getObjects()) {
                final Widget w = scene.findWidget(oo);
                if (!isWordOnPage(w)) continue;
                final WordWidget ww = (WordWidget)w;
                final Rectangle r = ww.getWordBounds();
                if (r.contains(startPoint)) {
                    min_index = ww.getIndex();
                    break;
                }
                final double d = new Point((int)r.getCenterX(), (int)r.getCenterY()).distance(startPoint);
                if (d < min_dist) {
                    min_index = ww.getIndex();
                    min_dist = d;
                }
            }
            fi = min_index;
            return WidgetAction.State.createLocked(widget, this);
        } else {
            return WidgetAction.State.REJECTED;
        }
    }

    /**
     * Repeats the press search for the pointer's current position to get li, then rebuilds the
     * selection from scratch.
     */
    private void updateSelection(final WidgetAction.WidgetMouseEvent event) {
        endPoint = event.getPoint();

        double min_dist = 10000.0;
        int min_index = 0;
        for (final Object oo : scene.getObjects()) {
            final Widget w = scene.findWidget(oo);
            if (!isWordOnPage(w)) continue;
            final WordWidget ww = (WordWidget)w;
            final Rectangle r = ww.getWordBounds();
            if (r.contains(endPoint)) {
                min_index = ww.getIndex();
                break;
            }
            final double d = new Point((int)r.getCenterX(), (int)r.getCenterY()).distance(endPoint);
            if (d < min_dist) {
                min_index = ww.getIndex();
                min_dist = d;
            }
        }
        li = min_index;

        selectedSet.clear();
        // When both ends land on the same word, the set stays empty, so a plain click clears the
        // selection rather than selecting one word. Otherwise the range is inclusive in either
        // direction: fi 7 and li 3 select indexes 3 through 7.
        if (li != fi) {
            final int first = Math.min(fi, li);
            final int last  = Math.max(fi, li);
            for (final Object oo : scene.getObjects()) {
                final Widget w = scene.findWidget(oo);
                if (!isWordOnPage(w)) continue;
                final int i = ((WordWidget)w).getIndex();
                if (i >= first && i <= last) {
                    selectedSet.add(oo);
                }
            }
        }
        scene.setSelectedObjects(selectedSet);
    }

    @Override public WidgetAction.State mouseReleased(final Widget widget, final WidgetAction.WidgetMouseEvent event) {
        // only the left button's release ends a selection (a right click's release must not clear
        // the annotation its popup menu selected)
        if (event.getButton() != MouseEvent.BUTTON1) {
            return WidgetAction.State.REJECTED;
        }
        updateSelection(event);
        return WidgetAction.State.REJECTED;
    }

    /**
     * Reused across updates and cleared at the start of each one.
     */
    private Set selectedSet = new HashSet();

    @Override public WidgetAction.State mouseDragged(final Widget widget, final WidgetAction.WidgetMouseEvent event) {
        // Every drag step recomputes the selection, so it follows the pointer as it moves.
        updateSelection(event);
        return WidgetAction.State.REJECTED;
    }

    @Override protected boolean isLocked() {
        return false;
    }
}
