/*
 * Receives scan results as a list of LockModule entries.
 */
package com.valnora.minewtoolsKit.interfaces.outside;

import com.valnora.minewtoolsKit.bean.LockModule;

import java.util.List;

public interface OnScanLockResultListener {
    void onScanLockResult(List<LockModule> lockModule);
}
