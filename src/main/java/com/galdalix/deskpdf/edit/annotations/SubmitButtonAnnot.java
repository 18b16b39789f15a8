/*
 * Shows a PDF button widget annotation and its field as a Swing JButton in the annotation scene,
 * keeping both PDF objects and the button for later use.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import de.intarsys.pdf.pd.PDAFButtonField;
import de.intarsys.pdf.pd.PDWidgetAnnotation;

import javax.swing.JButton;

import org.netbeans.api.visual.widget.Scene;

public class SubmitButtonAnnot extends BaseWidgetAnnotation implements AnnotationInterface {
    private PDWidgetAnnotation m_nodeAnnot;
    private PDAFButtonField m_nodeAnnotField;
    private JButton m_component;
    
    public SubmitButtonAnnot(Scene scene, BaseAnnotationNode node, PDWidgetAnnotation pdAnnot, PDAFButtonField pdField) {
        // The caption is the annotation's normal caption, or "Submit" when the appearance
        // characteristics or the caption are missing or the caption is empty.
        super(scene, node, new JButton(pdAnnot.getAppearanceCharacteristics() != null && pdAnnot.getAppearanceCharacteristics().getNormalCaption() != null && 0 < pdAnnot
                .getAppearanceCharacteristics()
                .getNormalCaption().length()
                        ? pdAnnot
                        .getAppearanceCharacteristics()
                        .getNormalCaption()
                        : "Submit"));
        m_nodeAnnot = pdAnnot;
        m_nodeAnnotField = pdField;
        // The cast relies on the superclass keeping the JButton passed above as the widget's
        // component.
        m_component = (JButton) getComponent();
        m_component.setFont(createFont());
    }

}
