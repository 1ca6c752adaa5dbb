/*
 * Shows the device's owire query results: a refresh, started by the button or by a pull-down
 * gesture, clears the stored data, sends two text commands through the host activity and then
 * waits three seconds for replies. Each incoming reply block goes to receivedDataProcess, which
 * lets the TerminalParser fill the shared OneWireDeviceFunction. Once two confirmations have
 * arrived during a pending refresh, it copies the eight sensor slots, the iButton ID and the
 * elapsed times into the layout. The flags refreshResponse and refreshOk link the refresh timers
 * to the receive path, so onAttach and onCreateView must both run before either path starts.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrovio.devicetesterclone.R;

/**
 * Acts both as the refresh button's click handler and as the ReceiveDataListener that gets raw
 * reply bytes; both refresh paths and the receive path share the fields below.
 */
public class OneWireFragment extends Fragment implements View.OnClickListener, ReceiveDataListener {
    private Button mRefreshButton;
    /**
     * Host activity, cast in onAttach; every command leaves through its sendData.
     */
    SendDataListener mSendDataListener;
    private Context mContext;
    private TerminalParser mTerminalParser;
    private OneWireDeviceFunction mOneWireData;

    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set to 1 while a refresh waits for its replies, and cleared either when the replies are
     * shown or when the 3-second timeout fires, so replies arriving after the timeout are not
     * displayed.
     */
    int refreshResponse = 0;
    /**
     * Set to 1 by receivedDataProcess on a complete reply set; the timeout reads it to decide
     * whether to show the Error toast.
     */
    int refreshOk = 0;

    private TextView mOneWireLastPacket;
    private TextView mOneWireIButtonId;
    private TextView mOneWireIButtonTime;
    private TextView mOneWire1Index;
    private TextView mOneWire1IdData;
    private TextView mOneWire1TemperatureData;
    private TextView mOneWire1Status;
    private TextView mOneWire2Index;
    private TextView mOneWire2IdData;
    private TextView mOneWire2TemperatureData;
    private TextView mOneWire2Status;
    private TextView mOneWire3Index;
    private TextView mOneWire3IdData;
    private TextView mOneWire3TemperatureData;
    private TextView mOneWire3Status;
    private TextView mOneWire4Index;
    private TextView mOneWire4IdData;
    private TextView mOneWire4TemperatureData;
    private TextView mOneWire4Status;
    private TextView mOneWire5Index;
    private TextView mOneWire5IdData;
    private TextView mOneWire5TemperatureData;
    private TextView mOneWire5Status;
    private TextView mOneWire6Index;
    private TextView mOneWire6IdData;
    private TextView mOneWire6TemperatureData;
    private TextView mOneWire6Status;
    private TextView mOneWire7Index;
    private TextView mOneWire7IdData;
    private TextView mOneWire7TemperatureData;
    private TextView mOneWire7Status;
    private TextView mOneWire8Index;
    private TextView mOneWire8IdData;
    private TextView mOneWire8TemperatureData;
    private TextView mOneWire8Status;

