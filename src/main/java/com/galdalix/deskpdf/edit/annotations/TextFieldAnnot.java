/*
 * Shows a PDF text form field as a single-line Swing text field on the page scene, starting from
 * the field's current value. Each undoable edit to the field's document runs an operation through
 * the page scene that copies the whole document text into the PDF field and then clears the
 * widget's appearance. The change is an IReaderAllowedChangeOperation, so filling in works in
 * reader mode as well.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.IReaderAllowedChangeOperation;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import de.intarsys.pdf.pd.PDAFTextField;
import de.intarsys.pdf.pd.PDWidgetAnnotation;

import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;

import org.netbeans.api.visual.widget.Scene;

public class TextFieldAnnot extends BaseWidgetAnnotation implements AnnotationInterface {

    private PDWidgetAnnotation m_nodeAnnot;
    private PDAFTextField m_nodeAnnotField;
    private JTextField m_component;

    public TextFieldAnnot(Scene scene, BaseAnnotationNode node, PDWidgetAnnotation pdAnnot, PDAFTextField pdField) {

        super(scene, node, new JTextField(pdField.getValueString()));

        m_nodeAnnot = pdAnnot;
        m_nodeAnnotField = pdField;
        m_component = (JTextField) getComponent();
        m_component.setFont(createFont());

        m_component.getDocument().addUndoableEditListener(new UndoableEditListener() {

            @Override
            public void undoableEditHappened(UndoableEditEvent afEvt) {
                // Inside the anonymous listener, getScene() resolves to the enclosing widget's
                // method.
                PageScene pageScene = (PageScene) getScene();
                pageScene.execute(new IReaderAllowedChangeOperation() {

                    @Override
                    public final void perform() {

                        try {
                            // Reads the full range from 0 to the length, so unlike the text area
                            // version the value is stored untrimmed, spaces included.
                            m_nodeAnnotField.setValueString(m_component.getDocument().getText(0, m_component.getDocument().getLength()));
                        } catch (BadLocationException ex) {
                            // The range 0 to length is always valid for a document; with
                            // assertions off any such exception is ignored and the appearance is
                            // still cleared.
                            assert (false) : "component text index out of range: " + m_component.getDocument().getLength();
                        }

                        // clear the appearance
                        clearAppearance();
                    }
                });
            }
        });
    }
}
