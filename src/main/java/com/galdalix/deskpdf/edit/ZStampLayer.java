/*
 * Non-markup layer at z order 12, below the free-text layer (20).
 */
package com.galdalix.deskpdf.edit;

/**
 * Z-layer for stamp markup.
 */
public class ZStampLayer extends ZLayerWidget
{
    public ZStampLayer(PageScene scene)
    {
        super(scene);
    }

    @Override
    public int getZOrder()
    {
        return 12;
    }
}
