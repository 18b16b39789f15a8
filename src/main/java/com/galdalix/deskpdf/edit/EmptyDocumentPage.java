package com.galdalix.deskpdf.edit;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.pd.PDPage;

/**
 * The blank placeholder page that keeps a document from having no pages at all.
 */
public final class EmptyDocumentPage {

    /** US Letter, in points. */
    private static final float WIDTH = 612;
    private static final float HEIGHT = 792;

    public static PDPage createPage() {
        PDPage page = (PDPage) PDPage.META.createNew();
        page.setMediaBox(new CDSRectangle(0, 0, WIDTH, HEIGHT));
        return page;
    }

    private EmptyDocumentPage() {
    }
}
