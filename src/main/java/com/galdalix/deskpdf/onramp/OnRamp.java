/*
 * Uploads a PDF to a cloud service on a background thread. uploadPDF.run can first call doPrompt,
 * which shows OnRampDialog and, when no usable cached signed URL exists or the lCache entry is
 * set, fetches a signed URL and caches it in the license preferences. doUpload then sends the file
 * to the fixed put endpoint and may open the returned admin page in the browser. Failures lead to
 * Yes/No retry prompts, and a retry starts a new prompting thread. Settings live under
 * OnRampDialog.PREF_KEY in LicenseManager's shared preferences.
 */
package com.galdalix.deskpdf.onramp;

import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.license.LicenseManager;
import org.json.JSONObject;
import com.galdalix.docq.PromptDialog;

import java.awt.Desktop;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.CharBuffer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;

public class OnRamp {

    public static class uploadPDF extends Thread {

        /**
         * Server base URL, which a system property can override; each endpoint here is this base
         * plus a path.
         */
        static final String svrURL = System.getProperty("deskpdf.onramp.url", "https://cloud.example");
        public static final String PREF_KEY = OnRampDialog.PREF_KEY;
        private JFrame display;
        private String fname;
        private String falias;
        private boolean iPrompt;

        /**
         * Each constructor strips double quotes from the path, so a quoted path such as "a b.pdf"
         * becomes a b.pdf.
         */
        public uploadPDF(String fn, boolean iPrompt) {
            fname = fn.replace("\"", "");
            this.iPrompt = iPrompt;
        }

        /**
         * showtask is handed to OnRampDialog in doPrompt; the other constructors leave it false.
         */
        public uploadPDF(String fn, boolean iPrompt, boolean showtask) {
            fname = fn.replace("\"", "");
            this.iPrompt = iPrompt;
            this.showtask = showtask;
        }

        /**
         * dframe becomes the owner of retry prompts; with the other constructors display stays
         * null.
         */
        public uploadPDF(String fn, boolean iPrompt, JFrame dframe) {
            fname = fn.replace("\"", "");
            this.iPrompt = iPrompt;
            display = dframe;
        }
        private boolean showtask;

        /**
         * Treats null and whitespace-only entries alike, returning defaultValue for both.
         */
        private String get(String key, String defaultValue) {
            AppPreferences prefs = LicenseManager.getPreferences();
            String val = prefs.get(key);
            if (val == null || val.trim().isEmpty()) {
                val = defaultValue;
            }
            return val;
        }

        // Random string of n digits and letters.
        private String getRandom(int n) {
            char[] pw = new char[n];
            int c = 65;
            int r1 = 0;
            for (int i = 0; i < n; i++) {
                r1 = (int) (Math.random() * 3);
                switch (r1) {
                    case 0:
                        c = 48 + (int) (Math.random() * 10);
                        break;
                    case 1:
                        c = 97 + (int) (Math.random() * 26);
                        break;
                    case 2:
                        c = 65 + (int) (Math.random() * 26);
                        break;
                    default:
                        break;
                }
                pw[i] = (char) c;
            }
            return new String(pw);
        }
        private File upFile;

