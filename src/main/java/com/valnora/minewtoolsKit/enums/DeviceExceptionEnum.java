/*
 * Fault states of a sensor, each holding a numeric code; HTFrame chooses among them from its
 * status byte.
 */
package com.valnora.minewtoolsKit.enums;

/**
 * 传感器错误信息
 */
public enum DeviceExceptionEnum {
    NormalGood(0x00),           //正常
    ScreenException(0x01),      //屏幕故障
    SensorException(0x02),      //传感器故障
    AllException(0x03);         //双故障

    private int mState;
    DeviceExceptionEnum(int state) {
        mState = state;
    }

}
