/*
 * Connects to a Bluetooth LE lock or sensor, retrying a dropped link, and enables notifications.
 * It then runs a random-challenge authentication and sends the command chosen by the operation
 * type. The outcome goes to listener callbacks, and most paths then disconnect. Requests and
 * replies are paired through a per-address state code in connectionStateMap: each request method
 * stores a state and writes through SensorOperate, and onCharacterChanged parses the next
 * notification by the stored state. Replies carry their payload from byte 12 on; it is decrypted
 * with AESUtil when byte 0 is 0x18, and in most branches a last byte of 0x00 means success. The
 * operation kind, current module, retry counter, timeout flag and listeners are single fields
 * shared by all addresses, while the maps are keyed by MAC address. initOperaState has to run
 * before connect to arm the 10-second connect timeout. Many listener calls are posted to a
 * Handler, but several are made directly on the Bluetooth callback thread.
 */
package com.valnora.minewtoolsKit.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.valnora.minewtoolsKit.bean.DeviceInfo;
import com.valnora.minewtoolsKit.bean.HTHistoryData;
import com.valnora.minewtoolsKit.bean.LockModule;
import com.valnora.minewtoolsKit.config.UUIDConfig;
import com.valnora.minewtoolsKit.enums.ConnectionState;
import com.valnora.minewtoolsKit.enums.OperationType;
import com.valnora.minewtoolsKit.interfaces.inside.BluetoothListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnConnCallback;
import com.valnora.minewtoolsKit.interfaces.outside.OnConnStateListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnFirmwareUpgradeListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnModifyConfigurationListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnReadConfigListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnReceiveHTDataListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnSetHTTriggerAlarmListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnSetTemperatureUnitListener;
import com.valnora.minewtoolsKit.utils.AESUtil;
import com.valnora.minewtoolsKit.utils.LogUtil;
import com.valnora.minewtoolsKit.utils.SensorEncryptUtil;
import com.valnora.minewtoolsKit.utils.SensorUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Implements both the caller-facing OnConnCallback requests and the BluetoothListener callbacks
 * that BaseBleManager invokes, so one object issues commands and also receives their GATT results.
 */
class ConnLockManager implements OnConnCallback, BluetoothListener {

    private final String TAG = "ConnLockManager";

    /**
     * Per-address protocol states kept in connectionStateMap. onCharacterChanged uses the stored
     * value to decide how to parse the next notification, and onCharacterWrite uses
     * STATE_OTA_UPGRADE to report progress.
     */
    private final int STATE_CONNECTING = 1;

    private final int STATE_CONNECTED = 2;

    private final int STATE_DISCONNECTED = -1;

    private final int STATE_CONNECT_FAIL = -2;

    /**
     * Set once the challenge is about to be written in onServiceDiscover; the lock's next
     * notification is then treated as the authentication reply.
     */
    private final int STATE_CONNECT_AUTH = 3;

    /**
     * Set by sendPassword; the reply's last payload byte decides whether the link becomes fully
     * connected.
     */
    private final int STATE_VERIFYING_PASSWORD = 4;

    private final int STATE_CONNECT_COMPLETE = 5;

    private final int STATE_READ_HT_DATA = 6;

    private final int STATE_OTA_UPGRADE = 7;

    private final int STATE_SET_TEMPERATURE_UNIT = 8;

    private final int STATE_SET_HT_TRIGGER_ALARM = 9;

    private final int STATE_READ_CONFIG_INFO = 10;

    private final int STATE_READ_DEVICE_INFO = 11;

    private final int STATE_HISTORY_DATA_STORE = 12;

    private final int STATE_RESET = 13;

    private final int STATE_OPEN_LOCK = 14;

    private final int STATE_SHUT_DOWN = 15;

    /**
     * Keyed by MAC address. connect records the module here, and onCharacterChanged drops any
     * notification whose address has no entry.
     */
    private HashMap<String, LockModule> connectionMap; // 正在连接的

    /**
     * Supplied by the constructor and shared with its owner. It is filled by setSensorConnected
     * after a successful password check and cleared per address by disconnectSensor.
     */
    private volatile HashMap<String, LockModule> connectedMap; // 连接完成

    private BaseBleManager mBaseBleManager; // 系统蓝牙连接对象

    /**
     * Maps a MAC address to one of the STATE_* codes. A missing entry makes onCharacterWrite and
     * onCharacterChanged ignore that device.
     */
    private HashMap<String,Integer> connectionStateMap; // 连接状态

    /**
     * Runs the posted listener callbacks, the follow-up command after authentication and both
     * 10-second timers.
     */
    private Handler mHandler;

    /**
     * Outcome of the last device command. connect resets it to false, the reply branches set it,
     * and it is passed along in Disconnect reports. On the OTA2 drop path a true value suppresses
     * upgradeFailed.
     */
    private boolean operateResult=false;

    /**
     * Per-address listeners for reset, read-device-info and history-store requests. An entry is
     * removed on teardown, or when a reset, read-device-info or shut-down reply is handled.
     */
    private HashMap<String,OnModifyConfigurationListener> modifyConfigurationListenerMap;

    private OnConnStateListener mOnConnStateListener;

    private OnReceiveHTDataListener mOnReceiveHTDataListener;

    private OnFirmwareUpgradeListener mOnFirmwareUpgradeListener;

    private OnSetTemperatureUnitListener mOnSetTemperatureUnitListener;

    private OnSetHTTriggerAlarmListener mOnSetHTTriggerAlarmListener;

    private OnReadConfigListener mOnReadConfigListener;

    /**
     * Numeric value of the current OperationType, shared by all addresses. It selects the command
     * sent after authentication, the label of a timeout report, and whether a dropped link is
     * retried.
     */
    private int mOperaState;
    OperationType currOperationType;

    /**
     * Module from the latest connect call. Reconnects reuse it, and both timeout runnables report
     * against its address and then set it to null.
     */
    private LockModule currLockModule;
    /**
     * Kept so that a dropped link can be reconnected with the same context.
     */
    Context context;
    /**
     * Set by timeoutRunnable; once it is true, a dropped link is no longer retried.
     */
    boolean connTimeOut=false;
    /**
     * Attempt counter: initOperaState resets it to 1, each retry adds 1, and retrying stops once
     * it reaches 6.
     */
    int connTimes=1;

    /**
     * connectedMap is the caller's own map, so connections completed here are visible to the
     * owner. new Handler() binds to the Looper of the thread running this constructor, which must
     * have one.
     */
    ConnLockManager(HashMap<String, LockModule> connectedMap) {
        mBaseBleManager = BaseBleManager.getInstance();
        connectionStateMap = new HashMap<>();
        connectionMap = new HashMap<>();
        modifyConfigurationListenerMap = new HashMap<>();
        this.connectedMap = connectedMap;
        mHandler = new Handler();
    }

    /**
     * Starts a new operation window by resetting the retry counter and timeout flag and posting
     * timeoutRunnable for 10000 ms. connect does neither, so without this call retries are bounded
     * only by connTimes and no connect timeout fires.
     */
    @Override
    public void initOperaState(){
        connTimes=1;
        connTimeOut = false;
        mHandler.postDelayed(timeoutRunnable,10000);
    }

