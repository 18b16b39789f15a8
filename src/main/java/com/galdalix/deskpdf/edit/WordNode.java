/*
 * Leaf node whose copy action only prints "copy" to standard output.
 */
package com.galdalix.deskpdf.edit;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;

class WordNode extends AbstractNode implements CopyCookie
{
    @Override
    public void copy()
    {
        System.out.println("copy");
    }
    
    public WordNode() {
        super(Children.LEAF);
    }
}
