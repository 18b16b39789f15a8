/*
 * Declares the dialog a scan uses: chosen scanner, default page size, start and end notices,
 * status text and closing.
 */
package com.galdalix.studiostub;

import com.galdalix.scan2pdf.PageSize;

public interface IScannerDialog {
  public String getScanner();
  public PageSize getDefaultPageSize();
  public void onScanningStarted();
  public void onScanningEnded();
  public void setStatus(String status);
  public void close();
}
