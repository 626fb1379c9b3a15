/*
 * Drives each job of the connection manager against a StandInLock and checks both sides: what the
 * listeners report and what the lock changes. The test class is itself the listener for connection
 * state, temperature unit, alarm limits and firmware upgrade. It appends short strings to states
 * and events, so a test can compare exact sequences. setUp builds a fresh lock and module for each
 * test. connect() then idles the main looper so the whole posted exchange runs, and each later
 * request is followed by another idle.
 */
package com.valnora.minewtoolsKit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Looper;

import com.valnora.minewtoolsKit.bean.DeviceInfo;
import com.valnora.minewtoolsKit.bean.HTHistoryData;
import com.valnora.minewtoolsKit.bean.LockModule;
import com.valnora.minewtoolsKit.enums.ConnectionState;
import com.valnora.minewtoolsKit.enums.OperationType;
import com.valnora.minewtoolsKit.interfaces.outside.OnConnCallback;
import com.valnora.minewtoolsKit.interfaces.outside.OnConnStateListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnFirmwareUpgradeListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnSetHTTriggerAlarmListener;
import com.valnora.minewtoolsKit.interfaces.outside.OnSetTemperatureUnitListener;
import com.valnora.minewtoolsKit.manager.MinewLockCenterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInLock;

/**
 * Every job after scanning, from the lock center manager to its listener, against the stand-in lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInLock.ShadowGatt.class)
public class LockJobsTest implements OnConnStateListener, OnSetTemperatureUnitListener,
        OnSetHTTriggerAlarmListener, OnFirmwareUpgradeListener {

    /**
     * Two addresses let one test hold links to two locks at once.
     */
    private static final String MAC = "C0:11:22:33:44:55";
    private static final String OTHER_MAC = "C0:11:22:33:44:66";
    /**
     * Each state change is kept as "prev>current:ok", so tests match exact strings such as
     * "DeviceLinkStatus_Disconnect>DeviceLinkStatus_OpenLock:true".
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Events from the other listeners and lambdas, in arrival order, compared as whole lists.
     */
    private final List<String> events = new ArrayList<>();
    private DeviceInfo deviceInfo;
    private LockModule moduleAtComplete;
    private Context context;
    private StandInLock lock;
    private MinewLockCenterManager center;
    private OnConnCallback conn;
    private LockModule module;

    @Override
    public void onOperaLockState(String mac, ConnectionState prev, ConnectionState current, boolean ok, String error) {
        states.add(prev + ">" + current + ":" + ok);
        if (current == ConnectionState.DeviceLinkStatus_Connect_Complete) {
            // The module is looked up at the moment Connect_Complete is reported, so a test can
            // check the manager already knows the module by its address by then.
            moduleAtComplete = center.getDeviceByAddress(mac);
        }
    }

    @Override
    public void onReadLockInfo(DeviceInfo info) {
        deviceInfo = info;
    }

    @Override
    public void onSetTemperatureUnitSuccess() {
        events.add("unit ok");
    }

    @Override
    public void onSetTemperatureUnitFailure() {
        events.add("unit failed");
    }

    @Override
    public void onSetHTTriggerAlarmSuccess() {
        events.add("alarm ok");
    }

    @Override
    public void onSetHTTriggerAlarmFailure() {
        events.add("alarm failed");
    }

    @Override
    public void startUpgrade() {
        events.add("start");
    }

    @Override
    public void updateProgress(int progress) {
        events.add(progress + "%");
    }

    @Override
    public void upgradeSuccess() {
        events.add("upgraded");
    }

    @Override
    public void upgradeFailed() {
        events.add("upgrade failed");
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        StandInLock.bluetoothOn(context);
        lock = new StandInLock(MAC);
        center = MinewLockCenterManager.getInstance(context);
        conn = center.getConnLockManager();
        // The module is built directly rather than found by a scan, so these tests need no
        // advertising. Its name "SmartLock", not the lock's "Front door", is what DeviceInfo
        // carries back.
        module = new LockModule(MAC, "SmartLock");
    }

    private static void idle() {
        // StandInLock posts every callback to the main looper, so nothing happens until this runs
        // the queue. It runs only the tasks already due, so a delayed task such as a timeout is
        // left waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(OperationType type) {
        conn.initOperaState();
        conn.connect(context, module, type, this);
        idle();
    }

    private String last() {
        return states.get(states.size() - 1);
    }

    private List<BluetoothGatt> links() {
        // Every connectGatt call the device has seen, in order: the count shows retries and
        // reconnects, and entry 0 is the first link.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
    }

    @Test
    public void openLock() {
        connect(OperationType.OPERA_OPEN_LOCK);
        // The open-lock state comes with prev Disconnect and ok true, and the first link is closed
        // afterwards.
        assertTrue(states.contains("DeviceLinkStatus_Disconnect>DeviceLinkStatus_OpenLock:true"));
        assertEquals(1, lock.lockState);
        assertTrue(shadowOf(links().get(0)).isClosed());
    }

    @Test
    public void openLockIsSentAgainAfterAnErrorModuleReply() {
        // The first command is answered with error module code 0x04 and not acted on, so lockState
        // reaching 1 shows the open command was sent a second time.
        lock.errorReplies = 1;
        connect(OperationType.OPERA_OPEN_LOCK);
        assertEquals(1, lock.lockState);
        assertTrue(states.contains("DeviceLinkStatus_Disconnect>DeviceLinkStatus_OpenLock:true"));
    }

    @Test
    public void resetOnConnect() {
        lock.temperatureUnit = 1;
        lock.addRecord(1700000000L, 20f, 40f);
        connect(OperationType.OPERA_RESET);
        // The reset state is the second-to-last report, so one more state follows it. The lock is
        // back at unit 0 with no records.
        assertEquals("DeviceLinkStatus_Disconnect>DeviceLinkStatus_Reset:true", states.get(states.size() - 2));
        assertEquals(0, lock.temperatureUnit);
        assertTrue(lock.records.isEmpty());
        assertTrue(shadowOf(links().get(0)).isClosed());
    }

    @Test
    public void readDeviceInfoOnConnect() {
        lock.lockState = 1;
        // The lock answers with 0xa5, the three firmware bytes and its lock state, so 1, 0, 5
        // comes back as "V1.0.5" and lockState 1 as deviceState "1".
        connect(OperationType.OPERA_READ_DEVICE);
        assertTrue(deviceInfo.isReadState());
        assertEquals("SmartLock", deviceInfo.getDeviceName());
        assertEquals(MAC, deviceInfo.getAddress());
        assertEquals("V1.0.5", deviceInfo.getVersion());
        assertEquals("1", deviceInfo.getDeviceState());
    }

    @Test
    public void shutDownOnConnect() {
        connect(OperationType.OPERA_SHUT_DOWM);
        assertEquals("DeviceLinkStatus_Disconnect>DeviceLinkStatus_Shut_Dowm:true", last());
        assertFalse(lock.poweredOn);
    }

    @Test
    public void firmwareUpgradeAfterOta1() {
        connect(OperationType.OPERA_OTA1);
        // OTA1 reports Connected>OTA with ok false and leaves the link open for the upgrade call
        // that follows.
        assertEquals("DeviceLinkStatus_Connected>DeviceLinkStatus_OTA:false", last());
        // 215 bytes and the 8-byte mdu header take three packets of 111 bytes.
        byte[] bin = new byte[215];
        for (int i = 0; i < bin.length; i++) {
            // A varying pattern, so the byte-for-byte check on lock.firmware catches any reordered
            // or dropped packet.
            bin[i] = (byte) (i * 7);
        }
        conn.firmwareUpgrade(MAC, bin, OperationType.OPERA_OTA2, this);
        idle();
        // Progress is reported once per packet and rounded down: 1/3, 2/3 and 3/3 give 33%, 66%
        // and 100%.
        assertEquals(Arrays.asList("start", "33%", "66%", "100%", "upgraded"), events);
        assertArrayEquals(bin, lock.firmware);
    }

    @Test
    public void rightPasswordCompletesTheConnection() {
        connect(OperationType.OPERA_OTA1);
        // The password matches StandInLock.password, so command 0x06 succeeds.
        conn.sendPassword(MAC, "12345678");
        idle();
        // Connect_Complete is reported with itself as prev and with ok false.
        assertTrue(states.contains("DeviceLinkStatus_Connect_Complete>DeviceLinkStatus_Connect_Complete:false"));
        assertEquals(module, moduleAtComplete);
        assertEquals("V1.0.5", deviceInfo.getVersion());
        // The password's bytes stay out of the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // 49 to 56 are the character codes of "12345678" as Arrays.toString would print them.
            assertFalse(item.msg, item.msg.contains("49, 50, 51, 52, 53, 54, 55, 56"));
        }
    }

    @Test
    public void wrongPasswordIsReported() {
        connect(OperationType.OPERA_OTA1);
        conn.sendPassword(MAC, "87654321");
        idle();
        assertEquals("DeviceLinkStatus_Disconnect>DeviceLinkStatus_PasswordError:false", last());
    }

    @Test
    public void serverAndCharacterIdsReachTheLock() {
        connect(OperationType.OPERA_OTA1);
        conn.sendPassword(MAC, "12345678", (byte) 3, (byte) 4);
        idle();
        // The two extra bytes land at indexes 6 and 7 of the first mdu the lock recorded.
        assertEquals(3, lock.commands.get(0)[6]);
        assertEquals(4, lock.commands.get(0)[7]);
        assertEquals("V1.0.5", deviceInfo.getVersion());
    }

    @Test
    public void readHistoryOverTwoPackets() {
        for (int i = 0; i < 5; i++) {
            // Five records a minute apart, with temperature rising and humidity falling. At four
            // records a packet, the lock sends them in two packets.
            lock.addRecord(1700000000L + 60 * i, 20.5f + i, 40.25f - i);
        }
        List<String> packets = new ArrayList<>();
        List<HTHistoryData> history = new ArrayList<>();
        connect(OperationType.OPERA_OTA1);
        conn.readHTSensorData(MAC, (mac, index, total, data) -> {
            packets.add(index + "/" + total);
            history.addAll(data);
        });
        idle();
        // Each packet is reported with its 1-based index and the total.
        assertEquals(Arrays.asList("1/2", "2/2"), packets);
        assertEquals(5, history.size());
        HTHistoryData lastRecord = history.get(4);
        // The last record is 1700000000 + 60 × 4 = 1700000240 seconds, reported in milliseconds.
        // Its values are 20.5 + 4 = 24.5 and 40.25 − 4 = 36.25, both exact in the whole-and-1/256
        // encoding.
        assertEquals(1700000240000L, lastRecord.getTime());
        assertEquals(24.5f, lastRecord.getTemperature(), 0f);
        assertEquals(36.25f, lastRecord.getHumidity(), 0f);
    }

    @Test
    public void setTemperatureUnit() {
        connect(OperationType.OPERA_OTA1);
        // Passing false makes the lock store unit 1, its Fahrenheit value.
        conn.setTemperatureUnit(MAC, false, this);
        idle();
        assertEquals(Arrays.asList("unit ok"), events);
        assertEquals(1, lock.temperatureUnit);
    }

    @Test
    public void setAlarmLimitsInTheOrderWritten() {
        connect(OperationType.OPERA_OTA1);
        // The values are in hundredths, so -550 is -5.50, and the lock must keep them in the order
        // they are passed.
        conn.setHTWarnSetting(MAC, -550, 3550, 2000, 8000, this);
        idle();
        assertEquals(Arrays.asList("alarm ok"), events);
        assertArrayEquals(new short[]{-550, 3550, 2000, 8000}, lock.limits);
    }

    @Test
    public void writeTheStackTurnsDownLetsTheNextRequestRun() {
        connect(OperationType.OPERA_OTA1);
        // The stack turns down the next write, returning false with no callback. The unit request
        // is lost, so the unit stays 0, and the alarm request queued behind it must still run.
        lock.refuseWrites = 1;
        conn.setTemperatureUnit(MAC, false, this);
        conn.setHTWarnSetting(MAC, 500, 3550, 2000, 8000, this);
        idle();
        assertEquals(Arrays.asList("alarm ok"), events);
        assertEquals(0, lock.temperatureUnit);
    }

    @Test
    public void readConfigStoresItOnTheModule() {
        lock.limits = new short[]{-550, 3025, 2550, 6000};
        lock.temperatureUnit = 1;
        List<String> configs = new ArrayList<>();
        connect(OperationType.OPERA_OTA1);
        conn.readConfig(MAC, (mac, version, temMin, temMax, humMin, humMax, isCel) ->
                configs.add(mac + " " + version + " " + temMin + " " + temMax + " " + humMin + " " + humMax + " " + isCel));
        idle();
        // Limits arrive in hundredths and are divided for the callback: -550 gives -5.5, 3025
        // gives 30.25, 2550 gives 25.0 and 6000 gives 60.0. Unit 1 reads back as isCel false, and
        // firmware 1, 0, 5 as "1.0.5".
        assertEquals(Arrays.asList(MAC + " 1.0.5 -5.5 30.25 25.0 60.0 false"), configs);
        // readConfig also writes the version and unit onto the module object that was passed to
        // connect.
        assertEquals("1.0.5", module.getVersion());
        assertEquals(1, module.getTemperatureUnit());
    }

    @Test
    public void switchHistoryStore() {
        connect(OperationType.OPERA_OTA1);
        // false turns storing off on the lock, and the callback gets true because the command
        // succeeded.
        conn.setOpenHistoryDataStore(MAC, false, (ok, mac) -> events.add("store " + ok));
        idle();
        assertEquals(Arrays.asList("store true"), events);
        assertFalse(lock.historyStore);
    }

    @Test
    public void resetCalledDirectly() {
        lock.historyStore = false;
        connect(OperationType.OPERA_OTA1);
        // The callback's tag is "reset". The reset restores historyStore to true and ends with the
        // link closed.
        conn.reset(MAC, (ok, tag) -> events.add(tag + " " + ok));
        idle();
        assertEquals(Arrays.asList("reset true"), events);
        assertTrue(lock.historyStore);
        assertTrue(shadowOf(links().get(0)).isClosed());
    }

    @Test
    public void readDeviceInfoCalledDirectly() {
        connect(OperationType.OPERA_OTA1);
        // This callback is not checked; the read shows up as deviceInfo arriving through
        // onReadLockInfo.
        conn.readDeviceInfo(MAC, (ok, mac) -> events.add("modified"));
        idle();
        assertEquals("V1.0.5", deviceInfo.getVersion());
    }

    @Test
    public void disConnectClosesWithoutReconnecting() {
        connect(OperationType.OPERA_OTA1);
        // The states reported so far: disConnect must add none, and must not open a second link.
        int reported = states.size();
        conn.disConnect(MAC);
        idle();
        assertTrue(shadowOf(links().get(0)).isClosed());
        assertEquals(1, links().size());
        assertEquals(reported, states.size());
    }

    @Test
    public void ignoredConnectionTimesOutAfterTenSeconds() {
        lock.ignoreConnections = true;
        connect(OperationType.OPERA_OPEN_LOCK);
        // Nine seconds in, the last report is still Connecting; one more second crosses the
        // ten-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("DeviceLinkStatus_Connecting>DeviceLinkStatus_Connecting:false", last());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("DeviceLinkStatus_Disconnect>DeviceLinkStatus_Time_Out:false", last());
    }

    @Test
    public void refusedConnectionIsTriedSixTimesThenReported() {
        // Every connection is refused with status 133. Six connectGatt calls are made before the
        // open-lock failure is reported.
        lock.refuseConnections = 99;
        connect(OperationType.OPERA_OPEN_LOCK);
        assertEquals(6, links().size());
        assertTrue(states.contains("DeviceLinkStatus_Disconnect>DeviceLinkStatus_OpenLock:false"));
    }

    @Test
    public void droppedLinkIsReconnected() {
        connect(OperationType.OPERA_OTA1);
        // dropLinks posts a disconnect for each link. The manager opens exactly one new link and
        // reports the OTA state a second time.
        lock.dropLinks();
        idle();
        assertEquals(2, links().size());
        String ota = "DeviceLinkStatus_Connected>DeviceLinkStatus_OTA:false";
        assertEquals(2, states.stream().filter(ota::equals).count());
    }

    @Test
    public void oneLockGoingAwayLeavesTheQueueToTheOther() {
        StandInLock other = new StandInLock(OTHER_MAC);
        connect(OperationType.OPERA_OTA1);
        conn.connect(context, new LockModule(OTHER_MAC, "SmartLock"), OperationType.OPERA_OTA1, this);
        idle();
        // The other's link drops and clears the queue while this lock's write is in flight.
        conn.setTemperatureUnit(MAC, true, this);
        other.dropLinks();
        idle();
        // This lock is disconnected while its write is in flight, with the other's behind it.
        conn.setTemperatureUnit(MAC, true, this);
        conn.setOpenHistoryDataStore(OTHER_MAC, false, (ok, mac) -> events.add("store " + ok));
        conn.disConnect(MAC);
        idle();
        // Only the other lock's store request completes; neither unit write reports an event, and
        // the queue does not stay stuck behind the disconnected lock.
        assertEquals(Arrays.asList("store true"), events);
        assertFalse(other.historyStore);
        conn.disConnect(OTHER_MAC);
    }

    @Test
    public void badHandshakeSignatureDisconnects() {
        lock.badSignature = true;
        connect(OperationType.OPERA_OPEN_LOCK);
        // A wrongly signed handshake ends in Disconnect with a null state. No command reaches the
        // lock, so it stays locked.
        assertEquals("DeviceLinkStatus_Disconnect>null:false", last());
        assertEquals(0, lock.lockState);
        assertTrue(shadowOf(links().get(0)).isClosed());
    }

    @Test
    public void failureStatusReachesEachListener() {
        // Every reply carries status 1, so each job must report failure to its own listener.
        lock.failCommands = true;
        connect(OperationType.OPERA_OTA1);
        conn.setTemperatureUnit(MAC, true, this);
        idle();
        conn.setHTWarnSetting(MAC, 1, 2, 3, 4, this);
        idle();
        conn.setOpenHistoryDataStore(MAC, true, (ok, mac) -> events.add("store " + ok));
        idle();
        // 20 bytes fit in one packet, so progress goes straight to 100% before the failure.
        conn.firmwareUpgrade(MAC, new byte[20], OperationType.OPERA_OTA2, this);
        idle();
        connect(OperationType.OPERA_OTA1);
        conn.reset(MAC, (ok, tag) -> events.add(tag + " " + ok));
        idle();
        assertEquals(Arrays.asList("unit failed", "alarm failed", "store false", "start", "100%",
                "upgrade failed", "reset false"), events);
        connect(OperationType.OPERA_OPEN_LOCK);
        // With failing commands the open-lock state has ok false and is followed by one more
        // state.
        assertEquals("DeviceLinkStatus_Disconnect>DeviceLinkStatus_OpenLock:false", states.get(states.size() - 2));
    }
}
