/*
 * Lists TWAIN scan sources by their toString names, the same strings Scanner.acquire later
 * compares to pick the source to scan from.
 */
package com.galdalix.deskpdf.scan;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.galdalix.scan2pdf.IScanPDFBridge;

import java.util.ArrayList;
import java.util.List;

public class MyScanPDFBridge implements IScanPDFBridge {

    public final String[] getScanDataSources() {
        List<String> ssources = new ArrayList<String>();
        try {
            TwainSource[] sources = TwainManager.listSources();
            for (TwainSource ts : sources) {
                ssources.add(ts.toString());
            }
        }
        catch (Exception e) {
        }
        finally {
            // Runs whether listing succeeded or not; a failed listing leaves an empty or partial
            // list, and a failing close is ignored as well.
            try {
                Morena.close();
            }
            catch (MorenaException eek) {
            }
        }
        return ssources.toArray(new String[0]);
    }
}
