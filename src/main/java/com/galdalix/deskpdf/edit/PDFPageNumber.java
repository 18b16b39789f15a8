/*
 * Holds a page with its number plus its media box, crop box and rotation, which are read once in
 * the constructor and then only returned by the getters.
 */
package com.galdalix.deskpdf.edit;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.pd.PDPage;

public class PDFPageNumber {

    private PDPage page;
    private int pageNumber;
    private CDSRectangle mediaBox;
    private CDSRectangle cropBox;
    private int rotate;

    /**
     * Package-private, so only code in this package creates instances.
     */
    PDFPageNumber(PDPage page, int pageNumber) {
        this.page = page;
        this.pageNumber = pageNumber;
        mediaBox = page.getMediaBox().copy();
        cropBox = page.getCropBox().copy();
        rotate = page.getRotate();
    }

    public final int getPageNumber() {
        return pageNumber;
    }

    public final PDPage getPage() {
        return page;
    }

    public final CDSRectangle getMediaBox() {
        return mediaBox;
    }

    public final CDSRectangle getCropBox() {
        return cropBox;
    }

    public final int getRotate() {
        return rotate;
    }
}
