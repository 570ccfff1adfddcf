package com.galdebex.vimo.manager.common;

import com.brivovik.network.helper.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * utility class for converting object to string vice-versa
 */
public class ObjectSerializer {

    /**
     * Decode the byte array from the characters, two characters ('a' to 'p') per byte
     *
     * @param s encoded characters
     * @return decoded bytes
     */
    public static byte[] decodeBytes(String s) {
        // Two characters make one byte. An odd-length input throws on its last pair; deserialize
        // catches that and returns null.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0, p = 0; i < s.length(); ++p) {
            char c = s.charAt(i++);
            // Decoding "dm" gives ('d'-'a')<<4 = 48, plus ('m'-'a') = 12, which is 60 (0x3C). The
            // cast wraps high values, so "pa" gives 240, which becomes -16 (0xF0).
            bytes[p] = (byte) ((c - 'a') << 4);
            c = s.charAt(i++);
            bytes[p] += c - 'a';
        }
        return bytes;
    }

    /**
     * Create an object from a string retrieved via preferences
     *
     * @param prefs preferences string
     * @return object
     */
    public static Object deserialize(String prefs) {
        try {
            if (prefs != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(decodeBytes(prefs));
                ObjectInputStream ois = new ObjectInputStream(bais);
                return ois.readObject();
            }
        } catch (Exception e) {
            Logger.error("Deserialization error :: " + e.toString());
        }

        return null;
    }

    /**
     * Encode the byte array into characters, each nibble as a letter from 'a' to 'p'
     *
     * @param bytes bytes to encode
     * @return encoded string
     */
    public static String encodeBytes(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            // The mask drops the sign extension of negative bytes. For example, -16 >> 4 is -1,
            // and & 0xF makes it 15, which is 'p'.
            sb.append((char) ('a' + ((bytes[i] >> 4) & 0xF)));
            sb.append((char) ('a' + (bytes[i] & 0xF)));
        }
        return sb.toString();
    }

    /**
     * Create a string containing the encoded representation of the serializable object
     *
     * @param o Serializable object
     * @return encoded string, or null if serialization failed
     */
    public static String serialize(Serializable o) {
        try {
            if (o != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(o);
                // Closing flushes the object stream's buffer, so it must come before toByteArray.
                oos.close();
                return encodeBytes(baos.toByteArray());
            }
        } catch (Exception e) {
            Logger.error("Serialization error :: " + e.toString());
        }

        return null;
    }
}
