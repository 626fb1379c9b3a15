/*
 * Runs a Bluetooth LE scan, keeps only advertisements that SensorUtil accepts as locks, and merges
 * each one into a per-address LockModule by decoding the advertisement's frame type. startScan
 * clears earlier results, starts the scanner that matches the platform level and posts a timer
 * that hands the accumulated list to the caller's listener once a second. stopScan cancels that
 * timer and stops the scanner. Encrypted frames are decrypted with a key whose last byte is taken
 * from each record before the frame is parsed.
 */
package com.valnora.minewtoolsKit.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.valnora.minewtoolsKit.bean.LockModule;
import com.valnora.minewtoolsKit.enums.BluetoothState;
import com.valnora.minewtoolsKit.enums.FrameType;
import com.valnora.minewtoolsKit.frames.ErrorInfoFrame;
import com.valnora.minewtoolsKit.frames.HTFrame;
import com.valnora.minewtoolsKit.frames.InfoFrame;
import com.valnora.minewtoolsKit.frames.StaticInfoFrame;
import com.valnora.minewtoolsKit.interfaces.inside.ScanResultListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnScanCallback;
import com.valnora.minewtoolsKit.interfaces.outside.OnScanLockResultListener;
import com.valnora.minewtoolsKit.utils.Aes;
import com.valnora.minewtoolsKit.utils.BLETool;
import com.valnora.minewtoolsKit.utils.LogUtil;
import com.valnora.minewtoolsKit.utils.SensorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 扫描设备
 */
class ScanLockManager implements ScanResultListener, OnScanCallback {

    private final String TAG = "ScanSensorManager";
    private Context mContext;

    /**
     * Map and list hold the same LockModule objects: the map finds a module by MAC, the list keeps
     * first-seen order and is the very instance given to the listener, so changes made through the
     * map show up in the next report.
     */
    private HashMap<String, LockModule> mScanResultMap;

    private ArrayList<LockModule> mScanResultList;


    ScanLockManager(Context context) {
        mContext = context;

        // Created without a Looper argument, so it binds to the Looper of the thread that builds
        // this object; the report timer runs on that thread.
        mHandler = new Handler();

        mScanResultMap = new HashMap<>();
        mScanResultList = new ArrayList<>();
    }

    @Override
    public void startScan(OnScanLockResultListener onScanLockResultListener) {
        startScanDetail(onScanLockResultListener);
    }