    /**
     * Fires 10 s after initOperaState unless onServiceDiscover succeeded or the retry logic gave
     * up, since both remove it. It blocks further retries. For open-lock, reset, read-device, OTA1
     * and shut-down it disconnects with a Time_Out detail state and the operation's label as text;
     * for any other type it only sets the flag and clears currLockModule.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            connTimeOut = true;
            if (currLockModule!=null){
                Log.e(TAG, "execute cd runnable in 10s");
                if (mOperaState == OperationType.OPERA_OPEN_LOCK.getOperaValue()) {
                    setSensorDisConnect(currLockModule.getMacAddress(),
                            ConnectionState.DeviceLinkStatus_Time_Out,false,"OPERA_OPEN_LOCK");
                }else if (mOperaState == OperationType.OPERA_RESET.getOperaValue()){
                    setSensorDisConnect(currLockModule.getMacAddress(),
                            ConnectionState.DeviceLinkStatus_Time_Out,false,"OPERA_RESET");
                }else if (mOperaState == OperationType.OPERA_READ_DEVICE.getOperaValue()){
                    setSensorDisConnect(currLockModule.getMacAddress(),
                            ConnectionState.DeviceLinkStatus_Time_Out,false,"OPERA_READ_DEVICE");
                }else if (mOperaState == OperationType.OPERA_OTA1.getOperaValue()){
                    setSensorDisConnect(currLockModule.getMacAddress(),
                            ConnectionState.DeviceLinkStatus_Time_Out,false,"OPERA_OTA");
                }else if (mOperaState == OperationType.OPERA_SHUT_DOWM.getOperaValue()){
                    setSensorDisConnect(currLockModule.getMacAddress(),
                            ConnectionState.DeviceLinkStatus_Time_Out,false,"OPERA_SHUT_DOWM");
                }

                currLockModule = null;
            }
        }
    };

    /**
     * Records the operation for the whole manager, marks the address CONNECTING, registers the
     * module, and asks BaseBleManager to connect with this object as GATT listener. It then
     * reports Connecting synchronously. Retries call it again with the stored values, which also
     * resets operateResult and reports Connecting once more.
     */
    @Override
    public void connect(Context context, LockModule lockModule, OperationType type, OnConnStateListener onConnStateListener) {
        this.context = context;
        operateResult = false;
        currLockModule = lockModule;
        currOperationType = type;
        mOperaState = type.getOperaValue();
        connectionStateMap.put(lockModule.getMacAddress(), STATE_CONNECTING);
        connectionMap.put(lockModule.getMacAddress(), lockModule);
        mBaseBleManager.connectToDevice(context, lockModule.getMacAddress(), this);
        Log.e(TAG, "ConnLockManager 发起连接");
        mOnConnStateListener = onConnStateListener;
        if (mOnConnStateListener != null) {
            mOnConnStateListener.onOperaLockState(lockModule.getMacAddress(),
                    ConnectionState.DeviceLinkStatus_Connecting,
                    ConnectionState.DeviceLinkStatus_Connecting,false,"");
        }
    }

    @Override
    public void disConnect(String macAddress) {
        Log.e(TAG, "disConnect " + macAddress);
        disconnectSensor(macAddress);
    }

    @Override
    public void setOnConnStateListener(OnConnStateListener onConnStateListener) {
        mOnConnStateListener = onConnStateListener;
    }

