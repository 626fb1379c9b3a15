/*
 * Builds command payloads for a lock and writes them through BaseBleManager. Most commands start
 * as a plain byte array whose first six bytes are an opcode and header and whose bytes 6 and 7
 * carry serverId and characterId, defaulting to 0xff when not given. addRequestHeader then
 * encrypts that array with AESUtil, prefixes a 12-byte header holding a two-byte MIC from
 * SensorEncryptUtil.performCBC8, and writes the result to the characteristic named in UUIDConfig.
 * Firmware images are split into 111-byte chunks sent as numbered packets with the same header.
 * Multi-byte numbers go little-endian inside payloads and big-endian in the header.
 */
package com.valnora.minewtoolsKit.manager;

import android.util.Log;

import com.valnora.minewtoolsKit.config.UUIDConfig;
import com.valnora.minewtoolsKit.utils.AESUtil;
import com.valnora.minewtoolsKit.utils.LogUtil;
import com.valnora.minewtoolsKit.utils.SensorEncryptUtil;

import java.util.Arrays;

/**
 * 门锁发送数据的工具类
 */
class SensorOperate {

    private static final String TAG = "SensorOperate";

    private SensorOperate() {

    }

    /**
     * 创建鉴权消息
     * 8字节随机数sensor
     *
     * @return sensor 加密的数据
     */
    public static byte[] createAuthData(byte[] random) {
        Log.e("SensorSend sensor 原始数据:", Arrays.toString(random));
        // Expects at least 8 bytes in random; the result is those 8 bytes followed by the first 8
        // bytes of their CBC8 signature, then scrambled by moveChar.
        byte[] authData = new byte[16];
        //获取加密数据
        byte[] sign = SensorEncryptUtil.performCBC8(random);
        Log.e("SensorSend sensor 加签数据:", Arrays.toString(sign));

        System.arraycopy(random, 0, authData, 0, 8);//前8字节随机数
        System.arraycopy(sign, 0, authData, 8, 8);//后8字节加签
        Log.e("SensorSend sensor 合并数据:", Arrays.toString(authData));
        // The return value is ignored because moveChar works in place; 16 is even, so it does not
        // return null here.
        moveChar(authData);
        Log.e("SensorSend sensor 混淆数据:", Arrays.toString(authData));
        return authData;
    }


    /**
     * Swaps s[i] with s[len-1-i] in place for even i below len/2; for 16 bytes that swaps 0 with
     * 15, 2 with 13, 4 with 11 and 6 with 9, leaving odd positions alone. Null or odd-length input
     * returns null and nothing is changed.
     */
    public static byte[] moveChar(byte[] s) {
        if (s == null || s.length % 2 != 0)
            return null;
        byte temp;
        int len = s.length;
        for (int i = 0; i < s.length / 2; i += 2) {
            temp = s[i];
            s[i] = s[len - i - 1];
            s[len - i - 1] = temp;
        }
        return s;
    }

    /**
     * 读取设备信息，下发mdu为{0x0c, 0x00, 0x02, 0x00, 0x00, 0x00, 0xff, 0xff}
     *
     * @param macAddress mac
     */
    public static void readDeviceInfo(String macAddress) {
        byte[] mdu = new byte[]{0x0c, 0x00, 0x02, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff};
        addRequestHeader(macAddress, mdu, mdu.length);
    }

    /**
     * 关闭设备： 0x08, 0x00, 0x02, 0x00, 0x00, 0x00, 0xff, 0xff
     */
    public static void shutDownDevice(String macAddress) {
        byte[] mdu = new byte[]{0x08, 0x00, 0x02, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff};
        addRequestHeader(macAddress, mdu, mdu.length);
    }

    /**
     * 发送开门密钥
     */
    public static void sendPassword(String macAddress, String password) {
        byte[] mdu = buildPasswordMdu(password, (byte) 0xff, (byte) 0xff);
        Log.e(TAG, "sendPassword send mdu length:" + mdu.length);
        addRequestHeader(macAddress, mdu, mdu.length);
    }

