/*
 * Drives a screen that reads two CAN channels' settings and vehicle readings from a connected
 * device over a text command link, and writes changed settings back. A refresh (button or
 * pull-down) clears the shared CanDeviceFunction and TerminalParser state, sends "can_info", and
 * waits up to five seconds for receivedDataProcess to flag a reply and copy the parsed values into
 * the views. Each send-config button compares the form with the last values read, sends only the
 * settings that differ on staggered delays, then sends "config save". It later judges success by
 * comparing the parser's reply-line count with the number of commands it sent. The flags
 * refreshOk, refreshResponse and cmdOkCounter are shared by the click handlers, their delayed
 * runnables and the receive callback.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrovio.devicetesterclone.R;

/**
 * CAN Tab fragment
 */

public class CanFragment extends Fragment implements View.OnClickListener, ReceiveDataListener {

    private final String TAG = "Artronic";

    /**
     * Parses incoming device text into mCanData and counts the reply lines it has parsed since its
     * last reset; the config buttons rely on that count.
     */
    private TerminalParser mTerminalParser;

    /**
     * Holds the values last parsed from the device; the send-config code treats -1 in the
     * termination, type and speed fields as "current value unknown".
     */
    private CanDeviceFunction mCanData;

    private EditText mCan1TypeData;
    private EditText mCan2TypeData;
    private EditText mCan1SpeedData;
    private EditText mCan2SpeedData;

    private TextView mCan1LastPacketData;
    private TextView mCan2LastPacketData;
    private TextView mUnfilteredValueData;
    private TextView mFilteredValueData;
    private TextView mRpmData;
    private TextView mTotalKmData;
    private TextView mFuelLevelData;
    private TextView mTotalFuelData;
    private TextView mHrTotalKmData;
    private TextView mSpeedData;
    private TextView mTotalHourData;

    private Button mRefreshButton;
    private Button mSendCan1ConfigButton;
    private Button mSendCan2ConfigButton;

    /**
     * These resolve to the same view ids as mSendCan1ConfigButton and mSendCan2ConfigButton below,
     * so each pair refers to one button; only the ConfigButton fields get listeners and are
     * enabled or disabled.
     */
    private Button mSendCan1CfgButton;
    private Button mSendCan2CfgButton;

    private Context mContext;

    private CheckBox mCan1termination;
    private CheckBox mCan2termination;

    /**
     * Taken from the host activity in onAttach; every outgoing command goes through it.
     */
    SendDataListener mSendDataListener;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set to 1 by receivedDataProcess when a refresh reply arrives; the 5 s refresh timeout shows
     * "Error" when it is still 0.
     */
    int refreshOk = 0;
    /**
     * Number of commands queued by the current send-config click, including the final save;
     * compared with the parser's line count 3.5 s later.
     */
    int cmdOkCounter = 0;
    /**
     * 1 while a refresh is waiting for its reply; receivedDataProcess only copies data into the
     * views while this is 1.
     */
    int refreshResponse = 0;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The cast throws ClassCastException if the host activity does not implement
        // SendDataListener, so a host must implement it to use this fragment.
        mSendDataListener = (SendDataListener) activity;

        // Toasts throughout use this application context rather than the fragment's activity.
        mContext = activity.getApplicationContext();

        // A new parser and data holder are made on each attach, so a re-attached fragment starts
        // with no device values and every field at its reset state.
        mTerminalParser = new TerminalParser(mContext);

