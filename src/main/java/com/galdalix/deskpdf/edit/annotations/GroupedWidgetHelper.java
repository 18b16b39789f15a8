/*
 * Keeps the sibling widgets of a button field in step when one of them takes a new value. setValue
 * walks every annotation under the field's logical root and looks up each one's widget in the
 * scene's annotation-to-widget map. It skips annotations without a widget and the widget that
 * triggered the change.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.PageScene;

import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.pd.PDAFButtonField;
import de.intarsys.pdf.pd.PDAcroFormField;
import de.intarsys.pdf.pd.PDWidgetAnnotation;

import org.netbeans.api.visual.widget.Widget;

public class GroupedWidgetHelper
{
 //----------------------------------------------
 // Set Value
 //----------------------------------------------

 public static void setValue(IGroupedWidget groupedWidget,
                             PDAFButtonField button,
                             COSName newValue)
 {
  PDAcroFormField rootField = button.getLogicalRoot();

  PageScene scene = (PageScene) ((Widget)groupedWidget).getScene();
  for (Object mm : rootField.getAnnotations())
  {
   IGroupedWidget ww = scene.m_annotWidgetMap.get((PDWidgetAnnotation)mm);
   if (ww != null && ww != groupedWidget)
   {
    // With radios-in-unison set and a value other than Off, a sibling is selected exactly when one
    // of its appearance states equals the new value, so two widgets sharing that state turn on
    // together; in every other case each sibling is deselected.
    if (button.getFieldFlags().isRadiosInUnison() && !newValue.equals(COSName.constant("Off")))
    {
     boolean selected_b = false;
     for (Object nn : ww.getAnnotation().getAppearanceStates())
     {
      selected_b = selected_b || ((COSName)nn).equals(newValue);
     }
     ww.setSelected(selected_b);
    }
    else
    {
     ww.setSelected(false);                        
    }
   }
  }
 }

 private GroupedWidgetHelper() { }
}
