/*
 * Holds the editor's print method, autolaunch flag, default scanner and scan paper size, and moves
 * them to and from an AppPreferences store under four fixed keys. Instances come only from load,
 * which starts from the field defaults and replaces each one whose key is present and readable.
 * store writes them back.
 */
package com.galdalix.deskpdf.preferences;

import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.image.PrintObjectCache;

public class Preferences
{
   private static final String PRINT_METHOD_KEY  = "PrintMethod";
	private static final String AUTOLAUNCH_KEY = "AutoLaunchConvertedFile";
	private static final String SCANNER_SOURCE_KEY = "ScanDefaultSource";
	private static final String PAPER_SIZE_KEY = "ScanPaperSize";

	public final PrintObjectCache.PrintMethod getPrintMethod()
	{
   	return m_printMethod;
	}

	public final void setPrintMethod( PrintObjectCache.PrintMethod printMethod )
	{
		m_printMethod = printMethod;
	}

	public final boolean isAutolaunchConverted()
	{
		return m_autolaunchConverted;
	}

	public final void setAutolaunchConverted( boolean autolaunchConverted )
	{
		m_autolaunchConverted = autolaunchConverted;
	}

	public final String getDefaultPaperSize()
	{
		return m_defaultPaperSize;
	}

	public final void setDefaultPaperSize( String defaultPaperSize )
	{
		m_defaultPaperSize = defaultPaperSize;
	}

	public final String getDefaultScanner()
	{
		return m_defaultScanner;
	}

	public final void setDefaultScanner( String defaultScanner )
	{
		m_defaultScanner = defaultScanner;
	}

	/**
	 * A missing key keeps its default. An unknown print method name makes valueOf throw, and that
	 * value is ignored. Any autolaunch text other than "true" (case ignored) reads as false.
	 */
	public static Preferences load( AppPreferences prefs )
   {
		Preferences result = new Preferences();

		String pm = prefs.get( PRINT_METHOD_KEY );
	  	if ( pm != null )
	   {
			try
	  		{
	      	result.m_printMethod = PrintObjectCache.PrintMethod.valueOf( pm );
	  		}
				catch (IllegalArgumentException e)
			{
	  		}
	   }
		String al = prefs.get( AUTOLAUNCH_KEY );
	  	if ( al != null )
	   {
			try
	  		{
				result.m_autolaunchConverted = Boolean.valueOf( al ).booleanValue();
	  		}
				catch (IllegalArgumentException e)
			{
	  		}
	   }
		String s = prefs.get( SCANNER_SOURCE_KEY );
		if ( s != null )
			result.setDefaultScanner( s );
		s = prefs.get( PAPER_SIZE_KEY );
		if ( s != null )
			result.setDefaultPaperSize( s );

		return result;
  	}

   public final void store( AppPreferences prefs )
   {
   	// Stored by enum name so that load can rebuild it with valueOf.
   	prefs.set( PRINT_METHOD_KEY, m_printMethod.name() );
		prefs.set( AUTOLAUNCH_KEY, Boolean.toString( m_autolaunchConverted ) );
		// AppPreferences cannot store an empty value (the encrypter refuses it); an empty one stays unset.
		if ( !m_defaultScanner.isEmpty() )
			prefs.set( SCANNER_SOURCE_KEY, m_defaultScanner );
		if ( !m_defaultPaperSize.isEmpty() )
			prefs.set( PAPER_SIZE_KEY, m_defaultPaperSize );
   }

  	/**
  	 * These defaults hold when load finds no stored value: AutoDetect, autolaunch on, and no
  	 * scanner or paper size.
  	 */
  	private PrintObjectCache.PrintMethod m_printMethod = PrintObjectCache.PrintMethod.AutoDetect;
	private String m_defaultScanner = "";
	private String m_defaultPaperSize = "";
   private boolean m_autolaunchConverted = true;

	private Preferences()
 	{
	}
}
