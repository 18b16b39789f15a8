/*
 * Supplies an icon plus a separate icon for the selected state.
 */
package com.galdalix.deskpdf.dnd;

import javax.swing.Icon;

public interface IHasIcon
{
   Icon getIcon();
   Icon getSelectionIcon();
}
