/*
 * Non-markup layer at z order 1, the lowest override, so it goes first.
 */
package com.galdalix.deskpdf.edit;

public class ZWordLayer extends ZLayerWidget
{
    public ZWordLayer(PageScene scene)
    {
        super(scene);
    }

    @Override
    public int getZOrder()
    {
        return 1;
    }
}
