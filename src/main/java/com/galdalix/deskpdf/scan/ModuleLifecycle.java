/*
 * Module install hook with an empty restored step, plus a static lookup of the PDF edit bridge
 * from the configuration filesystem; lookup exceptions are printed and yield null, which callers
 * check before scanning.
 */
package com.galdalix.deskpdf.scan;

import com.galdalix.studiostub.IPDFEditBridge;

import org.openide.filesystems.FileUtil;
import org.openide.modules.ModuleInstall;

public class ModuleLifecycle extends ModuleInstall {

    @Override
    public final void restored() {
    }


    public static IPDFEditBridge getBridge() {
        try {
            return (IPDFEditBridge)FileUtil.getConfigObject(
                    "/com_galdalix_deskpdf_edit/com-galdalix-deskpdf-edit-MyPDFEditBridge.instance", IPDFEditBridge.class);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
