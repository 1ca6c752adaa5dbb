/*
 * Plain holder of four string fields, with no methods or logic.
 */
package com.syrovio.devicetesterclone.diagnostics;

public class SensorData {
    String type;
    String index;
    String data;
    String mac;
}
