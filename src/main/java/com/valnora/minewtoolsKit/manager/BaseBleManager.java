/*
 * Runs GATT reads and writes one at a time across all devices. The public read and write methods
 * look up the device's BluetoothGatt in gattMap by MAC, resolve the characteristic or descriptor,
 * wrap it in a Request and append it to the shared mQueue. The request at the head is started on
 * mHandler, and the matching completion callback in mGattCallback calls processNext, which drops
 * the head and starts the next request. Every GATT event is also forwarded to the single
 * BluetoothListener set by the latest connectToDevice. Queue access is synchronized on the manager
 * because GATT callbacks and the handler can run on different threads.
 */
package com.valnora.minewtoolsKit.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.valnora.minewtoolsKit.interfaces.inside.BluetoothListener;
import com.valnora.minewtoolsKit.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

final class BaseBleManager {
    // 请求的状态
    public enum RequestType {
        READ_CHARACTERISTIC, // 读特征值的时候
        READ_DESCRIPTOR, // 读特征值描述符的时候
        WRITE_CHARACTERISTIC, // 写特征值的时候
        WRITE_DESCRIPTOR // 写描述符的时候
    }

    /**
     * Created lazily by getInstance with no lock, so the first call decides which thread builds
     * mHandler.
     */
    private static BaseBleManager single = null;
    /**
     * Holds one BluetoothGatt per MAC string, added by connectToDevice and removed only by
     * disconnectDevice. Each request looks up its gatt here by MAC when it starts, not when it is
     * queued.
     */
    private static HashMap<String, BluetoothGatt> gattMap = new HashMap<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the manager, so that
     * thread must have one. Every Request.start runs its GATT call there.
     */
    private Handler mHandler = new Handler();
    /**
     * One listener serves all devices: each connectToDevice replaces it, and callbacks from every
     * gatt go to the latest one.
     */
    private BluetoothListener mBluetoothListener;
    // 请求队列
    private final Queue<Request> mQueue = new LinkedList<>();

    private BaseBleManager() {
    }

    public static BaseBleManager getInstance() {
        if (single == null) {
            single = new BaseBleManager();
        }
        return single;
    }

