package com.galdalix.deskpdf.edit.annotations;

/**
 * The name TextAnnot uses for AnnotationGeometry; the body lives there.
 */
public final class WidgetHelper extends AnnotationGeometry {
    private WidgetHelper() { }
}
