/*
 * Logging handler that turns warning and severe records carrying an exception into an optional
 * error report and an offer to close the app. Records at the custom DEBUG level are only appended
 * to an in-memory log. For a qualifying error, publish marks the cache to be cleared on next start
 * and asks the user on the event thread whether to report. The report is built from the message,
 * the stack, system info dumped once and the debug log, posted over HTTP, and followed by a
 * question about exiting that runs the SystemExit action. A flag keeps records logged during
 * publish from re-entering, and manifest helpers read module version attributes.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.activation.model.ProductDescriptor;
import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.license.LicenseManager;
import com.galdalix.http.DDHTTP;

import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.netbeans.core.actions.SystemExit;
import org.openide.util.Exceptions;
import org.openide.util.lookup.Lookups;
import org.openide.windows.WindowManager;

/**
 * Catch exceptions when issued from the logging system, and allow the user to
 * report the error to the dev team.
 */
public final class LoggingHandler extends Handler {

    /**
     * The value 50000 is far above SEVERE's 1000, so DEBUG records pass ordinary level filters;
     * publish matches it by int value and only buffers the message.
     */
    public static final Level DEBUG = new Level("DEBUG", 50000) {};

    @Override
    public void publish(LogRecord record) {

        // Anything logged while a report is in progress, including from the dialogs below, is
        // dropped instead of opening a second report.
        if (inPublish) {
            return;
        }
        inPublish = true;

        try {

            if (record.getLevel().intValue() == DEBUG.intValue()) {
                printWriter.println(record.getMessage());
                return; // only build debug up for errors
            }

            if (null != record.getThrown() &&
                    (record.getLevel() == Level.SEVERE || record.getLevel() == Level.WARNING)) {

                // Exceptions whose stack passes through either of these frames are ignored
                // entirely, before the cache is marked.
                for (StackTraceElement ss : record.getThrown().getStackTrace()) {
                    String sss = ss.toString();
                    if (sss.contains("ProxyAutoConfig") ||
                            sss.contains("CLIHandler.stopServer")) {
                        return;
                    }
                }

                // make it so that when the app is next started, cache dir will be wiped (otherwise can run app in bad state)
                com.galdalix.netbeans.cacheManager.ModuleLifecycle.setClearAppCache();

                // This message is filtered only after the cache flag is set, so it still forces a
                // cache clear on next start but shows no dialog.
                if (null != record.getMessage() && "Error dispatching FS changes".equals(record.getMessage())) {
                    return;
                }

                try {

                    String continueMessage = "";

                    // The stored email pre-fills the dialog, and a missing key becomes an empty
                    // string.
                    AppPreferences prefs = LicenseManager.getPreferences();
                    String email = prefs.get(EMAIL_KEY);
                    if (null == email) {
                        email = "";
                    }

                    // One-element arrays let the Runnable hand the dialog and its answer back to
                    // this method.
                    final LogConfirmDialog[] dlg = new LogConfirmDialog[1];
                    final boolean[] result = new boolean[1];

                    final String femail = email;
                    Runnable r = new Runnable() {
                        public final void run() {
                            dlg[0] = new LogConfirmDialog(WindowManager.getDefault().getMainWindow(), true);
                            dlg[0].setEmailAddress(femail);
                            dlg[0].setVisible(true);
                            result[0] = dlg[0].getReturnStatus() == LogConfirmDialog.RET_OK; // OK
                        }
                    };
                    // invokeAndWait cannot be called from the event thread itself, so there the
                    // dialog runs directly; in both cases this waits until the modal dialog
                    // closes.
                    if (SwingUtilities.isEventDispatchThread()) {
                        r.run();
                    } else {
                        SwingUtilities.invokeAndWait(r);
                    }

                    if (result[0]) { // take action on return status...

                        String stackTrace = "message: " + record.getMessage() + "\n";
                        stackTrace += record.getThrown().toString() + "\n";
                        String msg = "Platform: " + System.getProperty("os.name") + "\n";

                        // The email goes into the report and is saved to preferences only when the
                        // user chose to submit it and it is not blank after trimming.
                        email = dlg[0].getEmailAddress().trim();
                        if (dlg[0].isSubmitEmail() &&
                                !email.isEmpty()) {
                            msg += "Email: " + email + "\n";
                            msg += "Opt In: " + dlg[0].isAllowOptIn() + "\n";
                            prefs.set(EMAIL_KEY, email);
                        }

                        // Report layout: the platform line and optional email lines, a blank line,
                        // the log message, the exception, one line per frame, and then the debug
                        // log.
                        stackTrace = msg + "\n" + stackTrace;

                        for (StackTraceElement ss : record.getThrown().getStackTrace()) {
                            stackTrace += ss.toString() + "\n";
                        }

                        // System info is added to the debug buffer only the first time, and flush
                        // pushes it into stringWriter before it is read.
                        dumpSystemInfo();
                        printWriter.flush();

                        stackTrace += "Debug Operations Log:\n" + stringWriter.toString() + "\n";

                        // All single quotes are stripped from the whole report before it is sent.
                        stackTrace = stackTrace.replace("'", "");
                        if (transmitErrorReport(stackTrace)) {
                            continueMessage = "Thank You - this issue has been reported.\n";
                        } else {
                            continueMessage = "Thank You.\n";
                        }

                    }

                    // The exit question is asked whether or not the user agreed to report.
                    continueMessage += "Is it okay to close the app now (recommended)?";
                    result[0] = showConfirmDialog(continueMessage);

                    if (result[0]) {
                        // The first SystemExit found among the registered system actions is run;
                        // if none is found, nothing happens.
                        Collection actions = Lookups.forPath("Actions/System").lookupAll(ActionListener.class);
                        for (Object action : actions) {
                            if (action instanceof SystemExit) {
                                ((SystemExit)action).performAction();
                                break;
                            }
                        }
                    }

                } catch (Exception xx) {
                    System.out.println("EXCEPTION in LoggingHandler: " + xx.getMessage());
                    xx.printStackTrace();
                }

            }
        } finally {
            // Reset in finally, so early returns and failures still re-enable publishing.
            inPublish = false;
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() throws SecurityException {
    }

    // util methods below...
    private StringWriter stringWriter = new StringWriter();
    /**
     * Debug lines and the system-info dump build up in stringWriter for the handler's lifetime;
     * nothing here clears it.
     */
    private PrintWriter printWriter = new PrintWriter(stringWriter);
    /**
     * Carries the answer out of showConfirmDialog when it re-invokes itself on the event thread.
     */
    private boolean result;
    private final static String EMAIL_KEY = "LOG_EMAIL_KEY";

    private boolean inPublish;

    /**
     * Formats bytes as gibibytes with two decimals: 1610612736 gives 1.50G.
     */
    private static String gigs(long bytes) {
        return String.format("%.02fG", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    private boolean sysPropsDumped;

    /**
     * Writes sorted system properties, JVM memory, the disk size of the working directory's root,
     * the masked activation code and the machine ID.
     */
    private void dumpSystemInfo() {

        // no need to re-dump statics
        if (sysPropsDumped) {
            return;
        }

        printWriter.println("Startup system properties:");
        // a) sort keys alphabetically and b) print with key names and values
        Map<String, String> map = new TreeMap<String, String>();
        Properties props = System.getProperties();
        for (String key : props.stringPropertyNames()) {
            map.put(key, props.getProperty(key));
        }
        for (Map.Entry<String, String> prop : map.entrySet()) {
            printWriter.println(prop.getKey() + ": " + prop.getValue());
        }

        // JVM memory figures
        Runtime r = Runtime.getRuntime();
        printWriter.println("Total memory: " + gigs(r.totalMemory()));
        printWriter.println("Free memory: " + gigs(r.freeMemory()));
        printWriter.println("Max memory: " + gigs(r.maxMemory()));

        // The root is / when the working directory path starts with /, otherwise its first two
        // characters, such as c: for a lower-cased drive path.
        String userHome = System.getProperty("user.dir").toLowerCase();
        String userRoot = userHome.startsWith("/") ? "/" : userHome.substring(
                0, 2);
        File f = new File(userRoot);
        printWriter.println("Disk total size : " + gigs(f.getTotalSpace()));
        printWriter.println("Disk space free : " + gigs(f.getUsableSpace()));

        // only the tail of the activation code goes into the log
        String actCode = LicenseManager.getActivationCode();
        // Example: ABCD1234 prints ****1234, while null or a code of four characters or fewer
        // prints ****.
        printWriter.println("Activation Code: " + (actCode == null || actCode.length() <= 4
                ? "****" : "****" + actCode.substring(actCode.length() - 4)));
        printWriter.println("Machine ID: " + (LicenseManager.getMID() == null ? "" : LicenseManager.getMID().getMID()));

        sysPropsDumped = true;

    }

    /**
     * Off the event thread it re-calls itself there through invokeAndWait and returns the field
     * that call set; result is reset first, so a failed hand-off yields false.
     */
    private boolean showConfirmDialog(final String message) {

        result = false;

        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        result = showConfirmDialog(message);
                    }
                });
            } catch (Throwable xx) {
                System.out.println("EXCEPTION: running showConfirmDialg on EDT" + xx.getMessage());
                xx.printStackTrace();
            }
            return result;
        }

