/*
 * Runs the example end to end under Robolectric with the StandInLock shadow in place. A scan
 * callback keeps the list of modules, the test idles the main looper for a second so the
 * advertisements arrive, and then it prints every frame type of each module. It then connects with
 * OPERA_OPEN_LOCK through a listener that prints each state change. Nothing moves until the main
 * looper is idled, because every Bluetooth callback is posted there, so each idle call is what
 * drives the scan and then the connection.
 */
import android.content.Context;

import com.valnora.minewtoolsKit.bean.DeviceInfo;
import com.valnora.minewtoolsKit.bean.LockModule;
import com.valnora.minewtoolsKit.enums.ConnectionState;
import com.valnora.minewtoolsKit.enums.FrameType;
import com.valnora.minewtoolsKit.enums.OperationType;
import com.valnora.minewtoolsKit.frames.ErrorInfoFrame;
import com.valnora.minewtoolsKit.frames.MinewFrame;
import com.valnora.minewtoolsKit.interfaces.outside.OnConnCallback;
import com.valnora.minewtoolsKit.interfaces.outside.OnConnStateListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnScanCallback;
import com.valnora.minewtoolsKit.manager.MinewLockCenterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInLock;

/**
 * The README's example, run under Robolectric: a phone with BLE on and the stand-in lock in range.
 * Through the lock center manager it scans, prints each lock with its frames, stops, then
 * connects to open the lock and prints each state that the listener reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInLock.ShadowGatt.class)
public class LockExample {

    @Test
    public void scanThenOpenTheLock() {
        Context context = RuntimeEnvironment.getApplication();
        StandInLock.bluetoothOn(context);
        // Constructing the lock registers it under this MAC and hooks connectGatt for the device,
        // so it must exist before the connect below.
        StandInLock lock = new StandInLock("C0:11:22:33:44:55");

        MinewLockCenterManager center = MinewLockCenterManager.getInstance(context);
        OnScanCallback scanner = center.getScanLockManager();
        List<LockModule> found = new ArrayList<>();
        scanner.startScan(modules -> {
            // Clearing first keeps found equal to the most recent list handed in, instead of
            // appending every delivery to the last.
            found.clear();
            found.addAll(modules);
        });
        lock.advertise();
        // advertise() only posts its results to the main looper, so one second of looper time is
        // what lets them reach the running scan before it is stopped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        scanner.stopScan();
        for (LockModule module : found) {
            System.out.println(module.getName() + " " + module.getMacAddress() + " rssi " + module.getRssi());
            for (FrameType type : FrameType.values()) {
                MinewFrame frame = module.getMinewFrame(type);
                // Only the error info frame has its fields spelled out; any other frame goes
                // through string concatenation, which prints "null" for a null frame.
                if (frame instanceof ErrorInfoFrame) {
                    ErrorInfoFrame error = (ErrorInfoFrame) frame;
                    System.out.println("  " + type.getFrameName() + ": reset reason " + error.getResetReason()
                            + ", line " + error.getLineNumber() + ", file " + error.getFileName()
                            + ", error code " + error.getErrorCode());
                } else {
                    System.out.println("  " + type.getFrameName() + ": " + frame);
                }
            }
        }

        OnConnCallback conn = center.getConnLockManager();
        // The operation state is reset before connecting, as LockJobsTest.connect also does.
        conn.initOperaState();
        // found.get(0) throws IndexOutOfBoundsException if the scan reported nothing, so the idle
        // above must already have delivered the lock's advertisement.
        conn.connect(context, found.get(0), OperationType.OPERA_OPEN_LOCK, new OnConnStateListener() {
            @Override
            public void onOperaLockState(String mac, ConnectionState prev, ConnectionState current, boolean success, String error) {
                // error is appended as it is, so a null error prints "null" after the state.
                System.out.println(mac + " " + prev + " -> " + current + (success ? " success" : "") + error);
            }

            @Override
            public void onReadLockInfo(DeviceInfo deviceInfo) {
            }
        });
        // Runs the tasks that are due on the main looper, including the ones they post in turn, so
        // the connection and open-lock exchange runs before the test returns.
        ShadowLooper.idleMainLooper();
    }
}
