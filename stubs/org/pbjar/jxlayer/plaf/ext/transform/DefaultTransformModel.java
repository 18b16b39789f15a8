/*
 * Stand-in for org.pbjar.jxlayer.plaf.ext.transform.DefaultTransformModel of Piet Blok's JXLayer
 * transform extension (pbjar, not on Maven Central): scale and rotation of a transformed layer.
 * The view keeps its preferred size; the layer's preferred size is the rotated view size times the
 * scale. With scaleToPreferredSize the view is drawn at the plain scale, whatever the layer's
 * size; otherwise fitted to the layer's actual size (keeping its aspect ratio with
 * preserveAspectRatio). Drawing is centred.
 */
package org.pbjar.jxlayer.plaf.ext.transform;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultTransformModel {

    private double scale = 1.0;
    private double rotation;
    private boolean scaleToPreferredSize;
    private boolean preserveAspectRatio = true;
    private final CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    public void setScale(double scale) {
        if (this.scale != scale) {
            this.scale = scale;
            fireChanged();
        }
    }

    public double getScale() {
        return scale;
    }

    /** Rotation in radians, clockwise on screen. */
    public void setRotation(double rotation) {
        if (this.rotation != rotation) {
            this.rotation = rotation;
            fireChanged();
        }
    }

    public double getRotation() {
        return rotation;
    }

    public void setScaleToPreferredSize(boolean scaleToPreferredSize) {
        if (this.scaleToPreferredSize != scaleToPreferredSize) {
            this.scaleToPreferredSize = scaleToPreferredSize;
            fireChanged();
        }
    }

    public boolean isScaleToPreferredSize() {
        return scaleToPreferredSize;
    }

    public void setPreserveAspectRatio(boolean preserveAspectRatio) {
        if (this.preserveAspectRatio != preserveAspectRatio) {
            this.preserveAspectRatio = preserveAspectRatio;
            fireChanged();
        }
    }

    public boolean isPreserveAspectRatio() {
        return preserveAspectRatio;
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    private void fireChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners) {
            l.stateChanged(e);
        }
    }

    /** Size of the view rotated, before scaling. */
    private Dimension rotatedSize(Dimension view) {
        double cos = Math.abs(Math.cos(rotation));
        double sin = Math.abs(Math.sin(rotation));
        // The small allowance keeps rounding noise of cos and sin (e.g. cos 90 degrees) from
        // adding a pixel.
        return new Dimension((int) Math.ceil(view.width * cos + view.height * sin - 1e-6),
                (int) Math.ceil(view.width * sin + view.height * cos - 1e-6));
    }

    /** Preferred size of the layer for a view of the given preferred size. */
    public Dimension getPreferredSize(Dimension view) {
        Dimension r = rotatedSize(view);
        return new Dimension((int) Math.ceil(r.width * scale), (int) Math.ceil(r.height * scale));
    }

    /** Transform from view coordinates to layer coordinates. */
    public AffineTransform getTransform(Dimension view, Dimension layer) {
        Dimension r = rotatedSize(view);
        double sx = scale;
        double sy = scale;
        if (!scaleToPreferredSize && r.width > 0 && r.height > 0) {
            sx = (double) layer.width / r.width;
            sy = (double) layer.height / r.height;
            if (preserveAspectRatio) {
                sx = sy = Math.min(sx, sy);
            }
        }
        AffineTransform at = new AffineTransform();
        at.translate(layer.width / 2.0, layer.height / 2.0);
        at.scale(sx, sy);
        at.rotate(rotation);
        at.translate(-view.width / 2.0, -view.height / 2.0);
        return at;
    }
}