    @Override
    public void stopScan() {
        // The timer is cancelled even when Bluetooth is off, but the scanner is only told to stop
        // while Bluetooth is on.
        mHandler.removeCallbacks(mScanRunnable);
        if (BLETool.checkBluetooth(mContext).equals(BluetoothState.BLUETOOTH_ON)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                JellyBeanScanner jellyBeanScanner = JellyBeanScanner.getInstance(mContext);
                jellyBeanScanner.stopScan();
            } else {
                LolipopScanner lolipopScanner = LolipopScanner.getInstance(mContext);
                lolipopScanner.stopScan();
            }
        }
    }

    private OnScanLockResultListener mOnScanLockResultListener;
    private Handler mHandler;

    private void startScanDetail(OnScanLockResultListener listener) {
        mScanResultMap.clear();
        mScanResultList.clear();
        // The posted runnable runs later on the handler's thread, so when startScan is called on
        // that thread the listener assigned just below is already set by the first report.
        mHandler.post(mScanRunnable);

        mOnScanLockResultListener = listener;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            JellyBeanScanner jellyBeanScanner = JellyBeanScanner.getInstance(mContext);
            jellyBeanScanner.startScan();
            jellyBeanScanner.setScanResultListener(this);
        } else {
            LolipopScanner lolipopScanner = LolipopScanner.getInstance(mContext);
            lolipopScanner.startScan();
            lolipopScanner.setScanResultListener(this);
        }
    }


    @Override
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.e("ScanManager", device.getAddress() + " name: " + device.getName());
        if (!SensorUtil.isMinewLock(scanRecord)) {
            return;
        }
        Log.e("ScanManager", "scan all device is: " + device.getAddress());
        String deviceName;
        String mac = device.getAddress();
        // A device seen before keeps its module and name; only its RSSI and frame data are
        // refreshed.
        if (mScanResultMap.containsKey(mac)) {
            //存在的话，更新rssi.
            LockModule module = mScanResultMap.get(mac);
            module.setRssi(rssi);

            dealWithScanRecord(module, scanRecord);

        } else {
            //第一次被扫描时初始化，更新rssi
            String name = device.getName();
            // A null or empty advertised name falls back to the fixed name "SmartLock".
            deviceName = TextUtils.isEmpty(name) ? "SmartLock" : name;
            LockModule lockModule = new LockModule(mac, deviceName);
            lockModule.setRssi(rssi);

            mScanResultMap.put(mac, lockModule);
            mScanResultList.add(lockModule);
            dealWithScanRecord(lockModule, scanRecord);

        }


    }

    // EAX 解密密钥，最后一个字节按广播包替换
    private byte[] eaxKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    private void dealWithScanRecord(LockModule module, byte[] scanRecord) {
        LogUtil.e(TAG, "dealWithScanRecord " + module.getMacAddress() + " " + scanRecord.length + " " + Arrays.toString(scanRecord));
        // Byte 8 holds the frame type and the payload starts at byte 9, so shorter records carry
        // no type and are ignored; a type not listed below leaves the module unchanged.
        if (scanRecord.length < 9) {
            return;
        }
        byte[] temps;
        byte[] eaxDeData;
        InfoFrame infoFrame;
        StaticInfoFrame staticInfoFrame;
        ErrorInfoFrame errorInfoFrame;
        switch (scanRecord[8]) {
            case 0:
                // 静态信息帧
                staticInfoFrame = new StaticInfoFrame();
                staticInfoFrame.setVersion(0);
                // Takes every byte after the type, so a record of exactly 9 bytes gives an empty
                // payload.
                temps = new byte[scanRecord.length - 9];
                System.arraycopy(scanRecord, 9, temps, 0, scanRecord.length - 9);
                staticInfoFrame.dealWithData(temps);
                module.addFrameType(FrameType.DEVICE_STATIC_INFO_FRAME, staticInfoFrame);
                break;
            case 1:
                // 设备信息帧
                if (scanRecord.length < 18) {
                    break;
                }
                infoFrame = new InfoFrame();
                infoFrame.setVersion(1);
                temps = new byte[9];
                System.arraycopy(scanRecord, 9, temps, 0, temps.length);
                infoFrame.dealWithData(temps);
                module.addFrameType(FrameType.DEVICE_INFO_FRAME, infoFrame);
                break;
            case -126:
                // 历史错误信息帧
                errorInfoFrame = new ErrorInfoFrame();
                temps = new byte[scanRecord.length - 9];
                System.arraycopy(scanRecord, 9, temps, 0, scanRecord.length - 9);
                errorInfoFrame.dealWithData(temps);
                module.addFrameType(FrameType.HISTORY_ERROR_INFO_FRAME, errorInfoFrame);
                break;
            case -128:
                // 加密的 HT 帧
                if (scanRecord.length < 25) {
                    break;
                }
                temps = new byte[14];
                System.arraycopy(scanRecord, 9, temps, 0, temps.length);
                // eaxKey is a field modified in place, so between calls it keeps the last byte
                // from the most recent encrypted record.
                eaxKey[eaxKey.length - 1] = scanRecord[24];
                eaxDeData = Aes.eaxDecrypt(eaxKey, temps, new byte[]{scanRecord[23]});
                HTFrame htFrame = new HTFrame();
                htFrame.setVersion(0);
                htFrame.dealWithData(eaxDeData);
                module.addFrameType(FrameType.HT_FRAME, htFrame);
                break;
            case -127:
                // 加密的设备信息帧
                if (scanRecord.length < 20) {
                    break;
                }
                temps = new byte[9];
                System.arraycopy(scanRecord, 9, temps, 0, temps.length);
                eaxKey[eaxKey.length - 1] = scanRecord[19];
                eaxDeData = Aes.eaxDecrypt(eaxKey, temps, new byte[]{scanRecord[18]});
                infoFrame = new InfoFrame();
                infoFrame.setVersion(1);
                infoFrame.dealWithData(eaxDeData);
                module.addFrameType(FrameType.DEVICE_INFO_FRAME, infoFrame);
                break;

        }
    }

    /**
     * 定时通知扫描列表更新的线程
     */
    private Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports the same list instance on every tick, even when it is empty or unchanged,
            // then reschedules itself 1000 ms later; only the removeCallbacks in stopScan ends the
            // loop.
            if (mOnScanLockResultListener != null) {
                mOnScanLockResultListener.onScanLockResult(mScanResultList);
            }
            mHandler.postDelayed(mScanRunnable, 1000);
        }
    };

}
