/*
 * Declares the callback that receives a scanner dialog when a scan should run.
 */
package com.galdalix.studiostub;

public interface IScannerCallback {
  public void onDoScan(IScannerDialog scanDlg);
}
