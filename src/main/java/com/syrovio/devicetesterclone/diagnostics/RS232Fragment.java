/*
 * Reads and changes the serial-port type settings of a connected device over a text command link.
 * A refresh, from the button or a pull-down, sends "uart_info" through the host activity's
 * SendDataListener. Replies come back through receivedDataProcess, which runs each chunk through
 * TerminalParser into the RS232DeviceFunction object and fills the views once mRSData.cmdOkCounter
 * reaches 1. The two config buttons queue "config uartN,<type>" and "config save" on delayed
 * main-looper posts and record how many they queued in cmdOkCounter, which receivedDataProcess
 * compares against mRSData.cmdOkCounter; pending flags decide which of these checks apply.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrovio.devicetesterclone.R;

public class RS232Fragment extends Fragment implements View.OnClickListener, ReceiveDataListener{

    private  TextView                       mUart1Type;
    private  TextView                       mUart2Type;
    private  TextView                       mLastPacket1;
    private  TextView                       mLastPacket2;
    private  TextView                       mRfid;
    private  TextView                       mSensorFiltered;
    private  TextView                       mSensorRaw;
    private  Button                         mRefreshButton;
    private  Button                         mSendConfig1Button;
    private  Button                         mSendConfig2Button;
    /**
     * Toast text shared by the config branches; it is set just before the runnable that shows it
     * is posted, and read only when that runnable runs.
     */
    private String                          popup;
    private Context                         mContext;

    SwipeRefreshLayout                      swipeRefreshLayout;
    /**
     * Number of commands queued by the latest config click, the save included; one changed value
     * queues the config line plus the save, giving 2. The config reply counts as complete when
     * mRSData.cmdOkCounter equals this.
     */
    int                                     cmdOkCounter;
    /**
     * Each is 1 while a config reply for its port is awaited, and is cleared either at once when
     * nothing was queued or when the counters match in receivedDataProcess.
     */
    int                                     sendConfig1Response = 0;
    int                                     sendConfig2Response = 0;
    /**
     * 1 while a refresh reply is awaited; cleared by the first matching reply or by the 2 s timer,
     * whichever comes first.
     */
    int                                     refreshResponse;
    /**
     * Set to 1 by a matching refresh reply; the 2 s timer reads it to decide whether to show
     * "Error".
     */
    int                                     refreshOk;

    /**
     * Holds the values the parser extracts from replies; reset before each refresh and read to
     * fill the views and to compare config values.
     */
    private RS232DeviceFunction             mRSData;
    SendDataListener                        mSendDataListener;
    private TerminalParser mTerminalParser;

    /**
     * The host activity must implement SendDataListener, or this cast throws ClassCastException.
     * The parser and data object are created here, so clicks and received data both depend on the
     * fragment being attached first.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mSendDataListener = (SendDataListener)activity;
        mContext = activity.getApplicationContext();
        mTerminalParser = new TerminalParser(mContext);
        mRSData = new RS232DeviceFunction();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View retView = inflater.inflate(R.layout.fragment_r_s232, container, false);

        mRefreshButton = retView.findViewById(R.id.button_refresh);
        mRefreshButton.setOnClickListener(this);

        mSendConfig1Button = retView.findViewById(R.id.button_send_serial1_config);
        mSendConfig1Button.setOnClickListener(this);

        mSendConfig2Button = retView.findViewById(R.id.button_send_serial2_config);
        mSendConfig2Button.setOnClickListener(this);

        mLastPacket1 = retView.findViewById(R.id.serial1LastPacketData);
        mLastPacket2 = retView.findViewById(R.id.serial2LastPacketData);
        mUart1Type = retView.findViewById(R.id.serial1TypeData);
        mUart2Type = retView.findViewById(R.id.serial2TypeData);
        mRfid = retView.findViewById(R.id.rfidData);
        mSensorFiltered = retView.findViewById(R.id.filteredValueData);
        mSensorRaw = retView.findViewById(R.id.unfilteredValueData);

        swipeRefreshLayout= retView.findViewById(R.id.rsPullToRefresh);
        // A pull-down does the same work as the refresh button, and its timer also stops the
        // spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

            final Handler handler = new Handler(Looper.getMainLooper());
            Log.i("onRefresh", "REFRESH");
            // The pending flag is set before the command goes out, so a reply that arrives right
            // away is still matched.
            refreshResponse = 1;
            refreshOk = 0;
            // Clearing stored values and any partial line held by the parser keeps data from an
            // earlier request out of this refresh.
            mRSData.resetRSData();
            mTerminalParser.resetParserData();

            byte[] command = "uart_info\r\n".getBytes();
            mSendDataListener.sendData(command);

            // After 2 s refreshResponse is cleared, so late replies no longer fill the views.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                refreshResponse = 0;
                swipeRefreshLayout.setRefreshing(false);
                // The success path in receivedDataProcess disables the swipe gesture; this turns
                // it back on.
                swipeRefreshLayout.setEnabled(true);

                if(refreshOk == 0) {
                Toast toast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                toast.show();
                }
                }
            }, 2000);
            }
        });

        return retView;
    }

    public void onClick (View v){
        // Final so the posted runnables can capture it; each path assigns it at most once.
        final byte[] command;

        final Handler handler = new Handler(Looper.getMainLooper());
        switch (v.getId()) {
            case R.id.button_refresh:
                refreshResponse = 1;
                refreshOk = 0;
                Log.i("onClick Refresh", "REFRESH");
                // The button stays disabled until the 2 s timer, so a second refresh cannot start
                // while one is pending.
                mRefreshButton.setEnabled(false);
                mRSData.resetRSData();
                mTerminalParser.resetParserData();
                command = "uart_info\r\n".getBytes();
                mSendDataListener.sendData(command);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        refreshResponse = 0;
                        mRefreshButton.setEnabled(true);
                        swipeRefreshLayout.setEnabled(true);

                            if(refreshOk == 0) {
                                Toast toast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                                toast.show();
                        }
                    }
                }, 2000);
                break;
            case R.id.button_send_serial1_config:

                mSendConfig1Button.setEnabled(false);
                mTerminalParser.resetParserData();
                // Both counters start at zero, so the match in receivedDataProcess counts only
                // replies to this click.
                mRSData.cmdOkCounter = 0;
                cmdOkCounter = 0;
                sendConfig1Response = 1;

                // Empty, non-numeric or negative text and values above 255 queue nothing.
                if(mUart1Type.getText().toString().matches("\\d{1,9}") && (Integer.parseInt(mUart1Type.getText().toString()))<=255) {

                    // When mRSData.uart1Type is -1 the field value is sent without comparison;
                    // otherwise it is sent only if it differs, e.g. stored 3 and field "3" queue
                    // nothing and lead to "Nothing to send".
                    if (mRSData.uart1Type != -1) {

                        if (mRSData.uart1Type != (Integer.parseInt(mUart1Type.getText().toString()))) {
                            command = ("config uart1," + mUart1Type.getText().toString() + "\r\n").getBytes();

                            // The config line goes out after 400 ms and the save after 800 ms, so
                            // the device receives them in that order.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mSendDataListener.sendData(command);
                                }
                            }, 400);
                            ++cmdOkCounter;

                        }
                    } else {
                        command = ("config uart1," + mUart1Type.getText().toString() + "\r\n").getBytes();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSendDataListener.sendData(command);
                            }
                        }, 400);
                        ++cmdOkCounter;
                    }
                }

                // Nothing was queued, either because the value is unchanged or because it is not a
                // number up to 255. The matching message shows after 1 s.
                if(cmdOkCounter == 0){
                    // Button and pending flag are released at once, since no reply is expected.
                    mSendConfig1Button.setEnabled(true);
                    sendConfig1Response = 0;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The field is read again when the toast is built, 1 s later, so the
                            // message matches its text at that time.
                            if(mUart1Type.getText().toString().matches("\\d{1,9}") && (Integer.parseInt(mUart1Type.getText().toString()))<=255) {
                                popup = "Nothing to send";
                            } else {
                                popup = "Serial type must be in range 0-255";
                            }
                            Toast toast = Toast.makeText(mContext, popup, Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    }, 1000);
                }else {
                    // The save is queued only when a config line was, and it is counted too, so
                    // one changed port makes cmdOkCounter 2.
                    final byte[] saveData = "config save\r\n".getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(saveData);
                        }
                    }, 800);
                    ++cmdOkCounter;
                    // The button is enabled again right away, not when the reply arrives.
                    mSendConfig1Button.setEnabled(true);
                }
                break;
            // Same steps as serial 1, using the uart2 field and stored value.
            case R.id.button_send_serial2_config:

                mSendConfig2Button.setEnabled(false);
                mTerminalParser.resetParserData();
                mRSData.cmdOkCounter = 0;
                cmdOkCounter = 0;
                sendConfig2Response = 1;

                if(mUart2Type.getText().toString().matches("\\d{1,9}") && (Integer.parseInt(mUart2Type.getText().toString()))<=255) {

                    if (mRSData.uart2Type != -1) {

                        if (mRSData.uart2Type != (Integer.parseInt(mUart2Type.getText().toString()))) {
                            command = ("config uart2," + mUart2Type.getText().toString() + "\r\n").getBytes();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mSendDataListener.sendData(command);
                                }
                            }, 400);
                            ++cmdOkCounter;
                        }

                    } else {
                        command = ("config uart2," + mUart2Type.getText().toString() + "\r\n").getBytes();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSendDataListener.sendData(command);
                            }
                        }, 400);
                        ++cmdOkCounter;
                    }
                }

                if(cmdOkCounter == 0){
                    mSendConfig2Button.setEnabled(true);
                    sendConfig2Response = 0;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mUart2Type.getText().toString().matches("\\d{1,9}") && (Integer.parseInt(mUart2Type.getText().toString()))<=255) {
                                popup = "Nothing to send";
                            } else {
                                popup = "Serial type must be in range 0-255";
                            }
                            Toast toast = Toast.makeText(mContext, popup, Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    }, 1000);
                }else {
                    final byte[] saveData = "config save\r\n".getBytes();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSendDataListener.sendData(saveData);
                        }
                    }, 800);
                    ++cmdOkCounter;
                    mSendConfig2Button.setEnabled(true);
                }

                break;
        }
    }

    /**
     * Called for each received chunk. The chunk goes to the parser first; the three checks after
     * it then look at the updated mRSData and at which requests are pending, and more than one of
     * them can fire for the same chunk.
     */
    public void receivedDataProcess(final byte[] data) {

        mTerminalParser.parseLine(data, mRSData);

        // A refresh counts as answered when mRSData.cmdOkCounter is exactly 1 while the refresh
        // flag is set.
        if((mRSData.cmdOkCounter == 1) && (refreshResponse == 1)) {

            // The flags change first, so later chunks do not repaint the views and the 2 s timer
            // skips the "Error" toast.
            refreshResponse = 0;
            refreshOk = 1;

            try {
            // A last-packet time after currentTime shows "--", zero or less shows no_data,
            // otherwise the difference is formatted; e.g. currentTime 1000 and uart1LastPacket 910
            // give 90 and "01 min 30 sec ago".
            if(mRSData.currentTime >= mRSData.uart1LastPacket) {
                if (mRSData.uart1LastPacket > 0) {
                    try {
                            String lastModified = TimeUtil.timeFormat((mRSData.currentTime - mRSData.uart1LastPacket));
                            mLastPacket1.setText(lastModified);
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
                } else {
                        mLastPacket1.setText(R.string.no_data);
                }
            }else{
                    mLastPacket1.setText("--");
            }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(mRSData.currentTime >= mRSData.uart2LastPacket) {
                    if (mRSData.uart2LastPacket > 0) {
                        try {
                            String lastModified = TimeUtil.timeFormat((mRSData.currentTime - mRSData.uart2LastPacket));
                            mLastPacket2.setText(lastModified);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mLastPacket2.setText(R.string.no_data);
                    }
                }else{
                    mLastPacket2.setText("--");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The stored integer is shown as is, so -1 appears as "-1".
                mUart1Type.setText(String.valueOf(mRSData.uart1Type));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                mUart2Type.setText(String.valueOf(mRSData.uart2Type));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A null value leaves whatever text the view already had.
                if(mRSData.rfid != null) {
                    mRfid.setText(mRSData.rfid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(mRSData.fuelSensorRaw != null) {
                    mSensorRaw.setText(mRSData.fuelSensorRaw);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(mRSData.fuelSensorFiltered != null) {
                    mSensorFiltered.setText(mRSData.fuelSensorFiltered);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The toast and spinner changes run on the main looper. Disabling the swipe here keeps
            // a new pull from starting until a timer enables it again.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(mContext, "Refresh OK", Toast.LENGTH_SHORT);
                    toast.show();
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(false);
                }
            });
        }

        // A config reply is done once mRSData.cmdOkCounter equals the number of commands this
        // click queued.
        if ((mRSData.cmdOkCounter == cmdOkCounter) && (sendConfig1Response == 1)) {
            sendConfig1Response = 0;

            if(cmdOkCounter > 0) {
                // The field is checked again, since it may have been edited while waiting. Text
                // that is not a number up to 255 restores the stored value; otherwise the stored value is updated, so the
                // next click sends only changes.
                if (!mUart1Type.getText().toString().matches("\\d{1,9}") || (Integer.parseInt(mUart1Type.getText().toString())) > 255) {
                    popup = "Serial type must be in range 0-255";
                    mUart1Type.setText(String.valueOf(mRSData.uart1Type));
                } else {
                    popup = "Send config OK";
                    mRSData.uart1Type = Integer.parseInt(mUart1Type.getText().toString());
                }
            }else{
                popup = "Nothing to send";
            }

            // popup is read when this runnable runs, not when it is posted.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(mContext, popup, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
        // Same check and stored-value update for serial 2.
        if ((mRSData.cmdOkCounter == cmdOkCounter) && (sendConfig2Response == 1)) {
            sendConfig2Response = 0;

            if(cmdOkCounter > 0) {
                if (!mUart2Type.getText().toString().matches("\\d{1,9}") || (Integer.parseInt(mUart2Type.getText().toString())) > 255) {
                    popup = "Serial type must be in range 0-255";
                    mUart2Type.setText(String.valueOf(mRSData.uart2Type));
                } else {
                    popup = "Send config OK";
                    mRSData.uart2Type = Integer.parseInt(mUart2Type.getText().toString());
                }
            }else{
                popup = "Nothing to send";
            }

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(mContext, popup, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }
}
