/*
 * Shows a PDF checkbox field as a Swing panel inside a ComponentWidget, sized and placed from the
 * annotation's normalized rectangle, crop box and page rotation. The selected flag mirrors the
 * field: setSelected writes the matching appearance-state name into the field, and the panel
 * paints a check mark while the flag is true. A mouse press on the panel toggles the flag through
 * the scene as a reader-allowed operation. It then hands the new state name and the field to
 * GroupedWidgetHelper.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.IReaderAllowedChangeOperation;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.pd.PDAFButtonField;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDWidgetAnnotation;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.netbeans.api.visual.widget.ComponentWidget;
import org.netbeans.api.visual.widget.Scene;

public class CheckBoxAnnot extends ComponentWidget  implements IGroupedWidget {
    public static final COSName DK_Off = COSName.constant("Off");  //$NON-NLS-1$
    public static final COSName DK_Yes = COSName.constant("Yes");  //$NON-NLS-1$
    
    private PDWidgetAnnotation annot;    
    private BaseAnnotationNode node;    
    private PDAFButtonField annotField;
    private MyCheckPanel m_component;
    private boolean selected;
    
    public CheckBoxAnnot(Scene scene, BaseAnnotationNode node, PDWidgetAnnotation pdAnnot, PDAFButtonField pdField) {
        super(scene, new MyCheckPanel());
        annot = pdAnnot;
        this.node = node;
        this.annotField = pdField;
        // The initial state is read from the field, so a checked field opens already ticked.
        this.selected = this.annotField.isChecked();
                
        m_component = ( MyCheckPanel )getComponent();
        m_component.setAnnot(this);
        // the box shows on and off in its /MK border and background colours, as BaseWidgetAnnotation draws them
        if (0.1 < annot.getBorderStyleWidth() && node.getBorderColor() != null)
            m_component.setBorder(BorderFactory.createLineBorder(node.getBorderColor(),
                    (int) (annot.getBorderStyleWidth() + 1)));
        m_component.setOpaque(node.getBackgroundColor() != null);
        m_component.setBackground(node.getBackgroundColor());
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setOpaque(false);

        CDSRectangle pageCropBox = annot.getPage().getCropBox();
        int pageRotation = annot.getPage().getRotate();
        
        Rectangle annotSceneRect = AnnotationGeometry.userXformToSceneRectangle(annot.getNormalizedRectangle(), 
                pageCropBox, 
                pageRotation, 
                AnnotationGeometry.PAGE_DISPLAY_SCALE);

        // The widget and the panel get the same scene size, so the panel fills the widget.
        setPreferredLocation(annotSceneRect.getLocation());
        setPreferredSize(annotSceneRect.getSize());
        m_component.setPreferredSize(annotSceneRect.getSize());
    }

    
    @Override
    public final PDAnnotation getAnnotation() {
        return annot;
    }

    @Override
    public final boolean isSelected() {
        return selected;
    }

    @Override
    public final void setSelected(boolean selected) {        
        // An unchanged value returns early and leaves the field and the panel untouched.
        if (this.selected != selected) {
            this.selected = selected;
            
            COSName newValue = getSelectionName(selected);
            annotField.cosSetValue(newValue);
            assert annotField.isChecked() == selected : "checkbox field is in an inconsistent state";
            
            m_component.repaint();
        }
    }
    
    private void onMouseDown() {
        PageScene pageScene = ( PageScene )getScene(); // changing value of checkbox, then it still in reader mode
        pageScene.execute(new IReaderAllowedChangeOperation() {
            public final void perform() {
                setSelected(!selected);
                // The name is computed after setSelected has flipped the flag, so
                // GroupedWidgetHelper receives the state that was just written.
                GroupedWidgetHelper.setValue(CheckBoxAnnot.this, annotField, getSelectionName(CheckBoxAnnot.this.selected));
            }
        });
    }

    /**
     * When checked, the first name among the field's non-Off appearance states is used, with Yes
     * as the fallback when there are none; unchecked always maps to Off. Which name comes first
     * follows the set's iteration order.
     */
    private COSName getSelectionName(boolean selected) {
        COSName newValue;
        if( selected ) {
            Set<COSName> valueOptions = annotField.getAvailableButtonAppearanceStatesNoOff();
            if (!valueOptions.isEmpty())
                newValue = valueOptions.iterator().next();
            else
                newValue = DK_Yes;
        } 
        else {
            newValue = DK_Off;
        }
        return newValue;
    }
    
    private static class MyCheckPanel extends JPanel {
        private CheckBoxAnnot annot;
        
        protected void paintComponent(Graphics graphics)  {
            super.paintComponent(graphics);
            Graphics2D g = ( Graphics2D )graphics;

            // Saves the transform, scales by the zoom and moves to the client area origin, then
            // restores the transform so later painting is unaffected.
            if (annot.selected) {
                AffineTransform transformSave = g.getTransform();
                Rectangle bounds = annot.getClientArea();
                
                double zoomFactor = annot.getScene().getZoomFactor();
                g.scale(zoomFactor, zoomFactor);
                g.translate(bounds.x, bounds.y);
                // Glyph size and position come from the client area: for a 20 by 20 area the font
                // is 19 points, x is 20 >> 2 = 5, and the baseline is (int)19.6 = 19.
                g.setFont(new Font("Arial", Font.PLAIN, (int)(bounds.height * 0.95f)));
                g.drawString("\u2713", (int)(bounds.width >> 2), (int)(bounds.height * 0.98f));
                g.setTransform(transformSave);
            }
        }
        
        /**
         * annot is still null here, because the panel is built before its CheckBoxAnnot, which
         * passes it to the super constructor and then calls setAnnot.
         */
        MyCheckPanel() {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                public final void mousePressed(MouseEvent me) {
                    annot.onMouseDown();
                    repaint();
                }
            });
        }

        final void setAnnot(CheckBoxAnnot annot) {
            this.annot = annot;
        }
    }
}
