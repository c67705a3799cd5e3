/*
 * Bridges Android Bluetooth LE to a Unity game: Unity calls the underscore-prefixed public methods
 * on one shared instance, and results come back asynchronously through UnitySendMessage to the
 * "BLEControllerEventHandler" object. Fields in those messages are joined by "~", and byte
 * payloads are Base64-encoded. _InitBLEFramework must run first: it sets _mBluetoothAdapter and
 * registers the broadcast receiver that turns service broadcasts into Unity messages. A scan fills
 * _mDevices, whose order and addresses are what the connect and bond calls look up. The first
 * connect binds RBLService through _mServiceConnection and parks the address in firstConnection
 * for ServiceReady; later calls go straight to the bound service.
 */
package com.alrotra.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object holds the adapter, the scan list and the service connection for one Activity;
 * getInstance keeps a single process-wide instance, although the public constructor can still
 * build others.
 */
public class BleFramework {

    /**
     * Each name is the method that UnitySendMessage invokes on the "BLEControllerEventHandler"
     * object, so it must match the Unity-side method name exactly.
     */
    public static final String BLEUnityMessageName_OnBleDidInitialize = "OnBleDidInitialize";
    public static final String BLEUnityMessageName_OnBleDidCompletePeripheralScan = "OnBleDidCompletePeripheralScan";

    public static final String BLEUnityMessageName_OnBleDidConnect = "OnBleDidConnect";
    public static final String BLEUnityMessageName_OnBleDidDisconnect = "OnBleDidDisconnect";
    public static final String BLEUnityMessageName_OnBleDidChangeBond = "OnBleDidChangeBond";
    /**
     * One scan entry per device address; the fields are mutable so a repeat advertisement
     * refreshes the entry in place instead of adding a duplicate.
     */
    public class DeviceLE {

        BluetoothDevice device;
        int rssi;
        byte[] scanRecord;

        public DeviceLE(BluetoothDevice d, int r, byte[] data) {
            device = d;
            rssi = r;
            scanRecord = data;
        }
    }

    public static final String BLEUnityMessageName_OnBleDidReceiveData = "OnBleDidReceiveData";

    public static final String BLEUnityMessageName_OnBleDidReceiveACKWrite = "OnBleDidReceiveACKWrite";

    public static final String BLEUnityMessageName_OnBleDidReceiveACKSubscription = "OnBleDidReceiveACKSubscription";

    public static final String BLEUnityMessageName_OnBleDidReceiveAdvScanData = "OnBleDidReceiveAdvScanData";


    private static final String TAG = BleFramework.class.getSimpleName();

    /**
     * Length of the timed scan in scanLeDevice, in milliseconds; _SearchDevicesDidFinish reports
     * false for about this long after a scan starts.
     */
    private static final long SCAN_PERIOD = 8000;

    private BluetoothAdapter _mBluetoothAdapter;
    /**
     * Volatile because the Unity thread, the scan worker threads and the polling loop all read or
     * write it; both scan modes share this one flag.
     */
    private volatile boolean _searchingDevice = false;
    /**
     * Scan callbacks append to this list while Unity reads it by index or iterates it. Iterators
     * work on a snapshot, so iteration does not fail on concurrent adds. Indexes are only
     * meaningful until the next scanLeDevice, which clears the list.
     */
    private List<DeviceLE> _mDevices = new CopyOnWriteArrayList<DeviceLE>();


    private Activity _unityActivity;

    private final BLEServiceConnection _mServiceConnection = new BLEServiceConnection();

