/*
 * Lets a user type or scan a number, asks a bound BLEservice to advertise it as UTF-8 bytes, and
 * mirrors the service's broadcasts in the buttons and status text. onStart starts and binds the
 * service once per instance, and onCreate registers a receiver for four actions. An
 * advertise-started broadcast runs a ten-second progress animation. A connected broadcast ends
 * that animation early. If the animation runs out while the device is still unconnected,
 * onAnimationEnd stops advertising and shows a timeout. onDestroy disconnects, unbinds,
 * unregisters and terminates the service, in that order.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.devicetesterclone.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class BLeActivity extends Activity implements View.OnClickListener, Animator.AnimatorListener {

    /**
     * Set only in onServiceConnected, so it stays null until the bind completes; a later
     * disconnection of the service leaves the reference in place.
     */
    BLEservice mService ;
    boolean mBound = false;
    /**
     * Guards onStart so the service is started and bound once per instance, not on every return to
     * the foreground; onDestroy clears it.
     */
    boolean created = false;
    /**
     * Written by the connected and disconnected broadcasts and read in onAnimationEnd to choose
     * between the timeout path and a status refresh.
     */
    boolean connected = false;

    private static final String TAG = "Artronic";
    private Button startAdvertise, connect, disconnect;
    private TextView status;
    private ImageButton scanButton;
    private EditText inputImei;
    private ProgressBar progressBar;
    /**
     * Address from the DEVICE_ADDRESS extra of the last connected or disconnected broadcast;
     * updateStatus shows it only when it is non-empty.
     */
    private String deviceMAC;
    private ObjectAnimator progressAnimator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_ble);
        inputImei = findViewById(R.id.imei);
        // Offers a numeric keyboard for typing; scanned text is inserted with setText and is not
        // limited by this input type.
        inputImei.setInputType(InputType.TYPE_CLASS_NUMBER);
        startAdvertise = findViewById(R.id.advertise);
        connect = findViewById(R.id.connect);
        disconnect = findViewById(R.id.disconnect);
        // The link buttons stay disabled until a connected broadcast arrives.
        connect.setEnabled(false);
        disconnect.setEnabled(false);
        scanButton = findViewById(R.id.scan_btn);
        startAdvertise.setOnClickListener(this);
        connect.setOnClickListener(this);
        disconnect.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        status = findViewById(R.id.connectionStatus);
        progressBar = findViewById(R.id.advProgress);
        // The bar sweeps from 0 to 100 over 10000 ms, which is the advertising window; the
        // activity listens for its end to detect a timeout.
        progressAnimator = ObjectAnimator.ofInt (progressBar, "progress", 0, 100);
        progressAnimator.addListener(this);
        progressAnimator.setDuration (10000);

        // The screen stays on during the advertising wait, and the soft keyboard starts hidden.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syrovio.devicetester.ACTION_CONNECTED");
        intentFilter.addAction("com.syrovio.devicetester.ACTION_DISCONNECTED");
        intentFilter.addAction("com.syrovio.devicetester.ACTION_ADVERTISE_STARTED");
        intentFilter.addAction("com.syrovio.devicetester.ACTION_DESCRIPTOR_WRITTEN");

        // Registered here and unregistered in onDestroy, so broadcasts are handled for the
        // activity's whole lifetime, including while it is stopped.
        registerReceiver(mConnectionReceiver, intentFilter);
    }

    /**
     * The ZXing scanner opens with ScanActivity as its capture screen, accepts every barcode
     * format, and returns its text through onActivityResult.
     */
    public void scanBarcode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Scanning Barcode");
        integrator.initiateScan();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // startService keeps the service running apart from the binding, and the bind with
        // BIND_AUTO_CREATE delivers the instance to connection.
        if(!created){
            Intent gattServiceIntent = new Intent(this, BLEservice.class);
            startService(gattServiceIntent);
            Intent intent = new Intent(this, BLEservice.class);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
            created = true;
        }

    }


    /**
     * Posts the text to the UI thread. A non-empty deviceMAC gives the connected string plus a
     * space and the address; otherwise the disconnected string is shown. The two conditions are
     * complementary, so exactly one branch runs.
     */
    private void updateStatus(){

        if(deviceMAC != null && !deviceMAC.equals("")) {
            final String tmp = getString(R.string.statusConnectedBleActivity) + " " + deviceMAC;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    status.setText(tmp);
                }
            });
        } else if(deviceMAC == null || deviceMAC.equals("")) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    status.setText(getString(R.string.statusDisconnBleActivity));

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The link is disconnected while the service is still bound, before unbinding and
            // terminating. With no service bound yet or no device connected this throws, and the
            // exception is logged.
            mService.disconnect();
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            // An exception in any step is logged and skips the steps after it.
            unbindService(connection);
            unregisterReceiver(mConnectionReceiver);
            mService.terminate();
            created = false;
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The binder from the service is cast to BLEservice.BLEBinder, whose getService gives the
     * instance that the activity then calls directly.
     */
    private ServiceConnection connection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            BLEservice.BLEBinder binder = (BLEservice.BLEBinder)service;
            mService = binder.getService();
            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;

        }
    };

    static void show(Context context) {
        Intent intent = new Intent(context, BLeActivity.class);
        // NEW_TASK allows starting from a non-activity context. SINGLE_TOP reuses an instance
        // already on top. The screen stays in the back stack, so the scan result comes back to it
        // and opening the diagnostics keeps its link.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that are not the scanner's; null contents
        // mean the scan ended with no code, which is reported in a toast.
        IntentResult result =IntentIntegrator.parseActivityResult(requestCode,resultCode,data);

        if(result!=null)
        {
            if(result.getContents() != null )
            {
                // The scanned text replaces the field, so the next advertise sends it.
                inputImei.setText(result.getContents());
            }else
                Toast.makeText(this,"No Results",Toast.LENGTH_SHORT).show();
        }else
            super.onActivityResult(requestCode,resultCode,data);

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.advertise) {
            try {
                // The field text is encoded as UTF-8, so "123" becomes the three bytes 0x31 0x32
                // 0x33.
                byte[] byteArray = inputImei.getText().toString().getBytes(StandardCharsets.UTF_8);
                mService.startAdvertising(byteArray);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.scan_btn ){
            scanBarcode();
        } else if (v.getId() == R.id.connect ){
            Main2Activity.showBt(this);
        } else if (v.getId() == R.id.disconnect ){
           // The request goes straight to the service; the buttons change only when the
           // disconnected broadcast comes back.
           mService.disconnect();
        }
    }

    private  BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each case updates flags and widgets; the descriptor-written action is registered but
            // handled as a no-op.
            switch (intent.getAction()) {
                case "com.syrovio.devicetester.ACTION_ADVERTISE_STARTED":
                    // Input is locked for the advertising window, and the ten-second bar starts.
                    startAdvertise.setEnabled(false);
                    inputImei.setEnabled(false);
                    progressAnimator.start();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            status.setText(getString(R.string.status_connecting));

                        }
                    });
                    break;
                case "com.syrovio.devicetester.ACTION_DESCRIPTOR_WRITTEN":
                    break;
                case "com.syrovio.devicetester.ACTION_CONNECTED":
                    // connected and deviceMAC must be set before end(), because ending the
                    // animation calls onAnimationEnd, which reads them to refresh the status
                    // instead of reporting a timeout.
                    connected = true;
                    deviceMAC = intent.getStringExtra("DEVICE_ADDRESS");
                    connect.setEnabled(true);
                    disconnect.setEnabled(true);
                    inputImei.setEnabled(false);
                    startAdvertise.setEnabled(false);
                    progressAnimator.end();
                    break;
                case "com.syrovio.devicetester.ACTION_DISCONNECTED":
                    // The reverse of the connected case: the link buttons turn off and the
                    // advertising input unlocks so a new attempt can start.
                    connected = false;
                    deviceMAC = intent.getStringExtra("DEVICE_ADDRESS");
                    updateStatus();
                    connect.setEnabled(false);
                    disconnect.setEnabled(false);
                    inputImei.setEnabled(true);
                    startAdvertise.setEnabled(true);
                    break;
            }
        }
    };
    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        try {

            // Reached both on timeout and on the early end() from a connected broadcast; connected
            // tells the two apart. Exceptions, such as one from a service that is not yet bound,
            // are logged.
            if (!connected) {
                mService.stopAdvertising();
                inputImei.setEnabled(true);
                startAdvertise.setEnabled(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setText(getString(R.string.adv_timeout));
                    }
                });

            } else {
                updateStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
