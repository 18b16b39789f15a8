/*
 * Shows a PDF choice-field widget as a Swing combo box listing the field's export values, editable
 * per the field's edit flag and preselecting its current value string. Each user pick runs a
 * change operation through the page scene that writes the selection back into the field and clears
 * the widget's appearance.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.IReaderAllowedChangeOperation;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import de.intarsys.pdf.cos.COSArray;
import de.intarsys.pdf.cos.COSInteger;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.pd.PDAFChoiceField;
import de.intarsys.pdf.pd.PDWidgetAnnotation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.netbeans.api.visual.widget.Scene;

public class ComboBoxAnnot extends BaseWidgetAnnotation implements AnnotationInterface
{
    private PDWidgetAnnotation m_nodeAnnot = null;
    private PDAFChoiceField    m_nodeAnnotField = null;
    private JComboBox          m_component = null;

    public ComboBoxAnnot(Scene scene, BaseAnnotationNode node, PDWidgetAnnotation pdAnnot, PDAFChoiceField pdField)
    {
        super(scene, node, new JComboBox(pdField.getExportValues().toArray()));

        m_nodeAnnot = pdAnnot;
        m_nodeAnnotField = pdField;

        m_component = (JComboBox)getComponent();
        m_component.setFont(createFont());
        m_component.setEditable(m_nodeAnnotField.isEdit());
        // On a non-editable combo box, a value that matches no item leaves the selection
        // unchanged.
        m_component.setSelectedItem(m_nodeAnnotField.getValueString());

        m_component.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                PageScene pageScene = (PageScene) getScene();
                // The field is modified only inside perform, which PageScene.execute runs as a
                // reader-allowed change.
                pageScene.execute(new IReaderAllowedChangeOperation() {
                    @Override
                    public final void perform()
                    {
                        System.out.println("Combo Box Action");

                        // getSelectedObjects gives an empty array when nothing is selected and one
                        // element otherwise, so the field receives zero or one value.
                        Object[] compValues = m_component.getSelectedObjects();
                        List<String> fieldValues = new ArrayList<>(compValues.length);
                        COSArray fieldIndices = COSArray.create(compValues.length);
                        for (int ii = 0; ii < compValues.length; ++ii)
                        {
                            fieldValues.add((String)compValues[ii]);
                            // Each entry is the combo box's selected index, e.g. picking the third
                            // item stores 2.
                            fieldIndices.add(COSInteger.create(m_component.getSelectedIndex()));
                        }

                        m_nodeAnnotField.setValueStrings(fieldValues);
                        // The "I" index array is kept only for multi-select fields; for other
                        // fields any existing entry is removed.
                        if (m_nodeAnnotField.getFieldFlags().isMultiSelect())
                        {
                            m_nodeAnnotField.cosGetDict().put(COSName.constant("I"), fieldIndices);
                        }
                        else
                        {
                            m_nodeAnnotField.cosRemoveField(COSName.constant("I"));
                        }

                        clearAppearance();
                    }
                });
            }
        });
    }
}
