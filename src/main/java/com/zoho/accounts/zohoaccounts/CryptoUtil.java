/*
 * Provides AES-GCM encryption with a key supplied by native code, RSA encryption and decryption
 * with a 2048-bit key pair kept in PreferenceStore, and Base64 helpers. ensureKeyPair must have
 * stored both keys before encryptRsa or decryptRsa runs. Base64 output uses the URL-safe alphabet
 * without line wrapping, and decoding accepts either alphabet.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {

    private static native String getkey();

    public CryptoUtil() {
    }

    /**
     * The key bytes come from the platform default charset and must total 16, 24 or 32 bytes, or
     * init throws InvalidKeyException. A fresh 12-byte IV is drawn for each call and prepended,
     * and GCM appends a 16-byte tag: 5 input bytes give 12 + 5 + 16 = 33 bytes, encoded as 44
     * characters.
     */
    public static String encryptAes(String key, byte[] bytestoEnc) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = null;
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
        cipher = Cipher.getInstance ("AES/GCM/NoPadding");
        byte[] iv = generateIv();
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new GCMParameterSpec (128, iv));
        byte[] encrypted = cipher.doFinal(bytestoEnc);
        // The IV is prepended to the ciphertext
        byte[] ivc = concatBytes(iv, encrypted);
        return encodeBase64(ivc);

    }

    public static String encryptWithKey(byte[] bytestoEnc) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String key = getkey();
        return encryptAes(key, bytestoEnc);
    }

    /**
     * Copies array1 and then array2 into one new array of their combined length.
     */
    private static byte[] concatBytes(byte[] array1, byte[] array2) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(array1.length + array2.length);
        byteBuffer.put(array1);
        byteBuffer.put(array2);
        return byteBuffer.array();
    }

    /**
     * Decodes the PKCS#8 private key stored by ensureKeyPair. If no key is stored, decoding
     * throws. The input may use either Base64 alphabet, and the decrypted bytes are read as UTF-8.
     */
    static String decryptRsa(Context context, String data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodeBase64(PreferenceStore.getString(context, "privatekey")));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] decryptedBytes = cipher.doFinal(decodeBase64(data));
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Uses the stored X.509 public key. With PKCS#1 padding and a 2048-bit key, the UTF-8 message
     * can be at most 245 bytes, and longer input throws. The 256-byte result is URL-safe encoded
     * as 344 characters.
     */
    public static String encryptRsa(Context context, String message) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(decodeBase64(PreferenceStore.getString(context, "publickey")));

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedBytes = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encryptedBytes, Base64.URL_SAFE|Base64.NO_WRAP);
    }

    /**
     * 12 bytes is the standard GCM nonce length, and each call draws a new random value.
     */
    public static byte[] generateIv() {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        return iv;
    }

    /**
     * Generates keys only when either key is missing, and then replaces both so the pair stays
     * matched. Failures are logged rather than thrown, so callers cannot assume the keys exist
     * afterwards.
     */
    static void ensureKeyPair(Context context) {
        try {
            if (PreferenceStore.getString(context, "publickey") != null && PreferenceStore.getString(context, "privatekey") != null)
                return;

            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            KeyPair pair = keyGen.generateKeyPair();

            PublicKey publicKey = pair.getPublic();
            PrivateKey privateKey = pair.getPrivate();
            String publicKeyStr = encodeBase64(publicKey.getEncoded());
            String privateKeyStr = encodeBase64(privateKey.getEncoded());

            PreferenceStore.putString(context, "publickey", publicKeyStr);
            PreferenceStore.putString(context, "privatekey", privateKeyStr);
        } catch (Exception exception) {
            ErrorLogger.logError(exception, context);
        }
    }

    // Tries the alphabet suggested by the input first and falls back to the other one
    private static byte[] decodeBase64(String data) {
        // '-' and '_' occur only in the URL-safe alphabet, so "ab-c" tries URL-safe first and
        // "ab+c" tries standard first. If both attempts fail, the second attempt's exception
        // propagates.
        if (data.contains("-") || data.contains("_")) {
            try {
                return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
            } catch (IllegalArgumentException ignored) {
                return Base64.decode(data, Base64.NO_WRAP);
            }
        } else {
            try {
                return Base64.decode(data, Base64.NO_WRAP);
            } catch (IllegalArgumentException ignored) {
                return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
            }
        }
    }

    public static String decodeBase64Utf8(String data) {
        return new String(decodeBase64(data), StandardCharsets.UTF_8);
    }

    /**
     * URL-safe and unwrapped; this is the format encryptAes returns and ensureKeyPair stores.
     */
    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