    private static final String TAG = "Artronic";


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement SendDataListener.
        mSendDataListener = (SendDataListener) activity;
        mContext = activity.getApplicationContext();
        // Parser and data holder are created once per attach; each refresh resets them rather than
        // replacing them.
        mTerminalParser = new TerminalParser(mContext);
        mOneWireData = new OneWireDeviceFunction();
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_owire, container, false);

        mOneWireLastPacket = view.findViewById(R.id.oneWireLastPacketData);
        mOneWireIButtonId = view.findViewById(R.id.iButtonIDData);
        mOneWireIButtonTime = view.findViewById(R.id.iButtonTimeData);
        // Eight rows of four views each; in receivedDataProcess row n shows sensors[n-1].
        mOneWire1Index = view.findViewById(R.id.oneWire1Index);
        mOneWire1IdData = view.findViewById(R.id.oneWire1Id);
        mOneWire1TemperatureData = view.findViewById(R.id.oneWire1Temperature);
        mOneWire1Status = view.findViewById(R.id.oneWire1Status);
        mOneWire2Index = view.findViewById(R.id.oneWire2Index);
        mOneWire2IdData = view.findViewById(R.id.oneWire2Id);
        mOneWire2TemperatureData = view.findViewById(R.id.oneWire2Temperature);
        mOneWire2Status = view.findViewById(R.id.oneWire2Status);
        mOneWire3Index = view.findViewById(R.id.oneWire3Index);
        mOneWire3IdData = view.findViewById(R.id.oneWire3Id);
        mOneWire3TemperatureData = view.findViewById(R.id.oneWire3Temperature);
        mOneWire3Status = view.findViewById(R.id.oneWire3Status);
        mOneWire4Index = view.findViewById(R.id.oneWire4Index);
        mOneWire4IdData = view.findViewById(R.id.oneWire4Id);
        mOneWire4TemperatureData = view.findViewById(R.id.oneWire4Temperature);
        mOneWire4Status = view.findViewById(R.id.oneWire4Status);
        mOneWire5Index = view.findViewById(R.id.oneWire5Index);
        mOneWire5IdData = view.findViewById(R.id.oneWire5Id);
        mOneWire5TemperatureData = view.findViewById(R.id.oneWire5Temperature);
        mOneWire5Status = view.findViewById(R.id.oneWire5Status);
        mOneWire6Index = view.findViewById(R.id.oneWire6Index);
        mOneWire6IdData = view.findViewById(R.id.oneWire6Id);
        mOneWire6TemperatureData = view.findViewById(R.id.oneWire6Temperature);
        mOneWire6Status = view.findViewById(R.id.oneWire6Status);
        mOneWire7Index = view.findViewById(R.id.oneWire7Index);
        mOneWire7IdData = view.findViewById(R.id.oneWire7Id);
        mOneWire7TemperatureData = view.findViewById(R.id.oneWire7Temperature);
        mOneWire7Status = view.findViewById(R.id.oneWire7Status);
        mOneWire8Index = view.findViewById(R.id.oneWire8Index);
        mOneWire8IdData = view.findViewById(R.id.oneWire8Id);
        mOneWire8TemperatureData = view.findViewById(R.id.oneWire8Temperature);
        mOneWire8Status = view.findViewById(R.id.oneWire8Status);

        //reset button
        mRefreshButton = view.findViewById(R.id.button_refresh);
        mRefreshButton.setOnClickListener(this);

        //pull to refresh
        swipeRefreshLayout = view.findViewById(R.id.owirePullToRefresh);
        // Pull-down refresh: runs the same command and timeout sequence as the refresh button,
        // except that it does not disable the button.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Handler mHandler = new Handler(Looper.getMainLooper());
                // Arms the receive path and clears the previous result before anything is sent, so
                // an old confirmation count or old values cannot complete this refresh.
                refreshResponse = 1;
                refreshOk = 0;
                mOneWireData.resetOneWireData();
                mTerminalParser.resetParserData();
                byte[] mCommand;
                mCommand = "config owire,1\r\n".getBytes();
                // The config command goes out at once, and the info query follows 200 ms later on
                // the main looper.
                mSendDataListener.sendData(mCommand);

                final byte[] command = "owire_info\r\n".getBytes();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mSendDataListener.sendData(command);
                    }
                }, 200);

                // Timeout after 3000 ms: stops the spinner and re-enables the gesture, and if no
                // complete reply set arrived, refreshOk is still 0 and Error is shown. It also
                // runs after a successful refresh, where it only re-enables the gesture disabled
                // on success.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        refreshResponse = 0;
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                        if (refreshOk == 0) {
                            Toast mToast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                            mToast.show();
                        }
                    }
                }, 3000);

            }
        });
        return view;
    }


    @Override
    public void onClick(View v) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        switch (v.getId()) {
            case R.id.button_refresh: {
                refreshResponse = 1;
                refreshOk = 0;
                // The button stays disabled until the 3-second timeout, so it cannot start
                // overlapping refreshes; the pull gesture is not blocked here.
                mRefreshButton.setEnabled(false);
                mOneWireData.resetOneWireData();
                mTerminalParser.resetParserData();
                byte[] mCommand;
                mCommand = "config owire,1\r\n".getBytes();
                mSendDataListener.sendData(mCommand);

                final byte[] command = "owire_info\r\n".getBytes();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mSendDataListener.sendData(command);
                    }
                }, 200);

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        refreshResponse = 0;
                        mRefreshButton.setEnabled(true);
                        swipeRefreshLayout.setEnabled(true);
                        if (refreshOk == 0) {
                            Toast mToast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                            mToast.show();
                        }
                    }
                }, 3000);
                break;
            }
        }
    }

    @Override
    public void receivedDataProcess(byte[] data) {
        mTerminalParser.parseLine(data, mOneWireData);
        // Acts only when the confirmation count is exactly 2, matching the two commands a refresh
        // sends, and a refresh is pending. Example: the first reply raises the count to 1 and
        // nothing is shown; the second makes it 2 and the screen updates once.
        if (mOneWireData.cmdOkCounter == 2 && refreshResponse == 1) {
            // Clearing the flag and the counter makes later replies be ignored until the next
            // refresh arms it again.
            refreshResponse = 0;
            refreshOk = 1;
            mOneWireData.cmdOkCounter = 0;
            try {
                // Example: currentTime 1000 and owLastTempTime 940 give 60, which is passed to
                // TimeUtil.timeFormat. A last time of 0 or less shows no_data, and a last time
                // later than currentTime leaves the label unchanged.
                if (mOneWireData.currentTime >= mOneWireData.owLastTempTime) {
                    if (mOneWireData.owLastTempTime > 0) {
                        try {
                            String mLastPacketTime = TimeUtil.timeFormat(mOneWireData.currentTime - mOneWireData.owLastTempTime);
                            mOneWireLastPacket.setText(mLastPacketTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mOneWireLastPacket.setText(R.string.no_data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each slot has its own try block, so a failure in one slot does not stop the rest; a
            // null slot keeps its previous text.
            try {
                if (mOneWireData.sensors[0] != null) {
                    mOneWire1IdData.setText(mOneWireData.sensors[0].id);
                    mOneWire1TemperatureData.setText(mOneWireData.sensors[0].temperature);
                    mOneWire1Index.setText(mOneWireData.sensors[0].index);
                    mOneWire1Status.setText(mOneWireData.sensors[0].status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (mOneWireData.sensors[1] != null) {
                    mOneWire2IdData.setText(mOneWireData.sensors[1].id);
                    mOneWire2TemperatureData.setText(mOneWireData.sensors[1].temperature);
                    mOneWire2Index.setText(mOneWireData.sensors[1].index);
                    mOneWire2Status.setText(mOneWireData.sensors[1].status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mOneWireData.sensors[2] != null) {
                    mOneWire3IdData.setText(mOneWireData.sensors[2].id);
                    mOneWire3TemperatureData.setText(mOneWireData.sensors[2].temperature);
                    mOneWire3Index.setText(mOneWireData.sensors[2].index);
                    mOneWire3Status.setText(mOneWireData.sensors[2].status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mOneWireData.sensors[3] != null) {
                    mOneWire4IdData.setText(mOneWireData.sensors[3].id);
                    mOneWire4TemperatureData.setText(mOneWireData.sensors[3].temperature);
                    mOneWire4Index.setText(mOneWireData.sensors[3].index);
                    mOneWire4Status.setText(mOneWireData.sensors[3].status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mOneWireData.sensors[4] != null) {
                    mOneWire5IdData.setText(mOneWireData.sensors[4].id);
                    mOneWire5TemperatureData.setText(mOneWireData.sensors[4].temperature);
                    mOneWire5Index.setText(mOneWireData.sensors[4].index);
                    mOneWire5Status.setText(mOneWireData.sensors[4].status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mOneWireData.sensors[5] != null) {
                    mOneWire6IdData.setText(mOneWireData.sensors[5].id);
                    mOneWire6TemperatureData.setText(mOneWireData.sensors[5].temperature);
                    mOneWire6Index.setText(mOneWireData.sensors[5].index);
                    mOneWire6Status.setText(mOneWireData.sensors[5].status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mOneWireData.sensors[6] != null) {
                    mOneWire7IdData.setText(mOneWireData.sensors[6].id);
                    mOneWire7TemperatureData.setText(mOneWireData.sensors[6].temperature);
                    mOneWire7Index.setText(mOneWireData.sensors[6].index);
                    mOneWire7Status.setText(mOneWireData.sensors[6].status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mOneWireData.sensors[7] != null) {
                    mOneWire8IdData.setText(mOneWireData.sensors[7].id);
                    mOneWire8TemperatureData.setText(mOneWireData.sensors[7].temperature);
                    mOneWire8Index.setText(mOneWireData.sensors[7].index);
                    mOneWire8Status.setText(mOneWireData.sensors[7].status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (mOneWireData != null) {
                    mOneWireIButtonId.setText(mOneWireData.iButtonId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Same elapsed-time rule as the last packet: show the difference when iButtonTime
                // is positive, show no_data when it is zero or negative, and skip the label when
                // it is ahead of currentTime.
                if (mOneWireData.currentTime >= mOneWireData.iButtonTime) {
                    if (mOneWireData.iButtonTime > 0) {
                        try {
                            String mIButtonTime = TimeUtil.timeFormat(mOneWireData.currentTime - mOneWireData.iButtonTime);
                            mOneWireIButtonTime.setText(mIButtonTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mOneWireIButtonTime.setText(R.string.no_data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The toast and spinner changes are posted to the main looper. Disabling the gesture
            // here lasts until the timeout runnable re-enables it.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast mToast = Toast.makeText(mContext, "Refresh OK", Toast.LENGTH_SHORT);
                    mToast.show();
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(false);
                }
            });
        }
    }

}
