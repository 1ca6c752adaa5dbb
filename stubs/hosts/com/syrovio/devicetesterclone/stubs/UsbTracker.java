package com.syrovio.devicetesterclone.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Stands in for the USB cable and the tracker's USB side: the tracker appears in UsbManager as a
 * CDC-ACM device, and once the app opens its port, the bytes the app writes reach the
 * {@link TrackerDevice} and its answers come back through the app's read request.
 * <p>
 * Registered as a shadow of UsbRequest (robolectric.properties): a read request completes with
 * the bytes that have arrived, as a USB bulk transfer completes on a short packet, or with none
 * after a short wait, where Robolectric's own shadow blocks until the whole buffer is filled. Its
 * nested class, the shadow of UsbManager, opens no device that has been unplugged, as on a phone.
 */
@Implements(UsbRequest.class)
public class UsbTracker extends ShadowUsbRequest {

    private static final int WAIT_MILLIS = 100;
    private static volatile ShadowUsbDeviceConnection connection;
    private static TrackerDevice attached;
    private static UsbDevice plugged;
    private Thread pump;

    /**
     * Plugs a new tracker in: it is listed by UsbManager, with permission granted.
     */
    public static TrackerDevice attach() {
        attached = new TrackerDevice(bytes -> connection.writeIncomingData(bytes));
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "tracker", 0, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0001, 2, 0, 0,
                "Tracker", "Tracker CDC", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, true);
        plugged = usbDevice;
        return attached;
    }

    /**
     * The tracker's cable is pulled out.
     */
    public static void detach() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).removeUsbDevice(plugged);
    }

    /**
     * The app's port initializes its read request once it has claimed the data interface: the
     * tracker starts reading what the app writes on that connection.
     */
    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        boolean initialized = super.initialize(connection, endpoint);
        ShadowUsbDeviceConnection usb = shadowOf(connection);
        TrackerDevice device = attached;
        // The tracker answers on this thread, so it stays alive as the writer of the app's input.
        pump = new Thread(() -> {
            byte[] buffer = new byte[256];
            InputStream fromApp = usb.getOutgoingDataStream();
            try {
                for (int len; ; ) {
                    // A blocked read of the pipe wakes only once a second.
                    if (fromApp.available() == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    if ((len = fromApp.read(buffer)) <= 0) break;
                    byte[] received = new byte[len];
                    System.arraycopy(buffer, 0, received, 0, len);
                    device.receive(received);
                }
            } catch (IOException | IllegalStateException | InterruptedException e) {
                // The app closed the port.
            }
        }, "usb-tracker");
        UsbTracker.connection = usb;
        pump.setDaemon(true);
        pump.start();
        return initialized;
    }

    /**
     * The app closes its port: the tracker stops reading.
     */
    @Implementation
    @Override
    protected void close() {
        super.close();
        if (pump != null) pump.interrupt();
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        InputStream fromTracker = ReflectionHelpers.getField(this, "incomingDataPipedInputStream");
        try {
            for (int waited = 0; fromTracker.available() == 0 && waited < WAIT_MILLIS; waited += 5) {
                Thread.sleep(5);
            }
            byte[] bytes = new byte[Math.min(length, fromTracker.available())];
            int len = fromTracker.read(bytes, 0, bytes.length);
            buffer.put(bytes, 0, Math.max(len, 0));
            return true;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return getDeviceList().containsKey(device.getDeviceName()) ? super.openDevice(device) : null;
        }
    }
}
