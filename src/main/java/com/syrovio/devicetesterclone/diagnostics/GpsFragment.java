/*
 * Shows a device's GPS settings and lets the user read and change them over a text command link. A
 * refresh, from the button or the pull gesture, sends "gps_info" and arms a 2-second timeout.
 * receivedDataProcess feeds each incoming chunk through mTerminalParser together with mGpsData.
 * When the first completion arrives while a refresh is pending, it copies the values into the
 * views. Send config sends "config" commands only for fields that differ from the last values
 * read, or that were never read, then "config save", and records how many completions to expect;
 * receivedDataProcess reports success once mGpsData's counter matches that number. The flags
 * refreshResponse and sendConfigResponse tie each incoming response to the action waiting for it.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrovio.devicetesterclone.R;

/**
 * Acts as the click listener for both buttons and receives device data through
 * receivedDataProcess; the hosting activity must implement SendDataListener.
 */
public class GpsFragment extends Fragment implements View.OnClickListener, ReceiveDataListener {
    private final String TAG = "Artronic";

    private TextView mGpsStatusData;
    private TextView mGpsSatData;
    private TextView mGpsDimensionData;
    private EditText mGpsQualityData;
    private EditText mGpsQualityRData;
    private CheckBox mGpsModeData;
    private EditText mGpspStoreData;
    private Button mRefreshButton;
    private Button mSendConfigButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Message for the toast posted by receivedDataProcess, kept in a field so the posted Runnable
     * reads it when it runs.
     */
    private String popup;

    SendDataListener mSendDataListener;
    private Context mContext;
    /**
     * Holds the values last read from the device, or last written by a successful Send config;
     * Send config compares each field against it.
     */
    private GpsDeviceFunction mGpsData;
    private TerminalParser mTerminalParser;

