/*
 * Base for layers with a z order of 0 and a markup flag of false, both of which subclasses
 * override. The static helper keeps a parent's layers sorted by z order.
 */
package com.galdalix.deskpdf.edit;

import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;

public class ZLayerWidget extends LayerWidget {

    public ZLayerWidget(PageScene scene) {
        super(scene);
        setCheckClipping(false);
    }

    public int getZOrder() {
        return 0;
    }

    public boolean isMarkup() {
        return false;
    }

    /**
     * Inserts before the first layer child with a larger z order, so equal orders keep insertion
     * order and other widgets are only counted past. With layers ordered 1, 5, 10, a new 6 goes to
     * index 2.
     */
    public static void parentAddZLayerChild(Widget parent, ZLayerWidget child) {
        int index = 0;
        for (Widget ww : parent.getChildren()) {
            if ((ww instanceof ZLayerWidget) &&
                    (child.getZOrder() < ((ZLayerWidget) ww).getZOrder())) {
                break;
            }
            ++index;
        }
        parent.addChild(index, child);
    }
}
