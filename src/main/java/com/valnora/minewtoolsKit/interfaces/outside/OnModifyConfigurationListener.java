/*
 * Reports whether a change on the device at mac succeeded.
 */
package com.valnora.minewtoolsKit.interfaces.outside;

public interface OnModifyConfigurationListener {
    void onModifyResult(boolean success,String mac);
}
