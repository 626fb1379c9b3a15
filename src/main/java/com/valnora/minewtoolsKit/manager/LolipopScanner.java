/*
 * Singleton BLE scanner built on BluetoothLeScanner, with low-latency settings chosen once in the
 * constructor. startScan fetches the adapter's scanner and starts an unfiltered scan. stopScan
 * stops the scanner saved by the last startScan. Single results and batched results both reach the
 * ScanResultListener as one onScanResult call per device, carrying its RSSI and raw scan record.
 */
package com.valnora.minewtoolsKit.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.valnora.minewtoolsKit.interfaces.inside.ScanResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 5.0以上锁蓝牙的扫描器类
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class LolipopScanner {
    private static LolipopScanner single = null;
    // 上下文对象
    private Context mContext;

    // 扫描条件
    private List<ScanFilter> scanFilter = new ArrayList<>();
    // 扫描设置
    private ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build();

    // 扫描器
    private BluetoothLeScanner scanner;
    private ScanResultListener mScanResultListener;

    /**
     * Keeps only the application context; only the first getInstance caller's context is used.
     */
    private LolipopScanner(Context context) {
        mContext = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
        // False when there is no adapter, which forces immediate reporting below.
        boolean offloadedScanBatchingSupported = btAdapter != null && btAdapter.isOffloadedScanBatchingSupported();

        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // An exact, case-sensitive match on Build.MANUFACTURER forces immediate reporting.
        boolean isXiaomi = Build.MANUFACTURER.equals("Xiaomi");

        // SDK_INT greater than P means API 29 or later. When all three conditions hold, results
        // are batched and delivered every 600 ms through onBatchScanResults.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && offloadedScanBatchingSupported && !isXiaomi) {
            builder.setReportDelay(600);
        } else {
            // A zero delay reports each result at once through onScanResult.
            builder.setReportDelay(0);
        }

        // Replaces the settings built in the field initializer. Both use low-latency mode, so only
        // the report delay can differ.
        scanSettings = builder.build();
    }

    public static LolipopScanner getInstance(Context context) {
        if (single == null) {//第一次判断，无锁
            synchronized (LolipopScanner.class) {//第一次没有判断到即第一次初始化的时候才有锁
                //第二次判断，有锁,防止并发
                if (single == null) {
                    single = new LolipopScanner(context);
                }
            }
        }
        return single;
    }

    /* 开始扫描 */
    public void startScan() {
        // 获取蓝牙的适配器
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
        // Fetched on each start because the scanner is null while Bluetooth is off, or with no
        // adapter at all. stopScan uses the one saved here.
        scanner = btAdapter == null ? null : btAdapter.getBluetoothLeScanner();
        // scanFilter is an empty list, so every advertising device is reported.
        if (scanner != null)
            scanner.startScan(scanFilter, scanSettings, mScanCallback);
    }

    /* 停止扫描 */
    public void stopScan() {
        // Before any startScan, or if that call found no scanner, nothing happens.
        if (scanner != null && mScanCallback != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // getScanRecord can be null for some results: they have nothing to parse and are passed over.
            if (mScanResultListener != null && result.getScanRecord() != null) {
                mScanResultListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batched results are replayed one by one through onScanResult, so the listener
            // receives the same per-device calls in both delivery modes.
            for (int i = 0; i < results.size(); i++) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, results.get(i));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };


    /**
     * A null listener makes the scan callback drop its results.
     */
    public void setScanResultListener(ScanResultListener scanResultListener) {
        mScanResultListener = scanResultListener;
    }
}
