/*
 * Opens one GATT connection per robot address and keeps it in a map, so later calls can find the
 * connection by address. Each call returns once Android has taken the request. The result comes
 * later through the GATT callback, which turns every event into a broadcast Intent carrying the
 * device address and, where there is one, the characteristic UUID and value. A robot has to be
 * connected and its services discovered before SendData, SetCharacteristicNotification or
 * GetListServices can find anything. disconnect keeps the entry so the robot can reconnect, while
 * RemovePeripheral closes it and forgets it.
 */
package com.alrotra.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Keeps one GATT connection per robot and tells BleFramework what happens on it through broadcasts.
public class RBLService extends Service {

    private static final String TAG = RBLService.class.getSimpleName();

    /**
     * The Client Characteristic Configuration descriptor from the Bluetooth standard, used when
     * the caller names no descriptor.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Keyed by device address. connect and RemovePeripheral write it, and GATT callbacks read it
     * on a thread other than the caller's, hence the concurrent map.
     */
    final Map<String, Peripheral> mPeripherals = new ConcurrentHashMap<String, Peripheral>();

    private final IBinder mBinder = new LocalBinder();

    /**
     * An in-process binder: BLEServiceConnection casts to it and calls getService to reach this
     * object directly.
     */
    public class LocalBinder extends Binder {
        RBLService getService() {
            return RBLService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The entry may already be gone after RemovePeripheral, yet the event is still
            // broadcast, so a late disconnect report still reaches the listener.
            Peripheral peripheral = mPeripherals.get(gatt.getDevice().getAddress());
            if (peripheral != null)
                peripheral.connected = newState == BluetoothProfile.STATE_CONNECTED;

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("ACTION_GATT_CONNECTED", gatt, null);
                // Service discovery starts only once connected, and its outcome arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("ACTION_GATT_DISCONNECTED", gatt, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is broadcast, so listeners never hear that discovery ended.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED", gatt, null);
            else
                Log.w(TAG, "onServicesDiscovered: " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate("ACTION_DATA_AVAILABLE", gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Both outcomes carry the characteristic, so a listener can tell which write succeeded
            // or failed.
            broadcastUpdate(status == BluetoothGatt.GATT_SUCCESS ? "ACTION_DATA_WRITTEN" : "ACTION_ERROR_WRITE", gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Broadcast whatever the status, with the descriptor's characteristic as the subject.
            broadcastUpdate("ACTION_GATT_SUBSCRIPTION", gatt, descriptor.getCharacteristic());
        }
    };

    /**
     * The value is read from the characteristic now, so it holds the latest notified or written
     * bytes.
     */
    private void broadcastUpdate(String action, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.putExtra("DEVICE_ADDR", gatt.getDevice().getAddress());
        if (characteristic != null) {
            intent.putExtra("CHARACTERISTIC_ADDR", characteristic.getUuid().toString());
            intent.putExtra("EXTRA_DATA", characteristic.getValue());
        }
        sendBroadcast(intent);
    }

    /**
     * For a known address this reuses the stored GATT and returns whether the reconnect request
     * was accepted. Otherwise it opens a new one and stores it. In both cases connected stays
     * false until onConnectionStateChange reports the link.
     */
    public boolean connect(String address, boolean autoConnect) {
        Peripheral peripheral = mPeripherals.get(address);
        if (peripheral != null)
            return peripheral.gatt.connect();

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothGatt gatt = bluetoothManager.getAdapter().getRemoteDevice(address).connectGatt(this, autoConnect, mGattCallback);
        if (gatt == null)
            return false;
        mPeripherals.put(address, new Peripheral(gatt));
        return true;
    }

    /**
     * The entry stays in the map, so connect can reuse the same GATT later; unknown addresses are
     * ignored.
     */
    public void disconnect(String address) {
        Peripheral peripheral = mPeripherals.get(address);
        if (peripheral != null)
            peripheral.gatt.disconnect();
    }

    public void RemovePeripheral(String address) {
        Peripheral peripheral = mPeripherals.remove(address);
        if (peripheral != null)
            peripheral.gatt.close();
    }

    /**
     * True as soon as any stored robot reports connected; false when the map is empty.
     */
    public boolean IsDeviceConnected() {
        for (Peripheral peripheral : mPeripherals.values()) {
            if (peripheral.connected)
                return true;
        }
        return false;
    }

    public boolean IsDeviceConnected(String address) {
        Peripheral peripheral = mPeripherals.get(address);
        return peripheral != null && peripheral.connected;
    }

    /**
     * Gives, for example, {"data":[{"uuid":"0000ffe0-…","characteristics":["0000ffe1-…"]}]}. An
     * unknown address, or a robot whose discovery has not finished, gives {"data":[]}.
     */
    public String GetListServices(String address) throws JSONException {
        JSONArray servicesArray = new JSONArray();
        Peripheral peripheral = mPeripherals.get(address);
        if (peripheral != null) {
            for (BluetoothGattService service : peripheral.gatt.getServices()) {
                JSONArray characteristicsArray = new JSONArray();
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                    characteristicsArray.put(characteristic.getUuid().toString());

                JSONObject serviceJSON = new JSONObject();
                serviceJSON.put("uuid", service.getUuid().toString());
                serviceJSON.put("characteristics", characteristicsArray);
                servicesArray.put(serviceJSON);
            }
        }
        return new JSONObject().put("data", servicesArray).toString();
    }

    /**
     * Searches every discovered service and returns the first characteristic with this UUID. A
     * null peripheral gives null, and a malformed UUID string makes UUID.fromString throw.
     */
    private static BluetoothGattCharacteristic findCharacteristic(Peripheral peripheral, String characteristicUuid) {
        if (peripheral != null) {
            UUID uuid = UUID.fromString(characteristicUuid);
            for (BluetoothGattService service : peripheral.gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                if (characteristic != null)
                    return characteristic;
            }
        }
        return null;
    }

    /**
     * False when the address or UUID matches nothing, for example a service UUID. withResponse
     * picks an acknowledged write, whose result later arrives as ACTION_DATA_WRITTEN or
     * ACTION_ERROR_WRITE. The return value only says whether the write was queued.
     */
    public boolean SendData(String address, String characteristicUuid, byte[] data, boolean withResponse) {
        Peripheral peripheral = mPeripherals.get(address);
        BluetoothGattCharacteristic characteristic = findCharacteristic(peripheral, characteristicUuid);
        if (characteristic == null)
            return false;

        characteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(data);
        return peripheral.gatt.writeCharacteristic(characteristic);
    }

    /**
     * A null notifyDescriptorUUID means the standard configuration descriptor. A descriptor UUID
     * the characteristic lacks makes this return false.
     */
    public boolean SetCharacteristicNotification(String address, String characteristicUuid, boolean enabled, String notifyDescriptorUUID) {
        Peripheral peripheral = mPeripherals.get(address);
        BluetoothGattCharacteristic characteristic = findCharacteristic(peripheral, characteristicUuid);
        if (characteristic == null)
            return false;

        BluetoothGatt gatt = peripheral.gatt;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(notifyDescriptorUUID != null ? notifyDescriptorUUID : CLIENT_CHARACTERISTIC_CONFIG));
        if (!gatt.setCharacteristicNotification(characteristic, enabled) || descriptor == null)
            return false;

        // Writing the descriptor is what tells the robot to start or stop notifying; the earlier
        // setCharacteristicNotification call only affects local delivery.
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Success is reported later as ACTION_GATT_SUBSCRIPTION from onDescriptorWrite.
        return gatt.writeDescriptor(descriptor);
    }
}
