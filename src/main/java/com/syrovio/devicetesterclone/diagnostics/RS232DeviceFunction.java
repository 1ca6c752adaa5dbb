/*
 * Stores values read from device reply lines for two UART ports, an RFID tag and a fuel sensor.
 * Each value has a ResponseListener keyed by a text prefix. checkSupportedResponseList picks the
 * first listener whose prefix occurs in a line, cuts out the value after the separator and passes
 * it to that listener's callback, which writes the field. resetRSData marks every value as not
 * received (-1 or null) and zeroes the cmd_ok counter; the constructor calls it once.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.util.Log;

import java.util.ArrayList;

public class RS232DeviceFunction implements DeviceFunction {
    /**
     * Counts cmd_ok lines since the last reset.
     */
    int cmdOkCounter = 0;

    int uart1Type;
    int uart2Type;

    int currentTime;
    int uart1LastPacket;
    int uart2LastPacket;

    String rfid;
    String fuelSensorRaw;
    String fuelSensorFiltered;

    /**
     * Anonymous subclasses write straight into the outer fields; Integer.parseInt throws
     * NumberFormatException out of checkSupportedResponseList on non-numeric text.
     */
    ResponseListener uart1Listener = new ResponseListener("Uart1 = ") {
        @Override
        void responseCallback(String response) {
            uart1Type = Integer.parseInt(response);

        }
    };

    ResponseListener uart2sListener = new ResponseListener("Uart2 = ") {
        @Override
        void responseCallback(String response) {
            uart2Type = Integer.parseInt(response);

        }
    };

    ResponseListener currentTimeListener = new ResponseListener("current_time: ") {
        @Override
        void responseCallback(String response) {
            currentTime = Integer.parseInt(response);

        }
    };

    ResponseListener uart1LastPacketListener = new ResponseListener("uart1_last_packet_time: ") {
        @Override
        void responseCallback(String response) {
            uart1LastPacket = Integer.parseInt(response);

        }
    };

    ResponseListener uart2LastPacketListener = new ResponseListener("uart2_last_packet_time: ") {
        @Override
        void responseCallback(String response) {
            uart2LastPacket = Integer.parseInt(response);

        }
    };

    ResponseListener rfidListener = new ResponseListener("rfid_id: ") {
        @Override
        void responseCallback(String response) {
            rfid = response;

        }
    };

    ResponseListener fuelSensorRawListener = new ResponseListener("fuel_sensor_raw: ") {
        @Override
        void responseCallback(String response) {
            fuelSensorRaw = response;

        }
    };

    ResponseListener fuelSensorFilteredListener = new ResponseListener("fuel_sensor_filtered: ") {
        @Override
        void responseCallback(String response) {
            fuelSensorFiltered = response;

        }
    };

    ResponseListener cmdOkListener = new ResponseListener("cmd_ok") {
        @Override
        void responseCallback(String response) {
            cmdOkCounter++;
            Log.i("cmdOK response", String.valueOf(cmdOkCounter));
        }
    };

    ArrayList<RS232DeviceFunction.ResponseListener> responses;

    /**
     * The listener fields are initialized before this body runs, so no entry added here is null;
     * list order sets match priority.
     */
    public RS232DeviceFunction() {
        responses = new ArrayList<>();
        responses.add(uart1Listener);
        responses.add(uart2sListener);
        responses.add(currentTimeListener);
        responses.add(uart1LastPacketListener);
        responses.add(uart2LastPacketListener);
        responses.add(rfidListener);
        responses.add(fuelSensorRawListener);
        responses.add(fuelSensorFilteredListener);
        responses.add(cmdOkListener);
        resetRSData();
    }

    public void resetRSData() {
        cmdOkCounter = 0;

        uart1Type = -1;
        uart2Type = -1;
        currentTime = -1;
        uart1LastPacket = -1;
        uart2LastPacket = -1;
        rfid = null;
        fuelSensorRaw = null;
        fuelSensorFiltered = null;
    }

    @Override
    public boolean checkSupportedResponseList(String supportedResponse) {
        for (RS232DeviceFunction.ResponseListener tmpListener : responses) {
            // The prefix may appear anywhere in the line. The value starts two characters after
            // the first colon, or after the first equals sign when there is no colon. Example:
            // 'current_time: 1234' has its colon at index 12, so substring(14) gives '1234';
            // 'Uart1 = 3' has its equals sign at index 6 and gives '3'. A bare 'cmd_ok' has
            // neither, so substring(1) is passed and that callback ignores it.
            if (supportedResponse.indexOf(tmpListener.responseString) != -1) {
                if (supportedResponse.indexOf(":") != -1) {
                    tmpListener.responseCallback(supportedResponse.substring((supportedResponse.indexOf(":") + 2)));
                } else {
                    tmpListener.responseCallback(supportedResponse.substring((supportedResponse.indexOf("=") + 2)));
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public int getNumOfResponses() {
        // Returns one less than the list size: 8 for the nine listeners added in the constructor.
        return responses.size() - 1;
    }

    /**
     * The base callback does nothing and each listener above overrides it; as an inner class, it
     * lets those overrides reach the outer instance's fields.
     */
    public class ResponseListener {
        String responseString;

        ResponseListener(String responseString) {
            this.responseString = responseString;
        }

        void responseCallback(String response) {
        }
    }
}
