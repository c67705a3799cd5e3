/*
 * connected starts false, and only RBLService's connection-state callback changes it.
 */
package com.alrotra.ble;

import android.bluetooth.BluetoothGatt;

// What RBLService keeps for each robot: its GATT connection and whether it is connected.
public class Peripheral {

    BluetoothGatt gatt;
    boolean connected;

    public Peripheral(BluetoothGatt g) {
        gatt = g;
    }
}