        mCanData = new CanDeviceFunction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_can, container, false);

        mCan1LastPacketData = rootView.findViewById(R.id.can1LastPacketData);
        mCan2LastPacketData = rootView.findViewById(R.id.can2LastPacketData);
        mCan1TypeData = rootView.findViewById(R.id.can1TypeData);
        mCan2TypeData = rootView.findViewById(R.id.can2TypeData);
        mCan1SpeedData = rootView.findViewById(R.id.can1SpeedData);
        mCan2SpeedData = rootView.findViewById(R.id.can2SpeedData);

        mCan1termination = rootView.findViewById(R.id.can1_termination);
        mCan2termination = rootView.findViewById(R.id.can2_termination);

        mSendCan1CfgButton = rootView.findViewById(R.id.button_send_can1_config);
        mSendCan2CfgButton = rootView.findViewById(R.id.button_send_can2_config);

        mRpmData = rootView.findViewById(R.id.rpmData);
        mTotalKmData = rootView.findViewById(R.id.totalKmData);
        mTotalFuelData = rootView.findViewById(R.id.totalFuelData);
        mHrTotalKmData = rootView.findViewById(R.id.hrTotalKmData);
        mFuelLevelData = rootView.findViewById(R.id.fuelLevelData);
        mSpeedData = rootView.findViewById(R.id.speedData);
        mTotalHourData = rootView.findViewById(R.id.totalHourData);

        mFilteredValueData = rootView.findViewById(R.id.filteredValueData);
        mUnfilteredValueData = rootView.findViewById(R.id.unfilteredValueData);

        // onClick has no case for the checkbox ids, so ticking a box only changes its state; the
        // value is read when a send-config button is pressed.
        mCan1termination.setOnClickListener(this);
        mCan2termination.setOnClickListener(this);

        mRefreshButton = rootView.findViewById(R.id.button_refresh);
        mRefreshButton.setOnClickListener(this);

        mSendCan1ConfigButton = rootView.findViewById(R.id.button_send_can1_config);
        mSendCan1ConfigButton.setOnClickListener(this);

        mSendCan2ConfigButton = rootView.findViewById(R.id.button_send_can2_config);
        mSendCan2ConfigButton.setOnClickListener(this);

        swipeRefreshLayout = rootView.findViewById(R.id.canPullToRefresh);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Runs the timeout on the main looper because it touches views and shows a
                        // toast.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // Both flags are set before the command goes out, so a reply that arrives
                        // at once is still counted by receivedDataProcess.
                        refreshOk = 0; // pull refresh not ok
                        refreshResponse = 1; // wait for response
                        // Clearing the stored values and the parser first keeps data from an
                        // earlier exchange from satisfying the reply check.
                        mCanData.resetCanData();
                        mTerminalParser.resetParserData();
                        byte[] data = "can_info\r\n".getBytes();
                        mSendDataListener.sendData(data);

                        // After 5 s the spinner stops and the swipe gesture is enabled again
                        // either way; a success disables it in receivedDataProcess, and this
                        // timeout is what restores it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshResponse = 0; // stop waiting for response
                                swipeRefreshLayout.setRefreshing(false);
                                swipeRefreshLayout.setEnabled(true);
                                if (refreshOk == 0) {
                                    Toast toast = Toast.makeText(
                                            mContext, "Error", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        }, 5000);
                    }
                }
        );

        return rootView;
    }

    @Override
    public void onClick(View v) {

        // Main-looper handler used to schedule the staggered sends, the final check and the toasts
        // below.
        final Handler handler = new Handler(Looper.getMainLooper());

        switch (v.getId()) {

            // Same sequence as the pull-to-refresh listener, but it also disables the refresh
            // button until the 5 s timeout re-enables it, whether or not a reply came.
            case R.id.button_refresh: {

                refreshResponse = 1; // wait for response
                refreshOk = 0; // pull refresh not ok
                mRefreshButton.setEnabled(false);
                mCanData.resetCanData();
                mTerminalParser.resetParserData();
                byte[] data = "can_info\r\n".getBytes();
                mSendDataListener.sendData(data);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshResponse = 0; // stop waiting for response
                        mRefreshButton.setEnabled(true);
                        // Re-enables the swipe gesture, which a successful reply turns off.
                        swipeRefreshLayout.setEnabled(true);
                        if (refreshOk == 0) {
                            Toast toast = Toast.makeText(
                                    mContext, "Error", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }, 5000);

                break;
            }

            // Sends only the CAN1 settings that differ from the values last read, in this order:
            // termination at once, type at 500 ms, speed at 1000 ms, then "config save" at 1500
            // ms, with the result checked at 3500 ms. The button stays disabled until that check,
            // or until the "nothing to send" path re-enables it.
            case R.id.button_send_can1_config: {

                mSendCan1ConfigButton.setEnabled(false);
                // Resetting the parser makes its parsed-line count start at zero for the replies
                // to this batch of commands.
                mTerminalParser.resetParserData();
                cmdOkCounter = 0; // reset the number of commands sent

                // When termination is unknown (-1) the checkbox value is sent unconditionally;
                // when known it is sent only if it differs, e.g. device value 1 and box unchecked
                // sends "config canm_term,0".
                if (mCanData.canMTermination != -1) { // current value known, send config if different
                    int term = mCan1termination.isChecked() ? 1 : 0;
                    if (mCanData.canMTermination != term) {
                        // Termination goes out immediately, with no delay, so it is the first
                        // command the device receives.
                        byte[] data = ("config canm_term," + term + "\r\n").getBytes();
                        mSendDataListener.sendData(data);
                        cmdOkCounter++;
                    }
                } else { // current value unknown, always send config
                    int term = mCan1termination.isChecked() ? 1 : 0;
                    byte[] data = ("config canm_term," + term + "\r\n").getBytes();
                    mSendDataListener.sendData(data);
                    cmdOkCounter++;
                }

                // parseInt throws NumberFormatException for empty or non-numeric text; the outer
                // catch turns that into the "must be a number" toast and skips the type command
                // without stopping the speed check or the save step.
                try {
                    // check valid numeric input for canType
                    if (Integer.parseInt(mCan1TypeData.getText().toString()) > 0 && Integer.parseInt(mCan1TypeData.getText().toString()) < 256) {
                        // canMType of -1 means the type was never read, so the form value is sent
                        // without comparison.
                        if (mCanData.canMType != -1) { // current value known, send config if different
                            // Starts at 0 so theVal has a value if the parse fails; the parse
                            // already succeeded in the range check above.
                            int theVal = 0;
                            try {
                                theVal = Integer.parseInt(mCan1TypeData.getText().toString());
                            } catch (Exception e) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (refreshOk == 0) {
                                            Toast toast = Toast.makeText(
                                                    mContext, "CAN Master Type Empty!", Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                    }
                                }, 500);
                                mSendCan1ConfigButton.setEnabled(true);
                            }
                            // Example: device type 3, field "5" queues "config canm_type,5"; field
                            // "3" queues nothing and the counter stays unchanged.
                            if (theVal != mCanData.canMType) { // update config if valid and different
                                final byte[] data = ("config canm_type," + theVal + "\r\n").getBytes();
                                // The 500 ms delay places the type command after termination and
                                // before speed at 1000 ms and the save at 1500 ms.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSendDataListener.sendData(data);
                                    }
                                }, 500);
                                // The counter grows when the command is scheduled, not when it is
                                // sent, so it already includes this command when the save decision
                                // below is made.
                                cmdOkCounter++;
                            }
                        } else { // current value unknown, always send config
                            if (mCan1TypeData.getText().length() != 0) { // do not update if edittext is empty
                                int theVal = Integer.parseInt(mCan1TypeData.getText().toString());
                                final byte[] data = ("config canm_type," + theVal + "\r\n").getBytes();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSendDataListener.sendData(data);
                                    }
                                }, 500);
                                cmdOkCounter++;
                            }
                        }
                    } else {
                        // Out-of-range input sends nothing for the type and reports it after 1 s.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(
                                        mContext, "CAN Type must be in range 0-255!", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }, 1000);
                    }

                } catch (Exception tempEx) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(
                                    mContext, "CAN Type must be a number in range 0-255!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, 1000);
                }

                // Same pattern as the type block, for the speed override, with its command
                // scheduled at 1000 ms.
                try {
                    // check valid numeric input for canSpeed
                    if (Integer.parseInt(mCan1SpeedData.getText().toString()) > 0 && Integer.parseInt(mCan1SpeedData.getText().toString()) < 256) {
                        // A speed override of -1 means unknown; the form value is then sent
                        // without comparison.
                        if (mCanData.canMSpeedOverride != -1) { // current value known, send config if different
                            int theVal = 0;
                            try {
                                theVal = Integer.parseInt(mCan1SpeedData.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(
                                                mContext, "CAN Master Speed Empty!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }, 1000);
                                mSendCan1ConfigButton.setEnabled(true);
                                // break leaves the whole switch, so this path skips the save step
                                // and the result check.
                                break;
                            }

                            // Sends the speed only when it differs from the value last read from
                            // the device.
                            if (theVal != mCanData.canMSpeedOverride) { // update config if valid and different
                                final byte[] data = ("config canm_speed," + theVal + "\r\n").getBytes();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSendDataListener.sendData(data);
                                    }
                                }, 1000);
                                cmdOkCounter++;
                            }
                        } else { // current value unknown, always send config
                            if (mCan1SpeedData.getText().length() != 0) { // do not update if edittext is empty
                                int theVal = Integer.parseInt(mCan1SpeedData.getText().toString());
                                final byte[] data = ("config canm_speed," + theVal + "\r\n").getBytes();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSendDataListener.sendData(data);
                                    }
                                }, 1000);
                                cmdOkCounter++;
                            }
                        }
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(
                                        mContext, "CAN Speed must be in range 0-255!", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }, 1000);
                    }

                } catch (Exception tempEx) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(
                                    mContext, "CAN Speed must be a number in range 0-255!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, 1000);
                }

                // Zero means no setting differed or every field was rejected; no save is sent, the
                // button is re-enabled at once and the message appears after 2 s.
                if (cmdOkCounter == 0) { // avoid sending config save if config send not needed
                    mSendCan1ConfigButton.setEnabled(true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(
                                    mContext, "Nothing to Send", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, 2000);
                } else { // valid config send, config save command
                    // Scheduled at 1500 ms so it follows the last possible config command at 1000
                    // ms.
                    final byte[] data = "config save\r\n".getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(data);
                        }
                    }, 1500);
                    // Counts the save as one more expected reply line.
                    cmdOkCounter++;

                    // At 3500 ms the check expects the parser to have counted one line per
                    // command. Example: termination and type differ, speed unchanged: 2 config
                    // commands plus the save gives 3, so exactly 3 parsed lines shows "Config send
                    // Ok" and any other count shows "Config send Error".
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendCan1ConfigButton.setEnabled(true);

                            if (mTerminalParser.getNumOfParsedLines() != cmdOkCounter) {
                                Toast toast = Toast.makeText(
                                        mContext, "Config send Error", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            else {
                                Toast toast = Toast.makeText(
                                        mContext, "Config send Ok", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }, 3500);
                }

                break;
            }

            // Mirrors the CAN1 case using the cans_ commands and the slave fields of mCanData; it
            // differs in that the "Nothing to Send" toast shows after 1 s instead of 2 s, and a
            // failed type parse also leaves the switch.
            case R.id.button_send_can2_config: {

                mSendCan2ConfigButton.setEnabled(false);
                mTerminalParser.resetParserData();
                cmdOkCounter = 0; // reset the number of commands sent

                // Termination rule as for CAN1: sent unconditionally when the stored value is -1,
                // otherwise only when the checkbox differs.
                if (mCanData.canSTermination != -1) { // current value known, send config if different
                    int term = mCan2termination.isChecked() ? 1 : 0;
                    if (mCanData.canSTermination != term) {
                        byte[] data = ("config cans_term," + term + "\r\n").getBytes();
                        mSendDataListener.sendData(data);
                        cmdOkCounter++;
                    }
                } else { // current value unknown, always send config
                    int term = mCan2termination.isChecked() ? 1 : 0;
                    byte[] data = ("config cans_term," + term + "\r\n").getBytes();
                    mSendDataListener.sendData(data);
                    cmdOkCounter++;
                }

                try {
                    // check valid numeric input for canType
                    if (Integer.parseInt(mCan2TypeData.getText().toString()) < 256 && Integer.parseInt(mCan2TypeData.getText().toString()) > 0) {
                        if (mCanData.canSType != -1) { // current value known, send config if different
                            int theVal = 0;
                            try {
                                theVal = Integer.parseInt(mCan2TypeData.getText().toString());
                            } catch (Exception e) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(
                                                mContext, "CAN Slave Type Empty!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }, 500);
                                mSendCan2ConfigButton.setEnabled(true);
                                // As with the speed case, leaving the switch here skips the save
                                // step and the result check.
                                break;
                            }
                            // Queued only when the entered type differs from the last value read,
                            // 500 ms after the termination command.
                            if (theVal != mCanData.canSType) { // update config if valid and different
                                final byte[] data = ("config cans_type," + theVal + "\r\n").getBytes();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSendDataListener.sendData(data);
                                    }
                                }, 500);
                                cmdOkCounter++;
                            }
                        } else { // current value unknown, always send config
                            if (mCan2TypeData.getText().length() != 0) { // do not update if edittext is empty
                                int theVal = Integer.parseInt(mCan2TypeData.getText().toString());
                                final byte[] data = ("config cans_type," + theVal + "\r\n").getBytes();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSendDataListener.sendData(data);
                                    }
                                }, 500);
                                cmdOkCounter++;
                            }
                        }
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(
                                        mContext, "CAN Type must be in range 0-255!", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }, 1000);
                    }

                } catch (Exception tempEx) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(
                                    mContext, "CAN Type must be a number in range 0-255!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, 1000);
                }

                try {
                    // check valid numeric input for canSpeed
                    if (Integer.parseInt(mCan2SpeedData.getText().toString()) > 0 && Integer.parseInt(mCan2SpeedData.getText().toString()) < 256) {
                        // Speed override of -1 means unknown, so the entered value is sent without
                        // comparison.
                        if (mCanData.canSSpeedOverride != -1) { // current value known, send config if different
                            int theVal = 0;
                            try {
                                theVal = Integer.parseInt(mCan2SpeedData.getText().toString());
                            } catch (Exception e) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(
                                                mContext, "CAN Slave Speed Empty!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }, 1000);
                                mSendCan2ConfigButton.setEnabled(true);
                                break;
                            }
                            // Queued at 1000 ms, after the type command and before the save.
                            if (theVal != mCanData.canSSpeedOverride) { // update config if valid and different
                                final byte[] data = ("config cans_speed," + theVal + "\r\n").getBytes();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSendDataListener.sendData(data);
                                    }
                                }, 1000);
                                cmdOkCounter++;
                            }
                        } else { // current value unknown, always send config
                            if (mCan2SpeedData.getText().length() != 0) { // do not update if edittext is empty
                                int theVal = Integer.parseInt(mCan2SpeedData.getText().toString());
                                final byte[] data = ("config cans_speed," + theVal + "\r\n").getBytes();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSendDataListener.sendData(data);
                                    }
                                }, 1000);
                                cmdOkCounter++;
                            }
                        }
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(
                                        mContext, "CAN Speed must be in range 0-255!", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }, 1000);
                    }

                } catch (Exception tempEx) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(
                                    mContext, "CAN Speed must be a number in range 0-255!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, 1000);
                }

                // With nothing queued, the button is re-enabled at once and no save command is
                // sent.
                if (cmdOkCounter == 0) { // avoid sending config save if config send not needed
                    mSendCan2ConfigButton.setEnabled(true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(
                                    mContext, "Nothing to Send", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, 1000);
                } else { // valid config send, config save command
                    final byte[] data = "config save\r\n".getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(data);
                        }
                    }, 1500);
                    cmdOkCounter++;

                    // Same count check as CAN1: the parser's lines since the reset must equal the
                    // queued commands plus the save.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendCan2ConfigButton.setEnabled(true);

                            if (mTerminalParser.getNumOfParsedLines() != cmdOkCounter) {
                                Toast toast = Toast.makeText(
                                        mContext, "Config send Error", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            else {
                                Toast toast = Toast.makeText(
                                        mContext, "Config send Ok", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }, 3500);
                }

                break;
            }
        }
    }

    /**
     * Called with each chunk of raw incoming data; every chunk is parsed into mCanData, but the
     * views are updated only once per refresh, when the data holder's own counter reads exactly 1
     * while a refresh is waiting.
     */
    @Override
    public void receivedDataProcess(byte[] rawData) {

        // Parsing happens on every call, including config replies, which is how the parser's line
        // count grows for the send-config check.
        mTerminalParser.parseLine(rawData, mCanData);

        // mCanData.cmdOkCounter belongs to the data holder and is separate from this fragment's
        // cmdOkCounter used by the config buttons.
        if (mCanData.cmdOkCounter == 1 && refreshResponse == 1) {

            // Clearing the wait flag first means later chunks in the same exchange do not run this
            // block again.
            refreshResponse = 0;

            refreshOk = 1; // pull refresh ok

            // The spinner, swipe state and toast are posted to the main looper; the field updates
            // below run directly on the thread that called this method.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    // The swipe gesture stays disabled until the 5 s refresh timeout re-enables
                    // it.
                    swipeRefreshLayout.setEnabled(false);
                    Toast toast = Toast.makeText(
                            mContext, "Refresh OK", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });

            // Each view update has its own try/catch, so one failing field is logged and the rest
            // are still written.
            try {
                // Shows the time since the last CAN1 packet. Example: currentTime 1000 and
                // can1LastPacketTime 940 passes 60 to TimeUtil.timeFormat; a last time of 0 or
                // less shows no_data; a last time after currentTime shows "--".
                if (mCanData.currentTime >= mCanData.can1LastPacketTime) {

                    if (mCanData.can1LastPacketTime > 0) {
                        try {
                            String text = TimeUtil.timeFormat(mCanData.currentTime - mCanData.can1LastPacketTime);
                            mCan1LastPacketData.setText(text);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mCan1LastPacketData.setText(R.string.no_data);
                    }
                } else {
                    mCan1LastPacketData.setText("--");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Same elapsed-time rule as CAN1, applied to the CAN2 packet time.
                if (mCanData.currentTime >= mCanData.can2LastPacketTime) {

                    if (mCanData.can2LastPacketTime > 0) {
                        try {
                            String text = TimeUtil.timeFormat(mCanData.currentTime - mCanData.can2LastPacketTime);
                            mCan2LastPacketData.setText(text);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mCan2LastPacketData.setText(R.string.no_data);
                    }
                } else {
                    mCan2LastPacketData.setText("--");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // The type is shown as stored, so whatever value parsing or the reset left there
                // appears in the field.
                mCan1TypeData.setText(String.valueOf(mCanData.canMType));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Values above 9 show the not_a_number string; 9 or below, negatives included, are
                // shown as the number.
                if (mCanData.canMSpeedOverride > 9) {
                    mCan1SpeedData.setText(R.string.not_a_number);
                } else {
                    mCan1SpeedData.setText(String.valueOf(mCanData.canMSpeedOverride));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // The CAN2 type is shown as stored, like the CAN1 type above.
                mCan2TypeData.setText(String.valueOf(mCanData.canSType));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Same display rule as the CAN1 speed: above 9 shows not_a_number, otherwise the
                // number.
                if (mCanData.canSSpeedOverride > 9) {
                    mCan2SpeedData.setText(R.string.not_a_number);
                } else {
                    mCan2SpeedData.setText(String.valueOf(mCanData.canSSpeedOverride));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Only exactly 1 ticks the box; 0, -1 or any other value leaves it unticked. The
                // send-config check compares against the stored value, not the box.
                if (mCanData.canMTermination == 1) {
                    mCan1termination.setChecked(true);
                } else {
                    mCan1termination.setChecked(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Same rule for CAN2: only a stored 1 ticks the box.
                if (mCanData.canSTermination == 1) {
                    mCan2termination.setChecked(true);
                } else {
                    mCan2termination.setChecked(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Null means the value was not parsed in this reply; the view then keeps its
                // previous text.
                if (mCanData.fuelSensorDataRaw != null) {
                    mUnfilteredValueData.setText(mCanData.fuelSensorDataRaw);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Filtered value follows the same rule: written only when parsed, otherwise the
                // old text stays.
                if (mCanData.fuelSensorDataFiltered != null) {
                    mFilteredValueData.setText(mCanData.fuelSensorDataFiltered);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // RPM text is written only when parsed in this reply.
                if (mCanData.rpmData != null) {
                    mRpmData.setText(mCanData.rpmData);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Total distance text is written only when parsed in this reply.
                if (mCanData.totalKm != null) {
                    mTotalKmData.setText(mCanData.totalKm);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Total fuel text is written only when parsed in this reply.
                if (mCanData.totalFuelLevel != null) {
                    mTotalFuelData.setText(mCanData.totalFuelLevel);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Fuel level text is written only when parsed in this reply.
                if (mCanData.fuelLevel != null) {
                    mFuelLevelData.setText(mCanData.fuelLevel);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (mCanData.totalFuelLevel != null) {
                    mTotalFuelData.setText(mCanData.totalFuelLevel);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Written only when the value was parsed in this reply.
                if (mCanData.hrTotalKm != null) {
                    mHrTotalKmData.setText(mCanData.hrTotalKm);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Speed text is written only when parsed in this reply.
                if (mCanData.speedData != null) {
                    mSpeedData.setText(mCanData.speedData);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Total hours text is written only when parsed; this is the last field the refresh
                // copies into the views.
                if (mCanData.totalHour != null) {
                    mTotalHourData.setText(mCanData.totalHour);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
