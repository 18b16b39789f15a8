/*
 * Widget that marks one word on the page scene. It is placed and sized from the word's bounds, and
 * after its normal painting it draws a magenta outline over its own area. Selection changes are
 * recorded in isSelected and trigger revalidation.
 */
package com.galdalix.deskpdf.edit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.Widget;

class EditLineWidget extends Widget {

    private boolean isSelected = false;
    private String word;
    private Rectangle bounds;
    private static final Color highlightColor = new Color(255, 100, 255);

    /**
     * Creates a widget outlining a word at the given bounds.
     * @param scene the widget's scene
     */
    public EditLineWidget(final PageScene scene, String word, Rectangle bounds) {
        super(scene);
        this.word = word;
        this.bounds = bounds;
        setPreferredLocation(new Point(bounds.x, bounds.y));
        setPreferredSize(new Dimension(bounds.width, bounds.height));
    }

    public String getWord() {
        return word;
    }

    public Rectangle getWordBounds() {
        return bounds;
    }

    @Override
    protected void notifyStateChanged(ObjectState oldState, ObjectState newState) {
        super.notifyStateChanged(oldState, newState);
        // Only a real change in selected state updates the flag and revalidates; other state
        // changes, such as hover, pass through untouched.
        if (newState.isSelected() != oldState.isSelected()) {
            isSelected = newState.isSelected();
            revalidate();
        }
    }

    @Override
    public void paintWidget() {
        super.paintWidget();

        Graphics2D gg = getGraphics();
        gg.setColor(highlightColor);
        // The outline follows the widget's current bounds, not the stored word rectangle.
        gg.drawRect(0, 0, getBounds().width, getBounds().height);
        gg.setPaintMode();
    }

}
