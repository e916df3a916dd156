/*
 * A bound service that owns one GATT connection. A caller binds, gets the instance through
 * LocalBinder, calls initialize and then connect(address). The GATT callback turns events into
 * broadcasts: on connect it starts service discovery; discovery records a writable characteristic
 * and enables notifications; incoming values arrive as action_data_available with extra_data
 * bytes; and each write reports its outcome. writeCharacteristic needs discovery to have finished
 * first.
 */
package com.ellador.aitoytools.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Holds the GATT connection to a toy and broadcasts what happens on it as action_* intents.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    private static final String TAG = "BluetoothLeService";

    /**
     * Returns this very instance, so binding only works from the same process.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by connect and cleared only by close. disconnect leaves it in place.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Null until onServicesDiscovered finds a writable characteristic, so writes made before
     * action_gatt_services_discovered fail with action_data_write_error.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must succeed before connect. It returns false when there is no Bluetooth manager or adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * A true result only means the attempt has started; the outcome arrives later as a broadcast.
     * With autoConnect false the platform tries once, directly. getRemoteDevice throws on an
     * address that is not well formed.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Disconnecting is asynchronous: action_gatt_disconnected follows from the callback, and the
     * GATT object stays open until close.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the GATT client. Setting it to null makes later writes report
     * action_data_write_error.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Both early failures, "not ready" and "not queued", send the same error action. A queued
     * write reports its result later through onCharacteristicWrite.
     */
    public void writeCharacteristic(byte[] bytes) {
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            broadcast("action_data_write_error");
            return;
        }
        mWriteCharacteristic.setValue(bytes);
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            broadcast("action_data_write_error");
        }
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("action_gatt_connected");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("action_gatt_disconnected");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery only logs a warning, so listeners never receive
            // action_gatt_services_discovered.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered status " + status);
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int properties = c.getProperties();
                    // The last match wins. If a char in the first service has WRITE and one in a
                    // later service has WRITE_NO_RESPONSE, the later one becomes the write target.
                    if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        mWriteCharacteristic = c;
                    }
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        // Local delivery of changes is switched on for every characteristic that
                        // supports notify.
                        gatt.setCharacteristicNotification(c, true);
                    }
                }
            }
            broadcast("action_gatt_services_discovered");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            sendBroadcast(new Intent("action_data_available").putExtra("extra_data", characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcast(status == BluetoothGatt.GATT_SUCCESS ? "action_data_write" : "action_data_write_error");
        }
    };
}
