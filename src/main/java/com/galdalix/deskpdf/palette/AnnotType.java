package com.galdalix.deskpdf.palette;

/**
 * A palette category ("Markup", "Active", "Forms"), identified by its name.
 */
public class AnnotType {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
