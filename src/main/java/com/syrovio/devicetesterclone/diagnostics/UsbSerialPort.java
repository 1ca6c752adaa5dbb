package com.syrovio.devicetesterclone.diagnostics;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a {@link UsbSerialDriver}. It must be opened with a connection to the
 * driver's device before it can read or write.
 */
public interface UsbSerialPort {

    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /**
     * Returns the number of bytes read, 0 when nothing arrived within the timeout.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
}
