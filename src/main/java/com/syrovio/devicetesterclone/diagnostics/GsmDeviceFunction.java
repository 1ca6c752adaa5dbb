/*
 * Holds the GSM values a device reports in text lines and fills them in by matching each line
 * against a list of markers. The constructor registers one ResponseListener per marker.
 * checkSupportedResponseList hands a line to the first listener whose marker it contains and cuts
 * the value after ':' or '='. resetGsmData returns every field to null or -1 before a new
 * exchange, and cmdOkCounter counts "cmd_ok" lines since the last reset.
 */
package com.syrovio.devicetesterclone.diagnostics;

import java.util.ArrayList;

public class GsmDeviceFunction implements DeviceFunction{

    String gsmIMEI;
    String gsmSignal;
    String gsmOperatorName;
    String networkType;
    String gsmServerAddress;
    String gsmPort;
    String gsmAPN;
    String gsmApnUser;
    String gsmApnPass;
    String gsmHearbeat;
    /**
     * Both times are 0 before the first reset, -1 after a reset, and hold a value only once a
     * numeric one is parsed.
     */
    int currentTime;
    int lastPacketTime;
    /**
     * -1 means not read; after a "GPRS enable" line each holds 0 or its own bit value (1, 2 or 4),
     * not 1.
     */
    byte gsmGprsHomeEnable = -1;
    byte gsmGprsRoamEnable = -1;
    byte gsmGprsEURoamEnable = -1;

    /**
     * Counts "cmd_ok" lines and is zeroed only by resetGsmData.
     */
    int cmdOkCounter = 0;

    ArrayList<ResponseListener> responses;

    /**
     * Registration order is the match order in checkSupportedResponseList, so a line that contains
     * two markers goes to the listener added first.
     */
    public GsmDeviceFunction() {
        responses = new ArrayList<>();
        responses.add(imeiListener);
        responses.add(networkTypeiListener);
        responses.add(operatorNameiListener);
        responses.add(signalQListener);
        responses.add(addressListener);
        responses.add(portListener);
        responses.add(apnListener);
        responses.add(apnUserListener);
        responses.add(apnPassListener);
        responses.add(gprsEnableListener);
        responses.add(cmdOkListener);
        responses.add(currentTimeListener);
        responses.add(lastPackTimeListener);
        responses.add(gsmHearbeatListener);
    }

    public void resetGsmData(){
        gsmIMEI = null;
        gsmSignal = null;
        gsmOperatorName = null;
        networkType = null;
        gsmServerAddress = null;
        gsmPort = null;
        gsmAPN = null;
        gsmApnUser = null;
        gsmApnPass = null;
        gsmHearbeat = null;
        currentTime = -1;
        lastPacketTime = -1;
        cmdOkCounter = 0;

        gsmGprsHomeEnable = -1;
        gsmGprsRoamEnable = -1;
        gsmGprsEURoamEnable = -1;
    }

    /**
     * Each listener below is an anonymous subclass whose marker is its constructor argument and
     * whose callback stores the value cut from the line.
     */
    ResponseListener imeiListener = new ResponseListener("IMEI: ") {
        @Override
        void responseCallback(String response) {
            gsmIMEI = response;
        }
    };

    ResponseListener networkTypeiListener = new ResponseListener("Registration: ") {
        @Override
        void responseCallback(String response) {
            networkType = response;
        }
    };

    ResponseListener operatorNameiListener = new ResponseListener("Network name: ") {
        @Override
        void responseCallback(String response) {
            gsmOperatorName = response;
        }
    };

    ResponseListener signalQListener = new ResponseListener("SignalQ: ") {
        @Override
        void responseCallback(String response) {
            gsmSignal = response;
        }
    };

    ResponseListener addressListener = new ResponseListener("Address = ") {
        @Override
        void responseCallback(String response) {
            gsmServerAddress = response;

        }
    };

    ResponseListener portListener = new ResponseListener("Port = ") {
        @Override
        void responseCallback(String response) {
            gsmPort = response;
        }
    };

    ResponseListener apnListener = new ResponseListener("APN = ") {
        @Override
        void responseCallback(String response) {
            gsmAPN = response;
        }
    };

    ResponseListener apnUserListener = new ResponseListener("APN username = ") {
        @Override
        void responseCallback(String response) {
            gsmApnUser = response;
        }
    };

    ResponseListener apnPassListener = new ResponseListener("APN pass = ") {
        @Override
        void responseCallback(String response) {
            gsmApnPass = response;
        }
    };

    ResponseListener gsmHearbeatListener = new ResponseListener("Hearbeat = ") {
        @Override
        void responseCallback(String response) {
            gsmHearbeat = response;
        }
    };

    ResponseListener gprsEnableListener = new ResponseListener("GPRS enable = ") {
        @Override
        void responseCallback(String response) {
            // Bit 0: home network, bit 1: roaming, bit 2: EU roaming
            byte tmp_res = (byte) Integer.parseInt(response);

            if ((tmp_res & 0b00000001) == 0b00000001) {
                gsmGprsHomeEnable = 0b00000001;
            } else {
                gsmGprsHomeEnable = 0b00000000;
            }

            if ((tmp_res & 0b00000010) == 0b00000010) {
                gsmGprsRoamEnable = 0b00000010;
            } else {
                gsmGprsRoamEnable = 0b00000000;
            }

            if ((tmp_res & 0b00000100) == 0b00000100) {
                gsmGprsEURoamEnable = 0b00000100;
            } else {
                gsmGprsEURoamEnable = 0b00000000;
            }
        }
    };

    ResponseListener cmdOkListener = new ResponseListener("cmd_ok") {
        @Override
        void responseCallback(String response) {
            // The value passed in is ignored; only the count matters.
            cmdOkCounter++;
        }
    };

    ResponseListener currentTimeListener = new ResponseListener("current_time: ") {
        @Override
        void responseCallback(String response) {
            // A non-numeric value is logged and leaves the previous time in place.
            try {
                currentTime = Integer.parseInt(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    ResponseListener lastPackTimeListener = new ResponseListener("server_last_pack_time: ") {
        @Override
        void responseCallback(String response) {
            try {
                lastPacketTime = Integer.parseInt(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Base listener that holds the marker, matched as a plain substring; its callback does nothing
     * unless overridden.
     */
    public class ResponseListener {

        String responseString;

        ResponseListener(String responseString) {
            this.responseString = responseString;
        }

        void responseCallback(String response) {

        }
    }

    @Override
    public int getNumOfResponses(){ return (responses.size()-1); }

    @Override
    public boolean checkSupportedResponseList(String line) {
        // Listeners are tried in registration order and the scan stops at the first match; false
        // means no marker occurs in the line.
        for (ResponseListener tmpListener : responses) {
            if (line.indexOf(tmpListener.responseString) != -1) {
                // The value starts two characters after the first ':', so "IMEI: 1234" gives
                // "1234", or for a marker such as "Address = ", after the first '=', so a value
                // may hold a ':'.
                if (line.indexOf(":") != -1 && !tmpListener.responseString.contains("=")) {
                    tmpListener.responseCallback(line.substring(line.indexOf(":") + 2));
                } else {
                    // With neither ':' nor '=' in the line, indexOf gives -1 and the cut starts at
                    // index 1, so "cmd_ok" yields "md_ok", which cmdOkListener ignores.
                    tmpListener.responseCallback(line.substring(line.indexOf("=") + 2));
                }
                return true;
            }
        }
        return false;
    }
}
