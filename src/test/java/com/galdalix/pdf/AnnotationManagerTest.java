/*
 * Runs AnnotationManager's main with the put and get actions on PDFs built on the fly in a
 * temporary folder, then checks what comes back. The put helper writes a two-page blank PDF and
 * the XML list, then calls main with or without -pdfOut. The round-trip test reads the result back
 * with get and matches the returned elements by type and value. Other tests capture standard
 * output or standard error by swapping System.out or System.err and restoring it in finally.
 * Output PDFs are opened with the intarsys library to inspect annotations and page content.
 */
package com.galdalix.pdf;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.tools.locator.FileLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static org.junit.Assert.*;

/**
 * The command-line program: put writes the annotations and form fields of an XML list into a PDF,
 * get reads them back as XML in the same vocabulary.
 */
public class AnnotationManagerTest {

	/**
	 * Each test gets a fresh folder. newFile throws if the name already exists, so put and
	 * noAnnotations can each run only once per test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Eight items: three annotations on page 1 and five fields on page 2. Page 2 exists only
	 * because put builds a two-page input. The two radios share the group "choice", and the hidden
	 * field has zero size.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<annotations sealId=\"seal-1\">\n"
			+ " <annotation type=\"text\" page=\"1\" text=\"A note\" textColor=\"#FFFF00\"><position x=\"400\" y=\"150\"/><dimension width=\"24\" height=\"24\"/></annotation>\n"
			+ " <annotation type=\"rect\" page=\"1\" borderColor=\"#FF0000\" stroke=\"2\" author=\"Tester\"><position x=\"72\" y=\"300\"/><dimension width=\"150\" height=\"80\"/></annotation>\n"
			+ " <annotation type=\"link\" page=\"1\" target=\"page://2\" stroke=\"0\"><position x=\"72\" y=\"500\"/><dimension width=\"120\" height=\"20\"/></annotation>\n"
			+ " <field type=\"textfield\" page=\"2\" fieldName=\"name\" value=\"Jane Doe\"><position x=\"72\" y=\"150\"/><dimension width=\"200\" height=\"24\"/></field>\n"
			+ " <field type=\"radio\" page=\"2\" group=\"choice\" value=\"one\" checked=\"false\"><position x=\"300\" y=\"200\"/><dimension width=\"16\" height=\"16\"/></field>\n"
			+ " <field type=\"radio\" page=\"2\" group=\"choice\" value=\"two\" checked=\"true\"><position x=\"330\" y=\"200\"/><dimension width=\"16\" height=\"16\"/></field>\n"
			+ " <field type=\"hidden\" page=\"2\" fieldName=\"secret\" value=\"42\"><position x=\"0\" y=\"0\"/><dimension width=\"0\" height=\"0\"/></field>\n"
			+ " <field type=\"submit\" page=\"2\" fieldName=\"send\" text=\"Send\" target=\"http://localhost/submit\"><position x=\"72\" y=\"350\"/><dimension width=\"80\" height=\"24\"/></field>\n"
			+ "</annotations>\n";

	/**
	 * Each page gets a 612 by 792 point media box and one stroked line at y 650, so its content
	 * stream is not empty. The file is returned so a call can be used inline as an argument.
	 */
	static File makePdf(File file, int pages) throws Exception {
		PDDocument doc = PDDocument.createNew();
		for (int i = 0; i < pages; i++) {
			PDPage page = (PDPage) PDPage.META.createNew();
			doc.addPageNode(page);
			page.setMediaBox(new CDSRectangle(0, 0, 612, 792));
			CSCreator c = CSCreator.createNew(page);
			c.penMoveTo(72, 650);
			c.penLineTo(540, 650);
			c.pathStroke();
			c.close();
		}
		doc.save(new FileLocator(file), null);
		doc.close();
		return file;
	}

	/**
	 * A null pdfOut leaves out -pdfOut altogether, which is how the standard output test gets the
	 * PDF written to System.out.
	 */
	private void put(File pdfOut) throws Exception {
		File in = makePdf(tmp.newFile("in.pdf"), 2);
		File xml = tmp.newFile("put.xml");
		Files.write(xml.toPath(), XML.getBytes(StandardCharsets.UTF_8));
		if (pdfOut == null) {
			AnnotationManager.main(new String[] { "-action", "put", "-pdfIn", in.getPath(), "-xmlPath", xml.getPath() });
		} else {
			AnnotationManager.main(new String[] { "-action", "put", "-pdfIn", in.getPath(), "-pdfOut", pdfOut.getPath(),
					"-xmlPath", xml.getPath() });
		}
	}

