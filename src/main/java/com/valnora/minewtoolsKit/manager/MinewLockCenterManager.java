/*
 * Provides one process-wide entry point that builds a scanning component and a connection
 * component, exposes each only through an interface proxy, and looks up connected locks by
 * address. The connection component receives the same map that getDeviceByAddress reads, so that
 * lookup sees whatever the connection side stores there.
 */
package com.valnora.minewtoolsKit.manager;

import android.content.Context;
import android.text.TextUtils;

import com.valnora.minewtoolsKit.bean.LockModule;
import com.valnora.minewtoolsKit.interfaces.outside.OnConnCallback;
import com.valnora.minewtoolsKit.interfaces.outside.OnScanCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public final class MinewLockCenterManager {

    /**
     * 存储连接中的设备
     */
    private volatile HashMap<String, LockModule> connectedMap = new HashMap<>();


    private OnScanCallback scanLockManager;

    private OnConnCallback connLockManager;

    private MinewLockCenterManager(Context context) {


        final OnScanCallback onScanCallback = new ScanLockManager(context);

        // connectedMap is handed to ConnLockManager by reference, so entries it stores become
        // visible to getDeviceByAddress; this class itself only reads the map.
        final OnConnCallback onConnCallback = new ConnLockManager(connectedMap);

        // Each proxy forwards every interface call by reflection to the real instance, so callers
        // hold only the interface type and never the concrete manager.
        scanLockManager = (OnScanCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{OnScanCallback.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    return method.invoke(onScanCallback, args);
            }
        });

        connLockManager = (OnConnCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{OnConnCallback.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                return method.invoke(onConnCallback, args);
            }
        });

    }


    private static volatile MinewLockCenterManager instance = null;

    /**
     * Double-checked locking on a volatile field; only the first call's context is used, and later
     * contexts are ignored once the instance exists.
     */
    public static MinewLockCenterManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MinewLockCenterManager.class) {
                if (instance == null) {
                    instance = new MinewLockCenterManager(context);
                }
            }
        }
        return instance;
    }

    public OnScanCallback getScanLockManager() {
        return scanLockManager;
    }

    public OnConnCallback getConnLockManager() {
        return connLockManager;
    }

    public LockModule getDeviceByAddress(String address) {
        // A null or empty address returns null, as does an address with no stored entry.
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        return connectedMap.get(address);
    }

}
