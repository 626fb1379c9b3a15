/*
 * Plain serializable holder for what a lock reports after a read, with a getter and setter for
 * each field and no checks. In LockJobsTest a successful read sets readState true, puts the lock
 * state into deviceState as a string such as "1", and reports firmware 1, 0, 5 as version
 * "V1.0.5".
 */
package com.valnora.minewtoolsKit.bean;

import java.io.Serializable;

/**
 * Device information read from a lock after connecting, handed to the app through
 * OnConnStateListener.onReadLockInfo.
 */
public class DeviceInfo implements Serializable {

    private String deviceName;
    private String address;
    private String version;
    //设备状态
    private String deviceState;
    //是否读取成功
    private boolean readState;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public boolean isReadState() {
        return readState;
    }

    public void setReadState(boolean readState) {
        this.readState = readState;
    }
}
