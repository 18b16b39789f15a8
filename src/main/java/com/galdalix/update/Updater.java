/*
 * Singleton that fetches a version file from the update server and compares it with the version in
 * the installed configuration. It downloads and launches full installers on request and keeps two
 * promotion archives current in the preferences directory. The constructor fetches the version
 * file once. When that file carries a promotion version, tryInstallLatestPromoZip seeds each
 * archive from the bundled resource and downloads a fresh copy on a background thread if the
 * stored version or size does not match. It parses promos.json into promotions or savePromotions.
 * update runs DownloadAndRunItOperation under a progress dialog and reports the shared status
 * field, and launchCleanerUpper starts CleanerUpper in a separate JVM.
 */
package com.galdalix.update;

import com.galdalix.activation.model.Activation;
import com.galdalix.activation.model.Promotions;
import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.http.DDHTTP;
import com.galdalix.swingapp.widget.IProgressMonitor;
import com.galdalix.swingapp.widget.IRunnableWithProgress;
import com.galdalix.swingapp.widget.ProgressMonitorDialog;
import org.oxbow.swingbits.dialog.task.TaskDialog;
import com.google.gson.Gson;

import de.intarsys.tools.stream.StreamTools;

import java.awt.Desktop;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class Updater {

    /**
     * Preference keys for the promotion IDs last displayed. Each one goes to Promotions.fixup, and
     * the parser compares the key against the first one to choose which field receives the parsed
     * result.
     */
    public static final String LAST_PROMOTION_DISPLAYED_IDS_KEY = "LPDI";
    public static final String LAST_PROMOTION_DISPLAYED_IDS_KEY_SAVE = "LPDIS";

    /**
     * Each name is used for the bundled resource, the local copy in the preferences directory and
     * the file on the server.
     */
    public static final String PROMO_FILENAME = "promo.zip";
    public static final String PROMO_FILENAME_SAVE = "save_promo.zip";

    /**
     * Format pattern whose %s takes the short app name; a system property can replace it.
     */
    private static final String UPDATE_VERSION_URL = "http://www.vendor.example/updates/%s/2012";

    /**
     * Preference keys for the installed promotion version and for each archive's expected byte
     * length. A stored length of 0 or one that cannot be parsed forces another download.
     */
    private static final String CURRENT_INSTALLED_PROMO_VERSION = "CPV";
    private static final String CURRENT_INSTALLED_PROMO_SIZE = "CPVZ";
    private static final String CURRENT_INSTALLED_PROMO_SIZE_SAVE = "CPVZS";
    
    /**
     * Created by the first getUpdater call and returned by every later call.
     */
    static private Updater instance = null;
    private AppPreferences prefs;
    /**
     * Stays null when the version file could not be fetched.
     */
    private String latestVersion;
    /**
     * Also null when the version file has no ':' part, in which case no promotion archive is
     * handled.
     */
    private String latestPromoVersion;
    /**
     * Assigned by the promotion parser, possibly again later from an event-queue callback after a
     * download; null until an archive parses.
     */
    private Promotions promotions;
    private Promotions savePromotions;
    
    
    public static enum ETrialBehavior {
        Normal,
        SaveWatermarkSoon
    }
    
    /**
     * Only the prefs from the first call are used; later arguments, including null, are ignored
     * once the instance exists. A null on the first call throws.
     */
    public static synchronized Updater getUpdater(AppPreferences prefs) {
        if (instance == null) {
            if (prefs == null) {
                throw new IllegalArgumentException();
            }
            instance = new Updater(prefs);
        }

        return instance;
    }

    public final String getLatestVersion() {
        return latestVersion;
    }

    public final Promotions getPromotions() {
        return promotions;
    }
    
    public final Promotions getSavePromotions() {
        return savePromotions;
    }
    
    // true when the installed version is older than the latest published one;
    // enterprise installs never need a full install.
    public final boolean isNeedFullInstall() {
        if (Activation.isMaybeEnterprise()) {
            return false;
        }
        
        // A missing configuration or a failed server fetch means no full install is required.
        String installedVersion = Updater.getCurrentVersion();
        if (installedVersion == null) {
            return false;
        }

        String latest = getLatestVersion();
        if (latest == null) {
            return false;
        }
        
        return Updater.compareVersions(installedVersion, latest) < 0;
    }

    /**
     * Versions are plain integers and the result is their difference, so "12" against "15" gives
     * -3. A null or non-numeric current version, or a latest version that fails to parse
     * (including null), leaves the result at -1, which callers read as older.
     */
    public static int compareVersions(String currentVersion, String latestVersion) {
        int result = -1;

        if (currentVersion != null) {
            try {
                int installed = Integer.parseInt(currentVersion);
                int latest = Integer.parseInt(latestVersion);

                result = installed - latest;
            } catch (NumberFormatException e) {
            }
        }

        return result;
    }

    public static String getCurrentVersion() {
        return getAppConfProperty("APP_VERSION");
    }
    
    public static ETrialBehavior getTrialBehavior() {
        String behavior = getAppConfProperty("TRIAL_BEHAVIOR");
        
        // Only the exact value "SS" selects the watermark variant; a missing key or file gives
        // Normal.
        if ("SS".equals(behavior)) {
            return ETrialBehavior.SaveWatermarkSoon;
        } else {
            return ETrialBehavior.Normal;
        }
    }
    
    public static String getAppConfProperty(String key) {
        // The configuration is found relative to the first existing entry of the netbeans.dirs
        // path list. The method returns null when the property, directory, file or key is missing
        // or reading fails.
        String dirs = System.getProperty("netbeans.dirs");
        if (dirs == null) {
            return null;
        }
        File first = first(dirs);
        if (first == null) {
            return null;
        }
        
        // installed config first, then the development project config
        File conf = new File(first, "../etc/deskpdf.conf");
        if (!conf.exists()) {
            conf = new File(first, "../../nbproject/app.conf");
            if (!conf.exists()) {
                return null;
            }
        }

        String property = null;
        BufferedReader rdr = null;
        
        // the value follows the first '=' on the first line containing "key="
        final String header = key + "=";
        try {
            rdr = new BufferedReader(new FileReader(conf));
            String line;
            while ((line = rdr.readLine()) != null) {
                if (line.contains(header)) {
                    int pos = line.indexOf('=');
                    // For the line "APP_VERSION=14 " the value after trimming is "14".
                    property = line.substring(pos + 1).trim();
                    break;
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (rdr != null) {
                    rdr.close();
                }
            } catch (IOException e) {}
        }
        
        return property;
    }
    
    /**
     * True when the updater module in the user directory reports a version at least as new as the
     * installed application version, compared as integers; for example 15 against 14 gives true.
     * False when either version is missing.
     */
    public static boolean isCurrentInstallDirty() {
        String userUpdaterVersion = getUserUpdaterVersion();
        if (userUpdaterVersion == null) {
            // no config created yet...
            return false;
        }
        
        String progDirUpdaterVersion = getCurrentVersion();
        assert(progDirUpdaterVersion != null): "This should have been prevented in isNeedFullInstall";
        if (progDirUpdaterVersion == null) {
            return false;
        }
        
        return Updater.compareVersions(userUpdaterVersion, progDirUpdaterVersion) >= 0;
    }
    
    public final boolean maybeUpdate(final JFrame mainWindow,
            AppPreferences p,
            String updatePromptKey, String updateURL, 
            String title, String text, String instruction, String explanation, boolean exitApp) {
        
        // The prompt is skipped only when the key holds something other than "true"; an unset key
        // still prompts.
        String promptIfVirtualPrinterAbsent = p.get(updatePromptKey);
        if (promptIfVirtualPrinterAbsent != null && !promptIfVirtualPrinterAbsent.equals("true")) {
            return false;
        }
        
        TaskDialog dlg = TaskDialogConfigurator.create(mainWindow, title, text, instruction, explanation);
        TaskDialog.Command result = dlg.show();
        
        boolean installIt = (result.equals(TaskDialog.StandardCommand.OK));
        
        // The checkbox is honoured even when the user declines; storing "false" makes later calls
        // return before showing the dialog.
        if (dlg.getFooter().isCheckBoxSelected()) {
            p.set(updatePromptKey, "false");
        }
        
        if (installIt) {
            return update(mainWindow, ModuleLifecycle.getAppName(), updateURL, exitApp);
        } else {
            return false;
        }
    }

    /**
     * Written by DownloadAndRunItOperation and read by update once the progress dialog returns;
     * only "success" counts as success.
     */
    private String status;
    
    public final boolean update(final JFrame mainWindow, final String appName, String updateURL, boolean exitApp) {
        boolean success = false;

        // use the 48-pixel frame icon on the progress dialog we are about to put up...
        ImageIcon appIcon = null;
        // If several icons are 48 pixels wide the last one wins; with none, the dialog gets a null
        // icon.
        List<Image> images = mainWindow.getIconImages();
        for (Image image : images) {
            int width = image.getWidth(null);
            if (width == 48) {
                appIcon = new ImageIcon(image);
            }
        }
        
        try {
            ProgressMonitorDialog pdlg = new ProgressMonitorDialog(mainWindow, "Downloading " + appName, appIcon);
            // Failures inside the operation reach this method either through status or as one of
            // the exceptions caught below.
            pdlg.run(true, new DownloadAndRunItOperation(updateURL, appName, exitApp));
            if (pdlg.isCanceled()) {
                // The message contains "canceled", so the handler below shows it as information
                // rather than as an error.
                throw new InterruptedException("Operation canceled. Please try again later.");
            }

            if (!status.equals("success")) {
                JOptionPane.showMessageDialog(mainWindow, status,
                        "Error", JOptionPane.ERROR_MESSAGE);
            } else {
                success = true;
            }
        } catch (InvocationTargetException e) {
            JOptionPane.showMessageDialog(mainWindow, status,
                    "Error", JOptionPane.ERROR_MESSAGE);
        } catch (InterruptedException e) {
            // Only messages containing lowercase "canceled" are reported as a cancellation; any
            // other interruption is shown as a generic download failure.
            if (e.toString().indexOf("canceled") != -1) {
                JOptionPane.showMessageDialog(mainWindow, e.getMessage(),
                        "Download Canceled", JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(mainWindow, "There was a problem downloading and running the package.",
                        "Download Failed", JOptionPane.ERROR_MESSAGE);
            }
        }

        return success;
    }
    
    /**
     * Starts CleanerUpper in its own JVM from the installed updater jar, passing the user and home
     * directories, and returns without waiting for it. It returns false when no java binary or jar
     * is found or the launch throws.
     */
    public static boolean launchCleanerUpper() {
        String jdkHome = System.getProperty("jdk.home");
        if (jdkHome == null) {
            return false;
        }
        
        // javaw.exe is tried first; if it is absent, bin/java is used.
        File java = new File(jdkHome, "bin/javaw.exe");
        if (!java.exists()) {
            java = new File(jdkHome, "bin/java");
        }
        if (!java.exists()) {
            return false;
        }
        
        File jar = getInstalledUpdater();
        if (jar == null) {
            return false;
        }
        
        // The classpath is the jar alone; netbeans.user and netbeans.home become CleanerUpper's
        // two arguments, in that order.
        String[] cmd = {java.getAbsolutePath(), "-cp", jar.getAbsolutePath(), 
            "com.galdalix.update.CleanerUpper", System.getProperty("netbeans.user"), System.getProperty("netbeans.home")};
        
        try {
            Runtime.getRuntime().exec(cmd, null, jar.getParentFile());
        } catch (IOException eek) {
            return false;
        }
        return true;
    }
    
    /**
     * Same rule as CleanerUpper.first: the first entry of a path list, or null if that entry does
     * not exist.
     */
    private static File first(String s) {
        String[] fields = s.split("\\" + File.pathSeparatorChar);
        if (fields.length == 0) {
            return null;
        }
        File first = new File(fields[0]);
        if (!first.exists()) {
            return null;
        }

        return first;
    }
    
    /**
     * Returns the trimmed first line of a version resource inside the updater jar under progDir.
     * It returns null if the jar, the entry or the line is missing, or if an I/O error occurs.
     */
    private static String getUpdaterVersion(String progDir) {
        File module = new File(progDir, "modules/com-galdalix-update.jar");
        if (!module.exists()) {
            return null;
        }

        JarFile jf = null;
        try {
            jf = new JarFile(module);
            JarEntry je = jf.getJarEntry("resources/dd_updater_version.dat");
            if (je == null) {
                return null;
            }
            // The reader is not closed on its own; closing the JarFile in the finally block also
            // closes its entry streams.
            InputStream is = jf.getInputStream(je);
            BufferedReader rdr = new BufferedReader(new InputStreamReader(is));
            String line = rdr.readLine();
            if (line == null) {
                return null;
            }
            line = line.trim();
            return line;
        } catch (IOException eek) {
            return null;
        } finally {
            if (jf != null) {
                try {
                    jf.close();
                } catch (IOException eek2) {
                }
            }
        }
    }

    private static File getInstalledUpdater() {
        String dirs = System.getProperty("netbeans.dirs");
        if (dirs == null) {
            return null;
        }
        
        File first = first(dirs);
        if (first == null) {
            return null;
        }

        File module = new File(first, "modules/com-galdalix-update.jar");
        if (!module.exists()) {
            return null;
        }
        
        return module;
    }
    
    // null when the user directory has no readable updater module
    private static String getUserUpdaterVersion() {
        // The user directory is resolved with the same first-entry rule as the install
        // directories.
        String dirs = System.getProperty("netbeans.user");
        if (dirs == null) {
            return null;
        }
        
        File first = first(dirs);
        if (first == null) {
            return null;
        }

        String installedVersion = getUpdaterVersion(first.getAbsolutePath());
        
        return installedVersion;
    }
    
    /**
     * Uses binary units with one decimal: 1536 gives "1.5K" and 3145728 gives "3.0M". An exact
     * boundary stays in the lower unit, so 1024 gives "1024 bytes".
     */
    private static String toFriendlySize(int size) {
        if (size > 1048576) {
            return String.format("%.1fM", (size/1048576.0f));
        }
        if (size > 1024) {
            return String.format("%.1fK", (size/1024.0f));
        }
        return String.format("%d bytes", size);
    }
    
    private Updater(AppPreferences prefs) {
        this.prefs = prefs;

        // The version fetch blocks, so the first getUpdater call performs network I/O on the
        // calling thread.
        initLatestVersion();
    }

    /**
     * Returns the response body as text, or null on any non-200 status or exception. A new client
     * is created per call and its connection manager is shut down afterward.
     */
    private String getURLContents(String url) {
        HttpClient client = null;
        try {
            client = DDHTTP.createClient();
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = client.execute(httpget);
            int ret = response.getStatusLine().getStatusCode();
            if (ret != HttpStatus.SC_OK) {
                return null;
            }
            HttpEntity entity = response.getEntity();
            return EntityUtils.toString(entity);
        } catch (Exception e) {
            return null;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }
    
    /**
     * Same flow as getURLContents but returns raw bytes; used for the promotion archives.
     */
    private byte[] getURLContentsBlob(String url) {
        HttpClient client = null;
        try {
            client = DDHTTP.createClient();
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = client.execute(httpget);
            int ret = response.getStatusLine().getStatusCode();
            if (ret != HttpStatus.SC_OK) {
                return null;
            }
            HttpEntity entity = response.getEntity();
            return EntityUtils.toByteArray(entity); 
        } catch (Exception e) {
            return null;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    private void initLatestVersion() {
        // The server base is formatted with the short app name, and /version.txt is appended.
        String contents = getURLContents(String.format(System.getProperty("deskpdf.update.url", UPDATE_VERSION_URL), ModuleLifecycle.getShortAppName()) + "/version.txt");
        if (contents == null) {
            return;
        }
        
        // format is "<version>" or "<version>:<promo version>"
        int pos = contents.indexOf(':');
        if (pos == -1) {
            latestVersion = contents.trim();
        } else {
            latestVersion = contents.substring(0, pos).trim();
            latestPromoVersion = contents.substring(pos + 1).trim();
            // Each archive has its own size key and displayed-IDs key, but both share the single
            // installed promotion version key.
            tryInstallLatestPromoZip(PROMO_FILENAME, CURRENT_INSTALLED_PROMO_SIZE, LAST_PROMOTION_DISPLAYED_IDS_KEY);
            tryInstallLatestPromoZip(PROMO_FILENAME_SAVE, CURRENT_INSTALLED_PROMO_SIZE_SAVE, LAST_PROMOTION_DISPLAYED_IDS_KEY_SAVE);
        }
    }
    
    private void tryInstallLatestPromoZip(String promoFilename, String promoFilenameSizeKey, String lastPromoDisplayedIDSKey) {
        boolean downloadNeeded = true;
        // Read before any download starts, so both archives are compared against the same stored
        // version.
        String currentPromoVersion = prefs.get(CURRENT_INSTALLED_PROMO_VERSION);
        final File local = new File(prefs.getPreferencesDir(), promoFilename);
        
        // shipped with the app, only needed once...
        local.getParentFile().mkdirs();
        if (!local.exists()) {
            // A missing bundled resource or a write error is ignored; the download check below
            // still runs.
            try {
                InputStream is = getClass().getResourceAsStream("/resources/" + promoFilename);
                OutputStream os = new FileOutputStream(local);
                StreamTools.copyStream(is, true, os, true);
            } catch (Exception eek) {
            }
        }
        
        // A download is skipped only when the stored promotion version equals the server's, the
        // local file exists and its length equals the stored nonzero size. For example, a stored
        // "52340" with a 52340-byte file skips it, while a stored "0" always downloads.
        if (currentPromoVersion != null &&
            currentPromoVersion.equals(latestPromoVersion)) {
            if (local.exists()) {
                String expectedLength = prefs.get(promoFilenameSizeKey);
                if (expectedLength != null) {
                    long length = 0;
                    try {
                        length = Long.parseLong(expectedLength);
                    } catch (NumberFormatException ig) {
                    }
                    if (length != 0 && length == local.length()) {
                        downloadNeeded = false;
                    }
                }
            }
        }
        
        // Parses promos.json from the local archive with Gson, lets Promotions.fixup apply the
        // displayed-IDs key, and stores the result in the field chosen by that key. A missing
        // entry or an I/O error leaves the field unchanged.
        final Runnable parseIt = new Runnable() {
                public final void run() {
                    ZipFile zf = null;
                    try {
                        zf = new ZipFile(local);
                        ZipEntry ze = zf.getEntry("promos.json");
                        if (ze != null) {
                            Gson gson = new Gson();
                            Promotions p = gson.fromJson(new InputStreamReader(zf.getInputStream(ze)), Promotions.class);
                            p.fixup(lastPromoDisplayedIDSKey);
                            if (lastPromoDisplayedIDSKey.equals(LAST_PROMOTION_DISPLAYED_IDS_KEY)) {
                                promotions = p;
                            } else {
                                savePromotions = p;
                            }
                        }
                    } catch (IOException eek) {
                    } finally {
                        if (zf != null) {
                            try {
                                zf.close();
                            } catch (IOException eek2) {
                            }
                        }
                    }
                }
        };
        
        
            
        final Runnable downloadIt = new Runnable() {
            public final void run() {
                // Runs on a worker thread; the file write, the preference updates and the reparse
                // are all posted to the Swing event thread.
                final byte[] contents = getURLContentsBlob(String.format(System.getProperty("deskpdf.update.url", UPDATE_VERSION_URL), ModuleLifecycle.getShortAppName()) + "/" + promoFilename);
                if (contents != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public final void run() {
                            try {
                                FileOutputStream out = new FileOutputStream(local);
                                out.write(contents);
                                out.close();
                                // Version and size are stored only after the file is fully
                                // written, so the next start's check accepts this copy.
                                prefs.set(CURRENT_INSTALLED_PROMO_VERSION, latestPromoVersion);
                                prefs.set(promoFilenameSizeKey, Long.toString(contents.length));
                                prefs.set(lastPromoDisplayedIDSKey, "x"); // to reset from previous
                                parseIt.run(); // this version is available...
                            } catch (IOException errrr) {
                            }
                        }
                    });
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        public final void run() {
                            prefs.set(promoFilenameSizeKey, "0"); // not current, so the next check downloads it again
                        }
                    });
                }
            }
        };
        
        if (downloadNeeded) {
            new Thread(downloadIt).start();
        }
        // The archive currently on disk is parsed right away whether or not a download started; a
        // finished download parses again and replaces the field.
        parseIt.run(); // this version is available...
    }

    /**
     * Downloads the file at url into the temp directory with progress reporting, launches it
     * according to its extension, and records the outcome in the outer status field.
     */
    private class DownloadAndRunItOperation implements IRunnableWithProgress {

        private String url;
        private String title;
        private boolean exitApp;

        public DownloadAndRunItOperation(String url, String title, boolean exitApp) {
            this.url = url;
            this.exitApp = exitApp;
            this.title = title;
        }

        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            HttpClient client = DDHTTP.createClient();
            FileOutputStream os = null;
            // Preset to failure so that early returns, such as a URL without '/' or a non-200
            // response, are reported as failures.
            status = "Update Failed.";
            File update = null;

            int pos = url.lastIndexOf('/');
            if (pos == -1) {
                return;
            }
            
            // The temp file takes the last URL segment as its name; ".../setup.exe" becomes
            // setup.exe.
            String updateFilename = url.substring(pos+1);

            update = new File(System.getProperty("java.io.tmpdir"), updateFilename);
            try {
                HttpGet httpget = new HttpGet(url);
                HttpResponse response = client.execute(httpget);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return;
                }
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                byte[] buf = new byte[32*1024];
                os = new FileOutputStream(update);

                monitor.beginTask("&nbsp;&nbsp;Downloading " + title + "...", (int) entity.getContentLength());
                int total = 0;
                int read;
                while ((read = is.read(buf)) > 0) {
                    os.write(buf, 0, read);
                    total += read;
                    monitor.subTask(String.format("&nbsp;&nbsp;&nbsp;Downloaded %s/%s", toFriendlySize(total), toFriendlySize((int) entity.getContentLength())));
                    monitor.worked(read);
                    // Cancellation is checked after each buffer of up to 32 KB. The exception is
                    // caught by the general handler below, so status becomes "Update Canceled."
                    // instead of the exception leaving run.
                    if (monitor.isCanceled()) {
                        throw new InterruptedException("Update Canceled.");
                    }
                }

                // Set before launching so that a launch failure below can overwrite it.
                status = "success";

                try {
                    // The file is closed before it is executed or opened; nulling os stops the
                    // finally block from closing it twice.
                    os.close();
                    os = null;
                    
                    monitor.subTask("&nbsp;&nbsp;&nbsp;Installing update...");

                    if (updateFilename.endsWith(".exe")) {
                        Process p = Runtime.getRuntime().exec(new String[] {update.getAbsolutePath()}, null, update.getParentFile());
                        // When the app is not exiting, the installer is awaited so the finally
                        // block can delete its file afterward.
                        if (!exitApp) {
                            p.waitFor();
                        }
                    } else {
                        if (updateFilename.endsWith(".dmg")) {
                            Runtime.getRuntime().exec(new String[] {"open", update.getAbsolutePath()}, null, update.getParentFile());
                        } else {
                            // anything else is opened with the desktop's default handler
                            try {
                                Desktop.getDesktop().open(update);
                            } catch (IOException e) {
                                status = "Failed to launch update.";
                            }
                        }
                    }
                } catch (IOException eek) {
                    status = "Failed to launch update.";
                }
            } catch (Exception e) {
                status = e.getMessage();
            } finally {
                monitor.done();
                client.getConnectionManager().shutdown();
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
                // keep the download when the app is exiting so the installer can still use it
                if (update != null && !exitApp) {
                    // Installers run to completion and failed downloads are deleted at once; other
                    // successful files are kept until exit.
                    if (updateFilename.endsWith(".exe") || !"success".equals(status)) {
                        update.delete();
                    } else {
                        // opened asynchronously by a handler, so removed only at exit
                        update.deleteOnExit();
                    }
                }
            }
        }
    }

}