	/**
	 * Keys are type + ":" + value. A missing attribute reads as "" under DOM, so annotations key
	 * as "text:", "rect:" and "link:". A repeated key would overwrite an entry, so the later size
	 * check of 8 also shows that no two items collide. Only element children of the root are kept,
	 * which skips whitespace text nodes.
	 */
	private static Map<String, Element> byKey(File xml) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement()
				.getChildNodes();
		Map<String, Element> result = new HashMap<String, Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) nodes.item(i);
				result.put(e.getAttribute("type") + ":" + e.getAttribute("value"), e);
			}
		}
		return result;
	}

	@Test
	public void putThenGetGivesBackTheAnnotationsAndFields() throws Exception {
		File out = new File(tmp.getRoot(), "out.pdf");
		put(out);
		assertTrue(out.isFile());

		File got = new File(tmp.getRoot(), "got.xml");
		AnnotationManager.main(new String[] { "-action", "get", "-pdfIn", out.getPath(), "-xmlPath", got.getPath() });
		assertTrue("get writes its XML", got.isFile());
		Map<String, Element> items = byKey(got);
		// The key set is the failure message, showing which items came back.
		assertEquals(items.keySet().toString(), 8, items.size());

		Element note = items.get("text:");
		assertEquals("1", note.getAttribute("page"));
		assertEquals("A note", note.getAttribute("text"));
		Element rect = items.get("rect:");
		Element position = (Element) rect.getElementsByTagName("position").item(0);
		// The 0.01 tolerance accepts coordinates that get writes as decimals, such as "72.0".
		assertEquals(72f, Float.parseFloat(position.getAttribute("x")), 0.01f);
		assertEquals(300f, Float.parseFloat(position.getAttribute("y")), 0.01f);
		assertEquals("#FF0000", rect.getAttribute("borderColor"));
		assertEquals("page://2", items.get("link:").getAttribute("target"));

		assertEquals("2", items.get("textfield:Jane Doe").getAttribute("page"));
		assertEquals("name", items.get("textfield:Jane Doe").getAttribute("fieldName"));
		// The radio's group attribute is read back as fieldName.
		assertEquals("choice", items.get("radio:one").getAttribute("fieldName"));
		assertEquals("false", items.get("radio:one").getAttribute("checked"));
		assertEquals("choice", items.get("radio:two").getAttribute("fieldName"));
		assertEquals("true", items.get("radio:two").getAttribute("checked"));
		// The hidden field put in comes back with type textfield, so it is keyed "textfield:42".
		assertEquals("secret", items.get("textfield:42").getAttribute("fieldName"));
		Element submit = items.get("submit:");
		assertEquals("send", submit.getAttribute("fieldName"));
		assertEquals("Send", submit.getAttribute("text"));
		assertEquals("http://localhost/submit", submit.getAttribute("target"));

		// the submit target is a URL file specification, and the annotations of page 1 have appearances
		String pdf = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.contains("/FS /URL"));
		assertTrue("the author of a new markup annotation", pdf.contains("/T (Tester)"));
		// The file is reopened from disk, so the appearances checked below are the saved ones;
		// finally closes it even when an assertion fails.
		PDDocument doc = PDDocument.createFromLocator(new FileLocator(out));
		try {
			for (Object a : doc.getPageTree().getFirstPage().getAnnotations()) {
				assertNotNull(a + " has an appearance", ((de.intarsys.pdf.pd.PDAnnotation) a).getAppearance());
			}
		} finally {
			doc.close();
		}
	}

	@Test
	public void putWithoutPdfOutWritesThePdfToStandardOutput() throws Exception {
		// Restoring System.out in finally keeps a failure from leaving later output going into
		// this buffer. Autoflush true makes writes reach the buffer as they happen.
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			put(null);
		} finally {
			System.setOut(saved);
		}
		// ISO-8859-1 turns each byte into exactly one char, so binary PDF bytes cannot break the
		// header, trailer and /Subtype /Square checks. That subtype is what the rect annotation is
		// expected to produce.
		String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(text, text.startsWith("%PDF-"));
		assertTrue(text.trim().endsWith("%%EOF"));
		assertTrue(text.contains("/Subtype /Square"));
	}

	@Test
	public void putWithAWatermarkStampsEveryPage() throws Exception {
		// The watermark template has one page and the input has two. The empty annotation list
		// means only the watermark changes the pages.
		File template = makePdf(tmp.newFile("template.pdf"), 1);
		File out = new File(tmp.getRoot(), "marked.pdf");
		AnnotationManager.main(new String[] { "-action", "put", "-pdfIn", makePdf(tmp.newFile("blank.pdf"), 2).getPath(), "-pdfOut", out.getPath(),
				"-xmlPath", noAnnotations().getPath(), "-watermark", "Draft", "-watermarkPath", template.getPath() });
		PDDocument doc = PDDocument.createFromLocator(new FileLocator(out));
		try {
			// "Do" is the PDF operator that paints an XObject. Finding it in each page's content
			// shows that both pages were stamped, not just the first.
			for (int i = 0; i < 2; i++) {
				String content = new String(doc.getPageTree().getPageAt(i).getContentStream().toByteArray(), StandardCharsets.ISO_8859_1);
				assertTrue("page " + (i + 1) + ": " + content, content.contains("Do"));
			}
		} finally {
			doc.close();
		}
	}

	/**
	 * Makes an XML list with no items, so put adds no annotations or fields.
	 */
	private File noAnnotations() throws Exception {
		File xml = tmp.newFile("none.xml");
		Files.write(xml.toPath(), "<annotations/>".getBytes(StandardCharsets.UTF_8));
		return xml;
	}

	@Test
	public void putWithAWatermarkTemplateThatCannotBeReadSaysSo() throws Exception {
		File in = makePdf(tmp.newFile("plain.pdf"), 1);
		// The template file is never created, so reading it must fail.
		File template = new File(tmp.getRoot(), "missing.pdf");
		PrintStream saved = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true));
		try {
			AnnotationManager.main(new String[] { "-action", "put", "-pdfIn", in.getPath(), "-pdfOut", new File(tmp.getRoot(), "wm.pdf").getPath(),
					"-xmlPath", noAnnotations().getPath(), "-watermark", "Draft", "-watermarkPath", template.getPath() });
		} finally {
			System.setErr(saved);
		}
		String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		// The expected message ends with the template path exactly as it was passed on the command
		// line.
		assertTrue(text, text.contains("the watermark template cannot be read: " + template.getPath()));
	}
}
