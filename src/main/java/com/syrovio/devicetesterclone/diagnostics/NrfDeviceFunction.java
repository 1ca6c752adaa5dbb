/*
 * Turns device response lines into NRF readings. checkSupportedResponseList hands each line to the
 * first listener whose key it contains. The listeners update the OK counter, current time, last
 * packet time, role or a slot of the 32-entry sensor table. Sensor slots are filled by the ordinal
 * number in each "nrfs: " line and stay until overwritten. Parse errors in the sensor, time and
 * role listeners are caught and printed, and the previous value is kept.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.util.Log;

import java.util.ArrayList;

public class NrfDeviceFunction implements DeviceFunction {
    private static final String TAG = "Artronic";
    /**
     * Must stay declared above the initializer block, which runs in textual order and sizes the
     * array from this value.
     */
    int MAX_SENSOR_NUM = 32;
    int cmdOkCounter = 0;
    /**
     * Times and role are -1 until a matching line is parsed.
     */
    int currentTime;
    int nrfLastPacketTime;
    String sensorId;

    int role = -1;

    SensorData[] sensors;

    {
        // Runs before the constructor body, so sensors already exists when the constructor calls
        // resetNrfData.
        sensors = new SensorData[MAX_SENSOR_NUM];
    }

    public class ResponseListener {
        String responseString;

        ResponseListener(String responseString) {
            this.responseString = responseString;
        }

        void responseCallback(String response) {
        }
    }


    ResponseListener sensorDataListener = new ResponseListener("nrfs: ") {
        @Override
        void responseCallback(String response) {
            SensorData tmp_data = new SensorData();
            Log.i("RESPONSE", response);
            int ordinalNumber;
            String delims = "[, ]+";
            // Needs exactly five tokens (ordinal, mac, type, index, data); with any other count
            // the table is left unchanged.
            String[] tokens = response.split(delims);

            if (tokens.length == 5) {
                try {
                    ordinalNumber = Integer.parseInt(tokens[0]);

                    // A mac of any length other than 12 is stored as "Error", but the entry is
                    // still saved.
                    if (tokens[1].length() == 12) {
                        tmp_data.mac = tokens[1];
                    } else {
                        tmp_data.mac = "Error";
                    }

                    tmp_data.index = tokens[3];
                    tmp_data.type = tokens[2];
                    // For data ending in C, the last two characters are replaced by the degree
                    // sign and C.
                    if (tokens[4].endsWith("C")) {
                        tmp_data.data = tokens[4].substring(0, tokens[4].length() - 2) + "\u00b0C"; // To make C to °C.
                    } else {
                        tmp_data.data = tokens[4];
                    }

                    // Ordinals of 32 or more are ignored; a negative ordinal throws and is caught
                    // below.
                    if (ordinalNumber < MAX_SENSOR_NUM) {
                        sensors[ordinalNumber] = tmp_data;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    ResponseListener cmdOkListener = new ResponseListener("cmd_ok") {
        void responseCallback(String response) {
            NrfDeviceFunction.this.cmdOkCounter++;
            Log.i("RESPONSE", response);
        }
    };

    ResponseListener currentTimeListener = new ResponseListener("current_time: ") {
        void responseCallback(String response) {
            Log.i("RESPONSE", response);
            int time;
            try {
                time = Integer.parseInt(response);
                NrfDeviceFunction.this.currentTime = time;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The line may have no ':', so the value is taken after "= ": "NRF role = 2" passes "2".
     */
    ResponseListener nrfRoleListener = new ResponseListener("NRF role = ") {
        void responseCallback(String response) {
            Log.i("RESPONSE", response);
            int nrfRole;
            try {
                nrfRole = Integer.parseInt(response);
                NrfDeviceFunction.this.role = nrfRole;
                Log.d(TAG, "responseCallback: role ===> " + NrfDeviceFunction.this.role);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    ResponseListener nrfLastPackTimeListener = new ResponseListener("nrf_last_pack_time: ") {
        void responseCallback(String response) {
            Log.i("RESPONSE", response);
            int time;
            try {
                time = Integer.parseInt(response);
                NrfDeviceFunction.this.nrfLastPacketTime = time;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    ArrayList<ResponseListener> responses;

    public NrfDeviceFunction() {
        responses = new ArrayList<>();
        responses.add(currentTimeListener);
        responses.add(nrfLastPackTimeListener);
        responses.add(cmdOkListener);
        responses.add(sensorDataListener);
        responses.add(nrfRoleListener);

        resetNrfData();
    }

    public void resetNrfData() {
        cmdOkCounter = 0;
        currentTime = -1;
        nrfLastPacketTime = -1;
        role = -1;
        for (int i = 0; i < MAX_SENSOR_NUM; i++) {
            // Only entries with a 12-character mac are marked "0"; "Error" entries and all other
            // fields are kept.
            if (sensors[i] != null && sensors[i].mac.length() == 12) {
                sensors[i].mac = "0";
            }
        }
    }

    @Override
    public int getNumOfResponses() {
        return -1;
    }

    @Override
    public boolean checkSupportedResponseList(String line) {
        for (ResponseListener tmpListener : responses) {

            // The first key found wins. The value starts two characters after the first ':', or
            // after the first '=' when there is no ':'.
            if (line.indexOf(tmpListener.responseString) != -1) {
                if (line.indexOf(":") != -1) {
                    tmpListener.responseCallback(line.substring(line.indexOf(":") + 2));
                } else {
                    tmpListener.responseCallback(line.substring(line.indexOf("=") + 2));
                }
                return true;
            }
        }
        return false;
    }
}
