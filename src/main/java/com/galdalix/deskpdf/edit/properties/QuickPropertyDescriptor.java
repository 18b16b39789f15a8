/*
 * Bundles an editor Type, a display title and a NetBeans Node.Property for quick property editors.
 * The constructor fills in what is missing: a null title is taken from the property's display
 * name, and Automatic becomes Color when the property's value type is exactly java.awt.Color.
 */
package com.galdalix.deskpdf.edit.properties;

import java.awt.Color;

import org.openide.nodes.Node;

/**
 * Wrap a Node.Property descriptor to use in quick properties editors.
 */
public class QuickPropertyDescriptor {

    public static enum Type {

        Automatic,
        LineWidth,
        Font,
        FontSize,
        Color,
        Number,
        DestinationType,
        Destination,
        File;
    }

    public QuickPropertyDescriptor(Type type, String title, Node.Property property) {
        if (title == null) {
            title = property.getDisplayName();
        }

        // Only an exact Color value type is promoted, and other Automatic properties keep
        // Automatic; because of short-circuiting, getValueType is read only when the type is
        // Automatic.
        if (type == Type.Automatic && property.getValueType() == Color.class) {
            type = Type.Color;
        }

        this.type = type;
        this.title = title;
        this.property = property;
    }

    public QuickPropertyDescriptor(String title, Node.Property property) {
        this(Type.Automatic, title, property);
    }

    public final Type getType() {
        return type;
    }

    public final String getTitle() {
        return title;
    }

    public final Node.Property getProperty() {
        return property;
    }

    private Type type;
    private String title;
    private Node.Property property;
}
