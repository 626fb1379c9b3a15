package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.valnora.minewtoolsKit.config.UUIDConfig;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in smart lock, for the tests and the example: a plain stand-in for the device, not a
 * rebuild of it. It plays the lock through Robolectric's Bluetooth shadows: it advertises to the
 * scans that are running, answers connectGatt through {@link ShadowGatt}, runs the handshake and
 * the encrypted commands as the kit's protocol sets them out, and keeps the state that they change.
 * Like a phone's stack, it delivers every callback later on the main looper, and none after close().
 */
public class StandInLock {

    private static final byte[] KEY = "3141592653589793".getBytes();
    private static final int RECORDS_PER_PACKET = 4;
    private static final short[] FACTORY_LIMITS = {1000, 3000, 2000, 6000};
    private static final Map<String, StandInLock> LOCKS = new HashMap<>();

    public final String mac;
    public String name = "Front door";
    public String password = "12345678";
    public int rssi = -60;
    public int battery = 87;
    /** 0 locked, 1 open. */
    public int lockState;
    public byte[] firmwareVersion = {1, 0, 5};
    public byte[] hardwareVersion = {2, 1};
    public byte[] errorInfo = {1, 0, 0, 0, 40, 2, 0, 0, 3, 0, 0, 0, 0, 0, 0, 7};
    public float temperature = 23.5f;
    public float humidity = 41.25f;
    /** 0 Celsius, 1 Fahrenheit. */
    public int temperatureUnit;
    /** The four limits in hundredths, in the order the kit writes them. */
    public short[] limits = FACTORY_LIMITS.clone();
    public boolean historyStore = true;
    /** Eight bytes a record: seconds (little-endian), temperature and humidity (whole, 1/256). */
    public final List<byte[]> records = new ArrayList<>();
    public byte[] firmware;
    /** The mdu of each command it took. */
    public final List<byte[]> commands = new ArrayList<>();
    public boolean poweredOn = true;
    /** The advertised key byte and nonce of the encrypted frames. */
    public byte keyByte = 0x3c;
    public byte nonce = 0x11;

    /** How many connections to refuse before it accepts again. */
    public int refuseConnections;
    /** Leaves connections unanswered. */
    public boolean ignoreConnections;
    /** Answers every command with a failure status. */
    public boolean failCommands;
    /** Signs its half of the handshake wrongly. */
    public boolean badSignature;
    /** How many commands it answers with the error module code 0x04 instead of acting on them. */
    public int errorReplies;
    /** How many writes the phone's stack turns down, as a busy stack does: false, and no callback. */
    public int refuseWrites;

    private final List<ShadowGatt> links = new ArrayList<>();

    public StandInLock(String mac) {
        this.mac = mac;
        LOCKS.put(mac, this);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(gatt -> onConnectGatt(ShadowGatt.of(gatt)));
    }

    /**
     * The host's part: a phone with BLE whose Bluetooth is on.
     */
    public static void bluetoothOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public void addRecord(long seconds, float temperature, float humidity) {
        byte[] record = new byte[8];
        for (int i = 0; i < 4; i++) {
            record[i] = (byte) (seconds >> (8 * i));
        }
        putFixed(record, 4, temperature);
        putFixed(record, 6, humidity);
        records.add(record);
    }

    /**
     * Sends one advertisement of each frame kind to the scans that are running.
     */
    public void advertise() {
        if (!poweredOn) {
            return;
        }
        byte[] ht = new byte[10];
        ht[0] = (byte) battery;
        putFixed(ht, 1, temperature);
        putFixed(ht, 3, humidity);
        ht[8] = 5;
        ht[9] = 9;
        byte[] info = {(byte) battery, (byte) lockState, 0, 6, 8};
        byte[] staticInfo = {firmwareVersion[0], firmwareVersion[1], firmwareVersion[2],
                hardwareVersion[0], hardwareVersion[1], 4, 1, 2, 3};
        advertise(record(0x00, staticInfo));
        advertise(record(0x01, new byte[]{(byte) battery, (byte) lockState, 0, 0, 0, 0, 0, 6, 7}));
        advertise(record(0x82, errorInfo));
        advertise(record(0x80, encrypted(ht)));
        advertise(record(0x81, encrypted(info)));
    }

