/*
 * Shows and edits a device's GSM and GPRS settings over a text command link. Commands go out as
 * CRLF-terminated byte strings through the hosting activity's SendDataListener, and replies come
 * back through receivedDataProcess. Each reply is handed to TerminalParser together with the
 * shared GsmDeviceFunction object, and the fragment compares that object's cmdOkCounter with the
 * number of commands it issued to decide when a refresh, a config send or a forced server
 * connection has finished. Integer flags mark which operation is waiting, and main-looper timers
 * end each wait, re-enable its control and report Error if no matching reply came. A finished
 * config send copies the form values back into the shared object, so the next send compares
 * against them.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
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
 * Acts both as the click handler for its own buttons and checkboxes and as the ReceiveDataListener
 * callback, so one instance holds all request and reply state.
 */
public class GsmFragment extends Fragment implements View.OnClickListener, ReceiveDataListener
{
    /**
     * Set in onAttach by casting the activity, so the activity must implement SendDataListener or
     * that cast throws ClassCastException; every command in this class goes out through it.
     */
    SendDataListener mSendDataListener;
    /**
     * Passed to parseLine with each reply and read afterwards; after a completed config send the
     * fragment overwrites its values with the form's values, which then become the baseline for
     * the next comparison.
     */
    private GsmDeviceFunction mgsmData;
    private TerminalParser mTerminalParser;
    private TextView mImeiData, mOperatorData, mNetworkData, mSignalqData, mLastPacketData;
    private EditText mAddressData, mPortData, mApnData, mApnUserData, mApnPassData, mGsmHearbeatData;
    private CheckBox mGprsHome, mGprsRoam, mGprsEU;
    private Context mContext;
    /**
     * Wait and result flags, all starting at 0 as int fields: refreshResponse and gotoServer are 1
     * while a reply is awaited, refreshOk and gotoServerOk become 1 when the matching reply is
     * seen, and the timers read them to decide whether to show Error.
     */
    int refreshResponse, refreshOk, gotoServer, gotoServerOk = 0;
    /**
     * 1 while a config send waits for its last counted reply; cleared when the counts match or
     * when nothing was queued.
     */
    int sendConfigResponse;
    /**
     * Number of commands queued by the current config send or forced-GPRS action, the trailing
     * config save included; receivedDataProcess waits until mgsmData.cmdOkCounter equals it.
     */
    int cmdOkCounter;

