/*
 * Stand-in for org.pbjar.jxlayer.demo.TransformUtils of Piet Blok's JXLayer transform extension
 * (pbjar, not on Maven Central): builds a JXLayer whose TransformUI scales and rotates the view.
 */
package org.pbjar.jxlayer.demo;

import java.awt.RenderingHints;

import javax.swing.JComponent;

import org.jdesktop.jxlayer.JXLayer;
import org.pbjar.jxlayer.plaf.ext.TransformUI;
import org.pbjar.jxlayer.plaf.ext.transform.DefaultTransformModel;

public final class TransformUtils {

    private TransformUtils() {
    }

    public static JXLayer<JComponent> createTransformJXLayer(JComponent component, double scale, RenderingHints hints) {
        DefaultTransformModel model = new DefaultTransformModel();
        model.setScale(scale);
        TransformUI ui = new TransformUI(model);
        ui.setRenderingHints(hints);
        return new JXLayer<JComponent>(component, ui);
    }
}
