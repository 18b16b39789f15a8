/*
 * Stand-in for org.pbjar.jxlayer.demo.QualityHints of Piet Blok's JXLayer transform extension
 * (pbjar, not on Maven Central): the shared set of quality rendering hints.
 */
package org.pbjar.jxlayer.demo;

import java.awt.RenderingHints;

public final class QualityHints extends RenderingHints {

    private static final QualityHints INSTANCE = new QualityHints();

    public static QualityHints getInstance() {
        return INSTANCE;
    }

    private QualityHints() {
        super(null);
        put(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);
        put(KEY_TEXT_ANTIALIASING, VALUE_TEXT_ANTIALIAS_ON);
        put(KEY_RENDERING, VALUE_RENDER_QUALITY);
        put(KEY_INTERPOLATION, VALUE_INTERPOLATION_BICUBIC);
        put(KEY_FRACTIONALMETRICS, VALUE_FRACTIONALMETRICS_ON);
        put(KEY_STROKE_CONTROL, VALUE_STROKE_PURE);
    }
}
