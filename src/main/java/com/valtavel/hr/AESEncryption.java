package com.valtavel.hr;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the text carried by the app's QR codes (an employee's joining QR shown by
 * Your_QRCode_Screen, the attendance machine's QR scanned at check-in and check-out).
 * AES-256 in CBC mode with PKCS5 padding; the key is the SHA-256 of the app's QR passphrase. Each
 * encryption uses a fresh random IV, which is put in front of the cipher text, and the whole is
 * Base64 (no line breaks) so it fits in a QR code. decrypt(encrypt(s)) gives s back.
 */
public class AESEncryption {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String PASSPHRASE = "com.valtavel.hr#TrackHr-QR";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec getKey() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] key = digest.digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }

    public static String encrypt(String plainText) throws Exception {
        if (plainText == null) {
            throw new IllegalArgumentException("Nothing to encrypt");
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        byte[] payload = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, payload, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, payload, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(payload, Base64.NO_WRAP);
    }

    /**
     * Throws when the text is not one that encrypt produced (not Base64, too short, wrong padding),
     * e.g. when some other QR code was scanned.
     */
    public static String decrypt(String encryptedText) throws Exception {
        if (encryptedText == null) {
            throw new IllegalArgumentException("Nothing to decrypt");
        }
        byte[] payload = Base64.decode(encryptedText.trim(), Base64.DEFAULT);
        if (payload.length <= IV_LENGTH || (payload.length - IV_LENGTH) % 16 != 0) {
            throw new IllegalArgumentException("Not an encrypted QR code");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(payload, 0, IV_LENGTH));
        byte[] decrypted = cipher.doFinal(payload, IV_LENGTH, payload.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