    /**
     * Used only below Lollipop; API 21 and above use _mScanCallback instead.
     */
    private BluetoothAdapter.LeScanCallback _mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Devices that advertise no name are dropped, so they never show up in the
                    // device list or become connectable by index.
                    if(device != null && device.getName() != null) {
                        Log.d(TAG, "onLeScan: device is not null: " + device.getName());
                        // Lookup by address: a device seen for the first time is appended, and a
                        // known one gets its latest RSSI and scan record.
                        DeviceLE prev = DeviceLEScanned(device);

                        if (prev == null) {
                            Log.e(TAG, "onLeScan: device NOT EXIST");
                            DeviceLE dle = new DeviceLE(device, rssi, scanRecord);
                            _mDevices.add(dle);
                        } else {
                            Log.e(TAG, "onLeScan: device PREV");
                            prev.device = device;
                            prev.rssi = rssi;
                            prev.scanRecord = scanRecord;
                        }
                    }
                    else
                    {
                        Log.e(TAG, "onLeScan: device is null");
                    }
                }
            };

    /**
     * Same deduplication as _mLeScanCallback for the Lollipop scanner. getScanRecord may be null,
     * so an entry can hold a null record, which copyAdvBytes turns into zeros.
     */
    private ScanCallback _mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            BluetoothDevice device = result.getDevice();
            byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            int rssi = result.getRssi();

            if(device != null && device.getName() != null) {
                DeviceLE prev = DeviceLEScanned(device);
                if (prev == null) {
                    DeviceLE dle = new DeviceLE(device, rssi, scanRecord);
                    _mDevices.add(dle);
                } else {
                    prev.device = device;
                    prev.rssi = rssi;
                    prev.scanRecord = scanRecord;
                }
            }
        }

    };

    /**
     * Always returns exactly max(length, 0) bytes, zero-filled wherever the record has nothing.
     * Example: a 10-byte record with offset 8 and length 4 gives bytes 8 and 9, then two zeros. A
     * null record or an out-of-range offset gives all zeros, and a negative length gives an empty
     * array.
     */
    private static byte[] copyAdvBytes(byte[] scanRecord, int offset, int length)
    {
        byte[] dataAdv = new byte[Math.max(length, 0)];
        if (scanRecord == null || offset < 0 || offset >= scanRecord.length)
            return dataAdv;
        int available = scanRecord.length - offset;
        for (int i = 0; i < dataAdv.length && i < available; i++)
            dataAdv[i] = scanRecord[offset + i];
        return dataAdv;
    }

    /**
     * Linear search by address string; returns the first match or null. It runs once per
     * advertisement, so its cost grows with the list.
     */
    private DeviceLE DeviceLEScanned(BluetoothDevice device)
    {
        DeviceLE dle;
        for (int i = 0; i < _mDevices.size(); i++) {
            dle = _mDevices.get(i);
            if (dle.device.getAddress().equals(device.getAddress()))
                return dle;
        }
        return null;
    }

    /**
     * Double-checked locking on the volatile _instance. The activity argument matters only on the
     * first call; later calls return the existing instance tied to the first Activity.
     */
    public static BleFramework getInstance(Activity activity)
    {
        BleFramework localInstance = _instance;
        if (localInstance == null) {
            synchronized (BleFramework.class) {
                localInstance = _instance;
                if (localInstance == null) {
                    Log.d(TAG, "BleFramework: Creation of _instance");
                    _instance = localInstance = new BleFramework(activity);
                }
            }
        }
        return localInstance;
    }

    private static volatile BleFramework _instance;

    /**
     * Translates the service's custom broadcasts and the system Bluetooth broadcasts into Unity
     * messages. It only receives while registered by registerBleUpdatesReceiver.
     */
    private final BroadcastReceiver _mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();



            // A link alone is only logged; Unity hears OnBleDidConnect once services are
            // discovered, so it can query services right away.
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                String address = intent.getStringExtra("DEVICE_ADDR");
                Log.d(TAG, "Connection estabilished with: " + address);



            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                String address = intent.getStringExtra("DEVICE_ADDR");

                Log.d(TAG, "Connection lost");
                // When the last peripheral drops, the service is unbound and the reference
                // cleared. The next connect call then takes the bind path and firstConnection
                // again.
                if (_mServiceConnection._mBluetoothLeService != null)
                {
                    _mServiceConnection._mBluetoothLeService.RemovePeripheral(address);

                    boolean res = _mServiceConnection._mBluetoothLeService.IsDeviceConnected();

                    if (!res)
                    {
                        _unityActivity.unbindService(_mServiceConnection);
                        _mServiceConnection._mBluetoothLeService = null;
                    }
                }

                // Sent whether or not the service was still bound.
                UnityPlayer.UnitySendMessage( "BLEControllerEventHandler", BLEUnityMessageName_OnBleDidDisconnect, address + "~" + "Success" );

            }

            else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                String address = intent.getStringExtra("DEVICE_ADDR");

                UnityPlayer.UnitySendMessage( "BLEControllerEventHandler", BLEUnityMessageName_OnBleDidConnect, address + "~" + "Success" );


            }
            else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                String address = intent.getStringExtra("DEVICE_ADDR");
                final byte[] data = intent.getByteArrayExtra("EXTRA_DATA");


                String characteristic_UUID = intent.getStringExtra("CHARACTERISTIC_ADDR");

                // Base64.DEFAULT does not set NO_WRAP, so the text carries line terminators that
                // end up inside the "~"-joined message.
                String data_String = Base64.encodeToString(data, Base64.DEFAULT);

                // Payload format: address~characteristicUUID~base64data.
                UnityPlayer.UnitySendMessage( "BLEControllerEventHandler", BLEUnityMessageName_OnBleDidReceiveData, address + "~" + characteristic_UUID + "~" + data_String );

            }

            else if ("ACTION_DATA_WRITTEN".equals(action)) {
                UnityPlayer.UnitySendMessage( "BLEControllerEventHandler", BLEUnityMessageName_OnBleDidReceiveACKWrite, "Success" );
            }

            else if ("ACTION_ERROR_WRITE".equals(action)) {
                UnityPlayer.UnitySendMessage( "BLEControllerEventHandler", BLEUnityMessageName_OnBleDidReceiveACKWrite, "Error" );
            }

            else if ("ACTION_GATT_RSSI".equals(action)) {
                intent.getStringExtra("EXTRA_DATA");
            }

            else if ("ACTION_GATT_SUBSCRIPTION".equals(action))
            {
                String address = intent.getStringExtra("DEVICE_ADDR");
                String characteristic_UUID = intent.getStringExtra("CHARACTERISTIC_ADDR");

                UnityPlayer.UnitySendMessage( "BLEControllerEventHandler", BLEUnityMessageName_OnBleDidReceiveACKSubscription, address + "~" + characteristic_UUID );
            }

            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                // The bond state is sent as its decimal integer value; a missing extra is reported
                // as BOND_NONE.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

                UnityPlayer.UnitySendMessage( "BLEControllerEventHandler", BLEUnityMessageName_OnBleDidChangeBond, device.getAddress() + "~" + bondState );
            }

            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // A true result implies the service is bound, which the loop below relies on when
                // it reads mPeripherals.
                boolean res = _IsDeviceConnected();
                if (res)
                {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Every tracked peripheral is reported as disconnected before unbinding,
                    // because no per-device disconnect broadcast is processed after the unbind.
                    if (state == BluetoothAdapter.STATE_OFF)
                    {
                        // Bluetooth turned off: report every peripheral as disconnected to Unity
                        for (Map.Entry<String, Peripheral> entry : _mServiceConnection._mBluetoothLeService.mPeripherals.entrySet()) {
                            UnityPlayer.UnitySendMessage( "BLEControllerEventHandler", BLEUnityMessageName_OnBleDidDisconnect, entry.getKey() + "~" + "Success" );

                        }
                        _unityActivity.unbindService(_mServiceConnection);
                        _mServiceConnection._mBluetoothLeService = null;
                    }


                }

                // Evaluated again because the block above may just have unbound the service. With
                // no connections and the adapter now on, turnGPSOn runs, and that also sends
                // OnBleDidInitialize.
                res = _IsDeviceConnected();
                if (!res)
                {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_ON)
                    {
                        turnGPSOn();
                    }
                }
            }
        }
    };


    /**
     * Unlike the list scan, this forwards every advertisement to Unity at once, with no
     * deduplication, as name~address~base64 slice.
     */
    private BluetoothAdapter.LeScanCallback _mLeScanAdvCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    if(device != null && device.getName() != null) {

                        String address = device.getAddress();


                        // The slice bounds come from _ScanForAdvPeripherals.
                        byte[] dataAdv = copyAdvBytes(scanRecord, _offsetAdvByte, _byteAdv);


                        String data_String = Base64.encodeToString(dataAdv, Base64.DEFAULT);

                        UnityPlayer.UnitySendMessage( "BLEControllerEventHandler", BLEUnityMessageName_OnBleDidReceiveAdvScanData, device.getName() + "~" + address + "~" + data_String );

                    }
                }
            };

    /**
     * The Adv pair feeds the streaming scan and the BaseScan pair feeds _GetListOfDevices. Before
     * the first scan they are 0, which yields empty slices.
     */
    private int _byteAdv;
    private int _byteAdvBaseScan;
    private int _offsetAdvByte;
    private int _offsetAdvByteBaseScan;




    /**
     * Only stores the Activity; the adapter stays null until _InitBLEFramework.
     */
    public BleFramework(Activity unityActivity) { _unityActivity = unityActivity; }

    /**
     * The custom action strings must match what the service broadcasts. ACTION_REQUEST_ENABLE and
     * ACTION_PAIRING_REQUEST are registered, but onReceive has no branch for them, so they are
     * ignored.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_DATA_WRITTEN");
        intentFilter.addAction("ACTION_ERROR_WRITE");
        intentFilter.addAction("ACTION_GATT_SUBSCRIPTION");

        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        intentFilter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        return intentFilter;
    }

    // Scans for SCAN_PERIOD ms on a background thread, then notifies Unity.
    private void scanLeDevice() {
        // Clears the list first, so indexes from a previous scan no longer point at the same
        // devices.
        Log.d(TAG, "scanLeDevice");
         //   Search devices

            _mDevices.clear();
            // Set on the calling thread before the worker starts, so a _SearchDevicesDidFinish
            // poll right after this returns false.
            _searchingDevice = true;

            new Thread() {
                @Override
                public void run() {


                    // The adapter is checked at start and again at stop. If it is off, no scan
                    // runs, yet the thread still waits the full period and reports Success with an
                    // empty list.
                    if (_mBluetoothAdapter.isEnabled())
                    {
                        Log.d(TAG, "_mBluetoothAdapter ENABLED");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            ScanSettings.Builder builderScanSettings = new ScanSettings.Builder();
                            // Low latency with a report delay of 0 delivers each result to
                            // _mScanCallback immediately; the empty filter list means no
                            // filtering.
                            builderScanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                            builderScanSettings.setReportDelay(0L);

                            List<ScanFilter> filters = new ArrayList<ScanFilter>();

                            ScanSettings settings = builderScanSettings.build();

                            _mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, _mScanCallback);

                        } else {
                            _mBluetoothAdapter.startLeScan(_mLeScanCallback);
                        }
                    }
                    else
                        Log.d(TAG, "_mBluetoothAdapter ROTTO" );


                    try {
                        Log.d(TAG, "WAIT");
                        // Blocks only this worker thread. An interrupt just logs and ends the wait
                        // early.
                        Thread.sleep(SCAN_PERIOD);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (_mBluetoothAdapter.isEnabled())
                    {
                        Log.d(TAG, "_mBluetoothAdapter ENABLED");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            _mBluetoothAdapter.getBluetoothLeScanner().stopScan(_mScanCallback);
                        }
                        else
                            _mBluetoothAdapter.stopLeScan(_mLeScanCallback);
                    }
                    else
                        Log.d(TAG, "_mBluetoothAdapter ROTTO" );

                    _searchingDevice = false;

                    // Always reports Success; Unity then reads the results with _GetListOfDevices.
                    UnityPlayer.UnitySendMessage( "BLEControllerEventHandler", BLEUnityMessageName_OnBleDidCompletePeripheralScan, "Success" );

                }
            }.start();


        }
    /**
     * Request code handed to startActivityForResult when asking the user to enable Bluetooth.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_CODE = 30;

    /**
     * Counterpart of registerBleUpdatesReceiver; Android throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private void unregisterBleUpdatesReceiver() {
        Log.d(TAG, "unregisterBleUpdatesReceiver:");
        _unityActivity.unregisterReceiver(_mGattUpdateReceiver);
    }

    /**
     * Only shows a dialog on API level 23 exactly, when the allowed location providers lack "gps".
     * It then always links the service connection to this instance and reports a successful init.
     * The dialog is not awaited, so Unity gets Success while it may still be open.
     */
    private void turnGPSOn(){
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.d(TAG, "turnGPSOn SDK Version " + sdkVersion);
        if (sdkVersion == Build.VERSION_CODES.M)
        {
            String provider = Settings.Secure.getString(_unityActivity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!provider.contains("gps"))
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(_unityActivity);
                alertDialog.setTitle("ACTIVATE LOCATION SERVICES");
                alertDialog.setMessage("Activate Location Services to let your device connect to the Robot, then press the Back button to go back to the APP.");
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which){

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        _unityActivity.startActivity(intent);
                    }
                });

                AlertDialog aDialog = alertDialog.create();
                // The dialog can only be closed with OK or Back, not by tapping outside it.
                aDialog.setCanceledOnTouchOutside(false);
                aDialog.show();
            }

        }

        // Set on every init path that reaches here, before Unity has any reason to connect.
        _mServiceConnection._framework = this;

        UnityPlayer.UnitySendMessage( "BLEControllerEventHandler", BLEUnityMessageName_OnBleDidInitialize,  "Success" );
    }


    private void registerBleUpdatesReceiver() {

        Log.d(TAG, "registerBleUpdatesReceiver:");

        // With the adapter off, init success is deferred. The user is asked to enable Bluetooth,
        // and OnBleDidInitialize comes later, when the STATE_ON broadcast reaches the receiver and
        // calls turnGPSOn.
        if (!_mBluetoothAdapter.isEnabled())
        {
            Log.d(TAG, "registerBleUpdatesReceiver: WARNING: _mBluetoothAdapter is not enabled!");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            _unityActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        else
            turnGPSOn();


        Log.d(TAG, "registerBleUpdatesReceiver: registerReceiver");
        // Registered right after the enable request is launched, not after the user answers, so
        // the later STATE_ON broadcast is caught.
        _unityActivity.registerReceiver(_mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }


    /**
     * Runs in order: feature check, adapter lookup, then receiver registration. Each failure is
     * reported as an OnBleDidInitialize message starting with "Fail:".
     */
    public void _InitBLEFramework() {

        System.out.println("Android Executing: _InitBLEFramework");

        if (!_unityActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "onCreate: fail: missing FEATURE_BLUETOOTH_LE");
            UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidInitialize, "Fail: missing FEATURE_BLUETOOTH_LE");
        } else {

            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            final BluetoothManager mBluetoothManager = (BluetoothManager) _unityActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            _mBluetoothAdapter = mBluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (_mBluetoothAdapter == null) {
                Log.d(TAG, "onCreate: fail: _mBluetoothAdapter is null");
                UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidInitialize, "Fail: Context.BLUETOOTH_SERVICE");
            }
            else
            {
                registerBleUpdatesReceiver();
            }

        }
    }

    /**
     * The offset and count are byte positions in the raw scan record and are used only when
     * _GetListOfDevices builds the list. They are stored after the scan starts, which is harmless
     * because they are not read during scanning.
     */
    public void _ScanForPeripherals(int offsetByte, int numByte) {
        Log.d(TAG, "_ScanForPeripherals: Launching scanLeDevice");
        scanLeDevice();
        _byteAdvBaseScan = numByte;
        _offsetAdvByteBaseScan = offsetByte;
    }





    /**
     * Returns false when the service is not bound.
     */
    public boolean _IsDeviceConnected()
    {

        if (_mServiceConnection._mBluetoothLeService == null)
            return false;
        else
            return _mServiceConnection._mBluetoothLeService.IsDeviceConnected();
    }

    public boolean _IsDeviceConnected(String peripheralID)
    {

        if (_mServiceConnection._mBluetoothLeService == null)
            return false;
        else
            return _mServiceConnection._mBluetoothLeService.IsDeviceConnected(peripheralID);
    }

    /**
     * Unity polls this while a timed scan runs; it becomes true once the worker clears the flag,
     * or as soon as _StopScan is called.
     */
    public boolean _SearchDevicesDidFinish()
    {
        Log.d(TAG, "_SearchDeviceDidFinish");

        return !_searchingDevice;
    }

    /**
     * Produces {"data":[{"name","address","rssi","advertising"},...]} in discovery order, which is
     * the index order _ConnectPeripheralAtIndex expects. An empty list produces {"error":"NO
     * DEVICE FOUND"} instead.
     */
    public String _GetListOfDevices() throws JSONException {

        JSONObject devicesJSON = new JSONObject();
        String devicesList;

        if (_mDevices.size() > 0)
        {
            Log.d(TAG, "_GetListOfDevices");
            JSONArray devicesArray = new JSONArray();

            for (int i = 0; i < _mDevices.size(); i++)
            {
                DeviceLE bd = _mDevices.get(i);

                if (bd != null && bd.device != null) {
                    JSONObject name_address_advertise = new JSONObject();
                    name_address_advertise.put("name", bd.device.getName());
                    name_address_advertise.put("address", bd.device.getAddress());
                    name_address_advertise.put("rssi", bd.rssi);

                    // Example: offset 5 and count 3 take record bytes 5 to 7 and Base64 them; a
                    // count of 0 gives an empty string.
                    byte[] dataAdv = copyAdvBytes(bd.scanRecord, _offsetAdvByteBaseScan, _byteAdvBaseScan);

                    String advertise = Base64.encodeToString(dataAdv, Base64.DEFAULT);

                    name_address_advertise.put("advertising", advertise);

                    devicesArray.put(name_address_advertise);
                }
                else
                    Log.d(TAG, "DeviceLE NON valido");
            }

            try {
                devicesJSON.put("data", devicesArray);
            } catch (JSONException e) {
                Log.e(TAG, "_GetListOfDevices: JSONException");
                e.printStackTrace();
            }
            devicesList = devicesJSON.toString();
        }
        else
        {
            // A JSONException here propagates to the caller through the throws clause, unlike the
            // caught one above.
            devicesJSON.put("error", "NO DEVICE FOUND");
            devicesList = devicesJSON.toString();
            Log.d(TAG, "_GetListOfDevices: no device was found");
        }

        return devicesList;
    }

    /**
     * The address waiting for the service binding to finish. Only the latest value is kept, so a
     * second connect before binding completes replaces the first.
     */
    private String firstConnection;

    /**
     * Connects the parked address through the service. It expects _mBluetoothLeService to be set
     * already, so it belongs after binding completes.
     */
    public void ServiceReady(){

        _mServiceConnection._mBluetoothLeService.connect(firstConnection, true);
    }



    /**
     * Returns true once a connection is requested, not once it is made; the outcome arrives as
     * OnBleDidConnect or OnBleDidDisconnect. Indexes outside the current list return false.
     */
    public boolean _ConnectPeripheralAtIndex(int peripheralIndex)
    {
        boolean res = true;

        if (peripheralIndex >= _mDevices.size() || peripheralIndex < 0)
            res = false;
        else
        {
            Log.d(TAG, "_ConnectPeripheralAtIndex: " + peripheralIndex);
            DeviceLE device = _mDevices.get(peripheralIndex);

            String peripheralID = device.device.getAddress();

            if (_mServiceConnection._mBluetoothLeService == null)
            {
                firstConnection = peripheralID;

                Intent gattServiceIntent = new Intent(_unityActivity, RBLService.class);

                // BIND_AUTO_CREATE creates the service if needed; the connect itself happens
                // later, through firstConnection.
                _unityActivity.bindService(gattServiceIntent, _mServiceConnection, Context.BIND_AUTO_CREATE);

            }
            else
                _mServiceConnection._mBluetoothLeService.connect(peripheralID, true);

        }

        return res;
    }

    /**
     * Connects only to an address present in the current scan list; otherwise it returns false and
     * does nothing.
     */
    public boolean _ConnectPeripheral(String peripheralID)
    {
        boolean res = false;

        Log.d(TAG, "_ConnectPeripheral: " + peripheralID);


        for (DeviceLE device : _mDevices) {
            String address = device.device.getAddress();

            if (address.equals(peripheralID))
            {
                if (_mServiceConnection._mBluetoothLeService == null)
                {
                    firstConnection = address;
                    Intent gattServiceIntent = new Intent(_unityActivity, RBLService.class);

                    _unityActivity.bindService(gattServiceIntent, _mServiceConnection, Context.BIND_AUTO_CREATE);

                }
                else
                    _mServiceConnection._mBluetoothLeService.connect(address, true);


                res = true;
                break;

            }
        }
        return res;
    }

    /**
     * Does nothing when the service is not bound; a successful disconnect is reported through the
     * ACTION_GATT_DISCONNECTED broadcast.
     */
    public void _DisconnectPeripheral(String peripheralID)
    {
        Log.d(TAG, "_DisconnectPeripheral: " + peripheralID);
        if (_mServiceConnection._mBluetoothLeService == null)
        {
            Log.d(TAG, "_mBluetoothLeService is null");
        }
        else
        _mServiceConnection._mBluetoothLeService.disconnect(peripheralID);
    }


    /**
     * Returns createBond's result, which only says whether bonding started. Progress arrives as
     * OnBleDidChangeBond, and unknown addresses return false.
     */
    public boolean _CreateBondPeripheral(String peripheralID)
    {
        boolean res = false;

        for (DeviceLE device : _mDevices) {
            if (device.device.getAddress().equals(peripheralID)) {
                res = device.device.createBond();
                break;
            }
        }

        return res;
    }

    /**
     * Called through reflection; any exception while looking up or invoking it is logged and
     * yields false.
     */
    public boolean _RemoveBondPeripheral(String peripheralID)
    {
        boolean res = false;

        for (DeviceLE device : _mDevices) {
            if (device.device.getAddress().equals(peripheralID)) {
                try {
                    // removeBond() is not in the public SDK
                    res = (Boolean) device.device.getClass().getMethod("removeBond").invoke(device.device);
                } catch (Exception e) {
                    Log.e(TAG, "_RemoveBondPeripheral: " + e);
                }
                break;
            }
        }

        return res;
    }

    /**
     * Returns an empty string when the service is not bound; otherwise it passes on the service's
     * result unchanged.
     */
    public String _GetListServices(String peripheralID) throws JSONException {

        String services = "";

        Log.d(TAG, "_GetListServices");

        if (_mServiceConnection._mBluetoothLeService == null)
            Log.d(TAG, "_mBluetoothLeService is null");
        else services = _mServiceConnection._mBluetoothLeService.GetListServices(peripheralID);

        return services;
    }
    /**
     * Returns false when the service is not bound. Write completion is reported separately as
     * OnBleDidReceiveACKWrite with Success or Error.
     */
    public boolean _SendData(String peripheralID, String characteristicUuid, byte[] data, boolean withResponse)
    {
        boolean res = false;

        if (_mServiceConnection._mBluetoothLeService == null)
            Log.d(TAG, "_mBluetoothLeService is null");
        else res = _mServiceConnection._mBluetoothLeService.SendData(peripheralID, characteristicUuid, data, withResponse);

        return res;
    }

    /**
     * Passes a null descriptor UUID; the service decides what null means.
     */
    public boolean _SetCharacteristicNotification(String peripheralID, String characteristicUuid, boolean enabled)
    {
        return _SetCharacteristicNotification(peripheralID, characteristicUuid, enabled, null);
    }


    /**
     * Enables or disables notifications or indications for the specified BLE characteristic.
     *
     * @param peripheralID Identifies the remote peripheral device
     * @param characteristicUuid Identifies the characteristic in the device to enable/disable
     * @param enabled Whether to enable or disable notifications and/or indications
     */
    public boolean _SetCharacteristicNotification(String peripheralID, String characteristicUuid, boolean enabled, String notifyDescriptorUUID)
    {
        // Confirmation arrives asynchronously as OnBleDidReceiveACKSubscription with
        // address~characteristicUUID.
        boolean res = false;

        if (_mServiceConnection._mBluetoothLeService == null)
            Log.d(TAG, "_mBluetoothLeService is null");
        else
            res = _mServiceConnection._mBluetoothLeService.SetCharacteristicNotification(peripheralID, characteristicUuid, enabled, notifyDescriptorUUID);


        return res;
    }





