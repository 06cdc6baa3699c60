/*
 * Turns stored text into Base64 strings and back using AES in CBC mode with PKCS5 padding. The
 * 16-byte key is taken from the SHA-256 digest of a key string. encrypt writes a fresh random IV
 * in front of the ciphertext, and decrypt reads the same leading bytes back as the IV. Both
 * directions therefore depend on that layout, on the NO_WRAP Base64 flag and on being given the
 * same key string.
 */
package common.util.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored columns: AES (CBC, a random IV before the data) under a key made from the
 * key string, as Base64 text. Null or empty text passes through unchanged.
 */
public final class StringCrypto {
    /**
     * The AES block size, and so the length of the IV stored at the front of every encrypted
     * value.
     */
    private static final int IV_LENGTH = 16;

    private StringCrypto() {
    }

    private static SecretKeySpec key(String keyString) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyString.getBytes(StandardCharsets.UTF_8));
        // Keeps the first 16 of the digest's 32 bytes, which makes an AES-128 key; the same key
        // string always gives the same key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encrypt(Context context, String keyString, String plain) throws Exception {
        if (TextUtils.isEmpty(plain)) {
            return plain;
        }
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV on each call, so the same text encrypted twice gives different output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(keyString), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Example: a 5-character ASCII text pads to one 16-byte block, so out is 16 + 16 = 32
        // bytes and its Base64 form is 44 characters.
        byte[] out = new byte[IV_LENGTH + data.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(data, 0, out, IV_LENGTH, data.length);
        // NO_WRAP keeps the result on one line, matching the flag decrypt uses.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(Context context, String keyString, String crypt) throws Exception {
        if (TextUtils.isEmpty(crypt)) {
            return crypt;
        }
        byte[] in = Base64.decode(crypt, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is the first 16 decoded bytes; input shorter than 16 bytes makes the
        // IvParameterSpec constructor throw before anything is decrypted.
        cipher.init(Cipher.DECRYPT_MODE, key(keyString), new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
