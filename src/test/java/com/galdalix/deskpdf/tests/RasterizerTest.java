/*
 * Runs the command-line rasterizer on generated Letter pages and checks the JPEG files it leaves
 * next to the PDF. It checks their names, pixel sizes and colours, and how many files there are.
 * The pixel sizes follow from points × dpi / 72. One test asks for three sizes of pages 2 to 3,
 * the other for the exact cover size with a 90-degree rotation.
 */
package com.galdalix.deskpdf.tests;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.tools.locator.FileLocator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The command-line program writes JPEG images of the pages asked for, next to the PDF, at the
 * sizes its screen and thumbnail options set.
 */
public class RasterizerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each page is 612 x 792 points with its left half, x 0 to 306, filled red, so every image of
	 * a page has a red left half and a white right half.
	 */
	private File makePdf(int pages) throws Exception {
		File file = tmp.newFile("doc.pdf");
		PDDocument doc = PDDocument.createNew();
		for (int i = 0; i < pages; i++) {
			PDPage page = (PDPage) PDPage.META.createNew();
			doc.addPageNode(page);
			page.setMediaBox(new CDSRectangle(0, 0, 612, 792));
			CSCreator c = CSCreator.createNew(page);
			c.setNonStrokeColorRGB(1, 0, 0);
			c.penRectangle(0, 0, 306, 792);
			c.pathFillNonZero();
			c.close();
		}
		doc.save(new FileLocator(file), null);
		doc.close();
		return file;
	}

	private static BufferedImage read(File dir, String name) throws Exception {
		File f = new File(dir, name);
		assertTrue(name + " written; have " + Arrays.toString(dir.list()), f.isFile());
		return ImageIO.read(f);
	}

	@Test
	public void writesThePagesAskedForAtTheThreeSizes() throws Exception {
		File pdf = makePdf(3);
		File dir = pdf.getParentFile();
		// Letter 612x792 on 1024x768: cover 120 dpi, fit 70 dpi, thumb 100 high = 9 dpi
		Rasterizer.main(new String[] { "-pdfIn", pdf.getPath(), "-f", "2", "-l", "3", "-w", "1024", "-h", "768", "-t", "100" });
		for (String page : new String[] { "000002", "000003" }) {
			// A name is the PDF's base name, then x and the dpi with two decimals, the six-digit
			// page number, then r and the three-digit rotation; at 120 dpi, 612 × 120 / 72 = 1020
			// and 792 × 120 / 72 = 1320.
			BufferedImage cover = read(dir, "docx120.00-" + page + "r000.jpg");
			assertEquals(1020, cover.getWidth());
			assertEquals(1320, cover.getHeight());
			BufferedImage fit = read(dir, "docx70.00-" + page + "r000.jpg");
			// At 70 dpi the page is 612 × 70 / 72 = 595 by 792 × 70 / 72 = 770.
			assertEquals(595, fit.getWidth());
			assertEquals(770, fit.getHeight());
			BufferedImage thumb = read(dir, "docx9.00-" + page + "r000.jpg");
			// At 9 dpi the height is 792 × 9 / 72 = 99, hence the one-pixel tolerance around 100.
			assertEquals(100, thumb.getHeight(), 1);
			// the page is drawn: red left half, white right half
			int left = fit.getRGB(100, 385), right = fit.getRGB(500, 385);
			// x 100 lies in the red half (595 / 2 ≈ 297) and x 500 in the white half; red needs a
			// high red byte and a low blue byte, white a high blue byte.
			assertTrue(Integer.toHexString(left), (left >> 16 & 0xff) > 200 && (left & 0xff) < 60);
			assertTrue(Integer.toHexString(right), (right & 0xff) > 200);
		}
		// The folder holds doc.pdf plus three images each for pages 2 and 3: 1 + 2 × 3 = 7.
		assertEquals("no image of page 1: " + Arrays.toString(dir.list()), 7, dir.list().length);
	}

	@Test
	public void exactWritesOnlyTheCoverSizeAndRotationTurnsThePage() throws Exception {
		File pdf = makePdf(1);
		File dir = pdf.getParentFile();
		// The last page asked for, 5, lies beyond the single page, so only page 1 is drawn.
		Rasterizer.main(new String[] { "-pdfIn", pdf.getPath(), "-f", "1", "-l", "5", "-w", "1024", "-h", "768", "-exact", "-r", "90" });
		BufferedImage cover = read(dir, "docx120.00-000001r090.jpg");
		// The 90-degree turn swaps the sides of the 1020 x 1320 cover image.
		assertEquals(1320, cover.getWidth());
		assertEquals(1020, cover.getHeight());
		// Two entries: the PDF and its one cover image, with no fit or thumbnail image.
		assertEquals(Arrays.toString(dir.list()), 2, dir.list().length);
	}
}
