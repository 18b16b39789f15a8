/*
 * Adapts a bare PDDocument to IPDFDataObject when no viewer exists. It reports the document and
 * the page count taken at construction, while each editing or viewer call does nothing or returns
 * a fixed result.
 */
package com.galdalix.deskpdf.edit;

import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDPageNode;

import java.util.Collection;
import java.util.List;

/**
 * Minimal IPDFDataObject wrapping a plain PDDocument, without a viewer.
 */
public final class SimplePDFDataObject
    implements IPDFDataObject
{
    private PDDocument pdDoc;

    private int pageCount;

    public SimplePDFDataObject(final PDDocument pdDoc)
    {
        this.pdDoc = pdDoc;
        // The page count is read once here and is not updated later.
        pageCount = pdDoc.getPageTree().getCount();
    }

    @Override
    public final DocEditComponent getDocEditComponent()
    {
        // With no viewer there is no edit component, so callers receive null.
        return null;
    }

    @Override
    public final boolean isClosing()
    {
        return true;
    }

    @Override
    public final PDFDataObject.SetRoleToOwnerResult applySecurity()
    {
        // Reports success without touching the document.
        return PDFDataObject.SetRoleToOwnerResult.SUCCESS;
    }

    @Override
    public final int getPageCount()
    {
        return pageCount;
    }

    @Override
    public final PDDocument pdGetDoc()
    {
        return pdDoc;
    }

    @Override
    public final void insertNodeAfter(int pageNum, final PDPageNode pageTemplatePageNode)
    {
        // No active viewer - changes aren't possible.
    }

    @Override
    public final void insertPages(final List<PDFPageNumber> pages)
    {
        // No active viewer - changes aren't possible.
    }

    @Override
    public final void deletePages(final Collection<PDPage> pagesToDelete)
    {
        // No active viewer - changes aren't possible.
    }

    @Override
    public final void reloadNativePages()
    {
    }

    @Override
    public final void sendDocPagesUpdatedEvent()
    {
    }

    @Override
    public final void close()
    {
    }
}
