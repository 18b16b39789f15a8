/*
 * Shows one word of a page at its page rectangle, and keeps the text and an index given by the
 * creator. When the library reports a selection change, the flag is cached and the widget repaints
 * with a translucent blue fill.
 */
package com.galdalix.deskpdf.edit;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.Widget;

class WordWidget extends Widget implements CopyCookie {

    private boolean isSelected = false;
    private String word;
    private Rectangle bounds;
    private static final Color highlightColor = new Color(51, 102, 255);
    private static final String toolName = tools_Select.getInstance().getName();
    private int index;

    public WordWidget(PageScene scene, String word, Rectangle bounds, int wordIndex) {
        super(scene);
        this.word = word;
        // The rectangle is kept as passed and is returned by getWordBounds. A caller that changes
        // it changes this word's recorded bounds, but not the location and size set below.
        this.bounds = bounds;
        this.index = wordIndex;
        setPreferredLocation(new Point(bounds.x, bounds.y));
        setPreferredSize(new Dimension(bounds.width, bounds.height));

    }    
       
    public int getIndex() {
        return index;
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
        if (newState.isSelected() != oldState.isSelected()) {
            isSelected = newState.isSelected();
            revalidate();
        }
    }

    @Override
    public void paintWidget() {
        super.paintWidget();
        if(isSelected) {
            // Drawing on a created copy keeps the 10% alpha composite from leaking into later
            // painting on the shared graphics, and dispose releases the copy.
            Graphics2D gg = (Graphics2D) getGraphics().create();
            gg.setComposite(AlphaComposite.SrcOver.derive(0.1f));
            gg.setColor(highlightColor);          
            gg.fillRect(0, 0, getPreferredBounds().width, getPreferredBounds().height);
            gg.dispose();

        }
    }

    @Override
    public void copy() {
    }

}
