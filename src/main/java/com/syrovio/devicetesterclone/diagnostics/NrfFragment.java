/*
 * Shows and edits the sensor list, trailer IMEI and role held by an nrf device that is reached
 * through a text command link owned by the host activity. Buttons and pull-to-refresh build
 * CRLF-terminated command strings and hand them to SendDataListener. Replies come back through
 * receivedDataProcess, which feeds them to TerminalParser to fill an NrfDeviceFunction. Every
 * action follows the same order: set its Response flag to 1 and its Ok flag to 0, disable its
 * button, reset the parser and the data, send, then post a 3-second check. That check re-enables
 * the button and shows an error toast unless receivedDataProcess set Ok in the meantime. NFC tag
 * reads and fragment arguments prefill the sensor ID field.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrovio.devicetesterclone.R;

/**
 * Acts as its own click handler, as the receiver of parsed device replies and as the NFC
 * reader-mode callback, so the button, reply and tag paths all share the flag and view fields
 * below.
 */
public class NrfFragment
        extends Fragment
        implements View.OnClickListener, ReceiveDataListener, NfcAdapter.ReaderCallback {

    private final static String TAG = "Artronic";

    private TextView mSensorMacTitle;
    private TextView mSensorTypeTitle;
    private TextView mSensorIndexTitle;
    private TextView mSensorDataTitle;

    /**
     * Each sensor slot 1 to 32 has four cells: MAC, type, index and data. populateSensorsTable
     * reaches these same views again by building resource names such as "sensor5Mac", so the
     * layout ids must keep the sensorN plus Mac/Type/Index/Data pattern for a row to be found.
     */
    private TextView mSensor1Mac;
    private TextView mSensor1Type;
    private TextView mSensor1Index;
    private TextView mSensor1Data;

    private TextView mSensor2Mac;
    private TextView mSensor2Type;
    private TextView mSensor2Index;
    private TextView mSensor2Data;

    private TextView mSensor3Mac;
    private TextView mSensor3Type;
    private TextView mSensor3Index;
    private TextView mSensor3Data;

    private TextView mSensor4Mac;
    private TextView mSensor4Type;
    private TextView mSensor4Index;
    private TextView mSensor4Data;

    private TextView mSensor5Mac;
    private TextView mSensor5Type;
    private TextView mSensor5Index;
    private TextView mSensor5Data;

    private TextView mSensor6Mac;
    private TextView mSensor6Type;
    private TextView mSensor6Index;
    private TextView mSensor6Data;

    private TextView mSensor7Mac;
    private TextView mSensor7Type;
    private TextView mSensor7Index;
    private TextView mSensor7Data;

    private TextView mSensor8Mac;
    private TextView mSensor8Type;
    private TextView mSensor8Index;
    private TextView mSensor8Data;

    private TextView mSensor9Mac;
    private TextView mSensor9Type;
    private TextView mSensor9Index;
    private TextView mSensor9Data;

    private TextView mSensor10Mac;
    private TextView mSensor10Type;
    private TextView mSensor10Index;
    private TextView mSensor10Data;

    private TextView mSensor11Mac;
    private TextView mSensor11Type;
    private TextView mSensor11Index;
    private TextView mSensor11Data;

    private TextView mSensor12Mac;
    private TextView mSensor12Type;
    private TextView mSensor12Index;
    private TextView mSensor12Data;

    private TextView mSensor13Mac;
    private TextView mSensor13Type;
    private TextView mSensor13Index;
    private TextView mSensor13Data;

    private TextView mSensor14Mac;
    private TextView mSensor14Type;
    private TextView mSensor14Index;
    private TextView mSensor14Data;

    private TextView mSensor15Mac;
    private TextView mSensor15Type;
    private TextView mSensor15Index;
    private TextView mSensor15Data;

    private TextView mSensor16Mac;
    private TextView mSensor16Type;
    private TextView mSensor16Index;
    private TextView mSensor16Data;

    private TextView mSensor17Mac;
    private TextView mSensor17Type;
    private TextView mSensor17Index;
    private TextView mSensor17Data;

    private TextView mSensor18Mac;
    private TextView mSensor18Type;
    private TextView mSensor18Index;
    private TextView mSensor18Data;

    private TextView mSensor19Mac;
    private TextView mSensor19Type;
    private TextView mSensor19Index;
    private TextView mSensor19Data;

    private TextView mSensor20Mac;
    private TextView mSensor20Type;
    private TextView mSensor20Index;
    private TextView mSensor20Data;

    private TextView mSensor21Mac;
    private TextView mSensor21Type;
    private TextView mSensor21Index;
    private TextView mSensor21Data;

    private TextView mSensor22Mac;
    private TextView mSensor22Type;
    private TextView mSensor22Index;
    private TextView mSensor22Data;

    private TextView mSensor23Mac;
    private TextView mSensor23Type;
    private TextView mSensor23Index;
    private TextView mSensor23Data;

    private TextView mSensor24Mac;
    private TextView mSensor24Type;
    private TextView mSensor24Index;
    private TextView mSensor24Data;

    private TextView mSensor25Mac;
    private TextView mSensor25Type;
    private TextView mSensor25Index;
    private TextView mSensor25Data;

    private TextView mSensor26Mac;
    private TextView mSensor26Type;
    private TextView mSensor26Index;
    private TextView mSensor26Data;

    private TextView mSensor27Mac;
    private TextView mSensor27Type;
    private TextView mSensor27Index;
    private TextView mSensor27Data;

    private TextView mSensor28Mac;
    private TextView mSensor28Type;
    private TextView mSensor28Index;
    private TextView mSensor28Data;

    private TextView mSensor29Mac;
    private TextView mSensor29Type;
    private TextView mSensor29Index;
    private TextView mSensor29Data;

    private TextView mSensor30Mac;
    private TextView mSensor30Type;
    private TextView mSensor30Index;
    private TextView mSensor30Data;

    private TextView mSensor31Mac;
    private TextView mSensor31Type;
    private TextView mSensor31Index;
    private TextView mSensor31Data;

    private TextView mSensor32Mac;
    private TextView mSensor32Type;
    private TextView mSensor32Index;
    private TextView mSensor32Data;

    /**
     * Set only after a successful refresh, either to the formatted difference between the device's
     * current time and its last packet time or to the no-data string.
     */
    private TextView nrfLastPacketTimeTag;

    private TableLayout mSensorTable;

    private Button mRefreshButton;
    private Button mAddSensorButton;
    private Button mRemoveSensorButton;
    private Button mRemoveSensorAllButton;
    private Button mAddTrailerButton;
    private Button mSaveNrfConfig;

    /**
     * mNewSensorId is shared by add, remove, NFC tag reads and the fragment arguments, so any of
     * these can overwrite what the user typed.
     */
    private EditText mNewSensorId;
    private EditText mNewSensorIndex;
    private EditText mNewSensorType;
    private EditText mNewTrailerIMEI;
    private EditText mNrfRoles;

    /**
     * Besides the pull gesture, populateSensorsTable uses this layout as the root for its
     * findViewById lookups.
     */
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Each action has a pair of flags. Response is 1 while a reply is awaited and tells
     * receivedDataProcess which action an OK count belongs to. Ok is set to 1 by
     * receivedDataProcess on success and read by the 3-second timeout runnable to decide whether
     * to show an error toast.
     */
    int refreshResponse = 0;
    int refreshOk = 0;
    int addSensorResponse = 0;
    int addSensorOk = 0;
    int removeSensorResponse = 0;
    int removeSensorOk = 0;
    int removeSensorAllResponse = 0;
    int removeSensorAllOk = 0;
    int addTrailerResponse = 0;
    int addTrailerOk = 0;
    int saveNrfConfigResponse = 0;
    int saveNrfConfigOk = 0;

    int removeTrailerResponse = 0;
    int removeTrailerOk = 0;

    /**
     * The parser writes decoded reply fields into mNrfData, including cmdOkCounter, which
     * receivedDataProcess compares with each action's expected count. Both are reset before every
     * command so that results from an earlier exchange are not counted.
     */
    private TerminalParser mTerminalParser;
    private NrfDeviceFunction mNrfData;

    /**
     * Application context taken in onAttach; every toast shown from a delayed or posted runnable
     * uses it.
     */
    private Context mContext;

    /**
     * Filled only when the NFC scan button is pressed; both stay null until then.
     */
    NfcAdapter nfcAdapter;
    PendingIntent pendingIntent;

    /**
     * The host activity cast in onAttach; every command in this class leaves through its sendData
     * method.
     */
    SendDataListener mSendDataListener;

    /**
     * Reads the ID argument first and then QR_TAG, so a non-null QR_TAG overwrites the ID. This
     * runs on every resume, so text typed into the field is replaced again whenever the arguments
     * carry a value.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // With no arguments bundle, getArguments returns null and the call throws; the catch
            // logs it and leaves the field unchanged.
            String id = getArguments().getString("ID");
            mNewSensorId.setText(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String qr = getArguments().getString("QR_TAG");
            if (qr != null) mNewSensorId.setText(qr);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets up the objects that later callbacks use: the send listener, the application context,
     * and fresh parser and data objects for each attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement SendDataListener. If it does not, the cast fails,
            // the field stays null, and every later send path fails at its sendData call.
            mSendDataListener = (SendDataListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        mContext = activity.getApplicationContext();
        mTerminalParser = new TerminalParser(mContext);
        mNrfData = new NrfDeviceFunction();

    }

    /**
     * Inflates the layout, binds the 32 four-cell table rows and the input fields, routes every
     * button to onClick, and installs the pull-to-refresh handler.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle savedInstanceState) {

        View rootView = layoutInflater.inflate(R.layout.fragment_nrf, viewGroup, false);

        nrfLastPacketTimeTag = rootView.findViewById(R.id.nrfLastPacketData);
        mSensorTable = rootView.findViewById(R.id.nrfSensorsTable);

        mSensorMacTitle = rootView.findViewById(R.id.mac_title);
        mSensorTypeTitle = rootView.findViewById(R.id.type_title);
        mSensorIndexTitle = rootView.findViewById(R.id.index_title);
        mSensorDataTitle = rootView.findViewById(R.id.data_title);

        mSensor1Mac = rootView.findViewById(R.id.sensor1Mac);
        mSensor1Type = rootView.findViewById(R.id.sensor1Type);
        mSensor1Index = rootView.findViewById(R.id.sensor1Index);
        mSensor1Data = rootView.findViewById(R.id.sensor1Data);

        mSensor2Mac = rootView.findViewById(R.id.sensor2Mac);
        mSensor2Type = rootView.findViewById(R.id.sensor2Type);
        mSensor2Index = rootView.findViewById(R.id.sensor2Index);
        mSensor2Data = rootView.findViewById(R.id.sensor2Data);

        mSensor3Mac = rootView.findViewById(R.id.sensor3Mac);
        mSensor3Type = rootView.findViewById(R.id.sensor3Type);
        mSensor3Index = rootView.findViewById(R.id.sensor3Index);
        mSensor3Data = rootView.findViewById(R.id.sensor3Data);

        mSensor4Mac = rootView.findViewById(R.id.sensor4Mac);
        mSensor4Type = rootView.findViewById(R.id.sensor4Type);
        mSensor4Index = rootView.findViewById(R.id.sensor4Index);
        mSensor4Data = rootView.findViewById(R.id.sensor4Data);

        mSensor5Mac = rootView.findViewById(R.id.sensor5Mac);
        mSensor5Type = rootView.findViewById(R.id.sensor5Type);
        mSensor5Index = rootView.findViewById(R.id.sensor5Index);
        mSensor5Data = rootView.findViewById(R.id.sensor5Data);

        mSensor6Mac = rootView.findViewById(R.id.sensor6Mac);
        mSensor6Type = rootView.findViewById(R.id.sensor6Type);
        mSensor6Index = rootView.findViewById(R.id.sensor6Index);
        mSensor6Data = rootView.findViewById(R.id.sensor6Data);

        mSensor7Mac = rootView.findViewById(R.id.sensor7Mac);
        mSensor7Type = rootView.findViewById(R.id.sensor7Type);
        mSensor7Index = rootView.findViewById(R.id.sensor7Index);
        mSensor7Data = rootView.findViewById(R.id.sensor7Data);

        mSensor8Mac = rootView.findViewById(R.id.sensor8Mac);
        mSensor8Type = rootView.findViewById(R.id.sensor8Type);
        mSensor8Index = rootView.findViewById(R.id.sensor8Index);
        mSensor8Data = rootView.findViewById(R.id.sensor8Data);

        mSensor9Mac = rootView.findViewById(R.id.sensor9Mac);
        mSensor9Type = rootView.findViewById(R.id.sensor9Type);
        mSensor9Index = rootView.findViewById(R.id.sensor9Index);
        mSensor9Data = rootView.findViewById(R.id.sensor9Data);

        mSensor10Mac = rootView.findViewById(R.id.sensor10Mac);
        mSensor10Type = rootView.findViewById(R.id.sensor10Type);
        mSensor10Index = rootView.findViewById(R.id.sensor10Index);
        mSensor10Data = rootView.findViewById(R.id.sensor10Data);

        mSensor11Mac = rootView.findViewById(R.id.sensor11Mac);
        mSensor11Type = rootView.findViewById(R.id.sensor11Type);
        mSensor11Index = rootView.findViewById(R.id.sensor11Index);
        mSensor11Data = rootView.findViewById(R.id.sensor11Data);

        mSensor12Mac = rootView.findViewById(R.id.sensor12Mac);
        mSensor12Type = rootView.findViewById(R.id.sensor12Type);
        mSensor12Index = rootView.findViewById(R.id.sensor12Index);
        mSensor12Data = rootView.findViewById(R.id.sensor12Data);

        mSensor13Mac = rootView.findViewById(R.id.sensor13Mac);
        mSensor13Type = rootView.findViewById(R.id.sensor13Type);
        mSensor13Index = rootView.findViewById(R.id.sensor13Index);
        mSensor13Data = rootView.findViewById(R.id.sensor13Data);

        mSensor14Mac = rootView.findViewById(R.id.sensor14Mac);
        mSensor14Type = rootView.findViewById(R.id.sensor14Type);
        mSensor14Index = rootView.findViewById(R.id.sensor14Index);
        mSensor14Data = rootView.findViewById(R.id.sensor14Data);

        mSensor15Mac = rootView.findViewById(R.id.sensor15Mac);
        mSensor15Type = rootView.findViewById(R.id.sensor15Type);
        mSensor15Index = rootView.findViewById(R.id.sensor15Index);
        mSensor15Data = rootView.findViewById(R.id.sensor15Data);

        mSensor16Mac = rootView.findViewById(R.id.sensor16Mac);
        mSensor16Type = rootView.findViewById(R.id.sensor16Type);
        mSensor16Index = rootView.findViewById(R.id.sensor16Index);
        mSensor16Data = rootView.findViewById(R.id.sensor16Data);

        mSensor17Mac = rootView.findViewById(R.id.sensor17Mac);
        mSensor17Type = rootView.findViewById(R.id.sensor17Type);
        mSensor17Index = rootView.findViewById(R.id.sensor17Index);
        mSensor17Data = rootView.findViewById(R.id.sensor17Data);

        mSensor18Mac = rootView.findViewById(R.id.sensor18Mac);
        mSensor18Type = rootView.findViewById(R.id.sensor18Type);
        mSensor18Index = rootView.findViewById(R.id.sensor18Index);
        mSensor18Data = rootView.findViewById(R.id.sensor18Data);

        mSensor19Mac = rootView.findViewById(R.id.sensor19Mac);
        mSensor19Type = rootView.findViewById(R.id.sensor19Type);
        mSensor19Index = rootView.findViewById(R.id.sensor19Index);
        mSensor19Data = rootView.findViewById(R.id.sensor19Data);

        mSensor20Mac = rootView.findViewById(R.id.sensor20Mac);
        mSensor20Type = rootView.findViewById(R.id.sensor20Type);
        mSensor20Index = rootView.findViewById(R.id.sensor20Index);
        mSensor20Data = rootView.findViewById(R.id.sensor20Data);

        mSensor21Mac = rootView.findViewById(R.id.sensor21Mac);
        mSensor21Type = rootView.findViewById(R.id.sensor21Type);
        mSensor21Index = rootView.findViewById(R.id.sensor21Index);
        mSensor21Data = rootView.findViewById(R.id.sensor21Data);

        mSensor22Mac = rootView.findViewById(R.id.sensor22Mac);
        mSensor22Type = rootView.findViewById(R.id.sensor22Type);
        mSensor22Index = rootView.findViewById(R.id.sensor22Index);
        mSensor22Data = rootView.findViewById(R.id.sensor22Data);

        mSensor23Mac = rootView.findViewById(R.id.sensor23Mac);
        mSensor23Type = rootView.findViewById(R.id.sensor23Type);
        mSensor23Index = rootView.findViewById(R.id.sensor23Index);
        mSensor23Data = rootView.findViewById(R.id.sensor23Data);

        mSensor24Mac = rootView.findViewById(R.id.sensor24Mac);
        mSensor24Type = rootView.findViewById(R.id.sensor24Type);
        mSensor24Index = rootView.findViewById(R.id.sensor24Index);
        mSensor24Data = rootView.findViewById(R.id.sensor24Data);

        mSensor25Mac = rootView.findViewById(R.id.sensor25Mac);
        mSensor25Type = rootView.findViewById(R.id.sensor25Type);
        mSensor25Index = rootView.findViewById(R.id.sensor25Index);
        mSensor25Data = rootView.findViewById(R.id.sensor25Data);

        mSensor26Mac = rootView.findViewById(R.id.sensor26Mac);
        mSensor26Type = rootView.findViewById(R.id.sensor26Type);
        mSensor26Index = rootView.findViewById(R.id.sensor26Index);
        mSensor26Data = rootView.findViewById(R.id.sensor26Data);

        mSensor27Mac = rootView.findViewById(R.id.sensor27Mac);
        mSensor27Type = rootView.findViewById(R.id.sensor27Type);
        mSensor27Index = rootView.findViewById(R.id.sensor27Index);
        mSensor27Data = rootView.findViewById(R.id.sensor27Data);

        mSensor28Mac = rootView.findViewById(R.id.sensor28Mac);
        mSensor28Type = rootView.findViewById(R.id.sensor28Type);
        mSensor28Index = rootView.findViewById(R.id.sensor28Index);
        mSensor28Data = rootView.findViewById(R.id.sensor28Data);

        mSensor29Mac = rootView.findViewById(R.id.sensor29Mac);
        mSensor29Type = rootView.findViewById(R.id.sensor29Type);
        mSensor29Index = rootView.findViewById(R.id.sensor29Index);
        mSensor29Data = rootView.findViewById(R.id.sensor29Data);

        mSensor30Mac = rootView.findViewById(R.id.sensor30Mac);
        mSensor30Type = rootView.findViewById(R.id.sensor30Type);
        mSensor30Index = rootView.findViewById(R.id.sensor30Index);
        mSensor30Data = rootView.findViewById(R.id.sensor30Data);

        mSensor31Mac = rootView.findViewById(R.id.sensor31Mac);
        mSensor31Type = rootView.findViewById(R.id.sensor31Type);
        mSensor31Index = rootView.findViewById(R.id.sensor31Index);
        mSensor31Data = rootView.findViewById(R.id.sensor31Data);

        mSensor32Mac = rootView.findViewById(R.id.sensor32Mac);
        mSensor32Type = rootView.findViewById(R.id.sensor32Type);
        mSensor32Index = rootView.findViewById(R.id.sensor32Index);
        mSensor32Data = rootView.findViewById(R.id.sensor32Data);

        // Only row 1 stays visible at start, so the empty table shows a single row until
        // populateSensorsTable decides which slots to show.
        mSensor2Mac.setVisibility(View.GONE);
        mSensor2Type.setVisibility(View.GONE);
        mSensor2Index.setVisibility(View.GONE);
        mSensor2Data.setVisibility(View.GONE);

        mSensor3Mac.setVisibility(View.GONE);
        mSensor3Type.setVisibility(View.GONE);
        mSensor3Index.setVisibility(View.GONE);
        mSensor3Data.setVisibility(View.GONE);

        mSensor4Mac.setVisibility(View.GONE);
        mSensor4Type.setVisibility(View.GONE);
        mSensor4Index.setVisibility(View.GONE);
        mSensor4Data.setVisibility(View.GONE);

        mSensor5Mac.setVisibility(View.GONE);
        mSensor5Type.setVisibility(View.GONE);
        mSensor5Index.setVisibility(View.GONE);
        mSensor5Data.setVisibility(View.GONE);

        mSensor6Mac.setVisibility(View.GONE);
        mSensor6Type.setVisibility(View.GONE);
        mSensor6Index.setVisibility(View.GONE);
        mSensor6Data.setVisibility(View.GONE);

        mSensor7Mac.setVisibility(View.GONE);
        mSensor7Type.setVisibility(View.GONE);
        mSensor7Index.setVisibility(View.GONE);
        mSensor7Data.setVisibility(View.GONE);

        mSensor8Mac.setVisibility(View.GONE);
        mSensor8Type.setVisibility(View.GONE);
        mSensor8Index.setVisibility(View.GONE);
        mSensor8Data.setVisibility(View.GONE);

        mSensor9Mac.setVisibility(View.GONE);
        mSensor9Type.setVisibility(View.GONE);
        mSensor9Index.setVisibility(View.GONE);
        mSensor9Data.setVisibility(View.GONE);

        mSensor10Mac.setVisibility(View.GONE);
        mSensor10Type.setVisibility(View.GONE);
        mSensor10Index.setVisibility(View.GONE);
        mSensor10Data.setVisibility(View.GONE);

        mSensor11Mac.setVisibility(View.GONE);
        mSensor11Type.setVisibility(View.GONE);
        mSensor11Index.setVisibility(View.GONE);
        mSensor11Data.setVisibility(View.GONE);

        mSensor12Mac.setVisibility(View.GONE);
        mSensor12Type.setVisibility(View.GONE);
        mSensor12Index.setVisibility(View.GONE);
        mSensor12Data.setVisibility(View.GONE);

        mSensor13Mac.setVisibility(View.GONE);
        mSensor13Type.setVisibility(View.GONE);
        mSensor13Index.setVisibility(View.GONE);
        mSensor13Data.setVisibility(View.GONE);

        mSensor14Mac.setVisibility(View.GONE);
        mSensor14Type.setVisibility(View.GONE);
        mSensor14Index.setVisibility(View.GONE);
        mSensor14Data.setVisibility(View.GONE);

        mSensor15Mac.setVisibility(View.GONE);
        mSensor15Type.setVisibility(View.GONE);
        mSensor15Index.setVisibility(View.GONE);
        mSensor15Data.setVisibility(View.GONE);

        mSensor16Mac.setVisibility(View.GONE);
        mSensor16Type.setVisibility(View.GONE);
        mSensor16Index.setVisibility(View.GONE);
        mSensor16Data.setVisibility(View.GONE);

        mSensor17Mac.setVisibility(View.GONE);
        mSensor17Type.setVisibility(View.GONE);
        mSensor17Index.setVisibility(View.GONE);
        mSensor17Data.setVisibility(View.GONE);

        mSensor18Mac.setVisibility(View.GONE);
        mSensor18Type.setVisibility(View.GONE);
        mSensor18Index.setVisibility(View.GONE);
        mSensor18Data.setVisibility(View.GONE);

        mSensor19Mac.setVisibility(View.GONE);
        mSensor19Type.setVisibility(View.GONE);
        mSensor19Index.setVisibility(View.GONE);
        mSensor19Data.setVisibility(View.GONE);

        mSensor20Mac.setVisibility(View.GONE);
        mSensor20Type.setVisibility(View.GONE);
        mSensor20Index.setVisibility(View.GONE);
        mSensor20Data.setVisibility(View.GONE);

        mSensor21Mac.setVisibility(View.GONE);
        mSensor21Type.setVisibility(View.GONE);
        mSensor21Index.setVisibility(View.GONE);
        mSensor21Data.setVisibility(View.GONE);

        mSensor22Mac.setVisibility(View.GONE);
        mSensor22Type.setVisibility(View.GONE);
        mSensor22Index.setVisibility(View.GONE);
        mSensor22Data.setVisibility(View.GONE);

        mSensor23Mac.setVisibility(View.GONE);
        mSensor23Type.setVisibility(View.GONE);
        mSensor23Index.setVisibility(View.GONE);
        mSensor23Data.setVisibility(View.GONE);

        mSensor24Mac.setVisibility(View.GONE);
        mSensor24Type.setVisibility(View.GONE);
        mSensor24Index.setVisibility(View.GONE);
        mSensor24Data.setVisibility(View.GONE);

        mSensor25Mac.setVisibility(View.GONE);
        mSensor25Type.setVisibility(View.GONE);
        mSensor25Index.setVisibility(View.GONE);
        mSensor25Data.setVisibility(View.GONE);

        mSensor26Mac.setVisibility(View.GONE);
        mSensor26Type.setVisibility(View.GONE);
        mSensor26Index.setVisibility(View.GONE);
        mSensor26Data.setVisibility(View.GONE);

        mSensor27Mac.setVisibility(View.GONE);
        mSensor27Type.setVisibility(View.GONE);
        mSensor27Index.setVisibility(View.GONE);
        mSensor27Data.setVisibility(View.GONE);

        mSensor28Mac.setVisibility(View.GONE);
        mSensor28Type.setVisibility(View.GONE);
        mSensor28Index.setVisibility(View.GONE);
        mSensor28Data.setVisibility(View.GONE);

        mSensor29Mac.setVisibility(View.GONE);
        mSensor29Type.setVisibility(View.GONE);
        mSensor29Index.setVisibility(View.GONE);
        mSensor29Data.setVisibility(View.GONE);

        mSensor30Mac.setVisibility(View.GONE);
        mSensor30Type.setVisibility(View.GONE);
        mSensor30Index.setVisibility(View.GONE);
        mSensor30Data.setVisibility(View.GONE);

        mSensor31Mac.setVisibility(View.GONE);
        mSensor31Type.setVisibility(View.GONE);
        mSensor31Index.setVisibility(View.GONE);
        mSensor31Data.setVisibility(View.GONE);

        mSensor32Mac.setVisibility(View.GONE);
        mSensor32Type.setVisibility(View.GONE);
        mSensor32Index.setVisibility(View.GONE);
        mSensor32Data.setVisibility(View.GONE);

        // These fields must be bound here before onResume runs, because onResume writes into
        // mNewSensorId.
        mNewSensorId = rootView.findViewById(R.id.editNewID);
        mNewSensorIndex = rootView.findViewById(R.id.editNewIdx);
        mNewSensorType = rootView.findViewById(R.id.editNewType);
        mNewTrailerIMEI = rootView.findViewById(R.id.editIMEI);
        mNrfRoles = rootView.findViewById(R.id.nrfConfigEditText);

        // Each button uses this fragment as its listener, and onClick tells them apart by view id.
        mRefreshButton = rootView.findViewById(R.id.button_refresh);
        mRefreshButton.setOnClickListener(this);

        mAddSensorButton = rootView.findViewById(R.id.button_add_sensor);
        mAddSensorButton.setOnClickListener(this);

        mRemoveSensorButton = rootView.findViewById(R.id.button_remove_sensor);
        mRemoveSensorButton.setOnClickListener(this);

        mRemoveSensorAllButton = rootView.findViewById(R.id.button_remove_all_sensor);
        mRemoveSensorAllButton.setOnClickListener(this);

        mAddTrailerButton = rootView.findViewById(R.id.button_add_trailer);
        mAddTrailerButton.setOnClickListener(this);

        mSaveNrfConfig = rootView.findViewById(R.id.saveNrfConfig);
        mSaveNrfConfig.setOnClickListener(this);

        // The two scan buttons are kept only as locals because nothing else in the class disables
        // or re-enables them.
        Button mNfcScan = rootView.findViewById(R.id.button_nfc_scan);
        mNfcScan.setOnClickListener(this);

        Button mQRScan = rootView.findViewById(R.id.button_qr_scan);
        mQRScan.setOnClickListener(this);

        swipeRefreshLayout = rootView.findViewById(R.id.nrfPullToRefresh);
        // Pull-to-refresh sends the same nrf_info query as the refresh button. Its timeout stops
        // the spinner and re-enables the gesture, because the success path in receivedDataProcess
        // disables the gesture.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                final Handler handler = new Handler(Looper.getMainLooper());

                // Refresh replies are claimed in receivedDataProcess when cmdOkCounter reaches 1
                // while this flag is 1.
                refreshResponse = 1; // set flag to compare to response
                refreshOk = 0;

                // Clearing both objects before sending makes sure the OK count and the sensor list
                // shown come only from this query's reply.
                mNrfData.resetNrfData();
                mTerminalParser.resetParserData();

                byte[] data = "nrf_info\r\n".getBytes(); // command to query port for a response
                mSendDataListener.sendData(data);

                // After 3000 ms the flag is cleared even when no reply came, so a reply that
                // arrives later is ignored. Ok is still 0 in that case, and the error toast
                // appears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshResponse = 0;
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);

                        if (refreshOk == 0) {
                            Toast toast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    }
                }, 3000);
            }
        });

        return rootView;
    }

    /**
     * Dispatches on the clicked view's id. Each command case sets its flag pair and disables its
     * button before sending, and relies on its posted 3-second runnable to undo both. The NFC and
     * QR cases only start scanning.
     */
    @Override
    public void onClick(View view) {

        final Handler handler = new Handler(Looper.getMainLooper());
        // -1 lies outside the accepted ranges, so an input that fails to parse is rejected by the
        // range checks below rather than by a separate case.
        int index = -1;
        int type = -1;

        byte[] data;

        switch (view.getId()) {
            case R.id.button_refresh:

                refreshResponse = 1;
                refreshOk = 0;

                // The button stays disabled until the 3-second runnable runs, which keeps a second
                // query from overlapping the first.
                mRefreshButton.setEnabled(false);

                mNrfData.resetNrfData();
                mTerminalParser.resetParserData();

                data = "nrf_info\r\n".getBytes();
                mSendDataListener.sendData(data);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshResponse = 0;
                        mRefreshButton.setEnabled(true);
                        // The success path in receivedDataProcess disables pull-to-refresh, so
                        // this call turns the gesture back on 3 seconds after a button-started
                        // refresh as well.
                        swipeRefreshLayout.setEnabled(true);

                        if (refreshOk == 0) {
                            Toast toast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    }
                }, 3000);
                break;

            // Validates index, type and ID in that order. Only the first failing check decides
            // which error toast the user sees, and nothing is sent on failure. The button still
            // stays disabled for the full 3 seconds before that toast appears.
            case R.id.button_add_sensor:

                addSensorResponse = 1;
                addSensorOk = 0;

                mAddSensorButton.setEnabled(false);

                mNrfData.resetNrfData();
                mTerminalParser.resetParserData();

                // Empty or non-numeric text throws NumberFormatException, which leaves index at
                // -1.
                try {
                    index = Integer.parseInt(mNewSensorIndex.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    type = Integer.parseInt(mNewSensorType.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Index must be 0 to 255 and type must be 0 to 50. For example, an index of "300"
                // skips the sending branch and shows "Index Error!" after 3 seconds.
                if ((index > -1) && (index < 256)) {

                    if ((type > -1) && (type < 51)) {

                        // The ID must be exactly 12 characters; its content is not checked here.
                        if ((mNewSensorId.getText().length() != 0) && mNewSensorId.getText().length() == 12) {

                            // The ID is upper-cased before sending. For example, ID
                            // "0123456789ab", type 5 and index 3 give
                            // "nrf_add_id,0123456789AB,5,3\r\n".
                            data = ("nrf_add_id," + mNewSensorId.getText().toString().toUpperCase() + ","
                                    + String.valueOf(type) + "," + String.valueOf(index) + "\r\n").getBytes();

                            mSendDataListener.sendData(data);

                            // Two commands are sent, add and then save, which is why the
                            // add-sensor check in receivedDataProcess waits for an OK count of 2.
                            data = "nrf_save_id\r\n".getBytes();
                            mSendDataListener.sendData(data);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addSensorResponse = 0;
                                    mAddSensorButton.setEnabled(true);

                                    // Type and index are cleared whether or not the add succeeded,
                                    // while the ID is kept.
                                    mNewSensorType.setText("");
                                    mNewSensorIndex.setText("");

                                    if (addSensorOk == 0) {
                                        Toast toast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }

                                }
                            }, 3000);

                        } else {
                            // The validation-failure runnables still test addSensorOk, which was
                            // reset to 0 above. Unless a matching reply arrives during the wait,
                            // the specific error toast is shown.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addSensorResponse = 0;
                                    mAddSensorButton.setEnabled(true);

                                    if (addSensorOk == 0) {
                                        Toast toast = Toast.makeText(mContext, "Device ID Error!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }
                            }, 3000);
                        }
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addSensorResponse = 0;
                                mAddSensorButton.setEnabled(true);

                                if (addSensorOk == 0) {
                                    Toast toast = Toast.makeText(mContext, "Type Error!", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        }, 3000);
                    }
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addSensorResponse = 0;
                            mAddSensorButton.setEnabled(true);

                            if (addSensorOk == 0) {
                                Toast toast = Toast.makeText(mContext, "Index Error!", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }, 3000);
                }
                break;

            // Sends no validation step: whatever text is in the ID field, upper-cased and possibly
            // empty, becomes the delete argument, followed by the save command.
            case R.id.button_remove_sensor:

                removeSensorResponse = 1;
                removeSensorOk = 0;

                mRemoveSensorButton.setEnabled(false);

                mNrfData.resetNrfData();
                mTerminalParser.resetParserData();

                data = ("nrf_del_id," + mNewSensorId.getText().toString().toUpperCase() + "\r\n").getBytes();

                mSendDataListener.sendData(data);

                data = "nrf_save_id\r\n".getBytes();
                // As with add, two commands are sent, so success is recognised at an OK count of
                // 2.
                mSendDataListener.sendData(data);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeSensorResponse = 0;
                        mRemoveSensorButton.setEnabled(true);

                        mNewSensorType.setText("");
                        mNewSensorIndex.setText("");

                        if (removeSensorOk == 0) {
                            Toast toast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    }
                }, 3000);
                break;

            // Sends the delete command with a fixed twelve-zero ID and then save, and 3 seconds
            // later clears all three sensor input fields, including the ID.
            case R.id.button_remove_all_sensor:

                removeSensorAllResponse = 1;
                removeSensorAllOk = 0;

                mRemoveSensorAllButton.setEnabled(false);

                mNrfData.resetNrfData();
                mTerminalParser.resetParserData();

                data = "nrf_del_id,000000000000\r\n".getBytes();
                mSendDataListener.sendData(data);

                data = "nrf_save_id\r\n".getBytes();
                mSendDataListener.sendData(data);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeSensorAllResponse = 0;
                        mRemoveSensorAllButton.setEnabled(true);

                        mNewSensorId.setText("");
                        mNewSensorType.setText("");
                        mNewSensorIndex.setText("");

                        if (removeSensorAllOk == 0) {
                            Toast toast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    }
                }, 3000);
                break;

            // Sends a single command with no save step, so success is recognised at an OK count of
            // 1.
            case R.id.button_add_trailer:
                addTrailerResponse = 1;
                addTrailerOk = 0;

                mAddTrailerButton.setEnabled(false);

                mNrfData.resetNrfData();
                mTerminalParser.resetParserData();

                // The IMEI must be exactly 15 characters and is sent exactly as typed, without
                // upper-casing.
                if ((mNewTrailerIMEI.getText().length() != 0) && mNewTrailerIMEI.getText().length() == 15) {

                    data = ("nrf_tapa_imei,set," + mNewTrailerIMEI.getText().toString() + "\r\n").getBytes();

                    mSendDataListener.sendData(data);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addTrailerResponse = 0;
                            mAddTrailerButton.setEnabled(true);

                            if (addTrailerOk == 0) {
                                Toast toast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }, 3000);

                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addTrailerResponse = 0;
                            mAddTrailerButton.setEnabled(true);

                            if (addTrailerOk == 0) {
                                Toast toast = Toast.makeText(mContext, "Trailer IMEI Error!", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }, 3000);
                }
                break;

            // The role is limited to 0 to 30. On bad input the error is shown at once, not after 3
            // seconds, and no command is sent.
            case R.id.saveNrfConfig:

                saveNrfConfigResponse = 1;
                saveNrfConfigOk = 0;
                int selectedRole = 0;

                mSaveNrfConfig.setEnabled(false);

                mNrfData.resetNrfData();
                mTerminalParser.resetParserData();

                try {
                    selectedRole = Integer.parseInt(mNrfRoles.getText().toString());
                    if (selectedRole < 0 || selectedRole > 30) {
                        // A bare Exception is thrown so that out-of-range values and parse
                        // failures share the same catch path.
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Please enter a number between 0 and 30", Toast.LENGTH_LONG).show();
                    mSaveNrfConfig.setEnabled(true);
                    // This break leaves the whole switch, so the send and the timeout below are
                    // skipped. The flag pair set above stays as it was.
                    break;
                }

                // For example, role 12 sends "nrf_role,12\r\n", a single command that is
                // recognised at an OK count of 1.
                data = ("nrf_role," + selectedRole + "\r\n").getBytes();
                mSendDataListener.sendData(data);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveNrfConfigResponse = 0;
                        mSaveNrfConfig.setEnabled(true);

                        if (saveNrfConfigOk == 0) {
                            Toast toast = Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }, 3000);
                break;

            // getDefaultAdapter returns null on a device without NFC hardware. A device that has
            // NFC but has it switched off still gets foreground dispatch and reader mode enabled;
            // it only shows a different toast.
            case R.id.button_nfc_scan:
                nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
                if (nfcAdapter == null) {
                    Toast.makeText(getActivity(), "NFC is not available", Toast.LENGTH_LONG).show();
                } else {
                    // The intent targets the host activity's own class with SINGLE_TOP, so a
                    // dispatched tag is delivered to the running instance instead of starting a
                    // new one.
                    pendingIntent = PendingIntent.getActivity(getActivity(), 0,
                            new Intent(getActivity(),
                                    getActivity().getClass())
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                    // Null filters and tech lists ask for every tag to be dispatched to this
                    // activity while it is in the foreground.
                    nfcAdapter.enableForegroundDispatch(getActivity(), pendingIntent, null, null);

                    if (nfcAdapter.isEnabled()) {
                        Toast.makeText(getActivity(), "NFC scanning started", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "NFC disabled. Turn on to proceed.", Toast.LENGTH_LONG).show();
                    }

                    // reader mode for NFC-A, NFC-B, NFC-F and NFC-V tags
                    nfcAdapter.enableReaderMode(getActivity(), this::onTagDiscovered,
                            NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
                }
                break;

            // Opens the QR scanner activity; the scanned text reaches mNewSensorId through the
            // QR_TAG argument that onResume reads.
            case R.id.button_qr_scan:
                scanBarcode();
                break;
        }
    }

    /**
     * Starts QRScanner with request code 1.
     */
    private void scanBarcode() {
        Intent intent = new Intent(getActivity(), QRScanner.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Reads the MAC from the first NDEF record of a discovered tag and places it in the sensor ID
     * field. Tags that are not NDEF, or that hold no cached message, are ignored.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        // Ndef.get returns null when the tag does not support NDEF.
        Ndef mNdef = Ndef.get(tag);

        // A formatted tag may hold no message, and then there is nothing to read.
        if (mNdef != null && mNdef.getCachedNdefMessage() != null) {

            NdefMessage mNdefMessage = mNdef.getCachedNdefMessage();
            // Only the first record is read; any further records in the message are ignored.
            NdefRecord ndefRecord = mNdefMessage.getRecords()[0];

            // The first seven characters of the payload text are dropped. Then the "MAC:" prefix,
            // spaces and colons are removed. Example: "MAC: 01:23:45:67:89:AB" becomes
            // "0123456789AB", the 12 characters the add-sensor check requires.
            // A payload shorter than that leaves an empty ID.
            String finalMacAdd = new String(ndefRecord.getPayload());
            finalMacAdd = finalMacAdd.substring(Math.min(7, finalMacAdd.length()));
            finalMacAdd = finalMacAdd.replace("MAC:", "");
            finalMacAdd = finalMacAdd.replace(" ", "");
            finalMacAdd = finalMacAdd.replace(":", "");

            // finalMacAdd is reassigned above, so this unchanged copy is what the anonymous
            // Runnable can capture.
            String finalMacAdd2 = finalMacAdd;

            // The field update goes through runOnUiThread so the EditText is changed on the UI
            // thread whichever thread delivers the tag.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mNewSensorId.setText(finalMacAdd2);
                }
            });
        }
    }

    /**
     * Parses each incoming chunk into mNrfData, then checks the OK count against every pending
     * action. A match needs both the expected count and that action's Response flag. Each match
     * sets Ok, clears Response and resets the counter to 0, so one count value acknowledges at
     * most one action.
     */
    @Override
    public void receivedDataProcess(byte[] data) {
        mTerminalParser.parseLine(data, mNrfData);

        // While a two-command action is pending, the count passes through 1; the one-command
        // checks claim that value only if their own flag is also set at that moment.
        if ((mNrfData.cmdOkCounter == 1) && (refreshResponse == 1)) {
            refreshResponse = 0;
            refreshOk = 1;
            mNrfData.cmdOkCounter = 0;

            try {
                // The label is written only when the current time is not behind the last packet
                // time. For example, current 1000 and last 940 pass 60 to TimeUtil.timeFormat. A
                // last packet time of 0 or less shows the no-data string, and a current time
                // behind the last packet time leaves the label unchanged.
                if (mNrfData.currentTime >= mNrfData.nrfLastPacketTime) {
                    if (mNrfData.nrfLastPacketTime > 0) {
                        try {
                            String formattedTime = TimeUtil.timeFormat(mNrfData.currentTime -
                                    mNrfData.nrfLastPacketTime);
                            nrfLastPacketTimeTag.setText(formattedTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        nrfLastPacketTimeTag.setText(R.string.no_data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Shown only on a successful refresh, because the sensor array is reset before every
            // command and only nrf_info fills it.
            populateSensorsTable();

            try {
                // Reflects the role reported by the device into the editable field, so a later
                // save starts from the device's current value.
                mNrfRoles.setText(String.valueOf(mNrfData.role));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Disabling the swipe layout here blocks another pull until a 3-second refresh timeout
            // calls setEnabled(true) again.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(false);

                    Toast toast = Toast.makeText(mContext, "Refresh OK", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }

        // Add sends two commands, so success requires a count of 2. The toast is posted to the
        // main looper while the timeout runnable, seeing Ok at 1, stays silent.
        if ((mNrfData.cmdOkCounter == 2) && (addSensorResponse == 1)) {

            addSensorOk = 1;
            addSensorResponse = 0;
            mNrfData.cmdOkCounter = 0;

            final Handler handler1 = new Handler(Looper.getMainLooper());
            handler1.post(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(mContext, "Add sensor OK", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }

        // Same two-command rule as add; the removal is acknowledged only after both the delete and
        // the save are counted.
        if ((mNrfData.cmdOkCounter == 2) && (removeSensorResponse == 1)) {

            removeSensorOk = 1;
            removeSensorResponse = 0;
            mNrfData.cmdOkCounter = 0;

            final Handler handler2 = new Handler(Looper.getMainLooper());
            handler2.post(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(mContext, "Remove sensor OK", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }

        // Remove-all also sends delete plus save, so it waits for a count of 2 like the single
        // remove.
        if ((mNrfData.cmdOkCounter == 2) && (removeSensorAllResponse == 1)) {

            removeSensorAllOk = 1;
            removeSensorAllResponse = 0;
            mNrfData.cmdOkCounter = 0;

            final Handler handler3 = new Handler(Looper.getMainLooper());
            handler3.post(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(mContext, "Remove all sensors OK", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }

        // The trailer IMEI command is a single command, so a count of 1 is enough.
        if ((mNrfData.cmdOkCounter == 1) && (addTrailerResponse == 1)) {

            addTrailerOk = 1;
            addTrailerResponse = 0;
            mNrfData.cmdOkCounter = 0;

            final Handler handler4 = new Handler(Looper.getMainLooper());
            handler4.post(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(mContext, "Add Trailer OK", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }

        if ((mNrfData.cmdOkCounter == 2) && (removeTrailerResponse == 1)) {

            removeTrailerOk = 1;
            removeTrailerResponse = 0;
            mNrfData.cmdOkCounter = 0;

            final Handler handler5 = new Handler(Looper.getMainLooper());
            handler5.post(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(mContext, "Remove Trailer OK", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }

        // The role command is a single command, so a count of 1 is enough.
        if ((mNrfData.cmdOkCounter == 1) && (saveNrfConfigResponse == 1)) {

            saveNrfConfigOk = 1;
            saveNrfConfigResponse = 0;
            mNrfData.cmdOkCounter = 0;

            final Handler handler6 = new Handler(Looper.getMainLooper());
            handler6.post(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(mContext, "NRF Config Save OK!", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }

    /**
     * Shows each sensor slot whose entry is non-null and whose MAC is not "0", and hides the rest.
     * For example, with only slots 0 and 4 filled, rows 1 and 5 are visible and all other rows are
     * gone.
     */
    private void populateSensorsTable() {

        Boolean isTableEmpty = true;

        // Loops over the data array, not the 32 bound rows. A slot with no matching layout row is
        // skipped by the id check below.
        for (int i = 0; i < mNrfData.sensors.length; i++) {

            final String sensorMac = "sensor" + (i + 1) + "Mac";
            final String sensorType = "sensor" + (i + 1) + "Type";
            final String sensorIndex = "sensor" + (i + 1) + "Index";
            final String sensorData = "sensor" + (i + 1) + "Data";

            // getIdentifier returns 0 when no resource has that name, which is what the check
            // below tests.
            int viewIDMac = getResources().getIdentifier(sensorMac, "id", getActivity().getPackageName());
            int viewIDType = getResources().getIdentifier(sensorType, "id", getActivity().getPackageName());
            int viewIDIndex = getResources().getIdentifier(sensorIndex, "id", getActivity().getPackageName());
            int viewIDData = getResources().getIdentifier(sensorData, "id", getActivity().getPackageName());

            if (viewIDMac != 0 && viewIDType != 0 && viewIDIndex != 0 && viewIDData != 0) {

                // Looked up under swipeRefreshLayout, so the table rows must lie inside that
                // layout.
                TextView viewMac = swipeRefreshLayout.findViewById(viewIDMac);
                TextView viewType = swipeRefreshLayout.findViewById(viewIDType);
                TextView viewIndex = swipeRefreshLayout.findViewById(viewIDIndex);
                TextView viewData = swipeRefreshLayout.findViewById(viewIDData);

                // A MAC of "0" marks an empty slot; such a slot is hidden just like a null entry.
                if ((mNrfData.sensors[i] != null) && !mNrfData.sensors[i].mac.equals("0")) {

                    isTableEmpty = false;

                    // The text, centring, colour and background are set again on every refresh, so
                    // rows keep a consistent look however the layout styled them.
                    viewMac.setVisibility(View.VISIBLE);
                    viewMac.setText(mNrfData.sensors[i].mac);
                    viewMac.setGravity(Gravity.CENTER);
                    viewMac.setTextColor(Color.BLACK);
                    viewMac.setBackgroundColor(getResources().getColor(R.color.background));

                    viewType.setVisibility(View.VISIBLE);
                    viewType.setText(mNrfData.sensors[i].type);
                    viewType.setGravity(Gravity.CENTER);
                    viewType.setTextColor(Color.BLACK);
                    viewType.setBackgroundColor(getResources().getColor(R.color.background));

                    viewIndex.setVisibility(View.VISIBLE);
                    viewIndex.setText(mNrfData.sensors[i].index);
                    viewIndex.setGravity(Gravity.CENTER);
                    viewIndex.setTextColor(Color.BLACK);
                    viewIndex.setBackgroundColor(getResources().getColor(R.color.background));

                    viewData.setVisibility(View.VISIBLE);
                    viewData.setText(mNrfData.sensors[i].data);
                    viewData.setGravity(Gravity.CENTER);
                    viewData.setTextColor(Color.BLACK);
                    viewData.setBackgroundColor(getResources().getColor(R.color.background));

                } else {
                    // Hidden rows keep their old text. Nothing clears it here.
                    viewMac.setVisibility(View.GONE);
                    viewType.setVisibility(View.GONE);
                    viewIndex.setVisibility(View.GONE);
                    viewData.setVisibility(View.GONE);
                }

                // keep the last row visible when no sensor is listed
                if ((i + 1) == mNrfData.sensors.length) {
                    // In this fallback the last row is shown without new text, so it displays
                    // whatever it held before. The fallback is skipped when the last slot's views
                    // are not found, because this check sits inside the id test.
                    if (isTableEmpty) {
                        viewMac.setVisibility(View.VISIBLE);
                        viewType.setVisibility(View.VISIBLE);
                        viewIndex.setVisibility(View.VISIBLE);
                        viewData.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

}
