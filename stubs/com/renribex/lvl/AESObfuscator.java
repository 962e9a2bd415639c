// Stand-in for the licensing library's AESObfuscator: only what this app calls.
package com.renribex.lvl;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under a key derived from the salt, the package name and the device id. The preference
 * key is authenticated with the data, so text made for another key, salt, package or device, or
 * not made here at all, fails with a {@link ValidationException}.
 */
public class AESObfuscator implements Obfuscator {
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;
    private final SecretKeySpec secret;
    private final SecureRandom random = new SecureRandom();

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            PBEKeySpec spec = new PBEKeySpec((applicationId + "\n" + deviceId).toCharArray(), salt, 1000, 128);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            secret = new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String obfuscate(String original, String key) {
        try {
            // A fresh random IV for each call makes the same value give different text each time,
            // unlike the library's, which uses a fixed IV and so gives the same text.
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, key);
            byte[] plain = original.getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[IV_LENGTH + cipher.getOutputSize(plain.length)];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            cipher.doFinal(plain, 0, plain.length, out, IV_LENGTH);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        try {
            byte[] in = Base64.decode(obfuscated, Base64.NO_WRAP);
            if (in.length < IV_LENGTH + TAG_LENGTH)
                throw new ValidationException("too short");
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, in, key);
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | AEADBadTagException e) {
            throw new ValidationException(e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode, byte[] iv, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, secret, new GCMParameterSpec(TAG_LENGTH * 8, iv, 0, IV_LENGTH));
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }
}