    /**
     * Sends one advertisement with the given record bytes.
     */
    public void advertise(final byte[] record) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        later(() -> {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                    SystemClock.elapsedRealtimeNanos());
            if (adapter.getBluetoothLeScanner() != null) {
                for (ShadowBluetoothLeScanner.ScanParams scan :
                        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
                    ScanCallback callback = scan.scanCallback();
                    if (scan.scanSettings().getReportDelayMillis() > 0) {
                        callback.onBatchScanResults(Collections.singletonList(result));
                    } else {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(device, rssi, record);
            }
        });
    }

    /**
     * An advertising record: flags, then service data whose byte 7 is the lock type and byte 8
     * the frame kind.
     */
    private static byte[] record(int kind, byte[] data) {
        byte[] head = {0x02, 0x01, 0x06, (byte) (5 + data.length), 0x16, (byte) 0xe1, (byte) 0xff,
                (byte) 0xa5, (byte) kind};
        return concat(head, data);
    }

    /**
     * EAX under 15 zero bytes and the key byte, with a 32-bit tag; the nonce and the key byte follow.
     */
    private byte[] encrypted(byte[] plain) {
        byte[] key = new byte[16];
        key[15] = keyByte;
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        cipher.init(true, new AEADParameters(new KeyParameter(key), 32, new byte[]{nonce}));
        byte[] out = new byte[cipher.getOutputSize(plain.length)];
        int length = cipher.processBytes(plain, 0, plain.length, out, 0);
        try {
            cipher.doFinal(out, length);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
        return concat(out, new byte[]{nonce, keyByte});
    }

    /**
     * Drops every link it holds, as a lock that goes out of range.
     */
    public void dropLinks() {
        for (ShadowGatt link : links) {
            link.later(() -> link.getGattCallback().onConnectionStateChange(link.gatt,
                    BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    private void onConnectGatt(ShadowGatt link) {
        if (!poweredOn || ignoreConnections) {
            return;
        }
        if (refuseConnections > 0) {
            refuseConnections--;
            link.later(() -> link.getGattCallback().onConnectionStateChange(link.gatt, 133,
                    BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(UUIDConfig.serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUIDConfig.characteristicUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUIDConfig.COMMON, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        link.addDiscoverableService(service);
        link.characteristic = characteristic;
        links.add(link);
        link.accept();
    }

    private void onWrite(ShadowGatt link, byte[] frame) {
        if (link.iv == null) {
            handshake(link, frame);
            return;
        }
        int total = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
        int index = ((frame[3] & 0xff) << 8) | (frame[4] & 0xff);
        byte[] part = Arrays.copyOf(aes(Cipher.DECRYPT_MODE, link.iv, Arrays.copyOfRange(frame, 12, frame.length)),
                (frame[5] & 0xff) - 12);
        if (!Arrays.equals(Arrays.copyOf(cmac(part), 2), Arrays.copyOfRange(frame, 6, 8))) {
            return;
        }
        if (index == 1) {
            link.upload.reset();
        }
        link.upload.write(part, 0, part.length);
        if (index == total) {
            int whole = ((frame[8] & 0xff) << 24) | ((frame[9] & 0xff) << 16) | ((frame[10] & 0xff) << 8) | (frame[11] & 0xff);
            byte[] mdu = link.upload.toByteArray();
            if (mdu.length == whole) {
                command(link, mdu);
            } else {
                reply(link, mdu[0], new byte[0], false);
            }
        }
    }

    /**
     * Checks the app's eight bytes against their signature, answers with its own eight, and keeps
     * the session IV that both sides derive from the app's first four.
     */
    private void handshake(ShadowGatt link, byte[] frame) {
        byte[] app = moveChar(frame.clone());
        if (!Arrays.equals(Arrays.copyOf(cmac(Arrays.copyOf(app, 8)), 8), Arrays.copyOfRange(app, 8, 16))) {
            return;
        }
        byte[] mine = new byte[8];
        new SecureRandom().nextBytes(mine);
        byte[] answer = concat(mine, Arrays.copyOf(cmac(mine), 8));
        if (badSignature) {
            answer[8] ^= 1;
        }
        link.notify(moveChar(answer));
        link.iv = cmac(Arrays.copyOf(app, 4));
    }

    private void command(ShadowGatt link, byte[] mdu) {
        int length = (mdu[2] & 0xff) | (mdu[3] & 0xff) << 8 | (mdu[4] & 0xff) << 16 | (mdu[5] & 0xff) << 24;
        byte[] body = new byte[0];
        boolean ok = true;
        commands.add(mdu);
        if (errorReplies > 0) {
            errorReplies--;
            reply(link, (byte) 0x04, body, false);
            return;
        }
        switch (mdu[0]) {
            case 0x03: // firmware
                firmware = Arrays.copyOfRange(mdu, 8, mdu.length);
                ok = firmware.length + 2 == length;
                break;
            case 0x06: // password
                ok = new String(mdu, 8, mdu.length - 8).equals(password);
                break;
            case 0x07:
                if (length == 2) { // open the lock
                    lockState = 1;
                } else {
                    sendHistory(link);
                    return;
                }
                break;
            case 0x08: // shut down
                poweredOn = false;
                break;
            case 0x09: // alarm limits
                for (int i = 0; i < 4; i++) {
                    limits[i] = (short) ((mdu[8 + 2 * i] & 0xff) | (mdu[9 + 2 * i] << 8));
                }
                break;
            case 0x0a:
                temperatureUnit = mdu[8];
                break;
            case 0x0c:
                if (length == 2) { // device info
                    body = new byte[]{(byte) 0xa5, firmwareVersion[0], firmwareVersion[1], firmwareVersion[2], (byte) lockState};
                } else { // config
                    body = new byte[12];
                    System.arraycopy(firmwareVersion, 0, body, 0, 3);
                    for (int i = 0; i < 4; i++) {
                        body[3 + 2 * i] = (byte) limits[i];
                        body[4 + 2 * i] = (byte) (limits[i] >> 8);
                    }
                    body[11] = (byte) temperatureUnit;
                }
                break;
            case 0x0e: // reset to factory state
                records.clear();
                limits = FACTORY_LIMITS.clone();
                temperatureUnit = 0;
                historyStore = true;
                break;
            case 0x0f:
                historyStore = mdu[8] == 1;
                break;
            default:
                ok = false;
        }
        reply(link, mdu[0], body, ok);
    }

    /**
     * An mdu of whole blocks: command, length, two reserved bytes, the body, and the status last.
     */
    private void reply(ShadowGatt link, byte command, byte[] body, boolean ok) {
        byte[] mdu = new byte[(8 + body.length + 1 + 15) / 16 * 16];
        mdu[0] = command;
        mdu[2] = (byte) (mdu.length - 6);
        mdu[6] = mdu[7] = (byte) 0xff;
        System.arraycopy(body, 0, mdu, 8, body.length);
        mdu[mdu.length - 1] = (byte) (ok && !failCommands ? 0 : 1);
        link.notify(frame(link, mdu, 1, 1, mdu.length));
    }

    /**
     * The history, RECORDS_PER_PACKET records a packet: the first packet opens with a 16-byte
     * header that carries the record count.
     */
    private void sendHistory(ShadowGatt link) {
        int packets = Math.max(1, (records.size() + RECORDS_PER_PACKET - 1) / RECORDS_PER_PACKET);
        int whole = 16 + 8 * records.size();
        byte[] head = new byte[16];
        head[0] = 0x07;
        head[2] = (byte) (whole - 6);
        head[3] = (byte) ((whole - 6) >> 8);
        head[6] = head[7] = (byte) 0xff;
        head[8] = (byte) records.size();
        for (int p = 0; p < packets; p++) {
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            if (p == 0) {
                part.write(head, 0, head.length);
            }
            for (byte[] record : records.subList(p * RECORDS_PER_PACKET,
                    Math.min(records.size(), (p + 1) * RECORDS_PER_PACKET))) {
                part.write(record, 0, record.length);
            }
            link.notify(frame(link, part.toByteArray(), p + 1, packets, whole));
        }
    }

    private byte[] frame(ShadowGatt link, byte[] mdu, int index, int total, int whole) {
        byte[] head = new byte[12];
        head[0] = 0x18;
        head[1] = (byte) (total >> 8);
        head[2] = (byte) total;
        head[3] = (byte) (index >> 8);
        head[4] = (byte) index;
        head[5] = (byte) (mdu.length + 12);
        System.arraycopy(cmac(mdu), 0, head, 6, 2);
        for (int i = 0; i < 4; i++) {
            head[8 + i] = (byte) (whole >> (24 - 8 * i));
        }
        return concat(head, aes(Cipher.ENCRYPT_MODE, link.iv, Arrays.copyOf(mdu, (mdu.length + 15) / 16 * 16)));
    }

    private static void putFixed(byte[] data, int index, float value) {
        int whole = (int) Math.floor(value);
        data[index] = (byte) whole;
        data[index + 1] = (byte) Math.round((value - whole) * 256);
    }

    private static byte[] cmac(byte[] data) {
        CMac mac = new CMac(new AESEngine(), 128);
        mac.init(new KeyParameter(KEY));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] aes(int mode, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Swaps indexes 0, 2, 4 and 6 with 15, 13, 11 and 9.
     */
    private static byte[] moveChar(byte[] data) {
        for (int i = 0; i < 8; i += 2) {
            byte b = data[i];
            data[i] = data[15 - i];
            data[15 - i] = b;
        }
        return data;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * One connection to a stand-in lock. Register it with @Config(shadows = ShadowGatt.class).
     */
    @Implements(BluetoothGatt.class)
    public static class ShadowGatt extends ShadowBluetoothGatt {

        @RealObject
        BluetoothGatt gatt;
        BluetoothGattCharacteristic characteristic;
        byte[] iv;
        boolean notifying;
        final ByteArrayOutputStream upload = new ByteArrayOutputStream();

        static ShadowGatt of(BluetoothGatt gatt) {
            return (ShadowGatt) shadowOf(gatt);
        }

        private StandInLock lock() {
            return LOCKS.get(gatt.getDevice().getAddress());
        }

        /**
         * Runs later on the main looper, unless the app has closed the connection by then.
         */
        void later(Runnable runnable) {
            StandInLock.later(() -> {
                if (!isClosed()) {
                    runnable.run();
                }
            });
        }

        void accept() {
            later(this::connect);
        }

        void notify(byte[] value) {
            later(() -> {
                if (notifying) {
                    // As a phone's stack: the value is set, and the new form hands on to the old.
                    characteristic.setValue(value);
                    getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
                }
            });
        }

        @Override
        @Implementation
        protected void disconnect() {
            later(super::disconnect);
        }

        @Override
        @Implementation
        protected void setPreferredPhy(int txPhy, int rxPhy, int phyOptions) {
            later(() -> super.setPreferredPhy(txPhy, rxPhy, phyOptions));
        }

        @Override
        @Implementation
        protected boolean discoverServices() {
            later(super::discoverServices);
            return true;
        }

        @Override
        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later(() -> {
                notifying = enable;
                getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Override
        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic written) {
            if (lock().refuseWrites > 0) {
                lock().refuseWrites--;
                return false;
            }
            byte[] value = written.getValue().clone();
            later(() -> {
                getGattCallback().onCharacteristicWrite(gatt, written, BluetoothGatt.GATT_SUCCESS);
                lock().onWrite(this, value);
            });
            return true;
        }
    }
}
