package com.galdalix.deskpdf.onramp.json;

/**
 * The <code>JSONString</code> interface lets a class supply its own
 * JSON text through <code>toJSONString()</code>.
 */
public interface JSONString {

    /**
     * Implementations return the complete JSON text for the object.
     */
    String toJSONString();

}