    /**
     * Number of completions Send config expects: one per command it scheduled, plus one for
     * "config save".
     */
    int cmdOkCounter;
    /**
     * 1 if the mode box is checked, else 0, in the same form as mGpsData.gpsModeEnable so the two
     * compare directly.
     */
    int isModeChecked;
    /**
     * 1 while a refresh waits for its reply; the first reply or the 2-second timeout clears it, so
     * late replies do not overwrite the fields.
     */
    int refreshResponse;
    /**
     * Set to 1 by receivedDataProcess on a good refresh; the timeout shows "Error" if it is still
     * 0.
     */
    int refreshOk;
    /**
     * 1 while Send config waits for all of its completions.
     */
    int sendConfigResponse = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement SendDataListener, so only
        // such activities can host this fragment.
        mSendDataListener = (SendDataListener) activity;
        mContext = activity.getApplicationContext();
        mTerminalParser = new TerminalParser(mContext);
        mGpsData = new GpsDeviceFunction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gps, container, false);

        swipeRefreshLayout = view.findViewById(R.id.gpsPullToRefresh);

        mGpsStatusData = view.findViewById(R.id.gpsStatusData);
        mGpsSatData = view.findViewById(R.id.numOfSatData);
        mGpsDimensionData = view.findViewById(R.id.dimensionData);
        mGpsQualityData = view.findViewById(R.id.qualityData);
        mGpsQualityRData = view.findViewById(R.id.qualityRData);
        mGpsModeData = view.findViewById(R.id.modeData);
        mGpspStoreData = view.findViewById(R.id.pStoreData);
        mRefreshButton = view.findViewById(R.id.button_refresh);
        mRefreshButton.setOnClickListener(this);
        mSendConfigButton = view.findViewById(R.id.send_cfg);
        mSendConfigButton.setOnClickListener(this);

        // Pull-to-refresh repeats the refresh button's steps, except that it leaves the button
        // alone and stops the spinner in its timeout.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final Handler mHandler = new Handler(Looper.getMainLooper());
                refreshResponse = 1;
                refreshOk = 0;

                // The clearing comes before sendData so that no reply can be parsed into the old
                // state.
                mGpsData.resetGpsData();
                mTerminalParser.resetParserData();

                final byte[] data = "gps_info\r\n".getBytes();
                mSendDataListener.sendData(data);

                // After 2000 ms the request closes whatever happened: refreshResponse is cleared
                // so a late reply is ignored, the swipe layout is re-enabled (receivedDataProcess
                // disables it on success), and "Error" is shown if no reply completed.
                mHandler.postDelayed(new Runnable(){
                    public void run(){
                        refreshResponse = 0;
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                        if(refreshOk == 0) {
                            Toast toast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }, 2000);
            }
        });
        return view;
    }

    @Override
    public void onClick(View view) {
        // This one main-looper handler schedules every delayed send and toast below.
        final Handler mHandler = new Handler(Looper.getMainLooper());
        switch (view.getId()) {
            case R.id.button_refresh:
                refreshResponse = 1;
                refreshOk = 0;

                // The button stays disabled until the 2-second timeout re-enables it, whether or
                // not a reply came.
                mRefreshButton.setEnabled(false);
                mGpsData.resetGpsData();
                mTerminalParser.resetParserData();

                final byte[] data = "gps_info\r\n".getBytes();
                mSendDataListener.sendData(data);

                mHandler.postDelayed(new Runnable(){
                    public void run(){
                        refreshResponse = 0;
                        swipeRefreshLayout.setEnabled(true);
                        mRefreshButton.setEnabled(true);

                        if(refreshOk == 0) {
                            Toast toast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }, 2000);
                break;

            case R.id.send_cfg:
                // Disabled only while the commands are scheduled; it is re-enabled before the
                // delayed sends run.
                mSendConfigButton.setEnabled(false);

                mTerminalParser.resetParserData();
                // Both counters start at zero: mGpsData counts completions received, cmdOkCounter
                // counts those expected, and receivedDataProcess compares the two.
                mGpsData.cmdOkCounter = 0;

                cmdOkCounter = 0;
                sendConfigResponse = 1;

                // When mGpsData.gpsQuality is null the field text is sent as is, without the range
                // check; otherwise it is sent only if it is valid and different.
                if (mGpsData.gpsQuality != null) {
                    // The regex admits only 1 to 9 digits, so parseInt cannot overflow or throw,
                    // and then the value must be 0 to 7. For example, "12" passes the regex,
                    // parses to 12, fails < 8 and shows the range toast, while "-1" and "" fail
                    // the regex.
                    if(mGpsQualityData.getText().toString().matches("\\d{1,9}") && Integer.parseInt(mGpsQualityData.getText().toString())>=0 && Integer.parseInt(mGpsQualityData.getText().toString())<8) {
                        if (mGpsData.gpsQuality.contentEquals(mGpsQualityData.getText()) != true) {
                            // Sent after 400 ms; rquality and pstore follow at 800 ms, which
                            // spaces the commands on the link.
                            final byte[] moreData = ("config quality," + mGpsQualityData.getText() + "\r\n").getBytes();
                            mHandler.postDelayed(new Runnable(){
                                public void run(){
                                    mSendDataListener.sendData(moreData);
                                }
                            }, 400);
                            // The command is counted when it is scheduled, not when it is sent.
                            cmdOkCounter++;
                        }
                    }
                    else {
                        mHandler.postDelayed(new Runnable(){
                            public void run(){
                                Toast toast = Toast.makeText(mContext,"Choose a number in range 0-7", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }, 400);
                    }
                } else {
                    final byte[] moreData = ("config quality," + mGpsQualityData.getText() + "\r\n").getBytes();
                    mHandler.postDelayed(new Runnable(){
                        public void run(){
                            mSendDataListener.sendData(moreData);
                        }
                    }, 400);
                    cmdOkCounter++;
                }

                // Same checks as for quality, applied to the rquality field.
                if (mGpsData.gpsQualityR != null) {
                    if(mGpsQualityRData.getText().toString().matches("\\d{1,9}") && Integer.parseInt(mGpsQualityRData.getText().toString())>=0 && Integer.parseInt(mGpsQualityRData.getText().toString())<8) {
                        if (mGpsData.gpsQualityR.contentEquals(mGpsQualityRData.getText()) != true) {
                            final byte[] moreData = ("config rquality," + mGpsQualityRData.getText() + "\r\n").getBytes();
                            mHandler.postDelayed(new Runnable(){
                                public void run(){
                                    mSendDataListener.sendData(moreData);
                                }
                            }, 800);
                            cmdOkCounter++;
                        }
                    }
                    else {
                        mHandler.postDelayed(new Runnable(){
                            public void run(){
                                final Toast toast = Toast.makeText(mContext,"Choose a number in range 0-7", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }, 400);
                    }
                } else {
                    final byte[] moreData = ("config rquality," + mGpsQualityRData.getText() + "\r\n").getBytes();
                    mHandler.postDelayed(new Runnable(){
                        public void run(){
                            mSendDataListener.sendData(moreData);
                        }
                    }, 800);
                    cmdOkCounter++;
                }

                if (mGpsModeData.isChecked()) {
                    isModeChecked = 1;
                }else {
                    isModeChecked = 0;
                }

                // Mode is sent at once, not delayed, whenever it differs from the value read or
                // mGpsData.gpsModeEnable is -1.
                if (mGpsData.gpsModeEnable != -1) {
                    if (mGpsData.gpsModeEnable != isModeChecked){
                        final byte[] moreData = ("config gps_mode,"+ isModeChecked+ "\r\n").getBytes();
                        cmdOkCounter++;
                        mSendDataListener.sendData(moreData);
                    }
                } else {
                    final byte[] moreData = ("config gps_mode,"+ isModeChecked+ "\r\n").getBytes();
                    cmdOkCounter++;
                    mSendDataListener.sendData(moreData);
                }

                // pStore accepts only 0 or 1: the regex excludes signs, and the range > -1 and < 2
                // keeps just those two.
                if (mGpsData.gpspStore != null) {
                    if(mGpspStoreData.getText().toString().matches("\\d{1,9}") && Integer.parseInt(mGpspStoreData.getText().toString()) > -1 && Integer.parseInt(mGpspStoreData.getText().toString())<2) {
                        if (mGpsData.gpspStore.contentEquals(mGpspStoreData.getText()) != true) {
                            final byte[] moreData = ("config pstore," + mGpspStoreData.getText() + "\r\n").getBytes();
                            mHandler.postDelayed(new Runnable(){
                                public void run(){
                                    mSendDataListener.sendData(moreData);
                                }
                            }, 800);
                            cmdOkCounter++;
                        }
                    }
                    else {
                        Log.e("error01","-" + mGpspStoreData.getText().toString() + "-");
                        mHandler.postDelayed(new Runnable(){
                            public void run(){
                                Toast toast = Toast.makeText(mContext,"Choose 0 or 1", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }, 400);
                    }
                } else {
                    final byte[] moreData = ("config pstore," + mGpspStoreData.getText() + "\r\n").getBytes();
                    mHandler.postDelayed(new Runnable(){
                        public void run(){
                            mSendDataListener.sendData(moreData);
                        }
                    }, 800);
                    cmdOkCounter++;
                }

                // With nothing changed no completion is expected, so the flag and the button are
                // reset now and "config save" is not sent.
                if (cmdOkCounter == 0) {
                    mSendConfigButton.setEnabled(true);
                    sendConfigResponse = 0;
                    mHandler.postDelayed(new Runnable(){
                        public void run(){
                            Toast toast = Toast.makeText(mContext,"Nothing to send", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, 3500);
                    break;
                } else {
                    // Persist the changed settings once the individual commands have been sent
                    final byte[] data1 = "config save\r\n".getBytes();
                    // Save runs at 2500 ms, after the last command at 800 ms, and adds one more
                    // expected completion. For example, if only quality changed from 3 to 5,
                    // cmdOkCounter is 1, then 2 with save, so receivedDataProcess waits for two
                    // completions.
                    mHandler.postDelayed(new Runnable(){
                        public void run(){
                            mSendDataListener.sendData(data1);
                        }
                    }, 2500);
                    cmdOkCounter++;
                }
                // Re-enabled at once, so the button is usable again while the scheduled sends are
                // still pending.
                mSendConfigButton.setEnabled(true);
                break;
        }
    }

    @Override
    public void receivedDataProcess(byte[] data) {
        // Each chunk goes to the parser with mGpsData, and the checks below then read mGpsData's
        // counter.
        mTerminalParser.parseLine(data, mGpsData);

        // A refresh is complete at the first completion while refreshResponse is 1; clearing the
        // flag keeps later completions from redrawing the fields.
        if((mGpsData.cmdOkCounter == 1) && (refreshResponse == 1)){
            refreshResponse = 0;
            refreshOk = 1;
            mGpsStatusData.setText(mGpsData.gpsStatus);
            mGpsSatData.setText(mGpsData.gpsSatellites);
            mGpsDimensionData.setText(mGpsData.gpsDimension);
            mGpsQualityData.setText(mGpsData.gpsQuality);
            mGpsQualityRData.setText(mGpsData.gpsQualityR);
            mGpspStoreData.setText(mGpsData.gpspStore);

            // Only 1 checks the box; any other value, including -1, unchecks it.
            if (mGpsData.gpsModeEnable == 1){
                mGpsModeData.setChecked(true);
            } else {
                mGpsModeData.setChecked(false);
            }

            // The toast and the swipe changes are posted to the main looper; the swipe layout
            // stays disabled until the refresh timeout re-enables it.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable(){
                public void run(){
                    Toast toast = Toast.makeText(mContext, "Refresh OK", Toast.LENGTH_SHORT);
                    toast.show();
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(false);
                }
            });
        }

        // All sent config commands have been acknowledged by the device
        if((mGpsData.cmdOkCounter == cmdOkCounter)&&(sendConfigResponse == 1)){
            // Cleared first so further completions do not repeat the toast.
            sendConfigResponse = 0;

            if(cmdOkCounter > 0) {
                // The written values become the new base for comparison, so pressing Send config
                // again with the same fields sends nothing.
                mGpsData.gpsQuality = mGpsQualityData.getText().toString();
                mGpsData.gpsQualityR = mGpsQualityRData.getText().toString();
                mGpsData.gpsModeEnable = (byte)(mGpsModeData.isChecked()? 1:0);
                mGpsData.gpspStore = mGpspStoreData.getText().toString();

                popup = "Send config OK";
            } else {
                popup = "Nothing to send";
            }

            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable(){
                public void run(){
                    Toast toast = Toast.makeText(mContext, popup, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }
}
