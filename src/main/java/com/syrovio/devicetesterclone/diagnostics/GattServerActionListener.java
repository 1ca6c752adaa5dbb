/*
 * Callbacks for GATT server events: logging, adding and removing devices, sending request
 * responses, notifying an echo value and recording client configuration bytes.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.bluetooth.BluetoothDevice;

public interface GattServerActionListener {
    void log(String message);
    void addDevice(BluetoothDevice device);
    void removeDevice(BluetoothDevice device);
    void sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value);
    void notifyCharacteristicEcho(byte[] value);
    void addClientConfiguration(BluetoothDevice device, byte[] value);
}
