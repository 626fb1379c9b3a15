package com.valnora.minewtoolsKit.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.valnora.minewtoolsKit.enums.BluetoothState;

/**
 * Both checks give the same answer for a device without BLE and for one with Bluetooth off, except
 * that checkBluetooth keeps the two apart.
 */
public class BLETool {
    /**
     * 判断蓝牙状态
     *
     * @param context
     * @return 返回蓝牙状态
     */
    public static BluetoothState checkBluetooth(Context context) {
        // Use this check to determine whether BLE is supported on the device.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothState.BLE_NOT_SUPPORT;
        }
        // Get a reference to the BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The feature check comes first, so this lookup runs only on devices reporting BLE
        // support.
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Report whether Bluetooth is currently enabled on the device.
        if (mBluetoothAdapter.isEnabled()) {
            // ON or OFF reflects isEnabled at the moment of the call; nothing is cached, so
            // callers must recheck after the user toggles Bluetooth.
            return BluetoothState.BLUETOOTH_ON;
        } else {
            return BluetoothState.BLUETOOTH_OFF;
        }
    }

    /**
     * 判断蓝牙状态
     *
     * @param context
     * @return 是否开启了蓝牙
     */
    public static boolean isBluetoothTurnOn(Context context) {
        // Use this check to determine whether BLE is supported on the device.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // A device without BLE reports false here, the same as Bluetooth switched off.
            return false;
        }
        // Get a reference to the BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Report whether Bluetooth is currently enabled on the device.
        if (mBluetoothAdapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }
}
