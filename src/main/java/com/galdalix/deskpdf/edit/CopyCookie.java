package com.galdalix.deskpdf.edit;

import org.openide.nodes.Node;

/** Cookie allowing copying.
 */
interface CopyCookie extends Node.Cookie {

    /** Make a copy of the node.
     */
    public void copy();
}
