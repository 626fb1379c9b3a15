package com.valnora.minewtoolsKit.utils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with no padding scheme under the key that SensorEncryptUtil holds, and the IV that
 * ivBytes holds at the time of each call.
 */
public class AESUtil {

    /**
     * The session IV: set anew after every handshake.
     */
    public static byte[] ivBytes = new byte[16];

    private static AESUtil instance;

    private AESUtil() {
    }

    public static AESUtil getInstance() {
        if (instance == null) {
            instance = new AESUtil();
        }
        return instance;
    }

    /**
     * Zero-fills the data to whole 16-byte blocks, then encrypts them.
     */
    public byte[] encrypt(byte[] data) {
        // (length + 15) / 16 * 16 rounds up to whole blocks: 20 bytes become 32, 16 stay 16, and 0
        // stays 0. NoPadding takes only whole blocks.
        return doFinal(Cipher.ENCRYPT_MODE, Arrays.copyOf(data, (data.length + 15) / 16 * 16));
    }

    /**
     * Decrypts whole 16-byte blocks and returns every one of them.
     */
    public byte[] decrypt(byte[] data) {
        // The zero fill is not removed. A length that is not a multiple of 16 fails and comes out
        // as IllegalArgumentException.
        return doFinal(Cipher.DECRYPT_MODE, data);
    }

    private byte[] doFinal(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The key and IV are read at each call, so a new ivBytes applies from the next call
            // on.
            cipher.init(mode, new SecretKeySpec(SensorEncryptUtil.key, "AES"), new IvParameterSpec(ivBytes));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
