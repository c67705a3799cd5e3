/*
 * Plays the host side of the plug-in under Robolectric and holds the fixtures BleFrameworkTest
 * imports. phone binds the real RBLService, advertise and accept act as the robot for a scan and a
 * connection, and messages reads back what reached UnitySendMessage from the stub's log. The scan
 * runs on a thread other than the test's, so advertise waits with await, while main-looper work
 * runs only when idle is called. play walks one session from start to finish and prints each
 * step's messages.
 */
package com.alrotra.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, as a Unity game plays it, under Robolectric: the game's Activity, a phone with BLE and
 * Bluetooth on, and one robot played through Robolectric's Bluetooth shadows. It prints every message that
 * reaches UnitySendMessage. Run: mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    static final String ROBOT = "00:11:22:AA:BB:CC";
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The same descriptor RBLService writes when no descriptor UUID is given.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Flags, then manufacturer data 0x1234: 0A 0B 0C
    static final byte[] ADVERTISING = {2, 0x01, 0x06, 6, (byte) 0xFF, 0x34, 0x12, 0x0A, 0x0B, 0x0C};

    /** A phone with BLE and Bluetooth on, where the system binds RBLService; gives the game's Activity. */
    static Activity phone() {
        // setup takes the Activity through its lifecycle so it can register receivers and bind
        // services.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        // Any bindService for RBLService then gets a LocalBinder from a real RBLService instance,
        // so BLEServiceConnection reaches a working service.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, RBLService.class), Robolectric.setupService(RBLService.class).onBind(null));
        return activity;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static BluetoothDevice robot() {
        // Both calls return the same shadowed device for ROBOT; the name is set again on every
        // call.
        BluetoothDevice robot = adapter().getRemoteDevice(ROBOT);
        shadowOf(robot).setName("Robot");
        return robot;
    }

    /** The robot advertises while the game's scan runs; returns once the scan is over. */
    static void advertise() {
        // RSSI -50 and timestamp 0; the record is parsed from ADVERTISING, so the scan list
        // reports exactly those bytes.
        ScanResult result = new ScanResult(robot(), ScanRecord.parseFromBytes(ADVERTISING), -50, 0);
        // The scan thread logs WAIT once it has started scanning; the scanner's shadow is not safe to poll meanwhile.
        await(() -> ShadowLog.getLogsForTag("BleFramework").stream().anyMatch(log -> log.msg.equals("WAIT")));
        // Delivers the result to every scan callback the framework registered.
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // Returns only after the framework reports a finished scan; otherwise await fails after 15
        // s.
        await(() -> messages().contains("BLEControllerEventHandler OnBleDidCompletePeripheralScan Success"));
    }

    /** The robot accepts the game's connection and offers one service with a writable, notifying characteristic. */
    static BluetoothGatt accept() {
        // idle first, so the connectGatt request made by the connect call has happened and its
        // GATT exists.
        idle();
        // The first GATT opened for the robot is the one the framework asked for.
        BluetoothGatt gatt = shadowOf(robot()).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // Makes discoverServices find this service after the connection.
        shadowOf(gatt).addDiscoverableService(service);
        // Lets setCharacteristicNotification succeed for this characteristic in the shadow.
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // Fires the connected state change, which starts service discovery in RBLService.
        shadowOf(gatt).notifyConnection(ROBOT);
        idle();
        return gatt;
    }

    /** The robot notifies the game of new bytes. */
    static void notify(BluetoothGatt gatt, byte[] data) {
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        characteristic.setValue(data);
        // Calls RBLService's callback directly, as an incoming notification would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    /** Every message that reached UnitySendMessage, as "gameObject methodName message". */
    static List<String> messages() {
        // Reads the stub's log lines, so only messages since Robolectric last reset its log
        // appear.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    static void idle() {
        // Runs the tasks queued on the main looper, where broadcasts and the framework's replies
        // are handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition every 50 ms and fails the test with "timed out" after 15 s.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Index of the first message not yet printed, so each show prints only the messages new since
     * the last call.
     */
    private int shown;

    private void show(String step) {
        System.out.println("== " + step);
        List<String> messages = messages();
        for (; shown < messages.size(); shown++)
            System.out.println("UnitySendMessage: " + messages.get(shown));
    }

    @Test
    public void play() throws Exception {
        BleFramework ble = BleFramework.getInstance(phone());
        ble._InitBLEFramework();
        idle();
        show("_InitBLEFramework()");

        ble._ScanForPeripherals(3, 7);
        advertise();
        show("_ScanForPeripherals(3, 7)");
        System.out.println("_GetListOfDevices(): " + ble._GetListOfDevices());

        System.out.println("_ConnectPeripheralAtIndex(0): " + ble._ConnectPeripheralAtIndex(0));
        BluetoothGatt gatt = accept();
        show("the robot accepts");
        System.out.println("_GetListServices: " + ble._GetListServices(ROBOT));

        // "01ff" parses to {0x01, 0xFF}, and bytesToHex turns the bytes the shadow received back
        // into "01ff".
        System.out.println("_SendData: " + ble._SendData(ROBOT, CHARACTERISTIC.toString(), BleFramework.hexStringToByteArray("01ff"), true));
        idle();
        show("the robot got " + BleFramework.bytesToHex(shadowOf(gatt).getLatestWrittenBytes()));

        System.out.println("_SetCharacteristicNotification: " + ble._SetCharacteristicNotification(ROBOT, CHARACTERISTIC.toString(), true));
        idle();
        show("subscribed");
        notify(gatt, "hi".getBytes());
        show("the robot notifies \"hi\"");
    }
}
