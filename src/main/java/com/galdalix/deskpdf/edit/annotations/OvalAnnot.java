/*
 * Draws an oval annotation as a black, antialiased, one-pixel ellipse outline fitted to the
 * widget's client area. Clipping checks are turned off when the widget is built. doit attaches a
 * select action backed by AnnotationSelectProvider. createSheet builds a property set from
 * whatever OvalAnnot the widget's lookup returns. That set exposes getIndex and getDate.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Date;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.widget.Scene;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

/**
 * The oval annotation draws an ellipse inside its client area.
 */
public class OvalAnnot extends BaseWidgetAnnotation implements AnnotationInterface {
    
    public OvalAnnot (Scene scene, BaseAnnotationNode node) {
        super (scene, node);
        this.setCheckClipping(false);
    }

    protected void doit()
    {
            AnnotationSelectProvider selectProvider = new AnnotationSelectProvider();
            new Children.Map();
            this.getActions().addAction(ActionFactory.createSelectAction(selectProvider));
    }

    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();

        OvalAnnot acc = (OvalAnnot) this.getLookup().lookup(OvalAnnot.class);
        System.out.println("create sheet called");
        
        try {
            // A null setter name makes both properties read-only.
            Node.Property prop = new PropertySupport.Reflection(acc, Integer.class, "getIndex", null);
            Node.Property date = new PropertySupport.Reflection(acc, Date.class, "getDate", null);
            prop.setName("index");
            date.setName("date");
            set.put(prop);
            set.put(date);
        }
        catch (NoSuchMethodException ex) {

        }
        sheet.put(set);
        return sheet;
    }
         
    @Override
    protected void paintWidget() {
        Graphics2D g = getGraphics();
        g.setColor(Color.BLACK);
 
        RenderingHints qualityHints = new RenderingHints(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        qualityHints.put(
            RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
        // Antialiasing and quality rendering are set on the shared scene graphics, so these hints
        // stay in place after this paint.
        g.setRenderingHints(qualityHints);
 
        BasicStroke wideStroke = new BasicStroke(1.0f);
        g.setStroke(wideStroke);
 
        // The oval fits the client area, offset from the widget bounds by the border's left and top
        // insets. For example, bounds at (10,20) with insets left 3 and top 2 and a 50x30 client
        // area draw at (13,22), 49 by 29, an outline that covers 50 by 30 pixels.
        Rectangle r = new Rectangle(this.getClientArea().getBounds());
        Rectangle bounds = new Rectangle(this.getBounds());
         
        Insets t = getBorder().getInsets();
        int x = t.left   + (int)bounds.getX();
        int y = t.top + (int)bounds.getY();
         
        g.drawOval(x, y, (int) r.getWidth() - 1, (int)r.getHeight() - 1);       
    }
    
}
