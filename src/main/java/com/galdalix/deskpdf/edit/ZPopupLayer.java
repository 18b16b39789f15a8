/*
 * Non-markup layer at z order 9, tied with the ink layer.
 */
package com.galdalix.deskpdf.edit;

/**
 * Z-layer for popup widgets.
 */
public class ZPopupLayer extends ZLayerWidget
{
    public ZPopupLayer(PageScene scene)
    {
        super(scene);
    }

    @Override
    public int getZOrder()
    {
        return 9;
    }
}
