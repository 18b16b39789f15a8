/*
 * Stand-in for org.pbjar.jxlayer.plaf.ext.TransformUI of Piet Blok's JXLayer transform extension
 * (pbjar, not on Maven Central), written over org.jdesktop.jxlayer 3.0.4. It draws the layer's view
 * through the transform of its DefaultTransformModel, keeps the view at its preferred size, and
 * passes mouse events caught on the layer's glass pane to the view component under the
 * back-transformed point. prepareForJTextComponent() installs a RepaintManager that turns repaints
 * of components inside such a layer into repaints of the whole layer, so caret and typing are
 * drawn transformed too.
 */
package org.pbjar.jxlayer.plaf.ext;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;
import org.pbjar.jxlayer.plaf.ext.transform.DefaultTransformModel;

/**
 * The layer field, set in installUI and cleared in uninstallUI, links the model's change events,
 * the glass-pane mouse listeners and the layout, so mouse forwarding and repaints on model change
 * do nothing before installUI or after uninstallUI. getTransform builds the drawing transform as
 * an offset by the insets followed by the model's transform for the view's preferred size and the
 * layer's inner size, and as a side effect resizes the view to its preferred size. forward inverts
 * that same transform to map a glass-pane point into view coordinates and sends the event to the
 * deepest component there. After a press, drags, releases and clicks go to the pressed component
 * until a click clears it or a new press replaces it. prepareForJTextComponent replaces the
 * current RepaintManager for the whole application, not only for one layer.
 */
public class TransformUI extends AbstractLayerUI<JComponent> {

    private final DefaultTransformModel model;
    private Map<RenderingHints.Key, Object> hints = Collections.emptyMap();
    private JXLayer<JComponent> layer;
    /** Component that got the last press; drags and the release go to it. */
    private Component pressed;