    /**
     * Called on GATT link changes. A successful connect starts service discovery. A disconnect or
     * any non-success status is retried while attempts remain; otherwise the operation is reported
     * as failed and the address is torn down.
     */
    @Override
    public void onConnectStateChange(final BluetoothGatt gatt, final int status, int newState) {
        final String address = gatt.getDevice().getAddress();
        Log.e(TAG, "connectStateChange " + address + " status: " + status + " newState: " + newState);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // The Connected report is posted to the Handler, while service discovery starts
                // straight away on the callback thread.
                connectionStateMap.put(address, STATE_CONNECTED);
                if (mOnConnStateListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mOnConnStateListener.onOperaLockState(address,
                                    ConnectionState.DeviceLinkStatus_Connected,
                                    ConnectionState.DeviceLinkStatus_Connected,false,"");
                        }
                    });
                }
                // The discovery result arrives in onServiceDiscover, which goes on to notification
                // setup and authentication.
                gatt.discoverServices();
                Log.e(TAG, "connectStateChange 连接成功");
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) { // 断开连接
                Log.e(TAG, "connectStateChange connect " + address + " 连接失败1 failed");
                // 未超时且重连次数未满时重连，OTA2 阶段不重连
                if (!connTimeOut && (connTimes < 6) && (mOperaState != OperationType.OPERA_OTA2.getOperaValue())){
                    // Retry trace: initOperaState sets 1, and failures seen with connTimes 1
                    // through 5 each retry and raise it, to 6 at most. So a sixth failure gives
                    // up, five retries in all, unless the timeout or the OTA2 rule stops them
                    // earlier.
                    connTimes+=1;
                    // Clearing the old link and maps first lets connect start from an empty
                    // per-address state. The retry reuses the context, module, type and listener
                    // saved by the earlier connect.
                    disconnectSensor(address);
                    connect(context,currLockModule,currOperationType,mOnConnStateListener);
                    Log.e(TAG, "connectStateChange 连接失败1 重连 mOperaState "+
                            mOperaState + " connTimes " + connTimes + " connTimeOut "+ connTimeOut);
                    return;
                }else {
                    // The operation is over, so the pending connect timeout is cancelled;
                    // otherwise it could later send a second, Time_Out report.
                    mHandler.removeCallbacks(timeoutRunnable);
                    Log.e(TAG, "connectStateChange 连接失败1 不重连 mOperaState "+
                            mOperaState + " connTimes " + connTimes + " connTimeOut "+ connTimeOut);
                    // These reports call mOnConnStateListener without a null check. Each names the
                    // operation in progress together with operateResult and an error text, and an
                    // operation type outside these branches gets no specific report.
                    if (mOperaState == OperationType.OPERA_RESET.getOperaValue()){
                        mOnConnStateListener.onOperaLockState(address,
                                ConnectionState.DeviceLinkStatus_Disconnect,
                                ConnectionState.DeviceLinkStatus_Reset, operateResult,",error：");
                    }else if (mOperaState == OperationType.OPERA_READ_DEVICE.getOperaValue()){
                        mOnConnStateListener.onOperaLockState(address,
                                ConnectionState.DeviceLinkStatus_Disconnect,
                                ConnectionState.DeviceLinkStatus_Read_Device_Info,operateResult,",error：");
                    }else if (mOperaState == OperationType.OPERA_OPEN_LOCK.getOperaValue()){
                        mOnConnStateListener.onOperaLockState(address,
                                ConnectionState.DeviceLinkStatus_Disconnect,
                                ConnectionState.DeviceLinkStatus_OpenLock,operateResult,",error：");
                    }else if (mOperaState == OperationType.OPERA_OTA1.getOperaValue()){
                        mOnConnStateListener.onOperaLockState(address,
                                ConnectionState.DeviceLinkStatus_Disconnect,
                                ConnectionState.DeviceLinkStatus_OTA,operateResult,",error：");
                    }else if (mOperaState == OperationType.OPERA_SHUT_DOWM.getOperaValue()){
                        mOnConnStateListener.onOperaLockState(address,
                                ConnectionState.DeviceLinkStatus_Disconnect,
                                ConnectionState.DeviceLinkStatus_Shut_Dowm,operateResult,",error：");
                    }else if (mOperaState == OperationType.OPERA_OTA2.getOperaValue()){
                        // During OTA2 no reconnect is made. A drop counts as failure only when
                        // operateResult is false, so a link that drops after a success reply in
                        // STATE_OTA_UPGRADE is not reported as failed.
                        if (!operateResult){
                            mOnFirmwareUpgradeListener.upgradeFailed();
                        }
                    }
                    // Tears the address down and posts one more Disconnect report, this time with
                    // a null detail state.
                    setSensorDisConnect(address, null,false,"");
                }
            }
        } else {
            // A non-success status follows the same retry-or-give-up policy as a clean disconnect.
            Log.e(TAG, "connectStateChange connect " + address + " 连接失败2 failed");
            if (!connTimeOut && connTimes < 6 && mOperaState != OperationType.OPERA_OTA2.getOperaValue()){
                connTimes+=1;
                disconnectSensor(address);
                connect(context,currLockModule,currOperationType,mOnConnStateListener);
                Log.e(TAG, "connectStateChange 连接失败2 重连 mOperaState "+ mOperaState + " connTimes "
                        + connTimes + " connTimeOut "+ connTimeOut);
                return;
            }else {
                mHandler.removeCallbacks(timeoutRunnable);
                Log.e(TAG, "connectStateChange 连接失败2 重连 mOperaState "+ mOperaState + " connTimes " + connTimes + " connTimeOut "+ connTimeOut);
                if (mOperaState == OperationType.OPERA_RESET.getOperaValue()){
                    mOnConnStateListener.onOperaLockState(address,
                            ConnectionState.DeviceLinkStatus_Disconnect,
                            ConnectionState.DeviceLinkStatus_Reset, operateResult,",error：");
                }else if (mOperaState == OperationType.OPERA_READ_DEVICE.getOperaValue()){
                    mOnConnStateListener.onOperaLockState(address,
                            ConnectionState.DeviceLinkStatus_Disconnect,
                            ConnectionState.DeviceLinkStatus_Read_Device_Info,operateResult,",error：");
                }else if (mOperaState == OperationType.OPERA_OPEN_LOCK.getOperaValue()){
                    mOnConnStateListener.onOperaLockState(address,
                            ConnectionState.DeviceLinkStatus_Disconnect,
                            ConnectionState.DeviceLinkStatus_OpenLock, operateResult,",error：");
                }else if (mOperaState == OperationType.OPERA_SHUT_DOWM.getOperaValue()){
                    mOnConnStateListener.onOperaLockState(address,
                            ConnectionState.DeviceLinkStatus_Disconnect,
                            ConnectionState.DeviceLinkStatus_Shut_Dowm, operateResult,",error：");
                }

                else if (mOperaState == OperationType.OPERA_OTA1.getOperaValue()){
                    mOnConnStateListener.onOperaLockState(address,
                            ConnectionState.DeviceLinkStatus_Disconnect,
                            ConnectionState.DeviceLinkStatus_OTA,operateResult,",error：");
                }else if (mOperaState == OperationType.OPERA_OTA2.getOperaValue()){
                    if (!operateResult){
                        mOnFirmwareUpgradeListener.upgradeFailed();
                    }
                }
                setSensorDisConnect(address, null, false,"");
            }
        }
    }

    @Override
    public void onServiceDiscover(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A missing service or characteristic ends the attempt immediately, before the connect
            // timeout is cancelled.
            BluetoothGattService service = gatt.getService(UUIDConfig.serviceUUID);
            BluetoothGattCharacteristic characteristic = service == null ? null :
                    service.getCharacteristic(UUIDConfig.characteristicUUID);
            if (characteristic == null) {
                setSensorDisConnect(gatt.getDevice().getAddress(), null,false,"");
                return;
            }
            // Notifications have to be enabled both locally and through the descriptor write on
            // the device, otherwise the replies parsed in onCharacterChanged do not arrive. If the
            // descriptor is absent, only the local switch is set.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDConfig.COMMON);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                BaseBleManager.getInstance().writeDescriptor(gatt.getDevice().getAddress(),
                        UUIDConfig.serviceUUID, UUIDConfig.characteristicUUID,
                        UUIDConfig.COMMON,BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            // Set before the challenge is written, so the lock's first notification is parsed as
            // the authentication reply.
            connectionStateMap.put(gatt.getDevice().getAddress(), STATE_CONNECT_AUTH);
            /**
             * 生成认证数据
             */

            byte[] b8 = new byte[8];
            // The challenge is 8 random bytes from nextInt(128), so each lies in 0..127. Every
            // byte is kept both for the outgoing frame and as ivBytes[0..7] for the later IV
            // derivation.
            Random random = new SecureRandom();
            for (int i = 0; i < b8.length; i++) {
                byte temp = (byte) random.nextInt(128);
                b8[i] = temp;
                ivBytes[i] = temp;
            }
            Log.e(TAG, "开始认证  onServiceDiscoverSensorSend: ivB:" + Arrays.toString(ivBytes));
            // SensorOperate.createAuthData builds the written frame from the challenge.
            BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                    UUIDConfig.serviceUUID, UUIDConfig.characteristicUUID,
                    SensorOperate.createAuthData(b8));
            // Discovery has finished, so the connect timeout is cancelled. From here on only the
            // open-lock timer bounds a wait, and only for open-lock operations.
            mHandler.removeCallbacks(timeoutRunnable);
        } else {
            // Failed discovery marks the address disconnected, then tears it down and reports a
            // null detail state.
            connectionStateMap.put(gatt.getDevice().getAddress(), STATE_DISCONNECTED);
            setSensorDisConnect(gatt.getDevice().getAddress(), null,false,"");
        }
    }

    /**
     * Bytes 0..7 hold the challenge sent in onServiceDiscover, and bytes 8..15 the lock's random
     * bytes copied after a passed check. Only bytes 0..3 feed the derived IV, and the array is
     * shared by all addresses.
     */
    private byte[] ivBytes = new byte[16]; // 总向量

    @Override
    public void onCharacterWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        final byte[] value = characteristic.getValue();
        Log.e(TAG, "onCharacterWrite SensorSend: status: " + status + " " + Arrays.toString(value) + "value.length: " + value.length);
        // Writes for addresses that have no state, for example after disconnectSensor has run, are
        // ignored.
        Integer state = connectionStateMap.get(gatt.getDevice().getAddress());
        if (state == null) {
            return;
        }
        if (state == STATE_OTA_UPGRADE && mOnFirmwareUpgradeListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        //操作响应
                        byte[] packageTotal = new byte[4];
                        // Bytes 1..4 of the written OTA packet carry the package total and the
                        // current index, two bytes each, and updateProgress decodes them.
                        System.arraycopy(value, 1, packageTotal, 0, packageTotal.length);
                        // Example: index 50 of total 100 gives 0.5, times 100 is 50.0, reported as
                        // 50. The int cast truncates, so index 1 of 3 reports 33.
                        float progress = updateProgress(packageTotal) * 100;
                        int p = (int) progress;
                        Log.e(TAG, "SensorSend: send upgrade package progress is : " + p);
                        mOnFirmwareUpgradeListener.updateProgress(p);
                    } else {
                        mOnFirmwareUpgradeListener.upgradeFailed();
                    }
                }
            });

        }
    }

    /**
     * 更新OTA升级进度
     *
     * @param packageNumber 数据包数目
     */
    private float updateProgress(byte[] packageNumber) {
        Log.e(TAG, "SensorSend updateProgress: " + Arrays.toString(packageNumber));
        String[] hexStr = new String[4];
        // Each byte becomes hex text. A negative byte such as -1 gives ffffffff from toHexString,
        // which is why only the last two digits are kept below.
        for (int i = 0; i < packageNumber.length; i++) {
            String tem = Integer.toHexString(packageNumber[i]);
            if (tem.length() < 2) {
                tem = "0" + tem;
            }
            hexStr[i] = tem;
        }
        // Bytes 0-1 form the big-endian total and bytes 2-3 the index. Example:
        // {0x00,0x64,0x00,0x32} gives total 0064 = 100 and index 0032 = 50.
        String total = hexStr[0].substring(hexStr[0].length() - 2) + hexStr[1].substring(hexStr[1].length() - 2);
        String index = hexStr[2].substring(hexStr[2].length() - 2) + hexStr[3].substring(hexStr[3].length() - 2);
        int t = Integer.parseInt(total, 16);
        int i = Integer.parseInt(index, 16);
        LogUtil.e(total + " " + index);
        LogUtil.e(t + " " + i);
        // Float division, so a zero total yields infinity or NaN rather than an exception.
        return i * 1.0f / t;
    }

    @Override
    public void onCharacterRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.e(TAG, "onCharacterRead " + Arrays.toString(characteristic.getValue()));
    }

    @Override
    public void onCharacterChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        final String address = gatt.getDevice().getAddress();
        LockModule lockModule = connectionMap.get(address);
        Log.e(TAG, "onCharacterChanged SensorSend:原始数据" + Arrays.toString(value));

        Integer state = connectionStateMap.get(address);
        // Both lookups fail once disconnectSensor has run, so notifications arriving after a
        // teardown are dropped.
        if (state == null || lockModule == null) {
            return;
        }

        if (state == STATE_CONNECT_AUTH) {
            /**
             * 认证
             */
            byte[] dealData = SensorOperate.moveChar(value); // 解密处理后的数据
            byte[] lockRandom = new byte[8];
            byte[] signData = new byte[8];
            // The processed reply holds the lock's 8 random bytes followed by its 8-byte signature
            // of them.
            System.arraycopy(dealData, 0, lockRandom, 0, 8);
            System.arraycopy(dealData, 8, signData, 0, 8);
            byte[] expectedSign = SensorEncryptUtil.performCBC8(lockRandom); // 0-7 解密并加密的签名数据（对比数据）

            // Compares the first expectedSign.length / 2 bytes of the computed signature with
            // signData; a single differing byte fails authentication.
            boolean isAuth = true;
            for (int i = 0; i < expectedSign.length / 2; i++) {
                if (expectedSign[i] != signData[i]) {
                    isAuth = false;
                    break;
                }
            }

            if (isAuth) {
                Log.e(TAG, "onCharacterChanged SensorSend :" + Arrays.toString(lockRandom)); // 加密后的来源数据
                Log.e(TAG, "onCharacterChanged SensorSend deal ori:" + Arrays.toString(signData)); // 解密签名数据
                Log.e(TAG, "onCharacterChanged SensorSend deal ori:" + Arrays.toString(expectedSign)); // 计算的签名数据（用于对比）
                // The follow-up command, chosen by mOperaState, is posted to the Handler. It is
                // skipped entirely when no connection listener is set, although the IV below is
                // still derived.
                if (mOnConnStateListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Open lock writes a fixed 8-byte command and moves the address to
                            // STATE_OPEN_LOCK so the reply is routed there. It also arms
                            // openLockRunnable to bound the wait to 10 s.
                            if (mOperaState == OperationType.OPERA_OPEN_LOCK.getOperaValue()) {
                                Log.e(TAG, "发送开锁指令");
                                byte[] mdu = new byte[]{0x07,0x00,0x02,0x00,0x00,0x00,-1,-1};
                                SensorOperate.openLock(address, mdu);
                                connectionStateMap.put(address, STATE_OPEN_LOCK);
                                mHandler.postDelayed(openLockRunnable,10000);
                            }else if (mOperaState == OperationType.OPERA_OTA1.getOperaValue()){
                                mOnConnStateListener.onOperaLockState(address,
                                        ConnectionState.DeviceLinkStatus_Connected,
                                        ConnectionState.DeviceLinkStatus_OTA, false,"");
                                Log.e("request_ota", "onUpdateConnState ");
                            }else if (mOperaState == OperationType.OPERA_RESET.getOperaValue()){
                                SensorOperate.reset(address);
                                connectionStateMap.put(gatt.getDevice().getAddress(), STATE_RESET);
                                Log.e(TAG, "发送恢复出厂指令");
                            }else if (mOperaState == OperationType.OPERA_READ_DEVICE.getOperaValue()){
                                SensorOperate.readDeviceInfo(address);
                                connectionStateMap.put(gatt.getDevice().getAddress(), STATE_READ_DEVICE_INFO);
                                Log.e(TAG, "发送读取设备信息指令");
                            }else if (mOperaState == OperationType.OPERA_SHUT_DOWM.getOperaValue()){
                                SensorOperate.shutDownDevice(address);
                                connectionStateMap.put(gatt.getDevice().getAddress(), STATE_SHUT_DOWN);
                            }
                        }
                    });
                }
                // IV derivation: the lock's random bytes fill ivBytes[8..15], and the first four
                // challenge bytes are run through performCBC8. The result goes into the static
                // AESUtil.ivBytes, which is one value for every connection.
                System.arraycopy(dealData, 0, ivBytes, 8, 8);
                byte[] ivSeed = new byte[4];
                System.arraycopy(ivBytes, 0, ivSeed, 0, ivSeed.length);

                Log.e(TAG, "onCharacterChanged SensorSend 总向量值为：ivB:" + Arrays.toString(ivSeed));
                AESUtil.ivBytes = SensorEncryptUtil.performCBC8(ivSeed);
                Log.e(TAG, "onCharacterChanged SensorSend 总向量值为：new ivB:" + Arrays.toString(AESUtil.ivBytes));
            } else {
                // A signature mismatch disconnects with a null detail state, and no reconnect
                // follows.
                setSensorDisConnect(address, null,false,"");
                Log.e(TAG, "认证失败");
            }
        } else if (state == STATE_VERIFYING_PASSWORD) { // 密码验证
            byte[] endValue = new byte[value.length - 12];
            System.arraycopy(value, 12, endValue, 0, endValue.length);
            Log.e(TAG, "onCharacterChanged SensorSend 密码验证，解密，原数据：" + Arrays.toString(endValue));
            if (value[0] == 0x18){
                endValue = AESUtil.getInstance().decrypt(endValue);
            }
            Log.e(TAG, "onCharacterChanged SensorSend 密码验证，解密，后数据：" + Arrays.toString(endValue));
            if (endValue[endValue.length - 1] == 0x00) {
                Log.e(TAG, address + " password success! ");
                // Success makes the address fully connected and issues a device-info read at once.
                // That moves the state to STATE_READ_DEVICE_INFO, so the next notification is
                // parsed as device info.
                setSensorConnected(address);
                readDeviceInfo(address);
            } else {
                Log.e(TAG, "password error! disconnect " + address);
                // The teardown runs before the PasswordError report is posted, so by the time the
                // listener hears of it the address is already gone from all maps.
                disconnectSensor(address);
                if (mOnConnStateListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mOnConnStateListener.onOperaLockState(address,
                                    ConnectionState.DeviceLinkStatus_Disconnect,
                                    ConnectionState.DeviceLinkStatus_PasswordError,false,"");
                        }
                    });
                }
            }
        } else if (state == STATE_READ_HT_DATA) { //读取温湿度历史数据
            // Without a data listener the notification is dropped, and the state stays
            // STATE_READ_HT_DATA for later packets.
            if (mOnReceiveHTDataListener != null) {
                byte[] totalNum = new byte[4]; // 总大小
                System.arraycopy(value, 1, totalNum, 0, totalNum.length);
                String totalNumStr = SensorUtil.bytesToHexString(totalNum); // 总大小
                // Bytes 1..4 are read as hex: the first four digits give the packet count and the
                // last four the packet index. Example: 00 03 00 01 gives 00030001, so total 3 and
                // index 1.
                int totalLength = Integer.parseInt(totalNumStr.substring(0, 4), 16);
                int index = Integer.parseInt(totalNumStr.substring(4, 8), 16);
                byte[] endValue = new byte[value.length - 12];
                System.arraycopy(value, 12, endValue, 0, endValue.length);
                if (value[0] == 0x18){
                    endValue = AESUtil.getInstance().decrypt(endValue);
                }
                // Byte 5 is the mdu's length and 12: the zero fill after it holds no records.
                endValue = Arrays.copyOf(endValue, (value[5] & 0xFF) - 12);
                Log.e(TAG, "onCharacterChanged SensorSend 读取HT，解密，"+ Arrays.toString(totalNum)+" "+Arrays.toString(endValue) + " *** "+index+" "+totalLength);
                Log.e(TAG, address + " SensorSend read HT history data success!");
                // The first packet has 16 bytes (2+4+4+6) in front of its records, and these are
                // dropped; later packets are passed whole. Example: a 40-byte first payload leaves
                // 24 bytes, which is three 8-byte records.
                if (index == 1) {
                    byte[] dealEndValue = new byte[endValue.length - 2 - 4 - 4 - 6];
                    System.arraycopy(endValue, 16, dealEndValue, 0, dealEndValue.length);
                    onNotifyHTHistoryData(address, dealEndValue, 1, totalLength);
                } else {
                    onNotifyHTHistoryData(address, endValue, index, totalLength);
                }
            }
        } else if (state == STATE_OTA_UPGRADE) { // 固件升级
            byte[] endValue = new byte[value.length - 12];
            System.arraycopy(value, 12, endValue, 0, endValue.length);
            if (value[0] == 0x18){
                endValue = AESUtil.getInstance().decrypt(endValue);
            }
            Log.e(TAG, "onCharacterChanged SensorSend 固件升级，完成后mdu数据："+Arrays.toString(endValue));
            // The last payload byte is the upgrade result, where 0x00 means success.
            byte b = endValue[endValue.length - 1];
            if (b == 0x00) {
                Log.e(TAG, address + " SensorSend firmware upgrade success!");
                // Setting operateResult to true keeps the OTA2 drop path in onConnectStateChange
                // from also reporting upgradeFailed. These listener calls run directly on the
                // callback thread and call both listeners without a null check.
                operateResult = true;
                mOnConnStateListener.onOperaLockState(address,
                        ConnectionState.DeviceLinkStatus_Disconnect,
                        ConnectionState.DeviceLinkStatus_OTA,operateResult,"");
                mOnFirmwareUpgradeListener.upgradeSuccess();
            } else {
                Log.e(TAG, address + " SensorSend firmware upgrade failed!");
                operateResult = false;
                mOnConnStateListener.onOperaLockState(address,
                        ConnectionState.DeviceLinkStatus_Disconnect,
                        ConnectionState.DeviceLinkStatus_OTA,operateResult,"");
                mOnFirmwareUpgradeListener.upgradeFailed();
            }
            // In both cases the link is dropped afterwards on the Handler, with a Disconnect
            // report whose detail state is null.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSensorDisConnect(address, null,false,"");
                    Log.e(TAG, "升级后断开");
                }
            });
            Log.e("firmwareUpgrade", Thread.currentThread().getName() + " upgrade complete!");
        } else if (state == STATE_SET_TEMPERATURE_UNIT) { // 设置温度单位
            byte[] endValue = new byte[value.length - 12];
            System.arraycopy(value, 12, endValue, 0, endValue.length);
            if (value[0] == 0x18){
                endValue = AESUtil.getInstance().decrypt(endValue);
            }
            Log.e(TAG, "onCharacterChanged SensorSend 设置温度单位："+Arrays.toString(endValue));
            final byte b = endValue[endValue.length - 1];
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On success the link is torn down before the success callback, without any
                    // Disconnect report; on failure the link stays open.
                    if (b == 0x00) {
                        disconnectSensor(address);
                        Log.e(TAG, address + " SensorSend set temp unit success!");
                        if (mOnSetTemperatureUnitListener != null) {
                            mOnSetTemperatureUnitListener.onSetTemperatureUnitSuccess();
                        }
                    } else {
                        Log.e(TAG, address + " SensorSend set temp unit failed!");
                        if (mOnSetTemperatureUnitListener != null) {
                            mOnSetTemperatureUnitListener.onSetTemperatureUnitFailure();
                        }
                    }
                }
            });
        } else if (state == STATE_SET_HT_TRIGGER_ALARM) {
            byte[] endValue = new byte[value.length - 12];
            System.arraycopy(value, 12, endValue, 0, endValue.length);
            if (value[0] == 0x18){
                endValue = AESUtil.getInstance().decrypt(endValue);
            }
            Log.e(TAG, "onCharacterChanged SensorSend 设置温湿度触发报警："+Arrays.toString(endValue));
            final byte b = endValue[endValue.length - 1];
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Alarm replies never end the link, and with no listener set the result is
                    // simply discarded.
                    if (mOnSetHTTriggerAlarmListener == null) {
                        return;
                    }
                    if (b == 0x00) {
                        mOnSetHTTriggerAlarmListener.onSetHTTriggerAlarmSuccess();
                    } else {
                        mOnSetHTTriggerAlarmListener.onSetHTTriggerAlarmFailure();
                    }
                }
            });
        } else if (state == STATE_READ_CONFIG_INFO) {
            byte[] endValue = new byte[value.length - 12];
            System.arraycopy(value, 12, endValue, 0, endValue.length);
            if (value[0] == 0x18){
                endValue = AESUtil.getInstance().decrypt(endValue);
            }
            Log.e(TAG, "onCharacterChanged SensorSend read config info："+Arrays.toString(endValue));
            final byte b = endValue[endValue.length - 1];
            // Config layout: bytes 8..10 are the version parts, and four little-endian signed
            // shorts at 11, 13, 15 and 17 are stored as minimum and maximum temperature and
            // humidity. Byte 19 is the unit. Example: 0x34, 0xFE at 11..12 gives -460.
            if (b == 0x00) {
                lockModule.setVersion(endValue[8] + "." + endValue[9] + "." + endValue[10]);
                lockModule.setWarnMinTemperature(littleEndianShort(endValue, 11));
                lockModule.setWarnMaxTemperature(littleEndianShort(endValue, 13));
                lockModule.setWarnMinHumidity(littleEndianShort(endValue, 15));
                lockModule.setWarnMaxHumidity(littleEndianShort(endValue, 17));
                lockModule.setTemperatureUnit(endValue[19]);
            }
            // The values are stored on the module before posting, so the callback reads them back
            // from it, and a unit byte of 0 is passed as true. On a non-zero result the module is
            // left unchanged and no callback is made.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnReadConfigListener == null) {
                        return;
                    }
                    if (b == 0x00) {
                        mOnReadConfigListener.readConfig(address, lockModule.getVersion(),
                                lockModule.getWarnMinTemperature(), lockModule.getWarnMaxTemperature(),
                                lockModule.getWarnMinHumidity(), lockModule.getWarnMaxHumidity(),
                                lockModule.getTemperatureUnit() == 0);
                    }
                }
            });
        } else if (state == STATE_READ_DEVICE_INFO){ // 读取设备信息
            byte[] endValue = new byte[value.length - 12];
            System.arraycopy(value, 12, endValue, 0, endValue.length);
            if (value[0] == 0x18){
                endValue = AESUtil.getInstance().decrypt(endValue);
            }
            Log.e(TAG, "SensorSend read device info length: "+endValue.length+" result: "+Arrays.toString(endValue));
            final DeviceInfo deviceInfo = new DeviceInfo();
            // At least 13 payload bytes are needed: the name marker at 8, three version bytes at
            // 9..11 and a state byte at 12.
            if ((endValue!=null) && (endValue.length>=13)){
                operateResult = true;
                String deviceName = "";
                // Only the marker 0xA5 yields a name; any other value leaves it empty.
                if (endValue[8] == (byte)0xA5) {
                    deviceName = "SmartLock";
                }
                // The version parts are signed bytes, so 1, 2, 3 gives V1.2.3, while a byte of
                // 0x80 would print as -128.
                String version = "V"+endValue[9]+"."+endValue[10]+"."+endValue[11];
                String deviceState = String.valueOf(endValue[12]);
                // Only states 0, 1 and 2 are stored; any other value leaves the DeviceInfo state
                // unset.
                if (deviceState.equals("0")){
                    deviceInfo.setDeviceState(deviceState);
                }else if (deviceState.equals("1")){
                    deviceInfo.setDeviceState(deviceState);
                }else if (deviceState.equals("2")){
                    deviceInfo.setDeviceState(deviceState);
                }
                deviceInfo.setDeviceName(deviceName);
                deviceInfo.setAddress(address);
                deviceInfo.setVersion(version);
                deviceInfo.setReadState(operateResult);
                // Reported directly on the callback thread, with no null check on the listener. A
                // short payload instead reports a DeviceInfo whose read state is false and whose
                // other fields are unset.
                mOnConnStateListener.onReadLockInfo(deviceInfo);
            }else {
                operateResult = false;
                deviceInfo.setReadState(operateResult);
                mOnConnStateListener.onReadLockInfo(deviceInfo);
            }

            // The link is then closed without a Disconnect report. A listener registered by
            // readDeviceInfo(mac, listener) is removed below without being called.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    disconnectSensor(address);
                    Log.e(TAG, " DeviceLinkStatus_Read_Device_Info，断开连接");
                }
            });
            modifyConfigurationListenerMap.remove(address);
        }else if (state == STATE_HISTORY_DATA_STORE) {
                // History-store replies keep the link open and leave the listener registered. The
                // listener is looked up now and called later on the Handler, with true for a 0x00
                // result.
                byte[] endValue = new byte[value.length - 12];
                System.arraycopy(value, 12, endValue, 0, endValue.length);
                if (value[0] == 0x18){
                    endValue = AESUtil.getInstance().decrypt(endValue);
                }
                Log.e(TAG, "SensorSend history data store, length: "+endValue.length+" result: "+Arrays.toString(endValue));
                final byte b = endValue[endValue.length - 1];
                final OnModifyConfigurationListener listener = modifyConfigurationListenerMap.get(address);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onModifyResult(b == 0x00,"");
                        }
                    }
                });
        } else if (state == STATE_RESET){
            // The listener is fetched before its entry is removed below, so the posted callback
            // still reaches it with the text reset.
            final OnModifyConfigurationListener listener = modifyConfigurationListenerMap.get(address);
            byte[] endValue = new byte[value.length - 12];
            System.arraycopy(value, 12, endValue, 0, endValue.length);
            if (value[0] == 0x18){
                endValue = AESUtil.getInstance().decrypt(endValue);
            }
            Log.e(TAG, "SensorSend reset, length: "+endValue.length+" result: "+Arrays.toString(endValue));
            final byte b = endValue[endValue.length - 1];
            if (b==0x00){
                operateResult = true;
            }else {
                operateResult = false;
            }
            // This Reset report is made directly on the callback thread. The posted teardown then
            // adds a second Disconnect report, with a null detail state.
            mOnConnStateListener.onOperaLockState(address,
                    ConnectionState.DeviceLinkStatus_Disconnect,
                    ConnectionState.DeviceLinkStatus_Reset,operateResult,"");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onModifyResult(b == 0x00,"reset");
                    }
                    setSensorDisConnect(address, null,false,"");
                }
            });
            modifyConfigurationListenerMap.remove(address);
        }else if (state == STATE_OPEN_LOCK){
            byte[] endValue = new byte[value.length - 12];
                System.arraycopy(value, 12, endValue, 0, endValue.length);
            if (value[0] == 0x18){
                endValue = AESUtil.getInstance().decrypt(endValue);
            }
            Log.e(TAG, "SensorSend open lock, length: "+endValue.length+" result: "+Arrays.toString(endValue));
            final byte b = endValue[endValue.length - 1];
            // A first payload byte of 0x04 makes the same open command go out again and the wait
            // continue. openLockRunnable stays armed from the first send, so the 10 s bound still
            // covers these resends.
            final byte moduleCode = endValue[0];
            if (moduleCode == 0x04){
                Log.e(TAG, "ERROR  发送开锁指令");
                byte[] mdu = new byte[]{0x07,0x00,0x02,0x00,0x00,0x00,-1,-1};
                SensorOperate.openLock(address, mdu);
                connectionStateMap.put(address, STATE_OPEN_LOCK);
                return;
            }else {
                if (b==0x00){
                    operateResult = true;
                    mOnConnStateListener.onOperaLockState(address,
                            ConnectionState.DeviceLinkStatus_Disconnect,
                            ConnectionState.DeviceLinkStatus_OpenLock,operateResult,"");
                    Log.e(TAG,"open_state...2...DeviceLinkStatus_OpenLockSuccess");
                }else {
                    operateResult = false;
                    mOnConnStateListener.onOperaLockState(address,
                            ConnectionState.DeviceLinkStatus_Disconnect,
                            ConnectionState.DeviceLinkStatus_OpenLock,operateResult,"");
                    Log.e(TAG,"open_state...3...DeviceLinkStatus_OpenLockFail");
                }
                // A final answer cancels the open-lock timer, so it cannot report Time_Out
                // afterwards.
                mHandler.removeCallbacks(openLockRunnable);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSensorDisConnect(address, null,false,"");
                    Log.e(TAG, "开锁后断开");
                }
            });
        }else if (state == STATE_SHUT_DOWN){
            byte[] endValue = new byte[value.length - 12];
            System.arraycopy(value, 12, endValue, 0, endValue.length);
            if (value[0] == 0x18){
                endValue = AESUtil.getInstance().decrypt(endValue);
            }
            // Shut-down reports its result directly, then closes through disconnectSensor. So
            // unlike reset and open-lock, no second Disconnect report follows.
            final byte b = endValue[endValue.length - 1];
            if (b==0x00){
                operateResult = true;
            }else {
                operateResult = false;
            }
            Log.e(TAG, "DeviceLinkStatus_Shut_Dowm...operateResult.."+operateResult);
            mOnConnStateListener.onOperaLockState(address,
                    ConnectionState.DeviceLinkStatus_Disconnect,
                    ConnectionState.DeviceLinkStatus_Shut_Dowm,operateResult,"");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    disconnectSensor(address);
                    Log.e(TAG, " DeviceLinkStatus_Read_Device_Info，断开连接");
                }
            });
            modifyConfigurationListenerMap.remove(address);
        }

    }

    /**
     * Posted for 10 s when the open command is first sent. If no final open-lock reply removes it,
     * the current module's address is disconnected with a Time_Out detail state and the module is
     * cleared.
     */
    private Runnable openLockRunnable = new Runnable() {
        @Override
        public void run() {
            if (currLockModule!=null){
                setSensorDisConnect(currLockModule.getMacAddress(),
                        ConnectionState.DeviceLinkStatus_Time_Out,false,"OPERA_OPEN_LOCK");
                currLockModule = null;
            }
        }
    };

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.e(TAG, "onDescriptorWrite status: " + status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

    }

    /**
     * The state is set before sending, so the reply reaches the device-info branch, which reports
     * through onReadLockInfo and then disconnects.
     */
    public void readDeviceInfo(final String macAddress) {
        connectionStateMap.put(macAddress, STATE_READ_DEVICE_INFO);
        SensorOperate.readDeviceInfo(macAddress);
    }

    /**
     * This overload and the other id-less ones pass -1 for both serverId and characterId.
     */
    @Override
    public void sendPassword(final String macAddress, String password) {
        sendPassword(macAddress,password,(byte)-1,(byte)-1);
    }

    @Override
    public void sendPassword(String macAddress, String password, byte serverId, byte characterId) {
        // Unlike the other requests, the state is switched only after the password write has been
        // issued.
        SensorOperate.sendPassword(macAddress, password, serverId, characterId);
        connectionStateMap.put(macAddress, STATE_VERIFYING_PASSWORD);
    }

    @Override
    public void readHTSensorData(String macAddress, OnReceiveHTDataListener onReceiveHTDataListener) {
        readHTSensorData(macAddress,(byte)-1,(byte)-1,onReceiveHTDataListener);
    }

    @Override
    public void readHTSensorData(String macAddress, byte serverId, byte characterId, OnReceiveHTDataListener onReceiveHTDataListener) {
        // Only one HT data listener is kept for all addresses, so a later call replaces the
        // earlier one.
        connectionStateMap.put(macAddress, STATE_READ_HT_DATA);
        mOnReceiveHTDataListener = onReceiveHTDataListener;
        SensorOperate.readHTSensorData(macAddress, serverId,characterId);
    }

    @Override
    public void setTemperatureUnit(final String macAddress, boolean isCelsius, OnSetTemperatureUnitListener onSetTemperatureUnitListener) {
        setTemperatureUnit(macAddress,isCelsius,(byte) -1,(byte)-1,onSetTemperatureUnitListener);
    }

    @Override
    public void setTemperatureUnit(String macAddress, boolean isCelsius, byte serverId, byte characterId, OnSetTemperatureUnitListener onSetTemperatureUnitListener) {
        connectionStateMap.put(macAddress, STATE_SET_TEMPERATURE_UNIT);
        // One listener for all addresses; a success reply disconnects before calling it.
        mOnSetTemperatureUnitListener = onSetTemperatureUnitListener;
        SensorOperate.setTemperatureUnit(macAddress, isCelsius,serverId,characterId);
    }

    @Override
    public void setHTWarnSetting(String macAddress, int tpLow, int tpHigh, int huLow, int huHigh, OnSetHTTriggerAlarmListener onSetHTTriggerAlarmListener) {
        setHTWarnSetting(macAddress,(byte) -1,(byte) -1, tpLow, tpHigh, huLow, huHigh, onSetHTTriggerAlarmListener);
    }

    @Override
    public void setHTWarnSetting(String macAddress, byte serverId, byte characterId, int tpLow, int tpHigh, int huLow, int huHigh, OnSetHTTriggerAlarmListener onSetHTTriggerAlarmListener) {
        connectionStateMap.put(macAddress, STATE_SET_HT_TRIGGER_ALARM);
        // One listener for all addresses; the reply leaves the link open.
        mOnSetHTTriggerAlarmListener = onSetHTTriggerAlarmListener;
        SensorOperate.setHTWarnSetting(macAddress,serverId ,characterId,tpLow, tpHigh, huLow, huHigh);
    }

    @Override
    public void firmwareUpgrade(String macAddress, byte[] otaDatas, OperationType type, OnFirmwareUpgradeListener onFirmwareUpgradeListener) {
        firmwareUpgrade(macAddress,otaDatas, type, (byte)-1,(byte)-1, onFirmwareUpgradeListener);
    }

    @Override
    public void firmwareUpgrade(String macAddress, byte[] otaDatas, OperationType type, byte serverId, byte characterId, OnFirmwareUpgradeListener onFirmwareUpgradeListener) {
        // The type given here replaces the one from connect. When it is OTA2, dropped links are
        // not retried, and a drop without a success reply reports upgradeFailed.
        connectionStateMap.put(macAddress, STATE_OTA_UPGRADE);
        currOperationType = type;
        mOperaState = type.getOperaValue();
        mOnFirmwareUpgradeListener = onFirmwareUpgradeListener;
        // startUpgrade runs before any data is sent and is called without a null check on the
        // listener.
        mOnFirmwareUpgradeListener.startUpgrade();
        SensorOperate.firmwareUpgrade(macAddress, otaDatas, serverId, characterId);
    }

    @Override
    public void readConfig(String macAddress, OnReadConfigListener onReadConfigListener) {
        readConfig(macAddress,(byte)-1,(byte)-1, onReadConfigListener);
    }

    @Override
    public void readConfig(String macAddress, byte serverId, byte characterId, OnReadConfigListener onReadConfigListener) {
        // The reply fills the module's version, warning limits and unit before the listener is
        // called.
        connectionStateMap.put(macAddress, STATE_READ_CONFIG_INFO);
        mOnReadConfigListener = onReadConfigListener;
        SensorOperate.readConfigInfo(macAddress,serverId,characterId);
    }

    @Override
    public void setOpenHistoryDataStore(String macAddress, boolean open, OnModifyConfigurationListener listener) {
        setOpenHistoryDataStore(macAddress,open,(byte)-1,(byte)-1,listener);
    }

    @Override
    public void setOpenHistoryDataStore(String macAddress, boolean open, byte serverId, byte characterId, OnModifyConfigurationListener listener) {
        // The listener stays registered after the reply until the address is torn down.
        connectionStateMap.put(macAddress, STATE_HISTORY_DATA_STORE);
        modifyConfigurationListenerMap.put(macAddress, listener);
        SensorOperate.switchHistoryDataStore(macAddress, open,serverId,characterId);
    }

    @Override
    public void reset(String mac, OnModifyConfigurationListener listener) {
        Log.e(TAG, "reset "+mac);
        reset(mac,(byte)-1,(byte)-1,listener);
    }

    @Override
    public void reset(String mac, byte serverId, byte characterId, OnModifyConfigurationListener listener) {
        // A reset requested here and one sent after authentication both end in the STATE_RESET
        // branch. That branch reports, calls this listener and disconnects.
        connectionStateMap.put(mac, STATE_RESET);
        modifyConfigurationListenerMap.put(mac, listener);
        SensorOperate.reset(mac,serverId,characterId);
    }

    @Override
    public void readDeviceInfo(String mac, OnModifyConfigurationListener listener) {
        // The reply goes to onReadLockInfo on the connection listener; the listener stored here is
        // removed by that branch without being called.
        connectionStateMap.put(mac, STATE_READ_DEVICE_INFO);
        modifyConfigurationListenerMap.put(mac, listener);
        SensorOperate.readDeviceInfo(mac);
    }

    /**
     * Decodes a packet's 8-byte records into HTHistoryData and posts the list, with the packet
     * index and total, to the data listener.
     */
    private void onNotifyHTHistoryData(final String address, byte[] endValue, final int index, final int totalLength) {
        final List<HTHistoryData> tempHTHistory = new ArrayList<>();
        // With one packet and no records the empty list is posted straight away. An empty payload
        // in any other case gives the same result through the loop below, which then runs zero
        // times.
        if (totalLength == 1 && endValue.length == 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOnReceiveHTDataListener.receiverHTData(address, index, totalLength, tempHTHistory);
                }
            });
            return;
        }
        // Each record is 8 bytes, and a payload whose length is not a multiple of 8 makes the last
        // arraycopy throw.
        for (int i = 0; i < endValue.length; i += 8) {
            System.arraycopy(endValue, i, singleHt, 0, singleHt.length);
            // Bytes 0..3 of a record hold the time, bytes 4..5 the temperature and bytes 6..7 the
            // humidity.
            System.arraycopy(singleHt, 0, timeBytes, 0, 4);
            String result = "";
            // After SensorOperate.reverse, the time bytes are written as two hex digits each and
            // parsed as one base-16 number of seconds.
            SensorOperate.reverse(timeBytes);
            for (int m = 0; m < timeBytes.length; m++) {
                String hex = Integer.toHexString(timeBytes[m]);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                result += hex.substring(hex.length() - 2);
                LogUtil.e(result);
            }
            // Example: hex 00000e10 parses to 3600 seconds, which becomes 3600000 ms.
            long time = Long.parseLong(result, 16);
            time *= 1000; // seconds to milliseconds

            // Temperature and humidity are a signed whole part plus an unsigned fraction in
            // 256ths. Example: 0x19, 0x80 gives 25 + 128/256 = 25.5, and 0xFB, 0x80 gives -5 + 0.5
            // = -4.5.
            int temp1 = singleHt[4];
            float temp2 = (float) (singleHt[5] & 0xFF) / 256;
            float temperature = temp1 + temp2;

            int hum1 = singleHt[6];
            float hum2 = (float) (singleHt[7] & 0xFF) / 256;
            float humidity = hum1 + hum2;

            HTHistoryData htHistoryData = new HTHistoryData(address, humidity, temperature, time);
            tempHTHistory.add(htHistoryData);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnReceiveHTDataListener.receiverHTData(address, index, totalLength, tempHTHistory);
            }
        });
    }

    /**
     * Two bytes, low byte first as setHTWarnSetting writes them, read as a signed value.
     */
    private static short littleEndianShort(byte[] data, int index) {
        // The high byte keeps its sign through the shift. Example: 0x34 then 0xFE gives (-2 << 8)
        // | 0x34 = -512 | 52 = -460.
        return (short) ((data[index + 1] << 8) | (data[index] & 0xFF));
    }

    /**
     * Scratch buffers reused for every record. Each iteration overwrites them before reading, and
     * the decoded numbers go into a new HTHistoryData.
     */
    private byte[] singleHt = new byte[8];
    private byte[] timeBytes = new byte[4];

    /**
     * 设置传感器已连接
     *
     * @param address
     */
    private void setSensorConnected(final String address) {
        if (mOnConnStateListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOnConnStateListener.onOperaLockState(address,
                            ConnectionState.DeviceLinkStatus_Connect_Complete,
                            ConnectionState.DeviceLinkStatus_Connect_Complete,false,"");
                }
            });

        }
        connectionStateMap.put(address, STATE_CONNECT_COMPLETE);
        LockModule lockModule = connectionMap.get(address);
        connectedMap.put(address, lockModule);
    }

    /**
     * 设置传感器断开连接
     * @param address
     * @param connectionState
     */
    private void setSensorDisConnect(final String address, final ConnectionState connectionState, final boolean operaResult, final String result){
        // A null or empty address is ignored.
        if (TextUtils.isEmpty(address)) {
            return;
        }
        Log.e(TAG, address + " 连接断开");
        // The address is torn down before the Disconnect report is posted. The report carries the
        // given detail state, which may be null, along with the result flag and text.
        disconnectSensor(address);
        if (mOnConnStateListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOnConnStateListener.onOperaLockState(address,
                            ConnectionState.DeviceLinkStatus_Disconnect,
                            connectionState,operaResult,result);
                }
            });

        }

    }

    /**
     * 断开传感器连接
     *
     * @param address
     */
    private void disconnectSensor(final String address) {
        // Removes everything held for the address: the GATT link, its entries in all four maps
        // including the caller-shared connectedMap, and its queued BaseBleManager task. No
        // listener is told.
        Log.e(TAG, "SensorSend disconnect " + address);
        mBaseBleManager.disconnectDevice(address);
        connectionMap.remove(address);
        connectedMap.remove(address);
        connectionStateMap.remove(address);
        modifyConfigurationListenerMap.remove(address);
        mBaseBleManager.removeDeviceTask(address);
    }

    /**
     * Returns the live map, so callers see, and can change, the manager's own connection records.
     */
    public HashMap<String, LockModule> getConnectionMap() {
        return connectionMap;
    }

}
