/*
 * Selection provider for annotation widgets. Aiming is always permitted, and selecting is allowed
 * only for enabled widgets outside reader mode. A selected widget gets a grey resize border and is
 * revalidated.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.ModuleLifecycle;

import java.awt.Color;
import java.awt.Point;

import org.netbeans.api.visual.action.SelectProvider;
import org.netbeans.api.visual.border.Border;
import org.netbeans.api.visual.border.BorderFactory;
import org.netbeans.api.visual.widget.Widget;

public class AnnotationSelectProvider implements SelectProvider {
    private static final Border RESIZE_BORDER = BorderFactory.createResizeBorder(8, Color.GRAY, false);
    
    public boolean isAimingAllowed(Widget widget, Point localLocation, boolean invertSelection) {
        return true;
    }
    
    public boolean isSelectionAllowed(Widget widget, Point localLocation, boolean invertSelection) {
        return widget.isEnabled() && !ModuleLifecycle.isInReaderMode();
    }
    
    public void select(Widget widget, Point localLocation, boolean invertSelection)     {
        // Going through BaseWidget.setWidgetBorder means a BaseWidget keeps its old border while
        // reader mode is on.
        BaseWidget.setWidgetBorder(widget, RESIZE_BORDER);
        widget.revalidate();
    }
}
