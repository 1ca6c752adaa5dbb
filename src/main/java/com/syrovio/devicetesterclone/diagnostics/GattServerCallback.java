/*
 * An empty subclass of the platform GATT server callback that overrides nothing.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.bluetooth.BluetoothGattServerCallback;

public class GattServerCallback extends BluetoothGattServerCallback {
}
