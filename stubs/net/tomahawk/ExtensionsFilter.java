/*
 * Stand-in for net.tomahawk.ExtensionsFilter, the filter type of the Windows-only native file
 * dialog net.tomahawk.XFileDialog (not served by any repository): a description and a list of
 * file extensions without dot.
 */
package net.tomahawk;

import java.util.ArrayList;
import java.util.List;

public class ExtensionsFilter {

    private final String description;
    private final List<String> extensions;

    public ExtensionsFilter(String description, ArrayList<String> extensions) {
        this.description = description;
        this.extensions = new ArrayList<String>(extensions);
    }

    /** True when the file name ends with one of the extensions (case ignored). */
    boolean accept(String fileName) {
        String lower = fileName.toLowerCase();
        for (String ext : extensions) {
            if (lower.endsWith("." + ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
