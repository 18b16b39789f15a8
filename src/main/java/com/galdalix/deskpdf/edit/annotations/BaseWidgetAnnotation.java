/*
 * Places a PDF form-field widget annotation on the page scene at the geometry its node gives, with
 * an inactive resize border and absolute layout. The second constructor embeds a Swing component
 * in a JXLayer transform layer wrapped in a ComponentWidget, styles it from the node's border and
 * background colours, and registers a scene listener. On each scene validation that listener
 * recomputes the layer's rotation and scale and the component's preferred size, so the component
 * follows zoom and page rotation. The listener is registered again when the widget is added to a
 * scene and dropped when it is removed.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import de.intarsys.pdf.pd.PDAppearance;
import de.intarsys.pdf.pd.PDPageNode;
import de.intarsys.pdf.pd.PDWidgetAnnotation;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import org.jdesktop.jxlayer.JXLayer;
import org.netbeans.api.visual.border.Border;
import org.netbeans.api.visual.layout.LayoutFactory;
import org.netbeans.api.visual.widget.ComponentWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;
import org.pbjar.jxlayer.demo.QualityHints;
import org.pbjar.jxlayer.demo.TransformUtils;
import org.pbjar.jxlayer.plaf.ext.TransformUI;
import org.pbjar.jxlayer.plaf.ext.transform.DefaultTransformModel;

public class BaseWidgetAnnotation extends Widget implements AnnotationInterface {
    protected BaseAnnotationNode node = null;
    
    protected PDWidgetAnnotation annot = null;
    
    private JXLayer                 m_jxlayer = null;
    
    private DefaultTransformModel   m_model = null;
    
    private ComponentWidget         m_compWidget = null;
    
    private JComponent              m_jcomp = null;
    
    private Border                  m_border = null;
    
    private SceneListenerImp        m_sceneListener = null;
    
    public BaseWidgetAnnotation(Scene scene, BaseAnnotationNode node) {
        super(scene);
        
        // The assert runs only with assertions enabled; without them, a node of another annotation
        // type fails at the cast below with a ClassCastException.
        assert node.getAnnotation() instanceof PDWidgetAnnotation : "input node doesn't represent a PDWidgetAnnotation";
        
        this.node = node;
        this.annot = (PDWidgetAnnotation)node.getAnnotation();
        
        setCheckClipping(false);
        setLayout(LayoutFactory.createAbsoluteLayout());
        setBorder(  AnnotationGeometry.createResizeBorderInactive(this) );
        
        revalidate();
        
        AnnotationGeometry.widgetSetGeometry(this, node);
        setCursor(Cursor.getDefaultCursor());
    }
    
    public BaseWidgetAnnotation(Scene scene, BaseAnnotationNode node, JComponent jcomp) {
        this(scene, node);
        m_jcomp = jcomp;
        
        setOpaque(false);
        
        m_jcomp.setDoubleBuffered(false);
        m_jcomp.setOpaque(false);
        
        // A border is drawn only when the width is above 0.1 and a colour is set. Its thickness is
        // (int)(width + 1), so a width of 1.5 gives 2 pixels and 0.5 gives 1.
        if (0.1 < annot.getBorderStyleWidth() && node.getBorderColor() != null) {
            m_jcomp.setBorder(BorderFactory.createLineBorder(node.getBorderColor(),
                    (int) (annot.getBorderStyleWidth() + 1)));
        }
        else
            m_jcomp.setBorder(BorderFactory.createEmptyBorder());
        
        // The component turns opaque only when a background colour exists; otherwise it stays
        // transparent, as set above.
        if (node.getBackgroundColor() != null) {
            m_jcomp.setOpaque(true);
            m_jcomp.setBackground(node.getBackgroundColor());
        }
        
        m_jxlayer = TransformUtils.createTransformJXLayer(m_jcomp, 1.0, QualityHints.getInstance());
        m_jxlayer.setOpaque(false);
        
        // The model is kept so the scene listener can later set its rotation and scale. Scaling to
        // preferred size with a fixed aspect ratio ties the drawn size to the preferred size the
        // listener computes.
        m_model = (DefaultTransformModel) ( ( TransformUI )m_jxlayer.getUI()).getModel();
        m_model.setScaleToPreferredSize(true);
        m_model.setPreserveAspectRatio(true);
        
        m_compWidget = new ComponentWidget(getScene(), m_jxlayer);
        m_compWidget.setOpaque(false);
        m_compWidget.setCheckClipping(false);
        
        addChild(m_compWidget);
        
        revalidate();
        PageScene pageScene = (PageScene)scene;
        m_sceneListener = new SceneListenerImp(pageScene);
        // Only this constructor creates the listener, so widgets built without a component skip
        // the per-validation update.
        scene.addSceneListener(m_sceneListener);
    
        m_jcomp.addFocusListener(new FocusAdapter() {
            public final void focusGained(FocusEvent fe) {
                // Giving focus to the embedded component clears the scene's selection.
                pageScene.select(Collections.EMPTY_SET);
            }
        });
        getScene().validate();
    }
    
    public JComponent getComponent() {
        return m_jcomp;
    }
    
    @Override
    protected void notifyAdded() {
        super.notifyAdded();
        // Removing before adding keeps a single registration, since the constructor has already
        // registered the listener with the scene.
        if (m_sceneListener != null) {
            getScene().removeSceneListener(m_sceneListener);
            getScene().addSceneListener(m_sceneListener);
        }
    }
    
    @Override
    protected void notifyRemoved() {
        super.notifyRemoved();
        if (m_sceneListener != null) {
            getScene().removeSceneListener(m_sceneListener);
        }
    }
    
    public void setUnSelected() {
    }
    
    public void setSelected() {
    }
    
    /**
     * The base scale is 1.0. sceneValidating multiplies it by the zoom for the layer, and divides
     * the widget size by it for the component's preferred size.
     */
    public double getComponentScale() {
        return 1.0;
    }
    
    public Font createFont() {
        // The size is twice the node's font size, so a size of 10 gives a 20 point font.
        return new Font( "Arial", Font.PLAIN, 12).deriveFont(node.getFontSize().floatValue()*2);
    }

    public BaseAnnotationNode getNode() {
        return this.node;
    }
    
    public boolean isEditable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setInteractive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setEditable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void movementStartedPostProcess() {
    }

    public void movementFinishedPostProcess() {
    }

    public void resizingFinishedPostProcess() {
    }

    public PopupAnnot addPopup() {
        return null;
    }

    public void removePopup() {
    }
    
    private final class SceneListenerImp implements Scene.SceneListener {

        private final PageScene m_scene;

        private SceneListenerImp(PageScene scene) {
            m_scene = scene;
        }

        public void sceneRepaint() {
        }

        public void sceneValidating() {
            if (m_model != null) {
                // The net rotation is the page's rotation minus the annotation's own Rotate entry,
                // which defaults to 0; a page at 90 with no entry gives 90 degrees.
                int annotRotate = node.getAnnotation().getPage().getRotate();
                annotRotate -= node.getAnnotation().getFieldInt( PDPageNode.DK_Rotate, 0);

                m_model.setRotation(Math.toRadians(annotRotate));
                m_model.setScale(getComponentScale()*m_scene.getZoomFactor());

                // At 0 or 180 degrees the component keeps the widget's width and height; at other
                // angles they swap, so a 200 by 40 widget at 90 degrees gets a 40 by 200 preferred
                // size before the layer turns it. A negative result such as -90 also falls into
                // the swapped branch.
                if (annotRotate % 180 == 0) {
                    m_jcomp.setPreferredSize(new Dimension(
                            (int) ( 1.0*AnnotationGeometry.widgetGetWidth(BaseWidgetAnnotation.this)/getComponentScale() ),
                            (int) ( 1.0*AnnotationGeometry.widgetGetHeight(BaseWidgetAnnotation.this)/getComponentScale() ) ));
                    m_jcomp.revalidate();
                }
                else {
                    m_jcomp.setPreferredSize(new Dimension(
                            (int) ( 1.0*AnnotationGeometry.widgetGetHeight(BaseWidgetAnnotation.this)/getComponentScale() ),
                            (int)( 1.0*AnnotationGeometry.widgetGetWidth(BaseWidgetAnnotation.this)/getComponentScale() ) ));
                    m_jcomp.revalidate();
                }
            }
        }

        public void sceneValidated() {
        }
    }
    
    /**
     * Removes the normal, rollover and down appearance entries, then sets the AcroForm's
     * NeedAppearances flag so a viewer rebuilds the field's look from its value.
     */
    public void clearAppearance() {
        if (annot.getAppearance() != null) {
            annot.getAppearance().cosRemoveField( PDAppearance.DK_N );
            annot.getAppearance().cosRemoveField( PDAppearance.DK_R );
            annot.getAppearance().cosRemoveField( PDAppearance.DK_D );
        }

        annot.getAcroFormField().getAcroForm().setNeedAppearances(true);
    }
}
