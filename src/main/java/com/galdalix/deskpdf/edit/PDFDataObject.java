package com.galdalix.deskpdf.edit;

import com.galdalix.activation.PromoDialog;
import com.galdalix.activation.model.Activation;
import com.galdalix.activation.model.Promotion;
import com.galdalix.activation.model.Promotions;
import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.edit.actions.CheckForUpdatesAction;
import com.galdalix.deskpdf.edit.actions.SaveAsAction;
import com.galdalix.deskpdf.edit.actions.TrialExpired;
import com.galdalix.deskpdf.edit.nodes.PageNode;
import com.galdalix.deskpdf.edit.pdf.PDFPrintSupport;
import com.galdalix.deskpdf.license.LicenseManager;
import com.galdalix.deskpdf.undo.DefaultSimpleUndoable;
import com.galdalix.deskpdf.undo.IUndoRedoManagerManager;
import com.galdalix.deskpdf.util.MissingOwnerPasswordException;
import com.galdalix.image.PrintObjectCache;
import com.galdalix.nativepdf.ExtractedTTFont;
import com.galdalix.nativepdf.NativePDF;
import com.galdalix.update.TaskDialogConfigurator;
import com.galdalix.update.Updater;
import org.oxbow.swingbits.dialog.task.TaskDialog;

