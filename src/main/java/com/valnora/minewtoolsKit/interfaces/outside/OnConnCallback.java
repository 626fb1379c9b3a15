/*
 * Public entry point for working with a device. connect takes a Context, a LockModule, an
 * OperationType and an OnConnStateListener, and the later calls address the device by its MAC
 * string. Every operation except readDeviceInfo has a second overload that also takes a serverId
 * and a characterId byte. Each operation reports its result through a listener passed with that
 * call. Connection state goes to the OnConnStateListener given to connect or to
 * setOnConnStateListener.
 */
package com.valnora.minewtoolsKit.interfaces.outside;

import android.content.Context;

import com.valnora.minewtoolsKit.bean.LockModule;
import com.valnora.minewtoolsKit.enums.OperationType;

public interface OnConnCallback {
    /**
     * The OnConnStateListener passed here receives onOperaLockState for connection changes and
     * onReadLockInfo with the DeviceInfo.
     */
    void connect(Context mContext, LockModule lockModule, OperationType operationType, OnConnStateListener onConnStateListener);

    /**
     * 断开连接
     *
     * @param mac
     */
    void disConnect(String mac);

    void setOnConnStateListener(OnConnStateListener onConnStateListener);

    /**
     * 发送密码
     *
     * @param secret
     */
    void sendPassword(String mac, String secret);

    /**
     * Same operation as the two-argument form, but the caller supplies the serverId and
     * characterId bytes.
     */
    void sendPassword(String mac, String secret, byte serverId, byte characterId);

    /**
     * 读温湿度历史记录数据
     */
    void readHTSensorData(String mac, OnReceiveHTDataListener historyDataListener);

    void readHTSensorData(String mac, byte serverId, byte characterId, OnReceiveHTDataListener historyDataListener);

    /**
     * 设置温度单位
     *
     * @param isCelsius 当前温度单位是不是摄氏温度
     */
    void setTemperatureUnit(String mac, boolean isCelsius, OnSetTemperatureUnitListener temperatureUnitListener);

    void setTemperatureUnit(String mac, boolean isCelsius, byte serverId, byte characterId, OnSetTemperatureUnitListener temperatureUnitListener);

    /**
     * 设置温度触发报警值
     */
    void setHTWarnSetting(String mac,
                          int tpLow, int tpHigh,
                          int huLow, int huHigh,
                          OnSetHTTriggerAlarmListener onSetHTTriggerAlarmListener);

    /**
     * The lower and upper temperature limits, then the lower and upper humidity limits, each in
     * hundredths.
     */
    void setHTWarnSetting(String mac, byte serverId, byte characterId,
                          int tpLow, int tpHigh,
                          int huLow, int huHigh,
                          OnSetHTTriggerAlarmListener onSetHTTriggerAlarmListener);


    void initOperaState();


    /**
     * bin holds the whole firmware image. Start, integer progress and the final success or failure
     * are reported through OnFirmwareUpgradeListener, not through a return value.
     */
    void firmwareUpgrade(String mac, byte[] bin, OperationType operationType, OnFirmwareUpgradeListener onFirmwareUpgradeListener);

    void firmwareUpgrade(String mac, byte[] bin, OperationType operationType, byte serverId, byte characterId, OnFirmwareUpgradeListener onFirmwareUpgradeListener);

    /**
     * The values read come back in a single OnReadConfigListener.readConfig call.
     */
    void readConfig(String mac, OnReadConfigListener onReadConfigListener);

    void readConfig(String mac, byte serverId, byte characterId, OnReadConfigListener onReadConfigListener);


    /**
     * The outcome arrives as onModifyResult(success, mac), the same listener type that reset and
     * readDeviceInfo use.
     */
    void setOpenHistoryDataStore(String mac, boolean enable, OnModifyConfigurationListener onModifyConfigurationListener);

    void setOpenHistoryDataStore(String mac, boolean enable, byte serverId, byte characterId, OnModifyConfigurationListener onModifyConfigurationListener);


    void reset(String mac, OnModifyConfigurationListener onModifyConfigurationListener);

    void reset(String mac, byte serverId, byte characterId, OnModifyConfigurationListener onModifyConfigurationListener);

    /**
     * Reports through OnModifyConfigurationListener and, unlike the other operations, has no
     * serverId/characterId overload.
     */
    void readDeviceInfo(String mac, OnModifyConfigurationListener onModifyConfigurationListener);

}
