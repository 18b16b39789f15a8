/*
 * Declares a public class with no fields, methods or behaviour.
 */
package com.galdalix.deskpdf.edit.annotations;

public class AnnotationChangeHistory {
}
