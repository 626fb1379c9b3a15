/*
 * Receives the firmware version, four float limits and isCel flag read from a device.
 */
package com.valnora.minewtoolsKit.interfaces.outside;

public interface OnReadConfigListener {
    void readConfig(String macAddress,String firmwareVersion, float temMinUpLimit, float temMaxUpLimit,float humMinUpLimit,float humMaxUpLimit, boolean isCel);
}
