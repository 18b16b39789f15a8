package com.galdalix.activation.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 text for binary data, with an option to gzip the data before encoding. Decoding skips
 * line breaks and other non-alphabet characters, and unzips gzipped data.
 */
public final class Base64 {

    /** No options. */
    public static final int NO_OPTIONS = 0;

    /** Gzip the data before encoding it. */
    public static final int GZIP = 2;

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, NO_OPTIONS);
    }

    public static String encodeBytes(byte[] source, int options) {
        byte[] data = source;
        if ((options & GZIP) != 0) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(bytes);
                gzip.write(source);
                gzip.close();
                data = bytes.toByteArray();
            } catch (IOException e) {
                throw new AException(e);
            }
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Data that starts with the gzip magic number and unzips is returned unzipped; otherwise the
     * decoded bytes are returned as they are.
     */
    public static byte[] decode(String s) {
        byte[] data = java.util.Base64.getMimeDecoder().decode(s);
        if (data.length >= 4 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            try {
                GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                int n;
                while ((n = gzip.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                gzip.close();
                return out.toByteArray();
            } catch (IOException e) {
                // not gzipped after all
            }
        }
        return data;
    }

    private Base64() {
    }
}
