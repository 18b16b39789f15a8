/*
 * Lists the annotation tools of one category as palette leaf nodes. A fixed table describes every
 * tool, and initCollection keeps only the rows whose category column equals the category's name,
 * building one Annotation and one AnnotationNode per row in table order.
 */
package com.galdalix.deskpdf.palette;

import java.util.ArrayList;
import java.util.List;

import org.openide.nodes.Index;
import org.openide.nodes.Node;

public class AnnotationChildren extends Index.ArrayChildren {

	private AnnotType category;
	
	/**
	 * Columns: number, category, icon resource path, display name, type. The category must match a
	 * name in AnnotTypeChildren exactly, or the row never appears; the number must parse as a
	 * decimal int.
	 */
	private String[][] items = {
		{"0","Markup","com/galdalix/deskpdf/palette/freetext_over.gif","Typewriter","freetext"},
		{"1","Markup","com/galdalix/deskpdf/palette/oval_over.gif","Oval","oval"},
		{"2","Markup","com/galdalix/deskpdf/palette/rect_over.gif","Rectangle","rect"},
		{"3","Markup","com/galdalix/deskpdf/palette/stamp_over.gif","Image","stamp"},
		{"4","Markup","com/galdalix/deskpdf/palette/line_over.gif","Line","line"},
		{"5","Forms","com/galdalix/deskpdf/palette/textfield_over.gif","Text Field","textfield"},
		{"6","Active","com/galdalix/deskpdf/palette/signable_over.gif","signature","signable"},
		{"7","Forms","com/galdalix/deskpdf/palette/checkbox_over.gif","Check Box","checkbox"},
		{"8","Forms","com/galdalix/deskpdf/palette/radio_over.gif","Radio Option","radio"},
		{"9","Forms","com/galdalix/deskpdf/palette/listbox_over.gif","List Box","listbox"},
		{"10","Forms","com/galdalix/deskpdf/palette/combobox_over.gif","Option Combo","combobox"},
		{"11","Forms","com/galdalix/deskpdf/palette/submit_over.gif","Submit Button","submit"},
		{"12","Active","com/galdalix/deskpdf/palette/link_over.gif","Hyperlink","link"},
		{"13","Markup","com/galdalix/deskpdf/palette/text_over.gif","Note","text"},
		{"14","Markup","com/galdalix/deskpdf/palette/text_over.gif","Highlighter","highlight"} };

	public AnnotationChildren(AnnotType Category){
		this.category = Category;
	}
	
	  @Override
	  protected List<Node> initCollection() {
		    ArrayList<Node> childrenNodes = new ArrayList<>(items.length);
		    for( int i=0; i < items.length; i++ )
		      if (this.category.getName().equals(items[i][1])) {
		    	Annotation item = new Annotation();
		  	    item.setNumber(new Integer(items[i][0]));
			    item.setCat(items[i][1]);
			    item.setImage(items[i][2]);
			    item.setName(items[i][3]);
			    item.setType(items[i][4]);
		        childrenNodes.add(new AnnotationNode(item));
		       }
		    return childrenNodes;
		  }

	protected Node[] createNodes(Object key) {
		// The key must be an Annotation, or the cast throws ClassCastException.
		Annotation obj = (Annotation)key;
		return new Node[]{ new AnnotationNode(obj) };
	}
	
}
