package com.syrovio.devicetesterclone.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the phone's Bluetooth stack and for the tracker as a BLE central. Advertising
 * starts at once (onStartSuccess); a tracker whose IMEI is advertised in the service data (0x01,
 * then the IMEI's digits) connects to the app's GATT server half a second later, takes each TX
 * notification into its {@link TrackerDevice} and writes the answers to RX, with response, as RX
 * asks: a write the app leaves unanswered fails the link (at once here, after the ATT timeout on a
 * phone). Cancelling the connection disconnects it. Switching Bluetooth on tells the app so.
 * <p>
 * Its nested classes are registered in robolectric.properties as the shadows of
 * BluetoothGattServer, BluetoothLeAdvertiser and BluetoothAdapter, whose Robolectric shadows stay
 * silent there.
 */
public class BleTracker {

    public static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final UUID SERVICE = UUID.fromString("0000FFAC-0000-1000-8000-00805F9B34FB");
    private static final UUID RX = UUID.fromString("00000002-0000-1000-8000-00805F9B34FB");

    private static BleTracker attached;
    private static GattServer server;
    private static byte[] advertised;
    private static final List<byte[]> notified = new ArrayList<>();

    private final String imei;
    private final BluetoothDevice central;
    private final TrackerDevice device = new TrackerDevice(this::writeRx);

    private BleTracker(String imei) {
        this.imei = imei;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        central = adapter.getRemoteDevice(ADDRESS);
    }

    /**
     * Switches the phone's Bluetooth (LE) on and puts a tracker in range that answers advertisements
     * for the given IMEI.
     */
    public static TrackerDevice attach(String imei) {
        notified.clear();
        server = null;
        attached = new BleTracker(imei);
        return attached.device;
    }

    /**
     * The tracker goes out of range.
     */
    public static void leave() {
        server.notifyDisconnection(attached.central);
    }

    /**
     * Whether the app's GATT server is open.
     */
    public static boolean serverOpen() {
        return server != null && !server.isClosed();
    }

    /**
     * The service data of the last advertisement started.
     */
    public static byte[] advertised() {
        return advertised;
    }

    /**
     * The values of the TX notifications sent so far, whoever they went to.
     */
    public static List<byte[]> notified() {
        return notified;
    }

    private void writeRx(byte[] value) {
        BluetoothGattCharacteristic rx = server.realServer.getService(SERVICE).getCharacteristic(RX);
        int answered = server.getResponses().size();
        server.notifyOnCharacteristicWriteRequest(central, 0, rx, false, true, 0, value);
        if (server.getResponses().size() == answered) {
            new Handler(Looper.getMainLooper()).post(() -> server.notifyDisconnection(central));
        }
    }

    @Implements(value = BluetoothGattServer.class, minSdk = Build.VERSION_CODES.O)
    public static class GattServer extends ShadowBluetoothGattServer {
        @RealObject
        BluetoothGattServer realServer;

        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            server = this;
            return super.addService(service);
        }

        @Implementation
        @Override
        protected void cancelConnection(BluetoothDevice device) {
            // As on the phone, whose stack reads the device's address first, no device throws.
            device.getAddress();
            super.cancelConnection(device);
            new Handler(Looper.getMainLooper()).post(() -> notifyDisconnection(device));
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, boolean confirm) {
            notified.add(characteristic.getValue());
            if (attached != null && attached.central.equals(device) && isConnectedToDevice(device)) {
                attached.device.receive(characteristic.getValue());
            }
            return true;
        }
    }

    @Implements(value = BluetoothLeAdvertiser.class, minSdk = Build.VERSION_CODES.O)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        @Implementation
        @Override
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> callback.onStartSuccess(settings));
            advertised = data.getServiceData().values().iterator().next();
            if (attached != null && serverOpen() && advertised[0] == 0x01
                    && attached.imei.equals(new String(advertised, 1, advertised.length - 1))) {
                main.postDelayed(() -> server.notifyConnection(attached.central), 500);
            }
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            // The app hears that Bluetooth is on once the radio has come up.
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)));
            return super.enable();
        }
    }
}
