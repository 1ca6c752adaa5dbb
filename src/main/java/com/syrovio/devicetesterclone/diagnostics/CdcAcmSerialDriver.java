/*
 * Drives a USB CDC-ACM serial device through one port object created with the driver. open() scans
 * the device's interfaces for the communication and data classes, claims the data interface, picks
 * its bulk IN and OUT endpoints and prepares one reusable read request. read, write and
 * setParameters all use the connection stored by open, so open must come first, and close ends it.
 * Reads are queued requests waited on with a timeout, writes are blocking bulk transfers, and the
 * line coding goes as a class request to the communication interface.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Driver for USB CDC-ACM devices, which expose one serial port: a communication interface that
 * takes the line coding and a data interface with one bulk endpoint in each direction.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    /**
     * Class request aimed at an interface: USB_TYPE_CLASS (0x20) ORed with recipient 1 gives 0x21,
     * direction host to device.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice mDevice;
    /**
     * Made once per driver, so getPorts returns the same port each time and its open state is
     * shared by every caller.
     */
    private final UsbSerialPort mPort = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface, mDataInterface;
        private UsbEndpoint mReadEndpoint, mWriteEndpoint;
        private UsbRequest mReadRequest;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // If several interfaces share a class, the last one found is kept.
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = mDevice.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    mControlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    mDataInterface = usbInterface;
                }
            }
            // Only the data interface is claimed, forcibly; the control interface serves only as
            // the index for setParameters.
            if (mDataInterface == null || !connection.claimInterface(mDataInterface, true)) {
                throw new IOException("Could not claim the data interface");
            }
            for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
                // Non-bulk endpoints are skipped; among bulk ones, IN goes to reads and any other
                // direction to writes.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = endpoint;
                } else {
                    mWriteEndpoint = endpoint;
                }
            }
            mConnection = connection;
            mReadRequest = new UsbRequest();
            mReadRequest.initialize(mConnection, mReadEndpoint);
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) throw new IOException("Already closed");
            mReadRequest.close();
            mConnection.releaseInterface(mDataInterface);
            mConnection.close();
            mConnection = null;
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            // The request fills the wrapped array and advances the buffer position, so position()
            // afterwards is the count of bytes received.
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            if (!mReadRequest.queue(buffer, dest.length)) {
                throw new IOException("Queueing the read request failed");
            }
            try {
                if (mConnection.requestWait(timeoutMillis) == null) {
                    throw new IOException("Waiting for the read request failed");
                }
            } catch (TimeoutException e) {
                // On timeout the queued request is cancelled so the next read can queue it again,
                // and 0 tells the caller nothing arrived.
                mReadRequest.cancel();
                return 0;
            }
            return buffer.position();
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            int written = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
            if (written < 0) throw new IOException("Write failed");
            return written;
        }

        /**
         * Packs the seven-byte line coding; for 115200 baud (0x0001C200) the first four bytes are
         * 00 C2 01 00, stop bits 1 become 0 and other stop-bit values pass unchanged.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Line coding: baud rate (4 bytes, little endian), stop bits (0 means 1), parity, data bits
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) (stopBits == 1 ? 0 : stopBits), (byte) parity, (byte) dataBits};
            int index = mControlInterface == null ? 0 : mControlInterface.getId();
            // The interface number goes in wIndex, 0 when no communication interface was found;
            // the transfer gives up after 5000 ms.
            if (mConnection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, index, lineCoding,
                    lineCoding.length, 5000) < 0) {
                throw new IOException("Setting the line coding failed");
            }
        }
    }
}
