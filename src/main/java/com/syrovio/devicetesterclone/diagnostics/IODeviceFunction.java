/*
 * Turns device response lines into IO readings. checkSupportedResponseList finds the first
 * listener whose key appears in a line and passes it the text after the separator. Each listener
 * parses that text into ignition, supply voltage, per-input analog and digital values, delta or
 * the OK counter. Callers read the package-visible fields after feeding lines, and resetIOData
 * clears them between runs; until then the analog and digital lists only grow.
 */
package com.syrovio.devicetesterclone.diagnostics;

import java.util.ArrayList;

public class IODeviceFunction implements DeviceFunction {

    private final String TAG = "Artronic";

    /**
     * Counts "cmd_ok" lines seen since the last reset.
     */
    int cmdOkCounter = 0;
    String ignition;
    ArrayList<String> analogInputs = new ArrayList<>();
    ArrayList<String> digitalStatus = new ArrayList<>();
    String delta;
    String supplyVoltage;
    /**
     * Each array has six entries, indexed by input number minus one; -1 means no value has arrived
     * for that input since the last reset.
     */
    int[] digitalMode = {-1, -1, -1, -1, -1, -1};
    int[] isAnalogInUse = {-1, -1, -1, -1, -1, -1};
    int[] contactDependency = {-1, -1, -1, -1, -1, -1};

    /**
     * Pairs a key substring with a callback; the anonymous subclasses below override
     * responseCallback, and the base version does nothing.
     */
    public class ResponseListener {
        String responseString;

        ResponseListener(String responseString) {
            this.responseString = responseString;
        }

        void responseCallback(String response) {
        }
    }

    ResponseListener cmdOkListener = new ResponseListener("cmd_ok") {
        void responseCallback(String response) {
            cmdOkCounter++;
        }
    };

    ResponseListener ioIgnitionListener = new ResponseListener("ignition: ") {
        void responseCallback(String response) {
            ignition = response;
        }
    };

    ResponseListener ioSupplyVoltageListener = new ResponseListener("supply_voltage: ") {
        void responseCallback(String response) {
            double val;
            // Only the first whitespace-separated token is used; it is divided by 1000 and rounded
            // to one decimal, so "12345" gives 12.345, then round(123.45) / 10 = 12.3, stored as
            // "12.3".
            String[] tmp = response.split("[\\s]+");
            val = Double.parseDouble(tmp[0]);
            val = val / 1000;
            supplyVoltage = String.valueOf(Math.round(val * 10.0) / 10.0);
        }
    };

    ResponseListener ioAnalogIn = new ResponseListener("in: ") {
        void responseCallback(String response) {
            // Needs at least seven tokens split on spaces and commas: input number, raw analog
            // value, then at positions 3 to 6 the in-use flag, digital status, digital mode and
            // contact dependency. For "2, 4567, ..." the value 4567 becomes round(45.67) / 10 =
            // 4.6, and the flags go to slot 1.
            String[] tmp = response.split("[\\s,]+");
            int index = Integer.parseInt(tmp[0]);
            double analogPinInput = Double.parseDouble(tmp[1]);
            analogPinInput = analogPinInput / 1000;
            // Appended in arrival order rather than placed by input number. An input number
            // outside 1 to 6 throws on the next line, after this value was already added.
            analogInputs.add(String.valueOf(Math.round(analogPinInput * 10.0) / 10.0));
            Byte analogPinInUse = (byte) Integer.parseInt(tmp[3]);
            isAnalogInUse[index - 1] = analogPinInUse;
            String digitalPinStatus = tmp[4];
            digitalStatus.add(digitalPinStatus);
            Byte digitalPinMode = (byte) Integer.parseInt(tmp[5]);
            digitalMode[index - 1] = digitalPinMode;
            Byte contactPinDependency = (byte) Integer.parseInt(tmp[6]);
            contactDependency[index - 1] = contactPinDependency;
        }
    };

    ResponseListener ioDeltaListener = new ResponseListener("delta: ") {
        void responseCallback(String response) {
            // Keeps only the text before the first space or comma.
            String[] tmp = response.split("[\\s,]+");
            delta = tmp[0];
        }
    };

    /**
     * Checked in this order by checkSupportedResponseList, and the first key found in a line wins.
     */
    ArrayList<ResponseListener> responses;

    public IODeviceFunction() {
        responses = new ArrayList<ResponseListener>();
        responses.add(cmdOkListener);
        responses.add(ioIgnitionListener);
        responses.add(ioSupplyVoltageListener);
        responses.add(ioAnalogIn);
        responses.add(ioDeltaListener);
        resetIOData();
    }

    /**
     * Sets the counter to zero, clears ignition, supply voltage, analog values, digital statuses
     * and delta, and puts every per-input entry back to -1.
     */
    public void resetIOData() {
        cmdOkCounter = 0;
        ignition = null;
        supplyVoltage = null;
        analogInputs.clear();
        digitalStatus.clear();
        delta = null;

        for (int i = 0; i < digitalMode.length; i++) {
            try {
                digitalMode[i] = -1;
                isAnalogInUse[i] = -1;
                contactDependency[i] = -1;
            } catch (Exception e) {
                break;
            }
        }
    }

    @Override
    public int getNumOfResponses() {
        return 0;
    }

    @Override
    public boolean checkSupportedResponseList(String line) {
        for (ResponseListener tmpListener : responses){

            // The key may appear anywhere in the line. The value starts two characters after the
            // first ':' (skipping ": "), or after the first '=' when there is no ':';
            // "supply_voltage: 12345" passes "12345".
            if (line.indexOf(tmpListener.responseString) != -1) {
                if (line.indexOf(":") != -1) {
                    tmpListener.responseCallback(line.substring(line.indexOf(":") + 2));
                } else {
                    tmpListener.responseCallback(line.substring(line.indexOf("=") + 2));
                }
                // Returning here means a line feeds at most one listener; false means no key
                // matched.
                return true;
            }
        }
        return false;
    }
}
