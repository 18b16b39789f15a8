package com.galdalix.activation.model;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 
 * Simple symmetric encrypter using DESede.
 * 
 */
public class SymmetricEncrypter {

    private KeySpec keySpec;
    private SecretKeyFactory keyFactory;
    private Cipher cipher;
    private static final String UTF8_FORMAT = "UTF8";

    // This base key is always appended to the caller supplied key so that
    // short (or empty) keys still yield enough key material.
    public static final String BASE_ENCRYPTION_KEY = "UkyPPM40Xphmaurm58Kw2YIfPIbh3PzXItKqmrRN";

    public SymmetricEncrypter(String encryptionKey) {
        // Append the base encryption key to the Keyphrase. This way we are
        // assured >= 24 chars.
        encryptionKey += BASE_ENCRYPTION_KEY;

        if (encryptionKey.trim().length() < 24) {
            throw new IllegalArgumentException("encryption key was less than 24 characters");
        }
        try {
            byte[] keyAsBytes = encryptionKey.getBytes(UTF8_FORMAT);

            // Drop the bytes at a fixed set of positions; the remaining bytes
            // form the key material.
            keyAsBytes[21] = 0;
            keyAsBytes[20] = 0;
            keyAsBytes[19] = 0;
            keyAsBytes[16] = 0;
            keyAsBytes[9] = 0;
            keyAsBytes[4] = 0;
            byte[] tmp = new byte[keyAsBytes.length - 6];
            int pos = 0;
            for (int i = 0; i < keyAsBytes.length; i++) {
                if (keyAsBytes[i] != 0) {
                    tmp[pos++] = keyAsBytes[i];
                }
            }

            init(tmp);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new AException(e);
            }
        }
    }

    public SymmetricEncrypter(byte[] spec) {
        try {
            byte[] baseKey = BASE_ENCRYPTION_KEY.getBytes(UTF8_FORMAT);
            byte[] bigger = new byte[spec.length + baseKey.length];
            System.arraycopy(spec, 0, bigger, 0, spec.length);
            System.arraycopy(baseKey, 0, bigger, spec.length, baseKey.length);
            init(bigger);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new AException(e);
            }
        }
    }

    /**
     * 
     * @param unencrypted
     *            - clear text
     * @return encrypted text
     */
    public String encrypt(String unencrypted) {
        byte[] bytes = unencrypted.getBytes();
        return encrypt(bytes, 0, bytes.length, false);
    }

    /**
     * 
     * @param unencrypted
     *            the array to encrypt
     * @param useGZIP
     *            set to true if you want to do simple-compression via gzip
     * @return encrypted text
     */
    public String encrypt(byte[] unencrypted, int offset, int length, boolean useGZIP) {
        if ((unencrypted == null) || (unencrypted.length == 0)) {
            throw new IllegalArgumentException("unencrypted array is null or empty");
        }
        try {
            SecretKey key = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            //
            // Encrypt our text to bytes
            //
            byte[] ciphertext = cipher.doFinal(unencrypted, offset, length);
            //
            // Transform it to a Base64 string
            // (option 2 enables gzip compression)
            //
            return Base64.encodeBytes(ciphertext, useGZIP ? 2 : 0);
        } catch (Exception e) {
            throw new AException(e);
        }
    }

    /**
     * Helper method for methods that want to have the keyspec, cipher key-facto
     * stuff handled for them.
     * 
     * @param buf
     *            stuff to encrypt
     * @return bytes encrypted
     */
    public byte[] encryptBytes(byte[] buf) {
        try {
            SecretKey key = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            //
            // Encrypt our text to bytes
            //
            byte[] ciphertext = cipher.doFinal(buf, 0, buf.length);
            return ciphertext;
        } catch (Exception e) {
            throw new AException(e);
        }
    }

    /**
     * 
     * @param encrypted
     *            - whatever you want to decrypt
     */
    public byte[] decrypt(String encrypted) {
        if ((encrypted == null) || (encrypted.trim().length() <= 0)) {
            throw new AException("encrypted string was null or empty");
        }
        try {
            SecretKey key = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, key);
            //
            // First base64 decode our text
            //
            byte[] ciphertext = Base64.decode(encrypted);
            //
            // Now decrypt it
            //
            byte[] cleartext = cipher.doFinal(ciphertext);
            return cleartext;
        } catch (Exception e) {
            throw new AException(e);
        }
    }

    /**
     * 
     * @param encrypted
     *            Encrypted string
     * @return decrypted string
     */
    public String decryptString(String encrypted) {
        return new String(decrypt(encrypted));
    }

    /**
     * Helper method for methods that want to have the keyspec, cipher key-facto
     * stuff handled for them.
     * 
     * @param buf
     *            the bytes to decrypt
     * @return the clear bytes
     */
    public byte[] decryptBytes(byte[] buf) {
        try {
            final SecretKey key = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, key);
            final byte[] clear = cipher.doFinal(buf);
            return clear;
        } catch (Exception e) {
            throw new AException(e);
        }
    }

    private void init(byte[] spec) {
        try {
            // Algorithm name is assembled piece by piece
            String scheme = "D";
            scheme += "E";
            scheme += "S";
            scheme += "e";
            scheme += "d";
            scheme += "e";
            keySpec = new DESedeKeySpec(spec);
            keyFactory = SecretKeyFactory.getInstance(scheme);
            cipher = Cipher.getInstance(scheme);
        } catch (Exception e) {
            throw new AException(e);
        }
    }

}
