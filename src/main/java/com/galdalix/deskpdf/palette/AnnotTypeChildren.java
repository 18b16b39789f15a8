/*
 * Supplies the palette's three top-level category nodes: each name in Categories becomes a new
 * AnnotType key, and each key is wrapped in one AnnotTypeNode.
 */
package com.galdalix.deskpdf.palette;

import org.openide.nodes.Children;
import org.openide.nodes.Node;

public class AnnotTypeChildren extends Children.Keys<AnnotType> {

	private String[] Categories = {"Markup","Active","Forms"};
	
	@Override
	protected Node[] createNodes(AnnotType key) {
		return new Node[]{ new AnnotTypeNode(key) };
	}
	 @Override
	protected void addNotify() {
		// Keys are built only when the children are first needed, in array order.
		super.addNotify();
		AnnotType[] objs = new AnnotType[Categories.length];
		for( int i=0; i < objs.length; i++ ) {
			AnnotType cat = new AnnotType();
		    cat.setName(Categories[i]);
			objs[i] = cat;
		}
		setKeys(objs);
	}	
}
