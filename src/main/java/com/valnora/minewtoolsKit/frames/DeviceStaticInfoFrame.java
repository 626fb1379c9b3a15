/*
 * Parses a static device-info payload by position: bytes 0 to 2 form the firmware version, 3 and 4
 * the hardware version, 5 and 6 the screen info, 7 and 8 the chip and peripheral values, and the
 * last two bytes the tag and random number.
 */
package com.valnora.minewtoolsKit.frames;

import com.valnora.minewtoolsKit.enums.FrameType;

/**
 * Device Static Information Frame.
 * firmwareVersion: a.b.c
 * hardwareVersion: a.b
 * screenInfo: a.b
 * tag: packet tag
 */
public class DeviceStaticInfoFrame extends MinewFrame{

    private String firmwareVersion;
    private String hardwareVersion;
    private String screenInfo;
    private int chipInfo;
    private int peripheralSupport;
    private int tag;
    private int randomNum;

    public DeviceStaticInfoFrame (){
        super(FrameType.DEVICE_STATIC_INFO_FRAME);
    }

    @Override
    public void dealWithData(byte[] data) {
        // The payload must hold at least 9 bytes or indexing throws, and null throws; bytes are
        // signed, so 0xFF prints as -1. Example: 1,0,4,2,1,3,5 gives firmware 1.0.4, hardware 2.1
        // and screen 3.5.
        firmwareVersion = data[0] + "." + data[1] + "." + data[2];
        hardwareVersion = data[3] + "." + data[4];
        screenInfo = data[5] + "." + data[6];
        chipInfo = data[7];
        peripheralSupport = data[8];
        // With exactly 9 bytes, tag and randomNum repeat bytes 7 and 8.
        tag = data[data.length - 2];
        randomNum = data[data.length - 1];
    }

    @Override
    public boolean isSameFrame(MinewFrame frame) {
        // Any DeviceStaticInfoFrame, subclasses included, counts as the same frame.
        return frame instanceof DeviceStaticInfoFrame;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getScreenInfo() {
        return screenInfo;
    }

    public int getChipInfo() {
        return chipInfo;
    }

    public int getPeripheralSupport() {
        return peripheralSupport;
    }

    public int getTag() {
        return tag;
    }

    public int getRandomNum() {
        return randomNum;
    }

    @Override
    public String toString() {
        return "DeviceStaticInfoFrame{" +
                "firmwareVersion='" + firmwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", screenInfo='" + screenInfo + '\'' +
                ", chipInfo=" + chipInfo +
                ", peripheralSupport=" + peripheralSupport +
                ", tag=" + tag +
                ", randomNum=" + randomNum +
                '}';
    }
}
