/*
 * Displays an icon widget on a page scene, first placed at (10, 20), with Visual Library resize
 * and move actions and clip checking turned off. The border follows hovering: an 8-pixel resize
 * border while the pointer is over the widget, and an equally thick empty border otherwise, so the
 * content keeps its place when the borders swap.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.PageScene;

import java.awt.Color;
import java.awt.Point;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.border.Border;
import org.netbeans.api.visual.border.BorderFactory;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.general.IconNodeWidget;

/**
 * A movable, resizable image widget on a page scene.
 */
public final class ImageAnnot extends IconNodeWidget
{
    private static final Border RESIZE_BORDER = BorderFactory.createResizeBorder(8, Color.BLACK, false);
    private static final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(8);
    
    public ImageAnnot(PageScene scene)
    {
        super (scene);

        setPreferredLocation(new Point(10, 20));
        setChildConstraint (getImageWidget(), 1);
        setCheckClipping(false);
        getActions().addAction(ActionFactory.createResizeAction());
        getActions().addAction(ActionFactory.createMoveAction());
        setBorder(DEFAULT_BORDER);
    }
    
    @Override
    public void notifyStateChanged(ObjectState previousState, ObjectState newState)
    {
        super.notifyStateChanged(previousState, newState);
        // The border depends only on hovering; selected and unselected states choose it the same
        // way.
        setBorder(
                newState.isSelected() ?
                    newState.isHovered() ? RESIZE_BORDER : DEFAULT_BORDER
                : newState.isHovered() ? RESIZE_BORDER : DEFAULT_BORDER);
        revalidate();
    }
    
    private void setLayout(String layout)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
