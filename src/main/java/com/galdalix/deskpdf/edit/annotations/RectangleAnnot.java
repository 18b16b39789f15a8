/*
 * Annotation widget that draws a thin black rectangle outline over its client area, and can
 * describe itself on a property sheet. The sheet shows index and date properties that are read
 * through reflection from the object found in the widget's lookup.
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

public class RectangleAnnot extends BaseWidgetAnnotation implements AnnotationInterface
{
    /**
     * Makes the widget selectable through an AnnotationSelectProvider.
     */
    protected void doit()
    {
        AnnotationSelectProvider selectProvider = new AnnotationSelectProvider();
        Children.Map children = new Children.Map();
        this.getActions().addAction(ActionFactory.createSelectAction(selectProvider));
    }
    
    public RectangleAnnot(Scene scene, BaseAnnotationNode node) 
    {
        super(scene, node);
    }       

    protected Sheet createSheet() 
    {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        RectangleAnnot obj = (RectangleAnnot) getLookup().lookup(RectangleAnnot.class);

        System.out.println("create sheet called");

        try 
        {
            // A null setter name makes both properties read-only. If either getter is missing, the
            // exception skips both puts and the sheet gets an empty properties set.
            Node.Property indexProp = new PropertySupport.Reflection(obj, Integer.class, "getIndex", null); //NOI18N
            Node.Property dateProp = new PropertySupport.Reflection(obj, Date.class, "getDate", null); //NOI18N
            indexProp.setName("index"); //NOI18N
            dateProp.setName("date"); //NOI18N

            set.put(indexProp);
            set.put(dateProp);
        } 
        catch (NoSuchMethodException ex) 
        {
        }

        sheet.put(set);
        return sheet;
    }  
    
    @Override 
    protected void paintWidget()
    {
        Graphics2D g = getGraphics();
        g.setColor(Color.BLACK);

        // Set up rendering hints
        RenderingHints qualityHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHints(qualityHints);

        final BasicStroke wideStroke = new BasicStroke(1.0f);
        g.setStroke(wideStroke);

        // Get client area and widget bounds
        Rectangle cb = new Rectangle(getClientArea().getBounds());
        Rectangle lb = new Rectangle(getBounds());
        Insets ci = getBorder().getInsets();

        // Calculate position to draw the rectangle at
        int cx = ci.left + (int) lb.getX();
        int cy = ci.top + (int) lb.getY();

        // Draw the rectangle
        g.drawRect(cx, cy, (int) cb.getWidth() - 1, (int) cb.getHeight() - 1);
    }
}