/**
 * Reads two hex digits per byte, high digit shifted left by 4. Example: "1aF0" gives 0x1A and
 * 0xF0, and case does not matter. Input must have an even length, because an odd length makes
 * charAt read past the end.
 */
public static byte[] hexStringToByteArray(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                + Character.digit(s.charAt(i+1), 16));
    }
    return data;
}

    /**
     * Formatting a Byte with %02x yields two lowercase digits of its unsigned value. Example:
     * {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b: bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }




    /**
     * Streams advertisements until _StopScan. It does nothing while any scan, timed or streaming,
     * holds _searchingDevice. It uses the legacy startLeScan on all API levels and never sends
     * OnBleDidCompletePeripheralScan.
     */
    public void _ScanForAdvPeripherals(int offsetByte, int numByte) {
        Log.d(TAG, "_ScanForAdvPeripherals");



        if (!_searchingDevice) {
            _searchingDevice = true;

            _byteAdv = numByte;
            _offsetAdvByte = offsetByte;


            // With the adapter off, no scan starts, but the flag stays set and the watcher below
            // keeps polling until _StopScan.
            if (_mBluetoothAdapter.isEnabled()) {
                _mBluetoothAdapter.startLeScan(_mLeScanAdvCallback);
            }


            // Keeps the scan running until _StopScan() clears _searchingDevice
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 100 ms, so the scan stops within about 100 ms of _StopScan; an
                    // interrupt also clears the flag.
                    while (_searchingDevice) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            _searchingDevice = false;
                            return;
                        }
                    }

                    if (_mBluetoothAdapter.isEnabled()) {
                        _mBluetoothAdapter.stopLeScan(_mLeScanAdvCallback);
                    }

                }
            }).start();
        }

    }

    /**
     * Only clears the shared flag. A streaming scan stops on the watcher's next poll, while a
     * timed scan keeps running until its period ends even though _SearchDevicesDidFinish already
     * reports true.
     */
    public void _StopScan(){
        _searchingDevice = false;
    }



}
