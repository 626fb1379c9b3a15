/*
 * BLE UUID constants, parsed once when the class initializes; a malformed string would make
 * UUID.fromString throw during that initialization.
 */
package com.valnora.minewtoolsKit.config;

import java.util.UUID;

/**
 * UUID配置类
 */
public class UUIDConfig {

    //service UUID
    public static final UUID serviceUUID = UUID.fromString("7f280001-8204-f393-e0a9-e50e24dcca9e");
    //characteristic UUID
    public static final UUID characteristicUUID = UUID.fromString("7f280003-8204-f393-e0a9-e50e24dcca9e");

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor UUID.
     */
    public static final UUID COMMON = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


}
