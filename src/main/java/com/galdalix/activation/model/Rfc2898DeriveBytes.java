package com.galdalix.activation.model;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Key derivation after RFC 2898 (PBKDF2 with HMAC-SHA1, 1000 iterations), as .NET's class of the
 * same name does it, so keys match data made by the server.
 */
public class Rfc2898DeriveBytes {

    private static final int ITERATIONS = 1000;

    private final char[] password;
    private final byte[] salt;

    public Rfc2898DeriveBytes(String password, byte[] salt) {
        this.password = password.toCharArray();
        this.salt = salt.clone();
    }

    /**
     * The first count bytes of the derived key.
     */
    public byte[] getBytes(int count) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, count * 8);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new AException(e);
        }
    }
}
