/*
 * Non-markup layer at z order 10, between ink (9) and stamp (12).
 */
package com.galdalix.deskpdf.edit;

public class ZLinkLayer extends ZLayerWidget {
    
    public ZLinkLayer(PageScene scene) {
        super(scene);
    }

    @Override
    public int getZOrder() {
        return 10;
    }
}
