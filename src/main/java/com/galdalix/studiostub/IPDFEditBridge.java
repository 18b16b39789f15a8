/*
 * Declares hooks to check for an open PDF, request a scan, insert a scanned PDDocument and report
 * status.
 */
package com.galdalix.studiostub;

import de.intarsys.pdf.pd.PDDocument;

public interface IPDFEditBridge {
  public boolean hasOpenPDF();
  public void wantScan(IScannerCallback scannerCallback);
  public void onInsertScannedImageFiles(PDDocument pdfDoc);
  public void onScanStatus(String status);
}
