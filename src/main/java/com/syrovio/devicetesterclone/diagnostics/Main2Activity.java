/*
 * Hosts the diagnostic fragments in one container and carries bytes between them and the tested
 * device over a USB serial port or a bound BLE service. USB data arrives on the serial io
 * manager's reader thread and BLE data arrives as a broadcast. Both are moved to the UI thread and
 * handed to whichever fragment is current. Outgoing bytes go through sendData to BLE or USB,
 * depending on whether a port is set. show sets the static port before the activity starts,
 * onResume opens it, and onPause closes it and finishes the activity, so each pause ends the
 * session.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.syrovio.devicetesterclone.R;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Main2Activity extends AppCompatActivity implements SendDataListener {

    private final static String TAG = "Artronic";
    /**
     * Static so that show can hand a port to the instance it starts; null means BLE mode or no
     * device.
     */
    private static UsbSerialPort sPort = null;
    private SerialInputOutputManager mSerialIoManager;
    BLEservice mService;
    /**
     * True between onServiceConnected and onServiceDisconnected; sendData checks it before using
     * mService.
     */
    boolean mBound = false;

    /**
     * One thread runs the serial io manager; onDeviceStateChange stops the old manager before a
     * new one is submitted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

                @Override
                public void onRunError(Exception e) {
                    Log.d(TAG, "Runner stopped.");
                }

                @Override
                public void onNewData(final byte[] data) {
                    // Called on the io manager's thread, so the fragment lookup and UI work are
                    // posted to the main thread. Data is dropped when the current fragment is none
                    // of the listed types.
                    Main2Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                            if (currentFragment instanceof TerminalFragment) {
                                ((TerminalFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof GsmFragment) {
                                ((GsmFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof CanFragment) {
                                ((CanFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof GpsFragment) {
                                ((GpsFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof NrfFragment) {
                                ((NrfFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof IOFragment) {
                                ((IOFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof RS232Fragment) {
                                ((RS232Fragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof OneWireFragment) {
                                ((OneWireFragment) currentFragment).receivedDataProcess(data);
                            }
                        }
                    });
                }
            };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions registered in onStart arrive at this receiver.
            switch (intent.getAction()) {
                case "com.syrovio.devicetester.ACTION_CHARACTERISTIC_WRITTEN":
                    // BLE data arrives as a byte array extra and is routed to the current fragment
                    // the same way as USB data in mListener.
                    final byte[] data = intent.getByteArrayExtra("CHARACTERISTIC_DATA");
                    Main2Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                            if (currentFragment instanceof TerminalFragment) {
                                ((TerminalFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof GsmFragment) {
                                ((GsmFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof CanFragment) {
                                ((CanFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof GpsFragment) {
                                ((GpsFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof NrfFragment) {
                                ((NrfFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof IOFragment) {
                                ((IOFragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof RS232Fragment) {
                                ((RS232Fragment) currentFragment).receivedDataProcess(data);
                            } else if (currentFragment instanceof OneWireFragment) {
                                ((OneWireFragment) currentFragment).receivedDataProcess(data);
                            }
                        }
                    });

                    break;

                case "com.syrovio.devicetester.ACTION_DISCONNECTED":
                    // Opens BLeActivity when the BLE link reports a disconnect.
                    BLeActivity.show(Main2Activity.this);
                    break;

                default:
                    break;
            }
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            BLEservice.BLEBinder binder = (BLEservice.BLEBinder) service;
            // getService returns the instance that sendData uses for BLE commands.
            mService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        // Starts on DeviceFunctionFragment; later screens replace it in the same container, which
        // both data routes look up.
        DeviceFunctionFragment details = new DeviceFunctionFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, details);
        ft.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, BLEservice.class);
        // BIND_AUTO_CREATE creates the service if needed. mBound becomes true only when
        // onServiceConnected runs, so sends issued before that go to USB or are dropped.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syrovio.devicetester.ACTION_CHARACTERISTIC_WRITTEN");
        filter.addAction("com.syrovio.devicetester.ACTION_DISCONNECTED");
        // Unregistered in onPause; because onPause also finishes the activity, each registration
        // is matched by one unregistration.
        registerReceiver(mMessageReceiver, filter);
    }

    protected void onStop() {
        super.onStop();
        unbindService(connection);
    }

    protected void onPause() {
        super.onPause();
        // The reader is stopped first, then the port is closed. Close errors are ignored because
        // the port is cleared either way.
        stopIoManager();
        if (sPort != null) {
            try {
                sPort.close();
            } catch (IOException e) {
                // Ignore.
            }
            sPort = null;
        }
        unregisterReceiver(mMessageReceiver);
        // Finishing on every pause means a new launch through show or showBt is needed to reach
        // the device again.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The executor is shut down only here; any running manager was already stopped in onPause.
        mExecutor.shutdown();
    }

    void showStatus(TextView theTextView, String theLabel, boolean theValue) {
        // For example, label "Ring" with true appends "Ring: enabled" followed by a newline.
        String msg = theLabel + ": " +
                (theValue ? "enabled" : "disabled") + "\n";
        theTextView.append(msg);
    }

    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resumed, port=" + sPort);

        // An NRF_TAG extra opens NrfFragment directly and passes the value as its QR_TAG argument.
        // addToBackStack lets back return to the previous fragment.
        if (getIntent().getStringExtra("NRF_TAG") != null) {
            NrfFragment details = new NrfFragment();

            Bundle qrTag = new Bundle();
            qrTag.putString("QR_TAG", getIntent().getStringExtra("NRF_TAG"));
            details.setArguments(qrTag);
            if (getFragmentManager() != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, details);
                ft.addToBackStack(null);
                ft.commit();
            } else {
                throw new AssertionError();
            }
        }

        if (sPort != null) {
            final UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            // openDevice returns null when the device cannot be opened.
            UsbDeviceConnection connection = usbManager.openDevice(sPort.getDriver().getDevice());
            // If the device cannot be opened, no USB port remains and this return skips starting
            // the io manager, so sendData uses the BLE service when it is bound.
            if (connection == null) {
                sPort = null;
                return;
            }
            try {
                sPort.open(connection);
                // Fixed line settings: 115200 baud, 8 data bits, 1 stop bit, no parity.
                sPort.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);
            } catch (IOException e) {
                // On failure the port is closed and cleared, and the return skips starting the io
                // manager, which leaves sends to BLE if it is bound.
                Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                try {
                    sPort.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                sPort = null;
                return;
            }
        }
        // Reached with the port open or with no port; with no port, startIoManager does nothing.
        onDeviceStateChange();
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private void startIoManager() {
        if (sPort != null) {
            Log.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    private void onDeviceStateChange() {
        // Stopping before starting keeps at most one manager reading the port.
        stopIoManager();
        startIoManager();
    }

    private void updateReceivedData(byte[] data) {
    }

    public void sendData(byte[] sendData) {
        // Commands go over BLE only when the service is bound and no USB port is set. Otherwise
        // they are queued on the serial io manager, and dropped when there is none.
        if (mBound && sPort == null) {
            mService.sendCommand(sendData);
        } else if (mSerialIoManager != null)
            mSerialIoManager.writeAsync(sendData);
    }

    /**
     * Starts the activity, using the supplied driver instance.
     */
    static void show(Context context, UsbSerialPort port) {
        // Stored before startActivity so that onResume of the started instance finds the port.
        sPort = port;
        final Intent intent = new Intent(context, Main2Activity.class);
        // SINGLE_TOP reuses an instance already on top, and NO_HISTORY keeps the activity off the
        // back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    static void showBt(Context context) {
        final Intent intent = new Intent(context, Main2Activity.class);
        // NEW_TASK allows starting from a context that is not an activity. sPort is not set here,
        // so after an earlier onPause it is null and sends go to BLE.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    static void showToast(Context mContext, String toast_txt) {
        // Posting to the main looper lets callers on any thread show a toast.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, toast_txt, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
