/*
 * Annotation widget for a signature. It draws a thin black frame around its client area, handles
 * selection through an AnnotationSelectProvider, and describes itself in a property sheet that
 * shows its index and date as read-only values.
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

public class SignatureAnnot extends BaseWidgetAnnotation implements AnnotationInterface {

    public SignatureAnnot(final Scene scene, final BaseAnnotationNode node) {
        super(scene, node);
    }

    /**
     * Registers a select action so that clicking the widget is routed through
     * AnnotationSelectProvider.
     */
    protected void doit() {
        AnnotationSelectProvider selectProvider = new AnnotationSelectProvider();
        new Children.Map();
        getActions().addAction(ActionFactory.createSelectAction(selectProvider));
    }

    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        SignatureAnnot obj = getLookup().lookup(SignatureAnnot.class);
        System.out.println("create sheet called");
        try {
            // Passing null as the setter name makes each property read-only. Both properties are
            // created before either is added, so if getIndex or getDate cannot be found, the
            // exception is swallowed and the sheet is returned with neither property.
            Node.Property indexProp = new PropertySupport.Reflection<Integer>(obj, Integer.class, "getIndex", null);
            Node.Property dateProp = new PropertySupport.Reflection<Date>(obj, Date.class, "getDate", null);
            indexProp.setName("index");
            dateProp.setName("date");
            set.put(indexProp);
            set.put(dateProp);
        } catch (NoSuchMethodException ex) {
        }
        sheet.put(set);
        return sheet;
    }

    @Override
    protected void paintWidget() {
        Graphics2D g = getGraphics();
        g.setColor(Color.BLACK);
        RenderingHints qualityHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHints(qualityHints);
        BasicStroke wideStroke = new BasicStroke(1.0F);
        g.setStroke(wideStroke);
        // The frame starts at the widget bounds' origin shifted by the border insets and takes the
        // client area's size. For example, bounds at (-10,-10) with insets left 2 and top 3 give a
        // rectangle drawn from (-8,-7).
        Rectangle cb = new Rectangle(this.getClientArea().getBounds());
        Rectangle lb = new Rectangle(this.getBounds());
        Insets ci = this.getBorder().getInsets();
        int cx = ci.left + (int) lb.getX();
        int cy = ci.top + (int) lb.getY();
        g.drawRect(cx, cy, (int) cb.getWidth(), (int) cb.getHeight());
    }
}
