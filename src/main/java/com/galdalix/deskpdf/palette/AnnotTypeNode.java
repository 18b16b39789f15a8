/*
 * Wraps one category as a node whose children are that category's annotations and whose lookup
 * holds the category.
 */
package com.galdalix.deskpdf.palette;

import org.openide.nodes.AbstractNode;
import org.openide.util.lookup.Lookups;

public class AnnotTypeNode extends AbstractNode {
	public AnnotTypeNode(AnnotType category) {
		super(new AnnotationChildren(category) ,Lookups.singleton(category));
		setDisplayName(category.getName());
    }	
}
