/*
 * Holds the properties of one palette entry and reports each change to registered listeners. Every
 * setter reads the old value, stores the new one and then fires an event named after the property
 * with both values, so a listener that calls the getter during the event already sees the new
 * value. Whether an event is fired follows PropertyChangeSupport: equal old and new values are
 * skipped unless either is null.
 */
package com.galdalix.deskpdf.palette;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Bean for one palette entry; AnnotationNode shows its properties in a sheet and listens for
 * changes, which every setter reports.
 */
public class Annotation {

    /**
     * Events carry this bean as their source, and the names fired by the setters match the bean
     * property names of the getters and setters, so renaming a property means changing its string
     * too.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Integer, so the number can be null, unlike page, which starts at 0.
     */
    private Integer number;
    private String cat;
    private String image;
    private String name;
    private String type;
    private int page;
    private String id;
    private String text;
    private String author;
    private String created;
    /**
     * Position and size start at 0 until a setter is called.
     */
    private float x;
    private float y;
    private float width;
    private float height;
    private String target;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        Integer old = this.number;
        this.number = number;
        // Calling setNumber(3) twice fires once, since 3 equals 3; setting null over null still
        // fires, because PropertyChangeSupport only compares values that are both non-null.
        pcs.firePropertyChange("number", old, number);
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        String old = this.cat;
        this.cat = cat;
        pcs.firePropertyChange("cat", old, cat);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        String old = this.image;
        this.image = image;
        pcs.firePropertyChange("image", old, image);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        pcs.firePropertyChange("name", old, name);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String old = this.type;
        this.type = type;
        pcs.firePropertyChange("type", old, type);
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        int old = this.page;
        this.page = page;
        // The int overload boxes both values, so setPage(2) while page is already 2 fires nothing.
        pcs.firePropertyChange("page", old, page);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        String old = this.id;
        this.id = id;
        pcs.firePropertyChange("id", old, id);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        String old = this.text;
        this.text = text;
        pcs.firePropertyChange("text", old, text);
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        String old = this.author;
        this.author = author;
        pcs.firePropertyChange("author", old, author);
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        String old = this.created;
        this.created = created;
        pcs.firePropertyChange("created", old, created);
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        float old = this.x;
        this.x = x;
        // The float is boxed to Float, whose equals compares bit patterns: setting 0.0f over -0.0f
        // fires an event, while NaN over NaN does not.
        pcs.firePropertyChange("x", old, x);
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        float old = this.y;
        this.y = y;
        pcs.firePropertyChange("y", old, y);
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        float old = this.width;
        this.width = width;
        pcs.firePropertyChange("width", old, width);
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        float old = this.height;
        this.height = height;
        pcs.firePropertyChange("height", old, height);
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        String old = this.target;
        this.target = target;
        pcs.firePropertyChange("target", old, target);
    }
}
