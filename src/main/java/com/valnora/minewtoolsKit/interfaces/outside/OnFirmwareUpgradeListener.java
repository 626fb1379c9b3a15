/*
 * Reports a firmware upgrade's start, progress, and success or failure.
 */
package com.valnora.minewtoolsKit.interfaces.outside;

public interface OnFirmwareUpgradeListener {
    void startUpgrade();

    void updateProgress(int progress);

    void upgradeSuccess();

    void upgradeFailed();
}
