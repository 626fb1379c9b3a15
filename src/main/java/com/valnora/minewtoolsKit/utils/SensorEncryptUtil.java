/*
 * Computes a 16-byte AES-CMAC over a byte array with a fixed static key, building a fresh engine
 * and MAC on each call.
 */
package com.valnora.minewtoolsKit.utils;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class SensorEncryptUtil {

    static final byte[] key = "3141592653589793".getBytes();

    private SensorEncryptUtil() {
    }

    /**
     * 计算数据的 AES-CMAC（128 位）。
     *
     * @param dataToDigest 输入数据
     * @return 16 字节的 MAC 值
     */
    public static byte[] performCBC8(byte[] dataToDigest) {

        BlockCipher cipher = new AESEngine();

        // 128 is the MAC size in bits, so doFinal writes exactly the 16 bytes resBuf holds.
        Mac mac = new CMac(cipher, 128);

        CipherParameters param = new KeyParameter(key);

        mac.init(param);

        byte[] resBuf = new byte[16];

        // A null input throws here, while an empty array still yields a full tag.
        mac.update(dataToDigest, 0, dataToDigest.length);

        mac.doFinal(resBuf, 0);

        return resBuf;
    }
}
