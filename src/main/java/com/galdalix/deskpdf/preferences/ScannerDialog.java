/*
 * Lets the user pick a scanner and paper size and start a scan, reporting progress through a
 * callback interface. The lists are filled from the scan bridge and preselected from the shared
 * Preferences. Pressing Scan saves the choices into Preferences and AppPreferences, then hands
 * this dialog to the callback's onDoScan. The scanning side then uses getScanner,
 * getDefaultPageSize, setStatus and the started, ended and close methods; the last three queue
 * their widget changes on the Swing event thread.
 */
package com.galdalix.deskpdf.preferences;

import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.common.util.Util;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.deskpdf.edit.actions.EditorPreferencesAction;
import com.galdalix.scan2pdf.IScanPDFBridge;
import com.galdalix.scan2pdf.PageSize;
import com.galdalix.scan2pdf.PaperSizeSelector;
import com.galdalix.studiostub.IScannerCallback;
import com.galdalix.studiostub.IScannerDialog;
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
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.VerticalLayout;

/**
 * Dialog for choosing a scanner and paper size and starting a scan.
 */
public class ScannerDialog extends TitleAreaDialog implements IDialog, IScannerDialog
{
	public ScannerDialog( JFrame parent, AppPreferences prefs, Preferences editorPreferences, IScannerCallback scannerCallback )
	{
		super( parent, null );

		m_prefs = prefs;
		m_editorPreferences = editorPreferences;
		m_scannerCallback = scannerCallback;

		// Same icon lookup as the preferences dialog: the last 48-pixel-wide parent icon, or null
		// if there is none.
		List<java.awt.Image> images = parent.getIconImages();
		for ( Image image : images )
   	{
   		int width = image.getWidth( null );
      	if ( width == 48 )
      		m_appIcon = new ImageIcon( image );
   	}

		String title = ModuleLifecycle.getAppName();
		create( title + " Scan Pages" );

	  	// Fixed size, because every row here is always added.
	  	this.setSize( new Dimension( 320, 290 ) );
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

	/**
	 * Returns the trimmed stored scanner. When it is blank or the "-" marker,
	 * EditorPreferencesAction runs first and the value is read again, so whatever that action left
	 * in the shared Preferences is used. If it is still blank or "-", the result is null.
	 */
	public final String getScanner()
	{
		String defaultScanner = m_editorPreferences.getDefaultScanner().trim();
		if ( Util.isBlank( defaultScanner ) || defaultScanner.equals( "-" ) )
		{
			// pop up preferences dialog
			new EditorPreferencesAction().actionPerformed( null );

			defaultScanner = m_editorPreferences.getDefaultScanner().trim();
			if ( Util.isBlank( defaultScanner ) || defaultScanner.equals( "-" ) )
				return null;
		}
		return defaultScanner;
	}

	/**
	 * Taken from the on-screen selector rather than from the stored preference string.
	 */
	public final PageSize getDefaultPageSize()
	{
		return m_paperSize.getPageSize();
	}

	/**
	 * Queued with invokeLater so a thread other than the event thread can call it. The bar spins
	 * and Scan stays disabled until onScanningEnded re-enables it.
	 */
	public final void onScanningStarted()
	{
		SwingUtilities.invokeLater(
			new Runnable()
			{
				@Override
				public final void run()
				{
					m_progressBar.setIndeterminate( true );
					m_scanButton.setEnabled( false );
				}
			}
		);
	}

	public final void onScanningEnded()
	{
		SwingUtilities.invokeLater(
			new Runnable()
			{
				@Override
				public final void run()
				{
					m_progressBar.setIndeterminate( false );
					m_scanButton.setEnabled( true );
				}
			}
		);
	}

	@Override
	public final void setStatus( String msg )
	{
		 // Null or empty text shows a single space, so the status label keeps a line of text
		 // instead of going empty.
		 if ( msg == null || msg.isEmpty() )
		 	m_status.setText( " " );
		 else
		 	m_status.setText( msg );
 	}

	/**
	 * Only hides the window; disposal through DISPOSE_ON_CLOSE applies to a user close, not to
	 * this call.
	 */
	public final void close()
	{
		SwingUtilities.invokeLater(
			new Runnable()
			{
				@Override
				public final void run()
				{
					setVisible( false );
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
		// Unlike PreferencesDialog, these rows are added whether or not a scan bridge exists;
		// without one, the scanner list stays empty.
		labelsPanel.add( l = new JLabel("Scanner:"), BorderLayout.WEST );
	   fieldsPanel.add( m_scanSource );
	   l.setLabelFor( m_scanSource );

		labelsPanel.add( l = new JLabel("Scan Paper Size:"), BorderLayout.WEST );
	   fieldsPanel.add( m_paperSize );
	   l.setLabelFor( m_paperSize );

 		parent.add( printPanel );
 		parent.add( new JLabel( " " ) );
		// The bar stays idle until onScanningStarted makes it indeterminate.
		parent.add( m_progressBar );

 		JPanel buttons = new JPanel();
 		parent.add( buttons );

 		buttons.setLayout( new FlowLayout( FlowLayout.CENTER, 10, 10 ) );
 		JPanel sub = new JPanel();
 		sub.setLayout( new FlowLayout( FlowLayout.CENTER, 10, 10 ) );
 		buttons.add( sub );
 		// Scan is the default button, so pressing Enter starts a scan.
 		m_scanButton = createButton( sub, "&Scan" );
 		getRootPane().setDefaultButton( m_scanButton );

 		m_scanButton.addActionListener(
 			new ActionListener()
 			{
 				@Override
				public final void actionPerformed( ActionEvent e )
 				{
 					scan();
 				}
 			}
 		);

 		JButton b = createButton( sub, "&Cancel" );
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

 		parent.add( m_status );

      // Runs after the widgets are added so it can fill and preselect them.
      populate();
	}

	private JLabel     m_headline = new JLabel();
	private ImageIcon  m_appIcon;
	private JComboBox  m_scanSource = new JComboBox();
	private JProgressBar m_progressBar = new JProgressBar();
	private PaperSizeSelector  m_paperSize = new PaperSizeSelector();
   private JLabel m_status = new JLabel( "Press [Scan] to Begin", JLabel.CENTER );
   private JButton m_scanButton;
	private AppPreferences m_prefs;
	private Preferences m_editorPreferences;
	private IScannerCallback m_scannerCallback;

  	private void updateHeadline()
   {
  		ModuleLifecycle.getAppName();
  		String supp  = "<p>&nbsp;</p>";

  		String text = "<html><body><h3>&nbsp;&nbsp;Scan Pages </h3><p>&nbsp;&nbsp;&nbsp;Select your scanner, then press <b>[Scan]</b>.";
  		text += supp
  			+ "</body></html>";
  		m_headline.setText( text );
  	}

   private void populate()
  	{
		IScanPDFBridge sb = ModuleLifecycle.getScanPDFBridge();
		if ( sb != null )
		{
			String[] scanSources = sb.getScanDataSources();
			// Same listing rule as PreferencesDialog: one placeholder for zero sources, the lone
			// name for one source, and "<select scanner>" ahead of several.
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

   	// Exact text match against the stored scanner. With no match, such as for "-", the first item
   	// stays selected.
   	for ( int i = 0; i < m_scanSource.getItemCount(); i++ )
		{
			if ( m_scanSource.getItemAt( i ).toString().equals( m_editorPreferences.getDefaultScanner() ) )
			{
				m_scanSource.setSelectedIndex( i );
				break;
			}
		}

	   // Preselects the stored paper size string, which is empty until a size has been saved.
	   m_paperSize.setPageSize( m_editorPreferences.getDefaultPaperSize() );
  	}

  	private void scan()
  	{
  		// Placeholder items starting with "<" are saved as "-". getScanner then falls back to the
  		// preferences action instead of returning a placeholder name.
  		String scanner = m_scanSource.getSelectedItem().toString();
  		if ( scanner.startsWith( "<" ) )
     		m_editorPreferences.setDefaultScanner( "-" );
     	else
     		m_editorPreferences.setDefaultScanner( scanner );
     	m_editorPreferences.setDefaultPaperSize( m_paperSize.getSelectedItem().toString() );
     	// Choices are saved before onDoScan so that getScanner, which reads the Preferences
     	// object, sees the scanner just chosen.
     	m_editorPreferences.store( m_prefs );

     	m_scannerCallback.onDoScan( this );
   }


}
