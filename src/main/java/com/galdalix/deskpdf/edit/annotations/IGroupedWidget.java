/*
 * Lets GroupedWidgetHelper read a sibling widget's annotation and change its selection.
 */
package com.galdalix.deskpdf.edit.annotations;

import de.intarsys.pdf.pd.PDAnnotation;

public interface IGroupedWidget
{
    public PDAnnotation getAnnotation();
    public boolean isSelected();
    public void setSelected(boolean selected);
}
