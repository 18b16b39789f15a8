/*
 * Declares a single query that returns scan data sources as an array of strings.
 */
package com.galdalix.scan2pdf;

public interface IScanPDFBridge {
  
	public String[] getScanDataSources();
	
}
