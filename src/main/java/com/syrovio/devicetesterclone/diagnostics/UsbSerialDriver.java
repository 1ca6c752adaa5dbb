package com.syrovio.devicetesterclone.diagnostics;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * One driver per USB device; a device may expose several serial ports.
 */
public interface UsbSerialDriver {

    /**
     * Returns the raw {@link UsbDevice} backing this driver.
     *
     * @return the device
     */
    public UsbDevice getDevice();

    /**
     * Returns all available ports for this device.
     *
     * @return the ports
     */
    public List<UsbSerialPort> getPorts();

}
