/*
 * Turns text response lines from a device's CAN diagnostics into fields. The constructor fills an
 * ordered list of listeners, each keyed by a substring. checkSupportedResponseList hands a line to
 * the first listener whose key it contains and passes the text after the separator; that listener
 * then stores or counts the value. resetCanData returns every data field to its not-yet-received
 * value. getNumOfResponses derives an expected response count from the list size and the fuel
 * sensor reply.
 */
package com.syrovio.devicetesterclone.diagnostics;

import java.util.ArrayList;

public class CanDeviceFunction implements DeviceFunction {

    /******************************* Variabili CAN **********************************/
    String   fuelSensorDataRaw;
    /**
     * String fields stay null until their key arrives; the raw and filtered fuel values may be set
     * together or separately.
     */
    String   fuelSensorDataFiltered;
    String   rpmData;
    String   speedData;
    String   totalKm;
    String   hrTotalKm;
    String   totalHour;
    String   fuelLevel;
    String   totalFuelLevel;
    String   hrTotalFuelLevel;
    String   calculatedFuelLevel;
    String   fuelLevelLit;
    /**
     * Integer fields hold -1 until a reply parses, so -1 means not received; cmdOkCounter instead
     * counts cmd_ok lines up from 0.
     */
    int      canMTermination;
    int      canSTermination;
    int      canMType;
    int      canSType;
    int      canSSpeedOverride;
    int      canMSpeedOverride;
    int      cmdOkCounter = 0;
    int      currentTime;
    int      can1LastPacketTime;
    int      can2LastPacketTime;

    /**
     * Clears the results without touching the listener list, so the same instance can parse
     * another round of replies.
     */
    public void resetCanData() {
        cmdOkCounter         = 0;
        canMTermination      = -1;
        canSTermination      = -1;
        canMType             = -1;
        canSType             = -1;
        fuelSensorDataRaw = null;
        fuelSensorDataFiltered = null;
        rpmData = null;
        speedData = null;
        totalKm = null;
        hrTotalKm = null;
        totalHour = null;
        fuelLevel = null;
        totalFuelLevel = null;
        hrTotalFuelLevel = null;
        calculatedFuelLevel = null;
        fuelLevelLit = null;
        currentTime = -1;
        can1LastPacketTime = -1;
        can2LastPacketTime = -1;
        canMSpeedOverride = -1;
        canSSpeedOverride = -1;
    }

    /**
     * With 24 registered listeners this yields 19 when the raw fuel value is exactly "none" and 20
     * for any other value. It returns -1 while no fuel reply has been stored. Any of the three
     * listeners that write fuelSensorDataRaw move it off -1.
     */
    public int getNumOfResponses() {
        if(fuelSensorDataRaw != null) {
            if (fuelSensorDataRaw.contentEquals("none")) {
                return responses.size() - 5;
            } else {
                return responses.size() - 4;
            }
        }
        return -1;
    }

    ArrayList<ResponseListener> responses;

    /**
     * Field initializers run before this body, so every listener field is already built when it is
     * added. List order sets the matching priority in checkSupportedResponseList.
     */
    public CanDeviceFunction() {

        responses = new ArrayList<>();

        responses.add(canMTerminationListener);
        responses.add(canSTerminationListener);
        responses.add(canSSpeedOverrideListener);
        responses.add(canMSpeedOverrideListener);
        responses.add(canMTypeListener);
        responses.add(canSTypeListener);
        responses.add(currentTimeListener);
        responses.add(can1LastPackTimeListener);
        responses.add(can2LastPackTimeListener);
        responses.add(fuelSensorListener);
        responses.add(fuelSensorDataListener);
        responses.add(fuelSensorDataRawListener);
        responses.add(fuelSensorDataFilteredListener);
        responses.add(fmsSpeedDataListener);
        responses.add(fmsTotalKmDataListener);
        responses.add(fmsHrTotalKmDataListener);
        responses.add(fmsTotalHourDataListener);
        responses.add(fmsFuelLevelDataListener);
        responses.add(fmsTotalFuelDataListener);
        responses.add(fmsHrTotalFuelDataListener);
        responses.add(fmsCalculatedLevelDataListener);
        responses.add(fmsFuelLevelLitDataListener);
        responses.add(cmdOkListener);
        responses.add(fmsRpmDataListener);

        resetCanData();
    }

