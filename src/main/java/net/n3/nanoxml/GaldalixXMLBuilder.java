/*
 * Attribute values are re-encoded with the platform default charset and decoded as UTF-8 before
 * the standard builder stores them.
 */
package net.n3.nanoxml;

import java.nio.charset.Charset;

/**
 * Re-decodes attribute values as UTF-8 before passing them on.
 */
public class GaldalixXMLBuilder extends StdXMLBuilder {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public void addAttribute(String key, String nsPrefix, String nsURI, String value, String type) throws Exception {
        
        // With a Latin-1 default, the text "Ã©" becomes bytes C3 A9, which decode as "é".
        value=new String(value.getBytes(),UTF8);
        
        super.addAttribute(key, nsPrefix, nsURI, value, type); 
    }

}
