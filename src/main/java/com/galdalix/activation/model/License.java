package com.galdalix.activation.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Map;

/**
 * Licence data as read from its JSON form: the signed text (a JSON object of string values such
 * as machineID, trial and expirationDate) and its Base64 signature (SHA1withRSA) by the program
 * certificate.
 */
public class License {

    private String data;
    private String signature;

    private transient Map<String, String> values;

    /**
     * True only when the signature over the data verifies with the given key.
     */
    public final boolean verify(PublicKey key) {
        if (data == null || signature == null || key == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The value stored under name in the signed data, or null.
     */
    public final String getString(String name) {
        if (values == null) {
            if (data == null) {
                return null;
            }
            values = new Gson().fromJson(data, new TypeToken<Map<String, String>>() {}.getType());
            if (values == null) {
                return null;
            }
        }
        return values.get(name);
    }
}