        /**
         * Returns an empty string on success and an error text otherwise; run treats any non-empty
         * result as a failure.
         */
        public String doUpload() {
            ProgressHandle handle = null;
            try {
                String putUrl = svrURL + "/rest/zen-file/put";
                URL url = new URL(putUrl);

                handle = ProgressHandleFactory.createHandle("Transferring document to the PDFzen cloud");
                handle.start();
                handle.switchToIndeterminate();
                HTTPReq req = new HTTPReq(url, true);

                upFile = new File(fname);
                // Checked before any request; the handle is finished here because the outer catch
                // does not run for this return.
                if (upFile.isFile() == false) {
                    handle.finish();
                    return "Sorry, chosen file is inaccessible.";
                }
                req.addParameter("format", "json");
                req.addParameter("public", 1);
                // falias holds the title chosen in doPrompt's dialog and stays null when no prompt
                // ran.
                req.addFile("file", upFile, falias);
                req.doRequest();
                Reader input = req.getContentReader();
                // A single read of at most 9000 chars; the whole backing array, including unfilled
                // positions, becomes rez.
                CharBuffer cb = CharBuffer.allocate(9000);
                input.read(cb);
                handle.finish();
                String rez = new String(cb.array());
                JSONObject j = new JSONObject("{result = 'fail';}");
                try {
                    j = new JSONObject(rez);
                } catch (Exception e) {
                    return "Error";
                }
                // Success is a case-insensitive substring test, so results such as Success or
                // upload_success both count.
                if (j.getString("result").toLowerCase().indexOf("success") == -1) {
                    handle.finish();
                    return "Error: " + j.getString("message");
                } else {
                    String sharedID = j.getString("sharedFileId");
                    String adminID = j.getString("deleteId");
                    // An empty oViewer setting opens the admin page for the returned delete id,
                    // and the 3-second sleep then holds this thread before returning.
                    if (get(PREF_KEY + ".oViewer", "").length() == 0) {
                        try {
                            Desktop.getDesktop().browse(URI.create(svrURL + "/admin/" + adminID));
                        } catch (IOException e) {
                        }
                        Thread.sleep(3000);
                    }
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (handle != null) {
                    handle.finish();
                }
                return "Error";
            }
        }

        /**
         * Returns "x" when the user cancels or setup fails, and an empty string when the upload
         * may go ahead.
         */
        public String doPrompt() {
            try {
                String sUrl = svrURL + "/rest/signed-url/get-extended";

                String cachedUrl = get(PREF_KEY + ".uploadUrl", "");
                OnRampDialog pp = null;
                // A password prompt is needed when the lCache entry is non-empty or no URL is
                // cached.
                Boolean pwdprompt = get(PREF_KEY + ".lCache", "").length() > 0 || cachedUrl.length() < 1;

                URL url = null;

                // A cached URL that does not parse switches to the password prompt.
                if (!pwdprompt) {
                    try {
                        url = new URL(cachedUrl);
                    } catch (Exception e) {
                        pwdprompt = true;
                    }
                } else {
                    try {
                        url = new URL(sUrl);
                    } catch (Exception e) {
                        return "x";
                    }
                }

                File tf = new File(fname);
                // The title defaults to the file name, but a name containing ddpdf gets an empty
                // title.
                if (falias == null || falias.length() == 0) {
                    falias = tf.getName();
                }
                if (falias.indexOf("ddpdf") != -1) {
                    falias = "";
                }

                Boolean autolaunch = false;
                if (get(PREF_KEY + ".oViewer", "").length() == 0) {
                    autolaunch = true;
                }
                pp = new OnRampDialog(null, get(PREF_KEY + ".user", ""), pwdprompt, autolaunch, falias, showtask);
                pp.setVisible(true);
                // The dialog's title replaces falias, and doUpload later sends it with the file.
                falias = pp.getDocTitle();
                // Cancel or closing the dialog leaves "x" in both user and password: the result is "x".
                // Otherwise, with a cached URL no request is made.
                if (!pwdprompt || pp.getUID().compareTo("x") == 0 && pp.getPWD().compareTo("x") == 0) {
                    if (pp.getUID().compareTo("x") == 0 && pp.getPWD().compareTo("x") == 0) {
                        return "x";
                    } else {
                        return "";
                    }
                }
                // Reached only when prompting was required and the dialog was not cancelled.
                HTTPReq req = new HTTPReq(url, true);
                req.addParameter("public", "1");
                req.addParameter("format", "json");
                req.doRequest();
                Reader input = req.getContentReader();
                CharBuffer cb = CharBuffer.allocate(9000);
                input.read(cb);
                String rez = new String(cb.array());
                JSONObject j = new JSONObject("{result = 'fail';}");
                try {
                    j = new JSONObject(rez);
                } catch (Exception e) {
                }
                if (j.getString("result").toLowerCase().indexOf("success") == -1) {
                    // Each Yes recurses into doPrompt, which shows the dialog again and adds a
                    // stack frame.
                    PromptDialog pd = new PromptDialog(display, "PDFzen Upload", "PDFzend upload failed.  Try again?", new String[]{"Yes", "No"});
                    if (pd.getResult().toLowerCase().compareTo("yes") == 0) {
                        return doPrompt();
                    } else {
                        return "x";
                    }

                } else {
                    // Built from the reply's url, user_id, expiration and signature and cached, so
                    // a later doPrompt without lCache makes no request.
                    cachedUrl = svrURL + j.getString("url") + "?signedUser=" + j.getString("user_id") + "&extended=1&expiration=" + j.getString("expiration") + "&signature=" + j.getString("signature");
                    LicenseManager.getPreferences().set(PREF_KEY + ".uploadUrl", cachedUrl);
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "x";
            }
        }

        /**
         * Prompts first when iPrompt is set and stops on "x", then uploads; on error it offers a
         * retry through a new thread rather than looping here.
         */
        @Override
        public void run() {
            try {

                JProgressBar pbar = new JProgressBar();
                pbar.setIndeterminate(true);

                URL bgUrl = getClass().getResource("/resources/onramp.png");
                ImageIcon imgIco = new ImageIcon(bgUrl);
                JLabel imgLbl = new JLabel(imgIco);
                imgLbl.setPreferredSize(new Dimension(315, 60));

                OnRampDialog pp = null;
                String putUrl = svrURL + "/rest/zen-file/put";
                if (iPrompt && doPrompt().equals("x")) {
                    return;
                }
                String rval = doUpload();
                if (rval.length() == 0) {
                    return;
                }
                System.out.println(rval);
                // An authentication failure gets its own retry wording, while other errors show
                // the returned message itself.
                if (rval.indexOf("failed to authenticate") != -1) {
                    PromptDialog pd = new PromptDialog(display, "PDFzen", "PDFzen upload failed. Try Again?", new String[]{"Yes", "No"});
                    if (pd.getResult().toLowerCase().compareTo("yes") == 0) {
                        // The retry always prompts, and the new thread has no display or showtask,
                        // so its prompts have no owner frame.
                        new uploadPDF(fname, true).start();
                        return;
                    } else {
                        return;
                    }

                }
                PromptDialog pd = new PromptDialog(display, "PDFzen", rval + "\nTry Again?", new String[]{"Yes", "No"});
                if (pd.getResult().toLowerCase().compareTo("yes") != 0) {
                    return;
                } else {
                    new uploadPDF(fname, true).start();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
