package com.valnora.minewtoolsKit.interfaces.outside;

import com.valnora.minewtoolsKit.bean.DeviceInfo;
import com.valnora.minewtoolsKit.enums.ConnectionState;

/**
 * 连接锁的时候的状态
 */
public interface OnConnStateListener {

    /**
     * @param macAddress            蓝牙地址
     * @param prevConnectionState   之前的连接状态
     * @param currentConnectionState 当前连接状态
     * @param success               当前操作是否成功
     * @param errorMsg              指令执行的错误信息
     */
    void onOperaLockState(String macAddress, ConnectionState prevConnectionState, ConnectionState currentConnectionState, boolean success, String errorMsg);

    /**
     * Delivers device information read after connecting.
     */
    void onReadLockInfo(DeviceInfo deviceInfo);

}
