/*
 * Encrypts text to bytes and back with AES-128 in CBC mode with PKCS5 padding, using a key derived
 * on each call from the class's own name. encrypt puts a fresh 16-byte IV in front of the
 * ciphertext. decrypt reads the IV back from the first 16 bytes, so it expects data laid out as
 * encrypt writes it.
 */
package in.co.torlevia.license;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the licence data and preferences: the output is a random IV followed by the text
 * encrypted with AES/CBC under the program's key.
 */
public class PreferenceCipher {
    private SecretKeySpec key() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // SHA-256 of the fully qualified class name; renaming or moving the class changes the key,
        // and earlier data can then no longer be decrypted.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(PreferenceCipher.class.getName().getBytes("UTF-8"));
        // The first 16 of the 32 digest bytes make an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public byte[] encrypt(String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] iv = new byte[16];
        // A fresh random IV per call means the same text encrypts differently each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        // Bytes 0-15 hold the IV and the ciphertext follows; 5 bytes of text pad to one 16-byte
        // block, giving 32 bytes in all.
        byte[] result = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, result, 16, encrypted.length);
        return result;
    }

    public String decrypt(byte[] data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, 16));
        // Data shorter than 16 bytes fails before decryption starts; a wrong key or altered bytes
        // usually show up as BadPaddingException.
        return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
    }
}
