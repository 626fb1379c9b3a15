package com.valnora.minewtoolsKit.enums;

/**
 * 蓝牙连接状态
 */
public enum  ConnectionState {

    /**
     * Link and operation states reported while connecting to and working with a device.
     */
    DeviceLinkStatus_NONE,              // 未知
    DeviceLinkStatus_Connecting,        // 开始连接
    DeviceLinkStatus_Connected,         // 已经连接
    DeviceLinkStatus_Disconnect,        // 断开连接
    DeviceLinkStatus_Write_Password,    // 写入密码
    DeviceLinkStatus_Connect_Complete,  // 连接完成
    DeviceLinkStatus_Read_Config_Info,    // 读取配置信息
    DeviceLinkStatus_PasswordError,     // 密码错误
    DeviceLinkStatus_OpenLock,          // 开门
    DeviceLinkStatus_OTA,               // OTA
    DeviceLinkStatus_Reset,             // 格式化
    DeviceLinkStatus_Read_Device_Info,  // 读取设备信息
    DeviceLinkStatus_Time_Out,          // 操作超时
    DeviceLinkStatus_Shut_Dowm,          // 关机
}
