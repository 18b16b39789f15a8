package com.galdalix.activation.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Utility for serializing/de-serializing an object to a Base64 encoded string
 */
public class SerialUtil {

    /**
     * @param s
     *            the Serializable object to serialize
     * @return a Base64 encoded string representing the given object <b>s</b>
     */
    public static String serialize(final Serializable s) {
        try {
            // Start by writing the object into a byte array output stream
            final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            final ObjectOutputStream objectOut = new ObjectOutputStream(byteOut);
            objectOut.writeObject(s);
            objectOut.close();

            // Finish by returning the Base64 encoding of our
            // previous serialization.
            return Base64.encodeBytes(byteOut.toByteArray());
        } catch (IOException e) {
            throw new AException(e);
        }
    }

    /**
     * @param s
     *            a Base64 encoded string representing the de-serialized object.
     * @return the de-serialized object
     */
    public static Object deserialize(final String s) {
        try {
            // Start by decoding the BASE 64 string input
            final ByteArrayInputStream byteIn = new ByteArrayInputStream(Base64.decode(s));

            // At this point we can use a normal de-serialization routine
            final ObjectInputStream objectIn = new ObjectInputStream(byteIn);
            final Object o = objectIn.readObject();
            objectIn.close();
            return o;
        } catch (ClassNotFoundException e) {
            throw new AException(e);
        } catch (IOException e) {
            throw new AException(e);
        }
    }

    private SerialUtil() {
    }
}