    /**
     * 发送开门密钥
     */
    public static void sendPassword(String macAddress, String password, byte serverId, byte characterId) {
        byte[] mdu = buildPasswordMdu(password, serverId, characterId);
        addRequestHeader(macAddress, mdu, mdu.length);
    }

    /**
     * 发送开门密钥命令：0x06, 0x00, 0x0a, 0x00, 0x00, 0x00, 0xff, 0xff, ...开锁密钥
     *
     * @param password 密钥
     * @return {0x06, 0x00, 0x0a, 0x00, 0x00, 0x00, 0xff, 0xff, ...开锁密钥}
     */
    private static byte[] buildPasswordMdu(String password, byte serverId, byte characterId) {
        byte[] frameHeader = new byte[]{0x06, 0x00, 0x0a, 0x00, 0x00, 0x00};
        // Header, serverId, characterId, then the password: for "1234" the mdu is 6 + 2 + 4 = 12
        // bytes.
        byte[] mdu = new byte[frameHeader.length + password.length() + 2];
        System.arraycopy(frameHeader, 0, mdu, 0, frameHeader.length);
        mdu[frameHeader.length] = serverId;
        mdu[frameHeader.length + 1] = characterId;//保留
        // Copies password.length() bytes of the default-charset encoding, which covers the whole
        // string only when each character encodes to one byte.
        System.arraycopy(password.getBytes(), 0, mdu, frameHeader.length + 2, password.length());
        return mdu;
    }

    static void readHTSensorData(String macAddress) {
        readHTSensorData(macAddress, (byte) 0xff, (byte) 0xff);
    }

    /**
     * 读取HT数据信息，下发mdu为{0x07, 0x00, 0x06, 0x00, 0x00, 0x00, 0xff, 0xff, ...UTC时间}
     */
    static void readHTSensorData(String macAddress, byte serverId, byte characterId) {
        byte[] mdu = new byte[]{0x07, 0x00, 0x06, 0x00, 0x00, 0x00, serverId, characterId, 0x00, 0x00, 0x00, 0x00};

        // Current time in seconds as hex; the loop below needs an even digit count, and at most
        // eight digits fit the four bytes at mdu[8] to mdu[11].
        String s = Long.toHexString(System.currentTimeMillis() / 1000);
        byte[] src = new byte[s.length() / 2];
        String temp;
        byte b;
        for (int i = 0; i < s.length(); i += 2) {
            temp = s.substring(i, i + 2);
            b = (byte) Integer.parseInt(temp, 16);
            LogUtil.e(i + " " + temp + " " + b);
            // Bytes are stored in reverse, making them little-endian: 0x12345678 gives src =
            // {0x78, 0x56, 0x34, 0x12}.
            src[src.length - 1 - i / 2] = b;
        }
        System.arraycopy(src, 0, mdu, 8, src.length);
        addRequestHeader(macAddress, mdu, mdu.length);
    }


    /**
     * 发送开门密钥
     */
    public static void openLock(String macAddress, byte[] mdu) {
        Log.e(TAG, "sendPassword send mdu:" + Arrays.toString(mdu));
        addRequestHeader(macAddress, mdu, mdu.length);
    }

    /**
     * 设置温度单位
     *
     * @param isCelsius 摄氏度 华氏度
     */
    static void setTemperatureUnit(String macAddress, boolean isCelsius) {
        setTemperatureUnit(macAddress, isCelsius, (byte) 0xff, (byte) 0xff);
    }

    /**
     * @param isCelsius 摄氏度 华氏度
     */
    static void setTemperatureUnit(String macAddress, boolean isCelsius, byte serverId, byte characterId) {
        byte[] mdu;
        if (isCelsius) {
            mdu = new byte[]{0x0a, 0x00, 0x03, 0x00, 0x00, 0x00, serverId, characterId, 0x00};
        } else {
            mdu = new byte[]{0x0a, 0x00, 0x03, 0x00, 0x00, 0x00, serverId, characterId, 0x01};
        }
        addRequestHeader(macAddress, mdu, mdu.length);
    }


