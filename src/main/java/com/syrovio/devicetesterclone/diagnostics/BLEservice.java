/*
 * Runs a Bluetooth LE GATT peripheral inside an Android service. onStartCommand calls serverSetup,
 * which opens the GATT server with the service from createCustomService. If Bluetooth is already
 * on, this happens at once; otherwise it happens in mBluetoothReceiver once the adapter reports
 * STATE_ON. A client bound through BLEBinder then calls startAdvertising to advertise, and
 * sendCommand to push TX notifications to the last connected device. Connections, disconnections
 * and remote writes come back as broadcasts with the ACTION_ constants, and stopServer, reached
 * from terminate or onDestroy, tears everything down.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BLEservice extends Service implements BluetoothProfile {
    private static final String TAG = "Artronic";
    /**
     * Action strings of the broadcasts this service sends; receivers filter on them and read the
     * extras named in the broadcast helpers below.
     */
    public static final String ACTION_CHARACTERISTIC_WRITTEN = "com.syrovio.devicetester.ACTION_CHARACTERISTIC_WRITTEN";
    public static final String ACTION_DESCRIPTOR_WRITTEN = "com.syrovio.devicetester.ACTION_DESCRIPTOR_WRITTEN";
    public static final String ACTION_CONNECTED = "com.syrovio.devicetester.ACTION_CONNECTED";
    public static final String ACTION_DISCONNECTED = "com.syrovio.devicetester.ACTION_DISCONNECTED";
    /**
     * UUIDs on the Bluetooth base UUID; the remote client writes to RX and subscribes to
     * notifications on TX.
     */
    public static UUID ARTRONIC_SERVICE = UUID.fromString("0000FFAC-0000-1000-8000-00805F9B34FB");
    public static UUID RX_CHARACTERISTIC = UUID.fromString("00000002-0000-1000-8000-00805F9B34FB");
    public static UUID TX_CHARACTERISTIC = UUID.fromString("00000003-0000-1000-8000-00805F9B34FB");
    /**
     * 0x2902 is the Client Characteristic Configuration Descriptor, which the remote client writes
     * to turn on TX notifications.
     */
    public static UUID TX_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Sent when the advertiser reports that advertising started; it carries no extras.
     */
    public static final String ADVERTISE_STARTED = "com.syrovio.devicetester.ACTION_ADVERTISE_STARTED";

    /**
     * Set only in serverSetup, yet startAdvertising and getConnectionState read it, so a start
     * command has to run before either is called.
     */
    private BluetoothManager mBluetoothManager;
    /**
     * Assigned only in startAdvertising, because serverSetup uses a local of the same name, so
     * getAdapter returns null until advertising has been attempted.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until a server is opened and again after stopServer; sendCommand, connect, disconnect
     * and the callbacks all go through it.
     */
    private BluetoothGattServer mBluetoothGattServer;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * The last device that reached STATE_CONNECTED. It is not cleared on disconnect, so
     * sendCommand, connect and disconnect keep addressing it.
     */
    private BluetoothDevice connectedDevice;

    private final IBinder mBinder = new BLEBinder();
    public BLEservice() {

    }
    /**
     * Every bind returns the same BLEBinder; binding alone opens no server, which waits for
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    /**
     * getService is package-private, so only classes in this package can reach the service
     * instance through the binder.
     */
    public class BLEBinder extends Binder {
        BLEservice getService()
        {
            return BLEservice.this;
        }
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Each start command runs serverSetup again, which registers the receiver again and, with
     * Bluetooth on, opens another GATT server.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: Service Started");
        serverSetup();
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: Service Destroyed");
        stopServer();
        super.onDestroy();
    }

    /**
     * Lets a bound client shut the server down and stop the service through stopServer.
     */
    public void terminate(){
        stopServer();
    }

    // Sends the command as notifications of at most 20 bytes each
    public void sendCommand(byte[] cmd){

        // If the GATT server was never opened or has been closed, the null dereference below is
        // caught at the end and nothing is sent.
        try {
            BluetoothGattCharacteristic transmitCharacteristic = mBluetoothGattServer.getService(ARTRONIC_SERVICE)
                    .getCharacteristic(BLEservice.TX_CHARACTERISTIC);
            Log.i("sendCommand", new String(cmd));
            // Three cases by length. Up to 20 bytes go out as one notification. Exactly 21 bytes
            // send the first 19, then a separate CR LF notification, so the last two bytes are
            // replaced by CR LF. Anything longer is split into 20-byte chunks.
            if(cmd.length <= 20){
                Log.i("sendCommandd", "1");
                transmitCharacteristic.setValue(cmd);
                // A confirm flag of false sends a notification, which the client does not
                // acknowledge.
                mBluetoothGattServer.notifyCharacteristicChanged(connectedDevice,
                        transmitCharacteristic, false);
            }
            else if (cmd.length == 21){
                Log.i("sendCommandd", "2");
                byte[] temp = Arrays.copyOfRange(cmd, 0, cmd.length - 2);
                transmitCharacteristic.setValue(temp);
                mBluetoothGattServer.notifyCharacteristicChanged(connectedDevice,
                        transmitCharacteristic, false);

                byte[] end = new byte[]{'\r', '\n'};
                transmitCharacteristic.setValue(end);
                mBluetoothGattServer.notifyCharacteristicChanged(connectedDevice,
                        transmitCharacteristic, false);
            }
            else{
                Log.i("sendCommandd", "3");
                // cmdLength counts bytes still unsent. Each pass copies the unsent tail into cmd
                // and sends up to 20 bytes. For 45 bytes the passes send 20, 20 and 5, and the
                // loop ends at cmdLength 0.
                int cmdLength = cmd.length, byteCounter = 0;
                ByteArrayOutputStream partialCmd = new ByteArrayOutputStream();
                while (cmdLength != 0){
                    // byteCounter still holds how many bytes the previous pass sent, which is the
                    // offset of the unsent tail, before it is reset to count this pass.
                    cmd = Arrays.copyOfRange(cmd, byteCounter, cmd.length);
                    byteCounter = 0;
                    for (byte b:cmd){
                        partialCmd.write(b);
                        byteCounter++;
                        cmdLength--;
                        if(byteCounter == 20 || cmdLength == 0){
                            transmitCharacteristic.setValue(partialCmd.toByteArray());
                            mBluetoothGattServer.notifyCharacteristicChanged(connectedDevice,
                                    transmitCharacteristic, false);
                            // Cleared so the next chunk does not carry bytes already sent.
                            partialCmd.reset();
                            break;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // The remembered device is what every later notification and connect or disconnect
            // call targets; its address goes out in DEVICE_ADDRESS.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectedDevice = device;
                mBluetoothGattServer.connect(connectedDevice, false);
                broadcastUpdate(ACTION_CONNECTED, connectedDevice.getAddress());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect stops advertising, with failures only printed, and broadcasts an
                // empty address; the GATT server itself stays open.
                try {
                    stopAdvertising();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                broadcastUpdate(ACTION_DISCONNECTED,"");
            }
        }
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // RX takes writes with response, so the client's write completes only once answered.
            if (responseNeeded) {
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
            // The written bytes are rebroadcast whichever characteristic was written, since the
            // handler does not check which one it was.
            broadcastCharacteristicUpdate(ACTION_CHARACTERISTIC_WRITTEN, value);

        }
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // Answered with GATT_SUCCESS, echoing the value, whether or not responseNeeded is set;
            // a write to the TX descriptor is how the client enables notifications.
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            broadcastDescriptorUpdate(ACTION_DESCRIPTOR_WRITTEN, value);
        }
        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
        }

    };

    /**
     * DEVICE_ADDRESS holds the remote address on connect and an empty string on disconnect.
     */
    private void broadcastUpdate(String action,String address) {
        Intent intent = new Intent(action);
        intent.putExtra("DEVICE_ADDRESS", address);
        sendBroadcast(intent);
    }

    /**
     * The descriptor value is sent as a UTF-8 String under DESCRIPTOR_DATA. Any action other than
     * ACTION_DESCRIPTOR_WRITTEN is logged and not broadcast.
     */
    private void broadcastDescriptorUpdate(String action,byte[] value) {
        Intent intent = new Intent(action);
        if (action.equals(ACTION_DESCRIPTOR_WRITTEN)) {
            String data = new String(value, StandardCharsets.UTF_8);
            intent.putExtra("DESCRIPTOR_DATA", data);
            sendBroadcast(intent);
        }else {
            Log.d(TAG, "broadcastDescriptorUpdate: Something went wrong in descriptor update");
        }
    }

    /**
     * CHARACTERISTIC_DATA carries the raw byte array, unlike the String of the descriptor
     * broadcast, so receivers must read it with getByteArrayExtra.
     */
    private void broadcastCharacteristicUpdate(String action,byte[] value) {
        Intent intent = new Intent(action);
        if (action.equals(ACTION_CHARACTERISTIC_WRITTEN)) {
            intent.putExtra("CHARACTERISTIC_DATA", value);
            sendBroadcast(intent);
        }else {
            Log.d(TAG, "broadcastCharacteristicUpdate: Something went wrong in characteristic update");
        }
    }

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing EXTRA_STATE counts as STATE_OFF, which is only logged.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.d(TAG, "onReceive: BLUETOOTH OFF");
                    break;
                // Every STATE_ON broadcast received while registered opens a new server and adds
                // the service again.
                case BluetoothAdapter.STATE_ON:
                    Log.d(TAG, "onReceive: BLUETOOTH ON");
                    // Bluetooth that serverSetup switched on is up, so the GATT server opens now.
                    mBluetoothGattServer = mBluetoothManager.openGattServer(BLEservice.this, mGattServerCallback);
                    mBluetoothGattServer.addService(createCustomService());
                    break;
            }

        }
    };
    /**
     * Success is reported as the ADVERTISE_STARTED broadcast. Failure is only logged with its
     * error code, so listeners receive nothing.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            broadcastAdvertiseStart(ADVERTISE_STARTED);
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.w(TAG, "LE Advertise Failed: " + errorCode);
        }
    };
    private void broadcastAdvertiseStart(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
    /**
     * Returns false when there is no adapter or no LE feature; serverSetup then returns before
     * registering the receiver or opening a server.
     */
    private boolean checkBluetoothSupport(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null) {
            Log.w(TAG,"Bluetooth is not supported");
            return false;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.w(TAG,"Bluetooth LE is not supported");
            return false;
        }
        return true;
    }
    private void serverSetup(){
        Log.d(TAG, "serverSetup: Init");
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (!checkBluetoothSupport(bluetoothAdapter)) {
            Log.d(TAG, "serverSetup: Bluetooth not supported");
            return;
        }

        // Register for system Bluetooth events
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before enable() is called, so the STATE_ON broadcast that enabling causes
        // reaches mBluetoothReceiver.
        registerReceiver(mBluetoothReceiver, filter);
        // When Bluetooth is off, it is switched on but no GATT server is opened in this call.
        // mBluetoothGattServer stays null until mBluetoothReceiver hears that Bluetooth is on.
        if (!bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "serverSetup: Bluetooth is currently disabled...enabling");
            bluetoothAdapter.enable();
        } else {
            Log.d(TAG, "serverSetup: Bluetooth enabled...starting services");
            mBluetoothGattServer = mBluetoothManager.openGattServer(this, mGattServerCallback);
            mBluetoothGattServer.addService(createCustomService());
        }

    }
    private void stopServer() {
        // Advertising, the connection (when a device has connected), the server and the receiver
        // are torn down, and the service stops itself.
        if (mBluetoothGattServer == null) return;
        // With no open server the method returns before this block, so the receiver is not
        // unregistered and stopSelf is not called.
        try {
            stopAdvertising();
            if (connectedDevice != null) mBluetoothGattServer.cancelConnection(connectedDevice);
            mBluetoothGattServer.close();
            mBluetoothGattServer = null;
            unregisterReceiver(mBluetoothReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failures in the teardown above are only printed, and the service still stops itself.
        stopSelf();
    }

    /**
     * With no adapter or no LE advertiser it logs and returns without advertising. Otherwise the
     * outcome arrives later in mAdvertiseCallback.
     */
    public void startAdvertising(byte[] sn) throws IOException {
        Log.d(TAG, "startAdvertising: started!");
        bluetoothAdapter = mBluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeAdvertiser();
        if (mBluetoothLeAdvertiser == null) {
            Log.w(TAG, "Failed to create advertiser");
            return;
        }

        // Service data: a 0x01 prefix byte followed by the packet
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // For a 4-byte sn the service data is 5 bytes: 0x01 followed by the four bytes of sn.
        output.write(0x01);
        output.write(sn);
        byte[] formattedValues = output.toByteArray();

        // Connectable, so a central that sees the advertisement can open a GATT connection to this
        // server.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build();

        // Leaving out the device name leaves the advertising packet's limited room to the service
        // data.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceData(new ParcelUuid(ARTRONIC_SERVICE),formattedValues)
                .build();
        // The IOException in the signature comes from ByteArrayOutputStream.write(byte[]), which
        // declares it.
        mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
    }

    /**
     * Does nothing when no advertiser was obtained; otherwise it stops the advertising that
     * mAdvertiseCallback tracks.
     */
    public void stopAdvertising() {
        if (mBluetoothLeAdvertiser == null) return;
        Log.d(TAG, "stopAdvertising: stopped!");
        mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
    }

    /**
     * Both act on connectedDevice through the open server, so they need a server open and a device
     * that has connected.
     */
    public void disconnect() {
        stopAdvertising();
        mBluetoothGattServer.cancelConnection(connectedDevice);
    }

    public void connect() {
        mBluetoothGattServer.connect(connectedDevice, false);
    }

    /**
     * Each time a server opens it gets a fresh copy of this service. RX accepts writes and TX only
     * notifies, and the TX descriptor is readable and writable so a client can subscribe.
     */
    public static BluetoothGattService createCustomService() {
        BluetoothGattService service = new BluetoothGattService(ARTRONIC_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);

        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(TX_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ);
        tx.addDescriptor(descriptor);
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);

        return service;
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] ints) {
        return null;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return null;
    }

    /**
     * Asks the system manager for the state under the GATT_SERVER profile instead of tracking
     * connections in this class.
     */
    @Override
    public int getConnectionState(BluetoothDevice bluetoothDevice) {
        return mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT_SERVER);
    }

    // Hidden BluetoothProfile methods that the platform classes declare abstract.
    public void onServiceConnected(IBinder service) {
    }

    public void onServiceDisconnected() {
    }

    public BluetoothAdapter getAdapter() {
        return bluetoothAdapter;
    }

}
