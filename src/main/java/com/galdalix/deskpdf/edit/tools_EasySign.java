package com.galdalix.deskpdf.edit;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A tools_Stamp variant with its own name, label and icons. It reports the Stamp annotation
 * subtype.
 */
public final class tools_EasySign extends tools_Stamp {

    private tools_EasySign() {
        super();
    }

    private static tools_EasySign instance = null;

    // singleton
    public static tools_EasySign getInstance()
    {
        // Created on the first call and returned on every later call.
        if (null == instance)
            instance = new tools_EasySign();
        return instance;
    }

    ////////////////////////////////////////////////////////////////////////////
    // For Annotation Tools:
    // --> do not change these unless really needed, keep unique but if it
    // needs a change then a migration will be needed to consider previous
    // values to instanties the same tool.

    final private String   name = "Easy Sign";

    public String getName() {
        return name;
    }

    final private String   label = "Easy Signature";

    public String getLabel() {
        return label;
    }

    final private String   annotSubtype = "Stamp";

    public String getAnnotSubtype() {
        return annotSubtype;
    }

    private ImageIcon icon24 = null;

    public Icon getIcon24()
    {
        // Icons are loaded from the classpath on first request and cached on the instance.
        if (null == icon24)
            icon24 = new ImageIcon(getClass().getResource("/resources/easysign_icon24.png"));
        return icon24;
    }

    private ImageIcon icon16 = null;

    public Icon getIcon16()
    {
        if (null == icon16)
            icon16 = new ImageIcon(getClass().getResource("/resources/easysign_icon.png"));
        return icon16;
    }
}
