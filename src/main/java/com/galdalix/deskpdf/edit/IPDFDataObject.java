/*
 * Contract for a loaded PDF document as the editor sees it. It gives access to its editor
 * component, page count and underlying PDDocument, and covers applying security, inserting and
 * deleting pages, reloading native pages, sending a pages-updated event and closing.
 */
package com.galdalix.deskpdf.edit;

import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDPageNode;

import java.util.Collection;
import java.util.List;

public interface IPDFDataObject {

    public DocEditComponent getDocEditComponent();

    public boolean isClosing();

    public PDFDataObject.SetRoleToOwnerResult applySecurity();

    public int getPageCount();

    public PDDocument pdGetDoc();

    public void insertNodeAfter(int insertAfterPageNumber, PDPageNode node);

    public void insertPages(List<PDFPageNumber> pagesAsTheyExistNow);

    public void deletePages(Collection<PDPage> pagesAsTheyExistNow);

    public void reloadNativePages();

    public void sendDocPagesUpdatedEvent();

    public void close();

}
