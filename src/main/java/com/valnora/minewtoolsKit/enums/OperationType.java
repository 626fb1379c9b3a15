/*
 * Device command codes, running from 0x0a to 0x0f (10 to 15), each with a text name.
 */
package com.valnora.minewtoolsKit.enums;

/**
 * 设备操作命令枚举
 */
public enum  OperationType {

    OPERA_OPEN_LOCK(0x0a,"opera_open_lock"),//开锁
    OPERA_OTA1(0x0b,"opera_ota1"),//OTA1
    OPERA_OTA2(0x0c,"opera_ota2"),//OTA2
    OPERA_RESET(0x0d,"opera_clear"),//格式化
    OPERA_READ_DEVICE(0x0e,"opera_read_info"),//读取设备
    OPERA_SHUT_DOWM(0x0f,"opera_shut_dowm");//关机

    private int operaValue;
    private String operaName;

    OperationType(int operaValue,String operaName) {
        this.operaValue = operaValue;
        this.operaName = operaName;
    }

    public int getOperaValue() {
        return operaValue;
    }

    /**
     * Enum constants are single shared instances, so changing the value here changes it for every
     * user of that constant.
     */
    public void setOperaValue(int operaValue) {
        this.operaValue = operaValue;
    }

    public String getOperaName() {
        return operaName;
    }

    /**
     * Same shared effect as setOperaValue, applied to the name.
     */
    public void setOperaName(String operaName) {
        this.operaName = operaName;
    }
}
