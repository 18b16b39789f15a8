/*
 * Markup layer at z order 20, above the link (10) and stamp (12) layers, so parentAddZLayerChild
 * places it after them.
 */
package com.galdalix.deskpdf.edit;

public class ZFreeTextLayer extends ZLayerWidget {

    public ZFreeTextLayer(PageScene scene) {
        super(scene);
    }

    @Override
    public int getZOrder() {
        return 20;
    }

    @Override
    public boolean isMarkup() {
        return true;
    }
}
