package com.brivovik.network.manager;

import com.brivovik.network.ViMoNetApplication;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption class to help encrypt and decrypt the preApi response, response from server,
 * every server communication.
 */
public class VimoEncryption {

    // Default encoding for Encrypt and Decrypt operations
    public static final String DEFAULT_CODING = "utf-8";

    /**
     * Converts a string of Hexadecimal digits to a byte array
     * @param hexStr Input hexadecimal string to convert
     * @return Returns byte array
     */
    public static byte[] hexToBytes(String hexStr) {
        int len = hexStr.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexStr.substring(2 * i, 2 * i + 2),
                    16).byteValue();
        }
        return result;
    }

    /**
     * Decrypting the encrypted text
     *
     * @param strVal encrypted string to be decoded
     * @return decoded string
     * @throws UnsupportedEncodingException This might be throws on operation
     * @throws NoSuchPaddingException This might be throws on operation
     * @throws NoSuchAlgorithmException This might be throws on operation
     * @throws InvalidKeyException This might be throws on operation
     * @throws BadPaddingException This might be throws on operation
     * @throws IllegalBlockSizeException This might be throws on operation
     */
    public static String decrypt(String strVal) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bKey = ViMoNetApplication.getApplication().getVimoKey().getBytes(DEFAULT_CODING);
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] key = md.digest(bKey);
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher decryptCipher = Cipher.getInstance("AES");
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] encryptedBytes = hexToBytes(strVal);
        byte[] decryptedVals = decryptCipher.doFinal(encryptedBytes);

        return new String(decryptedVals);
    }

    /**
     * Method will encrypt the String with AES and return the result as hexadecimal
     *
     * @param str       String value
     * @return  response in string after Encryption
     * @throws IllegalBlockSizeException This might be throws on operation
     * @throws ShortBufferException This might be throws on operation
     * @throws UnsupportedEncodingException This might be throws on operation
     * @throws InvalidKeyException This might be throws on operation
     * @throws NoSuchAlgorithmException This might be throws on operation
     * @throws NoSuchPaddingException This might be throws on operation
     * @throws BadPaddingException This might be throws on operation
     */
    public static String encrypt(String str) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            ShortBufferException {

        byte[] in = str.getBytes(DEFAULT_CODING);
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] bKey = ViMoNetApplication.getApplication().getVimoKey().getBytes(DEFAULT_CODING);
        byte[] key = md.digest(bKey);
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher encryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encryptedBytes = new byte[encryptCipher.getOutputSize(in.length)];
        int ctLength = encryptCipher.update(in, 0, in.length, encryptedBytes, 0);
        encryptCipher.doFinal(encryptedBytes, ctLength);

        return bytesToHex(encryptedBytes);
    }

    /**
     * Method will convert the byte array to String(Hexadecimal)
     *
     * @param in byte array
     * @return Hexadecimal string
     */
    public static String bytesToHex(byte[] in) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < in.length; i++) {
            String hex = Integer.toHexString(0xFF & in[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
