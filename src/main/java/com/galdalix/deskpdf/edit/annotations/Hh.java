package com.galdalix.deskpdf.edit.annotations;

/**
 * The name most callers use for AnnotationGeometry; the body lives there.
 */
public final class Hh extends AnnotationGeometry {
    private Hh() { }
}
