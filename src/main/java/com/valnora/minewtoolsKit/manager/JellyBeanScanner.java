/*
 * Singleton BLE scanner built on BluetoothAdapter.startLeScan and stopLeScan. Each advertisement's
 * device, RSSI and raw record go to the ScanResultListener set by setScanResultListener.
 */
package com.valnora.minewtoolsKit.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.valnora.minewtoolsKit.interfaces.inside.ScanResultListener;

/**
 * 扫描器
 * <p>
 * 使用 BluetoothAdapter.LeScanCallback 扫描蓝牙
 */
final class JellyBeanScanner {
    private static JellyBeanScanner single = null;

    // 上下文对象
    private Context mContext;
    private ScanResultListener mScanResultListener;

    private JellyBeanScanner(Context context) {
        // Keeps the application context, so the singleton does not hold on to the Context passed
        // in, such as an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later context arguments are ignored.
     */
    public static JellyBeanScanner getInstance(Context context) {
        if (single == null) {//第一次判断，无锁
            synchronized (JellyBeanScanner.class) {//第一次没有判断到即第一次初始化的时候才有锁
                //第二次判断，有锁,防止并发
                if (single == null) {
                    single = new JellyBeanScanner(context);
                }
            }
        }
        return single;
    }

    /**
     * 开始扫描
     */
    public void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // With no adapter, nothing is started and no results arrive.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            // Passes the same callback object as startScan, which is the object stopLeScan uses to
            // find the scan to stop.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }


    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // With no listener set, results are dropped. Setting a listener later affects only
            // results that arrive after that.
            if (mScanResultListener != null) {
                mScanResultListener.onScanResult(bluetoothDevice, rssi, scanRecord);
            }
        }
    };

    public void setScanResultListener(ScanResultListener scanResultListener) {
        mScanResultListener = scanResultListener;
    }

}
