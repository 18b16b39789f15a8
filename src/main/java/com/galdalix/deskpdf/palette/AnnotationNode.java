/*
 * A leaf node that shows one Annotation in the palette and in a property sheet. The constructor
 * names the node from the annotation's type, shows its display name and icon, and then listens to
 * the annotation. Whenever any annotation property changes, it fires a property-sets change so
 * views re-read the sheet. createSheet exposes twelve annotation bean properties through
 * reflection. The no-argument constructor makes a placeholder root with no annotation, so
 * getAnnotation returns null.
 */
package com.galdalix.deskpdf.palette;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.openide.ErrorManager;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.Lookups;

public class AnnotationNode extends AbstractNode implements PropertyChangeListener {
	
	private Annotation annot;
	private Sheet sheet = null;
	
	public AnnotationNode(Annotation key){
		super(Children.LEAF, Lookups.fixed(new Object[] {key}));
		annot = key;
	    setName(key.getType());
	    setDisplayName(key.getName());
	    if (key.getImage() != null){
	    	setIconBaseWithExtension(key.getImage());
	    }
	    // The weak listener lets the node be collected without first removing it from the
	    // annotation.
	    key.addPropertyChangeListener(WeakListeners.propertyChange(this, key));
	    // The sheet is built eagerly, once per node.
	    sheet = createSheet();
	}

	public AnnotationNode(){
		super(Children.LEAF);
	    setName("Annotation");
	    setDisplayName("Root");
	}
	
    public Annotation getAnnotation(){
    	return annot;
    }
    
	public void propertyChange(PropertyChangeEvent evt) {
		// Any change triggers a refresh of all property sets, not just the property that changed.
		firePropertySetsChange(null, getPropertySets());
	}
	
    protected Sheet createSheet() {
        sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        
        // The annotation is taken from the node's lookup, which the first constructor fills with
        // the same object held in annot.
        Annotation obj = ((Annotation)getLookup().lookup (Annotation.class));
        // Each reflective property needs matching accessors on Annotation with the given type: int
        // for page, float for position and size, String for the rest. A missing accessor raises
        // NoSuchMethodException at that point, so the properties after it are not added, but the
        // sheet still returns with the earlier ones.
        try {

        	Node.Property ppage = new PropertySupport.Reflection(obj, Integer.TYPE, "page");
        	ppage.setName("Page");
        	set.put(ppage);
        	
        	Node.Property pname = new PropertySupport.Reflection(obj, String.class, "name");
        	pname.setName("Name");
        	set.put(pname);
        	
        	Node.Property pid = new PropertySupport.Reflection(obj, String.class, "id");
        	pid.setName("ID");
        	set.put(pid);
        	
        	Node.Property ptext = new PropertySupport.Reflection(obj, String.class, "text");
        	ptext.setName("Text");
        	set.put(ptext);
        	
        	Node.Property pauthor = new PropertySupport.Reflection(obj, String.class, "author");
        	pauthor.setName("Author");
        	set.put(pauthor);
        	
        	Node.Property pcreated = new PropertySupport.Reflection(obj, String.class, "created");
        	pcreated.setName("Created");
        	set.put(pcreated);
        	
        	Node.Property pimage = new PropertySupport.Reflection(obj, String.class, "image");
        	pimage.setName("Image");
        	set.put(pimage);

        	Node.Property px = new PropertySupport.Reflection(obj, Float.TYPE, "x");
        	px.setName("Location X");
        	set.put(px);
        	
        	Node.Property py = new PropertySupport.Reflection(obj, Float.TYPE, "y");
        	py.setName("Location Y");
        	set.put(py);
        	        	
        	Node.Property pw = new PropertySupport.Reflection(obj, Float.TYPE, "width");
        	pw.setName("Width");
        	set.put(pw);
        	
        	Node.Property ph = new PropertySupport.Reflection(obj, Float.TYPE, "height");
        	ph.setName("Height");
        	set.put(ph);
        	
        	Node.Property ptarg = new PropertySupport.Reflection(obj, String.class, "target");
        	ptarg.setName("Target");
        	set.put(ptarg);
        	
        } catch (java.lang.NoSuchMethodException ex) {
        	ErrorManager.getDefault();
        }

        
        sheet.put(set);
        return sheet;
    }	

}
