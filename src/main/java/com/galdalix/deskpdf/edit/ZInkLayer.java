/*
 * Markup layer at z order 9, tied with the popup layer, so parentAddZLayerChild keeps those two in
 * insertion order.
 */
package com.galdalix.deskpdf.edit;

/**
 * Z-layer for Ink (free-hand) markup.
 */
public class ZInkLayer extends ZLayerWidget
{
    public ZInkLayer(PageScene scene)
    {
        super(scene);
    }

    @Override
    public int getZOrder()
    {
        return 9;
    }

    @Override
    public boolean isMarkup()
    {
        return true;
    }
}
