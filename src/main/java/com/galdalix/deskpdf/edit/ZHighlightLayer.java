/*
 * Markup layer at z order 6, which parentAddZLayerChild places after the text layer (5) and before
 * ink (9).
 */
package com.galdalix.deskpdf.edit;

/**
 * Z-layer for highlighter markup.
 */
public class ZHighlightLayer extends ZLayerWidget
{
    public ZHighlightLayer(PageScene scene)
    {
        super(scene);
    }

    @Override
    public int getZOrder()
    {
        return 6;
    }

    @Override
    public boolean isMarkup()
    {
        return true;
    }
}
