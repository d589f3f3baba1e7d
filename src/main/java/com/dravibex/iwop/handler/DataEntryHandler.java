/*
 * Provides AES-CBC and RSA-OAEP encryption helpers whose results come back in a DataEntryTemper.
 * DataEntryTemper is a mutable byte holder whose methods chain further conversions before the
 * bytes or a UTF-8 string are read out. Those conversions are Base64 encode or decode, stripping
 * line breaks and unescaping "\/". The String AES overloads catch crypto errors and return a
 * holder with null bytes, while the byte-array AES overloads throw them to the caller.
 * RSAEncryptByPublicKey takes a Base64 X.509 public key and also yields null bytes on any failure.
 */
package com.dravibex.iwop.handler;

import android.util.Base64;

import com.dravibex.iwop.utils.Base64Helper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataEntryHandler {

    private static final String  AES ="AES";
    private static final String  AES_PADDING = "AES/CBC/PKCS7Padding";
    private static final String  RSA = "RSA";
    private static final String  RSA_PADDING = "RSA/ECB/OAEPPadding";
    private static final String  UTF8 = "utf-8";

    public DataEntryTemper AESEncrypt(byte[] target, String key, String iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        // key.getBytes() uses the platform default charset and must yield 16, 24 or 32 bytes for
        // AES. The IV must yield 16 bytes for CBC, or init throws.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), AES);
        Cipher cipher = Cipher.getInstance(AES_PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv.getBytes()));
        byte[] encryptedBytes = cipher.doFinal(target);
        return new DataEntryTemper(encryptedBytes);
    }

    /**
     * Encodes the plaintext as UTF-8. The ciphertext comes back as raw bytes, so callers chain
     * base64Encode() to get text.
     */
    public DataEntryTemper AESEncrypt(String target, String key, String iv) {
        try {
            return AESEncrypt(target.getBytes(UTF8), key, iv);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return new DataEntryTemper(null);
        }
    }

    public DataEntryTemper AESDecrypt(String target, String key, String iv) {
        try {
            // Expects Base64 ciphertext, the reverse of AESEncrypt(...).base64Encode(). A wrong
            // key or IV typically surfaces as BadPaddingException and yields a null holder.
            return AESDecrypt(Base64Helper.decode(target), key, iv);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | InvalidKeyException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return new DataEntryTemper(null);
        }
    }

    public DataEntryTemper AESDecrypt(byte[] target, String key, String iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), AES);
        Cipher cipher = Cipher.getInstance(AES_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        byte[] decryptedBytes = cipher.doFinal(target);
        return new DataEntryTemper(decryptedBytes);
    }

    public DataEntryTemper RSAEncryptByPublicKey(byte[] target, String key) {
        byte[] encryptedBytes = null;
        try {
            byte[] keyBytes = Base64Helper.decode(key);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
            // Asks for the "BC" provider by name. If that provider is not registered, getInstance
            // throws and the result holds null.
            Cipher cipher = Cipher.getInstance(RSA_PADDING, "BC");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encryptedBytes = cipher.doFinal(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DataEntryTemper(encryptedBytes);
    }

    /**
     * Each conversion replaces tempByte in place and returns the same instance, so one holder
     * belongs to one chain of calls.
     */
    public static class DataEntryTemper {

        byte[] tempByte;

        DataEntryTemper(byte[] source) {
             this.tempByte = source;
        }

        public DataEntryTemper base64Encode() {
            // Null or empty bytes pass through unchanged, so the result of a failed encryption can
            // still be chained.
            if(tempByte == null || tempByte.length == 0) {
                return this;
            }
            // Base64.DEFAULT inserts line breaks into the output; noWrap() can strip them
            // afterwards.
            tempByte = Base64.encode(tempByte, Base64.DEFAULT);
            return this;
        }

        public DataEntryTemper base64Decode() {
            if(tempByte == null || tempByte.length == 0) {
                return this;
            }
            tempByte = Base64.decode(tempByte, Base64.DEFAULT);
            return this;
        }

        public byte[] bytes() {
            return tempByte;
        }

        public String String() {
            try {
                return new String(tempByte, UTF8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }

        public DataEntryTemper noWrap() {
            try {
                String result = new String(tempByte, UTF8);
                // Removes every CR and LF, such as the line breaks left by base64Encode().
                result = result.replaceAll("[\n\r]", "");
                tempByte = result.getBytes(UTF8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                tempByte = null;
            }
            return this;
        }

        public DataEntryTemper replaceEscape() {
            try {
                String result = new String(tempByte, UTF8);
                // Turns the JSON-escaped "\/" back into "/" in the decoded text.
                result = result.replace("\\/", "/");
                tempByte = result.getBytes(UTF8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                tempByte = null;
            }
            return this;
        }
    }
}
