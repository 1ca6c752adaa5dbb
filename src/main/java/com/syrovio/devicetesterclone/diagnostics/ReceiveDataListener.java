package com.syrovio.devicetesterclone.diagnostics;

// Receives raw data coming from the connected device.
interface ReceiveDataListener {
    /**
     * Chunks need not align with line ends; implementations must handle partial lines.
     */
    void receivedDataProcess(byte[] receivedData);
}