        int option =
                JOptionPane.showConfirmDialog(
                        WindowManager.getDefault().getMainWindow(), message,
                        ModuleLifecycle.getAppName(), JOptionPane.YES_NO_OPTION);

        return option == JOptionPane.YES_OPTION;

    }

    /**
     * Posts the report as a URL-encoded form with product, licence and machine fields, and returns
     * true only when a short reply arrives that lacks *error*.
     */
    private boolean transmitErrorReport(String rptMsg) {

        String specVersion = LoggingHandler.getModuleSpecificationVersion(this);
        String specVersionMajor = "0";
        String specVersionMinor = "0";
        String[] specVersionPieces = specVersion.split("\\.");
        if (0 < specVersionPieces.length) {
            specVersionMajor = specVersionPieces[0];
            specVersionMinor = "";
            for (int ii = 0; ii < specVersionPieces.length; ii++) {
                specVersionMinor += specVersionPieces[ii];
            }
        }
        String buildVersion =
                LoggingHandler.getModuleBuildVersion(this);

        HttpClient client = DDHTTP.createClient();
        client.getParams().setParameter("http.useragent",
                "Example_Agent");
        BufferedReader br = null;
        ProductDescriptor descriptor = LicenseManager.getProductDescriptor();
        // The endpoint can be overridden with the deskpdf.report.url system property.
        HttpPost post = new HttpPost(System.getProperty("deskpdf.report.url", "https://reports.example/err.asp"));

        final List<NameValuePair> nameValuePairs =
                new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("unm", ""));
        nameValuePairs.add(new BasicNameValuePair("mnm", ""));
        nameValuePairs.add(new BasicNameValuePair("app", descriptor.getFullName()));
        nameValuePairs.add(new BasicNameValuePair("ddtype",
                descriptor.getType()));
        nameValuePairs.add(new BasicNameValuePair("rmaj",
                Integer.toString(descriptor.getMajorVersion())));
        nameValuePairs.add(new BasicNameValuePair("rmin",
                Integer.toString(descriptor.getMinorVersion())));
        nameValuePairs.add(new BasicNameValuePair("build", buildVersion));
        nameValuePairs.add(new BasicNameValuePair("pid",
                LicenseManager.getPartnerId()));
        nameValuePairs.add(new BasicNameValuePair("actcode",
                LicenseManager.getActivationCode()));
        nameValuePairs.add(new BasicNameValuePair("serial",
                LicenseManager.getMID() == null ? "" : LicenseManager.getMID().getMID()));
        nameValuePairs.add(new BasicNameValuePair("msg", rptMsg));
        boolean success = false;
        try {
            UrlEncodedFormEntity uee = new UrlEncodedFormEntity(nameValuePairs);
            post.setEntity(uee);
            HttpResponse response = client.execute(post);
            HttpEntity resEntity = response.getEntity();
            // Bodies declared 1024 bytes or longer are consumed unread and count as failure, while
            // an unknown length of -1 is read.
            if (resEntity != null &&
                    resEntity.getContentLength() < 1024) {
                String resp = EntityUtils.toString(resEntity);
                if (null != resp) {
                    success = !resp.contains("*error*");
                }
            } else {
                EntityUtils.consume(resEntity);
            }
        } catch (Exception e) {
            // Any failure in encoding, sending or reading counts as not reported, and the finally
            // block still shuts the client down.
            return false;
        } finally {
            // When HttpClient instance is no longer needed, shut down the
            // connection manager to ensure immediate deallocation of all
            // system resources
            client.getConnectionManager().shutdown();
        }
        return success;
    }

    /**
     * Get the "OpenIDE-Module-Specification-Version" from the manifests
     * visible to the class loader of the given object.
     *
     * @return specification version string
     */
    public static String getModuleSpecificationVersion(Object oo) {
        return getManifestAttribute(oo, "OpenIDE-Module-Specification-Version");
    }

    /**
     * Get the "OpenIDE-Module-Build-Version" from the manifests visible to the
     * class loader of the given object.
     *
     * @return build version string
     */
    public static String getModuleBuildVersion(Object oo) {
        return getManifestAttribute(oo, "OpenIDE-Module-Build-Version");
    }

    /**
     * Reads a main attribute from the first manifest, visible to the class
     * loader of the given object, that contains it.
     *
     * @param attKey if key was 'Specification-Version', you might get 2.0
     * @return value associated with key in manifest
     */
    public static String getManifestAttribute(Object oo, String attKey) {

        // Every manifest the class loader exposes is scanned in the order returned, and the first
        // whose main attributes hold the key wins; names match as exact, case-sensitive strings.
        try {
            // Iterate the resources
            Enumeration<URL> resources =
                    oo.getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
            for (; resources.hasMoreElements();) {
                URL url = resources.nextElement();
                InputStream in = url.openStream();
                Manifest manifest;
                // The stream is closed even when the manifest fails to parse.
                try {
                    manifest = new Manifest(in);
                } finally {
                    in.close();
                }
                Attributes att = manifest.getMainAttributes();

                // Iterate the attributes
                for (Iterator iterator = att.keySet().iterator();
                     iterator.hasNext();) {
                    Object key = iterator.next();
                    if (attKey.equals(key.toString())) {
                        return (String)att.getValue((Attributes.Name)key);
                    }
                }
            }
        } catch (IOException ex) {
            // An I/O error is reported and ends the whole search with the fallback text.
            Exceptions.printStackTrace(ex);
        }

        // Callers get this text rather than null when no manifest holds the key.
        return "(manifest attribute not found)";

    }

}
