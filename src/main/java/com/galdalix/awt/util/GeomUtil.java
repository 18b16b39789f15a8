package com.galdalix.awt.util;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Geometry helpers.
 */
public class GeomUtil {

	/**
	 * Returns the bounds of the rectangle after the transform, for example a rotated page area.
	 */
	public static Rectangle transform(Rectangle rect, AffineTransform transform) {
		return transform.createTransformedShape(rect).getBounds();
	}
}
