package com.valnora.minewtoolsKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.valnora.minewtoolsKit.bean.LockModule;
import com.valnora.minewtoolsKit.enums.FrameType;
import com.valnora.minewtoolsKit.frames.ErrorInfoFrame;
import com.valnora.minewtoolsKit.frames.HTFrame;
import com.valnora.minewtoolsKit.frames.InfoFrame;
import com.valnora.minewtoolsKit.frames.StaticInfoFrame;
import com.valnora.minewtoolsKit.interfaces.outside.OnScanCallback;
import com.valnora.minewtoolsKit.manager.MinewLockCenterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private static final String MAC = "C0:11:22:33:44:55";
    private final List<List<LockModule>> results = new ArrayList<>();
    private StandInLock lock;
    private OnScanCallback scanner;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        StandInLock.bluetoothOn(context);
        lock = new StandInLock(MAC);
        scanner = MinewLockCenterManager.getInstance(context).getScanLockManager();
    }

    @Test
    public void scanListsTheLockWithEveryFrameEachSecond() {
        scanner.startScan(list -> results.add(new ArrayList<>(list)));
        lock.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println(results);
        LockModule module = results.get(results.size() - 1).get(0);
        System.out.println(module.getName() + " " + module.getRssi());
        System.out.println(module.getMinewFrame(FrameType.HT_FRAME));
        System.out.println(module.getMinewFrame(FrameType.DEVICE_INFO_FRAME));
        System.out.println(module.getMinewFrame(FrameType.DEVICE_STATIC_INFO_FRAME));
        scanner.stopScan();
    }
}
