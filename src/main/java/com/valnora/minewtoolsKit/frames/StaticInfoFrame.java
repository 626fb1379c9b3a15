/*
 * Parses a static-info payload like DeviceStaticInfoFrame but without screen info: bytes 0 to 2
 * give the firmware version, 3 and 4 the hardware version, 5 and 6 the chip and peripheral values,
 * and the last two the tag and random number.
 */
package com.valnora.minewtoolsKit.frames;

import com.valnora.minewtoolsKit.enums.FrameType;

public class StaticInfoFrame extends MinewFrame{

    /**
     * Never set by dealWithData; only setVersion assigns it.
     */
    private int version;
    private String firmwareVersion;
    private String hardwareVersion;
    private int chipInfo;
    private int peripheralSupport;
    private int tag;
    private int randomNum;

    public StaticInfoFrame (){
        super(FrameType.DEVICE_STATIC_INFO_FRAME);
    }

    @Override
    public void dealWithData(byte[] data) {
        // At least 7 bytes are needed, and null throws. Example: 1,2,3,4,5,6,7,9,10 gives firmware
        // 1.2.3, hardware 4.5, chip 6, peripheral 7, tag 9 and random 10.
        firmwareVersion = data[0] + "." + data[1] + "." + data[2];
        hardwareVersion = data[3] + "." + data[4];
        chipInfo = data[5];
        peripheralSupport = data[6];
        tag = data[data.length - 2];
        randomNum = data[data.length - 1];
    }

    @Override
    public boolean isSameFrame(MinewFrame frame) {
        // Shares DeviceStaticInfoFrame's type, but only StaticInfoFrame instances match here.
        return frame instanceof StaticInfoFrame;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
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
                ", chipInfo=" + chipInfo +
                ", peripheralSupport=" + peripheralSupport +
                ", tag=" + tag +
                ", randomNum=" + randomNum +
                '}';
    }
}
