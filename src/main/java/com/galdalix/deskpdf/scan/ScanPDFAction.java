/*
 * Runs a scan requested through the PDF edit bridge and hands the result to the editor as a new
 * PDF document. actionPerformed registers a callback; when the scanner dialog fires it, scan
 * disables the main window and starts a worker thread that acquires pages with Scanner, builds a
 * PDDocument with one image page each and saves it to a temporary file. On the Swing event thread
 * the document then goes to the bridge and the dialog closes five seconds later; whether the
 * worker succeeds or fails, the main window is re-enabled and the dialog is told scanning ended.
 */
package com.galdalix.deskpdf.scan;

import com.galdalix.common.exception.DDException;
import com.galdalix.scan2pdf.PageSize;
import com.galdalix.studiostub.IPDFEditBridge;
import com.galdalix.studiostub.IScannerCallback;
import com.galdalix.studiostub.IScannerDialog;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDImage;
import de.intarsys.pdf.pd.PDImageFactory;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.tools.file.TempTools;
import de.intarsys.tools.locator.FileLocator;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.openide.windows.WindowManager;

public final class ScanPDFAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        IPDFEditBridge bridge = ModuleLifecycle.getBridge();
        if (bridge == null)
            return;

        // Scanning starts only when the bridge calls onDoScan on this callback.
        bridge.wantScan(new MyScannerCallback());
    }

    private class MyScannerCallback implements IScannerCallback {

        public final void onDoScan(IScannerDialog scannerDialog) {
            scan(scannerDialog);
        }
    }

    // countries that use US page sizes by default
    private static final List<String> US_PAGE_SIZE_COUNTRIES =
            Arrays.asList( "US", "CA", "MX", "CO", "VE",
                           "AR", "CL", "PH");

    /**
     * Compares aspect ratios: the page-to-image width ratio divided by the height ratio must lie
     * strictly between 0.996 and 1.008. For a 600 × 800 page, a 1500 × 2000 image gives 0.4 / 0.4
     * = 1 and matches, while 1500 × 2100 gives 0.4 / 0.381 ≈ 1.05 and does not.
     */
    private static boolean matches(PageImage pageImage, PageSize ps) {
        // page sizes without a width never match
        if (ps.getWidth() == 0)
            return false;

        double wratio = (double)ps.getWidth();
        wratio /=  (double)pageImage.getOriginalWidth();

        double hratio = (double)ps.getHeight();
        hratio /=  (double)pageImage.getOriginalHeight();

        double ratio = wratio / hratio;
        boolean matches = 0.996 < ratio && ratio < 1.008;
        return matches;
    }


    /**
     * Tries the two sizes common for the default locale's country first, then every known size in
     * PageSize order, and falls back to US Legal or A4 when none matches the image's aspect ratio.
     */
    private static PageSize autoDetectPageSize(PageImage pageImage) {
        List<PageSize> shortList = new ArrayList<PageSize>();

        if (US_PAGE_SIZE_COUNTRIES.contains(Locale.getDefault().getCountry())) {
            shortList.add(PageSize.find("US Letter"));
            shortList.add(PageSize.find("US Legal"));
        }
        else {
            shortList.add(PageSize.find("A4"));
            shortList.add(PageSize.find("A3"));
        }

        for (PageSize ps : shortList)
            if (matches(pageImage, ps))
                return ps;

        for (PageSize ps : PageSize.getPageSizes())
            if (matches(pageImage, ps))
                return ps;

        if (US_PAGE_SIZE_COUNTRIES.contains(Locale.getDefault().getCountry()))
            return PageSize.find("US Legal");

        return PageSize.find("A4");
    }


    /**
     * Returns early, with no window changes, when the bridge is missing or the dialog has no
     * scanner selected.
     */
    private void scan(final IScannerDialog scannerDialog) {
        IPDFEditBridge bridge = ModuleLifecycle.getBridge();
        if (bridge == null)
            return;

        String input = scannerDialog.getScanner();
        if (input == null)
            return;

        final JFrame frame = (JFrame)WindowManager.getDefault().getMainWindow();

        bridge.hasOpenPDF();

        new Thread(new Runnable() {

            public final void run() {
                try {

                    Scanner scanner = new Scanner();

                    // acquire returns null when the named source is not found, or an empty array
                    // when nothing was captured; both end the worker, and the finally block still
                    // restores the UI.
                    final PageImage[] images = scanner.acquire(bridge, input);

                    if (images == null || images.length == 0)
                        return;

                    bridge.onScanStatus("Processing scanned pages...");

                    PDDocument doc = createDocument(scannerDialog, images);
                    if (doc == null)
                        return;

                    File temp = TempTools.createTempFile("ddpdf", ".pdf");
                    FileLocator locator = new FileLocator(temp);
                    // If saving fails, the temp file is removed before the error reaches the outer
                    // catch, which only prints it.
                    try {
                        doc.save(locator, null);
                        doc.close();
                    }
                    catch (IOException e) {
                        temp.delete();
                        throw new DDException(5, e);
                    }

                    // Editor updates run on the Swing event thread; a one-shot timer closes the
                    // dialog after 5000 ms.
                    SwingUtilities.invokeLater(new Runnable() {

                        public final void run() {
                            frame.setEnabled(true);

                            bridge.onScanStatus("Adding scanned pages....");
                            bridge.onInsertScannedImageFiles(doc);

                            Timer t = new Timer(5000, new ActionListener() {

                                public final void actionPerformed(ActionEvent e) {
                                    scannerDialog.close();
                                }
                            });
                            t.setRepeats(false);
                            t.start();
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Posted in every case, including early returns and exceptions, so the main
                    // window is re-enabled once the worker ends.
                    SwingUtilities.invokeLater(new Runnable() {
                        public final void run() {
                            frame.setEnabled(true);
                            scannerDialog.onScanningEnded();
                        }
                    });
                }
            }
        }).start();

        scannerDialog.onScanningStarted();
        frame.setEnabled(false);

        ((JDialog)scannerDialog).addWindowListener(new WindowAdapter() {

            public final void windowClosed(WindowEvent e) {
                frame.setEnabled(true);
                scannerDialog.onScanningEnded();
            }


            public final void windowClosing(WindowEvent e) {
                frame.setEnabled(true);
                scannerDialog.onScanningEnded();
            }
        });
    }


    /**
     * Builds a PDF with one page per scanned image, all sharing one page size: the dialog's
     * default or, if that has a zero width or height, the size detected from the first image
     * alone. Returns null for an empty array.
     */
    private PDDocument createDocument(IScannerDialog scannerDialog, PageImage[] pages) {
        if (pages.length == 0)
            return null;

        PDDocument doc = PDDocument.createNew();
        doc.setAuthor("Galdalix deskPDF Studio");
        doc.setCreator("Galdalix Studio Scanning Tool");
        doc.setProducer("Galdalix deskPDF PDF Engine");

        PageSize ps = scannerDialog.getDefaultPageSize();
        if (ps.getWidth() == 0 || ps.getHeight() == 0) {
            ps = autoDetectPageSize(pages[0]);
        }

        try {

            for (int i=0; i<pages.length; i++) {
                PageImage pi = pages[i];

                PDPage page = (PDPage)PDPage.META.createNew();
                doc.addPageNode(page);

                page.setMediaBox(new CDSRectangle(0, 0, ps.getWidth(), ps.getHeight()));


                CSCreator creator = CSCreator.createNew(page);
                PDImage image = PDImageFactory.getPDImage(pi.getFile().getAbsolutePath());

                Rectangle[] rects = new Rectangle[2];
                int rotation = 0;
                // Area and page are both the page size, so rects[0] covers the whole page and
                // rects[1] is the image fitted inside it, centred horizontally when the page is
                // relatively wider and otherwise full width at the top.
                UIHelper.calculateScaleRectangles(new Dimension(ps.getWidth(), ps.getHeight()),
                                                  new Dimension(ps.getWidth(), ps.getHeight()),
                                                  new Dimension(image.getWidth(), image.getHeight()),
                                                  rotation,
                                                  rects);

                AffineTransform transform = new AffineTransform();
                // rotation is 0 here, so only the first case runs; PDF's origin is bottom left, so
                // the y offset puts the image's top at the page top. A 1200 × 1200 image on a 600
                // × 800 page fits to 600 × 600 and is translated to (0, 200).
                switch (rotation) {
                    case 0:
                        transform.translate((double)rects[1].x,
                                            ps.getHeight() - (double)rects[1].getHeight());
                        break;
                    case 90:
                        transform.translate(ps.getWidth(),
                                            ps.getHeight() - (double)rects[1].getWidth());
                        break;
                    case 180:
                        transform.translate(ps.getWidth() - (double)rects[1].x,
                                            ps.getHeight());
                        break;
                    case 270:
                        transform.translate(0,
                                            ps.getHeight());
                        break;
                }

                transform.rotate(Math.toRadians(rotation));

                // An image XObject is painted into the unit square, so scaling by the rectangle's
                // size maps it onto rects[1]; getMatrix yields m00, m10, m01, m11, m02, m12, the
                // operand order of the PDF cm operator.
                transform.scale((double)rects[1].getWidth(), (double)rects[1].getHeight());

                double[] ds = new double[6];
                transform.getMatrix(ds);

                creator.transform((float)ds[0], (float)ds[1], (float)ds[2], (float)ds[3], (float)ds[4], (float)ds[5]);

                creator.doXObject(COSName.constant("img" + i), PDImageFactory.getPDImage(pi.getFile().getAbsolutePath()));

                creator.close();
            }

            return doc;
        }
        catch (IOException e) {
            throw new DDException(5, e);
        }
    }
}
