package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.activation.model.SymmetricEncrypter;
import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.bufferedimage.ImageUtil;
import com.galdalix.common.exception.DDException;
import com.galdalix.common.util.Util;
import com.galdalix.deskpdf.license.LicenseManager;

import de.intarsys.tools.file.FileTools;
import de.intarsys.tools.file.TempTools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.openide.windows.WindowManager;

/**
 *         Quickstamps are stored on disk, encrypted when a quickstamp password is set.
 */
public class QuickStamp {
    public QuickStamp(Dimension bounds) {
        this.bounds = bounds;
    }
    public QuickStamp(String name, String fileName, Dimension bounds) {
        this(name, null, fileName, bounds);
    }
    public QuickStamp(String name, String thumbnailPath, String fileName, Dimension bounds) {
        if (thumbnailPath!=null && !toFile(thumbnailPath).exists()) {
            // thumbnail file is missing; clear it so it is regenerated later
            thumbnailPath = null;
        }
        this.name = name;
        this.thumbnailPath = thumbnailPath;
        this.fileName = fileName;
        this.bounds = bounds;
    }
    public final byte[] getFileData() {
        return null;
    }
    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }

    /** Sets the file name and returns its decrypted path.
     * NULL may return from bad cpwd.
     */
    public final synchronized File getDecryptedPath(String fName) {
        this.fileName = fName;
        decryptedPath = null;
        return getDecryptedPath();
    }

    /** Returns a decrypted path.
     * NULL may return from bad cpwd.
     */
    public final synchronized File getDecryptedPath() {
        if (decryptedPath==null) {
            File src = toFile(fileName);
            File dst = TempTools.createTempFile("ddsig", "."+FileTools.getExtension(src));
            try {
                byte[] data = FileTools.toBytes(src);
                data = decrypt(data);
                if (data==null) {
                    return null;
                }
                FileOutputStream fo = new FileOutputStream(dst);
                try {
                    fo.write(data);
                } finally {
                    fo.close();
                }
                decryptedPath = dst;
                tempNames.put(dst.getName(), getName());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return decryptedPath;
    }

    public final ImageIcon getThumbnail() {
        if (thumbnail==null) {
            if (thumbnailPath==null) {
                generateThumbnail();
            }
            if (thumbnailPath!=null) thumbnail = new ImageIcon(toFile(thumbnailPath).getAbsolutePath());
        }
        return thumbnail;
    }
    public final Dimension getSize() {
        return bounds;
    }
    /**
     * Doesn't do heavyweight things like verify password, just make sure the file
     * exists.
     */
    public final boolean isValid() {
        return fileName!=null && toFile(fileName).exists();
    }

    /**
     * Returns true if the given filename refers to this quickstamp object.
     * The given filename may just be the filename to look at directly, but could also
     * be a filename stored under the 'tempNames' structure when a fname was passed to
     * getDecryptedPath()
     *
     */
    public final boolean isStamp(String name) {

        if (fileName.equals(name)) {
            return true;
        } else {
            String xname = tempNames.get(name);
            return xname != null && xname.equals(getName());
        }
    }

    public final String toMemento() {
        return String.format("%s|%s|%s|%d|%d", getName(), thumbnailPath, fileName, getSize().width, getSize().height);
    }
    public final void importFile(String imageFilename) {
        File src = new File(imageFilename);
        String dstName = src.getName();
        int pos = dstName.lastIndexOf('.');
        long timestamp = System.currentTimeMillis();
        if (pos==-1) {
            dstName += "_"+timestamp;
        }
        else {
            dstName = dstName.substring(0,pos) + "_" + timestamp + dstName.substring(pos);
        }
        File dst = toFile(dstName);
        try {
            String password = getPassword();
            if (isInvalidPassword(password)) {
                return;
            }
            byte[] data = FileTools.toBytes(src);
            data = encrypt(data, password);
            FileOutputStream fo = new FileOutputStream(dst);
            try {
                fo.write(data);
            } finally {
                fo.close();
            }
            // Verify that the stored stamp can be decrypted.
            File path = getDecryptedPath(dstName); // this sets fileName
            if (path==null) {
                return;
            }
        } catch (IOException ex) {
            throw new DDException(5, ex);
        }
        fileName = dstName;
    }

    public final void delete() {
        if (fileName!=null) {
            toFile(fileName).delete();
        }
        if (thumbnailPath!=null) {
            toFile(thumbnailPath).delete();
        }
    }

    /**
     * Returns true on success; false on failure, which is possibly result of incorrect
     * current password.
     */
    public boolean changePassword(String password) {
        try {
            if (Util.safeEquals(password, getPassword())) {
                return true;
            }
            File path = getDecryptedPath();
            if (path==null) {
                return false;
            }

            // Decryption was done. Do encryption with new password
            byte[] data = FileTools.toBytes(path);
            data = encrypt(data, password);
            FileOutputStream fo = new FileOutputStream(toFile(fileName));
            try {
                fo.write(data);
            } finally {
                fo.close();
            }
        } catch (IOException ex) {
            throw new DDException(5, ex);
        }
        return true;
    }

    /**
     * Returns a hash, suitable for distribution (like placing this hash in the preferences file),
     * for the given cleartext.
     */
    public static String hash(String password) {
        if (Util.isEmpty(password)) {
            return null;
        }
        return toHash(password);
    }
    /**
     * Gets the current hash for password
     */
    public static String getCurrentPasswordHash() {
        AppPreferences prefs = LicenseManager.getPreferences();
        String[] currentHashes = prefs.getR(CURRENT_PASSWORD_HASH_KEY);
        // all stored copies must agree, otherwise no hash is returned
        String currentHash = null;
        for (int i=0; i<currentHashes.length; i++) {
            if (currentHash==null) {
                currentHash = currentHashes[i];
            }
            else if (!Util.safeEquals(currentHash, currentHashes[i])) {
                currentHash = null;
                break;
            }
        }
        if (Util.safeEquals(currentHash, NULL_PASSWORD)) {
            currentHash = null;
        }
        return currentHash;
    }
    public static boolean isQuickstamp(File current) {
        try {
            String tempdir = TempTools.getTempDir().getCanonicalFile().getAbsolutePath();
            return current.getCanonicalPath().startsWith(tempdir);
        } catch (IOException ex) {
            return false;
        }
    }
    public static synchronized void setPassword(String password) {
        if (password!=null) {
            password = password.trim();
        }
        if (Util.isEmpty(password)) {
            password = null;
        }
        setCPWD(password);
        String hash;
        if (password==null) {
            // store a fixed marker value meaning "no password"
            hash = NULL_PASSWORD;
        }
        else {
            hash = hash(password);
        }
        AppPreferences prefs = LicenseManager.getPreferences();
        prefs.set(CURRENT_PASSWORD_HASH_KEY, hash, true);
    }
    //
    // Statics
    //
    private static final File QUICKSTAMPS_DIR = new File(new File(System.getProperty("user.home")), ".deskpdf/stamps");
    private static final String CURRENT_PASSWORD_HASH_KEY = "CSPH";
    private static final byte[] NaCl = "7bd3cb6f-f6cf-41e2-8314-6cf96a230a8c".getBytes();
    private static final String NULL_PASSWORD = "8bd3c556-3f30-474e-b0ae-ceed96a7fc01";
    private static String cpwd;
    private static SymmetricEncrypter encrypter;
    private static File toFile(String path) {
        return new File(QUICKSTAMPS_DIR, path);
    }
    private static void setCPWD(String password) {
        if (password==null) {
            encrypter = null;
        }
        else {
            encrypter = new SymmetricEncrypter(toHashBytes(password));
        }
        cpwd = password;
    }
    // Returns the current password, asking the user for it through a dialog when needed.
    private static String getPassword() {
        if (cpwd!=null) {
            return cpwd;
        }
        if (getCurrentPasswordHash()==null) {
            // there is no password protecting the quickstamps
            return null;
        }

        if (SwingUtilities.isEventDispatchThread()) {
            final JFrame parent = (JFrame)WindowManager.getDefault().getMainWindow();
            while (true) {
                QuickStampEnterPasswordDialog dlg = new QuickStampEnterPasswordDialog(parent, true);
                dlg.setVisible(true);
                if (dlg.getReturnStatus()==QuickStampEnterPasswordDialog.RET_CANCEL) {
                    return null;
                }
                String pass = dlg.getPassword();
                if (pass!=null && !Util.isEmpty(pass) && hash(pass).equals(getCurrentPasswordHash())) {
                    // password matches
                    setCPWD(pass);
                    return cpwd;
                } else {
                    JOptionPane.showMessageDialog(parent, "This password you entered is incorrect.", "Incorrect Password", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        // Off the event dispatch thread: ask on it and wait for the answer.
        try {
            final String[] result = new String[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public final void run() {
                    result[0] = getPassword();
                }
            });
            return result[0];
        } catch (Exception ex) {
            return null;
        }
    }
    private static boolean isInvalidPassword(String password) {
        return Util.isEmpty(password) && getCurrentPasswordHash()!=null;
    }
    private static Map<String, String> tempNames = new HashMap<String, String>();

    //
    // Members
    //
    private String name;                       // Name of quick stamp
    private String thumbnailPath;
    private String fileName;                   // The relative name which maps to a location on non-volatile storage, which would be a user's home directory.
    private ImageIcon thumbnail;
    private Dimension bounds;
    private File decryptedPath;


    //
    // Implementation
    //

    // Decrypts with the current password; returns null if a password is required but missing.
    private synchronized byte[] decrypt(byte[] data) {
        String password = getPassword();
        if (isInvalidPassword(password)) {
            return null;
        }
        if (encrypter==null) {
            return data;
        }
        return encrypter.decryptBytes(data);
    }

    private synchronized byte[] encrypt(byte[] data, String password) {
        if (Util.isEmpty(password)) {
            return data;
        }
        SymmetricEncrypter myEncrypter;
        // reuse the current encrypter only when the password matches the current one
        if (Util.safeEquals(password, cpwd)) {
            myEncrypter = encrypter;
        }
        else {
            // create the encrypter from the password we were passed
            myEncrypter = new SymmetricEncrypter(toHashBytes(password));
        }
        if (myEncrypter==null) {
            throw new IllegalStateException("Password shouldn't be null at this point.");
        }
        return myEncrypter.encryptBytes(data);
    }
    private static String toHex(byte[] buf) {
        StringBuilder hexString = new StringBuilder();
        for (int i=0;i<buf.length;i++) {
            String s = Integer.toString(0xFF & buf[i]);
            while (s.length()<3) {
                s = "0"+s;
            }
            hexString.append(s);
        }
        return hexString.toString();
    }
    private static String toHash(String password) {
        byte[] hash = toHashBytes(password);
        return hash==null ? null : toHex(hash);
    }
    private static byte[] toHashBytes(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update(NaCl);
            digest.update(password.getBytes());
            return digest.digest();
        } catch (Exception ex) {
            return null;
        }
    }
    public static final int THUMBNAIL_SIDE = 64;
    private Dimension ibounds;
    /**
     * Generates the thumbnail and also sets the thumbnailPath.
     */
    private void generateThumbnail() {
        try {
            File path = getDecryptedPath();
            if (path==null) {
                return;
            }
            BufferedImage unscaled = ImageIO.read(path);
            if (unscaled==null) {
                return;
            }

            float scaleX = (float) THUMBNAIL_SIDE / (float) unscaled.getWidth();
            float scaleY = (float) THUMBNAIL_SIDE / (float) unscaled.getHeight();
            float scale = Math.min(scaleX, scaleY);
            int scaledWidth = Math.round(scale * unscaled.getWidth());
            int scaledHeight = Math.round(scale * unscaled.getHeight());

            BufferedImage scaled = ImageUtil.resize(unscaled, scaledWidth, scaledHeight);
            BufferedImage thumb = new BufferedImage(THUMBNAIL_SIDE, THUMBNAIL_SIDE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = thumb.createGraphics();

            // fill with transparent
            g2d.setColor(new Color(255,255,255,0));
            
            g2d.setComposite(AlphaComposite.Src);
            g2d.fillRect(0, 0, thumb.getWidth(), thumb.getHeight());
            
            // draw the image centered if its resulting width or height is smaller than our thumbnail side
            int tx = (THUMBNAIL_SIDE - scaledWidth) >> 1;
            int ty = (THUMBNAIL_SIDE - scaledHeight) >> 1;
            AffineTransform xform = AffineTransform.getTranslateInstance(tx, ty);
            g2d.drawRenderedImage(scaled, xform);
            
            g2d.dispose();
            scaled.flush();

            
            // save thumbnail so we don't have to do this again
            // choose a thumbnailPath for this thumbnail
            thumbnailPath = "thumb_"+fileName;
            ImageIO.write(thumb, "png", toFile(thumbnailPath));

            thumbnail = new ImageIcon(scaled);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
