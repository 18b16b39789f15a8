/*
 * Groups word widgets lying on one text line into one widget whose bounds are the union of theirs.
 * isFit decides whether a word belongs to the line. addChildWord then grows the bounds, moves this
 * widget to their top-left corner and re-places each child relative to it. A selection change is
 * cached and repaints an XOR outline.
 */
package com.galdalix.deskpdf.edit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.Widget;

class WordLineWidget extends Widget {

    private boolean isSelected = false;
    private Rectangle bounds = null;
    private static final Color highlightColor = new Color(100,255,100);

    public WordLineWidget(PageScene scene, WordWidget word) {
        super(scene);
        bounds = new Rectangle(word.getWordBounds()); // a copy: addChildWord grows it
        setPreferredLocation(new Point(bounds.x, bounds.y));
        addChildWord(word);
    }

    /**
     * Integer division truncates toward zero, so tops may differ by -4..4 and bottoms by -2..2,
     * and the word must start less than two line heights past the right edge. A line at y=100,
     * height 10 and right edge 50 takes a word at x=60, y=102, height 10, since 2/5=0, 2/3=0 and
     * the gap of 10 is under 20.
     */
    public boolean isFit(WordWidget word) {
        Rectangle wordBounds = word.getWordBounds();
        return getChildren().isEmpty() ||
               // must be on the same line
               (((wordBounds.y - bounds.y) / 5 == 0) &&
                 ((wordBounds.y + wordBounds.height - (bounds.y + bounds.height)) / 3 == 0) &&
                  wordBounds.x - (bounds.x + bounds.width) < bounds.height * 2);
    }

    public void addChildWord(WordWidget word) {
        addChild(word);
        bounds.add(word.getWordBounds());
        setPreferredLocation(new Point(bounds.x, bounds.y));
        setPreferredSize(new Dimension(bounds.width, bounds.height));
        // The union can move the origin left or up, so every child's offset is recomputed, not
        // just the new word's.
        for (Widget child : getChildren()) {
            if (child instanceof WordWidget) {
                Rectangle wb = ((WordWidget) child).getWordBounds();
                child.setPreferredLocation(new Point(wb.x - bounds.x, wb.y - bounds.y));
            }
        }
    }

    @Override
    protected void notifyStateChanged(ObjectState oldState, ObjectState newState) {
        super.notifyStateChanged(oldState, newState);
        if (newState.isSelected() != oldState.isSelected()) {
            isSelected = newState.isSelected();
            revalidate();
        }
    }

    @Override
    public void paintWidget() {
        super.paintWidget();
        if(isSelected) {
            Graphics2D gg = getGraphics();
            gg.setXORMode(highlightColor);
            gg.drawRect(0, 0, getBounds().width, getBounds().height);
            gg.setPaintMode();
        }
    }
}
