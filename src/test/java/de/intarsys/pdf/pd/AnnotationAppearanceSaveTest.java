package de.intarsys.pdf.pd;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.cos.COSArray;
import de.intarsys.pdf.cos.COSFixed;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.tools.locator.ByteArrayLocator;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import static org.junit.Assert.*;
import org.junit.Test;

/**
 * Annotations made with the calls the tools make (tools_Text, tools_FreeText, tools_Ink,
 * DrawRectMakeHighlight, tools_Link, tools_Stamp) get their appearance from the save path's
 * docFillEmptyAnnotAppearances and come back after save and reload with subtype and /AP /N.
 */
public class AnnotationAppearanceSaveTest {

	private static PDDocument reload(PDDocument doc) throws Exception {
		ByteArrayLocator out = new ByteArrayLocator(null, "t", "pdf");
		doc.save(out, null);
		doc.close();
		return PDDocument.createFromLocator(new ByteArrayLocator(out.getBytes(), "t", "pdf"));
	}

	private static COSArray floats(float... values) {
		COSArray result = COSArray.create();
		for (float f : values) {
			result.add(COSFixed.create(f));
		}
		return result;
	}

	@Test
	public void eachToolAnnotationIsSavedWithItsAppearance() throws Exception {
		PDDocument doc = PDDocument.createNew();
		PDPage page = (PDPage) PDPage.META.createNew();
		page.setMediaBox(new CDSRectangle(0, 0, 600, 800));
		doc.addPageNode(page);

		PDTextAnnotation text = (PDTextAnnotation) PDTextAnnotation.META.createNew();
		text.setRectangle(new CDSRectangle(100, 700, 112, 720));
		text.setColor(new float[] {1, 1, 0});
		text.basicSetFlags(24);
		PDGaldalixAppearanceTools.annotSetBorderWidth(text, 0f);
		page.addAnnotation(text);

		PDFreeTextAnnotation free = (PDFreeTextAnnotation) PDFreeTextAnnotation.META.createNew();
		free.setRectangle(new CDSRectangle(100, 600, 300, 640));
		free.setContents("Typed words");
		page.addAnnotation(free);
		PDGaldalixAppearanceTools.DefaultAppearance da = PDGaldalixAppearanceTools.annotCreateDefaultAppearance(free);
		PDGaldalixAppearanceTools.annotSetFont(free, da, 1, 18f);
		da.setNonStrokeColor(Color.RED);
		PDGaldalixAppearanceTools.annotSetDefaultAppearance(free, da);
		PDGaldalixAppearanceTools.annotSetBorderWidth(free, 0f);

		PDInkAnnotation ink = (PDInkAnnotation) PDInkAnnotation.META.createNew();
		ink.setRectangle(new CDSRectangle(300, 300, 400, 350));
		COSArray stroke = floats(305, 305, 350, 345, 395, 305);
		COSArray inkList = COSArray.create();
		inkList.add(stroke);
		ink.cosGetDict().put(PDMarkupAnnotation.DK_InkList, inkList);
		ink.cosGetDict().put(PDAnnotation.DK_C, floats(0f, 0f, 1f));
		PDGaldalixAppearanceTools.annotSetBorderWidth(ink, 2f);
		page.addAnnotation(ink);

		PDHighlightAnnotation high = (PDHighlightAnnotation) PDHighlightAnnotation.META.createNew();
		high.setRectangle(new CDSRectangle(100, 500, 250, 515));
		high.cosGetDict().put(PDGaldalixAppearanceTools.DK_QuadPoints, floats(100f, 515f, 250f, 515f, 100f, 500f, 250f, 500f));
		high.setColor(new float[] {1, 1, 0});
		page.addAnnotation(high);

		PDLinkAnnotation link = (PDLinkAnnotation) PDLinkAnnotation.META.createNew();
		link.setRectangle(new CDSRectangle(100, 400, 200, 420));
		page.addAnnotation(link);

		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(5, 5, 30, 10);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		PDGaldalixStampAnnotation stamp = (PDGaldalixStampAnnotation) PDGaldalixStampAnnotation.META.createNew();
		stamp.setRectangle(new CDSRectangle(100, 200, 180, 240));
		page.addAnnotation(stamp);
		stamp.setImage("sig", png.toByteArray(), "png");

		for (PDAnnotation a : page.getAnnotations()) {
			a.cosGetDict().put(PDAnnotation.DK_P, page.cosGetObject()); // as the tools do
		}
		// the save path of PDFDataObject fills in what is missing
		PDGaldalixAppearanceTools.docFillEmptyAnnotAppearances(doc);

		// the free text's text colour is the colour its widget draws (BaseAnnotationNode.getBorderColor)
		assertEquals(Color.RED, PDGaldalixAppearanceTools.annotGetBorderColor(free, PDGaldalixAppearanceTools.annotGetDefaultAppearance(free)));

		PDDocument back = reload(doc);
		List<PDAnnotation> annots = back.getPageTree().getFirstPage().getAnnotations();
		Map<String, PDAnnotation> bySubtype = new HashMap<String, PDAnnotation>();
		for (PDAnnotation a : annots) {
			bySubtype.put(a.cosGetSubtype().stringValue(), a);
		}
		for (String subtype : new String[] {"Text", "FreeText", "Ink", "Highlight", "Link", "Stamp"}) {
			PDAnnotation a = bySubtype.get(subtype);
			assertNotNull(subtype + " missing after reload", a);
			if (!"Link".equals(subtype)) {
				assertNotNull(subtype + " has no /AP /N", a.cosGetField(COSName.constant("AP")).asDictionary().get(COSName.constant("N")).asStream());
			}
		}
		PDGaldalixAppearanceTools.DefaultAppearance daBack = PDGaldalixAppearanceTools.annotGetDefaultAppearance(bySubtype.get("FreeText"));
		assertEquals(Float.valueOf(18f), daBack.fontSize);
		assertEquals(Color.RED, daBack.getNonStrokeColor());
		back.close();
	}
}