    /**
     * 设置HT预警和告警
     *
     * @param macAddress 设备mac
     * @param temMax     温度阈值上限
     * @param temMin     温度阈值下限
     * @param humMax     湿度阈值上限
     * @param humMin     湿度阈值下限
     */
    static void setHTWarnSetting(String macAddress, int temMax, int temMin, int humMax, int humMin) {
        // Arguments are matched by name into the overload's min-before-max order.
        setHTWarnSetting(macAddress, (byte) 0xff, (byte) 0xff, temMin, temMax, humMin, humMax);
    }

    static void setHTWarnSetting(String macAddress, byte serverId, byte characterId, int temMin, int temMax, int humMin, int humMax) {
        // Thresholds go in as 16-bit little-endian pairs: temMin at 8 and 9, temMax at 10 and 11,
        // humMin at 12 and 13, humMax at 14 and 15.
        byte[] mdu = new byte[]{0x09, 0x00, 0x0a, 0x00, 0x00, 0x00, serverId, characterId, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // Masking to 16 bits keeps negatives as two's complement, and the two padding steps reach
        // four hex digits: 30 becomes "1e" then "001e", giving mdu[8] = 0x1e and mdu[9] = 0x00,
        // while -5 becomes "fffb", giving 0xfb then 0xff.
        String tem = Integer.toHexString(temMin & 0xFFFF);
        if (tem.length() % 2 != 0) {
            tem = "0" + tem;
        }
        if (tem.length() < 4) {
            tem = "00" + tem;
        }
        byte p1 = (byte) Integer.parseInt(tem.substring(0, 2), 16);
        byte p2 = (byte) Integer.parseInt(tem.substring(2), 16);
        mdu[8] = p2;
        mdu[9] = p1;

        tem = Integer.toHexString(temMax & 0xFFFF);
        if (tem.length() % 2 != 0) {
            tem = "0" + tem;
        }
        if (tem.length() < 4) {
            tem = "00" + tem;
        }
        p1 = (byte) Integer.parseInt(tem.substring(0, 2), 16);
        p2 = (byte) Integer.parseInt(tem.substring(2), 16);
        mdu[10] = p2;
        mdu[11] = p1;

        tem = Integer.toHexString(humMin & 0xFFFF);
        if (tem.length() % 2 != 0) {
            tem = "0" + tem;
        }
        if (tem.length() < 4) {
            tem = "00" + tem;
        }
        p1 = (byte) Integer.parseInt(tem.substring(0, 2), 16);
        p2 = (byte) Integer.parseInt(tem.substring(2), 16);
        mdu[12] = p2;
        mdu[13] = p1;

        tem = Integer.toHexString(humMax & 0xFFFF);
        if (tem.length() % 2 != 0) {
            tem = "0" + tem;
        }
        if (tem.length() < 4) {
            tem = "00" + tem;
        }
        p1 = (byte) Integer.parseInt(tem.substring(0, 2), 16);
        p2 = (byte) Integer.parseInt(tem.substring(2), 16);
        mdu[14] = p2;
        mdu[15] = p1;

        addRequestHeader(macAddress, mdu, mdu.length);
    }

    /**
     * 固件更新
     */
    static void firmwareUpgrade(String macAddress, byte[] firmwareFileBytes) {
        firmwareUpgrade(macAddress, firmwareFileBytes, (byte) 0xff, (byte) 0xff);
    }

    /**
     * 固件更新 length + 2 占前面2个字节
     */
    static void firmwareUpgrade(String macAddress, byte[] firmwareFileBytes, byte serverId, byte characterId) {
        LogUtil.e("firmwareUpgrade", Thread.currentThread().getName() + " " + macAddress + " length: " + firmwareFileBytes.length);
        // Opcode bytes 3 and 0 at 0 and 1, a 4-byte length at 2 to 5, serverId and characterId at
        // 6 and 7, then the image.
        byte[] mdu = new byte[2 + 4 + 2 + firmwareFileBytes.length];
        mdu[0] = 3;
        mdu[1] = 0;

        // The length counts the image plus the two id bytes and is reversed to little-endian; a
        // 300-byte image gives 302, stored as {0x2e, 0x01, 0x00, 0x00}.
        byte[] length = toLengthByteArray(firmwareFileBytes.length + 2, 4);
        reverse(length);

        System.arraycopy(length, 0, mdu, 2, length.length);

        mdu[6] = serverId;
        mdu[7] = characterId;//保留

        System.arraycopy(firmwareFileBytes, 0, mdu, 8, firmwareFileBytes.length);


        int totalPackage;
        int eachSendDataLength = 111;
        // Ceiling division into 111-byte packets: a 300-byte image gives a 308-byte mdu, two full
        // packets plus 86 bytes, so 3 packets in total.
        if ((mdu.length % eachSendDataLength) == 0) {
            totalPackage = mdu.length / eachSendDataLength;
        } else {
            totalPackage = (mdu.length / eachSendDataLength + 1);
        }
        sendData(eachSendDataLength, macAddress, mdu, 1, totalPackage, mdu.length);
    }

    /**
     * 分包发送更新数据
     */
    private static void sendData(int eachSendDataLength, String macAddress, byte[] mdu, int currentIndex, int totalPackage, int wholePackageLength) {
        // Sends the first chunk with the current 1-based index and recurses on the rest, so chunks
        // go out in index order and only the last may be shorter; every packet carries the same
        // total count and whole-package length.
        if (mdu.length <= eachSendDataLength) {
            addRequestHeader(macAddress, mdu, currentIndex, totalPackage, wholePackageLength);
        } else {
            byte[] temps = new byte[eachSendDataLength];
            byte[] remainPart = new byte[mdu.length - temps.length];
            System.arraycopy(mdu, 0, temps, 0, temps.length);
            System.arraycopy(mdu, temps.length, remainPart, 0, remainPart.length);
            addRequestHeader(macAddress, temps, currentIndex, totalPackage, wholePackageLength);
            sendData(eachSendDataLength, macAddress, remainPart, currentIndex + 1, totalPackage, wholePackageLength);
        }
    }

    /**
     * 读取设备配置信息，mdu {0x0c, 0x00, 0x0c, 0x00, 0x00, 0x00, 0x00, 0x00, ...}
     */
    static void readConfigInfo(String macAddress, byte serverId, byte characterId) {
        byte[] mdu = new byte[]{0x0c, 0x00, 0x0c, 0x00, 0x00, 0x00, serverId, characterId, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        addRequestHeader(macAddress, mdu, mdu.length);
    }

    /**
     * 开关历史数据存储 {0x0F, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01}
     */
    static void switchHistoryDataStore(String macAddress, boolean isOpen) {
        switchHistoryDataStore(macAddress, isOpen, (byte) 0xff, (byte) 0xff);
    }


    static void switchHistoryDataStore(String macAddress, boolean isOpen, byte serverId, byte characterId) {
        byte b = (byte) (isOpen ? 1 : 0);
        byte[] mdu = new byte[]{0x0F, 0x00, 0x03, 0x00, 0x00, 0x00, serverId, characterId, b};
        addRequestHeader(macAddress, mdu, mdu.length);
    }

    /**
     * 重置锁，mdu {0x0E, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00}
     */
    static void reset(String macAddress) {
        reset(macAddress, (byte) 0xff, (byte) 0xff);
    }

    static void reset(String macAddress, byte serverId, byte characterId) {
        byte[] mdu = new byte[]{0x0E, 0x00, 0x02, 0x00, 0x00, 0x00, serverId, characterId};
        addRequestHeader(macAddress, mdu, mdu.length);
    }


    /**
     * 添加安全模块的12字节请求头部分
     * dfh +wpl +cbc8
     *
     * @param macAddress 设备mac
     * @param mdu        组成部分
     */
    private static void addRequestHeader(String macAddress, byte[] mdu, int wholePackageLength) {
        // A single-packet command is sent as index 1 of 1, with its own length as the
        // whole-package length.
        addRequestHeader(macAddress, mdu, 1, 1, wholePackageLength, (byte) 0x18);
    }

    private static void addRequestHeader(String macAddress, byte[] mdu, int currentIndex,
                                         int totalCount, int wholePackageLength) {
        addRequestHeader(macAddress, mdu, currentIndex, totalCount, wholePackageLength, (byte) 0x18);
    }

    private static void addRequestHeader(String macAddress, byte[] mdu, int currentIndex,
                                         int totalCount, int wholePackageLength, byte dfhBits) {
        Log.e("SensorSend", "addRequestHeader send mdu " + currentIndex + "/" + totalCount + " of " + wholePackageLength + " bytes");
        // Null or empty payloads are dropped before anything is encrypted or written.
        if (mdu == null || mdu.length == 0) {
            return;
        }
        int length = mdu.length;
        // 1. 加密数据
        byte[] mduEncrypt = AESUtil.getInstance().encrypt(mdu);
        byte[] packet = new byte[mduEncrypt.length + 12];
        // 2. 添加前12位固定值
        // 2.1 DFHBITS
        packet[0] = dfhBits;
        // 2.2 TOTALCOUNT
        byte[] tc = toLengthByteArray(totalCount, 2);
        // Count and index are two-byte big-endian fields, so packet 2 of 3 gives {0x00, 0x03} at 1
        // and 2 and {0x00, 0x02} at 3 and 4.
        System.arraycopy(tc, 0, packet, 1, tc.length);
        // 2.3 THISINDEX
        byte[] ti = toLengthByteArray(currentIndex, 2);
        System.arraycopy(ti, 0, packet, 3, ti.length);
        // 2.4 MDULEN
        packet[5] = (byte) (length + 12);
        // 2.5 MIC
        byte[] mic = SensorEncryptUtil.performCBC8(mdu);
        // The MIC is the first two bytes of the CBC8 value over the plain mdu, not the encrypted
        // one; the length byte above is the plain length plus 12, cut to 8 bits, for example 123
        // for a 111-byte chunk.
        packet[6] = mic[0];
        packet[7] = mic[1];
        // 2.6  WPL (4)
        byte[] wpl = toLengthByteArray(wholePackageLength, 4);
        // Whole-package length fills bytes 8 to 11, big-endian.
        System.arraycopy(wpl, 0, packet, 8, wpl.length);

        // 3. 填充加密后的mdu
        System.arraycopy(mduEncrypt, 0, packet, 12, mduEncrypt.length);
        // 4. 向目标地址发送
        Log.e("SensorSend", "send data: " + Arrays.toString(packet) + "dfhData.length: " + packet.length);
        BaseBleManager.getInstance().writeCharacteristic(macAddress, UUIDConfig.serviceUUID, UUIDConfig.characteristicUUID, packet);
    }

    /**
     * 将长度转为字节数组，不足长度则在高位补0
     */
    private static byte[] toLengthByteArray(int length, int arrayLength) {
        // Big-endian and zero-padded on the left to arrayLength bytes: 300 with 2 gives "12c",
        // then "012c", then {0x01, 0x2c}. The value must fit in arrayLength bytes, since a longer
        // hex string gets no padding and the fill loop then indexes past the array and throws.
        String str = Integer.toHexString(length);
        byte[] lengthByteArr = new byte[arrayLength];
        if (str.length() % 2 != 0) {
            str = "0" + str;
        }
        int temp = (arrayLength * 2 - str.length()) / 2;
        for (int i = 0; i < temp; i++) {
            str = "00" + str;
        }

        for (int i = 0; i <= str.length() - 2; i += 2) {
            lengthByteArr[i / 2] = (byte) Integer.parseInt(str.substring(i, i + 2), 16);
        }
        return lengthByteArr;
    }


    /**
     * 反转字节数组
     */
    static void reverse(byte[] bytes) {
        byte temp;
        // Swaps ends inward in place; the middle byte of an odd-length array stays where it is.
        for (int i = 0; i < bytes.length / 2; i++) {
            temp = bytes[i];
            bytes[i] = bytes[bytes.length - 1 - i];
            bytes[bytes.length - 1 - i] = temp;
        }
    }


}