    private final ChangeListener modelListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if (layer != null) {
                layer.revalidate();
                layer.repaint();
            }
        }
    };

    private final MouseAdapter mouseForwarder = new MouseAdapter() {
        @Override public void mousePressed(MouseEvent e) { forward(e); }
        @Override public void mouseReleased(MouseEvent e) { forward(e); }
        @Override public void mouseClicked(MouseEvent e) { forward(e); }
        @Override public void mouseMoved(MouseEvent e) { forward(e); }
        @Override public void mouseDragged(MouseEvent e) { forward(e); }
        @Override public void mouseWheelMoved(MouseWheelEvent e) { forward(e); }
    };

    public TransformUI() {
        this(new DefaultTransformModel());
    }

    public TransformUI(DefaultTransformModel model) {
        this.model = model;
    }

    public DefaultTransformModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public void setRenderingHints(Map<?, ?> hints) {
        this.hints = hints == null ? Collections.<RenderingHints.Key, Object>emptyMap()
                : (Map<RenderingHints.Key, Object>) hints;
    }

    @Override
    protected Map<RenderingHints.Key, Object> getRenderingHints(JXLayer<? extends JComponent> l) {
        return hints;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        layer = (JXLayer<JComponent>) c;
        layer.setLayout(new TransformLayout());
        layer.getGlassPane().setVisible(true);
        layer.getGlassPane().addMouseListener(mouseForwarder);
        layer.getGlassPane().addMouseMotionListener(mouseForwarder);
        layer.getGlassPane().addMouseWheelListener(mouseForwarder);
        model.addChangeListener(modelListener);
    }

    @Override
    public void uninstallUI(JComponent c) {
        model.removeChangeListener(modelListener);
        layer.getGlassPane().removeMouseListener(mouseForwarder);
        layer.getGlassPane().removeMouseMotionListener(mouseForwarder);
        layer.getGlassPane().removeMouseWheelListener(mouseForwarder);
        layer = null;
        pressed = null;
        super.uninstallUI(c);
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        JComponent view = layer == null ? null : layer.getView();
        Insets in = c.getInsets();
        Dimension d = view == null ? new Dimension() : model.getPreferredSize(view.getPreferredSize());
        return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
    }

    @Override
    protected AffineTransform getTransform(JXLayer<? extends JComponent> l) {
        JComponent view = l.getView();
        if (view == null) {
            return new AffineTransform();
        }
        Dimension pref = view.getPreferredSize();
        if (!pref.equals(view.getSize())) {
            view.setSize(pref);
            view.validate();
        }
        Insets in = l.getInsets();
        AffineTransform at = AffineTransform.getTranslateInstance(in.left, in.top);
        at.concatenate(model.getTransform(pref,
                new Dimension(l.getWidth() - in.left - in.right, l.getHeight() - in.top - in.bottom)));
        return at;
    }

    /** Sends a mouse event caught on the glass pane to the view component under it. */
    private void forward(MouseEvent e) {
        JXLayer<JComponent> l = layer;
        if (l == null || l.getView() == null) {
            return;
        }
        JComponent view = l.getView();
        Point2D p;
        try {
            p = getTransform(l).inverseTransform(e.getPoint(), null);
        } catch (NoninvertibleTransformException ex) {
            return;
        }
        int x = (int) Math.floor(p.getX());
        int y = (int) Math.floor(p.getY());
        Component target;
        if (pressed != null && (e.getID() == MouseEvent.MOUSE_DRAGGED || e.getID() == MouseEvent.MOUSE_RELEASED
                || e.getID() == MouseEvent.MOUSE_CLICKED)) {
            target = pressed;
        } else {
            target = SwingUtilities.getDeepestComponentAt(view, x, y);
        }
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            pressed = target;
        } else if (e.getID() == MouseEvent.MOUSE_CLICKED) {
            pressed = null;
        }
        if (target == null) {
            return;
        }
        Point tp = SwingUtilities.convertPoint(view, x, y, target);
        MouseEvent ne;
        if (e instanceof MouseWheelEvent) {
            MouseWheelEvent we = (MouseWheelEvent) e;
            ne = new MouseWheelEvent(target, e.getID(), e.getWhen(), e.getModifiersEx(), tp.x, tp.y,
                    e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(),
                    we.getScrollType(), we.getScrollAmount(), we.getWheelRotation(), we.getPreciseWheelRotation());
        } else {
            ne = new MouseEvent(target, e.getID(), e.getWhen(), e.getModifiersEx(), tp.x, tp.y,
                    e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
        }
        target.dispatchEvent(ne);
        l.getGlassPane().setCursor(target.getCursor());
        e.consume();
    }

    /** Lays the view out at its preferred size and the glass pane over the whole layer. */
    private final class TransformLayout implements LayoutManager {
        public void layoutContainer(Container parent) {
            JXLayer<?> l = (JXLayer<?>) parent;
            Component view = l.getView();
            if (view != null) {
                Dimension pref = view.getPreferredSize();
                view.setBounds(0, 0, pref.width, pref.height);
            }
            Insets in = l.getInsets();
            l.getGlassPane().setBounds(in.left, in.top, l.getWidth() - in.left - in.right,
                    l.getHeight() - in.top - in.bottom);
        }

        public Dimension preferredLayoutSize(Container parent) {
            return getPreferredSize((JComponent) parent);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }
    }

    /** Returns the nearest JXLayer above c that draws through a TransformUI, or null. */
    private static JXLayer<?> transformedLayer(Component c) {
        for (Container p = c.getParent(); p != null; p = p.getParent()) {
            if (p instanceof JXLayer && ((JXLayer<?>) p).getUI() instanceof TransformUI) {
                return (JXLayer<?>) p;
            }
        }
        return null;
    }

    /**
     * Installs the RepaintManager that routes repaints of components inside a transformed layer
     * to the layer.
     */
    public static void prepareForJTextComponent() {
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                JXLayer<?> l = transformedLayer(c);
                if (l != null) {
                    super.addDirtyRegion(l, 0, 0, l.getWidth(), l.getHeight());
                } else {
                    super.addDirtyRegion(c, x, y, w, h);
                }
            }
        });
    }
}