    private boolean mGsmDataState = false;
    private final String TAG = "Artronic";
    /**
     * Toast text for a finished config send, kept in a field because it is chosen before the
     * posted Runnable reads it.
     */
    private String popup;
    private Button refreshButton, sendConfigButton, goToServerButton;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Creates the parser and data holder before any view exists, so onClick and
     * receivedDataProcess always find them; toasts use the application context taken here.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mSendDataListener = (SendDataListener) activity;
        mContext = activity.getApplicationContext();
        mTerminalParser = new TerminalParser(mContext);
        mgsmData = new GsmDeviceFunction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_gsm, container, false);

        mImeiData = view.findViewById(R.id.imeiData);
        mOperatorData = view.findViewById(R.id.operatorData);
        mNetworkData = view.findViewById(R.id.networkData);
        mSignalqData = view.findViewById(R.id.signalqData);
        mLastPacketData = view.findViewById(R.id.lastPacketData);

        mAddressData = view.findViewById(R.id.gsmAddressData);
        mPortData = view.findViewById(R.id.gsmPortData);
        mGprsHome = view.findViewById(R.id.gsmGprsHome);
        mGprsRoam = view.findViewById(R.id.gsmGprsRoam);
        mGprsEU = view.findViewById(R.id.gsmGprsEU);
        mApnData = view.findViewById(R.id.gsmApnData);
        mApnUserData = view.findViewById(R.id.gsmApnUserData);
        mApnPassData = view.findViewById(R.id.gsmApnPassData);
        mGsmHearbeatData = view.findViewById(R.id.gsmHearBeatData);

        // Only Roam and EU have cases in onClick; a click on Home falls to the default case and
        // changes nothing else.
        mGprsHome.setOnClickListener(this);
        mGprsRoam.setOnClickListener(this);
        mGprsEU.setOnClickListener(this);

        mAddressData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

        refreshButton = view.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);
        sendConfigButton = view.findViewById(R.id.send_cfg);
        sendConfigButton.setOnClickListener(this);
        goToServerButton = view.findViewById(R.id.forceGprs);
        goToServerButton.setOnClickListener(this);

        swipeRefreshLayout = view.findViewById(R.id.gsmPullToRefresh);
        // Pull-to-refresh repeats the Refresh button's request, but leaves that button alone and
        // stops the spinner itself when its timer fires.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                final Handler refreshHandler = new Handler(Looper.getMainLooper());
                // The wait is armed and the data holder and parser reset before gsm_info is sent;
                // receivedDataProcess then treats mgsmData.cmdOkCounter reaching 1 while
                // refreshResponse is 1 as the complete answer.
                refreshResponse = 1;
                refreshOk = 0;
                mgsmData.resetGsmData();
                mTerminalParser.resetParserData();
                byte[] sCommand = "gsm_info\r\n".getBytes();
                mSendDataListener.sendData(sCommand);
                // Four-second deadline: the wait ends regardless, the spinner stops and the layout
                // is enabled again; refreshOk still 0 means no complete reply arrived, so Error is
                // shown. A successful reply disables the layout, so this timer is also what
                // re-enables it.
                refreshHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshResponse = 0;
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                        if(refreshOk == 0)
                        {
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(mContext, "Error", duration);
                            toast.show();
                        }
                    }
                }, 4000);
            }

        });
        return view;
    }

    @Override
    public void onClick(View view)
    {
        // One main-looper handler schedules every delayed send and timeout below, so they run on
        // the UI thread in the order of their delays.
        final Handler refreshHandler = new Handler(Looper.getMainLooper());
        switch (view.getId())
        {
            case R.id.refresh:
                refreshResponse = 1;
                refreshOk = 0;
                // The button stays disabled until the 4000 ms timer runs, so a second gsm_info
                // request cannot start while one is pending.
                refreshButton.setEnabled(false);
                mgsmData.resetGsmData();
                mTerminalParser.resetParserData();
                byte[] sCommand = "gsm_info\r\n".getBytes();
                mSendDataListener.sendData(sCommand);
                refreshHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshResponse = 0;
                        refreshButton.setEnabled(true);
                        swipeRefreshLayout.setEnabled(true);
                        if(refreshOk == 0)
                        {
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(mContext, "Error", duration);
                            toast.show();
                        }
                    }
                }, 4000);
                break;
            // Checking Roam or EU also checks Home if it was clear; e.g. checking Roam with
            // nothing else set yields the mask 3 on the next send. Unchecking a box changes no
            // other box.
            case R.id.gsmGprsRoam:
                if(mGprsRoam.isChecked())
                {
                    if(!mGprsHome.isChecked())
                        mGprsHome.setChecked(true);
                }
                break;
            case R.id.gsmGprsEU:
                if(mGprsEU.isChecked())
                {
                    if(!mGprsHome.isChecked())
                        mGprsHome.setChecked(true);
                }
                break;
            case R.id.send_cfg:
                // Both counters are zeroed and sendConfigResponse armed before anything is queued.
                // Each queued command adds one to cmdOkCounter when it is scheduled, not when its
                // Runnable fires, so the target is complete when this method returns even though
                // most sends happen later.
                sendConfigButton.setEnabled(false);
                mTerminalParser.resetParserData();
                mgsmData.cmdOkCounter = 0;
                cmdOkCounter = 0;
                sendConfigResponse = 1;
                // Rebuilt from the checkboxes in both branches below; with Home and EU checked it
                // ends as 1 | 4 = 5, and the command text is "config gprs,5" because a byte
                // concatenates as its decimal value.
                byte b = 0;

                // GPRS enable bitmask: 1 = home, 2 = roaming, 4 = EU roaming
                if(mgsmData.gsmGprsHomeEnable == -1 ||
                    mgsmData.gsmGprsRoamEnable == -1 ||
                    mgsmData.gsmGprsEURoamEnable == -1)
                {
                    // With any stored flag at -1 there is no full baseline to compare with, so the
                    // mask is always sent and counted.
                    if(mGprsHome.isChecked())
                        b |= 1 << 0;
                    else
                        b &= ~(1 << 0);
                    if(mGprsRoam.isChecked())
                        b |= 1 << 1;
                    else
                        b &= ~(1 << 1);
                    if(mGprsEU.isChecked())
                        b |= 1 << 2;
                    else
                        b &= ~(1 << 2);
                    // The gprs command goes out at once, ahead of every staggered send below.
                    byte[] sCommand2 = ("config gprs," + b + "\r\n").getBytes();
                    cmdOkCounter++;
                    mSendDataListener.sendData(sCommand2);
                }
                else
                {
                    // After a completed send each stored flag holds 0 or its own bit value, so
                    // their OR rebuilds the last committed mask; e.g. Home 1, Roam 2, EU 0 give c
                    // = 3, and with Home and Roam checked b is also 3, so nothing is sent.
                    byte c = (byte) (mgsmData.gsmGprsHomeEnable | mgsmData.gsmGprsRoamEnable | mgsmData.gsmGprsEURoamEnable);
                    if(mGprsHome.isChecked())
                        b |= 1 << 0;
                    else
                        b &= ~(1 << 0);
                    if(mGprsRoam.isChecked())
                        b |= 1 << 1;
                    else
                        b &= ~(1 << 1);
                    if(mGprsEU.isChecked())
                        b |= 1 << 2;
                    else
                        b &= ~(1 << 2);
                    if(c != b)
                    {
                        byte[] sCommand2 = ("config gprs," + b + "\r\n").getBytes();
                        cmdOkCounter++;
                        mSendDataListener.sendData(sCommand2);
                    }
                }

                // Each text field follows the same pattern: with no stored value it is always
                // sent, otherwise only when the form text differs by content. The delays are all
                // distinct (address 400, APN 800, port 1200, user 1600, password 2000, heartbeat
                // 2400 ms), so no two commands go out together.
                if(mgsmData.gsmServerAddress != null)
                {
                    if(!mgsmData.gsmServerAddress.contentEquals(mAddressData.getText()))
                    {
                        // The command bytes are built now, so edits made to the field during the
                        // 400 ms delay are not what gets sent.
                        final byte[] sCommand3 = ("config gaddress," + mAddressData.getText() + "\r\n").getBytes();
                        refreshHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mSendDataListener.sendData(sCommand3);
                            }
                        }, 400);
                        cmdOkCounter++;
                    }
                }
                else
                {
                    final byte[] sCommand3 = ("config gaddress," + mAddressData.getText() + "\r\n").getBytes();
                    refreshHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mSendDataListener.sendData(sCommand3);
                        }
                    }, 400);
                    cmdOkCounter++;
                }

                if(mgsmData.gsmAPN != null)
                {
                    if(!mgsmData.gsmAPN.contentEquals(mApnData.getText()))
                    {
                        final byte[] sCommand7 = ("config gapn," + mApnData.getText() + "\r\n").getBytes();
                        refreshHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mSendDataListener.sendData(sCommand7);
                            }
                        }, 800);
                        cmdOkCounter++;
                    }
                }
                else
                {
                    final byte[] sCommand7 = ("config gapn," + mApnData.getText() + "\r\n").getBytes();
                    refreshHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mSendDataListener.sendData(sCommand7);
                        }
                    }, 800);
                    cmdOkCounter++;
                }

                if(mgsmData.gsmPort != null)
                {
                    if(!mgsmData.gsmPort.contentEquals(mPortData.getText()))
                    {
                        final byte[] sCommand4 = ("config gport," + mPortData.getText() + "\r\n").getBytes();
                        refreshHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mSendDataListener.sendData(sCommand4);
                            }
                        }, 1200);
                        cmdOkCounter++;
                    }
                }
                else
                {
                    final byte[] sCommand4 = ("config gport," + mPortData.getText() + "\r\n").getBytes();
                    refreshHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mSendDataListener.sendData(sCommand4);
                        }
                    }, 1200);
                    cmdOkCounter++;
                }

                if(mgsmData.gsmApnUser != null)
                {
                    if(!mgsmData.gsmApnUser.contentEquals(mApnUserData.getText()))
                    {
                        final byte[] sCommand5 = ("config guser," + mApnUserData.getText() + "\r\n").getBytes();
                        refreshHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mSendDataListener.sendData(sCommand5);
                            }
                        }, 1600);
                        cmdOkCounter++;
                    }
                }
                else
                {
                    final byte[] sCommand5 = ("config guser," + mApnUserData.getText() + "\r\n").getBytes();
                    refreshHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mSendDataListener.sendData(sCommand5);
                        }
                    }, 1600);
                    cmdOkCounter++;
                }

                if(mgsmData.gsmApnPass != null)
                {
                    if(!mgsmData.gsmApnPass.contentEquals(mApnPassData.getText()))
                    {
                        final byte[] sCommand6 = ("config gpass," + mApnPassData.getText() + "\r\n").getBytes();
                        refreshHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mSendDataListener.sendData(sCommand6);
                            }
                        }, 2000);
                        cmdOkCounter++;
                    }
                }
                else
                {
                    final byte[] sCommand6 = ("config gpass," + mApnPassData.getText() + "\r\n").getBytes();
                    refreshHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mSendDataListener.sendData(sCommand6);
                        }
                    }, 2000);
                    cmdOkCounter++;
                }

                // Only a heartbeat from 0 to 1400 is sent.
                boolean hearbeatInRange = mGsmHearbeatData.getText().toString().matches("\\d{1,4}")
                        && Integer.parseInt(mGsmHearbeatData.getText().toString()) <= 1400;
                // The four-digit regex runs first and && skips parseInt when it fails, so this
                // check cannot throw or overflow; e.g. "1500" passes the regex but fails the
                // limit, while "-5" and "" fail the regex. An out-of-range value is neither sent
                // nor counted.
                if(mgsmData.gsmHearbeat != null)
                {
                    if(hearbeatInRange && !mgsmData.gsmHearbeat.contentEquals(mGsmHearbeatData.getText()))
                    {
                        final byte[] sCommand8 = ("config hbeat," + mGsmHearbeatData.getText() + "\r\n").getBytes();
                        refreshHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mSendDataListener.sendData(sCommand8);
                            }
                        }, 2400);
                        cmdOkCounter++;
                    }
                }
                else if(hearbeatInRange)
                {
                    final byte[] sCommand8 = ("config hbeat," + mGsmHearbeatData.getText() + "\r\n").getBytes();
                    refreshHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mSendDataListener.sendData(sCommand8);
                        }
                    }, 2400);
                    cmdOkCounter++;
                }
                // Nothing was queued, so no reply can finish the wait: it is cleared here, the
                // button returns at once, and the notice appears after 3500 ms.
                if(cmdOkCounter == 0)
                {
                    sendConfigButton.setEnabled(true);
                    sendConfigResponse = 0;
                    refreshHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(mContext, "Nothing to send", duration);
                            toast.show();
                        }
                    }, 3500);
                }
                else
                {
                    // config save is scheduled at 2500 ms, after the latest field send at 2400 ms,
                    // and counted, so completion also waits for mgsmData.cmdOkCounter to cover it.
                    // The button is re-enabled immediately rather than after the replies.
                    final byte[] sCommand8 = ("config save" + "\r\n").getBytes();
                    refreshHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mSendDataListener.sendData(sCommand8);
                        }
                    }, 2500);
                    cmdOkCounter++;
                    sendConfigButton.setEnabled(true);
                }
                break;
            case R.id.forceGprs:
                // Forced GPRS connection: a single command, so cmdOkCounter becomes 1 and
                // receivedDataProcess reports success once mgsmData.cmdOkCounter equals it; the
                // 1000 ms timer ends the wait and shows Error if that has not happened.
                gotoServer = 1;
                gotoServerOk = 0;
                goToServerButton.setEnabled(false);
                mTerminalParser.resetParserData();
                mgsmData.cmdOkCounter = 0;
                cmdOkCounter = 0;
                byte[] gotoServerCommand = "gsm gprs\r\n".getBytes();
                mSendDataListener.sendData(gotoServerCommand);
                cmdOkCounter++;
                refreshHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        gotoServer = 0;
                        goToServerButton.setEnabled(true);
                        if(gotoServerOk == 0)
                        {
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(mContext, "Error", duration);
                            toast.show();
                        }
                    }
                }, 1000);
                break;
            default:
        }
    }

    /**
     * Called with each block of received bytes; it parses first and then checks the refresh,
     * config-send and forced-GPRS waits in turn. Text fields are set directly here, while toasts
     * and swipe layout changes are posted to the main looper.
     */
    @Override
    public void receivedDataProcess(byte[] data)
    {
        mTerminalParser.parseLine(data, mgsmData);

        // A refresh completes at the first counted reply while it is pending; clearing
        // refreshResponse at once means later replies do not refill the form.
        if((mgsmData.cmdOkCounter == 1) && (refreshResponse == 1))
        {
            refreshResponse = 0;
            refreshOk = 1;
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable()
            {
                @Override
                public void run()
                {
                    swipeRefreshLayout.setRefreshing(false);
                    // The layout stays disabled until the refresh timer runs, which blocks a new
                    // pull inside the 4000 ms window.
                    swipeRefreshLayout.setEnabled(false);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(mContext, "Refresh OK", duration);
                    toast.show();
                }
            });
            mImeiData.setText(mgsmData.gsmIMEI);
            mOperatorData.setText(mgsmData.gsmOperatorName);
            mNetworkData.setText(mgsmData.networkType);
            mSignalqData.setText(mgsmData.gsmSignal);
            try
            {
                // Elapsed time since the last packet: e.g. currentTime 1000 and lastPacketTime 880
                // give timeFormat(120). A zero or negative lastPacketTime shows the no-data text,
                // and a lastPacketTime later than currentTime leaves the label unchanged.
                if(mgsmData.currentTime >= mgsmData.lastPacketTime)
                {
                    if(mgsmData.lastPacketTime > 0)
                    {
                        try
                        {
                            String timeMinuteSecond = TimeUtil.timeFormat(mgsmData.currentTime - mgsmData.lastPacketTime);
                            mLastPacketData.setText(timeMinuteSecond);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        mLastPacketData.setText(R.string.no_data);
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                // A null address makes equals throw, and the catch leaves the field as it was.
                if(mgsmData.gsmServerAddress.equals(""))
                    mAddressData.setText("");
                else
                    mAddressData.setText(mgsmData.gsmServerAddress);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                // Port "0" shows as blank; a null or non-numeric port throws
                // NumberFormatException, which is caught and leaves the field unchanged.
                if(Integer.parseInt(mgsmData.gsmPort) != 0)
                    mPortData.setText(mgsmData.gsmPort);
                else
                    mPortData.setText("");
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            try
            {
                mApnUserData.setText(mgsmData.gsmApnUser);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                mApnPassData.setText(mgsmData.gsmApnPass);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                mApnData.setText(mgsmData.gsmAPN);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                mGsmHearbeatData.setText(mgsmData.gsmHearbeat);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                // Each box is checked only when its flag equals its own bit value (1, 2, 4), so -1
                // or 0 leave it unchecked; this matches how the flags are stored after a send.
                mGprsHome.setChecked(mgsmData.gsmGprsHomeEnable == 1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                mGprsRoam.setChecked(mgsmData.gsmGprsRoamEnable == 2);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                mGprsEU.setChecked(mgsmData.gsmGprsEURoamEnable == 4);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            mGsmDataState = true;
        }

        // A config send is complete when the counted replies equal the commands queued, config
        // save included. The form values then become the stored baseline, so repeating the send
        // without edits queues nothing.
        if((mgsmData.cmdOkCounter == cmdOkCounter) && sendConfigResponse == 1)
        {
            sendConfigResponse = 0;
            if(cmdOkCounter > 0)
            {
                // Flags are stored as 0 or their bit value so that their OR in onClick rebuilds
                // the mask; e.g. Home and EU checked store 1, 0 and 4, which OR to 5.
                mgsmData.gsmGprsHomeEnable = (byte) (mGprsHome.isChecked() ? 1 : 0);
                mgsmData.gsmGprsRoamEnable = (byte) (mGprsRoam.isChecked() ? 2 : 0);
                mgsmData.gsmGprsEURoamEnable = (byte) (mGprsEU.isChecked() ? 4 : 0);

                // Text fields are committed as typed, including ones that were not sent because
                // they already matched.
                mgsmData.gsmServerAddress = mAddressData.getText().toString() ;
                mgsmData.gsmAPN = mApnData.getText().toString();
                mgsmData.gsmPort = mPortData.getText().toString();
                mgsmData.gsmApnUser = mApnUserData.getText().toString();
                mgsmData.gsmApnPass = mApnPassData.getText().toString();

                // The heartbeat text is parsed again here: "1500" reaches the else branch, while
                // "abc" or an empty field makes parseInt throw NumberFormatException into the
                // catch, and each outcome picks its own popup text.
                try
                {
                    // Only integers from 0 to 1400 replace the stored heartbeat. Others were not
                    // sent, and the field is restored from the stored value.
                    if(Integer.parseInt(mGsmHearbeatData.getText().toString()) >= 0
                            && Integer.parseInt(mGsmHearbeatData.getText().toString()) <= 1400)
                    {
                        mgsmData.gsmHearbeat = mGsmHearbeatData.getText().toString();
                        popup = "Send Config OK";
                    }
                    else
                    {
                        popup = "Hearbeat must be between 0 and 1400";
                        mGsmHearbeatData.setText(mgsmData.gsmHearbeat);
                    }
                }
                catch (Exception e)
                {
                    popup = "Hearbeat must be an integer";
                    mGsmHearbeatData.setText(mgsmData.gsmHearbeat);
                }
            }
            else
                popup = "Nothing to send";

            // The Runnable reads popup when it runs, so the toast shows whichever message was
            // chosen above.
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable()
            {
                @Override
                public void run()
                {
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(mContext, popup, duration);
                    toast.show();
                }
            });
        }

        // Forced-GPRS success uses the same count test; setting gotoServerOk lets the 1000 ms
        // timer skip its Error toast, and clearing gotoServer stops later replies from reporting
        // again.
        if((mgsmData.cmdOkCounter == cmdOkCounter) && gotoServer == 1)
        {
            gotoServerOk = 1;
            gotoServer = 0;
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable()
            {
                @Override
                public void run()
                {
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(mContext, "cmd OK", duration);
                    toast.show();
                }
            });
        }
    }
}
