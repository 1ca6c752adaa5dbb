/*
 * Runs the IO diagnostics screen of a connected device: it shows ignition, supply voltage, six
 * analog inputs and six digital inputs, and it edits each input's mode, contact dependency, analog
 * use and a shared delta value. Each action sends a text command through the host activity's
 * SendDataListener and arms a timeout on the main looper. Replies come back through
 * receivedDataProcess, which runs TerminalParser over the shared IODeviceFunction model. It then
 * matches mIOData.cmdOkCounter against whichever response flag is set. The flag and its timeout
 * form a pair: receivedDataProcess clears the flag and sets an OK value on a match, and the
 * timeout reports "Error" when that value is still 0.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrovio.devicetesterclone.R;

/**
 * Acts as click listener for every button and switch in its layout, and as the receiver of raw
 * device data. Both roles read and write the same response flags and the same mIOData model.
 */
public class IOFragment extends Fragment implements View.OnClickListener, ReceiveDataListener {

    private final String TAG = "Artronic";

    private Button mRefreshButton, mSendConfigButton, mDeltaPlusButton, mDeltaMinusButton;
    private TextView mIoIgnitionData, mIoSupplyVoltageData, mIoAnalogInput1, mIoAnalogInput2, mIoAnalogInput3, mIoAnalogInput4, mIoAnalogInput5, mIoAnalogInput6,
            mIoDigitalStatus1, mIoDigitalStatus2, mIoDigitalStatus3, mIoDigitalStatus4,
            mIoDigitalStatus5, mIoDigitalStatus6, mIoDelta;
    private CheckBox mIoAnalogInUse1, mIoAnalogInUse2, mIoAnalogInUse3, mIoAnalogInUse4,
            mIoAnalogInUse5, mIoAnalogInUse6, mIoContactDependent1, mIoContactDependent2, mIoContactDependent3, mIoContactDependent4, mIoContactDependent5,
            mIoContactDependent6;
    private Spinner mIoDigitalMode1, mIoDigitalMode2, mIoDigitalMode3, mIoDigitalMode4, mIoDigitalMode5, mIoDigitalMode6;
    private Switch switch0, switch1;
    /**
     * Display strings for the delta, read from resources in onAttach. mIoDeltaIdx indexes this
     * array, the plus and minus buttons step through it, and a refresh looks up the device's value
     * in it.
     */
    private String[] mIoDeltaArray;
    /**
     * The host activity, cast in onAttach. Every command byte array in this class leaves through
     * its sendData.
     */
    SendDataListener mSendDataListener;
    private TerminalParser mTerminalParser;
    /**
     * Device state filled by mTerminalParser.parseLine. Its -1 entries and null delta mean a value
     * has not been read yet, and its cmdOkCounter is the acknowledgement count that
     * receivedDataProcess checks.
     */
    private IODeviceFunction mIOData;
    private Context mContext;
    /**
     * Position in mIoDeltaArray of the delta now shown. It starts at 0 and changes only through
     * the plus and minus buttons or a refresh that finds a match.
     */
    private int mIoDeltaIdx;
    /**
     * Each *Response flag is 1 while the matching command waits for its acknowledgement. The field
     * cmdOkCounter holds how many acknowledgements a config send expects, including the save.
     */
    int sendConfigResponse = 0, switch0Response, switch1Response, refreshResponse, cmdOkCounter;
    /**
     * Checkbox states as 0 or 1, set when config is sent. They are compared against the device's
     * last known contactDependency and isAnalogInUse values.
     */
    int contact1Checked, contact2Checked, contact3Checked, contact4Checked,
            contact5Checked, contact6Checked, analog1Checked, analog2Checked,
            analog3Checked, analog4Checked, analog5Checked, analog6Checked;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set to 1 by receivedDataProcess when a refresh is acknowledged. The refresh timeout reads it
     * to choose whether to show "Error".
     */
    int refreshOk = 0;
    /**
     * Same pattern as refreshOk, shared by both output switches; only one switch timeout is
     * expected at a time.
     */
    int switchOk = 0;
    /**
     * Held in a field because the posted toast Runnable reads the text after receivedDataProcess
     * has chosen it.
     */
    private String popup;

    public IOFragment() {
        // Required empty public constructor
    }

