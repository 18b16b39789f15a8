/*
 * Callback contract notified when a widget gains or loses hover.
 */
package com.galdalix.deskpdf.edit;

import org.netbeans.api.visual.widget.Widget;

public interface HoverActionHandler {
    public void widgetHovered(Widget widget);
    public void widgetUnhovered(Widget widget);
}
