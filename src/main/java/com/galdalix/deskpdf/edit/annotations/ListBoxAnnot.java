/*
 * Shows a PDF choice field as a Swing list and keeps the two in step. The constructor fills the
 * list from the field's option names, picks single or multiple selection from the field's
 * multi-select flag, and preselects the rows whose export value is among the field's current
 * values. After that, each selection change is written back to the field as export value strings
 * inside a scene operation.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.IReaderAllowedChangeOperation;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import de.intarsys.pdf.cos.COSArray;
import de.intarsys.pdf.cos.COSInteger;
import de.intarsys.pdf.pd.PDAFChoiceField;
import de.intarsys.pdf.pd.PDWidgetAnnotation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.netbeans.api.visual.widget.Scene;

public class ListBoxAnnot extends BaseWidgetAnnotation implements AnnotationInterface {

    private PDWidgetAnnotation m_nodeAnnot = null;
    private PDAFChoiceField m_nodeAnnotField = null;
    private JList m_component = null;
    
    public ListBoxAnnot(Scene scene, BaseAnnotationNode node, PDWidgetAnnotation pdAnnot, PDAFChoiceField pdField) {
        super(scene, node, new JList(pdField.getOptionNames().toArray()));

        m_nodeAnnot = pdAnnot;
        m_nodeAnnotField = pdField;
        m_component = (JList)this.getComponent();
        m_component.setFont(this.createFont());
        if(m_nodeAnnotField.isMultiSelect() == false)
            m_component.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        else
            m_component.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        // Selected Value(s)
        List<String> values = m_nodeAnnotField.getValueList();
        List<String> options = m_nodeAnnotField.getExportValues();
        // The array is sized for the best case, one row per value; jj counts the rows actually
        // matched.
        int[] compIndices = new int[values.size()];
        int jj = 0;
        // Row indices come from the option-name list but are tested against export values, so the
        // two lists must line up by position. For example, options [a,b,c] with values [c,a] give
        // indices [0,2]. A value that matches no option leaves jj short, and copyOf drops the
        // unused trailing zeros.
        for (int ii = 0; ii < options.size() && jj < values.size(); ii++) {
            if (values.contains(options.get(ii))) {
                compIndices[jj++] = ii;
            }
        }
        m_component.setSelectedIndices(java.util.Arrays.copyOf(compIndices, jj));

        // Listener
        m_component.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                PageScene pageScene = (PageScene)ListBoxAnnot.this.getScene();
                // The write-back runs as an IReaderAllowedChangeOperation through the scene, so
                // list clicks can change the field even in reader mode.
                pageScene.execute(new IReaderAllowedChangeOperation() {
                    @Override
                    public final void perform() {
                        final Object []compValues = m_component.getSelectedValues();
                        List<String> fieldValues = new ArrayList<String>(compValues.length);
                        for(int ii=0; ii<compValues.length; ii++) {
                            // The ii-th selected row's index picks the matching export value,
                            // relying on the same position pairing used when preselecting.
                            fieldValues.add((String)m_nodeAnnotField.getExportValues().get(m_component.getSelectedIndices()[ii]));
                        }
                        m_nodeAnnotField.setValueStrings(fieldValues);
                        // For multi-select, store the selected indices under /I
                        if(m_nodeAnnotField.getFieldFlags().isMultiSelect()) {
                            // For a multi-select field, the selected row indices are also stored
                            // under /I, in list order.
                            final int []compIndices = m_component.getSelectedIndices();
                            COSArray fieldIndices = COSArray.create(compValues.length);
                            for(int ii=0; ii<compIndices.length; ii++) {
                                fieldIndices.add(COSInteger.create(compIndices[ii]));
                            }
                            m_nodeAnnotField.cosGetDict().put(PDAFChoiceField.DK_I, fieldIndices);
                        } else {
                            // For a single-select field, any /I entry left from before is removed.
                            m_nodeAnnotField.cosRemoveField(PDAFChoiceField.DK_I);                            
                        }
                        // The appearance is cleared only after the value and /I are both updated.
                        clearAppearance();
                    }
                });
            }
        });
    }
    
}
