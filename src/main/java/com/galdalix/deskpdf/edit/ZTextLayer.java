/*
 * Markup layer at z order 5, after the word layer (1) and before highlights (6).
 */
package com.galdalix.deskpdf.edit;

public class ZTextLayer extends ZLayerWidget
{
    public ZTextLayer(PageScene scene)
    {
        super(scene);
    }

    @Override
    public int getZOrder()
    {
        return 5;
    }

    @Override
    public boolean isMarkup()
    {
        return true;
    }
}
