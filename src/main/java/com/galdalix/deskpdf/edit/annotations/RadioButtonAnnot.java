/*
 * Presents a PDF radio-button widget annotation as a Swing JRadioButton on the page scene. The
 * button starts selected when the annotation's appearance state is set and is not Off. A click is
 * wrapped in an IReaderAllowedChangeOperation run by the PageScene, which stores the chosen state
 * name on the field's logical root and passes it to GroupedWidgetHelper.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.IReaderAllowedChangeOperation;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.pd.PDAFButtonField;
import de.intarsys.pdf.pd.PDAcroFormField;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDWidgetAnnotation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

import org.netbeans.api.visual.widget.Scene;

public class RadioButtonAnnot extends BaseWidgetAnnotation implements AnnotationInterface, IGroupedWidget 
{
    public RadioButtonAnnot(Scene scene, BaseAnnotationNode node, PDWidgetAnnotation pdAnnot, PDAFButtonField pdField)
    {
        super(scene, node, new JRadioButton());
        this.annot = pdAnnot;
        this.annotField = pdField;
        
        m_component = (JRadioButton) this.getComponent();
        
        m_component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        m_component.setSelected(annot.getAppearanceState() != null && !annot.getAppearanceState().equals(COSName.constant("Off"))); 
        // A white background is made transparent so the page beneath shows through.
        if ((m_component.getBackground() != null) && m_component.getBackground().equals(Color.WHITE))
            m_component.setOpaque(false);
        
        m_component.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent ee) 
            {
                PageScene pageScene = ((PageScene) RadioButtonAnnot.this.getScene());
                
                // forward the change to the PageScene
                pageScene.execute(new IReaderAllowedChangeOperation() 
                {
                    public final void perform()
                    {
                        // Swing has already toggled the button before this listener runs.
                        // The on value is the first appearance state that is not Off. It falls
                        // back to Yes when there is none.
                        COSName newValue = COSName.constant("Yes");                        

                        // For example, appearance states Off and Choice2 give Choice2, while
                        // states holding only Off leave Yes.
                        for (Object nn : annot.getAppearanceStates())
                        {                            
                            if (!nn.equals(COSName.constant("Off")))
                            {
                                newValue = (COSName) nn;
                                break;
                            }
                        }

                        // try and turn a selected radio button off
                        if (!isSelected())
                        {
                            // Unselecting is refused when the field's NoToggleOff flag is set: the
                            // button is turned back on and the on value is kept; otherwise Off is
                            // written.
                            if (annotField.getFieldFlags().isNoToggleOff())
                                setSelected(true);
                            else
                                newValue = COSName.constant("Off");
                        }

                        // The new value is stored on the field's logical root, not on this
                        // widget's own field.
                        PDAcroFormField rootField = annotField.getLogicalRoot();
                        rootField.cosSetValue(newValue);

                        GroupedWidgetHelper.setValue(RadioButtonAnnot.this, annotField, newValue);
                    }                            
                });
            }
        });
    }
    
    public final PDAnnotation getAnnotation() 
    {
        return this.annot;
    }

    public final boolean isSelected() 
    {
        return this.m_component.isSelected();
    }

    /**
     * Skips the call when the state already matches, so an unchanged state does not touch the
     * button.
     */
    public final void setSelected(boolean selected)
    {
        if (selected != this.isSelected())
            this.m_component.setSelected(selected);
    }
    
    /**
     * Scale that fits the button's minimum size into twice the node's size, taking the smaller of
     * the two axis ratios. For a 10x8 node and a 20x20 minimum size: horizontal 20/20 = 1.0,
     * vertical 16/20 = 0.8, result 0.8. A zero minimum width or height returns 1.
     */
    public double getComponentScale()
    {
        float scale = 1;
        Dimension minimumSize = getComponent().getMinimumSize();

        if (0 < minimumSize.width && 0 < minimumSize.height)
        {
            float horzScale = (scale * node.getWidth() * 2) / minimumSize.width;
            float vertScale = (scale * node.getHeight() * 2) / minimumSize.height;

            scale = (horzScale < vertScale) ? horzScale : vertScale;
        }

        return scale;
    }      
    
    private PDWidgetAnnotation annot;
    private PDAFButtonField annotField;
    private JRadioButton m_component;
}
