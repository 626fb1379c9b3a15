/*
 * Parses a device-info payload into battery level and lock state from its first two bytes, and a
 * tag and random number from its last two. It is built with HT_FRAME, so getFrameType returns 0
 * and getFrameName returns "HT". version comes only from setVersion, and sensorStatus stays
 * NormalGood in this class.
 */
package com.valnora.minewtoolsKit.frames;

import com.valnora.minewtoolsKit.enums.DeviceExceptionEnum;
import com.valnora.minewtoolsKit.enums.FrameType;
import com.valnora.minewtoolsKit.utils.LogUtil;

import java.util.Arrays;

/**
 * 设备信息数据帧
 */
public class InfoFrame extends MinewFrame {

    private int version;
    private int batteryLevel;
    private int lockState;

    private int tag;
    private int randomNum;

    private DeviceExceptionEnum sensorStatus = DeviceExceptionEnum.NormalGood;

    public InfoFrame(){
        super(FrameType.HT_FRAME);
    }

    @Override
    public void dealWithData(byte[] data) {
        // Null or empty input returns early and keeps earlier values.
        if (data == null || data.length == 0) {
            return;
        }
        LogUtil.i("HTFrame", "dealWithData: " + Arrays.toString(data));

        // A one-byte array throws at data[1]; with exactly two bytes, tag and randomNum repeat
        // battery level and lock state. Bytes are signed, so 0xC8 reads as -56.
        batteryLevel = data[0];
        lockState = data[1];
        tag = data[data.length - 2];
        randomNum = data[data.length - 1];
    }

    @Override
    public boolean isSameFrame(MinewFrame frame) {
        return frame instanceof InfoFrame;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getLockState() {
        return lockState;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public int getRandomNum() {
        return randomNum;
    }

    public void setRandomNum(int randomNum) {
        this.randomNum = randomNum;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public DeviceExceptionEnum getSensorStatus() {
        return sensorStatus;
    }

    @Override
    public String toString() {
        return "HTFrame{" +
                "version=" + version +
                ", batteryLevel=" + batteryLevel +
                ", sensorStatus=" + sensorStatus +
                '}';
    }
}
