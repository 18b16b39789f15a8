/*
 * Holds one arbitrary object, possibly null, and hands it back unchanged from getState.
 */
package com.galdalix.deskpdf.edit.annotations;

public class DefaultWidgetState implements IBaseWidgetState
{
    private Object state = null;
    
    public DefaultWidgetState(Object state)
    {
        this.state = state;
    }
    
    public final Object getState()
    { return state; }
}
