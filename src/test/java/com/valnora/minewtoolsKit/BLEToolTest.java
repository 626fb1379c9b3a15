/*
 * Walks BLETool through its three Bluetooth states by changing Robolectric's shadows one step at a
 * time. With no BLE feature it must report BLE_NOT_SUPPORT, with the feature but the adapter off
 * BLUETOOTH_OFF, and with the adapter enabled BLUETOOTH_ON.
 */
package com.valnora.minewtoolsKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.valnora.minewtoolsKit.enums.BluetoothState;
import com.valnora.minewtoolsKit.utils.BLETool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BLEToolTest {

    @Test
    public void reportsTheThreeStates() {
        Context context = RuntimeEnvironment.getApplication();
        // The application starts out without FEATURE_BLUETOOTH_LE, so the first check sees no BLE
        // support, and isBluetoothTurnOn is false both then and while the adapter is off.
        assertEquals(BluetoothState.BLE_NOT_SUPPORT, BLETool.checkBluetooth(context));
        assertFalse(BLETool.isBluetoothTurnOn(context));

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(BluetoothState.BLUETOOTH_OFF, BLETool.checkBluetooth(context));
        assertFalse(BLETool.isBluetoothTurnOn(context));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(BluetoothState.BLUETOOTH_ON, BLETool.checkBluetooth(context));
        assertTrue(BLETool.isBluetoothTurnOn(context));
    }
}
