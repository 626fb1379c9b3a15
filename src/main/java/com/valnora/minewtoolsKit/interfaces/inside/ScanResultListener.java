/*
 * Receives each scanned device with its RSSI and raw advertisement bytes.
 */
package com.valnora.minewtoolsKit.interfaces.inside;

import android.bluetooth.BluetoothDevice;

public interface ScanResultListener {
    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}
