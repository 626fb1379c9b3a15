/*
 * Serializable record of one humidity and temperature reading for a device address and timestamp;
 * all four values are fixed by the constructor and only read back through getters and toString.
 */
package com.valnora.minewtoolsKit.bean;

import java.io.Serializable;

/**
 * 设备历史数据
 */
public class HTHistoryData implements Serializable {

    /**
     * Values are kept exactly as passed, with no scaling or checks, so a null address stays null.
     */
    public HTHistoryData(String macAddress,float humidity,float temperature,long time){
        this.macAddress = macAddress;
        this.humidity = humidity;
        this.temperature = temperature;
        this.time = time;
    }

    private String macAddress;

    //湿度
    private float humidity;
    //温度
    private float temperature;
    //时间
    private long time;

    public String getMacAddress() {
        return macAddress;
    }

    public float getHumidity() {
        return humidity;
    }

    public float getTemperature() {
        return temperature;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "HTHistoryData{" +
                "macAddress='" + macAddress + '\'' +
                ", humidity=" + humidity +
                ", temperature=" + temperature +
                ", time=" + time +
                '}';
    }
}
