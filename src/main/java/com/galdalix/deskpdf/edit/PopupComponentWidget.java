package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

import org.netbeans.api.visual.widget.Scene;

/**
 * An annotation widget hosting a Swing component, the way the Visual Library's ComponentWidget
 * does: while the widget is in the scene the component sits in the scene's view, and after each
 * scene validation it is moved over the widget's client area and shown or hidden with the widget.
 * Its natural size is the component's preferred size at zoom 1.
 */
public abstract class PopupComponentWidget extends BaseWidget {

    private final JComponent component;
    private boolean widgetAdded = false;
    private double zoomFactor = Double.MIN_VALUE;

    private final Scene.SceneListener sceneListener = new Scene.SceneListener() {
        @Override
        public void sceneRepaint() {
        }

        @Override
        public void sceneValidating() {
            double newZoomFactor = getScene().getZoomFactor();
            if (newZoomFactor != zoomFactor) {
                zoomFactor = newZoomFactor;
                revalidate();
            }
        }

        @Override
        public void sceneValidated() {
            if (widgetAdded) {
                component.setBounds(getScene().convertSceneToView(convertLocalToScene(getClientArea())));
                component.setVisible(isVisible());
            }
        }
    };

    private final ComponentAdapter componentListener = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
            revalidate();
        }
    };

    public PopupComponentWidget(Scene scene, JComponent component) {
        super("Popup", scene);
        this.component = component;
    }

    public Component getComponent() {
        return component;
    }

    @Override
    protected void notifyAdded() {
        super.notifyAdded();
        if (widgetAdded) {
            return;
        }
        widgetAdded = true;
        getScene().addSceneListener(sceneListener);
        getScene().getView().add(component);
        component.addComponentListener(componentListener);
        getScene().revalidate();
    }

    @Override
    protected void notifyRemoved() {
        super.notifyRemoved();
        if (!widgetAdded) {
            return;
        }
        widgetAdded = false;
        getScene().removeSceneListener(sceneListener);
        component.removeComponentListener(componentListener);
        if (component.getParent() != null) {
            component.getParent().remove(component);
        }
        getScene().getView().repaint();
    }

    @Override
    protected Rectangle calculateClientArea() {
        Dimension preferredSize = component.getPreferredSize();
        zoomFactor = getScene().getZoomFactor();
        return new Rectangle(new Dimension((int) Math.floor(preferredSize.width / zoomFactor), (int) Math.floor(preferredSize.height / zoomFactor)));
    }

    /**
     * The component paints itself in the view; subclasses draw around it.
     */
    @Override
    protected void paintWidget() {
    }
}
