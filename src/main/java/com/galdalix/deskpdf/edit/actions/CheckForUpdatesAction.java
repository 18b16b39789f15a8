/*
 * Checks for full-version updates of the application through the shared Updater, and can also run
 * an installer download for a chosen mode directly. A menu click runs ensureLatestFullVersion,
 * which a system property can switch off. When the updater reports that a full install is needed,
 * tryInstallLatestFullVersion asks the user and exits the application on success. The download URL
 * is chosen by mode (reader or editor) and by operating system, under a base URL that a system
 * property can override. A REBOOT result tells the click handler to mark the application for
 * restart and exit.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.activation.model.MID;
import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.update.Updater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.openide.LifecycleManager;
import org.openide.windows.WindowManager;

public final class CheckForUpdatesAction implements ActionListener 
{
    /**
     * Tells the caller whether to restart after an update attempt (REBOOT) or keep running
     * (CONTINUE).
     */
    public enum UpdateResult 
    {
        REBOOT,
        CONTINUE
    }

    /**
     * The base location comes from the deskpdf.download.url system property, falling back to a
     * built-in default. The file name is appended after a slash, so the property value needs no
     * trailing slash.
     */
    private static final String FULL_WINDOWS_EDITOR_DOWNLOAD_URL = System.getProperty("deskpdf.download.url", "https://www.vendor.example/download") + "/deskPDF_editor2012.exe"; //$NON-NLS-1$
                                                                      
    private static final String FULL_MAC_EDITOR_DOWNLOAD_URL = System.getProperty("deskpdf.download.url", "https://www.vendor.example/download") + "/deskPDF_editor2012.dmg";
                                          
    private static final String FULL_WINDOWS_READER_DOWNLOAD_URL = System.getProperty("deskpdf.download.url", "https://www.vendor.example/download") + "/deskPDF_reader2012.exe"; //$NON-NLS-1$
                                                                      
    private static final String FULL_MAC_READER_DOWNLOAD_URL = System.getProperty("deskpdf.download.url", "https://www.vendor.example/download") + "/deskPDF_reader2012.dmg";
                                          

    /**
     * Runs the updater straight away with the installer for the given mode, without a prompt key
     * or preferences. It returns whatever Updater.update returns and passes exitApp through
     * unchanged. The main window is cast to JFrame, so it must be one.
     */
    public static boolean ensureInstalled(ModuleLifecycle.Mode mode, boolean exitApp)
    {
        return Updater.getUpdater(null).update(
                (JFrame) WindowManager.getDefault().getMainWindow(), 
                ModuleLifecycle.getAppName(mode),
                getUpdateURL(mode), 
                exitApp);
    }

    /**
     * Returns CONTINUE at once when disable.major.update.check is exactly "true". Otherwise, if a
     * full install is needed, the result comes from the install attempt. If no install is needed,
     * an up-to-date message is shown only when informUpNoUpdatesAvailable is set.
     */
    public static UpdateResult ensureLatestFullVersion(Updater updater, boolean informUpNoUpdatesAvailable) 
    {
        String disable = System.getProperty("disable.major.update.check"); //$NON-NLS-1$
        if (disable != null && disable.equals("true")) //$NON-NLS-1$
        {
            return UpdateResult.CONTINUE;
        }

        if (updater.isNeedFullInstall()) 
        {
            // Mode.Default is passed here and resolved to the running mode inside
            // tryInstallLatestFullVersion.
            return tryInstallLatestFullVersion(updater, ModuleLifecycle.Mode.Default);
        } 
        
        if (informUpNoUpdatesAvailable) 
        {
	        JOptionPane.showMessageDialog(
	                WindowManager.getDefault().getMainWindow(), 
	                ModuleLifecycle.getAppName()+ " is up-to-date.", //$NON-NLS-1$
	                "No Update Available", //$NON-NLS-1$
	                JOptionPane.INFORMATION_MESSAGE);
        }

        return UpdateResult.CONTINUE;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // Passing true makes a manual check tell the user when there is nothing to install.
        UpdateResult result = ensureLatestFullVersion(Updater.getUpdater(null),true);
        if (result == UpdateResult.REBOOT) 
        {
            // Restart is marked before exit so the platform relaunches the application after
            // shutting down.
            LifecycleManager.getDefault().markForRestart();
            LifecycleManager.getDefault().exit();
        }
    }

    
    /**
     * Reader mode selects a reader installer, and every other mode, including Default, selects an
     * editor one. Windows gets the executable; any other OS gets the disk image.
     */
    private static String getUpdateURL(ModuleLifecycle.Mode mode) 
    {
        String updateURL;
        if (mode == ModuleLifecycle.Mode.Reader) 
        {
            updateURL = (MID.getOS() == MID.OS.WINDOWS ? FULL_WINDOWS_READER_DOWNLOAD_URL : FULL_MAC_READER_DOWNLOAD_URL); 
        } else 
        {
            updateURL = (MID.getOS() == MID.OS.WINDOWS ? FULL_WINDOWS_EDITOR_DOWNLOAD_URL : FULL_MAC_EDITOR_DOWNLOAD_URL); 
        }
        return updateURL;
    }

    private static UpdateResult tryInstallLatestFullVersion(Updater updater, ModuleLifecycle.Mode mode) 
    {
        AppPreferences p = new AppPreferences("com.galdalix.deskpdf.driver", "ccc20190-88ff-11e1-b0c4-0800200c9a66", "deskPDF", false); //$NON-NLS-1$ //$NON-NLS-2$
        String title = "Update Available";
        String instruction = "deskPDF Update";
        String text = "There is an update available. Download and install it?";
        String explanation = 
            ModuleLifecycle.getAppName() 
                + " updates contain important features and bugfixes; you are strongly encouraged to update as soon as possible. These updates require administrative privileges for installation."; //$NON-NLS-1$
        // Building the key from the latest version gives each version its own prompt key, which is
        // passed to maybeUpdate together with the preferences.
        String updatePromptKey = "UPDATER_" + updater.getLatestVersion();

        
        // Default does not name a concrete installer, so it is replaced by the running mode before
        // the URL is picked.
        if (mode == ModuleLifecycle.Mode.Default) 
        {
            mode = ModuleLifecycle.getCurrentMode();
        }
        
        String updateURL = getUpdateURL(mode);
        
        boolean success = updater.maybeUpdate(
                (JFrame) WindowManager.getDefault().getMainWindow(),
                p, 
                updatePromptKey,
                updateURL,
                title, text, instruction, explanation, true);
        
        // On success the application is asked to exit here, and REBOOT is then returned to the
        // caller.
        if (success) 
        {
            LifecycleManager.getDefault().exit();
        }
        
        return success ? UpdateResult.REBOOT : UpdateResult.CONTINUE;
    }
}
