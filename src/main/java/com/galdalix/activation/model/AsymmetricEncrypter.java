package com.galdalix.activation.model;

import java.security.PublicKey;

/**
 * Holds an RSA public key given as a Base64 serialized key (see SerialUtil).
 */
public class AsymmetricEncrypter {

    private final PublicKey key;

    public AsymmetricEncrypter(String serializedKey) {
        Object o = SerialUtil.deserialize(serializedKey);
        if (!(o instanceof PublicKey)) {
            throw new AException("not a public key");
        }
        key = (PublicKey) o;
    }
}
