/*
 * Holds the RBLService instance the system binds and calls BleFramework.ServiceReady once it
 * arrives; a disconnect only drops the reference.
 */
package com.alrotra.ble;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BLEServiceConnection implements ServiceConnection {

    RBLService _mBluetoothLeService;
    BleFramework _framework;

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        _mBluetoothLeService = ((RBLService.LocalBinder) service).getService();
        // _framework has to be set before the bind completes, or this call throws.
        _framework.ServiceReady();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        _mBluetoothLeService = null;
    }
}
