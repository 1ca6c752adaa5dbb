/*
 * Applies the same keyed-listener parsing as the CAN counterpart, here to GPS replies. The
 * constructor registers eight listeners, and checkSupportedResponseList hands each line to the
 * first matching key. The listeners store status strings, a mode byte or a cmd_ok count.
 * resetGpsData restores null or -1, and getNumOfResponses is the list size minus one.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.util.Log;

import java.util.ArrayList;

public class GpsDeviceFunction implements DeviceFunction {

    /******************************* Variabili GPS **********************************/
    String gpsStatus;
    String gpsSatellites;
    String gpsDimension;
    String gpsQuality;
    String gpsQualityR;
    String gpspStore;
    /**
     * A boxed Byte, set to -1 on reset and by the mode reply, which narrows a parsed int.
     */
    Byte gpsModeEnable;
    int cmdOkCounter = 0;
    int currentTime;
    int lastPacketTime;

    public void resetGpsData() {
        gpsStatus = null;
        gpsSatellites = null;
        gpsDimension = null;
        gpsQuality = null;
        gpsQualityR = null;
        gpspStore = null;
        gpsModeEnable = -1;
        currentTime = -1;
        lastPacketTime = -1;
        cmdOkCounter = 0;
    }

    /**
     * The eight registered listeners give 7.
     */
    public int getNumOfResponses() {
        return responses.size() - 1;
    }

    ArrayList<ResponseListener> responses;

    public GpsDeviceFunction() {
        responses = new ArrayList<>();
        responses.add(gpsStatusListener);
        responses.add(gpsSatellitesListener);
        responses.add(gpsDimensionListener);
        responses.add(cmdOkListener);
        responses.add(gpsQualityListener);
        responses.add(gpsQualityRListener);
        responses.add(gpsModeListener);
        responses.add(gpspStoreListener);

        resetGpsData();
    }

    /**
     * Each anonymous subclass below writes this instance's fields through the inner-class
     * reference.
     */
    public class ResponseListener {
        String responseString;

        ResponseListener(String string) {
            responseString = string;
        }

        void responseCallback(String data) {
        }
    }

    /**
     * The first match in list order wins. The value is taken two characters past the first ':', or
     * past the first '=' when there is no colon. "QualityR: 2" does not contain "Quality: ", so
     * those two keys never collide.
     */
    public boolean checkSupportedResponseList(String recvData) {

        for (ResponseListener tmpListener : responses) {
            if (recvData.indexOf(tmpListener.responseString) != -1) {
                if (recvData.indexOf(":") != -1) {
                    tmpListener.responseCallback(recvData.substring(recvData.indexOf(":") + 2));
                } else {
                    tmpListener.responseCallback(recvData.substring(recvData.indexOf("=") + 2));
                }
                return true;
            }
        }

        return false;
    }

    ResponseListener gpsStatusListener = new ResponseListener("Gps status: ") {
        @Override
        void responseCallback(String recvData) {
            gpsStatus = recvData;
        }
    };

    ResponseListener gpsSatellitesListener = new ResponseListener("Satellites: ") {
        @Override
        void responseCallback(String recvData) {
            gpsSatellites = recvData;
        }
    };

    ResponseListener gpsDimensionListener = new ResponseListener("Dimension: ") {
        @Override
        void responseCallback(String recvData) {
            gpsDimension = recvData;
        }
    };

    ResponseListener gpsQualityListener = new ResponseListener("Quality: ") {
        @Override
        void responseCallback(String recvData) {
            gpsQuality = recvData;
        }
    };

    ResponseListener gpsQualityRListener = new ResponseListener("QualityR: ") {
        @Override
        void responseCallback(String recvData) {
            gpsQualityR = recvData;
        }
    };

    ResponseListener gpsModeListener = new ResponseListener("Mode: ") {
        @Override
        void responseCallback(String recvData) {
            // The parsed int is narrowed to a byte, so "1" gives 1 but "300" gives 44. A
            // non-numeric value throws NumberFormatException out of checkSupportedResponseList,
            // since nothing here catches it.
            gpsModeEnable = (byte) Integer.parseInt(recvData);
        }
    };

    ResponseListener gpspStoreListener = new ResponseListener("pStore: ") {
        @Override
        void responseCallback(String recvData) {
            gpspStore = recvData;
            // The value is logged between colons so that leading or trailing whitespace is
            // visible.
            Log.i("response", ":" + recvData + ":");
        }
    };

    ResponseListener cmdOkListener = new ResponseListener("cmd_ok") {
        @Override
        void responseCallback(String recvData) {
            cmdOkCounter++;
        }
    };

    ResponseListener currentTimeListener = new ResponseListener("current_time: ") {
        @Override
        void responseCallback(String recvData) {
            // Unlike the CAN parser, a parse failure here is not caught.
            currentTime = Integer.parseInt(recvData);
        }
    };

    ResponseListener lastPackTimeListener = new ResponseListener("gps_last_pack_time: ") {
        @Override
        void responseCallback(String recvData) {
            lastPacketTime = Integer.parseInt(recvData);
        }
    };

}