    /**
     * Wires the fragment to its host before any view exists. The parser, the model and the delta
     * strings all need to be ready before the first click or the first received data.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity has to implement SendDataListener, otherwise this cast throws
        // ClassCastException and attaching fails.
        mSendDataListener = (SendDataListener) activity;
        // The application context is used for toasts and for the parser, so neither holds on to
        // the activity itself.
        mContext = activity.getApplicationContext();
        mTerminalParser = new TerminalParser(mContext);
        mIOData = new IODeviceFunction();
        mIoDeltaArray = getResources().getStringArray(R.array.io_delta_values);

    }

    /**
     * Inflates the layout, binds every widget to a field and registers this fragment as click
     * listener. Pull-to-refresh gets its own listener that repeats the refresh button's logic.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_io, container, false);

        mRefreshButton = rootView.findViewById(R.id.button_refresh);
        mRefreshButton.setOnClickListener(this);
        mSendConfigButton = rootView.findViewById(R.id.send_cfg);
        mSendConfigButton.setOnClickListener(this);

        mIoIgnitionData = rootView.findViewById(R.id.ioIgnitionData);
        mIoSupplyVoltageData = rootView.findViewById(R.id.ioSupplyVoltageData);

        mIoAnalogInput1 = rootView.findViewById(R.id.ioAnalogInput1Data);
        mIoAnalogInput2 = rootView.findViewById(R.id.ioAnalogInput2Data);
        mIoAnalogInput3 = rootView.findViewById(R.id.ioAnalogInput3Data);
        mIoAnalogInput4 = rootView.findViewById(R.id.ioAnalogInput4Data);
        mIoAnalogInput5 = rootView.findViewById(R.id.ioAnalogInput5Data);
        mIoAnalogInput6 = rootView.findViewById(R.id.ioAnalogInput6Data);

        mIoAnalogInUse1 = rootView.findViewById(R.id.ioAnalogCheckbox1);
        mIoAnalogInUse2 = rootView.findViewById(R.id.ioAnalogCheckbox2);
        mIoAnalogInUse3 = rootView.findViewById(R.id.ioAnalogCheckbox3);
        mIoAnalogInUse4 = rootView.findViewById(R.id.ioAnalogCheckbox4);
        mIoAnalogInUse5 = rootView.findViewById(R.id.ioAnalogCheckbox5);
        mIoAnalogInUse6 = rootView.findViewById(R.id.ioAnalogCheckbox6);

        mIoDigitalStatus1 = rootView.findViewById(R.id.ioDigitalStatus1Data);
        mIoDigitalStatus2 = rootView.findViewById(R.id.ioDigitalStatus2Data);
        mIoDigitalStatus3 = rootView.findViewById(R.id.ioDigitalStatus3Data);
        mIoDigitalStatus4 = rootView.findViewById(R.id.ioDigitalStatus4Data);
        mIoDigitalStatus5 = rootView.findViewById(R.id.ioDigitalStatus5Data);
        mIoDigitalStatus6 = rootView.findViewById(R.id.ioDigitalStatus6Data);

        mIoDigitalMode1 = rootView.findViewById(R.id.ioDigitalSpinner1);
        mIoDigitalMode2 = rootView.findViewById(R.id.ioDigitalSpinner2);
        mIoDigitalMode3 = rootView.findViewById(R.id.ioDigitalSpinner3);
        mIoDigitalMode4 = rootView.findViewById(R.id.ioDigitalSpinner4);
        mIoDigitalMode5 = rootView.findViewById(R.id.ioDigitalSpinner5);
        mIoDigitalMode6 = rootView.findViewById(R.id.ioDigitalSpinner6);

        mIoContactDependent1 = rootView.findViewById(R.id.ioContactCheckbox1);
        mIoContactDependent2 = rootView.findViewById(R.id.ioContactCheckbox2);
        mIoContactDependent3 = rootView.findViewById(R.id.ioContactCheckbox3);
        mIoContactDependent4 = rootView.findViewById(R.id.ioContactCheckbox4);
        mIoContactDependent5 = rootView.findViewById(R.id.ioContactCheckbox5);
        mIoContactDependent6 = rootView.findViewById(R.id.ioContactCheckbox6);

        switch0 = rootView.findViewById(R.id.outputSwitch0);
        switch1 = rootView.findViewById(R.id.outputSwitch1);
        // The switches use click listeners, not checked-change listeners, so the toggle() calls
        // that revert a failed command do not send a new command.
        switch0.setOnClickListener(this);
        switch1.setOnClickListener(this);

        mDeltaPlusButton = rootView.findViewById(R.id.button_plus);
        mDeltaMinusButton = rootView.findViewById(R.id.button_minus);
        mDeltaPlusButton.setOnClickListener(this);
        mDeltaMinusButton.setOnClickListener(this);
        mIoDelta = rootView.findViewById(R.id.ioDelta);

        swipeRefreshLayout = rootView.findViewById(R.id.ioPullToRefresh);
        // Pull-to-refresh sends the same io_info command as the refresh button and uses the same
        // 2000 ms acknowledgement window.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Handler refreshHandler = new Handler(Looper.getMainLooper());
                // Set before sending, so a fast reply already finds refreshResponse set to 1.
                refreshResponse = 1;
                refreshOk = 0;
                mIOData.resetIOData();
                mTerminalParser.resetParserData();
                String refreshCmd = "io_info\r\n";
                byte[] refreshData = refreshCmd.getBytes();
                mSendDataListener.sendData(refreshData);
                // Runs after 2000 ms even when the refresh succeeded. It clears the flag, stops
                // the spinner and enables pulling again, which receivedDataProcess had disabled on
                // success. It shows "Error" only when no acknowledgement set refreshOk.
                refreshHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshResponse = 0;
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                        if (refreshOk == 0) {
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(mContext, "Error", duration);
                            toast.show();
                        }
                    }
                }, 2000);
            }
        });

        return rootView;
    }

    /**
     * Sends the command for the clicked view. Each command is checked either by a
     * single-acknowledgement flag with a timeout (refresh, switches) or by an expected
     * acknowledgement count (config).
     */
    @Override
    public void onClick(final View v) {
        // A main-looper handler, so every delayed send, timeout and toast below runs on the UI
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        switch (v.getId()) {
            // The refresh button stays disabled until its 2000 ms timeout, so a second io_info
            // cannot be sent while the first reply is pending.
            case R.id.button_refresh:
                refreshResponse = 1;
                refreshOk = 0;
                mRefreshButton.setEnabled(false);
                // Both models are reset before sending, so the reply parsed next is judged against
                // fresh state. receivedDataProcess treats a count of 1 as this command's
                // acknowledgement.
                mIOData.resetIOData();
                mTerminalParser.resetParserData();
                String refreshCmd = "io_info\r\n";
                byte[] refreshData = refreshCmd.getBytes();
                mSendDataListener.sendData(refreshData);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshResponse = 0;
                        mRefreshButton.setEnabled(true);
                        swipeRefreshLayout.setEnabled(true);
                        if (refreshOk == 0) {
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(mContext, "Error", duration);
                            toast.show();
                        }
                    }
                }, 2000);
                break;

            // By the time onClick runs, the switch has already flipped. isChecked() therefore
            // gives the requested output state, sent here as 1 for on and 0 for off on output 0.
            case R.id.outputSwitch0:
                if (switch0.isChecked()) {
                    switchOk = 0;
                    switch0Response = 1;
                    mIOData.resetIOData();
                    mTerminalParser.resetParserData();
                    String sw0OnCmd = "out_set,0,1\r\n";
                    byte[] sw0OnData = sw0OnCmd.getBytes();
                    mSendDataListener.sendData(sw0OnData);
                    // If no "cmd OK" set switchOk within 1000 ms, toggle() puts the switch back to
                    // the state it had before the click, so the display does not show an output
                    // state the device never confirmed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switch0Response = 0;
                            if (switchOk == 0) {
                                switch0.toggle();
                                int duration = Toast.LENGTH_SHORT;
                                Toast toast = Toast.makeText(mContext, "Error", duration);
                                toast.show();
                            }
                        }
                    }, 1000);

                } else if (!switch0.isChecked()) {
                    switch0Response = 1;
                    switchOk = 0;
                    mIOData.resetIOData();
                    mTerminalParser.resetParserData();
                    String sw0OffCmd = "out_set,0,0\r\n";
                    byte[] sw0OffData = sw0OffCmd.getBytes();
                    mSendDataListener.sendData(sw0OffData);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switch0Response = 0;
                            if (switchOk == 0) {
                                switch0.toggle();
                                int duration = Toast.LENGTH_SHORT;
                                Toast toast = Toast.makeText(mContext, "Error", duration);
                                toast.show();
                            }
                        }
                    }, 1000);
                }
                break;

            // Same flow as output 0, but the command goes to output 1 and uses switch1Response.
            // switchOk is shared between the two switches.
            case R.id.outputSwitch1:
                if (switch1.isChecked()) {
                    switchOk = 0;
                    switch1Response = 1;
                    mIOData.resetIOData();
                    mTerminalParser.resetParserData();
                    String sw1OnCmd = "out_set,1,1\r\n";
                    byte[] sw1OnData = sw1OnCmd.getBytes();
                    mSendDataListener.sendData(sw1OnData);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switch1Response = 0;
                            if (switchOk == 0) {
                                switch1.toggle();
                                int duration = Toast.LENGTH_SHORT;
                                Toast toast = Toast.makeText(mContext, "Error", duration);
                                toast.show();
                            }
                        }
                    }, 1000);
                } else if (!switch1.isChecked()) {
                    switch1Response = 1;
                    switchOk = 0;
                    mIOData.resetIOData();
                    mTerminalParser.resetParserData();
                    String sw1OffCmd = "out_set,1,0\r\n";
                    byte[] sw1OffData = sw1OffCmd.getBytes();
                    mSendDataListener.sendData(sw1OffData);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switch1Response = 0;
                            if (switchOk == 0) {
                                switch1.toggle();
                                int duration = Toast.LENGTH_SHORT;
                                Toast toast = Toast.makeText(mContext, "Error", duration);
                                toast.show();
                            }
                        }
                    }, 1000);
                }
                break;

            // Sends a "config input" command only for pins whose UI settings differ from the last
            // values read or written, then a delta command if needed, then "config save". The
            // commands are spaced 400 ms apart so the device gets them one at a time.
            case R.id.send_cfg:
                mSendConfigButton.setEnabled(false);
                mTerminalParser.resetParserData();

                // Both counters start at zero. receivedDataProcess ends the send when the device's
                // acknowledgement count equals the number of commands queued here.
                mIOData.cmdOkCounter = 0;
                cmdOkCounter = 0;

                // Set before any command is queued, so every acknowledgement from the batch is
                // checked against cmdOkCounter.
                sendConfigResponse = 1;

                // Spinner position 2 corresponds to device mode 3; unknown (-1) device values always get sent
                contact1Checked = (mIoContactDependent1.isChecked()) ? 1 : 0;
                analog1Checked = (mIoAnalogInUse1.isChecked()) ? 1 : 0;

                // A -1 means refresh never filled this pin, so its command is always sent. The
                // else branch sends only when mode, contact or analog flag differs from the
                // device. The command carries pin number, mode, contact flag and analog flag in
                // that order.
                if (mIOData.digitalMode[0] == -1 || mIOData.contactDependency[0] == -1 || mIOData.isAnalogInUse[0] == -1) {
                    final byte[] pin1Data = ("config input,1," + ((mIoDigitalMode1.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode1.getSelectedItemPosition()) + "," + contact1Checked + "," + analog1Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin1Data);
                        }
                    }, 400);
                    // Each queued command adds one expected acknowledgement. If pins 2 and 5
                    // change and the delta changes, the count is 3 here and 4 after "config save".
                    cmdOkCounter++;
                } else if (mIOData.digitalMode[0] != ((mIoDigitalMode1.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode1.getSelectedItemPosition()) ||
                        mIOData.contactDependency[0] != contact1Checked || mIOData.isAnalogInUse[0] != analog1Checked) {
                    final byte[] pin1Data = ("config input,1," + ((mIoDigitalMode1.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode1.getSelectedItemPosition()) + "," + contact1Checked + "," + analog1Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin1Data);
                        }
                    }, 400);
                    cmdOkCounter++;
                }

                contact2Checked = (mIoContactDependent2.isChecked()) ? 1 : 0;
                analog2Checked = (mIoAnalogInUse2.isChecked()) ? 1 : 0;

                // Pin 2 uses the same test as pin 1, sent at 800 ms. Pins 3 to 6 follow at 1200,
                // 1600, 2000 and 2400 ms, so each pin keeps a fixed slot even when earlier pins
                // are skipped.
                if (mIOData.digitalMode[1] == -1 || mIOData.contactDependency[1] == -1 || mIOData.isAnalogInUse[1] == -1) {
                    final byte[] pin2Data = ("config input,2," + ((mIoDigitalMode2.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode2.getSelectedItemPosition()) + "," + contact2Checked + "," + analog2Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin2Data);
                        }
                    }, 800);
                    cmdOkCounter++;

                } else if (mIOData.digitalMode[1] != ((mIoDigitalMode2.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode2.getSelectedItemPosition()) ||
                        mIOData.contactDependency[1] != contact2Checked || mIOData.isAnalogInUse[1] != analog2Checked) {
                    final byte[] pin2Data = ("config input,2," + ((mIoDigitalMode2.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode2.getSelectedItemPosition()) + "," + contact2Checked + "," + analog2Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin2Data);
                        }
                    }, 800);
                    cmdOkCounter++;
                }

                contact3Checked = (mIoContactDependent3.isChecked()) ? 1 : 0;
                analog3Checked = (mIoAnalogInUse3.isChecked()) ? 1 : 0;

                // Pin 3, slot 1200 ms.
                if (mIOData.digitalMode[2] == -1 || mIOData.contactDependency[2] == -1 || mIOData.isAnalogInUse[2] == -1) {
                    final byte[] pin3Data = ("config input,3," + ((mIoDigitalMode3.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode3.getSelectedItemPosition()) + "," + contact3Checked + "," + analog3Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin3Data);
                        }
                    }, 1200);
                    cmdOkCounter++;

                } else if (mIOData.digitalMode[2] != ((mIoDigitalMode3.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode3.getSelectedItemPosition()) ||
                        mIOData.contactDependency[2] != contact3Checked || mIOData.isAnalogInUse[2] != analog3Checked) {
                    final byte[] pin3Data = ("config input,3," + ((mIoDigitalMode3.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode3.getSelectedItemPosition()) + "," + contact3Checked + "," + analog3Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin3Data);
                        }
                    }, 1200);
                    cmdOkCounter++;
                }

                contact4Checked = (mIoContactDependent4.isChecked()) ? 1 : 0;
                analog4Checked = (mIoAnalogInUse4.isChecked()) ? 1 : 0;

                // Pin 4, slot 1600 ms.
                if (mIOData.digitalMode[3] == -1 || mIOData.contactDependency[3] == -1 || mIOData.isAnalogInUse[3] == -1) {
                    final byte[] pin4Data = ("config input,4," + ((mIoDigitalMode4.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode4.getSelectedItemPosition()) + "," + contact4Checked + "," + analog4Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin4Data);
                        }
                    }, 1600);
                    cmdOkCounter++;

                } else if (mIOData.digitalMode[3] != ((mIoDigitalMode4.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode4.getSelectedItemPosition()) ||
                        mIOData.contactDependency[3] != contact4Checked || mIOData.isAnalogInUse[3] != analog4Checked) {
                    final byte[] pin4Data = ("config input,4," + ((mIoDigitalMode4.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode4.getSelectedItemPosition()) + "," + contact4Checked + "," + analog4Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin4Data);
                        }
                    }, 1600);
                    cmdOkCounter++;
                }

                contact5Checked = (mIoContactDependent5.isChecked()) ? 1 : 0;
                analog5Checked = (mIoAnalogInUse5.isChecked()) ? 1 : 0;

                // Pin 5, slot 2000 ms.
                if (mIOData.digitalMode[4] == -1 || mIOData.contactDependency[4] == -1 || mIOData.isAnalogInUse[4] == -1) {
                    final byte[] pin5Data = ("config input,5," + ((mIoDigitalMode5.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode5.getSelectedItemPosition()) + "," + contact5Checked + "," + analog5Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin5Data);
                        }
                    }, 2000);
                    cmdOkCounter++;

                } else if (mIOData.digitalMode[4] != ((mIoDigitalMode5.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode5.getSelectedItemPosition()) ||
                        mIOData.contactDependency[4] != contact5Checked || mIOData.isAnalogInUse[4] != analog5Checked) {
                    final byte[] pin5Data = ("config input,5," + ((mIoDigitalMode5.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode5.getSelectedItemPosition()) + "," + contact5Checked + "," + analog5Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin5Data);
                        }
                    }, 2000);
                    cmdOkCounter++;
                }

                contact6Checked = (mIoContactDependent6.isChecked()) ? 1 : 0;
                analog6Checked = (mIoAnalogInUse6.isChecked()) ? 1 : 0;

                // Pin 6, slot 2400 ms, the last pin slot before the delta at 2800 ms.
                if (mIOData.digitalMode[5] == -1 || mIOData.contactDependency[5] == -1 || mIOData.isAnalogInUse[5] == -1) {
                    final byte[] pin6Data = ("config input,6," + ((mIoDigitalMode6.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode6.getSelectedItemPosition()) + "," + contact6Checked + "," + analog6Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin6Data);
                        }
                    }, 2400);
                    cmdOkCounter++;

                } else if (mIOData.digitalMode[5] != ((mIoDigitalMode6.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode6.getSelectedItemPosition()) ||
                        mIOData.contactDependency[5] != contact6Checked || mIOData.isAnalogInUse[5] != analog6Checked) {
                    final byte[] pin6Data = ("config input,6," + ((mIoDigitalMode6.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode6.getSelectedItemPosition()) + "," + contact6Checked + "," + analog6Checked + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(pin6Data);
                        }
                    }, 2400);
                    cmdOkCounter++;
                }

                // With no delta read by a refresh, the delta command is always queued. Otherwise it
                // is queued only when the displayed delta differs from the device's.
                if (mIOData.delta == null || Double.parseDouble(mIOData.delta)/1000 != Double.parseDouble(mIoDelta.getText().toString())){
                    // A displayed delta of "3" becomes 3 * 1000 / 150 = 20, rounded to a whole
                    // number of steps, so the command is "config in_delta,20".
                    final byte[] deltaData = ("config in_delta," + String.valueOf(Math.round(Double.parseDouble(mIoDelta.getText().toString()) * 1000 / 150)) + "\r\n").getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(deltaData);
                        }
                    }, 2800);
                    cmdOkCounter++;
                }

                // No command was queued, so no save is sent and no reply is awaited. The flag is
                // cleared at once, and the toast waits 3500 ms, the same point where a full batch
                // would have finished.
                if (cmdOkCounter == 0) {
                    mSendConfigButton.setEnabled(true);
                    sendConfigResponse = 0;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(mContext, "Nothing to send", duration);
                            toast.show();

                        }
                    }, 3500);
                } else {
                    // Save is queued at 3000 ms, after the last pin command at 2400 ms and the
                    // delta command at 2800 ms, so it stores them all. It adds one more expected
                    // acknowledgement.
                    final byte[] data = "config save\r\n".getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(data);
                        }
                    }, 3000);
                    cmdOkCounter++;

                    // The button comes back right away even though the commands are still
                    // scheduled. The result is reported only by the toast from
                    // receivedDataProcess.
                    mSendConfigButton.setEnabled(true);
                }
                break;

            // The delta can only be stepped after a refresh has read the device's delta. The index
            // moves by one through mIoDeltaArray.
            case R.id.button_plus:
                if (mIOData.delta != null) {
                    // Stepping up is allowed while the shown value is below 20.1. The next array
                    // entry is then expected to exist, since nothing here checks the index against
                    // the array length.
                    if (Double.parseDouble(mIoDelta.getText().toString()) < 20.1) {
                        mIoDelta.setText(mIoDeltaArray[++mIoDeltaIdx]);
                    }
                }
                break;

            // Stepping down is allowed while the shown value is above 0, moving to the previous
            // entry of mIoDeltaArray.
            case R.id.button_minus:
                if (mIOData.delta != null) {
                    if (Double.parseDouble(mIoDelta.getText().toString()) > 0) {
                        mIoDelta.setText(mIoDeltaArray[--mIoDeltaIdx]);
                    }
                }
                break;
        }
    }

    /**
     * Called with each block of received bytes. It parses the block into mIOData, then runs every
     * check whose flag is set. The view updates in the refresh branch happen on the calling
     * thread, while toasts and swipe state are posted to the main looper.
     */
    @Override
    public void receivedDataProcess(byte[] data) {
        // Parsing has to come first, because every check below reads the cmdOkCounter and values
        // that parseLine leaves in mIOData.
        mTerminalParser.parseLine(data, mIOData);


        // A refresh counts as done when exactly one acknowledgement has been counted since the
        // reset in the click handler. refreshOk is set before the views are filled, so an
        // exception below still counts as success for the timeout.
        if (mIOData.cmdOkCounter == 1 && refreshResponse == 1) {
            refreshOk = 1;
            refreshResponse = 0;
            try {
                // Any failure in this block, such as fewer than six list entries or a null delta
                // reaching parseDouble, is caught below. Views after the failing line then keep
                // their old values.
                mIoIgnitionData.setText(mIOData.ignition);
                mIoSupplyVoltageData.setText(mIOData.supplyVoltage);
                mIoAnalogInput1.setText(mIOData.analogInputs.get(0));
                mIoAnalogInput2.setText(mIOData.analogInputs.get(1));
                mIoAnalogInput3.setText(mIOData.analogInputs.get(2));
                mIoAnalogInput4.setText(mIOData.analogInputs.get(3));
                mIoAnalogInput5.setText(mIOData.analogInputs.get(4));
                mIoAnalogInput6.setText(mIOData.analogInputs.get(5));

                mIoDigitalStatus1.setText(mIOData.digitalStatus.get(0));
                mIoDigitalStatus2.setText(mIOData.digitalStatus.get(1));
                mIoDigitalStatus3.setText(mIOData.digitalStatus.get(2));
                mIoDigitalStatus4.setText(mIOData.digitalStatus.get(3));
                mIoDigitalStatus5.setText(mIOData.digitalStatus.get(4));
                mIoDigitalStatus6.setText(mIOData.digitalStatus.get(5));

                // A device value of 0 leaves the box unchecked. Any other value checks it,
                // including -1.
                mIoAnalogInUse1.setChecked(mIOData.isAnalogInUse[0] != 0);
                mIoAnalogInUse2.setChecked(mIOData.isAnalogInUse[1] != 0);
                mIoAnalogInUse3.setChecked(mIOData.isAnalogInUse[2] != 0);
                mIoAnalogInUse4.setChecked(mIOData.isAnalogInUse[3] != 0);
                mIoAnalogInUse5.setChecked(mIOData.isAnalogInUse[4] != 0);
                mIoAnalogInUse6.setChecked(mIOData.isAnalogInUse[5] != 0);

                mIoContactDependent1.setChecked(mIOData.contactDependency[0] != 0);
                mIoContactDependent2.setChecked(mIOData.contactDependency[1] != 0);
                mIoContactDependent3.setChecked(mIOData.contactDependency[2] != 0);
                mIoContactDependent4.setChecked(mIOData.contactDependency[3] != 0);
                mIoContactDependent5.setChecked(mIOData.contactDependency[4] != 0);
                mIoContactDependent6.setChecked(mIOData.contactDependency[5] != 0);

                // The reverse of the mapping used when sending: device mode 3 selects spinner
                // position 2, and modes 0 and 1 select the same position.
                mIoDigitalMode1.setSelection((mIOData.digitalMode[0] == 3) ? 2 : mIOData.digitalMode[0]);
                mIoDigitalMode2.setSelection((mIOData.digitalMode[1] == 3) ? 2 : mIOData.digitalMode[1]);
                mIoDigitalMode3.setSelection((mIOData.digitalMode[2] == 3) ? 2 : mIOData.digitalMode[2]);
                mIoDigitalMode4.setSelection((mIOData.digitalMode[3] == 3) ? 2 : mIOData.digitalMode[3]);
                mIoDigitalMode5.setSelection((mIOData.digitalMode[4] == 3) ? 2 : mIOData.digitalMode[4]);
                mIoDigitalMode6.setSelection((mIOData.digitalMode[5] == 3) ? 2 : mIOData.digitalMode[5]);

                // Finds the entry equal to the device delta divided by 1000, for example 3000
                // matches "3". If several entries match, the last one wins. If none match,
                // mIoDeltaIdx keeps its previous value.
                for (int i = 0; i < mIoDeltaArray.length; i++) {
                    if ((Double.parseDouble(mIOData.delta)/1000) == (Double.parseDouble(mIoDeltaArray[i]))){
                        mIoDeltaIdx = i;
                    }
                }
                // Shows the array entry, not the raw device value, so plus and minus always step
                // from a known index.
                mIoDelta.setText(mIoDeltaArray[mIoDeltaIdx]);

            } catch (Exception e) {
                e.printStackTrace();
            }
            Handler refreshHandler = new Handler(Looper.getMainLooper());
            refreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    // Pulling is disabled after a good refresh, and the 2000 ms timeout enables it
                    // again.
                    swipeRefreshLayout.setEnabled(false);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(mContext, "Refresh OK", duration);
                    toast.show();
                }
            });
        }

        // Output 0 is confirmed by a single acknowledgement. Setting switchOk stops the 1000 ms
        // timeout from reverting the switch.
        if (mIOData.cmdOkCounter == 1 && switch0Response == 1) {
            switchOk = 1;
            switch0Response = 0;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(mContext, "cmd OK", duration);
                    toast.show();
                }
            });
        }

        // Output 1 follows the same rule as output 0, using switch1Response.
        if (mIOData.cmdOkCounter == 1 && switch1Response == 1) {
            switchOk = 1;
            switch1Response = 0;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(mContext, "cmd OK", duration);
                    toast.show();
                }
            });
        }

        // The config batch is complete when the device's count reaches the expected count,
        // including the save. Partial counts leave sendConfigResponse at 1 and show nothing.
        if (mIOData.cmdOkCounter == cmdOkCounter && sendConfigResponse == 1) {
            sendConfigResponse = 0;
            if (cmdOkCounter > 0) {

                // The sent settings are copied into mIOData, using the same position-2-to-mode-3
                // mapping, so the next send compares against what was just written and skips
                // unchanged pins.
                mIOData.digitalMode[0] = (mIoDigitalMode1.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode1.getSelectedItemPosition();
                mIOData.digitalMode[1] = (mIoDigitalMode2.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode2.getSelectedItemPosition();
                mIOData.digitalMode[2] = (mIoDigitalMode3.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode3.getSelectedItemPosition();
                mIOData.digitalMode[3] = (mIoDigitalMode4.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode4.getSelectedItemPosition();
                mIOData.digitalMode[4] = (mIoDigitalMode5.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode5.getSelectedItemPosition();
                mIOData.digitalMode[5] = (mIoDigitalMode6.getSelectedItemPosition() == 2) ? 3 : mIoDigitalMode6.getSelectedItemPosition();

                mIOData.contactDependency[0] = (mIoContactDependent1.isChecked()) ? 1 : 0;
                mIOData.contactDependency[1] = (mIoContactDependent2.isChecked()) ? 1 : 0;
                mIOData.contactDependency[2] = (mIoContactDependent3.isChecked()) ? 1 : 0;
                mIOData.contactDependency[3] = (mIoContactDependent4.isChecked()) ? 1 : 0;
                mIOData.contactDependency[4] = (mIoContactDependent5.isChecked()) ? 1 : 0;
                mIOData.contactDependency[5] = (mIoContactDependent6.isChecked()) ? 1 : 0;

                mIOData.isAnalogInUse[0] = (mIoAnalogInUse1.isChecked()) ? 1 : 0;
                mIOData.isAnalogInUse[1] = (mIoAnalogInUse2.isChecked()) ? 1 : 0;
                mIOData.isAnalogInUse[2] = (mIoAnalogInUse3.isChecked()) ? 1 : 0;
                mIOData.isAnalogInUse[3] = (mIoAnalogInUse4.isChecked()) ? 1 : 0;
                mIOData.isAnalogInUse[4] = (mIoAnalogInUse5.isChecked()) ? 1 : 0;
                mIOData.isAnalogInUse[5] = (mIoAnalogInUse6.isChecked()) ? 1 : 0;

                // Device delta is kept in thousandths of the displayed value
                mIOData.delta = String.valueOf(Double.parseDouble(mIoDelta.getText().toString()) * 1000);
                // The toast Runnable reads this field, so its text is chosen before the post
                // below.
                popup = "Send config OK";

            } else {
                popup = "Nothing to send";
            }

            // Posted to the main looper because this method may run on the thread that delivered
            // the data.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(mContext, popup, duration);
                    toast.show();
                }
            });
        }
    }
}
