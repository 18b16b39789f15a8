package com.galdalix.deskpdf.edit.annotations;

/**
 * DefaultWidgetState is the implementation here, wrapping an arbitrary object.
 */
public interface IBaseWidgetState
{
    // Marker interface for widget states.
}
