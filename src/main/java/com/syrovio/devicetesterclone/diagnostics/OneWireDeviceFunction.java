/*
 * Parses response lines into sensor entries, iButton values and timing values.
 * checkSupportedResponseList passes the text after ": " (or "= ") to the first listener whose key
 * appears in the line. "ows: " lines fill one of eight OWireData slots, chosen by the leading slot
 * number. The other listeners set the iButton id and time, the current time, the last temperature
 * time and the OK counter. resetOneWireData clears only the counter and the two times.
 */
package com.syrovio.devicetesterclone.diagnostics;

import java.util.ArrayList;

public class OneWireDeviceFunction implements DeviceFunction {
    private static final String TAG = "Artronic";
    /**
     * Read by the initializer block below, so it must stay declared above it.
     */
    int MAX_SENSOR_NUM = 8;

    int currentTime;
    String iButtonId;
    int iButtonTime;

    OWireData[] sensors;

    int cmdOkCounter = 0;
    int owLastTempTime;

    {
        // Slots stay null until an "ows: " line for them arrives.
        sensors = new OWireData[MAX_SENSOR_NUM];
    }

    public class ResponseListener {
        String responseString;

        ResponseListener(String responseString) {
            this.responseString = responseString;
        }

        void responseCallback(String response) {
        }
    }

    ResponseListener oWireSensorData = new ResponseListener("ows: ") {
        @Override
        void responseCallback(String response) {
            OWireData oWireData = new OWireData();

            String delims = "[, ]+";
            // Expected token order: slot number, index, temperature, id, status.
            String[] tokens = response.split(delims);

            try {
                // An id that is not 16 characters stores a placeholder entry (id "Error", index
                // "-1", temperature "-100", status "0") and skips the remaining fields.
                if (tokens[3].length() != 16) {
                    oWireData.id = "Error";
                    oWireData.index = "-1";
                    oWireData.temperature = "-100";
                    oWireData.status = "0";

                    int index = Integer.parseInt(tokens[0]);
                    if (index < MAX_SENSOR_NUM) {
                        sensors[index] = oWireData;
                    }
                    return;
                }
                oWireData.id = tokens[3];
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each field has its own try, so a missing token leaves only that field null while
            // later fields are still read.
            try {
                oWireData.status = tokens[4];
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                oWireData.temperature = tokens[2];
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                oWireData.index = tokens[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Not inside a try: a non-numeric or negative slot number throws out through
            // checkSupportedResponseList. Slot numbers of 8 or more are ignored.
            int index = Integer.parseInt(tokens[0]);
            if (index < MAX_SENSOR_NUM) {
                sensors[index] = oWireData;
            }
        }
    };

    ResponseListener cmdOkListener = new ResponseListener("cmd_ok") {
        void responseCallback(String response) {
            OneWireDeviceFunction.this.cmdOkCounter++;
        }
    };

    ResponseListener iButtonListener = new ResponseListener("ibutton: ") {
        void responseCallback(String response) {
            // Stores the rest of the line as it is.
            OneWireDeviceFunction.this.iButtonId = response;
        }
    };

    ResponseListener iButtonTimeListener = new ResponseListener("ibutton_time: ") {
        void responseCallback(String response) {
            try {
                OneWireDeviceFunction.this.iButtonTime = Integer.parseInt(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    ResponseListener currentTimeListener = new ResponseListener("current_time: ") {
        void responseCallback(String response) {
            try {
                OneWireDeviceFunction.this.currentTime = Integer.parseInt(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    ResponseListener owLastTempTimeListener = new ResponseListener("ow_last_temp_time: ") {
        void responseCallback(String response) {
            try {
                OneWireDeviceFunction.this.owLastTempTime = Integer.parseInt(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keys are tried in this order; "ibutton: " does not occur inside "ibutton_time: ", so each of
     * these keys reaches its own listener.
     */
    ArrayList<OneWireDeviceFunction.ResponseListener> responses;

    public OneWireDeviceFunction() {
        responses = new ArrayList<>();
        responses.add(currentTimeListener);
        responses.add(owLastTempTimeListener);
        responses.add(cmdOkListener);
        responses.add(oWireSensorData);
        responses.add(iButtonListener);
        responses.add(iButtonTimeListener);

        resetOneWireData();
    }

    public void resetOneWireData() {
        // Sensor slots and the iButton values are kept across resets.
        cmdOkCounter = 0;
        currentTime = -1;
        owLastTempTime = -1;
    }

    @Override
    public int getNumOfResponses() {
        return -1;
    }

    @Override
    public boolean checkSupportedResponseList(String line) {
        for (ResponseListener tmpListener : responses) {

            // The first key found wins; the value starts two characters after the first ':', or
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
