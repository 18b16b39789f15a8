package de.intarsys.pdf.pd;

import de.intarsys.pdf.cds.CDSRectangle;
import java.awt.Color;
import static org.junit.Assert.*;
import org.junit.Test;

/**
 * A free text's text colour is the /DA fill colour, and that is the colour its widget draws
 * (BaseAnnotationNode.getBorderColor reads annotGetBorderColor). Saving each tool's annotation
 * with its appearance is covered by com.galdalix.deskpdf.edit.AnnotationToolsTest.
 */
public class AnnotationAppearanceSaveTest {

	@Test
	public void freeTextColourComesFromItsDefaultAppearance() throws Exception {
		PDDocument doc = PDDocument.createNew();
		PDPage page = (PDPage) PDPage.META.createNew();
		doc.addPageNode(page);
		PDFreeTextAnnotation free = (PDFreeTextAnnotation) PDFreeTextAnnotation.META.createNew();
		free.setRectangle(new CDSRectangle(100, 600, 300, 640));
		page.addAnnotation(free);
		PDGaldalixAppearanceTools.DefaultAppearance da = PDGaldalixAppearanceTools.annotCreateDefaultAppearance(free);
		PDGaldalixAppearanceTools.annotSetFont(free, da, 1, 18f);
		da.setNonStrokeColor(Color.RED);
		PDGaldalixAppearanceTools.annotSetDefaultAppearance(free, da);
		assertEquals(Color.RED, PDGaldalixAppearanceTools.annotGetBorderColor(free, PDGaldalixAppearanceTools.annotGetDefaultAppearance(free)));
		doc.close();
	}
}