    /**
     * 开始连接锁操作
     *
     * @param bluetoothListener
     */
    public void connectToDevice(Context context, String mac, BluetoothListener bluetoothListener) {
        // Set before connectGatt so that callbacks arriving as soon as the connection starts reach
        // this listener.
        mBluetoothListener = bluetoothListener;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        Log.e("ConnSensorManager", " BaseBleManager 发起连接");
        // autoConnect is false, so this is a direct connection attempt, and its outcome arrives in
        // mGattCallback.onConnectionStateChange.
        BluetoothGatt gatt = device.connectGatt(context, false, mGattCallback);
        // The PHY preference needs API 26 and is requested only when the adapter reports LE 2M
        // support, for both transmit and receive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mBluetoothAdapter.isLe2MPhySupported()) {
                gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
            }
        }
        // The gatt is stored before any connection result arrives. Requests for this MAC still
        // return without queuing until services are discovered, because getService finds nothing
        // before then.
        gattMap.put(mac, gatt);
        LogUtil.e("connect-----" + mac);
    }


    /**
     * 断开连接
     *
     * @param mac
     */
    public void disconnectDevice(String mac) {
        BluetoothGatt gatt = gattMap.get(mac);
        // An unknown MAC is ignored. Otherwise the gatt is closed and its map entry removed, so
        // later requests for this MAC stop at their null-gatt check. Requests already queued for
        // it stay queued; removeDeviceTask handles those.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gattMap.remove(mac);
        }
    }


    private void add(RequestType requestType, BluetoothGattDescriptor descriptor, String mac) {
        // 封装数据
        add(new Request(requestType, descriptor, mac));
    }


    /**
     * value is kept in the Request and set on the characteristic only when the request starts, so
     * queued writes to one characteristic each send their own bytes. Reads pass null.
     */
    private void add(RequestType requestType, BluetoothGattCharacteristic characteristic, String mac, byte[] value) {
        add(new Request(requestType, characteristic, mac, value));
    }


    /**
     * Clear the request queue from jobs for particular device. Its request at the head is in flight
     * and gets no callback after close(), so processNext takes it off and starts the next.
     */
    synchronized void removeDeviceTask(final String macAddress) {
        // The reference comparison spares exactly the head object while every other request for
        // this MAC is removed.
        Request head = mQueue.peek();
        Iterator<Request> iterator = mQueue.iterator();
        while (iterator.hasNext()) {
            Request nextRequest = iterator.next();
            if (nextRequest != head && nextRequest.mac.equals(macAddress))
                iterator.remove();
        }
        if (head != null && head.mac.equals(macAddress))
            processNext();
    }


    /**
     * 把请求加入请求队列
     *
     * @param r 请求的数据
     */
    private synchronized void add(Request r) {
        // 添加到请求队列的队列，等待被执行
        mQueue.add(r);
        // 队列里只有当前这个请求时，立即执行
        if (mQueue.size() == 1) {
            // 从队列里面取出数据
            final Request request = mQueue.peek();
            final String mac = request.mac;
            final BluetoothGatt gatt = gattMap.get(mac);
            // The device may have disconnected since the request was queued. processNext then
            // polls this request and tries the next, so a queue [A] with no gatt for A simply ends
            // up empty.
            if (gatt == null) {
                processNext();
                return;
            }
            // 执行
            request.start(gatt);
        }
    }


    /**
     * 执行下一个请求
     */
    private synchronized void processNext() {
        // An empty queue means a completion with no matching request, for example after a
        // disconnect cleared the queue while an operation was running. There is nothing to run.
        if (mQueue.isEmpty())
            return;
        // Removes the head, which is the request whose completion led here, before starting the
        // new head if there is one.
        mQueue.poll();
        if (!mQueue.isEmpty()) {
            Request request = mQueue.peek();
            String mac = request.mac;
            BluetoothGatt gatt = gattMap.get(mac);
            // Each recursive call drops one request whose device has no gatt. A run of three such
            // requests therefore takes three nested calls before a later one starts or the queue
            // empties.
            if (gatt == null) {
                processNext();
                return;
            }
            request.start(gatt);
        }
    }


    public void writeCharacteristic(String mac, UUID uuidService, UUID uuidCharac, byte[] bs) {
        Log.e("BaseBleManager", "writeCharacteristic " + Arrays.toString(bs));
        // A missing gatt, service or characteristic returns without queuing anything, so no
        // callback follows this call.
        BluetoothGatt gatt = gattMap.get(mac);
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(uuidService);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuidCharac);
        if (characteristic == null) {
            return;
        }
        // Every queued characteristic write uses WRITE_TYPE_NO_RESPONSE. It is set on the
        // characteristic object at enqueue time.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        add(RequestType.WRITE_CHARACTERISTIC, characteristic, mac, bs);
    }

    public void readCharacteristic(String mac, UUID uuidService, UUID uuidCharac) {
        BluetoothGatt gatt = gattMap.get(mac);
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(uuidService);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuidCharac);
        if (characteristic == null) {
            return;
        }
        // Reads carry no data, so value is null.
        add(RequestType.READ_CHARACTERISTIC, characteristic, mac, null);
    }

    /**
     * 写特征值描述符
     *
     * @param mac
     * @param uuidService
     * @param uuidCharac
     * @param uuidDescrip
     * @param value
     */
    public void writeDescriptor(String mac, UUID uuidService, UUID uuidCharac, UUID uuidDescrip, byte[] value) {
        BluetoothGatt gatt = gattMap.get(mac);
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(uuidService);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuidCharac);
        if (characteristic == null) {
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuidDescrip);
        if (descriptor == null) {
            return;
        }
        // The descriptor's value is set here at enqueue time on the descriptor object itself, not
        // when the request starts.
        descriptor.setValue(value);
        add(RequestType.WRITE_DESCRIPTOR, descriptor, mac);
    }


    public void readDescriptor(String mac, UUID uuidService, UUID uuidCharac, UUID uuidDescrip) {
        BluetoothGatt gatt = gattMap.get(mac);
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(uuidService);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuidCharac);
        if (characteristic == null) {
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuidDescrip);
        if (descriptor == null) {
            return;
        }
        add(RequestType.READ_DESCRIPTOR, descriptor, mac);
    }


    /**
     * Each event is forwarded to mBluetoothListener first, so the listener sees a result before
     * the next queued request starts.
     */
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mBluetoothListener.onConnectStateChange(gatt, status, newState);
            // Locked with add and processNext. A clean disconnect, or any non-success status,
            // clears the whole queue. The queue is shared, so pending requests for other devices
            // are dropped as well. A later processNext on the empty queue returns at once.
            synchronized (BaseBleManager.this) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        //断开连接之后将队列中的任务清空
                        mQueue.clear();
                    }
                } else {
                    // 当在执行请求数据的过程中，若是此时设备断开连接，那么一定要清空任务队列
                    mQueue.clear();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mBluetoothListener.onServiceDiscover(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mBluetoothListener.onCharacterRead(gatt, characteristic, status);
            // Pauses the callback thread for 20 ms before processNext starts the next queued
            // request.
            SystemClock.sleep(20);
            processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mBluetoothListener.onCharacterWrite(gatt, characteristic, status);
            SystemClock.sleep(20);
            processNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications do not complete a queued request, so the queue does not advance here.
            mBluetoothListener.onCharacterChanged(gatt, characteristic);
            SystemClock.sleep(20);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor completions advance the queue in the same way as characteristic
            // completions.
            mBluetoothListener.onDescriptorRead(gatt, descriptor, status);
            SystemClock.sleep(20);
            processNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mBluetoothListener.onDescriptorWrite(gatt, descriptor, status);
            SystemClock.sleep(20);
            processNext();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            // Reliable writes and RSSI reads never go through the queue, so these callbacks only
            // forward the event.
            mBluetoothListener.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mBluetoothListener.onReadRemoteRssi(gatt, rssi, status);
        }

    };

    /**
     * 请求队列里面的数据结构
     */
    public class Request {
        /**
         * Exactly one of characteristic and descriptor is set, matching requestType. mac selects
         * the gatt when the request starts.
         */
        final RequestType requestType;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        private byte[] value;
        private String mac;

        /**
         * 特征值请求的时候实例化
         *
         * @param requestType    请求的状态
         * @param characteristic 请求的特征值对象
         * @param value          写的时候需要用到写的数据
         */
        public Request(RequestType requestType, BluetoothGattCharacteristic characteristic, String mac, byte[] value) {
            this.requestType = requestType;
            this.characteristic = characteristic;
            this.mac = mac;
            this.value = value;
        }

        /**
         * 描述符的时候实例化
         *
         * @param requestType
         * @param descriptor
         */
        public Request(RequestType requestType, BluetoothGattDescriptor descriptor, String mac) {
            this.requestType = requestType;
            this.descriptor = descriptor;
            this.mac = mac;
        }

        /**
         * 根据请求状态的不同，执行不同的操作
         *
         * @param bluetoothGatt 蓝牙服务对象
         */
        public void start(final BluetoothGatt bluetoothGatt) {
            // Runs the GATT call on the handler thread. If it returns false, no callback comes, so
            // the request is taken off here and the next one starts, unless it was removed already.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean success = true;
                    switch (requestType) {
                        case READ_CHARACTERISTIC:
                            success = bluetoothGatt.readCharacteristic(characteristic);
                            if (!success) {
                                LogUtil.e("Characteristic is not valid: " + characteristic.getUuid().toString());
                            }
                            break;
                        case READ_DESCRIPTOR:
                            success = bluetoothGatt.readDescriptor(descriptor);
                            if (!success) {
                                LogUtil.e("Descriptor is not valid");
                            }
                            break;
                        case WRITE_CHARACTERISTIC:
                            // Set just before the write call. Only one request runs at a time, so
                            // no other queued write changes the value in between.
                            characteristic.setValue(value);
                            success = bluetoothGatt.writeCharacteristic(characteristic);
                            if (!success) {
                                LogUtil.e("Characteristic is not valid" + characteristic.getUuid().toString());
                            }
                            break;
                        case WRITE_DESCRIPTOR:
                            success = bluetoothGatt.writeDescriptor(descriptor);
                            if (!success) {
                                LogUtil.e("descriptor is not valid");
                            }
                            break;
                    }
                    // Locked so that the head check and processNext cannot interleave with a
                    // completion callback, a queue clear or removeDeviceTask.
                    synchronized (BaseBleManager.this) {
                        if (!success && mQueue.peek() == Request.this) {
                            processNext();
                        }
                    }
                }
            });

        }
    }


    /**
     * Refreshes the device internal services cache, if service caching is used.
     *
     * @return true in case of success, false otherwise.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null)
                return (boolean) refresh.invoke(gatt);

        } catch (Exception ignored) {
        }
        return false;
    }


}
