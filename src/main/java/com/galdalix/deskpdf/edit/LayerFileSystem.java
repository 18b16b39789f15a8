/*
 * Merged file system whose delegates are swapped at run time. The constructor stores the instance
 * statically and turns on mask propagation, injectLayers replaces the delegates with XML layers
 * read from URL strings, and ejectLayers removes them all.
 */
package com.galdalix.deskpdf.edit;

import java.net.URL;

import org.openide.filesystems.FileSystem;
import org.openide.filesystems.MultiFileSystem;
import org.openide.filesystems.XMLFileSystem;

public class LayerFileSystem extends MultiFileSystem {

    /**
     * Most recently constructed instance; both static methods act on it.
     */
    private static LayerFileSystem INSTANCE;

    public LayerFileSystem() {
        INSTANCE = this;
        setPropagateMasks(true);
    }

    /**
     * All URLs are parsed before setDelegates is called, so a bad location leaves the previous
     * delegates in place.
     */
    public static void injectLayers(String... locations) {

        try {

            FileSystem[] fs = new FileSystem[locations.length];
            for (int i=0; i<locations.length; i++) {
                fs[i] = new XMLFileSystem((new URL(locations[i])));
            }
            INSTANCE.setDelegates(fs);

        } catch (Exception e) {
            System.out.println("EXCEPTION trying to inject layer file: " + e.getMessage());
        }

    }

    public static void ejectLayers() {
        INSTANCE.setDelegates(new FileSystem[] {});
    }


}
