package com.valnora.minewtoolsKit.utils;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES in EAX mode, for the encrypted frames of the advertising data.
 */
public class Aes {

    /**
     * The tag's size: 32 bits, the shortest that EAXBlockCipher takes.
     */
    private static final int TAG_BITS = 32;

    /**
     * @param data the cipher text followed by its 4-byte tag
     * @return the plain bytes, or null when the tag does not match
     */
    public static byte[] eaxDecrypt(byte[] key, byte[] data, byte[] nonce) {
        // A new cipher for each call, since an EAXBlockCipher keeps the state of the message it is
        // processing.
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        cipher.init(false, new AEADParameters(new KeyParameter(key), TAG_BITS, nonce));
        // For decryption getOutputSize leaves out the 4-byte tag, so 14 bytes of input give 10
        // plain bytes.
        byte[] plain = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, plain, 0);
        try {
            cipher.doFinal(plain, length);
        } catch (InvalidCipherTextException e) {
            return null;
        }
        return plain;
    }
}
