/*
 * Callback through which the fragments hand outgoing command bytes to the host activity.
 */
package com.syrovio.devicetesterclone.diagnostics;

public interface SendDataListener {
    void sendData(byte[] data);
}
