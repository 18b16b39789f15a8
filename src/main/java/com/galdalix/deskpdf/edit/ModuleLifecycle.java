/*
 * Drives startup, product-mode selection and shutdown inside the NetBeans module lifecycle.
 * restored() clears temporary and native state, resolves the mode from a bundled resource, builds
 * the toolbars, and defers window sizing, tool creation and the license check until the UI is
 * ready. closing() restores the moved splash image and clears temporary state again. The static
 * mode, reader-mode and trial fields are shared by the static getters and setters, and each
 * toolbar-relevant change goes through adjustReaderModeToolbars, which picks the XML layers to
 * inject and then refreshes the toolbars. A one-second timer moves the cached splash image aside
 * while the app runs.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.activation.model.Activation;
import com.galdalix.activation.model.MID;
import com.galdalix.cli.DeskCLIHandler;
import com.galdalix.deskpdf.edit.actions.EditorPreferencesAction;
import com.galdalix.deskpdf.license.LicenseManager;
import com.galdalix.deskpdf.util.TossItInTheTrashOutputStream;
import com.galdalix.nativepdf.NativePDF;
import com.galdalix.scan2pdf.IScanPDFBridge;
import com.galdalix.update.Updater;

import de.intarsys.cwt.freetype.Freetype;
import de.intarsys.tools.file.TempTools;
import de.intarsys.tools.stream.StreamTools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.netbeans.core.windows.view.ui.tabcontrol.TabbedAdapter;
import org.netbeans.swing.tabcontrol.TabDisplayer;
import org.openide.awt.ToolbarPool;
import org.openide.filesystems.FileUtil;
import org.openide.modules.ModuleInstall;
import org.openide.util.RequestProcessor;
import org.openide.windows.WindowManager;
import org.pbjar.jxlayer.plaf.ext.TransformUI;

public final class ModuleLifecycle extends ModuleInstall {

	/**
	 * Evaluated once at class load; the toolbar code uses WINDOWS, while other methods call
	 * MID.getOS() again.
	 */
	private static final boolean MAC_OS_X = MID.getOS() == MID.OS.OSX;
	private static final boolean WINDOWS  = MID.getOS() == MID.OS.WINDOWS;

	/**
	 * setMode compares this with the trimmed text of a bundled resource: this value selects
	 * Editor, STUDIO_GUID selects Studio, and anything else leaves Reader.
	 */
	private static final String EDITOR_GUID = "8e3b52dc-47f8-41bf-9609-03813291b64e";
	
	private static final String STUDIO_GUID = "8e3b52dc-47f8-41bf-9609-03813291b64d";
	
	public enum Mode {Default, Reader, Editor, Studio}

	/**
	 * Layer resources injected by adjustReaderModeToolbars; which of them are loaded depends on
	 * the mode, the reader-mode value and the trial flag.
	 */
	private static final String TRIAL_BUY_LAYER = 
		"nbresloc:/resources/trial_buy_layer.xml";
	private static final String READER_READER_MODE_LAYER = 
		"nbresloc:/resources/reader_live_layer_begin_test_drive.xml";
	private static final String READER_EDITOR_MODE_LAYER = 
		"nbresloc:/resources/reader_live_layer_end_test_drive.xml";
	private static final String EDITOR_LAYER = 
		"nbresloc:/resources/editor_live_layer.xml";
	private static final String EDITOR_ACTIVATE_LAYER = 
		"nbresloc:/resources/editor_activate_layer.xml";
	private static final String CRIPPLED_EDITOR_LAYER = 
		"nbresloc:/resources/limited_editor_layer.xml";
	private static final String WINDOWS_EDITOR_LAYER = 
		"nbresloc:/resources/windows_layer.xml"; 
	private static final String WINDOWS_CREATE_PDF_LAYER = 
		"nbresloc:/resources/windows_create_pdf_layer.xml";	

    public enum ReaderMode {Yes, No, Temporary};

    /**
     * Not volatile, unlike the flags below; setMode writes it and every mode check reads it.
     */
    private static Mode currentMode = Mode.Default;
	
	private static volatile Boolean displayingReaderMode;
	private static volatile ReaderMode readerMode = ReaderMode.No;
	private static volatile boolean inEditorTrialMode = false;
	
	
	public static Mode getCurrentMode() {
		return currentMode;
	}
	
	/**
	 * Default means "detect". The resource is read as text and trimmed, so a trailing newline
	 * still matches a GUID, and an IOException leaves the mode at Reader. Explicit modes are
	 * stored as given, and the toolbar layers are rebuilt in either case.
	 */
	private static void setMode(Mode mode) {
		if (mode == Mode.Default) {
			mode = Mode.Reader;
			byte[] data = null;
			try {
				data = StreamTools.toByteArray(ModuleLifecycle.class.getResourceAsStream("/resources/attachment32.png"));
			} catch (IOException ex) {
			}
			if (data != null) {
				String guid = (new String(data)).trim();
				if (guid.equals(EDITOR_GUID)) {
					mode = Mode.Editor;
				}
				if (guid.equals(STUDIO_GUID)) {
					mode = Mode.Studio;
				}
			}
		}

		currentMode = mode;
		adjustReaderModeToolbars();
	}
	
	public static String getAppName() {
		return getAppName(currentMode);
	}
	
	/**
	 * Default has no case, so it reaches the assert; with assertions off it returns the Reader
	 * name.
	 */
	public static String getAppName(Mode mode) {
	    switch (mode) {
	        case Reader:
	            return "deskPDF Reader";
	        case Editor:
	            return "deskPDF Editor";
	        case Studio:
	        	return "deskPDF Studio";
	    }
	    assert false : "Invalid mode";
	    return "deskPDF Reader";
	}
	
	public static String getShortAppName() {
		// Drops the first eight characters, the shared prefix plus its space, so the Editor name
		// becomes "editor".
		return getAppName().substring(8).toLowerCase();		
	}
	
    public static ReaderMode getReaderMode() {
		// In Reader mode the stored value counts only during an editor trial, and otherwise Reader
		// always reports Yes; other modes return the stored value unchanged.
		if (getCurrentMode() == Mode.Reader) {
			return inEditorTrialMode ? readerMode : ReaderMode.Yes;
		} else {
			return readerMode;
		}
	}

    public static boolean isInReaderMode() {
        return ModuleLifecycle.getReaderMode() != ModuleLifecycle.ReaderMode.No;
    }
    
    public static void setReaderMode(ReaderMode rm) {
    	setReaderMode(rm, true);
    }
	
	/**
	 * With trialMode false only the field changes, and the toolbars keep their layers until
	 * something else calls adjustReaderModeToolbars.
	 */
	public static void setReaderMode(ReaderMode rm, boolean trialMode) {
		readerMode = rm;
		if (trialMode) {
			adjustReaderModeToolbars();
		}
	}
	
	public static boolean isInEditorTrialMode() {
		return getCurrentMode() == Mode.Reader && inEditorTrialMode; 
	}

	/**
	 * Ignored outside Reader mode. Starting a trial sets reader mode to No and ending it sets Yes,
	 * so getReaderMode and the toolbar layers switch together.
	 */
	public static void setInEditorTrialMode(boolean b) {
		if (getCurrentMode() != Mode.Reader) {
			return;
		}
		inEditorTrialMode = b;
		if (!b) {
			readerMode = ReaderMode.Yes;
		} else {
			readerMode = ReaderMode.No;
		}
		adjustReaderModeToolbars();
	}
	
	/**
	 * Looks the bridge up in the configuration filesystem and returns null if the lookup throws,
	 * so callers must check for null.
	 */
	public static IScanPDFBridge getScanPDFBridge() {
		try {
			return (IScanPDFBridge) FileUtil.
					getConfigObject("/com_galdalix_deskpdf_scan/com-galdalix-deskpdf-scan-MyScanPDFBridge.instance", IScanPDFBridge.class);
		} catch (Exception e) {
			return null;
		}	
	}
	
	private static void adjustReaderModeToolbars() {
		boolean current = getReaderMode() != ReaderMode.No;
		displayingReaderMode = current;
		List<String> layers = new ArrayList<String>();
		// Example: Reader mode during a trial gives reader mode No, so the editor layer and the
		// end-of-test-drive layer are injected; without a trial only the begin-test-drive layer
		// is.
		if (currentMode == Mode.Reader) {
			//  user is still in the reader
			if (!displayingReaderMode) {
				//   Running in Editor Trial
				layers.add(EDITOR_LAYER);
				layers.add(READER_EDITOR_MODE_LAYER);		
			} else {
				//  Displaying true Reader Mode
				layers.add(READER_READER_MODE_LAYER);					
			}
		} else {
			// Outside Reader mode the limited layer and the full editor layer can both be added.
			// For Editor mode with reader mode No and no trial, only the editor and activate
			// layers result, plus the buy layer while Activation reports a trial.
			if (displayingReaderMode || inEditorTrialMode) {
				layers.add(CRIPPLED_EDITOR_LAYER);
			}
			if (inEditorTrialMode || !displayingReaderMode) {
				layers.add(EDITOR_LAYER);
			}

			if (Activation.isInTrial()) {
				layers.add(TRIAL_BUY_LAYER);
			}
			layers.add(EDITOR_ACTIVATE_LAYER);
		}
		
		if (MID.getOS() == MID.OS.WINDOWS) {
			layers.add(WINDOWS_EDITOR_LAYER);
			// The create-PDF layer needs a stored AppPath whose folder holds the named executable;
			// a missing preference or file just leaves that layer out.
			String appPath = LicenseManager.getPreferences().get("AppPath");
			if (appPath != null) {
				File deskAppEXE = new File(new File(appPath), "deskApp.exe");
				if (deskAppEXE.exists()) {
					layers.add(WINDOWS_CREATE_PDF_LAYER);
				}
			}
		}
		
		// After injection, initToolbars(false) reapplies the layout and per-bar spacers without
		// the first-run insertions.
		LayerFileSystem.injectLayers(layers.toArray(new String[0]));
		
		//  refresh
		initToolbars(false);

	}
	
	
	static {
		// Runs once when the class loads, before any lifecycle callback; starting with a "console"
		// system property set leaves stdout and stderr unwrapped.
		if (!(System.getProperty("console") != null)) {
			//  send junk to the trash
			System.setOut(new PrintStream(new TossItInTheTrashOutputStream(System.out)));
			System.setErr(new PrintStream(new TossItInTheTrashOutputStream(System.err)));
		}
	}

	@Override
	public void validate() {
		//  handle window icon
		try {
			// Any failure, including a missing icon resource, is swallowed and the default icon
			// stays.
			WindowManager.getDefault().getMainWindow().setIconImage(
				ImageIO.read(getClass().getResource("/resources/deskpdf.png")));
		} catch (Throwable icoe) {
		}
	}

	@Override
	public void restored() {
		// Temporary files and native PDF state left over from an earlier run are cleared before
		// anything else loads.
		cleanup();
		UIManager.put("ViewTabDisplayerUI", "com.galdalix.deskpdf.edit.NoTabsTabDisplayerUI");
		//  JXLayer based transforms for text components
        TransformUI.prepareForJTextComponent();
		//  antialiased text
		System.getProperties().setProperty("swing.aatext", "true");
	    if (MAC_OS_X) {
	        try {
	        	EditorPreferencesAction prefs = new EditorPreferencesAction();
				// The handler is wired by reflection, so onPreferences must remain a public
				// no-argument method; otherwise NoSuchMethodException is logged and the
				// preferences menu is not hooked up.
				OSXAdapter.setPreferencesHandler(prefs, prefs.getClass().getMethod("onPreferences"));
	        } catch (Exception e) {
	        	System.out.println("EXCEPTION running OS X block in ModuleLifecycle.restored(): " + e.getMessage());
	        }        
	    }
	    
	    if (!splashMonitor.isRunning()) {
	    	splashMonitor.start();
	    }
	    // setMode already refreshes the toolbars once through adjustReaderModeToolbars; the
	    // first-run pass that follows adds the one-time spacers and removals.
	    setMode(Mode.Default);
	    initToolbars(true);
	    // The updater is created on a request processor thread, so startup does not wait for it.
	    RequestProcessor.getDefault().post(new Runnable() {
	    	public final void run() {
	    		Updater.getUpdater(LicenseManager.getPreferences());
	    	}
	    });
	    Freetype.initFreeType();
	    // Deferred until the main window exists, because the frame size, the tool singletons, the
	    // command-line file opener and the license check all need the UI.
	    WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
			public final void run() {
				Frame f = WindowManager.getDefault().getMainWindow();
				if (MID.getOS() == MID.OS.WINDOWS) {
					f.setMinimumSize(new Dimension(960, 600));
				} else {
					f.setMinimumSize(new Dimension(1100, 600));
				}
				
				// The reader tool becomes active first; the getInstance calls after it only create
				// the other tool singletons.
				DocToolGroup.getDefault().setActiveTool(tools_Reader.getInstance());
				tools_Select.getInstance();
				tools_Link.getInstance();
				tools_FreeText.getInstance();
				tools_Highlight.getInstance();
				tools_Stamp.getInstance();
				tools_EasySign.getInstance();
				tools_Ink.getInstance();
				tools_Popup.getInstance();
				tools_Text.getInstance();
				if (DeskCLIHandler.INSTANCE != null) {
					DeskCLIHandler.INSTANCE.setFileOpener(new DeskCLIOpener());
				}
				LicenseManager.checkLicense(true);
			}
		});
	    
	    //  set the new cache value when the app restarts
	    com.galdalix.netbeans.cacheManager.ModuleLifecycle.setKeepAppCache();
	    
	}
	
	@Override 
	public boolean closing() {
		System.out.println("ModuleLifecycle closing()");
		
		//  restore or remove the moved userDir/var/cache/splash.png
		splashMonitor.stop(); 
		// With the "memory" user dir there is no on-disk cache to restore. The moved splash image
		// is renamed back only when no new splash.png exists; otherwise the moved copy is deleted.
		String ud = System.getProperty("netbeans.user");
		if (!ud.equals("memory")) {
			File splashMoved = new File((new File((new File(ud)), "var")), "cache");
			splashMoved = new File(splashMoved, "splashMoved.png");
			if (splashMoved.exists()) {
				File splash = new File((new File((new File(ud)), "var")), "cache");
				splash = new File(splash, "splash.png");
				if (splash.exists()) {
					splashMoved.delete();
				} else {
					splashMoved.renameTo(splash);					
				}
			}
		}
		cleanup();
		// Returning true lets the application close.
		return true;
	}

	private static void initToolbars(boolean firstRun) {
		// no horizontal gap: a platform toolbar is as wide as its components, so a gap wraps the last ones out of sight
		FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 0, 3);
		// All bars share this one layout object.
		JToolBar bars[] = ToolbarPool.getDefault().getToolbars();
		JToolBar bar = null;
		
		// On the Windows first run the toolbar area is given a very wide, 52-pixel-high preferred
		// size.
		if (WINDOWS && firstRun) {
			ToolbarPool.getDefault().setPreferredSize(new Dimension(4000,52));
		}
		
		JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(3,42));
		spacer.setOpaque(false);
		if (firstRun) {
			// On the first run the first bar gets a 3-pixel leading spacer at index 0.
			bars[0].add(spacer,0);
		}

		for (int tc = 0; tc < bars.length; tc++) {
			bar = ToolbarPool.getDefault().getToolbars()[tc];
			
			bar.setLayout(layout);
			
			// Trailing spacers: the File bar gets 40 pixels on the first run, the Tools bar gets
			// 40 pixels on every call, and the other bars get 10 pixels on the first run only.
			if (firstRun && bar.getName().compareTo("File") == 0) {
				spacer = new JPanel();
				spacer.setPreferredSize(new Dimension(40,42));
				spacer.setOpaque(false);
				bar.add(spacer);
			} else {
				if (bar.getName().compareTo("Tools") == 0) {
					spacer = new JPanel();
					spacer.setPreferredSize(new Dimension(40,42));
					spacer.setOpaque(false);
					bar.add(spacer);
				} else if (firstRun) {
					spacer = new JPanel();
					spacer.setPreferredSize(new Dimension(10,42));
					spacer.setOpaque(false);
					bar.add(spacer);
				}
			}
			
			if (bar.getName().compareTo("Help") == 0 && Activation.isInTrial()) {
				if (firstRun) {
					try {
						// Index 2 is removed before index 1 so the first removal cannot shift the
						// second target; a failure is printed and the loop goes on.
						bar.remove(2);
						bar.remove(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
		
		// Once the UI is ready on a Windows first run, the first component of each bar is removed.
		if (WINDOWS && firstRun) {
			WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
				public final void run() {
					toolbarCleanup();
				}			
			});
		}
		
		if (firstRun) {
			WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
				public final void run() {
					killVestigalTabButtons();
				}			
			});
		}
		
	}
	
	private static void toolbarCleanup() {		
		JToolBar bars[] = ToolbarPool.getDefault().getToolbars();
		JToolBar bar = null;
		for (int tc = 0; tc < bars.length; tc++) {
			bar = ToolbarPool.getDefault().getToolbars()[tc];
			bar.remove(0);
		}
	}
	
	/**
	 * Depth-first search that returns the first TabbedAdapter found. Below the start component it
	 * descends only through JComponent children, and it returns null if none is reached.
	 */
	private static TabbedAdapter findTabbedAdapterChild(Component c) {
		if (c instanceof TabbedAdapter) return (TabbedAdapter) c;
		if (c instanceof Container) {
			Container container = (Container) c;
	        for (Component child : container.getComponents()) {
	        	if (child instanceof JComponent) {
		        	TabbedAdapter ta = findTabbedAdapterChild((JComponent) child);
	        		if (ta != null) {
		        		return ta;
		        	}
	        	}
	        }
		}
    	return null;
	}
	
	/**
	 * Switches to the EditorToolbar configuration, then hides the first child of the first
	 * TabDisplayer in the main window's tabbed adapter; if no adapter is found, only the
	 * configuration change happens.
	 */
	private static void killVestigalTabButtons() {
		ToolbarPool.getDefault().setConfiguration("EditorToolbar");
	
		TabbedAdapter ta = findTabbedAdapterChild(WindowManager.getDefault().getMainWindow());
        if (ta == null) {
        	return;
        }
    	for (Component child : ta.getComponents()) {
    		if (child instanceof TabDisplayer) {
	    		TabDisplayer td = (TabDisplayer) child;
				if (td.getComponentCount() > 0) {
					td.getComponent(0).setVisible(false);
				}
	    		break;
    		}
    	}
	}

	private void cleanup() {
		try {
			// cleanUp is called from an instance initializer of an anonymous TempTools subclass.
			// Each step has its own catch, so a failure here does not skip the native cleanup.
			new TempTools() {{ cleanUp(); }};
		} catch (Throwable t) {
			//  fail silently
		}
		try {
			NativePDF.cleanup();
		} catch (Throwable t) {
			//  fail silently			
		}
	}


	/**
	 * Splash monitor state, read and written only by the timer's listener.
	 */
	private boolean isSplashFound = false;
	private int splashCounter = 0;
	/**
	 * Fires every second. The first tick that sees var/cache/splash.png only records it; later
	 * ticks move it to splashMoved.png, or delete it if a moved copy already exists. Counting
	 * starts on that first sighting, so the timer stops on the twentieth counted tick, about
	 * nineteen seconds later.
	 */
	private Timer splashMonitor = new Timer(1000, new ActionListener() {
		public final void actionPerformed(ActionEvent event) {
			String ud = System.getProperty("netbeans.user");
			if (!ud.equals("memory")) {
				File splash = new File((new File((new File(ud)), "var")), "cache");
				splash = new File(splash, "splash.png");
				if (splash.exists()) {
					if (isSplashFound) {
						File splashMoved = new File((new File((new File(ud)), "var")), "cache");
						splashMoved = new File(splashMoved, "splashMoved.png");
						if (splashMoved.exists()) {
							System.out.println("deleted splash cache!");
							splash.delete();
						} else {
							System.out.println("moved splash cache!");
							splash.renameTo(splashMoved);					
						}
					} else {
						isSplashFound = true;
					}
				}
			}
			if (isSplashFound) {
				splashCounter++;
				if (splashCounter == 20) {
					splashMonitor.stop();
				}
			}
		}
	});
}
