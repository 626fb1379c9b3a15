package com.valnora.minewtoolsKit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valnora.minewtoolsKit.bean.DeviceInfo;
import com.valnora.minewtoolsKit.bean.LockModule;
import com.valnora.minewtoolsKit.enums.ConnectionState;
import com.valnora.minewtoolsKit.enums.OperationType;
import com.valnora.minewtoolsKit.interfaces.outside.OnConnCallback;
import com.valnora.minewtoolsKit.interfaces.outside.OnConnStateListener;
import com.valnora.minewtoolsKit.manager.MinewLockCenterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInLock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInLock.ShadowGatt.class)
public class LockJobsTest implements OnConnStateListener {

    private static final String MAC = "C0:11:22:33:44:55";
    private final List<String> states = new ArrayList<>();
    private DeviceInfo deviceInfo;
    private Context context;
    private StandInLock lock;
    private MinewLockCenterManager center;
    private OnConnCallback conn;
    private LockModule module;

    @Override
    public void onOperaLockState(String mac, ConnectionState prev, ConnectionState current, boolean ok, String error) {
        states.add(prev + ">" + current + ":" + ok);
    }

    @Override
    public void onReadLockInfo(DeviceInfo info) {
        deviceInfo = info;
    }

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        context = RuntimeEnvironment.getApplication();
        StandInLock.bluetoothOn(context);
        lock = new StandInLock(MAC);
        center = MinewLockCenterManager.getInstance(context);
        conn = center.getConnLockManager();
        module = new LockModule(MAC, "SmartLock");
    }

    private void connect(OperationType type) {
        conn.initOperaState();
        conn.connect(context, module, type, this);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openLock() {
        connect(OperationType.OPERA_OPEN_LOCK);
        System.out.println(states);
        assertEquals(1, lock.lockState);
    }
}
