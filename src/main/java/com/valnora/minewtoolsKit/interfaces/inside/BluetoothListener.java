/*
 * Receives the GATT events that BaseBleManager forwards from its BluetoothGattCallback, one method
 * per event with the same arguments: connection state, service discovery, characteristic and
 * descriptor reads and writes, notifications, RSSI and reliable-write results. One implementation
 * gets the events for every connected device, and gatt.getDevice() tells them apart.
 */
package com.valnora.minewtoolsKit.interfaces.inside;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface BluetoothListener {
    void onConnectStateChange(BluetoothGatt gatt, int status, int newState);

    void onServiceDiscover(BluetoothGatt gatt, int status);

    void onCharacterWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacterRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacterChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    void onReliableWriteCompleted(BluetoothGatt gatt, int status);
}