import de.intarsys.cwt.awt.environment.CwtAwtGraphicsContext;
import de.intarsys.cwt.environment.IGraphicsContext;
import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.CSContent;
import de.intarsys.pdf.content.CSDeviceBasedInterpreter;
import de.intarsys.pdf.content.CSException;
import de.intarsys.pdf.content.CSTextDevice;
import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.cos.COSDocument;
import de.intarsys.pdf.cos.COSInfoDict;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.crypt.COSEncryption;
import de.intarsys.pdf.crypt.PermissionFlags;
import de.intarsys.pdf.crypt.StandardSecurityHandler;
import de.intarsys.pdf.crypt.SystemSecurityHandler;
import de.intarsys.pdf.encoding.Encoding;
import de.intarsys.pdf.font.PDFont;
import de.intarsys.pdf.font.PDFontType1;
import de.intarsys.pdf.font.PDFontType3;
import de.intarsys.pdf.font.PDGlyphs;
import de.intarsys.pdf.pd.PDAction;
import de.intarsys.pdf.pd.PDActionGoTo;
import de.intarsys.pdf.pd.PDActionURI;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDDestination;
import de.intarsys.pdf.pd.PDGaldalixAppearanceTools;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDExplicitDestination;
import de.intarsys.pdf.pd.PDForm;
import de.intarsys.pdf.pd.PDImage;
import de.intarsys.pdf.pd.PDLinkAnnotation;
import de.intarsys.pdf.pd.PDMarkupAnnotation;
import de.intarsys.pdf.pd.PDOutline;
import de.intarsys.pdf.pd.PDOutlineItem;
import de.intarsys.pdf.pd.PDOutlineNode;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDPageNode;
import de.intarsys.pdf.pd.PDPageTree;
import de.intarsys.pdf.pd.PDPopupAnnotation;
import de.intarsys.pdf.platform.cwt.rendering.CSPlatformRenderer;
import de.intarsys.pdf.st.EnumWriteMode;
import de.intarsys.pdf.st.STDocument;
import de.intarsys.tools.file.TempTools;
import de.intarsys.tools.locator.FileLocator;
import de.intarsys.tools.locator.ILocator;
import de.intarsys.tools.stream.StreamTools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.openide.LifecycleManager;
import org.openide.cookies.CloseCookie;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.loaders.SaveAsCapable;
import org.openide.nodes.Children;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbPreferences;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class PDFDataObject extends MultiDataObject implements IPDFDataObject{

    /** Set while the Save As prompt triggered on document open runs, so SaveAsAction targets the directory */
    public static final ThreadLocal<Boolean> SAVE_AS_DIRECTORY_OVERRIDE = new ThreadLocal<Boolean>();

    /** Live, current FileObject */
    private FileObject  fileObject;
    
    /** Cached filePath for the fileObject */
    private String      filePath        = null;

    /** Cached fileName for the fileObject */
    private String      fileName        = null;

    /** Used by quasi-headless operation mode to trigger save as prompt on open */
    private boolean initialPromptForSaveAsOnOpen;

    /** The node for this DataObject */
    private DataNode    dataNode        = null;

    /** the intarsys PDF SDK PDDocument object */
    private PDDocument  pdDoc           = null;
    
    /** is the current document dirty simply because of allowable "Reader" operations? */
    private boolean dirtySolelyBecauseOfAllowableReaderOperations;

    private NativePDF nativePDF;  // only valid for the current doc state
    private boolean loadingNativePDFFailed;  //  don't keep trying if we know it will fail
    private String openPassword = "";
    
    /**
     * true while the page tree holds only the empty placeholder page, which blocks Save and Save
     * As.
     */
    private boolean hasNoPages = false;
    
    /** temp file location for temp file that is used for native pdf work */
    private File tempDynaPDF;

    /** temp file location for working document */
    private File tempFilePath;

    /**
     * the display scale for all page images; by default it's 2. for documents with large pages this scale
     * is reduced when the pages are loaded. the page images returned from this class are in terms of this display scale.
     */
    public static final int PAGE_DISPLAY_SCALE = 2;
    /** generated tiles are in Java representation of the PDF dimensions */
    public static final float TILE_SCALE_MULTIPLIER = 1.0f;
    /** rendered page images are in terms of pageImageScale; re-initialized on page load */
    public float pageImageScale = PAGE_DISPLAY_SCALE;
    
    /** Current count of pages */
    private int pageCount = 0;
    
    /** Array of pages representing every page in the document (1-based) */
    private PageNode [] pages;
    
    /**
     * Lets loadPages() reuse the existing PageNode of a PDPage still in the tree.
     */
    private HashMap<PDPage, PageNode>   pageNodeLookup;

    /** Central log object */
    private static final Logger LOGGER = Logger.getLogger( "stderr" );

    /** The effective security level, encapsulating user/owner levels if present */
    private SecurityLevel    securityLevel = null;

    public static final int SECURITY_ROLE_OWNER = 1;
    public static final int SECURITY_ROLE_USER  = 2;
    /**
     * Stays owner for documents that are not encrypted; set to user in initialize() when the open
     * password is not the owner password.
     */
    private int securityRole = SECURITY_ROLE_OWNER;
    
    /** Constant for page thumbnail display width */
    public static final int PAGE_THUMBNAIL_WIDTH = 200;

    /** save support instance - added to the cookie set while the document is modified */
    PDFSaveSupport m_saveSupport = new PDFSaveSupport();
    
    /** current text search state */
    TextSearchSupport m_textSearchSupport = new TextSearchSupport();
    /** get current text search state */
    public TextSearchSupport getTextSearchSupport() {
        return m_textSearchSupport;
    }


    /** page thumbnail support */
    ThumbnailSupport m_thumbnailSupport = new ThumbnailSupport();
    /** get current page thumbnail support */
    public ThumbnailSupport getThumbnailSupport() {
        return m_thumbnailSupport;
    }

    BookmarkSupport m_bookmarkSupport = new BookmarkSupport();
    /** get current bookmark support */
    public BookmarkSupport getBookmarkSupport() {
        return m_bookmarkSupport;
    }


    /**
     * Polls every 500 ms. It is started in PDFOpenCookie.open() after initialize() succeeds and is
     * stopped and cleared in close().
     */
    Timer checkPDDocDirtyFlagTimer = new Timer(500, new ActionListener() {
        public final void actionPerformed(ActionEvent ee) {
            onTimer();
        }
    });


    private Notifier notifier = new Notifier();
     
    /** Page has been updated (rotation changed, etc.) */
    public static final int PAGE_UPDATED_EVENT         = 1;

    /** A new current page has been set, the page in the model has changed */
    public static final int CURRENT_PAGE_UPDATED_EVENT = 2;

    /** doc pages have been updated, pages deleted, number of doc pages changed */
    public static final int DOC_PAGES_UPDATED_EVENT    = 3;

    /** document will save doc, must prepare doc */
    public static final int DOC_WILL_SAVE              = 4;

    /** document has finished loading pages */
    public static final int DOC_LOADED_PAGES           = 5;
    
    /** The app mode just changed */
    public static final int APP_MODE_CHANGED_EVENT = 6;

    /** add listener for this object */
    public void addListener(Notifier.Listener ll) {
        assert isValid(): "invalid PDFDataObject";
        assert !m_isClosing: "closing PDFDataObject";
        notifier.addListener(ll);
    }

    /** remove a listener */
    public void removeListener(Notifier.Listener ll) {
        notifier.removeListener(ll);
    }

    
    /**
     * Creates a new PDFDataObject for the given file
     * 
     * @param pf
     * @param loader
     * @throws DataObjectExistsException
     * @throws IOException
     */
    public PDFDataObject( final FileObject pf, MultiFileLoader loader ) throws DataObjectExistsException, IOException{
        super(pf, loader);
        this.fileObject = pf;

        // OPEN_SAVE_AS_ON_DOC_OPEN is read on the constructing thread. The open cookie built just
        // below reads it too.
        Boolean saveAsOnOpen = DeskCLIOpener.OPEN_SAVE_AS_ON_DOC_OPEN.get();
        if(null != saveAsOnOpen) {
            // set up for opening in a new document, to prompt user for where they want to save it
            initialPromptForSaveAsOnOpen = saveAsOnOpen;
        }
        // add cookies
        getCookieSet().add(new PDFOpenCookie(this));
    }
    


    /**
     * Simple cookie to open DocEditComponent for a file.
     * 
     */
    private static final class PDFOpenCookie implements OpenCookie, CloseCookie {
        /**
         * Owning DataObject class
         */
        private PDFDataObject m_pdfData;
        
        private boolean promptForSaveAsOnOpen;

        /**
         * Topcomponent for open file
         * 
         */
        private DocEditComponent m_tc;
        
        /**
         * 
         * @param pdfData 
         */
        public PDFOpenCookie(PDFDataObject pdfData) {
            m_pdfData = pdfData;
            Boolean saveAsOnOpen = DeskCLIOpener.OPEN_SAVE_AS_ON_DOC_OPEN.get();
            if(null != saveAsOnOpen) {
                // set up for opening in a new document, to prompt user for where they want to save it
                promptForSaveAsOnOpen = saveAsOnOpen;
            }
        }
        
        /**
         * Attempt to open a TopComponent for the given file
         * 
         */
        public synchronized final void open() {
            // Opening must happen on the event thread, so off it the call is reposted and returns
            // immediately.
            if(!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override public final void run() {
                        open();
                    }
                });
                return;
            }

            try {
                LOGGER.log( LoggingHandler.DEBUG, "opening " + m_pdfData.getFilePath() );

                // Check if there's already one open
                for(final TopComponent openedTC : TopComponent.getRegistry().getOpened()) {
                    // A document with the same canonical path that is already open is brought to
                    // front instead of opening a second editor.
                    if(openedTC instanceof DocEditComponent) {
                        final DocEditComponent docTc = (DocEditComponent) openedTC;
                        if(m_pdfData.getFilePath().equals(docTc.getDataObject().getFilePath())) {
                            openedTC.requestActive();
                            openedTC.toFront();
                            return;
                        }
                    }
                }
                
                // If initialize() fails, no component is created, and the finally block still
                // clears the busy state.
                if( m_pdfData.initialize() ) {
                    m_pdfData.checkPDDocDirtyFlagTimer.start();
                    
                    Notifier.setIsAppBusy(true);

                    m_tc = new DocEditComponent(m_pdfData);
                    
                    WindowManager wm = WindowManager.getDefault();
                    Mode mode = wm.findMode("editor");
                    mode.dockInto(m_tc);
                    
                    m_tc.open();
                    m_tc.requestActive();
                    m_tc.toFront();
                    
                    // The Save As prompt is posted after the component is shown. The thread-local
                    // flag is set only for that call and always removed.
                    if(promptForSaveAsOnOpen) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    // ensures SaveAsAction will pick directory as target
                                    SAVE_AS_DIRECTORY_OVERRIDE.set(Boolean.TRUE);
                                    new SaveAsAction(m_pdfData).actionPerformed(null);
                                } finally {
                                    SAVE_AS_DIRECTORY_OVERRIDE.remove();
                                }
                            }
                        });
                    }
                }
            } catch(Exception ex) {
                System.out.println("EXCEPTION in PDFDataObject cookie open(): " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                // this will un-set is-busy state and re-enable main frame
                try {
                    Notifier.setIsAppBusy(false);
                } catch(Exception ex) {
                    System.out.println("EXCEPTION trying to run Notifier.setIsAppBusy() in EDT");
                }
            }
        }

        /**
         * Try to close the open TopComponent
         * 
         * @return 
         */
        public synchronized final boolean close() {
            // close() always reports success, even when closing the component throws.
            assert null != m_tc: "m_tc uninitialized in close()";

            try {
                if(SwingUtilities.isEventDispatchThread()) {
                    m_tc.close();
                } else {
                    final DocEditComponent tc = m_tc;
                    
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override public void run() {
                            tc.close();
                        }
                    });
                }
            } catch(Exception ex) {
                System.out.println("EXCEPTION in PDFDataObject.close(): " + ex.getMessage());
            }

            return true;
        }
    }

    
    /**
     * Override and return a DataNode representing this DataObject
     * 
     * @return Node for the DataObject
     */
    protected final Node createNodeDelegate() {
        // Created once and reused for later calls.
        if( dataNode == null )
            dataNode = new DataNode(this, Children.LEAF, getLookup());
        return dataNode;
    }

    /**
     * pull out Node implementation as a Cookie (to use at the top-level node)
     * 
     * @return CookieSet for the DataObject
     */
    public CookieSet getCookies() {
        return getCookieSet();
    }



    /**
     * Lookup backed by the cookie set
     * 
     * @return 
     */
    @Override
    public Lookup getLookup() {
        return getCookieSet().getLookup();
    }
    
    
    /** initialized flag */
    private boolean isInitialized = false;
    private boolean showPasswordDialogOK;

    
    /**
     * connect to the PDF using intarsys PDF SDK
     * 
     * @return true if opened, else false
     */
    boolean initialize() {
        if(isInitialized) return true;

        // always save to a temp file for native processing, and to avoid holding the doc open
        tempDynaPDF = TempTools.createTempFile( "ddpdf", ".pdf" );
        // The native library works on its own copy of the file. If the copy fails, tempDynaPDF
        // stays null and native rendering is never set up.
        try {
            FileOutputStream fo = new FileOutputStream( tempDynaPDF );
            FileInputStream fi = new FileInputStream( this.getFilePath() );
            StreamTools.copyStream( fi, true, fo, true );
        } catch (IOException xx) {
            tempDynaPDF = null;
        }
        
        File tempMyself = null;
        String filePath;

        // intarsys opens a second copy as the working file, so the original is only written on
        // save. If this copy fails, the original path is opened directly.
        tempMyself = TempTools.createTempFile("ddpdf", ".pdf");
        try {
            FileOutputStream fo = new FileOutputStream( tempMyself );
            FileInputStream fi = new FileInputStream( this.getFilePath() );
            StreamTools.copyStream( fi, true, fo, true );

            tempFilePath = tempMyself;
        } catch (IOException xx) {
            tempMyself = null;
        }
        filePath = ( tempMyself == null ) ? this.getFilePath() : tempMyself.getAbsolutePath();
        int retries = 0;
        // Up to 5 open attempts are made. Only password errors lead to another attempt; any other
        // error shows a message and returns false.
        for( ;pdDoc == null && retries < 5; retries++ )
            try {
                HashMap attMap = new HashMap();
                attMap.put( "password", openPassword );
                
                long starttime = System.currentTimeMillis();
                pdDoc = PDDocument.createFromLocator( new FileLocator( filePath ), attMap );
                System.out.println("end PDDocument.createFromLocator(); time: " + String.valueOf( System.currentTimeMillis() - starttime ) );
            } catch(Exception ee) {
                String message = ee.getMessage() == null ? "" : ee.getMessage();

                // Password failures are recognized only by these exact exception messages.
                if( message.equals( "password missing") || message.equals( "wrong password") ) {
                    try {
                        // prompt for the password and retry
                        showPasswordDialogSafe( 0 < retries );
                        // Cancelling the password dialog aborts the open. If the dialog itself
                        // throws, the loop goes on with the previous password.
                        if( !showPasswordDialogOK ) {
                            pdDoc = null;
                            return false;
                        }
                    } catch(Exception ex) {
                        System.out.println("EXCEPTION running the password dialog: " + ex.getMessage());
                    }
                } else {
                    if( message.contains("no security handler") ) {
                        showMessageDialog( "Unable to open this PDF.\nIts security features aren't compatible with Reader." );
                    } else {
                        showMessageDialog("Unable to open this PDF.");
                        ee.printStackTrace();
                    }
                    pdDoc = null;
                    return false;
                }
            }
        if( pdDoc == null ) {
            showMessageDialog( "Unable to open PDF after " + retries + " attempts." );
            return false;
        }
        
        //
        // Check for security limits
        //
        StandardSecurityHandler securityHandler = getStandardSecurityHandler();
        String ownerPassword = null;
        String userPassword = null;

        // An encrypted document starts in the user role and becomes owner only if the password it
        // was opened with also authenticates as owner. In that case the decrypted user password is
        // kept for the native copy.
        if(pdDoc.isEncrypted() ) {
            securityRole = SECURITY_ROLE_USER;
            assert securityHandler != null: "we opened an encrypted PDF with a non-Standard security handler";
            try {
                if (securityHandler.authenticateOwner(openPassword.getBytes())) {
                    securityRole = SECURITY_ROLE_OWNER;
                    ownerPassword = openPassword;
                    userPassword = new String(SecurityLevel.getDecryptedUser(securityHandler, openPassword.getBytes()));
                } else {
                    userPassword = openPassword;
                }
            } catch (Exception ee) {
                System.out.println("Exception authenticating user: " + ee.getMessage());
                securityRole = SECURITY_ROLE_USER;
            }
        } else {
            securityRole = SECURITY_ROLE_OWNER;
        }
        securityLevel = SecurityLevel.createSecurityLevel(securityHandler, ownerPassword, userPassword);
        // A null security level aborts the open, and pdDoc is cleared.
        if (securityLevel == null) {
            pdDoc = null;
            return false;
        }
        securityLevel.setListener(new SecurityLevel.Listener() {
            @Override
            public void setModified(SecurityLevel securityLevel) {
                PDFDataObject.this.setModified(true);
            }
        });

        // after all else works, set up the native PDF if the safe tmp file is available        
        loadingNativePDFFailed = true;
        // loadingNativePDFFailed was set to true just above and is cleared only when the native
        // document is valid. This flag decides whether loadPages assigns native page numbers.
        if( tempDynaPDF != null ) {
            nativePDF = new NativePDF( tempDynaPDF, ownerPassword, userPassword );
            if( !nativePDF.isValid() ) {
                nativePDF = null;
            } else 
                loadingNativePDFFailed = false;
        }

        // load pages from intarsys PDF file object, make the display and lookup structures
        loadPages( !loadingNativePDFFailed );
        if(initialPromptForSaveAsOnOpen && needNagForSave()) {
            // apply the trial watermark up front
            addWaterMark();
        }

        
        // When the native load succeeded, loadPages(true) sent no event, so this is the first
        // DOC_LOADED_PAGES. After loadPages(false), listeners receive it twice.
        notifier.actionPerformed( new ActionEvent( this, DOC_LOADED_PAGES, String.valueOf( pageCount ) ) );
        
        // add cookies        
        CookieSet cookies = getCookieSet();

        // These cookies are added only after a successful open. Before that, the lookup holds only
        // the open cookie.
        cookies.assign( SaveAsCapable.class, new SaveAsCapable[] {new PDFSaveAsSupport() });
        cookies.add( m_thumbnailSupport );
        cookies.add( m_textSearchSupport );
        cookies.add( m_bookmarkSupport );
        
        isInitialized = true;
        return true;
    } // initialize()
    


    public enum SetRoleToOwnerResult {
        SUCCESS,
        BAD_PASSWORD,
        CANCELED,
    }

 
    public SetRoleToOwnerResult setRoleToOwner() {
        // Off the event thread the call is marshalled with invokeAndWait. If that call throws, the
        // preset SUCCESS is returned.
        if( !SwingUtilities.isEventDispatchThread() ) {
            RunnableWithResult<SetRoleToOwnerResult> rr = new RunnableWithResult<SetRoleToOwnerResult>() {
                SetRoleToOwnerResult result = SetRoleToOwnerResult.SUCCESS;
                
                @Override
                public void run() {
                    result = setRoleToOwner();
                }

                @Override
                public SetRoleToOwnerResult getResult() {
                    return result;
                }
            };
            
            try {
                SwingUtilities.invokeAndWait(rr);
            } catch(Throwable xx) {
                System.out.println("EXCEPTION: " + xx.getMessage());
            }
            
            return rr.getResult();
        }
    
        SetRoleToOwnerResult result = SetRoleToOwnerResult.SUCCESS;
        if( getSecurityRole() != SECURITY_ROLE_OWNER ) {
            // A document that is not encrypted, or that has no owner password, switches to owner
            // without a prompt.
            if( securityLevel.isEncrypted() && securityLevel.ownerPasswordPresent() ) {
                PasswordDialog passwordDialog = new PasswordDialog(WindowManager.getDefault().getMainWindow(), true);
                passwordDialog.setMessage("Please enter the document's owner password:");
                String password = passwordDialog.runDialog();
                passwordDialog.dispose();
                if (passwordDialog.isOK()) {
                    if (securityLevel.authenticateOwner(password)) {
                        setSecurityRole(SECURITY_ROLE_OWNER);
                    } else {
                        JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(),
                                "Owner password incorrect. Unable to change your security role to owner.");
                        result = SetRoleToOwnerResult.BAD_PASSWORD;
                    }
                } else {
                    result = SetRoleToOwnerResult.CANCELED;
                }
            } else {
                setSecurityRole(SECURITY_ROLE_OWNER);
            }
        }
        // A wrong owner password prompts again, recursively, until it is correct or the dialog is
        // cancelled.
        if(result == SetRoleToOwnerResult.BAD_PASSWORD ) {
            // ask again after an incorrect password
            result = setRoleToOwner();
        }
        
        return result;
    }
    
    
    @Override
    public final void reloadNativePages()
    {
        boolean nativeFileReloaded = false;
        // Nothing happens unless a valid native document existed before, so a failed native load
        // is never retried here.
        if( this.nativePDF != null && !loadingNativePDFFailed ) {
            // only bother to reload nativePDF if it was valid before
            if( nativePDF != null ) {
                nativePDF.dispose();
                nativePDF = null;
            }
            // The working copy is saved first, then copied over tempDynaPDF, so the native
            // document sees the current edits. saveTemp() can prompt for the owner password.
            if( saveTemp() ) {
                try {
                    FileOutputStream fo = new FileOutputStream( tempDynaPDF );
                    FileInputStream fi = new FileInputStream( tempFilePath );
                    StreamTools.copyStream( fi, true, fo, true );
                } catch (IOException xx) {
                    tempDynaPDF = null;
                }
                if( tempDynaPDF != null ) {
                    nativePDF = new NativePDF( tempDynaPDF, securityLevel.getOwnerPassword(), securityLevel.getUserPassword() );
                    if( !nativePDF.isValid() ) {
                        nativePDF = null;
                    }
                }
            }
            if( nativePDF == null )
                loadingNativePDFFailed = true;
            else {
                nativeFileReloaded = true;
            }
        }

        // always ensure that the native file has been properly re-loaded before setting up the pages
        if( nativeFileReloaded ) {
            // Pages are rebuilt here only after a successful native reload; otherwise the existing
            // PageNodes keep their native numbers.
            loadPages( true );
        }
    }

    /**
     * Get all distinct fonts in the open document
     * 
     * @return a List of ExtractedTTFont objects, or null on failure
     */
    public final List<ExtractedTTFont> getFonts() {
        synchronized( this.getClass() ) {  // class-wide lock around the native font extraction
            List<ExtractedTTFont> fonts = new ArrayList<ExtractedTTFont>();
            // Fonts come from tempDynaPDF, the copy last written by initialize() or
            // reloadNativePages(), so unsaved edits made since then are not included.
            if( NativePDF.extractFonts( tempDynaPDF, fonts, true ) ) {
                return fonts;
            }
            
            return null;
        }
    }
    
   // mark the doc as modified when the intarsys doc is dirty, unless a page is being rendered
    private void onTimer() {
        if( pdDoc != null && (pdDoc.isDirty() || dirtySolelyBecauseOfAllowableReaderOperations) ) {
            if( !isRenderPageAwtWorking )
                setModified( true );
        }
    }

    /**
     * try to save a temp ddpdf file
     * 
     */
    private boolean saveTemp() {
        // the temp file path isn't always set
        if( tempFilePath == null )
            return false;
        
        boolean success = false;
        
        // prepareForExport() needs the owner role, and checkLocator() needs the working file to be
        // writable and lockable. Either failing returns false without saving.
        if( prepareForExport() && checkLocator( pdDoc.getLocator() ) ) {
            try
            {
                COSDocument cosDoc = pdDoc.cosGetDoc();
                if(null != cosDoc) {
                    STDocument stDoc = cosDoc.stGetDoc();
                    if(null != stDoc) {
                        stDoc.getLocator();
                        Map options = new HashMap();
                        options.put("writeModeHint", EnumWriteMode.INCREMENTAL);
                        stDoc.save();
                        success = true;
                    }
                }
            } catch(Throwable xx) {}
        }
        return success;
    }
 

    /**
     * load pages and rebuild the page node structures
     */
    private synchronized void loadPages(boolean nativeFileReloaded)
    {                
        int newPageCount = pdDoc.getPageTree().getCount();
        pageCount = newPageCount;  // set pageCount here for benefit of getMaxPageArea()
        pageCount = newPageCount;
        
        // The cached maxima must be zeroed so getMaxPageArea() rescans every page using the new
        // pageCount. Without this, the old document size would drive pageImageScale.
        maxPageWidth = 0;
        maxPageHeight = 0;
        maxPageArea = 0;
        int maxArea = getMaxPageArea();
        // maxArea is measured in points at scale 1.0 with rotation applied. Above 36,000,000 (6000
        // x 6000) the scale comes from 1.156e7 / (2 * maxArea), so 40,000,000 gives 0.1445. Above
        // 11,560,000 (3400 x 3400) it is 0.5, and above 1,440,000 (1200 x 1200) it is 1. Otherwise
        // the current value is kept, which is 2 on the first load.
        if( maxArea > 36000000 ) pageImageScale = (float)1.156e7 / (2.0f * maxArea);  // if the image might be > 6000 x 6000 adjust it right away
        else if( maxArea > 11560000 ) pageImageScale = .5f;
        else if( maxArea > 1440000 ) pageImageScale = 1;

        // Slot 0 is never filled, so pages[] is 1-based and pages[pageCount] is the last page.
        PageNode [] newPages = new PageNode [newPageCount + 1];
        HashMap<PDPage, PageNode>   newPageNodeLookup = new HashMap<PDPage, PageNode>(newPageCount);

        // iterate through document dictionaries
        PDPage pdPage = pdDoc.getPageTree().getFirstPage();
        for( int ii = 1; ii <= newPageCount && pdPage != null; ii++, pdPage = pdPage.getNextPage() ) {
                
            // PageNodes are reused for PDPage objects that were already in the old lookup. New
            // pages get native page number ii on the first load or after a native reload;
            // otherwise, or with no native document, they get -1 and render through jPod.
            if( null == pageNodeLookup || null == (newPages[ii] = pageNodeLookup.get( pdPage )) ) {
                newPages[ii] = new PageNode( this, pdPage, ( ( null != pageNodeLookup && !nativeFileReloaded ) || nativePDF == null ) ? -1 : ii );
            } else {
                pageNodeLookup.remove( pdPage );
                // A reused node gets its new position when the native file was reloaded. It gets
                // -1 when there is no native document, and in any other case it keeps its old
                // native number.
                if( newPages[ii] != null ) {
                    if( nativeFileReloaded )
                        newPages[ii].setNativePageNumber( ii );
                    else if( nativePDF == null )
                        newPages[ii].setNativePageNumber( -1 );
                }
            }

            newPageNodeLookup.put( pdPage, newPages[ii] );
        }
        // Whatever is left in the old lookup belongs to pages no longer in the tree, so those
        // nodes are disposed.
        if( null != pageNodeLookup ) {
            for( PageNode retiredNode: pageNodeLookup.values() )
                retiredNode.dispose();
            pageNodeLookup.clear();
        }

        if( pages != null )
            Arrays.fill( pages, null );  // help the GC along
        
        // set pageCount for real and load pages[] and pageNodeLookup[]
        pageCount = newPageCount;
        pages = newPages;
        pageNodeLookup = newPageNodeLookup;
                
        // loadPages(true) sends no DOC_LOADED_PAGES event. Callers that pass true send it
        // themselves or rely on a later event.
        if( !nativeFileReloaded )
            notifier.actionPerformed( new ActionEvent( this, DOC_LOADED_PAGES, String.valueOf( pageCount ) ) );
    } // LoadPages()
    
    /**
     * Prepare the PDF for an export or save
     * 
     * @return true if doc updates completed successfully, else false
     */
     public final boolean prepareForExport() {
         
        // ensure we have owner permissions before doing a full or export save
        if( applySecurity() == SetRoleToOwnerResult.SUCCESS ) {
            PDGaldalixAppearanceTools.docFillEmptyAnnotAppearances( pdDoc ); // fill in all appearances
            PDPageTree balancedPageTree = pdDoc.getPageTree().rebalance();
            if( balancedPageTree != null )
                pdDoc.setPageTree( balancedPageTree );  // rebalance the page tree
        } else {
            return false;
        }
        
        return true;
    }
    
    
    /**    
     * Apply user preferences for encryption and security to a document being saved
     * 
     * @return SUCCESS if the security was applied, else the reason it wasn't
     */
    @Override
    public final SetRoleToOwnerResult applySecurity() {

        // set role to owner in case the user wants to change the security on this doc (in Save/As, for ex).
        SetRoleToOwnerResult result = setRoleToOwner();
        if( result == SetRoleToOwnerResult.SUCCESS ) {
            if(getSecurityLevel().isModified()) {
                SecurityLevel sl = getSecurityLevel();
                try {
                    sl.attachSystemSecurityHandler(pdDoc.cosGetDoc().stGetDoc());
                } catch (MissingOwnerPasswordException e) {
                    result = SetRoleToOwnerResult.BAD_PASSWORD;
                }
            }
        }
        return result;
    } // applySecurity


    /** 
     * Displays the password protection dialog
     * 
     */ 
    private void showPasswordDialog(boolean retry) {
        final PasswordDialog dialog = new PasswordDialog(
                WindowManager.getDefault().getMainWindow(), true);
        if( retry )
            dialog.setMessage( "Password Incorrect. " + dialog.getMessage() );
        openPassword = dialog.runDialog();
        showPasswordDialogOK = dialog.isOK();
    }
    
    /**
     * Safely  displays the password protection dialog
     * in the AWT event dispatch thread
     * 
     */ 
    private void showPasswordDialogSafe(boolean retry)
    {
        if(SwingUtilities.isEventDispatchThread() ) {
            showPasswordDialog( retry );
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        showPasswordDialog( retry );
                    }
                });
            } catch( Exception ex ) {
                 System.out.println("EXCEPTION in showPasswordDialogSafe(): " + ex.getMessage());
           }
        }
    }      

    /**
     * Safe modal dialog for displaying a message in the EDT
     * 
     * @param message String message to display
     */
    public static void showMessageDialog( final String message ) {
        LOGGER.log( LoggingHandler.DEBUG, message );

        if(SwingUtilities.isEventDispatchThread() ) {
            JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(),
                    message);
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(),
                                message);
                    }
                });
            } catch( Exception ex ) {
                System.out.println("EXCEPTION in showMessageDialog(): " + ex.getMessage());
           }
        }
    }


    /**
     * return the SecurityLevel for this document
     * 
     * @return SecurityLevel for this document
     */
    public SecurityLevel getSecurityLevel()
    {
        return securityLevel;
    }


    /**
     * Get the current filePath
     * 
     * @return the current filePath
     */
    public String getFilePath() {
        try {   
            if( filePath == null )
                filePath = org.openide.filesystems.FileUtil.toFile( fileObject ).getCanonicalPath();
        } catch( Exception ex ) {        
            System.out.println("EXCEPTION in getFilePath()");
        }
        return filePath;
    }

    /**
     * Get the current fileName
     * 
     * @return the current fileName
     */
    public String getFileName() {
        try{
            if( fileName == null )
                fileName = org.openide.filesystems.FileUtil.toFile( fileObject ).getName();
        } catch( Exception ex ) {        
            System.out.println("EXCEPTION in getFilePath()");
        }
        return fileName;
    }

    
    /**
     * Set up transforms for a renderer to draw in top-left (0,0) coordinates, with the appropriate rotation applied.
     * The resulting transform will translate to 0,0 the upper-left of the [rotated] image.
     * 
     * @param g2d AWT 2D graphics
     * @param pdPage PDF page
     * @param scale transform scale
     * @param rotation rotation to apply
     */
    public static void renderPageAwtXform( Graphics2D g2d, PDPage pdPage, float scale, int rotation)
    {
        assert 0.01 < scale: "scale out of range";

        AffineTransform transform = g2d.getTransform();
        Rectangle pageRect = getPageRect( pdPage );

        // Scaling by -scale on y turns PDF's bottom-up coordinates into top-down. Translating by
        // -maxY then brings the crop box top edge to y = 0.
        transform.scale( scale, -scale );   // mirror around the X axis (vertically) to put 0,0 in top-left
        transform.translate( -pageRect.getMinX(), -pageRect.getMaxY() ); // place rect top-left at 0, 0 

        rotation =  -rotation; // aligns rotation with right-side up
        // Java's % keeps the sign, so the value lies in -359..359. That is why each case tests a
        // positive and a negative equivalent, and a rotation that is not a multiple of 90 is left
        // unrotated.
        rotation = rotation % 360;

        double rotationAngle = Math.toRadians( rotation );
        if( rotation == 90 || rotation == -270 ) {
            transform.concatenate( AffineTransform.getRotateInstance(rotationAngle, pageRect.getMinX(), pageRect.getMaxY() ) );
            transform.translate( -pageRect.getWidth(), 0 );
        } else if( rotation == 180 || rotation == -180 ) {
            transform.concatenate( AffineTransform.getRotateInstance( rotationAngle, pageRect.getMinX() + pageRect.getWidth() / 2, 
                                                                                         pageRect.getMaxY() - pageRect.getHeight() / 2 ));
        } else if( rotation == 270 || rotation == -90 ) {
            transform.concatenate( AffineTransform.getRotateInstance( rotationAngle, pageRect.getMinX(), pageRect.getMaxY() ) );
            transform.translate( 0, pageRect.getHeight() );
        }
        
        g2d.setTransform( transform );
    }
    
    
    /**
     * render an intarsys page into a graphics context
     * 
     * @param g2d AWT graphics 2D for rendering the contents
     * @param pageNumber page number of the page to render
     * @param pdPage intarsys page 
     * @param isPrinting is the page being rendered for printing purposes
     */
    public void renderPageAwt( Graphics2D g2d, final int pageNumber, final PDPage pdPage, boolean isPrinting )
    {
        renderPageAwt(g2d, pageNumber, pdPage, isPrinting, null);
    }
                 
    // set while a page is being rendered, so the dirty flag timer does not mark the doc modified
    // due to changes the rendering makes to the intarsys doc
    private static boolean isRenderPageAwtWorking = false;
    
    // keys for the PrintCache to store varying objects
    private static final String CURRENT_PAGE_PRINTING_BUFFERED_IMAGE_KEY = "CurrentPagePrintingBufferedImage";
    private static final String CURRENT_PRINTING_BUFFERED_IMAGE_KEY = "CurrentPrintingBufferedImage";

    
    /**
     * render an intarsys page into a graphics context
     * 
     * @param g2dUse AWT graphics 2D for rendering the contents
     * @param pageIndex page number of the page to render
     * @param pdPage intarsys page 
     * @param isPrinting is the page being rendered for printing purposes
     * @param tileRect the tile rect for rendering a portion of the page
     * @return true if rendering succeeded
     */
    public boolean renderPageAwt( Graphics2D g2dUse, final int pageIndex, final PDPage pdPage, boolean isPrinting, Rectangle tileRect )
    {
        boolean success = true;
        Graphics2D g2dc;
        // On screen a copy of the graphics is used so transform changes do not leak to the caller,
        // and the copy is disposed at the end. When printing, the caller's graphics is changed
        // directly and is not disposed.
        if( !isPrinting )
            g2dc = (Graphics2D) g2dUse.create();
        else
            g2dc = g2dUse;

        // This flag is static, so while any document is rendering, onTimer() of every document
        // skips marking itself modified.
        isRenderPageAwtWorking = true;

        // Rendering can set the intarsys dirty flag. The flag is captured here and written back
        // after drawing, so a render alone never makes the document look edited.
        boolean isDocDirty = pdPage.getDoc().isDirty();
        IGraphicsContext graphics = new CwtAwtGraphicsContext( g2dc );
        graphics.setBackgroundColor( Color.WHITE );
        Rectangle pageRect = getPageRect( pdPage );

        // fill the rect with white prior to drawing
        if( !isPrinting )
            graphics.fill( pageRect );

        CSContent content = pdPage.getContentStream();

        if( content != null ) {

            //
            // transform for tile
            //
             if (tileRect != null) {
                // The rotation is normalized to 0..359 before choosing the tile offset. A rotation
                // that is not a multiple of 90 matches no case and applies no tile translation.
                int rotation = pdPage.getRotate();
                while( rotation < 0 ) rotation += 360;
                int targetRotation = rotation % 360;

                switch( targetRotation ) { // should be a multiple of 90
                    case 270:
                        graphics.translate( tileRect.y, tileRect.x );
                        break;
                    case 0:
                        graphics.translate( -tileRect.x, tileRect.y );
                        break;
                    case 90:
                        graphics.translate( -tileRect.y, -tileRect.x );
                        break;
                    case 180:
                        graphics.translate( tileRect.x, -tileRect.y );
                        break;
                }
            }

            AffineTransform transform = g2dc.getTransform();

            CSPlatformRenderer renderer = new CSPlatformRenderer(null, graphics);
            
            try {
                try {
                    PrintObjectCache.PrintMethod printMethod;
                    
                    if( isPrinting ) {
                        printMethod = getPrintMethod( pageIndex, pdPage );
                        PrintObjectCache.setThreadPrintMethod( printMethod );
                    }
                    else
                        printMethod = PrintObjectCache.PrintMethod.RasterizePage;
                    
                    // Rasterizing needs the native engine; without it the page is drawn by jPod.
                    if( printMethod == PrintObjectCache.PrintMethod.RasterizePage && nativePDF != null ) {
                        // always raster as 300 dpi
                        int imageWidth = (int) (300 * (pageRect.width / 72f));
                        // Rasterize at 300 dpi from page points (72 per inch). A 612 x 792 crop
                        // box gives 2550 x 3300 pixels, scale 612 / 2550 = 0.24 points per pixel,
                        // and an area of 8,415,000, which is under both thresholds, so 0.24 is
                        // kept.
                        int imageHeight = (int) (300 * (pageRect.height / 72f));
                        float scale = pageRect.width / (float) imageWidth;
                        int area = imageWidth * imageHeight;
                        // Here scale is points per pixel, the inverse of pageImageScale. Between
                        // 11,560,000 and 36,000,000 pixels it becomes 0.5, that is 2 pixels per
                        // point or 144 dpi. Above that it holds the raster at 11,560,000 pixels.
                        if( area > 36000000 ) scale = (float) Math.sqrt( (double) pageRect.width * pageRect.height / 1.156e7 );  // if the image might be > 6000 x 6000 adjust it right away
                        else if( area > 11560000 ) scale = .5f;
                        // Width and height are recomputed from the final scale and rounded to the
                        // nearest pixel. At scale 0.5 a 1700-point-wide page gives 3400 pixels.
                        imageWidth = (int) (.5f + pageRect.width / scale);
                        imageHeight = (int) (.5f + pageRect.height / scale);
                        
                        // cache the rasterized page for multiple slices
                        PrintObjectCache cache = PrintObjectCache.getThreadCache();
                        Integer nnCurrentPagePrintingBufferedImage = (Integer)cache.get( CURRENT_PAGE_PRINTING_BUFFERED_IMAGE_KEY );
                        int currentPagePrintingBufferedImage = null == nnCurrentPagePrintingBufferedImage ? -1 : nnCurrentPagePrintingBufferedImage;
                        BufferedImage currentPrintingBufferedImage = (BufferedImage)cache.get( CURRENT_PRINTING_BUFFERED_IMAGE_KEY );

                        // The rasterized page is cached per thread under the two print cache keys.
                        // Repeated calls for the same page index reuse it, and a different page
                        // index flushes the previous image first.
                        if( pageIndex != currentPagePrintingBufferedImage ) {
                            if( currentPrintingBufferedImage != null )
                                currentPrintingBufferedImage.flush();
                            currentPrintingBufferedImage = getNativePageImage( pageIndex, null, imageWidth, imageHeight, pdPage.getRotate() );
                            currentPagePrintingBufferedImage = pageIndex;
                            cache.set( CURRENT_PAGE_PRINTING_BUFFERED_IMAGE_KEY, currentPagePrintingBufferedImage );
                            cache.set( CURRENT_PRINTING_BUFFERED_IMAGE_KEY, currentPrintingBufferedImage );
                        }

                        // scale the raster image back to page coordinates, flipped vertically
                        AffineTransform xform = AffineTransform.getScaleInstance( scale, -scale );
                        xform.translate( 0, -imageHeight );
                        g2dc.drawRenderedImage( currentPrintingBufferedImage, xform );
                    } else
                        renderer.process( content, pdPage.getResources() );
                } catch(Throwable xx) {
                    success = false;
                    System.out.println("EXCEPTION: trying to interpret page: " + xx.getMessage());
                    xx.printStackTrace();
                }

                //
                // draw annotations
                //
                PDAnnotation annot = pdPage.getFirstAnnotation();
                while( annot != null ) {
                    // Printing requires the Print flag, and screen display excludes NoView.
                    // Invisible and Hidden annotations are never drawn, and a popup is drawn only
                    // while it is open.
                    if( ( !isPrinting || annot.getFlags().isPrint() ) &&
                         ( isPrinting || !annot.getFlags().isNoView() ) &&
                         !annot.getFlags().isInvisible() && !annot.getFlags().isHidden() &&
                         !( annot.cosGetSubtype().equals( PDMarkupAnnotation.DK_Popup ) && !((PDPopupAnnotation)annot).isOpen() ) ) {

                        // On screen, annotations handled by a PageScene provider or a DocToolGroup
                        // tool are left to that handler. When printing, all annotations that pass
                        // the flag checks are drawn here.
                        boolean skipAnnotRendering = false;

                        // skip rendering annotations if there is a provider to handle rendering the annotation
                        if( !isPrinting ) {
                            if( PageScene.annotationHasProvider( annot ) )
                                skipAnnotRendering = true;
                            else {
                                for(DocToolGroup.Tool tt: DocToolGroup.getDefault().getTools() )
                                    if( tt.isAnnotationHandler( annot ) ) {
                                        skipAnnotRendering = true;
                                        break;
                                    }
                            }
                        }

                        if( !skipAnnotRendering ) {
                            CDSRectangle annotRect = annot.getNormalizedRectangle();

                            // make suitable appearance form if none exists
                            PDForm form = PDGaldalixAppearanceTools.annotGetMakeAnnotAppearance(annot);  // returns appearance or null

                            if( form != null ) {
                                CDSRectangle formRect = form.getBoundingBox();

                                // skip forms with zero or negative width or height
                                if( 0.1 < formRect.getWidth() && 0.1 < formRect.getHeight() ) {
                                    // This maps the form bounding box onto the annotation
                                    // rectangle. For a form box of 0,0,100,50 and an annotation at
                                    // 10,20 of size 200 x 100, the scale is 2 x 2 and the offset
                                    // is 10,20. The base transform is restored in the finally
                                    // block whether or not the form renders.
                                    AffineTransform annotXform = (AffineTransform)transform.clone();
                                    // map the form bounding box onto the annotation rectangle
                                    annotXform.translate( annotRect.getLowerLeftX() - annotRect.getWidth() / formRect.getWidth() * formRect.getLowerLeftX(),
                                                          annotRect.getLowerLeftY() - annotRect.getHeight() / formRect.getHeight() * formRect.getLowerLeftY() );
                                    annotXform.scale( annotRect.getWidth() / formRect.getWidth(),
                                                      annotRect.getHeight() / formRect.getHeight() );
                                    graphics.setTransform(annotXform);
                                    try {
                                        renderer.process(form.getContentStream(), form.getResources());
                                    } catch(Throwable xx) {
                                        success = false;
                                        System.out.println("EXCEPTION: trying to interpret annot form: " + xx.getMessage());
                                        xx.printStackTrace();
                                    } finally {
                                        graphics.setTransform( transform );
                                    }
                                }
                            }
                        }
                    }

                    annot = pdPage.getNextAnnotation(annot);
                }
            } catch( Exception ee ) {
                success = false;
                System.out.println( "renderPage exception: " + ee.getMessage() );
                ee.printStackTrace();
            }
        }

        // restore the doc's dirty flag, which rendering may have changed
        if( isDocDirty != pdPage.getDoc().isDirty() )
            pdPage.getDoc().cosGetDoc().stGetDoc().setDirty( isDocDirty );

        isRenderPageAwtWorking = false;
        
        if( !isPrinting )
            g2dc.dispose();

        return success;
    } // renderPageAwt()
    

    /**
     * prepare g2d rendering good, from a Graphics parameter
     *
     * @param graphicsContext Graphics context to set up for rendering
     */
    public static void prepareRenderGood( Graphics2D graphicsContext ) {

        graphicsContext.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        graphicsContext.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphicsContext.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED );
        graphicsContext.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        graphicsContext.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF );
        graphicsContext.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphicsContext.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        graphicsContext.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        graphicsContext.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /**
     * prepare g2d rendering for quality, from a Graphics parameter
     *
     * @param graphicsContext Graphics context to set up for rendering
     */
    public static void prepareRenderQuality( Graphics2D graphicsContext ) {

        graphicsContext.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        graphicsContext.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphicsContext.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );
        graphicsContext.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        graphicsContext.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        graphicsContext.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphicsContext.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        graphicsContext.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        graphicsContext.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
    
    /**
     * prepare g2d rendering for best quality, from a Graphics parameter
     *
     * @param graphicsContext Graphics context to set up for rendering
     */
    public static void prepareRenderHighestQuality( Graphics2D graphicsContext ) {

        graphicsContext.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        graphicsContext.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphicsContext.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );
        graphicsContext.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        graphicsContext.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF );
        graphicsContext.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphicsContext.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        graphicsContext.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        graphicsContext.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * prepare g2d rendering for speedy rendering, from a Graphics parameter
     *
     * @param graphicsContext Graphics context to set up for rendering
     */
    public static void prepareRenderSpeed( Graphics2D graphicsContext ) {

        graphicsContext.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        graphicsContext.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphicsContext.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED );
        graphicsContext.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        graphicsContext.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF );
        graphicsContext.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphicsContext.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED );
        graphicsContext.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
        graphicsContext.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }


    /**
     * tell getPageImageRect() if its second argument is a Scale or a ConstantWidth
     * 
     * keeping these separate makes it much easier to understand the intention of the call in source code
     */
    public enum EMeasure { Scale, ConstantWidth }

    /**
     * get the rectangle that the page image with these parameters would be, width-wise and height-wise
     * 
     * @param value either a scale value or a fixed width value
     */
    public static Rectangle getPageImageRect( PDPage page, float value, EMeasure measure ) {
        Rectangle2D pageRect = page.getCropBox().toNormalizedRectangle();
        float scale = value;

        // A page rotated 90 or 270 (or -90 or -270) has width and height swapped. With
        // ConstantWidth 200, a 612 x 792 page at rotation 0 gives 200 x 258; rotated 90 it gives
        // 200 x 154.
        if (page.getRotate() % 180 == 90 || page.getRotate() % 180 == -90) {
            if( measure == EMeasure.ConstantWidth )
                scale = value / (float)pageRect.getHeight();
            return new Rectangle((int) (pageRect.getHeight() * scale), (int) (pageRect.getWidth() * scale));
        } else {
            if( measure == EMeasure.ConstantWidth )
                scale = value / (float)pageRect.getWidth();
            return new Rectangle((int) (pageRect.getWidth() * scale), (int) (pageRect.getHeight() * scale));
        }
    }


    /**
     * get the crop box rectangle of a page
     * 
     * @param pageNumber 1-based page number
     * @return 
     */
    public Rectangle getPageRect( int pageNumber ) {
        assert 1 <= pageNumber && pageNumber <= getPageCount(): "pageNumber out of range: " + pageNumber;
        return getPageRect( pdDoc.getPageTree().getPageAt( pageNumber-1 ) );
    }

    public static Rectangle getPageRect( PDPage pdPage ) {
        Rectangle2D pageRect = pdPage.getCropBox().toNormalizedRectangle();
        // The normalized crop box is truncated to whole points.
        return new Rectangle( (int)pageRect.getX(), (int)pageRect.getY(), (int)pageRect.getWidth(), (int)pageRect.getHeight() );
    }

    // cache to hold enough info on page display areas to set up buffer sizes
    private int maxPageWidth = 0;  // width
    private int maxPageHeight = 0;  // height
    private int maxPageArea = 0;  // width * height

    /**
     * the largest page image width for this document
     * 
     * @return the widest the doc pages are, out of all of them
     */
    public int getMaxPageWidth() {
        // Computed once, lazily. A cached width of 0 means not yet computed, so a document whose
        // pages all have zero width rescans on every call.
        if( maxPageWidth == 0 )
        for( int ii = 1; ii <= pageCount; ii++ ) {
            Rectangle r = getPageImageRect( pdDoc.getPageTree().getPageAt(ii - 1), 1.0f, EMeasure.Scale );
             maxPageWidth = Math.max( maxPageWidth, r.width );
             maxPageHeight = Math.max( maxPageHeight, r.height );
             maxPageArea = Math.max( maxPageArea, r.width * r.height );
        }
        return maxPageWidth;
    }
    /**
     * the largest page image height for this document
     * 
     * @return the tallest the doc pages are, out of all of them
     */
    public int getMaxPageHeight() {
        getMaxPageWidth();
        return maxPageHeight;
    }
    /**
     * the largest page area for this document
     * 
     * @return the biggest area that pages in this doc are
     */
    public int getMaxPageArea() {
        getMaxPageWidth();
        return maxPageArea;
    }
    
    /**
     * get the total number of pages in the document
     * 
     * @return the total count of pages
     */
    @Override
    public int getPageCount() {
        assert pdDoc != null: "pdDoc not initialized";
        return pageCount;
    }
    
    
    /** 
     * get the image scale used for rendered images in the loaded document (taking into account large pages)
     */
    public float getPageImageScale() {
        return pageImageScale;
    }
    
    /**
     * return the PageNode for the specified page number
     * 
     * @param pageIndex 1-based page index
     * @return the Page object
     */
    public PageNode getPage(int pageIndex) {
        assert pdDoc != null: "pdDoc not initialized";
        // pageIndex is 1-based; index 0 holds null.
        return pages[pageIndex]; 
    }

    /**
     * Get the contained intarsys page tree
     * 
     * @return PageTree for intarsys page
     */
    public PDPageTree getPageTree()
    {
        return pdDoc.getPageTree();
    }
    
    public COSInfoDict getInfoDict() {
        return pdDoc.getInfoDict();
    }
    
    /**
     * Get the intarsys PDDocument
     * 
     * @return the contained intarsys SDK object
     */
    @Override
    public PDDocument pdGetDoc()
    {
        return pdDoc;
    }

    /**
     * get a BufferedImage rendering of a page from the nativePDF document
     * 
     * @param pageNumber page number page to render
     * @param xform the AffineTransform or null
     * @param width image width
     * @param height image height
     * @param rotate the rotation degrees
     * @return the rendered image, or null if no native document is available
     */
    public BufferedImage getNativePageImage( int pageNumber, AffineTransform xform, int width, int height, int rotate )
    {
        if( nativePDF == null )
            return null;
        return nativePDF.getPageImage( pageNumber, xform, width, height, rotate);
    }

    /**
     * run print support
     */
    public synchronized void runPrintSupport() {
        LOGGER.log( LoggingHandler.DEBUG, getFileName() + ": In runPrintSupport" );

        if( PDFPrintSupport.isAnyPrinterPresent() ) {
            PDFPrintSupport printSupport = new PDFPrintSupport( this );
            printSupport.runPrint();
        }
        else
            showMessageDialog("No printers are available for printing.");
    }

    /**
     * Convenience pass-throughs
     */
    public boolean isEncrypted() {
        return securityLevel.isEncrypted();
    }

    /**
     * Get the security handler for the currently loaded document.
     * @return The security handler for the document, if any
     */
    public StandardSecurityHandler getStandardSecurityHandler() {
        StandardSecurityHandler retVal = null;

        if (pdDoc.isEncrypted()) {
            STDocument stDoc = pdDoc.cosGetDoc().stGetDoc();

            // This requires an encrypted document. It returns null for a filter other than
            // Standard, and initialize() asserts against that case.
            SystemSecurityHandler systemSecurityHandler = (SystemSecurityHandler)stDoc.getWriteSecurityHandler();
            COSEncryption cosEncryption = systemSecurityHandler.getEncryption();

            if (cosEncryption.getFilter().stringValue().equals("Standard")) {
                retVal = (StandardSecurityHandler)systemSecurityHandler.getSecurityHandler();
            } else {
                // Not a security handler type we understand
                System.out.println("Unexpected security handler name: " +
                                   cosEncryption.getFilter().stringValue());
            }
        }

        return retVal;
    }

    public boolean authenticateOwner(String ss) {
        return securityLevel.authenticateOwner(ss);
    }

    public boolean authenticateUser(String ss) {
        return securityLevel.authenticateUser(ss);
    }

    public int getSecurityRole() {
        return securityRole;
    }
    
    public void setSecurityRole(int newRole) {
        securityRole = newRole;
    }
    

    /**
     * custom cookie for providing thumbnails of a PDFDataObject
     *
     */
    public final class ThumbnailSupport implements Node.Cookie {

        /** Page has been updated (rotation changed, etc.) */
        public static final int PAGE_UPDATED_EVENT         = 1;

        /** A new current page has been set, the page in the model has changed */
        public static final int CURRENT_PAGE_UPDATED_EVENT = 2;

        /** doc pages have been updated, pages deleted, number of doc pages changed */
        public static final int DOC_PAGES_UPDATED_EVENT    = 3;
    
        /** a page has been requested for deletion */
        public static final int DELETE_CURRENT_PAGE = -3;

        /** keep the DataObject for notifications */
        public PDFDataObject getDataObject() { 
            return PDFDataObject.this; 
        }

        
        /**
         * get the total number of pages in the document
         * 
         * @return the total count of pages
         */
        public int getPageCount() {
            return PDFDataObject.this.pageCount;
        }

        
        /**
         * get the thumbnail for a page
         * 
         * @param pageNumber 1-based page number page to render
         * @return a generated BufferedImage of the requested page
         */
        public BufferedImage getThumbnail( int pageNumber ) {
            assert 1 <= pageNumber && pageNumber <= PDFDataObject.this.pageCount : "pageNumber out of range: " + pageNumber;
            return PDFDataObject.this.pages[pageNumber].getThumbnail();
        }

        
        /**
         * get a file for the thumbnail of the requested page
         * 
         * @param pageNumber 1-based page number page to render
         * @return the File for the thumbnail
         */
       public File getImageFile( int pageNumber ) {
            assert 1 <= pageNumber && pageNumber <= PDFDataObject.this.pageCount : "pageNumber out of range: " + pageNumber;
            return PDFDataObject.this.pages[pageNumber].getThumbnailFile();
        }

       /**
        * get a cached file for the thumbnail of the requested page
        * 
        * @param pageNumber 1-based page number page to render
        * @return the File for the thumbnail
        */
       public File getImageFileCached( int pageNumber ) {
            assert 1 <= pageNumber && pageNumber <= PDFDataObject.this.pageCount : "pageNumber out of range: " + pageNumber;
            return PDFDataObject.this.pages[pageNumber].getThumbnailFileCached();
        }

       /**
        * Clears the cached file for the thumbnail of the requested page
        * 
        * @param pageNumber 1-based page number page to render
        */
       public void clearImageFile( int pageNumber ) {
            assert 1 <= pageNumber && pageNumber <= PDFDataObject.this.pageCount : "pageNumber out of range: " + pageNumber;
            PDFDataObject.this.pages[pageNumber].clearThumbnailFile();
        }
       
       /**
         * get the thumbnail size for a page
         * 
         * @param pageNumber 1-based page number page to render
         * @return the thumbnail size of the requested page
         */
        public Dimension getSize( int pageNumber ) {
            assert 1 <= pageNumber && pageNumber <= PDFDataObject.this.pageCount : "pageNumber out of range: " + pageNumber;
            return PDFDataObject.this.pages[pageNumber].getThumbnailSize();
        }
        
        /** is the document in a closing state? if so, it's likely invalid */
        public boolean isClosing() {
            return PDFDataObject.this.m_isClosing;
        }
        
        /** request deletion of a document page by notifying the listeners
         * 
         * @param pageNumber the page number to delete
         */
        public void deletePage( int pageNumber ) {
            assert 1 <= pageNumber && pageNumber <= PDFDataObject.this.pageCount : "pageNumber out of range: " + pageNumber;
            // This only notifies listeners with the ThumbnailSupport as event source; the page is
            // deleted by whoever handles DELETE_CURRENT_PAGE.
            PDFDataObject.this.notifier.actionPerformed( new ActionEvent( this, DELETE_CURRENT_PAGE, String.valueOf( pageNumber ) ) );
        }
        
        /** Add a listener to the document notifier */
        public void addListener(Notifier.Listener ll) {
            PDFDataObject.this.notifier.addListener( ll );
        }
    }


    /** keep this as a String so we don't have to convert it all the time on simple get()s */
    private String m_searchText = ""; // empty string is a non-search

    /** expose the search text directly */
    public String getSearchText() {
        return m_searchText;
    }

    /**
     * custom cookie for providing text search on a PDFDataObject
     *
     */
    public final class TextSearchSupport implements Node.Cookie {

        /** Page has been updated (rotation changed, etc.) */
        public static final int PAGE_UPDATED_EVENT         = 1;

        /** doc pages have been updated, pages deleted, number of doc pages changed */
        public static final int DOC_PAGES_UPDATED_EVENT    = 3;

        /**
         * set the text to search for
         * 
         * @param ss the String to search for, or empty String to clear the search
         */
        public void setSearchText( String ss ) {
            // ss must not be null. After trimming, text of fewer than 2 characters clears the
            // search.
            ss = ss.trim();
            // empty String is a non-search
            if( 1 < ss.length() )
                PDFDataObject.this.m_searchText = ss;
            else
                PDFDataObject.this.m_searchText = "";
        }
        
        /**
         * get the search text after trim()ming it
         */
        public String getSearchText() {
            return PDFDataObject.this.m_searchText;
        }

        /**
         * get the total number of pages in the document
         * 
         * @return the total count of pages
         */
        public int getPageCount() {
            return PDFDataObject.this.pageCount;
        }

        
        /**
         * get the search hits for all pages
         * 
         * @return an array of search hits for each page
         */
        public String [] getSearchHits( int snippetLength ) {
            // Slot 0 is unused. Every slot stays null while the search text is empty.
            String [] result = new String[PDFDataObject.this.pageCount + 1];
            if( !PDFDataObject.this.m_searchText.isEmpty() )
                for( int ii = 1; ii <= PDFDataObject.this.pageCount; ii++ )
                    result[ii] = PDFDataObject.this.pages[ii].getSearchHits( PDFDataObject.this.m_searchText, snippetLength );
            return result;
        }
        
        
        /**
         * get the search hits for a page
         * 
         * @param pageNumber 1-based page number page to render
         * @return the coalesced snippet string for all search hits
         */
        public String getSearchHits(int pageNumber, int snippetLength) {
            assert 1 <= pageNumber && pageNumber <= PDFDataObject.this.pageCount : "pageNumber out of range: " + pageNumber;
            if( PDFDataObject.this.m_searchText.isEmpty() )
                return "";
            return PDFDataObject.this.pages[pageNumber].getSearchHits( PDFDataObject.this.m_searchText, snippetLength );
        }        
        
        /** is the document in a closing state? if so, it's likely invalid */
        public boolean isClosing() {
            return PDFDataObject.this.m_isClosing;
        }
        
        /** Add a listener to the document notifier */
        public void addListener(Notifier.Listener ll) {
            PDFDataObject.this.notifier.addListener( ll );
        }
    }

    /**
     * Node.Cookie giving access to the document outline and the page numbers its items point to
     */
    public final class BookmarkSupport implements Node.Cookie {
        public PDOutline getOutline( )
        {
            return pdDoc.getOutline();
        }

        /**
         * Attempts to resolve the destination to a 1-based page number
         * 
         * @param node PDOutlineNode node to get the 1-based page number
         * @return The 1-based page number determined, or -1 for not available (not found, etc.)
         */
        public int getPageNumber( PDOutlineNode node ) {
            int result = -1;
            if( node instanceof PDOutlineItem ) {
                PDOutlineItem item = (PDOutlineItem)node;
                // An item's own destination takes precedence over its action, and only GoTo
                // actions are resolved.
                if( item.getDestination() != null ) {
                    PDDestination pgDestination = item.getDestination();
                    result = destinationPageNumber( pgDestination );
                } else if( item.getAction() != null ) {
                    PDAction action = item.getAction();
                    if( action instanceof PDActionGoTo ) {
                        PDActionGoTo actionGoTo = (PDActionGoTo)action;
                        PDDestination pgDestination = actionGoTo.getDestination();
                        result = destinationPageNumber( pgDestination );
                    }
                }
            }
            return result;
        }
        
        
        /** return the 1-based page number for a PDDestination, or -1 if Not Found
         * 
         * @param destination PDDestination to resolve to 1-based page number
         * @return the 1-based page number
         */
        private int destinationPageNumber( PDDestination destination ) {

            PDExplicitDestination expDest;
            if( destination != null ) {
                expDest = destination.getResolvedDestination( PDFDataObject.this.pdDoc );
                if( expDest.getPage( PDFDataObject.this.pdDoc ) != null )
                    return expDest.getPage( PDFDataObject.this.pdDoc ).getNodeIndex()+1;
            }
            return -1;
        }
       /** is the document in a closing state? if so, it's likely invalid */
        public boolean isClosing() {
            return PDFDataObject.this.m_isClosing;
        }
    }
    
    
    // true if the locator is a file that can be written (new file, or existing file that can be locked)
    private static boolean checkLocator(ILocator locator)
    {
        boolean result = false;
        if (locator instanceof FileLocator) {
            FileLocator fl = (FileLocator)locator;
            File f = fl.getFile();
            File p = f.getParentFile();
            // The parent folder must exist and be writable. A file that does not exist yet counts
            // as writable.
            if (p.exists() && p.canWrite()) {
                // parent dir OK
                if (!f.exists()) {
                    // new file - OK
                    result = true;
                } else if (f.isFile() && f.canWrite()) {
                    // file OK
                    FileLock fileLock = null;
                    RandomAccessFile raFile = null;
                    try {
                        raFile = new RandomAccessFile(f.getPath(),"rw");
                        if (null != raFile) {
                            // An existing file must accept an exclusive tryLock. A null lock, or a
                            // lock error such as an overlapping lock in this JVM, means another
                            // holder has it.
                            fileLock = raFile.getChannel().tryLock();
                        }
                    } catch(Throwable xx) {
                       fileLock = null;
                    }
                    // This is only a probe: the lock is released and the file closed before
                    // returning.
                    result = (null != fileLock);
                    try {
                        if (null != fileLock) {
                            fileLock.release();
                        }
                    } catch(Throwable xx) {}
                    try {
                        if (null != raFile) {
                            raFile.close();
                        }
                    } catch(Throwable xx) {}
                }
            }
        }
        
        return result;
    }


    /**
     * custom cookie for providing save support of PDFDataObject
     */
    public final class PDFSaveSupport implements SaveCookie {
        @Override
        public void save() throws IOException {
            if(!SwingUtilities.isEventDispatchThread()) {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                save();
                            } catch(IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch( Exception e ) {}
                return;
            }

            // The nag check comes first. If it answers true nothing is saved, and otherwise the
            // watermark may already have been added.
            if( needNagForSave() && readerNagNoSave() )
                return;

            LOGGER.log( LoggingHandler.DEBUG, getFileName() + ": In PDFSaveSupport.save" );

            // if no pages, trying to save a corrupt, empty doc
            if( hasNoPages ) {
                showMessageDialog("Unable to save document " + getFileName() + " because\n" +
                                  "it has no pages. Please add pages or close it without saving.");
                return;
            }

            boolean isSuccessful = false;

            // ensure we have owner permissions before doing a full or export save
            if( applySecurity() == SetRoleToOwnerResult.SUCCESS ) {
                PDGaldalixAppearanceTools.docFillEmptyAnnotAppearances( pdDoc ); // fill in all appearances
                notifier.actionPerformed( new ActionEvent( PDFDataObject.this, DOC_WILL_SAVE, null ) );

                if( checkLocator( pdDoc.getLocator() ) ) {
                    try {
                        // The full save goes to pdDoc's locator, the temp working copy when one
                        // exists, and is then copied over the original path.
                        pdDoc.setWriteModeHint( EnumWriteMode.FULL );   // always full save
                        pdDoc.save();

                        isSuccessful = true;
                        
                        updateSaveCount();

                        // Without a working copy, pdDoc already points at the original file.
                        if (tempFilePath != null) {
                            try {
                                // copy the saved working file back to the original location
                                FileOutputStream fo = new FileOutputStream( getFilePath() );
                                FileInputStream fi = new FileInputStream( tempFilePath );
                                StreamTools.copyStream( fi, true, fo, true );
                            } catch (IOException xx) {
                                isSuccessful = false;
                            }
                        }
                        if( isSuccessful )
                            setModified(false);
                    } catch(Throwable xx) {  // any failure is reported below through isSuccessful
                    }
                }
            }
                
            if( !isSuccessful ) {
                showMessageDialog("Unable to save document " + getFileName() + "\n" +
                                  "Try using File > Save As to save it in a new location or as a new file.");
            } else {
                notifier.actionPerformed( new ActionEvent( this, CURRENT_PAGE_UPDATED_EVENT, null ) );
            }
        }
    } // PDFSaveSupport


    /*-------------------------------------------------------------------*\
    |                      Save As support                              |
    \*-------------------------------------------------------------------*/

     public final class PDFSaveAsSupport implements SaveAsCapable {
        @Override
        public void saveAs( FileObject folder, String name ) throws IOException  {
            LOGGER.log( LoggingHandler.DEBUG, getFileName() + ": In PDFSaveAsSupport.saveAs" );
            
            if( hasNoPages ) {
                showMessageDialog("Unable to save document " + getFileName() + " because\n" +
                                  "it has no pages. Please add pages or close it without saving.");
                return;
            }

            File folderFile = org.openide.filesystems.FileUtil.toFile( folder );
            if( folderFile != null ) {
                // The check for a .pdf extension ignores case; a name without one gets ".pdf"
                // appended.
                if( !name.toLowerCase().endsWith( ".pdf" ) )
                    name += ".pdf";
                
                String fullPathname = folderFile.getPath() + File.separator + name;

                // check if another document by this name is already in Editor
                for( TopComponent openedTC: TopComponent.getRegistry().getOpened() ) {
                    if( openedTC instanceof DocEditComponent ) {
                        final DocEditComponent docTc = (DocEditComponent) openedTC;
                        if( fullPathname.equals( docTc.getDataObject().getFilePath() ) ) {
                            showMessageDialog("Unable to save this document to the name:\n" + fullPathname +
                                              "\n" +
                                              "because another document by that name is already open in Editor.");
                            return;
                        }
                    }
                }

                // The nag dialog is shown through invokeAndWait, and a true answer abandons Save
                // As.
                if( needNagForSave() ) {
                    boolean [] nosave = new boolean[1];

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public final void run() {
                                nosave[0] = readerNagNoSave();
                            }
                        });

                        if(nosave[0]) return;
                    } catch(Exception e) {}
                }
                
                FileLocator fileLocator = new FileLocator( fullPathname );
                if( fileLocator != null ) {
                    File fullPathnameFile = new File( fullPathname );
                    LOGGER.log( LoggingHandler.DEBUG, getFileName() + ": target file: " + fullPathnameFile );

                    // ensure we have owner permissions before doing a full or export save
                    if( applySecurity() == SetRoleToOwnerResult.SUCCESS ) {
                        PDGaldalixAppearanceTools.docFillEmptyAnnotAppearances( pdDoc ); // fill in all appearances
                        notifier.actionPerformed( new ActionEvent( PDFDataObject.this, DOC_WILL_SAVE, null ) );
                        PDPageTree balancedPageTree = pdDoc.getPageTree().rebalance();
                        if( balancedPageTree != null )
                            pdDoc.setPageTree( balancedPageTree );  // rebalance the page tree

                        if( checkLocator( fileLocator ) ) {
                            try {
                                pdDoc.setWriteModeHint( EnumWriteMode.FULL );  // always a full save
                                pdDoc.save( fileLocator, null);
                                setModified(false);
                                updateSaveCount();

                                // close this document and open the newly saved file
                                ((CloseCookie)getLookup().lookup( CloseCookie.class )).close();

                                // After a successful Save As, this object has been closed through
                                // its CloseCookie. The new file is opened as a separate
                                // PDFDataObject, so nothing here may be used afterward.
                                PDFDataObject newPDFData = (PDFDataObject)find( FileUtil.toFileObject( fullPathnameFile ) );
                                ((OpenCookie)newPDFData.getLookup().lookup( OpenCookie.class )).open();
                            } catch(Throwable xx) {
                                showMessageDialog("Unable to save document " + getFileName() + "\n" +
                                                  "Try saving to a different name or location.");
                            }
                        } else {
                            showMessageDialog("Unable to save document " + getFileName() + "\n" +
                                              "Try saving to a different name or location.");
                        }                            
                    } else {
                        LOGGER.log( LoggingHandler.DEBUG, getFileName() + ": applySecurity failed trying to saveAs" );
                    }                
                } else {
                    LOGGER.log( LoggingHandler.DEBUG, getFileName() + ": null fileLocator trying to saveAs" );
                }
            } else {
                LOGGER.log( LoggingHandler.DEBUG, getFileName() + ": null folderFile trying to saveAs" );
            }
        }
    } // PDFSaveAsSupport
    


    /**
     * Rotate the current page in the editor scene and notify the DataObject listeners
     * 
     * @param scene The PageScene to save the undoable in
     * @param rotationOffset the degrees to rotate the page, for example 0, 90, 180 or 270
     */
    void setPageRotation( final PageScene scene, int rotationOffset )
    {
        final int pageIndex = scene.getCurrentPage();  // assumed 1-based

        assert 0 < pageIndex && pageIndex <= pageCount: "pageIndex out of bounds";
        
        // pageIndex is 1-based and getPageAt() is 0-based.
        final int srcRotation = pdDoc.getPageTree().getPageAt( pageIndex - 1 ).getRotate();
        int rotation = srcRotation + rotationOffset; // 90 to increase by 90, -90 counterclockwise, etc.
        assert rotation % 90 == 0: "rotation is not a multiple of 90";
        
        // constraint to 0 - 359
        rotation = rotation % 360;
        // The result is kept in 0..359: 270 + 180 = 450 becomes 90, and 0 - 90 = -90 becomes 270.
        rotation = (rotation < 0) ? rotation + 360 : rotation;
        final int targetRotation = rotation;

        IUndoRedoManagerManager manager = scene.getUndoManager();
        // Undo and redo act on the page found at this 1-based index when they run, not on a saved
        // PDPage.
        manager.add( this, new DefaultSimpleUndoable( "Page Rotation" ) {
            public final void undo() {
                setRotation( srcRotation );
            }
            
            public final void redo() {
                setRotation( targetRotation );
            }
            
            private void setRotation( int rotation ) {
                PDFDataObject.this.pdDoc.getPageTree().getPageAt( pageIndex - 1 ).setRotate( rotation );
                PDFDataObject.this.getPage( pageIndex ).reload();
                PDFDataObject.this.notifier.actionPerformed( new ActionEvent( this, PAGE_UPDATED_EVENT, String.valueOf( pageIndex ) ) );
            }
        }, true );
    }
    
    /**
     * Rotate the current page clockwise in the editor scene
     * 
     * @param scene
     */
    void setPageRotationClockwise( PageScene scene ) {
        setPageRotation( scene, 90 );
    }
    
    /**
     * Rotate the current page counterclockwise in the editor scene
     * 
     * @param scene
     */
    void setPageRotationCounterClockwise( PageScene scene ) {
        setPageRotation( scene, -90 );
    }

    /**
     * Rotate the current page 180deg in the editor scene
     * 
     * @param scene
     */
    void setPageRotationUpsideDown( PageScene scene ) {
        setPageRotation( scene, 180 );
    }

    /**
     * Whether the document only holds the empty placeholder page
     */
    public boolean hasNoPages() {
        return hasNoPages;
    }
    
    @Override
    public void sendDocPagesUpdatedEvent() {
        if( notifier != null )
            notifier.actionPerformed( new ActionEvent( this, DOC_PAGES_UPDATED_EVENT, String.valueOf( pageCount ) ) );
    }

    /**
     * delete a page from the document and reload the pages it contains.
     * 
     * @param pageIndex 1-based index of the page to delete
     */
    synchronized void deletePage( int pageIndex ) {
        assert 0 < pageIndex && pageIndex <= pageCount: "pageIndex " + pageIndex + " out of bounds: " + pageCount;
        
        // While only the placeholder is left, deletion does nothing.
        if( !hasNoPages ) {
            // Deleting the last page first appends an empty placeholder so the tree never becomes
            // empty. pageIndex 1 then removes the original page, and the placeholder remains.
            if( pageCount == 1 ) {
                // add an empty placeholder page so the document is never left without pages
                pdDoc.getPageTree().addNode( EmptyDocumentPage.createPage() );
                loadPages( false );
                hasNoPages = true;
                pageIndex = 1;  // delete the original page; the placeholder remains
            }

            // Reached with more than one page, either originally or after the placeholder was
            // added above.
            assert 1 < pageCount:"deleting page but only one page left";

            PDPage page = pdDoc.getPageTree().getPageAt( pageIndex-1 );
            page.getParent().removeNode( page );
            page.invalidateCaches();
            loadPages( false );
        }
    }

    /**
     * delete multiple pages from the document and reload the pages it contains.
     * 
     * @param pages the pages to delete 
     */
    @Override
    public synchronized void deletePages( Collection<PDPage> pages ) {
        assert pages.size() <= pageCount: "somehow trying to delete more pages than present";
        
        if( !hasNoPages ) {
            // Deleting every page appends the placeholder first, as in deletePage().
            if(pages.size() == pageCount ) {
                // add an empty placeholder page so the document is never left without pages
                pdDoc.getPageTree().addNode( EmptyDocumentPage.createPage() );
                loadPages( false );
                hasNoPages = true;
            }

            // pages must not be empty, because the document to mark dirty is taken from the first
            // page.
            PDDocument doc = null;
            for( PDPage page: pages ) {
                if( null == doc )
                    doc = page.getDoc();
                page.getParent().removeNode( page );
                page.invalidateCaches();
            }
            
            loadPages( false );

            // reload native since the temp file is the data source for native work
            reloadNativePages();

            // Removing nodes may not set the intarsys dirty flag, so it is set here to make the
            // deletion saveable.
            if( !doc.isDirty() )
                doc.cosGetDoc().stGetDoc().setDirty( true );
        }
    }


    /**
     * Insert a page after the given 1-based page number in the document and reload the pages it contains.
     * 
     * @param afterPageNumber1Based   Node gets inserted after this page number, 0 to insert at the start
     * @param node page to insert
     */
    @Override
    public synchronized void insertNodeAfter( int afterPageNumber1Based, PDPageNode node ) {
        assert 0 <= afterPageNumber1Based && afterPageNumber1Based <= pageCount: "pageNumber " + afterPageNumber1Based + " out of bounds: " + pageCount;
                
        PDPage placeholderPage = null;
        // With only the placeholder present, the insert goes to the start. The placeholder is then
        // removed and hasNoPages cleared.
        if(hasNoPages) {
            // remember the empty placeholder page so it can be removed after the insert
            placeholderPage=pdDoc.getPageTree().getPageAt( 0 );
            afterPageNumber1Based = 0;
        }
        
        if( afterPageNumber1Based == 0 )
            pdDoc.getPageTree().addNode( 0, node );
        else {
            PDPage afterPage = pdDoc.getPageTree().getPageAt( afterPageNumber1Based-1 );
            afterPage.getParent().addNodeAfter( node, afterPage );
        }

        if(hasNoPages) {
            loadPages( false );
            placeholderPage.getParent().removeNode( placeholderPage );
            hasNoPages = false;
        }

        loadPages( false );
    }


    /**
     * Insert pages at their page insertion points
     * 
     * @param pages pages to insert, each with the 1-based page number it had before it was taken out
     */
    @Override
    public synchronized void insertPages(final List<PDFPageNumber> pages) {
        PDPage placeholderPage = null;
        if( hasNoPages ) {
            // remember the empty placeholder page so it can be removed after the insert
            placeholderPage = pdDoc.getPageTree().getPageAt( 0 );
        }

        // sort the pages in page number order for insert to insert in the right order
        Collections.sort( pages, new Comparator<PDFPageNumber>() {
            @Override public final int compare( PDFPageNumber lhs, PDFPageNumber rhs ) { return lhs.getPageNumber()-rhs.getPageNumber(); }
        });

        // The caller's list is sorted in place by insertion point, ascending. When several entries
        // share a page number, only the first of them is inserted.
        int prevPageNumber = -1;
        for( final PDFPageNumber pageEntry: pages ) {
            if( pageEntry.getPageNumber() == prevPageNumber )
                continue; // only the first page for each insertion point is inserted
            if( pageEntry.getPageNumber() == 1 )
                pdDoc.getPageTree().addNode( 0, pageEntry.getPage() );
            else {
                PDPage afterPage = pdDoc.getPageTree().getPageAt( pageEntry.getPageNumber()-2 );
                afterPage.getParent().addNodeAfter( pageEntry.getPage(), afterPage );
            }
            prevPageNumber = pageEntry.getPageNumber();
        }

        if( hasNoPages ) {
            loadPages( false );
            placeholderPage.getParent().removeNode( placeholderPage );
            hasNoPages = false;
        }

        loadPages( false );
    }
    
    
    /**
     * Execute an operation that intarsys sees as a dirty operation but that Reader is allowed to perform.
     * If the doc was clean before, its dirty flag is cleared again and the change is tracked separately.
     * 
     * @param op The IReaderAllowedChangeOperation to perform
     */
    public final void execute( IReaderAllowedChangeOperation op )
    {
        // If the document is already dirty from real edits, the operation is not tracked
        // separately, and the normal save path applies.
        if( pdDoc.isDirty() ) {
            dirtySolelyBecauseOfAllowableReaderOperations = false;
    
            op.perform();
            return;
        }

        // The op must run while the intarsys flag is still clean so that any dirtiness afterward
        // can be attributed to it alone.
        op.perform();
        
        if( isModified() )
            dirtySolelyBecauseOfAllowableReaderOperations = true;  // allowed change
            
        // The intarsys flag is cleared again and the change is tracked in
        // dirtySolelyBecauseOfAllowableReaderOperations. onTimer() and setModified() both read
        // that field.
        if( pdDoc.isDirty() ) {
            // intarsys doc dirty flag set by invoking the op
            pdDoc.cosGetDoc().stGetDoc().setDirty( false );
            dirtySolelyBecauseOfAllowableReaderOperations = true;
            setModified( true );
        }
    }


    
    @Override
    public final DocEditComponent getDocEditComponent() {
        return (DocEditComponent) getLookup().lookup( DocEditComponent.class );
    }


    @Override
    public void setModified( boolean isModified ) {
        // Acts only when the state actually changes. The dirty timer is null after close(), hence
        // the null checks.
        if( isModified != isModified() ) {
            // stop the timer, as it could cause re-entrant behavior
            if( null != checkPDDocDirtyFlagTimer )
                checkPDDocDirtyFlagTimer.stop();

            if( isModified ) {
                getCookieSet().add(m_saveSupport);  // makes the document saveable
                // Becoming modified can prompt a user-role document to switch to owner mode.
                checkPermissions();
            } else {
                // Removing the SaveCookie makes the document no longer saveable. This is also the
                // only place the Reader-operations flag is reset.
                getCookieSet().remove( m_saveSupport );
                
                this.dirtySolelyBecauseOfAllowableReaderOperations = false;
            }
            
            super.setModified( isModified );

            if( null != checkPDDocDirtyFlagTimer )
                checkPDDocDirtyFlagTimer.restart();
        }
    } // setModified()
    
    
    @Override
    public boolean isModified() {
        return super.isModified();
    }
    
    
    private boolean m_isClosing = false;
    private static final String WATERMARK_PROMPT_KEY = "WatermarkPromptKey";
    private static final String SAVE_COUNT_KEY = "XSC";
    private static final int MAX_NON_WATERMARK_SAVE_COUNT = 5;
    private static final String PAGE_SNOOPER_KEY = "PageSnooper";
    private static final String PAGE_SNOOPER_PAGE_KEY = "PageSnooperPage";


     @Override
     public boolean isClosing() { return m_isClosing; }

    // returns the number of saves done without a license, or -1 when licensed
    private int getSaveCount() {
        // Only checkLicense statuses 1 and 2 skip save counting.
        int status = LicenseManager.checkLicense(false);
        if( status == 2 || status == 1 ) {
            return -1;
        }
        
        AppPreferences prefs = LicenseManager.getPreferences();
        int currentSaveCount = Activation.getInt(prefs, SAVE_COUNT_KEY, 0, false);

        // A stored Integer.MAX_VALUE restarts at 0, so the ++ in updateSaveCount() cannot
        // overflow.
        if( currentSaveCount == Integer.MAX_VALUE )
            currentSaveCount = 0;

        return currentSaveCount;
    }

    private void updateSaveCount() {
        int currentSaveCount = getSaveCount();
        // -1 means no count is kept, so nothing is stored.
        if( currentSaveCount == -1 ) return;

        ++currentSaveCount;
        
        AppPreferences prefs = LicenseManager.getPreferences();
        prefs.set(SAVE_COUNT_KEY, Integer.toString(currentSaveCount), true);
    }

    private boolean needNagForSave() {
        // licensed copies never nag
        int status = LicenseManager.checkLicense(false);
        if( status == 2 || status == 1 ) {
            return false;
        }

        if( Updater.getTrialBehavior() == Updater.ETrialBehavior.SaveWatermarkSoon ) {
            // The save count is only increased after a successful save, so counts 0 through 5
            // pass. The seventh save without a license is the first one to nag.
            return getSaveCount() > MAX_NON_WATERMARK_SAVE_COUNT;
        } else {
            return ModuleLifecycle.getCurrentMode() == ModuleLifecycle.Mode.Reader ||
                TrialExpired.INSTANCE.checkTrialExpired();
        }
    }

    private boolean readerNagNoSave() {
        // A document that is dirty only from allowed Reader operations saves without a watermark.
        // The intarsys dirty flag is set here so the full save writes those changes.
        if( dirtySolelyBecauseOfAllowableReaderOperations ) {
            pdDoc.cosGetDoc().stGetDoc().setDirty( true );
            return false;
        }

        String title = "deskPDF Editor";
        String instruction =  "Trial Watermark Will Be Applied";
        String explanation = "You are attempting to save a modified PDF document using deskPDF Reader in Test Drive Mode or an non-activated copy of deskPDF Editor. A trial watermark will be applied to the document. You can purchase the full version of deskPDF Editor using the button at the top right of the application.";
        String text = "Changes will be saved with a watermark applied to the PDF.";
        if(  ModuleLifecycle.getCurrentMode() == ModuleLifecycle.Mode.Reader ) {
            text += "\nDownload a trial of deskPDF Editor instead?";
        }
        AppPreferences p = LicenseManager.getPreferences();
        String promptIfWillApplyWatermark = p.get( WATERMARK_PROMPT_KEY );
        // Once the stored prompt preference is anything other than "true", the watermark is
        // applied without showing the dialog.
        if( null != promptIfWillApplyWatermark && !promptIfWillApplyWatermark.equals( "true" ) ) {
            addWaterMark();
            return false;
        }
        TaskDialog dlg = TaskDialogConfigurator.create( (JFrame)WindowManager.getDefault().getMainWindow(),
                                          title, text, instruction, explanation );
        TaskDialog.Command ok = null;
        TaskDialog.Command cancel = new TaskDialog.Command() {
            @Override public final String getTitle() { return "Cancel"; }
            @Override public final TaskDialog.CommandTag getTag() { return TaskDialog.CommandTag.APPLY; }
            @Override public final String getDescription() { return "Cancel the save operation"; }
            @Override public final boolean isClosing() { return true; }
            @Override public final int getWaitInterval() { return 0; }
            @Override public final int getAutoCloseTimeout() { return 0; }
            @Override public final boolean isEnabled( boolean bln ) { return true; }
            @Override public final KeyStroke getKeyStroke() { return KeyStroke.getKeyStroke('C'); }
        };
        // Only ModuleLifecycle.Mode.Reader offers the download command. "Save With Watermark" is
        // derived from the standard CANCEL command, and applyIt is true only when that command is
        // chosen.
        if(  ModuleLifecycle.getCurrentMode() == ModuleLifecycle.Mode.Reader ) {
            dlg.setCommands( new TaskDialog.Command[]{ TaskDialog.StandardCommand.OK.derive( "Download Editor Trial" ),
                                            ok = TaskDialog.StandardCommand.CANCEL.derive( "Save With Watermark" ),
                                            cancel } );
        } else {
            dlg.setCommands( new TaskDialog.Command[]{ ok = TaskDialog.StandardCommand.CANCEL.derive( "Save With Watermark" ),
                                            cancel } );
        }
        TaskDialog.Command result = dlg.show();
        boolean applyIt = result == ok;

        // The checkbox choice is stored whatever command was picked, including cancel, so later
        // saves watermark silently.
        if( dlg.getFooter().isCheckBoxSelected() )
            p.set( WATERMARK_PROMPT_KEY, "false" );
        if( !applyIt ) {
            // Any Reader-mode result other than the custom cancel and the watermark choice tries
            // to install the Editor module. If that succeeds, the application exits.
            if( result != cancel && ModuleLifecycle.getCurrentMode() == ModuleLifecycle.Mode.Reader && CheckForUpdatesAction.ensureInstalled( ModuleLifecycle.Mode.Editor, true ) ) {
                LifecycleManager.getDefault().exit();
            }
            // true tells the caller to abandon the save.
            return true;
        }
        addWaterMark();
        return false;
    }

    private static void tryShowPromo() {
        AppPreferences preferences = LicenseManager.getPreferences();
        JFrame main = (JFrame) WindowManager.getDefault().getMainWindow();
        Updater updater = Updater.getUpdater(preferences);
        Promotions promotions = updater.getSavePromotions();
        if( null != promotions ) {
            Promotion promotion = promotions.getNextPromotion(preferences, LicenseManager.isExpired());
            if( null != promotion ) {
                PromoDialog dlg = new PromoDialog(main, preferences, promotions, promotion, Updater.getAppConfProperty("PARTNER_ID"));
                dlg.setVisible(true);
            }
        }
    }


    
    
    @Override
    public void close() {
        assert pdDoc != null: "pdDoc not initialized";
        
        // m_isClosing is set first, so the support cookies report closing while teardown runs.
        // After the notifier is cleared, addListener() asserts and sendDocPagesUpdatedEvent() does
        // nothing.
        m_isClosing = true;
        
        notifier.clear();
        notifier = null;
        
        checkPDDocDirtyFlagTimer.stop();
        checkPDDocDirtyFlagTimer = null;

        try {
            setValid( false );
        } catch( Throwable xx ) {
            System.out.println("EXCEPTION: PDFDataObject.setValid( false ) possibly vetoed: " + xx.getMessage());
            xx.printStackTrace();
        }

        getCookieSet().remove( m_bookmarkSupport );
        m_bookmarkSupport = null;
        
        getCookieSet().remove( m_textSearchSupport );
        m_textSearchSupport = null;
        
        getCookieSet().remove( m_thumbnailSupport );
        m_thumbnailSupport = null;

        getCookieSet().remove( m_saveSupport );
        m_saveSupport = null;
        
        // remove the PDFOpenCookie from the Lookup
        if(null != getCookieSet().getLookup().lookup( PDFOpenCookie.class )) {
            getCookieSet().remove(
                (Node.Cookie) getCookieSet().getLookup().lookup( PDFOpenCookie.class )
            );
        }
        
        
        this.securityLevel = null;
        
        pageNodeLookup.clear();
        pageNodeLookup = null;
        
        // pages[] is 1-based; slot 0 is never filled.
        for(int ii=1; ii<=pageCount; ii++) {
            pages[ii].dispose();
            pages[ii] = null;
        }
        pages = null;
        
        try {
            pdDoc.close();
        } catch(Throwable xx) {
            System.out.println("exception running PDDocument.close(): " + xx.getMessage());
            xx.printStackTrace();
        }
        pdDoc = null;
        
        if( dataNode != null )
            dataNode = null;
        
        fileName = null;
        filePath = null;
        fileObject = null;


        // Disposed last, after the intarsys document is closed.
        if( nativePDF != null ) {
            nativePDF.dispose();
            nativePDF = null;
        }
        
        this.dispose();
    }
    
    
    
    private PrintObjectCache.PrintMethod getPrintMethod( int pageIndex, PDPage pdPage )
    {
        // print method from the editor preferences
        PrintObjectCache.PrintMethod pm = LicenseManager.getEditorPreferences().getPrintMethod();
        // For AutoDetect the default becomes null. Unless the page is heavy enough to rasterize,
        // null is returned, and renderPageAwt then interprets the content stream because null is
        // not RasterizePage.
        PrintObjectCache.PrintMethod defaultPM = pm == PrintObjectCache.PrintMethod.AutoDetect ? null : pm;

        if( pm == PrintObjectCache.PrintMethod.AutoDetect || pm == PrintObjectCache.PrintMethod.QuickDraft ) {
            PrintObjectCache cache = PrintObjectCache.getThreadCache();
            Integer nnCurrentPagePrintingPageSnooper = (Integer)cache.get( PAGE_SNOOPER_PAGE_KEY );
            int currentPagePrintingPageSnooper = null == nnCurrentPagePrintingPageSnooper ? -1 : nnCurrentPagePrintingPageSnooper;
            PageSnooper currentPrintingPageSnooper = (PageSnooper)cache.get( PAGE_SNOOPER_KEY );

            // Each page is snooped once per thread and page index. Later calls for the same page,
            // such as further print slices, reuse the counts.
            // A page without a native number (-1) has no index to cache by, so it is snooped again.
            if( pageIndex != currentPagePrintingPageSnooper || pageIndex < 0 ) {
                PageSnooper pageSnooper = new PageSnooper();
                CSDeviceBasedInterpreter snoop = new CSDeviceBasedInterpreter( null, pageSnooper );
                snoop.process( pdPage.getContentStream(), pdPage.getResources() );
                currentPrintingPageSnooper = pageSnooper;
                currentPagePrintingPageSnooper = pageIndex;
                cache.set( PAGE_SNOOPER_PAGE_KEY, currentPagePrintingPageSnooper );
                cache.set( PAGE_SNOOPER_KEY, currentPrintingPageSnooper );
            }

            // A page is rasterized if it has more than 100 Type3 glyph show operations, more than
            // 40 transparent images, or more than 1000 images in total. QuickDraft otherwise stays
            // QuickDraft.
            if( currentPrintingPageSnooper.getType3Count() > 100 ||
                currentPrintingPageSnooper.getTransparentImageCount() > 40 ||
                currentPrintingPageSnooper.getTotalImageCount() > 1000 ) {
                // use RasterizePage
                pm = PrintObjectCache.PrintMethod.RasterizePage;
            } else {
                pm = defaultPM;
            }
        }

        return pm;
    } // getPrintMethod()

    // used by getPrintMethod() to count page contents without drawing anything, to decide whether the page should be rasterized
    private static class PageSnooper extends CSTextDevice {
        private int type3Count;
        public final int getType3Count() { return type3Count; }

        private int transparentImageCount;
        public final int getTransparentImageCount() { return transparentImageCount; }

        private int totalTextShowCount;
        public final int getTotalTextShowCount() { return totalTextShowCount; }

        private int totalImageCount;
        public final int getTotalImageCount() { return totalImageCount; }

        /**
         * This counts every glyph-show operation drawn with a Type3 font, not distinct fonts.
         */
        @Override protected void basicTextShowGlyphs(PDGlyphs glyphs, float advance) throws CSException {
            PDFont font = glyphs.getFont();
            if( font instanceof PDFontType3 )
                ++type3Count;
            ++totalTextShowCount;
        }
        @Override protected void doImage(COSName name, PDImage image) throws CSException {
            if( image.hasTransparency() )
                ++transparentImageCount;
            ++totalImageCount;
        }
        /**
         * Inline images count toward the total only; their transparency is not checked.
         */
        @Override public void inlineImage(PDImage img) {
            ++totalImageCount;
        }
    }

    private void addWaterMark()
    {
        String wmText = "modified with deskPDF Editor - Get the free PDF Editor trial download at editor-vendor.example";

        int pgct = pdDoc.getPageTree().getCount();
        PDPage pdPage = pdDoc.getPageTree().getFirstPage();
        
        String linkUrl = "http://www.editor-vendor.example/pdf-editor";
        PDLinkAnnotation pdAnnot = (PDLinkAnnotation)PDLinkAnnotation.META.createNew();  // link annotation over the watermark text

        // vary watermark link position on the page
        int wmark = (int)Math.floor( Math.random() * 6 );
        // The link rectangle over the watermark text is chosen from six widths, all 15 points high
        // at y = 15.
        switch(wmark) {
        case 0:
            pdAnnot.setRectangle( new CDSRectangle( 177, 15, 177+65, 15+15 ) );
            break;
        case 1:
            pdAnnot.setRectangle( new CDSRectangle( 195, 15, 195+47, 15+15 ) );
            break;
        case 2:
            pdAnnot.setRectangle( new CDSRectangle( 195, 15, 195+63, 15+15 ) );
            break;
        case 3:
            pdAnnot.setRectangle( new CDSRectangle( 177, 15, 177+81, 15+15 ) );
            break;
        case 4:
            pdAnnot.setRectangle( new CDSRectangle( 195, 15, 195+104, 15+15 ) );
            break;
        case 5:
            pdAnnot.setRectangle( new CDSRectangle( 177, 15, 177+122, 15+15 ) );
            break;                
        }
        PDActionURI action = PDActionURI.createNew( linkUrl );
        action.setAttribute( COSName.constant( "DDWM" ), "1" );  // marks the action as the watermark link
        pdAnnot.setAction( action );
    
        for( int ii = 1; ii <= pgct && pdPage != null; ii++, pdPage = pdPage.getNextPage() ) {
            
            // remove any existing watermark link from the page
            List pageAnnots = pdPage.getAnnotations();
            if( pageAnnots != null ) {
                for( Iterator i = pageAnnots.iterator(); i.hasNext(); ) {
                    PDAnnotation current = (PDAnnotation)i.next();
                    if( current.getAction() instanceof PDActionURI ) {
                        PDActionURI tlink = (PDActionURI)current.getAction();
                        if( tlink.getURI().compareTo( linkUrl ) != -1 ) {
                            pdPage.removeAnnotation( current );
                        }
                    }
                }
            }
            
            CSContent newStream = CSContent.createNew();
            CSCreator creator = CSCreator.createFromContent( newStream, pdPage );  
            PDFont font = PDFontType1.createNew( PDFontType1.FONT_Helvetica );
            font.setEncoding( Encoding.createNamed( Encoding.CN_WinAnsiEncoding ) );

            creator.saveState();
            creator.textBegin();
            creator.textSetFont( null, font, Math.round( 9.0f ) );
            creator.textLineMoveTo( 20, 20 );
            creator.setStrokeColorGray( 0.75f );
            creator.setNonStrokeColorGray( 0.75f );
            creator.textShow( wmText );
            creator.textEnd();
            // One link annotation instance is added to every page, and its page entry is reset to
            // each page in turn.
            pdAnnot.cosGetDict().put( PDAnnotation.DK_P, pdPage.cosGetObject()  );
            pdPage.addAnnotation( pdAnnot );
            PDGaldalixAppearanceTools.annotSetBorderWidth( pdAnnot, 0.0f );
            creator.restoreState();
            creator.close();
            // The watermark stream is prepended, so page content is drawn over the 0.75-gray text.
            pdPage.prependContentStream( newStream );
            pdPage.invalidateCaches();
        }

        // The native copy is refreshed so native rendering and printing include the watermark.
        reloadNativePages();

        // mark the doc dirty so the watermark is saved
        if( !pdDoc.isDirty() )
            pdDoc.cosGetDoc().stGetDoc().setDirty( true );
    }


    /**
     * Gets the user's permissions flags and asks if they want to switch to "Document Owner" mode.  
     */
    private void checkPermissions() {
        if( getSecurityRole() == SECURITY_ROLE_OWNER )
            return;

        final PermissionFlags pf = this.getSecurityLevel().getPermissionFlags();

        // Prompting happens only when at least one permission is denied to a document opened in
        // the user role.
        if( pf.mayAssemble() && pf.mayCopy() && pf.mayFillForm() && pf.mayExtract() && pf.mayModify() && pf.mayModifyAnnotation() && pf.mayPrint() && pf.mayPrintHighQuality() )
            return;

        String NO_PROMPT_KEY = "NoPromptLimitedDocumentAccess";
        String PROMPT_KEY = "LimitedDocumentAccess";

        Preferences p = NbPreferences.forModule( this.getClass() );
        boolean dontAsk = p.getBoolean( NO_PROMPT_KEY, false );
        boolean unrestrictIt = true;

        // The choice is remembered only when the dialog checkbox is ticked; both keys are then
        // stored. Without a stored answer, unrestricted mode is the default.
        if( !dontAsk ) {
            String title = getFileName();
            String instruction =  "Limited Document Access";
            String text = "Would you like to open this document in unrestricted mode?";
            String explanation = "You are currently viewing this document as a document user and are thereby limited to the features allowed by the document owner.\n\nOpening this document in unrestricted mode will allow you to change and access the document any way you want to but may require entering an owner password.";

            TaskDialog dlg = TaskDialogConfigurator.create( (JFrame)WindowManager.getDefault().getMainWindow(),
                                              title, text, instruction, explanation );
            TaskDialog.Command result = dlg.show();
            unrestrictIt = result.equals( TaskDialog.StandardCommand.OK );
            dontAsk = dlg.getFooter().isCheckBoxSelected();
            if( dontAsk ) {
                p.putBoolean( NO_PROMPT_KEY, dontAsk );
                p.putBoolean( PROMPT_KEY, unrestrictIt );
                try {
                    p.flush();
                } catch( BackingStoreException ex ) {
                }
            }
        } else {
            unrestrictIt = p.getBoolean( PROMPT_KEY, true );
        }

        if( unrestrictIt ) {
            setRoleToOwner();
        }
    }

}
