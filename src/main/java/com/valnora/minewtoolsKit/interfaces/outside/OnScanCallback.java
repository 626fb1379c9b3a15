/*
 * Starts and stops scanning; results go to startScan's listener argument.
 */
package com.valnora.minewtoolsKit.interfaces.outside;

public interface OnScanCallback {
    void startScan(OnScanLockResultListener onScanLockResultListener);

    void stopScan();
}
