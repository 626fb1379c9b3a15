/*
 * Pairs firmware version codes with version strings; Version_NULL, with code 0, stands for an
 * unknown version.
 */
package com.valnora.minewtoolsKit.enums;

/**
 * 固件版本选择
 */
public enum  VersionEnum {

    Version_1_0_4(0x03,"1.0.4"),
    Version_1_0_5(0x04,"1.0.5"),
    Version_NULL(0,"unknown");

    private int versionCode;
    private String versionName;

    VersionEnum(int versionCode,String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

}
