/*
 * Shows a PDF text form field as a multi-line Swing text area on the page scene, with word wrap
 * and starting from the field's current value. Each undoable edit to the text area's document runs
 * an operation through the page scene that writes the trimmed text back into the field and then
 * clears the widget's appearance. The edit is an IReaderAllowedChangeOperation, so it also takes
 * effect when the document is open only for filling in.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.IReaderAllowedChangeOperation;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import de.intarsys.pdf.pd.PDAFTextField;
import de.intarsys.pdf.pd.PDWidgetAnnotation;

import javax.swing.JTextArea;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.netbeans.api.visual.widget.Scene;

public class TextAreaAnnot extends BaseWidgetAnnotation implements AnnotationInterface {

    private PDWidgetAnnotation m_nodeAnnot;
    private PDAFTextField m_nodeAnnotField;
    private JTextArea m_component;

    public TextAreaAnnot(Scene scene, BaseAnnotationNode node, PDWidgetAnnotation pdAnnot, PDAFTextField pdField) {
        super(scene, node, new JTextArea(pdField.getValueString()));

        m_nodeAnnot = pdAnnot;
        m_nodeAnnotField = pdField;
        m_component = (JTextArea) getComponent();
        m_component.setFont(createFont());
        m_component.setLineWrap(true);
        m_component.setWrapStyleWord(true);

        // a form field is filled in reader mode too, so not through DocumentTextChangedListener
        m_component.getDocument().addUndoableEditListener(new UndoableEditListener() {

            @Override
            public void undoableEditHappened(UndoableEditEvent afEvt) {
                PageScene pageScene = (PageScene) TextAreaAnnot.this.getScene();
                pageScene.execute(new IReaderAllowedChangeOperation() {

                    @Override
                    public final void perform() {
                        // Trimming means whitespace and line breaks at either end are not stored:
                        // typing "  note\n" leaves "note" in the field while the text area still
                        // shows the spaces.
                        String newValue = m_component.getText().trim();
                        m_nodeAnnotField.setValueString(newValue);

                        // clear the appearance
                        clearAppearance();
                    }
                });
            }
        });
    }
}
