/*
 * Frame kinds, each with a numeric value and display name; MinewFrame reports both, and LockModule
 * keys its stored frames by these constants.
 */
package com.valnora.minewtoolsKit.enums;

public enum FrameType {

    HT_FRAME(0,"HT"),
    DEVICE_STATIC_INFO_FRAME(1,"Device Static Info"),
    HISTORY_ERROR_INFO_FRAME(2,"Device History Error Info"),
    DEVICE_INFO_FRAME(3,"Device Info");

    private int frameValue;
    private String frameName;

    FrameType(int value,String frameName) {
        frameValue = value;
        this.frameName = frameName;
    }

    public int getFrameValue() {
        return frameValue;
    }

    public String getFrameName() {
        return frameName;
    }
}
