/*
 * Hosts the start-page panel in the editor area. The window opens at startup, is always persisted,
 * and has dragging, maximizing and undocking disabled. It builds the panel's four button handlers,
 * each of which looks up a registered action in the configuration filesystem and runs it. It hides
 * the panel while the application reports busy, and on first opening it shows a thank-you web page
 * once, remembering that through the persisted properties. It also trims the tab area around it,
 * both at construction and once the window system UI is ready.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.activation.model.Activation;
import com.galdalix.activation.model.MID;
import com.galdalix.update.Updater;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.netbeans.core.windows.view.ui.tabcontrol.TabbedAdapter;
import org.netbeans.api.settings.ConvertAsProperties;
import org.netbeans.swing.tabcontrol.TabDisplayer;
import org.openide.awt.ToolbarPool;
import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

@ConvertAsProperties(
  dtd = "-//com.galdalix.deskpdf.edit//StartPage//EN",
  autostore = false)
@TopComponent.Description(
  preferredID = "StartPageTopComponent",
  persistenceType = TopComponent.PERSISTENCE_ALWAYS)
@TopComponent.Registration(mode = "editor", openAtStartup = true)
public final class StartPageTopComponent extends TopComponent {

  private static final String THANK_YOU_PAGE_SHOWED = "ThankYouPageShowed";

  public StartPageTopComponent() {
    initComponents();
    setName(NbBundle.getMessage(StartPageTopComponent.class, "CTL_StartPageTopComponent"));
    setToolTipText(NbBundle.getMessage(StartPageTopComponent.class, "HINT_StartPageTopComponent"));

    // disable window manipulations except close:
    putClientProperty("netbeans.winsys.tc.dragging_disabled"     , Boolean.TRUE);
    putClientProperty("netbeans.winsys.tc.maximization_disabled" , Boolean.TRUE);
    putClientProperty("netbeans.winsys.tc.undocking_disabled"    , Boolean.TRUE);

    // Hides the panel while the application is busy and paints synchronously, so the change shows
    // without waiting for a queued repaint.
    Notifier.addAppBusyListener(new PropertyChangeListener() {
      public final @Override void propertyChange(final PropertyChangeEvent ee) {
        splash.setVisible(!Notifier.isAppBusy());
        paintImmediately(0, 0, getWidth(), getHeight());
      }
    });

    // update:
    splash.setVisible(!Notifier.isAppBusy());

    // hide the leftover tab control buttons, now and once the UI is ready:
    killVestigalTabButtons();
    // At construction this component may not yet have a tab container ancestor, in which case the
    // first call only sets the toolbar. This second call runs once the window system UI is ready.
    WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
      public void run() {
      killVestigalTabButtons();
      }
    });
  }

  private SplashPanel splash;

  @SuppressWarnings("unchecked")
  private void initComponents() {
    // Left null off Windows. SplashPanel builds the create-PDF button only after its own Windows
    // check, so a null here is never attached to a button.
    ActionListener createPDF = null;
    if (MID.getOS() == MID.OS.WINDOWS) {
      createPDF = new ActionListener() {
        @Override public final void actionPerformed(final ActionEvent e) {
          try {
            // Each handler follows the same steps: find the action's .instance file in the
            // configuration filesystem, get an InstanceCookie from its data object, create the
            // Action and invoke it with a null event. Any exception along the way is printed and
            // the click does nothing.
            final FileObject fo = FileUtil.getConfigFile("/Actions/File/com-galdalix-deskpdf-edit-actions-CreatePDFAction.instance");
            final InstanceCookie ic = DataObject.find(fo).getLookup().lookup(InstanceCookie.class);
            final Action a = (Action)ic.instanceCreate();
            a.actionPerformed(null);
          } catch (final Exception ee) {
            System.out.println("EXCEPTION: action not found: " + ee.getMessage());
          }
        }
      };
    }
    splash = new SplashPanel(new ActionListener() {
      @Override public final void actionPerformed(final ActionEvent e) {
        try {
          final FileObject fo = FileUtil.getConfigFile("/Actions/File/OpenAction.instance");
          final InstanceCookie ic = DataObject.find(fo).getLookup().lookup(InstanceCookie.class);
          final Action a = (Action)ic.instanceCreate();
          a.actionPerformed(null);
        } catch (final Exception ee) {
          System.out.println("EXCEPTION: action not found: " + ee.getMessage());
        }
      }
    },
    createPDF,
    new ActionListener() {
      // Passed in the request-feature slot, but it runs the bug-report action.
      @Override public final void actionPerformed(final ActionEvent e) {
        try {
          final FileObject fo = FileUtil.getConfigFile("/Actions/System/com-galdalix-deskpdf-edit-actions-ReportBugAction.instance");
          final InstanceCookie ic = DataObject.find(fo).getLookup().lookup(InstanceCookie.class);
          final Action a = (Action)ic.instanceCreate();
          a.actionPerformed(null);
        } catch (final Exception ee) {
          System.out.println("EXCEPTION: action not found: " + ee.getMessage());
        }
      }
    },
    new ActionListener() {
      @Override public final void actionPerformed(final ActionEvent e) {
        try {
          final FileObject fo = FileUtil.getConfigFile("/Actions/System/com-galdalix-deskpdf-edit-actions-CheckForUpdatesAction.instance");
          final InstanceCookie ic = DataObject.find(fo).getLookup().lookup(InstanceCookie.class);
          final Action a = (Action)ic.instanceCreate();
          a.actionPerformed(null);
        } catch (final Exception ee) {
          System.out.println("EXCEPTION: action not found: " + ee.getMessage());
        }
      }
    });

    setLayout(new BorderLayout());
    add(splash, BorderLayout.CENTER);
  }

  @Override public void componentOpened() {
    // Deferred until the opening finishes. Throwable is caught so that a failure, such as the
    // desktop being unable to open a browser, cannot disturb the window system.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          checkIfThankYouPageShowed();
        } catch (final Throwable t) {
          t.printStackTrace();
        }
      }
    });
  }

  @Override public void componentClosed() {
  }

  protected @Override void componentActivated() {
    PageScene.removeGlassPanePaintStrategy();
  }

  /**
   * Persisted through writeProperties and readProperties, which the window system calls because
   * autostore is off. A new window starts with false.
   */
  private boolean thankYouPageShowed = false;

  void writeProperties(final Properties p) {
    p.setProperty("version", "1.0");
    p.setProperty(THANK_YOU_PAGE_SHOWED, Boolean.toString(thankYouPageShowed));
  }

  void readProperties(Properties p) {
    String version = p.getProperty("version");
    String sThankYouPageShowed = p.getProperty(THANK_YOU_PAGE_SHOWED);
    // A missing key keeps the default false. parseBoolean yields true only for "true" in any
    // letter case, so any other text reads as false.
    if (sThankYouPageShowed != null) {
      thankYouPageShowed = Boolean.parseBoolean(sThankYouPageShowed);
    }
  }

  /**
   * Opens the page at most once: when the flag is already set, nothing happens. Enterprise-capable
   * installs skip the browser but still set the flag.
   */
  private void checkIfThankYouPageShowed() {
    if (thankYouPageShowed) {
      return;
    }
    try {
      if (!Activation.isMaybeEnterprise()) {
        // The short app name, a win or mac suffix and the revision id are joined by concatenation.
        // Only the partner id goes through the %s placeholder, and a fixed default is used when no
        // partner id is configured.
        final String urlformat = "http://www.vendor.example/thanks/deskpdf-" + ModuleLifecycle.getShortAppName() + "-" + (MID.getOS() == MID.OS.WINDOWS ? "win" : "mac") + "?v=2012-" + Updater.getAppConfProperty("REVISION_ID") + "&pid=%s";
        String partnerId = Updater.getAppConfProperty("PARTNER_ID");
        if (partnerId == null) partnerId = "99999";
        final String url = String.format(urlformat, partnerId);
        Desktop.getDesktop().browse(URI.create(url));
      }
      thankYouPageShowed = true;
    } catch (final IOException ee) { }
  }

  private void killVestigalTabButtons() {
    // The toolbar set is switched first, so this step runs even when no tab container is found.
    ToolbarPool.getDefault().setConfiguration("EditorToolbar");
    Component c = this;
    // Walks up the parent chain to the nearest TabbedAdapter. c ends as null when there is none.
    for ( ; c != null && !(c instanceof TabbedAdapter); c = c.getParent()) { }

    if (c != null) {
      Component[] kids = ((TabbedAdapter)c).getComponents();
      for (Component child : kids) {
        // Only the first TabDisplayer child is handled: its first child component is hidden and
        // the search stops.
        if (child instanceof TabDisplayer) {
          TabDisplayer td = (TabDisplayer)child;
          if ( td.getComponentCount() > 0 ) {
            td.getComponent(0).setVisible(false);
          }
          break;
        }
      }
    }
  }
}
