/*
 * Mutable state of one lock device: identity and status fields set by callers, warning thresholds
 * converted from hundredths, a map holding at most one parsed MinewFrame per FrameType, and a
 * growing list of humidity and temperature history records. The constructor creates both
 * collections, so they are never null after construction.
 */
package com.valnora.minewtoolsKit.bean;

import com.valnora.minewtoolsKit.enums.FrameType;
import com.valnora.minewtoolsKit.frames.MinewFrame;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LockModule implements Serializable {

    private String macAddress;
    private String name;
    private String version;
    /**
     * Keyed by FrameType, so a later frame of the same type replaces the earlier one.
     */
    private HashMap<FrameType,MinewFrame> mMinewFrameMap;
    /**
     * Records are appended in call order and duplicates are kept.
     */
    private List<HTHistoryData> mHTHistoryDataList;

    private int rssi;
    private int electricQuantity;
    private int lockState;
    private boolean isOpenHtWarn;
    private boolean isOpenHtHistoryStore;
    private int temperatureUnit;

    private float warnMaxTemperature;
    private float warnMinTemperature;
    private int warnMaxHumidity;
    private int warnMinHumidity;

    /**
     * macAddress has no setter, so it stays as given here, while name can change later through
     * setName.
     */
    public LockModule(String macAddress,String name) {
        this.macAddress = macAddress;
        this.name = name;

        mMinewFrameMap = new HashMap<>();
        mHTHistoryDataList = new ArrayList<>();
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getElectricQuantity() {
        return electricQuantity;
    }

    public void setElectricQuantity(int electricQuantity) {
        this.electricQuantity = electricQuantity;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getLockState() {
        return lockState;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public float getWarnMaxTemperature() {
        return warnMaxTemperature;
    }

    public void setWarnMaxTemperature(int warnMaxTemperature) {
        // Input is in hundredths of a degree: 2550 becomes 25.5f and -125 becomes -1.25f.
        this.warnMaxTemperature = warnMaxTemperature/100f;
    }

    public float getWarnMinTemperature() {
        return warnMinTemperature;
    }

    public void setWarnMinTemperature(int warnMinTemperature) {
        // Same hundredths scaling as the maximum: 1000 gives 10.0f.
        this.warnMinTemperature = warnMinTemperature/100f;
    }

    public int getWarnMaxHumidity() {
        return warnMaxHumidity;
    }

    public void setWarnMaxHumidity(int warnMaxHumidity) {
        // Integer division drops the fraction toward zero: 6599 gives 65 and -150 gives -1.
        this.warnMaxHumidity = warnMaxHumidity/100;
    }

    public int getWarnMinHumidity() {
        return warnMinHumidity;
    }

    public void setWarnMinHumidity(int warnMinHumidity) {
        // Truncates like the maximum: 3050 gives 30.
        this.warnMinHumidity = warnMinHumidity/100;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public boolean isOpenHtWarn() {
        return isOpenHtWarn;
    }

    public void setOpenHtWarn(boolean openHtWarn) {
        isOpenHtWarn = openHtWarn;
    }

    public boolean isOpenHtHistoryStore() {
        return isOpenHtHistoryStore;
    }

    public void setOpenHtHistoryStore(boolean openHtHistoryStore) {
        isOpenHtHistoryStore = openHtHistoryStore;
    }

    public void addHtHistoryData(HTHistoryData historyData){
        mHTHistoryDataList.add(historyData);
    }

    public MinewFrame getMinewFrame(FrameType frameType){
        // Returns null when no frame of that type has been added.
        return mMinewFrameMap.get(frameType);
    }

    public void addFrameType(FrameType frameType,MinewFrame minewFrame){
        // HashMap.put overwrites any frame already stored under frameType.
        mMinewFrameMap.put(frameType,minewFrame);
    }
}
