/*
 * Builds a preferences window that edits a shared Preferences object. It always shows the print
 * method, shows scanner and paper size only when a scan bridge exists, and shows the autolaunch
 * checkbox only in Studio mode. createDialogArea lays out the rows and then calls populate, which
 * fills the lists and selects the current values. OK runs commit, which copies the widgets back
 * into the Preferences object and stores it in AppPreferences.
 */
package com.galdalix.deskpdf.preferences;

import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.image.PrintObjectCache;
import com.galdalix.scan2pdf.IScanPDFBridge;
import com.galdalix.scan2pdf.PaperSizeSelector;
import com.galdalix.swingapp.widget.IDialog;
import com.galdalix.swingapp.widget.TitleAreaDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.util.OS;

/**
 * Dialog for editing the application preferences.
 */
public class PreferencesDialog extends TitleAreaDialog implements IDialog
{
	/**
	 * Display names indexed by PrintMethod ordinal, so there must be one entry per constant, in
	 * declaration order; populate and commit both treat the list index as the ordinal.
	 */
	private static final String[] PRINT_METHOD_STRINGS = { "Auto Detect", "Draw Text", "Flatten Page", "Quick Draft" };

	public PreferencesDialog( JFrame parent, AppPreferences prefs, Preferences editorPreferences )
	{
		super( parent, null );

		m_prefs = prefs;
		m_editorPreferences = editorPreferences;

		// Takes the parent's 48-pixel-wide icon for the headline. If several match, the last one
		// wins; if none match, the icon stays null. getWidth(null) gives -1 while the width is
		// unknown, so such images are skipped.
		List<java.awt.Image> images = parent.getIconImages();
		for ( Image image : images )
   	{
   		int width = image.getWidth( null );
      	if ( width == 48 )
      		m_appIcon = new ImageIcon( image );
   	}

		String title = ModuleLifecycle.getAppName();
		create( title + " Preferences" );

		// Height grows with the optional rows: 20 for the Studio-only checkbox and 135 for the
		// scanner rows. On macOS with both, the window is 370 by 365; elsewhere with only the
		// scanner rows it is 300 by 255.
		int offset = 0;
	  	if ( ModuleLifecycle.getCurrentMode () == ModuleLifecycle.Mode.Studio )
	  		offset += 20;

	  	IScanPDFBridge sb = ModuleLifecycle.getScanPDFBridge();
		if ( sb != null )
			offset += 135;

	  	if ( OS.isMacOSX() )
	  	{
	  		this.setSize( new Dimension( 370, 210 + offset ) );
	  	}
	  	else
	  	{
		  	this.setSize( new Dimension( 300, 120 + offset ) );
	  	}
		this.setLocationRelativeTo( null );

		setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );

