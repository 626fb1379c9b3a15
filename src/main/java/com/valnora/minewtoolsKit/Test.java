/*
 * Exercises the crypto helpers: main decrypts a fixed 32-byte input through AESUtil,
 * createAuthData joins 8 fixed bytes with the first 8 bytes of their SensorEncryptUtil signature
 * and then swaps bytes in place, and performCBC8 computes a 16-byte AES-CMAC with a caller-given
 * key.
 */
package com.valnora.minewtoolsKit;

import com.valnora.minewtoolsKit.utils.AESUtil;
import com.valnora.minewtoolsKit.utils.SensorEncryptUtil;

import java.util.Arrays;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class Test {
    private final static byte[] finData = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final static String finString = new String(finData);
    public static void main(String[] args) {

        // ivBytes is static shared state on AESUtil, so it is assigned before
        // getInstance().decrypt runs.
        AESUtil.ivBytes = new byte[]{-37, 14, -99, -46, -6, -90, -58, -61, -7, 43, 96, 121, 48, 107, -115, 98};

        byte[] decrypted = AESUtil.getInstance().decrypt(new byte[]{24, -14, 57, -94, -41, -39, -37, 46, 115, 14, 53, -13, -15, 10, -26, 38, 104, -44, -59, -45, 89, 65, 52, -67, -78, -66, -48, -39, 3, 100, 106, 27});
        System.out.println(decrypted.length);
        System.out.println(Arrays.toString(decrypted));
    }

    public static byte[] createAuthData() {
        //认证码
        byte[] randomBytes = {0x54,0x7c,0x5d,0x76,0x51,0x2c,0x7c,0x2c};
        System.out.println("SensorSend sensor 原始数据:" + Arrays.toString(randomBytes));
        byte[] data = new byte[16];
        //计算加密后的数据
        byte[] bytes = SensorEncryptUtil.performCBC8(randomBytes);

        System.out.println("SensorSend sensor 加签数据:" + Arrays.toString(bytes));

        //拼装数据
        System.arraycopy(randomBytes, 0, data, 0, 8);
        // The signature must hold at least 8 bytes or arraycopy throws; data becomes the 8 input
        // bytes followed by 8 signature bytes.
        System.arraycopy(bytes, 0, data, 8, 8);

        //交换
        moveChar(data);
        // randomBytes prints unchanged, since moveChar swaps inside data, which holds copies.
        System.out.println("SensorSend sensor:" + Arrays.toString(randomBytes));
        return data;
    }

    /**
     * 首尾交换
     */
    private static String moveChar(byte[] data) {
        // Null or odd-length input returns null and leaves data untouched.
        if (data == null || data.length % 2 != 0) {
            return null;
        }
        byte temp = 0;
        int length = data.length;
        // For 16 bytes i takes 0, 2, 4 and 6, swapping positions 0 and 15, 2 and 13, 4 and 11, and
        // 6 and 9; the other positions stay put.
        for (int i = 0; i < data.length / 2; i += 2) {
            temp = data[i];
            data[i] = data[length - i - 1];
            data[length - i - 1] = temp;
        }
        return new String(data);
    }

    public static byte[] performCBC8(byte[] content, byte[] pin) {
        // 1. 使用CMAC初始化AES
        Mac cbc8 = new CMac(new AESEngine(), 128);
        // AESEngine accepts only 16, 24 or 32-byte keys, so any other pin length makes init throw.
        CipherParameters cipherParam = new KeyParameter(pin);
        cbc8.init(cipherParam);

        // 2. 执行DoFinal 操作
        byte[] result = new byte[16];
        cbc8.update(content, 0, content.length);
        // The 128-bit MAC size fills all 16 bytes of result, and doFinal also resets the MAC.
        cbc8.doFinal(result, 0);

        return result;
    }
}
