/*
 * Reports success or failure of a setHTWarnSetting call.
 */
package com.valnora.minewtoolsKit.interfaces.outside;

public interface OnSetHTTriggerAlarmListener {
    void onSetHTTriggerAlarmSuccess();
    void onSetHTTriggerAlarmFailure();
}
