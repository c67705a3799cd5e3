/*
 * Drives BleFramework the way the Unity game does, using UnityExample's phone, robot and helpers,
 * and checks the last message that reached UnitySendMessage. Every test gets a fresh Activity and
 * BleFramework. The helpers build on each other: init, then scan, which waits for the scan to
 * finish, then connected, which has the robot accept. Tests that need a robot start from these
 * steps, so a change in how initialisation or scanning reports completion breaks all of them.
 */
package com.alrotra.ble;

import static com.alrotra.ble.UnityExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleFrameworkTest {

    /**
     * The game object name plus the space the stub puts before the method name, so expected lines
     * read "GAME + method + message".
     */
    private static final String GAME = "BLEControllerEventHandler ";
    /**
     * An address that never advertises, used wherever a call must refuse an unscanned robot.
     */
    private static final String OTHER = "66:55:44:33:22:11";

    private Activity activity;
    private BleFramework ble;

    @Before
    public void setUp() {
        activity = phone();
        ble = new BleFramework(activity);
    }

    /**
     * Throws if no message has arrived yet, which makes a missing message fail the test.
     */
    private String last() {
        return messages().get(messages().size() - 1);
    }

    /**
     * idle runs the main-looper tasks where the framework's results are posted.
     */
    private void init() {
        ble._InitBLEFramework();
        idle();
    }

    /**
     * offset and count go straight to _ScanForPeripherals. advertise returns only after the scan
     * reports completion.
     */
    private void scan(int offset, int count) {
        init();
        ble._ScanForPeripherals(offset, count);
        advertise();
    }

    /**
     * Only one robot advertises, so index 0 is always ROBOT here.
     */
    private BluetoothGatt connected() {
        scan(0, 0);
        assertTrue(ble._ConnectPeripheralAtIndex(0));
        return accept();
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        idle();
    }

    /**
     * Imitates the system broadcast Android sends when the adapter changes state.
     */
    private void bluetooth(int state) {
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void startGivesTheOneFrameworkOfTheApp() {
        assertSame(BleFramework.getInstance(activity), BleFramework.getInstance(activity));
    }

    @Test
    public void initSucceedsOnlyOnAPhoneWithBle() {
        // Without the BLE feature, init reports failure naming the missing feature; once the
        // feature is set, a second init succeeds.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        init();
        assertEquals(GAME + "OnBleDidInitialize Fail: missing FEATURE_BLUETOOTH_LE", last());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        init();
        assertEquals(GAME + "OnBleDidInitialize Success", last());
    }

    @Test
    public void initWithBluetoothOffAsksToEnableItAndSucceedsOnceOn() {
        // With the adapter off, init asks the Activity to enable Bluetooth and stays silent until
        // the STATE_ON broadcast arrives.
        shadowOf(adapter()).setEnabled(false);
        init();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(messages().isEmpty());

        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(GAME + "OnBleDidInitialize Success", last());
    }

    @Test
    public void scanListsTheRobotWithItsAdvertisingBytes() throws Exception {
        init();
        // Before any scan, the device list is an error object rather than an empty array.
        assertEquals("{\"error\":\"NO DEVICE FOUND\"}", ble._GetListOfDevices());

        // offset 3 and count 7 select ADVERTISING bytes 3 to 9: the 7 bytes from index 3, which
        // copyOfRange(3, 10) reproduces.
        ble._ScanForPeripherals(3, 7);
        advertise();
        assertTrue(ble._SearchDevicesDidFinish());
        assertEquals(GAME + "OnBleDidCompletePeripheralScan Success", last());

        JSONObject robot = new JSONObject(ble._GetListOfDevices()).getJSONArray("data").getJSONObject(0);
        assertEquals("Robot", robot.getString("name"));
        assertEquals(ROBOT, robot.getString("address"));
        assertEquals(-50, robot.getInt("rssi"));
        assertArrayEquals(Arrays.copyOfRange(ADVERTISING, 3, 10), Base64.decode(robot.getString("advertising"), Base64.DEFAULT));
    }

    @Test
    public void connectsToAScannedRobotOnly() {
        scan(0, 0);
        // With one scanned robot, index 1 and -1 are out of range, and OTHER was never scanned, so
        // all three are refused.
        assertFalse(ble._ConnectPeripheralAtIndex(1));
        assertFalse(ble._ConnectPeripheralAtIndex(-1));
        assertFalse(ble._ConnectPeripheral(OTHER));
        assertFalse(ble._IsDeviceConnected());

        assertTrue(ble._ConnectPeripheral(ROBOT));
        accept();
        // Connection messages carry the address and the outcome, joined by "~".
        assertEquals(GAME + "OnBleDidConnect " + ROBOT + "~Success", last());
        assertTrue(ble._IsDeviceConnected());
        assertTrue(ble._IsDeviceConnected(ROBOT));
        assertFalse(ble._IsDeviceConnected(OTHER));
    }

    @Test
    public void listsTheRobotsServices() throws Exception {
        connected();
        JSONObject service = new JSONObject(ble._GetListServices(ROBOT)).getJSONArray("data").getJSONObject(0);
        assertEquals(SERVICE.toString(), service.getString("uuid"));
        assertEquals(new JSONArray().put(CHARACTERISTIC.toString()).toString(), service.getJSONArray("characteristics").toString());
    }

    @Test
    public void sendsBytesAndReportsTheRobotsAnswer() {
        BluetoothGatt gatt = connected();
        byte[] data = {1, 2, 3};
        // An acknowledged write: after idle the shadow holds the bytes and the write callback has
        // reported Success.
        assertTrue(ble._SendData(ROBOT, CHARACTERISTIC.toString(), data, true));
        idle();
        assertArrayEquals(data, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(GAME + "OnBleDidReceiveACKWrite Success", last());

        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        // Calls the GATT callback directly with a failure status to get the Error report.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
        idle();
        assertEquals(GAME + "OnBleDidReceiveACKWrite Error", last());

        // A service UUID is not a characteristic, and OTHER has no connection, so both writes are
        // refused.
        assertFalse(ble._SendData(ROBOT, SERVICE.toString(), data, false));
        assertFalse(ble._SendData(OTHER, CHARACTERISTIC.toString(), data, false));
    }

    @Test
    public void subscribesAndPassesOnEachNotification() {
        BluetoothGatt gatt = connected();
        // The service UUID used as a descriptor UUID matches no descriptor, so this fails.
        assertFalse(ble._SetCharacteristicNotification(ROBOT, CHARACTERISTIC.toString(), true, SERVICE.toString()));
        // The three-argument call ends up writing the standard configuration descriptor, as the
        // next assertion shows.
        assertTrue(ble._SetCharacteristicNotification(ROBOT, CHARACTERISTIC.toString(), true));
        idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC).getDescriptor(CLIENT_CONFIG).getValue());
        assertEquals(GAME + "OnBleDidReceiveACKSubscription " + ROBOT + "~" + CHARACTERISTIC, last());

        UnityExample.notify(gatt, new byte[] {4, 2});
        // Base64.DEFAULT adds a trailing newline, so the expected text is built with the same
        // flags.
        assertEquals(GAME + "OnBleDidReceiveData " + ROBOT + "~" + CHARACTERISTIC + "~" + Base64.encodeToString(new byte[] {4, 2}, Base64.DEFAULT), last());
    }

    @Test
    public void disconnectUnbindsTheServiceWhenTheLastRobotGoes() {
        connected();
        // Disconnecting the only robot also unbinds RBLService, which shows as one unbound
        // connection.
        ble._DisconnectPeripheral(ROBOT);
        idle();
        assertEquals(GAME + "OnBleDidDisconnect " + ROBOT + "~Success", last());
        assertFalse(ble._IsDeviceConnected());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void bluetoothOffDisconnectsEveryRobotAndOnInitializesAgain() {
        BluetoothGatt gatt = connected();
        // Turning Bluetooth off makes the framework report the robot disconnected on its own,
        // without any callback from the robot.
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(GAME + "OnBleDidDisconnect " + ROBOT + "~Success", last());
        assertFalse(ble._IsDeviceConnected());

        // the robot's own disconnect report comes after the service is gone
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        // The late report gives the same message again and does not fail.
        assertEquals(GAME + "OnBleDidDisconnect " + ROBOT + "~Success", last());

        // Turning Bluetooth back on initialises the framework again without a new
        // _InitBLEFramework call.
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(GAME + "OnBleDidInitialize Success", last());
    }

    @Test
    public void advertisingScanReportsEachAdvertisementUntilStopped() {
        init();
        // offset 9 is the last byte, 0x0C, and count 3 reaches past the end. The expected data
        // {0x0C, 0, 0} shows the missing bytes filled with zeros.
        ble._ScanForAdvPeripherals(ADVERTISING.length - 1, 3);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks())
            callback.onLeScan(robot(), -50, ADVERTISING);
        String data = Base64.encodeToString(new byte[] {0x0C, 0, 0}, Base64.DEFAULT);
        assertEquals(GAME + "OnBleDidReceiveAdvScanData Robot~" + ROBOT + "~" + data, last());

        ble._StopScan();
        // Polls, up to await's 15 s, until the scan callback is unregistered.
        await(() -> shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bondsWithAScannedRobotAndReportsBondChanges() {
        scan(0, 0);
        // OTHER was never scanned, so bonding calls for it are refused.
        assertFalse(ble._CreateBondPeripheral(OTHER));
        assertFalse(ble._RemoveBondPeripheral(OTHER));

        // Makes the shadow's createBond succeed.
        shadowOf(robot()).setCreatedBond(true);
        assertTrue(ble._CreateBondPeripheral(ROBOT));
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, robot()).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // The bond state is passed through as its number: BOND_BONDED is 12.
        assertEquals(GAME + "OnBleDidChangeBond " + ROBOT + "~12", last());
        assertTrue(ble._RemoveBondPeripheral(ROBOT));
        assertEquals(BluetoothDevice.BOND_NONE, robot().getBondState());
    }

    @Test
    public void hexHelpersConvertBothWays() {
        byte[] bytes = {0x0a, (byte) 0xff, 0x10};
        // Parsing accepts upper-case digits, while bytesToHex writes lower case, so the round trip
        // is not character for character.
        assertArrayEquals(bytes, BleFramework.hexStringToByteArray("0aFF10"));
        assertEquals("0aff10", BleFramework.bytesToHex(bytes));
    }
}
