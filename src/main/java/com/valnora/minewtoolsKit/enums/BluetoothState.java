package com.valnora.minewtoolsKit.enums;

/**
 * 用于BLE的状态
 */
public enum BluetoothState {

    /**
     * Bluetooth adapter availability as reported to callers.
     */
    BLE_NOT_SUPPORT,//设备不支持
    BLUETOOTH_OFF,//蓝牙关闭
    BLUETOOTH_ON//蓝牙打开

}
