/*
 * Standalone entry point that, given the user and home directory paths, deletes a fixed set of
 * subdirectories under the user directory and then restarts the application found at or above the
 * home directory. main checks the argument count and hands off to run. run takes the first
 * existing path from each argument and retries the recursive delete up to twenty times, one second
 * apart. It calls relaunch only after a pass in which every directory was cleaned. The exit code
 * is 0 on success, 1 for wrong arguments, 2 when either path is missing and 3 when deletion never
 * completes.
 */
package com.galdalix.update;

import java.io.File;
import java.io.IOException;

public class CleanerUpper {

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: netbeans.user netbeans.home");
            System.exit(1);
        }
        
        // On success there is no explicit exit call; main simply returns.
        int ret = run(args[0], args[1]);
        
        // if it's ok, then the process is relaunched and that's the end of the story.
        // if it's not ok then a friendly msg should have been displayed to the user
        // by whoever launched this process.
        if (ret != 0) {
            System.exit(ret);
        }
    }
    
    private static int run(String nbUser, String nbHome) {
        // Each argument may be a path list; only its first entry is used, and null here means that
        // entry does not exist.
        File fUser = first(nbUser);
        File fHome = first(nbHome);
        if (fUser == null || fHome == null) {
            return 2;
        }

        // try 20 times to delete the files, waiting 1 second after each trip around...
        boolean success = true;
        for (int i = 0; i < 20; i++) {
            // Reset on each pass so that only a pass in which all five directories cleaned counts;
            // one failure makes the whole set retry.
            success = true;
            for (String dir : CLEAN_DIRS) {
                File f = new File(fUser, dir);
                if (!clean(f)) {
                    success = false;
                }
            }
            
            if (success) {
                break;
            }
            
            // An interrupt only shortens this wait; the retry loop carries on.
            try { Thread.sleep(1000); } catch (InterruptedException eek) { }
        }
        
        if (success) {
            relaunch(fHome);
        }
        
        return success ? 0 : 3;
    }
    
    /**
     * Subdirectories of the user directory removed on each pass; ones that are already missing
     * count as clean.
     */
    private static final String[] CLEAN_DIRS = {
        "core", "modules", "update", "update_tracking", "etc"
    };
    
    private static File first(String s) {
        // The separator is escaped because split takes a regular expression; with ':' as the
        // separator, "a:b" yields "a".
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
     * Depth first: children are removed before their directory, since a non-empty directory cannot
     * be deleted. It keeps going after a failure so one pass removes as much as it can, and a path
     * that does not exist counts as success.
     */
    private static boolean clean(File f) {
        boolean success = true;
        if (f.exists()) {
            if (f.isDirectory()) {
                for (File kid : f.listFiles()) {
                    if (!clean(kid)) {
                        success = false;
                    }
                }
            }
            if (!f.delete()) {
                success = false;
            } else {
                System.out.println("Deleted: " + f);
            }
        }
        
        return success;
    }
    
    private static void relaunch(File fHome) {
        File fExec = null;
        
        // Climbs from the home directory toward the root, stopping at the first directory whose
        // name ends in .app or that directly contains the named Windows executable; if neither is
        // found, nothing is launched.
        while (fHome != null) {
            if (fHome.getName().endsWith(".app")) {
                fExec = fHome;
                break;
            }
            
            File fExe = new File(fHome, "deskPDF.exe");
            if (fExe.exists()) {
                fExec = fExe;
                break;
            }
            fHome = fHome.getParentFile();
        }
        
        if (fExec == null) {
            return;
        }

        String[] cmd = null;
        if (fExec.getName().endsWith(".app")) {
            // A .app bundle is started through the macOS open command; the executable is run
            // directly. Either way the working directory is its parent.
            cmd = new String[] {"open", "-a", fExec.getAbsolutePath()};
        } else {
            cmd = new String[] {fExec.getAbsolutePath()};
        }
        
        // want to get the app to relaunch when we are done
        try {
            Runtime.getRuntime().exec(cmd, null, 
                    fExec.getParentFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