    /**
     * The first listener whose key occurs anywhere in the line wins, and the scan stops. The value
     * starts two characters after the first ':' if the line has one, else after the first '='. So
     * "speed: 42" yields "42" and "CanM type = 3" yields "3". A bare "cmd_ok" has neither, giving
     * index -1 + 2 = 1 and the ignored value "md_ok". Matching is case-sensitive, which keeps
     * "hrTotal_km: " lines from matching the "total_km: " key.
     */
    public boolean checkSupportedResponseList(String recvData) {

        for(ResponseListener tmpListener : responses) {
            if(recvData.indexOf(tmpListener.responseString) != -1) {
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

    /**
     * Base for the per-key handlers: responseString is the substring to match, and the default
     * callback ignores the value. It is an inner class, so each anonymous subclass writes the
     * enclosing instance's fields.
     */
    public class ResponseListener {
        String responseString;

        ResponseListener(String string){
            responseString = string;
        }

        void responseCallback(String data) {}
    }

    /**
     * The integer listeners parse the value; on NumberFormatException the trace is logged and the
     * field keeps its previous value, such as -1 after a reset.
     */
    ResponseListener canMTerminationListener = new ResponseListener("CanM termination = ") {
        @Override
        void responseCallback(String recvData) {
            try {
                canMTermination = Integer.parseInt(recvData);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    ResponseListener canSTerminationListener = new ResponseListener("CanS termination = ") {
        @Override
        void responseCallback(String recvData) {
            try {
                canSTermination = Integer.parseInt(recvData);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    ResponseListener canMTypeListener = new ResponseListener("CanM type = ") {
        @Override
        void responseCallback(String recvData) {
            try {
                canMType = Integer.parseInt(recvData);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    ResponseListener canSTypeListener = new ResponseListener("CanS type = ") {
        @Override
        void responseCallback(String recvData) {
            try {
                canSType = Integer.parseInt(recvData);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Both this key and fuel_sens set raw and filtered to the same value, while the two keys below
     * set only one each, so the latest reply decides each field.
     */
    ResponseListener fuelSensorDataListener = new ResponseListener("fuel_sensor_data: ") {
        @Override
        void responseCallback(String recvData) {
            fuelSensorDataRaw = recvData;
            fuelSensorDataFiltered = recvData;
        }
    };

    ResponseListener fuelSensorListener = new ResponseListener("fuel_sens: ") {
        @Override
        void responseCallback(String recvData) {
            fuelSensorDataRaw = recvData;
            fuelSensorDataFiltered = recvData;
        }
    };

    ResponseListener fuelSensorDataRawListener = new ResponseListener("fuel_sensor_raw: ") {
        @Override
        void responseCallback(String recvData) {
            fuelSensorDataRaw = recvData;
        }
    };

    ResponseListener fuelSensorDataFilteredListener = new ResponseListener("fuel_sensor_filtered: ") {
        @Override
        void responseCallback(String recvData) {
            fuelSensorDataFiltered = recvData;
        }
    };

    ResponseListener canMSpeedOverrideListener = new ResponseListener("CanM speed override = ") {
        @Override
        void responseCallback(String recvData) {
            try {
                canMSpeedOverride = Integer.parseInt(recvData);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    ResponseListener canSSpeedOverrideListener = new ResponseListener("CanS speed override = ") {
        @Override
        void responseCallback(String recvData) {
            try {
                canSSpeedOverride = Integer.parseInt(recvData);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Counts replies; the text after the separator is ignored.
     */
    ResponseListener cmdOkListener = new ResponseListener("cmd_ok") {
        @Override
        void responseCallback(String recvData) {
            cmdOkCounter++;
        }
    };

    ResponseListener currentTimeListener = new ResponseListener("current_time: ") {
        @Override
        void responseCallback(String recvData) {
            try {
                currentTime = Integer.parseInt(recvData);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    ResponseListener can1LastPackTimeListener = new ResponseListener("can1_last_pack_time: ") {
        @Override
        void responseCallback(String recvData) {
            try {
                can1LastPacketTime = Integer.parseInt(recvData);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    ResponseListener can2LastPackTimeListener = new ResponseListener("can2_last_pack_time: ") {
        @Override
        void responseCallback(String recvData) {
            try {
                can2LastPacketTime = Integer.parseInt(recvData);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The FMS listeners store the value text as received, with no parsing.
     */
    ResponseListener fmsRpmDataListener = new ResponseListener("rpm: ") {
        @Override
        void responseCallback(String recvData) {
            rpmData = recvData;
        }
    };

    ResponseListener fmsSpeedDataListener = new ResponseListener("speed: ") {
        @Override
        void responseCallback(String recvData) {
            speedData = recvData;
        }
    };

    ResponseListener fmsTotalKmDataListener = new ResponseListener("total_km: ") {
        @Override
        void responseCallback(String recvData) {
            totalKm = recvData;
        }
    };

    ResponseListener fmsHrTotalKmDataListener = new ResponseListener("hrTotal_km: ") {
        @Override
        void responseCallback(String recvData) {
            hrTotalKm = recvData;
        }
    };

    ResponseListener fmsTotalHourDataListener = new ResponseListener("total_hour: ") {
        @Override
        void responseCallback(String recvData) {
            totalHour = recvData;
        }
    };

    ResponseListener fmsFuelLevelDataListener = new ResponseListener("fuel_level: ") {
        @Override
        void responseCallback(String recvData) {
            fuelLevel = recvData;
        }
    };

    ResponseListener fmsTotalFuelDataListener = new ResponseListener("total_fuel: ") {
        @Override
        void responseCallback(String recvData) {
            totalFuelLevel = recvData;
        }
    };

    ResponseListener fmsHrTotalFuelDataListener = new ResponseListener("hrTotal_fuel: ") {
        @Override
        void responseCallback(String recvData) {
            hrTotalFuelLevel = recvData;
        }
    };

    ResponseListener fmsCalculatedLevelDataListener = new ResponseListener("calculated_level: ") {
        @Override
        void responseCallback(String recvData) {
            calculatedFuelLevel = recvData;
        }
    };

    ResponseListener fmsFuelLevelLitDataListener = new ResponseListener("fuel_level_lit: ") {
        @Override
        void responseCallback(String recvData) {
            fuelLevelLit = recvData;
        }
    };
}
