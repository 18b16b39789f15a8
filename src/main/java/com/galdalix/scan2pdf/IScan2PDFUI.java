/*
 * Declares UI hooks for switching trial mode and reporting the last file saved successfully.
 */
package com.galdalix.scan2pdf;

import java.io.File;

public interface IScan2PDFUI {
  
  public void setTrial(boolean trial);
  
  public File getLastSuccessfullySavedFile();
  
}
