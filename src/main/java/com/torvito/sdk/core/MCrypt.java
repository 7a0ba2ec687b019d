/*
 * AES in CBC mode with a key and IV taken from the two string fields, with zero-byte padding added
 * by hand because the cipher is set to NoPadding. encrypt pads the text and returns raw cipher
 * bytes. decrypt takes hex text, converts it with hexToBytes and strips trailing zero bytes.
 * bytesToHex turns encrypt's output into the form decrypt accepts. Both methods re-initialise one
 * shared Cipher, so one MCrypt should not be used by several threads at once.
 */
package com.torvito.sdk.core;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt {
    private String iv = "IV_PLACEHOLDER__";
    private String secretKey = "KEY_PLACEHOLDER_";

    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;

    private Cipher cipher;

    public MCrypt() {
        // getBytes() uses the platform default charset; CBC needs a 16-byte IV, and AES needs a
        // 16-, 24- or 32-byte key.
        ivspec = new IvParameterSpec(iv.getBytes());
        keyspec = new SecretKeySpec(secretKey.getBytes(), "AES");
        try {
            // If lookup fails, cipher stays null, and encrypt and decrypt fail inside their try
            // blocks, reporting it as their wrapped Exception.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    static char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Two lowercase digits per byte, high nibble first: byte -1 masks to 255 and gives "ff", 0x3A
     * gives "3a".
     */
    public static String bytesToHex(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            int v = data[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[(v & 0xF0) >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Null or fewer than 2 characters gives null; an odd length drops the last character, so "abc"
     * gives {0xab}; a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String strhex) {
        if (strhex == null) {
            return null;
        } else if (strhex.length() < 2) {
            return null;
        }

        int l = strhex.length() / 2;
        byte[] data = new byte[l];
        for (int i = 0; i < l; i++) {
            int index = i * 2;
            String str = strhex.substring(index, index + 2);
            data[i] = (byte) Integer.parseInt(str, 16);
        }

        return data;
    }

    /**
     * Pads to the next multiple of 16 bytes with NUL characters: 5 bytes gets 11 more, and 16
     * bytes gets a full extra 16, making 32.
     */
    private static String padString(String source) {
        char paddingChar = 0;
        int size = 16;
        int x = source.getBytes().length % size;
        int padLength = size - x;

        for (int i = 0; i < padLength; i++) {
            source += paddingChar;
        }

        return source;
    }


    /**
     * Rejects null or empty text; any cipher failure is rethrown as a plain Exception prefixed
     * "[encrypt] ".
     */
    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }
        byte[] encrypted;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            encrypted = cipher.doFinal(padString(text).getBytes());
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }

        return encrypted;
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0) {
            throw new Exception("Empty string");
        }

        byte[] decrypted = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

            // With NoPadding, input whose decoded length is not a multiple of 16 makes doFinal
            // throw, which surfaces as a "[decrypt] " Exception.
            decrypted = cipher.doFinal(hexToBytes(code));

            // Drop the zero padding added by padString
            if (decrypted.length > 0) {
                int trim = 0;
                // Counts zero bytes back from the end until the first non-zero byte; an all-zero
                // block gives trim equal to the length and an empty result.
                for (int i = decrypted.length - 1; i >= 0 && decrypted[i] == 0; i--)
                    trim++;
                if (trim > 0) {
                    byte[] newArray = new byte[decrypted.length - trim];
                    System.arraycopy(decrypted, 0, newArray, 0, decrypted.length - trim);
                    decrypted = newArray;
                }
            }
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }

        return decrypted;
    }

}
