/*
 * Reports success or failure of a setTemperatureUnit call.
 */
package com.valnora.minewtoolsKit.interfaces.outside;

public interface OnSetTemperatureUnitListener {
    void onSetTemperatureUnitSuccess();

    void onSetTemperatureUnitFailure();
}
