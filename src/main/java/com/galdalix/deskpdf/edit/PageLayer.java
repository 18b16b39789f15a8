/*
 * A layer widget in the page scene whose constructor turns on clipping checks for painting.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.nodes.PageNode;

import org.netbeans.api.visual.widget.LayerWidget;

public final class PageLayer extends LayerWidget {

    public PageLayer(PDFDataObject pdfData, PageScene scene, PageNode pageNode) {
        super(scene);

        setCheckClipping(true);
    }
}
