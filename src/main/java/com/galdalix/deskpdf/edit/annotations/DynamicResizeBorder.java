package com.galdalix.deskpdf.edit.annotations;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;

import org.netbeans.api.visual.border.Border;
import org.netbeans.api.visual.widget.Widget;

/**
 * Resize border of the annotation widgets: a frame of the given thickness around the inner area
 * (dashed line along the inner edge, or also the outer edge when outer is set) and, when
 * drawHandles is set, the eight resize handles at the corners and edge middles. The handles are
 * drawn only while the widget is enabled, so a disabled widget shows the frame without them.
 */
public final class DynamicResizeBorder implements Border {

    private final int thickness;
    private final Color color;
    private final Widget widget;
    private final boolean outer;
    private final boolean drawHandles;

    public DynamicResizeBorder(int thickness, Color color, Widget widget, boolean outer, boolean drawHandles) {
        this.thickness = thickness;
        this.color = color;
        this.widget = widget;
        this.outer = outer;
        this.drawHandles = drawHandles;
    }

    public Insets getInsets() {
        return new Insets(thickness, thickness, thickness, thickness);
    }

    public void paint(Graphics2D gr, Rectangle bounds) {
        gr.setColor(color);
        Stroke stroke = gr.getStroke();
        gr.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0f, new float[] { 2.0f, 2.0f }, 0.0f));
        if (outer) {
            gr.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
        gr.drawRect(bounds.x + thickness, bounds.y + thickness,
                bounds.width - thickness - thickness - 1, bounds.height - thickness - thickness - 1);
        gr.setStroke(stroke);
        if (drawHandles && (widget == null || widget.isEnabled())) {
            int cx = bounds.x + (bounds.width - thickness) / 2;
            int cy = bounds.y + (bounds.height - thickness) / 2;
            int rx = bounds.x + bounds.width - thickness;
            int by = bounds.y + bounds.height - thickness;
            gr.fillRect(bounds.x, bounds.y, thickness, thickness);
            gr.fillRect(cx, bounds.y, thickness, thickness);
            gr.fillRect(rx, bounds.y, thickness, thickness);
            gr.fillRect(bounds.x, cy, thickness, thickness);
            gr.fillRect(rx, cy, thickness, thickness);
            gr.fillRect(bounds.x, by, thickness, thickness);
            gr.fillRect(cx, by, thickness, thickness);
            gr.fillRect(rx, by, thickness, thickness);
        }
    }

    public boolean isOpaque() {
        return outer;
    }
}
