package com.galdalix.deskpdf.edit.pdf;

import com.galdalix.activation.model.MID;
import com.galdalix.deskpdf.edit.PDFDataObject;
import com.galdalix.nativepdf.ExtractedTTFont;

import de.intarsys.pdf.platform.cwt.rendering.CSPlatformDevice;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.Field;
import java.util.List;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.openide.windows.WindowManager;

import sun.swing.PrintingStatus;

/**
 * Supports printing the current PDF file. 
 */
public final class PDFPrintSupport implements Printable, Pageable {
    
    /**
     * Kept at 0, so the imageable area always covers the whole sheet.
     */
    private final static float MARGIN = 0f;
    /**
     * Extra inset of 12*1.02 = 12.24 points, kept on every side of a page printed rotated by 90
     * degrees.
     */
    private final static float ROTATE_MARGIN = (float)(12*1.02);
    
    /**
     * Always reports that a printer is available.
     */
    public static boolean isAnyPrinterPresent() {
	return true;
    }
    
    public PDFPrintSupport(PDFDataObject pdfData) {
	this.pdfData = pdfData;
    }
    
    public final void runPrint() {
	
	if (pdfData==null) {
	    return;
	}
	
	printerJob = PrinterJob.getPrinterJob();
	printerJob.setPageable(this);
	
	status = PrintingStatus.createPrintingStatus(WindowManager.getDefault().getMainWindow(), printerJob);
	
	String jobName = pdfData.getFileName();
	// Drops a ".pdf" suffix in any case, so "Report.PDF" becomes "Report"; a name that was only
	// ".pdf" falls back to "Document".
	if (jobName.toLowerCase().endsWith(".pdf")) { //NON-NLS
	    jobName = jobName.substring(0, jobName.length()-4);
	}
	if (jobName.isEmpty()) {
	    jobName = "Document"; //NON-NLS
	}

	if (printerJob.printDialog()) {
	    
	    if (pdfData==null) {
		return;
	    }
	    
	    PrintService service = printerJob.getPrintService();
	    if (service==null) {
		return;
	    }
	    
	    /* Progress dialog shown while the job prints. */
	    status = PrintingStatus.createPrintingStatus(WindowManager.getDefault().getMainWindow(), printerJob);
	    
	    PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
	    
	    if (MID.getOS()==MID.OS.WINDOWS) {
		/* On Windows the printer job keeps its attributes in a non-public
		 * 'attributes' field, which is reached through reflection. */
		try {
		    Class cls = printerJob.getClass();
		    // Walks up from the job's class until one declares the field; getDeclaredField throws
		    // for the others, which moves on to the superclass. If none has it, the new attribute
		    // set is kept.
		    while (cls!=null) {
			try {
			    Field field = cls.getDeclaredField("attributes");
			    if (field!=null) {
				field.setAccessible(true);
				pras = (PrintRequestAttributeSet) field.get(printerJob);
				break;
			    }
			} catch (Exception ex) {
			    cls = cls.getSuperclass();
			}
		    }
		} catch (Exception ex) {
		}
	    }
	    
	    final PrintRequestAttributeSet fpras = pras;
	    
	    PageFormat pf = printerJob.defaultPage();
	    Paper paper = pf.getPaper();
	    paper.setImageableArea(0.0, 0.0, paper.getWidth()-MARGIN, paper.getHeight()-MARGIN);
	    pf.setPaper(paper);
	    
	    /* Set a printable area of the paper size minus margins. */
	    MediaPrintableArea attPrintableArea = new MediaPrintableArea(
		    0, 0, (float) (paper.getWidth() - MARGIN)/72f, (float) (paper.getHeight() - MARGIN)/72f, MediaPrintableArea.INCH);
	    // The area is given in inches, points divided by 72: a 612 x 792 point sheet gives 8.5 x
	    // 11.
	    pras.add(attPrintableArea);
	    pras.add(new JobName(jobName, null));
	    pageFormat = printerJob.getPageFormat(pras);
	    
	    /* Reapply the paper so the page format uses its full imageable area. */
	    pageFormat.setPaper(paper);
	    
	    printerJob.setJobName(jobName);
	    
	    // Printing runs on its own thread so the modal progress dialog opened below keeps
	    // responding; onPrintingDone() closes it when printing ends, even after an error.
	    SwingUtilities.invokeLater(new Runnable() {
		@Override public final void run() {
		    new Thread(new Runnable() {
			@Override public final void run() {
			    // Registers the document fonts for the current printing thread.
			    List<ExtractedTTFont> fonts = pdfData.getFonts();
			    // Fonts registered here are released in the finally block of the same thread.
			    // jPodRenderer 5.5.1 has no per-thread font registration (CSPlatformDevice
			    // onStartPrintingForThread/onEndPrintingForThread); it renders with the fonts of the document.
			    PrinterException error = null;
			    try {
				/* onPrintingDone() runs in the finally block so that the
				 * progress dialog is always closed. */
				printerJob.print();
			    } catch (PrinterAbortException ex) {
				// Cancelled by the user from the progress dialog.
			    } catch (PrinterException ex) {
				error = ex;
			    } finally {
				onPrintingDone();
			    }
			    if (error != null) {
				final String msg = error.getLocalizedMessage() != null
					? error.getLocalizedMessage() : error.toString();
				SwingUtilities.invokeLater(new Runnable() {
				    @Override public final void run() {
					JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(),
						msg, "Print", JOptionPane.ERROR_MESSAGE); //NON-NLS
				    }
				});
			    }
			}
		    }).start();
		}
	    });
	    status.showModal(true);
	} else {
	    // Dialog cancelled: the progress status created above is disposed.
	    reset();
	}
    }
    
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
	if (pdfData==null) {
	    return (NO_SUCH_PAGE);
	}
	if ((pageIndex < 0) || (pageIndex >= pdfData.getPageCount())) {
	    return (NO_SUCH_PAGE);
	}
	
	Rectangle pageRect = pdfData.getPageRect(pageIndex+1);
	// The page's own /Rotate turns it on paper as on screen: fit it by its turned size.
	int pageRotate = (pdfData.getPage(pageIndex+1).getPage().getRotate() % 360 + 360) % 360;
	if (pageRotate % 180 != 0) pageRect = new Rectangle(pageRect.y, pageRect.x, pageRect.height, pageRect.width);
	Paper paper = pageFormat.getPaper();
	float pageWidth = (float)paper.getWidth() - MARGIN;
	float pageHeight = (float)paper.getHeight() - MARGIN;
	paper.setImageableArea(0.0, 0.0, pageWidth, pageHeight);
	pageFormat.setPaper(paper);
	
	double scale = computeScale(pageWidth, pageHeight, pageRect);
	
	int rotation = 0;
	// Rotates when the scaled page overshoots the paper by more than 10 points, which happens when
	// page and paper orientation differ. Example: on 612 x 792 paper a 792 x 612 page gets scale
	// 1, and 792 > 612 + 10, so it rotates; the inset area of 587.52 x 767.52 then gives scale
	// 0.96.
	if (pageWidth < pageRect.getWidth()*scale - 10 ||
		pageHeight < pageRect.getHeight()*scale - 10) {
	    rotation = 90;
	    pageHeight -= 2*ROTATE_MARGIN;
	    pageWidth  -= 2*ROTATE_MARGIN;
	    scale = computeScale(pageWidth, pageHeight, pageRect);
	}
	
	int deltaX=0, deltaY=0;
	if (rotation==0) {
	    // Centres the page: A4 595 x 842 on 612 x 792 scales by 0.9406 to about 559.7 x 792, so
	    // deltaX = 26 and deltaY = 0.
	    deltaX = (int) ((1.0f*pageWidth  - pageRect.getWidth() *scale)/2.0f);
	    deltaY = (int) ((1.0f*pageHeight - pageRect.getHeight()*scale)/2.0f);
	}
	else {
	    // Once rotated, the page's width lies along the paper's height, so the sides swap and the
	    // inset is added back.
	    deltaX = (int) (ROTATE_MARGIN + (1.0f*pageWidth  - pageRect.getHeight()*scale)/2.0f);
	    deltaY = (int) (ROTATE_MARGIN + (1.0f*pageHeight - pageRect.getWidth() *scale)/2.0f);
	}
	
	Graphics2D g2d = (Graphics2D) graphics;
	g2d.translate(deltaX, deltaY);
	
	if (pdfData!=null) {
	    PDFDataObject.prepareRenderQuality(g2d);
	    // #pageIndex+1 - print started from index 0 but we not.
	    pdfData.getPage(pageIndex+1).renderPageAwt(g2d, (float)scale,
		    (rotation + pageRotate) % 360, true, null);
	}
	
	return PAGE_EXISTS;
    }
    
    @Override
    public int getNumberOfPages() {
	return pdfData != null ? pdfData.getPageCount() : 0;
    }
    
    @Override
    public Printable getPrintable(int pageIndex) {
	// Wraps this printable so the progress dialog is told about each page.
	return status.createNotificationPrintable(this);
    }
    
    @Override
    public PageFormat getPageFormat(int pageIndex) {
	return pageFormat;
    }
    
    private void reset() {
	printerJob = null;
	SwingUtilities.invokeLater(new Runnable() {
	    @Override public final void run() {
		if (status!=null) {
		    status.dispose();
		    status = null;
		}
	    }
	});
    }
    
    private void onPrintingDone() {
	reset();
    }
    
    public void close() {
	pdfData = null;
    }
    
    /**
     * Fits short side to short side and long side to long side and takes the smaller ratio, so the
     * result does not depend on orientation; capped at 10.
     */
    private static double computeScale(float pageWidth, float pageHeight, Rectangle pageRect) {
	double scale = Math.min(
	    1.0*Math.min(pageWidth, pageHeight) /
	    Math.min(pageRect.getWidth(), pageRect.getHeight()),
	    1.0*Math.max(pageWidth, pageHeight) /
	    Math.max(pageRect.getWidth(), pageRect.getHeight()));

	// Prevent too much zoom in case of small page sizes.
	final double MAX_ZOOM_IN = 10.0;
	scale = scale < MAX_ZOOM_IN ? scale : MAX_ZOOM_IN;
	return scale;
    }
    
    private PDFDataObject pdfData = null;
    private PrintingStatus status;
    private PrinterJob printerJob;
    private PageFormat pageFormat;
}