		addWindowListener(
			new WindowAdapter()
			{
				@Override
				public final void windowClosing( WindowEvent we )
				{
					bye();
				}

				@Override
				public final void windowClosed( WindowEvent we )
				{
					bye();
				}

				private void bye()
				{
				}
			}
		);
	}

	@Override
	protected final void createDialogArea( JPanel parent )
	{
		JPanel head = new JPanel();
      parent.add(head);
      head.setLayout( new VerticalLayout( 25 ) );

      m_headline.setIcon( m_appIcon );
      m_headline.setBorder(new CompoundBorder( BorderFactory.createEtchedBorder(), new EmptyBorder(1, 30, 1, 1) ) );
  		updateHeadline();
      head.add( m_headline );

 		JPanel printPanel = new JPanel();
 		printPanel.setLayout( new BorderLayout(10, 10) );

 		JPanel labelsPanel = new JPanel();
 		labelsPanel.setLayout( new GridLayout( 0, 1, 5, 5 ) );
 		printPanel.add( labelsPanel, BorderLayout.WEST );
 		JPanel fieldsPanel = new JPanel();
 		fieldsPanel.setLayout( new GridLayout( 0, 1, 5, 5 ) );
 		printPanel.add( fieldsPanel, BorderLayout.CENTER );


 		JLabel l;
 		// Labels and fields go into two parallel one-column grids, so rows line up only while they
 		// are added in pairs.
 		labelsPanel.add( l = new JLabel("Printing Method:"), BorderLayout.WEST );
		fieldsPanel.add( m_printMethod );
		l.setLabelFor( m_printMethod );

		IScanPDFBridge sb = ModuleLifecycle.getScanPDFBridge();
		if ( sb != null )
		{
			labelsPanel.add( l = new JLabel("Scanner:"), BorderLayout.WEST );
		   fieldsPanel.add( m_scanSource );
		   l.setLabelFor( m_scanSource );

			labelsPanel.add( l = new JLabel("Scan Paper Size:"), BorderLayout.WEST );
		   fieldsPanel.add( m_paperSize );
		   l.setLabelFor( m_paperSize );
		}

 		parent.add( printPanel );
 		parent.add(new JLabel());

	  	// Created even when it is not shown, because populate and commit read it in every mode.
	  	m_autolaunchConverted = new JCheckBox( "Autolaunch Converted PDF File" );

		if ( ModuleLifecycle.getCurrentMode () == ModuleLifecycle.Mode.Studio )
		{
		 	parent.add( m_autolaunchConverted );
		 	parent.add(new JLabel());
		}

 		JPanel buttons = new JPanel();
 		parent.add( buttons );

 		buttons.setLayout( new FlowLayout( FlowLayout.CENTER, 10, 10 ) );
 		JPanel sub = new JPanel();
 		sub.setLayout( new FlowLayout( FlowLayout.CENTER, 10, 10 ) );
 		buttons.add( sub );
 		// OK calls commit to save the widgets into the Preferences and store them, then hides the
 		// window; Cancel only hides it, leaving the Preferences object unchanged.
 		JButton b = createButton( sub, "OK" );
 		getRootPane().setDefaultButton( b );

 		b.addActionListener(
 			new ActionListener()
 			{
 				@Override
				public final void actionPerformed( ActionEvent e )
 				{
 					commit();
 					setVisible( false );
 				}
 			}
 		);

 		b = createButton( sub, "&Cancel" );
 		b.addActionListener(
 			new ActionListener()
 			{
 				@Override
				public final void actionPerformed( ActionEvent e )
 				{
 					setVisible( false );
 				}
 			}
 		);

      // Must come last: it fills the combo boxes added above and reads the checkbox created just
      // before.
      populate();
	}

	private JLabel     m_headline = new JLabel();
	private ImageIcon  m_appIcon;
	private JComboBox  m_printMethod = new JComboBox();
	private JComboBox  m_scanSource = new JComboBox();
	private PaperSizeSelector  m_paperSize = new PaperSizeSelector();
	private JCheckBox m_autolaunchConverted;
	private AppPreferences m_prefs;
	private Preferences m_editorPreferences;

  	private void updateHeadline()
   {
  		String title = ModuleLifecycle.getAppName();
  		String supp  = "<p>&nbsp;</p>";

  		String text = "<html><body><h3>&nbsp;&nbsp;" + title + " Preferences</h3><p>&nbsp;&nbsp;&nbsp;Customize how " + title + " works.";
  		text += supp
  			+ "</body></html>";
  		m_headline.setText( text );
  	}

   private void populate()
  	{
   	// One entry per PrintMethod in ordinal order, so each item index equals its constant's
   	// ordinal.
   	for( PrintObjectCache.PrintMethod pm : PrintObjectCache.PrintMethod.values() )
   	{
   		m_printMethod.addItem( PRINT_METHOD_STRINGS[pm.ordinal()] );
   	}
		IScanPDFBridge sb = ModuleLifecycle.getScanPDFBridge();
		if ( sb != null )
		{
			// Zero sources give a single placeholder, and one source is listed alone and so is
			// selected by default. Several sources get "<select scanner>" first, so no real
			// scanner is picked without a choice.
			String[] scanSources = sb.getScanDataSources();
			if ( scanSources.length == 0 )
			{
				m_scanSource.addItem( "<no scanners detected>" );
			}
			else if ( scanSources.length == 1 )
			{
				m_scanSource.addItem( scanSources[0] );
			}
			else
			{
				m_scanSource.addItem( "<select scanner>" );
				for ( String ss : scanSources )
					m_scanSource.addItem( ss );
			}
		}

   	m_printMethod.setSelectedIndex( m_editorPreferences.getPrintMethod().ordinal() );

   	if ( sb != null )
   	{
   		// Selects the stored scanner by exact text match. If nothing matches, such as for the
   		// stored "-" marker, the first item stays selected.
   		for ( int i = 0; i < m_scanSource.getItemCount(); i++ )
   		{
   			if ( m_scanSource.getItemAt( i ).toString().equals( m_editorPreferences.getDefaultScanner() ) )
   			{
   				m_scanSource.setSelectedIndex( i );
   				break;
   			}
   		}
   		m_paperSize.setPageSize( m_editorPreferences.getDefaultPaperSize() );
   	}

   	m_autolaunchConverted.setSelected( m_editorPreferences.isAutolaunchConverted() );
  	}

  	private void commit()
  	{
   	// The selected index maps straight back to a PrintMethod because populate added items in
   	// ordinal order.
   	m_editorPreferences.setPrintMethod( PrintObjectCache.PrintMethod.values()[m_printMethod.getSelectedIndex()] );
   	m_editorPreferences.setAutolaunchConverted( m_autolaunchConverted.isSelected() );
   	// the scanner list is empty when no scan bridge is available
   	Object selectedScanner = m_scanSource.getSelectedItem();
   	if ( selectedScanner != null )
   	{
   		String scanner = selectedScanner.toString();
   		// Placeholder items start with "<" and are saved as "-", which ScannerDialog.getScanner
   		// treats the same as no scanner. When the list is empty, the stored scanner is left
   		// unchanged.
   		if ( scanner.startsWith( "<" ) )
   			m_editorPreferences.setDefaultScanner( "-" );
   		else
   			m_editorPreferences.setDefaultScanner( scanner );
   	}
   	// The paper size is copied from the selector even when its row was not added because no scan
   	// bridge exists.
   	m_editorPreferences.setDefaultPaperSize( m_paperSize.getSelectedItem().toString() );
   	// store skips the scanner and paper size while they are empty, so those keys are written only
   	// once they hold text.
   	m_editorPreferences.store( m_prefs );
   }

}
