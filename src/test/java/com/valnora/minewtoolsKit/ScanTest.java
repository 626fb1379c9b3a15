/*
 * Scans while the StandInLock advertises and checks what the kit's scan callback delivers. It
 * covers the first pass through every frame kind, an encrypted HT frame whose tag fails, results
 * with no scan record, and what stopping leaves behind. Each delivery is copied, so results holds
 * one snapshot per callback, and its size counts the callbacks.
 */
package com.valnora.minewtoolsKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private static final String MAC = "C0:11:22:33:44:55";

    @Test
    public void scanListsTheLockWithEveryFrame() {
        Context context = RuntimeEnvironment.getApplication();
        StandInLock.bluetoothOn(context);
        StandInLock lock = new StandInLock(MAC);
        // Set before advertising so both info frames carry the open state.
        lock.lockState = 1;
        OnScanCallback scanner = MinewLockCenterManager.getInstance(context).getScanLockManager();
        List<List<LockModule>> results = new ArrayList<>();
        scanner.startScan(list -> results.add(new ArrayList<>(list)));
        lock.advertise();
        // The five advertisements are posted to the main looper, and a second of looper time lets
        // them arrive and lets the kit report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Two lists arrive in that second, and the second list holds the lock with its frames from
        // all five advertisements.
        assertEquals(2, results.size());
        LockModule module = results.get(1).get(0);
        assertEquals("Front door", module.getName());
        assertEquals(-60, module.getRssi());
        StaticInfoFrame staticInfo = (StaticInfoFrame) module.getMinewFrame(FrameType.DEVICE_STATIC_INFO_FRAME);
        assertEquals("1.0.5", staticInfo.getFirmwareVersion());
        assertEquals("2.1", staticInfo.getHardwareVersion());
        ErrorInfoFrame error = (ErrorInfoFrame) module.getMinewFrame(FrameType.HISTORY_ERROR_INFO_FRAME);
        assertEquals("1", error.getResetReason());
        assertEquals("42", error.getLineNumber());
        assertEquals("7", error.getErrorCode());
        HTFrame ht = (HTFrame) module.getMinewFrame(FrameType.HT_FRAME);
        assertEquals(87, ht.getBatteryLevel());
        assertEquals(23.5f, ht.getTemperature(), 0f);
        // 23.5 goes out as 23 and 128/256, and 41.25 as 41 and 64/256, so the decoded values match
        // exactly.
        assertEquals(41.25f, ht.getHumidity(), 0f);
        // The encrypted device info frame comes after the plain one and takes its place.
        InfoFrame info = (InfoFrame) module.getMinewFrame(FrameType.DEVICE_INFO_FRAME);
        assertEquals(1, info.getLockState());
        assertEquals(8, info.getRandomNum());

        // An encrypted HT frame whose tag fails: its data is left out.
        byte[] forged = new byte[25];
        // Filler after a header with the lock type and frame kind 0x80, so the frame parses as an
        // encrypted HT frame whose EAX tag does not match.
        Arrays.fill(forged, (byte) 0x55);
        System.arraycopy(new byte[]{2, 1, 6, 21, 0x16, (byte) 0xe1, (byte) 0xff, (byte) 0xa5, (byte) 0x80}, 0, forged, 0, 9);
        lock.advertise(forged);
        shadowOf(Looper.getMainLooper()).idle();
        ht = (HTFrame) module.getMinewFrame(FrameType.HT_FRAME);
        // Read again, the HT frame now holds zeros instead of the earlier 87 and 23.5.
        assertEquals(0, ht.getBatteryLevel());
        assertEquals(0f, ht.getTemperature(), 0f);

        // Results without a scan record are passed over, alone or in a batch, and the batch's rest is kept.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Takes the kit's callback from the first active scan to feed results straight into it.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanCallback();
        BluetoothDevice other = adapter.getRemoteDevice("C0:11:22:33:44:66");
        // A result whose scan record is null.
        ScanResult bare = new ScanResult(other, null, -70, 0);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, bare);
        callback.onBatchScanResults(Arrays.asList(bare, new ScanResult(other, ScanRecord.parseFromBytes(forged), -70, 0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The third list has two modules: the lock, and the other device from the batch's second
        // result, whose record carries the same header.
        assertEquals(2, results.get(2).size());

        scanner.stopScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Stopping brings one more list and leaves the scanner with no registered callbacks.
        assertEquals(3, results.size());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
